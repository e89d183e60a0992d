/*
 * Finds phone numbers in the legacy Contacts provider that match a query, either through the
 * owner's name or through the number itself, and adds each one as a SearchItem to a sorted set
 * supplied by the caller. The name path lists the matching people and then queries each person's
 * phone directory. The number path queries the phones table directly, and the entry point runs
 * both paths. Every number goes through one formatter, chosen from the parser's current country
 * code when the single shared instance is built. Rows whose formatted number is empty are dropped,
 * and each helper closes its own cursor.
 */
package com.ixlevan.android.search;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactProxy;
import com.ixlevan.android.phoneparser.PhoneNumberFormatter;
import com.ixlevan.android.phoneparser.PhoneNumberUKFormatter;
import com.ixlevan.android.phoneparser.PhoneNumberUSFormatter;
import com.ixlevan.android.phoneparser.impl.PhoneNumberParserImpl;
import com.ixlevan.android.utils.PhoneUtils;

import java.util.SortedSet;

/**
 * Contact searcher for Android API 1.x level.
 */

public class ContactsSearchAgent1x extends ContactsSearchAgent {

    /**
     * The instance is created the first time getInstance touches this holder class, so the parser
     * lookup in the constructor runs lazily and only once.
     */
    private static class SingletonHolder {
        public static final ContactsSearchAgent1x sInstance = new ContactsSearchAgent1x();
    }
    public static ContactsSearchAgent getInstance() {
        return SingletonHolder.sInstance;
    }

    private PhoneNumberFormatter mFormatter;

    /**
     * Country code "44" selects the UK formatter, and any other code, such as "1", falls back to
     * the US formatter. The choice stays fixed for the lifetime of the shared instance.
     */
    private ContactsSearchAgent1x() {
        PhoneNumberParserImpl parser = (PhoneNumberParserImpl) PhoneUtils.getParser();
		String countryCode = parser.getCurCountrySettings().getCode();
        
        if ("44".equals(countryCode)) {
            // do UK
            mFormatter = new PhoneNumberUKFormatter();
        } else {
            // default to US
            mFormatter = new PhoneNumberUSFormatter();
        }
    }

    /**
     * Column lists for the three queries. Columns are later found with getColumnIndex by name, so
     * the order here is not relied on.
     */
    private static final String[] SEARCH_CONTACT_NAME_PROJECTION = {
        BaseColumns._ID,
        Contacts.PeopleColumns.DISPLAY_NAME,
    };
    private static final String[] GET_CONTACT_PHONES_PROJECTION = {
        Contacts.PhonesColumns.NUMBER,
        Contacts.PhonesColumns.TYPE,
    };
    private static final String[] SEARCH_NUMBER_PROJECTION = {
        Contacts.PhonesColumns.NUMBER,
        Contacts.PhonesColumns.TYPE,
        Contacts.PeopleColumns.DISPLAY_NAME,
    };

    @Override
    void searchAndStorePersonalContacts(Context context, String s, String processedQuery, SortedSet<SearchItem> result_set) {
        searchAndStoreByName(context, s, result_set);
        searchAndStoreByNumber(context, s, result_set);
        // A query that starts with a digit, such as "4412", is searched again as "+4412" so that
        // numbers stored in international form also match. Results from both runs go into the same
        // set, and the set's ordering decides whether a repeat is kept.
        if (PhoneNumberUtils.isISODigit(s.charAt(0))) {
            searchAndStoreByNumber(context, "+" + s, result_set);
        }
    }

    /**
     * The content filter URI does the name matching. The query is URI-encoded so that spaces or
     * slashes in it stay within the single appended path segment.
     */
    private void searchAndStoreByName(Context context, String s, SortedSet<SearchItem> result_set) {
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI, Uri.encode(s)),
                SEARCH_CONTACT_NAME_PROJECTION,
                null,   // Get all contacts matching the filter.
                null,
                null);

        if (cursor == null) {
            return;
        }

        // The do-while below reads a row before it advances, so this check makes sure moveToFirst
        // lands on a real row. A null cursor has nothing to close.
        if (cursor.getCount() <= 0) {
            cursor.close();
            return;
        }

        int column_id = cursor.getColumnIndex(BaseColumns._ID);
        int column_name = cursor.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME);

        cursor.moveToFirst();
        do {
            getAndStorePhoneNumbersForContact(context,
                    cursor.getLong(column_id), cursor.getString(column_name), result_set);
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Reads every phone stored under People/<contactID>/phones. The name is passed in from the
     * caller's row because this projection has no name column.
     */
    private void getAndStorePhoneNumbersForContact(
            Context context, long contactID, String contactName, SortedSet<SearchItem> result_set) {
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(
                        ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactID),
                        Contacts.People.Phones.CONTENT_DIRECTORY),
                GET_CONTACT_PHONES_PROJECTION,
                null,   // Get all the phone numbers of the person.
                null,
                null);
        if (cursor == null) {
            return;
        }

        if (cursor.getCount() <= 0) {
            cursor.close();
            return;
        }

        int column_number = cursor.getColumnIndex(Contacts.PhonesColumns.NUMBER);
        int column_type = cursor.getColumnIndex(Contacts.PhonesColumns.TYPE);

        cursor.moveToFirst();
        do {
            // The formatted string is the value that gets stored, and it also decides whether the
            // row is kept: an empty result skips the row.
            String number = mFormatter.getFormatted(cursor.getString(column_number));

            if (!TextUtils.isEmpty(number)) {
                int type = cursor.getInt(column_type);
                ContactProxy cont = Cont.acts();
                // Labels are ignored here.
                result_set.add(new SearchItem(1, contactName, number, type,
                        cont.getPhoneNumberTag(context, type) + ": ", 0, 0, null));
            }
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Matches a number that starts with the raw query, or a number_key that ends with the query's
     * dialable characters in reverse order. For example, "123" gives the arguments "123" and
     * "321".
     */
    private void searchAndStoreByNumber(Context context, String s, SortedSet<SearchItem> result_set) {
        String selection;
        String selection_args[];
        // Generate the "stripped" search string.
        String s_stripped = PhoneNumberUtils.getStrippedReversed(s);
        if (!TextUtils.isEmpty(s_stripped)) {
            selection = "number LIKE ? || '%' OR number_key LIKE '%' || ?";
            selection_args = new String[] { s, s_stripped };
        } else {
            // When the query has no dialable characters its stripped form is empty, so only the
            // prefix match on the raw number is used.
            selection = "number LIKE ? || '%'";
            selection_args = new String[] { s };
        }
        Cursor cursor = context.getContentResolver().query(
                Contacts.Phones.CONTENT_URI,
                SEARCH_NUMBER_PROJECTION,
                selection,
                selection_args,
                null);
        if (cursor == null) {
            return;
        }

        if (cursor.getCount() <= 0) {
            cursor.close();
            return;
        }

        int column_name = cursor.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME);
        int column_number = cursor.getColumnIndex(Contacts.PhonesColumns.NUMBER);
        int column_type = cursor.getColumnIndex(Contacts.PhonesColumns.TYPE);

        // The phones query itself returns the display name, so each row produces a complete item
        // without a second query per contact.
        cursor.moveToFirst();
        do {
            String number = mFormatter.getFormatted(cursor.getString(column_number));
            if (!TextUtils.isEmpty(number)) {
                int type = cursor.getInt(column_type);
                String name = cursor.getString(column_name);
                ContactProxy cont = Cont.acts();
                // Labels are ignored here.
                result_set.add(new SearchItem(1, name, number, type,
                        cont.getPhoneNumberTag(context, type) + ": ", 0, 0, null));
            }
        } while (cursor.moveToNext());
        cursor.close();
    }


}
