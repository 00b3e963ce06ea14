/*
 * Pure helpers for a source list: choosing the selected index, picking up to six quick indices,
 * and building an unambiguous key from two strings.
 */
package com.xiaofeng.startv.repair;

import java.util.List;

public final class SourceListPolicy {
    private SourceListPolicy() {
    }

    public static int selectedIndex(List<String> labels, String selected) {
        if (labels.isEmpty()) return -1;
        int index = labels.indexOf(selected);
        return index >= 0 ? index : 0;
    }

    /**
     * For example, total 10 with selected index 8 gives 0, 1, 2, 3, 4, 8.
     */
    public static int[] quickIndices(int total, int selectedIndex) {
        int count = Math.min(6, Math.max(0, total));
        int[] out = new int[count];
        for (int index = 0; index < count; index++) out[index] = index;
        if (selectedIndex >= count && selectedIndex < total && count > 0) {
            out[count - 1] = selectedIndex;
        }
        return out;
    }

    /**
     * The length prefix keeps pairs apart: "a","bc" and "ab","c" give different keys, and null
     * becomes -1:.
     */
    public static String fingerprint(String first, String second) {
        return field(first) + field(second);
    }

    private static String field(String value) {
        return value == null ? "-1:" : value.length() + ":" + value;
    }
}
