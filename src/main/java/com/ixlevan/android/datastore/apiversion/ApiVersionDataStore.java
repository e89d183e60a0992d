/*
 * Keeps a per-mailbox service_info row describing the server and its REST API, refreshed from an
 * API version response. storeAccountData first builds a record from the response into the static
 * field record. It then reads the stored row for the current mailbox and compares the two with
 * ApiVersionRecord.equals: an equal row is left alone, a differing row is updated and a missing
 * row is inserted. The add and update helpers turn any failure into an IOException, which
 * storeAccountData catches and logs, so callers never see an exception.
 */
package com.ixlevan.android.datastore.apiversion;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.response.GetApiVersionResponse;

import java.io.IOException;

public class ApiVersionDataStore {

    /**
     * Holds the record most recently built from a response; it is replaced on every
     * storeAccountData call and then passed to the add or update helper.
     */
    private static ApiVersionRecord record;

    /**
     * Only the first entry of apiVersions is used; with a null or empty array the API fields stay
     * null. uri is not set from the response, so it remains null in the built record.
     */
    private static void createApiVersionRecord(GetApiVersionResponse mResponseData) {
        record = new ApiVersionRecord();
        record.serverVersion = mResponseData.serverVersion;
        record.serverRevision = mResponseData.serverRevision;
        if ((mResponseData.apiVersions != null) && (mResponseData.apiVersions.length > 0)) {
            record.apiUri = mResponseData.apiVersions[0].getUri();
            record.apiVersionString = mResponseData.apiVersions[0].getVersionString();
            record.apiReleaseData = mResponseData.apiVersions[0].getReleaseDate();
            record.apiUriString = mResponseData.apiVersions[0].getUriString();
        }
    }

    public static void storeAccountData(GetApiVersionResponse mResponseData) {
        final Context context = IxleVanApp.getContextRC();
        createApiVersionRecord(mResponseData);
        try {
            // The current mailbox id keys both the lookup here and the row written afterwards.
            final long userId =
                    CurrentUserSettings.getSettings(context).getCurrentMailboxId();
            final ApiVersionRecord typedRecord = ApiVersionDataStore.getApiRecordByMailboxId(
                    context, userId
            );
            if (typedRecord != null) {
                // Field-by-field comparison of the stored row with the new record; an equal row
                // means there is nothing to write, so no redundant update is made.
                if (typedRecord.equals(record)) {
                    MktLog.w(
                            "[RC]ApiVersionDataStore",
                            "[RC]ApiVersionDataStore.onCompletion: api version already exist : "
                                    + record.serverVersion
                    );
                } else {
                    updateApiVersionToDB(context, record);
                }
            } else {
                addApiVersionToDB(context, record);
            }
        } catch (Exception e) {
            MktLog.e(
                    "[RC]ApiVersionDataStore",
                    "[RC]ApiVersionDataStore.onCompletion: processing exception : "
                            + e.toString()
            );
        }
    }

    /**
     * Reads the first service_info row for the given mailbox into a new record, or returns null
     * when the query gives no cursor or no rows. The mailbox id is passed both in the URI and as
     * the selection argument.
     */
    public static ApiVersionRecord getApiRecordByMailboxId(Context context, long userId) {
        Cursor cursor = null;
        ApiVersionRecord record = null;
        ContentResolver cr = context.getContentResolver();

        String sProjection[] = {
                "_id",
                "REST_URI",
                "REST_SERVER_VERSION",
                "REST_SERVER_REVISION",
                "REST_API_URI",
                "REST_API_VERSION_STRING",
                "REST_API_RELEASE_DATA",
                "REST_API_URI_STRING",
        };

        String sSelection = "mailboxId = ? ";
        String sSelectionArgs[] = { String.valueOf(userId) };

        cursor = cr.query(
                UriHelper.getUri("service_info", userId),
                sProjection, sSelection,
                sSelectionArgs,
                null
        );

        // moveToFirst returns false on an empty cursor, so an empty result takes the else branch;
        // both branches close the cursor before returning.
        if ((cursor != null) && cursor.moveToFirst() && (cursor.getCount() != 0)) {
            record = new ApiVersionRecord();
            // Only the columns read here are copied into the record; _id is projected but not
            // copied, and any field not read keeps its null default.
            record.uri = cursor.getString(
                    cursor.getColumnIndex("REST_URI")
            );
            record.serverVersion = cursor.getString(
                    cursor.getColumnIndex("REST_SERVER_VERSION")
            );
            record.serverRevision = cursor.getString(
                    cursor.getColumnIndex("REST_SERVER_REVISION")
            );
            record.apiUri = cursor.getString(
                    cursor.getColumnIndex("REST_API_URI")
            );
            record.apiVersionString = cursor.getString(
                    cursor.getColumnIndex("REST_API_VERSION_STRING")
            );
            record.apiUriString = cursor.getString(
                    cursor.getColumnIndex("REST_API_URI_STRING")
            );
            cursor.close();
        } else {
            MktLog.w("[RC]ApiVersionDataStore", "getApiRecordByMailboxId : null");
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }

    /**
     * Add api manifest entry into DB
     */
    private static void addApiVersionToDB(Context context, ApiVersionRecord record)
            throws IOException {
        // Any Throwable, including a runtime failure from the provider, is logged with its stack
        // trace and rethrown as an IOException carrying the same message.
        try {
            final ContentValues cv = new ContentValues();
            // The new row is tagged with the current mailbox id from settings, so a later
            // getApiRecordByMailboxId for that id can find it.
            cv.put(
                    "mailboxId",
                    Long.valueOf(CurrentUserSettings.getSettings().getCurrentMailboxId())
            );
            cv.put("REST_URI", record.uri);
            cv.put("REST_SERVER_VERSION", record.serverVersion);
            cv.put("REST_SERVER_REVISION", record.serverRevision);
            cv.put("REST_API_URI", record.apiUri);
            cv.put("REST_API_VERSION_STRING", record.apiVersionString);
            cv.put("REST_API_URI_STRING", record.apiUriString);
            context.getContentResolver().insert(
                    UriHelper.getUri("service_info"), cv
            );
        } catch (Throwable e) {
            final String errorMsg = "[RC]ApiVersionDataStore.addApiVersionToDB: error: "
                    + e.getMessage();
            MktLog.e("[RC]ApiVersionDataStore", errorMsg, e);
            throw new IOException(errorMsg);
        }
    }

    /**
     * Update api manifest entry in DB
     */
    private static void updateApiVersionToDB(Context context, ApiVersionRecord record)
            throws IOException {
        int entries = 0;
        try {
            final ContentValues cv = new ContentValues();
            cv.put(
                    "mailboxId",
                    Long.valueOf(CurrentUserSettings.getSettings().getCurrentMailboxId())
            );
            cv.put("REST_URI", record.uri);
            cv.put("REST_SERVER_VERSION", record.serverVersion);
            cv.put("REST_SERVER_REVISION", record.serverRevision);
            cv.put("REST_API_URI", record.apiUri);
            cv.put("REST_API_VERSION_STRING", record.apiVersionString);
            cv.put("REST_API_URI_STRING", record.apiUriString);
            // The mailbox id is given both in the URI and as the mailboxId selection argument, so
            // the update is aimed at that mailbox's row.
            entries =
                    context.getContentResolver().update(
                            UriHelper.getUri(
                                    "service_info",
                                    CurrentUserSettings.getSettings().getCurrentMailboxId()
                            ),
                            cv,
                            "mailboxId = ?",
                            new String[] { "" + CurrentUserSettings.getSettings()
                                    .getCurrentMailboxId() }
                    );
            // Exactly one updated row is expected, and any other count is logged. For example, a
            // count of 2 only logs a warning, while 0 also fails below.
            if (entries != 1) {
                MktLog.w(
                        "[RC]ApiVersionDataStore",
                        "[RC]ApiVersionDataStore.updateApiVersionToDB: update for "
                                + record.serverVersion
                                + " returned "
                                + entries
                );
            }
        } catch (Throwable e) {
            final String errorMsg =
                    "[RC]ApiVersionDataStore.updateApiVersionToDB: error: " + e.getMessage();
            MktLog.e("[RC]ApiVersionDataStore", errorMsg, e);
            throw new IOException(errorMsg);
        }
        // This check sits after the try block so that its IOException is thrown with its own
        // message instead of being caught and rewrapped by the catch above.
        if (entries == 0) {
            final String errorMsg =
                    "[RC]ApiVersionDataStore.updateApiVersionToDB: update returned 0 for "
                            + record.serverVersion;
            MktLog.e("[RC]ApiVersionDataStore", errorMsg);
            throw new IOException(errorMsg);
        }
    }

    /**
     * Plain value holder for one service_info row. equals and hashCode both cover all seven string
     * fields, so two records built from the same values compare equal.
     */
    private static class ApiVersionRecord {
        /**
         * URI of the record
         */
        public String uri;
        /**
         * Version of the server
         */
        public String serverVersion;
        /**
         * Revision of the server
         */
        public String serverRevision;
        /**
         * URI of the API
         */
        public String apiUri;
        /**
         * Version string of the API
         */
        public String apiVersionString;
        /**
         * Release date of the API
         */
        public String apiReleaseData;
        public String apiUriString;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((uri == null) ? 0 : uri.hashCode());
            result = prime * result + ((serverVersion == null) ? 0 : serverVersion.hashCode());
            result = prime * result + ((serverRevision == null) ? 0 : serverRevision.hashCode());
            result = prime * result + ((apiUri == null) ? 0 : apiUri.hashCode());
            result =
                    prime * result + ((apiVersionString == null) ? 0 : apiVersionString.hashCode());
            result = prime * result + ((apiReleaseData == null) ? 0 : apiReleaseData.hashCode());
            result = prime * result + ((apiUriString == null) ? 0 : apiUriString.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object another) {
            // Starts as true so that comparing a record with itself needs no field checks.
            // TextUtils.equals treats two nulls as equal and a null against a non-null as
            // different.
            boolean result = true;
            if ((another == null) || !(another instanceof ApiVersionRecord)) {
                result = false;
            } else if (another != this) {
                final ApiVersionRecord r = (ApiVersionRecord) another;
                if (!TextUtils.equals(uri, r.uri)
                        || !TextUtils.equals(serverVersion, r.serverVersion)
                        || !TextUtils.equals(serverRevision, r.serverRevision)
                        || !TextUtils.equals(apiUri, r.apiUri)
                        || !TextUtils.equals(apiVersionString, r.apiVersionString)
                        || !TextUtils.equals(apiReleaseData, r.apiReleaseData)
                        || !TextUtils.equals(apiUriString, r.apiUriString)) {
                    result = false;
                }
            }
            return result;
        }
    }
}
