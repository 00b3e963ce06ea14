/*
 * Decides how playback recovers from a failure: which errors and HTTP statuses are worth retrying,
 * where to resume, and which entry in a refreshed list is the same episode or channel. Attempts
 * holds the state of one recovery session: a shared 55-second wait budget with per-phase timeouts,
 * a visited set that keeps a URL or request from being tried twice, and a map that lets only one
 * request own each resolved address. Health ranks candidate keys by recent outcomes, and Intent
 * keeps the user's play choice apart from lifecycle pauses. The title-matching helpers all compare
 * text only after passing it through normalized.
 */
package com.xiaofeng.startv.repair;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FailoverPolicy {
    /**
     * Counts the first attempt, so tryRequest allows at most four alternatives.
     */
    static final int MAX_ATTEMPTS = 5;
    static final long INITIAL_TIMEOUT_MS = 18_000L;
    static final long REBUFFER_TIMEOUT_MS = 15_000L;
    /**
     * A rebuffer phase is not capped by this budget; an initial phase is.
     */
    static final long TOTAL_WAIT_MS = 55_000L;

    private FailoverPolicy() {
    }

    // A position at or beyond a known duration is pulled back to one second before the end.
    static long resumePosition(long position, long duration) {
        // An unknown duration (zero or negative) only clamps the position at zero; with duration
        // 500 and position 600 the result is 0, not -500.
        if (duration > 0 && position >= duration) return Math.max(0L, duration - 1_000L);
        return Math.max(0L, position);
    }

    /**
     * Same as the four-argument form with no excluded interrupt.
     */
    static boolean recoverable(
            Throwable error,
            boolean declaredRecoverable,
            int declaredHttpStatus
    ) {
        return recoverable(error, declaredRecoverable, declaredHttpStatus, null);
    }

    /**
     * Any fatal type anywhere in the cause chain answers false at once, even when an HTTP status
     * was declared. A nonzero declaredHttpStatus then decides alone: 403, 404, 408, 410 and any
     * 5xx are retried, while a 401 is not, even with a SocketException in the chain. With status
     * 0, either a transport exception in the chain or declaredRecoverable is enough.
     */
    static boolean recoverable(
            Throwable error,
            boolean declaredRecoverable,
            int declaredHttpStatus,
            Throwable excludedNonTimeout
    ) {
        boolean transport = false;
        // The cap of 16 bounds the walk, so a cause chain that loops back on itself still ends.
        for (int depth = 0; error != null && depth < 16; depth++, error = error.getCause()) {
            // An InterruptedIOException that is not a socket timeout is fatal. The one exception
            // is the excludedNonTimeout instance itself, and only when its class is exactly
            // InterruptedIOException; a subclass passed in stays fatal.
            if (error instanceof javax.net.ssl.SSLException
                    || error instanceof java.security.cert.CertificateException
                    || error instanceof SecurityException
                    || error instanceof LinkageError
                    || error instanceof ClassNotFoundException
                    || error instanceof java.util.concurrent.CancellationException
                    || error instanceof InterruptedException
                    || (error instanceof java.io.InterruptedIOException
                    && !(error instanceof SocketTimeoutException)
                    && (error != excludedNonTimeout
                    || error.getClass() != java.io.InterruptedIOException.class))) {
                return false;
            }
            if (error instanceof SocketTimeoutException
                    || error instanceof java.net.ConnectException
                    || error instanceof java.net.UnknownHostException
                    || error instanceof java.net.SocketException
                    || error instanceof EOFException) {
                transport = true;
            }
        }
        if (declaredHttpStatus != 0) {
            return declaredHttpStatus == 403
                    || declaredHttpStatus == 404
                    || declaredHttpStatus == 408
                    || declaredHttpStatus == 410
                    || declaredHttpStatus >= 500 && declaredHttpStatus < 600;
        }
        return transport || declaredRecoverable;
    }

    /**
     * Returns the index of the only candidate whose episode key equals the desired one. It returns
     * -1 when the desired key is empty or when two candidates share it. With no match,
     * featureFallback lets a lone candidate stand in if both titles are feature labels; desired
     * '1080p中字' with sole candidate '正片' gives 0.
     */
    static int episodeIndex(String desired, List<String> candidates, boolean featureFallback) {
        String key = episodeKey(desired);
        if (key.isEmpty()) return -1;
        int found = -1;
        for (int i = 0; i < candidates.size(); i++) {
            if (key.equals(episodeKey(candidates.get(i)))) {
                if (found >= 0) return -1;
                found = i;
            }
        }
        if (found >= 0) return found;
        return featureFallback
                && candidates.size() == 1
                && featureLabel(desired)
                && featureLabel(candidates.get(0))
                ? 0 : -1;
    }

    static boolean sameChannel(String desiredTitle, String desiredGroup, String candidateTitle, String candidateGroup) {
        return new ChannelMatch(desiredTitle, desiredGroup)
                .matches(candidateTitle, candidateGroup);
    }

    /**
     * Computes the desired channel key and group once, so many candidates can be tested against
     * it. CCTV and the listed channels match across groups, so their group is stored empty, and
     * equals treats two such matchers from different groups as the same.
     */
    static final class ChannelMatch {
        private final String channel;
        private final String group;
        private final boolean crossGroup;

        ChannelMatch(String title, String sourceGroup) {
            channel = channelKey(title);
            crossGroup = CCTV_CHANNEL.matcher(channel).matches()
                    || DISTINCT_CHANNEL.matcher(channel).matches();
            // An empty key never matches anything, so no group is kept for it either.
            group = crossGroup || channel.isEmpty() ? "" : normalized(sourceGroup);
        }

        boolean matches(String title, String sourceGroup) {
            return !channel.isEmpty()
                    && channel.equals(channelKey(title))
                    && (crossGroup || group.equals(normalized(sourceGroup)));
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ChannelMatch that)) return false;
            return channel.equals(that.channel) && group.equals(that.group);
        }

        @Override
        public int hashCode() {
            return channel.hashCode() * 31 + group.hashCode();
        }
    }

    // IPTV display names often carry quality suffixes such as 高清/超清, which are
    // stripped before comparing channels.
    private static final Pattern NUMBER = Pattern.compile(
            "^(?:第|ep(?:isode)?[._-]?)?0*(\\d+)(?:集|话|期)?$"
    );
    /**
     * Matches a whole normalized title made only of a quality or release word plus optional
     * language, subtitle or edition tags, such as '蓝光国语' or 'web-dl中字'.
     */
    private static final Pattern FEATURE = Pattern.compile(
            "^(?:正片|全片|高清|超清|蓝光|蓝光原盘|4k|2160p|1080p|720p|hd|bd|"
                    + "web[-.]?dl|bluray|full)(?:国语|粤语|英语|中英|中字|字幕|双字|"
                    + "高清|超清|中字版|版)*$"
    );
    /**
     * Includes the no-break space, which \s does not cover in Java's default mode.
     */
    private static final Pattern SPACES =
            Pattern.compile("[\\s\\u00a0]+");
    /**
     * Matches one trailing run of tags, optionally bracketed and led by a single '-' or '_'. A
     * separator between two tags breaks the run, so channelKey strips such titles one tag at a
     * time.
     */
    private static final Pattern CHANNEL_QUALITY = Pattern.compile(
            "[-_]?[(\\[]?(?:(?:\\d{3,4}p|[248]k|fhd|uhd|hd|sd|"
                    + "超高清|超清|高清|标清|备用))+[)\\]]?$"
    );
    /**
     * Only numbers 1 to 17 are accepted, with an optional '+' and at most one listed name after
     * them; 'cctv18' and 'cctv5体育新闻' do not match.
     */
    private static final Pattern CCTV_CHANNEL = Pattern.compile(
            "^cctv-?(1[0-7]|[1-9])(\\+)?(?:央视)?(?:综合|财经|综艺|中文国际|"
                    + "体育赛事|体育|电影频道|电影|国防军事|军事农业|电视剧|"
                    + "纪录|科教|戏曲|社会与法|新闻|少儿|音乐|奥林匹克|农业农村)?$"
    );
    /**
     * Whole keys only, so any extra text after one of these names stops it from matching across
     * groups.
     */
    private static final Pattern DISTINCT_CHANNEL = Pattern.compile(
            "^(?:(?:湖南|浙江|东方|北京|江苏|广东|深圳|安徽|山东|湖北|河南|"
                    + "东南|河北|四川|重庆|辽宁|江西|天津|兵团|贵州|黑龙江|"
                    + "内蒙古|宁夏|青海|云南|延边|西藏)卫视|河北电视台|"
                    + "兰州新闻综合频道|广州综合)$"
    );

    /**
     * Strips trailing quality tags repeatedly, then reduces any CCTV form to 'cctv', the number
     * and an optional '+'. 'CCTV-1 综合 高清' normalizes to 'cctv-1综合高清', loses '高清' and becomes
     * 'cctv1'; 'foo-hd-1080p' loses '-1080p' and then '-hd'. A title that is only a tag, such as
     * 'HD', gives an empty key.
     */
    private static String channelKey(String title) {
        String value = normalized(title);
        // A fresh matcher is built after each cut because the value has changed.
        for (Matcher quality = CHANNEL_QUALITY.matcher(value); quality.find();
             quality = CHANNEL_QUALITY.matcher(value)) {
            String prefix = value.substring(0, quality.start());
            // Stops before 'cctv-4k' is cut down to a bare 'cctv', keeping it apart from the
            // numbered channels.
            if ("cctv".equals(prefix) || "cctv-".equals(prefix)) break;
            value = prefix;
        }
        Matcher cctv = CCTV_CHANNEL.matcher(value);
        if (cctv.matches()) {
            return "cctv" + cctv.group(1)
                    + (cctv.group(2) == null ? "" : "+");
        }
        return value;
    }

    private static boolean featureLabel(String title) {
        String value = normalized(title);
        return FEATURE.matcher(value).matches();
    }

    /**
     * A bare episode number, optionally led by 第 or 'ep'/'episode' and followed by 集, 话 or 期,
     * becomes '#' plus the number without leading zeros. So '第03集', 'EP3' and '3' all give '#3'.
     * Any other title is keyed by its own normalized text.
     */
    private static String episodeKey(String title) {
        String value = normalized(title);
        Matcher matcher = NUMBER.matcher(value);
        if (!matcher.matches()) return value;
        String digits = matcher.group(1);
        int first = 0;
        while (first < digits.length() - 1 && digits.charAt(first) == '0') first++;
        return "#" + digits.substring(first);
    }

    /**
     * NFKC folds full-width letters and digits to ASCII, so 'ＣＣＴＶ１' and 'cctv1' compare equal. All
     * whitespace is removed, not just trimmed, and null becomes empty.
     */
    private static String normalized(String value) {
        return value == null ? "" : SPACES.matcher(
                java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFKC)
                        .toLowerCase(java.util.Locale.ROOT)
        ).replaceAll("").trim();
    }

    private static String urlKey(String url) {
        if (url == null) return "";
        int header = url.indexOf('|');
        return (header >= 0 ? url.substring(0, header) : url).trim();
    }

    static String requestKey(String rawUrl, Map<String, String> headers) {
        String url = urlKey(rawUrl);
        TreeMap<String, String> ordered = new TreeMap<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            ordered.put(header.getKey().toLowerCase(java.util.Locale.ROOT), header.getValue());
        }
        StringBuilder key = new StringBuilder()
                .append(url.length()).append(':').append(url);
        for (Map.Entry<String, String> header : ordered.entrySet()) {
            key.append(header.getKey().length()).append(':').append(header.getKey())
                    .append(header.getValue().length()).append(':').append(header.getValue());
        }
        return key.toString();
    }

    // Tracks the total and per-phase wait budgets across playback attempts.
    static final class Attempts {
        /**
         * Keys already tried in this session, seeded with the first URL or request key.
         */
        private final Set<String> visited = new HashSet<>();
        /**
         * Maps a resolved key to the requested key that claimed it first.
         */
        private final Map<String, String> resolved = new HashMap<>();
        private long remaining = TOTAL_WAIT_MS;
        /**
         * -1 means the clock is stopped; otherwise it holds the time the clock was last started.
         */
        private long activeAt = -1;
        private int alternatives;
        /**
         * Time left in the current phase; after ready it is 0, which keeps resume from restarting
         * the clock.
         */
        private long phaseRemaining;
        private boolean buffering;
        private boolean liveRejoined;
        private boolean waiting;
        private boolean canceled;

        /**
         * Seeds visited with urlKey, the form tryAlternative compares; forRequest seeds a
         * requestKey instead, for use with tryRequest.
         */
        Attempts(String url) {
            visited.add(urlKey(url));
        }

        private Attempts() {
        }

        static Attempts forRequest(String requestKey) {
            Attempts attempts = new Attempts();
            attempts.visited.add(requestKey);
            return attempts;
        }

        /**
         * Charges any running time, then opens an 18-second initial phase; the clock stays stopped
         * until resume is called.
         */
        void beginAttempt(long now) {
            pause(now);
            buffering = false;
            waiting = true;
            phaseRemaining = INITIAL_TIMEOUT_MS;
        }

        void beginBuffering(long now) {
            // A repeat call during a rebuffer is ignored so the phase is not reset to full.
            if (buffering) return;
            pause(now);
            buffering = true;
            waiting = true;
            phaseRemaining = REBUFFER_TIMEOUT_MS;
        }

        void resume(long now) {
            // Never starts a canceled session or a spent phase, and a second call keeps the
            // original start time.
            if (!canceled && activeAt < 0 && phaseRemaining > 0) activeAt = now;
        }

        void pause(long now) {
            if (activeAt < 0) return;
            // Elapsed time is charged to both budgets and clamped, so a clock going backwards
            // charges nothing and neither budget drops below zero.
            long elapsed = Math.max(0L, now - activeAt);
            remaining = Math.max(0L, remaining - elapsed);
            phaseRemaining = Math.max(0L, phaseRemaining - elapsed);
            activeAt = -1;
        }

        /**
         * Also clears liveRejoined, so a later stall may rejoin the live edge once more.
         */
        void ready(long now) {
            pause(now);
            phaseRemaining = 0;
            buffering = false;
            waiting = false;
            liveRejoined = false;
        }

        /**
         * After cancel, resume never restarts the clock, delayMs returns 0 and both try methods
         * return false.
         */
        void cancel(long now) {
            pause(now);
            canceled = true;
            waiting = false;
        }

        /**
         * Time left before the current phase times out, counting time running now. With remaining
         * 10000 and a fresh 18000 initial phase started at 0, delayMs(4000) is 6000. A rebuffer
         * phase started at 0 gives 11000 at 4000 even when remaining is 0.
         */
        long delayMs(long now) {
            long liveElapsed = activeAt < 0 ? 0L : Math.max(0L, now - activeAt);
            if (canceled) return 0;
            long budget = buffering ? phaseRemaining : Math.min(phaseRemaining, remaining);
            return Math.max(0L, budget - liveElapsed);
        }

        /**
         * Compares by urlKey, so URLs differing only after '|' count as already visited.
         */
        boolean tryAlternative(String url, long now) {
            return tryRequest(urlKey(url), now);
        }

        /**
         * Records the key as a new alternative unless the session is canceled, the total budget is
         * spent, four alternatives are used, or the key is empty or already seen. The clock is
         * stopped either way, so a new phase needs beginAttempt and resume.
         */
        boolean tryRequest(String prospectiveVisitedKey, long now) {
            pause(now);
            if (canceled || remaining <= 0 || alternatives >= MAX_ATTEMPTS - 1
                    || prospectiveVisitedKey.isEmpty()
                    || visited.contains(prospectiveVisitedKey)) {
                return false;
            }
            visited.add(prospectiveVisitedKey);
            alternatives++;
            return true;
        }

        /**
         * Allows one rejoin per ready cycle without using an alternative or touching visited.
         */
        boolean tryLiveRejoin(long now) {
            pause(now);
            if (canceled || remaining <= 0 || liveRejoined) return false;
            liveRejoined = true;
            return true;
        }

        /**
         * Includes the first attempt, so the value runs from 1 to MAX_ATTEMPTS.
         */
        int count() {
            return alternatives + 1;
        }

        boolean buffering() {
            return buffering;
        }

        boolean waiting() {
            return waiting;
        }

        /**
         * An 18000 phase paused with 13000 left and then running 2000 more gives 7000. After ready
         * the phase is 0, so this reports the whole initial budget.
         */
        long phaseElapsed(long now) {
            long budget = buffering ? REBUFFER_TIMEOUT_MS : INITIAL_TIMEOUT_MS;
            long live = activeAt < 0 ? 0L : Math.max(0L, now - activeAt);
            return budget - phaseRemaining + live;
        }

        /**
         * The first requested URL to reach a resolved URL owns it; later claims succeed only for
         * that same requester, both sides compared by urlKey.
         */
        boolean claimResolved(String requestedUrl, String resolvedUrl) {
            String key = urlKey(resolvedUrl);
            String previous = resolved.get(key);
            if (previous != null) return previous.equals(urlKey(requestedUrl));
            resolved.put(key, urlKey(requestedUrl));
            return true;
        }

        /**
         * Shares the map with claimResolved but keys by URL and headers, so the same resolved
         * address with different headers is a separate claim.
         */
        boolean claimResolvedRequest(String requestedKey, String rawResolvedUrl,
                                    Map<String, String> headers) {
            String key = requestKey(rawResolvedUrl, headers);
            String previous = resolved.get(key);
            if (previous != null) return previous.equals(requestedKey);
            resolved.put(key, requestedKey);
            return true;
        }
    }

    // A short process-local reliability window orders recently successful requests
    // first without permanently changing the playlist's external order.
    static final class Health {
        /**
         * Failures are forgotten after one minute and successes after five. Both are pruned only
         * when order reads them.
         */
        private static final long FAILURE_COOLDOWN_MS = 60_000L;
        private static final long SUCCESS_LIFETIME_MS = 300_000L;

        private static final class HealthEntry {
            final boolean success;
            final long recorded;

            HealthEntry(boolean success, long recorded) {
                this.success = success;
                this.recorded = recorded;
            }
        }

        /**
         * Access-ordered and capped at 64, so adding a 65th key evicts the one least recently read
         * or written; lookups in order count as reads.
         */
        private final Map<String, HealthEntry> entries = new java.util.LinkedHashMap<>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, HealthEntry> eldest) {
                return size() > 64;
            }
        };

        void success(String key, long now) {
            // A later call for the same key replaces the earlier record, so only the latest
            // outcome counts.
            entries.put(key, new HealthEntry(true, now));
        }

        void failure(String key, long now) {
            entries.put(key, new HealthEntry(false, now));
        }

        boolean hasHistory() {
            // Also counts expired records that order has not pruned yet.
            return !entries.isEmpty();
        }

        List<Integer> order(List<String> keys, long now) {
            return order(keys, now, false);
        }

        /**
         * Fresh successes come first, then unknown or expired keys, then fresh failures, but only
         * when keepFailed is set; otherwise failed indices are left out. For keys [a, b, c], with
         * a failed 10 s ago and b a success, the result is [1, 2], or [1, 2, 0] with keepFailed.
         */
        List<Integer> order(List<String> keys, long now, boolean keepFailed) {
            List<Integer> favorable = new ArrayList<>();
            List<Integer> unknown = new ArrayList<>();
            List<Integer> failed = new ArrayList<>();
            for (int index = 0; index < keys.size(); index++) {
                String key = keys.get(index);
                HealthEntry health = entries.get(key);
                if (health != null) {
                    long ttl = health.success ? SUCCESS_LIFETIME_MS : FAILURE_COOLDOWN_MS;
                    // Expiry is inclusive: a failure exactly 60000 ms old already counts as
                    // unknown.
                    if (now - health.recorded >= ttl) {
                        entries.remove(key);
                        health = null;
                    }
                }
                if (health == null) {
                    unknown.add(index);
                } else if (health.success) {
                    favorable.add(index);
                } else if (keepFailed) {
                    failed.add(index);
                }
            }
            favorable.addAll(unknown);
            favorable.addAll(failed);
            return favorable;
        }

        /**
         * Length-prefixes provider and providerId so their boundary can't shift: generation 3,
         * provider 'abc', id '7' and url 'u' give '3:3:abc1:7u'.
         */
        static String key(long generation, String provider, String providerId, String url) {
            return generation + ":" + provider.length() + ":" + provider
                    + providerId.length() + ":" + providerId + url;
        }
    }

    // userPlayIntent is the user's desired media state; lifecyclePaused tracks
    // host lifecycle pauses separately.
    static final class Intent {
        private boolean userPlayIntent = true;
        private boolean lifecyclePaused;

        Intent(boolean startsPaused) {
            lifecyclePaused = startsPaused;
        }

        boolean canPlay() {
            // Either flag alone blocks playback.
            return userPlayIntent && !lifecyclePaused;
        }

        boolean wantsPlay() {
            return userPlayIntent;
        }

        boolean paused() {
            return lifecyclePaused;
        }

        void setPlaying(boolean wantsPlay) {
            // Leaves any lifecycle pause in place, so canPlay may stay false.
            userPlayIntent = wantsPlay;
        }

        void pause() {
            lifecyclePaused = true;
        }

        // Return whether a lifecycle pause was actually resumed.
        boolean resume() {
            // Calling resume twice after one pause returns true, then false.
            boolean wasPaused = lifecyclePaused;
            lifecyclePaused = false;
            return wasPaused;
        }
    }
}
