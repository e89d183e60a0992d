/*
 * Pulls the company-wide call log from a REST endpoint and mirrors it into the local call_log
 * provider table. The constructor builds the query path, onResponse parses the first page, and
 * onCompletion takes a process-wide DB slot, queues a timestamp update, loads existing rows with
 * getOldCallLogInfo, and lets storePerPageData queue inserts and updates into the shared ops list.
 * For sync type 1 with paging, a chain of page requests reports to onPageCompletion, which adds
 * each page and finally applies the batch and frees the slot. The static lock fields are shared by
 * every instance, and sendNotification broadcasts the outcome at most once per request.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.calllog.parses.CallLogFilterResponse;
import com.lorsatec.android.restapi.calllog.parses.CallLogInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.LogsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;

/**
 * REST API iSync request for whole company call log data (admin mode call log sync)
 */

public class RestRequestAdminCallLogISync extends RestRequest {
    /**
     * GET is used both for this request and for every follow-up page request, which reads this
     * constant.
     */
    private static final HttpMethod HTTP_METHOD = HttpMethod.GET;
    private static final String TAG = "[RC]RestRequestAdminCallLogISync";
    
    private CallLogAPIRest instance; 
    /**
     * Snapshot of rows already stored, filled in onCompletion; storePerPageData looks each
     * incoming entry up here to choose update or insert.
     */
    private HashSet<CallLogSet> call_log_rest_objs = new HashSet<CallLogSet>();
    /**
     * These counters keep growing across all pages of one request; missed_insert_count also
     * decides whether onCompletion asks for the missed list again.
     */
    private int updated_count = 0, insert_count = 0, missed_insert_count = 0; // To calculate a sum of INSERT data into CallLog
    /**
     * Holds the missed/failed verdict of the most recently inserted entry only.
     */
    boolean isMissed = false;
     
    /**
     * Scratch holder for one entry's REST_CSYNC_START while widening the token window.
     */
    private long tmpTime = 0;
    private int mSyncType;
	/**
	 * The token window starts as the constructor dates and is widened to the min/max
	 * REST_CSYNC_START seen, e.g. bounds 1000..5000 plus entries at 800 and 6000 give 800..6000.
	 */
	private long mTokenFromTime;
	private long mTokenToTime;
	
	/**
	 * 0 is logged as "All" and any other value as "Missed"; it is also the folder used when
	 * matching incoming entries.
	 */
	private int mStatusGroup;
	/**
	 * A positive count picks ops list 3 and enables the missed-list retry; zero or less picks ops
	 * list 2.
	 */
	private int mRecordCount;

    private String logTag;
    private StringBuilder mRequestUrlPath;
    /**
     * Borrowed from CallLogAPIRest.OPS rather than owned, so it is cleared after every batch apply
     * to stop stale operations from being applied again.
     */
    private ArrayList<ContentProviderOperation> ops = null;
    /**
     * Guards sendNotification so the result broadcast goes out only once.
     */
    private boolean notificationSent = false;
    /**
     * Accumulates only local handling time between callbacks, not time spent waiting for page
     * responses.
     */
    private long processingTime;
    /**
     * Set from the first response's validation; onPageCompletion refuses page results when this is
     * false.
     */
    private boolean pagingMode = false;
    /**
     * Number of the page request currently in flight; onPageCompletion drops any result whose page
     * differs.
     */
    private int currentPage = 1;
    private CallLogFilterResponse mCallLogFilterResponse;
    
    /**
     * Action of the broadcast that tells listeners this sync finished.
     */
    private String mAction = "com.ringcentralapp.android.intent.action.ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE"; 
    
    /**
     * Diagnostic counters; in this code only sDBLockNumber is read, and only for log lines.
     */
    private static final AtomicLong sDBOpLockNumber    = new AtomicLong(0),
                                    sDBLockNumber      = new AtomicLong(0),
                                    sDBOpLockFails     = new AtomicLong(0),
                                    sDBUnlockFails     = new AtomicLong(0),
                                    sDBOpUnlockFails   = new AtomicLong(0);
    	
    /**
     * Static, so response processing is serialized across every instance of this request, not just
     * within one.
     */
    private static final ReentrantLock sOpLock = new ReentrantLock();
    /**
     * Monitor guarding sSyncId and sSyncLockTime and used for wait/notify between requests queued
     * for the DB slot.
     */
    private static final Object sSync = new Object();
    /**
     * Id of the request holding the DB slot; 0 marks the slot as free.
     */
    private static long sSyncId = 0;

    /**
     * Time the current holder took the slot, compared against 15 minutes to force out a stalled
     * holder.
     */
    private static long sSyncLockTime = 0;
    
    private static final AtomicLong sLockForcingOutFails = new AtomicLong(0),
    								sDBLockTimeoutFails  = new AtomicLong(0);
    
	/**
	 * A zero date means now. Sync type 1 asks for dateFrom taken from the dateTo argument up to
	 * the current time; any other type asks only for dateTo taken from the dateFrom argument, page
	 * 1, with record_count entries per page, e.g. dateFrom 0 and 100 records give
	 * "dateTo=<now>&page=1&perPage=100".
	 */
	RestRequestAdminCallLogISync(long dateTo, long dateFrom, int record_count, int status_group, int sync_type) {
		super(HTTP_METHOD, "[RC]RestRequestAdminCallLogISync", LogHttp.ALL, LogHttp.ALL); 
		this.mStatusGroup = status_group;
		mRecordCount = record_count;
		// mLogTag is read only after the super call, which is where it gets its value.
		logTag = mLogTag;
		this.mSyncType = sync_type;

		// Relative path; the query parameters below are appended to it and getPath returns the
		// result.
		mRequestUrlPath = new StringBuilder("/restapi/v1.0/account/~/call-log?");
		
		mTokenFromTime = dateFrom ;
		mTokenToTime = dateTo ;
		
		String dateFromString;
		String dateToString;
		
		if (dateFrom != 0) {
			dateFromString = Utils.buildDate(dateFrom);
		} else {
			dateFromString = Utils.buildDate(System.currentTimeMillis());
		}
		
		if (dateTo != 0) {
			dateToString = Utils.buildDate(dateTo);
		} else {
			dateToString = Utils.buildDate(System.currentTimeMillis());
		}
		
		// Only this branch bounds both ends of the window, and only this sync type may follow
		// paging in onCompletion.
		if (mSyncType == 1) {
			String dateToSystemString = Utils.buildDate(System.currentTimeMillis());
			mRequestUrlPath.append("dateTo=" + dateToSystemString).append("&dateFrom=" + dateToString);
		} else {
			mRequestUrlPath.append("dateTo=" + dateFromString).append("&page=1&perPage=" + record_count);
		} 
	}

	/**
	 * Parses the whole body into mCallLogFilterResponse before onCompletion runs; onCompletion and
	 * onPageCompletion both read it later.
	 */
	@Override
	public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding, long length, Header [] headers) throws IOException {
		MktLog.d(TAG, "onResponse(): call log status group: " + statusGroupToString(mStatusGroup));		
        JsonReader reader = new JsonReader(response);
        mCallLogFilterResponse = new CallLogFilterResponse().parse(reader);
    }
	
	@Override
    public void onCompletion() {
		MktLog.d(TAG, "onCompletion(): call log status group: " + statusGroupToString(mStatusGroup));
        // Kept in a local so later setResult calls do not change what the final broadcast reports,
        // apart from the op-lock failure case below.
        int err_code = getResult();
        
        // Start of the local-processing interval that is added into processingTime before any
        // return.
        long startProcessingTime = SystemClock.elapsedRealtime();
        Context ctx = IxleVanApp.getContextRC();
        // Shared singleton that owns the ops lists and the missed-list retry counter.
        instance = CallLogAPIRest.getInstance();        
        
        // if error code is not equal 0 only emit broadcast  
        if (err_code != 0 ) {
			MktLog.w(TAG, "onCompletion(): initial error_code: " + err_code);
			sendNotification(ctx, err_code, mStatusGroup, false);
			MktLog.d(TAG, "onCompletion(): finish");
        } else {
        	
        	// The ops list is chosen by record count, so full-window and paged requests queue into
        	// different shared lists.
        	if (mRecordCount > 0) {
        		ops = instance.OPS.get(3);
        	} else {
        		ops = instance.OPS.get(2);
        	}
        	
            long currentMailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
            
            // The DB slot is taken before the timestamp update is queued and before any page data
            // is read or written. When paging continues, the slot stays held across the
            // asynchronous page requests and is released in onPageCompletion.
            if (!LOCK_DB()) {
                // Returning here leaves ops untouched and applies no batch, since nothing has been
                // queued yet.
                MktLog.e(TAG, logTag + ".onCompletion: DB lock failed.");
                setResult(RestApiErrorCodes.PROCESSING_ERROR);
                sendNotification(ctx, RestApiErrorCodes.PROCESSING_ERROR, mStatusGroup, false);
                return;
            } else {
                // LOCK_OP also re-checks that this request still owns the slot; on failure the
                // code falls through to the commit step, which applies whatever ops holds and
                // frees the slot.
                if (!LOCK_OP()) {
                    MktLog.e(TAG, "[RC]RestRequestAdminCallLogISync.onCompletion: DB operation lock failed.");
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    err_code = RestApiErrorCodes.PROCESSING_ERROR;
                } else {
                    // update timestamp
                    ContentValues call_log_last_sync_values = new ContentValues();
                    // This update is queued ahead of the page data, so it commits in the same
                    // batch as the call log rows.
                    call_log_last_sync_values.put("RCM_ADMIN_CALL_LOG_LAST_UPDATED_TIMESTAMP", System.currentTimeMillis());
                    ops.add(ContentProviderOperation.newUpdate(UriHelper.getUri("account_info")).withValues(call_log_last_sync_values).build());
                    try {
                        // work with whole response                        
                        pagingMode = new CallLogFilterResponse().validation(mCallLogFilterResponse, "[RC]RestRequestAdminCallLogISync");
                        // The snapshot is taken before anything is applied, so later pages are
                        // matched against the table as it was before this sync, not against rows
                        // inserted by earlier pages.
                        call_log_rest_objs = getOldCallLogInfo(ctx, currentMailboxId);
                        
                        // work with per page response for one page
                        storePerPageData(ctx, mCallLogFilterResponse, ops, currentMailboxId); 

                        // Only sync type 1 follows further pages; other types commit the first
                        // page at once.
                        if (mSyncType == 1 && pagingMode) {                          
                            
                            RestSession session = RestSession.get(getMailboxId());
                            if (session == null) {
                                MktLog.v(TAG, logTag + ".onCompletion: session is null");
                                setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                            } else {
                                // The first response was page 1, so the chain starts at page 2
                                // using the absolute nextPage link.
                                currentPage = 2;
                                // NOTE: delegate callback when page complete 
                                RestRequestCallLogForCompanyPageRequest rest = new RestRequestCallLogForCompanyPageRequest(mCallLogFilterResponse.navigation.nextPage, currentPage, this);
                                
                                // On a send failure the page request's status is copied here and
                                // the code falls through to commit what page 1 produced.
                                if (!session.sendRequest(rest)) {
                                    setStatusFrom(rest);
                                } else {
                                    MktLog.d(TAG, logTag + ".onCompletion: request for second page sent");
                                    // Returning keeps the DB slot held and ops unapplied until
                                    // onPageCompletion; the finally block still runs and releases
                                    // the op lock.
                                    processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
                                    return;
                                }
                            }
                        }
                    } catch (Throwable dbth) {
                        // Any throwable from parsing or storing is turned into a processing error,
                        // and the batch queued so far is still applied below.
                        MktLog.e(TAG, logTag + ".onCompletion: processing exception : " + dbth.toString());
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    } finally {
                        // Runs on every path out of the try, including the early return after a
                        // page request is sent.
                        if (!UNLOCK_OP()) {
                            MktLog.e(TAG, logTag + ".onCompletion: DB operation unlock failed.");
                            setResult(RestApiErrorCodes.PROCESSING_ERROR);
                        }
                    }
                } // lockOp
            } // lockDb
            
            // commit
            MktLog.i(TAG, "onCompletion(): "+ updated_count +" updated call logs;");
            // The fixed 0 and 1 arguments only label the two counters in the log.
            MktLog.i(TAG, "onCompletion(): "+ insert_count +" new call logs; status group: " + statusGroupToString(0));
            MktLog.i(TAG, "onCompletion(): "+ missed_insert_count +" new call logs; status group: " + statusGroupToString(1));
            // Stays false when applyBatch throws, and the broadcast then reports the sync as
            // unsuccessful.
            boolean isAPISuccess = false;
            try {                
                try {
                	// A batch failure is only logged; the error code is not changed by it.
                	ctx.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", ops);
                    isAPISuccess = true;
                } catch (Exception e) {
                    MktLog.e(TAG, "Apply Batch Error: " + e.getMessage());
                }
            } finally {
                // The slot is freed and the shared list emptied even when applyBatch throws, so
                // the next request neither waits nor re-applies these operations.
                UNLOCK_DB();
                ops.clear();
            }
            // Repeat the missed call log request when nothing new was inserted (limited number of times)
            // mRecordCount > 0 to select HSync only
            if (mStatusGroup == 1 && mRecordCount > 0 && missed_insert_count == 0) {
               
                // The counter is raised first and then read; while it stays below 3 a new
                // missed-list expansion is started and this request returns without broadcasting.
                instance.incrementAdminHSyncTimes();               
                MktLog.i(TAG, "onCompletion(): Missed data is not got, request times: " + instance.getAdminHSyncTimes());
                if (instance.getAdminHSyncTimes() < 3) {
                	instance.expandAdminCallLogList(ctx, 1, mRecordCount);
                	return;
                }            
            } 
            
            // Any record-count request that gets here resets the retry counter, whether or not
            // missed data arrived.
            if (mRecordCount > 0) {
            	// reset the retry counter to default
            	instance.setAdminHSyncTimes2Default();
            }            
   
            // err_code is the initial result or the op-lock failure code; the last-sync time is
            // written only when it is 0.
            sendNotification(ctx, err_code, mStatusGroup, isAPISuccess);
            MktLog.d(TAG, "onCompletion(): finish call log; status group : " + statusGroupToString(mStatusGroup));
        }
    }
 
    /**
     * Called from each page request's onCompletion. Each exit frees the DB slot except the one
     * that sends the next page, which leaves the slot held for that page's callback.
     */
    private void onPageCompletion(RestRequestCallLogForCompanyPageRequest rest) {
        MktLog.d(TAG, logTag + ".onPageCompletion {" + "page=" + rest.mPage + "} with result = " + RestApiErrorCodes.getMsg(rest.getResult()));
        long startProcessingTime = SystemClock.elapsedRealtime();
        Context context = IxleVanApp.getContextRC();
        // Without a context nothing can be stored or broadcast, so paging stops and only the slot
        // is freed.
        if (context == null) {
            MktLog.e(TAG, logTag + ".onPageCompletion: Context is null.");
            pagingMode = false;
            UNLOCK_DB();
            return;
        }
        // A callback arriving after paging has ended is reported with the page's own result and is
        // not stored.
        if (!pagingMode) {
            MktLog.e(TAG, logTag + ".onPageCompletion: however it is not in paging mode.");
            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
            UNLOCK_DB();
            sendNotification(context, rest.getResult(), mStatusGroup, false);
            return;
        }
        // A result for any other page than the one in flight is rejected, so pages are never
        // stored out of order.
        if (currentPage != rest.mPage) {
            MktLog.e(TAG, logTag + ".onPageCompletion: unexpected page " + rest.mPage);
            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
            UNLOCK_DB();
            sendNotification(context, rest.getResult(), mStatusGroup, false);
            return;
        }
        // Only a successful page is stored; a failed page skips straight to committing what
        // earlier pages queued.
        if (rest.getResult() == 0) {
            if (!LOCK_OP()) {
                MktLog.e(TAG, logTag + ".onPageCompletion: DB operation lock failed.");
                setResult(RestApiErrorCodes.PROCESSING_ERROR);
            } else {
                try {
                    long currentMailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
                    storePerPageData(context, rest.mCallLogPerPageResponse, ops, currentMailboxId);
                    
                    // Reads the paging block of the first response held in mCallLogFilterResponse,
                    // e.g. pageStart 0, pageEnd 99 gives 100 entries, compared with perPage 100.
                    int totalPageElement = mCallLogFilterResponse.paging.pageEnd - mCallLogFilterResponse.paging.pageStart + 1;
                    Boolean isNotFullAPage = totalPageElement < mCallLogFilterResponse.paging.perPage;
                    // The chain stops when the page has no navigation, an empty nextPage, or the
                    // size check is short; the request result is then set to PROCESSING_ERROR,
                    // while the broadcast below uses rest.getResult().
                    if (rest.mCallLogPerPageResponse.navigation == null || TextUtils.isEmpty(rest.mCallLogPerPageResponse.navigation.nextPage) || isNotFullAPage) {
                        MktLog.e(TAG, logTag + ".onPageCompletion: navigation is null or nextPage is null/empty.");
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    } else {
                        RestSession session = RestSession.get(getMailboxId());
                        if (session == null) {
                            MktLog.v(TAG, logTag + ".onPageCompletion: session is null");
                            setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                        } else {
                            // Incremented before sending so the next callback's mPage matches
                            // currentPage.
                            currentPage++;
                            RestRequestCallLogForCompanyPageRequest r = new RestRequestCallLogForCompanyPageRequest(rest.mCallLogPerPageResponse.navigation.nextPage, currentPage, this);
                            if (!session.sendRequest(r)) {
                                setStatusFrom(r);
                            } else {
                                MktLog.d(TAG, logTag + ".onPageCompletion: request sent for page " + currentPage);
                                // Returning here keeps the slot held and ops unapplied for the
                                // next page, while the finally block frees the op lock.
                                processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
                                return;
                            }
                        }
                    }
                } catch (Throwable dbth) {
                    MktLog.e(TAG, logTag + ".onPageCompletion: processing exception : " + dbth.toString());
                    // An exception while storing a page ends the chain; everything queued so far
                    // is still applied below.
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                } finally {
                    if (!UNLOCK_OP()) {
                        MktLog.e(TAG, logTag + ".onPageCompletion: DB operation unlock failed.");
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    }
                }
            } // lockOp
        } else {
            // Copies the failed page's status onto this request before the partial commit.
            setStatusFrom(rest);
        }
        
        // commit
        MktLog.i(TAG, logTag + ".onCompletion(): "+ updated_count +" updated call logs;");
        MktLog.i(TAG, logTag + ".onCompletion(): "+ insert_count +" new call logs; status group: " + statusGroupToString(0));
        MktLog.i(TAG, logTag + ".onCompletion(): "+ missed_insert_count +" new call logs; status group: " + statusGroupToString(1));
        boolean isAPISuccess = false;
        try {                
            try {
            	// Applies the timestamp update and every page's operations in one batch.
            	context.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", ops);
                isAPISuccess = true;
            } catch (Exception e) {
                MktLog.e(TAG, "Apply Batch Error: " + e.getMessage());
            }
        } finally {
            // Emptied before the slot is freed, so the next holder of the slot never sees these
            // operations.
            ops.clear();
            UNLOCK_DB();
        }
        // Cleared so any later callback takes the not-in-paging-mode branch.
        pagingMode = false;
        processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
        // Reports the last page's result rather than this request's result.
        sendNotification(context, rest.getResult(), mStatusGroup, isAPISuccess);
    }
    
    /**
     * Returns the path built in the constructor, with its query string.
     */
    @Override
    public String getPath() {
		return mRequestUrlPath.toString();
    }

    /**
     * Follow-up page fetch: it uses an absolute URI from the previous page's navigation instead of
     * a relative path, and hands its completion back to the owning sync request.
     */
    private static class RestRequestCallLogForCompanyPageRequest extends RestRequest {
        String mUri;
        RestRequestAdminCallLogISync mOwner;
        int mPage;
        CallLogFilterResponse mCallLogPerPageResponse;
        public RestRequestCallLogForCompanyPageRequest(String uri, int page, RestRequestAdminCallLogISync owner) {
            super(HTTP_METHOD, "[RC]RestPhoneNumbersPageRequest", LogHttp.ALL, LogHttp.ALL);
            // Replaces the tag given to the super constructor so log lines carry the page number.
            mLogTag = "[RC]RestRequestAdminCallLogISync{page:" + page + "}";
            mUri = uri;
            mOwner = owner;
            mPage = page;
        }
        
        @Override
        public void onCompletion() {
            // All processing and lock handling for the page happens in the owner's
            // onPageCompletion.
            mOwner.onPageCompletion(this);
        }
        
        @Override
        public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding, long length, Header [] headers) throws IOException {
            MktLog.d("[RC]RestPhoneNumbersPageRequest", mLogTag + ".onResponse");
            // An unexpected content type is only logged; the body is still parsed as JSON.
            if (contentType == null || !contentType.contains("application/json")) {
                MktLog.w("[RC]RestPhoneNumbersPageRequest", mLogTag + ".onResponse : Invalid content type");
            }
            JsonReader reader = new JsonReader(response);
            mCallLogPerPageResponse = new CallLogFilterResponse().parse(reader);
        }
        
        @Override
        public String getPath() {
            // No relative path; getURI supplies the full address.
            return null;
        }
        
        @Override
        public String getURI() {
            return mUri;
        }
    }

    /**
     * Any value other than 0 is labeled "Missed".
     */
    private String statusGroupToString(int status_group){       
    		return (status_group == 0 ? "All" : "Missed");  	
    }
  
    // Serializes processing of response data; fails if this request does not own the DB lock
    private boolean LOCK_OP() {
        // Takes sOpLock first, waiting without a timeout, then checks slot ownership under sSync.
        // On a mismatch it undoes the count and releases sOpLock, so a false return leaves no lock
        // held.
        final long id = this.getId();
            
        boolean result = true;
        RestRequestAdminCallLogISync.sDBOpLockNumber.getAndIncrement();
        RestRequestAdminCallLogISync.sOpLock.lock();
        synchronized (RestRequestAdminCallLogISync.sSync) {
            if (RestRequestAdminCallLogISync.sSyncId != id) {
                result = false;
            }
        }
        if (!result) {
            RestRequestAdminCallLogISync.sDBOpLockFails.getAndIncrement();
            RestRequestAdminCallLogISync.sDBOpLockNumber.getAndDecrement();
            RestRequestAdminCallLogISync.sOpLock.unlock();
        }
        return result;
    }
    
    // Acquires the DB sync lock for this request, waiting up to 15 minutes
    private boolean LOCK_DB() {
        // Returns at once if the slot is free or already held by this id. A holder older than 15
        // minutes is forced out; otherwise it waits in one-minute slices for up to 15 minutes.
        // E.g. a holder that took the slot 20 minutes ago is cleared and the loop takes the slot
        // on its first check.
        final long startWaitingTime = SystemClock.elapsedRealtime();
        final long id = this.getId();
        synchronized (RestRequestAdminCallLogISync.sSync) {
            if (RestRequestAdminCallLogISync.sSyncId == 0) {
                RestRequestAdminCallLogISync.sDBLockNumber.getAndIncrement();
                MktLog.v(TAG, "LOCK_DB acquired by id:" + id + "; locks:" + RestRequestAdminCallLogISync.sDBLockNumber.get());
                RestRequestAdminCallLogISync.sSyncId = id;
                RestRequestAdminCallLogISync.sSyncLockTime = SystemClock.elapsedRealtime();
                return true;
            }
            if (sSyncId == id) {
                return true;
            }
            // Check if this is dup executing for long time (more than 15 minutes)
            if (SystemClock.elapsedRealtime() - sSyncLockTime > 15 * 60 * 1000) {
                MktLog.e(TAG, "LOCK_DB current locker:" + sSyncId + " is executing for long time - forcing out; locks:" + RestRequestAdminCallLogISync.sDBLockNumber.get());
                RestRequestAdminCallLogISync.sSyncId = 0;
                RestRequestAdminCallLogISync.sLockForcingOutFails.getAndIncrement();
                // To avoid risk of negative value we have if (var < 0) after decrement
                if (RestRequestAdminCallLogISync.sDBLockNumber.decrementAndGet() < 0) {
                    RestRequestAdminCallLogISync.sDBLockNumber.set(0);
                }
            }
            // sDBLockNumber counts waiters as well as the holder.
            RestRequestAdminCallLogISync.sDBLockNumber.getAndIncrement();
            if (sSyncId != 0) {
                MktLog.v(TAG, "LOCK_DB waiting for id:" + id + "; current:" + sSyncId + "; locks:" + RestRequestAdminCallLogISync.sDBLockNumber.get());
            }
            // The check runs before the first wait, so a slot freed by the force-out step above is
            // taken without waiting.
            do {
                if (RestRequestAdminCallLogISync.sSyncId == 0) {
                    RestRequestAdminCallLogISync.sSyncId = id;
                    RestRequestAdminCallLogISync.sSyncLockTime = SystemClock.elapsedRealtime();
                    MktLog.v(TAG, "LOCK_DB acquired after waiting for id:" + id + "; locks:" + RestRequestAdminCallLogISync.sDBLockNumber.get());
                    return true;
                }
                try {
                    // wait releases the sSync monitor, letting UNLOCK_DB run and notify one
                    // waiter; a timeout or interrupt just leads back to the check.
                    RestRequestAdminCallLogISync.sSync.wait(60000); // 1 min
                } catch (InterruptedException ignored) {
                }
            } while (SystemClock.elapsedRealtime() - startWaitingTime <= 15 * 60 * 1000);
            // Timing out withdraws this waiter from the count and reports failure; the caller then
            // broadcasts a processing error.
            RestRequestAdminCallLogISync.sDBLockNumber.decrementAndGet();
            RestRequestAdminCallLogISync.sDBLockTimeoutFails.getAndIncrement();
            MktLog.e(TAG, "LOCK_DB waiting timeout expired for id:" + id + "; current:" + RestRequestAdminCallLogISync.sSyncId + "; locks:" + RestRequestAdminCallLogISync.sDBLockNumber.get() + "; reset to 0");
            return false;
        }
    }
    
    /**
     * Always releases sOpLock and lowers the count, even when ownership was lost; a false result
     * only reports that another request now holds the slot. An unlock from a thread that does not
     * hold sOpLock throws IllegalMonitorStateException, which is logged.
     */
    private boolean UNLOCK_OP() {
        final long id = this.getId();
            
        boolean result = true;
        synchronized (RestRequestAdminCallLogISync.sSync) {
            if (RestRequestAdminCallLogISync.sSyncId != id) {
                result = false;
            }
        }
        if (!result) {
            RestRequestAdminCallLogISync.sDBOpUnlockFails.getAndIncrement();
        }
        RestRequestAdminCallLogISync.sDBOpLockNumber.getAndDecrement();
        // Handling extraordinary exceptions for this case
        try {
            RestRequestAdminCallLogISync.sOpLock.unlock();
        } catch(IllegalMonitorStateException imsex) {
            MktLog.e(TAG, "UNLOCK_OP : unexpected exception : " + imsex.toString());
        }
        return result;
    }
    
    /**
     * Only the current holder can free the slot; a non-owner call is logged and counted but
     * changes nothing. notify wakes a single waiter in LOCK_DB.
     */
    private void UNLOCK_DB() {
        final long id = this.getId();

        synchronized (RestRequestAdminCallLogISync.sSync) {
            if (RestRequestAdminCallLogISync.sSyncId != id) {
                MktLog.w(TAG, "UNLOCK_DB for id:" + id + "; but owner is " + RestRequestAdminCallLogISync.sSyncId);
                RestRequestAdminCallLogISync.sDBUnlockFails.getAndIncrement();
                return;
            }
            RestRequestAdminCallLogISync.sSyncId = 0;
            RestRequestAdminCallLogISync.sDBLockNumber.getAndDecrement();
            MktLog.v(TAG, "UNLOCK_DB released by id:" + id + "; locks:" + RestRequestAdminCallLogISync.sDBLockNumber.get());
            RestRequestAdminCallLogISync.sSync.notify();
        }
    }
    
    /**
     * Does nothing after a first successful broadcast. notificationSent is set only after
     * sendBroadcast returns, so a throwing broadcast leaves a later call free to try again. The
     * stored last-sync time is updated only for error_code 0.
     */
    private void sendNotification(Context context, int error_code, int folder, boolean is_api_success) {
        if (!notificationSent) {            
            Intent result_intent = new Intent(mAction);
            result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", error_code);
            result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_STATUS_GROUP",folder);
            result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", is_api_success);
            try {
                if (getResult() == 0) {
                    System.currentTimeMillis();
                }
                if (error_code == 0) {
                    RCMProviderHelper.setAdminCallLogLastSync(context, System.currentTimeMillis());
                }
                context.sendBroadcast(result_intent);
                notificationSent = true;
            } catch (Throwable th) {
                MktLog.e(TAG, logTag + ".onCompletion: broadcast sending failed: " + th.toString());
            }
        }
    }
    
	/**
	 * Matching key for a call log entry. Equality and hashing cover id, direction, folder,
	 * log_type and the enclosing request, so sets built by different request instances never share
	 * equal keys.
	 */
	class CallLogSet{
		String id;
		int direction;
		int folder;
        int log_type;
       
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Mixing in the enclosing instance's hash is consistent with equals, which also
			// compares the enclosing instances.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + direction;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + folder;
            result = prime * result + log_type;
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
			} else if (!id.equals(other.id)) {
				return false;
			}
			if (folder != other.folder) {
				return false;
            } else if (log_type != other.log_type) {
                return false;
			}
			return true;
		}

		private RestRequestAdminCallLogISync getOuterType() {
			return RestRequestAdminCallLogISync.this;
		}			
	}
	
    /**
     * Loads every stored row of the mailbox with a REST id, RCM_REST_API = 1 and RCM_LOG_TYPE = 1
     * into a key set; a null cursor gives an empty set.
     */
    private HashSet<CallLogSet> getOldCallLogInfo(Context ctx, Long currentMailboxId) {
        HashSet<CallLogSet> call_log_rest_objs = new HashSet<CallLogSet>();
        
        Cursor cursor =ctx.getContentResolver().query(
                UriHelper.getUri("call_log", currentMailboxId.longValue()),
                new String[]{"REST_CALL_LOG_ID", "RCM_FOLDER", "REST_CSYNC_DIRECTION", "RCM_LOG_TYPE"}, 
                new StringBuilder("REST_CALL_LOG_ID").append(" IS NOT NULL AND ")
                                                     .append("RCM_REST_API")
                                                     .append(" = ? AND ")
                                                     .append("RCM_LOG_TYPE")
                                                     .append(" = ?").toString(),
                new String[]{ String.valueOf(1), String.valueOf(1) }, null);
        if (cursor != null) {
            // moveToNext from the initial position lands on the first row, so an empty cursor
            // skips the loop.
            if (cursor.moveToNext()) {
                do {                   
                    final CallLogSet call_log_set = new CallLogSet();
                    call_log_set.id = cursor.getString(0);
                    call_log_set.folder = cursor.getInt(1);
                    call_log_set.direction = cursor.getInt(2);
                    call_log_set.log_type = cursor.getInt(3);
                    call_log_rest_objs.add(call_log_set);
                } while (cursor.moveToNext());             
            }
        }
        
        // Closes the cursor on the normal path only; an exception while reading rows skips this
        // step.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            cursor = null;
        } 
        return call_log_rest_objs;
    }

    /**
     * For each entry, a match in the snapshot queues an update and no match queues an insert into
     * folder 0, plus a second insert into folder 1 when the call was missed or failed. The sync
     * token row is written straight through the resolver, not through the batch, so it lands
     * before the batch is applied.
     */
    private void storePerPageData(Context ctx, CallLogFilterResponse mCallLogFilterResponse, ArrayList<ContentProviderOperation> ops, Long currentMailboxId) {
        Iterator<CallLogInfo> iter = mCallLogFilterResponse.mCallLogList.iterator();
        while (iter.hasNext()) {
            final CallLogInfo call_log_info = iter.next();
            final CallLogSet call_log_set = new CallLogSet();
            call_log_set.id = call_log_info.id; 

            // The lookup uses mStatusGroup as the folder, e.g. in the missed group only rows
            // stored in folder 1 count as existing, and any other entry is inserted as new.
            call_log_set.folder = mStatusGroup;
            call_log_set.direction = call_log_info.direction_ini;
            // Log type is always 1, matching the snapshot filter in getOldCallLogInfo.
            call_log_set.log_type = 1;

            if (call_log_rest_objs.contains(call_log_set)) {
                ContentValues call_log_update_cv = call_log_info.fillCallLogContentValues();
                // Entries whose content values come back null are skipped and not counted.
                if (call_log_update_cv != null) {

                    call_log_update_cv = call_log_info.fillCallLogContentValues4Bind(call_log_update_cv, currentMailboxId);
                    // getAsLong returns a boxed Long, which is unboxed here when stored into
                    // tmpTime.
                    tmpTime = call_log_update_cv.getAsLong("REST_CSYNC_START");
                    
                    if (tmpTime > mTokenToTime) {
                        mTokenToTime = tmpTime;
                    }

                    if (tmpTime < mTokenFromTime  ) {
                        mTokenFromTime = tmpTime;
                    }
                    // update
                    ops.add(ContentProviderOperation.newUpdate(UriHelper.getUri("call_log"))
                            .withValues(call_log_update_cv)
                            .withSelection("RCM_REST_API" + " = ? AND " + "REST_CALL_LOG_ID" + " = ? "+
                                    " AND mailboxId = ?", new String[]{ String.valueOf(1),
                                                                        call_log_info.id,
                                                                        String.valueOf(currentMailboxId)})
                            .build());
                    
                    // Counts queued updates; the rows change only when the batch is applied.
                    ++updated_count;
                }
            } else {
                ContentValues call_log_insert_cv = call_log_info.fillCallLogContentValues();
                if (call_log_insert_cv != null) {
   
                    tmpTime = call_log_insert_cv.getAsLong("REST_CSYNC_START");
                    
                    if (tmpTime > mTokenToTime) {
                        mTokenToTime = tmpTime;
                    }

                    if (tmpTime < mTokenFromTime ) {
                        mTokenFromTime = tmpTime;
                    }

                    // Mailbox, folder 0 and log type 1 are set before the bind step, which
                    // receives the values with them already in place.
                    call_log_insert_cv.put("mailboxId", currentMailboxId);
                    call_log_insert_cv.put("RCM_FOLDER", 0);
                    call_log_insert_cv.put("RCM_LOG_TYPE", 1);
                    call_log_insert_cv = call_log_info.fillCallLogContentValues4Bind(call_log_insert_cv, currentMailboxId);
                
                    ops.add(ContentProviderOperation.newInsert(UriHelper.getUri("call_log"))
                        .withValues(call_log_insert_cv)
                        .build());
                    ++insert_count;
                    
                    // The missed check uses the result value of the content values just queued for
                    // the folder 0 insert.
                    Integer call_status = (Integer) call_log_insert_cv.get("REST_CSYNC_RESULT");
                    isMissed = LogsUtils.isEventMissedOrFailed(call_status);
                    
                    if (isMissed) {
                        
                        // A fresh set of values is built so the folder 1 copy does not share the
                        // values already queued for folder 0.
                        ContentValues missed_call_log_insert_cv = call_log_info.fillCallLogContentValues();
                        
                        if (missed_call_log_insert_cv != null) {                           
                            missed_call_log_insert_cv.put("mailboxId", currentMailboxId);
                            missed_call_log_insert_cv.put("RCM_FOLDER", 1);
                            missed_call_log_insert_cv.put("RCM_LOG_TYPE", 1);
                            missed_call_log_insert_cv = call_log_info.fillCallLogContentValues4Bind(missed_call_log_insert_cv, currentMailboxId);
                            
                            ops.add(ContentProviderOperation.newInsert(UriHelper.getUri("call_log"))
                                    .withValues(missed_call_log_insert_cv)
                                    .build());
                            
                            ++missed_insert_count;
                        }
                    }
                }
            }
        }
        
        // Pages with no entries leave the stored token unchanged; a non-empty page writes e.g.
        // "dateFrom=800;dateTo=6000".
        if (mCallLogFilterResponse.mCallLogList.size() > 0 ) {       
            final String syncToken = new StringBuilder("dateFrom")
            .append("=").append(mTokenFromTime)
            .append(";").append("dateTo").append("=")
            .append(mTokenToTime).toString();

            final ContentValues sync_info_values = new ContentValues();
            sync_info_values.put("mailboxId", currentMailboxId);
            sync_info_values.put("REST_SYNC_TOKEN", syncToken);            
            sync_info_values.put("RCM_CALL_LOG_TYPE", 1);
            sync_info_values.put("REST_SYNC_TIME", System.currentTimeMillis());
            // Looks for the existing token row of status group 0 and call log type 1 in this
            // mailbox.
            Cursor c = ctx.getContentResolver().query(UriHelper.getUri("call_log_token", currentMailboxId.longValue()),
                    new String[]{"_id"},
                    new StringBuilder().append("RCM_STATUS_GROUP")
                    .append(" = ? AND ").append("RCM_CALL_LOG_TYPE").append(" = ?").toString(),
                    new String[]{String.valueOf(0), String.valueOf(1)}, null);
            // An existing row is updated in place by its _id; otherwise a new row is inserted
            // below.
            if (c != null && c.moveToFirst()) {
                final long record_id = c.getLong(0);
                if (!c.isClosed()) c.close();
                ctx.getContentResolver().update(
                        UriHelper.getUri("call_log_token", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId()),
                        sync_info_values,
                        new StringBuilder("mailboxId = ? AND _id = ? ").toString(),
                        new String[] { String.valueOf(currentMailboxId), String.valueOf(record_id) });
            } else {
                if (c != null && !c.isClosed()) c.close();
                // New token rows are always filed under status group 0, the same group the lookup
                // above searches.
                sync_info_values.put("RCM_STATUS_GROUP", 0);
                ctx.getContentResolver().insert(UriHelper.getUri("call_log_token"), sync_info_values);
            }
        }
    }   
}
