package com.ixlevan.android.search;

import android.content.Context;

import java.util.SortedSet;

/**
 * Each subclass targets one contacts provider API level and adds its matches to a caller-supplied
 * sorted set, so duplicates collapse by the set's ordering.
 */
public abstract class ContactsSearchAgent {
    /**
     * Performs personal contact search by name and phone number
     * and stores every match as a {@link SearchItem}.
     *
     * @param context        Current context.
     * @param s              Query string.
     * @param processedQuery Processed query string.
     * @param result_set     Set to store search results.
     */
    abstract void searchAndStorePersonalContacts(Context context, String s, String processedQuery, SortedSet<SearchItem> result_set);
}
