/*
 * Sends an HTTP DELETE to the message store for one message id or a comma-joined list of ids. A
 * 404 reply counts as success. When the request finishes, it broadcasts an intent with the request
 * id, the error code and a success flag. On success it removes the contact groups tied to the
 * deleted ids; on failure it adds those ids to the intent.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.Intent;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactGroupHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.http.Header;

public class RestRequestDeleteMessage extends RestRequest {
	private static final String TAG = "[RC]RestRequestDeleteMessage";
	private static final HttpMethod HTTP_METHOD = HttpMethod.DELETE;

	/**
	 * Holds the ids actually placed in the path, so onCompletion can report them or clean up their
	 * groups; in the array constructor it stays null when no positive id is given.
	 */
	private long[] msgId;
	private String mRequestUrlPath;

	RestRequestDeleteMessage(long messageId) {
		super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
		
		msgId = new long[1];
		// The single-id form puts the id in the path as given, with no check that it is positive.
		mRequestUrlPath = "/restapi/v1.0/account/~/extension/~/message-store/" +  messageId;
		msgId[0] = messageId;
	}

	/**
	 * Keeps only positive ids. For {5, 0, 7} the path ends in "5,7"; a null array, an empty array
	 * or one with no positive id leaves the path null.
	 */
	RestRequestDeleteMessage(long[] messageId) {
		super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
		if (messageId == null || messageId.length == 0) {
			mRequestUrlPath = null;
		} else {
			int i = 0;
			ArrayList<Long> msgList = new ArrayList<Long>();
			
			for (i = 0; i < messageId.length; i++) {
				if (messageId[i] > 0) {
					msgList.add(messageId[i]);
				}
			}
			if (msgList.size() == 0) {
				mRequestUrlPath = null;
			} else {
				msgId = new long[msgList.size()];
				StringBuilder sb = new StringBuilder();
				// The loop stops one short so the last id goes in without a trailing comma; i is
				// left at size-1 for the lines after it.
				for ( i = 0; i < msgList.size()-1; i++) {
					msgId[i] = msgList.get(i);
					sb.append(msgId[i]).append(',');
				}
				msgId[i] = msgList.get(i);
				sb.append(msgId[i]);
				mRequestUrlPath = "/restapi/v1.0/account/~/extension/~/message-store/" + sb.toString();
			}
		}
	}

	@Override
	public String getPath() {
		return mRequestUrlPath;
	}
	
	@Override
	public void onResponse(Reader responseContent, InputStream responseStream, String contentType, String contentEncoding, long contentLength, Header[] headers) throws IOException {
		MktLog.d(TAG, "onResponse()...");
	}

	@Override
	public int getResult() {
		int errCode;
		// A message that is already gone returns 404, and this turns it into result 0, so the
		// caller sees the delete as successful.
		if(getHttpCode() == 404) {
			MktLog.w(TAG, "getResult(): error code = 404 File not found: treat as success");
			errCode = 0;
		} else {
			errCode = super.getResult();
		}
		
		return errCode;
	}

	@Override
	public void onCompletion() {
		MktLog.d(TAG, "onCompletion()...");

		Intent result_intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_DELETE_MESSAGE_DONE");
		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());

		int err_code = getResult();
		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", err_code);
		if(err_code != 0) {
			MktLog.e(TAG, "onCompletion(): error code = " + err_code + ": "+RestApiErrorCodes.getMsg(err_code));
			result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
			result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_DELETE_MSG", msgId);
		} else {
			result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
		}

        // Group cleanup runs only on success, after the intent extras are set but before the
        // broadcast goes out.
        if (err_code == 0) {
            ContactGroupHelper.deleteRelatedGroup(IxleVanApp.getContextRC(), msgId);
        }

		IxleVanApp.getContextRC().sendBroadcast(result_intent);
		MktLog.d(TAG, "onCompletion(): finish");
	}
}
