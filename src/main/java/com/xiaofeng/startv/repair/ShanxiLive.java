/*
 * Turns a placeholder stream address into a signed HLS address that is fetched fresh on each call,
 * while any other address is returned unchanged. Two placeholders are recognised, and each maps to
 * an item id, the expected stream path and a channel label used in error text. The signing
 * response must report code 200 with a data object. The returned address must then use https on
 * the expected host and exact path, with no user info, no fragment, the default port and a query
 * that matches SIGNATURE. Any mismatch or parse failure becomes a PlaybackResolveException.
 */
package com.xiaofeng.startv.repair;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Resolves Shanxi channel IDs to current signed HLS URLs without storing them. */
final class ShanxiLive {
    private static final String PREFIX = "https://broadcast.startv.invalid/sxrtv/";
    private static final String API =
            "https://dyhhplus.sxrtv.com/tapi/custom/huawei_live_secret.jsp?itemId=";
    /**
     * The whole query must be these two parameters in this order, with 64 and 8 hex digits.
     */
    private static final Pattern SIGNATURE = Pattern.compile(
            "hwSecret=[0-9a-fA-F]{64}&hwTime=[0-9a-fA-F]{8}");

    private ShanxiLive() {}

    static String resolve(String merged) throws Exception {
        if (!merged.startsWith(PREFIX)) return merged;
        final String itemId;
        final String path;
        final String channel;
        // Any other address under the prefix is rejected instead of passed through.
        if (merged.equals(PREFIX + "11.m3u8")) {
            itemId = "11"; path = "/live/sxtymlive.m3u8"; channel = "太原1";
        } else if (merged.equals(PREFIX + "5.m3u8")) {
            itemId = "5"; path = "/live/sxjzmlive.m3u8"; channel = "晋中综合";
        } else {
            throw new SourceEngine.PlaybackResolveException(
                    "山西频道入口无效，请刷新频道列表");
        }
        // Sends a Referer header and caps the response body at 256 KiB.
        SourceEngine.Resource response = SourceEngine.getResource(API + itemId,
                Collections.singletonMap("Referer", "https://www.sxrtv.com/"),
                256 * 1024, 4000);
        try {
            JSONObject root = new JSONObject(new String(
                    response.bytes, StandardCharsets.UTF_8));
            JSONObject data = root.optJSONObject("data");
            if (root.optInt("code", -1) != 200 || data == null) {
                throw new SourceEngine.PlaybackResolveException(channel
                        + "暂未提供播放地址，请稍后重试");
            }
            String signed = data.optString("address");
            URI uri = URI.create(signed);
            // A port of -1 means none was given, which together with 443 is the only accepted
            // case.
            int port = uri.getPort();
            if (!"https".equals(uri.getScheme())
                    || !"citymlive.sxrtv.com".equals(uri.getHost())
                    || !path.equals(uri.getRawPath())
                    || uri.getRawUserInfo() != null || uri.getRawFragment() != null
                    || (port != -1 && port != 443)
                    || uri.getRawQuery() == null
                    || !SIGNATURE.matcher(uri.getRawQuery()).matches()) {
                throw new SourceEngine.PlaybackResolveException(channel
                        + "播放地址已变更，请更新应用后重试");
            }
            return signed;
        } catch (JSONException | IllegalArgumentException cause) {
            throw new SourceEngine.PlaybackResolveException(channel
                    + "返回格式异常，请稍后重试");
        }
    }
}
