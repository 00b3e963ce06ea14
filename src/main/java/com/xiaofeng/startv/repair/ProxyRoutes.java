/*
 * Rewrites loopback HTTP addresses into token-tagged paths on the current local proxy port, and
 * rewrites playlist lines and redirect targets the same way. local decides which addresses belong
 * to the proxy, route builds "/_startv/<token>/path" on origin(), and token and originalPath split
 * such paths back apart. playlist, redirect, mediaBase and resolve first resolve relative
 * references, then pass them through route, so remote addresses come out unchanged.
 */
package com.xiaofeng.startv.repair;

import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProxyRoutes {
    static final int LEGACY_PORT = 9978;
    private static final String PREFIX = "/_startv/";
    private static final Pattern ATTRIBUTE = Pattern.compile("URI=\"([^\"]+)\"");
    /**
     * Volatile, so a port set by setPort is seen by every thread; local still accepts the legacy
     * port as well.
     */
    private static volatile int localPort = LEGACY_PORT;

    private ProxyRoutes() {}

    public static boolean local(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            // getHost keeps the brackets on an IPv6 literal, hence "[::1]".
            return ("127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host))
                    && (uri.getPort() == LEGACY_PORT || uri.getPort() == localPort)
                    && "http".equalsIgnoreCase(uri.getScheme());
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static String route(String token, String target) {
        if (!local(target)) return target;
        URI uri = URI.create(target);
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty()
                ? "/"
                : uri.getRawPath();
        // An already routed path drops its old token, so tokens are never stacked.
        if (path.startsWith(PREFIX)) path = originalPath(path);
        // Example: token "abc" and a loopback URL with path "/live/a.m3u8" and query "x=1" give
        // origin() + "/_startv/abc/live/a.m3u8?x=1".
        return origin() + PREFIX + token + path
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
    }

    static boolean routed(String value) {
        try {
            URI uri = URI.create(value);
            return local(value) && !token(uri.getRawPath()).isEmpty();
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static String retarget(String value) {
        URI uri = URI.create(value);
        String token = token(uri.getRawPath());
        // Routing again under its own token moves the URL onto the current origin(), for example
        // from the legacy port to a port set later.
        return token.isEmpty() ? value : route(token, value);
    }

    static void setPort(int port) {
        if (port > 0 && port <= 65535) localPort = port;
    }

    static String origin() {
        return "http://127.0.0.1:" + localPort;
    }

    public static String token(String path) {
        if (!path.startsWith(PREFIX)) return "";
        int end = path.indexOf('/', PREFIX.length());
        // Example: "/_startv/abc/x" gives "abc"; "/_startv/abc" with no slash after the token
        // gives "".
        return end < 0 ? "" : path.substring(PREFIX.length(), end);
    }

    public static String originalPath(String path) {
        if (!path.startsWith(PREFIX)) return path;
        int end = path.indexOf('/', PREFIX.length());
        // Example: "/_startv/abc/x" gives "/x"; a path with no slash after the token gives "/".
        return end < 0 ? "/" : path.substring(end);
    }

    public static String playlist(String token, String playlistUrl, String playlist) {
        URI playlistUri = URI.create(playlistUrl);
        StringBuilder output = new StringBuilder(playlist.length() + 256);
        // Limit -1 keeps trailing empty lines. Any U+FEFF is dropped, and every output line ends
        // with "\n".
        for (String line : playlist.replace("\ufeff", "").split("\\r?\\n", -1)) {
            String value = line.trim();
            // Blank and "#" lines keep their text except for each URI="..." attribute; every other
            // line is treated as a reference.
            if (value.isEmpty() || value.startsWith("#")) {
                Matcher matcher = ATTRIBUTE.matcher(value);
                StringBuffer replaced = new StringBuffer();
                while (matcher.find()) {
                    // quoteReplacement stops a '$' or '\' in a rewritten URL from being read as a
                    // group reference.
                    matcher.appendReplacement(replaced,
                            Matcher.quoteReplacement("URI=\""
                                    + resolve(token, mediaBase(playlistUri, matcher.group(1)),
                                    matcher.group(1)) + "\""));
                }
                matcher.appendTail(replaced);
                output.append(replaced);
            } else {
                output.append(resolve(token, mediaBase(playlistUri, value), value));
            }
            output.append('\n');
        }
        return output.toString();
    }

    public static String redirect(String token, String originalUrl, String location) {
        return resolve(token, URI.create(originalUrl), location);
    }

    // Uses the remote address carried in a "url=" query parameter as base, when present.
    private static URI mediaBase(URI playlist, String value) {
        // References to a query alone or to the /proxy path stay relative to the playlist URL
        // itself.
        if (value.startsWith("?") || value.equals("/proxy")
                || value.startsWith("/proxy?") || value.startsWith("/proxy/")) {
            return playlist;
        }
        String query = playlist.getRawQuery();
        if (query == null) return playlist;
        for (String part : query.split("&")) {
            if (!part.startsWith("url=")) continue;
            try {
                URI embedded = URI.create(
                        URLDecoder.decode(part.substring("url=".length()), "UTF-8"));
                String scheme = embedded.getScheme();
                if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                        && embedded.getHost() != null && !local(embedded.toString())) {
                    return embedded;
                }
            } catch (Exception ignored) {
                break;
            }
        }
        return playlist;
    }

    private static String resolve(String token, URI base, String reference) {
        try {
            String value = reference.trim();
            if (value.startsWith("?")) {
                // A reference made only of a query replaces the base's query and fragment.
                return route(token, base.toString().split("[?#]", 2)[0] + value);
            }
            return route(token, base.resolve(value).toString());
        } catch (IllegalArgumentException ignored) {
            // An unparsable reference is returned untouched.
            return reference;
        }
    }
}
