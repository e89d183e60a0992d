/*
 * Synchronizes a mailbox's forwarding numbers stored under the "forwarding_number" content URI
 * with the list returned by a REST GET, across several pages when the server pages the result.
 * updateCallFlipList throttles to one fetch per hour and sends the first request; onResponse
 * parses the JSON into a CallFlipPage. onCompletion marks all stored rows unprocessed, merges the
 * page (rewriting matched rows, bulk-inserting new ones) and, when paging, chains
 * RestCallFilpPageRequest objects whose callbacks return into onPageCompletion. After the final
 * page, rows still unprocessed are deleted and duplicates removed. A static owner lock held by
 * request id from the first callback to the last page, plus a static ReentrantLock around each
 * page's database work, keep concurrent instances from interleaving.
 */
package com.lorsatec.android.restapi.callflip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.RestRequestNavigation;
import com.lorsatec.android.restapi.RestRequestPaging;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ringcentralapp.android.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;

/**
 * One instance represents one full synchronization: its instance counters and paging state
 * accumulate across the first-page callback and every chained page callback, while the static
 * fields coordinate all instances in the process.
 */
public class RestCallFlip extends RestRequest {
    /**
     * Static flag shared by all mailboxes: cleared when updateCallFlipList starts a fetch, set
     * back to true when sending fails or when onCompletion or the final branch of onPageCompletion
     * finishes a run.
     */
    public static boolean isGetComplete = true;
    /**
     * Number of requests currently holding or waiting for the DB lock; logged for diagnostics and
     * clamped at 0 when a forced-out owner is discounted.
     */
    private static final AtomicLong sDBLockNumber = new AtomicLong(0L);
    /**
     * Monitor guarding sSyncId and sSyncLockTime; LOCK_DB waits on it and UNLOCK_DB notifies it.
     */
    private static final java.lang.Object sSync = new java.lang.Object();

    /**
     * Request id that owns the DB lock, or 0 when the lock is free; compared with getId() in each
     * lock and unlock method.
     */
    private static long sSyncId = 0L;
    /**
     * elapsedRealtime at which the current owner took the DB lock; LOCK_DB forces that owner out
     * once this is older than TIMEOUT.
     */
    private static long sSyncLockTime = 0L;
    /**
     * Short-lived lock held only around the database work of a single callback, nested inside the
     * longer-lived DB lock.
     */
    private static final ReentrantLock sOpLock = new ReentrantLock();
    /**
     * Count of LOCK_OP entries minus exits, kept for diagnostics.
     */
    private static final AtomicLong sDBOpLockNumber = new AtomicLong(0L);


    /**
     * Failure counters that are only incremented: forced evictions of a stale owner, lock waits
     * that timed out, and unlock calls made by a request that is not the owner.
     */
    private static final AtomicLong sLockForcingOutFails = new AtomicLong(0L);
    private static final AtomicLong sDBLockTimeoutFails = new AtomicLong(0L);
    private static final AtomicLong sDBUnlockFails = new AtomicLong(0L);

    /**
     * Failure counters for the op lock: unlocks by a request that no longer owns the DB lock, and
     * LOCK_OP calls refused because the caller does not own it.
     */
    private static final AtomicLong sDBOpUnlockFails = new AtomicLong(0L);
    private static final AtomicLong sDBOpLockFails = new AtomicLong(0L);

    /**
     * Result of parsing the first response; onCompletion treats a null value like an empty page
     * and deletes every stored row.
     */
    private CallFlipPage callFlipPage;
    /**
     * Milliseconds spent inside callbacks, summed over the first callback and every page callback;
     * network waits are excluded, unlike the totalTime that sendNotification logs.
     */
    private long processingTime;
    /**
     * Row counts changed during this run, reported by sendNotification; wasDataUpdated is set
     * alongside them.
     */
    private int deleted = 0;
    private int updated = 0;
    private int added = 0;
    private boolean wasDataUpdated;
    /**
     * True between a validated multi-page first response and the end of the chain;
     * onPageCompletion refuses pages that arrive while it is false.
     */
    private boolean pagingMode = false;

    /**
     * Page number of the request in flight (the first response is page 1) and the page count taken
     * from the first response; currentPage >= totalPages marks the final page.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    /**
     * Lets sendNotification do its work at most once per instance; it is set only after that work
     * succeeds.
     */
    private boolean notificationSent = false;
    private String logTag = mLogTag;

    /**
     * Mailbox id passed in by updateCallFlipList; used in the request names, each page request and
     * the stored poll time.
     */
    private long account;

    /**
     * Taken at construction so sendNotification can report the total time including network waits.
     */
    private long requestStartTime;

    /**
     * Specified maximum time for locking and data processing. It is for internal use only
     * just to prevent unlimited locking and other issues.
     */
    private static final long TIMEOUT = 15L * 60L * 1000L;


    /**
     * Builds the first-page GET, whose path comes from getPath, and starts the total-time clock
     * with elapsedRealtime, which does not jump when the wall clock is changed.
     */
    public RestCallFlip(final long account) {
        super(HttpMethod.GET, "flip-number(" + account + ")", LogHttp.HEADER_ONLY, LogHttp.ALL);
        this.account = account;

        this.requestStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Starts a refresh for the mailbox. With checkLastUpdatedTime set, it returns early when REST
     * is disabled or the stored poll time lies within the last hour (3600000 ms): with the last
     * poll 30 minutes ago the difference is 1800000 and nothing is sent, while a stored 0 or a
     * time later than now lets the request go. Any throwable is logged, not rethrown.
     */
    public static void updateCallFlipList(Context context, long mailboxId, boolean checkLastUpdatedTime) {
        try {
            if (checkLastUpdatedTime) {
                if (!UserInfo.isRestApiEnabled(context)) {
                    MktLog.v("[RC]RestCallFlip", "updateCallFlipList(): Don't need update.");
                    return;
                }
                long call_flip_time = System.currentTimeMillis();
                long lastCallFlipPollingTime = RCMProviderHelper.getLastRestCallFlipPollTime(context, mailboxId);
                if ((call_flip_time - lastCallFlipPollingTime <= 3600000) && (call_flip_time >= lastCallFlipPollingTime)) {
                    MktLog.v("[RC]RestCallFlip", "updateCallFlipList(): Don't need update.");
                    return;
                }
                MktLog.i("[RC]RestCallFlip", "updateCallFlipList(): ");
            }

            // Marks a fetch as in progress; a failed send below or the end of the run sets the
            // flag back.
            isGetComplete = false;
            RestSession session = RestSession.get(mailboxId);
            if (session == null) {
                MktLog.w("[RC]RestCallFlip", "updateCallFlipList(): no rest session for mailboxId:" + mailboxId);
                return;
            }
            MktLog.w("[RC]RestCallFlip", "updateCallFlipList(): for mailboxId:" + mailboxId);

            RestCallFlip request = new RestCallFlip(mailboxId);
            // The poll time is stamped before sending, so another throttled call within the hour
            // returns early while this request is pending; it is reset to 0 below when sending
            // fails so the next throttled call retries.
            setLastUpdateTime(System.currentTimeMillis(), mailboxId);


            if (!session.sendRequest(request)) {
                MktLog.w("[RC]RestCallFlip", "updateCallFlipList(): request sending failed : " + RestApiErrorCodes.getMsg(request.getResult()));
                setLastUpdateTime(0, mailboxId);
                isGetComplete = true;
            }
        } catch (Throwable e) {
            MktLog.e("[RC]RestCallFlip", "updateCallFlipList(): exception : " + e.toString(), e);
        }
    }

    /**
     * Callback for the first page. On success it takes the DB lock and then the op lock, either
     * deletes all rows for an empty server list or merges the page, and then finishes (deleting
     * unprocessed rows, checking consistency) or sends page 2 and returns while still owning the
     * DB lock. Every path that does not return early reaches the tail that records the result,
     * logs the counters, and broadcasts the code.
     */
    @Override
    public void onCompletion() {
        MktLog.d("[RC]RestCallFlip", logTag + ".onCompletion : result = " + RestApiErrorCodes.getMsg(getResult()));
        long startProcessingTime = SystemClock.elapsedRealtime();
        Context context = IxleVanApp.getContextRC();

        if (context == null) {
            MktLog.e("[RC]RestCallFlip", logTag + ".onCompletion: Context is null.");
        } else {
            storeResultCode(getResult(), context);
            final long mailboxId = getMailboxId();
            if (getResult() == 0) {
                // If LOCK_DB gives up after its timeout, no database work is done and the run
                // reports PROCESSING_ERROR.
                if(!LOCK_DB()) {
                    MktLog.e("[RC]RestCallFlip", logTag + ".onCompletion: DB lock failed.");
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                }
                else {
                    if(!LOCK_OP()){
                        MktLog.e("[RC]RestCallFlip", logTag + ".onCompletion: DB operation lock failed.");
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    }
                    else{
                        try {
                            //empty page
                            if (callFlipPage == null || callFlipPage.records == null || callFlipPage.records.isEmpty()) {
                                MktLog.i("[RC]RestCallFlip", logTag + ".onCompletion: Remove previous records as server returns none.");
                                // A server list with no records means the mailbox has no
                                // forwarding numbers, so every local row for it is deleted;
                                // nothing is marked or merged.
                                int deletedCount = context.getContentResolver().delete(UriHelper.getUri("forwarding_number", mailboxId),
                                        null, null);
                                if(deletedCount > 0 ){
                                    deleted+=deletedCount;
                                    wasDataUpdated=true;
                                }
                            } else {
                                // Paging is used only when validation accepts the first page's
                                // paging block; otherwise this page is treated as the complete
                                // list and rows missing from it are deleted below.
                                pagingMode = validation();
                                if (pagingMode) {
                                    MktLog.d("[RC]RestCallFlip", logTag + ".onCompletion: paging mode.");
                                    totalPages = callFlipPage.paging.totalPages;
                                } else {
                                    MktLog.v("[RC]RestCallFlip", logTag + ".onCompletion: not paging mode.");
                                }

                                // Sets REST_PROCESSED = 0 on every stored row before merging;
                                // processPage sets it back to 1 for rows present in the response,
                                // and the final deletion removes rows still at 0. It runs once per
                                // run, before the first page, which is why page callbacks do not
                                // repeat it.
                                markForProcessing(context);
                                processPage(context, callFlipPage);

                                if (pagingMode) {
                                    RestSession session = RestSession.get(getMailboxId());
                                    if (session == null) {
                                        MktLog.v("[RC]RestCallFlip", logTag + ".onCompletion: session is null");
                                        setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                                    } else {
                                        // Page 2 is requested through the nextPage URI that
                                        // validation checked is non-empty; onPageCompletion
                                        // accepts only a response whose page number equals
                                        // currentPage.
                                        currentPage = 2;
                                        RestCallFilpPageRequest restCallFilpPageRequest = new RestCallFilpPageRequest(account, callFlipPage.navigation.nextPage, currentPage, this);

                                        if (!session.sendRequest(restCallFilpPageRequest)) {
                                            setStatusFrom(restCallFilpPageRequest);
                                        } else {
                                            MktLog.d("[RC]RestCallFlip", logTag + ".onCompletion: request for second page sent");
                                            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
                                            // Returning here skips UNLOCK_DB and the tail below,
                                            // so the DB lock stays owned by this id until
                                            // onPageCompletion releases it; the finally block
                                            // still releases the op lock.
                                            return;
                                        }
                                    }
                                } else {
                                    // Without paging this page is the whole list, so rows it did
                                    // not match are deleted and duplicates removed.
                                    deleteUnProcessedItemsAndCheckConsistency(context);
                                    MktLog.d("[RC]RestCallFlip", logTag + ".onCompletion: done.");
                                }
                            }
                        } catch (Throwable e) {
                            // Any failure in marking, merging or deleting (the helpers throw
                            // IOException) skips the remaining steps and turns the result into
                            // PROCESSING_ERROR.
                            MktLog.e("[RC]RestCallFlip", logTag + ".onCompletion: processing exception : " + e.toString());
                            setResult(RestApiErrorCodes.PROCESSING_ERROR);
                        } finally {
                            // Runs on every exit from the try, including the early return after
                            // page 2 is sent.
                            if(!UNLOCK_OP()){
                                MktLog.e("[RC]RestCallFlip", logTag + ".onCompletion: DB operation unlock failed.");
                                setResult(RestApiErrorCodes.PROCESSING_ERROR);
                            }
                        }
                    }

                    // Reached on every path through this branch except a successful send of page
                    // 2, which returned above.
                    UNLOCK_DB();

                }
            }

            // A failed run clears the poll time so the next throttled updateCallFlipList call
            // retries at once.
            if (getResult() != 0) {
                setLastUpdateTime(0, mailboxId);
            }
            pagingMode = false;
            isGetComplete = true;
            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
            // sendNotification writes the poll time again: the current time on success, 0
            // otherwise.
            sendNotification(context);
            // Broadcasts the final result code in an extra keyed by the call_flip_request_code
            // string resource.
            context.sendBroadcast(new Intent("com.ringcentralapp.android.RESTCALLFLIP").putExtra(context.getString(R.string.call_flip_request_code), getResult()));
        }

    }

    /**
     * Writes the code into the login-status preferences only when it is 0; a failure leaves any
     * earlier stored value untouched.
     */
    private void storeResultCode(int result, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ringcentralapp.android.login_status", 0);
        if (result == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(context.getString(R.string.call_flip_request_code), result).apply();
        }
    }

    /**
     * Records the poll time for the mailbox; 0 makes the hourly check in updateCallFlipList pass
     * on the next call.
     */
    private static void setLastUpdateTime(final long time, final long mailboxId) {
        RCMProviderHelper.setLastRestCallFlipPollTime(IxleVanApp.getContextRC(), time, mailboxId);
    }

    /**
     * Callback for each chained page, reached through RestCallFilpPageRequest.onCompletion. The DB
     * lock is already owned by this id from onCompletion, so only the op lock is taken. A response
     * is merged only while pagingMode is set and when its page number equals currentPage. For
     * totalPages 3: page 2 is merged, currentPage becomes 3 and page 3 is requested; page 3 meets
     * currentPage >= totalPages and triggers the final deletion.
     */
    private void onPageCompletion(RestCallFilpPageRequest request) {
        MktLog.d("[RC]RestCallFlip", logTag + ".onPageCompletion {page=" + request.mPage + "} with result = " + RestApiErrorCodes.getMsg(request.getResult()));
        long startProcessingTime = SystemClock.elapsedRealtime();
        Context context = IxleVanApp.getContextRC();
        // Without a context nothing can be written, so the chain is abandoned and the DB lock
        // released; no notification or broadcast follows on this path.
        if (context == null) {
            MktLog.e("[RC]RestCallFlip", logTag + ".onPageCompletion: Context is null.");
            pagingMode = false;
            UNLOCK_DB();
        } else if (!pagingMode) {
            MktLog.e("[RC]RestCallFlip", logTag + ".onPageCompletion: however it is not in paging mode.");
            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
            UNLOCK_DB();
            sendNotification(context);
        } else if (currentPage != request.mPage) {
            MktLog.e("[RC]RestCallFlip", logTag + ".onPageCompletion: unexpected page " + request.mPage);
            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
            UNLOCK_DB();
            sendNotification(context);
        } else {
            if (request.getResult() == 0) {
                if(LOCK_OP()) {
                    try {
                        //empty page
                        if (request.mCallFlipPage == null || request.mCallFlipPage.records == null || request.mCallFlipPage.records.isEmpty()) {
                            // An empty later page ends the chain: nothing is merged and the final
                            // deletion is not run, so rows left at REST_PROCESSED = 0 stay in the
                            // table.
                            MktLog.w("[RC]RestCallFlip", logTag + ".onPageCompletion: empty records.");
                        } else {
                            processPage(context, request.mCallFlipPage);

                            // Final page: rows not seen on any page are still at 0 and are deleted
                            // now, then duplicates are removed.
                            if (currentPage >= totalPages) {
                                deleteUnProcessedItemsAndCheckConsistency(context);
                                MktLog.d("[RC]RestCallFlip", logTag + ".onPageCompletion: done.");
                            } else if ((request.mCallFlipPage.navigation == null) || (TextUtils.isEmpty(request.mCallFlipPage.navigation.nextPage))) {
                                MktLog.e("[RC]RestCallFlip", logTag + ".onPageCompletion: navigation is null or nextPage is null/empty.");
                                setResult(RestApiErrorCodes.PROCESSING_ERROR);
                            } else {
                                RestSession session = RestSession.get(getMailboxId());
                                if (session == null) {
                                    MktLog.v("[RC]RestCallFlip", logTag + ".onPageCompletion: session is null");
                                    setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                                } else {
                                    // Incremented before the request is built, so the next
                                    // callback's page number must equal the new value.
                                    currentPage++;
                                    final RestCallFilpPageRequest r = new RestCallFilpPageRequest(account, request.mCallFlipPage.navigation.nextPage, currentPage, this);

                                    if (!session.sendRequest(r)) {
                                        setStatusFrom(r);
                                    } else {
                                        MktLog.d("[RC]RestCallFlip", logTag + ".onPageCompletion: request sent for page " + currentPage);
                                        processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
                                        // Returning keeps the DB lock for the next callback; the
                                        // finally block still releases the op lock.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    catch (Throwable e) {
                        MktLog.e("[RC]RestCallFlip", logTag + ".onPageCompletion: processing exception : " + e.toString());
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    }
                    finally {
                        if(!UNLOCK_OP()){
                            MktLog.e("[RC]RestCallFlip", logTag + ".onPageCompletion: DB operation unlock failed.");
                            setResult(RestApiErrorCodes.PROCESSING_ERROR);
                        }
                    }
                }
                else{
                    MktLog.e("[RC]RestCallFlip", logTag + ".onPageCompletion: DB operation lock failed.");
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                }
            }
            else {
                // A failed page response ends the run without the final deletion.
                setStatusFrom(request);
            }
            // Every branch that did not return above ends the chain here: paging is switched off,
            // the DB lock taken in onCompletion is released and the result is reported and
            // broadcast.
            pagingMode = false;
            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
            UNLOCK_DB();
            isGetComplete = true;
            sendNotification(context);
            context.sendBroadcast(new Intent("com.ringcentralapp.android.RESTCALLFLIP").putExtra(context.getString(R.string.call_flip_request_code), getResult()));
        }
    }

    /**
     * Accepts paging only for page 1 of more than one page within the size limits: at most 100
     * pages and 10000 elements, a positive perPage, perPage * totalPages <= 10000, and a non-empty
     * nextPage. For page 1, totalPages 3, perPage 1000 the product is 3000 and paging is accepted;
     * with totalPages 11 it is 11000 and paging is refused, as is totalPages 1, which takes the
     * single-page branch. A refusal makes onCompletion handle the first page as the full list.
     */
    private boolean validation() {
        boolean result = false;

        if (callFlipPage == null) {
            MktLog.e("[RC]RestCallFlip", logTag + ".validation: page info is null");
        } else if (callFlipPage.paging == null) {
            MktLog.e("[RC]RestCallFlip", logTag + ".validation: paging info is null");
        } else if (callFlipPage.paging.page != 1 || callFlipPage.paging.page <= 0) {
            MktLog.e("[RC]RestCallFlip", logTag + ".validation: invalid page " + callFlipPage.paging.page);
        } else if (callFlipPage.paging.totalPages <= 0) {
            MktLog.e("[RC]RestCallFlip", logTag + ".validation: invalid totalPages " + callFlipPage.paging.totalPages);
        } else if (callFlipPage.paging.page == callFlipPage.paging.totalPages) {
            // single page, no paging needed
        } else if (callFlipPage.paging.totalPages > 100) {
            MktLog.e("[RC]RestCallFlip", logTag + ".validation: very huge paging.totalPages " + callFlipPage.paging.totalPages);
        } else if (callFlipPage.paging.totalElements > 10000) {
            MktLog.e("[RC]RestCallFlip", logTag + ".validation: very huge paging.totalElements " + callFlipPage.paging.totalElements);
        } else if (callFlipPage.paging.perPage <= 0) {
            MktLog.e("[RC]RestCallFlip", logTag + ".validation: perPage is negative or zero ");
        } else if (callFlipPage.paging.perPage * callFlipPage.paging.totalPages > 10000) {
            MktLog.e("[RC]RestCallFlip", logTag + ".validation: Very huge number of elements (perPage*totalPages) " + callFlipPage.paging.perPage * callFlipPage.paging.totalPages);
        } else if ((callFlipPage.navigation == null) || (TextUtils.isEmpty(callFlipPage.navigation.nextPage))) {
            MktLog.e("[RC]RestCallFlip", logTag + ".onCompletion: navigation is null or nextPage is null/empty.");
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Logs counters and timings and writes the poll time keyed by account: current wall time for a
     * zero result, else 0. notificationSent is set only after these steps complete, so a throwable
     * leaves it false and a later call repeats them.
     */
    private void sendNotification(Context context) {
        if (!notificationSent) {
            try {
                MktLog.d("[RC]RestCallFlip",new StringBuffer()
                        .append(logTag)
                        .append(".sendNotification result:").append(RestApiErrorCodes.getMsg(getResult()))
                        .append("; wasUpdated:").append(wasDataUpdated)
                        .append("; deleted:").append(deleted)
                        .append("; updated:").append(updated)
                        .append("; added:").append(added)
                        .append("; totalTime:").append(SystemClock.elapsedRealtime() - requestStartTime)
                        .append("; procTime:").append(processingTime)
                        .toString());
                final long time = getResult() == 0 ? System.currentTimeMillis() : 0;
                RCMProviderHelper.setLastRestCallFlipPollTime(context, time, account);

                RestCallFlipCompletion r = new RestCallFlipCompletion(
                        account, getFactoryId(), getMailboxId(), getId(), getResult(), wasDataUpdated);
                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.v("[RC]RestCallFlip", ".sendNotification: sent : " + r.toString());
                }
                notificationSent = true;
            } catch (Throwable e) {
                MktLog.e("[RC]RestCallFlip", logTag + ".sendNotification: broadcast sending failed: " + e.toString());
            }
        }
    }

    /**
     * Parses the first page body; a content type without application/json is only logged and
     * parsing is still attempted.
     */
    @Override
    public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding, long length, Header[] headers) throws IOException {
        MktLog.d("[RC]RestCallFlip", logTag + "onResponse");
        // content type.
        if (contentType == null || !contentType.contains("application/json")) {
            MktLog.w("[RC]RestCallFlip", logTag + "onResponse : Invalid content type");
        }
        callFlipPage = parseResponse(logTag, response);
    }

    /**
     * Asks for 1000 records per page; with that page size, validation's perPage * totalPages <=
     * 10000 allows at most 10 pages.
     */
    @Override
    public String getPath() {
        return "/restapi/v1.0/account/~/extension/~/forwarding-number/?perPage=1000";
    }

    /**
     * Maps null to "NULL" and blank or whitespace-only text to "EMPTY" for toString; other text is
     * returned as given, untrimmed.
     */
    private static final String getLogString(String str) {
        str = (str == null) ? "NULL" : (str.trim().length() == 0) ? "EMPTY" : str;
        return str;
    }

    /**
     * One forwarding number, used both for parsed server records and for rows read back from the
     * table. flipNumber stays -1 when the response omits it. processed is left out of equals: on a
     * parsed record it means already matched or queued during this merge, on a table row it
     * mirrors the REST_PROCESSED column.
     */
    public static class CallFlipRecord {
        public String label;
        public int flipNumber = -1;
        public String phoneNumber;
        public boolean callFlip;
        public boolean callForwarding;
        boolean processed;

        /**
         * Value equality over phone number, label, flip number and both feature flags;
         * TextUtils.equals treats two nulls as equal. It decides whether a matched row is
         * unchanged and which table rows checkConsistency treats as duplicates.
         */
        @Override
        public boolean equals(final Object o) {
            boolean result = false;
            if ((o != null) && (o instanceof CallFlipRecord)) {
                if (o == this) {
                    result = true;
                } else {
                    CallFlipRecord r = (CallFlipRecord) o;
                    result = (TextUtils.equals(phoneNumber, r.phoneNumber) &&
                            TextUtils.equals(label, r.label) &&
                            (flipNumber == r.flipNumber) &&
                            (callFlip == r.callFlip) &&
                            (callForwarding == r.callForwarding));
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // constant hash, equality is decided by equals()
            return 12987;
        }

        /**
         * Multi-line dump of every field, with null or blank strings shown through getLogString.
         */
        @Override
        public String toString() {
            StringBuffer outLog = new StringBuffer();
            outLog
                    .append("CallFlip: ")
                    .append("  phoneNumber:").append(getLogString(phoneNumber)).append('\n')
                    .append("  label:").append(getLogString(label)).append('\n')
                    .append("  flipNumber:").append(flipNumber).append('\n')
                    .append("  CallFlip:").append(callFlip).append('\n')
                    .append("  CallForwarding:").append(callForwarding).append('\n')
                    .append("  processed:").append(processed);
            return outLog.toString();
        }
    }

    /**
     * Parsed response body. records is keyed by phone number concatenated with label, so a later
     * record with the same key replaces an earlier one; paging and navigation stay null when
     * absent from the JSON.
     */
    private static class CallFlipPage {
        HashMap<String, CallFlipRecord> records;
        RestRequestPaging paging;
        RestRequestNavigation navigation;
    }

    /**
     * Final step of a run: deletes this mailbox's rows still at REST_PROCESSED = 0, that is rows
     * not seen on any page merged since markForProcessing. A deletion failure is only logged, and
     * checkConsistency runs either way.
     */
    private void deleteUnProcessedItemsAndCheckConsistency(final Context context) throws IOException {
        //remove all non processed items
        try {
            int number = context.getContentResolver().delete(UriHelper.getUri("forwarding_number", getMailboxId()),
                    "REST_PROCESSED = 0", null);
            if (number > 0) {
                deleted += number;
                wasDataUpdated = true;
                MktLog.i("[RC]RestCallFlip", logTag + ".deleteUnProcessedItems: number of deleted items is " + number);
            }
        } catch (Throwable e) {
            MktLog.w("[RC]RestCallFlip", logTag + ".deleteUnProcessedItems: error: " + e.getMessage(), e);
        }

        checkConsistency(context);
    }

    /**
     * Resets REST_PROCESSED to 0 on all of the mailbox's rows. Unlike the deletion step, a failure
     * here is rethrown as IOException, which aborts the merge before any row is matched.
     */
    private void markForProcessing(final Context context) throws IOException {
        try {
            ContentValues cv = new ContentValues();
            cv.put("REST_PROCESSED", 0);

            int number = context.getContentResolver().update(UriHelper.getUri("forwarding_number", getMailboxId()),
                    cv, null, null);

            MktLog.d("[RC]RestCallFlip", logTag + ".markForProcessing: current records number in the data-base is " + number);

        } catch (Throwable e) {
            final String m = logTag + ".markForProcessing: error: " + e.getMessage();
            MktLog.w("[RC]RestCallFlip", m, e);
            throw new IOException(m);
        }
    }

    /**
     * Merges one page into the table. processPageContent sorts the page's records into unchanged,
     * changed and new; unchanged ones are rewritten only so REST_PROCESSED becomes 1, changed ones
     * are rewritten and counted as updated, and new ones are bulk-inserted with REST_PROCESSED =
     * 1. Updates run row by row and stop at the first IOException.
     */
    private void processPage(final Context context, CallFlipPage content) throws IOException {
        // Callers skip empty pages before calling, so an empty page reaching here is treated as an
        // error.
        if ((context == null) || (content == null) || (content.records == null) || content.records.isEmpty()) {
            final String m = logTag + ".processPage: invalid parameters.";
            MktLog.e("[RC]RestCallFlip", m);
            throw new IOException(m);
        }

        ArrayList<CallFlipRecord> notChangedRecords = new ArrayList<CallFlipRecord>();
        ArrayList<CallFlipRecord> needToUpdateRecords = new ArrayList<CallFlipRecord>();
        ArrayList<CallFlipRecord> needToAddRecords = new ArrayList<CallFlipRecord>();

        processPageContent(context, content.records, notChangedRecords, needToUpdateRecords, needToAddRecords);

        if (!notChangedRecords.isEmpty()) {
            for (CallFlipRecord r : notChangedRecords) {
                MktLog.v("[RC]RestCallFlip", logTag + ".processPage: mark as processed (not changed) " + TextFormatUtils.maskSensitiveInfoLeaveLast4(r.phoneNumber));
                updateRecordInDataBase(context, r, false);
            }
        }

        if (!needToUpdateRecords.isEmpty()) {
            for (CallFlipRecord r : needToUpdateRecords) {
                MktLog.v("[RC]RestCallFlip", logTag + ".processPage: update content " + TextFormatUtils.maskSensitiveInfoLeaveLast4(r.phoneNumber));
                updateRecordInDataBase(context, r, true);
            }
        }

        if (!needToAddRecords.isEmpty()) {
            ArrayList<ContentValues> listToAdd = new ArrayList<ContentValues>();

            for (CallFlipRecord r : needToAddRecords) {
                ContentValues cv = new ContentValues();
                cv.put("mailboxId", getMailboxId());
                cv.put("REST_LABEL", r.label);
                cv.put("REST_NUMBER", r.phoneNumber);
                cv.put("REST_FLIP_NUMBER", r.flipNumber);
                cv.put("REST_FEATURES_CALL_FLIP", r.callFlip ? 1 : 0);
                cv.put("REST_FEATURES_CALL_FORWARDING", r.callForwarding ? 1 : 0);
                cv.put("REST_PROCESSED", 1);
                listToAdd.add(cv);
            }

            if ((listToAdd != null) && (!listToAdd.isEmpty())) {
                try {
                    // The insert URI carries no mailbox id; each row holds mailboxId in its values
                    // instead.
                    int number = context.getContentResolver().bulkInsert(UriHelper.getUri("forwarding_number"),
                            listToAdd.toArray(new ContentValues[0]));
                    // A short insert count is only logged; added grows by the count the insert
                    // actually returned.
                    if (number != listToAdd.size()) {
                        MktLog.e("[RC]RestCallFlip", logTag + ".processPage: adding incorrect, shall be added  " + listToAdd.size() + ", but added " + number);
                    }
                    if (number > 0) {
                        MktLog.v("[RC]RestCallFlip", logTag + ".processPage: added number : " + number);
                        added += number;
                        wasDataUpdated = true;
                    }
                } catch (Throwable e) {
                    final String m = logTag + ".processPage: (add) error: " + e.getMessage();
                    MktLog.e("[RC]RestCallFlip", m, e);
                    throw new IOException(m);
                }
            }
        }
    }

    /**
     * Reads all of the mailbox's rows, logs any still unprocessed, and deletes later copies of
     * rows equal under CallFlipRecord.equals, keeping the first one read. Duplicates are found
     * with a linear contains over the rows kept so far. A null cursor or an empty table leaves the
     * table unchanged.
     */
    private void checkConsistency(final Context context) throws IOException {
        int counter = 0;
        Cursor cursor = null;
        boolean finish;

        ContentResolver resolver = context.getContentResolver();
        String[] projection = {"_id", "mailboxId", "REST_LABEL", "REST_NUMBER", "REST_FLIP_NUMBER",
                "REST_FEATURES_CALL_FLIP", "REST_FEATURES_CALL_FORWARDING", "REST_PROCESSED"};
        cursor = resolver.query(UriHelper.getUri("forwarding_number", getMailboxId()),
                projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                finish = false;
                ArrayList<Long> recordsToDelete = new ArrayList<Long>();

                ArrayList<CallFlipRecord> records = new ArrayList<CallFlipRecord>();
                do {
                    CallFlipRecord r = new CallFlipRecord();
                    final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    r.label = cursor.getString(cursor.getColumnIndex("REST_LABEL"));
                    r.phoneNumber = cursor.getString(cursor.getColumnIndex("REST_NUMBER"));
                    r.flipNumber = cursor.getInt(cursor.getColumnIndex("REST_FLIP_NUMBER"));
                    r.callFlip = (cursor.getInt(cursor.getColumnIndex("REST_FEATURES_CALL_FLIP")) != 0);
                    r.callForwarding = (cursor.getInt(cursor.getColumnIndex("REST_FEATURES_CALL_FORWARDING")) != 0);
                    r.processed = (cursor.getInt(cursor.getColumnIndex("REST_PROCESSED")) != 0);

                    counter++;

                    if (!r.processed) {
                        MktLog.e("[RC]RestCallFlip", logTag + ".checkConsistency: not in processed state : " + TextFormatUtils.maskSensitiveInfoLeaveLast4(r.phoneNumber));
                    }
                    if (records.contains(r)) {
                        MktLog.e("[RC]RestCallFlip", logTag + ".checkConsistency: duplicate detected : " + TextFormatUtils.maskSensitiveInfoLeaveLast4(r.phoneNumber));
                        recordsToDelete.add(id);
                    } else {
                        records.add(r);
                    }

                    if (!cursor.moveToNext()) {
                        finish = true;
                    }
                } while (!finish);
                cursor.close();
                if ((recordsToDelete != null) && (!recordsToDelete.isEmpty())) {
                    for (Long id : recordsToDelete) {
                        try {
                            // Each duplicate is deleted by its _id, so only the extra copy goes; a
                            // failed deletion is logged and the remaining ones are still tried.
                            context.getContentResolver().delete(UriHelper.getUri("forwarding_number", getMailboxId()), "_id=" + id.longValue(), null);
                        } catch (Throwable e) {
                            MktLog.w("[RC]RestCallFlip", logTag + ".checkConsistency: deletion error: " + e.getMessage(), e);
                        }
                    }
                } else {
                    MktLog.v("[RC]RestCallFlip", logTag + ".checkConsistency: done, number of records is " + counter);
                }
            } else {
                cursor.close();
            }
        }
    }

    /**
     * Walks the mailbox's stored rows and pairs each with the unpaired incoming record that has
     * the same phone number and label. A paired record is marked processed and goes to notChanged
     * when equal to the row, otherwise to needToUpdate. The walk stops early once every incoming
     * record is paired; leftovers go to needToAdd. Example: incoming A and B, rows A (identical)
     * and C: A is unchanged, B is added, and C stays at 0 and is deleted at the end of the run.
     */
    private void processPageContent(final Context context,
                                    final HashMap<String, CallFlipRecord> records,
                                    List<CallFlipRecord> notChangedRecords,
                                    List<CallFlipRecord> needToUpdateRecords,
                                    List<CallFlipRecord> needToAddRecords) throws IOException {

        CallFlipRecord dbRecord;
        boolean finish;
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {"_id", "mailboxId", "REST_LABEL", "REST_NUMBER", "REST_FLIP_NUMBER",
                "REST_FEATURES_CALL_FLIP", "REST_FEATURES_CALL_FORWARDING", "REST_PROCESSED"};
        Cursor cursor = resolver.query(UriHelper.getUri("forwarding_number", getMailboxId()),
                projection, null, null, null);
        // Without a cursor, as with an empty table below, every incoming record is new.
        if (cursor == null) {
            markAllForAdding(records, needToAddRecords);
        } else {
            if (cursor.moveToFirst()) {
                finish = false;
                do {
                    dbRecord = new CallFlipRecord();
                    dbRecord.phoneNumber = cursor.getString(cursor.getColumnIndex("REST_NUMBER"));
                    dbRecord.label = cursor.getString(cursor.getColumnIndex("REST_LABEL"));
                    dbRecord.flipNumber = cursor.getInt(cursor.getColumnIndex("REST_FLIP_NUMBER"));
                    dbRecord.callFlip = (cursor.getInt(cursor.getColumnIndex("REST_FEATURES_CALL_FLIP")) != 0);
                    dbRecord.callForwarding = (cursor.getInt(cursor.getColumnIndex("REST_FEATURES_CALL_FORWARDING")) != 0);
                    dbRecord.processed = (cursor.getInt(cursor.getColumnIndex("REST_PROCESSED")) != 0);

                    for (CallFlipRecord renewRecord : records.values()) {
                        // Records are matched on phone number plus label, the same pair the map
                        // key and the update WHERE clause use; other fields only decide whether
                        // the record is unchanged or must be updated. A null label or phone number
                        // matches only another null.
                        if (!renewRecord.processed && TextUtils.equals(renewRecord.phoneNumber, dbRecord.phoneNumber) && TextUtils.equals(renewRecord.label, dbRecord.label)) {//match
                            // A stored row already at 1 was matched or added earlier in this run,
                            // which points to the same pair appearing twice in the response; it is
                            // logged and still matched.
                            if (dbRecord.processed) {   //processed already
                                MktLog.w("[RC]RestCallFlip", logTag + ".processPageContent : a record in db already marked as processed (duplication in response), num: " + TextFormatUtils.maskSensitiveInfoLeaveLast4(dbRecord.phoneNumber));
                            }
                            renewRecord.processed = true;
                            if (renewRecord.equals(dbRecord)) {
                                notChangedRecords.add(renewRecord);
                            } else {
                                needToUpdateRecords.add(renewRecord);
                            }
                        }
                    }

                    //check whether all received records are matched
                    finish = true;
                    for (CallFlipRecord renewRecord : records.values()) {
                        if (!renewRecord.processed) {
                            finish = false;
                            break;
                        }
                    }
                } while (cursor.moveToNext() && !finish);//end of processing
                cursor.close();

                //add not processed records
                if (!finish) {
                    // Records never paired with a stored row are queued for insertion and flagged
                    // like the paired ones.
                    for (CallFlipRecord renewRecord : records.values()) {
                        if (!renewRecord.processed) {
                            renewRecord.processed = true;
                            needToAddRecords.add(renewRecord);
                        }
                    }
                }
            } else {
                markAllForAdding(records, needToAddRecords);
                cursor.close();
            }
        }
    }


    /**
     * Queues every incoming record for insertion; an empty map is treated as an error, which
     * processPage's own check already excludes.
     */
    private void markAllForAdding(final HashMap<String, CallFlipRecord> records,
                                  List<CallFlipRecord> needToAddRecords) throws IOException {
        if ((records == null) || (records.isEmpty())) {
            final String m = logTag + ".markAllForAdding - nothing to be added";
            MktLog.e("[RC]RestCallFlip", m);
            throw new IOException(m);
        }
        for (CallFlipRecord r : records.values()) {
            needToAddRecords.add(r);
        }
    }

    /**
     * Rewrites the rows matched by phone number and label with the record's values and
     * REST_PROCESSED = 1. Several matching rows are only logged: after this update they hold
     * identical values, so checkConsistency later deletes all but one. Zero matching rows raises
     * IOException, which aborts the page. Only changed records (markAsUpdated) add to updated.
     */
    private void updateRecordInDataBase(final Context context, final CallFlipRecord r, final boolean markAsUpdated) throws IOException {
        int counter = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("REST_LABEL", r.label);
            cv.put("REST_NUMBER", r.phoneNumber);
            cv.put("REST_FLIP_NUMBER", r.flipNumber);
            cv.put("REST_FEATURES_CALL_FLIP", r.callFlip);
            cv.put("REST_FEATURES_CALL_FORWARDING", r.callForwarding);
            cv.put("REST_PROCESSED", 1);
            counter = context.getContentResolver().update(UriHelper.getUri("forwarding_number", getMailboxId()), cv,
                    "REST_NUMBER = ? AND REST_LABEL = ? ", new String[]{r.phoneNumber, r.label});
            if (counter != 1) {
                MktLog.w("[RC]RestCallFlip", logTag + ".updateRecordInDataBase: update for " + TextFormatUtils.maskSensitiveInfoLeaveLast4(r.phoneNumber) + " returned " + counter);
            }
            if (markAsUpdated) {
                updated += counter;
                wasDataUpdated = true;
            }
        } catch (Throwable e) {
            final String m = logTag + ".updateRecordInDataBase: error: " + e.getMessage();
            MktLog.e("[RC]RestCallFlip", m, e);
            throw new IOException(m);
        }
        if (counter == 0) {
            MktLog.e("[RC]RestCallFlip", logTag + ".updateRecordInDataBase: update returned 0 for " + TextFormatUtils.maskSensitiveInfoLeaveLast4(r.phoneNumber));
            final String m = logTag + ".updateRecordInDataBase: update returned 0 for " + TextFormatUtils.maskSensitiveInfoLeaveLast4(r.phoneNumber);

            MktLog.e("[RC]RestCallFlip", m);
            throw new IOException(m);
        }
    }

    /**
     * Reads a top-level JSON object with Gson's streaming JsonReader, keeping records, paging and
     * navigation; uri and any other key are skipped, the others also logged. Missing keys leave
     * their fields null, which callers treat as an empty page or as no paging.
     */
    private static CallFlipPage parseResponse(String logTag, Reader response) throws IOException {
        CallFlipPage callFlipPage = new CallFlipPage();
        final JsonReader js = new JsonReader(response);
        js.beginObject();
        String token;
        while (js.hasNext()) {
            token = js.nextName();
            if (token.equals("records")) {
                callFlipPage.records = readRecordsArray(logTag, js);
            } else if (token.equals("paging")) {
                callFlipPage.paging = RestRequestPaging.onPagingElementResponse(js);
            } else if (token.equals("navigation")) {
                callFlipPage.navigation = RestRequestNavigation.onNavigationElementResponse(js);
            } else if (token.equals("uri")) {
                js.skipValue();
            } else {
                js.skipValue();
                MktLog.w("[RC]RestCallFlip", logTag + " unknown/unprocessed item " + token);
            }
        }
        js.endObject();
        return callFlipPage;
    }

    /**
     * Reads the records array into a map keyed by phone number plus label. Each record object
     * fills phoneNumber, label, flipNumber and the two feature flags from its features string
     * array; other keys are skipped. A record is kept only when its trimmed phone number is
     * non-empty and the phone parser reports it valid; a valid but not fully valid number is kept
     * and logged.
     */
    private static HashMap<String, CallFlipRecord> readRecordsArray(final String logTag, final JsonReader js) throws IOException {
        HashMap<String, CallFlipRecord> records = new HashMap<String, CallFlipRecord>();
        js.beginArray();
        String token;
        while (js.hasNext()) {
            js.beginObject();
            CallFlipRecord currentCallFlipRecord = new CallFlipRecord();
            while (js.hasNext()) {
                token = js.nextName();
                if (token.equals("phoneNumber")) {
                    currentCallFlipRecord.phoneNumber = js.nextString();
                    if (TextUtils.isEmpty(currentCallFlipRecord.phoneNumber)) {
                        MktLog.w("[RC]RestCallFlip", logTag + ".response: records : phoneNumber specified, but empty");
                    }
                } else if (token.equals("label")) {
                    currentCallFlipRecord.label = js.nextString();
                    if (TextUtils.isEmpty(currentCallFlipRecord.label)) {
                        MktLog.w("[RC]RestCallFlip", logTag + ".response: records : label specified, but empty");
                    }
                } else if (token.equals("flipNumber")) {
                    currentCallFlipRecord.flipNumber = js.nextInt();
                } else if (token.equals("features")) {
                    js.beginArray();
                    String temp;
                    while (js.hasNext()) {
                        try {
                            temp = js.nextString();
                            if (TextUtils.isEmpty(temp)) {
                                MktLog.w("[RC]RestCallFlip", logTag + ".response: records : invalid value of a feature");
                            } else if ("CallFlip".equals(temp)) {
                                currentCallFlipRecord.callFlip = true;
                            } else if ("CallForwarding".equals(temp)) {
                                currentCallFlipRecord.callForwarding = true;
                            } else {
                                MktLog.w("[RC]RestCallFlip", logTag + ".response: records : unknown feature :" + temp);
                            }
                        } catch (Throwable e1) {
                            MktLog.w("[RC]RestCallFlip", logTag + ".response: records : invalid format of a feature: " + e1.toString());
                        }
                    }
                    js.endArray();
                } else {
                    js.skipValue();
                    MktLog.w("[RC]RestCallFlip", logTag + " unknown record item " + token);
                }
            }
            js.endObject();

            if (TextUtils.isEmpty(currentCallFlipRecord.phoneNumber)) {
                MktLog.e("[RC]RestCallFlip", logTag + " phoneNumber is null/empty");
            } else {
                // Trimmed before parsing and stored trimmed, so the map key and later table
                // matches use the trimmed form.
                currentCallFlipRecord.phoneNumber = currentCallFlipRecord.phoneNumber.trim();
                PhoneNumber pn = PhoneUtils.getParser().parse(currentCallFlipRecord.phoneNumber);
                if (pn == null) {
                    MktLog.e("[RC]RestCallFlip", logTag + " phoneNumber is null.");
                } else if (!pn.isValid) {
                    MktLog.e("[RC]RestCallFlip", logTag + " phoneNumber is not valid : " + TextFormatUtils.maskSensitiveInfoLeaveLast4(currentCallFlipRecord.phoneNumber));
                } else {
                    if (!pn.isFullValid) {
                        MktLog.i("[RC]RestCallFlip", logTag + ".onCompletion: phoneNumber is not fullValid: " + TextFormatUtils.maskSensitiveInfoLeaveLast4(currentCallFlipRecord.phoneNumber));
                    }
                    // Plain concatenation: phone "5550100" with label "Home" gives key
                    // "5550100Home"; a null label appends the text "null".
                    records.put(currentCallFlipRecord.phoneNumber + currentCallFlipRecord.label, currentCallFlipRecord);
                }
            }
        }
        js.endArray();

        return records;
    }

    /**
     * Lock DB object for exclusive usage. Specified id is used as a unique identifier.
     * If current locker didn't release during specified TIMEOUT, new locker will force lock.
     *
     * @return true if the lock is held by this request
     */
    private boolean LOCK_DB() {
        // Three cases under sSync: a free lock (sSyncId 0) is taken at once; the owner calling
        // again gets true without being counted again; any other caller first evicts an owner that
        // has held the lock longer than TIMEOUT (900000 ms), then waits in 60000 ms slices,
        // rechecking sSyncId after each wake, and gives up with false once 900000 ms have passed
        // since entry. wait() releases sSync, which lets UNLOCK_DB run and notify.
        long startWaitingTime = SystemClock.elapsedRealtime();
        long id = getId();
        boolean result = true;
        synchronized (sSync) {
            if (sSyncId == 0) {
                sDBLockNumber.getAndIncrement();
                MktLog.v("[RC]RestCallFlip", "LOCK_DB acquired by id:" + id + "; locks:" + sDBLockNumber.get());
                sSyncId = id;
                sSyncLockTime = SystemClock.elapsedRealtime();


            } else if (sSyncId == id) {
                //nothing - already locked
            } else {
                //delayed locker and wait
                if ((SystemClock.elapsedRealtime() - sSyncLockTime) > TIMEOUT) {
                    MktLog.e("[RC]RestCallFlip", "LOCK_DB current locker:" + sSyncId + " is executing for long time - forcing out; locks:" + sDBLockNumber.get());
                    sSyncId = 0;
                    sLockForcingOutFails.getAndIncrement();

                    // Discounts the evicted owner; the clamp keeps the counter at 0 if it was
                    // already drained.
                    if (sDBLockNumber.decrementAndGet() < 0) {
                        sDBLockNumber.set(0);
                    }
                }
                // Counts this caller as a waiter; the count stays after acquiring and UNLOCK_DB
                // takes it back on release.
                sDBLockNumber.getAndIncrement();
                if (sSyncId != 0) {
                    MktLog.v("[RC]RestCallFlip", "LOCK_DB waiting for id:" + id + "; current:" + sSyncId + "; locks:" + sDBLockNumber.get());
                }
                do {
                    if (sSyncId == 0) {
                        sSyncId = id;
                        sSyncLockTime = SystemClock.elapsedRealtime();
                        MktLog.v("[RC]RestCallFlip", "LOCK_DB acquired after waiting for id:" + id + "; locks:" + sDBLockNumber.get());
                        break;
                    }
                    try {
                        // Interrupts are swallowed, so the loop exits only by acquiring the lock
                        // or by the overall timeout.
                        sSync.wait(60000);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                    if ((SystemClock.elapsedRealtime() - startWaitingTime) > TIMEOUT) {
                        sDBLockNumber.decrementAndGet();
                        sDBLockTimeoutFails.getAndIncrement();
                        MktLog.e("[RC]RestCallFlip", "LOCK_DB waiting timeout expired for id:" + id + "; current:" + sSyncId + "; locks:" + sDBLockNumber.get() + "; reset to 0");
                        result = false;
                        break;
                    }
                } while (true);
            }
        }
        return result;
    }

    /**
     * Releases only when this request's id owns the lock; otherwise it logs and counts the failure
     * and leaves the owner in place. notify wakes one waiter, which then sees sSyncId 0 and takes
     * the lock; other waiters recheck at their next 60000 ms timeout or on a later notify.
     */
    private void UNLOCK_DB() {
        long id = getId();
        synchronized (sSync) {
            if (sSyncId != id) {
                MktLog.w("[RC]RestCallFlip", "UNLOCK_DB for id:" + id + "; but owner is " + sSyncId);
                sDBUnlockFails.getAndIncrement();
            } else {
                sSyncId = 0;
                sDBLockNumber.getAndDecrement();
                MktLog.v("[RC]RestCallFlip", "UNLOCK_DB released by id:" + id + "; locks:" + sDBLockNumber.get());
                sSync.notify();
            }
        }
    }

    /**
     * Takes sOpLock, blocking while another callback holds it, and succeeds only if this request
     * also owns the DB lock; the op counter is incremented on entry and taken back on failure.
     */
    private boolean LOCK_OP(){
        long id = getId();
        boolean result = true;
        sDBOpLockNumber.getAndIncrement();

        // sOpLock is taken before the owner check and released again when the check fails, so
        // only a successful LOCK_OP is paired with UNLOCK_OP, in a finally block.
        sOpLock.lock();
        synchronized (sSync) {
            if (sSyncId != id) {
                result = false;
            }
        }
        if(!result) {
            sDBOpLockFails.getAndIncrement();
            sDBOpLockNumber.getAndDecrement();
            sOpLock.unlock();
        }
        return result;
    }

    /**
     * Always tries to release sOpLock and decrements the op counter; the return value only reports
     * whether this id still owned the DB lock, so an eviction during processing shows up as false
     * and callers turn it into PROCESSING_ERROR. unlock throws IllegalMonitorStateException when
     * the calling thread holds no sOpLock; it is logged instead of propagated.
     */
    private boolean UNLOCK_OP(){
        long id = getId();
        boolean result = true;
        synchronized (sSync) {
            if (sSyncId != id) {
                result = false;
            }
        }
        if(!result) {
            sDBOpUnlockFails.getAndIncrement();
        }
        sDBOpLockNumber.getAndDecrement();
        try {
            sOpLock.unlock();
        } catch (final IllegalMonitorStateException e) {
            MktLog.e("[RC]RestCallFlip", "UNLOCK_OP : unexpected exception : " + e.toString());
        }
        return result;
    }

    /**
     * Request for one follow-up page, addressed by the absolute nextPage URI from the previous
     * response: getPath returns null and getURI supplies that URI. Its parsed body is kept in
     * mCallFlipPage and its completion is forwarded to the owning RestCallFlip, so lock checks in
     * onPageCompletion use the owner's id, not this request's.
     */
    private static class RestCallFilpPageRequest extends RestRequest {
        String mUri;
        CallFlipPage mCallFlipPage;
        RestCallFlip mOwner;
        int mPage;

        public RestCallFilpPageRequest(long account, String uri, int page, final RestCallFlip owner) {
            super(HttpMethod.GET, "forwarding-number-page(" + account + ")", LogHttp.HEADER_ONLY, LogHttp.ALL);
            // Page number appended to the log tag to tell page requests apart in the logs.
            mLogTag += "{page:" + page + "}";
            mUri = uri;
            mOwner = owner;
            mPage = page;
        }

        /**
         * All processing, locking and counting happen in the owner; this only hands over the
         * finished page request.
         */
        @Override
        public void onCompletion() {
            mOwner.onPageCompletion(this);
        }

        /**
         * Same parsing as the first page; a content type without application/json is only logged.
         */
        @Override
        public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding, long length,
                               Header[] headers) throws IOException {
            MktLog.d("[RC]RestCallFilpPageRequest", mLogTag + ".onResponse");
            // content type.
            if (contentType == null || !contentType.contains("application/json")) {
                MktLog.w("[RC]RestCallFilpPageRequest", mLogTag + ".onResponse : Invalid content type");
            }

            mCallFlipPage = parseResponse(mLogTag, response);
        }

        @Override
        public String getPath() {
            return null;
        }

        @Override
        public String getURI() {
            return mUri;
        }
    }
}
