/*
 * Sends a text message as a JSON POST and records the outcome in the local message store. The
 * constructor chooses the endpoint and body from the first recipient: a short number selects the
 * company pager path, extension numbers and, for a nonzero message id, a replyOn field; otherwise
 * it selects the SMS path and phone numbers. onResponse parses the returned message info.
 * onCompletion relies on getResult, which maps HTTP 403 to FORBIDDEN. On an old-thread reply it
 * broadcasts a resend; on other errors it marks the draft failed; on success it writes the sent
 * message, its recipients and any group data. Except after a resend, it ends by broadcasting the
 * result with the draft URI.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.messages.MessageDraftUtils;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class RestRequestSendMessage extends RestRequest {
	private static final HttpMethod HTTP_METHOD = HttpMethod.POST;
	static final String TAG = "[RC]RestRequestSendMessage";
	
	private String mRequestBody;
	private String mRequestUrlPath;
	private MessageInfo mResponseMessageInfo;
	/**
	 * The draft row in the content provider; onCompletion queries, updates or deletes it.
	 */
	private Uri mMsgDraftUri;
	/**
	 * onCompletion compares this local conversation id with the server's: a negative local id
	 * paired with a positive server id triggers rebinding of group and draft records.
	 */
	private long mMsgDraftConversationID;
	private String s_draft_uri;
	
	RestRequestSendMessage(Uri msgDraftUri, String message,	PhoneNumber[] recipients, PhoneNumber sender, long conversationId) {
	
		// Delegates with message id 0, so a pager body gets no replyOn field.
		this(msgDraftUri, message, recipients, sender, 0L, conversationId);
	}
	
	RestRequestSendMessage(Uri msgDraftUri, String message,	PhoneNumber[] recipients, PhoneNumber sender, long messages_id, long conversationId) {
	
		super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
		
		mMsgDraftUri = msgDraftUri;
		mMsgDraftConversationID = conversationId;
		// The URI is dereferenced here, so msgDraftUri must not be null.
		s_draft_uri = mMsgDraftUri.toString();
	
		// Only recipients[0] decides the endpoint and the address format, so recipients must be
		// non-empty and every recipient is written in the first one's format.
		mRequestUrlPath = ! recipients[0].isShortNumber ? 
				"/restapi/v1.0/account/~/extension/~/sms" : "/restapi/v1.0/account/~/extension/~/company-pager";

		String strToPattern = recipients[0].isShortNumber ? "{\"extensionNumber\": \"%s\"}": "{\"phoneNumber\": \"%s\"}";
		StringBuilder buildTo = new StringBuilder();
		int i;
		// Joins recipient objects with commas and no trailing comma; for two SMS recipients A and
		// B this gives {"phoneNumber": "A"},{"phoneNumber": "B"}.
		for (i=0; i < recipients.length - 1; i++) {
			buildTo.append(String.format(strToPattern, recipients[i].e164));
			buildTo.append(',');
		}
		// After the loop, i equals recipients.length - 1, so this writes the last recipient; with
		// a single recipient the loop is skipped and i is 0.
		buildTo.append(String.format(strToPattern, recipients[i].e164));
		String strTo =  buildTo.toString();
		
		// replace unicode code to unicode string \u1234
		String strText = LabelsUtils.string2Unicode(encodeEnterStr(message));

		// generate body;
		if(! recipients[0].isShortNumber )
		{
			// The SMS body sends the sender's raw number, not its E.164 form, as from.phoneNumber.
			mRequestBody = String.format("{\n\"text\": \"%s\",\n\"to\": [%s],\n\"from\": {\"phoneNumber\": \"%s\"}\n}",  strText, strTo, sender.numRaw);
		}
		else
		{
			if (messages_id == 0 )
				mRequestBody = String.format("{\n\"text\": \"%s\",\n\"to\": [%s],\n\"from\": {\"extensionNumber\": \"%s\"}\n}",  strText, strTo, sender.numRaw);
			else
			{			
				// replyOn links the pager message to an earlier message id and is written as a
				// bare JSON number.
				mRequestBody = String.format("{\n\"text\": \"%s\",\n\"to\": [%s],\n\"from\": {\"extensionNumber\": \"%s\"},\n\"replyOn\": %d\n}",  strText, strTo, sender.numRaw, messages_id);
			}
		}
	}
	
	/**
	 * Splits at the first '\n', keeps the prefix, appends '\n' and recurses on the rest; for
	 * example, "a\nb" yields "a", '\n', "b". A trailing '\n' ends the recursion because pos + 1
	 * equals the length, and the recursion depth grows with the number of line breaks.
	 */
	public String encodeEnterStr( String string) {
		
		int pos;

		pos = string.indexOf('\n');
		if (pos < 0)
			return string;
		
		StringBuffer _out = new StringBuffer();
		_out.append(string.substring(0, pos));
		_out.append('\n');
		if (pos + 1 < string.length())
			_out.append(encodeEnterStr(string.substring(pos + 1, string.length())));
		return _out.toString();
	}
	
	@Override
	public String getPath() {
		return mRequestUrlPath;
	}

	@Override
	public String getBody() {
		return mRequestBody;
	}

	@Override
	public void onResponse(Reader responseReader, InputStream responseStream, String contentType, String contentEncoding, long contentLength, Header[] headers) throws IOException {
		MktLog.d(TAG, "onResponse()...");
		JsonReader jreader = new JsonReader(responseReader);
		mResponseMessageInfo = new MessageInfo().parse(jreader);
	}

    //
    // Maps HTTP 403 to a dedicated error code
    //
    @Override
    public int getResult () {
        int result = 0;
        final int httpCode = getHttpCode();
        // 403 is mapped before the base class sees it; onCompletion relies on FORBIDDEN to detect
        // rejected old-thread replies.
        if (httpCode == 403) {
            result = RestApiErrorCodes.FORBIDDEN;
			MktLog.w(TAG, "getResult(): error code = " + httpCode);
        }
        else {
            result = super.getResult();
        }
        return result;
    }

	@Override
	public void onCompletion() {
		MktLog.d(TAG, "onCompletion()...");
		
		// setup broadcast Send Message completion event
        Intent result_intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_SEND_MESSAGE_DONE");
        result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());
        result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_REQUEST_URI", s_draft_uri);
		
        // pick out the error code
        int error_code = getResult();
        Context context = IxleVanApp.getContextRC();

        if (error_code != 0) {
			MktLog.w(TAG, "onCompletion(): initial error_code = " + error_code + ": " + RestApiErrorCodes.getMsg(error_code));
            RestErrorResponse error_response = getErrorResponse();
            if (error_code == RestApiErrorCodes.FORBIDDEN &&
                    error_response != null && error_response.errorCode != null && error_response.errorCode.startsWith(RestErrorResponse.Codes.OldThreadReply.name())) {
				MktLog.w(TAG, "onCompletion(): error_code = " + error_code + ": " + "RestErrorResponse.Codes.OldThreadReply.name() : " + RestErrorResponse.Codes.OldThreadReply.name()) ;
                // send broadcast event to resend the message
                // retrieve subject from the draft message
                Cursor cursor = context.getContentResolver().query(mMsgDraftUri, new String[]{"REST_subject"}, null, null, null);
                Intent resend_intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_RESEND_MESSAGE");

                if (cursor != null && cursor.getCount() > 0) {
                    // Retrieve subject
                    cursor.moveToFirst();
                    String subject  = cursor.getString(0);
                    resend_intent.putExtra("REST_subject", subject);
                }

                if (cursor != null && ! cursor.isClosed()) {
                    cursor.close();
                }

                // Delete old draft message
                context.getContentResolver().delete(mMsgDraftUri, null, null);

                // Send broadcast
                resend_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_DRAFT_URI", s_draft_uri);
                context.sendBroadcast(resend_intent);
                return;
            }

            if (error_response != null && ! TextUtils.isEmpty(error_response.errorCode)) {
				// parse REST-specific error code from the response
                int r = error_response.numericErrorCode();
				MktLog.i(TAG, "onCompletion(): REST logical error code: " + error_response.errorCode + "(" + r + ")");
                // The server's numeric code replaces the HTTP-derived one unless numericErrorCode
                // returns -400.
                error_code  = (r != -400) ? r : error_code;
            }
			MktLog.e(TAG, "onCompletion(): final error_code = " + error_code + ": " + RestApiErrorCodes.getMsg(error_code));

			// update MESSAGES table with the error code; set message sending status to failed
            ContentValues content_values = new ContentValues();
            content_values.put("RCM_REST_ERROR_CODE", error_code);
            content_values.put("RCM_SEND_STATUS", 4);
            // Updates the draft row itself, so the failed message stays in place with its error
            // code.
            int rows_updated = context.getContentResolver().update(mMsgDraftUri, content_values, null, null);
			MktLog.d(TAG, "onCompletion(): MESSAGES table: " + rows_updated + " DB records updated");

            result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
        }
        else {
            // success case: fill MESSAGES table with new message and update sending status
            ContentValues values = mResponseMessageInfo.fillMessageContentValues();
            values.put("RCM_REST_ERROR_CODE", error_code);
            values.put("RCM_SEND_STATUS", 3);
            int rows_updated = context.getContentResolver().update(mMsgDraftUri, values, null, null);
			MktLog.d(TAG, "onCompletion(): MESSAGES table: " + rows_updated + " DB records updated");

            // fill MESSAGE_RECIPIENTS table
            if (mResponseMessageInfo.to != null)
            {
                List<ContentValues> recipients =  new ArrayList<ContentValues>();
                mResponseMessageInfo.fillRecipientsContentValues(recipients);
                ContentValues[] recipients_values = recipients.toArray(new ContentValues[recipients.size()]);
                // One row per recipient parsed from the response, inserted in a single bulk call.
                int rows_inserted = context.getContentResolver().bulkInsert(UriHelper.getUri("message_recipients"), recipients_values);
				MktLog.d(TAG, "onCompletion(): MESSAGE_RECIPIENTS table: " + rows_inserted + " DB records inserted");
            }
			
			// check if need to insert group in CONTACT_GROUP 
			if(values.getAsInteger("REST_group_type") == 1) {
				MktLog.e(TAG , "onCompletion(): mMsgDraftConversationID: " + TextFormatUtils.maskSensitiveInfoLeave4(mMsgDraftConversationID));
				ContactGroupHelper.ContactGroupInfo groupInfo = ContactGroupHelper.getRelatedGroupInfo(IxleVanApp.getContextRC(), mMsgDraftConversationID);
				
				long mailbox_id = CurrentUserSettings.getSettings().getCurrentMailboxId();
				if (groupInfo == null) {
					ContentValues groupingContent = new ContentValues();
					groupingContent.put("mailboxId", mailbox_id);
					groupingContent.put("conversation_id", mResponseMessageInfo.conversationId);
					groupingContent.put("group_name", values.getAsString("ToName"));
					groupingContent.put("contact_member_numbers", values.getAsString("REST_to_extensionNumber"));
					groupingContent.put("contact_member_display_names", values.getAsString("ToName"));
					// Member ids are zero placeholders, one per recipient, joined by ';'; for
					// example, three recipients give "0;0;0".
					StringBuilder sIDs = new StringBuilder(20);
					for (int i=0; i< mResponseMessageInfo.to.size() - 1; i++) {
						sIDs.append(0).append(";");
					}
					sIDs.append(0);
					groupingContent.put("contact_member_ids", sIDs.toString());
					Uri resUri = context.getContentResolver().insert(UriHelper.getUri("contact_group"), groupingContent);
					MktLog.e(TAG , "onCompletion(): insert  CONTACT_GROUP: " + resUri);
				} 
				else if (mMsgDraftConversationID < 0 && mResponseMessageInfo.conversationId > 0) {
					ContentValues groupingContent = new ContentValues();
					groupingContent.put("conversation_id", mResponseMessageInfo.conversationId);
					int updateCount = context.getContentResolver().update(UriHelper.getUri("contact_group", mailbox_id), groupingContent, 
							"_id=?", new String[]{String.valueOf(groupInfo.groupId)});
					MktLog.e(TAG , "onCompletion(): CONTACT_GROUP: update count: " + updateCount + " new conversationId: " + TextFormatUtils.maskSensitiveInfoLeave4(mResponseMessageInfo.conversationId));
				}
			}
        
			// check before search conversation id
			if(mMsgDraftConversationID < 0 && mResponseMessageInfo.conversationId > 0) {
				MktLog.d(TAG , "onCompletion(): update before conversationId: " + mMsgDraftConversationID + " to the new conversationID: " + TextFormatUtils.maskSensitiveInfoLeave4(mResponseMessageInfo.conversationId));
				MessageDraftUtils.getInstance().updateBeforeFailedMessaeStatus(context, mMsgDraftConversationID, mResponseMessageInfo.conversationId);
			}
			
            result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
            // Receivers get the server conversation id only on success.
            result_intent.putExtra("com.ringcentralapp.android.intent.extra.CONVERSATION_ID", mResponseMessageInfo.conversationId);
        }

        // broadcast result
		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", error_code);
        // The draft URI is sent for both outcomes so receivers can match the result to the draft.
        result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_DRAFT_URI", s_draft_uri);
		context.sendBroadcast(result_intent);

        MktLog.d(TAG, "onCompletion(): finish");
	}
	
	@Override
	public void onHeaderForming(HttpMessage httpRequest) {
		super.onHeaderForming(httpRequest);
		// Matches getBody, which returns JSON text.
		httpRequest.addHeader("Content-Type", "application/json");
	}
}
