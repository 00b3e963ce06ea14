/*
 * Manages imported site and live configurations and uses them to fetch catalogue pages and resolve
 * playable stream URLs. An import downloads a configuration and unwraps it, then builds site
 * descriptors and live descriptors under hashed keys. Under IMPORT_LOCK it commits them to
 * SharedPreferences and the in-memory SOURCES map, bumps sourceRevision and clears the page cache.
 * A fetch maps a registry key, or a direct URL, to either a spider class loaded from a plugin JAR
 * (type 3) or a rewritten CMS HTTP request (types 0, 1 and 4), then normalizes pictures and line
 * order. resolve turns a play id into a PlaybackRequest through the spider or API, the configured
 * parsers and WebSniffer. initialize must run first; RequestScope and ImportTicket stop work when
 * time runs out, the configuration changes or a newer import starts.
 */
package com.xiaofeng.startv.repair;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.xiaofeng.startv.core.CmsClient;
import com.xiaofeng.startv.core.CmsPage;
import com.xiaofeng.startv.core.Library;
import com.xiaofeng.startv.core.LiveSource;
import com.xiaofeng.startv.core.Store;
import com.xiaofeng.startv.core.VodItem;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state shared by every thread, so each map or counter below is either
 * concurrent, synchronized or guarded by IMPORT_LOCK.
 */
public final class SourceEngine {
    /**
     * Assigned once in initialize; every network path reads it, so no request can run before
     * initialize has completed.
     */
    public static volatile OkHttpClient HTTP;
    /**
     * Prefix of every registry key that collectSites builds; fetchInternal and searchSkipReason
     * recognize imported sites by this prefix.
     */
    private static final String TOKEN = "https://source.startv.invalid/";
    /**
     * Registry key to site descriptor. Long-running work compares the descriptor it started with
     * against the current entry by identity (!=), so any replacement by a reimport is detected
     * even if the contents are equal.
     */
    private static final Map<String, JSONObject> SOURCES = new ConcurrentHashMap<>();
    /**
     * One spider instance per registry key; an entry is reused only while its source field is the
     * very object currently stored in SOURCES.
     */
    private static final Map<String, Provider> PROVIDERS = new ConcurrentHashMap<>();
    /**
     * Class loader per full JAR address, including any ;md5; suffix, so sites sharing one JAR
     * share one loader. It is only read and written inside the synchronized createProvider, and a
     * reimport does not clear it.
     */
    private static final Map<String, ClassLoader> LOADERS = new HashMap<>();
    /**
     * Guards importGeneration, ticket cancel flags, the registry commit, the revision bump and the
     * revision check before a page is cached.
     */
    private static final Object IMPORT_LOCK = new Object();
    /**
     * At most four fetches run at once; the fair semaphore hands permits to waiting threads in
     * arrival order.
     */
    private static final Semaphore FETCH_PERMITS = new Semaphore(4, true);
    /**
     * Scope bound by withRequestScope; checkInterrupted, fetch and getResource consult it to
     * shorten timeouts and cancel calls.
     */
    private static final ThreadLocal<RequestScope> REQUEST_SCOPE = new ThreadLocal<>();
    /**
     * Access-ordered map, so removeEldestEntry drops the least recently used page once a
     * seventeenth entry is added; the synchronized wrapper makes each single call atomic.
     */
    private static final Map<String, CacheEntry> CACHE = Collections.synchronizedMap(
            new LinkedHashMap<String, CacheEntry>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> eldest) {
                    return size() > 16;
                }
            });
    /**
     * Application context set by initialize; createProvider uses it for the plugin cache directory
     * and for plugin init calls.
     */
    private static Context context;
    /**
     * The "store" preferences file, which holds the registries, library list, live list and active
     * selections.
     */
    private static SharedPreferences preferences;
    /** Increment while {@link #IMPORT_LOCK} is held whenever visible configuration changes. */
    private static volatile long sourceRevision;
    /**
     * Incremented by each beginImport; only the ticket carrying the latest value stays current, so
     * starting an import invalidates every earlier one still running.
     */
    private static long importGeneration;

    /**
     * Creates the ticket that importSource checks between steps; the increment happens under the
     * lock so two imports never get the same generation.
     */
    public static ImportTicket beginImport() {
        synchronized (IMPORT_LOCK) {
            return new ImportTicket(++importGeneration);
        }
    }

    /**
     * The scope records sourceRevision when it is constructed, so a later import makes every
     * existing scope fail its next check.
     */
    public static RequestScope beginRequestScope(long timeoutMilliseconds) {
        return new RequestScope(timeoutMilliseconds);
    }

    /**
     * Returns Long.MAX_VALUE when no scope is bound; otherwise remainingMillis runs check first
     * and can throw for a cancelled or expired scope.
     */
    public static long scopeRemainingMillis() throws InterruptedIOException {
        RequestScope requestScope = REQUEST_SCOPE.get();
        return requestScope == null ? Long.MAX_VALUE : requestScope.remainingMillis();
    }

    /** Runs the callable with the scope bound to the current thread, restoring the previous scope afterwards. */
    public static <T> T withRequestScope(RequestScope scope, Callable<T> callable) throws Exception {
        // A null scope is rejected rather than treated as unbounded, which keeps search and other
        // scoped callers from silently losing their deadline.
        if (scope == null) throw new IllegalArgumentException("缺少请求范围");
        RequestScope previous = REQUEST_SCOPE.get();
        REQUEST_SCOPE.set(scope);
        try {
            // Checking before the call fails fast on a scope that is already dead; checking after
            // it drops a result produced after expiry, cancellation or a configuration change.
            scope.check();
            T result = callable.call();
            scope.check();
            return result;
        } finally {
            // Removing the value instead of storing null leaves no stale entry on pooled threads,
            // and restoring the previous scope makes nested calls unwind correctly.
            if (previous == null) REQUEST_SCOPE.remove();
            else REQUEST_SCOPE.set(previous);
        }
    }

    /**
     * Returns an empty string when the library can be searched, otherwise a user-facing reason
     * that search throws as an IOException.
     */
    public static String searchSkipReason(Library library) {
        return searchSkipReason(SOURCES.get(library.getApi()), library.getType(), library.getApi());
    }

    private static String searchSkipReason(JSONObject source, int type, String api) {
        if (source == null) {
            if (api.startsWith(TOKEN)) return "配置已失效";
            if (type != 0 && type != 1) return "不支持的站点类型";
            return api.startsWith("http://") || api.startsWith("https://") ? "" : "不支持的接口地址";
        }
        // Both checks are needed because optBoolean only recognizes true or "true", while a
        // configuration may write hide as the number 1.
        if (source.optBoolean("hide", false) || source.optInt("hide", 0) == 1) return "隐藏站点";
        // Searching is on by default; optString turns a numeric 0 into "0" and a boolean false
        // into "false", so both spellings disable it.
        String searchable = source.optString("searchable", "1");
        if ("0".equals(searchable) || "false".equalsIgnoreCase(searchable)) return "站点禁用搜索";
        return sourceUnsupportedReason(source);
    }

    private static String searchUrl(String api, String keyword) throws Exception {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("ac", "list");
        query.put("wd", keyword);
        query.put("pg", "1");
        return withParameters(api, query,
                new HashSet<String>(Arrays.asList("ids", "t", "extend", "play", "flag")));
    }

    /**
     * A skip reason fails the search before any network work. The fetch then runs inside the
     * scope, so the permit wait, HTTP timeouts and the spider call all share its deadline.
     */
    public static List<VodItem> search(Library library, String keyword, RequestScope scope) throws Exception {
        if (scope == null) throw new IllegalArgumentException("缺少搜索请求范围");
        String reason = searchSkipReason(library);
        if (!reason.isEmpty()) throw new IOException(reason);
        return withRequestScope(scope, () -> {
            String body = fetch(searchUrl(library.getApi(), keyword));
            scope.check();
            // For JSON sources a body with no list array is treated as an error, not as an empty
            // result, so a broken API is not shown as "no matches".
            if (library.getType() != 0 && json(body).optJSONArray("list") == null) {
                throw new IOException("搜索接口未返回影片列表");
            }
            // The parser is chosen through Reflect.call: parseXmlList for type 0, otherwise
            // parseJsonList; the returned CmsPage supplies the item list.
            return ((CmsPage) Reflect.call(new CmsClient(), library.getType() == 0 ? "parseXmlList" : "parseJsonList",
                    new Class[]{Library.class, String.class}, library, body)).getList();
        });
    }

    /**
     * Sets up the context, the HTTP client (10 s connect, 25 s read, 40 s total, redirects
     * followed), the shared preferences and the in-memory registry, then starts LocalProxy.
     */
    public static void initialize(Store store, Context applicationContext) {
        context = applicationContext.getApplicationContext();
        if (context instanceof Application) {
            // AdaptiveUi receives the Application only when the application context actually is
            // one.
            AdaptiveUi.initialize((Application) context);
        }
        try {
            NetworkCompat.initialize(context);
            HTTP = NetworkCompat.clientBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(25, TimeUnit.SECONDS)
                    .callTimeout(40, TimeUnit.SECONDS)
                    .followRedirects(true).build();
        } catch (Exception e) {
            // Without a network client nothing else can work, so the failure is rethrown as an
            // unchecked error instead of being logged.
            throw new IllegalStateException("网络安全配置初始化失败", e);
        }
        preferences = context.getSharedPreferences("store", Context.MODE_PRIVATE);
        // Store shares this same preferences object through its static "sp" field, which is set by
        // reflection.
        Reflect.setStatic(Store.class, "sp", preferences);
        try {
            // The registry is read from source_registry, falling back to the "registry" key of a
            // separate "source_engine" preferences file and finally to an empty object.
            String text = preferences.getString("source_registry", null);
            if (text == null) {
                text = context.getSharedPreferences("source_engine", Context.MODE_PRIVATE)
                        .getString("registry", "{}");
            }
            JSONObject registry = new JSONObject(text);
            for (Iterator<String> it = registry.keys(); it.hasNext(); ) {
                String key = it.next();
                SOURCES.put(key, registry.getJSONObject(key));
            }
        } catch (Exception e) {
            // A corrupt registry is only logged; entries copied before the failure stay in SOURCES
            // and the rest of startup still runs.
            Log.e(TAG, "Registry read failed", e);
        }
        LocalProxy.start();
    }

    private static final String TAG = "STARTV_SOURCE";

    public static Context context() {
        return context;
    }

    /**
     * Callers can compare successive values to notice that an import has replaced the visible
     * configuration.
     */
    public static long revision() {
        return sourceRevision;
    }

    /**
     * The live registry JSON is parsed on every call; an unknown key returns null.
     */
    static JSONObject liveDescriptor(String key) throws Exception {
        JSONObject live = new JSONObject(preferences.getString("live_registry", "{}"));
        return live.optJSONObject(key);
    }

    /**
     * Reads the "$url" field of the continuation object through Reflect.get and fetches it
     * directly; the second argument is not used.
     */
    public static Object fetchCoroutine(Object continuation, Object ignored) throws Exception {
        return fetch((String) Reflect.get(continuation, "$url"));
    }

    /**
     * With no library-type hint, a direct URL is treated as XML only when isXmlLibrary finds a
     * saved XML library whose API it starts with.
     */
    public static String fetch(String url) throws Exception {
        return fetch(url, null);
    }

    /** Limits concurrent fetches with a global permit; a scoped request waits only until its deadline. */
    private static String fetch(String url, Integer libraryType) throws Exception {
        RequestScope requestScope = REQUEST_SCOPE.get();
        // Without a scope the wait is unbounded but interruptible, since acquire throws
        // InterruptedException.
        if (requestScope == null) FETCH_PERMITS.acquire();
        else if (!FETCH_PERMITS.tryAcquire(requestScope.remainingMillis(), TimeUnit.MILLISECONDS)) {
            // An interrupt or cancellation is reported as cancellation first; only a plain
            // deadline miss becomes the wait-timeout exception.
            checkInterrupted();
            throw new SocketTimeoutException("请求等待超时");
        }
        // The try starts after the permit is held, so a failed or timed-out acquire never releases
        // a permit it did not take.
        try {
            checkInterrupted();
            return fetchInternal(url, libraryType);
        } finally {
            FETCH_PERMITS.release();
        }
    }

    /**
     * Produces a normalized response body for a registry key or direct URL: spider output for type
     * 3, otherwise an HTTP CMS response. JSON results get absolute picture URLs and, for JSON CMS
     * sources, direct lines first.
     */
    private static String fetchInternal(String url, Integer libraryType) throws Exception {
        Uri uri = Uri.parse(url);
        // Only registry tokens look up an imported source; other URLs are fetched directly.
        String key = "";
        if (url.startsWith(TOKEN)) {
            // The key is the URL before its query, e.g. TOKEN plus a hash followed by
            // "?ac=list&pg=2" gives TOKEN plus the hash; direct URLs keep the empty key.
            key = url.split("\\?", 2)[0];
        }
        JSONObject source = SOURCES.get(key);
        if (source != null) {
            String skipReason = sourceUnsupportedReason(source);
            if (!skipReason.isEmpty()) throw new IOException(skipReason);
        }
        String body;
        // Plugin sites map the CMS-style query onto spider methods, checked in the order ids, wd,
        // t and then the home page.
        if (source != null && source.optInt("type") == 3) {
            Provider provider = provider(key, source);
            // Calls into one spider instance are serialized, since several threads can share a
            // Provider.
            synchronized (provider) {
                checkInterrupted();
                String ids = uri.getQueryParameter("ids");
                String keyword = uri.getQueryParameter("wd");
                String category = uri.getQueryParameter("t");
                if (ids != null) {
                    // ids is a comma-separated list, passed to detailContent as a List of strings.
                    body = text(invoke(provider.spider, "detailContent", Arrays.asList(ids.split(","))));
                } else if (keyword != null) {
                    body = text(invoke(provider.spider, "searchContent", keyword, false));
                } else if (category != null && !category.isEmpty()) {
                    // Category pages pass the page number (default "1"), a true flag and an empty
                    // filter map.
                    body = text(invoke(provider.spider, "categoryContent", category,
                            value(uri.getQueryParameter("pg"), "1"), true, new HashMap<String, String>()));
                } else {
                    JSONObject home = json(text(invoke(provider.spider, "homeContent", true)));
                    JSONArray list = home.optJSONArray("list");
                    // When homeContent has no items, the list from homeVideoContent is merged into
                    // the home object so the home page still shows videos.
                    if (list == null || list.length() == 0) {
                        checkInterrupted();
                        JSONObject videos = json(text(invoke(provider.spider, "homeVideoContent")));
                        if (videos.has("list")) home.put("list", videos.getJSONArray("list"));
                    }
                    body = home.toString();
                }
            }
        } else {
            // Without a descriptor the URL itself is the API; with one, the descriptor's api is
            // used and the registry-key query is replayed onto it.
            String api = source == null ? url : source.getString("api");
            // XML is chosen by descriptor type 0; a direct URL uses the caller's type hint when
            // given, or else the saved-library prefix match.
            boolean xml = source == null ? libraryType != null ? libraryType == 0 : isXmlLibrary(url)
                    : source.optInt("type") == 0;
            Map<String, String> query = new LinkedHashMap<>();
            // Direct URLs forward only the standard CMS query keys.
            String[] xmlKeys = {"ac", "pg", "t", "ids", "wd"};
            // Descriptor-backed requests forward every query parameter; direct URLs forward only
            // the five standard CMS keys.
            for (String name : uri.getQueryParameterNames()) {
                if (source != null || Arrays.asList(xmlKeys).contains(name)) query.put(name, uri.getQueryParameter(name));
            }
            // The type passed is 0 for XML, 1 for a direct JSON URL, and otherwise the descriptor
            // type (1 or 4), which selects requestUrl's rewriting rules.
            String requestUrl = requestUrl(api, query, xml ? 0 : source == null ? 1 : source.optInt("type"));
            Map<String, String> headers = source == null ? Collections.<String, String>emptyMap()
                    : ConfigCodec.headers(source);
            // Types 0 and 1 and direct URLs go through getCmsText with a deadline; type 4 uses
            // getText with its default 15 second timeout.
            boolean cms = source == null || source.optInt("type") == 0 || source.optInt("type") == 1;
            // CMS requests, including the category fallback below, share one 15 second deadline.
            long channelBudget = TimeUnit.SECONDS.toNanos(15);
            long channelStart = System.nanoTime();
            body = cms ? getCmsText(requestUrl, headers, channelStart + channelBudget) : getText(requestUrl, headers);
            // When the home page of a JSON CMS lacks categories, take them from the ac=list response.
            if (!xml && uri.getQueryParameter("ids") == null && uri.getQueryParameter("wd") == null
                    && uri.getQueryParameter("t") == null) {
                JSONObject root = json(body);
                JSONArray classes = root.optJSONArray("class");
                // Only JSON CMS home pages qualify: type 1 descriptors or direct URLs; type 4 home
                // pages are left as returned.
                if ((classes == null || classes.length() == 0) && (source == null || source.optInt("type") == 1)) {
                    try {
                        // The follow-up request is the same URL with ac=list, sent under the same
                        // deadline, so it cannot push the call past the 15 second budget.
                        JSONObject roots = json(getCmsText(withParameters(requestUrl, Collections.singletonMap("ac", "list"),
                                Collections.<String>emptySet()), headers, channelStart + channelBudget));
                        if (roots.has("class")) root.put("class", roots.get("class"));
                        body = root.toString();
                    } catch (Exception ignored) {
                        // Root classes are an enhancement only. The requested page is authoritative.
                    }
                }
            }
        }
        // A body that starts with "<" is XML or HTML. HTML is rejected as a dead or verification
        // page, and XML is returned without any picture or line processing.
        if (body.trim().startsWith("<")) {
            if (body.toLowerCase(Locale.ROOT).contains("<html"))
                throw new IOException("接口返回网页，可能已失效或要求验证");
            // A descriptor replaced while the request ran makes the result stale, so it is
            // discarded as a cancellation.
            if (source != null && SOURCES.get(key) != source)
                throw new InterruptedIOException("站点配置已更新");
            return body;
        }
        JSONObject root = json(body);
        // Some APIs wrap their payload in "data"; it is unwrapped only when the top level has no
        // list.
        if (!root.has("list") && root.optJSONObject("data") != null) root = root.getJSONObject("data");
        JSONArray list = root.optJSONArray("list");
        // Pictures are resolved against the direct URL or the descriptor's api; for plugin ids
        // such as "csp_..." that are not http URLs, the configuration address is used instead.
        String target = source == null ? url : source.optString("api", source.optString("config"));
        if (!target.startsWith("http") && source != null) target = source.optString("config");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    String raw = item.optString("vod_pic", item.optString("pic"));
                    if (!raw.isEmpty()) {
                        // The picture URL comes from vod_pic, falling back to pic, and is written
                        // back to vod_pic as an absolute URL.
                        item.put("vod_pic", ConfigCodec.normalizeUrl(target, raw));
                    }
                    // 把直链线路排在分享页线路之前；只重排、不删减或改写线路。
                    if (source == null || source.optInt("type") == 1) preferDirectLines(item);
                }
            }
        }
        // The same identity check as for XML bodies, so a JSON result from a replaced site is
        // never returned.
        if (source != null && SOURCES.get(key) != source) {
            throw new InterruptedIOException("站点配置已更新");
        }
        return root.toString();
    }

    /**
     * 按首个地址把线路排序：直链在前，网页/分享页线路在后。{@code vod_play_from} 与
     * {@code vod_play_url} 是并列列表，整体重排后一起写回；只重排、绝不删除或改写任何线路。
     */
    private static void preferDirectLines(JSONObject item) throws Exception {
        // The limit of -1 keeps trailing empty segments, so line names and line URLs stay aligned
        // index by index.
        String[] from = item.optString("vod_play_from").split("\\$\\$\\$", -1);
        String[] urls = item.optString("vod_play_url").split("\\$\\$\\$", -1);
        // Fewer than two lines, or counts that differ, leave the item untouched, because
        // reordering misaligned lists would pair names with the wrong URLs.
        if (from.length < 2 || from.length != urls.length) return;
        int[] rank = new int[from.length];
        for (int i = 0; i < from.length; i++) {
            String first = urls[i].split("#", 2)[0];
            int dollar = first.indexOf('$');
            if (dollar >= 0) first = first.substring(dollar + 1);
            // Query strings and "|" header suffixes are cut off before the extension test.
            String lower = first.toLowerCase(Locale.ROOT).split("[?|]", 2)[0];
            boolean direct = lower.matches("https?://.*\\.(m3u8|mp4|mkv|mpd|flv|ts|m4v|mov|mp3|m4a|aac)$");
            boolean page = lower.matches(".*\\.(html|htm)$") || lower.contains("/share/");
            // Rank 0 is a direct media URL or a line named like m3u8, 1 is unknown, 2 is an
            // html/htm or /share/ page. For example, urls ranked 2, 0, 1 for lines A, B, C are
            // rewritten in the order B, C, A.
            rank[i] = direct ? 0 : page ? 2
                    : from[i].toLowerCase(Locale.ROOT).contains("m3u8") ? 0 : 1;
        }
        StringBuilder newFrom = new StringBuilder();
        StringBuilder newUrl = new StringBuilder();
        int written = 0;
        // Scanning by priority, then by index, keeps the original order within each rank.
        for (int priority = 0; priority < 3; priority++) {
            for (int i = 0; i < from.length; i++) {
                if (rank[i] != priority) continue;
                // The separator goes before every line except the first, matching the input
                // format.
                if (written++ > 0) {
                    newFrom.append("$$$");
                    newUrl.append("$$$");
                }
                newFrom.append(from[i]);
                newUrl.append(urls[i]);
            }
        }
        item.put("vod_play_from", newFrom.toString()).put("vod_play_url", newUrl.toString());
    }

    /** Loads a category page through a short-lived cache tied to the source revision. */
    public static String page(Library library, String type, int page) throws Exception {
        long revision = sourceRevision;
        // Category and page are part of the cache key, so changing tabs cannot reuse another
        // collection's response.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("ac", "list");
        query.put("pg", String.valueOf(page));
        if (type != null && !type.isEmpty()) query.put("t", type);
        String key = withParameters(library.getApi(), query,
                new HashSet<String>(Arrays.asList("ac", "pg", "t", "ids", "wd")));
        CacheEntry entry = CACHE.get(key);
        // A hit must carry the current revision and be under 90 seconds old, measured on the
        // monotonic elapsed-realtime clock.
        if (entry != null && entry.revision == revision
                && SystemClock.elapsedRealtime() - entry.created < 90_000L) return entry.body;
        // The library type is passed as the XML hint for direct URLs that are not in the registry.
        String result = fetch(key, library.getType());
        synchronized (IMPORT_LOCK) {
            // Checking under IMPORT_LOCK means an import cannot commit between this check and the
            // cache write, so no stale page is stored under the new revision.
            if (revision != sourceRevision)
                throw new InterruptedIOException("配置已更新，请重新加载");
            // Large remote pages are intentionally not retained in process memory.
            if (result.length() < 512 * 1024) CACHE.put(key, new CacheEntry(result, revision));
            return result;
        }
    }

    /**
     * Applies per-type query rules to a CMS URL before it is requested.
     */
    private static String requestUrl(String api, Map<String, String> params, int type) throws Exception {
        if (type == 0 || type == 1) {
            URI uri = new URI(api);
            // For types 0 and 1, one exact HTTPS host and path with the default port and no user
            // info is moved to another host, keeping the query and fragment as they are.
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && "tyyszy.com".equalsIgnoreCase(uri.getHost()) && uri.getPort() == -1
                    && uri.getRawUserInfo() == null && "/api.php/provide/vod/".equals(uri.getRawPath())) {
                api = "https://tyyszyapi.com/api.php/provide/vod/"
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                        + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
            }
        }
        // Works on a copy so the caller's map is not changed.
        Map<String, String> normalized = new LinkedHashMap<>(params);
        Set<String> remove = new HashSet<>();
        // Type 4: a detail or category request becomes ac=detail, and categories also get a fixed
        // extend value. Otherwise ac is removed, and pg is removed too unless searching, e.g.
        // {ac:list, pg:1} becomes no query at all.
        if (type == 4) {
            if (normalized.containsKey("ids") || normalized.containsKey("t")) {
                normalized.put("ac", "detail");
                if (normalized.containsKey("t")) normalized.put("extend", "e30=");
            } else {
                normalized.remove("ac");
                remove.add("ac");
                if (!normalized.containsKey("wd")) {
                    normalized.remove("pg");
                    remove.add("pg");
                }
            }
        } else if ("list".equals(normalized.get("ac")) || "detail".equals(normalized.get("ac"))) {
            normalized.put("ac", type == 0 ? "videolist" : "detail");
        }
        return withParameters(api, normalized, remove);
    }

    private static String withParameters(String api, Map<String, String> updates,
                                         Set<String> removals) throws Exception {
        URI uri = new URI(api);
        List<String> query = new ArrayList<>();
        if (uri.getRawQuery() != null) {
            for (String part : uri.getRawQuery().split("&", -1)) {
                String name = URLDecoder.decode(part.split("=", 2)[0], "UTF-8");
                if (!updates.containsKey(name) && !removals.contains(name)) query.add(part);
            }
        }
        for (Map.Entry<String, String> entry : updates.entrySet()) {
            query.add(encode(entry.getKey()) + "=" + encode(entry.getValue()));
        }
        // The base is the raw text before the first "?" or "#", so the scheme, host and path are
        // kept exactly as given.
        String authority = api.split("[?#]", 2)[0];
        StringBuilder builder = new StringBuilder(authority);
        for (int i = 0; i < query.size(); i++) builder.append(i == 0 ? '?' : '&').append(query.get(i));
        if (uri.getRawFragment() != null) builder.append('#').append(uri.getRawFragment());
        return builder.toString();
    }

    private static String encode(String value) throws Exception {
        // URLEncoder writes spaces as "+", which is replaced by "%20"; a literal "+" is already
        // "%2B", so only spaces change. A null value is encoded as an empty string.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8").replace("+", "%20");
    }

    /**
     * Prefix matching means a direct URL with extra query parameters still counts as belonging to
     * the saved XML library.
     */
    private static boolean isXmlLibrary(String api) {
        for (Library library : Store.INSTANCE.libraries()) {
            if (library.getType() == 0 && api.startsWith(library.getApi())) return true;
        }
        return false;
    }

    /**
     * Each call starts a new ticket, which makes any import still running stale.
     */
    public static JSONObject importSource(String input) throws Exception {
        return importSource(input, beginImport());
    }

    /**
     * Downloads, unwraps and validates a configuration, builds site and live descriptors, then
     * commits everything in one synchronized step. The ticket is checked between phases, so a
     * newer import or a cancellation stops the work before anything is written.
     */
    public static JSONObject importSource(String input, ImportTicket ticket) throws Exception {
        if (ticket == null) throw new IllegalArgumentException("缺少配置导入状态");
        ticket.check();
        String location = ConfigCodec.normalizeUrl("", input);
        // The configuration is capped at 4 MiB, and resource.url is the final address after
        // redirects, used as the base for relative addresses.
        Resource resource = getResource(location, Collections.<String, String>emptyMap(), 4 * 1024 * 1024);
        String baseUrl = resource.url;
        JSONObject root = configRoot(ConfigCodec.decode(resource.bytes));
        ticket.check();
        // A multi-repository list (urls without sites or lives) is only resolved and returned;
        // nothing is saved for it.
        if (root.optJSONArray("urls") != null && root.optJSONArray("sites") == null
                && !root.has("lives")) {
            JSONArray sources = new JSONArray();
            JSONArray references = root.getJSONArray("urls");
            for (int i = 0; i < references.length(); i++) {
                Object value = references.opt(i);
                // Object references are copied; a bare string becomes both the name and the url.
                JSONObject reference = value instanceof JSONObject
                        ? new JSONObject(value.toString())
                        : new JSONObject().put("name", String.valueOf(value))
                                .put("url", String.valueOf(value));
                String url = ConfigCodec.normalizeUrl(baseUrl, reference.optString("url"));
                // Only references that resolve to http or https are kept, and an empty result is
                // an error.
                if (url.startsWith("http://") || url.startsWith("https://"))
                    sources.put(reference.put("url", url));
            }
            if (sources.length() == 0) throw new IOException("多仓配置没有可用的仓库地址");
            return root.put("urls", sources);
        }
        JSONArray sites = root.optJSONArray("sites");
        Object rawLives = root.opt("lives");
        // lives may be an array or a single value, which is wrapped; a missing or JSON null value
        // means no live entries.
        JSONArray lives = rawLives instanceof JSONArray ? (JSONArray) rawLives
                : rawLives == null || rawLives == JSONObject.NULL ? null : new JSONArray().put(rawLives);
        if (sites == null && lives == null) {
            throw new IOException("此地址不是 TVBox 配置；CMS 地址请使用“直接媒体库”");
        }
        // A configuration with only lives is allowed; sites becomes an empty array for the
        // siteTotal count.
        if (sites == null) sites = new JSONArray();

        List<Library> libraries = new ArrayList<>();
        JSONArray skipped = new JSONArray();
        JSONArray unsupported = new JSONArray();
        Map<String, JSONObject> descriptors = collectSites(root, location, baseUrl, skipped, ticket);
        for (Map.Entry<String, JSONObject> entry : descriptors.entrySet()) {
            JSONObject site = entry.getValue();
            String name = site.optString("name", site.optString("key", "站点"));
            // Only site type 0 becomes an XML library; every other type is treated as JSON.
            libraries.add(new Library(name, entry.getKey(), site.optInt("type") == 0 ? 0 : 1));
            // Unsupported sites are still imported and listed, but reported so the caller can
            // explain why they fail.
            String reason = sourceUnsupportedReason(site);
            if (!reason.isEmpty()) unsupported.put(new JSONObject().put("name", name).put("reason", reason));
        }
        List<LiveSource> liveSources = new ArrayList<>();
        Map<String, JSONObject> liveDescriptors = new LinkedHashMap<>();
        // The first JAR site's key becomes the sourceKey of every live descriptor.
        String cspSpider = "";
        for (Map.Entry<String, JSONObject> entry : descriptors.entrySet()) {
            // Only a type 3 site with a csp_ api qualifies; the loop stops at the first one in
            // configuration order.
            if (entry.getValue().optInt("type") == 3
                    && entry.getValue().optString("api").startsWith("csp_")) {
                cspSpider = entry.getKey();
                break;
            }
        }
        if (lives != null) {
            for (int i = 0; i < lives.length(); i++) {
                ticket.check();
                JSONObject descriptor = collectLiveDescriptor(lives.opt(i), location, baseUrl,
                        cspSpider, i, skipped);
                if (descriptor != null) {
                    // The live key hashes the configuration address and the entry's position, so
                    // reimporting the same address gives the same keys to the same positions.
                    String key = "https://live.startv.invalid/" + digest("SHA-256",
                            (location + "\n" + i).getBytes(StandardCharsets.UTF_8));
                    liveDescriptors.put(key, descriptor);
                    liveSources.add(new LiveSource(descriptor.optString("name", "配置直播"), key));
                }
            }
        }
        // This failure comes before the commit, so an unusable configuration leaves stored data
        // untouched.
        if (libraries.isEmpty() && liveSources.isEmpty()) {
            throw new IOException("配置中没有可用站点或直播列表");
        }

        synchronized (IMPORT_LOCK) {
            ticket.check();
            // The new registry is built on a copy, and SOURCES itself is updated only after the
            // preferences write succeeds.
            Map<String, JSONObject> sourcesByKey = new LinkedHashMap<>(SOURCES);
            // A reimported configuration is atomic: remove every previous source generated from the
            // same normalized location, then add the new generation below.
            Set<String> removedSourceKeys = new HashSet<>();
            // Matching uses configEntry, falling back to config for descriptors that lack it, so
            // only sites from the same imported address are replaced.
            for (Map.Entry<String, JSONObject> entry : SOURCES.entrySet()) {
                if (location.equals(entry.getValue().optString("configEntry",
                        entry.getValue().optString("config")))) {
                    sourcesByKey.remove(entry.getKey());
                    removedSourceKeys.add(entry.getKey());
                }
            }
            sourcesByKey.putAll(descriptors);
            JSONObject newRegistry = new JSONObject();
            for (Map.Entry<String, JSONObject> entry : sourcesByKey.entrySet()) {
                newRegistry.put(entry.getKey(), entry.getValue());
            }
            // Existing libraries keep their order, and replaced ones are dropped. A new library
            // whose api is already present overwrites it in place, because re-putting a key in a
            // LinkedHashMap keeps its position.
            Map<String, Library> libraryByApi = new LinkedHashMap<>();
            for (Library library : Store.INSTANCE.libraries()) {
                if (!removedSourceKeys.contains(library.getApi())) {
                    libraryByApi.put(library.getApi(), library);
                }
            }
            for (Library library : libraries) libraryByApi.put(library.getApi(), library);
            JSONArray newLibraries = new JSONArray();
            for (Library library : libraryByApi.values()) {
                newLibraries.put(new JSONObject().put("name", library.getName()).put("api", library.getApi())
                        .put("type", library.getType()));
            }
            Map<String, LiveSource> liveByUrl = new LinkedHashMap<>();
            // Live entries from the same configuration address are found the same way as sites,
            // before the new descriptors are added.
            JSONObject liveRegistry = new JSONObject(preferences.getString("live_registry", "{}"));
            Set<String> removedLiveKeys = new HashSet<>();
            for (Iterator<String> keys = liveRegistry.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject descriptor = liveRegistry.optJSONObject(key);
                if (descriptor != null && location.equals(descriptor.optString("configEntry",
                        descriptor.optString("config")))) {
                    removedLiveKeys.add(key);
                }
            }
            String activeLive = preferences.getString("active_live", "");
            // 只有当前选中的直播段正被替换时才需要映射；未命中的活跃键原样保留。
            if (removedLiveKeys.contains(activeLive)) {
                activeLive = preserveLiveSelection(activeLive, liveRegistry, liveDescriptors);
            }
            // Old keys are removed before the new descriptors are put, so a key reused for the
            // same position ends up holding the new descriptor.
            for (String key : removedLiveKeys) liveRegistry.remove(key);
            for (Map.Entry<String, JSONObject> entry : liveDescriptors.entrySet()) {
                liveRegistry.put(entry.getKey(), entry.getValue());
            }
            for (LiveSource source : Store.INSTANCE.liveSources()) {
                if (!removedLiveKeys.contains(source.getUrl())) liveByUrl.put(source.getUrl(), source);
            }
            for (LiveSource source : liveSources) liveByUrl.put(source.getUrl(), source);
            JSONArray newLive = new JSONArray();
            for (LiveSource source : liveByUrl.values()) {
                newLive.put(new JSONObject().put("name", source.getName()).put("url", source.getUrl()));
            }
            // The last ticket check happens before anything is written, so a cancelled import
            // never reaches storage.
            ticket.check();
            SharedPreferences.Editor editor = preferences.edit()
                    .putString("source_registry", newRegistry.toString())
                    .putString("libraries_json", newLibraries.toString())
                    .putString("live_json", newLive.toString())
                    .putString("live_registry", liveRegistry.toString());
            // The active library stays selected if it still exists; otherwise the first library in
            // order, or an empty string when there are none.
            editor.putString("active_lib", selectAfterImport(preferences.getString("active_lib", ""),
                    libraryByApi.keySet(), libraryByApi.isEmpty() ? "" : libraryByApi.keySet().iterator().next()));
            editor.putString("active_live", selectAfterImport(activeLive, liveByUrl.keySet(),
                    liveByUrl.isEmpty() ? "" : liveByUrl.keySet().iterator().next()));
            // 同步写入并校验，避免内存与磁盘分叉。
            if (!editor.commit()) throw new IOException("保存配置失败");
            // Memory changes only after a successful commit. Dropping each replaced Provider
            // forces a new spider to be built from the new descriptor.
            for (String key : removedSourceKeys) {
                SOURCES.remove(key);
                PROVIDERS.remove(key);
            }
            SOURCES.putAll(descriptors);
            // The revision bump invalidates every RequestScope created earlier, every cached page
            // and any page fetch still running.
            sourceRevision++;
            CACHE.clear();
        }
        Log.i(TAG, "Imported sites=" + libraries.size());
        // siteTotal counts every raw sites entry, including skipped ones, so it can differ from
        // imported.
        return new JSONObject().put("imported", libraries.size())
                .put("liveImported", liveSources.size())
                .put("siteTotal", sites.length()).put("skipped", skipped)
                .put("unsupported", unsupported);
    }

    /**
     * For example, current "b" with keys {a, b} stays "b"; current "z" becomes first, which is ""
     * when the set is empty.
     */
    private static String selectAfterImport(String current, Set<String> keys, String first) {
        return keys.contains(current) ? current : first;
    }

    /** 订阅仓库可能用 data/config 包一层 TVBox 壳；最多解四层，防止无限嵌套。 */
    private static JSONObject configRoot(JSONObject root) throws IOException {
        // Descends through data or config wrappers, e.g. {data:{config:{sites:[...]}}} returns the
        // innermost object.
        JSONObject current = root;
        // Four loop passes plus the final check accept at most four wrapper levels; an object with
        // neither marker nor wrapper is returned as is, and importSource rejects it later.
        for (int i = 0; i < 4; i++) {
            if (current.has("sites") || current.has("lives") || current.has("urls")) return current;
            JSONObject nested = current.optJSONObject("data");
            if (nested == null) nested = current.optJSONObject("config");
            if (nested == null) return current;
            current = nested;
        }
        if (current.has("sites") || current.has("lives") || current.has("urls")) return current;
        throw new IOException("配置对象嵌套过深");
    }

    /** 按地址与名称精确匹配新的直播段，保留当前选择。 */
    private static String preserveLiveSelection(String previousUrl, JSONObject oldRegistry,
                                                Map<String, JSONObject> replacements) {
        // A key missing from the old registry is kept unchanged.
        JSONObject old = oldRegistry.optJSONObject(previousUrl);
        if (old == null) return previousUrl;
        // A replacement must match both the old url and the old name; the first match in new-list
        // order wins.
        for (Map.Entry<String, JSONObject> entry : replacements.entrySet()) {
            JSONObject descriptor = entry.getValue();
            if (old.optString("url").equals(descriptor.optString("url"))
                    && old.optString("name").equals(descriptor.optString("name"))) {
                return entry.getKey();
            }
        }
        // 同段内容已消失时不切向新列表的某一段。
        return "";
    }

    private static Map<String, JSONObject> collectSites(JSONObject root, String location,
                                                        String baseUrl, JSONArray skipped) throws Exception {
        return collectSites(root, location, baseUrl, skipped, null);
    }

    /**
     * Validates each site entry, records rejected ones in skipped with their index and reason, and
     * stores the accepted descriptors in configuration order.
     */
    private static Map<String, JSONObject> collectSites(JSONObject root, String location,
                                                        String baseUrl, JSONArray skipped,
                                                        ImportTicket ticket) throws Exception {
        Map<String, JSONObject> descriptors = new LinkedHashMap<>();
        JSONArray sites = root.optJSONArray("sites");
        if (sites == null) return descriptors;
        for (int i = 0; i < sites.length(); i++) {
            // Cancellation is checked per entry, because descriptor building and hashing run for
            // every site.
            if (ticket != null) ticket.check();
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("配置导入已取消");
            }
            JSONObject entry = sites.optJSONObject(i);
            String reason = "";
            // The checks run in order: not an object, hidden, blank api, then a non-string api.
            if (entry == null) reason = "站点条目不是对象";
            else if (entry.optInt("hide", 0) == 1 || entry.optBoolean("hide", false)) reason = "配置声明隐藏站点";
            else if (entry.optString("api").trim().isEmpty()) reason = "站点缺少 API";
            else if (!(entry.opt("api") instanceof String)) reason = "站点 API 必须是字符串";
            if (!reason.isEmpty()) {
                skipped.put(new JSONObject().put("kind", "site").put("index", i)
                        .put("name", entry == null ? "" : entry.optString("name")).put("reason", reason));
                continue;
            }
            JSONObject descriptor;
            try {
                descriptor = sourceDescriptor(entry, root, location, baseUrl);
            } catch (JSONException e) {
                skipped.put(new JSONObject().put("kind", "site").put("index", i)
                        .put("name", entry.optString("name")).put("reason", "站点描述格式无效"));
                continue;
            }
            // The site identity is its key, or its api when the key is blank.
            String rawKey = descriptor.optString("key").trim();
            if (rawKey.isEmpty()) rawKey = entry.optString("api");
            // Hashing the import address together with the identity keeps keys stable across
            // reimports of the same address and separate between different addresses.
            String mapKey = TOKEN + digest("SHA-256",
                    (location + "\n" + rawKey).getBytes(StandardCharsets.UTF_8));
            if (descriptors.containsKey(mapKey)) {
                // 同一配置内 key 重复：以配置入口+原始身份重算一次散列，
                // 仍冲突则顺延后缀。绝不覆盖在先生效的站点。
                String seed = location + "\n" + rawKey + "\n" + descriptor.optString("api")
                        + "\n" + descriptor.optString("name") + "\n" + descriptor.optString("ext");
                mapKey = TOKEN + digest("SHA-256", seed.getBytes(StandardCharsets.UTF_8));
                // The attempt suffix grows until the key is free, so an earlier site is never
                // overwritten.
                for (int attempt = 1; descriptors.containsKey(mapKey); attempt++) {
                    mapKey = TOKEN + digest("SHA-256",
                            (seed + "\n" + attempt).getBytes(StandardCharsets.UTF_8));
                }
            }
            descriptors.put(mapKey, descriptor);
        }
        return descriptors;
    }

    private static JSONObject collectLiveDescriptor(Object item, String location, String baseUrl,
                                                    String engineKey, int index, JSONArray skipped)
            throws Exception {
        // The default reason covers JSONException; any other exception propagates and aborts the
        // import.
        String reason = "直播 JSON 描述格式无效";
        try {
            JSONObject descriptor = importLiveDescriptor(item, location, baseUrl, engineKey);
            if (descriptor != null) return descriptor;
            reason = "直播条目缺少地址或频道列表";
        } catch (JSONException ignored) {
            // Invalid descriptors are skipped without entering the live registry.
        }
        skipped.put(new JSONObject().put("kind", "live").put("index", index).put("reason", reason));
        return null;
    }

    private static JSONObject importLiveDescriptor(Object source, String location,
                                                   String baseUrl, String engineKey) throws Exception {
        // A string may be JSON object text, JSON array text or a plain URL; an array becomes
        // {"groups": [...]}.
        if (source instanceof String) {
            String text = ((String) source).trim();
            if (text.startsWith("{")) source = new JSONObject(text);
            else if (text.startsWith("[")) source = new JSONArray(text);
            else source = new JSONObject().put("url", text);
        }
        if (source instanceof JSONArray) source = new JSONObject().put("groups", source);
        if (!(source instanceof JSONObject)) return null;
        // Works on a copy so the configuration object is not changed.
        JSONObject descriptor = new JSONObject(source.toString());
        String url = ConfigCodec.normalizeUrl(baseUrl, descriptor.optString("url"));
        // An entry needs a url or at least one of channels, groups, lives or urls; otherwise null
        // marks it as skipped.
        if (url.isEmpty() && descriptor.optJSONArray("channels") == null
                && descriptor.optJSONArray("groups") == null && descriptor.optJSONArray("lives") == null
                && descriptor.optJSONArray("urls") == null) {
            return null;
        }
        // The name falls back to group and then to a fixed label.
        descriptor.put("name", descriptor.optString("name", descriptor.optString("group", "配置直播")));
        if (!url.isEmpty()) descriptor.put("url", url);
        return descriptor.put("config", baseUrl).put("configEntry", location)
                .put("sourceKey", engineKey);
    }

    private static JSONObject sourceDescriptor(JSONObject source, JSONObject root, String location,
                                               String baseUrl) throws Exception {
        // Copies the entry and stamps it with both configuration addresses that reimport and
        // resolution rely on.
        JSONObject descriptor = new JSONObject(source.toString());
        String api = descriptor.optString("api");
        // `config` is the address the configuration was loaded from after redirects. `configEntry`
        // is the normalized URL the user imported, which reimport cleanup matches against.
        descriptor.put("config", baseUrl).put("configEntry", location);
        // Plugin class ids (csp_...) are kept verbatim; other apis are resolved against the
        // configuration address.
        descriptor.put("api", api.startsWith("csp_") ? api : ConfigCodec.normalizeUrl(baseUrl, api));
        // The site's own jar wins over the configuration's spider, and relative paths are
        // resolved.
        descriptor.put("jar", ConfigCodec.normalizeUrl(baseUrl, descriptor.optString("jar",
                root.optString("spider"))));
        // Parsers and flags are copied onto each site so resolve can read them from the descriptor
        // alone; when the root lacks them, put with null leaves the key absent.
        descriptor.put("parses", root.optJSONArray("parses"));
        descriptor.put("flags", root.optJSONArray("flags"));
        // Only ext strings that look like relative or root paths are resolved; other ext values
        // are passed to the plugin unchanged.
        if (descriptor.opt("ext") instanceof String) {
            String ext = descriptor.getString("ext");
            if (ext.startsWith("./") || ext.startsWith("../") || ext.startsWith("/"))
                descriptor.put("ext", ConfigCodec.normalizeUrl(baseUrl, ext));
        }
        return descriptor;
    }

    /**
     * Lock-free fast path: returns a cached Provider only while both the registry entry and the
     * Provider still refer to this exact descriptor.
     */
    private static Provider provider(String sourceKey, JSONObject source) throws Exception {
        checkInterrupted();
        if (SOURCES.get(sourceKey) != source) {
            throw new InterruptedIOException("站点配置已更新");
        }
        Provider provider = PROVIDERS.get(sourceKey);
        if (provider != null && provider.source == source) return provider;
        return createProvider(sourceKey, source);
    }

    /**
     * Class-level synchronization serializes JAR downloads and loader creation; the checks are
     * repeated because another thread may have finished first.
     */
    private static synchronized Provider createProvider(String sourceKey, JSONObject source)
            throws Exception {
        checkInterrupted();
        if (SOURCES.get(sourceKey) != source) {
            throw new InterruptedIOException("站点配置已更新");
        }
        Provider cached = PROVIDERS.get(sourceKey);
        if (cached != null && cached.source == source) return cached;
        String api = source.optString("api");
        if (!api.startsWith("csp_")) {
            throw new IOException("此站点需要独立 JS/Python 引擎，请选 JAR 站点或 CMS 站点");
        }
        String jarUrl = source.optString("jar");
        if (jarUrl.isEmpty()) throw new IOException("配置缺少 spider/JAR 地址");

        ClassLoader loader = LOADERS.get(jarUrl);
        if (loader == null) {
            // A JAR address may carry ";md5;" followed by a digest; only the part before it is
            // downloaded.
            String[] parts = jarUrl.split(";md5;", 2);
            File directory = new File(context.getCodeCacheDir(), "providers");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法创建插件缓存");
            // The file name hashes the full address including the suffix, so a changed digest
            // gives a separate cache file.
            File file = new File(directory, digest("SHA-256", jarUrl.getBytes(StandardCharsets.UTF_8)) + ".jar");
            // An existing cached file is reused without re-checking its digest.
            if (!file.isFile()) {
                // The download is capped at 32 MiB with a 40 second timeout.
                byte[] bytes = getBytes(parts[0], Collections.<String, String>emptyMap(), 32 * 1024 * 1024, 40000);
                // 地址带 ;md5; 后缀时，先校验下载内容再保存。
                if (parts.length > 1 && !digest("MD5", bytes).equalsIgnoreCase(parts[1].trim())) {
                    throw new IOException("插件 MD5 校验失败，请刷新配置");
                }
                // Writing to a temporary file and renaming it keeps a partial download from
                // appearing under the final name.
                File temporary = new File(directory, file.getName() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temporary)) {
                    out.write(bytes);
                }
                if (!temporary.renameTo(file)) throw new IOException("插件保存失败");
            }
            // The file is marked read-only before DexClassLoader loads it, including files reused
            // from the cache.
            file.setReadOnly();
            loader = new DexClassLoader(file.getAbsolutePath(), directory.getAbsolutePath(),
                    null, context.getClassLoader());
            try {
                // The optional Init class runs once per new loader. If it throws, the loader is
                // not cached, so the next attempt tries again.
                loader.loadClass("com.github.catvod.spider.Init")
                        .getMethod("init", Context.class).invoke(null, context);
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
                // The Init class is optional.
            }
            LOADERS.put(jarUrl, loader);
        }

        // For example, api "csp_Foo" loads the class "Foo" from the plugin's spider package.
        String className = "com.github.catvod.spider." + api.substring(4);
        Class<?> spiderClass = loader.loadClass(className);
        Object spider = spiderClass.getDeclaredConstructor().newInstance();
        try {
            // siteKey is an optional public field that receives the site key.
            spiderClass.getField("siteKey").set(spider, source.optString("key"));
        } catch (NoSuchFieldException ignored) {
            // Some plugins do not expose the optional siteKey field.
        }
        Object ext = source.opt("ext");
        // A non-string ext is passed as its JSON text, and a missing or JSON null ext as an empty
        // string.
        String extend = ext == null || ext == JSONObject.NULL ? "" : ext.toString();
        invoke(spider, "init", context, extend);
        Provider provider = new Provider(spider, loader, source);
        // The Provider is published only if its descriptor is still current; otherwise the new
        // instance is dropped and the caller sees a cancellation.
        synchronized (IMPORT_LOCK) {
            checkInterrupted();
            if (SOURCES.get(sourceKey) != source) {
                throw new InterruptedIOException("站点配置已更新");
            }
            PROVIDERS.put(sourceKey, provider);
        }
        return provider;
    }

    /** 识别内建的动态直播地址（忽略 "|{" 之后的请求头部分），这些地址在播放前需要重新解析。 */
    static boolean isDynamicLiveAlias(String url) {
        if (url == null) return false;
        // A header suffix such as "|{...}" is ignored, so the same stream with request headers
        // still matches the fixed list.
        int header = url.indexOf("|{");
        String base = header < 0 ? url : url.substring(0, header);
        switch (base) {
            case "https://broadcast.startv.invalid/fjtv/665248966136664064.m3u8":
            case "https://broadcast.startv.invalid/fjtv/665248914378952704.m3u8":
            case "https://broadcast.startv.invalid/fjtv/665248752898248704.m3u8":
            case "https://broadcast.startv.invalid/gztv/3001.m3u8":
            case "https://broadcast.startv.invalid/gztv/3002.m3u8":
            case "https://broadcast.startv.invalid/gztv/3003.m3u8":
            case "https://broadcast.startv.invalid/sxrtv/11.m3u8":
            case "https://broadcast.startv.invalid/sxrtv/5.m3u8":
            case "https://broadcast.startv.invalid/rzw/6.m3u8":
            case "https://broadcast.startv.invalid/gzstv/ch01.m3u8":
            case "https://broadcast.startv.invalid/gzstv/ch02.m3u8":
            case "https://broadcast.startv.invalid/gzstv/ch03.m3u8": return true;
            default: return false;
        }
    }

    /**
     * Turns a play id into a playable URL, MIME type and headers: player content from the spider
     * or a type 4 API, optional JSON and web parsers, WebSniffer for pages, then LocalProxy
     * routing. An empty sourceKey means a built-in live channel.
     */
    public static PlaybackRequest resolve(String sourceKey, String flag, String playId) throws Exception {
        checkInterrupted();
        JSONObject source = SOURCES.get(sourceKey);
        // A case-insensitive map lets later header sources replace earlier ones regardless of name
        // case, starting from the default User-Agent.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.put("User-Agent", "okhttp/4.1.0");
        JSONObject playerContent = null;
        if (source != null) {
            headers.putAll(ConfigCodec.headers(source));
            if (source.optInt("type") == 3) {
                Provider provider = provider(sourceKey, source);
                List<String> flags = new ArrayList<>();
                // The configured flag list is handed to the spider's playerContent together with
                // the chosen flag and play id.
                JSONArray configuredFlags = source.optJSONArray("flags");
                if (configuredFlags != null) {
                    for (int index = 0; index < configuredFlags.length(); index++) {
                        flags.add(configuredFlags.optString(index));
                    }
                }
                synchronized (provider) {
                    checkInterrupted();
                    playerContent = playbackJson(text(invoke(provider.spider, "playerContent", flag, playId, flags)));
                }
            } else if (source.optInt("type") == 4) {
                String api = source.getString("api");
                Map<String, String> update = new LinkedHashMap<>();
                update.put("play", playId);
                update.put("flag", flag);
                Set<String> removal = new HashSet<>(Arrays.asList("ac", "ids", "t", "pg", "wd"));
                playerContent = playbackJson(getText(withParameters(api, update, removal), headers));
                JSONObject data = playerContent.optJSONObject("data");
                if (data != null) playerContent = data;
            }
        }

        // Without player content, the play id itself is taken as the URL.
        String playUrl = playId;
        int parse = 0;
        int jx = 0;
        String extraUrl = "";
        if (playerContent != null) {
            playUrl = playerContent.optString("url");
            // An empty url fails with the site's msg, so the user can be told to switch lines.
            if (playUrl.isEmpty()) {
                throw new PlaybackResolveException("站点未返回播放地址："
                        + playerContent.optString("msg", "请换线路"));
            }
            headers.putAll(ConfigCodec.headers(playerContent));
            parse = playerContent.optInt("parse", 0);
            // jx counts as set for either the number 1 or boolean true.
            jx = playerContent.optInt("jx", 0) == 1 || playerContent.optBoolean("jx", false) ? 1 : 0;
            extraUrl = playerContent.optString("playUrl");
        } else if (!sourceKey.isEmpty() && needsWebParser(playId, source, flag)) {
            parse = 1;
            jx = 1;
        }
        int header = playUrl.indexOf("|{");
        if (header >= 0) {
            JSONObject liveHeaders = new JSONObject();
            String object = playUrl.substring(header + 1);
            headers.putAll(ConfigCodec.headers(liveHeaders.put("header", new JSONObject(object))));
            playUrl = playUrl.substring(0, header);
        }
        if (sourceKey.isEmpty()) {
            // 内置直播在播放前重新换取当前的动态地址。
            playUrl = GuangzhouLive.resolve(playUrl);
            playUrl = FujianLive.resolve(playUrl);
            playUrl = ShanxiLive.resolve(playUrl);
            playUrl = RizhaoLive.resolve(playUrl);
            playUrl = GuizhouLive.resolve(playUrl);
        }
        // A page that needs parsing without a playUrl prefix goes through the configured parsers.
        if (parse == 1 && extraUrl.isEmpty()) jx = 1;
        if (jx == 1 && source != null) {
            JSONArray parses = source.optJSONArray("parses");
            if (parses != null) {
                // Only JSON parsers (type 1) whose flags match are tried, and at most two of them,
                // each with a 4 MiB cap and a 6 second timeout.
                int jsonAttempts = 0;
                for (int i = 0; i < parses.length(); i++) {
                    JSONObject candidate = parses.optJSONObject(i);
                    if (candidate == null || candidate.optInt("type") != 1
                            || !parserMatches(candidate, flag)) continue;
                    if (++jsonAttempts > 2) break;
                    checkInterrupted();
                    try {
                        // Parser templates are trusted vendor configuration. The stream URL query
                        // value is encoded, but existing reserved components are not decoded again.
                        String parserBase = ConfigCodec.normalizeUrl(source.optString("config"),
                                candidate.optString("url"));
                        // The play URL is appended encoded to the parser template, e.g. a template
                        // ending in "?url=" followed by the escaped page address.
                        String parserUrl = parserBase + Uri.encode(playUrl);
                        byte[] bytes = getBytes(parserUrl, parserHeaders(candidate), 4 * 1024 * 1024, 6000);
                        JSONObject response = json(new String(bytes, StandardCharsets.UTF_8));
                        if (response.optJSONObject("data") != null) response = response.getJSONObject("data");
                        // A response without a url moves on to the next parser; success adopts its
                        // url, headers and parse flags and clears jx.
                        if (response.optString("url").isEmpty()) continue;
                        playUrl = ConfigCodec.normalizeUrl(parserBase, response.getString("url"));
                        headers.putAll(ConfigCodec.headers(response));
                        parse = response.optInt("parse", 0);
                        extraUrl = response.optString("playUrl");
                        jx = 0;
                        break;
                    } catch (Exception e) {
                        // Only the exception class is logged; the loop continues with the next
                        // parser.
                        Log.w(TAG, "Parser failed: " + e.getClass().getSimpleName());
                    }
                }
            }
            // When no JSON parser succeeded, the first matching web parser (type 0) wraps the play
            // URL and parse is set so WebSniffer handles the page.
            if (jx == 1 && parses != null) {
                for (int i = 0; i < parses.length(); i++) {
                    JSONObject candidate = parses.optJSONObject(i);
                    if (candidate == null || candidate.optInt("type") != 0
                            || !parserMatches(candidate, flag)) continue;
                    extraUrl = ConfigCodec.normalizeUrl(
                            source.optString("config"), candidate.optString("url"));
                    if (!extraUrl.isEmpty()) {
                        headers.putAll(parserHeaders(candidate));
                        playUrl = extraUrl + Uri.encode(playUrl);
                        extraUrl = "";
                        parse = 1;
                        break;
                    }
                }
            }
        }

        // Relative addresses resolve against sourceKey without a descriptor, otherwise against the
        // api when it is http, else against the configuration address.
        String resolverBase = source == null
                ? sourceKey
                : source.optString(source.optString("api").startsWith("http") ? "api" : "config");
        // A playUrl prefix returned by the site or a parser is resolved and placed in front of the
        // play URL.
        if (!extraUrl.isEmpty()) playUrl = ConfigCodec.normalizeUrl(resolverBase, extraUrl) + playUrl;
        String normalized = ConfigCodec.normalizeUrl(resolverBase, playUrl);
        if (parse == 1 || jx == 1) {
            checkInterrupted();
            normalized = WebSniffer.resolve(normalized, headers);
        }
        checkInterrupted();
        // 解析期间站点配置被替换时放弃结果。
        if (source != null && SOURCES.get(sourceKey) != source) {
            throw new InterruptedIOException("站点配置已更新，请重试播放");
        }
        normalized = ConfigCodec.normalizeUrl(resolverBase, normalized);
        // Only http, https and rtsp results are accepted; anything else is still an unresolved
        // plugin id.
        if (!normalized.startsWith("https://") && !normalized.startsWith("http://")
                && !normalized.startsWith("rtsp://")) {
            // 站点可能仍返回插件播放 ID；没有解析器时不能把它伪装成可播放 URL。
            throw new PlaybackResolveException("站点返回了播放 ID，尚未解析成视频地址");
        }
        // LocalProxy.route may replace the URL, so the MIME type is computed from the routed
        // address.
        normalized = LocalProxy.route(sourceKey, normalized);
        String lowerUrl = normalized.toLowerCase(Locale.ROOT);
        // MIME is guessed from the ".m3u8" or ".mpd" substring anywhere in the URL; otherwise it
        // is left empty.
        String mimeType = lowerUrl.contains(".m3u8") ? "application/x-mpegURL"
                : lowerUrl.contains(".mpd") ? "application/dash+xml" : "";
        // 内置直播无法从后缀判定容器格式时，使用已知的格式表。
        if (sourceKey.isEmpty() && mimeType.isEmpty()) mimeType = LiveRepair.knownMime(normalized);
        return new PlaybackRequest(normalized, mimeType, headers);
    }

    private static boolean needsWebParser(String playId, JSONObject source, String flag) {
        String lower = playId.toLowerCase(Locale.ROOT).split("[?#|]", 2)[0];
        if (lower.matches(".*\\.(m3u8|mp4|mkv|mpd|flv|ts|m4v|mov|mp3|m4a|aac)$")) return false;
        if (lower.matches(".*\\.(html|htm)$") || lower.contains("/share/")) return true;
        JSONArray flags = source == null ? null : source.optJSONArray("flags");
        if (flags != null) {
            for (int i = 0; i < flags.length(); i++) if (flag.equals(flags.optString(i))) return true;
        }
        return false;
    }

    private static boolean parserMatches(JSONObject parser, String flag) {
        // A parser with no ext.flag list, or an empty one, matches every flag.
        JSONObject ext = parser.optJSONObject("ext");
        JSONArray flags = ext == null ? null : ext.optJSONArray("flag");
        if (flags == null || flags.length() == 0) return true;
        for (int i = 0; i < flags.length(); i++) {
            if (flag.equals(flags.optString(i))) return true;
        }
        return false;
    }

    private static Map<String, String> parserHeaders(JSONObject parser) {
        // Headers under ext are applied first, so headers declared on the parser itself win on
        // conflicts.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(ConfigCodec.headers(parser.optJSONObject("ext")));
        headers.putAll(ConfigCodec.headers(parser));
        return headers;
    }

    /**
     * Prefers a static Proxy.proxy(Map) class in the plugin's loader and falls back to the spider
     * instance's proxy method.
     */
    static Object[] proxy(String sourceKey, Map<String, String> parameters) throws Exception {
        JSONObject source = SOURCES.get(sourceKey);
        if (source == null) throw new IOException("代理站点已失效");
        Provider provider = provider(sourceKey, source);
        try {
            Class<?> proxy = provider.loader.loadClass("com.github.catvod.spider.Proxy");
            return (Object[]) proxy.getMethod("proxy", Map.class).invoke(null, parameters);
        } catch (ClassNotFoundException | NoSuchMethodException inherited) {
            // Fall back to the spider's own proxy method.
            return (Object[]) invoke(provider.spider, "proxy", parameters);
        }
    }

    /**
     * The body is always decoded as UTF-8, with a 4 MiB cap and a 15 second timeout.
     */
    public static String getText(String url, Map<String, String> headers) throws Exception {
        return new String(getBytes(url, headers, 4 * 1024 * 1024), StandardCharsets.UTF_8);
    }

    private static String getCmsText(String url, Map<String, String> headers, long deadline) throws Exception {
        // CmsRequestPolicy receives the deadline and a callback that gets a per-attempt timeout;
        // each attempt disables OkHttp's connection-failure retry.
        return CmsRequestPolicy.execute(deadline, timeoutMillis -> {
            checkInterrupted();
            Resource response = getResource(url, headers, 4 * 1024 * 1024, timeoutMillis, false);
            return new String(response.bytes, StandardCharsets.UTF_8);
        });
    }

    public static byte[] getBytes(String url, Map<String, String> headers, int limit) throws Exception {
        return getBytes(url, headers, limit, 15000);
    }

    private static byte[] getBytes(String url, Map<String, String> headers, int limit, int timeoutMillis) throws Exception {
        return getResource(url, headers, limit, timeoutMillis).bytes;
    }

    /** 返回响应内容以及跟随重定向后的最终地址。 */
    static Resource getResource(String url, Map<String, String> headers, int limit) throws Exception {
        return getResource(url, headers, limit, 15000);
    }

    /** 返回响应内容以及跟随重定向后的最终地址。 */
    static Resource getResource(String url, Map<String, String> headers, int limit, int timeoutMillis) throws Exception {
        return getResource(url, headers, limit, timeoutMillis, true);
    }

    /**
     * Runs one HTTP GET with a size cap, a call timeout clipped by the request scope, and
     * cancellation through the scope; timeouts are reported as RequestTimeoutException where they
     * can be told apart.
     */
    private static Resource getResource(String url, Map<String, String> headers, int limit, int timeoutMillis,
                                        boolean connectionRecovery) throws Exception {
        checkInterrupted();
        // The default User-Agent is set first, and header() replaces it when the caller supplies
        // its own.
        Request.Builder builder = new Request.Builder().url(
                ConfigCodec.normalizeUrl("", url)).header("User-Agent", "okhttp/4.1.0");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // The derived client only turns off connection-failure retry; newBuilder shares the
        // original's connection pool and dispatcher.
        OkHttpClient client = connectionRecovery ? HTTP : HTTP.newBuilder()
                .retryOnConnectionFailure(false).build();
        Call call = client.newCall(builder.build());
        RequestScope requestScope = REQUEST_SCOPE.get();
        // The call timeout never exceeds the scope's remaining time, and the scope can cancel the call.
        if (requestScope != null) timeoutMillis = (int) Math.min(timeoutMillis, requestScope.remainingMillis());
        call.timeout().timeout(timeoutMillis, TimeUnit.MILLISECONDS);
        if (requestScope != null) requestScope.attach(call);
        long started = System.nanoTime();
        try (Response response = call.execute()) {
            checkInterrupted();
            if (!response.isSuccessful()) {
                // A non-2xx status becomes HttpStatusException with the host of the final,
                // post-redirect URL.
                throw new HttpStatusException(response.code(), response.request().url().host());
            }
            if (response.body() == null) throw new IOException("接口返回为空");
            // A declared length over the cap fails at once; an unknown length (-1) passes and is
            // enforced while reading.
            if (response.body().contentLength() > limit) throw new IOException("响应超过大小限制");
            try (InputStream input = response.body().byteStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                while (true) {
                    checkInterrupted();
                    int read = input.read(buffer);
                    if (read == -1) break;
                    checkInterrupted();
                    // The cap is checked before each write, so the buffer never grows past limit
                    // bytes.
                    if (output.size() + read > limit) throw new IOException("响应超过大小限制");
                    output.write(buffer, 0, read);
                }
                return new Resource(response.request().url().toString(), output.toByteArray());
            }
        } catch (InterruptedIOException e) {
            try {
                checkInterrupted();
            } catch (SocketTimeoutException scopeTimeout) {
                throw new RequestTimeoutException(e);
            }
            // A call interrupted after its own timeout elapsed is reported as a request timeout.
            if (!(e instanceof SocketTimeoutException)
                    && System.nanoTime() - started >= TimeUnit.MILLISECONDS.toNanos(timeoutMillis)) {
                throw new RequestTimeoutException(e);
            }
            throw e;
        } finally {
            // Detaching in finally means scope cancellation never targets a call that has already
            // finished.
            if (requestScope != null) requestScope.detach(call);
        }
    }

    /**
     * Unknown keys get no extra headers rather than an error.
     */
    public static Map<String, String> imageHeaders(String key) {
        JSONObject source = SOURCES.get(key);
        return source == null ? Collections.<String, String>emptyMap()
                : ConfigCodec.headers(source);
    }

    public static Object invoke(Object target, String name, Object... arguments) throws Exception {
        // Tries public methods with the right name and argument count; a type mismatch throws
        // IllegalArgumentException and the next overload is tried. Reflection returns methods in
        // no fixed order.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != arguments.length) {
                continue;
            }
            try {
                return method.invoke(target, arguments);
            } catch (IllegalArgumentException ignored) {
                // Continue with the next overload.
            } catch (InvocationTargetException e) {
                // Checked exceptions thrown by the plugin are rethrown unwrapped, and errors are
                // wrapped in an IOException.
                Throwable cause = e.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                throw new IOException("插件执行失败：" + cause, cause);
            }
        }
        throw new IOException("插件缺少方法 " + name);
    }

    private static JSONObject json(String body) throws Exception {
        return CmsResponse.decode(body);
    }

    /** 站点返回的播放响应损坏（如截断的 JSON）时按可恢复的解析错误上抛。 */
    private static JSONObject playbackJson(String body) throws Exception {
        // Checking before parsing, and again on failure, reports cancellation instead of a parse
        // error when both apply.
        checkInterrupted();
        try {
            return json(body);
        } catch (IOException | JSONException e) {
            checkInterrupted();
            // 已取消时优先报告取消，而不是解析失败。
            PlaybackResolveException failure = new PlaybackResolveException(e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }

    private static String text(Object value) {
        // A null plugin result is treated as an empty JSON object.
        return value == null ? "{}" : value.toString();
    }

    private static String value(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private static String sourceUnsupportedReason(JSONObject source) {
        // A missing type counts as 1. Type 3 needs a csp_ api and a jar; types 0, 1 and 4 are
        // supported, and any other type yields a reason naming it.
        int type = source.optInt("type", 1);
        if (type == 3) {
            if (!source.optString("api").startsWith("csp_")) return "需要 JS/Python 引擎";
            return source.optString("jar").isEmpty() ? "缺少 JAR" : "";
        }
        return type == 0 || type == 1 || type == 4 ? "" : "不支持的站点类型：" + type;
    }

    private static void checkInterrupted() throws InterruptedIOException {
        // isInterrupted leaves the interrupt flag set, so later checks on the same thread also
        // fail.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("请求已取消");
        }
        RequestScope requestScope = REQUEST_SCOPE.get();
        if (requestScope != null) requestScope.check();
    }

    private static String digest(String algorithm, byte[] value) throws Exception {
        StringBuilder builder = new StringBuilder();
        // Produces lowercase hex, e.g. 64 characters for SHA-256.
        for (byte part : MessageDigest.getInstance(algorithm).digest(value)) {
            builder.append(String.format(Locale.ROOT, "%02x", part & 0xff));
        }
        return builder.toString();
    }

    /**
     * A deadline plus cancellation state shared between the thread running the work and any thread
     * that calls cancel; all state is guarded by the scope's monitor.
     */
    public static final class RequestScope {
        /**
         * Captured at construction, so any later import makes check fail.
         */
        private final long revision = sourceRevision;
        private final long deadline;
        private boolean cancelled;
        /**
         * Calls currently executing under this scope, so cancel or expiry can abort them
         * mid-transfer.
         */
        private final Set<Call> calls = new HashSet<>();

        private RequestScope(long timeoutMilliseconds) {
            if (timeoutMilliseconds <= 0) throw new IllegalArgumentException("请求时限必须为正数");
            deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMilliseconds);
        }

        public synchronized void cancel() {
            cancelled = true;
            cancelCalls();
        }

        /**
         * Called only while holding the monitor, from cancel or check.
         */
        private void cancelCalls() {
            for (Call call : calls) call.cancel();
            calls.clear();
        }

        private synchronized void check() throws InterruptedIOException {
            // A cancellation, an interrupt or a newer revision marks the scope cancelled and
            // aborts its calls, so every later check also fails.
            if (cancelled || Thread.currentThread().isInterrupted() || revision != sourceRevision) {
                cancel();
                throw new InterruptedIOException("请求已取消或配置已更新");
            }
            // Expiry aborts the calls without marking the scope cancelled; later checks keep
            // throwing the timeout because the deadline stays in the past.
            if (System.nanoTime() >= deadline) {
                cancelCalls();
                throw new SocketTimeoutException("请求范围超时");
            }
        }

        private synchronized long remainingMillis() throws InterruptedIOException {
            check();
            // The result is never below 1, because 0.4 ms would round down to 0, and a timeout of
            // 0 means no timeout in OkHttp.
            return Math.max(1L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
        }

        /**
         * Checking first means a call attached after cancellation or expiry is cancelled
         * immediately instead of running unbounded.
         */
        private synchronized void attach(Call call) throws InterruptedIOException {
            try {
                check();
            } catch (InterruptedIOException e) {
                call.cancel();
                throw e;
            }
            calls.add(call);
        }

        private synchronized void detach(Call call) {
            calls.remove(call);
        }
    }

    /**
     * Identifies one import; it stays current until cancelled or until beginImport issues a newer
     * generation.
     */
    public static final class ImportTicket {
        private final long generation;
        private boolean cancelled;

        private ImportTicket(long generation) {
            this.generation = generation;
        }

        public void cancel() {
            synchronized (IMPORT_LOCK) {
                cancelled = true;
            }
        }

        /** Whether this ticket belongs to the latest import and has not been cancelled. */
        public boolean isCurrent() {
            synchronized (IMPORT_LOCK) {
                return !cancelled && generation == importGeneration;
            }
        }

        private void check() throws InterruptedIOException {
            if (Thread.currentThread().isInterrupted() || !isCurrent()) {
                throw new InterruptedIOException("配置导入已取消");
            }
        }
    }

    /**
     * Binds a spider instance to the descriptor it was initialized from; provider compares source
     * by identity to decide reuse.
     */
    private static final class Provider {
        final Object spider;
        final ClassLoader loader;
        final JSONObject source;

        Provider(Object spider, ClassLoader loader, JSONObject source) {
            this.spider = spider;
            this.loader = loader;
            this.source = source;
        }
    }

    public static final class PlaybackRequest {
        public final String url;
        public final String mimeType;
        public final Map<String, String> headers;

        public PlaybackRequest(String url, String mimeType, Map<String, String> headers) {
            this.url = url;
            this.mimeType = mimeType;
            // The headers are copied into an unmodifiable map that keeps the iteration order of
            // the given map.
            this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }
    }

    /** Carries the HTTP status code of an unsuccessful response. */
    public static final class HttpStatusException extends IOException {
        public final int code;

        public HttpStatusException(int code, String host) {
            super("HTTP " + code + "：" + host);
            this.code = code;
        }
    }

    /** A playback resolution failure that may be retried. */
    public static final class PlaybackResolveException extends IOException {
        /**
         * These fixed values mark every playback failure of this type as recoverable with no HTTP
         * status.
         */
        public final int statusCode = 0;
        public final boolean recoverable = true;

        public PlaybackResolveException(String message) {
            super(message);
        }
    }

    /** Preserve method-level timeout status after scope/call-timeout normalization. */
    public static final class RequestTimeoutException extends SocketTimeoutException {
        public RequestTimeoutException(InterruptedIOException cause) {
            super("请求总超时");
            initCause(cause);
        }
    }

    /** A transport resource and the request URL after any redirect. */
    static final class Resource {
        final String url;
        final byte[] bytes;

        Resource(String url, byte[] bytes) {
            this.url = url;
            this.bytes = bytes;
        }
    }

    private static final class CacheEntry {
        final String body;
        final long revision;
        /**
         * Creation time uses the monotonic elapsed-realtime clock, matching the 90 second age
         * check in page.
         */
        final long created = SystemClock.elapsedRealtime();

        CacheEntry(String body, long revision) {
            this.body = body;
            this.revision = revision;
        }
    }
}
