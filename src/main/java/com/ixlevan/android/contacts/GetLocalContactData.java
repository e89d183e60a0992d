/*
 * Turns a phone book contact's numbers into PhoneData rows, and maps a raw contact id to its
 * contact id through the platform contacts provider. getPhoneData asks Cont.acts() for the
 * contact's numbers. It drops entries with no raw number and, when asked, those PersonalFavorites
 * already holds, keeping the rest in the order returned. Both methods are static and keep no state
 * between calls.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a personal (phone book) contact's phone numbers into the rows that the event detail's
 * number pickers show.
 */
public class GetLocalContactData {

    /** One number of a personal contact, with the label of its type. */
    public static class PhoneData {
        public Cont.Acts.TaggedContactPhoneNumber num;
        public String type;

        public PhoneData(Cont.Acts.TaggedContactPhoneNumber num, String type) {
            this.num = num;
            this.type = type;
        }
    }

    private GetLocalContactData() {
    }

    /**
     * The contact's numbers that have a number at all; with onlyNotFavorites, only those that are
     * not yet personal favorites.
     */
    public static ArrayList<PhoneData> getPhoneData(Context context, long contactId,
            boolean onlyNotFavorites) {
        ArrayList<PhoneData> result = new ArrayList<PhoneData>();
        List<Cont.Acts.TaggedContactPhoneNumber> numbers =
                Cont.acts().getPersonalContactPhoneNumbers(context, contactId, false);
        // A null list from the lookup gives an empty result, never null, so callers can loop over
        // it directly.
        if (numbers == null) {
            return result;
        }
        for (Cont.Acts.TaggedContactPhoneNumber number : numbers) {
            // Testing cpn first avoids a null dereference; an entry whose raw number is null or
            // empty is left out of the pickers.
            if (number.cpn == null || TextUtils.isEmpty(number.cpn.getNumRaw())) {
                continue;
            }
            if (onlyNotFavorites && PersonalFavorites.isFavorite(number.id, context)) {
                continue;
            }
            result.add(new PhoneData(number, number.numberTag));
        }
        return result;
    }

    /** The contact that a raw contact belongs to, or -1. */
    public static long getContactIdOfRawContact(Context context, long rawContactId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {ContactsContract.RawContacts.CONTACT_ID},
                    ContactsContract.RawContacts._ID + " = ?", new String[] {String.valueOf(rawContactId)}, null);
            // moveToFirst is false on an empty cursor, so an unknown raw contact id gives -1; the
            // finally closes the cursor on every path, even when the query throws.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
