/*
 * Fetches the extension's conferencing settings with a GET request, parses the JSON reply into a
 * ConferenceRecord and stores it as rows of the conference_info provider table keyed by mailbox
 * id. updateConferenceInfo builds and sends the request. onResponse fills the shared record field,
 * which onCompletion later reads to validate the main phone number, choose the refresh interval
 * through RCMService, and then insert, replace or keep the stored rows. While parsing, only
 * dial-in numbers with a greeting are kept, and findOutFccDialInNumber with addFccNumbers narrows
 * them to one country. Static helpers read the stored rows back, optionally reformatted to local
 * canonical form.
 */
package com.lorsatec.android.restapi.conference;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.phoneparser.impl.PhoneNumberParserImpl;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.RCMService;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.http.Header;

public class RestConference extends RestRequest {

    /**
     * When true, onResponse copies the whole body into the log before parsing; it is static and
     * nothing here changes it.
     */
    private static boolean DEBUG = false;
    /**
     * Filled by parseResponse and read by onCompletion; it stays null when no response was parsed,
     * and onCompletion then treats the request like a failed one.
     */
    private ConferenceRecord record;
    /**
     * Set by onResponse when the content type is not JSON; parsing still runs, but onCompletion
     * then reports INVALID_RESPONSE instead of storing anything.
     */
    private boolean invalidResponse = false;
    /**
     * Prefix for log messages, copied from the inherited mLogTag when the object is created.
     */
    private String logTag = mLogTag;
    /**
     * Optional listener; null is allowed and simply skips the notification.
     */
    private final RestConference.ResultCallback mCallback;

    public RestConference(long mailboxId, RestConference.ResultCallback callBack) {
        // The label passed to the superclass embeds the mailbox id, so mailbox 42 gives
        // "conferencing(42)"; the request path itself comes from getPath.
        super(RestRequest.HttpMethod.GET, "conferencing(" + mailboxId + ")", RestRequest.LogHttp.ALL, RestRequest.LogHttp.ALL);
        this.mCallback = callBack;
    }

    public void onCompletion() {
        MktLog.d("[RC]RestConference", logTag + "onCompletion : result = " + RestApiErrorCodes.getMsg(this.getResult()));
        Context context = IxleVanApp.getContextRC();
        // Without a context nothing runs: no callback, no rescheduling and no database work.
        if(context == null) {
            MktLog.e("[RC]RestConference", this.logTag + ".onCompletion: Context is null.");
        } else {
            // The callback fires before any validation or storage, so it cannot see the stored
            // rows or a result code that is changed later in this method.
            if(this.mCallback != null) {
                MktLog.d("[RC]RestConference", "onCompletionCalled()");
                this.mCallback.onCompletionCalled();
            }

            long mailBoxId = this.getMailboxId();
            // A zero result together with a parsed record is the only path that may store data;
            // every other result only schedules the twenty-minute retry.
            if(this.getResult() == 0 && this.record != null) {
                try {
                    // A non-JSON reply is rejected here even though its body parsed without error.
                    if(this.invalidResponse) {
                        this.setResult(RestApiErrorCodes.INVALID_RESPONSE);
                        RCMService.setConferenceToTwentyMin();
                        return;
                    }

                    if(TextUtils.isEmpty(this.record.phoneNumber)) {
                        MktLog.e("[RC]RestConference", this.logTag + ".onCompletion: phoneNumber is null/empty");
                        this.setResult(RestApiErrorCodes.INVALID_RESPONSE);
                        RCMService.setConferenceToTwentyMin();
                        return;
                    }

                    // The trimmed value is what gets parsed, compared with the stored record and
                    // written to the database.
                    this.record.phoneNumber = this.record.phoneNumber.trim();
                    PhoneNumberParser parser = PhoneUtils.getParser();
                    PhoneNumber mnumber = parser.parse(this.record.phoneNumber);
                    // A null or invalid parse returns without changing the result or the refresh
                    // schedule, so existing rows stay untouched.
                    if(mnumber == null) {
                        MktLog.e("[RC]RestConference", this.logTag + ".onCompletion: phoneNumber is null.");
                        return;
                    }

                    if(!mnumber.isValid) {
                        MktLog.e("[RC]RestConference", this.logTag + ".onCompletion: phoneNumber is not valid : " + TextFormatUtils.maskSensitiveInfoLeaveLast4(this.record.phoneNumber));
                        return;
                    }

                    // Only logged; a number that is valid but not fully valid is still stored.
                    if(!mnumber.isFullValid) {
                        MktLog.i("[RC]RestConference", this.logTag + ".onCompletion: phoneNumber is not fullValid: " + TextFormatUtils.maskSensitiveInfoLeaveLast4(this.record.phoneNumber));
                    }

                    // The one-day refresh is scheduled before the database step, so a later
                    // database failure keeps this schedule while the result becomes
                    // PROCESSING_ERROR.
                    RCMService.setConferenceToOneDay();
                    // Read without formatting so the stored values are in the same raw form as the
                    // freshly parsed record.
                    ConferenceRecord record = getConferenceByMailboxId(context, mailBoxId, false);
                    if(record != null) {
                        // An equal stored record means nothing is written; otherwise every row for
                        // the mailbox is replaced.
                        if(record.equals(this.record)) {
                            MktLog.w("[RC]RestConference", this.logTag + ".onCompletion: phoneNumber number already exist : " + TextFormatUtils.maskSensitiveInfoLeaveLast4(this.record.phoneNumber));
                        } else {
                            this.updateRecordInDataBase(context, this.record, mailBoxId);
                        }
                    } else {
                        this.addRecordIntoDataBase(context, this.record, mailBoxId);
                    }
                } catch (Throwable error) {
                    MktLog.e("[RC]RestConference", this.logTag + ".onCompletion: processing exception : " + error.toString());
                    this.setResult(RestApiErrorCodes.PROCESSING_ERROR);
                }

            } else {
                RCMService.setConferenceToTwentyMin();
            }
        }
    }

    public void onResponse(Reader reader, InputStream inputStream, String contentType, String encoding, long contentLength, Header[] headers) throws IOException {
        MktLog.d("[RC]RestConference", this.logTag + "onResponse");
        // Only sets a flag; parsing continues, so a malformed body can still throw from
        // parseResponse.
        if(contentType == null || !contentType.contains("application/json")) {
            MktLog.w("[RC]RestConference", this.logTag + "onResponse : Invalid content type");
            this.invalidResponse = true;
        }

        // Reads the whole body line by line, closes the original reader and hands parseResponse a
        // StringReader over the same text, with each line ending in a newline.
        if(DEBUG) {
            StringBuilder total = new StringBuilder();
            BufferedReader in = new BufferedReader(reader);

            try {
                String line;
                while((line = in.readLine()) != null) {
                    total.append(line).append('\n');
                }
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }

            }

            MktLog.d("[RC]RestConference", total.toString());
            reader = new StringReader(total.toString());
        }

        this.parseResponse(reader);
    }

    /**
     * Creates a fresh record on every call and expects a top-level JSON object; unknown keys are
     * skipped with skipValue, and allowJoinBeforeHost is stored as 1 or 0.
     */
    private void parseResponse(Reader reader) throws IOException {
        JsonReader jr = new JsonReader(reader);
        // Stays null when the reply has no phoneNumbers key, and then no country filtering runs.
        ArrayList<ConferencePhoneNumbers> conferencePhoneNumberlist = null;
        this.record = new ConferenceRecord();
        jr.beginObject();

        while(jr.hasNext()) {
            String name = jr.nextName();
            if("uri".equals(name)) {
                this.record.uri = jr.nextString();
            } else if("phoneNumber".equals(name)) {
                this.record.phoneNumber = jr.nextString();
            } else if("hostCode".equals(name)) {
                this.record.hostCode = jr.nextString();
            } else if("participantCode".equals(name)) {
                this.record.participantCode = jr.nextString();
            } else if("allowJoinBeforeHost".equals(name)) {
                boolean allowJoinBeforeHost = jr.nextBoolean();
                this.record.allowJoinBeforeHost = allowJoinBeforeHost?1:0;
            } else if(name.equals("phoneNumbers")) {
                jr.beginArray();
                conferencePhoneNumberlist = new ArrayList<>();

                while(jr.hasNext()) {
                    ConferencePhoneNumbers phoneNumber = (new ConferencePhoneNumbers()).parse(jr);
                    // Numbers without a greeting are dropped here, so they never take part in
                    // choosing the country.
                    if(phoneNumber.hasGreeting) {
                        conferencePhoneNumberlist.add(phoneNumber);
                    }
                }

                jr.endArray();
            } else {
                jr.skipValue();
            }
        }

        jr.endObject();
        jr.close();
        // An empty list, or one where every entry lacked a greeting, skips filtering and leaves
        // the record's number list as it was.
        if(conferencePhoneNumberlist != null && conferencePhoneNumberlist.size() > 0) {
            this.findOutFccDialInNumber(conferencePhoneNumberlist);
        }
    }

    /**
     * Chooses a country and keeps only numbers from it: the extension's ISO code from the provider
     * first, otherwise the first number's. Example: extension "GB" with numbers US, GB, GB keeps
     * both GB numbers and the icon stays on; with extension "FR" and no FR numbers, the fallback
     * below retries with "US".
     */
    private void findOutFccDialInNumber(ArrayList<ConferencePhoneNumbers> conferencePhoneNumberlist) {
        // Cleared so the list holds only the numbers chosen by this method.
        this.record.mConferencePhoneNumbersList.clear();
        String isoCode = RCMProviderHelper.simpleQueryWithMailboxId(IxleVanApp.getContextRC(), "service_extension_info", "EXTENSION_INFO_ISO_CODE");
        ConferencePhoneNumbers primaryNumber;
        // With no extension country and no country on the first number, the method returns and the
        // list stays empty.
        if(TextUtils.isEmpty(isoCode)) {
            primaryNumber = conferencePhoneNumberlist.get(0);
            if(primaryNumber == null || primaryNumber.countryInfo == null) {
                return;
            }

            isoCode = primaryNumber.countryInfo.isoCode;
        }

        this.addFccNumbers(conferencePhoneNumberlist, isoCode);
        // No number matches the extension's country: fall back to the first number's country.
        if(this.record.mConferencePhoneNumbersList.size() == 0) {
            primaryNumber = conferencePhoneNumberlist.get(0);
            if(primaryNumber == null || primaryNumber.countryInfo == null) {
                return;
            }

            isoCode = primaryNumber.countryInfo.isoCode;
            this.addFccNumbers(conferencePhoneNumberlist, isoCode);
        }

        // With zero or one selected number there is nothing to choose between, so the
        // choose-number icon is turned off.
        if(this.record.mConferencePhoneNumbersList.size() < 2) {
            this.record.mIsShowChooseDialInNumberIcon = false;
        }

    }

    // Adds at most six numbers of the given country.
    private void addFccNumbers(ArrayList<ConferencePhoneNumbers> conferencePhoneNumberlist, String primaryIsoCode) {
        // Counts matches in list order; with eight matching numbers the first six are added and
        // the loop breaks when it reaches the seventh.
        int fccCnt = 0;

        for(int i = 0; i < conferencePhoneNumberlist.size(); ++i) {
            ConferencePhoneNumbers pn = conferencePhoneNumberlist.get(i);
            if(pn != null && pn.countryInfo != null && TextUtils.equals(primaryIsoCode, pn.countryInfo.isoCode)) {
                if(fccCnt >= 6) {
                    break;
                }

                ++fccCnt;
                this.record.mConferencePhoneNumbersList.add(pn);
                // Any match turns the icon on; findOutFccDialInNumber turns it off again when
                // fewer than two numbers were selected.
                this.record.mIsShowChooseDialInNumberIcon = true;
            }
        }

    }

    /**
     * Same path that SetDefaultFccNumber uses with PUT; here it is read with GET.
     */
    public String getPath() {
        return "/restapi/v1.0/account/~/extension/~/conferencing";
    }

    /**
     * Each stored row repeats the shared conference fields plus one dial-in number; the shared
     * fields are overwritten on every row, so the last row's values win. Rows with isdefault=1 go
     * to the front of the list. Returns null when the query yields no cursor or no rows.
     */
    public static ConferenceRecord getConferenceByMailboxId(Context context, long mailboxId, boolean needFormat) {
        ConferenceRecord ret = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(UriHelper.getUri("conference_info", mailboxId), null, null, null, null);
        if(cur != null && cur.getCount() != 0) {
            ret = new ConferenceRecord();
            ArrayList<ConferencePhoneNumbers> pn = new ArrayList<>();
            // Rewinds so that the first moveToNext lands on the first row.
            cur.moveToPosition(-1);

            while(cur.moveToNext()) {
                ConferencePhoneNumbers numbers = new ConferencePhoneNumbers();
                numbers.phoneNumber = getFormatNumber(cur.getString(cur.getColumnIndex("local_phoneNumber")), needFormat);
                numbers.location = cur.getString(cur.getColumnIndex("location"));
                numbers.stateInfo = cur.getString(cur.getColumnIndex("state_info"));
                numbers.isDefault = cur.getInt(cur.getColumnIndex("isdefault")) == 1;
                if(numbers.isDefault) {
                    // A default number goes to the front; if several rows are marked default, the
                    // last one read ends up first.
                    pn.add(0, numbers);
                } else {
                    pn.add(numbers);
                }

                ret.uri = cur.getString(cur.getColumnIndex("uri"));
                ret.phoneNumber = getFormatNumber(cur.getString(cur.getColumnIndex("phone_number")), needFormat);
                ret.hostCode = cur.getString(cur.getColumnIndex("host_code"));
                ret.participantCode = cur.getString(cur.getColumnIndex("participant_code"));
                boolean showDialIcon = cur.getInt(cur.getColumnIndex("show_choose_dial_in_icon")) == 1;
                ret.mIsShowChooseDialInNumberIcon = showDialIcon;
                ret.allowJoinBeforeHost = cur.getInt(cur.getColumnIndex("allow_join_before_host"));
            }

            ret.mConferencePhoneNumbersList = pn;
            cur.close();
        }

        return ret;
    }

    /**
     * With needFormat a non-empty number becomes its local canonical form and an empty one becomes
     * null; without needFormat the input is returned as is.
     */
    private static String getFormatNumber(String phoneNumber, boolean needFormat) {
        if(needFormat) {
            if(!TextUtils.isEmpty(phoneNumber)) {
                PhoneNumberParserImpl parser = (PhoneNumberParserImpl)PhoneUtils.getParser();
                phoneNumber = parser.parse(phoneNumber).localCanonical;
            } else {
                phoneNumber = null;
            }
        }

        return phoneNumber;
    }

    /**
     * Returns the local_phoneNumber of the first row marked isdefault=1 for the given id,
     * optionally formatted, or null when no such row exists.
     */
    public static String getDefaultNumber(Context context, long accountId, boolean needFormat) {
        String defaultPhoneNumber = null;
        ContentResolver cr = context.getContentResolver();
        String[] fields = new String[]{"local_phoneNumber"};
        Cursor mCursor = cr.query(UriHelper.getUri("conference_info", accountId), fields, "isdefault=1", null, null);
        if(mCursor != null && mCursor.getCount() != 0 && mCursor.moveToFirst()) {
            defaultPhoneNumber = mCursor.getString(0);
            mCursor.close();
            if(defaultPhoneNumber != null && needFormat) {
                PhoneNumberParserImpl parser = (PhoneNumberParserImpl)PhoneUtils.getParser();
                defaultPhoneNumber = parser.parse(defaultPhoneNumber).localCanonical;
            }
        }

        return defaultPhoneNumber;
    }

    /**
     * Deletes every row for the mailbox, then inserts the new ones; any failure is logged and
     * rethrown as IOException, which onCompletion turns into PROCESSING_ERROR.
     */
    private void updateRecordInDataBase(Context context, ConferenceRecord record, long accountId) throws IOException {
        try {
            deleteConferenceByMailboxId(context, accountId);
            addRecordIntoDataBase(context, record, accountId);
        } catch (Throwable error) {
            String errMsg = this.logTag + ".updateRecordInDataBase: error: " + error.getMessage();
            MktLog.e("[RC]RestConference", errMsg, error);
            throw new IOException(errMsg);
        }

    }

    private static void deleteConferenceByMailboxId(Context context, long accountId) {
        ContentResolver cr = context.getContentResolver();
        int cntRows = cr.delete(UriHelper.getUri("conference_info", accountId), null, null);
        MktLog.d("[RC]RestConference", ".deleteConferenceByMailboxId: number of rows:" + cntRows + "; mailboxId:" + accountId);
    }

    /**
     * Writes one of two layouts: without the choose icon, a single row holding only the shared
     * fields; with it, one row per selected dial-in number, each repeating the shared fields,
     * flagged show_choose_dial_in_icon=1 and inserted in one batch.
     */
    private void addRecordIntoDataBase(Context context, ConferenceRecord record, long mailboxId) throws IOException {
        try {
            if(!record.mIsShowChooseDialInNumberIcon) {
                ContentValues cv = new ContentValues();
                cv.put("mailboxId", Long.valueOf(mailboxId));
                cv.put("uri", record.uri);
                cv.put("phone_number", record.phoneNumber);
                cv.put("host_code", record.hostCode);
                cv.put("participant_code", record.participantCode);
                cv.put("allow_join_before_host", Integer.valueOf(record.allowJoinBeforeHost));
                context.getContentResolver().insert(UriHelper.getUri("conference_info"), cv);
            } else {
                ArrayList<ConferencePhoneNumbers> numbersList = record.mConferencePhoneNumbersList;
                ArrayList<ContentProviderOperation> opList = new ArrayList<>();

                for(int i = 0; i < numbersList.size(); ++i) {
                    ConferencePhoneNumbers numbers = numbersList.get(i);
                    ContentValues values = new ContentValues();
                    values.put("mailboxId", Long.valueOf(mailboxId));
                    values.put("uri", record.uri);
                    values.put("phone_number", record.phoneNumber);
                    values.put("host_code", record.hostCode);
                    values.put("participant_code", record.participantCode);
                    values.put("allow_join_before_host", Integer.valueOf(record.allowJoinBeforeHost));
                    values.put("location", numbers.location);
                    values.put("state_info", numbers.stateInfo);
                    values.put("local_phoneNumber", numbers.phoneNumber);
                    // countryInfo is non-null here because addFccNumbers only selects entries
                    // whose countryInfo is present.
                    values.put("country_id", numbers.countryInfo.id);
                    values.put("country_uri", numbers.countryInfo.uri);
                    values.put("country_name", numbers.countryInfo.countryName);
                    values.put("country_isoCode", numbers.countryInfo.isoCode);
                    values.put("country_callingCode", numbers.countryInfo.callingCode);
                    values.put("hasGreeting", Boolean.valueOf(numbers.hasGreeting));
                    values.put("isdefault", Integer.valueOf(numbers.isDefault?1:0));
                    values.put("show_choose_dial_in_icon", Integer.valueOf(1));
                    ContentProviderOperation opInsert = ContentProviderOperation.newInsert(UriHelper.getUri("conference_info")).withValues(values).build();
                    opList.add(opInsert);
                }

                context.getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", opList);
            }

        } catch (Throwable error) {
            String errMsg = this.logTag + ".addRecordIntoDataBase: error: " + error.getMessage();
            MktLog.e("[RC]RestConference", errMsg, error);
            throw new IOException(errMsg);
        }
    }

    /**
     * Variant without a callback that discards the boolean result.
     */
    public static void updateConferenceInfo(long mailboxId) {
        updateConferenceInfo(mailboxId, null);
    }

    /**
     * Returns true only when the user has conference permission, a session exists for the mailbox
     * and sendRequest reports success; any exception is logged and yields false.
     */
    public static boolean updateConferenceInfo(long mailboxId, RestConference.ResultCallback callback) {
        boolean result = false;
        Context context = IxleVanApp.getContextRC();
        if(UserInfo.hasConferencePermission(context)) {
            MktLog.w("[RC]RestConference", "updateConferenceInfo(): maixboxId: " + mailboxId);

            try {
                RestSession session = RestSession.get(mailboxId);
                if(session == null) {
                    MktLog.w("[RC]RestConference", "updateConferenceInfo() : session is in invalid state.");
                } else {
                    RestConference conference = new RestConference(mailboxId, callback);
                    boolean isSuccess = session.sendRequest(conference);
                    if(!isSuccess) {
                        MktLog.w("[RC]RestConference", " updateConferenceInfo():Check conference request failed.");
                    } else {
                        MktLog.w("[RC]RestConference", " updateConferenceInfo():Check conference.");
                        result = true;
                    }
                }
            } catch (Throwable error) {
                MktLog.e("[RC]RestConference", "updateConferenceInfo(): exception : " + error.toString(), error);
            }
        }

        return result;
    }

    /**
     * Notified from onCompletion once a context is available, before the response is validated or
     * stored.
     */
    public interface ResultCallback {
        void onCompletionCalled();
    }
}
