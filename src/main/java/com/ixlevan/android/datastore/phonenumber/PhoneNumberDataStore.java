/*
 * Keeps the phone numbers stored for the current mailbox in step with a page of numbers fetched
 * from a REST service, through a content provider. constructPhoneNumberHashMap turns the response
 * into PhoneNumberRecord objects keyed by number. markForProcessing runs init to fill the static
 * mailbox id and account number, then clears the processed flag on stored rows. processPage calls
 * processPageContent to sort numbers into unchanged, changed, new and stale groups, then applies
 * deletes, updates and a bulk insert in that order. The static mMailBoxId, accountNumber and
 * cached extensionDisplayName feed every write, so init must have run before processPage,
 * setDefaultCallerIdIfNotHasOne or the helper writes.
 */
package com.ixlevan.android.datastore.phonenumber;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.PhoneNumbers;
import com.ixlevan.android.contacts.PhoneNumberUsageType;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.model.phonenumber.NumberRecord;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.response.RestPageResponse;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Phone numbers data store.
 *
 */
public class PhoneNumberDataStore {

    private static final String TAG = "[RC]PhoneNumberDataStore";

    /**
     * Put in front of most messages in addition to TAG; it is public and not final, so other code
     * can change the prefix.
     */
    public static String logTag = "[RC]PhoneNumberDataStore";

    ///////////////////////////////////////////////////////////////////////////
    // additional structure

    /**
     * Simple data holder for phone number.
     */
    public static class PhoneNumberRecord {
        /**
         * Holds the REST id taken from the response or from the REST_id column, not the provider's
         * _id row key; equals ignores it.
         */
        public long id;
        public String phoneNumber;
        public String paymentType;
        public String type;
        public String usageType;
        public String location;
        public boolean callerId;
        public boolean smsSender;
        /**
         * A server record becomes true once it has been paired with a stored row or queued for
         * adding, which keeps processPageContent from handling it twice; stored rows load it from
         * REST_processed.
         */
        public boolean processed; // flag is used during parsing the cursor
        // not used in equals

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof PhoneNumberRecord)) {
                return false;
            }
            PhoneNumberRecord record = (PhoneNumberRecord) o;
            // Strings are compared with TextUtils.equals, which counts two nulls as equal, so a
            // null location on both sides still matches. Leaving out id and processed lets a
            // stored row with a different REST id count as unchanged.
            return this == o
                    || (TextUtils.equals(this.phoneNumber, record.phoneNumber)
                    && TextUtils.equals(this.paymentType, record.paymentType)
                    && TextUtils.equals(this.type, record.type)
                    && TextUtils.equals(this.usageType, record.usageType)
                    && TextUtils.equals(this.location, record.location)
                    && (this.callerId == record.callerId)
                    && (this.smsSender == record.smsSender));
        }

        // Override hashCode() due to the fact that the equals() method have been overridden
        @Override
        public int hashCode() {
            // Every record returns the same constant, so any two records that equals accepts
            // always share a hash code, whatever their fields hold.
            return 12787;
        }

        @Override
        public String toString() {
            // Builds a multi-line text for logging. String fields pass through getLogString, so
            // null and blank values print as NULL and EMPTY. processed is printed even though
            // equals ignores it.
            StringBuffer sb = new StringBuffer("Number: ");
            sb.append("  phoneNumber:")
                    .append(getLogString(this.phoneNumber)).append('\n');
            sb.append("  paymentType:")
                    .append(getLogString(this.paymentType)).append('\n');
            sb.append("  type:")
                    .append(getLogString(this.type)).append('\n');
            sb.append("  usageType:")
                    .append(getLogString(this.usageType)).append('\n');
            sb.append("  location:")
                    .append(getLogString(this.location)).append('\n');
            sb.append("  CallerId:")
                    .append(this.callerId).append('\n');
            sb.append("  SmsSender:")
                    .append(this.smsSender).append('\n');
            sb.append("  processed:")
                    .append(this.processed);

            return sb.toString();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // static fields

    public static long mMailBoxId;
    public static String accountNumber;
    public static String extensionDisplayName;

    /**
     * Fills the shared static mailbox id and account number that later inserts, updates, deletes
     * and queries use; it does not reset the cached extensionDisplayName.
     */
    public static void init(Context ctx) {
        mMailBoxId = CurrentUserSettings.getSettings(ctx)
                .getCurrentMailboxId();
        accountNumber = RCMProviderHelper.getAccountNumber(ctx);
        // An empty string stands in for a missing account number, so the account_number column and
        // the fallback row never get null from here.
        if (accountNumber == null)
            accountNumber = "";
    }

    ///////////////////////////////////////////////////////////////////////////
    // API

    /**
     * Set a default phone number as callerId if there is none selected.
     */
    public static void setDefaultCallerIdIfNotHasOne(Context ctx) {
        // Only when this check reports true is a fallback row added; otherwise the method writes
        // nothing.
        if (PhoneNumbers.isExpiredCallerID(ctx, mMailBoxId, accountNumber)) {
            // The fallback row uses the account number itself as a company number with caller id
            // on, SMS sender off and processed set. Type, location and payment type are left as
            // empty strings.
            ContentValues cv = new ContentValues();
            cv.put("mailboxId", mMailBoxId);
            cv.put("REST_phoneNumber", accountNumber);
            cv.put("REST_type", "");
            cv.put("REST_location", "");
            cv.put("REST_paymentType", "");
            cv.put("REST_usageType",
                    PhoneNumberUsageType.CompanyNumber.name());
            cv.put("REST_features_CallerId", 1);
            cv.put("REST_features_SmsSender", 0);
            cv.put("REST_processed", 1);
            // May query the extensions table on first use; see getExtensionDisplayName.
            cv.put("extension_name", getExtensionDisplayName());
            cv.put("account_number", accountNumber);
            ctx.getContentResolver().insert(UriHelper.getUri("phone_numbers"), cv);
        }
    }

    public static HashMap<String, PhoneNumberRecord> constructPhoneNumberHashMap(
            RestPageResponse<NumberRecord> fetchResponse) {
        // Keyed by phone number, so if the response lists the same number twice, the record later
        // in the array replaces the earlier one.
        HashMap<String, PhoneNumberRecord> numbersMap = new HashMap<>();
        NumberRecord[] numberRecords = fetchResponse.getRecords();
        for (int i = 0; i < numberRecords.length; i++) {
            final NumberRecord numberRecord = numberRecords[i];

            PhoneNumberRecord pnr = new PhoneNumberRecord();
            pnr.id = Long.valueOf(numberRecord.getId());
            pnr.phoneNumber = numberRecord.getPhoneNumber();
            pnr.paymentType = numberRecord.getPaymentType();
            pnr.type = numberRecord.getType();
            pnr.usageType = numberRecord.getUsageType();
            pnr.location = numberRecord.getLocation();
            // Fills the feature flags, which stay false unless named in the features array.
            parsePhoneNumberFeatures(numberRecord.getFeatures(), pnr);
            numbersMap.put(pnr.phoneNumber, pnr);
        }
        return numbersMap;
    }

    /**
     * Flags are only ever set to true here, and names are matched case-sensitively. For example,
     * the features ["CallerId", "Fax"] give callerId true, smsSender false and one warning. Empty
     * entries are logged and skipped.
     */
    private static void parsePhoneNumberFeatures(String[] temp, PhoneNumberRecord pnr) {
        for (int j = 0; j < temp.length; j++) {
            String value = temp[j];
            if (TextUtils.isEmpty(value)) {
                MktLog.w(TAG,
                        logTag + ".response: records : invalid value of a feature");
                continue;
            }
            if ("CallerId".equals(value)) {
                pnr.callerId = true;
            } else if ("SmsSender".equals(value)) {
                pnr.smsSender = true;
            } else {
                MktLog.w(TAG, logTag
                        + ".response: records : unknown feature :" + value);
            }
        }
    }

    /**
     * Mark all records in data-base to processing.
     *
     * @param rcApp - application instance (context provider)
     * @throws IOException
     */
    public static void markForProcessing(Context rcApp) throws IOException {
        // Refreshes the static mailbox id and account number before the update, so the
        // mailbox-scoped URI targets the current mailbox.
        init(rcApp);
        // set REST_processed value for all records in data-base as 0 (not processed)
        try {
            ContentValues cv = new ContentValues();
            cv.put("REST_processed", 0);
            // A null selection on the mailbox-scoped URI resets the flag on every row of that
            // mailbox. Each row that processPage later writes gets 1 again.
            int affectedCount = rcApp.getContentResolver().update(
                    UriHelper.getUri("phone_numbers", mMailBoxId),
                    cv, null, null);
            MktLog.d(TAG, logTag
                    + ".markForProcessing: current records number in the data-base is " + affectedCount);
        } catch (Throwable error) {
            String msg = logTag + ".markForProcessing: error: " + error.getMessage();
            MktLog.w(TAG, msg, error);
            // Any failure, runtime errors included, reaches the caller as an IOException carrying
            // only the message; the original error is passed only to the log.
            throw new IOException(msg);
        }
    }

    /**
     * Compare phone number list from network and local database and process it.
     * <p/>
     * Description the logic process:
     * 1) parse list of phone number from DB
     * 2) if no records returned from DB - add the entire list (from server) to DB
     * 3) if records exist:
     * - if the same records exist - update them with flag Processed=1
     * - records from DB which are absent in the server list are removed
     * - all remained items should be added (as new records) with flag Processed=1
     *
     * @param rcApp
     * @param numbers - set of numbers for processing
     * @throws IOException
     */
    public static void processPage(Context rcApp, HashMap<String, PhoneNumberRecord> numbers)
            throws IOException {

        // lists of items for updating
        ArrayList<PhoneNumberRecord> notChangedRecords = new ArrayList<>();
        ArrayList<PhoneNumberRecord> needToUpdateRecords = new ArrayList<>();
        ArrayList<PhoneNumberRecord> needToAddRecords = new ArrayList<>();
        Set<String> deleteNumbers = new HashSet<>(); // numbers which shall be removed from data-base
        // Besides filling the four collections, this sets processed to true on the records in the
        // caller's map, so the same map cannot be run through a second time with the same result.
        processPageContent(rcApp, numbers,
                notChangedRecords, needToUpdateRecords, needToAddRecords, deleteNumbers);

        if (!deleteNumbers.isEmpty()) {
            MktLog.v(TAG, logTag
                    + ".processPage: delete content ");
            // Deletes come first and touch only numbers missing from the server list, so they
            // never remove a row that the updates below target. deleteRecordInDataBase logs batch
            // failures instead of throwing, so processing goes on to the updates.
            deleteRecordInDataBase(rcApp, deleteNumbers);
        }
        // update phone numbers in data-base which not changed (mark as processed)
        if (!notChangedRecords.isEmpty()) {
            for (PhoneNumberRecord record : notChangedRecords) {
                MktLog.v(TAG, logTag
                        + ".processPage: mark as processed (not changed) "
                        + TextFormatUtils.maskSensitiveInfo(record.phoneNumber));
                // Unchanged rows are still written so their REST_processed becomes 1 and extension
                // name and account number are refreshed.
                updateRecordInDataBase(rcApp, record, false);
            }
        }

        // update phone numbers in data-base which changed
        if (!needToUpdateRecords.isEmpty()) {
            for (PhoneNumberRecord record : needToUpdateRecords) {
                MktLog.v(TAG, logTag
                        + ".processPage: update content " + TextFormatUtils.maskSensitiveInfo(
                        record.phoneNumber));
                // A row whose number matches none stored makes updateRecordInDataBase throw, which
                // stops the remaining updates and the insert.
                updateRecordInDataBase(rcApp, record, true);
            }
        }

        // add new record into data-base
        if (!needToAddRecords.isEmpty()) {
            // Each new row carries the same columns as the fallback caller id row, with
            // REST_processed set to 1 so it counts as seen in this sync.
            ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
            for (PhoneNumberRecord record : needToAddRecords) {
                ContentValues cv = new ContentValues();
                cv.put("mailboxId", mMailBoxId);
                cv.put("REST_phoneNumber", record.phoneNumber);
                cv.put("REST_type", record.type);
                cv.put("REST_location", record.location);
                cv.put("REST_paymentType", record.paymentType);
                cv.put("REST_usageType", record.usageType);
                cv.put("REST_features_CallerId", record.callerId ? 1 : 0);
                cv.put("REST_features_SmsSender", record.smsSender ? 1 : 0);
                cv.put("REST_processed", 1);
                cv.put("extension_name", getExtensionDisplayName());
                cv.put("account_number", accountNumber);
                cvList.add(cv);
            }
            if (!cvList.isEmpty()) {
                try {
                    int insertCount = rcApp.getContentResolver().bulkInsert(
                            UriHelper.getUri("phone_numbers"),
                            cvList.toArray(new ContentValues[] {  }));
                    // A short insert count is only logged; the method still returns normally.
                    if (insertCount != cvList.size()) {
                        MktLog.e(TAG, logTag
                                + ".processPage: adding incorrect, "
                                + "shall be added  " + cvList.size()
                                + ", but added " + insertCount);
                    }
                    if (insertCount > 0) {
                        MktLog.v(TAG, logTag
                                + ".processPage: added number : " + insertCount);
                    }
                } catch (Throwable error) {
                    String msg = logTag + ".processPage: (add) error: " + error.getMessage();
                    MktLog.e(TAG, msg, error);
                    // Insert failures are rethrown as IOException with the message, unlike the
                    // delete step, which only logs.
                    throw new IOException(msg);
                }
            }
        }
    }

    /**
     * Split loaded phone number list into 4 categories:
     * - those which do not change and do not require processing
     * - those which shall be deleted
     * - those which shall be updated
     * - those which shall be added
     * <p/>
     * Note: server number list could contain less items than local one (depends on duplication filters)
     *
     * @param rcApp                 - application instance
     * @param serverRecords         - list of phone numbers under processing
     * @param notChangedRecords     - list of not changed numbers
     * @param needToUpdateRecords   - list of updated numbers
     * @param needToAddRecords      - list of added numbers
     * @param deleteNumbers         - set of numbers which need to delete
     * @throws IOException
     */
    public static void processPageContent(
            Context rcApp, HashMap<String, PhoneNumberRecord> serverRecords,
            List<PhoneNumberRecord> notChangedRecords,
            List<PhoneNumberRecord> needToUpdateRecords,
            List<PhoneNumberRecord> needToAddRecords,
            Set<String> deleteNumbers
    ) throws IOException {
        // load REST phone numbers records of the current mailbox
        ContentResolver resolver = rcApp.getContentResolver();
        // Limits the columns read to the ones the matching loop needs.
        String[] projection = new String[]{
                "_id",
                "mailboxId",
                "REST_id",
                "REST_phoneNumber",
                "REST_paymentType",
                "REST_type",
                "REST_usageType",
                "REST_location",
                "REST_features_CallerId",
                "REST_features_SmsSender",
                "REST_processed"
        }; // used to improve performance
        // Selects the mailbox's rows with an explicit mailboxId selection on the URI without a
        // mailbox id.
        Cursor cursor = resolver.query(
                UriHelper.getUri("phone_numbers_without_mailbox_id"),
                projection,
                "mailboxId" + " = ?",
                new String[]{
                        "" + mMailBoxId
                },
                null);
        // With no cursor the table is treated as empty and every server record is queued for
        // adding; markAllForAdding throws if the server map is empty.
        if (cursor == null) {
            // all records from server shall be added
            markAllForAdding(serverRecords, needToAddRecords);
        } else {
            // if number not exist in server data store, should delete from db
            boolean allRecordsProcessed = false;
            if (cursor.moveToFirst()) {
                Set<String> deleteSet = new HashSet<>();
                do {
                    String currentNumber =
                            cursor.getString(
                                    cursor.getColumnIndex(
                                            "REST_phoneNumber"));
                    // Every stored number is put up for deletion first; numbers that match a
                    // server record are collected in deleteSet and taken out after the loop.
                    deleteNumbers.add(currentNumber);

                    // Once every server record is matched, the remaining rows only add their
                    // numbers to deleteNumbers; continue in a do-while jumps to moveToNext.
                    if (allRecordsProcessed) {
                        continue;
                    }

                    // due to optimization - process only required fields from database
                    PhoneNumberRecord prefetchedRecord = new PhoneNumberRecord();
                    prefetchedRecord.id
                            = cursor.getLong(
                            cursor.getColumnIndex(
                                    "REST_id"));
                    prefetchedRecord.phoneNumber = currentNumber;
                    prefetchedRecord.location
                            = cursor.getString(cursor.getColumnIndex(
                            "REST_location"));
                    prefetchedRecord.paymentType
                            = cursor.getString(cursor.getColumnIndex(
                            "REST_paymentType"));
                    prefetchedRecord.type
                            = cursor.getString(cursor.getColumnIndex(
                            "REST_type"));
                    prefetchedRecord.usageType
                            = cursor.getString(cursor.getColumnIndex(
                            "REST_usageType"));
                    prefetchedRecord.callerId = cursor.getInt(cursor.getColumnIndex(
                            "REST_features_CallerId")) != 0;
                    prefetchedRecord.smsSender = cursor.getInt(cursor.getColumnIndex(
                            "REST_features_SmsSender")) != 0;
                    prefetchedRecord.processed = cursor.getInt(cursor.getColumnIndex(
                            "REST_processed")) != 0;

                    // check that number from data-base cursor is alive (in other words - valid)
                    for (PhoneNumberRecord serverRecord : serverRecords.values()) {
                        // Matching scans every server record rather than looking up the map key,
                        // and the processed check pairs each server record with the first stored
                        // row of its number. If the table holds a number twice, the second row
                        // matches nothing here. Because that number is in deleteSet, it is not
                        // deleted either.
                        if (!serverRecord.processed
                                && serverRecord.phoneNumber.equals(prefetchedRecord.phoneNumber)) {
                            // should NOT happened
                            if (prefetchedRecord.processed) {
                                // Rows written by this class get REST_processed 1 and
                                // markForProcessing resets it, so a 1 here means the row was
                                // written since that reset. It is only logged, and matching goes
                                // on.
                                MktLog.w(TAG, logTag
                                        + ".processPageContent : a record in db already marked as processed (duplication in response), "
                                        + "num: " + TextFormatUtils.maskSensitiveInfo(
                                        prefetchedRecord.phoneNumber));
                            }
                            serverRecord.processed = true;
                            // The field comparison in equals decides the list: identical fields
                            // mean unchanged, while a different location, say, sends the server
                            // record to the update list.
                            if (serverRecord.equals(prefetchedRecord)) {
                                // if number already exists in data-base and no any some diffs - should ignore
                                notChangedRecords.add(serverRecord);
                                deleteSet.add(serverRecord.phoneNumber);
                            } else {
                                // if change detected for the record - update
                                needToUpdateRecords.add(serverRecord);
                                deleteSet.add(serverRecord.phoneNumber);
                            }
                        }
                    }

                    // check if all records from server were processed
                    allRecordsProcessed = true;
                    // Rescans all server records after each row so the loop can stop matching as
                    // early as possible.
                    for (PhoneNumberRecord record : serverRecords.values()) {
                        if (!record.processed) {
                            allRecordsProcessed = false;
                            break;
                        }
                    }
                } while (cursor.moveToNext());
                // The cursor is closed only on this normal path; an exception inside the loop
                // leaves it to the caller's error handling.
                cursor.close();

                // Server records still unprocessed had no stored row, so they are marked processed
                // and queued for insert. Their numbers go into deleteSet as well, which has no
                // effect on the deletions.
                if (!allRecordsProcessed) {
                    for (PhoneNumberRecord item : serverRecords.values()) {
                        if (!item.processed) {
                            item.processed = true;
                            needToAddRecords.add(item);
                            deleteSet.add(item.phoneNumber);
                        }
                    }
                }

                // keep only numbers which are absent in the server list
                deleteNumbers.removeAll(deleteSet);
                // deleteNumbers now holds only stored numbers with no server counterpart. For
                // example, stored {A, B} and server {B, C} give delete {A}, unchanged-or-update
                // {B} and add {C}.
                MktLog.i(TAG, "numSet size" + deleteNumbers.size());
            } else {
                // all records from server shall be added
                markAllForAdding(serverRecords, needToAddRecords);
                cursor.close();
            }
        }
    }

    /**
     * Queues records without setting their processed flag. A null or empty map throws IOException,
     * so processPage fails when both the server page and the stored table are empty.
     */
    public static void markAllForAdding(
            HashMap<String, PhoneNumberRecord> serverRecords,
            List<PhoneNumberRecord> needToAddRecords) throws IOException {
        if (serverRecords != null && !serverRecords.isEmpty()) {
            for (PhoneNumberRecord item : serverRecords.values()) {
                needToAddRecords.add(item);
            }
        } else {
            // should NOT happened
            String msg = logTag + ".markAllForAdding - nothing to be added";
            MktLog.e(TAG, msg);
            throw new IOException(msg);
        }
    }

    /**
     * Returns true only when the query yields a cursor with at least one row; a null cursor gives
     * false.
     */
    public static boolean hasPhoneNumbers(Context ctx, long mboxId) {
        boolean hasAny = false;
        ContentResolver resolver = ctx.getContentResolver();
        String[] projection = new String[]{
                "_id",
                "mailboxId"
        }; // used to improve performance
        // Uses the mailbox-scoped URI with no selection, unlike the other reads, which filter on
        // mailboxId explicitly.
        Cursor cursor = resolver.query(UriHelper.getUri("phone_numbers", mboxId),
                projection, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            MktLog.v(TAG, ".hasPhoneNumbers: mailboxId:" + mboxId + "; count:" + count);
            cursor.close();
            hasAny = (count > 0);
        }
        return hasAny;
    }

    /**
     * Reads every stored number of the given mailbox, with the same column mapping as
     * processPageContent. A null cursor or no rows gives an empty list, never null.
     */
    public static List<PhoneNumberRecord> getPhoneNumbersFromDB(Context ctx, long mboxId) {
        // fetch phone numbers
        ContentResolver resolver = ctx.getContentResolver();
        String[] projection = new String[]{
                "_id",
                "mailboxId",
                "REST_id",
                "REST_phoneNumber",
                "REST_paymentType",
                "REST_type",
                "REST_usageType",
                "REST_location",
                "REST_features_CallerId",
                "REST_features_SmsSender",
                "REST_processed"
        }; // used to improve performance
        Cursor cursor = resolver.query(
                UriHelper.getUri("phone_numbers_without_mailbox_id"),
                projection,
                "mailboxId" + " = ?",
                new String[]{
                        "" + mboxId
                },
                null);
        List<PhoneNumberRecord> result = new ArrayList<PhoneNumberRecord>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    PhoneNumberRecord record = new PhoneNumberRecord();
                    // id comes from REST_id, not from the provider's _id row key.
                    record.id = cursor.getLong(cursor.getColumnIndex(
                            "REST_id"));
                    record.phoneNumber =
                            cursor.getString(cursor.getColumnIndex(
                                    "REST_phoneNumber"));
                    record.location = cursor.getString(cursor.getColumnIndex(
                            "REST_location"));
                    record.paymentType = cursor.getString(cursor.getColumnIndex(
                            "REST_paymentType"));
                    record.type = cursor.getString(cursor.getColumnIndex(
                            "REST_type"));
                    record.usageType = cursor.getString(cursor.getColumnIndex(
                            "REST_usageType"));
                    record.callerId = cursor.getInt(cursor.getColumnIndex(
                            "REST_features_CallerId")) != 0;
                    record.smsSender = cursor.getInt(cursor.getColumnIndex(
                            "REST_features_SmsSender")) != 0;
                    record.processed = cursor.getInt(cursor.getColumnIndex(
                            "REST_processed")) != 0;
                    result.add(record);
                } while (cursor.moveToNext());

                cursor.close();
            } else {
                cursor.close();
            }
        }

        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // helpers

    public static void deleteRecordInDataBase(Context rcApp, Set<String> deleteNumbers) {
        // Builds one delete per number, each limited to the current mailbox URI and matched on
        // REST_phoneNumber, and sends them together in one batch.
        ContentProviderOperation op;
        ArrayList<ContentProviderOperation> deleteOps = new ArrayList<>();
        String array[] = new String[deleteNumbers.size()];
        deleteNumbers.toArray(array);
        for (int i = 0; i < array.length; ++i) {
            op = ContentProviderOperation.newDelete(
                    UriHelper.getUri("phone_numbers", mMailBoxId)).withSelection(
                    "REST_phoneNumber" + " = ?",
                    new String[]{
                            array[i]
                    }).build();
            deleteOps.add(op);
        }
        try {
            // Any failure of the batch call is logged and not rethrown, so callers cannot tell
            // whether the stale numbers were removed.
            rcApp.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", deleteOps);
        } catch (Exception ex) {
            MktLog.e(TAG, "delete phone number, " + ex.getMessage());
        }
    }

    /**
     * Matches the row by phone number within the current mailbox and rewrites every REST column
     * except the number and id, setting REST_processed to 1. Returns normally when one or more
     * rows change; the sendUpdateTypes flag does not change what is written.
     */
    public static void updateRecordInDataBase(
            Context ctx, PhoneNumberRecord record, boolean sendUpdateTypes)
            throws IOException {
        int rowsAffected;
        try {
            ContentValues cv = new ContentValues();
            cv.put("REST_type", record.type);
            cv.put("REST_location", record.location);
            cv.put("REST_paymentType", record.paymentType);
            cv.put("REST_usageType", record.usageType);
            cv.put("REST_features_CallerId",
                    record.callerId ? 1 : 0);
            cv.put("REST_features_SmsSender",
                    record.smsSender ? 1 : 0);
            cv.put("REST_processed", 1);
            cv.put("extension_name", getExtensionDisplayName());
            cv.put("account_number", accountNumber);

            rowsAffected = ctx.getContentResolver().update(
                    UriHelper.getUri("phone_numbers", mMailBoxId),
                    cv, "REST_phoneNumber" + " = ?",
                    new String[]{
                            record.phoneNumber
                    });

            // should NOT happened (the precondition of update - is that whole list
            // of phone numbers from server is in DB)
            if (rowsAffected != 1) {
                // More than one updated row is only a warning; zero rows fails below.
                MktLog.w(TAG, logTag
                        + ".updateRecordInDataBase: update for "
                        + TextFormatUtils.maskSensitiveInfo(record.phoneNumber)
                        + " returned " + rowsAffected);
            }
        } catch (Throwable error) {
            String msg = logTag + ".updateRecordInDataBase: error: " + error.getMessage();
            MktLog.e(TAG, msg, error);
            throw new IOException(msg);
        }

        // should NOT happened (should update at least 1)
        if (0 == rowsAffected) {
            // This check sits outside the try block, so its IOException reaches the caller as is
            // instead of being caught and wrapped again by the catch above.
            MktLog.e(TAG, logTag
                    + ".updateRecordInDataBase: update returned 0 for " +
                    TextFormatUtils.maskSensitiveInfo(record.phoneNumber));
            String msg = logTag + ".updateRecordInDataBase: update returned 0 for "
                    + TextFormatUtils.maskSensitiveInfo(record.phoneNumber);
            MktLog.e(TAG, msg);
            throw new IOException(msg);
        }
    }

    /**
     * Queries the extensions table once for the current mailbox through the application context
     * and caches the result in the static field. While the cache is null or empty, each call
     * queries again. If no row is found, null is returned and written into extension_name.
     */
    public static String getExtensionDisplayName() {
        if (TextUtils.isEmpty(extensionDisplayName)) {
            Context ctx = IxleVanApp.getContextRC();
            Cursor cursor = ctx.getContentResolver().query(
                    UriHelper.getUri("extensions", mMailBoxId),
                    new String[]{"display_name"},
                    "ext_mailboxId" + " = ?",
                    new String[]{"" + mMailBoxId},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    extensionDisplayName = cursor.getString(cursor.getColumnIndex("display_name"));
                }
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return extensionDisplayName;
    }

    /**
     * Maps null to "NULL" and blank or whitespace-only text such as "  " to "EMPTY"; any other
     * value is returned unchanged, untrimmed.
     */
    public static final String getLogString(String value) {
        String result = value;
        if (result == null) {
            result = "NULL";
        } else if (result.trim().length() == 0) {
            result = "EMPTY";
        }
        return result;
    }
}
