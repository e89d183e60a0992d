/*
 * Fetches a message's transcription content as text and stores it in that message's row. The
 * framework hands the response to onResponse, which reads the whole body into mText or records
 * -312 when the length is not positive. onCompletion combines errors through getResult and sets
 * transcription sync status 2 on success or 3 on failure, both via MessageUtils and in the
 * messages table. It saves the text only on success and then broadcasts the outcome.
 * onHeaderForming adds an Accept header that prefers JSON but allows plain text.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.provider.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class RestRequestGetMessageTranscription extends RestRequest {
	private static final String TAG = "[RC]RestRequestGetMessageTranscription";
	private final String mRequestUrlPath;
	private long mMessageId;
	private long mTranscriptionId;
	/**
	 * Mailbox used for the row update when the settings report id 0; set at construction and
	 * refreshed in onCompletion whenever a nonzero id appears.
	 */
	private long mLastMailboxId;
	private int mResult = 0;
	private String mText;

	public RestRequestGetMessageTranscription(long messageId, long transcriptionId) {
		super(HttpMethod.GET, TAG, LogHttp.ALL, LogHttp.HEADER_ONLY);
		// E.g. message 42 and transcription 9 give .../message-store/42/content/9.
		mRequestUrlPath = String.format("/restapi/v1.0/account/~/extension/~/message-store/%s/content/%s", Long.valueOf(messageId), Long.valueOf(transcriptionId));
		mMessageId = messageId;
		mTranscriptionId = transcriptionId;
		if(mLastMailboxId == 0L) mLastMailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
	}

	public String getPath() {
		return mRequestUrlPath;
	}

	public void onResponse(Reader reader, InputStream responseStream, String contentType, String contentEncoding, long contentLength, Header allHeaders[]) throws IOException {
		if(BUILD.TRACES_TO_LOGCAT_ENABLED) MktLog.d(TAG, (new StringBuilder()).append("onResponse(): contentType: ").append(contentType).append("; contentEncoding: ").append(contentEncoding).append("; length: ").append(contentLength).toString());
		// A length of 0 or less skips reading, so mText stays null and mResult becomes -312.
		if(contentLength <= 0L) {
			MktLog.e(TAG, (new StringBuilder()).append("onResponse(): error ").append(-312).append(";")
                    .append(" Invalid content length: ").append(contentLength)
                    .toString());
			mResult = -312;
		} else {
			// The body is decoded with the Scanner's default charset.
			mText = convertStreamToString(responseStream);
			if(BUILD.TRACES_TO_LOGCAT_ENABLED) MktLog.d(TAG, (new StringBuilder()).append("onResponse(): response body: ").append(mText).toString());
		}
	}

	public void onCompletion() {
		MktLog.d(TAG, "onCompletion()");
		Context context = IxleVanApp.getContextRC();
		Intent intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_GET_MESSAGE_VMT_DONE");
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MESSAGE_ID", mMessageId);
		int errorCode = getResult();
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", errorCode);
		int syncStatus;
		if(errorCode != 0) {
			MktLog.e(TAG, (new StringBuilder()).append("onCompletion(); error code: ").append(errorCode).append("; ").append(RestApiErrorCodes.getMsg(errorCode)).toString());
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
			syncStatus = 3;
		} else {
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
			syncStatus = 2;
		}
		// The status is set through MessageUtils and also written in the content values below.
		MessageUtils.setTranscriptionSyncStatus(context, mMessageId, syncStatus);
		ContentValues values = new ContentValues();
		values.put("REST_transcription_sync_status", Integer.valueOf(syncStatus));
		// The text column is written only on success, so a failed fetch keeps any earlier text.
		if(errorCode == 0) values.put("REST_transcription_text", mText);
		// A current mailbox id of 0 falls back to mLastMailboxId; e.g. current 0 and last 55
		// update the messages URI for mailbox 55.
		long mailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
		if(mailboxId != 0L) mLastMailboxId = mailboxId;
		int updateCount = context.getContentResolver().update(UriHelper.getUri("messages", mailboxId != 0L ? mailboxId : mLastMailboxId), values, "MsgID = ?", new String[] {
			String.valueOf(mMessageId)
		});

        if(BUILD.TRACES_TO_LOGCAT_ENABLED) {
        	MktLog.d(TAG, (new StringBuilder()).append("messageId: ").append(mMessageId).append("; mTransId: ").append(mTranscriptionId).append("; updated count: ").append(updateCount).append("; syncStatus: ").append(syncStatus).append("; mailboxId: ").append(mailboxId).append("; mLastMailboxId").append(mLastMailboxId).toString());
        }

		context.sendBroadcast(intent);
		MktLog.d(TAG, "onCompletion(); finish()");
	}

	/**
	 * A nonzero base result wins, and the local -312 is used only when the base reports 0.
	 */
	public int getResult() {
		int result = super.getResult();
		if(result == 0) result = mResult;
		return result;
	}

	public void onHeaderForming(HttpMessage request) {
		super.onHeaderForming(request);
		// The Accept header lists indented JSON first, then plain JSON, then plain text.
		request.addHeader("Accept", "application/json; indent=2, application/json, text/plain");
	}

	// Reads the whole stream as one token ("\\A" matches only at input start)
	private static String convertStreamToString(InputStream inputStream) {
		Scanner scanner = (new Scanner(inputStream)).useDelimiter("\\A");
		// An empty stream has no token, so the result is an empty string instead of an exception
		// from next.
		return scanner.hasNext() ? scanner.next() : "";
	}
}
