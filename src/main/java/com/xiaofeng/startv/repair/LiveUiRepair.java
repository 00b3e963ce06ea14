/*
 * Runs the live-channel screen's setup and list loading. On creation it applies one-time
 * migrations to the stored live sources, each guarded by a preference flag, then hands off to the
 * activity's own creation. Each source load fetches and parses a playlist on a two-thread pool and
 * posts results to the main thread. Per-activity state lives in a Load held in a weak map. Every
 * posted callback carries a ticket that valid checks against that Load and the current source
 * revision, so results from cancelled or superseded loads are dropped. Prepared flattens parsed
 * groups, and Comparison decides whether a new result matches what is already shown, so an
 * unchanged list keeps its adapters, selection and focus.
 */
package com.xiaofeng.startv.repair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaofeng.startv.core.Channel;
import com.xiaofeng.startv.core.LiveGroup;
import com.xiaofeng.startv.core.LiveLoader;
import com.xiaofeng.startv.core.LiveSource;
import com.xiaofeng.startv.core.Store;
import com.xiaofeng.startv.ui.LiveActivity;
import com.xiaofeng.startv.ui.PlayerActivity;
import com.xiaofeng.startv.ui.TextRowAdapter;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import kotlin.ResultKt;
import kotlin.Unit;

import org.json.JSONException;

public final class LiveUiRepair {
    /**
     * Main-thread handler; every view change that follows background work goes through it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads run playlist requests and parsing; Load.cancel purges cancelled tasks
     * from this pool's queue.
     */
    private static final ThreadPoolExecutor IO = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
    /**
     * One Load per live activity. Weak keys let a finished activity be collected, and
     * onActivityDestroyed also removes the entry explicitly.
     */
    private static final Map<LiveActivity, Load> LOADS = new WeakHashMap<>();
    /**
     * Guards installLifecycle so the callbacks are registered a single time.
     */
    private static boolean lifecycleInstalled;

    private LiveUiRepair() { }

    /**
     * Runs each stored-source migration at most once, setting its flag after the block. It then
     * calls the activity's onCreate$repairOriginal by reflection, so that creation reads the
     * already-updated active source. Sources are added only through ensureSource, so the china
     * source can be ensured in two blocks without being duplicated.
     */
    @SuppressWarnings("unchecked")
    public static void create(LiveActivity activity, Bundle savedInstanceState) {
        installLifecycle(activity.getApplication());
        SharedPreferences prefs = activity.getSharedPreferences("store", Context.MODE_PRIVATE);
        boolean coverageRepaired = prefs.getBoolean("repair_live_coverage_v2", false);
        if (!coverageRepaired) {
            // When upgradeCoverage accepts the current active URL, the remote playlist is added
            // and made active before the fallback sources are added.
            if (LiveUiState.upgradeCoverage(Store.INSTANCE.activeLiveUrl(), coverageRepaired)) {
                ensureSource("Mingyue 央视卫视", "https://cdn.jsdelivr.net/gh/mingyue/iptv-api@gd/output/result.m3u");
                Store.INSTANCE.setActiveLive("https://cdn.jsdelivr.net/gh/mingyue/iptv-api@gd/output/result.m3u");
            }
            ensureSource("IPTV-org 中国频道", "https://iptv-org.github.io/iptv/countries/cn.m3u");
            ensureSource("少量备用频道", "startv://live/basic");
            prefs.edit().putBoolean("repair_live_coverage_v2", true).apply();
        }
        if (!prefs.getBoolean("repair_live_news_v1", false)) {
            ensureSource("IPTV-org 国际新闻", "https://iptv-org.github.io/iptv/categories/news.m3u");
            prefs.edit().putBoolean("repair_live_news_v1", true).apply();
        }
        if (!prefs.getBoolean("repair_live_china_v1", false)) {
            ensureSource("中国频道精选", "startv://live/china");
            ensureSource("中国频道扩展（动态更新）",
                    "https://raw.githubusercontent.com/tianlan/ChinaIPTV/main/cnTV_AutoUpdate.m3u8");
            prefs.edit().putBoolean("repair_live_china_v1", true).apply();
        }
        boolean defaultRepaired = prefs.getBoolean("repair_live_china_default_v2", false);
        if (!defaultRepaired) {
            ensureSource("中国频道精选", "startv://live/china");
            if (LiveUiState.upgradeChinaDefault(Store.INSTANCE.activeLiveUrl(), defaultRepaired))
                Store.INSTANCE.setActiveLive("startv://live/china");
            prefs.edit().putBoolean("repair_live_china_default_v2", true).apply();
        }
        Reflect.call(activity, "onCreate$repairOriginal", new Class[]{Bundle.class}, savedInstanceState);
    }

    /**
     * Adds a source only when no stored source has the same URL. Names are not compared, so an
     * existing entry keeps its old name.
     */
    private static void ensureSource(String name, String url) {
        for (LiveSource src : Store.INSTANCE.liveSources()) if (url.equals(src.getUrl())) return;
        Store.INSTANCE.addLiveSource(new LiveSource(name, url));
    }

    /**
     * ResultKt.throwOnFailure rethrows a failed resume value. Otherwise the activity and source
     * are read from the cont object's this$0 and $src fields and passed to the synchronous load.
     * Unit is returned at once because the work continues on the IO pool.
     */
    @SuppressWarnings("unchecked")
    public static Object loadCoroutine(Object cont, Object result) {
        ResultKt.throwOnFailure(result);
        load((LiveActivity) Reflect.get(cont, "this$0"), (LiveSource) Reflect.get(cont, "$src"));
        return Unit.INSTANCE;
    }

    /**
     * Regular loads pass network as false; only the refresh button passes true.
     */
    public static void load(LiveActivity activity, LiveSource src) {
        load(activity, src, false);
    }

    /**
     * Starts or restarts loading src. The first call builds the status bar and registers the Load.
     * Every call cancels the previous request, issues a new ticket, and submits one task that
     * publishes zero or more previews followed by either a final result or a failure.
     */
    private static void load(LiveActivity activity, LiveSource src, boolean network) {
        // A finishing or destroyed activity gets no Load, so no bar is added to a dead window.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Load data = LOADS.get(activity);
        if (data == null) {
            data = new Load();
            LOADS.put(activity, data);
            // Assumes the content view's first child is a LinearLayout with at least two children,
            // since the bar is inserted at index 2 below.
            LinearLayout root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            LinearLayout bar = new LinearLayout(activity);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            data.status = new TextView(activity);
            data.status.setTextColor(Color.LTGRAY);
            data.status.setTextSize(14);
            data.status.setPadding(0, 12, 8, 12);
            bar.addView(data.status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            data.retry = new Button(activity);
            data.retry.setText("刷新");
            ProfessionalUi.chip(data.retry, "刷新", false);
            bar.addView(data.retry);
            Button china = new Button(activity);
            china.setText("中国精选");
            // Switching source goes through select, which recreates the activity instead of
            // reloading in place.
            china.setOnClickListener(view -> select(activity, "中国频道精选", "startv://live/china"));
            bar.addView(china);
            Button more = new Button(activity);
            more.setText("更多频道");
            more.setContentDescription("更多中国频道，选择完整目录来源");
            more.setOnClickListener(view -> {
                // Clears the autoplay extra so a source picked here is not followed by an
                // automatic jump into the player.
                activity.getIntent().removeExtra("autoplay");
                String[] names = {"中国完整目录 · ChinaIPTV", "央视卫视备选 · Mingyue", "中国频道备选 · IPTV-org"};
                String[] urls = {"https://raw.githubusercontent.com/tianlan/ChinaIPTV/main/cnTV_AutoUpdate.m3u8",
                        "https://cdn.jsdelivr.net/gh/mingyue/iptv-api@gd/output/result.m3u",
                        "https://iptv-org.github.io/iptv/countries/cn.m3u"};
                String[] choices = new String[names.length];
                // Each label gets a suffix marking the catalogue as not verified channel by
                // channel. names and urls are paired by index, so both arrays must keep the same
                // length and order.
                for (int i = 0; i < choices.length; i++) choices[i] = names[i] + "（未逐台验证）";
                new AlertDialog.Builder(activity).setTitle("更多中国频道")
                        .setItems(choices, (dialog, i) -> select(activity, names[i], urls[i]))
                        .setNegativeButton("取消", null)
                        .show();
            });
            bar.addView(more);
            // Index 2 places the bar after the root's first two children.
            root.addView(bar, 2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The shown list is kept only when the same source finished loading under the current revision.
        boolean sameReady = data.future == null && data.revision == SourceEngine.revision()
                && src.getUrl().equals(data.sourceUrl);
        // Cancel must come after sameReady is computed, because cancel sets future to null and
        // would make the check always pass that test.
        data.cancel();
        // When the list is kept, prepared remains the comparison baseline, so a refresh that
        // returns identical content leaves the current adapters alone.
        if (!sameReady) {
            data.prepared = null;
            data.rows = null;
            data.groupTicket = null;
        }
        data.sourceUrl = src.getUrl();
        data.revision = SourceEngine.revision();
        // Callbacks from this load carry this ticket; valid lets them act only while state accepts
        // it under the current revision.
        final int ticket = data.state.begin(data.revision);
        // Kept group and channel adapters read their ticket from these shared holders. Moving the
        // holders to the new ticket keeps their clicks working instead of having them rejected as
        // stale.
        if (data.groupTicket != null) data.groupTicket[0] = ticket;
        if (data.rows != null) data.rows.ticket = ticket;
        // The scope is stored on the Load so cancel can abort the request. The task uses the
        // captured final copy, so a later load replacing data.scope does not change this task's
        // scope.
        data.scope = SourceEngine.beginRequestScope(16000);
        final SourceEngine.RequestScope scope = data.scope;
        data.retry.setEnabled(false);
        data.retry.setOnClickListener(view -> load(activity, src, true));
        data.status.setText("正在加载：" + src.getName());
        ProgressBar bar = (ProgressBar) Reflect.get(activity, "loading");
        bar.setVisibility(View.VISIBLE);
        final long started = SystemClock.elapsedRealtime();
        final Load owner = data;
        // One-slot holder shared by every publish of this task, holding the Prepared last
        // published. Each preview or final result is therefore compared with the one just before
        // it, not with the list present at start.
        final Prepared[] baseline = new Prepared[1];
        baseline[0] = data.prepared;
        data.future = IO.submit(() -> {
            try {
                // The partial callback publishes previews on this worker thread before the final
                // text returns. publish throws when a list parses empty, and that exception ends
                // up in the handler below.
                String text = SourceEngine.withRequestScope(scope,
                        () -> LiveRepair.load(src.getUrl(),
                        partial -> publish(activity, owner, ticket, src, partial, false, started, baseline),
                        network));
                publish(activity, owner, ticket, src, text, true, started, baseline);
            } catch (Exception | LinkageError e) {
                MAIN.post(() -> {
                    // A stale or cancelled load reports nothing, so deliberately interrupting it
                    // never overwrites a newer status.
                    if (!valid(activity, owner, ticket)) return;
                    owner.future = null;
                    owner.scope = null;
                    bar.setVisibility(View.GONE);
                    owner.retry.setEnabled(true);
                    owner.retry.setText("重试");
                    owner.retry.setContentDescription("重试");
                    String reason = failureReason(e);
                    owner.status.setText(
                            failureStatus(src.getName(), e, owner.prepared != null));
                    Log.w("STARTV_LIVE", "list_failed reason=" + reason);
                });
            }
        });
    }

    /**
     * Builds the failure line from a display-safe source name plus failureReason. A name that is
     * blank, contains a scheme separator, token, authorization or cookie text, or a line break is
     * replaced by a generic label. A name longer than 32 characters is cut to 32 plus an ellipsis,
     * so a 40-character name shows as 33 characters.
     */
    private static String failureStatus(String sourceName, Throwable error, boolean preserved) {
        String name = sourceName == null ? "" : sourceName.trim();
        String lower = name.toLowerCase(Locale.ROOT);
        if (name.isEmpty() || lower.contains("://") || lower.contains("token=")
                || lower.contains("authorization") || lower.contains("cookie")
                || name.contains("\n") || name.contains("\r")) {
            name = "当前直播源";
        }
        if (name.length() > 32) name = name.substring(0, 32) + "…";
        return name + " · " + (preserved ? "已保留现有频道列表，刷新失败：" : "")
                + failureReason(error) + "；可重试、换源或选择中国精选";
    }

    /**
     * Walks at most 8 levels of the cause chain. An HTTP status from 100 to 599, a socket timeout,
     * or an interruption or cancellation returns at once from any level. Otherwise the first level
     * whose message or type matches sets fallback, while deeper levels are still scanned for the
     * direct cases. For example, an outer exception about format wrapping an HttpStatusException
     * with code 404 yields the HTTP 404 text.
     */
    private static String failureReason(Throwable error) {
        String fallback = null;
        Throwable cursor = error;
        for (int depth = 0; cursor != null && depth < 8; depth++, cursor = cursor.getCause()) {
            if (cursor instanceof SourceEngine.HttpStatusException) {
                int code = ((SourceEngine.HttpStatusException) cursor).code;
                // Codes outside 100 to 599 fall through to the message checks.
                if (code >= 100 && code <= 599) return "列表请求失败（HTTP " + code + "）";
            }
            if (cursor instanceof SocketTimeoutException) return "列表请求超时";
            if (cursor instanceof InterruptedIOException
                    || cursor instanceof InterruptedException
                    || cursor instanceof CancellationException)
                return "加载已取消或配置已更新";
            String message = cursor.getMessage() == null ? "" : cursor.getMessage();
            // Only the first message match is kept; later levels still reach the direct checks
            // above.
            if (fallback != null) continue;
            if (message.contains("IPv6")) fallback = "当前网络无可用 IPv6，请换用其他源";
            else if (message.contains("返回网页")) fallback = "列表接口返回网页，可能失效或要求验证";
            else if (message.contains("过大") || message.contains("超过大小限制"))
                fallback = "列表过大，请使用分组源";
            else if (message.contains("超时")) fallback = "列表请求超时";
            else if (cursor instanceof JSONException || message.contains("格式")
                    || message.contains("嵌套过深") || message.contains("循环引用")
                    || message.contains("没有可用频道")) fallback = "列表格式不支持或没有可用频道";
        }
        return fallback == null ? "列表加载失败" : fallback;
    }

    /**
     * Cancels the old load first so its results cannot land on the screen being torn down. It then
     * persists the choice as the active source and recreates the activity, so the new source loads
     * through create with a fresh Load.
     */
    private static void select(LiveActivity activity, String name, String url) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.getIntent().removeExtra("autoplay");
        Load old = LOADS.get(activity);
        if (old != null) old.cancel();
        ensureSource(name, url);
        Store.INSTANCE.setActiveLive(url);
        activity.recreate();
    }

    /**
     * Runs on the worker thread. It parses body, compares the result with the baseline, and posts
     * the UI update to the main thread. network is true only for a load's final result, not for
     * the refresh flag.
     */
    private static void publish(LiveActivity activity, Load owner, int ticket, LiveSource src, String body,
                                boolean network, long started, Prepared[] baseline) {
        @SuppressWarnings("unchecked")
        List<LiveGroup> parsed = (List<LiveGroup>) Reflect.call(LiveLoader.INSTANCE, "parseM3u",
                new Class[]{String.class}, body);
        // Throwing here ends the load through the failure path, so an empty list never replaces a
        // shown one.
        if (parsed.isEmpty()) throw new IllegalStateException("该列表没有可用频道");
        final Prepared prepared = new Prepared(parsed);
        final Comparison changes = new Comparison(baseline[0], prepared);
        // When nothing changed, the baseline stays the earlier object. The next comparison's
        // before is then still the Prepared the screen may show, so identity checks on the main
        // thread succeed.
        baseline[0] = changes.sameContent ? changes.before : prepared;
        // A partial marker in the final body adds a hint that some sub-lists or lines failed.
        boolean needsSecondary = body.contains("#STARTV-PARTIAL:");
        MAIN.post(() -> {
            if (!valid(activity, owner, ticket)) return;
            // Only the final result ends the load. Previews leave future and scope set, so a later
            // cancel still stops the request.
            if (network) {
                owner.future = null;
                owner.scope = null;
            }
            ((ProgressBar) Reflect.get(activity, "loading")).setVisibility(View.GONE);
            // Refresh stays disabled while only previews have arrived.
            owner.retry.setEnabled(network);
            owner.retry.setText("刷新");
            owner.retry.setContentDescription("刷新");
            Prepared old = owner.prepared;
            int intended = (int) Reflect.get(activity, "groupIdx");
            // restored is the new index of the previously selected group, matched by raw name; a
            // missing name or no earlier list gives 0. For example, old groups [A, B, C] with
            // groupIdx 2 and new groups [A, X, C] give restored 2.
            int restored = 0;
            Prepared active = prepared;
            if (old != null && intended >= 0) {
                if (intended < old.rawNames.size())
                    restored = Math.max(0, prepared.rawNames.indexOf(old.rawNames.get(intended)));
            }
            // The shown Prepared is reused only when it is the comparison's before and the content
            // is unchanged. In that case active equals old and the group adapter is left in place.
            if (old == changes.before && changes.sameContent) active = old;
            owner.prepared = active;
            Reflect.set(activity, "groups", active.groups);
            RecyclerView groups = (RecyclerView) Reflect.get(activity, "groupList");
            // Item animators are removed so swapping adapters and updating rows does not animate.
            groups.setItemAnimator(null);
            ((RecyclerView) Reflect.get(activity, "channelList")).setItemAnimator(null);
            if (active != old) {
                boolean focused = groups.hasFocus();
                // The holder is stored as groupTicket so a later load can move this adapter onto
                // its ticket.
                int[] ticketBox = owner.groupTicket = new int[]{ticket};
                Prepared snapshot = active;
                // A group click maps the position through the snapshot's raw name into the current
                // Prepared, so a list kept across a reload still opens the matching group. An
                // indexOf miss gives -1, which showGroup ignores.
                groups.setAdapter(new TextRowAdapter(active.names, position -> {
                    if (!valid(activity, owner, ticketBox[0]) || position < 0
                            || position >= snapshot.rawNames.size()) return Unit.INSTANCE;
                    Prepared current = owner.prepared;
                    if (current != null)
                        showGroup(activity, owner, ticketBox[0], current,
                                current.rawNames.indexOf(snapshot.rawNames.get(position)));
                    return Unit.INSTANCE;
                }));
                // Focus is restored only if the group list had it, and only after layout. The
                // posted check gives up if the load, list, selected group, window focus or resumed
                // state changed in the meantime.
                if (focused) {
                    groups.scrollToPosition(restored);
                    int target = restored;
                    Prepared expected = active;
                    groups.post(() -> {
                        if (!valid(activity, owner, ticket) || owner.prepared != expected
                                || !activity.hasWindowFocus() || !groups.hasFocus()
                                || (int) Reflect.get(activity, "groupIdx") != target
                                || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                            return;
                        RecyclerView.ViewHolder item =
                                groups.findViewHolderForAdapterPosition(target);
                        if (item != null) item.itemView.requestFocus();
                    });
                }
            }
            // The comparison is passed only when it was made against the Prepared being replaced,
            // since its sameGroup answers only for that pair.
            showGroup(activity, owner, ticket, active, restored, old == changes.before ? changes : null);
            // Shows the group count, distinct channel names and total lines. A preview adds a
            // still-loading hint; a final body with the partial marker adds a retry hint.
            owner.status.setText(src.getName() + " · " + active.names.size() + " 组 · "
                    + active.uniqueChannels + " 个频道名 / " + active.channels.size() + " 条线路"
                    + (!network ? " · 正在补充央视频道"
                    : needsSecondary ? " · 部分子列表或线路失败，可刷新重试" : "") + " · 播放时上下键切台");
            Log.i("STARTV_LIVE", (network ? "list_ready" : "list_preview") +
                    " channels=" + active.channels.size() + " elapsedMs=" +
                    (SystemClock.elapsedRealtime() - started));
            // A preview allows autoplay only for the built-in china source; other sources wait for
            // their final list.
            owner.autoplayReady = network || "startv://live/china".equals(src.getUrl());
            owner.autoplayTicket = ticket;
            autoplay(activity, owner, ticket);
        });
    }

    /**
     * Opens the player at the first channel when the intent has the autoplay extra, the ready
     * ticket matches, and the activity is resumed. The extra is removed before opening, so
     * autoplay fires at most once per intent. onActivityResumed calls this again for a list that
     * became ready while paused.
     */
    private static void autoplay(LiveActivity activity, Load owner, int ticket) {
        if (!owner.autoplayReady || owner.autoplayTicket != ticket || !valid(activity, owner, ticket)
                || owner.prepared == null || owner.prepared.channels.isEmpty()
                || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                || !activity.getIntent().getBooleanExtra("autoplay", false)) return;
        activity.getIntent().removeExtra("autoplay");
        Log.i("STARTV_LIVE", "autoplay channels=" + owner.prepared.channels.size());
        PlayerActivity.Companion.openLive(activity, owner.prepared.channels, 0);
    }

    /**
     * Without a comparison, the channel adapter is reused only when it already shows this same
     * Prepared and group.
     */
    @SuppressWarnings("unchecked")
    private static void showGroup(LiveActivity activity, Load owner, int ticket, Prepared prepared, int position) {
        showGroup(activity, owner, ticket, prepared, position, null);
    }

    /**
     * Marks group position in the group adapter and shows its channels. The channel adapter is
     * kept when it already shows the same Prepared and group, or when changes reports the group
     * unchanged. In that case only the rows record is retargeted, keeping scroll and focus.
     * Positions outside names, including -1, are ignored.
     */
    @SuppressWarnings("unchecked")
    private static void showGroup(LiveActivity activity, Load owner, int ticket, Prepared prepared,
                                  int position, Comparison changes) {
        if (position < 0 || position >= prepared.names.size()) return;
        Reflect.set(activity, "groupIdx", position);
        TextRowAdapter adapter = (TextRowAdapter) ((RecyclerView) Reflect.get(activity, "groupList")).getAdapter();
        int previous = adapter.getSelected();
        adapter.setSelected(position);
        // Both the old and new rows are refreshed so the highlight moves; previous is -1 when
        // nothing was selected.
        if (previous >= 0 && previous != position) adapter.notifyItemChanged(previous);
        adapter.notifyItemChanged(position);
        RecyclerView channels = (RecyclerView) Reflect.get(activity, "channelList");
        if (owner.rows != null && (owner.rows.prepared == prepared && owner.rows.group == position
                || changes != null && changes.sameGroup(owner.rows.prepared, owner.rows.group, prepared, position))) {
            // The existing adapter's listener reads these fields, so pointing them at the new list
            // keeps its clicks correct.
            owner.rows.prepared = prepared;
            owner.rows.group = position;
            return;
        }
        final ChannelRows rows = owner.rows = new ChannelRows(prepared, position, ticket);
        channels.setAdapter(new TextRowAdapter(prepared.channelNames.get(position), pos -> {
            Prepared current = rows.prepared;
            // Rejects clicks from an adapter that was replaced or whose list is no longer current,
            // and positions past the group's size.
            if (!valid(activity, owner, rows.ticket) || owner.rows != rows || owner.prepared != current
                    || pos < 0 || pos >= current.channelNames.get(rows.group).size()) return Unit.INSTANCE;
            activity.getIntent().removeExtra("autoplay");
            // The player gets the whole flattened list and a global index. For example, offsets
            // [0, 5, 12], group 2 and pos 3 open channel 15.
            PlayerActivity.Companion.openLive(activity, current.channels, current.offsets[rows.group] + pos);
            return Unit.INSTANCE;
        }));
    }

    /**
     * A callback may act only while the activity is alive, its Load is still the registered one,
     * and state accepts the ticket under the current revision.
     */
    private static boolean valid(LiveActivity activity, Load owner, int ticket) {
        return !activity.isFinishing() && !activity.isDestroyed() && LOADS.get(activity) == owner
                && owner.state.accepts(ticket, SourceEngine.revision());
    }

    private static void installLifecycle(Application app) {
        if (lifecycleInstalled) return;
        lifecycleInstalled = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (!(activity instanceof LiveActivity)) return;
                Load owner = LOADS.get((LiveActivity) activity);
                if (owner == null) return;
                // The loaded list belongs to an older revision, so the screen is recreated and
                // loads again.
                if (owner.revision != SourceEngine.revision()) {
                    activity.recreate();
                    return;
                }
                int ticket = owner.autoplayTicket;
                // Posted rather than called directly, so autoplay's resumed-state check runs after
                // this callback returns.
                MAIN.post(() -> autoplay((LiveActivity) activity, owner, ticket));
            }
            @Override public void onActivityDestroyed(Activity activity) {
                if (!(activity instanceof LiveActivity)) return;
                // Removing before cancelling makes valid reject anything this Load still posts.
                Load owner = LOADS.remove((LiveActivity) activity);
                if (owner != null) owner.cancel();
            }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
    }

    /**
     * Mutable record of what the channel adapter shows. Its click listener reads prepared, group
     * and ticket from here, so load and showGroup can retarget an existing adapter without
     * replacing it.
     */
    private static final class ChannelRows {
        Prepared prepared;
        int group;
        int ticket;

        ChannelRows(Prepared prepared, int group, int ticket) {
            this.prepared = prepared;
            this.group = group;
            this.ticket = ticket;
        }
    }

    /**
     * Per-activity loading state: the current request, the shown lists, the bar's views, and the
     * ticket bookkeeping that valid and autoplay rely on.
     */
    static final class Load {
        final LiveUiState state = new LiveUiState();
        Prepared prepared;
        SourceEngine.RequestScope scope;
        Future<?> future;
        ChannelRows rows;
        /**
         * Holder read by the current group adapter's click listener; null when no group adapter
         * was built for the kept list.
         */
        int[] groupTicket;
        Button retry;
        TextView status;
        String sourceUrl;
        long revision;
        /**
         * Ticket of the result that armed autoplay; autoplay runs only when this still matches.
         */
        int autoplayTicket;
        boolean autoplayReady;

        private Load() { }

        /**
         * Stops the current request. state.cancel invalidates outstanding tickets, autoplay is
         * disarmed, the scope and future are cancelled with interruption, and purge drops
         * cancelled tasks still queued. With nothing running, only state and autoplay change.
         */
        void cancel() {
            state.cancel();
            autoplayReady = false;
            if (scope != null) scope.cancel();
            if (future != null) future.cancel(true);
            IO.purge();
            scope = null;
            future = null;
        }
    }

    /**
     * Flattened view of parsed groups: raw names for matching, display labels for rows, and one
     * concatenated channel list with each group's start offset.
     */
    static final class Prepared {
        final List<LiveGroup> groups;
        final List<String> rawNames = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        /**
         * Start index of each group in channels. For example, groups of 2 and 3 channels give
         * offsets [0, 2] and 5 channels.
         */
        final int[] offsets;
        final List<List<String>> channelNames = new ArrayList<>();
        final List<Channel> channels = new ArrayList<>();
        /**
         * Count of distinct raw channel names across all groups, so a name present in two groups
         * counts once.
         */
        final int uniqueChannels;

        Prepared(List<LiveGroup> groups) {
            this.groups = groups;
            this.offsets = new int[groups.size()];
            Set<String> unique = new HashSet<>();
            for (int group = 0; group < groups.size(); group++) {
                LiveGroup item = groups.get(group);
                rawNames.add(item.getName());
                names.add(LiveChannelLabels.group(item.getName()));
                offsets[group] = channels.size();
                List<String> labels = new ArrayList<>(item.getChannels().size());
                for (Channel channel : item.getChannels()) {
                    labels.add(LiveChannelLabels.channel(channel.getName()));
                    unique.add(channel.getName());
                }
                channelNames.add(labels);
                channels.addAll(item.getChannels());
            }
            uniqueChannels = unique.size();
        }

        /**
         * Equal only when the raw group names match in order and every group matches position by
         * position.
         */
        boolean sameContent(Prepared other) {
            if (!rawNames.equals(other.rawNames)) return false;
            for (int group = 0; group < rawNames.size(); group++) {
                if (!sameGroup(other, group, group)) return false;
            }
            return true;
        }

        /**
         * Groups match when their raw names match and their channels agree in order on name, URL
         * and group, even for distinct objects. Both indices must be valid for their lists.
         */
        boolean sameGroup(Prepared other, int mine, int theirs) {
            if (this == other && mine == theirs) return true;
            if (!rawNames.get(mine).equals(other.rawNames.get(theirs))) return false;
            List<Channel> left = groups.get(mine).getChannels();
            List<Channel> right = other.groups.get(theirs).getChannels();
            if (left.size() != right.size()) return false;
            for (int i = 0; i < left.size(); i++) {
                Channel one = left.get(i);
                Channel two = right.get(i);
                if (!one.getName().equals(two.getName()) || !one.getUrl().equals(two.getUrl())
                        || !one.getGroup().equals(two.getGroup())) return false;
            }
            return true;
        }
    }

    /**
     * Maps each group of after to the group of before with the same raw name and records whether
     * its channels are unchanged.
     */
    static final class Comparison {
        final Prepared before;
        final Prepared after;
        final boolean sameContent;
        final int[] previousGroups;
        final boolean[] sameGroups;

        Comparison(Prepared before, Prepared after) {
            this.before = before;
            this.after = after;
            this.previousGroups = new int[after.rawNames.size()];
            this.sameGroups = new boolean[after.rawNames.size()];
            // With identical name order, group i maps to group i and no lookup table is built.
            boolean ordered = before != null && before.rawNames.equals(after.rawNames);
            Map<String, Integer> first = new HashMap<>();
            if (before != null && !ordered) {
                for (int i = 0; i < before.rawNames.size(); i++)
                    first.putIfAbsent(before.rawNames.get(i), i);
            }
            boolean same = ordered;
            for (int group = 0; group < after.rawNames.size(); group++) {
                Integer previous = ordered ? Integer.valueOf(group) : first.get(after.rawNames.get(group));
                previousGroups[group] = previous == null ? -1 : previous;
                // previous is non-null only when before exists, so before is never dereferenced
                // when null.
                sameGroups[group] = previous != null && before.sameGroup(after, previous, group);
                same &= sameGroups[group];
            }
            // sameContent requires identical order, so a reordered list is never treated as the
            // same content.
            sameContent = same;
        }

        /**
         * Answers only for the exact pair it was built from; any other pair, an out-of-range
         * index, or a different previous index returns false.
         */
        boolean sameGroup(Prepared left, int previous, Prepared right, int current) {
            return left == before && right == after && current >= 0 && current < sameGroups.length
                    && previousGroups[current] == previous && sameGroups[current];
        }
    }
}
