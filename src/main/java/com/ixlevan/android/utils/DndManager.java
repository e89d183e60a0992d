/*
 * A process-wide singleton that sits between the REST presence API, a per-mailbox account_info
 * table reached through RCMProviderHelper, and in-memory caches of the do-not-disturb state.
 * Sending a status to the server first clears the user-closed flag and leaves the cache and table
 * alone. Saving a status writes the cache and the table and sends a change broadcast, but only
 * when the value differs or the cache is not yet valid. Methods that read or write the caches are
 * synchronized on the instance. Extended statuses are strings in storage and on the wire and codes
 * 1 to 4 in memory, converted by two private mappers.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.presence.RestRequestUpdatePresence;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;

import org.apache.commons.lang.StringUtils;

public class DndManager {
    /**
     * Created eagerly, so getInstance never returns null and every caller shares the caches below.
     */
    private static final DndManager sInstance = new DndManager();
    /**
     * Gates mDndCache: while false, getDndStatus reads the provider instead.
     */
    private boolean mDndCacheValid = false;
    private boolean mDndCache;

    /**
     * Set by either saveExtendedDndStatus overload; once true, cached reads of the extended status
     * skip the provider.
     */
    private boolean mExtendedDndStatusCacheValid = false;
    /**
     * Holds the last saved code; the string overload only produces 1 to 4, while the int overload
     * stores whatever it is given.
     */
    private int mExtendedDndStatusCache;

    private DndManager() {
    }

    public static DndManager getInstance() {
        return sInstance;
    }

    /**
     * Sends the status through the current mailbox's REST session and returns whether the request
     * succeeded; local state changes only through saveExtendedDndStatus.
     */
    public boolean setExtendedDndStatus(Context context, int extendedDndStatus) {
    	MktLog.i("[RC]DndManager", "setExtendedDndStatus(): " + extendedDndStatus + " (" + extendedDndStatusAsString(extendedDndStatus) + ")");
        // The flag is cleared before the request is built, so it stays cleared even when the
        // session is missing or the request fails.
        getInstance().setDNDClosedStatus(context, 0);
        boolean success = false;
        boolean useNewDnd = true;
        // The status goes out as its string name, e.g. code 3 as "DoNotAcceptAnyCalls", while an
        // unmapped code such as 7 goes out as "7".
        RestRequestUpdatePresence request = new RestRequestUpdatePresence("", useNewDnd, extendedDndStatusAsString(extendedDndStatus));
        RestSession session = RestSession.get(CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        // Without a session for the current mailbox nothing is sent; the logged -202 is fixed
        // text, not a result read from a request.
        if ( null == session) {
            MktLog.e("[RC]DndManager", "DND failed: error -202 Invalid Session State");
            return false;
        }
        success = session.sendRequest(request);

        if (!success) {
            // On failure the request's result code and its message are logged; callers only get
            // false.
            int error_code = request.getResult();
            MktLog.e("[RC]DndManager", "DND failed: error " + error_code + ": " + RestApiErrorCodes.getMsg(error_code));
        }



        return success;
    }

    /**
     * @return current DND state, e.g. whether or not to receive calls.
     */
    public boolean getDndStatus(Context context) {
        return getDndStatus(context, true);
    }

    /**
     * @return current DND state, e.g. whether or not to receive calls.
     */
    private synchronized boolean getDndStatus(Context context, boolean useCache) {
        // Without a valid cache the DND column is read; "true" or "1" in any case count as on, and
        // any other value as off.
        if (useCache && mDndCacheValid) {
            return mDndCache;
        }

        String DndStatus = RCMProviderHelper.simpleQueryWithMailboxId(context, "account_info", "DND");
        return DndStatus.equalsIgnoreCase("true") || DndStatus.equalsIgnoreCase("1");
    }

    /**
     * @return current extended DND status.
     */
    public int getExtendedDndStatus(Context context) {
        return getExtendedDndStatus(context, true);
    }


    public synchronized int getExtendedDndStatus(Context context, boolean useCache) {
        QaLog.d("[RC]DndManager", "getExtendedDNDStatus(useCache = " + useCache + ")...");
        int result;
        // With useCache false the provider is always queried, and the fresh value is not written
        // back into the cache.
        if (useCache && mExtendedDndStatusCacheValid) {
            result = mExtendedDndStatusCache;
        } else {
            // Unknown or missing strings map to 1 through extendedDndStatusAsInt.
            String DndStatus = RCMProviderHelper.simpleQueryWithMailboxId(context, "account_info", "DND_STATUS");
            result = extendedDndStatusAsInt(DndStatus);
        }

        MktLog.i("[RC]DndManager", "getExtendedDndStatus(): return " + result);
        return result;
    }

    /**
     * @return true iff the user has manually changed the state of the DND option.
     */
    public synchronized boolean dndIsClosedByUser(Context context) {
        final String flag = RCMProviderHelper.simpleQueryWithMailboxId(context, "account_info", "JEDI_DND_IS_CLOSED");
        // Only a non-empty, all-digit value is parsed, and only exactly 1 counts as closed; e.g.
        // "0", "2", "yes" or an empty value all give false.
        if (!TextUtils.isEmpty(flag) && StringUtils.isNumeric(flag)) {
            return Integer.parseInt(flag) == 1;
        }
        return false;
    }

    /**
     * Change the flag indicating the user as having manually changed DND option.
     *
     * @param value 1 or 0
     */
    public synchronized void setDNDClosedStatus(Context context, int value) {
        // Rejects anything but 0 or 1 before writing, the only values dndIsClosedByUser tells
        // apart.
        if (value != 1 && value != 0) throw new IllegalArgumentException();
        RCMProviderHelper.updateSingleValueWithMailboxId(context, "account_info", "JEDI_DND_IS_CLOSED", String.valueOf(value), null);
    }

    /**
     * Saves DND status to local db.
     */
    public synchronized void saveExtendedDndStatus(Context context,String extendedDndStatus) {
        MktLog.i("[RC]DndManager", "saveExtendedDndStatus(status = " + extendedDndStatus + ")...");
        // The string is converted first so the change test compares codes; e.g. saving
        // "TakeAllCalls" while the cache already holds 1 writes and broadcasts nothing. The table
        // receives the string as given, not the mapped name.
        int statusCode = extendedDndStatusAsInt(extendedDndStatus);
        if (statusCode != mExtendedDndStatusCache || !mExtendedDndStatusCacheValid) {
            mExtendedDndStatusCache = statusCode;
            mExtendedDndStatusCacheValid = true;
            RCMProviderHelper.updateOrInsertSingleValueWithMailboxId(context, "account_info", "DND_STATUS", extendedDndStatus);
            // The broadcast goes out after the table write, so the table already holds the new
            // value when the intent is sent.
            context.sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.DND_STATUS_CHANGED"));
        }
    }
    /**
     * Same change test as the string overload, but it compares the given code directly and stores
     * its string name; an unmapped code such as 7 is stored as "7", which reads back as 1.
     */
    public synchronized void saveExtendedDndStatus(Context context,int extendedDndStatus) {
        String status  = extendedDndStatusAsString(extendedDndStatus);
        MktLog.i("[RC]DndManager", "saveExtendedDndStatus int (status = " + status + ")...");
        if (extendedDndStatus != mExtendedDndStatusCache || !mExtendedDndStatusCacheValid) {
            mExtendedDndStatusCache = extendedDndStatus;
            mExtendedDndStatusCacheValid = true;
            RCMProviderHelper.updateOrInsertSingleValueWithMailboxId(context, "account_info", "DND_STATUS", status);
            context.sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.DND_STATUS_CHANGED"));
        }
    }
    /**
     * Any string other than the three names below, including "TakeAllCalls", null or empty, yields
     * 1.
     */
    private int extendedDndStatusAsInt(String extendedDndStatus) {
        int status = 1;
        if ("DoNotAcceptDepartmentCalls".equals(extendedDndStatus) ) {
            status =  2;
        } else if ("DoNotAcceptAnyCalls".equals(extendedDndStatus)) {
            status =  3;
        } else if ("TakeDepartmentCallsOnly".equals(extendedDndStatus)) {
            status =  4;
        }
        return status;
    }

    /**
     * Reverses extendedDndStatusAsInt for 1 to 4; other codes match no case and keep their decimal
     * text.
     */
    private String extendedDndStatusAsString(int extendedDndStatus) {
        String status  = String.valueOf(extendedDndStatus);
        switch (extendedDndStatus) {
            case 1: status  = "TakeAllCalls"; break;
            case 2: status  = "DoNotAcceptDepartmentCalls"; break;
            case 3: status  = "DoNotAcceptAnyCalls"; break;
            case 4: status  = "TakeDepartmentCallsOnly"; break;
        }
        return status;
    }
}
