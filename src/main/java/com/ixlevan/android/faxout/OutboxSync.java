/*
 * Refreshes the contact binding stored with each fax outbox recipient row, meaning the contact
 * link and display name. sync walks every outbox record and hands each id to
 * syncSingleOutboxRecord. That method, for each recipient row, rebuilds the stored binding with
 * readSyncBind and asks Cont.Acts.syncBind to resolve it against the current mailbox. It then
 * writes the result back with updateOutboxBind. syncSinglePhoneRecord does the same for one row
 * fetched by its id. Every public method catches Throwable and logs it instead of throwing.
 */
package com.ixlevan.android.faxout;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;

public class OutboxSync {

    /**
     * Column names in the order that their comments number them. Code that reads rows by position
     * depends on this order.
     */
    public static final String[] TO_PHONE_SUMMARY_PROJECTION = new String[] {
            // 0
            "_id",
            // 1
            "FK_OUTBOX_ID",
            // 2
            "CONTACT_ID",
            // 3
            "LOOKUP_KEY",
            // 4
            "DISPLAY_NAME",
            // 5
            "NUMBER",
            // 6
            "PHONE_DATA_ID",
            // 7
            "FIRST_NAME",
            // 8
            "BIND_HAS_CONTACT",
            // 9
            "BIND_IS_PERSONAL_CONTACT",
    };

    private static final String TAG = "[RC]OutboxSync";

    /**
     * Returns true only after every outbox row has been visited. It returns false when the cursor
     * is null or empty, when termination is requested, or when the outer try fails. A failure on a
     * single row is logged and the loop moves on. For example, with three rows and termination
     * flagged after the first, one record is synced and false is returned.
     */
    public static final boolean sync(LocalSyncService.LocalSyncControl sync) {

        MktLog.w(TAG, "sync(LocalSyncControl)");

        Cursor cursor = null;
        try {
            cursor = FaxOutDAO.getOutBoxCursor(sync.getContext());
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    try {
                        // Termination is checked before each row, so a stop request takes effect
                        // between records and never in the middle of one.
                        if (sync.isTerminated()) {
                            return false;
                        }

                        // Column 1 of the outbox cursor holds the outbox id that recipient rows
                        // refer to.
                        String outBoxId = cursor
                                .getString(1);
                        syncSingleOutboxRecord(sync.getContext(), outBoxId);

                    } catch (Throwable error) {
                        MktLog.e(TAG, "sync (read): ", error);
                    }

                } while (cursor.moveToNext());
            } else {
                return false;
            }

        } catch (Throwable error) {
            MktLog.e(TAG, "sync: ", error);
            return false;
        } finally {
            // The finally block closes the cursor on every exit, including the early return false
            // on termination.
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Loads one recipient row by id and writes it back only when syncBind reports a real change.
     * Unlike the per-outbox path, an unchanged row with an unknown number does not get the number
     * put in as its name.
     */
    public static final void syncSinglePhoneRecord(Context context, long phoneId) {

        Cursor cursor = null;

        Uri uri = UriHelper.getUri("outbox_to_phone",
                -1L,
                phoneId);

        try {
            cursor = context.getContentResolver().query(uri, OutBoxProjection.TO_PHONE_SUMMARY_PROJECTION,
                    null, null, null);

            if (null == cursor || !cursor.moveToFirst()) {
                return;
            }

            long id = cursor.getLong(0);
            Cont.Acts.ContactBinding oldBind = readSyncBind(context, cursor);

            // The mailbox id is read on every call, so the binding resolves against whichever user
            // is current.
            long mailboxId =  CurrentUserSettings.getSettings(context).getCurrentMailboxId();
            Cont.Acts.BindSync bindSync = Cont.Acts.syncBind(context, mailboxId, oldBind);

            if (bindSync.syncState == Cont.Acts.BindSync.State.INVALID_RECORD
                    || bindSync.syncState == Cont.Acts.BindSync.State.NOT_CHANGED) {
                return;
            }

            updateOutboxBind(context, id, bindSync);

        } catch (Throwable error) {
            MktLog.e(TAG, " get faxout to phone cursor error: " + error.toString());

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Visits every recipient row of one outbox. A row is written back when the binding changed, or
     * when the row has no contact and its stored name differs from its local canonical number.
     */
    public static final void syncSingleOutboxRecord(Context context, String outboxId) {

        Cursor phoneCursor = null;

        try {
            phoneCursor = FaxOutDAO.getFaxOutToPhoneCursor(context, outboxId);
            if (null == phoneCursor || !phoneCursor.moveToFirst()) {
                return;
            }

            do {
                long id = phoneCursor.getLong(0);
                Cont.Acts.ContactBinding oldBind = readSyncBind(context, phoneCursor);

                // Read per row, so each binding resolves against the current mailbox.
                long mailboxId =  CurrentUserSettings.getSettings(context).getCurrentMailboxId();
                Cont.Acts.BindSync bindSync = Cont.Acts.syncBind(context, mailboxId, oldBind);

                // With an unchanged or invalid result, a row with no contact still gets written.
                // For example, a stored name of "Bob" with no contact is replaced by the canonical
                // number. Any other unchanged row is skipped.
                if (bindSync.syncState == Cont.Acts.BindSync.State.INVALID_RECORD
                        || bindSync.syncState == Cont.Acts.BindSync.State.NOT_CHANGED) {
                    // the phone number is an unknown phone number
                    if (!bindSync.bind.hasContact
                            && !bindSync.bind.cpn.getLocalCanonical().equals(
                                    bindSync.bind.displayName)) {
                        bindSync.bind.displayName = bindSync.bind.cpn.getLocalCanonical();
                    } else {
                        // In a do-while, continue jumps to the moveToNext test, so the loop still
                        // moves to the next row.
                        continue;
                    }
                }

                updateOutboxBind(context, id, bindSync);

            } while (phoneCursor.moveToNext());

        } catch (Throwable error) {
            MktLog.e(TAG, " get faxout to phone cursor error: "
                    + error.toString());
        } finally {
            if (phoneCursor != null && !phoneCursor.isClosed()) {
                phoneCursor.close();
            }
        }
    }

    /**
     * Rebuilds the stored binding from the current cursor row: the number from column 5, the name
     * from column 4, and the number's validity from parsing it. The contact fields are filled only
     * when the flag read from column 9 is positive; otherwise they keep their defaults.
     */
    private static Cont.Acts.ContactBinding readSyncBind(Context context, Cursor cursor) {

        Cont.Acts.ContactBinding oldBind = new Cont.Acts.ContactBinding();

        oldBind.originalNumber = cursor.getString(5);
        oldBind.displayName = cursor.getString(4);
        oldBind.cpn = new ContactPhoneNumber(oldBind.originalNumber);
        oldBind.isValid = oldBind.cpn.isValid;

        oldBind.hasContact = cursor.getInt(9) > 0;

        if (oldBind.hasContact) {
            oldBind.contact_id = cursor.getInt(2);
            oldBind.phoneId = cursor.getInt(6);
            // For a bound contact the stored number doubles as the phone number.
            oldBind.phoneNumber = oldBind.originalNumber;
            oldBind.lookup_key = cursor.getString(3);
            oldBind.isPersonalContact = cursor.getInt(10) > 0;
        }
        return oldBind;
    }

    /**
     * Writes the binding fields onto one recipient row through the content resolver. An empty
     * display name falls back to the canonical number when the number is valid, or to the raw
     * number otherwise. For example, an empty name with a valid number stores the canonical form.
     * Errors are logged and the row is left unchanged.
     */
    private static void updateOutboxBind(Context context, long recordId, Cont.Acts.BindSync bindSync) {

        try {

            Uri uri = UriHelper.getUri("outbox_to_phone",
                    -1L,
                    recordId);

            String displayName = bindSync.bind.displayName;

            if (TextUtils.isEmpty(displayName)) {
                if (bindSync.bind.isValid) {
                    displayName = bindSync.bind.cpn.getLocalCanonical();
                } else {
                    displayName = bindSync.bind.originalNumber;
                }
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("BIND_HAS_CONTACT", Boolean.valueOf(bindSync.bind.hasContact));
            contentValues.put("BIND_IS_PERSONAL_CONTACT",
                    Boolean.valueOf(bindSync.bind.isPersonalContact));
            contentValues.put("PHONE_DATA_ID",
                    Long.valueOf(bindSync.bind.phoneId));
            contentValues.put("LOOKUP_KEY",
                    bindSync.bind.lookup_key);
            contentValues.put("CONTACT_ID",
                    Long.valueOf(bindSync.bind.contact_id));
            contentValues.put("DISPLAY_NAME",
                    displayName);

            context.getContentResolver().update(uri, contentValues,
                    null, null);

        } catch (Throwable error) {
            MktLog.e(TAG, "updateOutBoxBind error: ", error);
        }

    }
}
