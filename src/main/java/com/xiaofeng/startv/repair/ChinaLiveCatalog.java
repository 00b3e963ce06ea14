/*
 * Filters an M3U playlist down to the entries whose EXTINF title equals one fixed channel name.
 * Each matching stream URL is written out again with a fixed group title and display name.
 * UPSTREAM names the source playlist and URL an app-internal address.
 */
package com.xiaofeng.startv.repair;

/** Extracts the CCTV-9 entry from the upstream playlist. */
final class ChinaLiveCatalog {
    private ChinaLiveCatalog() {}
    static final String UPSTREAM =
            "https://raw.githubusercontent.com/example-user/ChinaIPTV/main/cnTV_AutoUpdate.m3u8";
    static final String URL = "startv://live/china";

    static boolean accepts(String name) { return "CCTV-9 纪录".equals(name); }

    /** Returns an M3U fragment holding only the accepted channels. */
    static String cctv(String upstream) {
        // pending holds the new display name set by the last matching EXTINF line. The next
        // non-comment line clears it, so a URL is kept only when it directly follows a matching
        // tag and starts with http or https. Titles are taken after the last comma and trimmed
        // before matching.
        StringBuilder result = new StringBuilder();
        String pending = "";
        for (String line : upstream.split("\\r?\\n")) {
            if (line.startsWith("#EXTINF:")) {
                String name = line.substring(line.lastIndexOf(',') + 1).trim();
                pending = accepts(name) ? "CCTV-9央视纪录（标清备用）" : "";
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (!pending.isEmpty() && (line.startsWith("https://") || line.startsWith("http://")))
                    result.append("#EXTINF:-1 group-title=\"央视频道\",").append(pending).append('\n').append(line).append('\n');
                pending = "";
            }
        }
        return result.toString();
    }
}
