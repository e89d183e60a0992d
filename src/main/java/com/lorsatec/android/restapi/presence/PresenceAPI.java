/*
 * Static entry points that refresh presence through the REST session. Starred extensions are read
 * from the provider and requested in batches of up to 30, a single extension is requested alone,
 * and the user's own status is sent as an update request. Each method resolves the current mailbox
 * id from the user settings and gets the RestSession for it; a missing session is logged and the
 * work stops. The request objects handle their own responses in onResponse and onCompletion, while
 * these methods build and send the requests and log failures.
 */
package com.lorsatec.android.restapi.presence;

import android.content.Context;
import android.database.Cursor;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.account.ServiceFeatures;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;

/**
 * RestAPI for presence-management
 */
public class PresenceAPI {

    /**
     * Queries the current mailbox's extensions for starred rows, ordered by the sort column. It
     * hands the cursor, positioned on its first row, to requestPresenceStatusFromServer. It
     * returns without sending when presence is disabled or the query gives null or no rows, and
     * any exception is logged and swallowed.
     */
    public static void refreshFavoritePresenceList(final Context context) {
        if (!ServiceFeatures.getInstance().presenceEnabled(context)) {
            MktLog.d("[RC]PresenceAPI", "refreshFavoritePresenceList() no permission, return");
            return;
        }

        Cursor cursor = null;

        try {
            long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

            // Only ext_mailboxId is projected, so the batch method can read each id with
            // getLong(0).
            cursor = context.getContentResolver().query(UriHelper.getUri("extensions", mailboxId),
                    new String[]{"ext_mailboxId"}, "starred = ? ", new String[]{"1"},
                    "sort");

            if (cursor == null) {
                return;
            }
            if (!cursor.moveToFirst()) {
                return;
            }

            requestPresenceStatusFromServer(context, cursor);

        } catch (Exception e) {
            MktLog.e("[RC]PresenceAPI", "refreshFavoritePresenceList() error " + e.toString());
        } finally {
            // The cursor is closed only here, after the recursive helper has sent every batch,
            // because the helper needs it open and moves its position.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    /**
     * Requests presence for the rows left in the cursor, at most 30 per request.
     */
    private static void requestPresenceStatusFromServer(Context context, Cursor cursor){

        final int cnt = 30;

        // Counts the rows left from the current position and caps them at 30. For example, 75 rows
        // give calls sending 30, 30 and 15 ids.
        int realcnt = cursor.getCount() - cursor.getPosition();
        if (realcnt > cnt) {
            realcnt = cnt;
        }

        Long[] extenstionIds = new Long[realcnt];
        // Each pass reads the current row and then advances. When moveToNext fails after the last
        // row, the cursor is left after the last row, and that ends the recursion below.
        for (int i = 0; i < realcnt; i++){
            extenstionIds[i] = cursor.getLong(0);
            if (!cursor.moveToNext()) {
                break;
            };
        }

        RestRequestGetSpecificPresence getSpecificPresence = new RestRequestGetSpecificPresence(extenstionIds);

        RestSession session = RestSession.get(CurrentUserSettings.getSettings(context)
                .getCurrentMailboxId());
        if (session == null) {
            MktLog.e("[RC]PresenceAPI",
                    "requestPresenceStatusFromServer() failed: error -202 Invalid Session State");
        } else {

            boolean success = session.sendRequest(getSpecificPresence);

            if (!success) {
                int errorCode = getSpecificPresence.getResult();
                MktLog.e("[RC]PresenceAPI", "requestPresenceStatusFromServer() failed: error "
                        + errorCode + ": " + RestApiErrorCodes.getMsg(errorCode));
            }
        }


        // Recurses while rows remain, so each level sends one batch and the cursor position
        // carries the state between levels. A missing session or a failed send does not stop the
        // later batches.
        if (!cursor.isAfterLast()) {

            requestPresenceStatusFromServer(context, cursor);

        }

    }


    /**
     * Sends a request for one id, which builds the single-extension path. Failures and exceptions
     * are logged only and nothing is returned.
     */
    public static void refreshSinglePresenceStatus(Context context, long extensionID) {

        if (!ServiceFeatures.getInstance().presenceEnabled(context)) {
            MktLog.d("[RC]PresenceAPI", "refreshSinglePresenceStatus() no permission, return");
            return;
        }


        try {

            Long[] extensionIDs = new Long[1];
            extensionIDs[0] = extensionID;
            RestRequestGetSpecificPresence getSpecificPresence = new RestRequestGetSpecificPresence(extensionIDs);

            RestSession session = RestSession.get(CurrentUserSettings.getSettings(context)
                    .getCurrentMailboxId());
            if (session == null) {
                MktLog.e("[RC]PresenceAPI", "refreshSinglePresenceStatus() failed: error -202 Invalid Session State");
                return;
            }

            boolean success = session.sendRequest(getSpecificPresence);

            if (!success) {
                int errorCode = getSpecificPresence.getResult();
                MktLog.e("[RC]PresenceAPI", "refreshSinglePresenceStatus() failed: error " + errorCode + ": "
                        + RestApiErrorCodes.getMsg(errorCode));
            }
        } catch (Exception e) {
            MktLog.e("[RC]PresenceAPI", "refreshSinglePresenceStatus() error " + e.toString());
        }

    }


    /**
     * Returns false when the presence query gives null, no session exists, the send fails or
     * anything throws, and true otherwise. When no presence row exists for the current mailbox, it
     * returns true without sending any request.
     */
    public static boolean updateUserStatus(Context context, String userStatus, String dndStatus) {

        Cursor cursor = null;

        try {
            long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

            // The mailbox id is concatenated into the selection. The rows are used only to check
            // that the user's own presence row exists.
            cursor = context.getContentResolver().query(UriHelper.getUri("presence", mailboxId), PresenceQuery.PROJECTION,
                    "EXT_MAILBOXID=" + mailboxId, null, null);

            if (cursor == null) {
                return false;
            }
            if (!cursor.moveToFirst()) {
                return true;
            }

            // The boolean constructor with false sends dndStatus alongside userStatus only when
            // userStatus is "Available". A null userStatus throws inside the constructor, is
            // caught below and makes the method return false.
            RestRequestUpdatePresence updatePresence = new RestRequestUpdatePresence(userStatus, false, dndStatus);
            RestSession session = RestSession.get(CurrentUserSettings.getSettings(context)
                    .getCurrentMailboxId());
            if (session == null) {
                MktLog.e("[RC]PresenceAPI", "updateOwnPresenceStatus() failed: error -202 Invalid Session State");
                return false;
            }

            boolean success = session.sendRequest(updatePresence);

            if (!success) {
                int errorCode = updatePresence.getResult();
                MktLog.e("[RC]PresenceAPI", "updateOwnPresenceStatus() failed: error " + errorCode + ": "
                        + RestApiErrorCodes.getMsg(errorCode));

                return false;
            }

        } catch (Throwable tr) {
            String errLogMessage = "updateOwnPresenceStatus: error: " + tr.getMessage();
            MktLog.e("[RC]PresenceAPI", errLogMessage, tr);

            return false;
        } finally {
            // Closing is wrapped so that an error while closing is logged and cannot replace the
            // value the method returns.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable t) {
                String errLogMessage = "updateOwnPresenceStatus: close cursor error: " + t.getMessage();
                MktLog.e("[RC]PresenceAPI", errLogMessage);

            }
        }

        return true;
    }

}
