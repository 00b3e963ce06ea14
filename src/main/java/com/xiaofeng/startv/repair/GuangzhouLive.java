/*
 * Turns one of three fixed route URLs into a Guangzhou live HLS address by reading the service's
 * live channel list; any URL outside the prefix passes through unchanged. The route chooses the
 * channel code and the exact stream path. The list is searched for that code with type 1, and the
 * address found is checked before it is returned. Every failure becomes a PlaybackResolveException
 * carrying a message for the user.
 */
package com.xiaofeng.startv.repair;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GuangzhouLive {
    private static final String PREFIX =
            "https://broadcast.startv.invalid/gztv/";
    private static final String API =
            "https://gzbn.gztv.com:7443/media-cloud-manage-app"
                    + "/liveChannel/queryLiveChannelList?type=1";

    private GuangzhouLive() {
    }

    static String resolve(String routeUrl) throws Exception {
        // Any URL under the prefix that is not one of the three below is rejected, not passed on.
        if (!routeUrl.startsWith(PREFIX)) return routeUrl;
        String target;
        String expectedPath;
        if ("https://broadcast.startv.invalid/gztv/3001.m3u8".equals(routeUrl)) {
            target = "3001";
            expectedPath = "/live/zonghes.m3u8";
        } else if ("https://broadcast.startv.invalid/gztv/3002.m3u8".equals(routeUrl)) {
            target = "3002";
            expectedPath = "/live/xinwen.m3u8";
        } else if ("https://broadcast.startv.invalid/gztv/3003.m3u8".equals(routeUrl)) {
            target = "3003";
            expectedPath = "/live/nanguodushi.m3u8";
        } else {
            throw new SourceEngine.PlaybackResolveException("广州频道入口无效，请刷新频道列表");
        }
        // The whole channel list is fetched on each call, with a Referer header, and the target
        // row is picked out below.
        SourceEngine.Resource resource = SourceEngine.getResource(
                API,
                Collections.singletonMap("Referer", "https://www.gztv.com/"),
                256 * 1024,
                4_000
        );
        try {
            JSONObject response = new JSONObject(new String(resource.bytes, StandardCharsets.UTF_8));
            JSONArray rows = response.optJSONArray("data");
            // The reply must carry code 200 and a data array; a missing code reads as -1 and
            // fails.
            if (response.optInt("code", -1) != 200 || rows == null) {
                throw new SourceEngine.PlaybackResolveException("广州频道暂未提供播放地址，请稍后重试");
            }
            // The first row with the target code and type 1 decides: if its address fails the
            // check, the method throws without looking at later rows.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && target.equals(row.optString("code"))
                        && row.optInt("type", -1) == 1) {
                    // A missing httpUrl gives an empty string, which has no scheme and fails the
                    // check.
                    String stream = row.optString("httpUrl");
                    URI uri = URI.create(stream);
                    // Requires https, the expected host and exact path, no user info or fragment,
                    // and no port or port 443; the query string is not checked.
                    if (!"https".equals(uri.getScheme())
                            || !"tencentplaywebsite.gztv.com".equals(uri.getHost())
                            || !expectedPath.equals(uri.getRawPath())
                            || uri.getRawUserInfo() != null
                            || uri.getRawFragment() != null
                            || uri.getPort() != -1 && uri.getPort() != 443) {
                        throw new SourceEngine.PlaybackResolveException("广州频道播放地址已变更，请更新应用后重试");
                    }
                    return stream;
                }
            }
            // Reached when no row matches, including when the data array is empty.
            throw new SourceEngine.PlaybackResolveException("广州频道当前未开放，请选择其他频道");
        } catch (JSONException | IllegalArgumentException failure) {
            // Invalid JSON or an unparsable address is reported as a format error.
            throw new SourceEngine.PlaybackResolveException("广州频道返回格式异常，请稍后重试");
        }
    }
}
