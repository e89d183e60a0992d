/*
 * Holds one contact search result and turns it into a cursor row through getColumns, whose values
 * line up with COLUMN_NAMES. ItemComparator sorts results and lets a sorted collection treat
 * matching ones as a single entry.
 */
package com.ixlevan.android.search;

import java.util.Comparator;

/**
 * One result of the contact search: a name with one of its numbers. kind is 1 for a personal
 * contact and -1 for the company directory; type is the phone type (-1 a company number, -2 an
 * extension) and tag its label as shown, such as "Mobile: ".
 */
public class SearchItem {
    /** The columns of a result row, in the order of getColumns. */
    public static final String[] COLUMN_NAMES = {
            "_id", "display_name", "number", "tag", "type", "phone_id", "contact_id", "lookup_key", "kind"
    };

    /**
     * Not final: setID sets it after construction, and it is 0 until then.
     */
    private int mId;
    private final int mKind;
    private final String mName;
    private final String mNumber;
    private final int mType;
    private final String mTag;
    private final long mPhoneId;
    private final long mContactId;
    private final String mLookupKey;

    public SearchItem(int kind, String name, String number, int type, String tag, long phoneId, long contactId,
            String lookupKey) {
        mKind = kind;
        mName = name;
        mNumber = number;
        mType = type;
        mTag = tag;
        mPhoneId = phoneId;
        mContactId = contactId;
        mLookupKey = lookupKey;
    }

    public void setID(int id) {
        mId = id;
    }

    public Object[] getColumns() {
        return new Object[] {mId, mName, mNumber, mTag, mType, mPhoneId, mContactId, mLookupKey, mKind};
    }

    /**
     * Orders by name (case ignored), then number. The same name with the same number is one entry,
     * whichever search found it.
     */
    public static class ItemComparator implements Comparator<SearchItem> {
        @Override
        public int compare(SearchItem a, SearchItem b) {
            // Names ignore case, so "alice" comes before "Bob", even though 'B' is below 'a' in
            // compareTo.
            int byName = compareText(a.mName, b.mName, true);
            if (byName != 0) {
                return byName;
            }
            // Numbers compare by exact characters: "+1 650" sorts before "650", because '+' is
            // below '6'.
            return compareText(a.mNumber, b.mNumber, false);
        }

        private static int compareText(String a, String b, boolean ignoreCase) {
            if (a == null || b == null) {
                // A null sorts before any text, and two nulls are equal.
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            return ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b);
        }
    }
}
