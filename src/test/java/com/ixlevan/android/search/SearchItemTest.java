/*
 * Uses ItemComparator as the ordering of a TreeSet of SearchItems and checks how duplicate entries
 * collapse. Of four entries, two have the same number and names that differ only in case, so the
 * set keeps three. The first entry sorts lowest by name, and the next is the one carrying the
 * shared number.
 */
package com.ixlevan.android.search;

import static org.junit.Assert.assertEquals;

import java.util.TreeSet;

import org.junit.Test;

/** The result set of SearchProvider: ordered by name, one entry per name and number. */
public class SearchItemTest {
    @Test
    public void sameNameAndNumberFoundTwiceIsOneResult() {
        TreeSet<SearchItem> results = new TreeSet<SearchItem>(new SearchItem.ItemComparator());
        results.add(new SearchItem(-1, "bob Stone", "+14155550123", -1, "Direct: ", 5, 5, null));
        results.add(new SearchItem(1, "Bob Stone", "+14155550123", 2, "Mobile: ", 9, 3, "k"));
        results.add(new SearchItem(-1, "Ann Lee", "101", -2, "Ext: ", 1001, 1, null));
        results.add(new SearchItem(-1, "Bob Stone", "102", -2, "Ext: ", 1002, 2, null));
        // Four adds give three entries, since the two with the shared number count as one.
        assertEquals(3, results.size());
        // Column 1 of getColumns holds the name and column 2 the number, as the assertions read
        // them.
        assertEquals("Ann Lee", results.first().getColumns()[1]);
        assertEquals("+14155550123", results.higher(results.first()).getColumns()[2]);
    }
}
