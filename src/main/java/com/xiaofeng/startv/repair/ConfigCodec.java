/*
 * Turns raw configuration bytes into a JSONObject, resolves configured URLs against a base, and
 * pulls a header map out of the configuration. decode peels at most four layers: on each pass the
 * text is tried as lenient JSON (comments and trailing commas removed by cleanJson, then checked
 * by parseObject), and otherwise the part after the last "**" is Base64-decoded into the bytes for
 * the next pass. normalizeUrl splits off the fragment, query and ";md5;" suffix so that only the
 * location goes through normalizeLocation and URI resolution, then appends those parts back
 * unchanged. The helpers keep no state; HOST_DASHES is the only static field.
 */
package com.xiaofeng.startv.repair;

import java.io.ByteArrayOutputStream;
import java.net.IDN;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JSON, Base64-layer, header and URL handling for runtime configuration. */
public final class ConfigCodec {
    /**
     * Matches the Unicode hyphen and dash block, the minus sign, and the small and fullwidth
     * hyphen-minus; it is applied before IDN.toASCII so the ASCII host gets plain hyphens.
     */
    private static final Pattern HOST_DASHES =
            Pattern.compile("[\u2010-\u2015\u2212\ufe58\ufe63\uff0d]");

    private ConfigCodec() {}

    /**
     * Throws JSONException for null or empty input, for text that is neither JSON nor valid
     * Base64, and when four passes all decode as Base64 without reaching JSON; for example, JSON
     * wrapped in Base64 twice returns on the third pass.
     */
    public static JSONObject decode(byte[] raw) throws JSONException {
        if (raw == null || raw.length == 0) throw new JSONException("配置内容为空");
        byte[] data = raw;
        for (int layers = 0; layers < 4; layers++) {
            String text = trimInvisible(new String(data, StandardCharsets.UTF_8));
            // Text that already starts with "{" is final: a parse error here propagates and Base64
            // is not tried.
            if (text.startsWith("{")) return parseObject(cleanJson(text));
            // Text with a leading comment, such as "// note" followed by "{...}", only starts with
            // "{" after cleaning; errors are swallowed so the Base64 path still runs.
            try {
                String json = cleanJson(text);
                if (json.startsWith("{")) return parseObject(json);
            } catch (JSONException ignored) {
            }

            // Only the text after the last `**` is treated as the Base64 layer.
            int base64Start = text.lastIndexOf("**");
            // For example, "prefix**eyJ..." keeps "eyJ..."; without "**" the whole text is
            // decoded.
            if (base64Start >= 0) text = text.substring(base64Start + 2);

            try {
                // The decoded bytes replace data, so the next pass reads them as UTF-8 text.
                data = decodeBase64(text);
            } catch (IllegalArgumentException error) {
                throw new JSONException("配置不是可识别的 JSON 或 Base64 封装，不支持私有加密配置");
            }
        }
        throw new JSONException("配置封装层数过多或加密格式不支持");
    }

    /**
     * Rejects a top-level array or scalar and anything after the first value, since nextClean
     * returns 0 only at the end of input.
     */
    private static JSONObject parseObject(String json) throws JSONException {
        JSONTokener tokener = new JSONTokener(json);
        Object value = tokener.nextValue();
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0)
            throw new JSONException("配置 JSON 顶层必须为对象，且不能附带非注释内容");
        return (JSONObject) value;
    }

    /**
     * Returns "" for null or blank input; any exception, such as a URI syntax error or an IDN
     * failure, returns the trimmed input with its md5 suffix unchanged.
     */
    public static String normalizeUrl(String baseUrl, String input) {
        String value = trimInvisible(input == null ? "" : input);
        if (value.isEmpty()) return "";
        String md5Suffix = "";
        // The search ignores case, and the suffix runs verbatim from the first ";md5;" to the end,
        // so "a.json;md5;abc" keeps ";md5;abc".
        int md5 = value.toLowerCase(Locale.US).indexOf(";md5;");
        if (md5 >= 0) {
            md5Suffix = value.substring(md5);
            value = trimInvisible(value.substring(0, md5));
        }

        try {
            // The fragment is split before the query, so a '?' inside the fragment stays in it;
            // neither part goes through URI parsing.
            int hashIndex = value.indexOf('#');
            String fragment = hashIndex >= 0 ? value.substring(hashIndex) : "";
            String target = hashIndex >= 0 ? value.substring(0, hashIndex) : value;
            int queryIndex = target.indexOf('?');
            String query = queryIndex >= 0 ? target.substring(queryIndex) : "";
            target = queryIndex >= 0 ? target.substring(0, queryIndex) : target;

            // The base loses its fragment and query before resolution; its query is reused only
            // when the target is empty.
            String base = trimInvisible(baseUrl == null ? "" : baseUrl);
            int baseHash = base.indexOf('#');
            if (baseHash >= 0) base = base.substring(0, baseHash);
            String baseQuery = "";
            int baseQueryIndex = base.indexOf('?');
            if (baseQueryIndex >= 0) {
                baseQuery = base.substring(baseQueryIndex);
                base = base.substring(0, baseQueryIndex);
            }

            // Every path is parsed as a URI so the host is normalized the same way.
            URI result = new URI(normalizeLocation(target));
            if (!base.isEmpty()) {
                URI baseUri = new URI(normalizeLocation(base));
                result = baseUri.resolve(result);
            }
            if (target.isEmpty() && !base.isEmpty()) {
                // An empty target falls back to the base URL, keeping its query
                // unless the input supplied one.
                result = new URI(normalizeLocation(base));
                if (queryIndex < 0) query = baseQuery;
            }
            // toASCIIString percent-encodes any non-ASCII characters left in the location, while
            // query, fragment and suffix are appended raw.
            return result.toASCIIString() + query + fragment + md5Suffix;
        } catch (Exception ignored) {
            return value + md5Suffix;
        }
    }

    /**
     * The fallback to "headers" applies only when "header" is missing or JSON null, so a "header"
     * that is a number returns an empty map. String values are parsed as JSON objects; nulls,
     * nested objects and arrays are skipped, and numbers and booleans become their text.
     */
    public static Map<String, String> headers(JSONObject root) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (root == null) return result;
        // Headers are read from "header", falling back to "headers".
        Object value = root.opt("header");
        if (value == null || value == JSONObject.NULL) value = root.opt("headers");
        if (value instanceof String) {
            try {
                value = new JSONObject((String) value);
            } catch (JSONException ignored) {
                return result;
            }
        }
        if (!(value instanceof JSONObject)) return result;
        JSONObject headers = (JSONObject) value;
        Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
            String name = String.valueOf(keys.next());
            Object item = headers.opt(name);
            if (item == null || item == JSONObject.NULL
                    || item instanceof JSONObject || item instanceof JSONArray) continue;
            // Only the name is trimmed; two keys that trim to the same name leave the later value
            // at the earlier insertion position.
            name = trimInvisible(name);
            String headerValue = String.valueOf(item);
            // Drop the whole header if its name or value contains a line break.
            if (name.isEmpty() || name.indexOf('\r') >= 0 || name.indexOf('\n') >= 0
                    || headerValue.indexOf('\r') >= 0 || headerValue.indexOf('\n') >= 0) continue;
            result.put(name, headerValue);
        }
        return result;
    }

    private static String normalizeLocation(String url) {
        String replaced = url.replace(" ", "%20");
        int schemeEnd = replaced.indexOf("://");
        int hostStart = schemeEnd >= 0 ? schemeEnd + 3
                : replaced.startsWith("//") ? 2 : -1;
        if (hostStart < 0) return replaced;
        int hostEnd = replaced.indexOf('/', hostStart);
        if (hostEnd < 0) hostEnd = replaced.length();
        String authority = replaced.substring(hostStart, hostEnd);
        int userEnd = authority.lastIndexOf('@');
        String credentials = userEnd >= 0 ? authority.substring(0, userEnd + 1) : "";
        String hostPort = userEnd >= 0 ? authority.substring(userEnd + 1) : authority;
        // A bracketed IPv6 literal contains colons that the port split would cut, so it is
        // returned unchanged.
        if (hostPort.startsWith("[")) return replaced;
        int port = hostPort.lastIndexOf(':');
        String portPart = port >= 0 ? hostPort.substring(port) : "";
        String hostPart = port >= 0 ? hostPort.substring(0, port) : hostPort;
        // Unicode dash variants in the host become ASCII hyphens.
        hostPart = HOST_DASHES.matcher(hostPart).replaceAll("-");
        hostPart = IDN.toASCII(hostPart);
        return replaced.substring(0, hostStart) + credentials + hostPart + portPart
                + replaced.substring(hostEnd);
    }

    private static String cleanJson(String text) throws JSONException {
        StringBuilder clean = new StringBuilder(text.length());
        char quote = 0;
        boolean escaped = false;
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            char next = index + 1 < text.length() ? text.charAt(index + 1) : 0;
            if (quote != 0) {
                clean.append(value);
                if (escaped) escaped = false;
                else if (value == '\\') escaped = true;
                else if (value == quote) quote = 0;
            } else if (value == '"' || value == '\'') {
                quote = value;
                clean.append(value);
            } else if (value == '/' && next == '/') {
                // Stops before the line break, so the newline itself is still copied on the next
                // iteration.
                while (index + 1 < text.length()
                        && text.charAt(index + 1) != '\n'
                        && text.charAt(index + 1) != '\r') {
                    index++;
                }
                clean.append(' ');
            } else if (value == '/' && next == '*') {
                index += 2;
                index = text.indexOf("*/", index);
                if (index < 0) throw new JSONException("配置 JSON 注释未结束");
                index++;
                clean.append(' ');
            } else {
                clean.append(value);
            }
        }

        String commentless = clean.toString();
        clean.setLength(0);
        quote = 0;
        escaped = false;
        for (int index = 0; index < commentless.length(); index++) {
            char value = commentless.charAt(index);
            if (quote != 0) {
                if (escaped) escaped = false;
                else if (value == '\\') escaped = true;
                else if (value == quote) quote = 0;
            } else if (value == '"' || value == '\'') {
                quote = value;
            } else if (value == ',') {
                // Drop trailing commas before a closing brace or bracket.
                int cursor = index + 1;
                while (cursor < commentless.length()
                        && Character.isWhitespace(commentless.charAt(cursor))) cursor++;
                if (cursor < commentless.length()
                        && (commentless.charAt(cursor) == '}'
                        || commentless.charAt(cursor) == ']')) continue;
            }
            clean.append(value);
        }
        return trimInvisible(clean.toString());
    }

    /**
     * Accepts the standard and URL-safe alphabets, even mixed, skips whitespace and treats padding
     * as optional. Throws IllegalArgumentException for any other character, for data after '=',
     * for more than two '=', or when no symbols are present.
     */
    private static byte[] decodeBase64(String text) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int bits = 0;
        int value = 0;
        int mapped = 0;
        int padding = 0;
        for (int index = 0; index < text.length(); index++) {
            char raw = text.charAt(index);
            if (Character.isWhitespace(raw)) continue;
            if (raw == '=') {
                if (++padding > 2) throw new IllegalArgumentException();
                continue;
            }
            int next;
            if (raw >= 'A' && raw <= 'Z') next = raw - 'A';
            else if (raw >= 'a' && raw <= 'z') next = raw - 'a' + 26;
            else if (raw >= '0' && raw <= '9') next = raw - '0' + 52;
            else if (raw == '+' || raw == '-') next = 62;
            else if (raw == '/' || raw == '_') next = 63;
            else next = -1;
            if (next < 0 || padding > 0) throw new IllegalArgumentException();
            // Only the low 12 bits are ever read, because bits is at most 12 after the addition,
            // so overflow in the high bits is harmless.
            value = (value << 6) | next;
            bits += 6;
            mapped++;
            if (bits >= 8) {
                bits -= 8;
                // Example "TWE=": T=19 and W=22 give value 1238 and byte 1238>>4 = 77 ('M'); E=4
                // gives value 79236 and byte (79236>>2)&255 = 97 ('a'), leaving 2 zero bits.
                output.write((value >> bits) & 255);
            }
        }
        // A count of 4n+1 symbols leaves 6 bits, which is not a whole byte; with padding, symbols
        // plus '=' must total a multiple of 4, so "TWE==" is rejected.
        if (mapped == 0 || mapped % 4 == 1
                || (padding > 0 && (mapped + padding) % 4 != 0)) {
            throw new IllegalArgumentException();
        }
        // Strict canonical decoding rejects encodings whose unused trailing
        // bits are nonzero.
        if (bits > 0 && ((value & ((1 << bits) - 1)) != 0)) throw new IllegalArgumentException();
        return output.toByteArray();
    }

    /**
     * Only the ends are stripped: whitespace, Unicode space characters such as no-break space, the
     * BOM, zero-width characters and the word joiner; interior characters are kept.
     */
    private static String trimInvisible(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && isInvisible(value.charAt(start))) start++;
        while (end > start && isInvisible(value.charAt(end - 1))) end--;
        return value.substring(start, end);
    }

    private static boolean isInvisible(char value) {
        return Character.isWhitespace(value)
                || Character.isSpaceChar(value)
                || value == '\ufeff'
                || value == '\u200b'
                || value == '\u200c'
                || value == '\u200d'
                || value == '\u2060';
    }
}
