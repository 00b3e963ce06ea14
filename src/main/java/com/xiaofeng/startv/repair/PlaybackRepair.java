/*
 * Runs video playback for PlayerActivity from outside the activity. The public entry points pick a
 * VOD episode or a live channel by reading and writing the activity's private fields reflectively
 * and wrap the choice in a Request. The source is resolved on a small background pool, then a
 * fresh ExoPlayer is built on the main thread. One Session per activity holds all mutable state. A
 * generation counter, bumped by every start, every failure, a pause during resolve and destroy,
 * lets stale resolve results, timeouts and player callbacks recognise themselves and do nothing.
 * Failures go through fail, then resumeFailure tries a live rejoin or an automatic alternative, or
 * leaves an overlay with retry and next buttons; lifecycle callbacks drive pause, resume and
 * destroy, and RemoteControls turns remote keys into toggles, channel steps and
 * preview-then-commit seeks.
 */
package com.xiaofeng.startv.repair;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.R;

import com.xiaofeng.startv.core.Channel;
import com.xiaofeng.startv.core.Episode;
import com.xiaofeng.startv.core.PlayLine;
import com.xiaofeng.startv.core.VodDetail;
import com.xiaofeng.startv.ui.PlayerActivity;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Drives PlayerActivity playback: source resolution, player release, pause/resume,
 * generation isolation, focus retention, live channel switching and failure recovery.
 */
public final class PlaybackRepair {

    private static final String TAG = "STARTV_PLAYER";
    /**
     * Background resolve results, timeouts and deferred next-episode calls are posted to this
     * main-looper handler, so Session state is changed from the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Two fixed threads with a two-slot queue. Under the default rejection policy, a submit while
     * both threads are busy and both slots are full throws RejectedExecutionException, which the
     * outer catch in start turns into a fail. cancelRequest purges cancelled tasks so they do not
     * hold queue slots.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            2, 2, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(2)
    );

    /**
     * Holds one Session per activity. Because the map is weak, an entry can disappear if the
     * activity is collected without onDestroy. current() compares against this map, so callbacks
     * from a removed session are ignored.
     */
    private static final Map<PlayerActivity, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Shared by the OkHttp data source of every player this class builds: 6 s connect timeout, 10
     * s read timeout, retry on connection failure. The base builder comes from NetworkCompat.
     */
    private static final OkHttpClient HTTP = NetworkCompat.clientBuilder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Makes sure the lifecycle callbacks are registered once, on the Application of the first
     * activity that obtains a session.
     */
    private static boolean lifecycleInstalled;

    private PlaybackRepair() {}

    /**
     * Picks the VOD line and episode from the activity's detail, lineIdx and epIdx fields, clamps
     * both indexes into range, writes them back and starts a fresh selection. A detail with no
     * lines, or a chosen line with no episodes, goes to fail with a user-facing message.
     */
    public static void playVod(PlayerActivity activity, long position) {
        onMain(() -> {
            if (!alive(activity)) return;
            Session s = session(activity);
            // Clearing the request first means that if the lookup below throws, fail sees no
            // request: no automatic failover runs, no title prefix is shown, and onResume has no
            // stale request to restart.
            s.request = null;
            try {
                VodDetail detail = (VodDetail) read(activity, "detail");
                if (detail == null || detail.getPlayLines().isEmpty()) {
                    throw new IllegalArgumentException("该影片没有播放线路");
                }
                // The read value is unboxed to int, then clamped. Example: lineIdx 5 with 3 lines
                // becomes 2, and lineIdx -1 becomes 0.
                int line = clamp((int) read(activity, "lineIdx"), detail.getPlayLines().size());
                PlayLine playLine = detail.getPlayLines().get(line);
                if (playLine.getEpisodes().isEmpty()) {
                    throw new IllegalArgumentException("当前线路没有集数，请换线路");
                }
                int episode = clamp((int) read(activity, "epIdx"), playLine.getEpisodes().size());
                write(activity, "lineIdx", line);
                write(activity, "epIdx", episode);
                select(s, vodRequest(detail, line, episode, position));
            } catch (Exception e) {
                fail(s, e);
            }
        });
    }

    /**
     * Starts the channel at any requested index after wrapping it into the list, so channel-up
     * from the first channel and channel-down from the last both land on a valid entry.
     */
    public static void playChannel(PlayerActivity activity, int requestedIndex) {
        onMain(() -> {
            if (!alive(activity)) return;
            Session s = session(activity);
            s.request = null;
            try {
                List<Channel> channels = (List<Channel>) read(activity, "channels");
                if (channels == null || channels.isEmpty()) {
                    throw new IllegalArgumentException("直播列表没有频道");
                }
                // Double modulo handles negatives. Example: with 10 channels, -1 becomes ((-1 %
                // 10) + 10) % 10 = 9, and 10 becomes 0.
                int wrapped = ((requestedIndex % channels.size()) + channels.size()) % channels.size();
                Channel channel = channels.get(wrapped);
                // The wrapped index is written back so remote channel keys and nextAlternative,
                // which read chIdx, step from the channel actually playing.
                write(activity, "chIdx", wrapped);
                select(s, channelRequest(channel, wrapped));
            } catch (Exception e) {
                fail(s, e);
            }
        });
    }

    /**
     * Runs only for an existing, not yet paused, not destroyed session. An in-flight resolve is
     * invalidated by the generation bump and cancelled, and pendingRestart records that playback
     * must start again on resume. The player's position is saved as the restart point.
     */
    public static void onPause(PlayerActivity activity) {
        onMain(() -> {
            Session s = SESSIONS.get(activity);
            if (s == null || s.intent.paused() || s.destroyed) return;
            s.intent.pause();
            // OR-ing keeps a restart that was already pending, for example from a start issued
            // while paused.
            s.pendingRestart = s.pendingRestart || s.resolving;
            if (s.resolving) {
                s.generation++;
                cancelRequest(s);
            }
            // Besides removing the posted timeout, cancelTimeout tells Attempts that waiting has
            // paused.
            cancelTimeout(s);
            if (s.controls != null) s.controls.reset();
            if (s.player != null) {
                s.resumePosition = Math.max(0L, s.player.getCurrentPosition());
                s.player.pause();
            }
            keepScreenOn(activity, false);
            Log.i(TAG, "paused generation=" + s.generation);
        });
    }

    /**
     * Three branches in priority order: restart a request whose resolve was interrupted, at the
     * saved position; retry a failure that was deferred while in the background; or resume the
     * existing player when the intent really changed and nothing has failed.
     */
    public static void onResume(PlayerActivity activity) {
        onMain(() -> {
            Session s = SESSIONS.get(activity);
            if (s == null || s.destroyed || !alive(activity)) return;
            boolean changed = s.intent.resume();
            if (s.pendingRestart && s.request != null && s.intent.canPlay()) {
                start(s, s.request.withPosition(s.resumePosition));
            } else if (s.pendingFailure != null) {
                resumeFailure(s);
            } else if (changed && s.intent.canPlay() && !s.failed && s.player != null) {
                s.player.play();
                keepScreenOn(activity, true);
                // The load timeout was dropped on pause, so it is rearmed while Attempts still
                // reports waiting.
                if (s.attempts != null && s.attempts.waiting()) {
                    scheduleTimeout(s, s.generation);
                }
            }
        });
    }

    public static void onDestroy(PlayerActivity activity) {
        onMain(() -> {
            // Removing the session first makes current() false for every outstanding callback,
            // even before the generation bump below takes effect.
            Session s = SESSIONS.remove(activity);
            if (s == null) return;
            s.destroyed = true;
            s.generation++;
            if (s.attempts != null) s.attempts.cancel(SystemClock.elapsedRealtime());
            s.pendingFailure = null;
            cancelRequest(s);
            cancelTimeout(s);
            if (s.controls != null) s.controls.reset();
            s.controls = null;
            // The overlay was added to the activity's content view by showOverlay, so it is
            // detached here and the reference dropped.
            if (s.overlay != null && s.overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) s.overlay.getParent()).removeView(s.overlay);
            }
            s.overlay = null;
            s.player = null;
            keepScreenOn(activity, false);
            Log.i(TAG, "destroyed generation=" + s.generation);
        });
    }

    /**
     * Lazily installs the lifecycle callbacks and creates the session. Only playVod and
     * playChannel create sessions; the lifecycle handlers only look them up.
     */
    private static Session session(PlayerActivity activity) {
        installLifecycle(activity.getApplication());
        Session s = SESSIONS.get(activity);
        if (s == null) {
            s = new Session(activity);
            SESSIONS.put(activity, s);
        }
        return s;
    }

    private static Request vodRequest(VodDetail detail, int line, int episode, long position) {
        boolean singleEpisode = detail.getPlayLines().get(line).getEpisodes().size() == 1;
        for (PlayLine candidate : detail.getPlayLines()) {
            if (candidate.getEpisodes().size() > 1) singleEpisode = false;
        }
        return vodRequest(detail, line, episode, position, singleEpisode);
    }

    /**
     * Builds a VOD request. The line name becomes flag, the episode URL becomes raw, the title
     * joins the detail title and the episode name, a negative position is raised to 0, and group
     * stays empty.
     */
    private static Request vodRequest(
            VodDetail detail, int line, int episode, long position, boolean singleEpisode
    ) {
        PlayLine playLine = detail.getPlayLines().get(line);
        Episode selected = playLine.getEpisodes().get(episode);
        return new Request(
                detail.getLibKey(), playLine.getName(), selected.getUrl(),
                detail.getTitle() + " · " + selected.getName(),
                false, Math.max(0L, position), detail, line, episode,
                selected.getName(), "", singleEpisode
        );
    }

    /**
     * Live requests carry empty libraryKey and flag, position 0 and lineIndex -1. episodeIndex
     * holds the channel index, and episodeName holds the channel name used to find sibling
     * channels.
     */
    private static Request channelRequest(Channel channel, int index) {
        return new Request(
                "", "", channel.getUrl(), LiveChannelLabels.channel(channel.getName()),
                true, 0L, null, -1, index, channel.getName(), channel.getGroup(), false
        );
    }

    private static void select(Session s, Request request) { select(s, request, false); }

    /**
     * Begins a new selection: the previous Attempts is cancelled, play intent set, and the chosen
     * request kept as selection, which automaticAlternative later checks the running request
     * against. manual marks an explicit retry, whose value is passed on to health ordering.
     */
    private static void select(Session s, Request request, boolean manual) {
        if (s.attempts != null) s.attempts.cancel(SystemClock.elapsedRealtime());
        s.intent.setPlaying(true);
        s.selection = request;
        s.explicitRetry = manual;
        if (request.live) {
            try {
                PlayerActivity activity = s.activity.get();
                // Health ranking is skipped for manual retries and when there is no history.
                // Otherwise the requested channel and its siblings from channelIndex are ranked
                // together.
                if (!manual && s.health.hasHistory()) {
                    ArrayList<Request> ranked = new ArrayList<>();
                    ranked.add(request);
                    List<Channel> channels = (List<Channel>) read(activity, "channels");
                    for (int sibling : s.channelIndex.members(channels, request.episodeName, request.group)) {
                        if (sibling == request.episodeIndex) continue;
                        ranked.add(channelRequest(channels.get(sibling), sibling));
                    }
                    List<String> keys = new ArrayList<>();
                    long revision = SourceEngine.revision();
                    for (Request candidate : ranked) keys.add(healthKey(candidate, revision));
                    List<Integer> ranks = s.health.order(keys, SystemClock.elapsedRealtime());
                    // ranks holds indexes into ranked. The first one wins, possibly a sibling
                    // instead of the requested channel, and an empty result keeps the original.
                    // Any exception in this block is logged and the original request is used.
                    if (!ranks.isEmpty()) request = ranked.get(ranks.get(0));
                }
            } catch (Exception e) {
                Log.w(TAG, "live_health_selection", e);
            }
        }
        // Each selection gets a fresh Attempts keyed by the identity of the request actually
        // started, so counts and tried addresses do not carry over between user choices.
        s.attempts = FailoverPolicy.Attempts.forRequest(requestIdentity(request));
        start(s, request);
    }

    /**
     * Applies a play or pause intent from a remote toggle or from the player itself. Pausing drops
     * the timeout and screen-on. Playing resumes, in priority order, a deferred restart, a
     * deferred failure, or the load timeout while Attempts is still waiting.
     */
    private static void setPlayIntent(Session s, boolean play) {
        s.intent.setPlaying(play);
        if (!play) {
            cancelTimeout(s);
            keepScreenOn(s.activity.get(), false);
        } else if (s.pendingRestart && s.request != null && s.intent.canPlay()) {
            start(s, s.request.withPosition(s.resumePosition));
        } else if (s.pendingFailure != null) {
            resumeFailure(s);
        } else if (s.attempts != null && s.attempts.waiting()) {
            scheduleTimeout(s, s.generation);
        }
    }

    /**
     * Called on READY, on isPlaying becoming true and on the first rendered frame. Loading counts
     * as finished only in READY and, when a video track is selected, only after a frame has
     * rendered; audio-only media finishes at READY.
     */
    private static void finishLoading(Session s, long generation, ExoPlayer player) {
        if (player.getPlaybackState() != Player.STATE_READY) return;
        if (!s.firstFrame && player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO)) {
            // READY video without a rendered frame keeps the timeout armed, so a decoder that
            // never outputs a frame still ends in a LoadTimeoutException.
            scheduleTimeout(s, generation);
            return;
        }
        cancelTimeout(s);
        long observed = SystemClock.elapsedRealtime();
        s.attempts.ready(observed);
        // Success is recorded under the source revision captured at start, not the current one, so
        // it matches the key used if this request fails.
        s.health.success(healthKey(s.request, s.requestRevision), observed);
        if (s.overlay != null) s.overlay.setVisibility(View.GONE);
    }

    private static void start(Session s, Request request) { start(s, request, false); }

    /**
     * Starts one attempt at a request; rejoin only changes the overlay wording. Bumping the
     * generation first invalidates the previous resolve, timeout and player callbacks before any
     * per-attempt flag is reset.
     */
    private static void start(Session s, Request request, boolean rejoin) {
        PlayerActivity activity = s.activity.get();
        if (!alive(activity) || s.destroyed) return;
        s.generation++;
        long generation = s.generation;
        cancelRequest(s);
        cancelTimeout(s);
        if (s.controls != null) s.controls.reset();
        s.request = request;
        s.requestRevision = SourceEngine.revision();
        s.resumePosition = request.position;
        s.failed = false;
        s.pendingRestart = false;
        s.resolving = true;
        s.pendingFailure = null;
        s.firstFrame = false;
        s.hasReady = false;
        s.resumeClamped = false;
        s.bufferStarted = -1L;
        s.attemptStarted = SystemClock.elapsedRealtime();
        s.prepareStarted = 0L;
        // beginAttempt runs after every flag reset, so attempt counting sees a clean state.
        s.attempts.beginAttempt(s.attemptStarted);

        try {
            PlayerView playerView = (PlayerView) read(activity, "playerView");
            if (s.controls == null) installControls(s, playerView);
            s.controls.refreshChannelTitle();
            // The previous player is released before resolving, so it cannot keep playing or
            // firing callbacks under the loading overlay.
            releasePrevious(activity, s);
            String resumePrefix = rejoin ? "正在重新同步直播：" : "正在加载：";
            showOverlay(s, resumePrefix + request.title + "\n" + request.label()
                    + (s.attempts.count() > 1 ? " · 自动尝试 " + s.attempts.count() + "/5" : ""), false);

            // While paused, nothing is resolved and no timeout is armed. pendingRestart makes
            // onResume or setPlayIntent start this request later.
            if (s.intent.paused()) {
                s.pendingRestart = true;
                s.resolving = false;
                return;
            }

            scheduleTimeout(s, generation);
            Log.i(TAG, "resolve generation=" + generation + " live=" + request.live
                    + " library=" + request.libraryKey + " line=" + request.flag);
            // The scope's time limit comes from Attempts.delayMs, raised to at least 1 ms so a
            // used-up budget never becomes zero or negative. It is stored so cancelRequest can
            // cancel it.
            SourceEngine.RequestScope scope = s.scope = SourceEngine.beginRequestScope(Math.max(1L,
                    s.attempts.delayMs(SystemClock.elapsedRealtime())));
            // Resolves off the main thread. An interrupt from future.cancel(true) drops the result
            // silently, and the posted block checks current() so results from an older generation
            // are ignored.
            s.future = IO.submit(() -> {
                try {
                    SourceEngine.PlaybackRequest resolved = SourceEngine.withRequestScope(
                            scope, () -> SourceEngine.resolve(request.libraryKey, request.flag, request.raw));
                    if (Thread.currentThread().isInterrupted()) return;
                    MAIN.post(() -> {
                        if (!current(s, generation)) return;
                        s.future = null;
                        s.scope = null;
                        s.resolving = false;
                        PlayerActivity main = s.activity.get();
                        // If the app went to the background between resolve and delivery, the
                        // resolved address is discarded and the whole request starts again,
                        // including resolve, on resume.
                        if (s.intent.paused() || !foreground(main)) {
                            s.pendingRestart = true;
                            cancelTimeout(s);
                            return;
                        }
                        try {
                            prepare(s, generation, request, resolved);
                        } catch (Exception | LinkageError e) {
                            fail(s, e);
                        }
                    });
                } catch (Exception | LinkageError e) {
                    // Resolve errors reach fail only while this generation is still current.
                    final Throwable fatal = e;
                    MAIN.post(() -> {
                        if (current(s, generation)) fail(s, fatal);
                    });
                }
            });
        } catch (Exception | LinkageError e) {
            fail(s, e);
        }
    }

    /**
     * Turns a resolved source into a prepared player. The URL must be non-blank and have a scheme.
     * Headers are merged and stamped with a default User-Agent. Attempts rejects a URL and header
     * pair already tried in this selection, so failover cannot loop on identical media.
     */
    private static void prepare(
            Session s, long generation, Request request, SourceEngine.PlaybackRequest resolved
    ) throws Exception {
        PlayerActivity activity = s.activity.get();
        if (!current(s, generation) || s.intent.paused()) return;

        if (resolved == null || resolved.url == null || resolved.url.trim().isEmpty()) {
            throw new MediaUnavailableException("源没有返回可播放地址");
        }
        Uri uri = Uri.parse(resolved.url.trim());
        if (uri.getScheme() == null) {
            throw new MediaUnavailableException("源返回的地址不是完整媒体地址");
        }

        // Case-insensitive keys make a source-supplied user-agent header count as User-Agent, so
        // the default is added only when no variant is present.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (resolved.headers != null) headers.putAll(resolved.headers);
        if (!headers.containsKey("User-Agent")) headers.put("User-Agent", "okhttp/4.1.0");
        if (!s.attempts.claimResolvedRequest(
                requestIdentity(request), resolved.url, headers)) {
            throw new MediaUnavailableException("该线路返回了已经尝试过的媒体地址和请求头");
        }

        OkHttpDataSource.Factory httpFactory = new OkHttpDataSource.Factory(HTTP)
                .setDefaultRequestProperties(headers);
        DefaultDataSource.Factory dataFactory = new DefaultDataSource.Factory(activity, httpFactory);
        // Live buffers 10 to 30 s and VOD 15 to 45 s; playback starts after 1.2 s and resumes
        // after 2.5 s of rebuffering. With a 32 MiB byte target and time not prioritised over
        // size, loading stops at the byte target even below the minimum duration. No back buffer
        // is kept.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        request.live ? 10_000 : 15_000,
                        request.live ? 30_000 : 45_000,
                        1_200,
                        2_500
                )
                .setTargetBufferBytes(32 * 1024 * 1024)
                .setPrioritizeTimeOverSizeThresholds(false)
                .setBackBuffer(0, false)
                .build();

        ExoPlayer player = new ExoPlayer.Builder(activity)
                .setRenderersFactory(new DefaultRenderersFactory(activity)
                        .setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataFactory)
                        .setLoadErrorHandlingPolicy(new MediaLoadPolicy()))
                .setLoadControl(loadControl)
                .build();
        // The player is stored in both the session and the activity's player field;
        // releasePrevious reads the activity field on the next start.
        s.player = player;
        write(activity, "player", player);

        PlayerView playerView = (PlayerView) read(activity, "playerView");
        if (s.controls == null) installControls(s, playerView);
        playerView.setPlayer(player);
        // Previous and next buttons apply only to episodes, so they are hidden for live channels.
        playerView.setShowPreviousButton(!request.live);
        playerView.setShowNextButton(!request.live);
        s.controls.refreshDescriptions();
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing true lets ExoPlayer manage audio focus for these media attributes.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true);
        player.setVolume(1f);
        player.setHandleAudioBecomingNoisy(true);
        // Listeners capture this generation, so events from this player after a later start,
        // failure or destroy are ignored.
        attachListeners(s, generation, player);

        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(uri);
        if (resolved.mimeType != null && !resolved.mimeType.trim().isEmpty()) {
            itemBuilder.setMimeType(resolved.mimeType);
        }
        Log.i(TAG, "prepare generation=" + generation + " host=" + uri.getHost()
                + " mime=" + resolved.mimeType + " headerNames=" + headers.keySet()
                + " attempt=" + s.attempts.count() + " resume_ms=" + request.position);
        s.prepareStarted = SystemClock.elapsedRealtime();
        // Live starts at the default live position; VOD starts at the requested resume position in
        // milliseconds.
        if (request.live) {
            player.setMediaItem(itemBuilder.build());
        } else {
            player.setMediaItem(itemBuilder.build(), request.position);
        }
        // The player is prepared even when playback is not wanted, so buffering proceeds while
        // play waits for the intent.
        player.setPlayWhenReady(s.intent.canPlay());
        player.prepare();
        playerView.showController();
        keepScreenOn(activity, s.intent.canPlay());
        scheduleTimeout(s, generation);
    }

    /**
     * Both listeners are dynamic proxies that dispatch by method name. Handled callbacks check
     * current() before acting, and any other method returns the default value for its return type,
     * so new listener methods need no change here.
     */
    private static void attachListeners(Session s, long generation, ExoPlayer player) {
        Player.Listener listener = (Player.Listener) Proxy.newProxyInstance(
                Player.Listener.class.getClassLoader(),
                new Class<?>[]{Player.Listener.class},
                (proxy, method, args) -> {
                    // Object methods are answered directly, giving the proxy identity-based equals
                    // and hashCode.
                    if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
                    if ("onEvents".equals(method.getName())) {
                        // onEvents arrives after each batch of player changes, so control labels
                        // follow play or pause and state changes.
                        if (current(s, generation) && s.controls != null) s.controls.refreshDescriptions();
                        return null;
                    }
                    if ("onPlaybackStateChanged".equals(method.getName()) && args != null && args.length > 0) {
                        int state = (int) args[0];
                        if (!current(s, generation)) return null;
                        Log.i(TAG, "state generation=" + generation + " state=" + state
                                + " playWhenReady=" + player.getPlayWhenReady()
                                + " buffered_ms=" + player.getTotalBufferedDuration()
                                + " position_ms=" + player.getCurrentPosition());
                        if (state == Player.STATE_READY) {
                            // bufferStarted is at least 0 only while a buffering period is open.
                            // Logging its length here closes it.
                            if (s.bufferStarted >= 0) {
                                Log.i(TAG, "buffer_end generation=" + generation
                                        + " duration_ms=" + (SystemClock.elapsedRealtime() - s.bufferStarted)
                                        + " active_wait_ms=" + s.attempts.phaseElapsed(SystemClock.elapsedRealtime())
                                        + " rebuffer=" + s.hasReady);
                                s.bufferStarted = -1L;
                            }
                            s.hasReady = true;
                            finishLoading(s, generation, player);
                        } else if (state == Player.STATE_BUFFERING) {
                            if (s.bufferStarted < 0) s.bufferStarted = SystemClock.elapsedRealtime();
                            // beginBuffering is reported only after the first READY, so initial
                            // loading and later rebuffering are timed as separate phases by
                            // Attempts.
                            if (s.hasReady) s.attempts.beginBuffering(SystemClock.elapsedRealtime());
                            // The buffering overlay is shown only when playback is wanted, so a
                            // paused player that buffers stays unobstructed.
                            if (s.intent.canPlay()) showOverlay(s, "正在缓冲：" + s.request.title, false);
                            scheduleTimeout(s, generation);
                        } else if (state == Player.STATE_ENDED) {
                            // A VOD resume position at or past the media duration ends playback at
                            // once. Once per attempt and before any frame, the position is
                            // replaced by FailoverPolicy.resumePosition and playback continues.
                            // Example: resume at 3,600,000 ms on 3,590,000 ms media takes this
                            // branch.
                            if (!s.request.live && !s.firstFrame && !s.resumeClamped
                                    && s.request.position > 0 && player.getDuration() > 0
                                    && s.request.position >= player.getDuration()) {
                                s.resumeClamped = true;
                                long safe = FailoverPolicy.resumePosition(s.request.position, player.getDuration());
                                s.resumePosition = safe;
                                player.seekTo(safe);
                                player.setPlayWhenReady(s.intent.canPlay());
                                scheduleTimeout(s, generation);
                                Log.i(TAG, "resume_clamped generation=" + generation
                                        + " position_ms=" + safe);
                                return null;
                            }
                            // Ending without ever reaching READY, or with video selected but no
                            // frame rendered, is treated as unavailable media rather than a normal
                            // end.
                            if (!s.hasReady || (!s.firstFrame
                                    && player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_VIDEO))) {
                                fail(s, new MediaUnavailableException("媒体在开始播放前已结束"));
                                return null;
                            }
                            // A live stream that ends while playback is wanted is reported as a
                            // failure, which fail may turn into a rejoin or failover.
                            if (s.request.live && s.intent.canPlay()) {
                                fail(s, new MediaUnavailableException("直播已结束或暂时停播，请重试或切换频道。"));
                                return null;
                            }
                            cancelTimeout(s);
                            keepScreenOn(s.activity.get(), false);
                            // A normal VOD end advances to the next episode through the activity's
                            // private nextEpisode method. The post re-checks generation and intent
                            // because either may have changed by the time it runs.
                            if (!s.request.live && s.intent.canPlay()) {
                                MAIN.post(() -> {
                                    if (!current(s, generation) || !s.intent.canPlay()) return;
                                    try {
                                        invoke(s.activity.get(), "nextEpisode");
                                    } catch (Exception e) {
                                        fail(s, e);
                                    }
                                });
                            }
                        }
                        return null;
                    }
                    if ("onIsPlayingChanged".equals(method.getName()) && args != null && args.length > 0) {
                        if (!current(s, generation)) return null;
                        Log.i(TAG, "is_playing generation=" + generation + " value=" + args[0]);
                        if (Boolean.TRUE.equals(args[0])) finishLoading(s, generation, player);
                        return null;
                    }
                    // Mirrors play or pause changes made on the player side, such as controller
                    // buttons, into the session intent. This is skipped while lifecycle-paused, so
                    // onPause's own pause does not clear the wish to play.
                    if ("onPlayWhenReadyChanged".equals(method.getName()) && args != null && args.length > 0) {
                        if (!current(s, generation) || s.intent.paused()) return null;
                        setPlayIntent(s, (boolean) args[0]);
                        return null;
                    }
                    if ("onPlayerError".equals(method.getName()) && args != null && args.length > 0) {
                        if (current(s, generation)) fail(s, (PlaybackException) args[0]);
                        return null;
                    }
                    if ("onVideoSizeChanged".equals(method.getName()) && args != null && args.length > 0) {
                        VideoSize size = (VideoSize) args[0];
                        if (current(s, generation)) Log.i(TAG, "video_size generation=" + generation
                                + " size=" + size.width + "x" + size.height);
                        return null;
                    }
                    if ("onRenderedFirstFrame".equals(method.getName())) {
                        if (!current(s, generation)) return null;
                        s.firstFrame = true;
                        long now = SystemClock.elapsedRealtime();
                        Log.i(TAG, "first_frame generation=" + generation
                                + " load_ms=" + (now - s.attemptStarted)
                                + " prepare_ms=" + (now - s.prepareStarted)
                                + " position_ms=" + player.getCurrentPosition());
                        finishLoading(s, generation, player);
                        return null;
                    }
                    if ("onTracksChanged".equals(method.getName()) && args != null && args.length > 0) {
                        Tracks tracks = (Tracks) args[0];
                        // An empty track set arrives before tracks are known and is skipped. The
                        // true argument lets tracks that exceed reported capabilities count as
                        // supported.
                        if (!current(s, generation) || tracks.isEmpty()) return null;
                        Log.i(TAG, "tracks generation=" + generation
                                + " video=" + tracks.isTypeSelected(C.TRACK_TYPE_VIDEO)
                                + " audio=" + tracks.isTypeSelected(C.TRACK_TYPE_AUDIO));
                        // Fail early when a present video or audio track has no supported renderer.
                        if (tracks.containsType(C.TRACK_TYPE_VIDEO)
                                && !tracks.isTypeSupported(C.TRACK_TYPE_VIDEO, true)) {
                            fail(s, new IllegalStateException("设备不支持当前视频编码，请换线路或较低清晰度"));
                        } else if (tracks.containsType(C.TRACK_TYPE_AUDIO)
                                && !tracks.isTypeSupported(C.TRACK_TYPE_AUDIO, true)) {
                            fail(s, new IllegalStateException("设备不支持当前音轨编码，请换线路"));
                        }
                        return null;
                    }
                    return defaultValue(method.getReturnType());
                }
        );
        player.addListener(listener);

        // Only logs decoder, format, error, bandwidth, dropped-frame and download metrics. For
        // each method, index 0 of args is the event time and the payload starts at index 1.
        AnalyticsListener analyticsListener = (AnalyticsListener) Proxy.newProxyInstance(
                AnalyticsListener.class.getClassLoader(),
                new Class<?>[]{AnalyticsListener.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
                    String name = method.getName();
                    if ("onVideoDecoderInitialized".equals(name) && args != null && args.length > 1) {
                        String decoder = String.valueOf(args[1]);
                        if (current(s, generation)) Log.i(TAG, "video_decoder generation="
                                + generation + " name=" + decoder);
                        return null;
                    }
                    if ("onAudioDecoderInitialized".equals(name) && args != null && args.length > 1) {
                        String decoder = String.valueOf(args[1]);
                        if (current(s, generation)) Log.i(TAG, "audio_decoder generation="
                                + generation + " name=" + decoder);
                        return null;
                    }
                    if ("onVideoInputFormatChanged".equals(name) && args != null && args.length > 1) {
                        Format format = (Format) args[1];
                        if (current(s, generation)) Log.i(TAG, "video_format generation="
                                + generation + " mime=" + format.sampleMimeType
                                + " codec=" + format.codecs + " size=" + format.width + "x"
                                + format.height + " average_bps=" + format.averageBitrate
                                + " peak_bps=" + format.peakBitrate);
                        return null;
                    }
                    if ("onAudioInputFormatChanged".equals(name) && args != null && args.length > 1) {
                        Format format = (Format) args[1];
                        if (current(s, generation)) Log.i(TAG, "audio_format generation="
                                + generation + " mime=" + format.sampleMimeType
                                + " channels=" + format.channelCount
                                + " sampleRate=" + format.sampleRate);
                        return null;
                    }
                    if ("onAudioSinkError".equals(name) && args != null && args.length > 1) {
                        Exception failure = (Exception) args[1];
                        if (current(s, generation)) Log.e(TAG, "audio_sink generation=" + generation, failure);
                        return null;
                    }
                    if ("onAudioCodecError".equals(name) && args != null && args.length > 1) {
                        Exception failure = (Exception) args[1];
                        if (current(s, generation)) Log.e(TAG, "audio_codec generation=" + generation, failure);
                        return null;
                    }
                    if ("onVideoCodecError".equals(name) && args != null && args.length > 1) {
                        Exception failure = (Exception) args[1];
                        if (current(s, generation)) Log.e(TAG, "video_codec generation=" + generation, failure);
                        return null;
                    }
                    if ("onBandwidthEstimate".equals(name) && args != null && args.length > 3) {
                        if (current(s, generation)) Log.i(TAG, "bandwidth generation=" + generation
                                + " elapsed_ms=" + args[1] + " bytes=" + args[2]
                                + " estimate_bps=" + args[3]
                                + " buffered_ms=" + player.getTotalBufferedDuration());
                        return null;
                    }
                    if ("onDroppedVideoFrames".equals(name) && args != null && args.length > 2) {
                        if (current(s, generation)) Log.i(TAG, "dropped_frames generation=" + generation
                                + " count=" + args[1] + " elapsed_ms=" + args[2]
                                + " buffered_ms=" + player.getTotalBufferedDuration());
                        return null;
                    }
                    if ("onLoadCompleted".equals(name) && args != null && args.length > 2) {
                        if (!current(s, generation)) return null;
                        LoadEventInfo info = (LoadEventInfo) args[1];
                        MediaLoadData data = (MediaLoadData) args[2];
                        // Media time covered by the load, or 0 when either bound is unset. The
                        // ratios below give bits per second. Example: 1,000,000 bytes loaded in
                        // 500 ms gives 16,000,000 transfer_bps; the same bytes covering 4,000 ms
                        // of media give 2,000,000 segment_bps.
                        long mappedDuration = data.mediaStartTimeMs != C.TIME_UNSET
                                && data.mediaEndTimeMs != C.TIME_UNSET
                                ? data.mediaEndTimeMs - data.mediaStartTimeMs : 0L;
                        Log.i(TAG, "download generation=" + generation
                                + " bytes=" + info.bytesLoaded
                                + " elapsed_ms=" + info.loadDurationMs
                                + " transfer_bps=" + (info.loadDurationMs > 0
                                ? info.bytesLoaded * 8_000L / info.loadDurationMs : -1)
                                + " segment_bps=" + (data.dataType == C.DATA_TYPE_MEDIA
                                && mappedDuration > 0 ? info.bytesLoaded * 8_000L / mappedDuration : -1)
                                + " buffered_ms=" + player.getTotalBufferedDuration());
                        return null;
                    }
                    return defaultValue(method.getReturnType());
                }
        );
        player.addAnalyticsListener(analyticsListener);
    }

    /**
     * equals is true only for the same proxy instance, hashCode uses identity, and toString
     * returns a fixed label.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        if ("equals".equals(method.getName())) {
            return args != null && args.length == 1 && proxy == args[0];
        }
        if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
        if ("toString".equals(method.getName())) return "STARTV_PLAYER listener";
        return null;
    }

    /**
     * Proxy handlers must return a value the boxed return type can accept. void and reference
     * types get null, and each primitive gets its zero.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) return null;
        if (type == boolean.class) return false;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == char.class) return '\0';
        return null;
    }

    /**
     * Central failure path. It is ignored once destroyed or when the activity is gone. Bumping the
     * generation makes the failing player's later callbacks stale. The player is stopped but not
     * released; the next start releases it through releasePrevious.
     */
    private static void fail(Session s, Throwable e) {
        if (s.destroyed || !alive(s.activity.get())) return;
        Log.e(TAG, "failure generation=" + s.generation, e);
        s.generation++;
        s.failed = true;
        s.pendingRestart = false;
        s.resolving = false;
        cancelRequest(s);
        cancelTimeout(s);
        if (s.controls != null) s.controls.reset();
        if (s.player != null) {
            // The position is saved only if the player actually loaded or moved, so a player that
            // never loaded does not overwrite the saved resume point with 0.
            if (s.hasReady || s.player.getCurrentPosition() > 0) {
                s.resumePosition = Math.max(0L, s.player.getCurrentPosition());
            }
            s.player.stop();
        }
        keepScreenOn(s.activity.get(), false);
        // A failure is kept for recovery only when there is a request and the error is
        // recoverable, or, for live, behind the live window or a stuck playlist. Anything else
        // shows the error directly.
        s.pendingFailure = s.request != null && ((s.request.live
                && (behindLiveWindow(e) || playlistStuck(e)))
                || recoverable(e))
                ? e : null;
        // Health failures are recorded only when the user wanted playback and the activity was in
        // the foreground, so failures caused by backgrounding do not lower a source's rank.
        if (s.pendingFailure != null && s.intent.canPlay() && foreground(s.activity.get())) {
            s.health.failure(healthKey(s.request, s.requestRevision), SystemClock.elapsedRealtime());
        }
        // When recovery cannot run now, for example in the background or without window focus,
        // pendingFailure stays set for onResume or a later focus gain, and the overlay below shows
        // the error meanwhile.
        if (resumeFailure(s)) return;
        String prefix = s.request == null ? "" : s.request.title + "\n" + s.request.label() + "\n";
        showOverlay(s, prefix + errorMessage(e, s.request != null && s.request.live)
                + (s.attempts != null ? "\n已尝试 " + s.attempts.count() + " 条地址" : ""), true);
    }

    /**
     * Walks up to 16 causes. The deepest HTTP status found wins, a resolve exception marks
     * notFound, and a request timeout's own cause is kept. For a PlaybackException only the listed
     * codes can pass: connection, timeout, content-type and malformed errors set notFound, while
     * bad status and unspecified I/O keep it false. FailoverPolicy makes the final decision.
     */
    private static boolean recoverable(Throwable e) {
        boolean notFound = e instanceof LoadTimeoutException
                || e instanceof MediaUnavailableException;
        int status = 0;
        Throwable timeoutCause = null;
        Throwable current = e;
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                status = ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
            } else if (current instanceof SourceEngine.HttpStatusException) {
                status = ((SourceEngine.HttpStatusException) current).code;
            } else if (current instanceof SourceEngine.PlaybackResolveException) {
                notFound = true;
            } else if (current instanceof SourceEngine.RequestTimeoutException) {
                timeoutCause = current.getCause();
            }
        }
        if (e instanceof PlaybackException) {
            int code = ((PlaybackException) e).errorCode;
            boolean unavailable = code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    || code == PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE
                    || code == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                    || code == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
            boolean retryable = code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                    || code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
            if (!unavailable && !retryable) return false;
            // This overwrites any notFound set from the cause chain. Example: BAD_HTTP_STATUS
            // wrapping a 404 goes on with notFound false and status 404.
            notFound = unavailable;
        }
        return FailoverPolicy.recoverable(e, notFound, status, timeoutCause);
    }

    private static boolean behindLiveWindow(Throwable e) {
        return e instanceof PlaybackException
                && ((PlaybackException) e).errorCode
                == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
    }

    /**
     * A PlaybackException must carry the unspecified I/O code; other throwables go straight to the
     * chain walk. Only the root cause is checked, by class-name suffix. A chain deeper than 16
     * returns false.
     */
    private static boolean playlistStuck(Throwable error) {
        if (error instanceof PlaybackException) {
            int code = ((PlaybackException) error).errorCode;
            if (code != PlaybackException.ERROR_CODE_IO_UNSPECIFIED) return false;
        }
        Throwable current = error;
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            if (current.getCause() == null) {
                return current.getClass().getName().endsWith(".HlsPlaylistTracker$PlaylistStuckException");
            }
        }
        return false;
    }

    /**
     * True only if some cause in the first 16 is a socket timeout, connect, socket or EOF error
     * and no cause is an HTTP status, TLS, certificate, security, cancellation or interruption
     * error. SocketTimeoutException is an InterruptedIOException but is exempted so it can count
     * as transport.
     */
    private static boolean transientLiveTransportFailure(Throwable error) {
        boolean transport = false;
        Throwable current = error;
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException
                    || current instanceof SourceEngine.HttpStatusException
                    || current instanceof SSLException
                    || current instanceof CertificateException
                    || current instanceof SecurityException
                    || current instanceof CancellationException
                    || current instanceof InterruptedException
                    || (current instanceof InterruptedIOException
                    && !(current instanceof SocketTimeoutException))) {
                return false;
            }
            transport |= current instanceof SocketTimeoutException
                    || current instanceof ConnectException
                    || current instanceof SocketException
                    || current instanceof EOFException;
        }
        return transport;
    }

    /**
     * Applies only to live requests with no library key whose raw address SourceEngine calls a
     * dynamic alias. It requires a PlaybackException with bad-HTTP-status and a 403 response in
     * the chain, with no SourceEngine status error. Any other code or status returns false.
     */
    private static boolean signedLiveAliasExpired(Request request, Throwable error) {
        if (request == null || !request.live || !request.libraryKey.isEmpty()
                || !SourceEngine.isDynamicLiveAlias(request.raw)) {
            return false;
        }

        boolean playerExpiry = false;
        boolean httpForbidden = false;
        Throwable current = error;
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            if (current instanceof SourceEngine.HttpStatusException) return false;
            if (current instanceof PlaybackException) {
                if (((PlaybackException) current).errorCode
                        != PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) return false;
                playerExpiry = true;
            }
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                if (((HttpDataSource.InvalidResponseCodeException) current).responseCode != 403) {
                    return false;
                }
                httpForbidden = true;
            }
        }
        return playerExpiry && httpForbidden && FailoverPolicy.recoverable(error, false, 403);
    }

    /**
     * Tries one recovery step for the deferred failure and returns true when it issued a new
     * start. It needs play intent, a live session, the foreground and window focus.
     */
    private static boolean resumeFailure(Session s) {
        PlayerActivity activity = s.activity.get();
        if (s.pendingFailure == null || !s.intent.canPlay() || s.destroyed || !foreground(activity)
                || !activity.getWindow().getDecorView().hasWindowFocus()) return false;
        // pendingFailure is cleared before trying, so an exception during selection cannot cause
        // the same failure to be retried repeatedly.
        Throwable failure = s.pendingFailure;
        s.pendingFailure = null;
        try {
            // Live behind-window or stuck-playlist errors first rejoin the same channel, if
            // Attempts still allows a rejoin, before any switch to another source.
            if (s.request != null && s.request.live && (behindLiveWindow(failure) || playlistStuck(failure))
                    && s.attempts != null && s.attempts.tryLiveRejoin(SystemClock.elapsedRealtime())) {
                Log.i(TAG, "live_rejoin generation=" + s.generation
                        + " attempt=" + s.attempts.count()
                        + " cause=" + (behindLiveWindow(failure) ? "behind_live_window" : "playlist_stuck"));
                start(s, s.request, true);
                return true;
            }
            // Next comes an alternative line or sibling channel. Transport errors and expired
            // signed aliases on live streams try a rejoin only after no alternative was accepted.
            Request next = automaticAlternative(s);
            if (next != null) {
                Log.i(TAG, "auto_failover generation=" + s.generation
                        + " attempt=" + s.attempts.count()
                        + " from=" + s.request.flag + " to=" + next.flag
                        + " live=" + next.live + " position_ms=" + next.position
                        + " cause=" + failure.getClass().getSimpleName());
                start(s, next);
                return true;
            }
            boolean aliasExpired = signedLiveAliasExpired(s.request, failure);
            if (s.request != null && s.request.live
                    && (transientLiveTransportFailure(failure) || aliasExpired)
                    && s.attempts != null && s.attempts.tryLiveRejoin(SystemClock.elapsedRealtime())) {
                Log.i(TAG, "live_rejoin generation=" + s.generation
                        + " attempt=" + s.attempts.count()
                        + " cause=" + (aliasExpired ? "signed_alias_expired" : "transport"));
                start(s, s.request, true);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "auto_failover_selection", e);
        }
        return false;
    }

    /**
     * Offers an alternative only while the running request still belongs to the user's selection:
     * same detail object and same live-ness. Candidates are ordered by health and the first one
     * Attempts accepts is returned; null means none.
     */
    private static Request automaticAlternative(Session s) throws Exception {
        PlayerActivity activity = s.activity.get();
        if (s.request == null || s.attempts == null || s.selection == null
                || s.selection.detail != s.request.detail
                || s.selection.live != s.request.live) return null;
        ArrayList<Request> candidates = new ArrayList<>();
        if (s.request.live) {
            List<Channel> channels = (List<Channel>) read(activity, "channels");
            if (channels == null) return null;
            List<Integer> siblings = s.channelIndex.members(
                    channels, s.selection.episodeName, s.selection.group);
            // Direction 0 keeps siblings above the current index, direction 1 those below.
            // Example: current 5 with siblings [2, 5, 7, 9] gives candidates 7, 9, 2.
            for (int direction = 0; direction < 2; direction++) {
                for (int sibling : siblings) {
                    if (sibling == s.request.episodeIndex
                            || sibling > s.request.episodeIndex != (direction == 0)) continue;
                    candidates.add(channelRequest(channels.get(sibling), sibling));
                }
            }
        } else {
            VodDetail detail = (VodDetail) read(activity, "detail");
            if (detail != s.request.detail) return null;
            List<PlayLine> lines = detail.getPlayLines();
            // Visits every other line once, starting after the current one and wrapping, and
            // matches the selected episode by name through FailoverPolicy.episodeIndex. The saved
            // resume position carries over.
            for (int offset = 1; offset < lines.size(); offset++) {
                int line = (s.request.lineIndex + offset) % lines.size();
                List<Episode> episodes = lines.get(line).getEpisodes();
                List<String> names = new ArrayList<>();
                for (Episode episode : episodes) names.add(episode.getName());
                int episode = FailoverPolicy.episodeIndex(
                        s.selection.episodeName, names, s.selection.singleEpisode);
                if (episode >= 0) {
                    candidates.add(vodRequest(detail, line, episode, s.resumePosition,
                            s.selection.singleEpisode));
                }
            }
        }
        long now = SystemClock.elapsedRealtime();
        long revision = SourceEngine.revision();
        List<String> keys = new ArrayList<>();
        for (Request candidate : candidates) keys.add(healthKey(candidate, revision));
        for (int rank : s.health.order(keys, now, s.explicitRetry)) {
            Request candidate = candidates.get(rank);
            if (!s.attempts.tryRequest(requestIdentity(candidate), now)) continue;
            // The chosen VOD indexes are written back so the activity and later nextAlternative
            // calls agree with what is playing.
            if (!candidate.live) {
                write(activity, "lineIdx", candidate.lineIndex);
                write(activity, "epIdx", candidate.episodeIndex);
            }
            return candidate;
        }
        return null;
    }

    /**
     * The health key adds the source revision to the request identity, so health recorded under
     * one revision does not match requests made under another.
     */
    private static String healthKey(Request request, long revision) {
        return FailoverPolicy.Health.key(
                revision, request.libraryKey, request.flag, requestIdentity(request));
    }

    /**
     * Identity from the raw address plus the effective headers: the default User-Agent, the
     * library's image headers, and any JSON header object that follows a "|{" marker in raw.
     * Revision 0 makes the identity independent of revision. Malformed header JSON falls back to a
     * key built from raw alone.
     */
    private static String requestIdentity(Request request) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("User-Agent", "okhttp/4.1.0");
        headers.putAll(SourceEngine.imageHeaders(request.libraryKey));
        int marker = request.raw.indexOf("|{");
        if (marker >= 0) {
            try {
                headers.putAll(ConfigCodec.headers(new JSONObject()
                        .put("header", new JSONObject(request.raw.substring(marker + 1)))));
            } catch (Exception malformed) {
                return FailoverPolicy.Health.key(0L, request.libraryKey, request.flag, request.raw);
            }
        }
        return FailoverPolicy.Health.key(
                0L, request.libraryKey, request.flag,
                FailoverPolicy.requestKey(request.raw, headers));
    }

    /**
     * Picks a user message by precedence: behind live window, then stuck playlist (live only),
     * then the first of up to 10 causes that is an HTTP status, missing class, unknown host,
     * socket timeout or TLS error. Otherwise the error's detail is shown.
     */
    private static String errorMessage(Throwable e, boolean live) {
        if (behindLiveWindow(e)) return "直播进度已过期，请重试或选择较低码率的线路";
        if (live && playlistStuck(e)) return "直播清单未更新，请重试或切换频道。";
        String code = e instanceof PlaybackException ? ((PlaybackException) e).getErrorCodeName() : "";
        Throwable current = e;
        for (int depth = 0; current != null && depth < 10; depth++, current = current.getCause()) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                return "播放请求失败：HTTP "
                        + ((HttpDataSource.InvalidResponseCodeException) current).responseCode
                        + "\n源服务器没有返回媒体，请重试或换线路。";
            }
            if (current instanceof ClassNotFoundException
                    || current instanceof NoClassDefFoundError) {
                // Report a missing player component instead of the internal missing-class detail.
                return "播放组件缺失，无法处理当前媒体协议。\n请使用包含对应播放组件的安装包。";
            }
            if (current instanceof UnknownHostException) return "播放地址无法解析，请检查网络或换线路。";
            if (current instanceof SocketTimeoutException) return "播放请求超时，请重试或换线路。";
            if (current instanceof SSLException) return "无法建立安全连接，请换线路。";
        }
        String detail = e.getMessage();
        if (detail == null || detail.trim().isEmpty()) detail = e.getClass().getSimpleName();
        // URLs in the detail are replaced with a placeholder, and the result is capped at 240
        // characters.
        detail = detail.replaceAll("https?://\\S+", "[媒体地址]");
        if (detail.length() > 240) detail = detail.substring(0, 240);
        return "播放失败" + (code.isEmpty() ? "" : "（" + code + "）") + "\n" + detail;
    }

    /**
     * Builds the overlay once per session inside the activity's content view and reuses it
     * afterwards. failed switches between a spinner and a focused retry button, and the next-line
     * or next-channel button is always shown.
     */
    private static void showOverlay(Session s, String text, boolean failed) {
        PlayerActivity activity = s.activity.get();
        if (!alive(activity) || s.destroyed) return;
        if (s.overlay == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) return;
            LinearLayout overlay = new LinearLayout(activity);
            overlay.setOrientation(LinearLayout.VERTICAL);
            overlay.setGravity(Gravity.CENTER);
            overlay.setPadding(dp(activity, 20), dp(activity, 18), dp(activity, 20), dp(activity, 18));
            overlay.setBackgroundColor(0xE61A1A1A);
            s.spinner = new ProgressBar(activity);
            overlay.addView(s.spinner, new LinearLayout.LayoutParams(
                    dp(activity, 36), dp(activity, 36)));
            s.message = new TextView(activity);
            s.message.setTextColor(Color.WHITE);
            s.message.setTextSize(17);
            s.message.setGravity(Gravity.CENTER);
            s.message.setPadding(0, dp(activity, 12), 0, dp(activity, 10));
            overlay.addView(s.message, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout buttons = new LinearLayout(activity);
            buttons.setGravity(Gravity.CENTER);
            s.retry = new Button(activity);
            s.retry.setText("重试");
            // Retry restarts the current request as a manual selection at the saved position.
            // Without a request it falls back to playing VOD from 0.
            s.retry.setOnClickListener(v -> {
                if (s.request != null) select(s, s.request.withPosition(s.resumePosition), true);
                else playVod(activity, 0L);
            });
            buttons.addView(s.retry);
            s.alternative = new Button(activity);
            s.alternative.setOnClickListener(v -> nextAlternative(s));
            buttons.addView(s.alternative);
            overlay.addView(buttons, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only width changes trigger a resize. The listener is attached and detached with the
            // overlay's window attachment, so a removed overlay leaves no listener on the content
            // view.
            View.OnLayoutChangeListener resize = (view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                if (right - left != oldRight - oldLeft) resizeOverlay(content, overlay);
            };
            overlay.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attachedView) {
                    content.addOnLayoutChangeListener(resize);
                    resizeOverlay(content, overlay);
                }

                @Override
                public void onViewDetachedFromWindow(View detachedView) {
                    content.removeOnLayoutChangeListener(resize);
                }
            });
            content.addView(overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            resizeOverlay(content, overlay);
            s.overlay = overlay;
        }
        s.message.setText(text);
        s.spinner.setVisibility(failed ? View.GONE : View.VISIBLE);
        s.retry.setVisibility(failed ? View.VISIBLE : View.GONE);
        s.alternative.setText(s.request != null && s.request.live ? "下一频道" : "下一线路");
        s.alternative.setVisibility(View.VISIBLE);
        s.overlay.setVisibility(View.VISIBLE);
        // Focus moves to retry so a remote can press it at once. This is skipped while paused.
        if (failed && !s.intent.paused()) s.retry.requestFocus();
    }

    /**
     * Skips when the content has no width yet, before layout. Otherwise the width comes from
     * MediaExperiencePolicy and is set only when it changed, avoiding extra layout passes.
     */
    private static void resizeOverlay(ViewGroup content, View overlay) {
        int available = content.getWidth() - content.getPaddingLeft() - content.getPaddingRight();
        if (available <= 0) return;
        int width = MediaExperiencePolicy.overlayWidth(
                available, content.getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams params = overlay.getLayoutParams();
        if (params.width != width) {
            params.width = width;
            overlay.setLayoutParams(params);
        }
    }

    /**
     * Handles the next button. With no detail it plays the next channel; otherwise it scans the
     * other lines after lineIdx, wrapping, for the current episode name. The position is the
     * player's live position once it has been READY, else the saved one.
     */
    private static void nextAlternative(Session s) {
        PlayerActivity activity = s.activity.get();
        if (!alive(activity)) return;
        try {
            if (read(activity, "detail") == null) {
                playChannel(activity, ((int) read(activity, "chIdx")) + 1);
                return;
            }
            VodDetail detail = (VodDetail) read(activity, "detail");
            int current = (int) read(activity, "lineIdx");
            List<PlayLine> lines = detail.getPlayLines();
            for (int offset = 1; offset < lines.size(); offset++) {
                // The double modulo keeps the line index non-negative even if lineIdx is negative.
                int line = ((current + offset) % lines.size() + lines.size()) % lines.size();
                List<Episode> episodes = lines.get(line).getEpisodes();
                List<String> names = new ArrayList<>();
                for (Episode episode : episodes) names.add(episode.getName());
                // Without a request there is no episode name to match, so no line is accepted and
                // the no-other-line message is shown.
                if (s.request == null) continue;
                int episode = FailoverPolicy.episodeIndex(
                        s.request.episodeName, names, s.request.singleEpisode);
                if (episode >= 0) {
                    long position = s.player != null && s.hasReady
                            ? s.player.getCurrentPosition() : s.resumePosition;
                    write(activity, "lineIdx", line);
                    write(activity, "epIdx", episode);
                    select(s, vodRequest(detail, line, episode, position));
                    return;
                }
            }
            showOverlay(s, "没有其他可用线路，请返回详情页换源。", true);
        } catch (Exception e) {
            fail(s, e);
        }
    }

    /**
     * Detaches the view and clears both references before release, so nothing points at a released
     * player.
     */
    private static void releasePrevious(PlayerActivity activity, Session s) throws Exception {
        ExoPlayer old = (ExoPlayer) read(activity, "player");
        PlayerView view = (PlayerView) read(activity, "playerView");
        if (view != null) view.setPlayer(null);
        write(activity, "player", null);
        s.player = null;
        if (old != null) old.release();
    }

    /**
     * Wraps the PlayerView in RemoteControls at the same index with the same layout params. The
     * first other LinearLayout sibling is taken as the mobile controls and moved in too. The
     * PlayerView must have a ViewGroup parent.
     */
    private static void installControls(Session s, PlayerView playerView) {
        ViewGroup parent = (ViewGroup) playerView.getParent();
        View mobileControls = null;
        for (int index = 0; index < parent.getChildCount(); index++) {
            View child = parent.getChildAt(index);
            if (child instanceof LinearLayout && child != playerView) {
                mobileControls = child;
                break;
            }
        }
        int index = parent.indexOfChild(playerView);
        ViewGroup.LayoutParams params = playerView.getLayoutParams();
        parent.removeView(playerView);
        if (mobileControls != null) parent.removeView(mobileControls);
        s.controls = new RemoteControls(s, playerView, mobileControls);
        parent.addView(s.controls, index, params);
    }

    /**
     * Always cancels first, then arms only while Attempts is waiting, nothing has failed, playback
     * is wanted, the activity is in the foreground and the window has focus. The runnable
     * re-checks generation and intent before failing with a timeout that says whether it was
     * buffering.
     */
    private static void scheduleTimeout(Session s, long generation) {
        cancelTimeout(s);
        PlayerActivity activity = s.activity.get();
        if (s.attempts == null || !s.attempts.waiting() || s.failed
                || !s.intent.canPlay() || !foreground(activity)
                || !activity.getWindow().getDecorView().hasWindowFocus()) return;
        long now = SystemClock.elapsedRealtime();
        s.attempts.resume(now);
        s.timeout = () -> {
            if (!current(s, generation) || !s.intent.canPlay()) return;
            fail(s, new LoadTimeoutException(s.attempts.buffering()));
        };
        MAIN.postDelayed(s.timeout, s.attempts.delayMs(now));
    }

    private static void cancelTimeout(Session s) {
        if (s.timeout != null) MAIN.removeCallbacks(s.timeout);
        s.timeout = null;
        if (s.attempts != null) s.attempts.pause(SystemClock.elapsedRealtime());
    }

    /**
     * Cancels the resolve scope and interrupts the task. purge removes cancelled tasks still
     * queued so they do not hold the small queue.
     */
    private static void cancelRequest(Session s) {
        if (s.scope != null) s.scope.cancel();
        if (s.future != null) s.future.cancel(true);
        IO.purge();
        s.future = null;
        s.scope = null;
        s.resolving = false;
    }

    /**
     * A callback is current only if the activity is alive, the session is not destroyed, the
     * generation matches, and the map still holds this same session.
     */
    private static boolean current(Session s, long generation) {
        PlayerActivity activity = s.activity.get();
        return alive(activity) && !s.destroyed && s.generation == generation
                && SESSIONS.get(activity) == s;
    }

    private static boolean alive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static boolean foreground(PlayerActivity activity) {
        return alive(activity)
                && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    private static void keepScreenOn(Activity activity, boolean keep) {
        if (activity != null) {
            activity.getWindow().getDecorView().setKeepScreenOn(keep);
        }
    }

    /**
     * Example: clamp(7, 3) = 2 and clamp(-4, 3) = 0. Size 0 would give 0, so callers check for
     * emptiness first.
     */
    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(value, size - 1));
    }

    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Field access by name throws NoSuchFieldException if the activity has no such field; callers
     * route this into fail.
     */
    private static Object read(PlayerActivity activity, String name) throws Exception {
        Field field = PlayerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static void write(PlayerActivity activity, String name, Object value) throws Exception {
        Field field = PlayerActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(activity, value);
    }

    private static void invoke(PlayerActivity activity, String name) throws Exception {
        Method method = PlayerActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(activity);
    }

    /**
     * Runs inline on the main thread, so callers on it see the effect before returning; from other
     * threads it is posted.
     */
    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }

    /**
     * Registered on the Application, so resume, pause and destroy of every PlayerActivity reach
     * this class without the activity forwarding them. Activities without a session are ignored by
     * the handlers.
     */
    private static void installLifecycle(Application application) {
        if (lifecycleInstalled) return;
        lifecycleInstalled = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof PlayerActivity) PlaybackRepair.onResume((PlayerActivity) activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity instanceof PlayerActivity) PlaybackRepair.onPause((PlayerActivity) activity);
            }

            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof PlayerActivity) PlaybackRepair.onDestroy((PlayerActivity) activity);
            }
        });
    }

    /**
     * Immutable description of one thing to play. For VOD, flag is the line name and raw the
     * episode URL; for live, episodeIndex is the channel index and lineIndex is -1.
     */
    private static final class Request {
        final String libraryKey;
        final String flag;
        final String raw;
        final String title;
        final boolean live;
        final long position;
        final VodDetail detail;
        final int lineIndex;
        final int episodeIndex;
        final String episodeName;
        final String group;
        final boolean singleEpisode;

        Request(String libraryKey, String flag, String raw, String title,
                boolean live, long position, VodDetail detail,
                int lineIndex, int episodeIndex, String episodeName, String group,
                boolean singleEpisode) {
            this.libraryKey = libraryKey;
            this.flag = flag;
            this.raw = raw;
            this.title = title;
            this.live = live;
            this.position = position;
            this.detail = detail;
            this.lineIndex = lineIndex;
            this.episodeIndex = episodeIndex;
            this.episodeName = episodeName;
            this.group = group;
            this.singleEpisode = singleEpisode;
        }

        Request withPosition(long value) {
            // Live requests always restart at the live position, so any position given is ignored
            // for them.
            return new Request(libraryKey, flag, raw, title, live, live ? 0L : Math.max(0L, value),
                    detail, lineIndex, episodeIndex, episodeName, group, singleEpisode);
        }

        String label() {
            return live ? "频道：" + title : "线路：" + flag;
        }
    }

    /**
     * Mutable playback state for one activity, changed on the main thread. selection is what the
     * user chose and request what is actually running, which may be a rejoin or an automatic
     * alternative.
     */
    private static final class Session {
        final WeakReference<PlayerActivity> activity;
        final FailoverPolicy.Intent intent;
        final FailoverPolicy.Health health = new FailoverPolicy.Health();

        ExoPlayer player;
        RemoteControls controls;
        LinearLayout overlay;
        TextView message;
        ProgressBar spinner;
        Button retry;
        Button alternative;
        Request request;
        FailoverPolicy.Attempts attempts;
        Request selection;
        final LiveChannelIndex channelIndex = new LiveChannelIndex();
        Future<?> future;
        SourceEngine.RequestScope scope;
        Runnable timeout;
        /**
         * Incremented on each start, failure, pause during resolve and destroy. Callbacks carry
         * the value they were created with and act only while it matches.
         */
        long generation;
        long resumePosition;
        long attemptStarted;
        long prepareStarted;
        long bufferStarted = -1L;
        boolean failed;
        boolean firstFrame;
        boolean hasReady;
        boolean resumeClamped;
        boolean resolving;
        boolean pendingRestart;
        boolean destroyed;
        boolean explicitRetry;
        /**
         * A recoverable failure waiting for foreground and focus before resumeFailure may act on
         * it.
         */
        Throwable pendingFailure;
        long requestRevision;

        Session(PlayerActivity activity) {
            this.activity = new WeakReference<>(activity);
            // The intent is constructed with whether the activity is not yet resumed when the
            // session is created.
            this.intent = new FailoverPolicy.Intent(!PlaybackRepair.foreground(activity));
        }
    }

    /**
     * Tracks one captured key code, so the repeats and key-up of a press that started an action
     * are swallowed rather than reaching other handlers.
     */
    static final class RemoteKeys {
        private int captured;

        boolean consume(int keyCode, boolean up) {
            // Returns true for any event of the captured key, and the key-up releases the capture.
            if (captured == 0 || captured != keyCode) return false;
            if (up) captured = 0;
            return true;
        }

        boolean captureToggle(
                int keyCode, boolean controlsHidden, boolean playerFocused, boolean seekFocused
        ) {
            boolean remotePlay = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                    || keyCode == KeyEvent.KEYCODE_HEADSETHOOK;
            // Centre or Enter toggles only when the controller is hidden or the player or seek bar
            // holds focus; otherwise it activates the focused control.
            boolean centerClick = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER)
                    && (controlsHidden || playerFocused || seekFocused);
            if (!remotePlay && !centerClick) return false;
            captured = keyCode;
            return true;
        }

        boolean captureChannel(int keyCode, boolean live, boolean controlsHidden) {
            // Channel stepping works only on live streams and while the controller is hidden, so
            // up and down navigate controls when they are visible.
            if (!live || !controlsHidden || (keyCode != KeyEvent.KEYCODE_DPAD_UP
                    && keyCode != KeyEvent.KEYCODE_DPAD_DOWN
                    && keyCode != KeyEvent.KEYCODE_CHANNEL_UP
                    && keyCode != KeyEvent.KEYCODE_CHANNEL_DOWN)) return false;
            captured = keyCode;
            return true;
        }

        // Left/Right seek only while the controller is hidden, the seek bar has focus or a seek
        // is in progress; otherwise they move focus between the visible controls.
        static boolean seek(
                int keyCode, boolean controlsHidden, boolean seekFocused, boolean seeking
        ) {
            return (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    && (controlsHidden || seekFocused || seeking);
        }

        void cancel() { captured = 0; }
    }

    /**
     * Accumulates a seek preview in 10 s steps. Each press starts from the previous preview, not
     * from the player, and the result stays within the duration.
     */
    static final class SeekGesture {
        private long position = C.TIME_UNSET;

        long preview(boolean backward, long currentPosition, long duration) {
            if (duration <= 0L || duration == C.TIME_UNSET) return C.TIME_UNSET;
            long base = position != C.TIME_UNSET ? position : currentPosition;
            base = Math.max(0L, Math.min(base, duration));
            // Example with duration 55,000: forward from 50,000 gives 50,000 + min(10,000, 5,000)
            // = 55,000, and backward from 5,000 gives 0. An unknown or non-positive duration
            // returns TIME_UNSET.
            position = backward ? Math.max(0L, base - 10_000L)
                    : base + Math.min(10_000L, duration - base);
            return position;
        }

        long position() { return position; }
        /**
         * Returns the pending preview and clears it, so the next gesture starts from the player
         * position.
         */
        long finish() {
            long committed = position;
            cancel();
            return committed;
        }
        void cancel() { position = C.TIME_UNSET; }
    }

    /**
     * Remote-controlled seeking is a deliberate preview gesture: holding an arrow key must move
     * the timebar, while releasing it commits exactly one player seek.
     */
    private static final class RemoteControls extends FrameLayout {
        private final Session session;
        private final PlayerView playerView;
        private final TextView channelTitle;
        private final SeekGesture gesture = new SeekGesture();
        private final DefaultTimeBar timeBar;
        private final TextView preview;
        private final RemoteKeys keys = new RemoteKeys();
        private final Runnable descriptions;
        /**
         * The arrow key, player and generation of the seek in progress. A commit is dropped when
         * the player or generation has changed since the preview began.
         */
        private int seekingKey;
        private long seekingGeneration;
        private ExoPlayer seekingPlayer;

        /**
         * Wraps the PlayerView, with a top bar holding the live channel title and any mobile
         * controls from MobilePlaybackUi, and a centred-bottom seek preview label. The controller
         * does not auto-show and hides after 3 s.
         */
        RemoteControls(Session session, PlayerView playerView, View mobileControls) {
            super(playerView.getContext());
            this.session = session;
            this.playerView = playerView;
            this.descriptions = () -> ControlLabels.update(playerView);
            setFocusable(true);
            setFocusableInTouchMode(true);
            addView(playerView, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            View attachedMobileControls = MobilePlaybackUi.attach(
                    session.activity.get(), playerView, mobileControls);
            boolean tv = AdaptiveUi.isTelevision(getContext());
            LinearLayout topBar = new LinearLayout(getContext());
            topBar.setOrientation(LinearLayout.VERTICAL);
            topBar.setLayoutParams(new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            channelTitle = new TextView(getContext());
            channelTitle.setTextSize(tv ? 20 : 16);
            channelTitle.setTextColor(Color.WHITE);
            channelTitle.setBackgroundColor(0xCC202020);
            channelTitle.setMaxLines(2);
            channelTitle.setEllipsize(TextUtils.TruncateAt.END);
            channelTitle.setFocusable(false);
            channelTitle.setClickable(false);
            int padding = dp(session.activity.get(), 12);
            channelTitle.setPadding(padding, padding, padding, padding);
            channelTitle.setVisibility(GONE);
            topBar.addView(channelTitle, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (attachedMobileControls != null) {
                LinearLayout.LayoutParams closeParameters =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                closeParameters.gravity = Gravity.END;
                topBar.addView(attachedMobileControls, closeParameters);
            }
            // The top bar starts in step with the controller; the visibility listener below keeps
            // it in step afterwards.
            topBar.setVisibility(playerView.isControllerFullyVisible() ? VISIBLE : GONE);
            addView(topBar);
            // The time bar comes from the media3 controller layout and may be null, so every use
            // checks it.
            timeBar = playerView.findViewById(R.id.exo_progress);
            preview = new TextView(getContext());
            preview.setTextColor(Color.WHITE);
            preview.setTextSize(20);
            preview.setGravity(Gravity.CENTER);
            preview.setBackgroundColor(0xCC202020);
            int inset = dp(session.activity.get(), 12);
            preview.setPadding(inset, inset, inset, inset);
            preview.setVisibility(GONE);
            LayoutParams previewParams = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            previewParams.bottomMargin = dp(session.activity.get(), 110);
            addView(preview, previewParams);
            playerView.setControllerAutoShow(false);
            playerView.setControllerShowTimeoutMs(3000);
            // Controller animations are off so visibility changes take effect immediately.
            playerView.setControllerAnimationEnabled(false);
            playerView.setFocusable(true);
            playerView.setFocusableInTouchMode(true);
            playerView.setOnTouchListener((view, event) -> {
                // Take focus on the first touch while the controller is hidden, then let
                // PlayerView handle the same event.
                if (TouchFocus.shouldFocus(event.getActionMasked(),
                        !playerView.isControllerFullyVisible())) {
                    view.requestFocus();
                }
                return false;
            });
            // Keys delivered directly to the PlayerView go through the same handler as keys
            // dispatched through this wrapper.
            playerView.setOnKeyListener((view, keyCode, event) -> handleRemoteKey(event));
            playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)
                    visibility -> {
                        if (topBar != null) topBar.setVisibility(visibility);
                        if (visibility == View.VISIBLE) {
                            // Start focus from the player view itself when the controller appears.
                            playerView.requestFocus();
                        } else {
                            reset();
                            // After the controller hides, focus returns to this wrapper so remote
                            // keys keep arriving at dispatchKeyEvent. After a failure it is left
                            // alone, keeping focus on the retry button.
                            if (!session.failed && hasWindowFocus()) requestFocus();
                        }
                        refreshDescriptions();
                    });
            post(() -> {
                if (!session.failed && hasWindowFocus()) requestFocus();
            });
            PlayerControlView control = playerView.findViewById(R.id.exo_controller);
            if (control != null && timeBar != null) {
                // The controller's progress updates would overwrite the preview, so the time bar
                // is re-pinned to the gesture position while one is pending.
                control.setProgressUpdateListener((position, bufferedPosition) -> {
                    if (gesture.position() != C.TIME_UNSET) {
                        timeBar.setPosition(gesture.position());
                    }
                });
            }
            refreshDescriptions();
        }

        void refreshDescriptions() {
            refreshChannelTitle();
            // Removes any pending repeat first, so at most one delayed label update is queued.
            playerView.removeCallbacks(descriptions);
            ControlLabels.update(playerView);
            // Apply the labels again on the next frame in case the controller updates its views
            // after this call.
            playerView.post(descriptions);
        }

        /**
         * Shows the current channel title for live requests only, and touches the views only when
         * text or visibility would actually change.
         */
        void refreshChannelTitle() {
            Request request = session.request;
            String title = request != null && request.live
                    ? "当前频道：" + request.title : "";
            if (!title.contentEquals(channelTitle.getText())) {
                channelTitle.setText(title);
                // Mirror the text as content description for accessibility services.
                channelTitle.setContentDescription(title);
            }
            int nextVisibility = title.isEmpty() ? GONE : VISIBLE;
            if (channelTitle.getVisibility() != nextVisibility) {
                channelTitle.setVisibility(nextVisibility);
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Remote keys are handled before child views so the key-down and key-up of one press
            // are owned by the same handler.
            if (handleRemoteKey(event)) return true;
            return super.dispatchKeyEvent(event);
        }

        /**
         * Order matters: swallow captured keys, commit a seek on release of its key, step
         * channels, toggle play, preview seeks, and finally keep a visible controller alive.
         * Returning true consumes the event.
         */
        private boolean handleRemoteKey(KeyEvent event) {
            int keyCode = event.getKeyCode();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            boolean up = event.getAction() == KeyEvent.ACTION_UP;
            if (keys.consume(keyCode, up)) return true;

            if (up && keyCode == seekingKey) {
                ExoPlayer activePlayer = seekingPlayer;
                // A cancelled key-up discards the preview. A commit also needs the same player, a
                // current generation, no pause and no failure.
                long position = event.isCanceled() ? C.TIME_UNSET : gesture.finish();
                boolean commit = position != C.TIME_UNSET
                        && activePlayer == session.player
                        && PlaybackRepair.current(session, seekingGeneration)
                        && !session.intent.paused() && !session.failed;
                reset();
                // The seek is clamped to the duration and skipped when the player cannot seek in
                // the current item.
                if (commit && activePlayer.getDuration() > 0
                        && activePlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
                    activePlayer.seekTo(Math.min(position, activePlayer.getDuration()));
                    session.resumePosition = activePlayer.getCurrentPosition();
                    Log.i(TAG, "seek_commit generation=" + session.generation
                            + " position=" + session.resumePosition);
                    playerView.showController();
                }
                return true;
            }
            // Pressing any other key during a seek abandons the preview without seeking.
            if (down && seekingKey != 0 && keyCode != seekingKey) resetSeek();

            if (down && !session.intent.paused() && !session.failed
                    && session.request != null && keys.captureChannel(
                            keyCode, session.request.live, !playerView.isControllerFullyVisible())) {
                // Only the first event of a press acts, so holding the key moves a single channel.
                if (event.getRepeatCount() == 0) {
                    try {
                        PlayerActivity activity = session.activity.get();
                        int step = keyCode == KeyEvent.KEYCODE_DPAD_UP
                                || keyCode == KeyEvent.KEYCODE_CHANNEL_UP ? -1 : 1;
                        PlaybackRepair.playChannel(activity,
                                (int) PlaybackRepair.read(activity, "chIdx") + step);
                        Log.i(TAG, "remote_channel generation=" + session.generation
                                + " step=" + step);
                    } catch (Exception e) {
                        PlaybackRepair.fail(session, e);
                    }
                    // playChannel runs synchronously and start resets the controls, clearing the
                    // capture, so the key is captured again to swallow its repeats and key-up.
                    keys.captureChannel(keyCode, true, true);
                }
                return true;
            }

            ExoPlayer player = session.player;
            boolean controllerHidden = !playerView.isControllerFullyVisible();
            boolean seekBarFocused = timeBar != null && timeBar.hasFocus();
            if (down && !session.intent.paused() && session.request != null
                    && (player == null || player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE))
                    && keys.captureToggle(keyCode, controllerHidden,
                            playerView.isFocused(), seekBarFocused)) {
                if (event.getRepeatCount() == 0) {
                    resetSeek();
                    // Example: PLAY always plays and PAUSE always pauses, while play/pause,
                    // headset hook, centre and Enter invert the current wish to play.
                    boolean play = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                            || (keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE
                            && !session.intent.wantsPlay());
                    PlaybackRepair.setPlayIntent(session, play);
                    ExoPlayer activePlayer = session.player;
                    if (!session.failed && activePlayer != null) {
                        activePlayer.setPlayWhenReady(session.intent.canPlay());
                    }
                    PlaybackRepair.keepScreenOn(session.activity.get(), play && !session.failed);
                    playerView.showController();
                    // Capture is forced again because setPlayIntent may restart playback and reset
                    // the controls.
                    keys.captureToggle(keyCode, true, false, false);
                    Log.i(TAG, "remote_play generation=" + session.generation
                            + " play=" + play);
                }
                return true;
            }

            // Seeking and controller handling apply only during active, non-failed playback with a
            // player.
            if (session.intent.paused() || session.failed || player == null) return false;
            if (down && RemoteKeys.seek(keyCode, controllerHidden, seekBarFocused, seekingKey != 0)
                    && session.request != null
                    && !session.request.live && player.isCurrentMediaItemSeekable()
                    && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
                // A repeat with no seek in progress, for example after a reset mid-press, is
                // consumed without starting a new preview.
                if (event.getRepeatCount() > 0 && seekingKey == 0) return true;
                long position = gesture.preview(
                        keyCode == KeyEvent.KEYCODE_DPAD_LEFT,
                        player.getCurrentPosition(), player.getDuration());
                if (position != C.TIME_UNSET) {
                    seekingKey = keyCode;
                    seekingPlayer = player;
                    seekingGeneration = session.generation;
                    // A timeout of 0 stops the controller auto-hiding while the preview is shown;
                    // resetSeek restores 3 s.
                    playerView.setControllerShowTimeoutMs(0);
                    playerView.showController();
                    if (timeBar != null) timeBar.requestFocus();
                    if (timeBar != null) timeBar.setPosition(position);
                    preview.setText("松开跳转  " + time(position) + " / "
                            + time(player.getDuration()));
                    preview.setVisibility(VISIBLE);
                    return true;
                }
            }
            // Any other key-down while the controller is visible re-shows it, restarting its hide
            // timer.
            if (down && !controllerHidden && seekingKey == 0) playerView.showController();
            return false;
        }

        /**
         * Losing window focus cancels gestures and the load timeout. Regaining it first tries a
         * deferred failure, otherwise rearms the timeout while an attempt is still waiting.
         */
        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            if (!hasWindowFocus) {
                reset();
                PlaybackRepair.cancelTimeout(session);
            } else if (!PlaybackRepair.resumeFailure(session) && !session.failed
                    && session.request != null
                    && session.attempts != null && session.attempts.waiting()) {
                PlaybackRepair.scheduleTimeout(session, session.generation);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            playerView.removeCallbacks(descriptions);
            reset();
            super.onDetachedFromWindow();
        }

        void reset() {
            keys.cancel();
            resetSeek();
        }

        /**
         * Clears the preview, restores the normal controller timeout and moves the time bar back
         * to the real player position.
         */
        private void resetSeek() {
            gesture.cancel();
            seekingKey = 0;
            seekingPlayer = null;
            preview.setVisibility(GONE);
            playerView.setControllerShowTimeoutMs(3000);
            if (timeBar != null && session.player != null) {
                timeBar.setPosition(session.player.getCurrentPosition());
            }
        }

        /**
         * Example: 3,725,000 ms gives 1:02:05 and 65,000 ms gives 01:05; negative input shows as
         * zero.
         */
        private static String time(long milliseconds) {
            long seconds = Math.max(0L, milliseconds) / 1000L;
            return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d",
                    seconds / 3600, seconds / 60 % 60, seconds % 60)
                    : String.format(Locale.ROOT, "%02d:%02d",
                    seconds / 60, seconds % 60);
        }
    }

    /**
     * Sets accessibility descriptions on the media3 controller buttons and on the player view
     * itself.
     */
    static final class ControlLabels {
        private static final int[] CONTROLS = {
                R.id.exo_play_pause, R.id.exo_prev, R.id.exo_next, R.id.exo_rew,
                R.id.exo_rew_with_amount, R.id.exo_ffwd, R.id.exo_ffwd_with_amount, R.id.exo_settings
        };

        static String description(int id, boolean playWhenReady, int state) {
            // The play/pause button is labelled as playing only when play is wanted and the player
            // is neither ended nor idle.
            boolean playing = playWhenReady
                    && state != Player.STATE_ENDED && state != Player.STATE_IDLE;
            if (id == R.id.exo_play_pause) return playing ? "暂停" : "播放";
            if (id == R.id.exo_prev) return "上一项";
            if (id == R.id.exo_next) return "下一项";
            if (id == R.id.exo_rew) return "快退";
            if (id == R.id.exo_rew_with_amount) return "快退 5 秒";
            if (id == R.id.exo_ffwd) return "快进";
            if (id == R.id.exo_ffwd_with_amount) return "快进 15 秒";
            if (id == R.id.exo_settings) return "播放设置";
            return null;
        }

        static String controllerDescription(boolean visible) {
            return visible ? "隐藏播放控制栏" : "显示播放控制栏";
        }

        static void update(PlayerView playerView) {
            if (playerView == null) return;
            Player player = playerView.getPlayer();
            boolean playWhenReady = player != null && player.getPlayWhenReady();
            int state = player == null ? Player.STATE_IDLE : player.getPlaybackState();
            for (int id : CONTROLS) {
                View control = playerView.findViewById(id);
                if (control != null) {
                    control.setContentDescription(description(id, playWhenReady, state));
                }
            }
            // The player view gets a show or hide controller description only when its controller
            // is enabled; otherwise the description is cleared.
            playerView.setContentDescription(playerView.getUseController()
                    ? controllerDescription(playerView.isControllerFullyVisible()) : null);
        }
    }

    /**
     * A touch takes focus only on its initial down event and only while the controller is hidden.
     */
    static final class TouchFocus {
        static boolean shouldFocus(int action, boolean controllerHidden) {
            return action == MotionEvent.ACTION_DOWN && controllerHidden;
        }
    }


    /**
     * An IOException subtype that recoverable treats as notFound, so unavailable media can still
     * fail over to another source.
     */
    private static final class MediaUnavailableException extends IOException {
        MediaUnavailableException(String message) { super(message); }
    }

    private static final class LoadTimeoutException extends IOException {
        /**
         * The message says whether the timeout came from buffering after playback started or from
         * the first load.
         */
        LoadTimeoutException(boolean buffering) {
            super(buffering ? "持续缓冲超时，请重试或换线路" : "初次加载超时，请重试或换线路");
        }
    }
}
