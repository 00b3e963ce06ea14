/*
 * Hands a channel list from any screen to PlayerActivity without putting the list itself in the
 * Intent. open copies the list on the main thread. A single-thread executor then writes it as
 * checksummed JSON under files/live-launch, reads it back, and posts the launch to the main thread
 * with only a UUID token as an extra. The player's onCreate path goes through onCreate here, which
 * swaps the token for the JSON and exposes it as the channels_json extra only while
 * onCreate$repairOriginal runs. The static fields are read and written from main-thread code, and
 * the executor task only touches the cache and posts back.
 */
package com.xiaofeng.startv.repair;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.xiaofeng.startv.ui.PlayerActivity;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, so the process holds at most one in-flight request (pending) and one
 * launch in progress (launching).
 */
public final class LiveLaunchRepair {
    /**
     * Intent extra carrying the cache token; its presence is what makes onCreate take the restore
     * path.
     */
    private static final String EXTRA = "startv_live_token";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread with a one-slot queue and AbortPolicy: one task runs, one may wait, and
     * any further submit throws RejectedExecutionException, which open catches and reports.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Latest request; a posted result acts only if it is still this exact object, so a newer open
     * call supersedes older ones.
     */
    private static Pending pending;
    /**
     * Activity that has just called startActivity; further open calls from it are ignored until it
     * resumes again or is destroyed, which blocks double launches from fast taps.
     */
    private static WeakReference<Activity> launching = new WeakReference<>(null);
    private static boolean lifecycleInstalled;
    /**
     * In-memory copy of the last payload, keyed by its token, so onCreate in the same process can
     * skip the file read; cleared once consumed or if the launch throws.
     */
    private static String hotToken;
    private static String hotJson;

    private LiveLaunchRepair() {
    }

    /**
     * Must run on the main thread; called from another thread it reposts itself. The channel index
     * is clamped to the snapshot, e.g. index 7 with 5 channels becomes 4, and -2 becomes 0.
     */
    public static void open(Object host, Context source, List<?> channels, int index) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> open(host, source, channels, index));
            return;
        }
        Activity owner = activity(source);
        // A finishing or destroyed caller gets no launch and no toast.
        if (owner != null && (owner.isFinishing() || owner.isDestroyed())) return;
        if (owner != null && launching.get() == owner) return;
        // Empty lists and lists over LiveRepair.MAX_CHANNELS are refused before any disk work.
        if (channels == null || channels.isEmpty() || channels.size() > LiveRepair.MAX_CHANNELS) {
            Toast.makeText(source, "直播频道列表为空或过大，请重新加载", Toast.LENGTH_LONG).show();
            return;
        }
        Context app = source.getApplicationContext();
        // Assumes the application context is an Application; the cast throws otherwise.
        installLifecycle((Application) app);
        // Cancelling interrupts the previous task, and purge then drops cancelled tasks from the
        // queue so the single queue slot is free for this one.
        cancelPending();
        IO.purge();
        // Without an Activity the application context launches, which is why the
        // FLAG_ACTIVITY_NEW_TASK flag is added later.
        Pending request = new Pending(owner == null ? app : owner, owner);
        pending = request;
        // Copies the list so later changes by the caller don't affect what the worker serializes.
        List<Object> snapshot = new ArrayList<>(channels);
        FileCache cache = new FileCache(new File(app.getFilesDir(), "live-launch"));
        try {
            request.future = IO.submit(() -> {
                try {
                    String token = cache.write(snapshot);
                    // Reading the file straight back makes checksum and size failures surface here
                    // rather than in the player; the result becomes the hot copy.
                    String restored = cache.read(token);
                    MAIN.post(() -> {
                        Context ctx = request.context.get();
                        Activity current = request.owner.get();
                        // Drops the result if a newer request replaced this one, it was cancelled,
                        // the context was collected, or the owner is going away.
                        if (pending != request || request.cancelled || ctx == null
                                || (current != null && (current.isFinishing() || current.isDestroyed()))) return;
                        pending = null;
                        hotToken = token;
                        hotJson = restored;
                        Intent intent = new Intent(ctx, PlayerActivity.class)
                                .putExtra(EXTRA, token)
                                .putExtra("chIdx", Math.max(0, Math.min(index, snapshot.size() - 1)));
                        if (current == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Set before startActivity so a second open from the same owner during the
                        // launch is ignored.
                        launching = new WeakReference<>(current);
                        try {
                            ctx.startActivity(intent);
                        } catch (RuntimeException e) {
                            launching.clear();
                            hotToken = null;
                            hotJson = null;
                            report(ctx, e);
                        }
                    });
                } catch (Exception e) {
                    MAIN.post(() -> {
                        Context ctx = request.context.get();
                        if (pending == request && !request.cancelled && ctx != null) {
                            pending = null;
                            report(ctx, e);
                        }
                    });
                }
            });
        } catch (RuntimeException e) {
            pending = null;
            request.cancel();
            report(source, e);
        }
    }

    /**
     * Without the token extra it only calls onCreate$repairOriginal through Reflect.call with the
     * same Bundle.
     */
    public static void onCreate(PlayerActivity activity, Bundle state) {
        Intent intent = activity.getIntent();
        String token = intent == null ? null : intent.getStringExtra(EXTRA);
        if (token == null) {
            Reflect.call(activity, "onCreate$repairOriginal", new Class<?>[]{Bundle.class}, state);
            return;
        }
        boolean failed = false;
        try {
            // Uses the hot copy when the tokens match; otherwise reads the file, e.g. after the
            // process restarted and the statics were reset.
            String json = token.equals(hotToken) ? hotJson
                    : new FileCache(new File(activity.getFilesDir(), "live-launch")).read(token);
            if (json == null) throw new IOException("Missing live handoff payload");
            intent.putExtra("channels_json", json);
        } catch (IOException e) {
            failed = true;
            // On failure the wrapped onCreate still runs with an empty JSON array, and the
            // activity is finished with a toast afterwards.
            intent.putExtra("channels_json", "[]");
            Log.w("STARTV_LIVE_LAUNCH", "Live handoff restore failed: " + e.getClass().getSimpleName());
        } finally {
            // The hot copy is single-use: it is released once its token is seen, whether or not
            // the restore worked, so a recreated activity with the same token falls back to the
            // file.
            if (token.equals(hotToken)) {
                hotToken = null;
                hotJson = null;
            }
        }
        try {
            Reflect.call(activity, "onCreate$repairOriginal", new Class<?>[]{Bundle.class}, state);
        } finally {
            // Removed even if the wrapped onCreate throws, so the payload is present in the Intent
            // only during that call.
            intent.removeExtra("channels_json");
        }
        if (failed) {
            Toast.makeText(activity, "直播列表缓存已失效，请返回重新选择频道", Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    private static void report(Context context, Throwable e) {
        Log.w("STARTV_LIVE_LAUNCH", "Live handoff failed: " + e.getClass().getSimpleName());
        Toast.makeText(context, "无法准备直播频道，请重试或更换较小的列表", Toast.LENGTH_LONG).show();
    }

    /**
     * Unwraps ContextWrapper layers to find an Activity. It stops after 16 levels, at a base that
     * returns itself, or at a non-wrapper, and returns null if none is found.
     */
    private static Activity activity(Context source) {
        Context current = source;
        for (int i = 0; i < 16 && current instanceof ContextWrapper; i++) {
            if (current instanceof Activity) return (Activity) current;
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) break;
            current = next;
        }
        return null;
    }

    private static void cancelPending() {
        if (pending != null) pending.cancel();
        pending = null;
    }

    /**
     * Registers the callbacks once per process. Pausing, stopping or destroying the owner cancels
     * its pending request, and resuming or destroying the launching activity clears the
     * double-launch guard.
     */
    private static void installLifecycle(Application application) {
        if (lifecycleInstalled) return;
        lifecycleInstalled = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {
                if (launching.get() == a) launching.clear();
            }
            @Override public void onActivityPaused(Activity a) { cancel(a); }
            @Override public void onActivityStopped(Activity a) { cancel(a); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
            @Override public void onActivityDestroyed(Activity a) {
                cancel(a);
                if (launching.get() == a) launching.clear();
            }
            private void cancel(Activity a) {
                if (pending != null && pending.owner.get() == a) cancelPending();
            }
        });
    }

    /**
     * context and owner are weak so a queued write does not keep an activity alive; future is set
     * by open after construction.
     */
    private static final class Pending {
        final WeakReference<Context> context;
        final WeakReference<Activity> owner;
        Future<?> future;
        volatile boolean cancelled;

        Pending(Context context, Activity owner) {
            this.context = new WeakReference<>(context);
            this.owner = new WeakReference<>(owner);
        }

        void cancel() {
            cancelled = true;
            // cancel(true) interrupts the worker, and the interrupted() checks in FileCache turn
            // that into InterruptedIOException.
            if (future != null) future.cancel(true);
        }
    }

    /**
     * Stores each payload as <token>.cache: a 65-byte header of the body's SHA-256 as 64 lowercase
     * hex digits plus a newline, then a UTF-8 JSON body of at most MAX_BYTES (4 MiB). Files expire
     * after MAX_AGE (one day), and the directory is kept to at most 8 caches and MAX_TOTAL (16
     * MiB).
     */
    static final class FileCache {
        private static final int MAX_BYTES = 4 << 20;
        private static final long MAX_AGE = 24L * 60L * 60L * 1000L;
        private static final long MAX_TOTAL = 16L << 20;

        private final File directory;

        FileCache(File directory) {
            this.directory = directory;
        }

        String write(List<?> channels) throws IOException {
            interrupted();
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create live handoff directory");
            }
            // Prunes before writing so a full directory makes room first.
            cleanup(null);
            String token = java.util.UUID.randomUUID().toString();
            File temporary = new File(directory, token + ".part");
            File published = new File(directory, token + ".cache");
            MessageDigest digest = digest();
            try {
                try (FileOutputStream raw = new FileOutputStream(temporary)) {
                    // Placeholder header: 64 hex digits of the checksum plus a newline, filled in below.
                    byte[] header = new byte[65];
                    Arrays.fill(header, (byte) '0');
                    header[64] = '\n';
                    raw.write(header);
                    // LimitedOutput caps the body and sits under the digest, so the hash covers
                    // exactly the body bytes after the header.
                    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                            new DigestOutputStream(new LimitedOutput(raw), digest), java.nio.charset.StandardCharsets.UTF_8))) {
                        new com.google.gson.Gson().toJson(channels, writer);
                    }
                }
                interrupted();
                try (RandomAccessFile file = new RandomAccessFile(temporary, "rw")) {
                    // Overwrites the placeholder at offset 0 with the real checksum and syncs
                    // before the rename.
                    file.write(hex(digest.digest()).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                    file.getFD().sync();
                }
                interrupted();
                // The rename publishes the file under its final name, so a .part file is never
                // read as a cache.
                if (!temporary.renameTo(published)) {
                    throw new IOException("Unable to publish live handoff file");
                }
                // Second pass keeps the new file even when it is the oldest.
                cleanup(token);
                return token;
            } finally {
                // Removes the .part on any failure; after a successful rename it no longer exists.
                if (temporary.exists()) temporary.delete();
            }
        }

        String read(String token) throws IOException {
            interrupted();
            // Only canonical UUID tokens pass, which also keeps the file name inside the
            // directory.
            if (!validToken(token)) throw new IOException("Invalid live handoff token");
            File file = new File(directory, token + ".cache");
            // Length must exceed 65 bytes (a non-empty body) and stay within MAX_BYTES + 65.
            if (!file.isFile() || file.length() <= 65L || file.length() > MAX_BYTES + 65L
                    || System.currentTimeMillis() - file.lastModified() > MAX_AGE) {
                throw new IOException("Missing or expired live handoff file");
            }
            try (DataInputStream input = new DataInputStream(new FileInputStream(file));
                 ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length() - 65)) {
                byte[] header = new byte[65];
                input.readFully(header);
                if (header[64] != '\n') throw new IOException("Invalid live handoff header");
                MessageDigest digest = digest();
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    interrupted();
                    // Also bounds the read if the file grew after the length check.
                    if (output.size() + read > MAX_BYTES) throw new IOException("Live handoff payload exceeds size limit");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                byte[] expected = Arrays.copyOf(header, 64);
                byte[] actual = hex(digest.digest()).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                if (!MessageDigest.isEqual(expected, actual)) {
                    throw new IOException("Live handoff payload checksum mismatch");
                }
                return new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            }
        }

        /**
         * Touches only names of the form <uuid>.part or <uuid>.cache, and every such .part is
         * deleted. Expired caches are deleted, then the rest are removed oldest first, skipping
         * protectedToken's file, until at most 8 remain totalling 16 MiB or less; e.g. ten 1 MiB
         * caches lose the two oldest.
         */
        private void cleanup(String protectedToken) throws IOException {
            File[] files = directory.listFiles();
            if (files == null) throw new IOException("Unable to inspect live handoff directory");
            List<File> caches = new ArrayList<>();
            long total = 0L;
            long now = System.currentTimeMillis();
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".part") && validToken(name.substring(0, name.length() - 5))) {
                    file.delete();
                } else if (name.endsWith(".cache") && validToken(name.substring(0, name.length() - 6))) {
                    // An expired file that cannot be deleted still counts toward the limits.
                    if (now - file.lastModified() > MAX_AGE && file.delete()) continue;
                    caches.add(file);
                    total += file.length();
                }
            }
            Collections.sort(caches, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
            int count = caches.size();
            for (File file : caches) {
                if (count <= 8 && total <= MAX_TOTAL) break;
                if (file.getName().equals(protectedToken + ".cache")) continue;
                long size = file.length();
                if (file.delete()) {
                    count--;
                    total -= size;
                }
            }
            // Throws when a protected or undeletable file keeps the cache over a limit, which
            // fails the write.
            if (count > 8 || total > MAX_TOTAL) throw new IOException("Unable to bound live handoff cache");
        }

        /**
         * Requires 36 characters that round-trip through UUID unchanged, so only the lowercase
         * canonical form passes.
         */
        private static boolean validToken(String token) {
            if (token == null || token.length() != 36) return false;
            try {
                return java.util.UUID.fromString(token).toString().equals(token);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        private static MessageDigest digest() throws IOException {
            try {
                return MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }

        /**
         * Two lowercase hex digits per byte, high nibble first; e.g. 0x3f gives "3f", and 32
         * SHA-256 bytes give 64 characters.
         */
        private static String hex(byte[] bytes) {
            char[] alphabet = "0123456789abcdef".toCharArray();
            StringBuilder out = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                out.append(alphabet[(value & 0xff) >>> 4]).append(alphabet[value & 0x0f]);
            }
            return out.toString();
        }

        /**
         * Reads the interrupt flag without clearing it, so later checks still see it.
         */
        private static void interrupted() throws InterruptedIOException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Live handoff cancelled");
            }
        }

        /**
         * Counts bytes passed through and refuses any write that would exceed MAX_BYTES; e.g. with
         * 4,194,300 of 4,194,304 bytes written, a 100-byte write throws.
         */
        private static final class LimitedOutput extends OutputStream {
            private final OutputStream output;
            private int count;

            LimitedOutput(OutputStream output) { this.output = output; }

            @Override public void write(int value) throws IOException {
                interrupted();
                if (count >= MAX_BYTES) throw new IOException("Live handoff payload exceeds size limit");
                output.write(value);
                count++;
            }

            @Override public void write(byte[] buffer, int offset, int length) throws IOException {
                interrupted();
                if (length > MAX_BYTES - count) throw new IOException("Live handoff payload exceeds size limit");
                output.write(buffer, offset, length);
                count += length;
            }

            @Override public void flush() throws IOException { output.flush(); }
            @Override public void close() throws IOException { output.close(); }
        }
    }
}
