/*
 * PUT request that sets the current user's presence. The constructors build a JSON body with
 * userStatus, dndStatus and, in one form, a message, and onResponse parses the returned
 * PresenceInfo. On success onCompletion saves the DND status when it was flagged, writes the
 * returned presence into the provider's presence row and broadcasts a success intent; otherwise it
 * broadcasts a failure intent. updateDataBase reads mResponsePresenceInfo, so it depends on
 * onResponse having run first.
 */
package com.lorsatec.android.restapi.presence;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.DndManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONObject;

public class RestRequestUpdatePresence extends RestRequest {

    private static final RestRequest.HttpMethod HTTP_METHOD = RestRequest.HttpMethod.PUT;

    private String mRequestUrlPath;
    private String mRequestBody;
    private PresenceInfo mResponsePresenceInfo;

    /**
     * Set only by the boolean constructor when its body carries dndStatus. It tells onCompletion
     * to persist mCurrentDndStatus through DndManager.
     */
    private boolean mSetDndStatus = false;
    private String mCurrentDndStatus = "";

    /**
     * Values are JSON-escaped before being inserted into the body.
     */
    public RestRequestUpdatePresence(String userStatus, String dndStaus, String message) {
        super(HTTP_METHOD, "[RC]RestRequestUpdatePresence", RestRequest.LogHttp.ALL,
                RestRequest.LogHttp.ALL);
        // This constructor never triggers a DND save on success, even though its body includes
        // dndStatus.
        mSetDndStatus = false;

        mRequestUrlPath = "/restapi/v1.0/account/~/extension/~/presence";

        // A null argument stays null after escaping, and String.format then writes the text null
        // between the quotes.
        mRequestBody = String
                .format("{\"userStatus\": \"%s\",\"dndStatus\": \"%s\",\"message\": \"%s\"}",
                        jsonEscape(userStatus), jsonEscape(dndStaus), jsonEscape(message));
    }

    private static String jsonEscape(String value) {
        if (value == null) {
            return null;
        }
        // JSONObject.quote wraps the escaped text in double quotes; the substring strips them.
        String quoted = JSONObject.quote(value);
        // For example, the value a"b is quoted as "a\"b" and returned as a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }


    /**
     * With isDNDStatus true the body has only dndStatus. Otherwise "Available" sends userStatus
     * plus dndStatus and any other status sends userStatus alone, and only the first two cases
     * flag the DND value for saving. Values here are inserted as given, not passed through
     * jsonEscape.
     */
    public RestRequestUpdatePresence(String status, boolean isDNDStatus, String updateDNDStatus) {
        super(HTTP_METHOD, "[RC]RestRequestUpdatePresence", RestRequest.LogHttp.ALL,
                RestRequest.LogHttp.ALL);

        mRequestUrlPath = "/restapi/v1.0/account/~/extension/~/presence";
        if (isDNDStatus) {
            mSetDndStatus = true;
            mCurrentDndStatus = updateDNDStatus;
            mRequestBody = String.format("{\"dndStatus\": \"%s\"}", updateDNDStatus);
        } else {
            // status is dereferenced here, so it must be non-null in this branch.
            if (status.equals("Available")) {
                mSetDndStatus = true;
                mCurrentDndStatus = updateDNDStatus;
                mRequestBody = String.format("{\"userStatus\": \"%s\",\""
                        + "dndStatus\": \"%s\"}", status, updateDNDStatus);
            } else {
                mRequestBody = String.format("{\"userStatus\": \"%s\"}", status);
            }
        }
    }

    /**
     * Delegates to the escaping constructor, so the body carries an empty message and the DND
     * value is not saved.
     */
    public RestRequestUpdatePresence() {
        this("Offline", "TakeAllCalls", "");

    }

    @Override
    public void onResponse(Reader in, InputStream inStream,
            String respContentType, String respCharset, long size, Header[] respHeaders)
            throws IOException {
        MktLog.d("[RC]RestRequestUpdatePresence", "onResponse()...");
        JsonReader
                reader = new JsonReader(in);
        mResponsePresenceInfo = new PresenceInfo().parse(reader);
    }

    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    @Override
    public String getBody() {
        return mRequestBody;
    }

    @Override
    public boolean hasAttachment() {
        return true;
    }

    @Override
    public void onHeaderForming(HttpMessage request) {
        super.onHeaderForming(request);
        // Added after the base class has formed its headers, marking the body as JSON.
        request.addHeader("Content-Type", "application/json");
    }

    @Override
    public void onCompletion() {
        MktLog.d("[RC]RestRequestUpdatePresence", "onCompletion()");
        int result = getResult();

        Context context = IxleVanApp.getContextRC();
        if (result == 0) {
            // On success the DND value is saved first, then the presence row is written, then the
            // success intent is broadcast.
            if (mSetDndStatus) {
                DndManager.getInstance().saveExtendedDndStatus(context, mCurrentDndStatus);
            }
            updateDataBase(context);
            context.sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.DND_STATUS_SUCCESS"));
        } else {
            context.sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.DND_STATUS_CHANG_FAILED"));
        }
    }


    /**
     * Upserts the returned presence. It queries the current mailbox's presence table for the
     * returned mailbox_id and updates that row if found. Otherwise it inserts a new row that also
     * carries mailboxId, EXT_MAILBOXID and EXT_PIN. Null fields are stored as empty strings, and
     * any error is logged and swallowed.
     */
    private void updateDataBase(Context context) {

        Cursor cursor = null;

        try {
            long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

            cursor = context.getContentResolver().query(
                    UriHelper.getUri("presence", mailboxId),
                    new String[] { "EXT_MAILBOXID" },
                    "EXT_MAILBOXID=" + mResponsePresenceInfo.mailbox_id, null,
                    null);

            if (cursor == null) {
                return;
            }

            ContentValues cv = new ContentValues();

            cv.put("PRESENCE_STATUS",
                    mResponsePresenceInfo.presenceStatus == null ? "" : mResponsePresenceInfo.presenceStatus);
            cv.put("TELEPHONY_STATUS",
                    mResponsePresenceInfo.telephonyStatus == null ? ""
                            : mResponsePresenceInfo.telephonyStatus);

            cv.put("DND_STATUS",
                    mResponsePresenceInfo.dndStatus == null ? "" : mResponsePresenceInfo.dndStatus);
            cv.put("USER_STATUS",
                    mResponsePresenceInfo.userStatus == null ? "" : mResponsePresenceInfo.userStatus);

            cv.put("CUSTOM_MESSAGE",
                    mResponsePresenceInfo.customMessage == null ? ""
                            : mResponsePresenceInfo.customMessage);
            // The update and insert target the presence URI without the mailbox id, unlike the
            // lookup query above.
            if (cursor.moveToFirst()) {
                int updateCount = context.getContentResolver().update(
                        UriHelper.getUri("presence"), cv,
                        "EXT_MAILBOXID = ?",
                        new String[] { "" + mResponsePresenceInfo.mailbox_id });
                MktLog.e("[RC]RestRequestUpdatePresence", " update row count: " + updateCount);
            } else {
                cv.put("mailboxId", Long.valueOf(mailboxId));
                cv.put("EXT_MAILBOXID", Long.valueOf(mResponsePresenceInfo.mailbox_id));
                cv.put("EXT_PIN", mResponsePresenceInfo.pin);

                context.getContentResolver().insert(UriHelper.getUri("presence"), cv);

                MktLog.e("[RC]RestRequestUpdatePresence", " inserted 1 ");
            }

        } catch (Throwable tr) {
            String errLogMessage = "updateDataBase: error: " + tr.getMessage();
            MktLog.e("[RC]RestRequestUpdatePresence", errLogMessage, tr);

        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Throwable t) {
            }
        }
    }
}
