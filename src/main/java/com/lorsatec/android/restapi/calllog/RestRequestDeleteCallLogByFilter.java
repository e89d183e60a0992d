/*
 * Sends a DELETE for call logs and broadcasts a done action carrying the error code and a success
 * flag. The constructor picks the resource, account-wide for type 1 and the current extension's
 * otherwise. The response body is ignored. getResult reports HTTP 404 as 0, and onCompletion
 * relies on it, so a 404 is broadcast as success.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.Intent;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

public class RestRequestDeleteCallLogByFilter extends RestRequest {

    private static final HttpMethod HTTP_METHOD = HttpMethod.DELETE;
    
	private static final String LOG_TAG = "[RC]RestRequestDeleteCallLogByFilter";
	
	private int mCallLogType;
	private String mRequestUrlPath;

	/**
	 * Any type other than 1 selects the extension path.
	 */
	RestRequestDeleteCallLogByFilter(int call_Log_type) {
		super(HTTP_METHOD, LOG_TAG, LogHttp.ALL, LogHttp.ALL);
		mCallLogType = call_Log_type;
		if(mCallLogType == 1)
		    mRequestUrlPath = "/restapi/v1.0/account/~/call-log";
		else
		    mRequestUrlPath = "/restapi/v1.0/account/~/extension/~/call-log";
	}

	@Override
    public String getPath() {
        return mRequestUrlPath;
    }
    
    @Override
	public void onResponse(Reader response, InputStream responseStream,
			String contentType, String contentEncoding, long length,
			Header[] headers) throws IOException {
		// The body is not read; only the status code matters.
		MktLog.d(LOG_TAG, "onResponse()...");
	}
	
    @Override
    public int getResult() {
        int res;

        // A 404 yields 0 instead of the base result, so onCompletion takes the success branch.
        if (getHttpCode() == 404) {
            res = 0;
            MktLog.w(LOG_TAG, "getResult(): error code = 404 File not found: treat as success");
        } else {
            res = super.getResult();
        }
        return res;
    }
    
	@Override
	public void onCompletion() {
		MktLog.d(LOG_TAG, "onCompletion()...");
		
		Intent result_intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_DELETE_CALL_LOG_FILTER_DONE");
		int err_code = getResult();
		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", err_code);

		if (err_code != 0) {
			MktLog.e(LOG_TAG, "onCompletion(): error code: " + err_code);
			
			result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
		} else {
			result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", true);
		}

		// Sent through the app context, since this request holds no context of its own.
		IxleVanApp.getContextRC().sendBroadcast(result_intent);
        MktLog.d(LOG_TAG, "onCompletion(): finish");
	}

}
