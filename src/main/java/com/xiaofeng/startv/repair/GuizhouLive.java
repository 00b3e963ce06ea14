/*
 * Turns a placeholder playlist URL for one of three Guizhou channels into a live stream URL read
 * from the broadcaster's JSON API. resolve returns any URL outside the placeholder prefix
 * unchanged. It maps the rest to a Channel via channel() and fetches the channel's API record
 * through SourceEngine.getResource with a Referer header. It then checks the reported title and
 * the stream URL's shape before returning the stream. Unknown entries, wrong titles, changed URLs
 * and unparsable replies each raise PlaybackResolveException with a user-facing message.
 */
package com.xiaofeng.startv.repair;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class GuizhouLive {
    private static final String PREFIX = "https://broadcast.startv.invalid/gzstv/";
    private static final String API_PREFIX = "https://api.gzstv.com/v1/tv/";
    private static final String API_SUFFIX = "/?remote_address=&fields=description,title,stream_url,image,author";
    /**
     * The whole raw query must be exactly txSecret with 32 hex digits followed by txTime with 8
     * hex digits, in that order, because matches() rather than find() is used.
     */
    private static final Pattern SIGNATURE = Pattern.compile("txSecret=[0-9a-fA-F]{32}&txTime=[0-9a-fA-F]{8}");
    /**
     * id forms both the placeholder URL and the API path; stream fixes the accepted stream path,
     * e.g. ch01 expects /live/CH01_lo.m3u8.
     */
    private static final Channel SATELLITE = new Channel("ch01", "贵州卫视", "CH01_lo");
    private static final Channel PUBLIC = new Channel("ch02", "公共频道", "CH02_lo");
    private static final Channel FILM = new Channel("ch03", "影视文艺频道", "CH03_lo");

    private GuizhouLive() { }

    static String resolve(String playlistUrl) throws Exception {
        // Playlist URLs from other sources pass through without any network call.
        if (!playlistUrl.startsWith(PREFIX)) return playlistUrl;
        Channel channel = channel(playlistUrl);
        if (channel == null) throw new SourceEngine.PlaybackResolveException("贵州频道入口无效，请刷新频道列表");
        SourceEngine.Resource resource = SourceEngine.getResource(API_PREFIX + channel.id + API_SUFFIX,
                Collections.singletonMap("Referer", "https://www.gzstv.com/tv/" + channel.id),
                256 * 1024, 4000);
        try {
            JSONObject object = new JSONObject(new String(resource.bytes, StandardCharsets.UTF_8));
            // optString yields an empty string for a missing title, so an absent title is handled
            // like a mismatched one.
            if (!channel.title.equals(object.optString("title"))) {
                throw new SourceEngine.PlaybackResolveException(channel.title + "暂未提供播放地址，请稍后重试");
            }
            String stream = object.optString("stream_url");
            // URI.create throws IllegalArgumentException on malformed text, which the catch below
            // turns into the format error; an empty stream_url parses but has no scheme and fails
            // the check.
            URI uri = URI.create(stream);
            // getPort returns -1 when no port is written, so both an omitted port and an explicit
            // 443 pass.
            int remotePort = uri.getPort();
            // Only accept a signed HTTPS stream on the expected host and channel path.
            if (!"https".equals(uri.getScheme()) || !"9bwaz8y2.gzstv.com".equals(uri.getHost())
                    || !channel.path().equals(uri.getRawPath()) || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null || remotePort != -1 && remotePort != 443
                    || uri.getRawQuery() == null || !SIGNATURE.matcher(uri.getRawQuery()).matches()) {
                throw new SourceEngine.PlaybackResolveException(channel.title + "播放地址已变更，请更新应用后重试");
            }
            return stream;
        } catch (JSONException | IllegalArgumentException error) {
            throw new SourceEngine.PlaybackResolveException(channel.title + "返回格式异常，请稍后重试");
        }
    }

    /**
     * Matching is exact string equality, so a different case or an added query string yields null.
     */
    private static Channel channel(String playlistUrl) {
        if ((PREFIX + SATELLITE.id + ".m3u8").equals(playlistUrl)) return SATELLITE;
        if ((PREFIX + PUBLIC.id + ".m3u8").equals(playlistUrl)) return PUBLIC;
        if ((PREFIX + FILM.id + ".m3u8").equals(playlistUrl)) return FILM;
        return null;
    }

    private static final class Channel {
        final String id;
        final String title;
        final String stream;
        Channel(String id, String title, String stream) {
            this.id = id;
            this.title = title;
            this.stream = stream;
        }
        String path() { return "/live/" + stream + ".m3u8"; }
    }
}
