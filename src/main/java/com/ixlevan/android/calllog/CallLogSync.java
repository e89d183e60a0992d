/*
 * Re-binds the stored call log rows of one mailbox to contacts. sync queries every row with
 * SYNC_PROJECTION, builds a binding from each row, asks Cont.Acts.syncBind whether that binding
 * changed, and collects the rows that need writing. After the cursor is closed, it writes each
 * collected binding back through updateCallLogBind. The static sBindingEnabled flag is read by the
 * reader, the value builder and the writer. The LocalSyncControl is checked for termination before
 * the query, after reading and after each update.
 */
package com.ixlevan.android.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.Cont.Acts.BindSync;
import com.ixlevan.android.contacts.Cont.Acts.ContactBinding;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ringcentralapp.android.R;

import java.util.ArrayList;

public class CallLogSync {

    private static final String LOG_TAG = "[RC]CallLogSync";

    private static final String[] PROJECTION_HAS_MORE_RECORDS = {"RCM_FOLDER", "HAS_MORE_RECORD_ITEM"};

    /**
     * Indexes are fixed: readSyncBind and sync read columns by the numbers noted here, which
     * differ from those in CallLogQuery's projection.
     */
    private static final String[] SYNC_PROJECTION = {
            "_id", // 0
            "IS_VALID_NUMBER", // 1
            "NORMALIZED_NUMBER", // 2
            "BIND_HAS_CONTACT", // 3
            "BIND_ID", // 4
            "BIND_DISPLAY_NAME", // 5
            "BIND_ORIGINAL_NUMBER", // 6
            "BIND_IS_PERSONAL_CONTACT", // 7
            "REST_CSYNC_FROM_NAME", // 8
            "REST_CSYNC_DIRECTION", // 9
			"REST_CSYNC_TO_NAME", // 10
            "BIND_PHONE_TYPE", // 11
    };

    /**
     * When false, readSyncBind marks every number invalid, getCvForUpdate writes no contact flag,
     * and updateCallLogBind writes nothing at all.
     */
    private static boolean sBindingEnabled = true;

    /**
     * Pairs a call log row id with the binding result to be written back for it.
     */
    private static class SyncItem {

        private long id;
        private BindSync sync;
    }

    /**
     * Returns true only when the read finished without error, the control was not terminated, and
     * at least one row was queued; any thrown error is logged and returns false. The updates run
     * only after the cursor is closed in the finally block.
     */
    public static final boolean sync(LocalSyncService.LocalSyncControl sync) {

        final Uri uri = UriHelper.getUri("call_log", sync.getMailboxId());
        boolean result = false;
        Cursor cursor = null;

        final ArrayList<SyncItem> updates = new ArrayList<SyncItem>();

        try {

            if (!sync.isTerminated()) {
                cursor = sync.getContext().getContentResolver().
                        query(uri, SYNC_PROJECTION, null, null, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        SyncItem item = new SyncItem();
                        item.id = cursor.getLong(0);
                        final ContactBinding bind = readSyncBind(sync.getContext(), cursor);
                        // The same row is read a second time so that oldBind is a separate object
                        // holding the stored values, which are compared with the binding that
                        // syncBind returns.
                        final ContactBinding oldBind = readSyncBind(sync.getContext(), cursor);
                        BindSync bsync = Cont.Acts.syncBind(sync.getContext(), sync.getMailboxId(), bind);
                        String currentName = cursor.getString(5);
                        // An invalid row that already has a display name is only traced and is not
                        // updated.
                        if (bsync.syncState == BindSync.State.INVALID_RECORD && !TextUtils.isEmpty(currentName)) {
                            Cont.Acts.bindSyncTrace(sync.getContext(), bsync, LOG_TAG, "", item.id);
                        } else if (bsync.syncState == BindSync.State.NOT_CHANGED && !TextUtils.isEmpty(currentName)) {
                            if (oldBind.hasContact && !TextUtils.equals(oldBind.phoneNumberTag, bsync.bind.phoneNumberTag)) {
                                bsync.syncState = BindSync.State.UPDATED;
                                item.sync = bsync;
                                // Direction 1 takes the name from REST_CSYNC_FROM_NAME and any
                                // other direction takes REST_CSYNC_TO_NAME; this becomes the
                                // fallback name in updateCallLogBind.
                                if (cursor.getInt(9) == 1) {
                                    item.sync.bind.fromOrToName = cursor.getString(8);
                                } else {
                                    item.sync.bind.fromOrToName = cursor.getString(10);
                                }
                                updates.add(item);
                            }
                        } else {
                            Cont.Acts.bindSyncTrace(sync.getContext(), bsync, LOG_TAG, "", item.id);
                            item.sync = bsync;
                            if (cursor.getInt(9) == 1) {
                                item.sync.bind.fromOrToName = cursor.getString(8);
                            } else {
                                item.sync.bind.fromOrToName = cursor.getString(10);
                            }
                            updates.add(item);
                        }
                    }
                }
            }

        } catch (Throwable error) {

            MktLog.e(LOG_TAG, "sync: ", error);
            return false;

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        // A terminated control returns false even when rows were collected, and nothing is
        // written.
        if (sync.isTerminated()) {
            return false;
        }

        if (updates != null && !updates.isEmpty()) {

            for (SyncItem item : updates) {
                updateCallLogBind(sync.getContext(),
                        sync.getMailboxId(),
                        item.id, item.sync);

                // Stops between rows once terminated, yet still returns true because some updates
                // were already attempted.
                if (sync.isTerminated()) {
                    break;
                }
            }

            result = true;

        }

        return result;
    }

    /**
     * Writes one binding to the row's own URI. Errors are logged and swallowed, so one failing row
     * does not stop the loop in sync.
     */
    public static void updateCallLogBind(Context context, long mailboxId, long id, BindSync sync) {

        try {
            if (sBindingEnabled) {

                final Uri uri = UriHelper.getUri("call_log", mailboxId, id);

                // The name falls back in this order: bound display name, then the call's from/to
                // name, then the local canonical form of a valid number, then the raw number, then
                // the localized unknown string. A null or whitespace-only value is skipped at each
                // step.
                String name = sync.bind.displayName;
                if (name == null || name.trim().length() == 0) {
                    name = sync.bind.fromOrToName;
                    if (name == null || name.trim().length() == 0) {
                        if (sync.bind.isValid && sync.bind.cpn != null) {
                            name = sync.bind.cpn.getLocalCanonical();
                        } else if (sync.bind.cpn != null && sync.bind.cpn.getNumRaw() != null && sync.bind.cpn.getNumRaw().trim().length() > 0) {
                            name = sync.bind.cpn.getNumRaw();
                        } else {
                            name = IxleVanApp.getContextRC().getString(R.string.calllog_display_name_unknown);
                        }
                    }
                }

                ContentValues contentValues = getCvForUpdate(sync, context);
                // BIND_DISPLAY_NAME stores the chosen name unchanged, while RCM_DISPLAY_NAME
                // stores it after PhoneUtils.parseDisplayName.
                contentValues.put("BIND_DISPLAY_NAME", name);
                name = PhoneUtils.parseDisplayName(name);
                contentValues.put("RCM_DISPLAY_NAME", name);
                context.getContentResolver().update(uri, contentValues, null, null);
            }
        } catch (Throwable error) {
            MktLog.e(LOG_TAG, "updateCallLogBind error: " + error.toString());
        }
    }

    /**
     * Follows the same rules as CallLogQuery.readSyncBind but uses SYNC_PROJECTION indexes. While
     * binding is disabled, a valid number is turned into an invalid binding with no contact
     * fields.
     */
    private static ContactBinding readSyncBind(Context context, Cursor cursor) {

        ContactBinding t = new ContactBinding();

        if (cursor.getLong(1) == 0) {

            t.isValid = false;

        } else {

            t.originalNumber = cursor.getString(2);
            t.cpn = new ContactPhoneNumber(t.originalNumber);
            t.isValid = t.cpn.isValid;

            if (t.isValid) {

                if (!sBindingEnabled) {
                    t.isValid = false;
                } else {
                    t.hasContact = cursor.getLong(3) > 0;

                    if (t.hasContact) {
                        t.phoneId = cursor.getLong(4);
                        t.displayName = cursor.getString(5);
                        t.isPersonalContact = cursor.getLong(7) > 0 ? true : false;
                        t.phoneNumber = cursor.getString(6);
                        t.phoneNumberTag = cursor.getString(11);
                    }
                }
            }
        }

        return t;
    }

    /**
     * The contact flag is forced to 0 while binding is disabled. The id, personal flag, number and
     * phone type are copied from the binding as they are, whatever that flag is.
     */
    private static ContentValues getCvForUpdate(BindSync sync, Context context) {
        ContentValues cv = new ContentValues();

        cv.put("BIND_HAS_CONTACT", sBindingEnabled ? (sync.bind.hasContact ? 1 : 0) : 0);
        cv.put("BIND_ID", sync.bind.phoneId);
        cv.put("BIND_IS_PERSONAL_CONTACT", sync.bind.isPersonalContact ? 1 : 0);
        cv.put("BIND_ORIGINAL_NUMBER", sync.bind.phoneNumber);
        cv.put("BIND_PHONE_TYPE", sync.bind.phoneNumberTag);
        return cv;
    }
}
