/*
 * Fetches one mailbox's blocked-number list over REST and mirrors it into that mailbox's
 * blocked_numbers provider table. onResponse parses the first page into records keyed by trimmed
 * phone number. onCompletion then takes a process-wide ownership lock (LOCK_DB) and an operation
 * lock (LOCK_OP), flags every stored row as unprocessed, and matches the page against the table to
 * update or bulk-insert rows. When validation allows paging, follow-up page requests chain through
 * onPageCompletion while the ownership lock stays held. After the last page, rows still
 * unprocessed are deleted and duplicates are removed, the lock is released and a completion
 * broadcast is sent at most once per request.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;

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
 * The class encapsulates Blocked Numbers list REST API request.
 * Supports paging for pagination responses and automatic page requests.
 */
public class RestBlockedNumbers extends RestRequest {
    private static final String TAG = "[RC]RestBlockedNumbers";

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Helper class for keeping data about each record
    //////////////////////////////////////////////////////////////////////////////////////////////
    public static class BlockedNumberRecord {
        /**
         * For records read from the table this mirrors the REST_processed column. For records from
         * the response it starts false and is set once the record is paired with a table row or
         * queued for insertion, so each response record is paired at most once. It is not part of
         * equals.
         */
        boolean processed; // used in updateRecords function, indicate status
        /**
         * Any of these fields may be null, whether they come from JSON or from a cursor, which is
         * why equals compares them with TextUtils.equals.
         */
        public String id;
        public String phoneNumber;
        public String name;

        @Override
        public boolean equals(Object record) {
            // Only the three data fields are compared and processed is ignored. A response record
            // already flagged processed can therefore still equal its table row, and
            // processPageContent uses that to tell unchanged records from ones that need an
            // update.
            boolean result = (record != null && record instanceof BlockedNumberRecord);

            if (result && record != this) {
                BlockedNumberRecord casted = (BlockedNumberRecord) record;

                result = TextUtils.equals(phoneNumber, casted.phoneNumber)
                        && TextUtils.equals(id, casted.id)
                        && TextUtils.equals(name, casted.name);
            }

            return result;
        }

        @Override
        public int hashCode() {
            // Every instance returns this same value, so hashCode stays consistent with equals
            // whatever the field values are.
            return 12487;
        }

        @Override
        public String toString() {
            // Null or blank fields print as NULL or EMPTY through getLogString, and the processed
            // flag is appended last.
            StringBuffer strBuf = new StringBuffer("BlockedNumber: ");
            strBuf.append("  phoneNumber:").append(getLogString(phoneNumber)).append('\n');
            strBuf.append("  name:").append(getLogString(name)).append('\n');
            strBuf.append("  id:").append(getLogString(id)).append('\n');
            strBuf.append("  processed:").append(processed);
            return strBuf.toString();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Helper static class for serializing BlockedNumbers json response
    //////////////////////////////////////////////////////////////////////////////////////////////
    private static class BlockedNumbersPage {
        /**
         * Keyed by the trimmed phone number. A number that appears twice in one response keeps
         * only the last record read, and the map stays null when the JSON has no records member.
         */
        HashMap<String, BlockedNumberRecord> records;
        /**
         * Null when the response has no paging member; validation then treats the page as a
         * complete list.
         */
        RestRequestPaging paging;
        /**
         * Supplies nextPage, the address of the follow-up page request; null when the JSON lacks
         * it.
         */
        RestRequestNavigation navigation;
    }

    ////////////////////////////////////////////////////////////////////////////
    // REST Request handling - members and fields
    ////////////////////////////////////////////////////////////////////////////
    private int deleted = 0; // counter of items, used for statistics
    /**
     * This instance receives the callbacks for every page, so the counter adds up the rows changed
     * by updateRecordInDataBase for records whose content differed, across all pages.
     */
    private int updated = 0; // counter of items, used for statistics
    /**
     * Adds up the row counts returned by bulkInsert, across all pages.
     */
    private int added = 0;   // counter of items, used for statistics
    /**
     * Also set when rows are updated with changed content, not only on insert or delete. It is
     * passed in the completion broadcast.
     */
    private boolean wasDataUpdated; // one or several items added or deleted
    /**
     * Set by validation in onCompletion and cleared on every finishing path. While false,
     * onPageCompletion rejects any page callback.
     */
    private boolean pagingMode = false; // true - pagination mode
    /**
     * Set to 2 when the first follow-up request is sent and incremented before each further one. A
     * page callback whose number differs ends the chain.
     */
    private int currentPage = 1; // for pagination mode
    /**
     * Copied from the first page's paging data. Processing the page whose number reaches this
     * value finishes the sync.
     */
    private int totalPages = 1; // for pagination mode
    /**
     * Filled by onResponse; it stays null if no body was parsed, and onCompletion then treats the
     * list as empty.
     */
    private BlockedNumbersPage blockedNumbersPage;    // for paging mode - current page
    /**
     * updateBlockedNumbersList passes the mailbox id here. It names the request, is passed to page
     * requests, keys the poll-time setting and goes into the notification.
     */
    private long account; // account identifier
    /**
     * Taken from the monotonic clock at construction, so the logged totalTime includes the network
     * waits between pages.
     */
    private long requestStartTime;
    /**
     * Adds only the slices spent inside onCompletion and onPageCompletion; time waiting for page
     * responses is excluded.
     */
    private long processingTime; // used for statistics, total processing time after response
    /**
     * Guards sendNotification so the broadcast and poll-time update happen once per request.
     */
    private boolean notificationSent = false;
    /**
     * Copied from the base class's log tag when the instance is created.
     */
    private String logTag = mLogTag;

    public RestBlockedNumbers(long account) {
        // The request name embeds the account so log lines and lock messages can be told apart per
        // mailbox.
        super(HttpMethod.GET, "blocked-number(" + account + ")",
                LogHttp.HEADER_ONLY, LogHttp.ALL);
        this.account = account;
        requestStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Creates and immediately sends a request for blocked number list for mailboxId.
     */
    static public void updateBlockedNumbersList(Context ctx, long mailboxId) {
        try {
            // Without a session nothing is sent and the stored poll time is left unchanged.
            RestSession restSession = RestSession.get(mailboxId);
            if (restSession == null) {
                MktLog.w(TAG, "updateBlockedNumbersList(): no rest session for mailboxId:" + mailboxId);
                return;
            }

            RestBlockedNumbers request = new RestBlockedNumbers(mailboxId);
            // The poll time is stamped before sending so the attempt is recorded. It is reset to 0
            // when sending fails, and sendNotification later overwrites it with the current time
            // on success or 0 on failure.
            RCMProviderHelper.setLastRestBlockedNumbersPollTime(ctx, System.currentTimeMillis(), mailboxId);

            if (!restSession.sendRequest(request)) {
                MktLog.w(TAG, "updateBlockedNumbersList(): request sending failed : " +
                        RestApiErrorCodes.getMsg(request.getResult()));
                RCMProviderHelper.setLastRestBlockedNumbersPollTime(ctx, 0, mailboxId);
            }
        }
        catch(Throwable tex) {
            // Any failure here is only logged; the caller receives no signal.
            MktLog.e(TAG, "updateBlockedNumbersList(): exception : " + tex.toString(), tex);
        }
    }
    
    /**
     * Runs when the first page's exchange ends. With result 0 it holds LOCK_DB for the whole sync.
     * If a follow-up page is sent, it returns with that lock still held and without notifying,
     * leaving the unlock and the broadcast to onPageCompletion. Every other path releases what it
     * took and notifies.
     */
    @Override
    public void onCompletion() {
        MktLog.d(TAG, logTag + ".onCompletion : result = " + RestApiErrorCodes.getMsg(getResult()));

        // Holds a start timestamp for now; it is turned into an elapsed slice before being added
        // to processingTime.
        long nestedProcessingTime = SystemClock.elapsedRealtime();

        Context ctx = IxleVanApp.getContextRC();
        // Without a context no lock has been taken yet, so returning early leaves nothing held,
        // but no notification is sent either.
        if (ctx == null) {
            MktLog.e(TAG, logTag + ".onCompletion: Context is null.");
            return;
        }

        final long mailboxId = getMailboxId();

        // A non-zero result skips all table work and goes straight to the notification, which then
        // stores poll time 0.
        if (getResult() == 0) {
            // ////////////////////////////////////////////////////////////////
            // Read operation shall be synchronized with writing operation into the
            // data-base.

            if (!LOCK_DB()) {
                // LOCK_DB fails only after waiting longer than MAX_LOCK_TIME. The lock was never
                // owned, so UNLOCK_DB is not called on this path.
                MktLog.e(TAG, logTag + ".onCompletion: DB lock failed.");
                setResult(RestApiErrorCodes.PROCESSING_ERROR);
            }
            else {

                // LOCK_OP fails when this request no longer owns the DB lock, for example after
                // another request forced it out. UNLOCK_DB below still runs and then only logs
                // that the owner differs.
                if (!LOCK_OP()) {
                    MktLog.e(TAG, logTag + ".onCompletion: DB operation lock failed.");
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                }
                else {

                    try {
                        // The labeled block lets each branch leave with break, so control always
                        // passes through the finally that releases the operation lock.
                        processing: {
                            // An empty or missing list means the server has no blocked numbers, so
                            // every stored row for this mailbox is deleted.
                            if (blockedNumbersPage == null || blockedNumbersPage.records == null
                                    || blockedNumbersPage.records.isEmpty()) {
                                MktLog.i(TAG, logTag + ".onCompletion: Remove previous records as server returns none.");
                                
                                // delete from table, all current records, even if no data in response
                                int rowsDeleted = ctx.getContentResolver().delete(
                                        UriHelper.getUri("blocked_numbers", mailboxId),
                                        null, null);

                                if (rowsDeleted > 0) {
                                    deleted += rowsDeleted;
                                    wasDataUpdated = true;
                                }

                                // Leaving here skips markForProcessing and consistency checks,
                                // since the table is now empty for this mailbox.
                                break processing;
                            }

                            // check number of elements and pages, we process only files with first page and with not too many elements
                            pagingMode = validation();
                            // validation returns true only for page 1 of a multi-page response
                            // within its limits. For example, page 1 of 1 gives false and that
                            // page is the whole list; page 1 of 3 with 100 per page and a nextPage
                            // link gives true.
                            if (pagingMode) {
                                MktLog.d(TAG, logTag + ".onCompletion: paging mode.");
                                totalPages = blockedNumbersPage.paging.totalPages;
                            }
                            else {
                                MktLog.v(TAG, logTag + ".onCompletion: not paging mode.");
                            }

                            // mark all existing records as 'not processed', will be changed for those which will remain
                            markForProcessing(ctx);

                            // process BlockedNumbers and do data-base operations
                            processPage(ctx, blockedNumbersPage);

                            // Without paging this page is the whole list, so rows that processPage
                            // did not flag as processed no longer exist on the server and are
                            // removed.
                            if (!pagingMode) {
                                // delete all data with 'not processed' state
                                deleteUnProcessedItemsAndCheckConsistency(ctx);
                                MktLog.d(TAG, logTag + ".onCompletion: done.");
                                break processing;
                            }
                            else {
                                // The session is looked up again by mailbox id because the
                                // follow-up request must go out on the same session.
                                RestSession session = RestSession.get(getMailboxId());
                                if (session == null) {
                                    MktLog.v(TAG, logTag + ".onCompletion: session is null");
                                    setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                                    break processing;
                                }

                                // Page 1 is done, so the first follow-up carries number 2;
                                // onPageCompletion compares it to reject callbacks that arrive out
                                // of order.
                                currentPage = 2;

                                // process not first page
                                RestBlockedNumbersPageRequest rest = new RestBlockedNumbersPageRequest(account, blockedNumbersPage.navigation.nextPage,
                                        currentPage, this);

                                // On a failed send the follow-up request's status is copied onto
                                // this request, and the normal finally, unlock and notification
                                // path runs.
                                if (!session.sendRequest(rest)) {
                                    setStatusFrom(rest);
                                    break processing;
                                }

                                MktLog.d(TAG, logTag + ".onCompletion: request for second page sent");

                                // This return still runs the finally below, so the operation lock
                                // is released while the DB lock stays owned for the next callback.
                                nestedProcessingTime = SystemClock.elapsedRealtime() - nestedProcessingTime;
                                processingTime += nestedProcessingTime;

                                // DB stays locked until the page requests are completed
                                return;
                            }
                        }
                    }
                    catch (Throwable dbth) {
                        // IOExceptions from markForProcessing or processPage end up here. Rows
                        // already written stay as they are, and unprocessed rows are not deleted
                        // on this path.
                        MktLog.e(TAG, logTag + ".onCompletion: processing exception : " + dbth.toString());
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    }
                    finally {
                        // This runs on every exit from the try, including the paging return, so
                        // the operation lock is never held across a network wait.
                        if (!UNLOCK_OP()) {
                            MktLog.e(TAG, logTag + ".onCompletion: DB operation unlock failed.");
                            setResult(RestApiErrorCodes.PROCESSING_ERROR);
                        }
                    }

                }

                // Reached after both a successful and a failed LOCK_OP; only the owner's call
                // actually frees the lock.
                UNLOCK_DB();
            }
        }

        // Clearing paging mode makes any late page callback take the rejecting branch in
        // onPageCompletion.
        pagingMode = false;
        nestedProcessingTime = SystemClock.elapsedRealtime() - nestedProcessingTime;
        processingTime += nestedProcessingTime;

        // Reports the final result and counters; notificationSent keeps a second call from sending
        // again.
        sendNotification(ctx);
    }
    
    /**
     * Called through a page request's onCompletion while this request still owns LOCK_DB from
     * onCompletion. Each path either sends the next page and returns with that lock held, or
     * releases it and notifies, except the null-context path, which releases it without notifying.
     */
    private void onPageCompletion(RestBlockedNumbersPageRequest rest) {
        MktLog.d(TAG, logTag + ".onPageCompletion {page=" + rest.mPage + "} with result = " + RestApiErrorCodes.getMsg(rest.getResult()));

        // Start of this callback's processing slice.
        long nestedProcessingTime = SystemClock.elapsedRealtime();
        final Context ctx = IxleVanApp.getContextRC();

        // The DB lock is released even without a context, so the chain does not leave it owned; no
        // notification is possible.
        if (ctx == null) {
            MktLog.e(TAG, logTag + ".onPageCompletion: Context is null.");
            pagingMode = false;
            UNLOCK_DB(); // Unlock DB!!!, was locked in onCompletion
            return;
        }

        // A callback outside paging mode means the sync already finished or was never paged. The
        // lock is released and the notification guard keeps it from being sent twice.
        if (!pagingMode) {
            MktLog.e(TAG, logTag + ".onPageCompletion: however it is not in paging mode.");
            nestedProcessingTime = SystemClock.elapsedRealtime() - nestedProcessingTime;
            processingTime += nestedProcessingTime;
            UNLOCK_DB(); // Unlock DB!!!, was locked in onCompletion
            sendNotification(ctx);
            return;
        }

        // For example, currentPage 3 while a page-2 callback arrives: the chain stops here and the
        // current result is reported.
        if (currentPage != rest.mPage) {
            MktLog.e(TAG, logTag + ".onPageCompletion: unexpected page " + rest.mPage);
            nestedProcessingTime = SystemClock.elapsedRealtime() - nestedProcessingTime;
            processingTime += nestedProcessingTime;
            UNLOCK_DB(); // Unlock DB!!!, was locked in onCompletion
            sendNotification(ctx);
            return;
        }

        // A failed page does no table work; setStatusFrom in the else branch copies its status
        // onto this request so the broadcast reports it.
        if (rest.getResult() == 0) {
            // block to protect DB operation
            if (!LOCK_OP()) {
                // Ownership of LOCK_DB was lost while waiting for this page, so no table work is
                // done.
                MktLog.e(TAG, logTag + ".onPageCompletion: DB operation lock failed.");
                setResult(RestApiErrorCodes.PROCESSING_ERROR);
            }
            else {

                try {
                    processing: {
                        // An empty page falls out of the block and ends the chain through the
                        // common cleanup below, without deleting unprocessed rows.
                        if (rest.mBlockedNumbersPage == null || rest.mBlockedNumbersPage.records == null
                                || rest.mBlockedNumbersPage.records.isEmpty()) {
                            
                            MktLog.w(TAG, logTag + ".onPageCompletion: empty records.");
                        }
                        else {
                            // Rows matched on earlier pages keep REST_processed = 1, so processing
                            // this page only adds flags and never clears them.
                            processPage(ctx, rest.mBlockedNumbersPage);
                            
                            // With totalPages 3, the callback for page 2 continues and the one for
                            // page 3 finishes. Deletion of unprocessed rows happens only here,
                            // after every page has flagged its rows.
                            if (currentPage >= totalPages) {
                                deleteUnProcessedItemsAndCheckConsistency(ctx);
                                MktLog.d(TAG, logTag + ".onPageCompletion: done.");
                                break processing;
                            }

                            // The next address comes from the page just received, not from the
                            // first page.
                            if (rest.mBlockedNumbersPage.navigation == null
                                    || TextUtils.isEmpty(rest.mBlockedNumbersPage.navigation.nextPage)) {
                                MktLog.e(TAG, logTag + ".onPageCompletion: navigation is null or nextPage is null/empty.");
                                setResult(RestApiErrorCodes.PROCESSING_ERROR);
                                break processing;
                            }

                            // Looked up by mailbox id so the next request goes out on the same
                            // session.
                            RestSession session = RestSession.get(getMailboxId());
                            if (session == null) {
                                MktLog.v(TAG, logTag + ".onPageCompletion: session is null");
                                setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                                break processing;
                            }

                            // Incremented before the request is built so the new request carries
                            // the number the next callback must match.
                            currentPage++;

                            RestBlockedNumbersPageRequest r = new RestBlockedNumbersPageRequest(account,
                                    rest.mBlockedNumbersPage.navigation.nextPage, currentPage, this);

                            // On a failed send its status is copied onto this request and the
                            // chain ends through the common cleanup.
                            if (!session.sendRequest(r)) {
                                setStatusFrom(r);
                                break processing;
                            }

                            MktLog.d(TAG, logTag + ".onPageCompletion: request sent for page " + currentPage);

                            // The slice ends before returning, because the wait for the next page
                            // must not count toward processingTime.
                            nestedProcessingTime = SystemClock.elapsedRealtime() - nestedProcessingTime;
                            processingTime += nestedProcessingTime;

                            // DB stays locked until the next page request is completed
                            return;
                        }
                    }
                }
                catch (Throwable dbth) {
                    MktLog.e(TAG, logTag + ".onPageCompletion: processing exception : " + dbth.toString());
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                }
                finally {
                    // Also runs on the return above, so only the DB lock stays held while the next
                    // page is in flight.
                    if (!UNLOCK_OP()) {
                        MktLog.e(TAG, logTag + ".onPageCompletion: DB operation unlock failed.");
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    }
                }

            }

        }
        else {
            // The failing page's status becomes this request's result, which sendNotification
            // reports and which makes it store poll time 0.
            setStatusFrom(rest);
        }

        // Common end of the chain: leave paging mode, close the time slice, release the DB lock
        // taken in onCompletion and notify.
        pagingMode = false;
        nestedProcessingTime = SystemClock.elapsedRealtime() - nestedProcessingTime;
        processingTime += nestedProcessingTime;
        UNLOCK_DB(); // Unlock DB!!!, was locked in onCompletion

        sendNotification(ctx);
    }

    /**
     * Checks run in order and the first that fails logs and returns false, so the page is
     * processed as a complete list. For example, page 1 of 50 pages with 300 per page fails the
     * product check (15000 > 10000) even though the page count is within limits.
     */
    private boolean validation() {
        boolean rc = false;

        if (blockedNumbersPage == null) {
            MktLog.e(TAG, logTag + ".validation: page info is null");
        }
        else if (blockedNumbersPage.paging == null) {
            MktLog.e(TAG, logTag + ".validation: paging info is null");
        }
        else if (blockedNumbersPage.paging.page == 1
                && blockedNumbersPage.paging.page > 0) {
            
            // A single-page response, where page equals totalPages, also returns false through the
            // empty branch that follows, so it is treated as the full list.
            if (blockedNumbersPage.paging.totalPages <= 0) {
                MktLog.e(TAG, logTag + ".validation: invalid totalPages "
                        + blockedNumbersPage.paging.totalPages);
            }
            else if (blockedNumbersPage.paging.page == blockedNumbersPage.paging.totalPages)
            {
                // single page response, no paging needed
            }
            else if (blockedNumbersPage.paging.totalPages > 100) {
                // Together with the element and perPage*totalPages checks below, this caps a paged
                // sync at 100 pages and 10000 elements.
                MktLog.e(TAG, logTag + ".validation: very huge paging.totalPages "
                        + blockedNumbersPage.paging.totalPages);
            }
            else if (blockedNumbersPage.paging.totalElements > 10000) {
                MktLog.e(TAG, logTag + ".validation: very huge paging.totalElements "
                        + blockedNumbersPage.paging.totalElements);
            }
            else if (blockedNumbersPage.paging.perPage <= 0) {
                MktLog.e(TAG, logTag + ".validation: perPage is negative or zero ");
            }
            else if (blockedNumbersPage.paging.perPage * blockedNumbersPage.paging.totalPages 
                            > 10000) {
                MktLog.e(TAG, logTag + ".validation: Very huge number of elements (perPage*totalPages) "
                        + blockedNumbersPage.paging.perPage * blockedNumbersPage.paging.totalPages);
            }
            else if (blockedNumbersPage.navigation == null
                    || TextUtils.isEmpty(blockedNumbersPage.navigation.nextPage)) {
                // A paged response needs a next link from page 1; without one the first page alone
                // is treated as the whole list.
                MktLog.e(TAG, logTag + ".onCompletion: navigation is null or nextPage is null/empty.");
            }
            else {
                // The only path that enables paging mode.
                rc = true;
            }
        }
        else {
            // Reached for any page number other than 1, so a response that starts elsewhere is
            // never followed.
            MktLog.e(TAG, logTag + ".validation: invalid page " + blockedNumbersPage.paging.page);
        }

        return rc;
    }

    /**
     * Logs the counters, stores the poll time and broadcasts a completion object carrying the
     * result and wasDataUpdated, with delivery limited to receivers that hold the named
     * permission.
     */
    private void sendNotification(Context ctx) {
        if (!notificationSent) {
            try {
                MktLog.d(TAG,
                        new StringBuffer()
                                    .append(logTag).append(".sendNotification result:")
                                    .append(RestApiErrorCodes.getMsg(getResult()))
                                    .append("; wasUpdated:").append(wasDataUpdated)
                                    .append("; deleted:").append(deleted)
                                    .append("; updated:").append(updated)
                                    .append("; added:").append(added)
                                    .append("; totalTime:").append(SystemClock.elapsedRealtime() - requestStartTime)
                                    .append("; procTime:").append(processingTime)
                                    .toString());
                
                // Poll time 0 is stored on any failure and the current wall-clock time on success.
                long currentTime = 0;
                if (getResult() == 0) {
                    currentTime = System.currentTimeMillis();
                }
                RCMProviderHelper.setLastRestBlockedNumbersPollTime(ctx, currentTime, account);

                RestBlockedNumbersCompletion notification = new RestBlockedNumbersCompletion(account,
                        getFactoryId(), getMailboxId(), getId(), getResult(), wasDataUpdated);
                Intent intent = new Intent("com.ringcentralapp.android.restapi.blockednumber.REST_BLOCKED_NUMBERS_COMPLETION_NOTIFICATION");

                intent.putExtra("com.ringcentralapp.android.restapi.blockednumber.REST_BLOCKED_NUMBERS_COMPLETION_NOTIFICATION_TAG", notification);
                ctx.sendBroadcast(intent, "com.ringcentralapp.android.INTERNAL_PERMISSION");

                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.v(TAG, ".sendNotification: sent : " + notification.toString());
                }

                // Set only after the broadcast call returned, so if sending throws, a later call
                // on this instance would try again.
                notificationSent = true;
            }
            catch (Throwable th) {
                MktLog.e(TAG, logTag + ".sendNotification: broadcast sending failed: " + th.toString());
            }
        }
    }
    
    /**
     * A content type other than JSON only logs a warning; parsing is attempted anyway.
     */
    @Override
    public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding, long contentLength,
            Header[] headers) throws IOException {

        MktLog.d(TAG, logTag + "onResponse");

        if (contentType == null || !contentType.contains("application/json")) {
            MktLog.w(TAG, logTag + "onResponse : Invalid content type");
        }

        // Exceptions from the parser propagate to the caller, and blockedNumbersPage then keeps
        // its previous value, which is null for a fresh request.
        blockedNumbersPage = parseResponse(logTag, response);
    }
    
    /**
     * A null value becomes NULL and a whitespace-only value becomes EMPTY, so log lines show the
     * difference.
     */
    private static final String getLogString(String strValue) {
        String strResult = strValue;

        if (strResult == null) {
            strResult = "NULL";
        }
        else if (strResult.trim().length() == 0) {
            strResult = "EMPTY";
        }

        return strResult;
    }

    /**
     * Looks up the stored REST id for an exact, case-sensitive match on REST_phoneNumber, which
     * holds trimmed numbers from the response. It returns null for an empty argument, a null
     * cursor or no match. With several matching rows it logs an error and returns the first row's
     * id.
     */
    public static String getRestIdOfBlockedNumber(Context ctx, long mailboxId, String phoneNumber) {
        String result = null;

        if (TextUtils.isEmpty(phoneNumber)) {
            MktLog.i(TAG, ".getRestIdOfBlockedNumber: number parameter is not valid.");
        }
        else {
            ContentResolver cr = ctx.getContentResolver();
            String[] fields = { "_id", "mailboxId", "REST_id", "REST_phoneNumber" };

            Cursor cursor = cr.query(UriHelper.getUri("blocked_numbers", mailboxId),
                    fields, "REST_phoneNumber = ?", new String[] { phoneNumber }, null);

            if (cursor != null) {
                // The do-while(true) is used as a breakable block; every path breaks on its first
                // pass, and the cursor is closed after it.
                do {
                    if (!cursor.moveToFirst()) {
                        break;
                    }

                    int rows = cursor.getCount();

                    if (rows == 0) {
                        break;
                    }

                    if (rows > 1) {
                        MktLog.e(TAG, ".getRestIdOfBlockedNumber: number of rows:" + rows + "; mailboxId:" + mailboxId);
                    }

                    result = cursor.getString(cursor.getColumnIndex("REST_id"));
                    break;
                } while (true);

                cursor.close();
            }
        }

        return result;
    }

    /**
     * Deletes this mailbox's rows still flagged REST_processed = 0 and adds the count to the
     * statistics. A failed delete is only logged, and checkConsistency runs in both cases.
     */
    private void deleteUnProcessedItemsAndCheckConsistency(Context ctx) throws IOException {
        try {
            int rowsDeleted = ctx.getContentResolver()
                    .delete(
                            UriHelper.getUri("blocked_numbers", getMailboxId()),
                            "REST_processed = 0", null);

            if (rowsDeleted > 0) {
                deleted += rowsDeleted;
                wasDataUpdated = true;
                MktLog.i(TAG, logTag + ".deleteUnProcessedItems: number of deleted items is " + rowsDeleted);
            }
        }
        catch (Throwable error) {
            MktLog.w(TAG, logTag + ".deleteUnProcessedItems: error: " + error.getMessage(), error);
        }

        checkConsistency(ctx);
    }

    /**
     * Clears the processed flag on every row of this mailbox, so rows the response does not
     * confirm can be found afterwards. A failure is rethrown as IOException, which aborts the sync
     * before any record is touched.
     */
    private void markForProcessing(Context ctx) throws IOException {
        try {
            ContentValues values = new ContentValues();
            values.put("REST_processed", 0);

            // mark all records as not processed
            int rowsUpdated = ctx.getContentResolver().update(
                    UriHelper.getUri("blocked_numbers", getMailboxId()), values, null, null);

            // The row count returned here is the number of rows currently stored for this mailbox.
            MktLog.d(TAG, logTag + ".markForProcessing: current records number in the data-base is " + rowsUpdated);
        }
        catch (Throwable error) {
            String message = logTag + ".markForProcessing: error: " + error.getMessage();
            MktLog.w(TAG, message, error);
            throw new IOException(message);
        }
    }

    /**
     * Splits the page into unchanged, changed and new records, then writes each group. The first
     * two are updated one row at a time and the last is bulk-inserted. Callers check for an empty
     * page first, so the IOException below is raised only for a missing context or page.
     */
    private void processPage(Context ctx, BlockedNumbersPage fpage) throws IOException {

        if (ctx == null || fpage == null || fpage.records == null || fpage.records.isEmpty()) {
            String message = logTag + ".processPage: invalid parameters.";
            MktLog.e(TAG, message);
            throw new IOException(message);
        }

        List<BlockedNumberRecord> notChangedRecords = new ArrayList<BlockedNumberRecord>();
        List<BlockedNumberRecord> needToUpdateRecords = new ArrayList<BlockedNumberRecord>();
        List<BlockedNumberRecord> needToAddRecords = new ArrayList<BlockedNumberRecord>();

        processPageContent(ctx, fpage.records, notChangedRecords, needToUpdateRecords,
                needToAddRecords);

        // Unchanged records are still written so their rows get REST_processed = 1 and survive the
        // deletion of unprocessed rows; the false flag keeps them out of the updated counter.
        if (!notChangedRecords.isEmpty()) {
            for (BlockedNumberRecord record : notChangedRecords) {
                MktLog.v(TAG, logTag + ".processPage: mark as processed (not changed) "
                        + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber));
                updateRecordInDataBase(ctx, record, false);
            }
        }

        // Changed records overwrite the id and name of rows with the same number and count toward
        // updated.
        if (!needToUpdateRecords.isEmpty()) {
            for (BlockedNumberRecord record : needToUpdateRecords) {
                MktLog.v(TAG, logTag + ".processPage: update content "
                        + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber));
                updateRecordInDataBase(ctx, record, true);
            }
        }

        // New records are inserted already flagged processed, so the final deletion keeps them.
        if (!needToAddRecords.isEmpty()) {

            ArrayList<ContentValues> listToAdd = new ArrayList<ContentValues>();

            for (BlockedNumberRecord record : needToAddRecords) {
                ContentValues cv = new ContentValues();
                // mailboxId is set per row because the insert URI below carries no mailbox.
                cv.put("mailboxId", getMailboxId());
                cv.put("REST_phoneNumber", record.phoneNumber);
                cv.put("REST_name", record.name);
                cv.put("REST_id", record.id);
                cv.put("REST_processed", 1); // mark processed
                listToAdd.add(cv);
            }

            if (listToAdd != null && !listToAdd.isEmpty()) {
                try {
                    int rowsAdded = ctx.getContentResolver().bulkInsert(
                            UriHelper.getUri("blocked_numbers"),
                            listToAdd.toArray(new ContentValues[0]));

                    // A short insert is only logged; the rows that were inserted still count
                    // toward added.
                    if (rowsAdded != listToAdd.size()) {
                        MktLog.e(TAG, logTag + ".processPage: adding incorrect, shall be added  "
                                + listToAdd.size() + ", but added " + rowsAdded);
                    }

                    if (rowsAdded > 0) {
                        MktLog.v(TAG, logTag + ".processPage: added number : " + rowsAdded);
                        // add to counter for statistics
                        added += rowsAdded;
                        wasDataUpdated = true;
                    }
                }
                catch (Throwable error) {
                    String message = logTag + ".processPage: (add) error: " + error.getMessage();
                    MktLog.e(TAG, message, error);
                    // Rethrowing aborts the sync; the caller turns this into PROCESSING_ERROR.
                    throw new IOException(message);
                }
            }
        }
    }

    /**
     * Scans every row of this mailbox after a sync. Rows still unprocessed are logged, and any row
     * whose phone number already appeared earlier in cursor order is deleted, so the first
     * occurrence is kept. For example, rows _id 5 and 9 with the same number, read in that order,
     * remove row 9.
     */
    private void checkConsistency(Context ctx) throws IOException {
        ContentResolver cr = ctx.getContentResolver();

        String[] fields = { "_id", "mailboxId", "REST_id",
                "REST_phoneNumber", "REST_name", "REST_processed" };

        Cursor cursor = cr.query(UriHelper.getUri("blocked_numbers", getMailboxId()), fields,
                null, null, null);
        if (cursor != null) {
            // The do-while(false) is a breakable block: the cursor is closed inside when rows
            // exist, and after the block only when moveToFirst fails.
            do {
                if (!cursor.moveToFirst()) {
                    break;
                }

                List<Long> toDeleteList = new ArrayList<Long>();
                int counter = 0;
                List<String> records = new ArrayList<String>();

                while (true) {
                    BlockedNumberRecord rec = new BlockedNumberRecord();
                    long dbId = cursor.getLong(cursor.getColumnIndex("_id"));
                    rec.id = cursor.getString(cursor
                            .getColumnIndex("REST_id"));
                    rec.phoneNumber = cursor.getString(cursor
                            .getColumnIndex("REST_phoneNumber"));
                    rec.name = cursor.getString(cursor
                            .getColumnIndex("REST_name"));
                    rec.processed = cursor.getInt(cursor
                            .getColumnIndex("REST_processed")) != 0;
                    counter++; // increment number of records

                    if (!rec.processed) {
                        MktLog.e(TAG, logTag + ".checkConsistency: not in processed state : "
                                + TextFormatUtils.maskSensitiveInfoLeaveLast4(rec.phoneNumber));
                    }

                    // The comparison is exact on the stored string, so the same number written
                    // differently is not treated as a duplicate.
                    if (records.contains(rec.phoneNumber)) {
                        MktLog.e(TAG, logTag + ".checkConsistency: duplicate detected : "
                                + TextFormatUtils.maskSensitiveInfoLeaveLast4(rec.phoneNumber));
                        toDeleteList.add(dbId);
                    }
                    else {
                        records.add(rec.phoneNumber);
                    }

                    if (!cursor.moveToNext()) {
                        break;
                    }
                }

                cursor.close();

                if (toDeleteList == null || toDeleteList.isEmpty()) {
                    MktLog.v(TAG, logTag + ".checkConsistency: done, number of records is " + counter);
                    return;
                }

                // Each duplicate is removed by its _id; a failed delete is logged and the loop
                // goes on with the rest.
                for (Long id : toDeleteList) {
                    try {
                        ctx.getContentResolver().delete(
                                UriHelper.getUri("blocked_numbers", getMailboxId()),
                                "_id=" + id, null);
                    }
                    catch (Throwable error) {
                        MktLog.w(TAG, logTag + ".checkConsistency: deletion error: " + error.getMessage(), error);
                    }
                }

                return;

            } while (false);

            cursor.close();
        }
    }

    /**
     * For each stored row it scans the page's records for one still unpaired with the same phone
     * number. That record is flagged processed and goes to notChangedRecords if equal to the row,
     * otherwise to needToUpdateRecords. Records left unpaired after the scan go to
     * needToAddRecords. The table is only read here; processPage does the writes.
     */
    private void processPageContent(Context ctx, HashMap<String, BlockedNumberRecord> records, 
            List<BlockedNumberRecord> notChangedRecords, List<BlockedNumberRecord> needToUpdateRecords, List<BlockedNumberRecord> needToAddRecords)
            throws IOException {
        
        ContentResolver cr = ctx.getContentResolver();
        String[] fields = { "_id", "mailboxId", "REST_id",
                "REST_phoneNumber", "REST_name", "REST_processed" };
        
        // output - not changed, changed, to add

        Cursor cursor = cr.query(UriHelper.getUri("blocked_numbers", getMailboxId()), fields,
                null, null, null);

        // Without a cursor every record is treated as new.
        if (cursor == null) {
            markAllForAdding(records, needToAddRecords);
            return;
        }

        do {
            // An empty table for this mailbox likewise makes every record an insert.
            if (!cursor.moveToFirst()) {
                markAllForAdding(records, needToAddRecords);
                cursor.close();
                return;
            }

            while (true) {
                BlockedNumberRecord currentRecord = new BlockedNumberRecord();

                currentRecord.id = cursor.getString(cursor
                        .getColumnIndex("REST_id"));
                currentRecord.phoneNumber = cursor.getString(cursor
                        .getColumnIndex("REST_phoneNumber"));
                currentRecord.name = cursor.getString(cursor
                        .getColumnIndex("REST_name"));
                currentRecord.processed = cursor.getInt(cursor
                        .getColumnIndex("REST_processed")) != 0;
                
                // find in map and fill associated lists
                for (BlockedNumberRecord toCheck : records.values()) {
                    // Response records always have a non-empty phone number because
                    // readRecordsArray drops the others. A null stored number simply never
                    // matches.
                    if (!toCheck.processed 
                            && toCheck.phoneNumber.equals(currentRecord.phoneNumber)) {
                        
                        // A stored row already flagged processed was confirmed by an earlier page,
                        // so the number occurs on more than one page; the record is still paired
                        // and rewritten.
                        if (currentRecord.processed) {
                            MktLog.w(TAG, logTag + ".processPageContent : a record in db already marked as processed (duplication in response), num: " 
                                        + TextFormatUtils.maskSensitiveInfoLeaveLast4(currentRecord.phoneNumber));
                        }

                        // here we can be sure that phone numbers are same in db and current record, verify other fields now
                        toCheck.processed = true;
                        
                        if (toCheck.equals(currentRecord)) {
                            notChangedRecords.add(toCheck);
                        }
                        else {
                            needToUpdateRecords.add(toCheck);
                        }
                    }
                }

                // if all records in 'records' map are marked as processed, break
                boolean outbreak = true;

                // Once every response record is paired, the remaining rows cannot match anything,
                // so the scan stops early.
                for (BlockedNumberRecord tcheck : records.values()) {
                    if (!tcheck.processed) {
                        outbreak = false;
                        break;
                    }
                }

                if (outbreak) {
                    break;
                }

                if (!cursor.moveToNext()) {
                    break;
                }
            }

            cursor.close();
            break;

        } while (false);

        // now the last step, add all records from 'records' which are not yet processed, for which
        // no match found in db data-base
        boolean notProcessedFound = false;

        // Any record still unpaired has no stored row with its number and must be inserted.
        for (BlockedNumberRecord record : records.values()) {
            if (!record.processed) {
                notProcessedFound = true;
                break;
            }

        }

        if (notProcessedFound) {
            for (BlockedNumberRecord record : records.values()) {
                if (!record.processed) {
                    // The flag is set only on the in-memory record, which keeps a later scan from
                    // pairing it again.
                    record.processed = true; // mark processed as values will be added now
                    needToAddRecords.add(record);
                }
            }
        }

    }

    /**
     * Queues every record for insertion without setting the processed flag. An empty or null map
     * raises an IOException, which aborts the sync.
     */
    private void markAllForAdding(HashMap<String, BlockedNumberRecord> records, List<BlockedNumberRecord> needToAddRecords) throws IOException {
        if (records == null || records.isEmpty()) {
            String message = logTag + ".markAllForAdding - nothing to be added";
            MktLog.e(TAG, message);
            throw new IOException(message);
        }

        for (BlockedNumberRecord record : records.values()) {
            needToAddRecords.add(record);
        }

    }

    /**
     * Writes the record into every row of this mailbox with the same phone number and sets
     * REST_processed = 1. isNeedToUpdate decides whether the write counts as a content change.
     * Zero rows updated, or any provider error, raises an IOException that aborts the sync.
     */
    private void updateRecordInDataBase(Context ctx, BlockedNumberRecord newRecord, boolean isNeedToUpdate) throws IOException {
        int rowsUpdated = 0;

        try {
            ContentValues values = new ContentValues();
            values.put("REST_id", newRecord.id);
            values.put("REST_phoneNumber", newRecord.phoneNumber);
            values.put("REST_name", newRecord.name);
            values.put("REST_processed", 1); // mark processed

            rowsUpdated = ctx.getContentResolver().update(
                    UriHelper.getUri("blocked_numbers", getMailboxId()), values,
                    "REST_phoneNumber = ?", new String[] { newRecord.phoneNumber });
            // A count of 2 or more happens when the table holds duplicates of the number;
            // checkConsistency later deletes the extras.
            if (rowsUpdated != 1) {
                MktLog.w(TAG, logTag + ".updateRecordInDataBase: update for "
                        + TextFormatUtils.maskSensitiveInfoLeaveLast4(newRecord.phoneNumber) + " returned "
                        + rowsUpdated);
            }

            // Rows counted here include any duplicates touched by the same update.
            if (isNeedToUpdate) {
                // add to counter for statistics
                updated += rowsUpdated;
                wasDataUpdated = true;
            }

        }
        catch (Throwable error) {
            String message = logTag + ".updateRecordInDataBase: error: " + error.getMessage();
            MktLog.e(TAG, message, error);
            throw new IOException(message);
        }

        // This check runs after the try, so its IOException is raised directly rather than being
        // wrapped by the catch above.
        if (rowsUpdated == 0) {
            MktLog.e(TAG, logTag + ".updateRecordInDataBase: update returned 0 for "
                    + TextFormatUtils.maskSensitiveInfoLeaveLast4(newRecord.phoneNumber));

            String message = logTag + ".updateRecordInDataBase: update returned 0 for "
                    + TextFormatUtils.maskSensitiveInfoLeaveLast4(newRecord.phoneNumber);
            MktLog.e(TAG, message);
            throw new IOException(message);
        }
    }
    
    /**
     * Expects a top-level JSON object and fills records, paging and navigation. The uri member and
     * unknown members are skipped, and members that are absent leave their fields null. A body of
     * a different shape makes JsonReader throw.
     */
    private static BlockedNumbersPage parseResponse(String logTag, Reader response) throws IOException {
        BlockedNumbersPage page = new BlockedNumbersPage();

        JsonReader jreader;
        jreader = new JsonReader(response);

        jreader.beginObject();

        while (jreader.hasNext()) {

            String itemName = jreader.nextName();

            if (itemName.equals("records"))
                page.records = readRecordsArray(logTag, jreader);
            else if (itemName.equals("paging"))
                page.paging = RestRequestPaging.onPagingElementResponse(jreader);
            else if (itemName.equals("navigation"))
                page.navigation = RestRequestNavigation.onNavigationElementResponse(jreader);
            else if (itemName.equals("uri"))
                jreader.skipValue();
            else {
                jreader.skipValue();
                MktLog.w(TAG, logTag + " unknown/unprocessed item " + itemName);
            }
        }

        jreader.endObject();

        return page;
    }
    
    /**
     * Builds one record per array element and keeps it only if the phone number, after trimming,
     * is non-empty and the phone parser reports it valid. Kept records go into the map under the
     * trimmed number.
     */
    private static HashMap<String, BlockedNumberRecord> readRecordsArray(String logTag, JsonReader jreader) throws IOException {

        HashMap<String, BlockedNumberRecord> records = new HashMap<String, BlockedNumberRecord>();
        
        jreader.beginArray();

        while (jreader.hasNext()) {

            jreader.beginObject();

            BlockedNumberRecord record = new BlockedNumberRecord();

            while (jreader.hasNext()) {
                String valName = jreader.nextName();

                if (valName.equals("id"))
                    record.id = jreader.nextString();
                else if (valName.equals("phoneNumber"))
                    record.phoneNumber = jreader.nextString();
                else if (valName.equals("name"))
                    record.name = jreader.nextString();
                else if (valName.equals("uri"))
                    jreader.skipValue();
                else {
                    jreader.skipValue();
                    MktLog.w(TAG, logTag + " unknown record item " + valName);
                }
            }

            jreader.endObject();

            // A record without a number is dropped, since the number is both the map key and the
            // match key for the table.
            if (TextUtils.isEmpty(record.phoneNumber)) {
                 MktLog.e(TAG, logTag + " phoneNumber is null/empty");
            }
            else {
                // Trimming before parsing makes the stored value, the map key and the value
                // matched against REST_phoneNumber the same string.
                record.phoneNumber = record.phoneNumber.trim();

                final PhoneNumberParser parser = PhoneUtils.getParser();
                PhoneNumber destNumber = parser.parse(record.phoneNumber);

                // A record is dropped when the parser returns nothing or reports the number as
                // invalid.
                if (destNumber == null) {
                    MktLog.e(TAG, logTag + " phoneNumber is null.");
                }
                else if (destNumber.isValid == false) {
                    MktLog.e(TAG, logTag + " phoneNumber is not valid : " 
                                + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber));
                }
                else {
                    // A number that is valid but not fully valid is still kept.
                    if (!destNumber.isFullValid) {
                        MktLog.i(TAG, logTag + ".onCompletion: phoneNumber is not fullValid: "
                                + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber));
                        // not too bad
                    }

                    // A repeated number replaces the earlier record. For example, two entries for
                    // the same number with ids a and b leave only the one with id b.
                    records.put(record.phoneNumber, record);
                }
            }

        }

        jreader.endArray();

        return records;
    }

    /**
     * Fetches one follow-up page from the nextPage address. It parses the body into its own page
     * object and hands completion back to the owning request, which holds all sync state and the
     * DB lock.
     */
    static private class RestBlockedNumbersPageRequest extends RestRequest {
        private static final String PAGE_TAG = "[RC]RestBlockedNumbersPage";

        String mUri;
        RestBlockedNumbers mOwner;
        int mPage;
        BlockedNumbersPage mBlockedNumbersPage;

        public RestBlockedNumbersPageRequest(long account, String uri, int page, RestBlockedNumbers owner) {
            super(
                    HttpMethod.GET,
                    "blocked-number-page(" + account + ")",
                    LogHttp.HEADER_ONLY, LogHttp.ALL);

            // The page number is appended to the log tag so each page's log lines can be told
            // apart.
            mLogTag = mLogTag + "{page:" + page + "}";
            mUri = uri;
            mOwner = owner;
            mPage = page;
        }

        @Override
        public String getURI() {
            // The nextPage link is returned as given by the previous page, rather than built from
            // the owner's fixed path.
            return mUri;
        }

        @Override
        public String getPath() {
            // null here because the full address comes from getURI.
            return null;
        }

        @Override
        public void onCompletion() {
            // All decisions, including sending the next page and releasing the DB lock, are made
            // in the owner.
            mOwner.onPageCompletion(this);
        }

        @Override
        public void onResponse(Reader response, InputStream responseStream, String contentType,
                String contentEncoding, long contentLength, Header[] headers) throws IOException {
            MktLog.d(PAGE_TAG, mLogTag + ".onResponse");

            if (contentType == null || !contentType.contains("application/json")) {
                MktLog.w(PAGE_TAG, mLogTag + ".onResponse : Invalid content type");
            }
            // Uses the same parser as the first page, so each page's records are filtered and
            // keyed in the same way.
            mBlockedNumbersPage = parseResponse(mLogTag, response);
        }
    }

    /**
     * Snapshot of lock counters and the current owner id for diagnostics. It reads them without
     * taking sSync, so the values may not all come from the same moment.
     */
    static public final String dumpState() {
        StringBuffer sb = new StringBuffer();

        sb.append("RestBlockedNumbers locks:").append(sDBLockNumber.get());
        sb.append("; locker:").append(sSyncId);
        sb.append("; opLocks:").append(sDBOpLockNumber);
        sb.append("; failures (forceOut:").append(sLockForcingOutFails.get());
        sb.append(" timeout:").append(sDBLockTimeoutFails.get());
        sb.append(" opLocks:").append(sDBOpLockFails.get());
        sb.append(" opUnlocks:").append(sDBOpUnlockFails.get());
        sb.append(')');

        return sb.toString();
    }

    /**
     * 15 minutes in milliseconds. It is both the longest time an owner keeps LOCK_DB before a new
     * caller may force it out, and the longest time a caller waits.
     */
    private static final long MAX_LOCK_TIME = 15 * 60 * 1000;
    /**
     * Counts the current owner plus waiting callers; it is incremented on acquire or on starting
     * to wait, and decremented on release, eviction or timeout.
     */
    private static final AtomicLong sDBLockNumber = new AtomicLong(0);
    /**
     * Monitor that guards sSyncId and sSyncLockTime and is used for wait and notify between
     * LOCK_DB and UNLOCK_DB.
     */
    private static final Object sSync = new Object();
    /**
     * Id of the request that owns LOCK_DB; 0 means the lock is free.
     */
    private static long sSyncId = 0;
    /**
     * Monotonic time at which the current owner took the lock, used for eviction after
     * MAX_LOCK_TIME.
     */
    private static long sSyncLockTime = 0;
    /**
     * Serializes the table operations of all instances. It is taken and released within a single
     * callback, while LOCK_DB ownership spans callbacks.
     */
    private static final ReentrantLock sOpLock = new ReentrantLock();
    /**
     * Counts operation-lock holders plus threads blocked on it, since it is incremented before
     * lock() is called.
     */
    private static final AtomicLong sDBOpLockNumber = new AtomicLong(0);
    // These are show-stoppers, actually synchronization is broken for shared data base access
    private static final AtomicLong sLockForcingOutFails = new AtomicLong(0);
    /**
     * Counts LOCK_DB callers that gave up after waiting MAX_LOCK_TIME.
     */
    private static final AtomicLong sDBLockTimeoutFails = new AtomicLong(0);
    /**
     * Counts UNLOCK_DB calls from a request that did not own the lock.
     */
    private static final AtomicLong sDBUnlockFails = new AtomicLong(0);
    /**
     * Counts UNLOCK_OP calls made after ownership of LOCK_DB was lost.
     */
    private static final AtomicLong sDBOpUnlockFails = new AtomicLong(0);
    /**
     * Counts LOCK_OP calls refused because ownership of LOCK_DB was lost.
     */
    private static final AtomicLong sDBOpLockFails = new AtomicLong(0);
    
    /**
     * Ownership is recorded as the request id, not the thread, so the lock taken in onCompletion
     * can be released from a later onPageCompletion callback. A caller that already owns it gets
     * true again without a new count.
     */
    private boolean LOCK_DB() {
        long waitingTimeStart = SystemClock.elapsedRealtime();
        final long id = getId();
        boolean result = true;
        synchronized (sSync) {
            if (sSyncId == 0) {
                sDBLockNumber.getAndIncrement();
                MktLog.v(TAG, "LOCK_DB acquired by id:" + id + "; locks:" + sDBLockNumber.get());
                sSyncId = id;
                sSyncLockTime = SystemClock.elapsedRealtime();
            }
            else if (sSyncId != id) {
                // An owner held for more than MAX_LOCK_TIME is evicted. For example, an owner that
                // took the lock 16 minutes ago is cleared, and this caller takes it on the first
                // pass of the loop below.
                if (SystemClock.elapsedRealtime() - sSyncLockTime > MAX_LOCK_TIME) {
                    MktLog.e(TAG, "LOCK_DB current locker:" + sSyncId
                            + " is executing for long time - forcing out; locks:" + sDBLockNumber.get());
                    sSyncId = 0;
                    sLockForcingOutFails.getAndIncrement();
                    if (sDBLockNumber.decrementAndGet() < 0) {
                        sDBLockNumber.set(0);
                    }
                }

                // This caller now counts as a waiter until it gets the lock or times out.
                sDBLockNumber.getAndIncrement();

                if (sSyncId != 0)
                    MktLog.v(TAG, "LOCK_DB waiting for id:" + id + "; current:" + sSyncId + "; locks:" + sDBLockNumber.get());

                // Each pass either takes the free lock or waits up to one minute, and a wakeup
                // from UNLOCK_DB or the wait ending early leads to a re-check. Eviction is checked
                // only before this loop, not on each pass.
                while (true) {
                    if (sSyncId == 0) {
                        sSyncId = id;
                        sSyncLockTime = SystemClock.elapsedRealtime();
                        MktLog.v(TAG, "LOCK_DB acquired after waiting for id:" + id + "; locks:" + sDBLockNumber.get());
                        break;
                    }
                    
                    try {
                        // wait releases sSync while blocked, which lets UNLOCK_DB enter, clear
                        // sSyncId and notify.
                        sSync.wait(1 * 60 * 1000);
                    }
                    catch (InterruptedException e) {
                        // nothing to do, just break wait and verify conditions
                    }
                    
                    // The timeout is measured from when this call started, so it covers the whole
                    // wait; the decrement removes this caller's waiter count.
                    if ((SystemClock.elapsedRealtime() - waitingTimeStart) > MAX_LOCK_TIME) {
                        sDBLockNumber.decrementAndGet();
                        sDBLockTimeoutFails.getAndIncrement();
                        MktLog.e(TAG, "LOCK_DB waiting timeout expired for id:" + id
                                + "; current:" + sSyncId + "; locks:" + sDBLockNumber.get() + "; reset to 0");
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only the owning id frees the lock; any other caller just logs and counts a failure, which
     * keeps a request that was forced out from releasing the new owner's lock.
     */
    private void UNLOCK_DB() {
        final long id = getId();
        synchronized (sSync) {
            if (sSyncId != id) {
                MktLog.w(TAG, "UNLOCK_DB for id:" + id + "; but owner is " + sSyncId);
                sDBUnlockFails.getAndIncrement();
            }
            else {
                sSyncId = 0;
                sDBLockNumber.getAndDecrement();
                MktLog.v(TAG, "UNLOCK_DB released by id:" + id + "; locks:" + sDBLockNumber.get());
                // notify wakes one waiter; the others re-check after their one-minute wait ends.
                sSync.notify();
            }
            
        }
    }
    
    /**
     * Serializes the DB work itself. It also reports whether this request still owns the DB lock.
     * sOpLock is released again when false is returned; after a true return the finally blocks
     * release it through UNLOCK_OP.
     */
    private boolean LOCK_OP() {
        final long id = getId();
        // Counted before lock() so threads blocked on sOpLock are included in the count.
        sDBOpLockNumber.getAndIncrement();
        sOpLock.lock();
        boolean result = true;
        synchronized (sSync) {
            // Ownership is checked after sOpLock is acquired, so it reflects any eviction that
            // happened while this thread was blocked.
            if (sSyncId != id) {
                result = false;
            }
        }

        if (!result) {
            sDBOpLockFails.getAndIncrement();
            sDBOpLockNumber.getAndDecrement();
            sOpLock.unlock();
        }

        return result;
    }

    /**
     * Always releases sOpLock and lowers the count, even when ownership of LOCK_DB was lost in the
     * meantime; it then returns false and counts a failure.
     */
    private boolean UNLOCK_OP() {
        
        final long id = getId();
        boolean result = true;
        synchronized (sSync) {
            if (sSyncId != id) {
                result = false;
            }
        }

        if (!result)
            sDBOpUnlockFails.getAndIncrement();

        sDBOpLockNumber.getAndDecrement();

        try {
            // ReentrantLock throws IllegalMonitorStateException when the calling thread does not
            // hold it; that case is logged and does not propagate.
            sOpLock.unlock();
        }
        catch (java.lang.IllegalMonitorStateException imsex) {
            MktLog.e(TAG, "UNLOCK_OP : unexpected exception : " + imsex.toString());
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Request implementation
    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getPath() {
        // Fixed path used for the first page only; page requests return the server-supplied
        // address from getURI instead.
        return "/restapi/v1.0/account/~/extension/~/blocked-number";
    }
}
