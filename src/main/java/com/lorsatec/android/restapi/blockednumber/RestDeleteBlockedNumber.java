/*
 * Sends an HTTP DELETE for one blocked number identified by its server id. It then removes rows
 * with that REST id from the local blocked_numbers provider and broadcasts a
 * RestDeleteBlockedNumberCompletion. getResult turns a 404 into 0, so a number the server no
 * longer has is still removed locally and reported as deleted. The reply body is never read.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

public class RestDeleteBlockedNumber extends RestRequest
{
    private String logTag = mLogTag;
    private long account;
    private String restId;
    /**
     * Set once the local delete ran without throwing, even if it removed no rows.
     */
    private boolean wasDeleted;

    public String getPath() {
        // The server id becomes the last path segment; id 42 gives
        // /restapi/v1.0/account/~/extension/~/blocked-number/42.
        return "/restapi/v1.0/account/~/extension/~/blocked-number/" + restId;
    }

    /**
     * A null or empty id throws IllegalArgumentException, after the superclass is built and the
     * account stored.
     */
    public RestDeleteBlockedNumber(long account, String restId) {
        super(HttpMethod.DELETE, "delete-blocked-number(" + account + ")",
                LogHttp.HEADER_ONLY, LogHttp.ALL);
        this.account = account;

        if (TextUtils.isEmpty(restId)) {
            throw new IllegalArgumentException("RestDeleteBlockedNumber: invalid id.");
        }

        this.restId = restId;
    }

    @Override
    public void onCompletion() {
        MktLog.d("[RC]RestDeleteBlockedNumber", logTag + ".onCompletion : result = "
                + RestApiErrorCodes.getMsg(getResult()));

        // With no context, neither the local delete nor the broadcast can happen, so only an error
        // is logged.
        Context context = IxleVanApp.getContextRC();

        if (context == null) {
            MktLog.e("[RC]RestDeleteBlockedNumber", logTag + ".onCompletion: Context is null.");
        } else {
            long mailboxId = getMailboxId();

            // With a zero result (which includes a 404, through the getResult override), rows with
            // this REST id are deleted from the mailbox. A Throwable here becomes
            // PROCESSING_ERROR.
            if (getResult() == 0) try {
                int rowsDeleted = context.getContentResolver().delete(
                        UriHelper.getUri("blocked_numbers", getMailboxId()),
                        "REST_id = ?", new String[] { restId });

                // Zero or several deleted rows are only logged; the delete still counts as done.
                if (rowsDeleted != 1) {
                    MktLog.w("[RC]RestDeleteBlockedNumber", logTag
                            + ".onCompletion: the number of deleted items is " + rowsDeleted);
                }

                wasDeleted = true;
            } catch (Throwable dbth) {
                MktLog.e("[RC]RestDeleteBlockedNumber", logTag + ".onCompletion: processing exception : "
                        + dbth.toString());
                setResult(RestApiErrorCodes.PROCESSING_ERROR);
            } else if ((getResult() == RestApiErrorCodes.HTTP_ERROR
                        && getHttpCode() == 404)) {
                MktLog.v("[RC]RestDeleteBlockedNumber", logTag + "onCompletion : record not found.");
                setResult(0);
                try {
                    context.getContentResolver().delete(
                            UriHelper.getUri("blocked_numbers", getMailboxId()),
                            "REST_id = ?", new String[] { restId });
                    wasDeleted = true;
                } catch (Throwable th) {
                }
            }

            // Sent for every outcome once a context exists; a failure while sending is only
            // logged.
            try {
                MktLog.d("[RC]RestDeleteBlockedNumber", logTag + "onCompletion : sending notification result="
                        + RestApiErrorCodes.getMsg(getResult()) + "; deleted=" + wasDeleted);
                RestDeleteBlockedNumberCompletion compl = new RestDeleteBlockedNumberCompletion(
                        account, getFactoryId(), mailboxId, getId(), getResult(), wasDeleted, restId
                );

                Intent intent = new Intent("com.ringcentralapp.android.restapi.blockednumber.REST_DELETE_BLOCKED_NUMBER_COMPLETION_NOTIFICATION")
                        .putExtra("com.ringcentralapp.android.restapi.blockednumber.REST_DELETE_BLOCKED_NUMBER_COMPLETION_NOTIFICATION_TAG",
                                compl);

                // Only receivers holding the internal permission get this intent.
                context.sendBroadcast(intent, "com.ringcentralapp.android.INTERNAL_PERMISSION");
                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.v("[RC]RestDeleteBlockedNumber", logTag + "onCompletion : sent : " +
                            compl.toString());
                }
            } catch (Throwable th) {
                MktLog.e("[RC]RestDeleteBlockedNumber", logTag + ".onCompletion: broadcast sending failed: " + th.toString());
            }
        }
    }

    @Override
    public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding, long length, Header[] headers) throws IOException {
        MktLog.v("[RC]RestDeleteBlockedNumber", logTag + "onResponse");
    }

    /**
     * Every read of the result passes through here: HTTP 404 returns 0, and any other code returns
     * the inherited result unchanged. A value stored by setResult is therefore hidden while the
     * HTTP code is 404.
     */
    @Override
    public int getResult() {
        int result;
        if (getHttpCode() == 404 ) {
            MktLog.w("[RC]RestDeleteBlockedNumber", "getResult(): error code = 404 File not found: treat as success");
            result = 0;
        } else {
            result = super.getResult();
        }
        return result;
    }
}
