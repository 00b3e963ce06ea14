/*
 * Connects the home, settings and detail screens to source loading. Home page loads run on a
 * three-thread pool and post results to the main thread, where a per-activity Load record drops
 * stale replies using a generation counter, a captured revision and a request scope. Settings
 * dialogs add CMS libraries or live sources, or start config imports; each import is tracked by an
 * Import record keyed by activity and is cancelled when it is replaced, dismissed or destroyed. A
 * lifecycle callback, registered once, reloads home on resume after a revision change and cancels
 * work on destroy. Posters bind through Glide with per-view state that reacts to width changes.
 */
package com.xiaofeng.startv.repair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.signature.ObjectKey;
import com.xiaofeng.startv.core.CmsClient;
import com.xiaofeng.startv.core.CmsPage;
import com.xiaofeng.startv.core.Library;
import com.xiaofeng.startv.core.LiveSource;
import com.xiaofeng.startv.core.Store;
import com.xiaofeng.startv.core.VodClass;
import com.xiaofeng.startv.core.VodDetail;
import com.xiaofeng.startv.core.VodItem;
import com.xiaofeng.startv.ui.DetailActivity;
import com.xiaofeng.startv.ui.HomeActivity;
import com.xiaofeng.startv.ui.PosterAdapter;
import com.xiaofeng.startv.ui.SettingActivity;
import com.xiaofeng.startv.ui.UiKt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiRepair {
    /**
     * Every UI change made by a pool task is posted through this handler, because views may only
     * be touched on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Cast to ThreadPoolExecutor so Load.cancel can call purge; with three threads, up to three
     * page or import tasks run at once and the rest queue.
     */
    private static final ThreadPoolExecutor IO = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
    /**
     * Weak keys keep a finished activity from staying reachable through this map. Each home
     * activity has one Load, reused for every page request it makes.
     */
    private static final Map<HomeActivity, Load> LOADS = new WeakHashMap<>();
    /**
     * Holds at most one running import per activity; importConfig removes and cancels the previous
     * entry before it adds a new one.
     */
    private static final Map<Activity, Import> IMPORTS = new WeakHashMap<>();
    /**
     * Keyed by view, so a recycled poster view keeps its binding and its layout listener is added
     * only once.
     */
    private static final Map<ImageView, ImageBinding> IMAGES = new WeakHashMap<>();
    /**
     * Set on the first installLifecycle call so the callbacks are registered once for the whole
     * process.
     */
    private static boolean lifecycleInstalled;

    /**
     * Points the screen at Store's active library, clears the chosen class, the class list and the
     * class row, then loads page 1 with reloadClasses set so the reply's classes rebuild the row.
     */
    public static void reloadHome(HomeActivity activity) {
        installLifecycle(activity.getApplication());
        Reflect.set(activity, "lib", Store.INSTANCE.activeLibrary());
        Reflect.set(activity, "curClass", null);
        Reflect.set(activity, "classes", Collections.emptyList());
        ((LinearLayout) Reflect.get(activity, "classRow")).removeAllViews();
        load(activity, 1, true);
    }

    /**
     * Loads a page of the current class without rebuilding the class row; load replaces the items
     * for page 1 and appends them for any later page.
     */
    public static void loadCategory(HomeActivity activity, int page) {
        load(activity, page, false);
    }

    /**
     * Each call supersedes the previous request for this activity. The generation taken below is
     * captured by both result callbacks, and valid() drops a reply whose generation no longer
     * matches. For example, a request gets generation 4, the user picks another class and
     * generation becomes 5, so the late reply for 4 returns early.
     */
    private static void load(HomeActivity activity, int page, boolean reloadClasses) {
        Library source = (Library) Reflect.get(activity, "lib");
        PosterAdapter adapter = (PosterAdapter) Reflect.get(activity, "adapter");
        TextView hint = (TextView) Reflect.get(activity, "hint");
        ProgressBar loading = (ProgressBar) Reflect.get(activity, "loading");

        // Removes the retry listener left by an earlier failure, so tapping the hint can't restart
        // an older request while this one runs.
        hint.setOnClickListener(null);
        hint.setClickable(false);
        hint.setFocusable(false);
        Load state = LOADS.get(activity);
        if (state == null) {
            state = new Load();
            LOADS.put(activity, state);
        }
        // Cancels the previous request's scope and future before the counter moves, so at most one
        // page task per activity stays live.
        state.cancel();
        int generation = ++state.generation;
        // Captured revision; valid() and the resume callback compare it with
        // SourceEngine.revision() to detect source changes.
        state.revision = SourceEngine.revision();
        // The page fetch below runs inside this scope, so the next cancel() on this Load cancels
        // the scope as well as interrupting the future.
        state.scope = SourceEngine.beginRequestScope(15000L);
        SourceEngine.RequestScope scope = state.scope;

        // Page 1 starts from an empty grid with paging counters reset; later pages keep the items
        // already shown.
        if (page == 1) {
            adapter.setItems(Collections.emptyList());
            Reflect.set(activity, "page", 1);
            Reflect.set(activity, "pagecount", 1);
        }
        // Set before the null check so every path that returns a result (no source, success or
        // failure) clears it again.
        Reflect.set(activity, "loadingMore", true);

        // With no active library nothing is fetched; the hint asks the user to add a config source
        // or library in settings.
        if (source == null) {
            hint.setText("请在设置中添加配置源或媒体库");
            hint.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            Reflect.set(activity, "loadingMore", false);
            return;
        }
        hint.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        VodClass cls = (VodClass) Reflect.get(activity, "curClass");
        // No chosen class is sent as an empty class id.
        String classId = cls == null ? "" : cls.getId();
        long startedAt = SystemClock.elapsedRealtime();
        Load current = state;
        state.future = IO.submit(() -> {
            try {
                // Fetches the raw page inside the scope, then parses it through Reflect with
                // CmsClient's parseXmlList for type 0 and parseJsonList for any other type.
                String raw = SourceEngine.withRequestScope(scope, () -> SourceEngine.page(source, classId, page));
                CmsPage parsed = (CmsPage) Reflect.call(new CmsClient(),
                        source.getType() == 0 ? "parseXmlList" : "parseJsonList",
                        new Class<?>[]{Library.class, String.class}, source, raw);
                MAIN.post(() -> {
                    if (!valid(activity, current, generation, source)) { return; }
                    loading.setVisibility(View.GONE);
                    Reflect.set(activity, "loadingMore", false);
                    Reflect.set(activity, "page", page);
                    // Floors the page count at 1, so a reply that reports 0 pages still counts as
                    // one page.
                    Reflect.set(activity, "pagecount", Math.max(1, parsed.getPagecount()));
                    // Only reloads from reloadHome replace the class list, so paging within a
                    // class leaves the row and its focus alone.
                    if (reloadClasses) {
                        Reflect.set(activity, "classes", parsed.getClasses());
                        Reflect.call(activity, "buildClassRow", new Class<?>[0]);
                    }
                    if (page == 1) {
                        adapter.setItems(parsed.getList());
                    } else {
                        adapter.addItems(parsed.getList());
                    }
                    // Checks the adapter, not this reply, so an empty later page keeps the earlier
                    // items and shows no hint.
                    if (adapter.getItemCount() == 0) {
                        hint.setText("当前分类没有影片，请选择其他分类或站点");
                        hint.setVisibility(View.VISIBLE);
                    }
                    Log.i("STARTV_SOURCE", "page ready items=" + parsed.getList().size()
                        + " elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt));
                });
            } catch (Throwable e) {
                // Failures from cancelled requests also land here, but by then the generation has
                // moved on, so valid() drops them silently.
                MAIN.post(() -> {
                    if (!valid(activity, current, generation, source)) { return; }
                    loading.setVisibility(View.GONE);
                    Reflect.set(activity, "loadingMore", false);
                    hint.setText(source.getName() + "暂时不可用\n" + sourceMessage(e)
                        + "\n点击重试，或从上方“全部站点”换源");
                    hint.setVisibility(View.VISIBLE);
                    // Focusable so a remote can reach the hint; the retry repeats the same page
                    // and the same reloadClasses flag.
                    hint.setFocusable(true);
                    hint.setOnClickListener(v -> load(activity, page, reloadClasses));
                    Log.e("STARTV_SOURCE", "Page failed", e);
                });
            }
        });
    }

    /**
     * A reply is stale if the activity is finishing or destroyed, a newer load started, the source
     * revision changed, or the active library now has a different API string. The library is
     * compared by getApi, not by identity, so a replacement with the same API still accepts the
     * reply.
     */
    private static boolean valid(HomeActivity activity, Load state, int generation, Library source) {
        if (activity.isFinishing() || activity.isDestroyed() || state.generation != generation
                || state.revision != SourceEngine.revision()) {
            return false;
        }
        Library current = (Library) Reflect.get(activity, "lib");
        return current != null && current.getApi().equals(source.getApi());
    }

    /**
     * Choice 0 opens the preset catalog; choice 1 opens the config-address input and choice 2 the
     * direct CMS input, since direct is choice == 2.
     */
    public static void addLibraryDialog(SettingActivity activity) {
        installLifecycle(activity.getApplication());
        new AlertDialog.Builder(activity).setTitle("添加数据源")
            .setItems(new String[]{"选择预置配置源", "输入 TVBox / 影视仓 / 多仓地址", "添加直接 CMS 接口"},
                (dialog, choice) -> {
                    if (choice == 0) { catalog(activity); } else { input(activity, choice == 2); }
                })
            .setNegativeButton("取消", null).show();
    }

    /**
     * Reads the sources.json asset fully into memory as UTF-8 and lists each entry's name. A read
     * failure, bad JSON or an entry with no name shows the error dialog instead of the list.
     */
    private static void catalog(SettingActivity activity) {
        try (InputStream stream = activity.getAssets().open("sources.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            String json = new String(output.toByteArray(), StandardCharsets.UTF_8);
            JSONArray array = new JSONArray(json);
            String[] names = new String[array.length()];
            for (int i = 0; i < names.length; i++) {
                names[i] = array.getJSONObject(i).getString("name");
            }
            new AlertDialog.Builder(activity).setTitle("选择配置源")
                .setItems(names, (dialog, index) -> {
                    // optJSONObject gives null for an entry that isn't an object, and the tap is
                    // then ignored.
                    JSONObject chosen = array.optJSONObject(index);
                    if (chosen == null) { return; }
                    // The kind field decides the action: live adds a live source and makes it
                    // active; cms adds a library with type defaulting to 1 (JSON parsing in load);
                    // any other kind is imported as a config address.
                    if ("live".equals(chosen.optString("kind"))) {
                        Store.INSTANCE.addLiveSource(new LiveSource(
                            chosen.optString("name"), chosen.optString("url")));
                        Store.INSTANCE.setActiveLive(chosen.optString("url"));
                        Reflect.call(activity, "renderLive", new Class<?>[0]);
                    } else if ("cms".equals(chosen.optString("kind"))) {
                        addCms(activity, chosen.optString("name"), chosen.optString("url"),
                            chosen.optInt("type", 1));
                    } else {
                        importConfig(activity, chosen.optString("url"));
                    }
                }).setNegativeButton("返回", null).show();
        } catch (Exception e) { showError(activity, e); }
    }

    private static void input(SettingActivity activity, boolean direct) {
        final LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(32, 12, 32, 12);
        final EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setHint(direct ? "https://站点/api.php/provide/vod/" : "粘贴配置网址，无需填写名称");
        box.addView(edit);
        // The buttons get null listeners here and are replaced in the show listener. Default
        // AlertDialog buttons always dismiss on click, so replacing them lets a failed check keep
        // the dialog open with an error.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(direct ? "直接媒体库" : "导入配置").setView(box)
            .setPositiveButton(direct ? "添加 JSON" : "导入", null)
            .setNeutralButton(direct ? "添加 XML" : "预置源", null)
            .setNegativeButton("取消", null).create();
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String url = ConfigCodec.normalizeUrl("", edit.getText().toString());
                // By precedence this reads (neither scheme prefix) OR (empty host), so an ftp
                // address or a bare path with no host is rejected.
                if (!url.startsWith("http://") && !url.startsWith("https://")
                        || TextUtils.isEmpty(Uri.parse(url).getHost())) {
                    edit.setError("请输入完整 HTTP/HTTPS 地址");
                    return;
                }
                dialog.dismiss();
                // The positive button adds a JSON library (type 1) in direct mode and starts an
                // import otherwise.
                if (direct) { addCms(activity, url, 1); } else { importConfig(activity, url); }
            });
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                if (direct) {
                    String url = ConfigCodec.normalizeUrl("", edit.getText().toString());
                    // The XML button adds type 0, which load() parses with parseXmlList. This
                    // check requires an "http" prefix and a host, which names the library.
                    if (url.startsWith("http") && !TextUtils.isEmpty(Uri.parse(url).getHost())) { addCms(activity, url, 0); }
                    else { edit.setError("请输入完整地址"); return; }
                } else { catalog(activity); }
                // Reached after an XML add or after opening the catalog; the invalid XML input
                // returns earlier and keeps the dialog open.
                dialog.dismiss();
            });
        });
        dialog.show();
    }

    /**
     * Names the library after the URL's host and adds it without the duplicate check of the
     * four-argument overload, then makes it active and refreshes the settings list.
     */
    private static void addCms(SettingActivity activity, String api, int type) {
        Store.INSTANCE.addLibrary(new Library(Uri.parse(api).getHost(), api, type));
        Store.INSTANCE.setActiveLibrary(api);
        Reflect.call(activity, "renderLib", new Class<?>[0]);
    }

    /**
     * Skips the add when any library already has the same API string but still makes that API
     * active, so choosing a preset twice just selects it again.
     */
    private static void addCms(SettingActivity activity, String name, String api, int type) {
        boolean duplicate = false;
        for (Library existing : Store.INSTANCE.libraries()) {
            if (api.equals(existing.getApi())) { duplicate = true; break; }
        }
        if (!duplicate) { Store.INSTANCE.addLibrary(new Library(name, api, type)); }
        Store.INSTANCE.setActiveLibrary(api);
        Reflect.call(activity, "renderLib", new Class<?>[0]);
    }

    /**
     * Ties the import ticket, the background task and the progress dialog together so one cancel
     * stops all three.
     */
    private static final class Import {
        final SourceEngine.ImportTicket ticket;
        final AlertDialog dialog;
        Future<?> future;
        Import(SourceEngine.ImportTicket ticket, AlertDialog dialog) {
            this.ticket = ticket;
            this.dialog = dialog;
        }
        void cancel() {
            ticket.cancel();
            if (future != null) { future.cancel(true); }
            dialog.dismiss();
        }
    }

    private static void importConfig(SettingActivity activity, String url) {
        // Removing the previous entry first makes its pending callbacks fail validImport's
        // identity check even if its task still finishes.
        Import previous = IMPORTS.remove(activity);
        if (previous != null) { previous.cancel(); }
        TextView body = new TextView(activity);
        body.setText("正在加载配置，请稍候…");
        body.setPadding(32, 24, 32, 24);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("导入配置")
            .setView(body).setNegativeButton("取消", null).create();
        Import state = new Import(SourceEngine.beginImport(), dialog);
        IMPORTS.put(activity, state);
        // Removes the map entry only if it still belongs to this import, so cancelling an old
        // dialog can't drop a newer import for the same activity.
        Runnable cancel = () -> {
            if (IMPORTS.get(activity) == state) { IMPORTS.remove(activity); }
            state.cancel();
        };
        // Back press or tapping outside the dialog goes through the same cancel path.
        dialog.setOnCancelListener(cancelled -> cancel.run());
        dialog.show();
        // Set after show() because getButton returns null before the dialog is shown. Without
        // this, the default click would only dismiss, the cancel listener wouldn't fire, and the
        // import would keep running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> cancel.run());
        state.future = IO.submit(() -> {
            try {
                JSONObject result = SourceEngine.importSource(url, state.ticket);
                MAIN.post(() -> {
                    if (!validImport(activity, state)) { return; }
                    IMPORTS.remove(activity);
                    dialog.dismiss();
                    // A urls array marks a multi-repository index. The user picks one entry and
                    // importConfig runs again with its url resolved against this url. Non-object
                    // entries show as 无效仓库, and entries without a name get 仓库 n with a 1-based n.
                    JSONArray repositories = result.optJSONArray("urls");
                    if (repositories != null) {
                        String[] values = new String[repositories.length()];
                        for (int i = 0; i < values.length; i++) {
                            JSONObject item = repositories.optJSONObject(i);
                            values[i] = item == null ? "无效仓库" : item.optString("name", "仓库 " + (i + 1));
                        }
                        new AlertDialog.Builder(activity).setTitle("选择仓库")
                            .setItems(values, (item, selected) -> {
                                JSONObject choice = repositories.optJSONObject(selected);
                                // Entries with an empty url do nothing when tapped.
                                if (choice != null && !choice.optString("url").isEmpty()) {
                                    importConfig(activity, ConfigCodec.normalizeUrl(
                                        url, choice.optString("url")));
                                }
                            }).setNegativeButton("取消", null).show();
                        return;
                    }
                    // A finished import refreshes both lists and shows a toast with the counts; a
                    // missing skipped or unsupported array counts as 0.
                    Reflect.call(activity, "renderLib", new Class<?>[0]);
                    Reflect.call(activity, "renderLive", new Class<?>[0]);
                    JSONArray skipped = result.optJSONArray("skipped");
                    JSONArray unsupported = result.optJSONArray("unsupported");
                    Toast.makeText(activity, ImportResultSummary.text(
                        result.optInt("siteTotal"),
                        result.optInt("imported"),
                        result.optInt("liveImported"),
                        skipped == null ? 0 : skipped.length(),
                        unsupported == null ? 0 : unsupported.length()), Toast.LENGTH_LONG).show();
                });
            } catch (Throwable e) {
                MAIN.post(() -> {
                    if (!validImport(activity, state)) { return; }
                    IMPORTS.remove(activity);
                    dialog.dismiss();
                    showError(activity, e);
                });
            }
        });
    }

    /**
     * Also requires the ticket to be current, so a result SourceEngine no longer considers current
     * is never applied.
     */
    private static boolean validImport(Activity activity, Import state) {
        return !activity.isFinishing() && !activity.isDestroyed()
            && IMPORTS.get(activity) == state && state.ticket.isCurrent();
    }

    /**
     * Request state for one home activity; its fields are only read or written on the main thread,
     * while the pool task uses copies captured in load().
     */
    static final class Load {
        Future<?> future;
        SourceEngine.RequestScope scope;
        int generation;
        long revision;
        private Load() {}
        /**
         * Leaves generation alone: load increments it after cancelling and onActivityDestroyed
         * before cancelling, so replies already posted are dropped in both cases.
         */
        void cancel() {
            if (scope != null) { scope.cancel(); }
            if (future != null) { future.cancel(true); }
            // Drops cancelled futures from the pool's queue so they don't hold a slot in line.
            IO.purge();
        }
    }

    private static void installLifecycle(Application application) {
        if (lifecycleInstalled) { return; }
        lifecycleInstalled = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {
                if (!(activity instanceof HomeActivity)) { return; }
                HomeActivity host = (HomeActivity) activity;
                Load state = LOADS.get(host);
                // Reloads only a home screen that has loaded before and whose captured revision
                // differs from the current one, for example after sources changed while another
                // screen was open.
                if (state == null || state.revision == SourceEngine.revision()) { return; }
                // Rebuilds the library row first so reloadHome reads and shows the current library
                // set.
                Reflect.call(host, "buildLibRow", new Class<?>[]{LinearLayout.class},
                    Reflect.get(host, "libRow"));
                reloadHome(host);
            }
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            // Destroy cancels any import for the activity; for home it also bumps the generation
            // so a reply already in the main queue fails valid().
            public void onActivityDestroyed(Activity activity) {
                Import state = IMPORTS.remove(activity);
                if (state != null) { state.cancel(); }
                if (activity instanceof HomeActivity) {
                    Load home = LOADS.remove((HomeActivity) activity);
                    if (home != null) {
                        home.generation++;
                        home.cancel();
                    }
                }
            }
        });
    }

    /**
     * After the base render, installs episode ordering and adaptive layout. It then rebinds the
     * hero image only when root's first child is a LinearLayout whose own first child is an
     * ImageView, using a 240 dp fallback width and a limit of 1280.
     */
    public static void renderDetail(DetailActivity activity, LinearLayout root, VodDetail detail) {
        // Run the original detail layout first, then apply the repairs on top of it.
        Reflect.call(activity, "render$repairOriginal",
            new Class<?>[]{LinearLayout.class, VodDetail.class}, root, detail);
        EpisodeOrderUi.install(activity, root, detail);
        AdaptiveUi.adapt(activity);
        if (!detail.getPic().isEmpty() && root.getChildCount() != 0
                && root.getChildAt(0) instanceof LinearLayout) {
            LinearLayout hero = (LinearLayout) root.getChildAt(0);
            if (hero.getChildCount() != 0 && hero.getChildAt(0) instanceof ImageView) {
                bindImage((ImageView) hero.getChildAt(0), detail.getPic(), detail.getLibKey(), 240, 1280);
            }
        }
    }

    /**
     * The badge adds " · year" only when a year is present. The click handler reads the adapter's
     * onClick through Reflect at click time. Focus scales the card by 4% and tints its background,
     * and both are undone on blur.
     */
    public static void bindPoster(PosterAdapter adapter, PosterAdapter.VH holder, int index) {
        AdaptiveUi.resizePoster(adapter, holder);
        VodItem item = adapter.getItems().get(index);
        holder.getTitle().setText(item.getTitle());
        holder.getBadge().setText(item.getRemarks() + (item.getYear().isEmpty()
            ? "" : " · " + item.getYear()));
        bindImage(holder.getImg(), item.getPic(), item.getLibKey(), 160, 960);
        holder.getRoot().setOnClickListener(view ->
            ((Function1<VodItem, ?>) Reflect.get(adapter, "onClick")).invoke(item));
        holder.getRoot().setOnFocusChangeListener((view, focused) -> {
            view.setScaleX(focused ? 1.04f : 1f);
            view.setScaleY(focused ? 1.04f : 1f);
            view.setBackgroundColor(focused ? Color.rgb(92, 76, 36) : Color.TRANSPARENT);
        });
    }

    /**
     * Calls UiKt's chip$repairOriginal through reflection, then restyles the result with
     * ProfessionalUi; any reflective failure is rethrown as IllegalStateException so a broken chip
     * can't pass silently.
     */
    public static TextView chip(Context context, String text, boolean primary,
                                Function0<Unit> onClick) {
        try {
            Method method = UiKt.class.getDeclaredMethod("chip$repairOriginal",
                Context.class, String.class, boolean.class, Function0.class);
            method.setAccessible(true);
            TextView chip = (TextView) method.invoke(null, context, text, primary, onClick);
            ProfessionalUi.chip(chip, text, primary);
            return chip;
        } catch (Exception e) {
            throw new IllegalStateException("无法创建分类按钮", e);
        }
    }

    /**
     * The case-insensitive map lets a library header such as user-agent replace the okhttp default
     * instead of adding a second entry. Setting User-Agent to null first clears Glide's own
     * default, so only the map's value is sent.
     */
    private static LazyHeaders imageRequestHeaders(String libKey) {
        Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        values.put("User-Agent", "okhttp/4.1.0");
        values.putAll(SourceEngine.imageHeaders(libKey));
        LazyHeaders.Builder headers = new LazyHeaders.Builder().setHeader("User-Agent", (String) null);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            headers.setHeader(entry.getKey(), entry.getValue());
        }
        return headers.build();
    }

    /**
     * Keeps the last model, signature and sizing for one view. state.update reports whether the
     * model, signature or width changed, so layout passes with no change don't start new requests.
     */
    private static final class ImageBinding implements View.OnLayoutChangeListener {
        GlideUrl model;
        String signature;
        final MediaExperiencePolicy.ImageRequestState state = new MediaExperiencePolicy.ImageRequestState();
        int fallbackDp;
        int limit;
        void load(ImageView image, int layoutWidth, boolean force) {
            if (model == null) { return; }
            // The fallback is converted from dp to px with the screen density, for example 160 dp
            // at density 2.0 gives 320 px, and imageWidth combines it with the layout width and
            // the limit.
            int width = MediaExperiencePolicy.imageWidth(
                0, layoutWidth, Math.round(fallbackDp * image.getResources().getDisplayMetrics().density), limit);
            if (!state.update(model, signature, width) && !force) { return; }
            Drawable placeholder = UiIcons.placeholder(image.getResources().getDisplayMetrics().density);
            // Height is 1.5 times the width for a 2:3 poster, e.g. 320 × 480. The signature puts
            // the library and headers into the cache key, so the same URL loaded with different
            // headers gets its own cache entry.
            Glide.with(image).load(model).signature(new ObjectKey(signature))
                .timeout(8_000)
                .override(width, width * 3 / 2).centerCrop()
                .placeholder(placeholder).error(placeholder).into(image);
        }
        @Override public void onLayoutChange(View view, int left, int top, int right,
                                             int bottom, int oldLeft, int oldTop,
                                             int oldRight, int oldBottom) {
            // Only a positive width starts a load; zero-width layouts are ignored.
            if (right > left) { load((ImageView) view, right - left, false); }
        }
    }

    private static void bindImage(ImageView image, String url, String libKey,
                                  int fallbackDp, int limit) {
        ImageBinding binding = IMAGES.get(image);
        if (binding == null) {
            binding = new ImageBinding();
            IMAGES.put(image, binding);
            image.addOnLayoutChangeListener(binding);
        }
        // An empty URL clears the binding and any pending Glide request, then shows the
        // placeholder, so a recycled view doesn't keep the previous poster.
        if (url.isEmpty()) {
            binding.model = null;
            binding.signature = null;
            binding.state.clear();
            Glide.with(image).clear(image);
            image.setImageDrawable(UiIcons.placeholder(image.getResources()
                .getDisplayMetrics().density));
            return;
        }
        LazyHeaders headers = imageRequestHeaders(libKey);
        binding.model = new GlideUrl(url, headers);
        binding.signature = MediaExperiencePolicy.imageSignature(
            libKey, headers.getHeaders());
        binding.fallbackDp = fallbackDp;
        binding.limit = limit;
        // Prefers an explicit layout width and falls back to the measured width, which is 0 before
        // the first layout; force skips the no-change check.
        int width = image.getLayoutParams() == null ? 0 : image.getLayoutParams().width;
        binding.load(image, width > 0 ? width : image.getWidth(), true);
    }

    /**
     * Walks the cause chain and returns the text for the first network failure type found. Any
     * other error falls back to the deepest cause's message.
     */
    private static String sourceMessage(Throwable error) {
        for (Throwable cursor = error; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof UnknownHostException) { return "站点域名无法解析，地址可能已失效"; }
            if (cursor instanceof SocketTimeoutException) { return "站点连接超时，请重试或选择响应更快的站点"; }
            if (cursor instanceof SocketException) { return "站点断开了连接，请稍后重试或换站点"; }
            if (cursor instanceof SSLException) { return "无法与站点建立安全连接，请换站点"; }
            // Stops on a cause that points to itself instead of looping.
            if (cursor.getCause() == cursor) { break; }
        }
        return message(error);
    }

    /**
     * Uses the innermost cause's message, or its class's simple name when it has none, cut to 240
     * characters to keep the hint and dialog short.
     */
    private static String message(Throwable error) {
        while (error.getCause() != null && error.getCause() != error) { error = error.getCause(); }
        String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        return message.length() > 240 ? message.substring(0, 240) : message;
    }

    private static void showError(Activity activity, Throwable error) {
        new AlertDialog.Builder(activity).setTitle("加载失败").setMessage(message(error))
            .setPositiveButton("知道了", null).show();
    }
}
