/*
 * Posts a phone number and an optional name to the blocked-number REST endpoint, then mirrors the
 * server's record into the local blocked_numbers content provider and broadcasts the outcome.
 * onResponse parses the JSON reply into the record field, which onCompletion reads, so the reply
 * must be handled before completion for any local write to happen. onCompletion validates the
 * record, looks for an existing row by REST id or number, and then updates it, inserts a new one
 * or leaves an identical one alone, setting wasAdded. Once a context exists, a
 * RestAddBlockedNumberCompletion is broadcast whatever the result.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONObject;

public class RestAddBlockedNumber extends RestRequest
{
    private String logTag = mLogTag;
    private long account;
    private String name;
    private String number;
    /**
     * Server reply parsed by parseResponse; while it stays null, onCompletion does no database
     * work.
     */
    private RestBlockedNumbers.BlockedNumberRecord record;
    private boolean invalidResponse = false;
    /**
     * True once the local table holds the number: after an insert or update, or when an identical
     * row was already there.
     */
    private boolean wasAdded;

    public String getPath() {
        return "/restapi/v1.0/account/~/extension/~/blocked-number";
    }

    /**
     * A null or empty number throws IllegalArgumentException, after the superclass is built and
     * the account stored. The name may be null or empty, and getBody then leaves it out.
     */
    public RestAddBlockedNumber(long account, String number, String name) {
        super(HttpMethod.POST, "add-blocked-number(" + account + ")",
                LogHttp.ALL, LogHttp.ALL);
        this.account = account;

        if (TextUtils.isEmpty(number)) {
            throw new IllegalArgumentException("RestAddBlockedNumber: invalid phone-number");
        }

        this.number = number;
        this.name = name;
    }

    @Override
    public void onHeaderForming(HttpMessage request) {
        request.addHeader("Content-Type", "application/json");
    }

    @Override
    public String getBody()  {
        /*{
            "phoneNumber": "+xxxxxxxxxxx",
                "name": "Name"
        }*/
        StringBuffer sb = new StringBuffer();
        // Built by hand: number +15551234567 with name Ann gives {"phoneNumber":"+15551234567",
        // "name":"Ann"}.
        sb.append("{\"phoneNumber\":\"")
                .append(escapeJson(number)).append("\"");
        if (!TextUtils.isEmpty(name)) {
            sb.append(", \"name\":\"").append(escapeJson(name)).append("\"");
        }
        sb.append("}");

        return sb.toString();
    }

    // Escapes a value for use inside a JSON string literal (without the surrounding quotes).
    private static String escapeJson(String value) {
        // JSONObject.quote escapes quotes, backslashes and control characters and wraps the text
        // in double quotes, which are then cut off. For example, a"b becomes "a\"b" and then a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    @Override
    public void onCompletion() {
        MktLog.d("[RC]RestAddBlockedNumber", logTag + "onCompletion : result = "
                + RestApiErrorCodes.getMsg(getResult()));
        Context context = IxleVanApp.getContextRC();

        // Without a context neither the provider nor the broadcast can be reached, so processing
        // ends with only a log line.
        if (context == null) {
            MktLog.e("[RC]RestAddBlockedNumber", logTag + ".onCompletion: Context is null.");
        } else {
            long mailboxId = getMailboxId();

            // Local storage runs only for a zero result with a parsed record. The try covers only
            // this if, and any Throwable inside it becomes PROCESSING_ERROR.
            if (getResult() == 0 && record != null) try {
                if (invalidResponse) {
                    setResult(RestApiErrorCodes.INVALID_RESPONSE);
                } else if (TextUtils.isEmpty(record.id)) {
                    MktLog.e("[RC]RestAddBlockedNumber", logTag + ".onCompletion: id is null/empty");
                    setResult(RestApiErrorCodes.INVALID_RESPONSE);
                } else if (TextUtils.isEmpty(record.phoneNumber)) {
                    MktLog.e("[RC]RestAddBlockedNumber", logTag + ".onCompletion: phoneNumber is null/empty");
                    setResult(RestApiErrorCodes.INVALID_RESPONSE);
                } else {
                    // Trimmed before parsing, so the lookup, the update's where clause and the
                    // stored value all use the same string.
                    record.phoneNumber = record.phoneNumber.trim();
                    PhoneNumberParser parser = PhoneUtils.getParser();
                    PhoneNumber mnumber = parser.parse(record.phoneNumber);
                    // A number that cannot be parsed or is invalid is only logged. The result
                    // stays 0 and wasAdded stays false, and the number is not stored.
                    if (mnumber == null) {
                        MktLog.e("[RC]RestAddBlockedNumber", logTag + ".onCompletion: phoneNumber is null.");
                    } else if (!mnumber.isValid) {
                        MktLog.e("[RC]RestAddBlockedNumber", logTag + ".onCompletion: phoneNumber is not valid : "
                                + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber));
                    } else {
                        // A valid number that is not fully valid is still stored; it is only
                        // logged at info level.
                        if (!mnumber.isFullValid) {
                            MktLog.i("[RC]RestAddBlockedNumber", logTag + ".onCompletion: phoneNumber is not fullValid: "
                                    + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber));
                        }

                        // Matches on either the REST id or the number, so a row holding the same
                        // number is changed in place instead of being inserted again.
                        RestBlockedNumbers.BlockedNumberRecord existentRecord = getBlockedNumberByIdOrNumber(context, mailboxId, record.id, record.phoneNumber);
                        if (existentRecord != null) {
                            // An equal row needs no write, but it still counts as added, so
                            // receivers see the number as blocked.
                            if (existentRecord.equals(record)) {
                                MktLog.w("[RC]RestAddBlockedNumber", logTag + ".onCompletion: blocked number already exist : "
                                        + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber));

                                wasAdded = true;
                            } else {
                                updateRecordInDataBase(context, record);
                            }
                        } else {
                            addRecordIntoDataBase(context, record);
                        }
                    }
                }
            } catch (Throwable dbth) {
                MktLog.e("[RC]RestAddBlockedNumber", logTag + ".onCompletion: processing exception : "
                        + dbth.toString());
                setResult(RestApiErrorCodes.PROCESSING_ERROR);
            }

            // The broadcast is built even when the result is an error; restId is null when no
            // reply was parsed.
            try {
                MktLog.d("[RC]RestAddBlockedNumber", logTag + "onCompletion : send notification result="
                        + RestApiErrorCodes.getMsg(getResult()) + "; updated=" + wasAdded);
                RestAddBlockedNumberCompletion compl = new RestAddBlockedNumberCompletion(
                        account, getFactoryId(), mailboxId, getId(), getResult(), wasAdded, number,
                        record == null ? null : record.id);

                Intent intent = new Intent("com.ringcentralapp.android.restapi.blockednumber.REST_ADD_BLOCKED_NUMBER_COMPLETION_NOTIFICATION")
                        .putExtra("com.ringcentralapp.android.restapi.blockednumber.REST_ADD_BLOCKED_NUMBER_COMPLETION_NOTIFICATION_TAG",
                                compl);
                // Only receivers holding the internal permission get this intent.
                context.sendBroadcast(intent, "com.ringcentralapp.android.INTERNAL_PERMISSION");
                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.v("[RC]RestAddBlockedNumber", logTag + "onCompletion : sent : " + compl.toString());
                }
            } catch (Throwable ae) {
                MktLog.e("[RC]RestAddBlockedNumber", logTag + ".onCompletion: broadcast sending failed: " + ae.toString());
            }
        }
    }

    /**
     * Rewrites the id, number and name of the mailbox row whose number matches, and marks it
     * processed. Any provider exception is logged and rethrown as IOException, which onCompletion
     * turns into PROCESSING_ERROR. A count other than 1 is logged. A count of 0 also throws, after
     * wasAdded has already been set to true.
     */
    private void updateRecordInDataBase(Context context, RestBlockedNumbers.BlockedNumberRecord record) throws IOException {
        int rowsUpdated;
        try {
            ContentValues cv = new ContentValues();
            cv.put("REST_id", record.id);
            cv.put("REST_phoneNumber", record.phoneNumber);
            cv.put("REST_name", record.name);
            cv.put("REST_processed", 1);

            // The where clause matches on the trimmed number only, not on the REST id.
            rowsUpdated = context.getContentResolver().update(
                    UriHelper.getUri("blocked_numbers", getMailboxId()), cv,
                    "REST_phoneNumber = ?", new String[]{record.phoneNumber});
            if (rowsUpdated != 1) {
                MktLog.w("[RC]RestAddBlockedNumber", logTag + ".updateRecordInDataBase: update for "
                        + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber)
                        + " returned " + rowsUpdated);
            }

            wasAdded = true;
        } catch (Throwable rte) {
            String msg = logTag + ".updateRecordInDataBase: error: " + rte.getMessage();
            MktLog.e("[RC]RestAddBlockedNumber", msg, rte);
            throw new IOException(msg);
        }

        if (rowsUpdated == 0) {
            MktLog.e("[RC]RestAddBlockedNumber", logTag + ".updateRecordInDataBase: update returned 0 for "
                    + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber));

            String msg = logTag + ".updateRecordInDataBase: update returned 0 for "
                    + TextFormatUtils.maskSensitiveInfoLeaveLast4(record.phoneNumber);

            MktLog.e("[RC]RestAddBlockedNumber", msg);
            throw new IOException(msg);
        }
    }

    /**
     * Inserts a new processed row. The mailbox id is written as a column because the insert URI is
     * built without one. Failures become IOException, as in updateRecordInDataBase.
     */
    private void addRecordIntoDataBase(Context context, RestBlockedNumbers.BlockedNumberRecord record) throws IOException {
        try {
            ContentValues cv = new ContentValues();
            cv.put("REST_id", record.id);
            cv.put("mailboxId", getMailboxId());
            cv.put("REST_phoneNumber", record.phoneNumber);
            cv.put("REST_name", record.name);
            cv.put("REST_processed", 1);

            context.getContentResolver().insert(UriHelper.getUri(
                    "blocked_numbers"), cv);

            wasAdded = true;
        } catch (Throwable rte) {
            String msg = logTag + ".addRecordIntoDataBase: error: " + rte.getMessage();
            MktLog.e("[RC]RestAddBlockedNumber", msg, rte);
            throw new IOException(msg);
        }
    }

    /**
     * Returns the first row in the mailbox whose REST id or number matches, or null when the
     * cursor is null or empty. More than one match is logged, and only the first row is used. It
     * reads no instance state, so it works without a request object.
     */
    public static RestBlockedNumbers.BlockedNumberRecord getBlockedNumberByIdOrNumber(Context context, long mailboxId, String id, String phoneNumber) {
        RestBlockedNumbers.BlockedNumberRecord record = null;
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {
                "_id",
                "REST_id",
                "REST_name",
                "REST_phoneNumber",
                "REST_processed",
                "mailboxId"};
        // The two arguments bind in order: id to REST_id and phoneNumber to REST_phoneNumber.
        Cursor cursor = resolver.query(UriHelper.getUri(
                "blocked_numbers", mailboxId),
                projection, "REST_id = ? OR " +
                        "REST_phoneNumber = ?", new String[]{id, phoneNumber}, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                int count = cursor.getCount();
                if (count == 0) {
                    cursor.close();
                } else {
                    if (count > 1) {
                        MktLog.e("[RC]RestAddBlockedNumber", ".getBlockedNumberByIdOrNumber: number of rows:"
                                + count + "; mailboxId:" + mailboxId);
                    }

                    record = new RestBlockedNumbers.BlockedNumberRecord();
                    record.id = cursor.getString(cursor.getColumnIndex("REST_id"));
                    record.phoneNumber = cursor.getString(
                            cursor.getColumnIndex("REST_phoneNumber"));
                    record.name = cursor.getString(cursor.getColumnIndex("REST_name"));
                    // Stored as an integer, and any non-zero value means processed.
                    record.processed = cursor.getInt(
                            cursor.getColumnIndex("REST_processed")) != 0;
                    cursor.close();
                }
            }
        }

        return record;
    }

    @Override
    public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding, long length, Header[] headers) throws IOException {
        MktLog.d("[RC]RestAddBlockedNumber", logTag + "onResponse");

        // Only a content type containing application/json is parsed. Anything else, null included,
        // sets invalidResponse and leaves record unchanged.
        if (contentType != null
                && contentType.contains("application/json")) {
            parseResponse(response);
        } else {
            MktLog.w("[RC]RestAddBlockedNumber", logTag + "onResponse : Invalid content type");
            invalidResponse = true;
        }
    }

    /**
     * Reads one JSON object into a new record, keeping id, phoneNumber and name as strings and
     * skipping every other key. A key missing from the reply stays null, which onCompletion
     * rejects for id and phoneNumber. A JSON null, object or array under these three keys makes
     * nextString throw IllegalStateException out of onResponse.
     */
    private void parseResponse(Reader in) throws IOException {
        JsonReader reader = new JsonReader(in);
        // Created before reading, so a body that fails part-way still leaves a non-null record
        // holding whatever was read.
        record = new RestBlockedNumbers.BlockedNumberRecord();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                record.id = reader.nextString();
            } else if (name.equals("phoneNumber")) {
                record.phoneNumber = reader.nextString();
            } else if (name.equals("name")) {
                record.name = reader.nextString();
            } else if (name.equals("uri")) {
                // uri is skipped without a log line, unlike other unknown keys.
                reader.skipValue();
                /* currently ignored */
            } else {
                reader.skipValue();
                MktLog.w("[RC]RestAddBlockedNumber", logTag + " unknown record item " + name);
            }
        }
        reader.endObject();
    }
}
