/*
 * Sets the conferencing "join before host" option on the server and mirrors the server's answer
 * into the local database. The constructor builds a JSON body holding the requested flag, which is
 * sent as a PUT. onResponse reads the returned object into a three-state int field. onCompletion
 * then reads that field: network result codes go to onNetworkError, and a zero result with a
 * parsed flag writes it to the mailbox's conference_info row before onSuccess is called. Any other
 * outcome goes to onError, so the field must be filled by onResponse before onCompletion runs.
 */
package com.lorsatec.android.restapi.conference;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateJoinBeforeHostFlagRequest extends RestRequest {

	private static final String TAG = "[RC]UpdateFCCRequest";
	
	private final ResultCallback mCallback;

	/**
	 * Three states: -1 means no flag was parsed, 1 means the server returned true, and 0 means it
	 * returned false.
	 */
	private int mAllowJoinBeforeHost = -1;
	private String mRequestBody;
	
	public interface ResultCallback {
		public void onSuccess(boolean joinBeforeHostEnabled);
        public void onNetworkError();
        public void onError();
	}
	
	public UpdateJoinBeforeHostFlagRequest(boolean joinBeforeHostEnabled, ResultCallback callback) {
        super(HttpMethod.PUT, TAG, LogHttp.ALL, LogHttp.ALL);
        
        // The callback is required because every branch of onCompletion calls it without a null
        // check.
        if (callback == null) throw new IllegalArgumentException("resultCallback");
        
        MktLog.d(TAG, "updating joinBeforeHost " + joinBeforeHostEnabled);
        
        // The body is serialized once here; getBody returns this same string on every call.
        mRequestBody = constructBody(joinBeforeHostEnabled);
		mCallback = callback;
	}
	
	@Override
	public void onCompletion() {
		MktLog.d(TAG, "onCompletion()");
    	
        final int result = getResult();
    	MktLog.d(TAG, "Result code: " + result);
    	
        switch (result) {
            // network errors
            case RestApiErrorCodes.NETWORK_ERROR:
            case RestApiErrorCodes.AIRPLANE_MODE:
			case RestApiErrorCodes.NETWORK_NOT_AVAILABLE:
            	MktLog.w(TAG, "network error");
            	mCallback.onNetworkError();
            	break;
            case 0: {
            	MktLog.d(TAG, "allowJoinBeforeHost: " + mAllowJoinBeforeHost);
            	// The field is still -1 when the response had no "allowJoinBeforeHost" field or
            	// onResponse never ran, so a zero result alone does not count as success.
            	if(mAllowJoinBeforeHost == -1) {
                	MktLog.w(TAG, "invalid response error. allowJoinBeforeHost: " +  mAllowJoinBeforeHost);
                    mCallback.onError();
            	} else {
                	MktLog.d(TAG, "Update record in DB.");
            		// The database row is written before onSuccess, so a listener that reads the
            		// table inside onSuccess sees the server's value.
            		updateRecordInDB(IxleVanApp.getContextRC(), getMailboxId(), mAllowJoinBeforeHost);
            		mCallback.onSuccess(mAllowJoinBeforeHost == 1);
            	}
                break;
            }
            default:
            	MktLog.w(TAG, "invalid response error");
                mCallback.onError();
                break;
        }
	}

    @Override
    public void onResponse(Reader resp, InputStream stream, 
                           String contentType, String contentEncoding, 
                           long contentLength, Header[] headers) throws IOException {
    	MktLog.d(TAG, "onResponse()");
    	
        parseResponse(resp);
    }

    @Override
    public void onHeaderForming(HttpMessage request) {
        super.onHeaderForming(request);
      
        request.addHeader("Content-Type", "application/json");
    }

    @Override
    public String getPath() {
        return "/restapi/v1.0/account/~/extension/~/conferencing";
    }

    @Override
    public String getBody() {
        return mRequestBody;
    }
    
    private static String constructBody(boolean isFCCEnabled) {
        try {
            JSONObject body = new JSONObject();

            // For example, true serializes to {"allowJoinBeforeHost":true}.
            body.put("allowJoinBeforeHost", isFCCEnabled);
            
            return body.toString();
        } catch (JSONException e) {
        	MktLog.e(TAG, "Can't construct body.", e);
            // On a JSONException the body becomes an empty string instead of an exception.
            return "";
        }
    }
    
    private void parseResponse(Reader reader) throws IOException {
        final JsonReader jsonReader = new JsonReader(reader);
        
        // The response must be a single JSON object. Unknown fields are skipped, and if the flag
        // appears twice the last value wins.
        jsonReader.beginObject();
        while(jsonReader.hasNext()) {
        	String name1 = jsonReader.nextName();
            if ("allowJoinBeforeHost".equals(name1)) {
            	mAllowJoinBeforeHost = jsonReader.nextBoolean() ? 1 : 0;
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        jsonReader.close();
    }
    
	private static int updateRecordInDB(Context context, long mailBoxId, int isJoinBeforeHost) {
		ContentResolver res = context.getContentResolver();
    	
        ContentValues values = new ContentValues();
        // The flag is stored as the same 1 or 0 used in the field, not as a boolean.
        values.put("allow_join_before_host", isJoinBeforeHost);
        
        Uri uri = UriHelper.getUri("conference_info", mailBoxId);
        
        // The row is chosen both by the mailbox URI and by a mailboxId selection argument. The
        // returned count is only logged by the caller.
        int count = res.update(uri, values, "mailboxId= ?", 
							   new String[] { String.valueOf(mailBoxId) });

    	MktLog.d(TAG, "Update count: " + count);  
        
        return count;
    }
    
}
