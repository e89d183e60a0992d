/*
 * Singleton that turns call-log refresh and delete calls into REST requests sent through the
 * RestSession of the current mailbox. Each entry point checks the network, rejects a status group
 * other than 0 or 1 with -1304, builds a request and returns a RestApiResult holding either the
 * request id on dispatch or an error code. Incremental syncs read a sync token from the
 * call_log_token provider table and answer -1306 when none is stored, which refreshNewCallLog
 * answers with a full sync; onInvalidSyncToken clears a stored token so the next personal refresh
 * takes that path. Personal and admin (user type 1) logs keep separate tokens, selected by call
 * log type 0 or 1.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestApiResult;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfo;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CallLogAPIRest extends CallLogAPI {

	/**
	 * Created eagerly at class load; with the private constructor, getInstance is the only way to
	 * reach it.
	 */
	private static final CallLogAPIRest sInstance = new CallLogAPIRest();
	
	/**
	 * Keys 1, 2 and 3 each start with an empty list of provider operations, filled in by an
	 * instance initialiser of an anonymous SparseArray subclass.
	 */
	SparseArray<ArrayList<ContentProviderOperation>> OPS = new SparseArray<ArrayList<ContentProviderOperation>>() {{
		put(1, new ArrayList<ContentProviderOperation>());
		put(2, new ArrayList<ContentProviderOperation>());
		put(3, new ArrayList<ContentProviderOperation>());
	}};
	
	/**
	 * Three counters, each paired with its own lock object declared below and accessed only while
	 * holding it.
	 */
	AtomicInteger f_SyncRequestTimes = new AtomicInteger(0);
	
	AtomicInteger h_SyncRequestTimes = new AtomicInteger(0);
	
	AtomicInteger a_SyncRequestTimes = new AtomicInteger(0);
	
	private Object f_SyncLock = new Object();
	
	private Object h_SyncLock = new Object();
	
	private Object a_syncLock = new Object();
	
	/**
	 * Serialises onInvalidSyncToken so that reading, comparing and clearing a stored token cannot
	 * interleave with another call.
	 */
	private Object mLock = new Object();

	private CallLogAPIRest() {
	}
	
	
	/**
	 * Resets the counter only when it equals exactly 3; any other value, including one above 3, is
	 * left as it is.
	 */
	public void setFSyncTimes2Default() {
		synchronized (f_SyncLock) {
			if (f_SyncRequestTimes.get() == 3) {
				f_SyncRequestTimes.set(0);
			}
		}
	}
	public void incrementHSyncTimes() {
		synchronized (h_SyncLock) {
			h_SyncRequestTimes.incrementAndGet();
		}
	}
	
	public int getHSyncTimes() {
		synchronized (h_SyncLock) {
			return h_SyncRequestTimes.get();
		}
	}
	
	public void setHSyncTimes2Default() {
		synchronized (h_SyncLock) {
			h_SyncRequestTimes.set(0);
		}
	}

	public void incrementAdminHSyncTimes() {
		synchronized (a_syncLock) {
			a_SyncRequestTimes.incrementAndGet();
		}
	}
	
	public int getAdminHSyncTimes() {
		synchronized (a_syncLock) {
			return a_SyncRequestTimes.get();
		}
	}
	
	public void setAdminHSyncTimes2Default() {
		synchronized (a_syncLock) {
			a_SyncRequestTimes.set(0);
		}
	}
	public static CallLogAPIRest getInstance() {
		
		MktLog.i("[RC]CallLogAPIRest", "Get Instance...");
		return sInstance;
	}
	
	/**
	 * Automatically refresh call log; admin users also refresh the company call log.
	 */
	@Override
	public RestApiResult refreshCallLogAutomatically(final Context context,
			int call_group, int page_size) {
		
		RestApiResult result = null;
		// User type 1 is treated as admin: the personal log is refreshed first and the company log
		// only if that call succeeded with error code 0, so a failure stops before the second
		// request. call_group is not passed on; both calls use group 0.
		if(UserInfo.getUserType(context) == 1){
			
			result = this.refreshNewCallLog(context,
					0, page_size,
					0);
			
			if(result.success && result.errorCode == 0){
				result = this.refreshNewCallLog(context,
						0, page_size,
						1);
			}
		} else {
			result = this.refreshNewCallLog(context,
					0, page_size,
					0);
		}

		// Returns the last result obtained: for admins the company refresh when the personal one
		// succeeded, otherwise the personal result.
		return result;
	}

	@Override
	public RestApiResult refreshNewCallLog(Context context,
			int call_group, int page_size, int call_log_type) {
		
		if(!NetworkUtils.isRCAvaliable(context)){
			MktLog.e("[RC]CallLogAPIRest", "refreshNewCallLog(): Network not available... ");
			return new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
		}
		
		// the status group argument is ignored, group 0 is always refreshed
		call_group = 0;
		if(call_group != 0 && call_group != 1){
			MktLog.e("[RC]CallLogAPIRest", "refreshNewCallLog(): Error -1304; Invalid call log status group");
			return new RestApiResult(-1304);
		}
		
		RestApiResult result = null;
		try {
			// Type 1 always sends a full company sync of 50 records; otherwise an incremental sync
			// is tried first and, only when it reports -1306 (no stored token), a full sync of 50
			// records is sent instead. page_size is not consulted on either path.
			if(call_log_type == 1) {
				result = getAdminCallLogList(context, call_group, 50);
				
			} else {
				//my 
				result = expandCallLogList(context, call_group);
				if(result.errorCode == -1306){
					result = getCallLogList(context, call_group, 50);
				}
				
			}
		} catch (Throwable t) {
			MktLog.e("[RC]CallLogAPIRest", "refreshNewCallLog() : " + t.getMessage());
		}
		
		return result;
	}

	@Override
	public RestApiResult refreshHistoricalCallLog(Context context,
			int call_group, int page_size, int call_log_type) {

		// Unlike refreshNewCallLog, the given call_group is kept and passed to the sync.
		if(!NetworkUtils.isRCAvaliable(context)){
			MktLog.e("[RC]CallLogAPIRest", "refreshHistoricalCallLog(): Network not available... ");
			return new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
		}
		
		if (call_group != 0 && call_group != 1) {
			MktLog.e("[RC]CallLogAPIRest",
					"refreshHistoricalCallLog(): Error -1304; Invalid call log status group");
			return new RestApiResult(
					-1304);
		}
		
		RestApiResult result = null;

		try {
			if(call_log_type == 1) {
				
				// A page_size of 0 or less is replaced by 50 on both the admin and the personal
				// path.
				if(page_size > 0){
					result = iSyncAdminCallLogList(context, call_group, page_size);
				} else {
					result = iSyncAdminCallLogList(context, call_group, 50);
				}
			} else {
				if(page_size > 0){
					result = expandCallLogList(context, call_group, page_size);
				} else {
					result = expandCallLogList(context, call_group, 50);
				}
			}
			
			// A missing token is reported as a fresh -1306 result; no full sync is attempted here,
			// unlike in refreshNewCallLog.
			if(result.errorCode == -1306) {
				MktLog.e("[RC]CallLogAPIRest",
						"refreshHistoricalCallLog(): Error -1306; Call log sync token is empty ");
				return new RestApiResult(
						-1306);
			}
		} catch (Throwable t) {
			// Throwables are logged and swallowed; result stays null only if the sync call itself
			// threw.
			MktLog.e("[RC]CallLogAPIRest",
					"refreshHistoricalCallLog() : " + t.getMessage());
		}

		return result;
	}
	
	/**
	 * Sends a full sync request for the call log records.
	 * @param context - The context information
	 * @param callLogStatusGroup - Search based on status group of missed or received call
	 * @param pageSize - Request resource page size
	 * @return The RestApiResult for the get call log request
	 */
	@Override
	public RestApiResult getCallLogList(Context context,
			int callLogStatusGroup, int pageSize) {
		
		MktLog.d(
				"[RC]CallLogAPIRest",
				"getCallLogList(): Call log status group: " + callLogStatusGroup
						+ "; record count " + pageSize);
		
		if(!NetworkUtils.isRCAvaliable(context)){
			MktLog.e("[RC]CallLogAPIRest", "getCallLogList(): Network not available... ");
			return new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
		}
		
		if (callLogStatusGroup != 0
				&& callLogStatusGroup != 1) {
			MktLog.e("[RC]CallLogAPIRest",
					"getCallLogList(): Error -1304; Invalid call log status group");
			return new RestApiResult(
					-1304);
		}

		// get request
		RestRequestCallLogFSync req = new RestRequestCallLogFSync(context, callLogStatusGroup,
				pageSize);

		// The session is looked up by the current mailbox id; without one, INVALID_SESSION_STATE
		// (-202) is returned and no request is sent.
		RestSession session = RestSession.get(CurrentUserSettings
				.getSettings(context).getCurrentMailboxId());
		if (session == null) {
			MktLog.e("[RC]CallLogAPIRest",
					"getCallLogList() failed: error -202; Invalid Session State");
			return new RestApiResult(
					RestApiErrorCodes.INVALID_SESSION_STATE);
		} else {

			// On a failed send the error code is read from the request itself; on success the
			// result wraps the request id rather than any call-log data, using the long overload
			// of RestApiResult.
			if (!session.sendRequest(req)) {
				int error_code = req.getResult();
				MktLog.e("[RC]CallLogAPIRest",
						"getCallLogList() failed: error code: " + error_code);
				return new RestApiResult(error_code);
			} else {
				long request_id = req.getId();
				QaLog.i("[RC]CallLogAPIRest", "getCallLogList() OK: request_id = "
						+ request_id);
				return new RestApiResult(request_id);
			}

		}
	}
	
	/**
	 * Sends a full sync request for the company call log records of an admin user.
	 * @param context - The context information
	 * @param callLogStatusGroup - Search based on status group of missed or received call
	 * @param pageSize - Request resource page size
	 * @return The RestApiResult for the get call log request
	 */
	@Override
	public RestApiResult getAdminCallLogList(Context context,
			int callLogStatusGroup, int pageSize) {
		
		MktLog.d(
				"[RC]CallLogAPIRest",
				"getAdminCallLogList(): Call log status group: " + callLogStatusGroup
						+ "; record count " + pageSize);
		
		if(!NetworkUtils.isRCAvaliable(context)){
			MktLog.e("[RC]CallLogAPIRest", "getAdminCallLogList(): Network not available... ");
			return new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
		}
		
		if (callLogStatusGroup != 0
				&& callLogStatusGroup != 1) {
			MktLog.e("[RC]CallLogAPIRest",
					"getAdminCallLogList(): Error -1304; Invalid call log status group");
			return new RestApiResult(
					-1304);
		}

		// get request
		RestRequestAdminCallLogFSync req = new RestRequestAdminCallLogFSync(pageSize, callLogStatusGroup);

		RestSession session = RestSession.get(CurrentUserSettings
				.getSettings(context).getCurrentMailboxId());
		if (session == null) {
			MktLog.e("[RC]CallLogAPIRest",
					"getAdminCallLogList() failed: error -202; Invalid Session State");
			return new RestApiResult(
					RestApiErrorCodes.INVALID_SESSION_STATE);
		} else {

			if (!session.sendRequest(req)) {
				int error_code = req.getResult();
				MktLog.e("[RC]CallLogAPIRest",
						"getAdminCallLogList() failed: error code: " + error_code);
				return new RestApiResult(error_code);
			} else {
				long request_id = req.getId();
				QaLog.i("[RC]CallLogAPIRest", "getAdminCallLogList() OK: request_id = "
						+ request_id);
				return new RestApiResult(request_id);
			}

		}
	}
	
	/**
	 * Sends an incremental sync request for the call log records.
	 * @param context - The context information
	 * @param callLogStatusGroup - Search based on status group of missed or received call
	 * @return The RestApiResult for the expand call log request
	 */
	public RestApiResult expandCallLogList(Context context,
			int callLogStatusGroup) {
		
		MktLog.d("[RC]CallLogAPIRest", "expandCallLogList(int, int): call log status group: " + callLogStatusGroup);
		
		
		if(!NetworkUtils.isRCAvaliable(context)){
			MktLog.e("[RC]CallLogAPIRest", "expandCallLogList(int, int): Network not available... ");
			return new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
		}

		// Page size 0 makes iSyncCallLogList build the request without a page size.
		return this.iSyncCallLogList(context, callLogStatusGroup, 0);
	}
	
	public RestApiResult expandAdminCallLogList(Context context,
			int callLogStatusGroup, int pageSize) {

		MktLog.d("[RC]CallLogAPIRest", "expandAdminCallLogList(int, int): call log status group: " + callLogStatusGroup);
		
		
		if(!NetworkUtils.isRCAvaliable(context)){
			MktLog.e("[RC]CallLogAPIRest", "expandCallLogList(int, int): Network not available... ");
			return new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
		}

		// pageSize is passed through unchanged; the admin user-type check happens inside
		// iSyncAdminCallLogList.
		return this.iSyncAdminCallLogList(context, callLogStatusGroup,
				pageSize);
	}
	
	/**
	 * Sends an incremental sync request for the call log records.
	 * @param context - The context information
	 * @param callLogStatusGroup - Search based on status group of missed or received call
	 * @param pageSize - Request resource page size
	 * @return The RestApiResult for the expand call log request
	 */
	public RestApiResult expandCallLogList(Context context,
			int callLogStatusGroup, int pageSize) {
		
		MktLog.d("[RC]CallLogAPIRest", "expandCallLogList(int, int, int): call log status group: " + callLogStatusGroup + "; record count = " + pageSize);
		
		if(!NetworkUtils.isRCAvaliable(context)){
			MktLog.e("[RC]CallLogAPIRest", "expandCallLogList(int, int, int): Network not available... ");
			return new RestApiResult(RestApiErrorCodes.NETWORK_NOT_AVAILABLE);
		}

		return this.iSyncCallLogList(context, callLogStatusGroup, pageSize);
	}

	private RestApiResult iSyncCallLogList(Context context, int call_group,
			int page_size) {

		if (call_group != 0
				&& call_group != 1) {
			MktLog.e("[RC]CallLogAPIRest",
					"iSyncCallLogList(): Error -1304; Invalid call log status group");
			return new RestApiResult(
					-1304);
		}

		// Call log type 0 selects the personal token row.
		String sync_token = getSyncToken(context, call_group, 0);
		if (TextUtils.isEmpty(sync_token)) {
			MktLog.e("[RC]CallLogAPIRest",
					"iSyncCallLogList(): Error -1306; No Sync Token");
			return new RestApiResult(-1306);
		}

		RestRequestCallLogISync request;
		// Only a positive page size is sent; 0 or less uses the three-argument constructor.
		if (page_size > 0) {
			request = new RestRequestCallLogISync(context, sync_token, call_group,
					page_size);
		} else {
			request = new RestRequestCallLogISync(context, sync_token, call_group);
		}
		RestSession session = RestSession.get(CurrentUserSettings
				.getSettings(context).getCurrentMailboxId());

		if (session == null) {
			MktLog.e("[RC]CallLogAPIRest",
					"iSyncCallLogList() failed, error code: -202, Invalid Session State");
			return new RestApiResult(
					RestApiErrorCodes.INVALID_SESSION_STATE);
		}

		if (!session.sendRequest(request)) {
			int error_code = request.getResult();
			MktLog.e("[RC]CallLogAPIRest",
					"iSyncCallLogList() failed, error code: " + error_code);
			return new RestApiResult(error_code);
		}

		long request_id = request.getId();
		QaLog.i("[RC]CallLogAPIRest", "iSyncCallLogList() OK: request_id = "
				+ request_id);
		return new RestApiResult(request_id);
	}

	/*
	 * Get call log sync token
	 */
	public String getSyncToken(Context context, int call_group, int call_log_type) {

		// Reads REST_SYNC_TOKEN from the first matching call_log_token row of the current mailbox.
		// The status-group filter is bound to 0, so call_group does not change the lookup;
		// call_log_type 0 or 1 picks the personal or admin row. Returns null when the cursor is
		// null or has no rows.
		String sync_token = null;

		Cursor c = context
				.getContentResolver()
				.query(UriHelper.getUri("call_log_token",
						CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
						new String[] { "REST_SYNC_TOKEN" },
						"RCM_STATUS_GROUP = ? AND RCM_CALL_LOG_TYPE = ?",
						new String[] { String.valueOf(0),
								String.valueOf(call_log_type) }, null);

		if (c != null) {
			if (!c.moveToFirst()) {
				c.close();
			} else {
				// Column 0 is REST_SYNC_TOKEN, the only projected column; after onInvalidSyncToken
				// it can be an empty string, which callers treat like a missing token.
				sync_token = c.getString(0);
				c.close();
			}
		}

		return sync_token;
	}

	public void onInvalidSyncToken(Context context, int call_group,
			String invalid_token, int call_log_type) {

		// With an empty reported token or no context there is nothing to compare, so the call
		// returns at once.
		if (TextUtils.isEmpty(invalid_token) || context == null) {
			return;
		}

		synchronized (this.mLock) {

			// Queries the same row getSyncToken reads (status group 0, given type) but also
			// fetches _ID so the update can target that single row.
			long mailboxId = CurrentUserSettings.getSettings(context)
					.getCurrentMailboxId();

			Cursor c = context.getContentResolver().query(
					UriHelper.getUri("call_log_token", mailboxId), new String[] { BaseColumns._ID, "REST_SYNC_TOKEN" },
					"RCM_STATUS_GROUP = ? AND RCM_CALL_LOG_TYPE = ?",
					new String[] { String.valueOf(0), String.valueOf(call_log_type)}, null);

			if (c == null) {
				MktLog.w("[RC]CallLogAPIRest", "onInvalidSyncToken(): "
						+ "call log token status group: "
						+ 0 + ", no records");
			} else {
				if (!c.moveToFirst()) {
					c.close();
					MktLog.w("[RC]CallLogAPIRest", "onInvalidSyncToken(): "
							+ "call log token status group: "
							+ 0 + ", no records");
				} else {

					// The cursor is closed before the provider update, so it is not held open
					// across the write.
					long recordId = c.getLong(c.getColumnIndex(BaseColumns._ID));
					String existing_sync_token = c.getString(c
							.getColumnIndex("REST_SYNC_TOKEN"));
					c.close();

					if (TextUtils.isEmpty(existing_sync_token)) {
						MktLog.w("[RC]CallLogAPIRest", "onInvalidSyncToken(): "
								+ "call log token status group: "
								+ 0
								+ ", invalid token already removed.");
					} else if (TextUtils.equals(existing_sync_token, invalid_token)) {

						// The token is cleared only while it still equals the one reported
						// invalid, so a newer token stored in the meantime survives. The row is
						// kept and its token set to an empty string, which getSyncToken returns
						// and the sync methods answer with -1306.
						ContentValues values = new ContentValues();
						values.put("REST_SYNC_TOKEN",
								"");

						// count is the number of rows updated and is only logged.
						int count = context
								.getContentResolver()
								.update(UriHelper
										.getUri("call_log_token",
												mailboxId, recordId), values,
										null, null);
						MktLog.w("[RC]CallLogAPIRest",
								"onInvalidSyncToken(): "
										+ "call log token status group: "
										+ 0
										+ "; invalid token removed, count: "
										+ count);

					} else {
						MktLog.w("[RC]CallLogAPIRest", "onInvalidSyncToken(): "
								+ "call log token status group: "
								+ 0
								+ "; invalid token not equal to stored.");
					}
				}
			}

		} // synchronized
	}
	
	private RestApiResult iSyncAdminCallLogList(Context context, int call_group,
			int page_size) {
		
		if (call_group != 0
				&& call_group != 1) {
			MktLog.e("[RC]CallLogAPIRest",
					"iSyncAdminCallLogList(): Error -1304; Invalid call log status group");
			return new RestApiResult(
					-1304);
		}

		// Only user type 1 may run the company sync; any other type gets -316 before the token is
		// read.
		if (UserInfo.getUserType(context) != 1) {
			MktLog.e("[RC]CallLogAPIRest", "iSyncAdminCallLogList() failed: error -316; User isn't the admin");
			return new RestApiResult(-316);
		}
		
		String sync_token = getSyncToken(context, call_group, 1);
		if (TextUtils.isEmpty(sync_token)) {
			MktLog.e("[RC]CallLogAPIRest",
					"iSyncAdminCallLogList(): Error -1306; No Sync Token");
			return new RestApiResult(-1306);
		}

		// the admin sync token holds two "key=time" pairs separated by ';'
		String[] times = sync_token.split(";");
		long dbDateFrom;
		long dbDateTo;
		if (times.length == 2) {

			// The first pair gives the start time and the second the end time: a token
			// "x=100;y=200" yields dbDateFrom 100 and dbDateTo 200. Any pair count other than 2
			// returns -1306, while a pair without '=' or a non-numeric time throws instead.
			String[] time_to = times[1].split("=");
			dbDateTo = Long.valueOf(time_to[1]);
			String[] time_from = times[0].split("=");
			dbDateFrom = Long.valueOf(time_from[1]);
		} else {
			MktLog.e("[RC]CallLogAPIRest",
					"iSyncAdminCallLogList(): Error -1306; Sync Token Error");
			return new RestApiResult(-1306);
		}

		RestRequestAdminCallLogISync request;
		// A positive page size sets the final argument to 2, otherwise to 1; page_size itself is
		// passed in both cases, even when 0 or negative.
		if (page_size > 0) {
			request = new RestRequestAdminCallLogISync(dbDateTo, dbDateFrom,
					page_size, call_group, 2);
		} else {
			request = new RestRequestAdminCallLogISync(dbDateTo, dbDateFrom,
					page_size, call_group, 1);
		}
		RestSession session = RestSession.get(CurrentUserSettings
				.getSettings(context).getCurrentMailboxId());

		if (session == null) {
			MktLog.e("[RC]CallLogAPIRest",
					"iSyncAdminCallLogList() failed, error code: -202, Invalid Session State");
			return new RestApiResult(
					RestApiErrorCodes.INVALID_SESSION_STATE);
		}

		if (!session.sendRequest(request)) {
			int error_code = request.getResult();
			MktLog.e("[RC]CallLogAPIRest",
					"iSyncAdminCallLogList() failed, error code: " + error_code);
			return new RestApiResult(error_code);
		}

		long request_id = request.getId();
		QaLog.i("[RC]CallLogAPIRest", "iSyncAdminCallLogList() OK: request_id = "
				+ request_id);
		return new RestApiResult(request_id);
	}

	@Override
	public RestApiResult deleleCallLogByFilter(Context context,
			final int call_group) {
		// Airplane mode is checked first so it gets its own error code; any other lack of network
		// returns -1.
		if (NetworkUtils.isAirplaneMode(context)) {
			MktLog.e(
					"[RC]CallLogAPIRest",
					"deleleCallLogByFilter(): Airplane Mode network not available... ");
			return new RestApiResult(
					RestApiErrorCodes.AIRPLANE_MODE);
		}

		if (!NetworkUtils.isRCAvaliable(context)) {
			MktLog.e("[RC]CallLogAPIRest",
					"deleleCallLogByFilter(): Network not available... ");
			return new RestApiResult(
					-1);
		}

		long mailboxId = CurrentUserSettings.getSettings(context)
				.getCurrentMailboxId();

		RestApiResult result = null;
		try {

			// Any exception from building or sending the request is mapped to -999 instead of
			// propagating.
			result = deleteCallLogsFromServer(context, mailboxId, call_group);

		} catch (Exception e) {
			MktLog.d("[RC]CallLogAPIRest",
					"deleteCallLogs() " + e.getMessage());
			result = new RestApiResult(-999);
		}

		return result;
	}

	
	
	private RestApiResult deleteCallLogsFromServer(Context context,
			long mailboxId, final int call_group) throws Exception {

		// The delete request is filtered by call_group alone; the session is again looked up from
		// the current mailbox setting.
		RestRequestDeleteCallLogByFilter req = new RestRequestDeleteCallLogByFilter(call_group);

		RestSession session = RestSession.get(CurrentUserSettings
				.getSettings(context).getCurrentMailboxId());
		if (session == null) {

			MktLog.e("[RC]CallLogAPIRest",
					"deleteCallLogByFilter() failed: error -202; Invalid Session State");
			return new RestApiResult(
					RestApiErrorCodes.INVALID_SESSION_STATE);

		} else {

			// Same send pattern as the sync methods: the request's own result on failure, its id
			// on success.
			if (!session.sendRequest(req)) {
				int error_code = req.getResult();
				MktLog.e("[RC]CallLogAPIRest", "deleteCallLog() failed: error: "
						+ error_code);
				return new RestApiResult(error_code);
			} else {
				long request_id = req.getId();
				QaLog.i("[RC]CallLogAPIRest", "deleteCallLog() OK: request_id = "
						+ request_id);
				return new RestApiResult(request_id);
			}

		}
	}

	
}
