/*
 * Synchronizes one page of service number rules from a REST response with the special_number rows
 * of the current mailbox. constructSpecialNumberHashMap turns the page into records keyed by phone
 * number. processPage then reads the stored rows through processPageContent, which sorts page
 * records into unchanged, changed and new, and gathers stored numbers missing from the page for
 * deletion. processPage sets REST_processed to 1 on unchanged rows, rewrites changed rows one by
 * one, bulk-inserts new ones and deletes the leftovers in one batch. markForProcessing resets
 * REST_processed to 0 for the whole mailbox, and processPageContent reads that column back as each
 * stored record's processed flag.
 */
package com.ixlevan.android.datastore.servicenumberrule;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.model.specialnumber.Features;
import com.ixlevan.android.model.specialnumber.ServiceNumberRuleRecord;
import com.ixlevan.android.model.specialnumber.SpecialNumberFeature;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.response.RestPageResponse;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"ConstantConditions", "unused", "BooleanMethodIsAlwaysInverted"})
public class ServiceNumberRuleDataStore {
    private static final String TAG_LOG = "[RC]ServiceNumberRuleDataStore";

    // In-memory form of one special number, built either from the REST page by
    // constructSpecialNumberHashMap or from a database row by getSpecialNumberRecord, so that
    // equals can compare the two.
    public static class SpecialNumberRecord {
        public String phoneNumber;
        public String description;
        public Feature voipFeature;
        public Feature ringoutFeature;
        public Feature smsFeature;
        public Feature faxoutFeature;

        /**
         * On page records it is set once processPageContent has matched or queued the record, so
         * later passes skip it; on database records it mirrors the REST_processed column.
         */
        private boolean processed;

        @Override
        public boolean equals(final Object o) {//used for processing paged content
            if (o == null || !(o instanceof SpecialNumberRecord))
                return false;
            if (o == this) return true;
            SpecialNumberRecord record = (SpecialNumberRecord) o;
            return TextUtils.equals(this.phoneNumber, record.phoneNumber) &&
                    TextUtils.equals(this.description, record.description) &&
                    featureEqual(voipFeature, record.voipFeature) &&
                    featureEqual(ringoutFeature, record.ringoutFeature) &&
                    featureEqual(smsFeature, record.smsFeature) &&
                    featureEqual(faxoutFeature, record.faxoutFeature);

        }

        /**
         * Two features differ whenever their enabled flags differ. If both are enabled the reason
         * fields are ignored, and if both are disabled the reason id and message must both match.
         * Example: enabled with reason "x" equals enabled with no reason, but disabled with reason
         * id "a" differs from disabled with reason id "b". Both arguments are dereferenced, so
         * every record needs all four features set, which CopyFeature and getSpecialNumberRecord
         * both do.
         */
        private boolean featureEqual(Feature a, Feature b) {
            if (a.enabled != b.enabled) {
                return false;
            }
            if (a.enabled) {
                return true;
            }
            return TextUtils.equals(a.reasonId, b.reasonId) &&
                    TextUtils.equals(a.reasonMsg, b.reasonMsg);
        }

        @Override
        public int hashCode() {
            // Every record returns the same hash, so in hash-based collections all records share
            // one bucket and are told apart by equals alone; this keeps hashCode consistent with
            // equals.
            return 12787;
            //we fully override the equals method
        }
    }

    // Enabled flag plus the reason given when the feature is disabled; the reason fields stay null
    // when the source has no reason.
    private static class Feature {
        public boolean enabled;
        public String reasonId;
        public String reasonMsg;

        public Feature() {
        }

        /**
         * getSpecialNumberRecord uses this constructor with values read from one cursor row.
         */
        public Feature(Boolean enabled, String reasonId, String reasonMsg) {
            this.enabled = enabled;
            this.reasonId = reasonId;
            this.reasonMsg = reasonMsg;
        }
    }

    // Builds the phone-number-keyed map that processPage consumes. If the page holds two records
    // with the same phone number, the later one replaces the earlier, so the map can be smaller
    // than the page.
    public static HashMap<String, SpecialNumberRecord> constructSpecialNumberHashMap(RestPageResponse<ServiceNumberRuleRecord> serviceNumberRuleRecords) {
        HashMap<String, SpecialNumberRecord> map = new HashMap<String, SpecialNumberRecord>();

        for (ServiceNumberRuleRecord record : serviceNumberRuleRecords.getRecords()) {
            String key = record.getPhoneNumber();//use number as a hashMap key
            SpecialNumberRecord specialNumberRecord = new SpecialNumberRecord();
            specialNumberRecord.phoneNumber = record.getPhoneNumber();
            specialNumberRecord.description = record.getDescription();
            Features features = record.getFeatures();
            CopyFeature(specialNumberRecord, features);
            map.put(key, specialNumberRecord);
        }

        return map;
    }

    // Copies each of the four REST features into a fresh Feature. A null reason leaves reasonId
    // and reasonMsg null, which featureEqual treats as matching a null stored reason. Every getter
    // result is dereferenced, so all four features must be present in the response.
    private static void CopyFeature(SpecialNumberRecord specialNumberRecord, Features features) {
        SpecialNumberFeature voip = features.getVoip();
        Feature f = new Feature();
        f.enabled = voip.enabled;
        if (voip.reason != null) {
            f.reasonId = voip.reason.id;
            f.reasonMsg = voip.reason.message;
        }
        specialNumberRecord.voipFeature = f;

        SpecialNumberFeature faxout = features.getFaxOut();
        Feature faxoutFeature = new Feature();
        faxoutFeature.enabled = faxout.enabled;
        if (faxout.reason != null) {
            faxoutFeature.reasonId = faxout.reason.id;
            faxoutFeature.reasonMsg = faxout.reason.message;
        }
        specialNumberRecord.faxoutFeature = faxoutFeature;

        SpecialNumberFeature ringout = features.getRingOut();
        Feature ringoutFeature = new Feature();
        ringoutFeature.enabled = ringout.enabled;
        if (ringout.reason != null) {
            ringoutFeature.reasonId = ringout.reason.id;
            ringoutFeature.reasonMsg = ringout.reason.message;
        }
        specialNumberRecord.ringoutFeature = ringoutFeature;

        SpecialNumberFeature sms = features.getSms();
        Feature smsFeature = new Feature();
        smsFeature.enabled = sms.enabled;
        if (sms.reason != null) {
            smsFeature.reasonId = sms.reason.id;
            smsFeature.reasonMsg = sms.reason.message;
        }
        specialNumberRecord.smsFeature = smsFeature;
    }

    // Queries all special_number rows of the current mailbox with the columns that
    // getSpecialNumberRecord reads. The provider may return null, and the caller owns the cursor
    // and must close it.
    public static Cursor getSpecialNumberCursor(Context context) {
        long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        ContentResolver resolver = context.getContentResolver();
        final String COLUMNS[] = new String[]{
                "_id",
                "mailboxId",
                "PHONE_NUMBER",
                "DESCRIPTION",
                "IS_VOIP_ENABLED",
                "VOIP_DISABLED_REASON_ID",
                "VOIP_DISABLED_REASON_MESSAGE",
                "IS_RINGOUT_ENABLED",
                "RINGOUT_DISABLED_REASON_ID",
                "RINGOUT_DISABLED_REASON_MESSAGE",
                "IS_FAXOUT_ENABLED",
                "FAXOUT_DISABLED_REASON_ID",
                "FAXOUT_DISABLED_REASON_MESSAGE",
                "IS_SMS_ENABLED",
                "SMS_DISABLED_REASON_ID",
                "SMS_DISABLED_REASON_MESSAGE",
                "REST_processed"
        };
        return resolver.query(UriHelper.getUri("special_number", mailboxId),
                COLUMNS, null, null, null);
    }

    // Called when there are no stored rows to compare, so every page record goes to the add list.
    // A null or empty page is treated as an error and throws, which stops processPage before any
    // insert or delete.
    public static void markAllForAdding(HashMap<String, SpecialNumberRecord> specialNumbers, List<SpecialNumberRecord> needToAddRecords) throws IOException {
        if (specialNumbers == null || specialNumbers.isEmpty()) {
            String msg = TAG_LOG + ".markAllForAdding - nothing to be added";
            MktLog.e(TAG_LOG, msg);
            throw new IOException(msg);
        }
        //we add everything from the page to be added
        for (SpecialNumberRecord record : specialNumbers.values()) {
            needToAddRecords.add(record);
        }
    }

    // Resets REST_processed to 0 for every row of the current mailbox, so a later
    // processPageContent sees each stored row as not yet processed. Failures are logged and
    // swallowed, whereas the other writers throw IOException.
    public static void markForProcessing(Context context) {
        //first we mark all stored records of the current mailbox as not processed
        try {
            long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
            ContentValues cv = new ContentValues();
            cv.put("REST_processed", 0);
            int num = context.getContentResolver().update(
                    UriHelper.getUri("special_number", mailboxId),
                    cv,
                    null, null);
            MktLog.d(TAG_LOG, TAG_LOG + ".markForProcessing: current records number in the data-base is " + num);
        } catch (Throwable t) {
            String msg = TAG_LOG + ".markForProcessing: error: " + t.getMessage();
            MktLog.w(TAG_LOG, msg, t);
        }
    }

    // Sets REST_processed to 1, marking the rows as processed, on the rows matched by the given
    // selection; processPage builds that selection as a PHONE_NUMBER IN (...) clause of unchanged
    // numbers. Any failure is logged and rethrown as an IOException that carries only the message.
    public static void markUnProcessedForNotChangedRecords(Context context, String phoneNumberToBeMarkedString) throws IOException {
        try {
            long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
            ContentValues cv = new ContentValues();
            cv.put("REST_processed", 1);
            int num = context.getContentResolver().update(
                    UriHelper.getUri("special_number", mailboxId),
                    cv,
                    phoneNumberToBeMarkedString, null);
            MktLog.d(TAG_LOG, TAG_LOG + "There are " + num + " records process updated");
        } catch (Throwable t) {
            String msg = TAG_LOG + ".markUnProcessedForNotChangedRecords: error: " + t.getMessage();
            MktLog.w(TAG_LOG, msg, t);
            throw new IOException(msg);
        }
    }

    // Compares the page map with the stored rows and fills the four output collections. Stored
    // numbers enter needToDeleteRecordsSet as they are read, and every number that is matched or
    // queued for adding is removed at the end, so only stored numbers absent from this page
    // remain. Page records are marked processed as they are classified, which changes the entries
    // in the caller's map.
    public static void processPageContent(Context context, HashMap<String, SpecialNumberRecord> specialNumbers,
                                          List<SpecialNumberRecord> notChangedRecords,
                                          List<SpecialNumberRecord> needToUpdateRecords,
                                          List<SpecialNumberRecord> needToAddRecords,
                                          Set<String> needToDeleteRecordsSet) throws IOException {
        Cursor cursor = getSpecialNumberCursor(context);

        // With no cursor or no rows there is nothing to compare, so the whole page goes to the add
        // list and the delete set stays empty.
        if (cursor == null) {
            markAllForAdding(specialNumbers, needToAddRecords);//we add all records from page
        } else if (!cursor.moveToFirst()) {
            //there is no data in the data-base
            markAllForAdding(specialNumbers, needToAddRecords);//we add all records from page
            cursor.close();
        } else {
            //there is something
            int amountLeftToProcess = specialNumbers.size();
            //we perform the first iteration of checking differences between the database and new records from the page content
            Set<String> dataHaveProcessSet = new HashSet<String>();
            do {
                SpecialNumberRecord dbRecord = getSpecialNumberRecord(cursor);
                // Every stored number is a delete candidate until a page record claims it.
                needToDeleteRecordsSet.add(dbRecord.phoneNumber);
                if (amountLeftToProcess > 0) {//are there any un-processed records from the page
                    //we ask if particular phone number exists in the records parsed from the page
                    for (SpecialNumberRecord pageRecord : specialNumbers.values()) {
                        if (pageRecord.processed) {
                            continue;//we had processed it before
                        }
                        //we compare by phone number
                        if (pageRecord.phoneNumber.equals(dbRecord.phoneNumber)) {
                            // A stored row already flagged processed means an earlier page handled
                            // this number; only a warning is logged, and the page record is still
                            // classified below.
                            if (dbRecord.processed) {
                                //this should not happen - but just in case mark it and skip - this indicates that we have two or more identical records in paged content
                                //it might be the case whet paged content was changed while we were reading the pages,
                                // i.e same record displayed in more than one page (shift to down was observed)
                                MktLog.w(TAG_LOG, TAG_LOG + ".processPageContent : a record in db already marked as processed "
                                        + "(duplication in response), num: "
                                        + TextFormatUtils.maskSensitiveInfo(dbRecord.phoneNumber));
                            }
                            pageRecord.processed = true;
                            --amountLeftToProcess;
                            //we update the record if there are any differences detected
                            if (!pageRecord.equals(dbRecord)) {
                                dataHaveProcessSet.add(pageRecord.phoneNumber);
                                needToUpdateRecords.add(pageRecord);
                            } else {
                                dataHaveProcessSet.add(pageRecord.phoneNumber);
                                notChangedRecords.add(pageRecord);
                            }

                            // Stops searching after the first match so the next stored row is
                            // read.
                            break; // while
                        }
                    }
                }
            } while (cursor.moveToNext());
            cursor.close();
            // Unmatched page records have no stored row with the same number and are queued for
            // insertion. Example: the page holds A, B and C and the database holds A and D. A is
            // compared, B and C are added, and D stays in the delete set.
            if (amountLeftToProcess > 0) { //there are more unprocessed data from the page, we can assume that we had interlacing page content
                //we add the remaining records
                for (SpecialNumberRecord pageRecord : specialNumbers.values()) {
                    if (pageRecord.processed) {
                        continue;//we had processed it before, we might have processed it in the
                        //previous page
                    }
                    pageRecord.processed = true;
                    dataHaveProcessSet.add(pageRecord.phoneNumber);
                    needToAddRecords.add(pageRecord);
                }
            }

            MktLog.i(TAG_LOG, "before needToDeleteRecordsSet size=" + needToDeleteRecordsSet.size());
            // Leaves only the stored numbers that this page neither matched nor added.
            needToDeleteRecordsSet.removeAll(dataHaveProcessSet);
            MktLog.i(TAG_LOG, "after needToDeleteRecordsSet=" + needToDeleteRecordsSet.size());
        }
    }

    // Reads the current cursor row into a record. Any non-zero IS_*_ENABLED value counts as
    // enabled, and REST_processed becomes the processed flag in the same way. The cursor must be
    // positioned on a row and include the columns listed in getSpecialNumberCursor.
    public static SpecialNumberRecord getSpecialNumberRecord(Cursor cursor) {
        SpecialNumberRecord dbRecord = new SpecialNumberRecord();
        dbRecord.phoneNumber = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER"));
        dbRecord.description = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));

        //voip
        boolean enabled = (cursor.getInt(cursor.getColumnIndex("IS_VOIP_ENABLED")) == 0) ? false : true;
        String reasonId = cursor.getString(cursor.getColumnIndex("VOIP_DISABLED_REASON_ID"));
        String reasonMsg = cursor.getString(cursor.getColumnIndex("VOIP_DISABLED_REASON_MESSAGE"));
        dbRecord.voipFeature = new Feature(enabled, reasonId, reasonMsg);

        //ringout
        enabled = (cursor.getInt(cursor.getColumnIndex("IS_RINGOUT_ENABLED")) == 0) ? false : true;
        reasonId = cursor.getString(cursor.getColumnIndex("RINGOUT_DISABLED_REASON_ID"));
        reasonMsg = cursor.getString(cursor.getColumnIndex("RINGOUT_DISABLED_REASON_MESSAGE"));
        dbRecord.ringoutFeature = new Feature(enabled, reasonId, reasonMsg);

        //sms
        enabled = (cursor.getInt(cursor.getColumnIndex("IS_SMS_ENABLED")) == 0) ? false : true;
        reasonId = cursor.getString(cursor.getColumnIndex("SMS_DISABLED_REASON_ID"));
        reasonMsg = cursor.getString(cursor.getColumnIndex("SMS_DISABLED_REASON_MESSAGE"));
        dbRecord.smsFeature = new Feature(enabled, reasonId, reasonMsg);

        //fax out
        enabled = (cursor.getInt(cursor.getColumnIndex("IS_FAXOUT_ENABLED")) == 0) ? false : true;
        reasonId = cursor.getString(cursor.getColumnIndex("FAXOUT_DISABLED_REASON_ID"));
        reasonMsg = cursor.getString(cursor.getColumnIndex("FAXOUT_DISABLED_REASON_MESSAGE"));
        dbRecord.faxoutFeature = new Feature(enabled, reasonId, reasonMsg);

        dbRecord.processed = (cursor.getInt(cursor.getColumnIndex("REST_processed")) == 0) ? false : true;
        return dbRecord;
    }

    // Runs one page through processPageContent, then applies the result in a fixed order: mark
    // unchanged rows processed, rewrite changed rows, insert new rows, delete the leftovers. An
    // IOException from any step before the delete stops the sequence, so the delete runs only
    // after all earlier writes succeed.
    public static void processPage(Context context, HashMap<String, SpecialNumberRecord> specialNumbers) throws IOException {
        long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

        List<SpecialNumberRecord> notChangedRecords = new ArrayList<SpecialNumberRecord>();
        List<SpecialNumberRecord> needToUpdateRecords = new ArrayList<SpecialNumberRecord>();
        List<SpecialNumberRecord> needToAddRecords = new ArrayList<SpecialNumberRecord>();
        Set<String> needToDeleteRecordsSet = new HashSet<String>();

        processPageContent(context, specialNumbers,
                notChangedRecords, needToUpdateRecords, needToAddRecords, needToDeleteRecordsSet);
        MktLog.i(TAG_LOG, "specialnumber processPage delete count=" + needToDeleteRecordsSet.size() + "add count=" + needToAddRecords.size() + "updateSize=" + needToUpdateRecords.size() + "notChangedRecords=" + notChangedRecords.size());

        //construct the phone numbers list to be marked as processed (unchanged records) and perform the marking
        if (!notChangedRecords.isEmpty()) {
            // Builds a SQL IN clause from the unchanged numbers; single quotes inside a number are
            // doubled so they stay inside the string literal.
            StringBuilder retVal = new StringBuilder();
            retVal.append("PHONE_NUMBER");
            retVal.append(" IN (");

            for (SpecialNumberRecord record : notChangedRecords) {
                MktLog.v(TAG_LOG, TAG_LOG + ".processPage: mark as processed (not changed) "
                        + TextFormatUtils.maskSensitiveInfo(record.phoneNumber));

                retVal.append("'").append(record.phoneNumber.replace("'", "''")).append("', ");
            }
            //drop the trailing comma
            retVal.deleteCharAt(retVal.length() - 2);
            retVal.append(")");
            markUnProcessedForNotChangedRecords(context, retVal.toString());
        }

        //we process each changed record
        if (!needToUpdateRecords.isEmpty()) {
            // Each changed record gets its own update call; the first failure throws and leaves
            // the remaining updates, the insert and the delete undone.
            for (SpecialNumberRecord record : needToUpdateRecords) {
                MktLog.v(TAG_LOG, TAG_LOG + ".processPage: update content "
                        + TextFormatUtils.maskSensitiveInfo(record.phoneNumber));

                updateRecordInDataBase(context, record, true);
            }
        }

        //and finally add the new records if any
        if (!needToAddRecords.isEmpty()) {
            List<ContentValues> listToAdd = new ArrayList<ContentValues>();
            for (SpecialNumberRecord record : needToAddRecords) {
                ContentValues cv = new ContentValues();

                // Inserted rows start with REST_processed set to 1, the same flag the other two
                // write paths set.
                cv.put("mailboxId", mailboxId);
                cv.put("PHONE_NUMBER", record.phoneNumber);
                cv.put("DESCRIPTION", record.description);
                cv.put("IS_VOIP_ENABLED", record.voipFeature.enabled ? 1 : 0);
                cv.put("VOIP_DISABLED_REASON_ID", record.voipFeature.reasonId);
                cv.put("VOIP_DISABLED_REASON_MESSAGE", record.voipFeature.reasonMsg);
                cv.put("IS_RINGOUT_ENABLED", record.ringoutFeature.enabled ? 1 : 0);
                cv.put("RINGOUT_DISABLED_REASON_ID", record.ringoutFeature.reasonId);
                cv.put("RINGOUT_DISABLED_REASON_MESSAGE", record.ringoutFeature.reasonMsg);
                cv.put("IS_SMS_ENABLED", record.smsFeature.enabled ? 1 : 0);
                cv.put("SMS_DISABLED_REASON_ID", record.smsFeature.reasonId);
                cv.put("SMS_DISABLED_REASON_MESSAGE", record.smsFeature.reasonMsg);
                cv.put("IS_FAXOUT_ENABLED", record.faxoutFeature.enabled ? 1 : 0);
                cv.put("FAXOUT_DISABLED_REASON_ID", record.faxoutFeature.reasonId);
                cv.put("FAXOUT_DISABLED_REASON_MESSAGE", record.faxoutFeature.reasonMsg);
                cv.put("REST_processed", 1);

                listToAdd.add(cv);
            }

            if (listToAdd != null && !listToAdd.isEmpty()) {
                try {
                    // Uses the single-argument special_number URI, and each row carries its
                    // mailboxId in the values instead.
                    int rows = context.getContentResolver().bulkInsert(
                            UriHelper.getUri("special_number"),
                            listToAdd.toArray(new ContentValues[0]));

                    // A row count different from the list size is only logged, while a thrown
                    // error becomes an IOException.
                    if (rows != listToAdd.size()) {
                        MktLog.e(TAG_LOG, TAG_LOG + ".processPage: adding incorrect, shall be added  "
                                + listToAdd.size() + ", but added " + rows);
                    }

                    if (rows > 0) {
                        MktLog.v(TAG_LOG, TAG_LOG + ".processPage: added number : " + rows);
                    }
                } catch (Throwable t) {
                    String msg = TAG_LOG + ".processPage: (add) error: " + t.getMessage();
                    MktLog.e(TAG_LOG, msg, t);
                    throw new IOException(msg);
                }
            }
        }

        // Runs last, after every update and add, with the numbers that processPageContent left in
        // the delete set; an empty set yields an empty batch.
        deleteSpecialNumber(context, needToDeleteRecordsSet);
    }

    // Builds one delete operation per phone number, each scoped to the current mailbox URI and
    // matched through a bound PHONE_NUMBER argument, and applies them all as one batch. A failure
    // inside applyBatch is only logged, not rethrown.
    private static void deleteSpecialNumber(Context context, Set<String> needToDeleteRecords) throws IOException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        final int normalLen = needToDeleteRecords.size();
        String needToDeleteRecordsarray[] = new String[normalLen];
        needToDeleteRecords.toArray(needToDeleteRecordsarray);

        MktLog.i(TAG_LOG, "delete specialnumber normalLen=" + normalLen);

        for (int i = 0; i < normalLen; ++i) {
            ops.add(ContentProviderOperation.newDelete(UriHelper.getUri("special_number", CurrentUserSettings.getSettings(context).getCurrentMailboxId()))
                    .withSelection("PHONE_NUMBER = ?", new String[]{needToDeleteRecordsarray[i]})
                    .build());
        }

        try {
            context.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", ops);
        } catch (final Exception e) {
            MktLog.e(TAG_LOG, "delete specialnumber error, " + e.getMessage());
        }
    }

    // Overwrites every stored column of the row that has the record's phone number in the current
    // mailbox and sets REST_processed to 1. Exactly one updated row is expected; any other count
    // is logged, and any provider error is rethrown as IOException.
    public static void updateRecordInDataBase(Context context, SpecialNumberRecord record, boolean updateOrMark) throws IOException {
        int rows = 0;
        try {
            long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

            ContentValues cv = new ContentValues();
            cv.put("PHONE_NUMBER", record.phoneNumber);
            cv.put("DESCRIPTION", record.description);
            cv.put("IS_VOIP_ENABLED", record.voipFeature.enabled ? 1 : 0);
            cv.put("VOIP_DISABLED_REASON_ID", record.voipFeature.reasonId);
            cv.put("VOIP_DISABLED_REASON_MESSAGE", record.voipFeature.reasonMsg);
            cv.put("IS_RINGOUT_ENABLED", record.ringoutFeature.enabled ? 1 : 0);
            cv.put("RINGOUT_DISABLED_REASON_ID", record.ringoutFeature.reasonId);
            cv.put("RINGOUT_DISABLED_REASON_MESSAGE", record.ringoutFeature.reasonMsg);
            cv.put("IS_SMS_ENABLED", record.smsFeature.enabled ? 1 : 0);
            cv.put("SMS_DISABLED_REASON_ID", record.smsFeature.reasonId);
            cv.put("SMS_DISABLED_REASON_MESSAGE", record.smsFeature.reasonMsg);
            cv.put("IS_FAXOUT_ENABLED", record.faxoutFeature.enabled ? 1 : 0);
            cv.put("FAXOUT_DISABLED_REASON_ID", record.faxoutFeature.reasonId);
            cv.put("FAXOUT_DISABLED_REASON_MESSAGE", record.faxoutFeature.reasonMsg);
            cv.put("REST_processed", 1);

            rows = context.getContentResolver().update(
                    UriHelper.getUri("special_number", mailboxId),
                    cv,
                    "PHONE_NUMBER = ?", new String[]{record.phoneNumber});

            if (rows != 1) {
                MktLog.w(TAG_LOG, TAG_LOG + ".updateRecordInDataBase: update for "
                        + TextFormatUtils.maskSensitiveInfo(record.phoneNumber) + " returned " + rows);
            }

        } catch (Throwable t) {
            String msg = TAG_LOG + ".updateRecordInDataBase: error: " + t.getMessage();
            MktLog.e(TAG_LOG, msg, t);
            throw new IOException(msg);
        }
        // The check sits outside the try so that this IOException is not caught and rewrapped by
        // the catch above; a count above 1 only produces the earlier warning.
        if (rows == 0) {
            MktLog.e(TAG_LOG, TAG_LOG + ".updateRecordInDataBase: update returned 0 for "
                    + TextFormatUtils.maskSensitiveInfo(record.phoneNumber));
            String msg = TAG_LOG + ".updateRecordInDataBase: update returned 0 for "
                    + TextFormatUtils.maskSensitiveInfo(record.phoneNumber);
            MktLog.e(TAG_LOG, msg);
            throw new IOException(msg);
        }
    }
}
