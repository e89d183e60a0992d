/*
 * Runs an incremental call-log sync as a GET to the call-log-sync endpoint with a stored sync
 * token, optionally capped by a record count. onResponse parses the JSON body into
 * mCallLogSyncResponse, and onCompletion reads that field without a null check, so a successful
 * response must be parsed first. On error, onCompletion broadcasts a failure. On success, it
 * writes the new token straight to the provider and queues an account timestamp update plus
 * call-log updates and inserts. Those go into an operations list owned by CallLogAPIRest and are
 * applied as one batch before the result broadcast.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestErrorResponse;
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
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.Header;

public class RestRequestCallLogISync extends RestRequest {

    private static final HttpMethod HTTP_METHOD = HttpMethod.GET;
    
	private static final String LOG_TAG = "[RC]RestRequestCallLogISync";

	/**
	 * Broadcast action for the result intent; both constructors set the same value.
	 */
	private String mAction = "";

	private String mSyncToken;
	/**
	 * 0 is logged as "All" and any other value as "Missed"; 1 is the value that enables the
	 * missed-data retry below.
	 */
	private int mStatusGroup = -1;
    private String mRequestUrlPath;
    /**
     * Stays 0 when the first constructor is used, so every "mRecordCount > 0" test tells the two
     * request shapes apart.
     */
    private int mRecordCount;

	/**
	 * May be null; the token writes check it, but the retry path passes it on unchanged.
	 */
	private Context mContext;

	/**
	 * Assigned only in onResponse.
	 */
	private CallLogSyncResponse mCallLogSyncResponse;

	/**
	 * Builds the path with only syncType and syncToken; the token is inserted into the query as
	 * given, without encoding here.
	 */
	RestRequestCallLogISync(Context context, String sync_token, int status_group) {
		super(HTTP_METHOD, LOG_TAG, LogHttp.ALL, LogHttp.ALL);
		mContext = context;
		mSyncToken = sync_token;
		mStatusGroup = status_group;
		mAction = "com.ringcentralapp.android.intent.action.ACTION_EXPAND_CALL_LOG_LIST_DONE";
        mRequestUrlPath = String.format("/restapi/v1.0/account/~/extension/~/call-log-sync?syncType=ISync&syncToken=%1$s", mSyncToken);
	}
	
    /**
     * Same as the other constructor but appends recordCount, e.g. token "abc" and 50 give
     * "...syncToken=abc&recordCount=50".
     */
    RestRequestCallLogISync(Context context, String sync_token, int status_group,
            int record_count) {
        super(HTTP_METHOD, LOG_TAG, LogHttp.ALL, LogHttp.ALL);
        mContext = context;
        mSyncToken = sync_token;
        mStatusGroup = status_group;
        mAction = "com.ringcentralapp.android.intent.action.ACTION_EXPAND_CALL_LOG_LIST_DONE";
        mRecordCount = record_count;
        mRequestUrlPath =
                String.format("/restapi/v1.0/account/~/extension/~/call-log-sync?syncType=ISync&syncToken=%1$s&recordCount=%2$d",
                        mSyncToken, record_count);
    }

	@Override
    public String getPath() {
        return mRequestUrlPath;
    }
	
	@Override
	public void onResponse(Reader response, InputStream responseStream,
			String contentType, String contentEncoding, long length,
			Header[] headers) throws IOException {
		MktLog.d(LOG_TAG, "onResponse(): call log status group: " + statusGroupToString(mStatusGroup));

	    JsonReader reader = new JsonReader(response);
        mCallLogSyncResponse = new CallLogSyncResponse().parse(reader);
	}

	@Override
	public void onCompletion() {
		MktLog.d(LOG_TAG, "onCompletion(): call log status group: " + statusGroupToString(mStatusGroup));

		Intent result_intent = new Intent(mAction);

		// A result of 0 means success; anything else takes the failure branch.
		int err_code = getResult();
		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", err_code);
		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_STATUS_GROUP", mStatusGroup);

		final Context ctx = IxleVanApp.getContextRC();
		CallLogAPIRest instance = CallLogAPIRest.getInstance();
		if (err_code != 0) {
			MktLog.w(LOG_TAG, "onCompletion(): initial error_code: " + err_code);
			// A 400 whose errorCode starts with InvalidParameter and names syncToken is mapped to
			// -1306 and handed to CallLogAPIRest.onInvalidSyncToken. Throwable is caught so the
			// failure broadcast below is still sent.
			if (getHttpCode() == 400) {
				RestErrorResponse error_response = getErrorResponse();
				if (error_response != null && !TextUtils.isEmpty(error_response.errorCode)
						&& error_response.errorCode.startsWith(RestErrorResponse.Codes.InvalidParameter.name())
						&& "syncToken".equals(error_response.parameterName)) {
					err_code = -1306;
					MktLog.e(LOG_TAG, "onCompletion(): full synchronization is required; call log status group: " + mStatusGroup);
					try {
						instance.onInvalidSyncToken(ctx, mStatusGroup, mSyncToken, 0);
					} catch (Throwable th) {
						MktLog.w(LOG_TAG, "onCompletion(): onInvalidSyncToken, error : " + th.toString(), th);
					}
				}
			}
			
			MktLog.e(LOG_TAG, "onCompletion(), final error_code: " + err_code);
			result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
			// Put again because err_code may have been replaced by -1306 after the first put.
			result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", err_code);
			ctx.sendBroadcast(result_intent);
	        MktLog.d(LOG_TAG, "onCompletion(): finish");
			return;
		}

		//-------- Preparing Content Values For Update --------
		
		ArrayList<ContentProviderOperation> ops;
		// Requests with a record count queue into list 3 of the shared OPS, plain ones into list
		// 2.
		if(mRecordCount > 0)
		{
		    ops = instance.OPS.get(3);
		}
		else
		{
		    ops = instance.OPS.get(2);
		}

		// The token row is keyed by the current mailbox and call-log type 0.
		long currentMailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
		// Sync token management
		ContentValues sync_info_values = new ContentValues();
		sync_info_values.put("mailboxId", currentMailboxId);
		sync_info_values.put("REST_SYNC_TOKEN", mCallLogSyncResponse.mSyncInfo.syncToken);
		sync_info_values.put("RCM_CALL_LOG_TYPE", 0);

		long syncTimeMillisec = RestUtils.iso8601TimeToMilliseconds(mCallLogSyncResponse.mSyncInfo.syncTime);
		// A zero conversion result leaves REST_SYNC_TIME out, so an existing stored time is not
		// overwritten with 0.
		if(syncTimeMillisec != 0) {
			sync_info_values.put("REST_SYNC_TIME", syncTimeMillisec);
		}

		// Looks for the token row with status group 0 and type 0 whatever mStatusGroup is; the
		// query uses the app context while the write below uses mContext.
		final Cursor c = ctx.getContentResolver().query(UriHelper.getUri("call_log_token",currentMailboxId),
				new String[] { "_id" },
				"RCM_STATUS_GROUP = ? AND RCM_CALL_LOG_TYPE = ?",
				new String[] {String.valueOf(0), String.valueOf(0) }, null);							

		// The first matching row is updated, and the cursor is closed before the write.
		if (c != null && c.moveToFirst()) { // Update
			long record_id = c.getLong(0);
			c.close();
			if(mContext != null)
			    mContext.getContentResolver().update(UriHelper.getUri("call_log_token",CurrentUserSettings.getSettings(mContext).getCurrentMailboxId())
						, sync_info_values, "mailboxId = ? AND _id = ? ",
						new String[] { String.valueOf(currentMailboxId), String.valueOf(record_id) });
			else
			    MktLog.e(LOG_TAG, "Update call log token, but the context is null");

		} else { // Insert
			if (c != null) {
				c.close();
			}

			// RCM_STATUS_GROUP is set only on insert, because the update path leaves the existing
			// row's group as it is.
			sync_info_values.put("RCM_STATUS_GROUP", 0);
            if(mContext != null)
                mContext.getContentResolver().insert(UriHelper.getUri("call_log_token",CurrentUserSettings.getSettings(mContext).getCurrentMailboxId()), sync_info_values);
            else
                MktLog.e(LOG_TAG, "Insert call log token, but the context is null");

		}

		// Call Log Last Sync update
		ContentValues call_log_last_sync_values = new ContentValues();
		call_log_last_sync_values.put("RCM_CALL_LOG_LAST_UPDATED_TIMESTAMP", System.currentTimeMillis());
		// Unlike the token write above, which happens immediately, this timestamp update is only
		// queued and lands only if the batch applies.
		ops.add(ContentProviderOperation.newUpdate(UriHelper.getUri("account_info"))
	              .withValues(call_log_last_sync_values)
	              .build());

		// Call Logs loaded
		HashSet<CallLogSet> call_log_rest_objs = new HashSet<CallLogSet>();

		// Collects the keys of REST call logs already stored with log type 0, so each response
		// entry can be classed as update or insert.
		final Cursor cursor = ctx.getContentResolver().query(UriHelper.getUri("call_log",currentMailboxId),
				new String[] { "REST_CALL_LOG_ID"
				, "RCM_FOLDER"
				, "REST_CSYNC_DIRECTION" },
				"REST_CALL_LOG_ID IS NOT NULL AND RCM_REST_API = ? AND RCM_LOG_TYPE = ?",
				new String[] {String.valueOf(1), String.valueOf(0) }, null);							

		if(cursor != null) {
			while (cursor.moveToNext()) {
				// A stored row's key is its REST id, folder and direction together.
				CallLogSet call_log_set = new CallLogSet();
				call_log_set.id = cursor.getString(0);
				call_log_set.folder = cursor.getInt(1);
				call_log_set.direction = cursor.getInt(2);
				call_log_rest_objs.add(call_log_set);
			}
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		//-------- Applying Batch --------

		int updated_count = 0;
		int insert_count = 0;
		int missed_insert_count = 0;
		CallLogSet call_log_set = null;

		// Each entry is keyed with folder = mStatusGroup. For example, an entry fetched for group
		// 1 matches only a stored row in folder 1 with the same id and direction.
		for (CallLogInfo call_log_info : mCallLogSyncResponse.mCallLogList) {
			call_log_set = new CallLogSet();
			call_log_set.id = call_log_info.id;
			call_log_set.folder = mStatusGroup;
			call_log_set.direction = call_log_info.direction_ini;

			if (call_log_rest_objs.contains(call_log_set)) { // Update

				ContentValues call_log_update_cv = call_log_info.fillCallLogContentValues();
				// Entries whose values come back null are skipped and not counted.
				if (call_log_update_cv != null) {
					call_log_update_cv = call_log_info.fillCallLogContentValues4Bind(call_log_update_cv, currentMailboxId);
					ops.add(ContentProviderOperation.newUpdate(UriHelper.getUri("call_log"))
				              .withValues(call_log_update_cv)
				              .withSelection("RCM_REST_API = ? AND REST_CALL_LOG_ID = ?  AND mailboxId = ?",
										new String[] { String.valueOf(1)
														, call_log_info.id
														, String.valueOf(currentMailboxId)
														})
				               .build());
					updated_count++;
				}

			} else { // Insert

				ContentValues call_log_insert_cv = call_log_info.fillCallLogContentValues();
				if (call_log_insert_cv != null) {
                    call_log_insert_cv.put("mailboxId", currentMailboxId);
                    // New rows always go to folder 0, whatever group was requested.
                    call_log_insert_cv.put("RCM_FOLDER", 0);
                    call_log_insert_cv.put("RCM_LOG_TYPE", 0);
                    call_log_insert_cv = call_log_info.fillCallLogContentValues4Bind(call_log_insert_cv, currentMailboxId);
                    ops.add(ContentProviderOperation.newInsert(UriHelper.getUri("call_log"))
                            .withValues(call_log_insert_cv)
                            .build());
                    insert_count++;

                    // Missed or failed calls also go into the missed folder
                    if (LogsUtils.isEventMissedOrFailed((Integer)call_log_insert_cv.get("REST_CSYNC_RESULT"))) {
                        
                        ContentValues missed_call_log_insert_cv = call_log_info.fillCallLogContentValues();
                        if (missed_call_log_insert_cv != null) {
                            
                            missed_call_log_insert_cv.put("mailboxId", currentMailboxId);
                            missed_call_log_insert_cv.put("RCM_FOLDER", 1);
                            missed_call_log_insert_cv.put("RCM_LOG_TYPE", 0);
                            missed_call_log_insert_cv = call_log_info.fillCallLogContentValues4Bind(missed_call_log_insert_cv, currentMailboxId);
                            ops.add(ContentProviderOperation.newInsert(UriHelper.getUri("call_log"))
                                    .withValues(missed_call_log_insert_cv)
                                    .build());
                            // Counts only the extra folder-1 copies, which the retry check below
                            // relies on.
                            missed_insert_count++;
                        }
                    }
                }
			}
		}

		MktLog.i(LOG_TAG, "onCompletion(): " + updated_count + " updated call logs;");
		MktLog.i(LOG_TAG, "onCompletion(): " + insert_count + " new call logs; status group: " + statusGroupToString(0));
		MktLog.i(LOG_TAG, "onCompletion(): " + missed_insert_count + " new call logs; status group: " + statusGroupToString(1));
		//-------- Request call logs again if missed data is not got---------
		if(mStatusGroup == 1
		        && mRecordCount > 0 
		        && missed_insert_count == 0)
		{
		    instance.incrementHSyncTimes();
		    MktLog.i(LOG_TAG, "onCompletion(): Missed data is not got, request times: " + instance.getHSyncTimes());
		    int H_SYNC_TIMES = 3;
            if(instance.getHSyncTimes() < H_SYNC_TIMES)
		    {
		        instance.expandCallLogList(mContext, 1, mRecordCount);
		        return;
		    }
		}
		
		//-------- End of the request and send broadcast --------

		try {
            // Resets the retry counter once a counted request reaches the apply step.
            if(mRecordCount > 0)
                instance.setHSyncTimes2Default();
            
            // The last-sync time is set before applyBatch, so it is recorded even if the batch
            // throws.
            RCMProviderHelper.setCallLogLastSync(ctx, System.currentTimeMillis());
            ctx.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", ops);
			result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", true);
		}
		catch (Exception e) { // RemoteException, OperationApplicationException
			MktLog.e(LOG_TAG, "Apply Batch Error: " + e.getMessage());
			result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
		} finally {
		    // Clears the shared list so the next request using the same OPS entry starts empty.
		    ops.clear();
        }
		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", err_code);

		ctx.sendBroadcast(result_intent);
        MktLog.d(LOG_TAG, "onCompletion(): finish call log; status group : " + statusGroupToString(mStatusGroup));
	
	}

    /**
     * Only 0 gives "All"; every other value, including the default -1, gives "Missed".
     */
    private String statusGroupToString(int status_group) {
		return status_group == 0 ? "All" : "Missed";
	}

	/**
	 * Set key for a call log. hashCode and equals include the enclosing request, so keys only
	 * match others created by the same request, as all of them here are.
	 */
	class CallLogSet {
		String id;
		int direction;
		int folder;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Folds in the outer instance's hash to stay consistent with the outer-instance check
			// in equals.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + direction;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + folder;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CallLogSet other = (CallLogSet) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (direction != other.direction)
				return false;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			if (folder != other.folder)
				return false;
			return true;
		}

		private RestRequestCallLogISync getOuterType() {
			return RestRequestCallLogISync.this;
		}
	}
}
