/*
 * Runs one query over the contacts phone data rows and adds a SearchItem to the caller's sorted
 * set for each matching row with a non-empty number. A row matches when the query is a prefix of
 * the name or of the number. Numbers are tried both raw and with dashes, spaces and plus signs
 * removed, against both the raw query and the processed query. Each item carries the row id, the
 * contact id and the lookup key, plus a tag taken from the phone type or, for custom types, from
 * the row's own label. Columns are read by the fixed positions defined in PersonalPhones.
 */
package com.ixlevan.android.search;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import com.ixlevan.android.contacts.Cont;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

/**
 * Contact searcher for Android API 2.0 level.
 */

public class ContactsSearchAgent20 extends ContactsSearchAgent {

    private static class SingletonHolder {
        public static final ContactsSearchAgent20 sInstance = new ContactsSearchAgent20();
    }
    public static ContactsSearchAgent getInstance() {
        return SingletonHolder.sInstance;
    }

    private ContactsSearchAgent20() {
    }

    @Override
    void searchAndStorePersonalContacts(Context context, String s, String processedQuery, SortedSet<SearchItem> result_set) {
        // Phone number without dashes, spaces and plus signs.
        String strippedNumber = "REPLACE(REPLACE(REPLACE(" + CommonDataKinds.Phone.NUMBER
                + ", \"-\", \"\"), \" \", \"\"), \"+\", \"\")";
        // The stripped expression nests SQL REPLACE calls, so "+1 555-0100" is compared as
        // "15550100". The arguments pair up in order: the name is checked only against the raw
        // query, while the stripped number and the raw number are each checked against both the
        // raw and the processed query. Every clause is a prefix match.
        Cursor cursor = context.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI,
                PersonalPhones.PERSONAL_PHONE_PROJECTION, CommonDataKinds.Phone.DISPLAY_NAME +
                " LIKE ? || '%' OR " +
                strippedNumber + " LIKE ? || '%' OR " +
                strippedNumber + " LIKE ? || '%' OR " +
                CommonDataKinds.Phone.NUMBER + " LIKE ? || '%' OR " +
                CommonDataKinds.Phone.NUMBER + " LIKE ? || '%'",
                new String[] { s, s, processedQuery, s, processedQuery },
                null);

        if (cursor == null) {
            return;
        }

        if (cursor.getCount() <= 0) {
            cursor.close();
            return;
        }

        Set<SearchContact> cached_contacts = new HashSet<SearchContact>();

        // A fresh cursor sits before its first row, so moveToNext alone visits every row, starting
        // with the first.
        while (cursor.moveToNext()) {
            long id = cursor.getLong(PersonalPhones._ID_INDEX);
            int type = cursor.getInt(PersonalPhones.TYPE_INDEX);
            long contactID = cursor.getLong(PersonalPhones.CONTACT_ID_INDEX);
            String lookupKey = cursor.getString(PersonalPhones.LOOKUP_INDEX);
            String number = cursor.getString(PersonalPhones.NUMBER_INDEX);
            String tag = Cont.acts().getPhoneNumberTag(context, type) + ": ";
            // Custom phone types use their own label when present.
            if (type == CommonDataKinds.Phone.TYPE_CUSTOM) {
                // A custom label replaces the whole tag and does not get the ": " suffix that the
                // type tag has. A null label keeps the type tag.
                String label = cursor.getString(PersonalPhones.LABEL_INDEX);
                if (label != null) tag = label;
            }
            if (!TextUtils.isEmpty(number)
                    && !cached_contacts.contains(new SearchContact(id, number, type))) {
                result_set.add(new SearchItem(1, cursor.getString(PersonalPhones.NAME_INDEX), number, type, tag,
                        id, contactID, lookupKey));
            }
        }
        cursor.close();
    }

    /**
     * Identifies one phone row by its row id, number and type, so it can serve as a hash-set key.
     */
    public static class SearchContact {
        public SearchContact(long id, String number, int type) {
            this.id = id;
            this.number = number;
            this.type = type;
        }

        long id;
        String number;
        int type;

        /**
         * Hashes only the number and type. Because equals also compares id, equal objects still
         * share a hash, and rows that differ only in id land in the same bucket.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((number == null) ? 0 : number.hashCode());
            result = prime * result + type;
            return result;
        }

        /**
         * Requires the exact class, so a subclass instance never compares equal to a
         * SearchContact.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj == null || obj.getClass() != SearchContact.class) {
                return false;
            }

            SearchContact o = (SearchContact) obj;
            return id == o.id && number.equals(o.number) && type == o.type;
        }
    }

    // Contact search Phones table columns.
    // Based on @CommonDataKinds.Phone
    public static final class PersonalPhones {
        private PersonalPhones() {}

        /**
         * The position of each column in this array is the index constant read below. Reordering
         * or inserting a column means updating the matching constants.
         */
        static final String[] PERSONAL_PHONE_PROJECTION = new String[] {
            CommonDataKinds.Phone._ID, // 0
            CommonDataKinds.Phone.CONTACT_ID, // 1
            CommonDataKinds.Phone.DISPLAY_NAME, // 2
            CommonDataKinds.Phone.TYPE, // 3
            CommonDataKinds.Phone.NUMBER, // 4
            CommonDataKinds.Phone.LOOKUP_KEY, // 5
            CommonDataKinds.Phone.LABEL, // 6
        };

        // This indices must agree with projection above.
        static final int _ID_INDEX = 0;
        static final int CONTACT_ID_INDEX = 1;
        static final int NAME_INDEX = 2;
        static final int TYPE_INDEX = 3;
        static final int NUMBER_INDEX = 4;
        static final int LOOKUP_INDEX = 5;
        static final int LABEL_INDEX = 6;
    }
}
