/*
 * Pure functions that turn a window width in dp, or device flags, into layout choices. AdaptiveUi
 * calls them from its width listeners, so they hold no state and each can be checked with plain
 * numbers.
 */
package com.xiaofeng.startv.repair;

/** Pure display decisions shared by TV navigation and mobile reflow. */
public final class AdaptiveLayoutPolicy {
    private AdaptiveLayoutPolicy() {}

    public static boolean isTelevision(boolean uiModeTelevision, boolean leanback, boolean touchscreen) {
        // A TV UI mode decides on its own; a leanback device counts as TV only when it has no
        // touchscreen.
        return uiModeTelevision || (leanback && !touchscreen);
    }

    public static int posterColumns(float widthDp) {
        // One column per 140 dp, truncated and clamped to 2..5; e.g. 411 dp gives 2 (2.9
        // truncated), 900 dp gives 6, clamped to 5.
        return Math.max(2, Math.min(5, (int) (widthDp / 140f)));
    }

    public static int episodeColumns(float widthDp) {
        // One column per 96 dp, clamped to 2..8; e.g. 360 dp gives 3.
        return Math.max(2, Math.min(8, (int) (widthDp / 96f)));
    }

    public static boolean stackDetail(float widthDp) {
        return widthDp < 480f;
    }

    public static boolean stackSettings(float widthDp) {
        return widthDp < 480f;
    }

    public static int liveGroupWidth(float widthDp) {
        // Thirty percent of the width, clamped to 88..160 dp; e.g. 360 dp gives 108.
        return Math.round(Math.max(88f, Math.min(160f, widthDp * 0.30f)));
    }

    /** Converts a content width into a per-span poster width. */
    public static int posterImageWidth(int contentWidthPx, int columns, int horizontalInsetPx) {
        // Both the divisor and the result are kept at least 1, so zero columns or an oversized
        // inset cannot divide by zero or give a non-positive width.
        return Math.max(1, (contentWidthPx / Math.max(1, columns)) - horizontalInsetPx);
    }
}
