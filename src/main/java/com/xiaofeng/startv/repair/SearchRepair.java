/*
 * Runs the search screen's keyword search across the configured libraries and shows progress in a
 * status line above the results. create first runs the activity's own setup, then wires the first
 * EditText so that submitting it calls search. search cancels any earlier session for the
 * activity, orders and deduplicates the libraries, and starts a SearchPolicy on the two-thread IO
 * pool. Each update is posted to the main thread and handled by apply. A deadline runnable, a 250
 * ms watch runnable and the lifecycle callbacks end a session on timeout, configuration revision
 * change, activity stop or destroy. SESSIONS keeps at most one session per activity.
 */
package com.xiaofeng.startv.repair;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xiaofeng.startv.core.Library;
import com.xiaofeng.startv.core.Store;
import com.xiaofeng.startv.core.VodItem;
import com.xiaofeng.startv.ui.PosterAdapter;
import com.xiaofeng.startv.ui.SearchActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Owns search execution, deadline and lifecycle cleanup for the search activity. */
public final class SearchRepair {
    public static void create(SearchActivity activity, Bundle state) {
        // Calls the method named onCreate$repairOriginal before anything else, so the layout and
        // its adapter exist before the view tree is searched below.
        Reflect.call(activity, "onCreate$repairOriginal",
                new Class<?>[]{Bundle.class}, state);
        View root = activity.findViewById(android.R.id.content);
        EditText input = find(root, EditText.class);
        RecyclerView results = find(root, RecyclerView.class);
        // Search wiring is skipped when either view is missing or the list uses another adapter,
        // but AdaptiveUi.adapt still runs.
        if (input != null && results != null
                && results.getAdapter() instanceof PosterAdapter) {
            // On non-television devices the keyboard resizes the window instead of covering it,
            // and the input is at least 48 dp tall; for example, density 2.75 gives round(132.0) =
            // 132 px.
            if (!AdaptiveUi.isTelevision(activity)) {
                activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                input.setImeOptions(input.getImeOptions()
                        | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_FLAG_NO_FULLSCREEN);
                input.setMinimumHeight(Math.round(48
                        * activity.getResources().getDisplayMetrics().density));
            }
            PosterAdapter adapter = (PosterAdapter) results.getAdapter();
            TvSearchInput.install(activity, input,
                    () -> search(input, activity, adapter));
        }
        AdaptiveUi.adapt(activity);
    }

    /**
     * Depth-first, pre-order walk that can return root itself; it returns the first match in child
     * order, or null when no view has the type.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (!(root instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) root;
        for (int index = 0; index < group.getChildCount(); index++) {
            T found = find(group.getChildAt(index), type);
            if (found != null) return found;
        }
        return null;
    }
    private static final int RESULT_LIMIT = 300;
    private static final long DEADLINE_MS = 24_000L;
    private static final String STATUS_TAG = "startv.search.status";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most two tasks run and two wait in the queue; further submissions go to the executor's
     * default handler, which rejects them.
     */
    private static final ThreadPoolExecutor IO =
            new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2));
    /**
     * Weak keys let a destroyed activity be collected without an explicit remove.
     */
    private static final Map<SearchActivity, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Makes sure the lifecycle callbacks are registered once per process.
     */
    private static boolean lifecycleInstalled;

    public static void search(EditText input, SearchActivity activity, PosterAdapter adapter) {
        installLifecycle(activity.getApplication());
        // Removing the old session before the new one is stored makes current() reject it as well,
        // so its late updates and runnables do nothing.
        Session old = SESSIONS.remove(activity);
        if (old != null) old.cancel();
        TextView status = status(input, activity);
        final String keyword = input.getText().toString().trim();
        // The list is cleared even for an empty keyword, so stale results never stay beside the
        // prompt.
        adapter.setItems(Collections.emptyList());
        if (keyword.isEmpty()) { status.setText("输入片名后搜索"); return; }
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);

        // Works on a copy. The active library, matched by api, is moved to the front of the list
        // given to SearchPolicy.
        List<Library> snapshot = new ArrayList<>(Store.INSTANCE.libraries());
        Library active = Store.INSTANCE.activeLibrary();
        if (active != null) {
            for (int index = 0; index < snapshot.size(); index++) {
                if (active.getApi().equals(snapshot.get(index).getApi())) {
                    snapshot.add(0, snapshot.remove(index));
                    break;
                }
            }
        }
        List<Library> searchable = new ArrayList<>();
        Map<String, Integer> skipped = new LinkedHashMap<>();
        Set<String> seenApi = new HashSet<>();
        // Deduplicates by api and keeps the first occurrence, which is the active library when it
        // is present. Skip reasons are counted in first-seen order, for example two libraries with
        // the same reason give that reason a count of 2.
        for (Library library : snapshot) {
            if (!seenApi.add(library.getApi())) continue;
            String reason = SourceEngine.searchSkipReason(library);
            if (reason.isEmpty()) searchable.add(library);
            else skipped.put(reason, skipped.containsKey(reason) ? skipped.get(reason) + 1 : 1);
        }
        final Session session = new Session(activity, adapter, status, keyword, skipped);
        SESSIONS.put(activity, session);
        session.policy = new SearchPolicy<>(searchable, new SearchPolicy.Backend<Library, VodItem>() {
            // Logs the library type, the exception class and the elapsed time, then rethrows, so
            // the failure still reaches SearchPolicy.
            @Override public List<VodItem> search(Library library) throws Exception {
                long started = SystemClock.elapsedRealtime();
                try {
                    return SourceEngine.search(library, keyword, session.scope);
                } catch (Exception | LinkageError cause) {
                    Log.w("STARTV_SEARCH", "library failed type=" + library.getType()
                            + " cause=" + cause.getClass().getSimpleName()
                            + " elapsedMs=" + (SystemClock.elapsedRealtime() - started));
                    throw cause;
                }
            }
            @Override public String key(VodItem item) {
                // Items with an empty id all get the empty key. Other items are identified by
                // library key plus id, so equal ids from different libraries stay distinct.
                return item.getId().isEmpty() ? "" : item.getLibKey() + "\n" + item.getId();
            }
            // Cancelling closes the session's single RequestScope, which every library request in
            // this session shares.
            @Override public void cancel() { session.scope.cancel(); }
        }, update -> MAIN.post(() -> apply(session, update)),
                () -> !session.cancelled && session.revision == SourceEngine.revision(),
                DEADLINE_MS, RESULT_LIMIT);
        // The deadline expires the policy only while the session is still current, so a replaced
        // session cannot end a newer one.
        session.deadline = () -> { if (current(session)) session.policy.expire(); };
        // Polls every 250 ms. It stops rescheduling once the session is cancelled or finished.
        // When the session is no longer current it cancels the session, and it shows the reload
        // message only when the revision changed.
        session.watch = new Runnable() {
            @Override public void run() {
                if (session.cancelled || session.finished) return;
                if (!current(session)) {
                    TextView target = session.status.get();
                    if (target != null && session.revision != SourceEngine.revision()) {
                        target.setText("配置已更新，请重新搜索");
                    }
                    session.cancel();
                    return;
                }
                MAIN.postDelayed(this, 250);
            }
        };
        MAIN.postDelayed(session.deadline, DEADLINE_MS);
        MAIN.postDelayed(session.watch, 250);
        // Starts only after both runnables are posted, so even an instant failure leaves the watch
        // able to stop.
        session.policy.start(IO);
    }

    /**
     * For example, Enter on key-down with repeat 0 gives 1, Enter on key-up or on a repeat gives
     * 0, an IME search, go or done with no key event gives 1, and anything else gives -1.
     */
    static final class EditorInput {
        /** Returns 1 to search, 0 to consume without searching, -1 to ignore. A key code of -1 means no key event. */
        static int action(int action, int rawCode, int keyAction, int repeatCount) {
            if (rawCode == KeyEvent.KEYCODE_ENTER || rawCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                return keyAction == KeyEvent.ACTION_DOWN && repeatCount == 0 ? 1 : 0;
            }
            return rawCode == -1
                    && (action == EditorInfo.IME_ACTION_SEARCH
                    || action == EditorInfo.IME_ACTION_GO
                    || action == EditorInfo.IME_ACTION_DONE) ? 1 : -1;
        }
    }

    public static boolean editorAction(EditText input, SearchActivity activity,
            PosterAdapter adapter, TextView view, int action, KeyEvent event) {
        // A missing event counts as a non-repeated key-down with code -1, so the IME action alone
        // decides.
        int code = event == null ? -1 : event.getKeyCode();
        int consume = EditorInput.action(action, code,
                event == null ? KeyEvent.ACTION_DOWN : event.getAction(),
                event == null ? 0 : event.getRepeatCount());
        if (consume == 1) search(input, activity, adapter);
        // Both 1 and 0 report the event as handled; only -1 lets it pass on.
        return consume >= 0;
    }

    /**
     * A session counts as current only while it is not cancelled, its activity is alive and not
     * finishing, it is still the mapped session, and the source revision has not changed.
     */
    private static boolean current(Session session) {
        SearchActivity activity = session.activity.get();
        return !session.cancelled && activity != null && !activity.isFinishing()
                && !activity.isDestroyed() && SESSIONS.get(activity) == session
                && session.revision == SourceEngine.revision();
    }

    private static void apply(Session session, SearchPolicy.Update<VodItem> update) {
        if (!current(session) || !session.policy.acceptsUpdates()) return;
        PosterAdapter adapter = session.adapter.get();
        TextView status = session.status.get();
        // A collected adapter or status view means the screen is gone, so the session is cancelled
        // instead of updated.
        if (adapter == null || status == null) { session.cancel(); return; }
        if (!update.added.isEmpty()) {
            adapter.addItems(update.added);
            if (!session.firstResults) {
                session.firstResults = true;
                Log.i("STARTV_SEARCH", "first_results count=" + update.added.size()
                        + " elapsedMs=" + (SystemClock.elapsedRealtime() - session.started));
            }
        }
        // Checks run in order: busy, timed out, limited, still running, no libraries, has results,
        // all failed, some failed, then nothing found. For example, finished with total 5, failed
        // 5 and results 0 shows the all-failed message.
        String headline = update.busy ? "上一轮请求仍在结束，请稍后重试"
                : update.timedOut ? "已到 " + (DEADLINE_MS / 1000L) + " 秒时限，可重试未完成站点"
                : update.limited ? "已显示前 " + RESULT_LIMIT + " 条，请缩小关键词"
                : !update.finished ? "正在搜索「" + session.keyword + "」"
                : update.total == 0 ? "没有可搜索的媒体库，请在设置中添加或切换配置"
                : update.results > 0 ? "搜索完成"
                : update.failed == update.total ? "搜索失败，所有请求均未成功，请检查网络或切换配置"
                : update.failed > 0 ? "已成功返回的站点暂无匹配，部分站点失败"
                : "没有找到「" + session.keyword + "」";
        StringBuilder line = new StringBuilder(headline);
        line.append("\n站点 ").append(update.completed).append('/').append(update.total)
                .append(" · 失败 ").append(update.failed)
                .append(" · 结果 ").append(update.results);
        // Only finished rounds list unfinished sites, for example completed 3 of total 5 appends
        // 2.
        if (update.finished && update.completed < update.total) line.append(" · 未完成 ").append(update.total - update.completed);
        for (Map.Entry<String, Integer> entry : session.skipped.entrySet()) {
            line.append(" · ").append(entry.getKey()).append(' ').append(entry.getValue());
        }
        status.setText(line.toString());
        // Removing both runnables stops the deadline from expiring, and the watch from cancelling,
        // a search that has already ended.
        if (update.finished) {
            session.finished = true;
            MAIN.removeCallbacks(session.deadline);
            MAIN.removeCallbacks(session.watch);
            Log.i("STARTV_SEARCH", "done completed=" + update.completed
                    + " failed=" + update.failed
                    + " results=" + update.results
                    + " timedOut=" + update.timedOut
                    + " elapsedMs=" + (SystemClock.elapsedRealtime() - session.started));
        }
    }

    private static TextView status(EditText input, SearchActivity activity) {
        ViewParent parentValue = input.getParent();
        ViewParent parent = parentValue == null ? null : parentValue.getParent();
        // The input must sit two levels below a LinearLayout, otherwise the search cannot
        // continue.
        if (!(parent instanceof LinearLayout)) throw new IllegalStateException("搜索布局不兼容");
        LinearLayout layout = (LinearLayout) parent;
        // The status view is found again by tag, so repeated searches reuse one view instead of
        // adding more.
        TextView view = (TextView) layout.findViewWithTag(STATUS_TAG);
        if (view == null) {
            view = new TextView(activity);
            view.setTag(STATUS_TAG);
            view.setTextColor(0xFFB7C2D0);
            view.setTextSize(13);
            // Padding values are pixels.
            view.setPadding(0, 8, 0, 8);
            view.setFocusable(false);
            if (!AdaptiveUi.isTelevision(activity)) {
                view.setMaxLines(2);
                view.setEllipsize(TextUtils.TruncateAt.END);
            }
            // Index 1 places the status directly after the first child of the layout.
            layout.addView(view, 1, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        view.setVisibility(View.VISIBLE);
        return view;
    }

    private static void installLifecycle(Application application) {
        if (lifecycleInstalled) return;
        lifecycleInstalled = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            // Stopping cancels an unfinished session but keeps it mapped, and the results already
            // shown remain in the list.
            @Override public void onActivityStopped(Activity activity) {
                if (!(activity instanceof SearchActivity)) return;
                Session session = SESSIONS.get(activity);
                if (session == null || session.finished) return;
                session.cancel();
                TextView status = session.status.get();
                if (status != null) status.setText("搜索已停止，已找到的结果保留；按搜索继续");
            }
            // On destroy the session is both unmapped and cancelled, so no posted work outlives
            // the activity.
            @Override public void onActivityDestroyed(Activity activity) {
                if (!(activity instanceof SearchActivity)) return;
                Session session = SESSIONS.remove(activity);
                if (session != null) session.cancel();
            }
        });
    }

    /**
     * Views and the activity are held weakly, because a strong reference in a WeakHashMap value
     * would keep its own key alive.
     */
    private static final class Session {
        final WeakReference<SearchActivity> activity;
        final WeakReference<PosterAdapter> adapter;
        final WeakReference<TextView> status;
        final String keyword;
        final Map<String, Integer> skipped;
        /**
         * The revision is captured at creation. Any later change makes current() false and the
         * acceptance check reject updates.
         */
        final long revision = SourceEngine.revision();
        final SourceEngine.RequestScope scope = SourceEngine.beginRequestScope(DEADLINE_MS);
        final long started = SystemClock.elapsedRealtime();
        SearchPolicy<Library, VodItem> policy;
        Runnable deadline;
        Runnable watch;
        /**
         * Volatile, unlike the other flags, so its write is visible across threads.
         */
        volatile boolean cancelled;
        boolean firstResults;
        boolean finished;

        Session(SearchActivity activity, PosterAdapter adapter, TextView status, String keyword,
                Map<String, Integer> skipped) {
            this.activity = new WeakReference<>(activity);
            this.adapter = new WeakReference<>(adapter);
            this.status = new WeakReference<>(status);
            this.keyword = keyword;
            this.skipped = skipped;
        }

        void cancel() {
            cancelled = true;
            // A session can be cancelled before policy is assigned, so the scope is then closed
            // directly.
            if (policy != null) policy.cancel(); else scope.cancel();
            if (deadline != null) MAIN.removeCallbacks(deadline);
            if (watch != null) MAIN.removeCallbacks(watch);
        }
    }
}
