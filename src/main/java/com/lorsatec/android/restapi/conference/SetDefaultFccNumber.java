/*
 * Sends a PUT whose JSON body marks one conference dial-in number as the default, and on success
 * mirrors that choice in the current mailbox's conference_info rows. The constructor builds the
 * body and keeps the number, while getBody and onHeaderForming supply the body and the JSON
 * headers. onCompletion either runs two provider updates or broadcasts a failure intent. The
 * response body is ignored.
 */
package com.lorsatec.android.restapi.conference;

import android.content.ContentProviderOperation;
import android.content.Intent;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetDefaultFccNumber extends RestRequest {

    private static final RestRequest.HttpMethod HTTP_METHOD = RestRequest.HttpMethod.PUT;
    private String mRequestBody;
    private String mPhoneNumber;

    /**
     * A zero result updates the local rows; any other result sends the failure broadcast and
     * leaves the rows untouched.
     */
    public void onCompletion() {
        MktLog.d("[RC]SetDefaultFccNumber", "onCompletion()");
        int error_code = this.getResult();
        if(error_code == 0) {
            this.ResetDefaultNumber();
        } else {
            Intent result_intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_SET_FCC_DEFAULT_NUMBER_FAILED_BROADCAST");
            IxleVanApp.getContextRC().sendBroadcast(result_intent);
        }

    }

    /**
     * The two updates run in one batch, and their order matters: the first clears isdefault on the
     * current default rows, and the second sets it on rows whose local_phoneNumber equals the
     * chosen number. In the reverse order, the clearing step would undo the new default. If no row
     * matches the number, the mailbox is left with no default. Errors are only logged.
     */
    private void ResetDefaultNumber() {
        long currentMailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(UriHelper.getUri("conference_info")).withValue("isdefault", Integer.valueOf(0)).withSelection("mailboxId=\'" + currentMailboxId + "\' AND " + "isdefault" + " = 1", null).build());
        ops.add(ContentProviderOperation.newUpdate(UriHelper.getUri("conference_info")).withValue("isdefault", Integer.valueOf(1)).withSelection("mailboxId=\'" + currentMailboxId + "\' AND " + "local_phoneNumber" + "=?", new String[]{String.valueOf(this.mPhoneNumber)}).build());

        try {
            IxleVanApp.getContextRC().getContentResolver().applyBatch("com.ringcentralapp.android.provider.rcmprovider", ops);
        } catch (Throwable error) {
            MktLog.w("[RC]SetDefaultFccNumber", "in ConferencePhoneNumbersDialog onClick error=" + error);
        }
    }

    public void onHeaderForming(HttpMessage request) {
        super.onHeaderForming(request);
        request.addHeader("Accept-Encoding", "gzip, deflate");
        request.addHeader("Content-Type", "application/json");
    }

    public SetDefaultFccNumber(String phoneNumber) {
        super(HTTP_METHOD, "[RC]SetDefaultFccNumber", RestRequest.LogHttp.ALL, RestRequest.LogHttp.ALL);
        this.mRequestBody = this.constructRequest(phoneNumber);
        this.mPhoneNumber = phoneNumber;
    }

    /**
     * Builds the body as a one-element array, for example
     * {"phoneNumbers":[{"phoneNumber":"<number>","default":true}]}.
     */
    private String constructRequest(String phoneNumber) {
        JSONObject request = null;

        try {
            request = new JSONObject();
            JSONObject pn = new JSONObject();
            pn.put("phoneNumber", phoneNumber);
            pn.put("default", true);
            JSONArray pn_list = new JSONArray();
            pn_list.put(pn);
            request.put("phoneNumbers", pn_list);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request.toString();
    }

    /**
     * The body is not read; success is judged only from getResult in onCompletion.
     */
    public void onResponse(Reader reader, InputStream inputStream, String contentType, String contentEncoding, long length, Header[] headers) throws IOException {
    }

    public String getPath() {
        return "/restapi/v1.0/account/~/extension/~/conferencing";
    }

    public String getBody() {
        return this.mRequestBody;
    }
}
