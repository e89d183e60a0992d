/*
 * Reads rows of a call log cursor into plain objects and relies on the cursor having been queried
 * with CALLLOG_SUMMARY_PROJECTION, so that fixed column indexes line up. readSyncBind builds a
 * contact binding from the number and bind columns. readCallLogItem copies display fields into a
 * CallLogItem and puts in a localized fallback when the location is empty. Both methods read only
 * the current cursor row and leave moving the cursor to the caller.
 */
package com.ixlevan.android.calllog;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ringcentralapp.android.R;

public class CallLogQuery {

    /**
     * Column order is part of the contract: both readers below use the numeric positions noted
     * here, so inserting or reordering an entry shifts every later index.
     */
    public static final String[] CALLLOG_SUMMARY_PROJECTION = {
            "_id", // 0
            "REST_CSYNC_START",
            "REST_CSYNC_DIRECTION",
            "REST_CSYNC_ACTION",
            "REST_CSYNC_RESULT",
            "REST_CSYNC_FROM_NAME",
            "REST_CSYNC_TO_NAME",
            "HAS_MORE_RECORD_ITEM", // 7
            "NORMALIZED_NUMBER",
            "BIND_HAS_CONTACT", // 9
            "BIND_IS_PERSONAL_CONTACT", // 10
            "BIND_ID", // 11
            "BIND_DISPLAY_NAME", // 12
            "BIND_ORIGINAL_NUMBER", // 13
            "IS_VALID_NUMBER", // 14
            "REST_CSYNC_DURATION", // 15
            "mailboxId", // 16
            "CSYNC_LOCATION", // 17
            "BIND_PHONE_TYPE", // 18
            "RCM_DISPLAY_NAME", // 19
            "RCM_REST_API", // 20
            "REST_CALL_LOG_ID", // 21
            "RCM_IS_INTERCOM", // 22
            "CSYNC_RECORD_ID" // 23
    };

    /**
     * A zero IS_VALID_NUMBER gives an invalid binding with no number. Otherwise NORMALIZED_NUMBER
     * is parsed, and the contact fields are filled only when the parsed number is valid and
     * BIND_HAS_CONTACT is positive; in every other case they keep their defaults.
     */
    public static Cont.Acts.ContactBinding readSyncBind(Context context, Cursor cursor) {

        Cont.Acts.ContactBinding t = new Cont.Acts.ContactBinding();

        if (cursor.getLong(14) == 0) {

            t.isValid = false;

        } else {

            t.originalNumber = cursor.getString(8);
            t.cpn = new ContactPhoneNumber(t.originalNumber);
            t.isValid = t.cpn.isValid;

            if (t.isValid) {
                t.hasContact = cursor.getLong(9) > 0;

                if (t.hasContact) {
                    t.phoneId = cursor.getLong(11);
                    t.displayName = cursor.getString(12);
                    t.isPersonalContact = cursor.getLong(10) > 0 ? true : false;
                    t.phoneNumber = cursor.getString(13);
                    t.phoneNumberTag = cursor.getString(18);
                }
            }
        }

        return t;
    }

    /**
     * Maps one row to a CallLogItem. Flag columns count as true when positive (or equal to 1 for
     * the API and intercom flags), and the contact columns are copied whether or not a contact is
     * bound.
     */
    public static final CallLogItem readCallLogItem(Context context, Cursor c) {

        final CallLogItem item = new CallLogItem();
        item.isValidNumber = c.getLong(14) > 0;
        item.displayName = c.getString(12);
        item.isPersonalContact = c.getLong(10) > 0;
        item.bindId = c.getLong(11);
        item.normalNumber = c.getString(8);
        item.oriNumber = c.getString(13);
        item.direction = c.getInt(2);
        item.phoneType = c.getString(18);

        // A null or empty location is replaced by the localized unknown-name string, so location
        // is never empty after this step.
        String location = c.getString(17);
        if (!TextUtils.isEmpty(location)) {
            item.location = location;
        } else {
            item.location = context.getString(R.string.calllog_display_name_unknown);
        }

        item.callStatus = c.getInt(4);
        item.callType = c.getInt(3);
        item.date = c.getLong(1);
        // Column 15 is read twice: always as a float length, and as an integer duration only for
        // rows whose RCM_REST_API is 1; other rows keep a duration of 0.
        item.length = c.getFloat(15);
        if (c.getInt(20) == 1) {
            item.isRestAPI = true;
        }
        if (item.isRestAPI) {
            item.duration = c.getInt(15);
        }

        item.hasContact = c.getLong(9) > 0;
        item.restCallLogId = c.getString(21);
        item.isIntercom = c.getInt(22) == 1;

        return item;
    }


    /**
     * Mutable holder for one call log row; readCallLogItem never sets phone_id, contact_id,
     * lookup_key or cpn.
     */
    public static final class CallLogItem {

        public boolean isPersonalContact;
        public long phone_id;
        public long contact_id;
        public String lookup_key;
        public String location;

        public int direction;
        public String phoneType;
        public Long bindId;
        public boolean isRestAPI;
        public String displayName;
        public int callStatus;
        public long date;
        public float length;
        public int duration;
        public int callType;
        public boolean isIntercom;
        public String normalNumber;
        public String oriNumber;
        public boolean isValidNumber;
        public boolean hasContact;
        public ContactPhoneNumber cpn;
        public String restCallLogId;
    }

}
