/*
 * Adds an "update" button to a settings screen and runs a manual update dialog behind it. The
 * dialog moves through three steps, each started by the user. First it fetches a small JSON
 * manifest over HTTPS. It then downloads the APK, checks its SHA-256 digest, package identity,
 * signer digests and version name, and renames the checked file. Finally it re-hashes and
 * re-verifies the file before handing it to the system installer through a content URI. Each
 * Controller owns one worker thread, and results return to the main thread through post(). Closing
 * the dialog sets a shared flag, disconnects any open request and stops the worker.
 */
package com.xiaofeng.startv.repair;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xiaofeng.startv.repair.OtaPolicy.Release;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * User-initiated OTA flow: no background checks, just an explicit HTTPS request followed by
 * SHA-256 verification and a normal system-installer handoff.
 */
public final class OtaUpdates {
    /**
     * View tag that marks the injected button, so installSettings can find it and avoid adding a
     * second copy.
     */
    private static final String TAG = "startv.ota.settings";
    /**
     * Every UI update from the worker threads goes through this main-looper handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread shared by all controllers that runs the per-request deadline watchdogs in
     * fetch. Because it is a daemon, it does not keep the process alive.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(run -> {
        Thread thread = new Thread(run, "ota-deadline");
        thread.setDaemon(true);
        return thread;
    });

    private OtaUpdates() {
    }

    /**
     * Does nothing unless the activity's simple class name is SettingActivity. It can be called
     * repeatedly, because the tag lookup below skips the work once the button exists.
     */
    public static void installSettings(Activity activity) {
        if (!"SettingActivity".equals(activity.getClass().getSimpleName())) return;
        View content = activity.findViewById(android.R.id.content);
        if (content == null || content.findViewWithTag(TAG) != null) return;
        LinearLayout root = settingsRoot(content);
        if (root == null) return;
        Button button = new Button(activity);
        button.setTag(TAG);
        button.setText("应用更新");
        button.setContentDescription("应用更新，手动检查新版本");
        ProfessionalUi.chip(button, "应用更新", false);
        button.setOnClickListener(v -> new Controller(activity).show());
        // Inserts at index min(2, childCount). With 0 children the button goes first, with 1 child
        // it goes second, and otherwise it becomes the third row.
        root.addView(button, Math.min(2, root.getChildCount()),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Depth-first search, in child order, for the first ScrollView whose only child is a
     * LinearLayout; returns that LinearLayout, or null if none exists.
     */
    private static LinearLayout settingsRoot(View root) {
        if (root instanceof ScrollView && ((ScrollView) root).getChildCount() == 1
                && ((ScrollView) root).getChildAt(0) instanceof LinearLayout) {
            return (LinearLayout) ((ScrollView) root).getChildAt(0);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                LinearLayout found = settingsRoot(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Holds the state of one dialog session. UI fields are touched only on the main thread; the
     * worker reads closed and connection and shares candidate under this object's lock.
     */
    private static final class Controller implements OtaPolicy.Cancellation {
        final WeakReference<Activity> activity;
        final Context application;
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        EditText endpoint;
        TextView status;
        Button check;
        Button download;
        Button install;
        AlertDialog dialog;
        /**
         * Set once by close() and read by worker code through cancelled(). It is volatile so a
         * flag set on the main thread is seen by the worker.
         */
        volatile boolean closed;
        Release release;
        String releaseEndpoint;
        /**
         * Path of the verified .apk file; it is set only after every check in download() has
         * passed. Writes in download() and discard() are synchronized on the controller.
         */
        File candidate;
        /**
         * True once the installer has been started with candidate; while it is true, discard()
         * keeps the file instead of deleting it.
         */
        boolean handedToInstaller;
        /**
         * The request currently in flight, published so close() on the main thread can disconnect
         * it and unblock the worker.
         */
        volatile HttpsURLConnection connection;

        Controller(Activity activity) {
            this.activity = new WeakReference<>(activity);
            application = activity.getApplicationContext();
            File dir = new File(application.getCacheDir(), "ota");
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Deletes old leftovers in the cache directory. It matches only 36-character
                    // hex-and-dash names ending in .apk or .part, which is the UUID naming
                    // download() uses, and only files last modified more than 86,400,000 ms (24 h)
                    // ago.
                    if (file.getName().matches("[a-f0-9-]{36}\\.(apk|part)")
                            && System.currentTimeMillis() - file.lastModified() > 24L * 60 * 60 * 1000L) {
                        file.delete();
                    }
                }
            }
        }

        /**
         * Lets OtaPolicy poll this controller's closed flag during long copies.
         */
        @Override
        public boolean cancelled() {
            return closed;
        }

        void show() {
            Activity host = activity.get();
            // If the host activity is gone or finishing, the controller closes at once, which
            // shuts down its executor, and no dialog is shown.
            if (host == null || host.isFinishing()) {
                close();
                return;
            }
            LinearLayout body = new LinearLayout(host);
            body.setOrientation(LinearLayout.VERTICAL);
            int pad = Math.round(20 * host.getResources().getDisplayMetrics().density);
            body.setPadding(pad, pad / 2, pad, pad);
            status = new TextView(host);
            status.setTextColor(0xFFD6DCE5);
            status.setTextSize(14);
            status.setText("当前版本：" + currentVersion()
                    + "\n点击检查新版本；下载后核对安装包，再由系统确认安装。已有自定义更新地址会保留。"
                    + "不会自动检查或静默安装。");
            body.addView(status);
            endpoint = new EditText(host);
            endpoint.setSingleLine(true);
            endpoint.setHint("HTTPS 更新清单地址");
            endpoint.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            // The endpoint field is filled from the "ota" preferences, using the built-in default
            // until check() saves a value.
            SharedPreferences preferences = application.getSharedPreferences("ota", 0);
            endpoint.setText(preferences.getString("endpoint",
                    "https://tv-updates.example/updates/android.json"));
            body.addView(endpoint, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            check = action(host, "检查新版本", body);
            download = action(host, "确认下载更新", body);
            download.setEnabled(false);
            install = action(host, "校验并打开系统安装", body);
            install.setEnabled(false);
            // Any edit to the address invalidates a found release and any verified file, so a
            // download always matches the address that was checked.
            endpoint.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int x, int c, int a) {}
                @Override public void onTextChanged(CharSequence s, int x, int before, int c) {
                    endpointChanged();
                }
                @Override public void afterTextChanged(Editable s) {}
            });
            check.setOnClickListener(v -> check());
            download.setOnClickListener(v -> download());
            install.setOnClickListener(v -> install());
            ScrollView scroller = new ScrollView(host);
            scroller.addView(body);
            dialog = new AlertDialog.Builder(host).setTitle("应用更新").setView(scroller)
                    .setNegativeButton("关闭 / 取消任务", null).create();
            // Dismissing the dialog, including with the negative button, cancels in-flight work.
            dialog.setOnDismissListener(d -> close());
            dialog.show();
            // Detaching the body from its window also closes the controller. Calling close() twice
            // is harmless: it sets a flag, disconnects, repeats shutdownNow and clears candidate.
            body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                @Override public void onViewDetachedFromWindow(View view) { close(); }
            });
        }

        /**
         * Creates a full-width styled button, appends it to body in call order, and returns it so
         * the caller can wire it up.
         */
        Button action(Activity context, String label, LinearLayout body) {
            Button button = new Button(context);
            button.setText(label);
            ProfessionalUi.chip(button, label, false);
            body.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            return button;
        }

        /**
         * Shows versionName followed by the versionCode in brackets; any lookup failure shows the
         * fallback text instead of throwing.
         */
        String currentVersion() {
            try {
                PackageInfo packageInfo = application.getPackageManager()
                        .getPackageInfo(application.getPackageName(), 0);
                return packageInfo.versionName + "（" + packageInfo.versionCode + "）";
            } catch (Exception e) {
                return "未知";
            }
        }

        void check() {
            // Clears any earlier release and verified file before a new check starts.
            endpointChanged();
            String value = endpoint.getText().toString().trim();
            try {
                OtaPolicy.https(value);
            } catch (Exception e) {
                status.setText(e.getMessage());
                return;
            }
            // Uses commit() rather than apply() so the save result is known; if the address cannot
            // be stored, no network request is made.
            boolean saved = application.getSharedPreferences("ota", 0).edit()
                    .putString("endpoint", value).commit();
            if (!saved) {
                status.setText("地址保存失败，请重试");
                return;
            }
            busy("正在检查更新…（最多 20 秒）");
            executor.execute(() -> {
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // The manifest is capped at 65,536 bytes. Passing -1 means no exact size is
                    // required, and the whole exchange has 20 seconds.
                    fetch(value, output, 64L * 1024L, -1L, 20);
                    JSONObject json = new JSONObject(new String(output.toByteArray(), "UTF-8"));
                    long code = json.getLong("versionCode");
                    // The value is bounded to 1..2,100,000,000, which is below Integer.MAX_VALUE
                    // (2,147,483,647), so the (int) cast below cannot wrap.
                    if (code > 2100000000L || code <= 0) throw new IOException("versionCode 无效");
                    Release remote = new Release((int) code, json.getString("versionName"),
                            json.getString("apkUrl"), json.getString("sha256"), json.getLong("size"));
                    PackageInfo installed = application.getPackageManager()
                            .getPackageInfo(application.getPackageName(), 0);
                    post(() -> {
                        check.setEnabled(true);
                        endpoint.setEnabled(true);
                        // An equal or lower remote versionCode offers nothing. Release stays null
                        // from endpointChanged(), so download stays disabled.
                        if (remote.versionCode <= installed.versionCode) {
                            status.setText("当前已是此更新源的最新版本（" + currentVersion() + "）");
                            return;
                        }
                        release = remote;
                        releaseEndpoint = value;
                        download.setEnabled(true);
                        status.setText("发现版本 " + remote.versionName + "（" + remote.versionCode + "）"
                                + "\n大小 " + (remote.size / 1024L) + " KB"
                                + "\n下载主机：" + Uri.parse(remote.apkUrl).getHost()
                                + "\n确认下载后将校验 SHA-256、包名与当前签名。");
                    });
                } catch (Exception e) {
                    failed(e);
                }
            });
        }

        /**
         * Runs only after a successful check. The file is written under a fresh UUID name, first
         * as .part and then as .apk once verified.
         */
        void download() {
            final Release pending = release;
            if (pending == null) return;
            final String requestedEndpoint = releaseEndpoint;
            // Also requires the text box to still hold the endpoint the release came from;
            // otherwise it resets instead of downloading.
            if (requestedEndpoint == null || !requestedEndpoint.equals(endpoint.getText().toString().trim())) {
                endpointChanged();
                return;
            }
            busy("正在下载…（下载最多 120 秒，关闭可取消）");
            executor.execute(() -> {
                // Marks whether a failure came from the network transfer. It is true only while
                // fetch runs, so errors in verification or renaming never offer a retry.
                boolean connectionFailed = false;
                File partial = null;
                try {
                    File directory = new File(application.getCacheDir(), "ota");
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new IOException("无法创建更新缓存");
                    }
                    String name = UUID.randomUUID().toString();
                    partial = new File(directory, name + ".part");
                    String actual;
                    try (OutputStream output = new FileOutputStream(partial)) {
                        connectionFailed = true;
                        // Both limit and expected are the manifest size, so a Content-Length
                        // header or body of any other length is rejected.
                        actual = fetch(pending.apkUrl, output, pending.size, pending.size, 120);
                        connectionFailed = false;
                    }
                    post(() -> status.setText("正在校验安装包…（SHA-256、包名、版本与签名）"));
                    // The digest comes from fetch's copy of the body; any mismatch with the
                    // manifest value aborts, and the catch deletes the file.
                    if (!pending.sha256.equals(actual)) throw new IOException("安装包 SHA-256 与清单不符");
                    verify(partial, pending);
                    // Long.MAX_VALUE is passed in place of a time budget, so after the slow
                    // verification only the controller's cancellation is consulted.
                    OtaPolicy.check(this, Long.MAX_VALUE);
                    File checked = new File(directory, name + ".apk");
                    // The .apk name is given only after all checks pass; launchInstaller exposes
                    // that name, never the .part file.
                    if (!partial.renameTo(checked)) throw new IOException("无法保存已校验安装包");
                    partial = checked;
                    // Shares the lock with discard(). If close() already ran, the file is deleted
                    // by the catch; otherwise it is recorded, and a later discard() can remove it.
                    synchronized (this) {
                        if (closed) throw new IOException("已取消更新");
                        candidate = checked;
                    }
                    post(() -> {
                        install.setEnabled(true);
                        status.setText("校验通过：" + pending.versionName + "\n包名、版本、签名与 SHA-256 均匹配。"
                                + "点击下方按钮进入系统安装确认。");
                    });
                } catch (Exception e) {
                    // partial points at the .apk after the rename, so a failure at any stage
                    // deletes whatever file this attempt created.
                    downloadFailed(e, pending, requestedEndpoint, connectionFailed);
                    if (partial != null) partial.delete();
                }
            });
        }

        /**
         * Needs a live host, a verified candidate and the release it belongs to. The file is
         * hashed and verified again before the installer sees it, since it has sat in the cache
         * meanwhile.
         */
        void install() {
            final Activity host = activity.get();
            if (host == null || candidate == null || release == null) return;
            // From API 26 the app must be allowed to request installs. When it is not, the user is
            // sent to that settings page and must press the button again.
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    // canRequestPackageInstalls is called by reflection rather than directly; any
                    // failure in the call is reported in the status text.
                    Method can = PackageManager.class.getMethod("canRequestPackageInstalls");
                    boolean allowed = (Boolean) can.invoke(host.getPackageManager());
                    if (!allowed) {
                        status.setText("请在系统设置中允许此应用安装更新，返回后再次点击“校验并打开系统安装”。"
                                + "你仍需在系统安装页确认。");
                        host.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + application.getPackageName())));
                        return;
                    }
                } catch (Exception e) {
                    status.setText("无法打开安装权限设置：" + e.getMessage());
                    return;
                }
            }
            busy("正在再次校验安装文件…");
            executor.execute(() -> {
                try {
                    File verified = candidate;
                    if (verified == null) throw new IOException("更新文件不可用");
                    try (InputStream input = new FileInputStream(verified)) {
                        // Hashes the file with no output stream, within a 30,000,000,000 ns (30 s)
                        // deadline. Reading exactly release.size bytes is expected.
                        String digest = OtaPolicy.copy(input, null, release.size, release.size,
                                this, System.nanoTime() + 30L * 1000L * 1000L * 1000L);
                        if (!release.sha256.equals(digest)) throw new IOException("安装文件校验失败");
                    }
                    // Repeats the package, version and signer checks on the same file that is
                    // about to be installed.
                    verify(verified, release);
                    post(() -> launchInstaller(verified));
                } catch (Exception e) {
                    failed(e);
                }
            });
        }

        void launchInstaller(File apk) {
            Activity host = activity.get();
            if (host == null) return;
            Uri uri = new Uri.Builder().scheme("content")
                    .authority(application.getPackageName() + ".ota").appendPath(apk.getName()).build();
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("已校验应用更新", uri));
            try {
                host.startActivity(intent);
                // Recorded before anything else, so a later discard() does not delete a file the
                // installer may still be reading.
                handedToInstaller = true;
                install.setEnabled(true);
                status.setText("已打开系统安装确认。取消安装后可再次点击安装；安装成功后重新打开应用。"
                        + "不会清除本机数据。");
            } catch (Exception e) {
                install.setEnabled(true);
                status.setText("设备无法打开系统安装器：" + e.getMessage());
            }
        }

        /**
         * Compares the installed app with the archive via OtaPolicy.identity, using package names,
         * version codes, SHA-256 signer digests and the manifest release. The archive's
         * versionName must also equal the manifest's.
         */
        void verify(File apk, Release expected) throws Exception {
            PackageManager manager = application.getPackageManager();
            PackageInfo installed = manager.getPackageInfo(application.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo update = manager.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            if (update == null) throw new IOException("不是有效的 Android 安装包");
            OtaPolicy.identity(installed.packageName, installed.versionCode,
                    signers(installed.signatures), update.packageName, update.versionCode,
                    signers(update.signatures), expected);
            if (!(expected.versionName.equals(update.versionName))) {
                throw new IOException("安装包版本名称与清单不符");
            }
        }

        /**
         * Maps each signature to its SHA-256 value through OtaPolicy.sha256; a null array passes
         * through as null.
         */
        String[] signers(Signature[] signatures) throws Exception {
            if (signatures == null) return null;
            String[] result = new String[signatures.length];
            for (int i = 0; i < signatures.length; i++) {
                result[i] = OtaPolicy.sha256(signatures[i].toByteArray());
            }
            return result;
        }

        /**
         * Downloads source into output and returns the digest produced by OtaPolicy.copy. Every
         * hop must pass OtaPolicy.https, and the whole call, redirects included, shares one
         * deadline.
         */
        String fetch(String source, OutputStream output, long limit, long expected, int seconds)
                throws Exception {
            // The deadline is in nanoseconds: 20 s gives 20,000,000,000 ns and 120 s gives
            // 120,000,000,000 ns.
            long deadline = System.nanoTime() + seconds * 1000L * 1000L * 1000L;
            URI uri = OtaPolicy.https(source);
            // At most four requests are made, the first plus three redirects. If the fourth
            // response redirects too, the loop ends and the error below is thrown.
            for (int redirect = 0; redirect <= 3; redirect++) {
                OtaPolicy.check(this, deadline);
                HttpsURLConnection current = (HttpsURLConnection) uri.toURL().openConnection();
                connection = current;
                // Disconnects the request when the deadline arrives, so a connect or read that
                // blocks past it is cut off. The delay is at least 1 ns.
                ScheduledFuture<?> watchdog = TIMER.schedule(current::disconnect,
                        Math.max(1L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                try {
                    // Per-step timeout in ms is the smaller of 8,000 and the time left, with a
                    // floor of 1. For example, 5.3 s left gives 5,300, and 20 s left gives 8,000.
                    int timeout = (int) Math.max(1L, Math.min(8_000L, (deadline - System.nanoTime()) / 1_000_000L));
                    current.setConnectTimeout(timeout);
                    current.setReadTimeout(timeout);
                    // Redirects are followed by hand so each new target is re-checked by
                    // OtaPolicy.https; relative Location values resolve against the current URI.
                    current.setInstanceFollowRedirects(false);
                    // Asks for an uncompressed body, so the byte count and digest refer to exactly
                    // the bytes the manifest describes; any other Content-Encoding is rejected
                    // below.
                    current.setRequestProperty("Accept-Encoding", "identity");
                    int code = current.getResponseCode();
                    if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                            || code == 303 || code == 307 || code == 308) {
                        String location = current.getHeaderField("Location");
                        if (location == null) throw new IOException("更新地址重定向无效");
                        uri = OtaPolicy.https(uri.resolve(location).toString());
                        continue;
                    }
                    if (code != HttpURLConnection.HTTP_OK) throw new IOException("更新服务器返回 HTTP " + code);
                    String encoding = current.getContentEncoding();
                    if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                        throw new IOException("更新响应不支持压缩传输");
                    }
                    String length = current.getHeaderField("Content-Length");
                    // Runs only when Content-Length is present. It must not exceed limit, and when
                    // expected ≥ 0 it must equal it; with 1,000 expected, a header of 999 fails.
                    if (length != null && (Long.parseLong(length) > limit
                            || expected >= 0 && Long.parseLong(length) != expected)) {
                        throw new IOException("响应大小与更新清单不符");
                    }
                    try (InputStream input = current.getInputStream()) {
                        return OtaPolicy.copy(input, output, limit, expected, this, deadline);
                    }
                } finally {
                    // Runs on success, redirect or error. The shared connection is cleared only if
                    // it still refers to this request.
                    watchdog.cancel(false);
                    current.disconnect();
                    if (connection == current) connection = null;
                }
            }
            throw new IOException("更新地址重定向过多");
        }

        /**
         * Locks every control while a task runs; the completion paths (post, failed,
         * downloadFailed) re-enable the right ones.
         */
        void busy(String message) {
            check.setEnabled(false);
            download.setEnabled(false);
            install.setEnabled(false);
            endpoint.setEnabled(false);
            status.setText(message);
        }

        /**
         * Returns the dialog to its pre-release state: check and address editing are allowed,
         * while download and install are not.
         */
        void failed(Exception error) {
            post(() -> {
                check.setEnabled(true);
                endpoint.setEnabled(true);
                download.setEnabled(false);
                install.setEnabled(false);
                status.setText("更新未完成：" + error.getMessage());
            });
        }

        /**
         * Like failed(), but may keep the download button enabled as a retry when the failure was
         * a network error during the transfer.
         */
        void downloadFailed(Exception error, Release completedRelease,
                String completedEndpoint, boolean connectionPhase) {
            // Only timeouts, socket errors and unknown hosts raised while fetch ran count as
            // retryable, and only if the controller is not closed or interrupted.
            boolean canRetry = connectionPhase && !closed
                    && !Thread.currentThread().isInterrupted()
                    && (error instanceof java.net.SocketTimeoutException
                    || error instanceof java.net.SocketException
                    || error instanceof java.net.UnknownHostException);
            post(() -> {
                check.setEnabled(true);
                endpoint.setEnabled(true);
                install.setEnabled(false);
                // The retry is also offered only if the same Release object is still pending and
                // both the saved and the typed endpoint still equal the one used.
                boolean stillCurrent = canRetry && release == completedRelease
                        && completedEndpoint.equals(releaseEndpoint)
                        && completedEndpoint.equals(endpoint.getText().toString().trim());
                download.setEnabled(stillCurrent);
                download.setText(stillCurrent ? "重试下载" : "确认下载更新");
                status.setText("更新未完成：" + error.getMessage()
                        + (stillCurrent ? "\n可重试下载；将从头下载并重新校验。" : ""));
            });
        }

        /**
         * Called on every edit and by check(). It drops the release, deletes any verified file the
         * installer has not been given, and resets the buttons.
         */
        void endpointChanged() {
            release = null;
            releaseEndpoint = null;
            discard();
            download.setEnabled(false);
            install.setEnabled(false);
            download.setText("确认下载更新");
            status.setText("请检查新版本后再下载。");
        }

        /**
         * Posts to the main thread but skips the action after close() or once the host activity is
         * finishing or destroyed.
         */
        void post(Runnable action) {
            MAIN.post(() -> {
                Activity host = activity.get();
                if (!closed && host != null && !host.isFinishing() && !host.isDestroyed()) {
                    action.run();
                }
            });
        }

        synchronized void discard() {
            // A file already handed to the installer is left on disk; the 24-hour sweep in the
            // constructor may remove it later.
            if (candidate != null && !handedToInstaller) candidate.delete();
            candidate = null;
            handedToInstaller = false;
        }

        /**
         * Order matters here. The flag stops posts and OtaPolicy checks, disconnect unblocks
         * socket reads, shutdownNow interrupts the worker, and discard removes an unused file.
         */
        void close() {
            closed = true;
            HttpsURLConnection current = connection;
            if (current != null) current.disconnect();
            executor.shutdownNow();
            discard();
        }
    }
}
