package com.ixlevan.android.messages;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.EditText;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.NumericVersion;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Utility singleton for accessing message drafts of threads and of the
 * new-message screen. Drafts are stored via the ContentProvider.
 *
 * An instance of the class can be used everywhere, from Activities, Services, Receivers.
 */

public class MessageDraftUtils {
    private static final String TAG = "[RC]MessageDraftUtils";

    private static final MessageDraftUtils sInstance = new MessageDraftUtils();
    private MessageDraftUtils(){
    }

    public static MessageDraftUtils getInstance() {
        return sInstance;
    }

    /**
     * Create new message uri entry for a composed message, if no valid entry is stored.
     * If a stored entry is still a draft, just return it.
     * @param ctx - app context
     * @return {@link Uri} of draft
     */
    public Uri getNewMsgDraftUri(Context ctx) {
        final String RECIPIENT_SYS = "message_draft";

        String draft_uri_string = RCMProviderHelper.simpleQueryWithMailboxId(ctx, RECIPIENT_SYS, "new_message_draft_uri");
        Uri draft_uri = validateDraftUri(ctx, draft_uri_string);

        if(draft_uri == null) {
            ContentValues values = new ContentValues();
            values.put("mailboxId", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId());
            values.put("RCM_REST_API", 1);
            values.put("RCM_SEND_STATUS", 1);
            ContentResolver resolver = ctx.getContentResolver();
            Uri messagesUri = UriHelper.getUri("messages");
            draft_uri = resolver.insert(messagesUri, values);

            // Remembers the new draft's uri, so later calls reuse the same row while its
            // RCM_SEND_STATUS stays 1. If insert returns null, toString throws here.
            RCMProviderHelper.updateOrInsertSingleValueWithMailboxId(ctx, RECIPIENT_SYS, "new_message_draft_uri", draft_uri.toString());
        }

        if(BUILD.TRACES_TO_LOGCAT_ENABLED) MktLog.d(TAG, "getNewMsgDraftUri(): " + draft_uri.toString());
        return draft_uri;
    }

    /* Check if draftUriString validate, if yes, return validated uri.
    */
    private Uri validateDraftUri(Context ctx, String draftUriString){
        // An empty or null stored string, a query returning no cursor, or no row with
        // RCM_SEND_STATUS 1 all return null. That makes getNewMsgDraftUri create a new draft.
        if(!TextUtils.isEmpty(draftUriString)) {
            Uri draft_uri = Uri.parse(draftUriString);
            if (draft_uri != null) {
                // See if we have saved draft for this uri
                Cursor c = ctx.getContentResolver().query(draft_uri,
                        new String[]{"_id"},
                        "RCM_SEND_STATUS = ?",
                        new String[]{"1"},
                        null);
                if(c != null) {
                    try {
                        if (c.getCount() > 0) {
                            return draft_uri;
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the draft uri of the conversation, creating a draft entry if none exists.
     */
    public Uri getConversationDraftUri(Context ctx,long conversationID){
        final String WHERE ="RCM_SEND_STATUS = ? AND REST_conversationId = ? AND REST_availability = ?";
        final long mailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        Cursor c = ctx.getContentResolver().query(
                UriHelper.getUri("messages", mailboxId),
                new String[]{"_id"},
                WHERE,
                new String[]{"1",conversationID+"",0 + ""},
                null);
        Uri msg_draft_uri;
        // Uses the first matching draft with RCM_SEND_STATUS 1 and availability 0. Otherwise a row
        // is inserted, and its id is taken from the last path segment of the returned uri.
        if (c != null && c.moveToFirst()) {
            msg_draft_uri = UriHelper.getUri("messages", mailboxId,c.getLong(0));
        } else {
            ContentValues values = new ContentValues();
            values.put("mailboxId", mailboxId);
            values.put("RCM_SEND_STATUS", 1);
            values.put("REST_conversationId", conversationID);
            values.put("Status", 1);
            msg_draft_uri = UriHelper.getUri("messages", mailboxId,
                    Long.parseLong(ctx.getContentResolver().insert(
                                    UriHelper.getUri("messages"), values).getLastPathSegment()
                    ));
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return msg_draft_uri;
    }

    /**
     * delete the message draft
     */
    public void deleteConversationDraft(Context ctx, long conversationID) {
        // conversationID is concatenated into the clause rather than bound, which is fine for a
        // long. Only drafts of type 20 or 10 are removed.
        final String WHERE = "MsgType in (20,10) "
                + " AND RCM_SEND_STATUS=1"
                + " AND REST_conversationId=" + conversationID;
        final long mailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        int count = ctx.getContentResolver().delete(UriHelper.getUri("messages", mailboxId), WHERE, null);
        MktLog.d(TAG, "Delete draft count: " + count);
    }

    /**
     * Save message draft
     *
     * @param ctx             application context
     * @param msgDraftUri     uri of message draft
     * @param text            draft text
     * @param toNumberCpn     To phone from addressbox
     * @param fromNumber      From or selected phone by Phone selector
     * @param isToDepartment if message is sent to department number
     * @param conversationId  conversationId
     * @return bDraftSaved (true if draft has been saved; false otherwise)
     */
    @Deprecated
    public Boolean saveMsgDraft(Context ctx, Uri msgDraftUri, String text, PhoneNumber toNumberCpn,
                                String fromNumber, boolean isToDepartment, long conversationId) {
        Boolean res;//indicates if that draft had succeeded to be saved
        final ContentValues values = getValuesForUpdating(ctx, text, toNumberCpn, fromNumber, isToDepartment, conversationId);
        if (values == null) {
            res = false;
        } else {
            int records_updated_count = 0;
            try {
                // Any provider failure is logged and counted as zero rows updated, so the caller
                // gets false rather than an exception.
                records_updated_count = ctx.getContentResolver().update(msgDraftUri, values, null, null);
            } catch (Throwable e) {
                MktLog.e(TAG, "saveMsgDraft() failed: " + e.toString(), e);
            }
            QaLog.d(TAG, "saveMsgDraft(): updated records: " + records_updated_count);
            res = (records_updated_count > 0);
        }

        return res;
    }


    /**
     * Saves a draft for one or more ';'-separated recipient numbers.
     *
     * @return bDraftSaved (true if draft has been saved; false otherwise)
     */
    public Boolean saveMsgDraft(Context ctx, Uri msgDraftUri, String text, String toNumbers, String toName,
                                String fromNumber, boolean isToDepartment, long conversationId) {
        Boolean res;//indicates if that draft had succeeded to be saved

        if (TextUtils.isEmpty(toNumbers)) {
            res = false;
        } else {
            // split toNumber and make a string array which will be called later
            final String[] toNumbersArray = toNumbers.split(";");

            final ContentValues values = getValuesForUpdating(ctx, text, toNumbersArray, toName, fromNumber, isToDepartment, conversationId);
            if (values == null) {
                res = false;
            } else {
                int records_updated_count = 0;
                try {
                    records_updated_count = ctx.getContentResolver().update(msgDraftUri, values, null, null);
                } catch (Throwable e) {
                    MktLog.e(TAG, "saveMsgDraft() failed: " + e.toString(), e);
                }
                QaLog.d(TAG, "saveMsgDraft(): updated records: " + records_updated_count);
                res = (records_updated_count > 0);
            }
        }

        return res;
    }


    /**
     * Called by the above saveMsgDraft only
     *
     * @return ContentValues if success, return null if fail
     */
    private ContentValues getValuesForUpdating(Context ctx, String text, String[] toNumbersArray, String toName, String fromNumber, boolean isToDepartment, long conversationId) {
        // Stays -1 only if no branch assigns it, and every branch below does, so the stored
        // MsgType is 20 or 10.
        int messageType = -1;
        String toPhone = "";
        String toExtensionNumber = "";

        int draftGroupType = 0;
        String toLocation = null;
        StringBuilder draftToPhoneNumbers = new StringBuilder(20);

        // if account pin doesn't exist, there is no way to build an extension or group draft
        final String accountPin = RCMProviderHelper.getAccountPin(ctx);
        final long mailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();

        /**
         * Prepare all the numbers data no matter the item types are extensions or not
         */
        final PhoneNumber[] toPhoneNumbers = new PhoneNumber[toNumbersArray.length];
        for (int i = 0; i < toPhoneNumbers.length; i++) {
            toPhoneNumbers[i] = PhoneUtils.getParser().parse(toNumbersArray[i]);
        }

        /**
         * If only one toNumber
         */
        if (toNumbersArray.length == 1) {
            // If extension send just need two numbers - to and from
            final PhoneNumber toNumberCpn = toPhoneNumbers[0];
            if (toNumberCpn.isShortNumber) {
                // Extension drafts need a digits-only pin. Without one, null is returned and
                // saveMsgDraft reports false without writing.
                if (accountPin == null || TextUtils.isEmpty(accountPin) || !Utils.isDigits(accountPin)) {
                    return null;
                }
                messageType = 20;
                toExtensionNumber = toNumberCpn.original;
                toPhone = toNumberCpn.original;
                if (fromNumber == null || TextUtils.isEmpty(fromNumber) || !Utils.isDigits(fromNumber)) {
                    fromNumber = accountPin;
                }

                if (isToDepartment) {
                    HashSet<String> toNumbers = new HashSet<>();

                    // Get all the numbers which have the same conversation id
                    String[] projection = new String[]{
                            "DISTINCT (REST_EXTENSIO_NNUMBER)"
                    };
                    String selection = "REST_CONVERSATION_ID =? ";
                    String[] selectionArgs = new String[]{
                            conversationId + ""
                    };
                    Cursor c = ctx.getContentResolver().query(UriHelper.getUri("message_recipients", mailboxId), projection, selection, selectionArgs, null);
                    if (c != null && c.moveToNext()) {
                        do {
                            toNumbers.add(c.getString(0));
                        } while (c.moveToNext());
                    }
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }

                    // No stored recipients or a server older than 6.2: fall back to the to and from numbers
                    String serviceVersion = RCMProviderHelper.getServiceApiVersion(ctx);
                    NumericVersion oldVersion = new NumericVersion(6, 2, 0, 0);
                    // Stored recipients are replaced by to plus from when none exist or when the
                    // service API is older than 6.2. Because toExtensionNumber was just added, the
                    // isEmpty check below is never true here.
                    if (toNumbers.isEmpty() || NumericVersion.parse(serviceVersion).compareTo(oldVersion) < 0) {
                        toNumbers.add(toExtensionNumber);
                        toNumbers.add(fromNumber);
                    }
                    if (toNumbers.isEmpty()) {
                        toNumbers.add(toExtensionNumber);
                    }
                    // exclude own pin
                    if (toNumbers.contains(accountPin)) {
                        toNumbers.remove(accountPin);
                    }

                    // send to department
                    for (String number : toNumbers) {
                        draftToPhoneNumbers.append(";").append(number);
                    }
                    // Drops the leading ';' added by the loop, e.g. ";101;102" becomes "101;102".
                    // A lone ';' from one empty entry stays, since the length must be over 1.
                    if (draftToPhoneNumbers != null && draftToPhoneNumbers.length() > 1) {
                        draftToPhoneNumbers = draftToPhoneNumbers.deleteCharAt(0);
                    }
                } else {
                    // reply extension number
                    draftToPhoneNumbers.append(toExtensionNumber);
                    draftGroupType = 0;
                }
                // Extension drafts always send from the account pin. This replaces a digits-only
                // fromNumber chosen above, which is still stored nowhere else.
                fromNumber = accountPin;
            } else {
                // toNumber is idd or local number
                messageType = 10;
                String accountNumber = RCMProviderHelper.getAccountNumber(ctx);
                PhoneNumber accountNumberCpn = PhoneUtils.getParser().parse(accountNumber);
                if (accountNumberCpn.isInternationalCallTo(toNumberCpn)) {
                    // An international number longer than 16 characters as entered is kept as
                    // typed, and shorter ones are stored in E.164 form.
                    if (toNumberCpn.original.length() > 16) {
                        toPhone = toNumberCpn.original;
                    } else {
                        toPhone = toNumberCpn.e164;
                    }
                } else {
                    // always call to phone number instead of E164 format even though fromCountry is same with phone number.
                    toPhone = toNumberCpn.numRaw;
                }

                // draft
                draftToPhoneNumbers.append(toPhone);
                if (TextUtils.isEmpty(fromNumber)) {
                    fromNumber = RCMProviderHelper.getAccountNumber(ctx);
                }
                PhoneNumber fromPhoneNumber = PhoneUtils.getParser().parse(fromNumber);
                fromNumber = fromPhoneNumber.numRaw;

                // here to get the latest sms location
                toLocation = getToLocation(ctx, conversationId);
                draftGroupType = 0;
            }
        } else {
            // group send
            messageType = 20;

            // from extension pin
            if (accountPin == null || TextUtils.isEmpty(accountPin) || !Utils.isDigits(accountPin)) {
                return null;
            }
            fromNumber = accountPin;

            // add ";" between extension numbers
            for (String number : toNumbersArray) {
                draftToPhoneNumbers.append(";").append(number);
            }
            if (draftToPhoneNumbers != null && draftToPhoneNumbers.length() > 1) {
                draftToPhoneNumbers = draftToPhoneNumbers.deleteCharAt(0);
            }

            toPhone = draftToPhoneNumbers.toString();
            toExtensionNumber = draftToPhoneNumbers.toString();
            draftGroupType = 1;
        }

        ContentValues values = new ContentValues();
        values.put("REST_subject", text);
        values.put("REST_pgToDepartment", isToDepartment ? 1 : 0);
        values.put("REST_direction", 1);
        values.put("MsgType", messageType);

        values.put("ToPhone", toPhone);
        values.put("REST_to_extensionNumber", toExtensionNumber);
        // This overload puts the converted toPhone into FromPhone_normalizedNumber, while the
        // PhoneNumber overload stores toNumberCpn.original there.
        values.put("FromPhone_normalizedNumber", toPhone);
        values.put("FromPhone_isValidNumber", 1);

        values.put("FromPhone", fromNumber);
        values.put("REST_from_extensionNumber", fromNumber);
        values.put("Status", 1);
        values.put("CreateDate", Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());
        values.put("REST_availability", 0);
        values.put("sync_status", 2);

        values.put("RCM_SEND_STATUS", 2);
        values.put("RCM_DRAFT_TO_PHONE", draftToPhoneNumbers.toString());
        values.put("RCM_DRAFT_FROM_PHONE", fromNumber);

        values.put("REST_conversationId", conversationId);
        values.put("REST_group_type", draftGroupType);

        values.put("bind_display_name", toName);

        if (!TextUtils.isEmpty(toLocation)) {
            values.put("REST_to_location", toLocation);
        }
        return values;
    }

    /**
     * Called by saveMsgDraft(Context, Uri, String, PhoneNumber, String, boolean, long) only
     *
     * @return ContentValues if success, return null if fail
     */
    private ContentValues getValuesForUpdating(Context ctx, String text, PhoneNumber toNumberCpn, String fromNumber, boolean isToDepartment, long conversationId) {
        int messageType = -1;
        String toPhone = "";
        String toExtensionNumber = "";
        String toLocation = null;
        StringBuilder draftToPhoneNumbers = new StringBuilder(20);
        if (toNumberCpn.isShortNumber) {
            // If extension send just need two numbers - to and from

            // from extension pin
            final String accountPin = RCMProviderHelper.getAccountPin(ctx);
            if (accountPin == null || TextUtils.isEmpty(accountPin) || !Utils.isDigits(accountPin)) {
                return null;
            }

            messageType = 20;
            toExtensionNumber = toNumberCpn.original;
            toPhone = toNumberCpn.original;
            if (fromNumber == null || TextUtils.isEmpty(fromNumber) || !Utils.isDigits(fromNumber)) {
                fromNumber = accountPin;
            }
            if (isToDepartment) {

                final long mailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
                HashSet<String> toNumbers = new HashSet<String>();

                // Get all the numbers which have the same conversation id
                String[] projection = new String[]{
                        "DISTINCT (REST_EXTENSIO_NNUMBER)"
                };
                String selection = "REST_CONVERSATION_ID =? ";
                String[] selectionArgs = new String[]{
                        conversationId + ""
                };
                Cursor c = ctx.getContentResolver().query(UriHelper.getUri("message_recipients", mailboxId), projection, selection, selectionArgs, null);
                if (c != null && c.moveToNext()) {
                    do {
                        toNumbers.add(c.getString(0));
                    } while (c.moveToNext());
                }
                if (c != null && !c.isClosed()) {
                    c.close();
                }

                // No stored recipients or a server older than 6.2: fall back to the to and from numbers
                String serviceVersion = RCMProviderHelper.getServiceApiVersion(ctx);
                NumericVersion oldVersion = new NumericVersion(6, 2, 0, 0);
                if (toNumbers.isEmpty() || NumericVersion.parse(serviceVersion).compareTo(oldVersion) < 0) {
                    toNumbers.add(toExtensionNumber);
                    toNumbers.add(fromNumber);
                }
                if (toNumbers.isEmpty()) {
                    toNumbers.add(toExtensionNumber);
                }
                // exclude own pin
                if (toNumbers.contains(accountPin)) {
                    toNumbers.remove(accountPin);
                }

                // send to department
                for (String number : toNumbers) {
                    draftToPhoneNumbers.append(";").append(number);
                }
                if (draftToPhoneNumbers != null && draftToPhoneNumbers.length() > 1) {
                    draftToPhoneNumbers = draftToPhoneNumbers.deleteCharAt(0);
                }
            } else {
                // reply extension number
                draftToPhoneNumbers.append(toExtensionNumber);
            }
            fromNumber = accountPin;
        } else {
            // toNumber is idd or local number
            messageType = 10;
            String accountNumber = RCMProviderHelper.getAccountNumber(ctx);
            PhoneNumber accountNumberCPN = PhoneUtils.getParser().parse(accountNumber);
            if (accountNumberCPN.isInternationalCallTo(toNumberCpn)) {
                if (toNumberCpn.original.length() > 16) {
                    toPhone = toNumberCpn.original;
                } else {
                    toPhone = toNumberCpn.e164;
                }
            } else {
                // always call to phone number instead of E164 format even though fromCountry is same with phone number.
                toPhone = toNumberCpn.numRaw;
            }

            // draft
            draftToPhoneNumbers.append(toPhone);
            if (TextUtils.isEmpty(fromNumber)) {
                fromNumber = RCMProviderHelper.getAccountNumber(ctx);
            }
            PhoneNumber fromPhoneNumber = PhoneUtils.getParser().parse(fromNumber);
            fromNumber = fromPhoneNumber.numRaw;

            // here to get the latest sms location
            toLocation = getToLocation(ctx, conversationId);
        }
        ContentValues values = new ContentValues();
        values.put("REST_subject", text);
        values.put("REST_pgToDepartment", isToDepartment ? 1 : 0);
        values.put("REST_direction", 1);
        values.put("MsgType", messageType);

        values.put("ToPhone", toPhone);
        values.put("REST_to_extensionNumber", toExtensionNumber);
        values.put("FromPhone_normalizedNumber", toNumberCpn.original);
        values.put("FromPhone_isValidNumber", 1);
        values.put("FromPhone", fromNumber);
        values.put("REST_from_extensionNumber", fromNumber);
        values.put("Status", 1);
        values.put("CreateDate", Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());
        values.put("REST_availability", 0);
        values.put("sync_status", 2);

        values.put("RCM_SEND_STATUS", 2);
        values.put("RCM_DRAFT_TO_PHONE", draftToPhoneNumbers.toString());
        values.put("RCM_DRAFT_FROM_PHONE", fromNumber);

        values.put("bind_display_name", toNumberCpn.localCanonical);
        values.put("REST_conversationId", conversationId);
        if (!TextUtils.isEmpty(toLocation)) {
            values.put("REST_to_location", toLocation);
        }
        return values;
    }

    /**
     * Save message draft, this is used for save draft to multiple threads.
     *
     * @param ctx             application context
     * @param msgDraftUri     uri of message draft
     * @param text            draft text
     * @param toNumbers       To phone from addressbox
     * @param selectedBox    Phone selector
     * @return
     *         key:   thread draft uri
     *         value: thread conversation id
     */
    public HashMap<Uri, Long> saveMsgDraft(Context ctx, Uri msgDraftUri, String text, ArrayList<ExpandableEditTextContact> toNumbers,
                                           String selectedBox) {
        HashMap<Uri, Long> uris = new HashMap<>();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        final ContentValues[] valuesArray = getValuesArray(ctx, text, toNumbers, selectedBox);

        final Uri messagesUri = UriHelper.getUri("messages");
        for (int i = 0; i < valuesArray.length; i++) {
            if (i == 0) {
                ops.add(ContentProviderOperation.newUpdate(msgDraftUri).withValues(valuesArray[i]).build());
            } else {
                ops.add(ContentProviderOperation.newInsert(messagesUri).withValues(valuesArray[i]).build());
            }
        }
        try {
            // Returns the results in the same order as ops, so results[i] lines up with
            // valuesArray[i]. Index 0 is the update of msgDraftUri, whose result carries a count
            // and not a uri, so that draft's own uri is stored instead. If applyBatch throws, the
            // map may be empty or hold only part of the entries.
            final ContentProviderResult[] results = ctx.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", ops);
            uris.put(msgDraftUri, valuesArray[0].getAsLong("REST_conversationId"));
            for (int i = 1; i < results.length; i++) {
                uris.put(results[i].uri, valuesArray[i].getAsLong("REST_conversationId"));
            }
        } catch (Throwable e) {
            MktLog.e(TAG, "saveMsgDraft() failed: " + e.toString(), e);
        }
        return uris;
    }

    /**
     * Save message draft, this is used for save group draft
     * @param ctx             application context
     * @param msgDraftUri     uri of message draft
     * @param text            draft text
     * @param toNumbers       To phone from addressbox
     * @param selectedBox     Phone selector
     * @param conversationId  existing group conversation id, or a non-positive value for a new group
     */
    public void saveGroupMsgDraft(Context ctx, Uri msgDraftUri, String text, ArrayList<ExpandableEditTextContact> toNumbers,
                                  String selectedBox, long conversationId, String sortedEncodeNumberValues) {
        final ContentValues[] valuesArray = getValuesForGroupMessage(ctx, text, toNumbers, selectedBox, conversationId, sortedEncodeNumberValues);
        if (valuesArray == null) {
            return;
        }

        // first operation is update msg draft
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The update of the draft must be the first op. The group insert follows only for a new
        // group, and both go through one applyBatch.
        ops.add(ContentProviderOperation.newUpdate(msgDraftUri).withValues(valuesArray[0]).build());

        // if group not exist, then add one group entry
        if (valuesArray.length > 1) {
            final Uri contactGroupUri = UriHelper.getUri("contact_group");
            ops.add(ContentProviderOperation.newInsert(contactGroupUri).withValues(valuesArray[1]).build());
        }

        try {
            final ContentProviderResult[] results = ctx.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", ops);
            for (ContentProviderResult result : results) {
                MktLog.e(TAG, "saveMsgDraft() : count: " + result.count);
                if (result.uri != null) {
                    MktLog.e(TAG, "saveMsgDraft() : uri: " + result.uri);
                }
            }
            MktLog.e(TAG, "saveMsgDraft() : draftUri: " + msgDraftUri);
        } catch (Throwable e) {
            MktLog.e(TAG, "saveMsgDraft() failed: " + e.toString(), e);
        }
    }

    private long getConversationID(Context ctx, String toNumber, String fromNumber, boolean isShortNumber) {
        // query db for the latest conversation between the two numbers; return -1 if there is none
        Cursor c = null;
        long conversationId = -1;
        final String query_selection;
        if (isShortNumber) {
            query_selection = "MsgType=20 AND REST_pgToDepartment= 0 AND " +
                    "((REST_from_extensionNumber=? AND REST_to_extensionNumber=?) OR " +
                    "(REST_from_extensionNumber=? AND REST_to_extensionNumber=?)) AND " +
                    "REST_availability=0";
        } else {
            // the total query_selection below ensure that the toNumber and fromNumber are the same
            query_selection = "MsgType=10 AND " +
                    "((FromPhone=? AND ToPhone=?) OR " +
                    "(FromPhone=? AND ToPhone=?)) AND " +
                    "REST_availability=0";
        }
        // The arguments list fromNumber and toNumber in both orders, so a thread matches whichever
        // side sent the latest message.
        final String[] query_args = new String[]{fromNumber, toNumber, toNumber, fromNumber};
        // Newest first, so moveToFirst picks the conversation of the most recent message. It
        // returns -1 when there are no rows or the query throws.
        final String sortOrder = "CreateDate DESC";

        try {
            final long mailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
            Uri uri = UriHelper.getUri("messages", mailboxId);
            c = ctx.getContentResolver().query(
                    uri,
                    new String[]{"REST_conversationId"},
                    query_selection,
                    query_args,
                    sortOrder);

            if (c != null) {
                if (c.moveToFirst()) {
                    conversationId = c.getLong(0);
                }
            }
        } catch (Throwable e) {
            MktLog.e(TAG, "getConversationID() failed: " + e.toString(), e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return conversationId;
    }

    /**
     * get ContentValues array for multiple entries
     *
     * @param ctx                 application context
     * @param text                the subject text
     * @param toContacts          the phone entry
     * @param selectedFromNumber  the fromnumber from Selector
     * @return one ContentValues per recipient
     */
    private ContentValues[] getValuesArray(Context ctx, String text,
                                           ArrayList<ExpandableEditTextContact> toContacts, String selectedFromNumber) {
        final ContentValues[] valuesArray = new ContentValues[toContacts.size()];
        // conversationId, can be negative and need to be unique in each thread
        final long currentTime = Long.parseLong("-" + System.currentTimeMillis());

        String accountPin = null, fromNumber = null;
        PhoneNumber fromPhoneNumber = null;
        for (int i = 0; i < toContacts.size(); i++) {
            final ExpandableEditTextContact toContact = toContacts.get(i);
            final boolean isToDepartment = toContact.number_type == 1;

            // the conversationId should not be the same in each thread, we use currentTime+i to guarantee this
            long conversationId = currentTime + i;

            final int messageType;
            final String toPhone, toNumber;
            PhoneNumber toPhoneNumber = PhoneUtils.getParser().parse(toContact.number);
            if (toPhoneNumber.isShortNumber) {
                // short number
                if (TextUtils.isEmpty(accountPin)) {
                    // The pin is read at most once per call. If it stays empty, fromNumber is
                    // stored empty, because this path does not check that the pin is digits.
                    accountPin = RCMProviderHelper.getAccountPin(ctx);
                }
                // fromNumber is always same with accountPin
                messageType = 20;
                toPhone = toNumber = toPhoneNumber.original;
                // Overwrites fromNumber for this recipient only. The next non-extension recipient
                // sets it again from fromPhoneNumber.
                fromNumber = accountPin;

                // get conversationID
                if (!isToDepartment) {
                    // Only a direct extension reply looks up an existing thread. A department
                    // recipient always keeps the fresh negative id, so it always starts a new
                    // conversation and group.
                    long conversationIDTemp = getConversationID(ctx, toPhone, fromNumber, true);
                    if (conversationIDTemp != -1) {
                        conversationId = conversationIDTemp;
                    }
                }
            } else {
                // local number or idd
                final String accountNumber = RCMProviderHelper.getAccountNumber(ctx);
                // The sender number is parsed only once, for the first non-extension recipient,
                // and every later one reuses it. selectedFromNumber falls back to the account
                // number only when it is empty.
                if (fromPhoneNumber == null) {
                    if (TextUtils.isEmpty(selectedFromNumber)) {
                        selectedFromNumber = accountNumber;
                    }
                    fromPhoneNumber = PhoneUtils.getParser().parse(selectedFromNumber);
                }
                messageType = 10;
                toNumber = toPhoneNumber.original;
                fromNumber = fromPhoneNumber.numRaw;
                PhoneNumber accountNumberCPN = PhoneUtils.getParser().parse(accountNumber);
                if (accountNumberCPN.isInternationalCallTo(toPhoneNumber)) {
                    if (toPhoneNumber.original.length() > 16) {
                        toPhone = toPhoneNumber.original;
                    } else {
                        toPhone = toPhoneNumber.e164;
                    }
                } else {
                    // always call to phone number instead of E164 format even though fromCountry is same with phone number.
                    toPhone = toPhoneNumber.numRaw;
                }

                // get conversationID
                long conversationIDTemp = getConversationID(ctx, toPhone, fromNumber, false);
                if (conversationIDTemp != -1) {
                    conversationId = conversationIDTemp;
                }
            }

            ContentValues values = new ContentValues();
            values.put("REST_subject", text);
            values.put("REST_pgToDepartment", isToDepartment ? 1 : 0);
            values.put("REST_direction", 1);
            values.put("MsgType", messageType);

            values.put("ToPhone", toPhone);
            values.put("REST_to_extensionNumber", toNumber);
            values.put("FromPhone_normalizedNumber", toPhoneNumber.original);
            values.put("FromPhone_isValidNumber", 1);
            values.put("FromPhone", fromNumber);
            values.put("REST_from_extensionNumber", fromNumber);
            values.put("Status", 1);
            values.put("CreateDate", Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());
            values.put("REST_availability", 0);
            values.put("sync_status", 2);

            values.put("RCM_SEND_STATUS", 2);

            // the draft keeps the number as entered rather than the converted toPhone
            values.put("RCM_DRAFT_TO_PHONE", toNumber);
            values.put("RCM_DRAFT_FROM_PHONE", fromNumber);

            values.put("REST_conversationId", conversationId);
            values.put("REST_group_type", isToDepartment);

            // Personal and department entries are bound by phone_id, and the others by contact_id.
            // A value of zero or below makes bind_has_contact false.
            long contactId = toContact.isPersonal || isToDepartment ? toContact.phone_id : toContact.contact_id;
            values.put("bind_display_name", toContact.name);
            values.put("bind_has_contact", contactId > 0);
            values.put("bind_id", contactId);
            values.put("bind_is_personal_contact", toContact.isPersonal);
            values.put("bind_original_number", toContact.number);

            values.put("mailboxId", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId());
            values.put("RCM_REST_API", 1);

            valuesArray[i] = values;

            // create a contact group entry for the department number
            if (isToDepartment) {
                values = new ContentValues();
                values.put("mailboxId", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId());
                values.put("conversation_id", conversationId);
                values.put("group_name", toContact.name);
                values.put("group_create_time", System.currentTimeMillis());
                values.put("contact_member_ids", contactId);
                values.put("contact_member_numbers", toContact.number);
                values.put("contact_member_display_names", toContact.number);
                String sortedValues = ContactGroupHelper.getSortedValue(new long[]{toContact.phone_id});
                values.put("search_value", sortedValues);

                // Writes the group row right away, outside the batch in saveMsgDraft. It stays
                // even if the later applyBatch fails, and a failure here is logged without
                // stopping the loop.
                try {
                    final Uri msgUri = UriHelper.getUri("contact_group");
                    ctx.getContentResolver().insert(msgUri, values);
                } catch (Throwable e) {
                    MktLog.e(TAG, "save group() failed: " + e.toString(), e);
                }
            }
        }
        return valuesArray;
    }

    private String getToLocation(Context context, long conversationId) {
        String query_selection = "REST_conversationId = ? ";
        String toLocation = null;
        final long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        Cursor cursor = context.getContentResolver().query(UriHelper.getUri("messages", mailboxId),
                new String[]{"REST_direction", "REST_from_location", "REST_to_location"}, query_selection,
                new String[]{conversationId + ""}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Walks rows until a non-empty location turns up. For incoming rows (direction 0) the
            // sender's location is the one wanted, and otherwise the recipient's. The result is
            // null if none is found.
            while (!cursor.isAfterLast() && TextUtils.isEmpty(toLocation)) {
                int direction = cursor.getInt(0);
                String location1 = cursor.getString(1);
                String location2 = cursor.getString(2);
                if (direction == 0) {
                    toLocation = location1;
                } else {
                    toLocation = location2;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return toLocation;
    }

    public class MessageDraftData {
        public Uri msgDraftUri;
        public long messagesId;
        public String[] toNumbers;
        public String fromNumber;
        public String text;
        public long conversationId;
        public int errorCode;
    }

    /**
     * Reads the drafted message fields from a specified message as a {@link MessageDraftData}
     *
     * @param ctx         application context
     * @param msgDraftUri the Uri of a drafted message to pull the data from
     * @return    a MessageDraftData object containing the fields retrieved from the Uri
     */
    public MessageDraftData getMsgDraftData(Context ctx, Uri msgDraftUri) {
        MessageDraftData res = null;
        Cursor c = null;

        String[] projection = new String[]{
                "RCM_DRAFT_TO_PHONE",
                "RCM_DRAFT_FROM_PHONE",
                "REST_subject",
                "REST_conversationId",
                "MsgID",
                "RCM_REST_ERROR_CODE"
        };

        String to_numbers = "";
        try {
            c = ctx.getContentResolver().query(msgDraftUri, projection, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    res = new MessageDraftData();
                    res.msgDraftUri = msgDraftUri;
                    res.text = c.getString(c.getColumnIndex("REST_subject"));

                    // ';'-separated string
                    to_numbers = c.getString(c.getColumnIndex("RCM_DRAFT_TO_PHONE"));
                    // A null RCM_DRAFT_TO_PHONE throws here, and the outer catch then returns
                    // null. messagesId is never filled and stays 0.
                    res.toNumbers = to_numbers.split(";");
                    res.fromNumber = c.getString(c.getColumnIndex("RCM_DRAFT_FROM_PHONE"));
                    res.errorCode = c.getInt(c.getColumnIndex("RCM_REST_ERROR_CODE"));

                    try {
                        // A failure while reading the id alone is logged and gives -1, and the
                        // rest of the data is kept.
                        res.conversationId = c.getLong(c.getColumnIndex("REST_conversationId"));
                    } catch (Throwable e) {
                        MktLog.e(TAG, "getMsgDraftData(): wrong conversationId: " + e, e);
                        res.conversationId = -1;
                    }
                }
            }
        } catch (Throwable e) {
            MktLog.e(TAG, "getMsgDraftData() failed; return null: " + e, e);
            res = null;
        }

        if (c != null) {
            c.close();
        }

        if (res != null && BUILD.TRACES_TO_LOGCAT_ENABLED) {
            QaLog.i(TAG, "getMsgDraftData(): result:" +
                    "\n\tto_numbers = " + to_numbers +
                    "\n\tfromNumber = " + res.fromNumber +
                    "\n\ttext = " + res.text +
                    "\n\tconversationId = " + res.conversationId +
                    "\n\tmessagesId = " + res.messagesId +
                    "\n");
        }
        return res;
    }

    /**
     * sets the message's subject to be empty.
     *
     * @param ctx          application context
     * @param msgDraftUri  Uri of the msg to reset
     */
    public void clearSMSDraft(Context ctx, Uri msgDraftUri) {
        ContentValues values = new ContentValues();
        values.put("REST_subject", "");
        ctx.getContentResolver().update(msgDraftUri, values, null, null);
    }

    /**
     * Sets the status of a message as "in the process of sending"
     *
     * @param ctx          application context
     * @param msgDraftUri  Uri of the message to alter
     */
    public void setTextMessageInSendingStatus(Context ctx, Uri msgDraftUri) {
        ContentValues values = new ContentValues();
        values.put("RCM_REST_ERROR_CODE", 0);
        values.put("RCM_SEND_STATUS", 2);
        ctx.getContentResolver().update(msgDraftUri, values, null, null);
    }

    /**
     * Set the status of a message as "send failed"
     *
     * @param ctx         application context
     * @param msgDraftUri Uri of the message to alter
     */
    public void setTextMessageSendFailed(Context ctx, Uri msgDraftUri) {
        if (msgDraftUri != null) {
            ContentValues values = new ContentValues();
            // Both the error code and status 4 are written, so the row reads as a failed send. A
            // null uri does nothing.
            values.put("RCM_REST_ERROR_CODE", -400);
            values.put("RCM_SEND_STATUS", 4);
            ctx.getContentResolver().update(msgDraftUri, values, null, null);
        }
    }

    /**
     * Moves all messages of one conversation ID to another conversation ID
     *
     * @param ctx                    application context
     * @param beforeConversationId  old conversation ID that must be replaced
     * @param afterConversationId   new conversation ID
     */
    public void updateBeforeFailedMessaeStatus(Context ctx, long beforeConversationId, long afterConversationId) {
        ContentValues values = new ContentValues();
        values.put("REST_conversationId", afterConversationId);
        final long mailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        // Moves every message of the mailbox that has the old id, not only failed ones.
        ctx.getContentResolver().update(UriHelper.getUri("messages", mailboxId), values,
                "REST_conversationId = ?", new String[]{String.valueOf(beforeConversationId)});
    }

    /**
     * overwrites the sending time of a message with the current system time
     *
     * @param ctx     application context
     * @param draft_uri  Uri of message to alter
     */
    public void changeTimeOfSendMessage(Context ctx, Uri draft_uri) {
        ContentValues values = new ContentValues();
        values.put("CreateDate", Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());
        ctx.getContentResolver().update(draft_uri, values, null, null);
    }


    /**
     * Saves a message draft from the new message screen into the database.
     * <p/>
     * If only one number is inputted at this point, then the message is saved as old, simple drafted message
     * If more than one number is drafted, then the message is saved as a new multiple recipient draft
     *
     * @param ctx              application context
     * @param contactList      list of contacts to be put as recipients to the draft
     * @param fromNumber      the selected sender's phone number
     * @param smsInfoEditText  Text in the SMS body
     * @param draft_uri  the Uri to put the draft at
     * @param isClearData      whether a single-recipient draft is saved with an empty body
     * @throws android.os.RemoteException
     * @throws android.content.OperationApplicationException
     */
    public void saveDraftFromNewMessageScreen(Context ctx, ArrayList<ExpandableEditTextContact> contactList,
                                              String fromNumber, EditText smsInfoEditText, Uri draft_uri, boolean isClearData) throws RemoteException, OperationApplicationException {
        // Zero or one contact updates the draft row in place with MsgType 0. isClearData empties
        // the body only on this path.
        if (contactList.size() < 2) { // Normal draft
            String toNumber = "";
            String toName = "";

            if (contactList.size() > 0) { // get the first number
                ExpandableEditTextContact contact = contactList.get(0);

                if (contact != null) {
                    toNumber = contact.number;
                    toName = contact.name;
                }
            }
            ContentValues values = new ContentValues();
            values.put("bind_display_name", toName);
            values.put("REST_subject", isClearData ? "" : smsInfoEditText.getText().toString());
            values.put("RCM_DRAFT_TO_PHONE", toNumber);
            values.put("RCM_DRAFT_FROM_PHONE", fromNumber);
            values.put("MsgType", 0);
            ctx.getContentResolver().update(draft_uri, values, null, null);
        } else {
            // Multiple recipient draft
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            // Clears every stored type-6 recipient of this mailbox before the new list is
            // inserted, so the stored list always mirrors the current contact list. The delete,
            // the inserts and the draft update all go in one batch.
            batch.add(ContentProviderOperation.newDelete(UriHelper.getUri("message_recipients"))
                            .withSelection("mailboxId=? AND RCM_REST_MSG_TYPE=?",
                                    new String[]{CurrentUserSettings.getSettings(ctx).getCurrentMailboxId() + "", 6 + ""})
                            .build()
            );

            for (int i = 0; i < contactList.size(); i++) {
                ExpandableEditTextContact contact = contactList.get(i);
                String toNumber = "";
                String toName = "";
                int isValid = 0;

                if (contact != null) {
                    toNumber = contact.number;
                    toName = contact.name;
                    if (contact.isValid) {
                        isValid = 1;
                    }
                }

                batch.add(ContentProviderOperation.newInsert(UriHelper.getUri("message_recipients"))
                                .withValue("mailboxId", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId())
                                .withValue("RCM_REST_MSG_TYPE", 6)
                                .withValue("REST_PHONE_NUMBER", toNumber)
                                .withValue("REST_NAME", toName)
                                .withValue("RCM_NUMBER_IS_VALID", isValid)
                                .build()
                );
            }
            batch.add(ContentProviderOperation.newUpdate(draft_uri)
                            .withValue("MsgType", 6)
                            .withValue("REST_subject", smsInfoEditText.getText().toString())
                            .withValue("RCM_DRAFT_FROM_PHONE", fromNumber)
                            .build()
            );
            ctx.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", batch);
        }
    }

    /**
     * Saves a message draft from the textThread screen
     *
     * @param ctx           application context
     * @param item          the MessageItem based off the thread's data
     * @param draft_uri     the Uri to put the draft at
     * @param draftTextThread   the message subject to be used
     */
    public void saveDraftFromTextThreadScreen(Context ctx, Uri draft_uri, MessageItem item, String draftTextThread) {
        ContentValues values = new ContentValues();
        values.put("bind_display_name", item.toName);
        values.put("RCM_DRAFT_FROM_PHONE", item.fromPhone);
        // RCM_DRAFT_TO_PHONE is given item.toName, not a number.
        values.put("RCM_DRAFT_TO_PHONE", item.toName);
        values.put("REST_conversationId", item.conversationId);
        values.put("REST_from_extensionNumber", RCMProviderHelper.getAccountPin(ctx));
        values.put("REST_subject", draftTextThread);
        values.put("REST_group_type", item.groupType);

        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.e(TAG, "saveDraftFromTextThreadScreen() item.oriNumber: " + item.oriNumber);
        }
        values.put("bind_original_number", item.oriNumber);

        ctx.getContentResolver().update(draft_uri, values, null, null);
    }

    /**
     * Returns the current message draft
     *
     * @param ctx      application context
     * @param msg_uri  the Uri to retrieve the draft from
     * @return draftMessage  the message draft
     */
    public String getDraftToTextThread(Context ctx, Uri msg_uri) {
        Cursor c = ctx.getContentResolver().query(msg_uri, new String[]{"REST_subject"}, null, null, null);
        if (c != null && c.moveToFirst()) {
            final String draftMessage = c.getString(0);
            // c is known to be non-null here. The cursor is closed on both paths, and null is
            // returned when there is no row.
            if (c != null && !c.isClosed()) {
                c.close();
            }
            return draftMessage;
        }
        if (c != null) {
            c.close();
        }
        return null;
    }


    ///////////////////////////////////////Start of group chat//////////////////////////////////
    /**
     * get ContentValues array for one group
     *
     * @return the draft values, followed by the contact group values for a new group;
     *         null if the account pin is not valid
     */
    private ContentValues[] getValuesForGroupMessage(Context ctx, String text, ArrayList<ExpandableEditTextContact> toContacts,
                                                     String selectedFromNumber, long previousConversationId, String sortedValue) {
        int messageType = 20;
        String fromNumber = null;
        long conversationId = previousConversationId;

        StringBuilder strNumbers = new StringBuilder(20);
        StringBuilder strMemberNames = new StringBuilder(20);
        StringBuilder strDisplayNames = new StringBuilder(20);
        StringBuilder strContactIds = new StringBuilder(20);

        fromNumber = RCMProviderHelper.getAccountPin(ctx);
        // A group draft needs a digits-only pin as its sender. Otherwise null is returned and
        // saveGroupMsgDraft writes nothing.
        if (fromNumber == null || TextUtils.isEmpty(fromNumber) || !Utils.isDigits(fromNumber)) {
            return null;
        }

        boolean isNewGroup = false;

        //if no previous conversation (this is a new group conversation),generate a new conversation Id
        if (previousConversationId <= 0) {
            isNewGroup = true;
            // negative, time-based conversation id
            conversationId = Long.parseLong("-" + System.currentTimeMillis());
        }

        // Every contact but the last gets a separator after it, so there is no trailing ';' or ",
        // ". For example, A, B, C becomes "A;B;C" and "A, B, C". An empty list throws at the
        // get(size - 1) that follows.
        for (int i = 0; i < toContacts.size() - 1; i++) {
            ExpandableEditTextContact personalContact = toContacts.get(i);
            strNumbers.append(personalContact.number).append(";");
            strMemberNames.append(personalContact.name).append(";");
            strDisplayNames.append(personalContact.name).append(", ");
            strContactIds.append(personalContact.phone_id).append(";");
        }

        ExpandableEditTextContact personalContact = toContacts.get(toContacts.size() - 1);
        strMemberNames.append(personalContact.name);
        strDisplayNames.append(personalContact.name);
        strNumbers.append(personalContact.number);
        strContactIds.append(personalContact.phone_id);

        final long mailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();

        ContentValues[] valuesArray;
        ContentValues values = new ContentValues();
        values.put("REST_subject", text);
        values.put("REST_pgToDepartment", 0);
        values.put("REST_group_type", 1);
        values.put("REST_direction", 1);
        values.put("MsgType", messageType);

        values.put("ToPhone", strNumbers.toString());
        values.put("REST_to_extensionNumber", strNumbers.toString());

        values.put("FromPhone", fromNumber);
        values.put("REST_from_extensionNumber", fromNumber);
        values.put("Status", 1);
        values.put("CreateDate", Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());
        values.put("REST_availability", 0);
        values.put("sync_status", 2);

        values.put("RCM_SEND_STATUS", 2);

        values.put("RCM_DRAFT_TO_PHONE", strNumbers.toString());
        values.put("RCM_DRAFT_FROM_PHONE", fromNumber);

        values.put("REST_conversationId", conversationId);

        values.put("bind_original_number", strNumbers.toString());
        values.put("FromPhone_normalizedNumber", strNumbers.toString());

        values.put("bind_display_name", strDisplayNames.toString());
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.e(TAG, "BIND_DISPLAY_NAME: " + strDisplayNames.toString());
        }
        values.put("mailboxId", mailboxId);
        values.put("RCM_REST_API", 1);

        if (isNewGroup) {
            ContentValues val = new ContentValues();
            val.put("mailboxId", mailboxId);
            val.put("conversation_id", conversationId);
            val.put("group_name", strDisplayNames.toString());
            val.put("group_create_time", System.currentTimeMillis());
            val.put("contact_member_ids", strContactIds.toString());
            val.put("contact_member_numbers", strNumbers.toString());
            val.put("contact_member_display_names", strMemberNames.toString());
            val.put("search_value", sortedValue);
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.e(TAG, "BIND contact mailbox ids: " + strContactIds.toString());
            }
            // The order matters: saveGroupMsgDraft updates the draft with index 0 and inserts
            // index 1 into contact_group.
            valuesArray = new ContentValues[]{values, val};
        } else
            valuesArray = new ContentValues[]{values};

        return valuesArray;
    }
}
