/*
 * Fetches a stored server key by instance id and turns it into an AES key for the caller. The GET
 * path ends in the instance id, and onResponse uses Gson to read the JSON {"value": ...} into a
 * small container. onCompletion maps the result code to the callback. On success the Base64 value
 * goes through getServerKey, which yields a key only for exactly 32 decoded bytes and null
 * otherwise. Network codes, authorization failure and HTTP errors each have their own callback,
 * and any other code throws a RuntimeException.
 */
package com.lorsatec.android.restapi.encryption;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.RestRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class GetServerKeyRequest extends RestRequest {
	
	private final GetServerKeyCallback mCallback;
	
	public interface GetServerKeyCallback {
		public void success(SecretKey serverKey);
		public void onServerError();
		public void onAuthError();
		public void onInitAuthError();
		public void onNetError();
	}

	private String mInstId;
	
	private static String TAG = "GetServerKeyRequest";
	
	public GetServerKeyRequest(String loggingTag, String insId, GetServerKeyCallback callback) {
        super(HttpMethod.GET, "GetServerKeyRequest(" + loggingTag + ")", LogHttp.ALL, LogHttp.ALL);
        
        // The instance id becomes the last path segment, so an empty or null id is rejected here.
        if (StringUtils.isEmpty(insId)) throw new IllegalArgumentException("mInstId");
        if (callback == null)  throw new IllegalArgumentException("callback");
        
        mInstId = insId;
        mCallback = callback;        
	};
	
	@Override
	public void onHeaderForming(HttpMessage request) {
		request.addHeader("Content-Type", "application/json");
	}
	
	@Override
	public void onCompletion() {
        final int res = getResult();
        
        if (res == 0) {
        	// mContainer stays null when no response body was parsed, which is reported as a
        	// server error.
        	if (mContainer == null) {
        		Log.e(TAG, "Server key didnt red from server");
        		mCallback.onServerError();
        	}
        	else {
        		// success can still receive null here, when the value is empty or does not decode
        		// to 32 bytes.
        		mCallback.success(getServerKey(mContainer.value));
        	}
        } else if (res == RestApiErrorCodes.NETWORK_NOT_AVAILABLE ||
        		   res == RestApiErrorCodes.AIRPLANE_MODE ||
        		   res == RestApiErrorCodes.NETWORK_ERROR) {
        	mCallback.onNetError();
        } else if (res == RestApiErrorCodes.AUTHORIZATION_FAILED) {
        	mCallback.onAuthError();
        } else if (res == RestApiErrorCodes.HTTP_ERROR) {
	        RestErrorResponse restErrorResponse = mRestErrorResponse;
	        // An HTTP error whose error code is "ACT-308" is reported as success with a null key.
	        // Any other HTTP error is a server error.
	        if (restErrorResponse != null && "ACT-308".equals(restErrorResponse.errorCode)) {
	        	mCallback.success(null);
	        } else {
	        	mCallback.onServerError();
	        }
        } else {
        	MktLog.e(TAG, "unhandled error " + res);
        	// Result codes not listed above are not passed to the callback; they throw.
        	throw new RuntimeException("handle all errors get ServerKey");
        }
	}
	
	private ServerResponseContainer mContainer;

	@Override
	public void onResponse(Reader resp, InputStream stream, String contentType,
			String contentEncoding, long contentLength, Header[] headers)
			throws IOException {
		MktLog.d(TAG, "onResponse");
		try {			
			mContainer = new Gson().fromJson(resp, ServerResponseContainer.class);
		} catch (JsonIOException e) {
			MktLog.e(TAG, "error get server key", e);
			// Reader and syntax failures are both wrapped in unchecked exceptions, so they leave
			// onResponse without setting mContainer.
			throw new RuntimeException(e);
		} catch (JsonSyntaxException e) {
			MktLog.e(TAG, "error parse server key", e);
			throw new RuntimeException(e);
		}		
	}
	
	@Override
	public String getPath() {
        return "/restapi/v1.0/client-info/custom-data/" + mInstId;
	}
	
	public SecretKey getServerKey(String mServValue) {
		if (StringUtils.isEmpty(mServValue)) {
			MktLog.e(TAG, "Server returns empty server key");
			return null;
		}
		
		// For example, a 44-character Base64 string ending in one '=' decodes to 32 bytes, which
		// is a 256-bit AES key. Any other length is refused.
		byte[] keyBytes = Base64.decode(mServValue, Base64.DEFAULT);
		if (keyBytes.length != 32) {
			MktLog.e(TAG, "invalid server key bytes length from server. " + keyBytes.length);
			return null;
		}
		
		SecretKey key = new SecretKeySpec(keyBytes, "AES");
		return key;
	}
	
	/**
	 * Gson fills value from the "value" field of the response.
	 */
	private class ServerResponseContainer {
		@SerializedName("value")
        public String value;
	}

}
