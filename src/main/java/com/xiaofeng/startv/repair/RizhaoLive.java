/*
 * Turns an app-side placeholder playlist address into the live playlist address listed by a remote
 * channel API. Addresses outside the prefix pass through unchanged, and the only accepted
 * placeholder is the one ending in 6.m3u8. For it, the JSON array is fetched and the record with
 * id "6" must appear exactly once and be marked as video. Its m3u8 address is then checked against
 * a fixed https host, path and signed query before it is returned, and every failure surfaces as a
 * PlaybackResolveException.
 */
package com.xiaofeng.startv.repair;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Resolves the Rizhao news channel entry to a validated, signed live playlist address. */
final class RizhaoLive {
    private static final String PREFIX = "https://broadcast.startv.invalid/rzw/";
    private static final String API = "https://mapi.rzw.com.cn/api/v1/channel.php?";
    /**
     * The whole raw query must be "_upt=" plus 8 hex digits and then 10 decimal digits, so any
     * extra parameter makes the match fail.
     */
    private static final Pattern SIGNATURE = Pattern.compile("_upt=[0-9a-fA-F]{8}[0-9]{10}");

    private RizhaoLive() {
    }

    static String resolve(String source) throws Exception {
        if (!source.startsWith(PREFIX)) {
            return source;
        }
        if (!"https://broadcast.startv.invalid/rzw/6.m3u8".equals(source)) {
            throw new SourceEngine.PlaybackResolveException("日照频道入口无效，请刷新频道列表");
        }
        // Only the single accepted placeholder reaches this request, so other entries under the
        // prefix never touch the network.
        SourceEngine.Resource resource = SourceEngine.getResource(
                API,
                Collections.singletonMap("Referer", "https://www.rzw.com.cn/"),
                256 * 1024,
                4_000
        );
        try {
            JSONArray channels = new JSONArray(new String(resource.bytes, StandardCharsets.UTF_8));
            JSONObject target = null;
            // The loop scans the whole array instead of stopping at the first match, so that a
            // second id "6" record is caught; entries that are not objects are skipped.
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.optJSONObject(i);
                if (channel == null || !"6".equals(channel.optString("id"))) {
                    continue;
                }
                if (target != null) {
                    throw new SourceEngine.PlaybackResolveException("日照新闻综合频道信息重复，请稍后重试");
                }
                target = channel;
            }
            // A missing record, or an audio_only value other than the string "0" (an absent key
            // reads as empty), is rejected.
            if (target == null || !"0".equals(target.optString("audio_only"))) {
                throw new SourceEngine.PlaybackResolveException("日照新闻综合暂未提供视频地址，请稍后重试");
            }

            String address = target.optString("m3u8");
            // Malformed text makes URI.create throw IllegalArgumentException, which the catch
            // turns into the format error; an empty m3u8 parses but fails the scheme check.
            URI video = URI.create(address);
            if (!"https".equals(video.getScheme())
                    || !"live.rzw.com.cn".equals(video.getHost())
                    || !"/xwzh/playlist.m3u8".equals(video.getRawPath())
                    || video.getRawUserInfo() != null
                    || video.getRawFragment() != null
                    || ((video.getPort() != -1 && video.getPort() != 443))
                    || video.getRawQuery() == null
                    || !SIGNATURE.matcher(video.getRawQuery()).matches()) {
                throw new SourceEngine.PlaybackResolveException("日照新闻综合播放地址已变更，请更新应用后重试");
            }
            return address;
        } catch (JSONException | IllegalArgumentException error) {
            throw new SourceEngine.PlaybackResolveException("日照新闻综合返回格式异常，请稍后重试");
        }
    }
}
