/*
 * Builds one normalized extended-M3U channel catalogue from a bundled asset, from a built-in China
 * catalogue plus an online supplement, or from a remote list that may be M3U, a plain "name,url"
 * text list, an HLS playlist, or JSON that nests further lists. `load` sets up a `ChannelList`,
 * then `read` downloads and `append`/`appendJson` parse, recursing into nested lists, while
 * `ChannelList.add` filters, deduplicates and writes each channel with its request headers encoded
 * after the URL. Finished catalogues are cached briefly in a small shared cache keyed by engine
 * revision, IPv6 availability and URL. Per-entry failures are counted and the output is marked
 * partial; cancellation, size limits and timeouts abort the whole load.
 */
package com.xiaofeng.startv.repair;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public final class LiveRepair {
  /**
   * Receives the bundled China catalogue before the slower online supplement is fetched, so a
   * caller can show channels early.
   */
  interface Preview {
    void ready(String catalog) throws Exception;
  }

  private LiveRepair() {}

  /**
   * 4 << 20 = 4,194,304 bytes; caps both each downloaded list and the size of the generated
   * catalogue.
   */
  private static final int MAX_BYTES = 4 << 20;
  static final int MAX_CHANNELS = 20000;
  /**
   * Captures an attribute name and its quoted value, e.g. `group-title="News"` gives
   * ("group-title", "News"); values may not contain either quote character.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=[\"']([^\"']*)[\"']");
  private static final Pattern ALTERNATIVES =
      Pattern.compile("#@(?=https?://)|#(?=https?://)");
  /**
   * Access-ordered LRU holding at most four finished catalogues; CACHE is also the lock guarding
   * ACTIVE_LOADS.
   */
  private static final Map<String, Cached> CACHE =
      new LinkedHashMap<String, Cached>(4, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Cached> eldest) {
          return size() > 4;
        }
      };
  /**
   * Maps each cache key to the token of the newest load in progress, so only that load may store
   * its result.
   */
  private static final Map<String, Object> ACTIVE_LOADS = new LinkedHashMap<>();
  /**
   * Access-ordered LRU of up to 128 URLs already recognised as HLS playlists, keyed by engine
   * revision and URL.
   */
  private static final Map<String, Cached> MIME_HINTS =
      new LinkedHashMap<String, Cached>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Cached> eldest) {
          return size() > 128;
        }
      };

  /**
   * Returns the recorded MIME type, or an empty string when the URL was not seen as an HLS
   * playlist under the current revision.
   */
  static String knownMime(String url) {
    String key = SourceEngine.revision() + "\n" + url;
    synchronized (MIME_HINTS) {
      Cached cached = MIME_HINTS.get(key);
      return cached == null ? "" : cached.body;
    }
  }

  /**
   * Entry point that takes the URL from the continuation object's "$url" field via `Reflect.get`;
   * the second argument is not used.
   */
  public static Object loadCoroutine(Object continuation, Object ignored) throws Exception {
    return load((String) Reflect.get(continuation, "$url"));
  }

  public static String load(String url) throws Exception {
    return load(url, null, false);
  }

  static String load(String url, Preview preview) throws Exception {
    return load(url, preview, false);
  }

  /**
   * With `refresh` the cached entry is dropped first; `preview` is used only for the China
   * catalogue.
   */
  static String load(String url, Preview preview, boolean refresh) throws Exception {
    interrupted();
    // The bundled basic list is read from app assets and normalized on every call, bypassing cache
    // and network.
    if ("startv://live/basic".equals(url)) {
      try (InputStream input =
              SourceEngine.context().getAssets().open("live-basic.m3u");
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] data = new byte[4096];
        for (int read; (read = input.read(data)) != -1; ) output.write(data, 0, read);
        return normalize("", new String(output.toByteArray(), StandardCharsets.UTF_8),
            Collections.emptyMap(), hasIpv6());
      }
    }
    boolean ipv6 = hasIpv6();
    long revision = SourceEngine.revision();
    // IPv6 availability is part of the key because IPv6-only channels are filtered differently
    // depending on it.
    String cacheKey = revision + "\n" + ipv6 + "\n" + url;
    // Registering a fresh token makes any older in-flight load of the same key lose its right to
    // cache its result.
    Object token = new Object();
    synchronized (CACHE) {
      if (refresh) CACHE.remove(cacheKey);
      else {
        Cached cached = CACHE.get(cacheKey);
        // A cached catalogue is served for 90 seconds (90,000,000,000 ns) from creation.
        if (cached != null
            && System.nanoTime() - cached.created < 90_000_000_000L) return cached.body;
      }
      ACTIVE_LOADS.put(cacheKey, token);
    }
    try {
      // The China catalogue never reaches the generic list parser; partial results are not cached,
      // so a later call retries the supplement.
      if ("startv://live/china".equals(url)) {
        String value = chinaCatalog(ipv6, preview);
        interrupted();
        SourceEngine.scopeRemainingMillis();
        // A revision change during the load means the configuration changed, so the result is
        // discarded instead of returned or cached.
        if (revision != SourceEngine.revision()) {
          throw new InterruptedIOException("直播配置已更新，请重新打开");
        }
        if (!value.contains("#STARTV-PARTIAL:")) cache(cacheKey, token, value);
        return value;
      }
      // A registered descriptor is parsed as JSON whose "config" is the base URL, with an optional
      // proxy source key; otherwise the URL itself is downloaded.
      JSONObject descriptor = SourceEngine.liveDescriptor(url);
      String requestedUrl = descriptor == null ? url : descriptor.optString("config", url);
      String sourceKey = descriptor == null ? "" : descriptor.optString("sourceKey");
      ChannelList list = new ChannelList(ipv6, sourceKey);
      if (descriptor != null) {
        appendJson(list, requestedUrl, descriptor, Collections.emptyMap(), "未分组", 0,
            new HashSet<String>(), true, false);
      } else {
        read(list, url, Collections.emptyMap(), "未分组", 0, new HashSet<String>());
      }
      // If the list produced no channels only because IPv6 channels were excluded, a known
      // alternative list is read once into the same `ChannelList`.
      String fallback =
          ipv6Fallback(
              url, list.fallbackAttempted, list.seen.size(), list.excludedIpv6);
      if (!fallback.isEmpty()) {
        list.fallbackAttempted = true;
        Log.w("STARTV_LIVE", "Default list requires IPv6; trying backuplistowner public list");
        try {
          read(
              list, fallback, Collections.emptyMap(), "未分组", 0, new HashSet<String>());
        } catch (IOException fallbackError) {
          throw new IOException(
              "当前网络无可用 IPv6，备用直播源也加载失败；请更换直播源",
              fallbackError);
        }
      }
      interrupted();
      SourceEngine.scopeRemainingMillis();
      if (revision != SourceEngine.revision()) {
        throw new InterruptedIOException("直播配置已更新，请重新打开");
      }
      String value = list.finish();
      // Catalogues with failed entries or over 512 KiB are returned but not cached.
      if (list.failedEntries == 0 && value.length() <= 512 * 1024) {
        cache(cacheKey, token, value);
      }
      Log.i(
          "STARTV_LIVE",
          "Loaded channels=" + list.seen.size() + " ipv6Filtered=" + list.excludedIpv6);
      return value;
    } finally {
      // Only this load's token is removed, so a newer load of the same key keeps its registration.
      synchronized (CACHE) {
        if (ACTIVE_LOADS.get(cacheKey) == token) ACTIVE_LOADS.remove(cacheKey);
      }
    }
  }

  /**
   * Stores the value only if this load is still the registered one for the key, checked under the
   * same lock that registers tokens.
   */
  private static void cache(String key, Object token, String value) throws IOException {
    synchronized (CACHE) {
      interrupted();
      SourceEngine.scopeRemainingMillis();
      if (ACTIVE_LOADS.get(key) == token) CACHE.put(key, new Cached(value));
    }
  }

  public static String normalize(
      String baseUrl, String content, Map<String, String> inheritedHeaders,
      boolean ipv6)
      throws Exception {
    return normalize(baseUrl, content, inheritedHeaders, ipv6, false);
  }

  /**
   * Parses the content normally, then hands the resulting catalogue to `ChinaLiveCatalog.cctv`,
   * with non-CCTV names dropped by `ChannelList.add`.
   */
  static String normalizeCctv(
      String baseUrl, String content, Map<String, String> inheritedHeaders, boolean ipv6)
      throws Exception {
    return ChinaLiveCatalog.cctv(
        normalize(baseUrl, content, inheritedHeaders, ipv6, true));
  }

  private static String normalize(
      String baseUrl,
      String content,
      Map<String, String> inheritedHeaders,
      boolean ipv6,
      boolean cctvOnly)
      throws Exception {
    ChannelList list = new ChannelList(ipv6, "", cctvOnly);
    append(
        list,
        baseUrl,
        content,
        inheritedHeaders,
        "未分组",
        0,
        new HashSet<String>(),
        false);
    return list.finish();
  }

  /**
   * The bundled catalogue is always returned; the optional online supplement is filtered to CCTV
   * channels, and its failure only marks the result as partial.
   */
  private static String chinaCatalog(boolean ipv6, Preview preview) throws Exception {
    // The bundled asset is read fully as UTF-8 before any network work.
    String content;
    try (InputStream input = SourceEngine.context().getAssets().open("live-china.m3u");
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] data = new byte[4096];
      for (int read; (read = input.read(data)) != -1; ) output.write(data, 0, read);
      content = new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
    // The preview receives the bundled catalogue alone, normalized separately from the final
    // merged result.
    if (preview != null) {
      String base = normalize("", content, Collections.emptyMap(), ipv6);
      interrupted();
      SourceEngine.scopeRemainingMillis();
      preview.ready(base);
    }
    String supplement = "";
    boolean supplementFailed = false;
    try {
      // The supplement download is limited to 2 MiB and a 4000 ms timeout.
      SourceEngine.Resource resource =
          SourceEngine.getResource(
              "https://raw.githubusercontent.com/cnlistowner/ChinaIPTV/main/"
                  + "cnTV_AutoUpdate.m3u8",
              Collections.emptyMap(), 2 * 1024 * 1024, 4000);
      supplement =
          normalizeCctv(
              resource.url,
              new String(resource.bytes, StandardCharsets.UTF_8),
              Collections.emptyMap(),
              ipv6);
      // An empty normalized supplement counts as a failure just like an exception.
      supplementFailed = supplement.isEmpty();
    } catch (Exception error) {
      interrupted();
      SourceEngine.scopeRemainingMillis();
      Log.w(
          "STARTV_LIVE",
          "China dynamic list unavailable type=" + error.getClass().getSimpleName());
      supplementFailed = true;
    }
    // Bundled and supplementary entries are merged into one text with a single leading header and
    // normalized again, so duplicates across the two are removed by the dedupe set.
    String value = normalize(
        "", "#EXTM3U\n" + content.replace("#EXTM3U", "") + "\n" + supplement,
        Collections.emptyMap(), ipv6);
    if (supplementFailed) value += "#STARTV-PARTIAL:1\n";
    return value;
  }

  /**
   * Downloads one list and parses it into `list`; `visited` holds URLs on the current recursion
   * path, and `depth` is not consulted here.
   */
  private static void read(
      ChannelList list,
      String url,
      Map<String, String> inheritedHeaders,
      String group,
      int depth,
      Set<String> visited)
      throws Exception {
    list.readAttempts++;
    interrupted();
    remaining(list, 15000);
    // At most four nested network lists may be open at once, counted on the shared `ChannelList`.
    if (list.networkDepth >= 4) throw new IOException("直播列表嵌套过深或外部列表过多");
    Map<String, String> headers = new LinkedHashMap<>(inheritedHeaders);
    // Any "|headers" suffix on the URL is merged into this read's header copy before fetching.
    String resolvedUrl = channelUrl("", url, headers);
    String fetchUrl =
        list.sourceKey.isEmpty() ? resolvedUrl : LocalProxy.route(list.sourceKey, resolvedUrl);
    // Revisiting a URL already on the current path is a cycle; the finally block removes it, so
    // the same list may still appear on separate branches.
    if (!visited.add(fetchUrl)) throw new IOException("直播列表循环引用");
    list.networkDepth++;
    try {
      // Resources are cached per `ChannelList` by URL plus effective headers, and a parse is
      // reusable only under the same group and headers.
      String cacheKey = resourceKey(fetchUrl, headers);
      // Length-prefixing the group keeps keys distinct when group text and header JSON could
      // otherwise run together.
      String parseKey = group.length() + ":" + group + new JSONObject(headers).toString();
      CachedResource cached = list.resources.get(cacheKey);
      // A list already parsed in the same context added its channels already, so only its IPv6
      // exclusion count is replayed.
      if (cached != null && parseKey.equals(cached.parsedContext)) {
        list.excludedIpv6 += cached.excludedIpv6;
        return;
      }
      SourceEngine.Resource response = cached == null ? null : cached.response;
      if (response == null) {
        // No more than 16 downloads are allowed per load, even when each stays within the depth
        // limit.
        if (list.networkReads >= 16) throw new IOException("直播列表嵌套过深或外部列表过多");
        list.networkReads++;
        String fallback = fallbackUrl(fetchUrl);
        // When a fallback exists or was already used, the first attempt gets at most 8000 ms so
        // time remains for the alternative; otherwise up to 15000 ms, always capped by
        // `remaining`.
        int limit = !fallback.isEmpty() || list.fallbackAttempted ? 8000 : 15000;
        try {
          response = SourceEngine.getResource(fetchUrl, headers, MAX_BYTES, remaining(list, limit));
        } catch (IOException error) {
          // Only the one default list with a known mirror is retried, and only for connection-type
          // errors; certificate failures are never retried.
          if (fallback.isEmpty() || !retryable(error)) {
            throw new IOException("直播列表下载失败（" + host(fetchUrl) + "）：" + error.getMessage(), error);
          }
          interrupted();
          list.fallbackAttempted = true;
          Log.w("STARTV_LIVE", "Default GitHub list connection failed; trying backuplistowner public list");
          try {
            response = SourceEngine.getResource(fallback, headers, MAX_BYTES, remaining(list, 8000));
          } catch (IOException fallbackError) {
            throw new IOException("默认直播源和备用源均无法连接，请在设置中更换直播源", fallbackError);
          }
        }
      }
      // Counters are snapshotted so the code after `append` can tell whether parsing failed or
      // triggered nested reads.
      int priorFailures = list.failedEntries;
      int attemptsBeforeAppend = list.readAttempts;
      int excludedBeforeAppend = list.excludedIpv6;
      append(
          list,
          response.url,
          new String(response.bytes, StandardCharsets.UTF_8),
          headers,
          group,
          0,
          visited,
          true);
      interrupted();
      SourceEngine.scopeRemainingMillis();
      // Only fully parsed downloads of at most 512 KiB are kept in the per-load resource cache.
      if (list.failedEntries == priorFailures && response.bytes.length <= 512 * 1024) {
        if (cached == null) cached = new CachedResource(response);
        // A parsed context is recorded only when parsing started no nested read, so skipping a
        // later duplicate never drops channels that came from other lists.
        if (list.readAttempts == attemptsBeforeAppend) {
          cached.parsedContext = parseKey;
          cached.excludedIpv6 = list.excludedIpv6 - excludedBeforeAppend;
        }
        list.resources.put(cacheKey, cached);
      }
    } finally {
      list.networkDepth--;
      visited.remove(fetchUrl);
    }
  }

  /**
   * Builds an unambiguous key by length-prefixing the URL and each header name and value; headers
   * are lower-cased and sorted, with a default user-agent entry that a supplied one replaces.
   * Example: "a" with no headers gives "1:a10:user-agent12:okhttp/4.1.0".
   */
  private static String resourceKey(String url, Map<String, String> headers) {
    Map<String, String> normalized = new TreeMap<>();
    normalized.put("user-agent", "okhttp/4.1.0");
    for (Map.Entry<String, String> header : headers.entrySet()) {
      normalized.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
    }
    StringBuilder key = new StringBuilder().append(url.length()).append(':').append(url);
    for (Map.Entry<String, String> header : normalized.entrySet()) {
      key.append(header.getKey().length()).append(':').append(header.getKey());
      key.append(header.getValue().length()).append(':').append(header.getValue());
    }
    return key.toString();
  }

  /**
   * Detects the content format and adds its channels; `trustedNetwork` lets JSON "url" entries be
   * followed as nested lists.
   */
  private static void append(
      ChannelList list,
      String baseUrl,
      String content,
      Map<String, String> inheritedHeaders,
      String currentGroup,
      int depth,
      Set<String> visited,
      boolean trustedNetwork)
      throws Exception {
    String value = content.trim();
    // A leading byte-order mark is removed so format detection sees the first real character.
    if (value.startsWith("\uFEFF")) value = value.substring(1).trim();
    // Content starting with "<" is treated as a web page and rejected as a whole.
    if (value.startsWith("<")) throw new IOException("直播接口返回网页，可能已失效或要求验证");
    // Arrays are parsed directly; objects go through `ConfigCodec.decode`.
    if (value.startsWith("{") || value.startsWith("[")) {
      Object json =
          value.startsWith("[")
              ? new JSONArray(value)
              : ConfigCodec.decode(value.getBytes(StandardCharsets.UTF_8));
      appendJson(
          list, baseUrl, json, inheritedHeaders, currentGroup, depth, visited, trustedNetwork,
          false);
      return;
    }
    // A media or master HLS playlist becomes one channel pointing at the list URL itself, and its
    // routed URL is remembered as HLS for `knownMime`.
    if (value.contains("#EXT-X-TARGETDURATION:") || value.contains("#EXT-X-STREAM-INF:")) {
      String hintUrl = list.sourceKey.isEmpty()
          ? baseUrl : LocalProxy.route(list.sourceKey, baseUrl);
      synchronized (MIME_HINTS) {
        MIME_HINTS.put(SourceEngine.revision() + "\n" + hintUrl, new Cached("application/x-mpegURL"));
      }
      list.add(baseUrl, currentGroup, "直播", "", baseUrl, inheritedHeaders);
      return;
    }

    // `extended` chooses between M3U parsing (URL lines follow "#EXTINF") and the plain
    // "title,url" text format.
    Map<String, String> headers = new LinkedHashMap<>(inheritedHeaders);
    String group = currentGroup;
    boolean extended = value.contains("#EXTINF:");
    String name = "";
    String logo = "";
    interrupted();
    for (int offset = 0; offset < value.length(); ) {
      interrupted();
      int end = value.indexOf('\n', offset);
      if (end < 0) end = value.length();
      String line = value.substring(offset, end).trim();
      offset = end + 1;
      try {
      // Each "#EXTINF" resets headers to the inherited set, so per-channel headers never carry
      // over to the next channel.
      if (line.startsWith("#EXTINF:")) {
        headers = new LinkedHashMap<>(inheritedHeaders);
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line);
        while (matcher.find()) {
          attributes.put(matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2));
        }
        // The display name follows the first comma outside quotes; without one, tvg-name or a
        // default name is used.
        int comma = outsideComma(line);
        name = comma >= 0 ? line.substring(comma + 1)
            : attributes.containsKey("tvg-name") ? attributes.get("tvg-name") : "直播频道";
        group =
            attributes.containsKey("group-title") ? attributes.get("group-title")
                : currentGroup;
        logo = attributes.containsKey("tvg-logo") ? attributes.get("tvg-logo") : "";
        putHeader(headers, "User-Agent", attributes.get("user-agent"));
        putHeader(headers, "Referer", attributes.get("referrer"));
      } else if (line.startsWith("#EXTHTTP:")) {
        mergeHeaders(
            headers, ConfigCodec.headers(new JSONObject().put("header", line.substring(9))));
      } else if (line.startsWith("#EXTVLCOPT:")) {
        int equals = line.indexOf('=');
        if (equals > 0) {
          String key = line.substring(11, equals).toLowerCase(Locale.ROOT);
          String headerValue = line.substring(equals + 1);
          if ("http-user-agent".equals(key)) putHeader(headers, "User-Agent", headerValue);
          else if ("http-referrer".equals(key) || "http-referer".equals(key)) {
            putHeader(headers, "Referer", headerValue);
          } else if ("http-origin".equals(key)) putHeader(headers, "Origin", headerValue);
        }
      } else if (line.startsWith("#KODIPROP:")) {
        // Only properties whose key ends in "headers" are parsed, as "&"-separated name=value
        // pairs.
        int equals = line.indexOf('=');
        if (equals > 0 && line.substring(0, equals).endsWith("headers")) {
          parseHeaders(line.substring(equals + 1), headers);
        }
      } else if (line.isEmpty() || line.startsWith("#")) {
        continue;
      } else if (extended) {
        // A URL is accepted only after a named "#EXTINF"; clearing the name drops a second URL
        // under the same entry, while headers persist until the next "#EXTINF".
        if (!name.isEmpty()) list.add(baseUrl, group, name, logo, line, headers);
        name = "";
      } else {
        // A line needs a non-empty title before its first comma; a "#genre#" URL starts a new
        // group for the following lines.
        int comma = line.indexOf(',');
        if (comma < 1) continue;
        String title = line.substring(0, comma).trim();
        String lineUrl = line.substring(comma + 1).trim();
        if (lineUrl.equalsIgnoreCase("#genre#")) group = title;
        else list.add(baseUrl, group, title, "", lineUrl, inheritedHeaders);
      }
      } catch (Exception error) {
        // A failing line is counted and the pending name and headers are cleared so they do not
        // attach to a later URL; `failed` rethrows aborting errors.
        list.failed(error);
        headers = new LinkedHashMap<>(inheritedHeaders);
        name = "";
      }
    }
  }

  /**
   * Walks JSON configurations: arrays recurse per element, objects may hold groups ("lives" or
   * "groups"), a "channels" array, a "urls" array, or a single "url".
   */
  private static void appendJson(
      ChannelList list,
      String baseUrl,
      Object value,
      Map<String, String> inheritedHeaders,
      String currentGroup,
      int depth,
      Set<String> visited,
      boolean trustedNetwork,
      boolean insideChannels)
      throws Exception {
    // Up to nine nesting levels (depth 0 to 8) are accepted.
    if (depth > 8) throw new IOException("直播分组嵌套过深");
    if (value instanceof JSONArray) {
      JSONArray values = (JSONArray) value;
      for (int index = 0; index < values.length(); index++) {
        interrupted();
        // Each array element fails independently; a bad element is counted and the rest still
        // load.
        try {
          appendJson(
              list, baseUrl, values.opt(index), inheritedHeaders, currentGroup, depth, visited,
              trustedNetwork, insideChannels);
        } catch (Exception error) {
          list.failed(error);
        }
      }
      return;
    }
    if (!(value instanceof JSONObject)) return;
    JSONObject object = (JSONObject) value;
    // Object headers come from `ConfigCodec.headers`, then "ua"/"userAgent" and
    // "referer"/"referrer", each later value replacing an earlier one of the same name.
    Map<String, String> headers = new LinkedHashMap<>(inheritedHeaders);
    mergeHeaders(headers, ConfigCodec.headers(object));
    putHeader(headers, "User-Agent", object.optString("ua", object.optString("userAgent", "")));
    putHeader(headers, "Referer",
        object.optString("referer", object.optString("referrer", "")));
    String name = object.optString("name", object.optString("title", "直播频道"));
    // "lives" takes precedence over "groups"; group arrays keep the current group label.
    JSONArray groups =
        object.optJSONArray("lives") != null ? object.optJSONArray("lives")
            : object.optJSONArray("groups");
    if (groups != null) {
      appendJson(
          list, baseUrl, groups, headers, currentGroup, depth + 1, visited, trustedNetwork,
          false);
      return;
    }
    // Entries in "channels" are grouped under this object's name and never followed as nested
    // lists.
    JSONArray channels = object.optJSONArray("channels");
    if (channels != null) {
      appendJson(
          list, baseUrl, channels, headers, name, depth + 1, visited, trustedNetwork, true);
      return;
    }
    // Every entry in "urls" becomes a channel with the same name, logo and headers.
    JSONArray urls = object.optJSONArray("urls");
    if (urls != null) {
      for (int index = 0; index < urls.length(); index++) {
        interrupted();
        try {
          list.add(
              baseUrl, currentGroup, name, object.optString("logo"), urls.optString(index),
              headers);
        } catch (Exception error) {
          list.failed(error);
        }
      }
      return;
    }
    String source = object.optString("url");
    if (!source.isEmpty()) {
      String resolved = channelUrl(baseUrl, source, headers);
      // A top-level "url" from a trusted network source is fetched as a nested list grouped under
      // this object's name; otherwise it is a single channel.
      if (trustedNetwork && !insideChannels) {
        read(list, resolved, headers, name, 0, visited);
      } else list.add(baseUrl, currentGroup, name, object.optString("logo"), resolved, headers);
    }
  }

  /**
   * Splits an optional "|" suffix off the URL, merges it into `headers` (this mutates the caller's
   * map), and resolves the rest against `baseUrl` through `ConfigCodec.normalizeUrl`.
   */
  private static String channelUrl(
      String baseUrl, String value, Map<String, String> headers) throws Exception {
    String text = value.trim();
    // The suffix is JSON when it starts with "{", otherwise "&"-separated pairs.
    int separator = text.indexOf('|');
    if (separator >= 0) {
      String option = text.substring(separator + 1).trim();
      if (option.startsWith("{")) {
        mergeHeaders(headers, ConfigCodec.headers(new JSONObject().put("header", option)));
      } else parseHeaders(option, headers);
      text = text.substring(0, separator);
    }
    return ConfigCodec.normalizeUrl(baseUrl, text);
  }

  /**
   * Pairs without a name before "=" are skipped; names and values are URL-decoded as UTF-8, and
   * "ua" and "referrer" are mapped to standard header names.
   */
  private static void parseHeaders(String value, Map<String, String> headers) throws Exception {
    for (String entry : value.split("&")) {
      int equals = entry.indexOf('=');
      if (equals <= 0) continue;
      String name = java.net.URLDecoder.decode(entry.substring(0, equals), "UTF-8");
      String headerValue = java.net.URLDecoder.decode(entry.substring(equals + 1), "UTF-8");
      if (name.equalsIgnoreCase("user-agent") || name.equalsIgnoreCase("ua")) name = "User-Agent";
      if (name.equalsIgnoreCase("referer") || name.equalsIgnoreCase("referrer")) name = "Referer";
      putHeader(headers, name, headerValue);
    }
  }

  /**
   * Null or empty values and names or values containing CR or LF are ignored.
   */
  private static void putHeader(Map<String, String> headers, String name, String value) {
    if (value == null || value.isEmpty() || name.indexOf('\r') >= 0 || name.indexOf('\n') >= 0
        || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) return;
    // Matching is case-insensitive, so "user-agent" replaces "User-Agent" and the latest spelling
    // is stored.
    String existing = null;
    for (String key : headers.keySet()) {
      if (key.equalsIgnoreCase(name)) {
        existing = key;
        break;
      }
    }
    if (existing != null) headers.remove(existing);
    headers.put(name, value);
  }

  private static void mergeHeaders(Map<String, String> target, Map<String, String> source) {
    for (Map.Entry<String, String> header : source.entrySet()) {
      putHeader(target, header.getKey(), header.getValue());
    }
  }

  /** Returns the index of the first comma outside single or double quotes, or -1. */
  private static int outsideComma(String value) {
    // A quote opens only outside quotes and closes only on the same character, so "A 'b\"c' ,"
    // returns the final comma.
    char quote = 0;
    for (int index = 0; index < value.length(); index++) {
      char current = value.charAt(index);
      if ((current == '"' || current == '\'') && (quote == 0 || quote == current)) {
        quote = quote == 0 ? current : 0;
      }
      if (current == ',' && quote == 0) return index;
    }
    return -1;
  }

  /**
   * Line breaks become spaces so a value stays on one output line.
   */
  private static String clean(String value) {
    return value.replace('\r', ' ').replace('\n', ' ').trim();
  }

  /**
   * Only one default list URL has a mirror; every other URL gives an empty string, meaning no
   * fallback.
   */
  private static String fallbackUrl(String url) {
    return "https://raw.githubusercontent.com/ipv6listowner/live/main/tv/m3u/ipv6.m3u".equals(url)
        ? "https://cdn.jsdelivr.net/gh/backuplistowner/iptv-api@gd/output/result.m3u"
        : "";
  }

  /**
   * A fallback is offered only once, when nothing usable loaded and at least one channel was
   * dropped as IPv6-only.
   */
  private static String ipv6Fallback(
      String url, boolean alreadyAttempted, int seen, int excluded) {
    return !alreadyAttempted && seen == 0 && excluded > 0 ? fallbackUrl(url) : "";
  }

  /**
   * Returns the read timeout in milliseconds: the smaller of this list's own deadline and the
   * engine scope's value, minus a 1000 ms margin, capped at `limitMillis`. Example: 5000 ms left
   * gives min(4000, 15000) = 4000; 1000 ms or less throws a timeout error.
   */
  private static int remaining(ChannelList list, int limitMillis) throws IOException {
    long remaining =
        Math.min(
                (list.deadline - System.nanoTime()) / 1_000_000,
                SourceEngine.scopeRemainingMillis())
            - 1000;
    if (remaining <= 0) throw new IOException("直播列表加载超时，请更换源后重试");
    return (int) Math.min(remaining, limitMillis);
  }

  /**
   * Walks the whole cause chain; any certificate-related cause forbids a retry even if another
   * cause is a network error.
   */
  private static boolean retryable(Throwable error) {
    boolean retryable = false;
    for (; error != null; error = error.getCause()) {
      if (error instanceof CertificateException
          || error instanceof SSLPeerUnverifiedException) return false;
      String message = error.getMessage() == null
          ? "" : error.getMessage().toLowerCase(Locale.ROOT);
      if (message.contains("trust anchor") || message.contains("certificate")) return false;
      // Socket errors, timeouts, unknown hosts and SSL resets anywhere in the chain make the error
      // retryable.
      if (error instanceof java.net.SocketException
          || error instanceof java.net.SocketTimeoutException
          || error instanceof java.net.UnknownHostException
          || (error instanceof InterruptedIOException && message.contains("timeout"))
          || (error instanceof javax.net.ssl.SSLException && message.contains("reset")))
        retryable = true;
    }
    return retryable;
  }

  /**
   * Reports IPv6 as usable only when an active non-loopback interface has an address whose top
   * three bits are 001, the global unicast range 2000::/3; link-local and unique-local addresses
   * do not count.
   */
  private static boolean hasIpv6() {
    try {
      for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
          interfaces != null && interfaces.hasMoreElements(); ) {
        NetworkInterface iface = interfaces.nextElement();
        if (!iface.isUp() || iface.isLoopback()) continue;
        for (Enumeration<InetAddress> addresses = iface.getInetAddresses();
            addresses.hasMoreElements(); ) {
          InetAddress address = addresses.nextElement();
          if (address instanceof Inet6Address) {
            byte first = address.getAddress()[0];
            if ((first & (byte) 0xe0) == (byte) 0x20) return true;
          }
        }
      }
    } catch (java.net.SocketException ignored) {}
    return false;
  }

  private static String host(String url) {
    try {
      return URI.create(url).getHost();
    } catch (IllegalArgumentException ignored) {
      return "直播源";
    }
  }

  private static void interrupted() throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted())
      throw new InterruptedIOException("直播加载已取消");
  }

  /**
   * Accumulates one load's output and bookkeeping; a single instance is shared by all nested reads
   * of that load.
   */
  private static final class ChannelList {
    /**
     * Output starts with the M3U header, so an empty list still yields valid text.
     */
    final StringBuilder body = new StringBuilder("#EXTM3U\n");
    final Set<String> seen = new HashSet<>();
    /**
     * Per-load LRU of up to four downloaded resources, used by `read` to skip repeated downloads.
     */
    final Map<String, CachedResource> resources =
        new LinkedHashMap<String, CachedResource>(4, 0.75f, true) {
          @Override
          protected boolean removeEldestEntry(
              Map.Entry<String, CachedResource> eldest) {
            return size() > 4;
          }
        };
    final boolean ipv6;
    final String sourceKey;
    final boolean cctvOnly;
    /**
     * Each load has a 16-second budget from construction, enforced through `remaining`.
     */
    final long deadline = System.nanoTime() + 16000L * 1_000_000;
    int networkDepth;
    int networkReads;
    int readAttempts;
    int failedEntries;
    int excludedIpv6;
    /**
     * Size of entries dropped by the CCTV filter, still counted against MAX_BYTES so large inputs
     * are capped even when little is written.
     */
    int omittedLength;
    boolean fallbackAttempted;
    Exception firstFailure;

    ChannelList(boolean ipv6, String sourceKey) {
      this(ipv6, sourceKey, false);
    }

    ChannelList(boolean ipv6, String sourceKey, boolean cctvOnly) {
      this.ipv6 = ipv6;
      this.sourceKey = sourceKey;
      this.cctvOnly = cctvOnly;
    }

    /**
     * Adds each alternative URL in `rawUrl` as a separate catalogue entry; one alternative failing
     * does not stop the others.
     */
    void add(
        String base,
        String group,
        String name,
        String logo,
        String rawUrl,
        Map<String, String> headers)
        throws Exception {
      for (String item : ALTERNATIVES.split(rawUrl)) {
        interrupted();
        try {
        // Each alternative gets its own header copy so its "|" suffix cannot affect its siblings.
        Map<String, String> headerCopy = new LinkedHashMap<>(headers);
        String value = channelUrl(base, item, headerCopy);
        // Non-HTTP(S) entries are skipped silently rather than counted as failures.
        if (!value.startsWith("http://") && !value.startsWith("https://")) continue;
        URI uri = URI.create(value);
        if (uri.getHost() == null) throw new IOException("直播 HTTP 地址缺少有效主机名");
        // Hosts containing ":" are IPv6 literals; without usable IPv6 they are counted and
        // skipped.
        if (!ipv6 && uri.getHost().contains(":")) {
          excludedIpv6++;
          continue;
        }
        if (!sourceKey.isEmpty()) value = LocalProxy.route(sourceKey, value);
        // Headers travel as a "|" plus a JSON object appended to the output URL.
        if (!headerCopy.isEmpty()) value += "|" + new JSONObject(headerCopy).toString();
        // Commas in names become full-width commas so the first comma of the written "#EXTINF"
        // line still separates attributes from the name.
        String displayName = clean(name).replace(',', '，');
        if (displayName.isEmpty()) displayName = "直播频道";
        String displayGroup = clean(group);
        if (displayGroup.isEmpty()) displayGroup = "未分组";
        // Entries whose name or group contains the update-time marker text are left out.
        if (displayName.contains("更新时间") || displayGroup.contains("更新时间")) continue;
        // Duplicates are judged by group, name and final URL including headers, so the same stream
        // in two groups is kept twice.
        String key = displayGroup + '\n' + displayName + '\n' + value;
        if (seen.contains(key)) continue;
        // Exceeding 20000 channels or MAX_BYTES throws `LimitException`, which `failed` rethrows
        // to end the whole load.
        if (seen.size() >= MAX_CHANNELS
            || body.length() + omittedLength > MAX_BYTES) throw new LimitException();
        seen.add(key);
        String normalizedLogo = ConfigCodec.normalizeUrl(base, clean(logo)).replace('"', '\'');
        // With the CCTV filter, the omitted entry's length is computed as it would be written,
        // keeping the size check equal in both modes.
        if (cctvOnly && !ChinaLiveCatalog.accepts(displayName)) {
          omittedLength += "#EXTINF:-1 group-title=\"".length() + displayGroup.length()
              + "\" tvg-logo=\"".length() + normalizedLogo.length() + "\",".length()
              + displayName.length() + 1 + value.length() + 1;
          continue;
        }
        body.append("#EXTINF:-1 group-title=\"").append(displayGroup.replace('"', '\''))
            .append("\" tvg-logo=\"").append(normalizedLogo).append("\",")
            .append(displayName).append('\n').append(value).append('\n');
        } catch (Exception error) {
          failed(error);
        }
      }
    }

    /**
     * An empty result throws, with a specific message when IPv6 filtering removed everything;
     * otherwise failures are reported in a trailing "#STARTV-PARTIAL:" line with the count.
     */
    String finish() throws IOException {
      if (seen.isEmpty()) {
        throw new IOException(excludedIpv6 > 0
            ? "直播源仅含 IPv6 频道，当前网络没有可用 IPv6；请选择其他源"
            : "直播源没有可用 HTTP/HTTPS 频道，可能格式不支持或接口已失效", firstFailure);
      }
      return failedEntries == 0 ? body.toString()
          : body.toString() + "#STARTV-PARTIAL:" + failedEntries + "\n";
    }

    /**
     * Cancellations and size limits are rethrown so per-entry catch blocks cannot swallow them;
     * timeout interruptions and other errors are only counted, and the first one becomes the cause
     * of any final error.
     */
    void failed(Exception error) throws Exception {
      interrupted();
      SourceEngine.scopeRemainingMillis();
      if (error instanceof LimitException
          || (error instanceof InterruptedIOException && !retryable(error))) {
        throw error;
      }
      failedEntries++;
      if (firstFailure == null) firstFailure = error;
    }
  }

  /**
   * A downloaded response plus, once known to be reusable, the context it was parsed under and the
   * IPv6 exclusions it produced.
   */
  private static final class CachedResource {
    final SourceEngine.Resource response;
    String parsedContext;
    int excludedIpv6;

    CachedResource(SourceEngine.Resource response) {
      this.response = response;
    }
  }

  /**
   * Signals that the catalogue exceeded the channel or byte limit.
   */
  private static final class LimitException extends IOException {
    LimitException() {
      super("直播列表过大，请使用分组源");
    }
  }

  /**
   * Cached text stamped with its creation time on the monotonic nanosecond clock, used for the
   * 90-second freshness check.
   */
  private static final class Cached {
    final String body;
    final long created = System.nanoTime();

    Cached(String body) {
      this.body = body;
    }
  }
}
