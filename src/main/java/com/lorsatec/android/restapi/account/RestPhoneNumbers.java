/*
 * Downloads the phone-number list of one extension from a REST endpoint, parses the JSON into
 * records keyed by number, and merges them into the local "phone_numbers" table of that mailbox.
 * onResponse parses the first page, and onCompletion then merges it while holding a static DB lock
 * and an operation lock. When the server reports several pages, onCompletion chains
 * RestPhoneNumbersPageRequest objects whose completions call back into onPageCompletion. The DB
 * lock stays owned by this instance across the whole chain and is released by whichever completion
 * ends it. At the end of a fully received run, rows not seen in any page are deleted and duplicate
 * numbers are removed. A completion broadcast then goes out at most once per instance.
 */
package com.lorsatec.android.restapi.account;

import android.content.ContentResolver;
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
import com.lorsatec.android.restapi.RestRequestNavigation;
import com.lorsatec.android.restapi.RestRequestPaging;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.PhoneNumbers;
import com.ixlevan.android.contacts.PhoneNumberHelper;
import com.ixlevan.android.contacts.PhoneNumberUsageType;
import com.ixlevan.android.encryption.CurrentUserSettings;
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;

public class RestPhoneNumbers extends RestRequest {

    /**
     * Counts the holder plus the waiters of the DB lock. It is incremented on acquire and when a
     * caller starts waiting, and decremented on release, forced takeover or timeout; it only feeds
     * logs and dumpState.
     */
    private static final AtomicLong sDBLockNumber = new AtomicLong(0);
    /**
     * Monitor that guards sSyncId and sSyncLockTime; LOCK_DB waits on it and UNLOCK_DB notifies
     * it.
     */
    private static final Object sSync = new Object();
    /**
     * Request id of the current DB lock owner, where 0 means the lock is free; it is compared with
     * getId() in every lock helper.
     */
    private static long sSyncId = 0;
    /**
     * elapsedRealtime at the moment the current owner took the DB lock, used by LOCK_DB to force
     * out an owner that has held it for over 900 s.
     */
    private static long sSyncLockTime = 0;

    /**
     * Process-wide lock around each individual batch of DB writes (one page), while the DB lock
     * spans the whole multi-page chain; taken by LOCK_OP and released by UNLOCK_OP on the same
     * thread.
     */
    private static final ReentrantLock sOpLock = new ReentrantLock();
    /**
     * Incremented before sOpLock.lock() is called, so it counts threads still blocked on the lock
     * as well as the holder.
     */
    private static final AtomicLong sDBOpLockNumber = new AtomicLong(0);

    /**
     * Each of the following counters records one kind of lock-helper failure for diagnostics; none
     * of them influences the locking decisions.
     */
    private static final AtomicLong sLockForcingOutFails = new AtomicLong(0);
    private static final AtomicLong sDBLockTimeoutFails = new AtomicLong(0);
    private static final AtomicLong sDBUnlockFails = new AtomicLong(0);
    private static final AtomicLong sDBOpUnlockFails = new AtomicLong(0);
    private static final AtomicLong sDBOpLockFails = new AtomicLong(0);

    /**
     * Account id passed on to each page request, to the completion broadcast and to the stored
     * poll time.
     */
    private long account;
    /**
     * Nullable; null selects the "~" extension path and the inherited mailbox id, while a value
     * selects that extension's path and also becomes getMailboxId().
     */
    private Long extension;

    /**
     * First page as parsed by onResponse; onCompletion reads it, and it stays null if no response
     * body was parsed.
     */
    private PhoneNumbersPage phoneNumbersPage;
    /**
     * These three counters accumulate over every page of the run and are only reported in the
     * sendNotification log line.
     */
    private int deleted = 0;
    private int updated = 0;
    private int added = 0;

    /**
     * Main account number read at construction, replaced by "" when the provider returns null; it
     * is written into every inserted or updated row and used for the main-number caller-ID row.
     */
    private String accountNumber;

    /**
     * Set by validation() in onCompletion. onPageCompletion ignores page results while it is
     * false, and it is reset to false whenever a run ends.
     */
    private boolean pagingMode = false;
    /**
     * Number of the page request now expected. It is 1 for the first response, set to 2 when the
     * second request goes out, and incremented before each later request; onPageCompletion
     * compares it with the arriving request's mPage.
     */
    private int currentPage = 1;
    /**
     * Taken from the first page's paging block; the chain stops requesting once currentPage
     * reaches this value.
     */
    private int totalPages = 1;

    /**
     * Makes sendNotification a one-shot, because both onCompletion and onPageCompletion call it on
     * several paths.
     */
    private boolean notificationSent = false;
    /**
     * Set true by any insert, content update or delete done by this run, and reported in the
     * completion broadcast.
     */
    private boolean wasDataUpdated;

    private String logTag = mLogTag;

    /**
     * Construction time, so the logged totalTime covers network waits for all pages.
     */
    private long requestStartTime;

    /**
     * Sum of the local processing spans of onCompletion and each onPageCompletion; network time
     * between pages is excluded.
     */
    private long processingTime;

    /**
     * Cache for getExtensionDisplayName, which fills it on first use.
     */
    private String extensionDisplayName;

    /**
     * Builds a GET request; the second super argument is a label that embeds the account and
     * extension ids. The account number is read once here from the provider.
     */
    public RestPhoneNumbers(long account,
                            Long extension) {
        super(HttpMethod.GET, "phone-numbers(" + account + ") extension(" + extension + ")", LogHttp.HEADER_ONLY, LogHttp.ALL);
        this.account = account;
        this.extension = extension;
        accountNumber = RCMProviderHelper.getAccountNumber(IxleVanApp.getContextRC());
        // Substituting "" keeps later ContentValues and the isExpiredCallerID call from receiving
        // a null account number.
        if (accountNumber == null) {
            accountNumber = "";
        }
        requestStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * With an extension, the path addresses that extension id; without one, it uses the "~"
     * segment that the code applies to the account in both cases.
     */
    @Override
    public String getPath() {
        return extension != null ? "/restapi/v1.0/account/~/extension/" + extension + "/phone-number" : "/restapi/v1.0/account/~/extension/~/phone-number";
    }

    /**
     * Handles the first response. On success it takes the DB lock, then the operation lock, and
     * merges page 1. A single page finishes with deletion of unseen rows, while several pages send
     * the page-2 request and return while still holding the DB lock. Every other path releases the
     * DB lock, checks the main-number caller-ID row, sends the broadcast and starts the
     * extension-name sync thread.
     */
    @Override
    public void onCompletion() {
        MktLog.d("[RC]RestPhoneNumbers", logTag + ".onCompletion : result = "
                + RestApiErrorCodes.getMsg(getResult()));
        long startProcessingTime = SystemClock.elapsedRealtime();
        Context context = IxleVanApp.getContextRC();
        if (context == null) {
            MktLog.e("[RC]RestPhoneNumbers", logTag + ".onCompletion: Context is null.");
        } else {
            // Equals the extension id when one was given, so the delete below targets that
            // extension's rows.
            final long mailboxId = getMailboxId();
            // Only a result of 0 touches the database; any other result falls through to the
            // notification carrying that error code.
            if (getResult() == 0) {
                // This may block for up to about 900 s while another instance owns the lock; on
                // timeout the run is reported as PROCESSING_ERROR without any DB changes.
                if (!LOCK_DB()) {
                    MktLog.e("[RC]RestPhoneNumbers", logTag + ".onCompletion: DB lock failed.");
                    this.setResult(RestApiErrorCodes.PROCESSING_ERROR);
                } else {
                    // Besides serialising writes, LOCK_OP fails if this instance lost DB ownership
                    // to a forced takeover in the meantime.
                    if (!LOCK_OP()) {
                        MktLog.e("[RC]RestPhoneNumbers", logTag
                                + ".onCompletion: DB operation lock failed.");
                        this.setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    } else {
                        try {
                            // A non-empty first page is merged; a missing or empty record set
                            // takes the else branch, which wipes the mailbox's rows.
                            if (phoneNumbersPage != null && phoneNumbersPage.records != null
                                    && !phoneNumbersPage.records.isEmpty()) {
                                // True only for page 1 of several, with sane size limits and a
                                // nextPage link; a one-page answer gives false and is handled as
                                // complete.
                                pagingMode = validation();
                                if (pagingMode) {
                                    MktLog.d("[RC]RestPhoneNumbers", logTag
                                            + ".onCompletion: paging mode.");
                                    totalPages = phoneNumbersPage.paging.totalPages;
                                } else {
                                    MktLog.v("[RC]RestPhoneNumbers", logTag
                                            + ".onCompletion: not paging mode.");
                                }
                                // Resets REST_processed to 0 on every row of the mailbox before
                                // any page is applied; processPage sets it back to 1 for each
                                // number it sees, so the leftovers are exactly the numbers missing
                                // from the server list.
                                markForProcessing(context);
                                processPage(context, phoneNumbersPage);
                                if (!pagingMode) {
                                    // With a single page everything has been seen, so unseen rows
                                    // can be deleted now.
                                    deleteUnProcessedItemsAndCheckConsistency(context);
                                    MktLog.d("[RC]RestPhoneNumbers", logTag
                                            + ".onCompletion: done.");
                                } else {
                                    final RestSession session = RestSession.get(getMailboxId());
                                    if (session == null) {
                                        MktLog.v("[RC]RestPhoneNumbers", logTag
                                                + ".onCompletion: session is null");
                                        this.setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                                    } else {
                                        // Page 1 has just been handled, so 2 is the next expected
                                        // page number checked in onPageCompletion.
                                        currentPage = 2;
                                        final RestPhoneNumbersPageRequest rest = new RestPhoneNumbersPageRequest(account, extension, phoneNumbersPage.navigation.nextPage, currentPage, this);
                                        if (session.sendRequest(rest)) {
                                            MktLog.d("[RC]RestPhoneNumbers", logTag
                                                    + ".onCompletion: request for second page sent");
                                            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
                                            // The finally block below still runs and releases the
                                            // operation lock, but the DB lock stays with this
                                            // instance, and the notification and refresh-time
                                            // update are left to onPageCompletion.
                                            return; // unlock action shall be done when second request is
                                                    // completed, see below
                                        } else {
                                            // The send failure status becomes this request's
                                            // result; rows that were not in page 1 keep
                                            // REST_processed 0 and are not deleted in this run.
                                            this.setStatusFrom(rest);
                                        }
                                    }
                                }

                                // The refresh time is stored only for an explicit extension. In
                                // paging mode this point is reached only when the second request
                                // could not be sent.
                                if (extension != null) {
                                    ContentValues val = new ContentValues(1);
                                    val.put("phoneNumberRefreshTime", System.currentTimeMillis());
                                    // The row is located by ext_mailboxId inside the extensions
                                    // table of the currently signed-in mailbox.
                                    context.getContentResolver().update(UriHelper.getUri("extensions", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                                            val,
                                            "ext_mailboxId = ? ",
                                            new String[]{extension + ""});
                                    MktLog.v("[RC]RestPhoneNumbers", new StringBuilder().append(logTag).append(".onCompletion: ").append("update phonenumber refresh time to extension .").toString());
                                } else {
                                    MktLog.v("[RC]RestPhoneNumbers", new StringBuilder().append(logTag).append(".onCompletion: ").append("update phonenumber refresh time to extension,but extension=").append(extension).append(".").toString());
                                }

                            } else {
                                // no items
                                MktLog.w("[RC]RestPhoneNumbers", logTag
                                        + ".onCompletion: Remove previous records as server returns none.");
                                // No criteria, so every phone_numbers row under this mailbox URI
                                // is removed.
                                final int rows = context.getContentResolver().delete(
                                        UriHelper.getUri("phone_numbers", mailboxId), null,
                                        null);
                                if (rows > 0) {
                                    this.deleted += rows;
                                    wasDataUpdated = true;
                                }
                            }
                        } catch (Throwable dbth) {
                            MktLog.e("[RC]RestPhoneNumbers", logTag
                                    + ".onCompletion: processing exception : " + dbth.toString());
                            this.setResult(RestApiErrorCodes.PROCESSING_ERROR);
                        } finally {
                            // UNLOCK_OP releases sOpLock even when it returns false; false only
                            // means DB ownership was lost while processing.
                            if (!UNLOCK_OP()) {
                                MktLog.e("[RC]RestPhoneNumbers", logTag
                                        + ".onCompletion: DB operation unlock failed.");
                                this.setResult(RestApiErrorCodes.PROCESSING_ERROR);
                            }
                        }
                    }
                    //add main number
                    if (PhoneNumbers.isExpiredCallerID(context, getMailboxId(), accountNumber)) {
                        ContentValues cv = new ContentValues();
                        cv.put("mailboxId", getMailboxId());
                        cv.put("REST_phoneNumber", accountNumber);
                        cv.put("REST_type", "");
                        cv.put("REST_location", "");
                        cv.put("REST_paymentType", "");
                        cv.put("REST_usageType", PhoneNumberUsageType.CompanyNumber.name());
                        cv.put("REST_features_CallerId", 1);
                        cv.put("REST_features_SmsSender", 0);
                        cv.put("REST_processed", 1);
                        cv.put("extension_name", getExtensionDisplayName());
                        cv.put("account_number", accountNumber);
                        context.getContentResolver().insert(UriHelper.getUri("phone_numbers"), cv);
                    }

                    // Reached on every path after a successful LOCK_DB except the paging return
                    // above.
                    UNLOCK_DB();
                }
            }
            // Clears paging mode so that a stray page completion arriving later is ignored by
            // onPageCompletion.
            pagingMode = false;
            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
            sendNotification(context);
            // The extension-name sync runs on a new thread after every onCompletion that does not
            // return early; onPageCompletion does not start it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PhoneNumberHelper.synExtensionName(context);
                }
            }).start();
        }
    }

    /**
     * Called by each page request's onCompletion. A null context releases the DB lock without a
     * broadcast. A page that arrives outside paging mode, or with an unexpected number, releases
     * the lock and notifies. Otherwise the page is merged under the operation lock, and the method
     * either requests the next page and returns while keeping the DB lock, or ends the run.
     */
    private void onPageCompletion(RestPhoneNumbersPageRequest rest) {
        MktLog.d("[RC]RestPhoneNumbers", logTag + ".onPageCompletion {page=" + rest.mPage
                + "} with result = " + RestApiErrorCodes.getMsg(rest.getResult()));
        long startProcessingTime = SystemClock.elapsedRealtime();
        Context context = IxleVanApp.getContextRC();
        if (context == null) {
            MktLog.e("[RC]RestPhoneNumbers", logTag + ".onPageCompletion: Context is null.");
            pagingMode = false;
            UNLOCK_DB();
        } else if (!pagingMode) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".onPageCompletion: however it is not in paging mode.");
            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
            UNLOCK_DB();
            sendNotification(context);
        } else if (currentPage != rest.mPage) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".onPageCompletion: unexpected page " + rest.mPage);
            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
            UNLOCK_DB();
            sendNotification(context);
        } else {
            // A failed page HTTP result skips all DB work and goes to setStatusFrom below.
            if (rest.getResult() == 0) {
                if (!LOCK_OP()) {
                    MktLog.e("[RC]RestPhoneNumbers", logTag
                            + ".onPageCompletion: DB operation lock failed.");
                    this.setResult(RestApiErrorCodes.PROCESSING_ERROR);
                } else {
                    try {
                        // An empty page ends the run with only a warning; unseen rows keep
                        // REST_processed 0 and are not deleted.
                        if (rest.mPhoneNumbersPage != null && rest.mPhoneNumbersPage.records != null
                                && !rest.mPhoneNumbersPage.records.isEmpty()) {
                            this.processPage(context, rest.mPhoneNumbersPage);
                            // Example with totalPages 3: page 2 arrives with currentPage 2, so
                            // page 3 is requested and currentPage becomes 3; when page 3 arrives,
                            // 3 >= 3, so unseen rows are deleted.
                            if (currentPage >= totalPages) {
                                // the last page received
                                deleteUnProcessedItemsAndCheckConsistency(context);
                                MktLog.d("[RC]RestPhoneNumbers", logTag
                                        + ".onPageCompletion: done.");
                            } else {
                                // Continuing needs the absolute nextPage link from this page;
                                // without it the run ends as PROCESSING_ERROR, with earlier pages
                                // merged and no deletion.
                                if (rest.mPhoneNumbersPage.navigation == null
                                        || TextUtils.isEmpty(rest.mPhoneNumbersPage.navigation.nextPage)) {
                                    MktLog.e("[RC]RestPhoneNumbers", logTag
                                            + ".onPageCompletion: navigation is null or nextPage is null/empty.");
                                    this.setResult(RestApiErrorCodes.PROCESSING_ERROR);
                                } else {
                                    final RestSession session = RestSession.get(getMailboxId());
                                    if (session == null) {
                                        MktLog.v("[RC]RestPhoneNumbers", logTag
                                                + ".onPageCompletion: session is null");
                                        this.setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                                    } else {
                                        // Incremented before the request is built, so the request
                                        // carries the number that the next onPageCompletion will
                                        // compare against.
                                        currentPage++;
                                        final RestPhoneNumbersPageRequest r = new RestPhoneNumbersPageRequest(account, extension, rest.mPhoneNumbersPage.navigation.nextPage, currentPage, this);
                                        if (session.sendRequest(r)) {
                                            MktLog.d("[RC]RestPhoneNumbers", logTag
                                                    + ".onPageCompletion: request sent for page " + currentPage);
                                            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
                                            // As in onCompletion, the finally block frees the
                                            // operation lock while the DB lock stays owned across
                                            // the wait for the next page.
                                            return; // unlock action shall be done when next request is
                                                    // completed
                                        } else {
                                            this.setStatusFrom(r);
                                        }
                                    }
                                }
                            }
                        } else {
                            MktLog.w("[RC]RestPhoneNumbers", logTag
                                    + ".onPageCompletion: empty records.");
                        }
                    } catch (Throwable dbth) {
                        MktLog.e("[RC]RestPhoneNumbers", logTag
                                + ".onPageCompletion: processing exception : " + dbth.toString());
                        this.setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    } finally {
                        if (!UNLOCK_OP()) {
                            MktLog.e("[RC]RestPhoneNumbers", logTag
                                    + ".onPageCompletion: DB operation unlock failed.");
                            this.setResult(RestApiErrorCodes.PROCESSING_ERROR);
                        }
                    }
                }
            } else {
                // Copies the failed page request's status into this request, so the broadcast
                // reports the page failure.
                this.setStatusFrom(rest);
            }
            // All branches below end the run: paging is cleared, the DB lock is released and the
            // broadcast is sent.
            pagingMode = false;
            processingTime += SystemClock.elapsedRealtime() - startProcessingTime;
            UNLOCK_DB();
            sendNotification(context);
        }
    }

    /**
     * Follow-up request for one later page. It targets the absolute nextPage URI of the previous
     * page, parses its body with the same parser as the first page, and hands its completion to
     * the owning RestPhoneNumbers, which does all database work.
     */
    private static class RestPhoneNumbersPageRequest extends RestRequest {

        public RestPhoneNumbersPageRequest(long account,
                                           Long extension,
                                           String uri,
                                           int page,
                                           RestPhoneNumbers owner) {

            super(HttpMethod.GET, "phone-numbers-page(" + account + ") extension(" + extension + ")",
                    LogHttp.HEADER_ONLY, LogHttp.ALL);
            // Appends the page number so log lines of the different page requests can be told
            // apart.
            mLogTag += "{page:" + page + "}";
            mUri = uri;
            mOwner = owner;
            mPage = page;
        }

        @Override
        public void onCompletion() {
            // The owner validates the page number and paging state; this class keeps no DB state
            // of its own.
            mOwner.onPageCompletion(this);
        }

        @Override
        public void onResponse(Reader response,
                InputStream responseStream,
                String contentType,
                String contentEncoding,
                long length,
                Header[] headers) throws IOException {

            MktLog.d("[RC]RestPhoneNumbersPageRequest", mLogTag + ".onResponse");

            // A wrong or missing content type is only logged; parsing is attempted anyway and
            // throws if the body is not JSON.
            if (contentType == null || !contentType.contains("application/json")) {
                MktLog.w("[RC]RestPhoneNumbersPageRequest", mLogTag + ".onResponse : Invalid content type");
            }

            mPhoneNumbersPage = RestPhoneNumbers.parseResponse(mLogTag, response);
        }

        @Override
        public String getPath() {
            //Actually, we reset here a full URI
            return null;
        }

        /**
         * Supplies the full nextPage link received in the previous page's navigation block.
         */
        @Override
        public String getURI() {
            return mUri;
        }

        /**
         * Filled by onResponse and left null when no body was parsed, a case onPageCompletion
         * treats as an empty page.
         */
        PhoneNumbersPage mPhoneNumbersPage;
        /**
         * Owner whose onPageCompletion receives this request.
         */
        RestPhoneNumbers mOwner;
        /**
         * Absolute URI returned by getURI.
         */
        String mUri;
        /**
         * Page number checked against the owner's currentPage.
         */
        int mPage;
    }

    /**
     * Decides whether the first response starts a multi-page chain; every failing check logs and
     * yields false. Example: page 1, totalPages 4, perPage 100 and a nextPage link gives true.
     * Page 1 with totalPages 1 gives false without an error log, which is the normal single-page
     * case. perPage 200 with totalPages 600 gives 120000 > 100000 and is rejected.
     */
    private boolean validation() {
        boolean result = false;
        if (phoneNumbersPage == null) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".validation: page info is null");
        } else if (phoneNumbersPage.paging == null) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".validation: paging info is null");
        } else if (phoneNumbersPage.paging.page != 1 || phoneNumbersPage.paging.page <= 0) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".validation: invalid page " + phoneNumbersPage.paging.page);
        } else if (phoneNumbersPage.paging.totalPages <= 0) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".validation: invalid totalPages " + phoneNumbersPage.paging.totalPages);
        } else if (phoneNumbersPage.paging.page == phoneNumbersPage.paging.totalPages) {
            result = false;
        } else if (phoneNumbersPage.paging.totalPages > 1000) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".validation: very huge paging.totalPages " + phoneNumbersPage.paging.totalPages);
        } else if (phoneNumbersPage.paging.totalElements > 100000) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".validation: very huge paging.totalElements " + phoneNumbersPage.paging.totalElements);
        } else if (phoneNumbersPage.paging.perPage <= 0) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".validation: perPage is negative or zero ");
        } else if (phoneNumbersPage.paging.perPage * phoneNumbersPage.paging.totalPages > 100000) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".validation: Very huge number of elements (perPage*totalPages) "
                    + phoneNumbersPage.paging.perPage * phoneNumbersPage.paging.totalPages);
        } else if (phoneNumbersPage.navigation == null
                || TextUtils.isEmpty(phoneNumbersPage.navigation.nextPage)) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".onCompletion: navigation is null or nextPage is null/empty.");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Sends the completion broadcast once per instance. It stores the poll time as the current
     * time on success, or 0 on failure, then broadcasts a RestPhoneNumbersCompletion guarded by an
     * internal permission. After that it replaces the stored caller ID with the account number
     * when isExpiredCallerID returns true for the current caller ID and false for the account
     * number. Any Throwable is only logged.
     */
    private void sendNotification(Context context) {
        if (!notificationSent) {
            try {
                MktLog.d("[RC]RestPhoneNumbers", new StringBuffer().append(logTag).append(".sendNotification result:").append(RestApiErrorCodes.getMsg(getResult())).append("; wasUpdated:").append(wasDataUpdated).append("; deleted:").append(deleted).append("; updated:").append(updated).append("; added:").append(added).append("; totalTime:").append(SystemClock.elapsedRealtime() - requestStartTime).append("; procTime:").append(processingTime).toString());
                // 0 is stored as the poll time on failure; only a success records the current
                // time.
                long t = 0;
                if (getResult() == 0) {
                    t = System.currentTimeMillis();
                }
                RCMProviderHelper.setLastRestPhoneNumbersPollTime(context, t, account);
                Intent notificationIntent = new Intent("com.ringcentralapp.android.restapi.account.REST_PHONE_NUMBERS_COMPLETION_NOTIFICATION");
                notificationIntent.putExtra("com.ringcentralapp.android.restapi.account.REST_PHONE_NUMBERS_COMPLETION_NOTIFICATION_TAG",
                        new RestPhoneNumbersCompletion(this.account,
                                                       this.getFactoryId(),
                                                       this.getMailboxId(),
                                                       this.getId(),
                                                       getResult(),
                                                       wasDataUpdated)
                );
                // The broadcast is limited to receivers holding the permission named in the second
                // argument.
                context.sendBroadcast(notificationIntent, "com.ringcentralapp.android.INTERNAL_PERMISSION");
                // Set only after sendBroadcast returns, so a throw before this point leaves a
                // later call free to try again.
                notificationSent = true;
                // This check uses the current caller ID stored in the provider, not the mailbox of
                // this request.
                String currentCallerId = RCMProviderHelper.getCallerID(context);
                if (!TextUtils.isEmpty(currentCallerId) && PhoneNumbers.isExpiredCallerID(context, currentCallerId)) {
                    MktLog.w("[RC]RestPhoneNumbers", "Cuerrent callerId " + TextFormatUtils.maskSensitiveInfoLeaveLast4(currentCallerId) + " is not in CallerIds, set main as default");
                    String accountNumber = RCMProviderHelper.getAccountNumber(context);
                    if (!PhoneNumbers.isExpiredCallerID(context, accountNumber)) {
                        RCMProviderHelper.saveCallerID(context, accountNumber);
                    }
                }
            } catch (Throwable th) {
                MktLog.e("[RC]RestPhoneNumbers", logTag
                        + ".onCompletion: broadcast sending failed: " + th.toString());
            }
        }
    }

    /**
     * Parses the first page body into phoneNumbersPage for onCompletion; a JSON error raised by
     * JsonReader propagates out of this method as an IOException.
     */
    @Override
    public void onResponse(Reader response,
                           InputStream responseStream,
                           String contentType,
                           String contentEncoding,
                           long length,
                           Header[] headers) throws IOException {

        MktLog.d("[RC]RestPhoneNumbers", logTag + "onResponse");

        if (contentType == null || !contentType.contains("application/json")) {
            MktLog.w("[RC]RestPhoneNumbers", logTag + "onResponse : Invalid content type");
        }

        this.phoneNumbersPage = parseResponse(logTag, response);
    }

    /**
     * One phone number from the server or from a DB row. equals compares every content field but
     * ignores id and processed, which is how processPageContent tells unchanged numbers from
     * changed ones. hashCode returns one constant, which stays consistent with that equals.
     */
    static public class PhoneNumberRecord {

        public long id; //of number
        public String phoneNumber;
        public String paymentType;
        public String type;
        public String usageType;
        public String location;
        /**
         * Set from the "CallerId" entry of the JSON features array, or from REST_features_CallerId
         * != 0 for DB rows.
         */
        public boolean callerId;
        public boolean smsSender;

        /**
         * For parsed records, false means not yet matched to a DB row or queued for adding; for
         * records read from the DB, it mirrors the REST_processed column.
         */
        private boolean processed;

        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if (other != null && other instanceof PhoneNumberRecord) {
                if (other == this) {
                    result = true;
                } else {
                    PhoneNumberRecord another = (PhoneNumberRecord) other;
                    // TextUtils.equals treats two nulls as equal, so a field missing on both sides
                    // does not make the records differ.
                    result = (TextUtils.equals(this.phoneNumber, another.phoneNumber)
                            && TextUtils.equals(this.paymentType, another.paymentType)
                            && TextUtils.equals(this.type, another.type)
                            && TextUtils.equals(this.usageType, another.usageType)
                            && TextUtils.equals(this.location, another.location)
                            && this.callerId == another.callerId
                            && this.smsSender == another.smsSender);
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return 12787;
        }

        @Override
        public String toString() {
            // Multi-line dump with null fields shown as "NULL" and blank ones as "EMPTY".
            return new StringBuffer("Number: ")
                    .append("  phoneNumber:").append(getLogString(phoneNumber)).append('\n')
                    .append("  paymentType:").append(getLogString(paymentType)).append('\n')
                    .append("  type:").append(getLogString(type)).append('\n')
                    .append("  usageType:").append(getLogString(usageType)).append('\n')
                    .append("  location:").append(getLogString(location)).append('\n')
                    .append("  CallerId:").append(callerId).append('\n')
                    .append("  SmsSender:").append(smsSender).append('\n')
                    .append("  processed:").append(processed)
                    .toString();
        }
    }

    /**
     * Returns "NULL" for null and "EMPTY" for whitespace-only input; any other string is returned
     * unchanged, without trimming.
     */
    private static final String getLogString(String s) {
        if (s == null) {
            s = "NULL";
        } else if (s.trim().length() == 0) {
            s = "EMPTY";
        }
        return s;
    }

    /**
     * One parsed response body. records is keyed by the trimmed phone number, so a number repeated
     * in one response keeps only its last entry. Any of the three fields stays null when the
     * corresponding JSON key is absent.
     */
    private static class PhoneNumbersPage {

        HashMap<String, PhoneNumberRecord> records;
        RestRequestPaging paging;
        RestRequestNavigation navigation;
    }

    /**
     * Deletes the mailbox rows still carrying REST_processed 0, meaning numbers absent from every
     * page of this run, and counts them as deleted. A delete error is only logged, and
     * checkConsistency runs in either case.
     */
    private void deleteUnProcessedItemsAndCheckConsistency(Context context) throws IOException {
        try {
            final int rows = context.getContentResolver().delete(
                    UriHelper.getUri("phone_numbers", getMailboxId()),
                    "REST_processed = 0",
                    null);
            if (rows > 0) {
                this.deleted += rows;
                wasDataUpdated = true;
                MktLog.d("[RC]RestPhoneNumbers", logTag
                        + ".deleteUnProcessedItems: number of deleted items is " + rows);
            }
        } catch (Throwable error) {
            MktLog.w("[RC]RestPhoneNumbers", logTag + ".deleteUnProcessedItems: error: "
                    + error.getMessage(), error);
        }
        checkConsistency(context);
    }

    // set flag of processing state to all records
    private void markForProcessing(Context context) throws IOException {
        // A failure is rethrown as IOException, so onCompletion's catch turns it into
        // PROCESSING_ERROR before processPage can run; the logged row count is the number of rows
        // reset.
        try {
            final ContentValues cv = new ContentValues();
            cv.put("REST_processed", 0);
            final int rows = context.getContentResolver().update(
                    UriHelper.getUri("phone_numbers", getMailboxId()),
                    cv, null, null);
            MktLog.d("[RC]RestPhoneNumbers", logTag
                    + ".markForProcessing: current records number in the data-base is " + rows);
        } catch (Throwable error) {
            final String message = logTag + ".markForProcessing: error: " + error.getMessage();
            MktLog.w("[RC]RestPhoneNumbers", message, error);
            throw new IOException(message);
        }
    }

    /**
     * Splits one page into unchanged, changed and new numbers by comparing it with the DB, then
     * writes each group. Unchanged and changed rows are updated by phone number (only changed ones
     * are counted), and new ones are bulk-inserted with REST_processed 1. Invalid input or any
     * write failure throws IOException to the caller's catch.
     */
    private void processPage(Context context,
                             PhoneNumbersPage page) throws IOException {
        // An empty page is refused here, so callers check for records before calling.
        if (context == null || page == null || page.records == null || page.records.isEmpty()) {
            final String message = logTag + ".processPage: invalid parameters.";
            MktLog.e("[RC]RestPhoneNumbers", message);
            throw new IOException(message);
        }

        final ArrayList<PhoneNumberRecord> notChangedRecords = new ArrayList<PhoneNumberRecord>();
        final ArrayList<PhoneNumberRecord> needToUpdateRecords = new ArrayList<PhoneNumberRecord>();
        final ArrayList<PhoneNumberRecord> needToAddRecords = new ArrayList<PhoneNumberRecord>();
        processPageContent(context, page.records, notChangedRecords, needToUpdateRecords, needToAddRecords);

        if (!notChangedRecords.isEmpty()) {
            for (PhoneNumberRecord r : notChangedRecords) {
                MktLog.v("[RC]RestPhoneNumbers", logTag
                        + ".processPage: mark as processed (not changed) " + TextFormatUtils.maskSensitiveInfoLeaveLast4(r.phoneNumber));
                // Unchanged rows are still written so that REST_processed returns to 1 and they
                // survive deleteUnProcessedItems; the write also refreshes extension_name and
                // account_number.
                updateRecordInDataBase(context, r, false);
            }
        }

        if (!needToUpdateRecords.isEmpty()) {
            for (PhoneNumberRecord r : needToUpdateRecords) {
                MktLog.v("[RC]RestPhoneNumbers", logTag
                        + ".processPage: update content " + TextFormatUtils.maskSensitiveInfoLeaveLast4(r.phoneNumber));
                // true makes updateRecordInDataBase add to the updated counter and set
                // wasDataUpdated.
                updateRecordInDataBase(context, r, true);
            }
        }

        if (!needToAddRecords.isEmpty()) {
            // Each new row is tied to this mailbox and to the cached extension display name.
            final ArrayList<ContentValues> listToAdd = new ArrayList<ContentValues>();
            for (Iterator<PhoneNumberRecord> it = needToAddRecords.iterator(); it.hasNext(); ) {
                PhoneNumberRecord r = it.next();
                final ContentValues cv = new ContentValues();
                cv.put("mailboxId", getMailboxId());
                cv.put("REST_phoneNumber", r.phoneNumber);
                cv.put("REST_type", r.type);
                cv.put("REST_location", r.location);
                cv.put("REST_paymentType", r.paymentType);
                cv.put("REST_usageType", r.usageType);
                cv.put("REST_features_CallerId", r.callerId ? 1 : 0);
                cv.put("REST_features_SmsSender", r.smsSender ? 1 : 0);
                cv.put("REST_processed", 1);
                cv.put("extension_name", getExtensionDisplayName());
                cv.put("account_number", accountNumber);
                listToAdd.add(cv);
            }
            if (listToAdd != null && !listToAdd.isEmpty()) {
                try {
                    final int rows = context.getContentResolver().bulkInsert(
                            UriHelper.getUri("phone_numbers"),
                            listToAdd.toArray(new ContentValues[listToAdd.size()]));
                    // A short insert is only logged; the counters grow by the rows the provider
                    // reports, not by the rows requested.
                    if (rows != listToAdd.size()) {
                        MktLog.e("[RC]RestPhoneNumbers", logTag
                                + ".processPage: adding incorrect, shall be added  "
                                + listToAdd.size() + ", but added " + rows);
                    }
                    if (rows > 0) {
                        MktLog.v("[RC]RestPhoneNumbers", logTag
                                + ".processPage: added number : " + rows);
                        this.added += rows;
                        this.wasDataUpdated = true;
                    }
                } catch (Throwable error) {
                    final String message = logTag + ".processPage: (add) error: " + error.getMessage();
                    MktLog.e("[RC]RestPhoneNumbers", message, error);
                    throw new IOException(message);
                }
            }
        }
    }

    /**
     * Reads every phone_numbers row of the mailbox in cursor order. It logs rows still marked
     * unprocessed and collects the _id of each row whose phone number already appeared earlier,
     * then deletes those rows one by one, keeping the first occurrence. Example: rows 3, 7 and 9
     * where row 7 repeats row 3's number gives a delete of row 7 only. A null cursor does nothing.
     */
    private void checkConsistency(Context context) throws IOException {
        final ContentResolver resolver = context.getContentResolver();
        final String[] projection = {"_id",
                "mailboxId",
                "REST_id",
                "REST_phoneNumber",
                "REST_paymentType",
                "REST_type",
                "REST_usageType",
                "REST_location",
                "REST_features_CallerId",
                "REST_features_SmsSender",
                "REST_processed"};
        // The query goes through the "phone_numbers_without_mailbox_id" URI, with the mailbox
        // restricted by the selection argument instead.
        final Cursor cursor = resolver.query(
                UriHelper.getUri("phone_numbers_without_mailbox_id"),
                projection,
                "mailboxId = ?",
                new String[]{getMailboxId() + ""},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int count = 0;
                boolean fullScan = false;
                final ArrayList<Long> toDeleteList = new ArrayList<Long>();
                final ArrayList<String> list = new ArrayList<String>();
                do {
                    final PhoneNumberRecord r = new PhoneNumberRecord();
                    final long dbId = cursor.getLong(cursor.getColumnIndex("_id"));
                    r.id = cursor.getLong(cursor.getColumnIndex("REST_id"));
                    r.phoneNumber = cursor.getString(cursor.getColumnIndex("REST_phoneNumber"));
                    r.location = cursor.getString(cursor.getColumnIndex("REST_location"));
                    r.paymentType = cursor.getString(cursor.getColumnIndex("REST_paymentType"));
                    r.type = cursor.getString(cursor.getColumnIndex("REST_type"));
                    r.usageType = cursor.getString(cursor.getColumnIndex("REST_usageType"));
                    r.callerId = cursor.getInt(cursor.getColumnIndex("REST_features_CallerId")) != 0;
                    r.smsSender = cursor.getInt(cursor.getColumnIndex("REST_features_SmsSender")) != 0;
                    r.processed = cursor.getInt(cursor.getColumnIndex("REST_processed")) != 0;
                    ++count;
                    if (!r.processed) {
                        MktLog.e("[RC]RestPhoneNumbers", logTag
                                + ".checkConsistency: not in processed state : " + TextFormatUtils.maskSensitiveInfoLeaveLast4(r.phoneNumber));
                    }
                    // The check is linear in the rows seen so far; two rows with a null number
                    // also count as duplicates.
                    if (list.contains(r.phoneNumber)) {
                        MktLog.e("[RC]RestPhoneNumbers", logTag
                                + ".checkConsistency: duplicate detected : " + TextFormatUtils.maskSensitiveInfoLeaveLast4(r.phoneNumber));
                        toDeleteList.add(dbId);
                    } else {
                        list.add(r.phoneNumber);
                    }
                } while (cursor.moveToNext() && !fullScan);
                cursor.close();
                if (toDeleteList != null && !toDeleteList.isEmpty()) {
                    for (Long dbId : toDeleteList) {
                        try {
                            // Each duplicate is removed by its row _id under the mailbox URI; a
                            // failed delete is logged and the loop goes on.
                            context.getContentResolver().delete(
                                    UriHelper.getUri("phone_numbers", getMailboxId()),
                                    "_id = " + dbId,
                                    null);
                        } catch (Throwable error) {
                            MktLog.w("[RC]RestPhoneNumbers", logTag
                                    + ".checkConsistency: deletion error: "
                                    + error.getMessage(), error);
                        }
                    }
                } else {
                    MktLog.v("[RC]RestPhoneNumbers", logTag
                            + ".checkConsistency: done, number of records is " + count);
                }
            } else {
                cursor.close();
            }
        }
    }

    /**
     * Walks the mailbox's DB rows and, for each row, finds the page records not yet marked
     * processed that share its number. Each match is marked and classified as unchanged or changed
     * by equals. The walk stops early once every page record has matched, and records still
     * unmatched are queued for adding. Example: page {A, B, C} against rows A (same), B (changed)
     * and D gives A unchanged, B updated and C added; D is left with REST_processed 0.
     */
    private void processPageContent(Context context,
                                    HashMap<String, PhoneNumberRecord> records,
                                    List<PhoneNumberRecord> notChangedRecords,
                                    List<PhoneNumberRecord> needToUpdateRecords,
                                    List<PhoneNumberRecord> needToAddRecords) throws IOException {

        final ContentResolver resolver = context.getContentResolver();
        final String[] projection = {"_id",
                "mailboxId",
                "REST_id",
                "REST_phoneNumber",
                "REST_paymentType",
                "REST_type",
                "REST_usageType",
                "REST_location",
                "REST_features_CallerId",
                "REST_features_SmsSender",
                "REST_processed"};
        final Cursor cursor = resolver.query(
                UriHelper.getUri("phone_numbers_without_mailbox_id"),
                projection,
                "mailboxId = ?",
                new String[]{getMailboxId() + ""},
                null);

        // With no cursor, every page record is treated as new.
        if (cursor == null) {
            markAllForAdding(records, needToAddRecords);
        } else {
            if (cursor.moveToFirst()) {
                boolean fullScan = false;
                do {
                    final PhoneNumberRecord record = new PhoneNumberRecord();
                    record.id = cursor.getLong(cursor.getColumnIndex("REST_id"));
                    record.phoneNumber = cursor.getString(cursor.getColumnIndex("REST_phoneNumber"));
                    record.location = cursor.getString(cursor.getColumnIndex("REST_location"));
                    record.paymentType = cursor.getString(cursor.getColumnIndex("REST_paymentType"));
                    record.type = cursor.getString(cursor.getColumnIndex("REST_type"));
                    record.usageType = cursor.getString(cursor.getColumnIndex("REST_usageType"));
                    record.callerId = cursor.getInt(cursor.getColumnIndex("REST_features_CallerId")) != 0;
                    record.smsSender = cursor.getInt(cursor.getColumnIndex("REST_features_SmsSender")) != 0;
                    record.processed = cursor.getInt(cursor.getColumnIndex("REST_processed")) != 0;
                    for (PhoneNumberRecord r : records.values()) {
                        // Because matched records become processed, each page record is classified
                        // at most once even when the DB holds several rows with its number.
                        if (r.processed == false
                                && r.phoneNumber.equals(record.phoneNumber)) {
                            // markForProcessing zeroed every row at the start of the run, so a row
                            // already marked processed here was written by an earlier page of this
                            // same run.
                            if (record.processed) {
                                MktLog.w("[RC]RestPhoneNumbers",
                                        logTag
                                                + ".processPageContent : a record in db already marked as processed (duplication in response), num: "
                                                + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber));
                            }
                            r.processed = true;
                            // equals ignores id and processed, so only content differences send
                            // the record to the update list.
                            if (r.equals(record)) {
                                notChangedRecords.add(r);
                            } else {
                                needToUpdateRecords.add(r);
                            }
                        }
                    }
                    // Recomputed after each row: true once every record of the page has found its
                    // DB row, which ends the cursor walk.
                    fullScan = true;
                    for (PhoneNumberRecord r : records.values()) {
                        if (!r.processed) {
                            fullScan = false;
                            break;
                        }
                    }
                } while (cursor.moveToNext() && !fullScan);
                cursor.close();
                if (!fullScan) {
                    // the rest are absent in DB
                    for (PhoneNumberRecord r : records.values()) {
                        if (!r.processed) {
                            r.processed = true; // need it for correct processing of
                                                // duplication
                            needToAddRecords.add(r);
                        }
                    }
                }
            } else {
                // data-base is empty
                markAllForAdding(records, needToAddRecords);
                cursor.close();
            }
        }
    }

    /**
     * Queues every record of the map for insertion without touching processed; null or an empty
     * map throws IOException instead.
     */
    private void markAllForAdding(HashMap<String, PhoneNumberRecord> records,
                                  List<PhoneNumberRecord> needToAddRecords) throws IOException {
        if (records == null || records.isEmpty()) {
            final String message = logTag + ".markAllForAdding - nothing to be added";
            MktLog.e("[RC]RestPhoneNumbers", message);
            throw new IOException(message);
        }
        for (PhoneNumberRecord r : records.values()) {
            needToAddRecords.add(r);
        }
    }

    /**
     * Writes a record's content to every row of the mailbox with the same REST_phoneNumber and
     * sets REST_processed 1. With updateOrMark true the rows count as updated and wasDataUpdated
     * is set; with false the rows are only re-marked. A count other than 1 is logged, and 0 throws
     * IOException, which aborts the rest of the page.
     */
    private void updateRecordInDataBase(Context context,
                                        PhoneNumberRecord record,
                                        boolean updateOrMark) throws IOException {
        int rows;
        try {
            final ContentValues cv = new ContentValues();
            cv.put("REST_type", record.type);
            cv.put("REST_location", record.location);
            cv.put("REST_paymentType", record.paymentType);
            cv.put("REST_usageType", record.usageType);
            cv.put("REST_features_CallerId", record.callerId ? 1 : 0);
            cv.put("REST_features_SmsSender", record.smsSender ? 1 : 0);
            cv.put("REST_processed", 1);
            cv.put("extension_name", getExtensionDisplayName());
            cv.put("account_number", accountNumber);
            rows = context.getContentResolver().update(UriHelper.getUri("phone_numbers", getMailboxId()), cv,
                    "REST_phoneNumber = ?",
                    new String[]{record.phoneNumber});
            // More than one row can match when the table holds duplicates of one number; all of
            // them are updated, and checkConsistency removes the extras later.
            if (rows != 1) {
                MktLog.w("[RC]RestPhoneNumbers", logTag
                        + ".updateRecordInDataBase: update for "
                        + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber) + " returned " + rows);
            }
            if (updateOrMark) {
                updated += rows;
                wasDataUpdated = true;
            }
        } catch (Throwable error) {
            final String message = logTag + ".updateRecordInDataBase: error: "
                    + error.getMessage();
            MktLog.e("[RC]RestPhoneNumbers", message, error);
            throw new IOException(message);
        }
        // This check sits outside the try, so its IOException reaches the caller directly rather
        // than through the wrapping catch.
        if (rows == 0) {
            MktLog.e("[RC]RestPhoneNumbers", logTag
                    + ".updateRecordInDataBase: update returned 0 for " + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber));
            final String message = logTag + ".updateRecordInDataBase: update returned 0 for "
                    + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber);
            MktLog.e("[RC]RestPhoneNumbers", message);
            throw new IOException(message);
        }
    }

    /**
     * Reads one top-level JSON object, filling records, paging and navigation from their keys and
     * skipping any other key with an info log. Keys that are absent leave null fields, which
     * callers check before use.
     */
    private static PhoneNumbersPage parseResponse(String logTag,
                                                  Reader response) throws IOException {
        PhoneNumbersPage result = new PhoneNumbersPage();
        JsonReader jReader = new JsonReader(response);
        jReader.beginObject();
        while (jReader.hasNext()) {
            String item = jReader.nextName();

            if (item.equals("records")) {
                result.records = readRecordsArray(logTag, jReader);
                continue;
            }

            if (item.equals("paging")) {
                result.paging = RestRequestPaging.onPagingElementResponse(jReader);
                continue;
            }

            if (item.equals("navigation")) {
                result.navigation = RestRequestNavigation.onNavigationElementResponse(jReader);
                continue;
            }

            jReader.skipValue();
            MktLog.i("[RC]RestPhoneNumbers", logTag + " unknown/unprocessed item " + item);
        }
        jReader.endObject();

        return result;
    }

    /**
     * Reads the records array into a map keyed by trimmed phone number. Each object's known keys
     * fill a PhoneNumberRecord, and the features array sets the two boolean flags. type, usageType
     * and paymentType values outside their enums are only logged and kept as given. A record is
     * stored only when its number is non-empty and the parser reports it fully valid; a later
     * duplicate replaces an earlier one.
     */
    private static HashMap<String, PhoneNumberRecord> readRecordsArray(String logTag,
                                                                       JsonReader jReader) throws IOException {
        final HashMap<String, PhoneNumberRecord> list = new HashMap<String, PhoneNumberRecord>();
        jReader.beginArray();
        while (jReader.hasNext()) {

            jReader.beginObject();
            final PhoneNumberRecord record = new PhoneNumberRecord();
            while (jReader.hasNext()) {
                String item = jReader.nextName();
                if (item.equals("id")) {
                    record.id = jReader.nextLong();
                } else if (item.equals("phoneNumber")) {
                    record.phoneNumber = jReader.nextString();
                } else if (item.equals("paymentType")) {
                    record.paymentType = jReader.nextString();
                    if (TextUtils.isEmpty(record.paymentType)) {
                        MktLog.w("[RC]RestPhoneNumbers", logTag
                                + ".response: records : paymentType specified, but empty");
                    }
                } else if (item.equals("type")) {
                    record.type = jReader.nextString();
                    if (TextUtils.isEmpty(record.type)) {
                        MktLog.w("[RC]RestPhoneNumbers", logTag
                                + ".response: records : type specified, but empty");
                    }
                } else if (item.equals("usageType")) {
                    record.usageType = jReader.nextString();
                    if (TextUtils.isEmpty(record.usageType)) {
                        MktLog.w("[RC]RestPhoneNumbers", logTag
                                + ".response: records : usageType specified, but empty");
                    }
                } else if (item.equals("location")) {
                    record.location = jReader.nextString();
                    if (TextUtils.isEmpty(record.location)) {
                        MktLog.w("[RC]RestPhoneNumbers", logTag
                                + ".response: records : location specified, but empty");
                    }
                } else if (item.equals("features")) {
                    // features is a string array, and a failure reading one element is logged
                    // without stopping the loop.
                    jReader.beginArray();
                    while (jReader.hasNext()) {
                        try {
                            String temp = jReader.nextString();
                            if (TextUtils.isEmpty(temp)) {
                                MktLog.w("[RC]RestPhoneNumbers", logTag
                                        + ".response: records : invalid value of a feature");
                            } else if ("CallerId".equals(temp)) {
                                record.callerId = true;
                            } else if ("SmsSender".equals(temp)) {
                                record.smsSender = true;
                            } else {
                                MktLog.w("[RC]RestPhoneNumbers", logTag
                                        + ".response: records : unknown feature :" + temp);
                            }
                        } catch (Throwable th) {
                            MktLog.w("[RC]RestPhoneNumbers", logTag
                                    + ".response: records : invalid format of a feature: "
                                    + th.toString());
                        }
                    }
                    jReader.endArray();
                } else {
                    // Unknown keys are consumed with skipValue so the reader stays positioned on
                    // the next name.
                    jReader.skipValue();
                    MktLog.w("[RC]RestPhoneNumbers", logTag + " unknown record item " + item);
                }
            }
            jReader.endObject();
            // The three enum checks below only log; they do not drop the record or change its
            // value.
            boolean unknown = false;
            if (!TextUtils.isEmpty(record.type)) {
                unknown = true;
                for (RestPhoneNumberType t : RestPhoneNumberType.values()) {
                    if (t.name().equals(record.type)) {
                        unknown = false;
                        break;
                    }
                }
                if (unknown) {
                    MktLog.w("[RC]RestPhoneNumbers", logTag + " unknown type "
                            + record.type);
                }
            }
            unknown = false;
            if (!TextUtils.isEmpty(record.usageType)) {
                unknown = true;
                for (RestPhoneUsageType t : RestPhoneUsageType.values()) {
                    if (t.name().equals(record.usageType)) {
                        unknown = false;
                        break;
                    }
                }
                if (unknown) {
                    MktLog.w("[RC]RestPhoneNumbers", logTag + " unknown usageType "
                            + record.usageType);
                }
            }
            unknown = false;
            if (!TextUtils.isEmpty(record.paymentType)) {
                unknown = true;
                for (RestPhonePaymentType t : RestPhonePaymentType.values()) {
                    if (t.name().equals(record.paymentType)) {
                        unknown = false;
                        break;
                    }
                }
                if (unknown) {
                    MktLog.w("[RC]RestPhoneNumbers", logTag + " unknown paymentType "
                            + record.paymentType);
                }
            }

            // Records without a usable number are dropped here and never reach the DB merge, which
            // relies on non-null numbers for matching.
            if (TextUtils.isEmpty(record.phoneNumber)) {
                MktLog.e("[RC]RestPhoneNumbers", logTag + " phoneNumber is null/empty");
            } else {
                // Trimming happens before both parsing and map insertion, so the key and the
                // stored REST_phoneNumber carry no surrounding whitespace.
                record.phoneNumber = record.phoneNumber.trim();
                final PhoneNumberParser parser = PhoneUtils.getParser();
                final PhoneNumber num = parser.parse(record.phoneNumber);
                if (num == null || !num.isFullValid) {
                    MktLog.e("[RC]RestPhoneNumbers", logTag + " phoneNumber is not valid : " + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber));
                } else {
                    list.put(record.phoneNumber, record);
                }
            }
        }
        jReader.endArray();

        return list;
    }

    /**
     * Builds a one-line diagnostic snapshot of the lock counters and the current owner id.
     */
    public static final String dumpState() {
        final StringBuffer sb = new StringBuffer();
        sb.append("RestPhoneNumbers locks:").append(sDBLockNumber.get())
                .append("; locker:").append(sSyncId).append("; opLocks:")
                .append(sDBOpLockNumber).append("; failures (forceOut:")
                .append(sLockForcingOutFails.get()).append(" timeout:")
                .append(sDBLockTimeoutFails.get()).append(" opLocks:")
                .append(sDBOpLockFails.get()).append(" opUnlocks:")
                .append(sDBOpUnlockFails.get()).append(')');
        return sb.toString();
    }

    /**
     * Takes the static DB lock for this instance's getId(). It returns at once when the lock is
     * free or already held by this id, with re-entry adding nothing to the count. Otherwise it
     * first forces out an owner that has held the lock for over 900 s, then waits in 60 s slices
     * until the lock is free or 900 s have passed since this call began. On timeout it undoes its
     * waiter count and returns false.
     */
    private boolean LOCK_DB() {
        final long startWaitingTime = SystemClock.elapsedRealtime();
        final long id = getId();
        synchronized (sSync) {
            if (sSyncId == 0) {
                sDBLockNumber.getAndIncrement();
                MktLog.v("[RC]RestPhoneNumbers", "LOCK_DB acquired by id:"
                        + id + "; locks:" + sDBLockNumber.get());
                sSyncId = id;
                sSyncLockTime = SystemClock.elapsedRealtime();
                return true;
            } else if (sSyncId == id) {
                return true;
            } else {
                final long lockTime = SystemClock.elapsedRealtime();
                // 900 * 1000 ms is 15 minutes. The check happens only on entry, not while waiting;
                // an owner that is forced out later fails LOCK_OP and UNLOCK_DB because its id no
                // longer matches.
                if (lockTime - sSyncLockTime > 900 * 1000) {
                    MktLog.e("[RC]RestPhoneNumbers", "LOCK_DB current locker:"
                            + sSyncId + " is executing for long time - forcing out; locks:"
                            + sDBLockNumber.get());
                    sSyncId = 0;
                    sLockForcingOutFails.getAndIncrement();
                    // The count is clamped at 0 so that the forced release cannot drive it
                    // negative.
                    if (sDBLockNumber.decrementAndGet() < 0) {
                        sDBLockNumber.set(0);
                    }
                }
                // This caller now counts as a waiter; the count is undone only on timeout, since a
                // successful wait hands it over to ownership.
                sDBLockNumber.getAndIncrement();
                if (sSyncId != 0) {
                    MktLog.v("[RC]RestPhoneNumbers", "LOCK_DB waiting for id:" + id
                            + "; current:" + sSyncId + "; locks:" + sDBLockNumber.get());
                }
                while (true) {
                    if (sSyncId == 0) {
                        sSyncId = id;
                        sSyncLockTime = SystemClock.elapsedRealtime();
                        MktLog.v("[RC]RestPhoneNumbers",
                                "LOCK_DB acquired after waiting for id:" + id + "; locks:"
                                        + sDBLockNumber.get());
                        return true;
                    }
                    try {
                        // wait releases sSync until UNLOCK_DB's notify or the 60 s timeout; an
                        // interrupt is swallowed and the loop rechecks the owner.
                        sSync.wait(60 * 1000);
                    } catch (InterruptedException ie) {
                    }
                    // Measured from method entry, so the total wait is a little over 900 s at
                    // most, depending on where the last 60 s slice ends.
                    if (SystemClock.elapsedRealtime() - startWaitingTime > 900 * 1000) {
                        break;
                    }
                }
                sDBLockNumber.decrementAndGet();
                sDBLockTimeoutFails.getAndIncrement();
                MktLog.e("[RC]RestPhoneNumbers", "LOCK_DB waiting timeout expired for id:"
                        + id + "; current:" + sSyncId + "; locks:" + sDBLockNumber.get()
                        + "; reset to 0");
                return false;
            }
        }
    }

    /**
     * Releases the DB lock only when this instance's id owns it; a mismatch, such as after a
     * forced takeover, is logged and counted and leaves the current owner untouched.
     */
    private void UNLOCK_DB() {
        final long id = getId();
        synchronized (sSync) {
            if (sSyncId != id) {
                MktLog.w("[RC]RestPhoneNumbers", "UNLOCK_DB for id:"
                        + id + "; but owner is " + sSyncId);
                sDBUnlockFails.getAndIncrement();
            } else {
                sSyncId = 0;
                sDBLockNumber.getAndDecrement();
                MktLog.v("[RC]RestPhoneNumbers", "UNLOCK_DB released by id:"
                        + id + "; locks:" + sDBLockNumber.get());
                // notify wakes a single waiter; other waiters recheck when their 60 s wait runs
                // out.
                sSync.notify();
            }
        }
    }

    /**
     * Takes sOpLock and releases it again when it returns false; after a true return the finally
     * blocks release it through UNLOCK_OP.
     */
    private boolean LOCK_OP() {
        final long id = getId();
        // Counted before lock() is called, so sDBOpLockNumber includes threads blocked on the
        // lock.
        sDBOpLockNumber.getAndIncrement();
        sOpLock.lock();
        boolean result = true;
        // The ownership check comes after sOpLock is taken, so only the current DB lock owner may
        // go on to write.
        synchronized (sSync) {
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
     * Always decrements the op counter and unlocks sOpLock, whether or not this instance still
     * owns the DB lock; the return value reports that ownership. ReentrantLock throws
     * IllegalMonitorStateException when the calling thread does not hold the lock, and that case
     * is only logged.
     */
    private boolean UNLOCK_OP() {
        final long id = getId();
        boolean result = true;
        synchronized (sSync) {
            if (sSyncId != id) {
                result = false;
            }
        }
        if (!result) {
            sDBOpUnlockFails.getAndIncrement();
        }
        sDBOpLockNumber.getAndDecrement();
        try {
            sOpLock.unlock();
        } catch (java.lang.IllegalMonitorStateException imsex) {
            MktLog.e("[RC]RestPhoneNumbers", "UNLOCK_OP : unexpected exception : "
                    + imsex.toString());
        }
        return result;
    }

    /**
     * Every DB URI, DB query and session lookup in this class goes through this method, so a given
     * extension redirects all of them to that extension's mailbox.
     */
    @Override
    public long getMailboxId() {
        return (extension == null) ? super.getMailboxId() : extension;
    }

    /**
     * Lazily loads display_name from the extensions table of the currently signed-in mailbox, for
     * the row whose ext_mailboxId equals getMailboxId(). It returns null when no row is found. A
     * null or empty result is not cached, so the next call queries again, and processPage calls
     * this once per new row.
     */
    public String getExtensionDisplayName() {
        if (TextUtils.isEmpty(extensionDisplayName)) {
            final Context context = IxleVanApp.getContextRC();
            final Cursor cursor = context.getContentResolver().query(
                    UriHelper.getUri("extensions", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                    new String[]{"display_name"},
                    "ext_mailboxId = ?",
                    new String[]{getMailboxId() + ""},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                extensionDisplayName = cursor.getString(cursor.getColumnIndex("display_name"));
            }
            if (cursor != null) {
                try {
                    // An exception while closing the cursor is ignored, so the already-read name
                    // is still returned.
                    cursor.close();
                } catch (Exception ex) {
                    // do nothing
                }
            }
        }
        return extensionDisplayName;
    }

}
