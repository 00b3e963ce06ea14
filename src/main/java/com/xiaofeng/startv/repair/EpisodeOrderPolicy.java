/*
 * Maps between the order in which episodes are displayed and their source order, and sizes the
 * episode grid. display returns a read-only view over the given list rather than a copy, so every
 * lookup goes through sourceIndex and reflects the list's current contents.
 */
package com.xiaofeng.startv.repair;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/** Pure episode-order policy used by the detail page. */
public final class EpisodeOrderPolicy {
    private EpisodeOrderPolicy() {}

    /**
     * The mapping is its own inverse: with size 10 and descending, display 0 maps to source 9 and
     * 9 maps to 0; any index, including every index when size is 0, throws if out of range.
     */
    public static int sourceIndex(int displayIndex, int size, boolean descending) {
        if (displayIndex < 0 || displayIndex >= size) {
            throw new IndexOutOfBoundsException("无效选集位置");
        }
        return descending ? size - 1 - displayIndex : displayIndex;
    }

    public static <T> List<T> display(List<T> episodes, boolean descending) {
        return new DisplayList<>(episodes, descending);
    }

    /**
     * Height of the episode grid: rows of 56 dp, capped at half the screen
     * height clamped to the range 144 to 420 dp.
     */
    public static int viewportHeightDp(int screenHeightDp, int episodeCount, int spanCount) {
        if (episodeCount <= 0) return 0;
        // Example: a screen of 800 dp caps at 400; 25 episodes in 4 columns give 7 rows, 392 dp,
        // under the cap. A span below 1 counts as 1, and long arithmetic keeps rows*56 from
        // overflowing.
        int maximum = Math.max(144, Math.min(420, screenHeightDp / 2));
        long rows = ((long) episodeCount + Math.max(1, spanCount) - 1L)
                / Math.max(1, spanCount);
        return (int) Math.min(maximum, rows * 56L);
    }

    /**
     * Only get and size are overridden, so AbstractList makes this view reject add, set and
     * remove.
     */
    private static final class DisplayList<T> extends AbstractList<T>
            implements RandomAccess {
        private final List<T> episodes;
        private final boolean descending;

        DisplayList(List<T> episodes, boolean descending) {
            this.episodes = episodes;
            this.descending = descending;
        }

        @Override
        public T get(int index) {
            return episodes.get(sourceIndex(index, episodes.size(), descending));
        }

        @Override
        public int size() {
            return episodes.size();
        }
    }
}
