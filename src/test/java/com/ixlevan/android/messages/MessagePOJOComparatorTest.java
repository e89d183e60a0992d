/*
 * Fills a TreeSet ordered by MessagePOJOComparator and reads the ids back in order. Items are
 * ordered by the third constructor argument first, then the second, then the id, all ascending.
 * Tracing the input: 9 comes first because its third argument is 1; the rest share 2, so the two
 * 100s come before 300, and between those 4 precedes 5. The repeated (4, 100, 2) compares equal to
 * the existing entry, so the set keeps only one.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** The order in which message bodies are queued for loading. */
public class MessagePOJOComparatorTest {

    @Test
    public void ordersByPriorityThenDateThenIdAndKeepsDistinctEntries() {
        TreeSet<WeightMessagePOJO> queue = new TreeSet<WeightMessagePOJO>(new MessagePOJOComparator());
        queue.add(new WeightMessagePOJO(7, 300, 2));
        queue.add(new WeightMessagePOJO(5, 100, 2));
        queue.add(new WeightMessagePOJO(9, 900, 1));
        queue.add(new WeightMessagePOJO(4, 100, 2));
        queue.add(new WeightMessagePOJO(4, 100, 2));
        List<Long> ids = new ArrayList<Long>();
        for (WeightMessagePOJO item : queue) {
            ids.add(item.getMsgId());
        }
        assertEquals(java.util.Arrays.asList(9L, 4L, 5L, 7L), ids);
    }
}
