/*
 * Holds channel-source constants and a generation and revision pair for spotting stale results:
 * begin records a revision and starts a new generation, accepts requires both to match, and cancel
 * invalidates the current generation.
 */
package com.xiaofeng.startv.repair;

final class LiveUiState {
    static final String STARTER = "startv://live/basic";
    static final String LEGACY_IPV6 = "https://raw.githubusercontent.com/fanmingming/live/main/tv/m3u/ipv6.m3u";
    static final String LEGACY_PUBLIC = "https://cdn.jsdelivr.net/gh/Guovin/iptv-api@gd/output/result.m3u";
    static final String CHINA_ALTERNATE = "https://iptv-org.github.io/iptv/countries/cn.m3u";
    static final String INTERNATIONAL_NEWS = "https://iptv-org.github.io/iptv/categories/news.m3u";

    private int generation;
    private long revision;

    /**
     * True only for non-custom sources that are null, empty or the starter.
     */
    static boolean upgradeCoverage(String current, boolean custom) {
        return !custom && (current == null || current.isEmpty() || STARTER.equals(current));
    }

    /**
     * Also moves the two legacy sources to the new default.
     */
    static boolean upgradeChinaDefault(String current, boolean custom) {
        return !custom && (current == null || current.isEmpty() || STARTER.equals(current)
                || LEGACY_PUBLIC.equals(current) || LEGACY_IPV6.equals(current));
    }

    int begin(long expectedRevision) {
        revision = expectedRevision;
        return ++generation;
    }

    boolean accepts(int memberGeneration, long memberRevision) {
        return generation == memberGeneration && revision == memberRevision;
    }

    void cancel() { generation++; }
}
