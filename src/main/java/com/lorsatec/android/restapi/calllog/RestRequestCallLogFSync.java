/*
 * Runs a full sync of the current extension's own call log and replaces its cached rows (log type
 * 0) for the current mailbox. onResponse parses the JSON into a CallLogSyncResponse that holds the
 * entries and sync info. onCompletion turns that into provider operations queued on the list
 * shared through CallLogAPIRest.getInstance().OPS.get(1). Unlike the company call log request, the
 * server's sync token and time go into that same batch, so the token and the rows are applied
 * together. The list is cleared after the batch whether or not it succeeds, and one result
 * broadcast is sent per completion.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.calllog.parses.CallLogInfo;
import com.lorsatec.android.restapi.calllog.parses.CallLogSyncResponse;
import com.lorsatec.android.restapi.common.RestUtils;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.LogsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

public class RestRequestCallLogFSync extends RestRequest {

    private static final String TAG = "[RC]RestRequestCallLogFSync";
    private static final HttpMethod HTTP_METHOD = HttpMethod.GET;

    private Context mContext;
    private String mRequestUrlPath;
    private String mAction = "";
    private int mStatusGroup = -1;
    private int mRecordCount = 0;
    private CallLogSyncResponse mCallLogSyncResponse;

    /**
     * The statusGroup value in the URL is always All; status_group only reaches logs and the
     * broadcast extra. record_count fills %2$d, e.g. 100 gives
     * "...statusGroup=All&recordCount=100&dateFrom=...".
     */
    RestRequestCallLogFSync(Context context, int status_group, int record_count) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mStatusGroup = status_group;
        mAction = "com.ringcentralapp.android.intent.action.ACTION_GET_CALL_LOG_LIST_DONE";
        mContext = context;
        mRecordCount = record_count;
        mRequestUrlPath = String.format("/restapi/v1.0/account/~/extension/~/call-log-sync?syncType=FSync&statusGroup=%1$s&recordCount=%2$d&dateFrom=2011-12-01",
                "All", record_count);
    }

    /**
     * @see com.lorsatec.android.restapi.RestRequest#getPath()
     */
    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    @Override
    public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding, long length, Header[] headers) throws IOException {
        MktLog.d(TAG, "onResponse(): call log status group: " + statusGroupToString(mStatusGroup));
        JsonReader reader = new JsonReader(response);
        // onCompletion reads this field without a null check when getResult() is 0, so it relies
        // on this having run first.
        mCallLogSyncResponse = new CallLogSyncResponse().parse(reader);
    }

    @Override
    public void onCompletion() {
        // Send call log result to receiver
        MktLog.d(TAG, "onCompletion(): call log status group: " + statusGroupToString(mStatusGroup));
        final Intent result_intent = new Intent(mAction);
        // Zero means success; otherwise nothing is written and only the failure broadcast goes
        // out.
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
            ContentValues sync_info_values = new ContentValues();
            sync_info_values.put("mailboxId", currentMailboxId);
            // The token comes from the server reply, not from cached rows, and is kept under log
            // type 0 so it stays apart from the company log token of type 1.
            sync_info_values.put("REST_SYNC_TOKEN", mCallLogSyncResponse.mSyncInfo.syncToken);
            sync_info_values.put("RCM_CALL_LOG_TYPE", 0);
            // A conversion result of 0 leaves REST_SYNC_TIME out of the row instead of storing 0.
            long syncTimeMillisec = RestUtils.iso8601TimeToMilliseconds(mCallLogSyncResponse.mSyncInfo.syncTime);
            if (syncTimeMillisec != 0) {
                sync_info_values.put("REST_SYNC_TIME", syncTimeMillisec);
            }
            sync_info_values.put("RCM_STATUS_GROUP", 0);

            // Matches every cached row of log type 0 for this mailbox across both folders, e.g.
            // "mailboxId = 42 AND RCM_LOG_TYPE = 0", and is queued before the inserts so it cannot
            // remove them.
            StringBuilder delete_call_log_where = new StringBuilder("mailboxId = " + currentMailboxId);
            delete_call_log_where.append(" AND ").append("RCM_LOG_TYPE").append(" = ").append(0);
            final CallLogAPIRest instance = CallLogAPIRest.getInstance();
            instance.OPS.get(1).add(
                    ContentProviderOperation.newDelete(UriHelper.getUri("call_log")).withSelection(delete_call_log_where.toString(), null).build());

            // Entries marked Purged, in any letter case, and entries whose values come back null
            // are not stored.
            for (CallLogInfo call_log_info : mCallLogSyncResponse.mCallLogList) {
                if ("Purged".equalsIgnoreCase(call_log_info.availability)) {
                    continue;
                }

                ContentValues fillCallLogCV = call_log_info.fillCallLogContentValues();
                if (fillCallLogCV != null) {
                    fillCallLogCV.put("mailboxId", currentMailboxId);
                    fillCallLogCV.put("RCM_FOLDER", 0);
                    fillCallLogCV.put("RCM_LOG_TYPE", 0);
                    fillCallLogCV = call_log_info.fillCallLogContentValues4Bind(fillCallLogCV, currentMailboxId);

                    ContentProviderOperation.Builder insert_call_log_builder = ContentProviderOperation
                            .newInsert(UriHelper.getUri("call_log"));
                    insert_call_log_builder.withValues(fillCallLogCV);
                    instance.OPS.get(1).add(insert_call_log_builder.build());

                    // Missed or failed entries, judged by the result code in the folder 0 values,
                    // get a second row in folder 1 built from freshly filled values.
                    if (LogsUtils.isEventMissedOrFailed((Integer) fillCallLogCV.get("REST_CSYNC_RESULT"))) {
                        ContentValues missed_folder_cv = call_log_info.fillCallLogContentValues();
                        if (missed_folder_cv != null) {
                            missed_folder_cv.put("mailboxId", currentMailboxId);
                            missed_folder_cv.put("RCM_FOLDER", 1);
                            missed_folder_cv.put("RCM_LOG_TYPE", 0);

                            missed_folder_cv = call_log_info.fillCallLogContentValues4Bind(missed_folder_cv, currentMailboxId);
                            ContentProviderOperation.Builder insert_missed_call_log_builder = ContentProviderOperation
                                    .newInsert(UriHelper.getUri("call_log"));
                            insert_missed_call_log_builder.withValues(missed_folder_cv);
                            instance.OPS.get(1).add(insert_missed_call_log_builder.build());
                        }
                    }
                }
            }

            // The old token delete and the new token insert come after the rows and in this order,
            // so the batch leaves one token row for this mailbox, status group 0 and log type 0.
            instance.OPS.get(1).add(
                    ContentProviderOperation.newDelete(UriHelper.getUri("call_log_token"))
                            .withSelection(
                                    "RCM_STATUS_GROUP = ? AND mailboxId = ? AND RCM_CALL_LOG_TYPE = ?",
                                    new String[] {String.valueOf(0), String.valueOf(currentMailboxId),
                                            String.valueOf(0)}).build());
            instance.OPS.get(1).add(
                    ContentProviderOperation.newInsert(UriHelper.getUri("call_log_token")).withValues(sync_info_values).build());
            try {
                // These run before applyBatch and stay in effect if it throws.
                instance.setFSyncTimes2Default();
                RCMProviderHelper.setCallLogLastSync(ctx, System.currentTimeMillis());
                // Any exception from this block is caught, logged with its message and reported as
                // success false.
                ctx.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider",
                        instance.OPS.get(1));
                result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", true);
            } catch (Exception e) {
                MktLog.e(TAG, "Apply Batch Error: " + e.getMessage());
                result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
            } finally {
                // Cleared on every path, since the singleton's list would otherwise carry these
                // operations into the next batch.
                instance.OPS.get(1).clear();
            }
            ctx.sendBroadcast(result_intent);
        }
    }

    /**
     * 0 gives All and any other value gives Missed; used only in log text.
     */
    private String statusGroupToString(int status_group) {
        if (status_group == 0) {
            return "All";
        } else {
            return "Missed";
        }
    }
}
