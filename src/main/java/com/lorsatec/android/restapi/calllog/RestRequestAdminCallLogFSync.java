/*
 * Fetches the first page of the account-wide call log and rebuilds the cached company call log
 * (log type 1) for the current mailbox from it. onResponse parses the JSON body into a
 * CallLogFilterResponse. onCompletion then queues three kinds of operation on the list shared
 * through CallLogAPIRest.getInstance().OPS.get(1): a delete of the old rows, inserts for each kept
 * entry, and a delete of the old sync token. That list is applied as one batch and cleared
 * afterwards whether or not the batch succeeds. A new token is then derived from the stored rows
 * and written on its own, and a broadcast reports the outcome on both the error and the success
 * path.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.calllog.parses.CallLogFilterResponse;
import com.lorsatec.android.restapi.calllog.parses.CallLogInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.LogsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

/**
 * Counters and the parsed response are instance state, filled by onResponse and read by
 * onCompletion, and the counters start at 0 and are never reset.
 */
public class RestRequestAdminCallLogFSync extends RestRequest {

    private static final String TAG = "[RC]RestRequestAdminCallLogFSync";
    private static final HttpMethod HTTP_METHOD = HttpMethod.GET;

    private StringBuilder mRequestUrlPath;
    private int mStatusGroup;

    private int insert_count = 0;
    private int missed_insert_count = 0;
    /**
     * Action of the result broadcast; it is fixed for this request, while the status group travels
     * as an extra.
     */
    private String mAction = "com.ringcentralapp.android.intent.action.ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE";
    private CallLogFilterResponse mCallLogFilterResponse;

    /**
     * record_count becomes perPage on page 1 only, so at most that many entries are requested;
     * e.g. 250 gives "...call-log?page=1&perPage=250&dateFrom=...". status_group is not part of
     * the URL and only reaches the logs and the broadcast extra.
     */
    RestRequestAdminCallLogFSync(int record_count, int status_group) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mStatusGroup = status_group;
        mRequestUrlPath = new StringBuilder("/restapi/v1.0/account/~/call-log?");
        mRequestUrlPath.append("page=1&perPage=" + record_count + "&dateFrom=2011-12-01");
    }

    /**
     * @see com.lorsatec.android.restapi.RestRequest#getPath()
     */
    @Override
    public String getPath() {
        return mRequestUrlPath.toString();
    }

    @Override
    public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding, long length, Header[] headers) throws IOException {
        MktLog.d(TAG, "onResponse(): call log status group: " + statusGroupToString(mStatusGroup));
        JsonReader reader = new JsonReader(response);
        // The success branch of onCompletion reads this field without a null check, so it relies
        // on onResponse having run whenever getResult() is 0.
        mCallLogFilterResponse = new CallLogFilterResponse().parse(reader);
    }

    @Override
    public void onCompletion() {
        // Send call log result to receiver
        MktLog.d(TAG, "onCompletion(): call log status group: " + statusGroupToString(mStatusGroup));
        final Intent result_intent = new Intent(mAction);
        // Zero means success; any other value skips all provider work and only broadcasts failure
        // with that code.
        int err_code = getResult();
        result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", err_code);
        result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_STATUS_GROUP", mStatusGroup);
        final Context ctx = IxleVanApp.getContextRC();

        if (err_code != 0) {
            MktLog.e(TAG, "onCompletion(): error code: " + err_code);
            result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
            ctx.sendBroadcast(result_intent);
        } else {
            long currentMailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();

            // Matches every cached company-log row of this mailbox in both folders, since no
            // folder is filtered; e.g. mailbox 42 gives "mailboxId = 42 AND RCM_LOG_TYPE = 1".
            StringBuilder delete_call_log_where = new StringBuilder("mailboxId = " + currentMailboxId);
            delete_call_log_where.append(" AND ").append("RCM_LOG_TYPE").append(" = ").append(1);
            final CallLogAPIRest instance = CallLogAPIRest.getInstance();
            // The delete is queued first so that within the batch it runs before the inserts and
            // does not remove them.
            instance.OPS.get(1).add(
                    ContentProviderOperation.newDelete(UriHelper.getUri("call_log")).withSelection(delete_call_log_where.toString(), null).build());

            // Counts every entry in the response, including those skipped below as Purged or with
            // null values, so the logged number can exceed the rows inserted.
            insert_count = mCallLogFilterResponse.mCallLogList.size();
            for (CallLogInfo call_log_info : mCallLogFilterResponse.mCallLogList) {
                // Purged entries are left out, matched case-insensitively.
                if ("Purged".equalsIgnoreCase(call_log_info.availability)) {
                    continue;
                }

                // A null result drops the entry entirely, including any missed-folder copy.
                ContentValues fillCallLogCV = call_log_info.fillCallLogContentValues();
                if (fillCallLogCV != null) {
                    fillCallLogCV.put("mailboxId", currentMailboxId);
                    // Folder 0 holds every kept entry; folder 1 gets a second copy of missed or
                    // failed ones below.
                    fillCallLogCV.put("RCM_FOLDER", 0);
                    fillCallLogCV.put("RCM_LOG_TYPE", 1);
                    // The bind step's return value replaces the values, so the queued row is
                    // whatever it returns.
                    fillCallLogCV = call_log_info.fillCallLogContentValues4Bind(fillCallLogCV, currentMailboxId);

                    ContentProviderOperation.Builder insert_call_log_builder = ContentProviderOperation
                            .newInsert(UriHelper.getUri("call_log"));
                    insert_call_log_builder.withValues(fillCallLogCV);
                    instance.OPS.get(1).add(insert_call_log_builder.build());

                    // The result code is read from the values already queued for folder 0, and the
                    // cast expects an Integer under that key.
                    if (LogsUtils.isEventMissedOrFailed((Integer) fillCallLogCV.get("REST_CSYNC_RESULT"))) {
                        // A fresh set of values is built rather than editing the folder 0 set, so
                        // the folder 0 insert keeps its own values.
                        ContentValues missed_folder_cv = call_log_info.fillCallLogContentValues();
                        if (missed_folder_cv != null) {
                            missed_insert_count++;
                            missed_folder_cv.put("mailboxId", currentMailboxId);
                            missed_folder_cv.put("RCM_FOLDER", 1);
                            missed_folder_cv.put("RCM_LOG_TYPE", 1);
                            missed_folder_cv = call_log_info.fillCallLogContentValues4Bind(missed_folder_cv, currentMailboxId);

                            ContentProviderOperation.Builder insert_missed_call_log_builder = ContentProviderOperation
                                    .newInsert(UriHelper.getUri("call_log"));
                            insert_missed_call_log_builder.withValues(missed_folder_cv);
                            instance.OPS.get(1).add(insert_missed_call_log_builder.build());
                        }
                    }
                }
            }
            MktLog.i(TAG, "onCompletion(): " + insert_count + " new call logs; status group: " + statusGroupToString(0));
            MktLog.i(TAG, "onCompletion(): " + missed_insert_count + " new call logs; status group: " + statusGroupToString(1));
            // Removes the previous token row for status group 0 and log type 1 of this mailbox; no
            // replacement is queued here because the new token is computed from the stored rows
            // after the batch.
            instance.OPS.get(1).add(
                    ContentProviderOperation.newDelete(UriHelper.getUri("call_log_token"))
                            .withSelection(
                                    "RCM_STATUS_GROUP = ? AND mailboxId = ? AND RCM_CALL_LOG_TYPE = ?",
                                    new String[] {String.valueOf(0), String.valueOf(currentMailboxId),
                                            String.valueOf(1)}).build());
            try {
                // Both of these run before applyBatch, so they stay in effect even when the batch
                // throws.
                instance.setFSyncTimes2Default();
                RCMProviderHelper.setCallLogLastSync(ctx, System.currentTimeMillis());
                // Applies all queued operations in order in one call; an exception from here, the
                // later query or the token insert lands in the catch and sets the success extra to
                // false, even after it was set to true.
                ctx.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider",
                        instance.OPS.get(1));
                result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", true);

                // The token range comes from the cached rows of folder 0. For example,
                // with starts from 1000 to 5000 the token is "dateFrom=1000;dateTo=5000". If no
                // row matches, the aggregates are NULL and getLong returns 0 for both.
                Cursor c_call_log = ctx.getContentResolver().query(UriHelper.getUri("call_log", currentMailboxId),
                        new String[] {"MAX(REST_CSYNC_START)", "MIN(REST_CSYNC_START)"},
                        "RCM_FOLDER = ? AND RCM_LOG_TYPE = ?",
                        new String[] {String.valueOf(0), String.valueOf(1)}, null);
                String syncToken = null;
                // moveToNext on the fresh cursor moves to its single aggregate row; with a null
                // cursor the token stays null and is stored as null.
                if (c_call_log != null && c_call_log.moveToNext()) {
                    long cache_start = c_call_log.getLong(0);
                    long cache_end = c_call_log.getLong(1);
                    syncToken = "dateFrom=" + cache_end + ";dateTo=" + cache_start;
                }
                if (c_call_log != null && !c_call_log.isClosed()) {
                    c_call_log.close();
                }

                ContentValues sync_info_values = new ContentValues();
                sync_info_values.put("mailboxId", currentMailboxId);
                sync_info_values.put("REST_SYNC_TOKEN", syncToken);
                sync_info_values.put("RCM_CALL_LOG_TYPE", 1);
                long syncTimeMillisec = System.currentTimeMillis();
                if (syncTimeMillisec != 0) {
                    sync_info_values.put("REST_SYNC_TIME", syncTimeMillisec);
                }
                // The token uses the same status group and log type as the delete queued in the
                // batch, so one matching token row is left per mailbox after a successful run.
                sync_info_values.put("RCM_STATUS_GROUP", 0);
                ctx.getContentResolver().insert(UriHelper.getUri("call_log_token"), sync_info_values);
                // Recorded only when the batch, query and token insert all succeed, unlike the
                // general last-sync time set before the batch.
                RCMProviderHelper.setAdminCallLogLastSync(ctx, System.currentTimeMillis());
            } catch (Exception e) {
                MktLog.e(TAG, "Apply Batch Error: " + e.getMessage());
                result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
            } finally {
                // Cleared on every path because the list is shared through the singleton and
                // leftover operations would go into the next batch.
                instance.OPS.get(1).clear();
            }
            // Sent once after the try block, so receivers get the result whether the batch
            // succeeded or failed.
            ctx.sendBroadcast(result_intent);
        }
    }

    /**
     * 0 maps to All and any other value, such as -1, to Missed.
     */
    private String statusGroupToString(int status_group) {
        if (status_group == 0) {
            return "All";
        } else {
            return "Missed";
        }
    }
}
