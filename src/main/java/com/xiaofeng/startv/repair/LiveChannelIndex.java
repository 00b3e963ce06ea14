/*
 * Caches a lookup from (name, group) match keys to the positions of matching channels in a list.
 * The index is rebuilt only when a different list object is passed, and lookups then return the
 * stored position list.
 */
package com.xiaofeng.startv.repair;

import com.xiaofeng.startv.core.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LiveChannelIndex {
    private List<?> catalog;
    private Map<FailoverPolicy.ChannelMatch, List<Integer>> members;

    List<Integer> members(List<?> source, String name, String group) {
        if (source == null) return Collections.emptyList();
        // Identity comparison: while the same list object keeps being passed, changes made to it
        // in place are not reflected in the index.
        if (catalog != source) {
            Map<FailoverPolicy.ChannelMatch, List<Integer>> index = new HashMap<>();
            int size = source.size();
            for (int i = 0; i < size; i++) {
                // Every element must be a Channel, or the cast throws ClassCastException.
                Channel candidate = (Channel) source.get(i);
                FailoverPolicy.ChannelMatch match = new FailoverPolicy.ChannelMatch(
                        candidate.getName(), candidate.getGroup());
                List<Integer> entries = index.get(match);
                if (entries == null) {
                    entries = new ArrayList<>();
                    index.put(match, entries);
                }
                // Positions are added in ascending order, so each list follows catalog order.
                entries.add(i);
            }
            members = index;
            catalog = source;
        }
        FailoverPolicy.ChannelMatch target = new FailoverPolicy.ChannelMatch(name, group);
        // Returns empty when a key built from name and group does not match those same values.
        if (!target.matches(name, group)) return Collections.emptyList();
        List<Integer> entries = members.get(target);
        // The returned list is the cached one itself; changing it changes the index.
        return entries == null ? Collections.<Integer>emptyList() : entries;
    }
}
