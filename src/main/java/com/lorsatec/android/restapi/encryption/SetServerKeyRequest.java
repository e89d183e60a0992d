/*
 * Stores a server key under an instance id and confirms the server kept it. getBody sends the
 * key's Base64 text as {"value": "..."} in a PUT to the same custom-data path that
 * GetServerKeyRequest reads. onResponse keeps the echoed value. onCompletion counts success only
 * when that echo equals the key's own encoding. Failures map to the three ErrorCode values, and
 * unlisted result codes throw.
 */
package com.lorsatec.android.restapi.encryption;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.crypto.SecretKey;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class SetServerKeyRequest extends RestRequest {
	
	public enum ErrorCode {
		SERVER,
		NETWORK,
		AUTHORIZATION
	}
	
	public interface SetServerKeyCallback {
		public void success();
		public void onError(ErrorCode errorCode);
	}
	
	private SetServerKeyCallback mCallback;
	private String mInsId;
	private SecretKey mServerKey;

	public SetServerKeyRequest(long mailboxId, String insId, SetServerKeyCallback callback,
			SecretKey serverKey) {
        super(HttpMethod.PUT, "SetServerKeyRequest(" + mailboxId + ")", LogHttp.ALL, LogHttp.ALL);
        // All three arguments are required: the id builds the path, the key builds the body and
        // the echo check, and the callback receives every result.
        if (StringUtils.isEmpty(insId)) {
        	throw new IllegalArgumentException("mInsId");
        }
        if (callback == null) {
        	throw new IllegalArgumentException("callback");
        }
        if (serverKey == null) {
        	throw new IllegalArgumentException("serverKey");
        }
        mInsId = insId;
        mCallback = callback;
        mServerKey = serverKey;
	};
	
	private static String TAG = "SetServerKeyRequest";
	private ServerResponseContainer mContainer;
	
	@Override
	public void onHeaderForming(HttpMessage request) {
		request.addHeader("Content-Type", "application/json");
	}
	
	@Override
	public String getBody() {
		// The JSON is assembled by hand. The Base64 alphabet holds no quote or backslash, and
		// newlines are stripped, so the value needs no escaping.
		StringBuffer body = new StringBuffer("{\"value\": \"");
		body.append(secretKeyToString(mServerKey)).append('\"');
		body.append("}");
		return body.toString();
	}
	
	@Override
	public void onCompletion() {
        final int res = getResult();
        
        if (res == 0) {
        	// A zero result with no echo, or an echo that differs from the sent key, is a server
        	// error.
        	if (mContainer != null && secretKeyToString(mServerKey).equals(mContainer.value)) {
        		mCallback.success();        		
        	}
        	else {
        		mCallback.onError(ErrorCode.SERVER);
        	}
        } else if (res == RestApiErrorCodes.NETWORK_NOT_AVAILABLE ||
        		   res == RestApiErrorCodes.AIRPLANE_MODE || 
			       res == RestApiErrorCodes.NETWORK_ERROR) {
        	mCallback.onError(ErrorCode.NETWORK);
        } else if (res == RestApiErrorCodes.AUTHORIZATION_FAILED) {
        	mCallback.onError(ErrorCode.AUTHORIZATION);
        } else if (res == RestApiErrorCodes.HTTP_ERROR) {
	    	mCallback.onError(ErrorCode.SERVER);
        } else if (res == RestApiErrorCodes.INVALID_SESSION_STATE &&
        		   mContainer != null && 
        		   secretKeyToString(mServerKey).equals(mContainer.value)) {
        		mCallback.success();
        } else {
        	MktLog.e(TAG, "unhandled error " + res);
        	// Result codes not handled above throw instead of reaching the callback.
        	throw new RuntimeException("handle all errors set ServerKey " + res);
        }
	}
	
	@Override
	public void onResponse(Reader resp, InputStream stream, String contentType,
			String contentEncoding, long contentLength, Header[] headers)
			throws IOException {
		mContainer = new Gson().fromJson(resp, ServerResponseContainer.class);		
	}
	
	private class ServerResponseContainer {
		@SerializedName("value")
        public String value;
	}
	
	private static String secretKeyToString(SecretKey secretKey) {
		// Base64.DEFAULT adds line breaks, including one at the end. Removing them makes the text
		// match the server's echo, so a 32-byte key becomes 44 characters.
		return Base64.encodeToString(secretKey.getEncoded(), Base64.DEFAULT).replace("\n", ""); 
	}
	
	@Override
	public String getPath() {
        return "/restapi/v1.0/client-info/custom-data/" + mInsId;
	}

}
