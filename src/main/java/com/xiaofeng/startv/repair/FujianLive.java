/*
 * Turns one of three fixed route URLs into a Fujian live HLS address by querying a channel info
 * service; any URL outside the prefix passes through unchanged. The route picks both the channel
 * id and the exact stream path the answer must have. The reply must name that id, and the address
 * it returns is checked before use. Every failure becomes a PlaybackResolveException carrying a
 * message for the user.
 */
package com.xiaofeng.startv.repair;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FujianLive {
    private static final String PREFIX =
            "https://broadcast.startv.invalid/fjtv/";
    private static final String API =
            "https://live.fjtv.net/m2o/channel/channel_info.php?channel_id=";

    private FujianLive() {
    }

    static String resolve(String routeUrl) throws Exception {
        // Any URL under the prefix that is not one of the three below is rejected, not passed on.
        if (!routeUrl.startsWith(PREFIX)) return routeUrl;
        String id, expectedPath;
        if ("https://broadcast.startv.invalid/fjtv/665248966136664064.m3u8"
                .equals(routeUrl)) {
            id = "665248966136664064";
            expectedPath = "/dnpd/hd/live.m3u8";
        } else if ("https://broadcast.startv.invalid/fjtv/665248914378952704.m3u8"
                .equals(routeUrl)) {
            id = "665248914378952704";
            expectedPath = "/xwpd/hd/live.m3u8";
        } else if ("https://broadcast.startv.invalid/fjtv/665248752898248704.m3u8"
                .equals(routeUrl)) {
            id = "665248752898248704";
            expectedPath = "/dspd/hd/live.m3u8";
        } else {
            throw new SourceEngine.PlaybackResolveException("福建频道入口无效，请刷新频道列表");
        }
        // Fetches the channel info with a Referer header and the limits given here.
        SourceEngine.Resource resource = SourceEngine.getResource(
                API + id,
                Collections.singletonMap("Referer", "https://live.fjtv.net/"),
                256 * 1024,
                4_000
        );
        try {
            JSONArray rows = new JSONArray(new String(resource.bytes, StandardCharsets.UTF_8));
            // Exactly one row is expected; an empty array and several rows are both treated as no
            // address yet.
            if (rows.length() != 1) {
                throw new SourceEngine.PlaybackResolveException("福建频道暂未提供播放地址，请稍后重试");
            }
            JSONObject row = rows.optJSONObject(0);
            // The row's id must equal the requested one, so a reply for another channel is never
            // played.
            if (row == null || !id.equals(row.optString("id"))) {
                throw new SourceEngine.PlaybackResolveException("福建频道信息不匹配，请刷新频道列表");
            }
            // A missing m3u8 field gives an empty string, whose URI has no scheme and so fails the
            // check below.
            String stream = row.optString("m3u8");
            URI uri = URI.create(stream);
            // Only an https address on the expected host and exact path is returned, with no user
            // info, no fragment, and no port or port 443; the query string is not checked.
            if (!"https".equals(uri.getScheme())
                    || !"live1-fuyun.fjtv.net".equals(uri.getHost())
                    || !expectedPath.equals(uri.getRawPath())
                    || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) {
                throw new SourceEngine.PlaybackResolveException("福建频道播放地址已变更，请更新应用后重试");
            }
            return stream;
        } catch (JSONException | IllegalArgumentException failure) {
            // Invalid JSON or an unparsable address is reported as a format error.
            throw new SourceEngine.PlaybackResolveException("福建频道返回格式异常，请稍后重试");
        }
    }
}
