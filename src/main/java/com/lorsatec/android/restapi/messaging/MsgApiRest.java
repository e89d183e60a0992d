/*
 * Turns messaging operations into REST requests for the current mailbox: sending a draft, full and
 * incremental list fetches, conversation fetches, deletes, read-status changes and attachment or
 * transcription downloads. Each method first checks its input, often against local provider rows
 * such as the draft, message_list, message_conversations or messages. It then builds a RestRequest
 * object, looks up the RestSession for the current mailbox id and hands the request to it. Success
 * returns a RestApiResult holding the request id; failure returns one holding a negative error
 * code. Incremental syncs depend on a sync token already stored per list type or per conversation,
 * and onInvalidSyncToken clears that token under a lock.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestApiResult;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.messages.MessageDraftUtils;
import com.ixlevan.android.messages.MessageItem;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMDataStore;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.File;
import java.util.Collection;

/**
 * Message API methods implementation via REST. 
 * See description in {@link MsgAPI}
 */
public class MsgApiRest extends MsgAPI {
	private static final String TAG = "[RC]MsgApiRest";
	/**
	 * Created eagerly and shared by every caller. The class keeps no per-mailbox state, and each
	 * call looks up the current mailbox id for itself.
	 */
	private static final MsgApiRest sInstance = new MsgApiRest();
	/**
	 * Guards only the read-compare-clear sequence in onInvalidSyncToken; getSyncToken and the sync
	 * methods read the token without taking it.
	 */
	private Object mLock = new Object();
	
	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private MsgApiRest() {}
	
	/**
	 * Get singleton instance
	 * 
	 * @return	MsgApiRest singleton instance
	 */
	public static MsgApiRest getInstance() {
		return sInstance;
	}

	/*
	 *  (non-Javadoc)
	 * @see com.lorsatec.android.restapi.MsgAPI#sendMessage(android.content.Context, android.net.Uri)
	 */
	@Override
	public RestApiResult sendMessage(Context cx, Uri msgDraftUri) {
		// msgDraftUri must be non-null, because toString is called on it before any check.
		MktLog.d(TAG, "sendMessage(): msgDraftUri: "+msgDraftUri.toString());

		// The draft is put into sending status before its data is read or validated, so this
		// status change has already happened when any of the checks below returns an error.
		MessageDraftUtils.getInstance().setTextMessageInSendingStatus(cx, msgDraftUri);
		MessageDraftUtils.MessageDraftData msg_data = MessageDraftUtils.getInstance().getMsgDraftData(cx, msgDraftUri);
		// A draft that cannot be loaded gives -301; a null or empty recipient array gives -302.
		if (msg_data == null)	{
			MktLog.e(TAG, "sendMessage() failed: message draft error: -301");
			return new RestApiResult(-301);
		}
		if ((msg_data.toNumbers == null) || (msg_data.toNumbers.length == 0))	{
			MktLog.e(TAG, "sendMessage() failed: message draft error: -302");
			return new RestApiResult(-302);
		}
		
		// Every recipient is parsed before anything is sent. The first unparseable number aborts
		// the whole send with -302, and the log shows only its last four characters.
		PhoneNumber[] to_numbers = new PhoneNumber[msg_data.toNumbers.length];
		for (int i= 0; i < msg_data.toNumbers.length; i++)	{
			to_numbers[i] = PhoneUtils.getParser().parse(msg_data.toNumbers[i]);
			if (to_numbers[i] == null)	{
				MktLog.e(TAG, "sendMessage() failed: message draft error: -302: Invalid recipient number: "
						+TextFormatUtils.maskSensitiveInfoLeaveLast4(msg_data.toNumbers[i]));
				return new RestApiResult(-302);
			}
		}

		// The sender number must also parse, otherwise the result is -303.
		PhoneNumber from_number = PhoneUtils.getParser().parse(msg_data.fromNumber);
		if (from_number == null)	{
			MktLog.e(TAG, "sendMessage() failed: message draft error: -303");
			return new RestApiResult(-303);
		}

		//set messagesId
		if (msg_data.conversationId != -1L) {
				Cursor cursor =
					cx.getContentResolver().query(
						UriHelper.getUri("messages", CurrentUserSettings.getSettings(cx).getCurrentMailboxId()),
						new String[] {"MsgID"},
						"REST_conversationId = ? AND MsgID IS NOT NULL ", 
						new String[] {String.valueOf(msg_data.conversationId)},
						null 
					);
				if (cursor != null && cursor.moveToNext()) {
					msg_data.messagesId = cursor.getLong(0);
				}
				// The cursor is closed whether or not a row was found.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
		}
		
		RestRequestSendMessage request;
		// The constructor is chosen by messagesId. With 0 the request carries no message id; with,
		// for example, conversationId 42 and a stored MsgID 1001, the six-argument constructor
		// receives 1001 and 42.
		if (msg_data.messagesId == 0L)	{
			request = new RestRequestSendMessage(msgDraftUri, msg_data.text, to_numbers, from_number, msg_data.conversationId);
		} else {
			request = new RestRequestSendMessage(msgDraftUri, msg_data.text, to_numbers, from_number, msg_data.messagesId, msg_data.conversationId);
		}

		// The session is keyed by the current mailbox id. A null session returns
		// INVALID_SESSION_STATE, which the log reports as -202.
		RestSession session = RestSession.get(CurrentUserSettings.getSettings(cx).getCurrentMailboxId());
		if (session == null)	{
			MktLog.e(TAG, "sendMessage() failed: error -202 Invalid Session State");
			return new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
		}
		// When sendRequest returns false, the error code comes from the request object, not from
		// the session.
		if (session.sendRequest(request) == false)	{
			int error_code = request.getResult(); 
			MktLog.e(TAG, "sendMessage() failed: error "+error_code+": "+RestApiErrorCodes.getMsg(error_code));
			return new RestApiResult(error_code);
		}
		// A successful result carries only the request id, not any message data.
		long request_id = request.getId(); 
		QaLog.i(TAG, "sendMessage() OK: request_id = "+request_id);
		
		return new RestApiResult(request_id);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.lorsatec.android.restapi.MsgAPI#getMessageList(android.content.Context, int, int)
	 */
	@Override
	public RestApiResult getMessageList(Context cx, int type, int recordCount) {
		MktLog.d(TAG, "getMessageList(): type: "+type+", recordCount "+recordCount);

		String []types = null;
		String direction = null;
		// Maps the numeric list type to REST type names. Types 2 and 1 also restrict the fetch to
		// Inbound, and 9999 asks for SMS and Pager together. Any other value returns -304 before a
		// session is looked up.
		switch (type) {
		case 10: 
			types = new String[] {"SMS"}; 
			break;
		case 20:
			types = new String[] {"Pager"}; 
			break;
		case 2: 
			types = new String[] {"Fax"}; 
			direction = "Inbound";
			break;
		case 1:
			types = new String[] {"VoiceMail"}; 
			direction = "Inbound";
			break;
		case 9999: 
			types = new String[] {"SMS", "Pager"}; 
			break;
		default: 
			MktLog.e(TAG, "getMessageList(): Error -304 Invalid message type"); 
			return new RestApiResult(-304);
		}
		// direction stays null for types 10, 20 and 9999, so no direction is passed for them.
		RestRequestFSync request = new RestRequestFSync(type, types, recordCount, direction);
		
		RestSession session = RestSession.get(CurrentUserSettings.getSettings(cx).getCurrentMailboxId());
		if (session == null)	{
			MktLog.e(TAG, "getMessageList() failed: error -202 Invalid Session State"); 
			return new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
		}
		if (session.sendRequest(request) == false)	{
			int error_code = request.getResult(); 
			MktLog.e(TAG, "getMessageList() failed: error "+error_code+": "+RestApiErrorCodes.getMsg(error_code));
			return new RestApiResult(error_code);
		}
		long request_id = request.getId(); 
		QaLog.i(TAG, "getMessageList() OK: request_id = "+request_id); 
			
		return new RestApiResult(request_id);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.lorsatec.android.restapi.MsgAPI#syncMessageList(android.content.Context, int)
	 */
	@Override
	public RestApiResult syncMessageList(Context cx, int type) {
		MktLog.d(TAG, "syncMessageList(): type: "+type);
		
		// A record count of 0 makes iSyncMessageList use the request constructor without a count.
		return iSyncMessageList(cx, type, 0);
	}

	/*
	 *  (non-Javadoc)
	 * @see com.lorsatec.android.restapi.MsgAPI#expandMessageList(android.content.Context, int, int)
	 */
	@Override
	public RestApiResult expandMessageList(Context cx, int type, int recordCount) {
		MktLog.d(TAG, "expandMessageList(): type: "+type+"; recordCount = "+recordCount);
		
		// A recordCount of zero or less gives the same request as syncMessageList.
		return iSyncMessageList(cx, type, recordCount);
	}


	/**
	 * Returns the REST_syncToken of the first message_list row for the type. It returns null when
	 * there is no cursor or no row, and it can return an empty string, which is how
	 * onInvalidSyncToken marks a cleared token.
	 */
	private String getSyncToken(Context cx, int type)	{
		String syncToken = null;
		Cursor cursor =
			cx.getContentResolver().query(
				UriHelper.getUri("message_list", CurrentUserSettings.getSettings(cx).getCurrentMailboxId()),
				new String[] {"REST_syncToken"}, 
				"RCM_message_list_type="+type,
				null, 
				null 
			);

		if (cursor != null)	{
			if (cursor.moveToFirst()==false)	{
				cursor.close();
			} else {
				syncToken = cursor.getString(0);
				cursor.close();
			}
		}
		return syncToken;
	}
	
	/**
	 * Clears the stored sync token of the given list type if it equals the invalid one.
	 */
	public void onInvalidSyncToken(Context cx, int type, String invalidToken)	{
		// Calls with an empty token or a null context do nothing.
		if (TextUtils.isEmpty(invalidToken) || cx == null)
			return;

		// Holding the lock across both the query and the update makes compare-and-clear atomic
		// among concurrent callers of this method.
		synchronized(mLock)	{
		Cursor cursor =
			cx.getContentResolver().query(
				UriHelper.getUri("message_list", CurrentUserSettings.getSettings(cx).getCurrentMailboxId()),
				new String[] {"_id", "REST_syncToken"}, 
				"RCM_message_list_type="+type,
				null, 
				null 
			);

		if (cursor == null)	{
			MktLog.w(TAG, "onInvalidSyncToken(): type: "+type+" : no records");
			return;
		} else if (cursor.moveToFirst()==false)	{
			cursor.close();
			MktLog.w(TAG, "onInvalidSyncToken(): type: "+type+" : no records");
			return;
		} else {
			// Only the first row for the type is examined, matching what getSyncToken reads.
			long recordId = cursor.getLong(cursor.getColumnIndex("_id"));
			String syncToken = cursor.getString(cursor.getColumnIndex("REST_syncToken"));
			cursor.close();
			if (TextUtils.isEmpty(syncToken))	{
				MktLog.w(TAG, "onInvalidSyncToken(): type: "+type+" : invalid token already removed.");
			} else if (TextUtils.equals(syncToken, invalidToken))	{
				ContentValues values = new ContentValues();
				// The token is set to an empty string rather than deleted, so the row remains and
				// iSyncMessageList returns -306 instead of syncing with the rejected token.
				values.put("REST_syncToken", "");
				// The update targets the single row by its _id through the three-argument
				// UriHelper.getUri.
				int count =
						cx.getContentResolver().update(
								UriHelper.getUri("message_list", CurrentUserSettings.getSettings(cx).getCurrentMailboxId(), recordId),
								values, 
								null, 
								null
							);
				MktLog.w(TAG, "onInvalidSyncToken(): type: "+type+" : invalid token removed : count="+count);
			} else {
				MktLog.w(TAG, "onInvalidSyncToken(): type: "+type+" : invalid token not equal to stored.");
			}
		}
		}
		
	}
	
	
	/**
	 * Accepts the same type values as getMessageList, but does no name mapping, because the
	 * incremental request takes only the type and the token.
	 */
	private RestApiResult iSyncMessageList(Context cx, int type, int recordCount) {
		MktLog.d(TAG, "iSyncMessageList(): type: "+type+"; recordCount = "+recordCount);

		switch (type) {
		case 10: 
		case 20:
		case 2: 
		case 1:
		case 9999: 
			break;
		default: 
			MktLog.e(TAG, "iSyncMessageList(): Error -304 Invalid message type"); 
			return new RestApiResult(-304);
		}

		// Both a missing row (null) and a cleared token (empty) give -306. An incremental sync is
		// therefore only possible once a non-empty token is stored for that type.
		String syncToken = getSyncToken(cx, type);
		if (syncToken == null)	{	
			MktLog.e(TAG, "iSyncMessageList(): Error -306 No syncToken");
			return new RestApiResult(-306); 
		}
		if (TextUtils.isEmpty(syncToken))	{
			MktLog.e(TAG, "iSyncMessageList(): Error -306 Empty syncToken");
			return new RestApiResult(-306); 
		}
		
		RestRequestISync request;
		// A positive recordCount selects the constructor that limits the number of records;
		// otherwise the count is left out.
		if (recordCount > 0)
			request = new RestRequestISync(type, syncToken, recordCount);
		else
			request = new RestRequestISync(type, syncToken);
		
		RestSession session = RestSession.get(CurrentUserSettings.getSettings(cx).getCurrentMailboxId());
		if (session == null)	{
			MktLog.e(TAG, "iSyncMessageList() failed: error -202 Invalid Session State");
			return new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
		}
		if (session.sendRequest(request) == false)	{
			int error_code = request.getResult(); 
			MktLog.e(TAG, "iSyncMessageList() failed: error "+error_code+": "+RestApiErrorCodes.getMsg(error_code));
			return new RestApiResult(error_code);
		}
		long request_id = request.getId(); 
		QaLog.i(TAG, "iSyncMessageList() OK: request_id = "+request_id);
		
		return new RestApiResult(request_id);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.lorsatec.android.restapi.MsgAPI#getConversationList(android.content.Context, long, int)
	 */
	@Override
	public RestApiResult getConversationList(Context cx, long conversationId, int recordCount) {
		// The conversation id is masked in the log, leaving four characters.
		MktLog.d(TAG, "getConversationList(): conversationId: "+TextFormatUtils.maskSensitiveInfoLeave4(conversationId)+", recordCount "+recordCount);
		
		// Unlike getMessageList, this fetch needs no stored token and does no local validation of
		// conversationId.
		RestRequestFSync request = new RestRequestFSync(conversationId, recordCount);
		
		RestSession session = RestSession.get(CurrentUserSettings.getSettings(cx).getCurrentMailboxId());
		if (session == null)	{
			MktLog.e(TAG, "getConversationList() failed: error -202 Invalid Session State");
			return new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
		}
		if (session.sendRequest(request) == false)	{
			int error_code = request.getResult(); 
			MktLog.e(TAG, "getConversationList() failed: error "+error_code+": "+RestApiErrorCodes.getMsg(error_code));
			return new RestApiResult(error_code);
		}
		long request_id = request.getId(); 
		QaLog.i(TAG, "getConversationList() OK: request_id = "+request_id);
		
		return new RestApiResult(request_id);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see com.lorsatec.android.restapi.MsgAPI#syncConversationList(android.content.Context, long)
	 */
	@Override
	public RestApiResult syncConversationList(Context cx, long conversationId) {
		MktLog.d(TAG, "syncConversationList(): conversationId: "+TextFormatUtils.maskSensitiveInfoLeave4(conversationId));
		
		return iSyncConversationList(cx, conversationId, 0);
	}

	/*
	 *  (non-Javadoc)
	 * @see com.lorsatec.android.restapi.MsgAPI#expandConversationList(android.content.Context, long, int)
	 */
	@Override
	public RestApiResult expandConversationList(Context cx, long conversationId, int recordCount) {
		MktLog.d(TAG, "expandConversationList(): conversationId: "+TextFormatUtils.maskSensitiveInfoLeave4(conversationId)+"; recordCount = "+recordCount);
		
		return iSyncConversationList(cx, conversationId, recordCount);
	}
	
	/**
	 * Mirrors iSyncMessageList, but the token comes from the message_conversations row whose
	 * RCM_conversationId matches. A missing row and an empty token both return -306.
	 */
	private RestApiResult iSyncConversationList(Context cx, long conversationId, int recordCount) {
		MktLog.d(TAG, "iSyncConversationList(): conversationId: "+TextFormatUtils.maskSensitiveInfoLeave4(conversationId)+"; recordCount = "+recordCount);

		Cursor cursor =
			cx.getContentResolver().query(
				UriHelper.getUri("message_conversations", CurrentUserSettings.getSettings(cx).getCurrentMailboxId()),
				new String[] {"REST_syncToken"}, 
				"RCM_conversationId="+conversationId, 
				null, 
				null 
			);

		String syncToken;
		// Only the first matching row is read, and the cursor is closed on every path before the
		// method returns.
		if (cursor != null && cursor.moveToFirst())	{
			syncToken = cursor.getString(0);
			cursor.close();
		} else	{	
			if (cursor != null)
				cursor.close();
			MktLog.e(TAG, "iSyncConversationList(): Error -306 No syncToken");
			return new RestApiResult(-306); 
		}
		
		if (TextUtils.isEmpty(syncToken))	{
			MktLog.e(TAG, "iSyncConversationList(): Error -306 Empty syncToken");
			return new RestApiResult(-306); 
		}
		
		RestRequestISync request;
		if (recordCount > 0)
			request = new RestRequestISync(conversationId, syncToken, recordCount);
		else
			request = new RestRequestISync(conversationId, syncToken);
		
		RestSession session = RestSession.get(CurrentUserSettings.getSettings(cx).getCurrentMailboxId());
		if (session == null)	{
			MktLog.e(TAG, "iSyncConversationList() failed: error -202 Invalid Session State");
			return new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
		}
		if (session.sendRequest(request) == false)	{
			int error_code = request.getResult(); 
			MktLog.e(TAG, "iSyncConversationList() failed: error "+error_code+": "+RestApiErrorCodes.getMsg(error_code));
			return new RestApiResult(error_code);
		}
		long request_id = request.getId(); 
		QaLog.i(TAG, "iSyncConversationList() OK: request_id = "+request_id);
		
		return new RestApiResult(request_id);
	}

	/*
	 *  (non-Javadoc)
	 * @see com.lorsatec.android.restapi.MsgAPI#deleteMessage(android.content.Context, long)
	 */
	@Override
	public RestApiResult deleteMessage(Context cx, long messageId) {
		MktLog.d(TAG, "deleteMessage(): messageId = "+messageId);

		// A single id is sent without any local check of whether the message exists.
		RestRequestDeleteMessage request = new RestRequestDeleteMessage(messageId);
		
		RestSession session = RestSession.get(CurrentUserSettings.getSettings(cx).getCurrentMailboxId());
		if (session == null)	{
			MktLog.e(TAG, "deleteMessage() failed: error -202 Invalid Session State");
			return new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
		}
		if (session.sendRequest(request) == false)	{
			int error_code = request.getResult(); 
			MktLog.e(TAG, "deleteMessage() failed: error "+error_code+": "+RestApiErrorCodes.getMsg(error_code));
			return new RestApiResult(error_code);
		}
		long request_id = request.getId(); 
		QaLog.i(TAG, "deleteMessage() OK: request_id = "+request_id);
		
		return new RestApiResult(request_id);
	}
	
	/**
	 * Delete batch of messages
	 * 
	 * @param cx 				Context
	 * @param messageIdsArray	Array of message ids (MsgID)
	 * @return					RestApiResult with requestId or error code
	 */
	public RestApiResult deleteMessage(Context cx, long[] messageIdsArray) {
		MktLog.d(TAG, "deleteMessage(long[])...");

		// A null or empty array returns -316 before any session lookup or request is made.
		if (messageIdsArray == null || messageIdsArray.length == 0)	{
			MktLog.e(TAG, "deleteMessage() failed: error -316: empty message list");
			return new RestApiResult(-316);
		}

		RestRequestDeleteMessage request = new RestRequestDeleteMessage(messageIdsArray);
		
		RestSession session = RestSession.get(CurrentUserSettings.getSettings(cx).getCurrentMailboxId());
		if (session == null)	{
			MktLog.e(TAG, "deleteMessage() failed: error -202 Invalid Session State");
			return new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
		}
		if (session.sendRequest(request) == false)	{
			int error_code = request.getResult(); 
			MktLog.e(TAG, "deleteMessage() failed: error "+error_code+": "+RestApiErrorCodes.getMsg(error_code));
			return new RestApiResult(error_code);
		}
		long request_id = request.getId(); 
		QaLog.i(TAG, "deleteMessage() OK: request_id = "+request_id);
		
		return new RestApiResult(request_id);
	}

	/**
	 * Delete batch of messages
	 * 
	 * @param 	cx 				Context
	 * @param 	messageIdsList	List of message ids (MsgID)
	 * @return					RestApiResult with requestId or error code
	 */
	@Override
	public RestApiResult deleteMessage(Context cx, Collection<Long> messageIdsList) {
		MktLog.d(TAG, "deleteMessage(Collection<Long>)...");

		if (messageIdsList == null || messageIdsList.size() == 0)	{
			MktLog.e(TAG, "deleteMessage() failed: error -316: empty message list");
			return new RestApiResult(-316);
		}
		
		// The collection must not contain null elements, because unboxing a null Long into the
		// long array throws NullPointerException.
		long[] messageIdsArray = new long[messageIdsList.size()];
		int i = 0;
		for (long messageId : messageIdsList) {
			messageIdsArray[i++] = messageId;
		}
		
		// Delegates to the array overload, which repeats the empty check and performs the send.
		return deleteMessage(cx, messageIdsArray);
	}

	/**
	 * Batch set read status of list of messages
	 * 
	 * @param cx 				Context
	 * @param messageIdsArray	Array of message ids (MsgID)
	 * @param isRead			New read status
	 * @return					RestApiResult with requestId or error code
	 */
	@Override
	public RestApiResult batchSetReadStatus(Context cx, Long[] messageIdsArray, boolean isRead) {
		// The array goes straight into the request; this method does no null or emptiness check.
		// Its log lines use the setReadStatus name.
		RestRequestBatchUpdateMessages request = new RestRequestBatchUpdateMessages(messageIdsArray, isRead);
		
		RestSession session = RestSession.get(CurrentUserSettings.getSettings(cx).getCurrentMailboxId());
		if (session == null)	{
			MktLog.e(TAG, "setReadStatus() failed: error -202 Invalid Session State"); 
			return new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
		}
		if (session.sendRequest(request) == false)	{
			int error_code = request.getResult();
			MktLog.e(TAG, "setReadStatus() failed: error "+error_code+": "+RestApiErrorCodes.getMsg(error_code));
			return new RestApiResult(error_code);
		}
		long request_id = request.getId();
		QaLog.i(TAG, "setReadStatus() OK: request_id = "+request_id);
		
		return new RestApiResult(request_id);
	}

	/*
	 *  (non-Javadoc)
	 * @see com.lorsatec.android.restapi.MsgAPI#setReadStatus(android.content.Context, long, boolean)
	 */
	@Override
	public RestApiResult setReadStatus(Context cx, long messageId, boolean isRead) {
		MktLog.d(TAG, "setReadStatus(): messageId = "+TextFormatUtils.maskSensitiveInfoLeave4(messageId)+", isRead = "+isRead);
		
		// The message id is masked in the log above, but the request receives the full value.
		RestRequestUpdateMessage request = new RestRequestUpdateMessage(messageId, isRead);
		
		RestSession session = RestSession.get(CurrentUserSettings.getSettings(cx).getCurrentMailboxId());
		if (session == null)	{
			MktLog.e(TAG, "setReadStatus() failed: error -202 Invalid Session State"); 
			return new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
		}
		if (session.sendRequest(request) == false)	{
			int error_code = request.getResult();
			MktLog.e(TAG, "setReadStatus() failed: error "+error_code+": "+RestApiErrorCodes.getMsg(error_code));
			return new RestApiResult(error_code);
		}
		long request_id = request.getId();
		QaLog.i(TAG, "setReadStatus() OK: request_id = "+request_id);
		
		return new RestApiResult(request_id);
	}

	@Override
	public RestApiResult getMessageAttachment(Context cx, long messageId) {
		MktLog.d(TAG, "getMessageAttachment(): messageId = "+messageId);

		// All the columns needed by the transcription step and the attachment checks are read in a
		// single query.
		String []projection = new String[] {
			"sync_status",
			"file_path",
			"REST_availability",
			"REST_attachment_id",
			"REST_transcription_id",
			"REST_transcription_sync_status",
			"REST_transcription_status"
		};
		
		Cursor cursor = cx.getContentResolver().query(
			UriHelper.getUri("messages", CurrentUserSettings.getSettings(cx).getCurrentMailboxId()),
				projection, 
				"MsgID="+messageId, 
				null, 
				null 
			);
		
		// No matching MsgID row returns -307. The cursor is closed on this and every later early
		// return.
		if (cursor == null || cursor.moveToFirst()==false)	{
			if (cursor != null)
				cursor.close();
			MktLog.e(TAG, "getMessageAttachment(): error -307 invalid messageId");
			return new RestApiResult(-307);
		}
		
		int availability = cursor.getInt(cursor.getColumnIndex("REST_availability"));
		// Any non-zero REST_availability stops with -308, which the log reports as a deleted
		// message.
		if (availability != 0)	{
			MktLog.e(TAG, "getMessageAttachment(): error -308 message deleted");
			cursor.close();
			return new RestApiResult(-308);
		}

		//start loading transcription if not loaded already
		int trans_sync_status = cursor.getInt(cursor.getColumnIndex("REST_transcription_sync_status"));
		// A transcription whose sync status is already 1 or 2 is skipped. For any other status,
		// REST_transcription_status must name a TranscriptionStatusEnum constant, because
		// Enum.valueOf throws on null or unknown names.
		if ( !((trans_sync_status == 1) || (trans_sync_status == 2)) ) {
			
			String trans_status_str = cursor.getString(cursor.getColumnIndex("REST_transcription_status"));
			long trans_id = cursor.getLong(cursor.getColumnIndex("REST_transcription_id"));
			RCMDataStore.TranscriptionStatusEnum  trans_status = RCMDataStore.TranscriptionStatusEnum.valueOf(trans_status_str);
			
			// A transcription load starts only when the message has a positive transcription id
			// and a complete transcription status.
			if (trans_id > 0 && MessageItem.isStatusComplete(trans_status)) {
				//start loading transcription
				RestSession session = RestSession.get(CurrentUserSettings.getSettings(cx).getCurrentMailboxId());
				// Without a session the transcription step is silently skipped, and the attachment
				// path below later returns -202.
				if (session != null)	{
					// The transcription sync status is set to 1 before sending, so a repeated call
					// skips this block while the load is in progress.
					MessageUtils.setTranscriptionSyncStatus(cx, messageId, 1);
					
					RestRequestGetMessageTranscription request = new RestRequestGetMessageTranscription(messageId, trans_id);
					
					// Whether the transcription load starts has no effect on the value this method
					// returns.
					if (session.sendRequest(request))	{
						MktLog.d(TAG, "getMessageAttachment(); transcription start loading successful; requestId: "+request.getId());
					} else {
						int errorCode = request.getResult();
						MktLog.e(TAG, "getMessageAttachment(); transcription loading failed. Error: "+errorCode+"; "+RestApiErrorCodes.getMsg(errorCode));
						// On a failed send the request's own completion handler is invoked, as the
						// attachment path also does.
						request.onCompletion();
					}
				}
			}
		}

		//check if already loading
		int attchment_sync_status = cursor.getInt(cursor.getColumnIndex("sync_status"));
		// An attachment sync status of 1, which the log calls loading, returns -309 without
		// sending anything.
		if (attchment_sync_status == 1)	{
			MktLog.e(TAG, "getMessageAttachment(): error -309 message is loading");
			cursor.close();
			return new RestApiResult(-309);
		}
		
		//check if attachment already loaded
		if (attchment_sync_status == 2) {
			String file_path = cursor.getString(cursor.getColumnIndex("file_path"));
			boolean file_exists = false;
			if (TextUtils.isEmpty(file_path))	{
				MktLog.w(TAG, "getMessageAttachment(): SYNC_STATUS_LOADED but file_path is empty; re-load");
			} else	{
				try {
					// The check catches Throwable, so any error from File.exists, such as a
					// SecurityException, leads to a reload instead of an exception.
					file_exists = (new File(file_path)).exists();
				} catch (Throwable e) {
					MktLog.w(TAG, "getMessageAttachment(): error checking file: "+e.toString()+"; re-load", e);
				}
			}
			if (file_exists) {
				MktLog.e(TAG, "getMessageAttachment(): error -310 message already loaded");
				cursor.close();
				return new RestApiResult(-310);
			}
		}
		
		//get attachmentId
		long attachment_id = cursor.getLong(cursor.getColumnIndex("REST_attachment_id"));
		// Only a negative attachment id returns -311; an id of 0 still goes on to request a
		// download.
		if (attachment_id < 0)	{
			MktLog.e(TAG, "getMessageAttachment(): error -311 no attachment");
			cursor.close();
			return new RestApiResult(-311);
		}
		
		// The cursor is closed only after every column it supplies has been read.
		cursor.close();
		
		// The session is checked before the sync status is changed, so a missing session leaves
		// the message row untouched.
		RestSession session = RestSession.get(CurrentUserSettings.getSettings(cx).getCurrentMailboxId());
		if (session == null)	{
			MktLog.e(TAG, "getMessageAttachment() failed: error -202 Inavild Session State"); 
			return new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
		}
		
		//set syncing status
		MessageUtils.setMessageSyncStatus(cx, messageId, 
				1
				,false
			);		
		MessageUtils.updateMessageField(cx, messageId, "sync_status", 1);
		
		RestRequestGetMessageAttachment request = new RestRequestGetMessageAttachment(messageId, attachment_id);
		// When the send fails, the request's completion handler runs before its error code is
		// returned.
		if (session.sendRequest(request) == false)	{
			int error_code = request.getResult();
			MktLog.e(TAG, "getMessageAttachment() failed: error "+error_code+": "+RestApiErrorCodes.getMsg(error_code));
			request.onCompletion();
			return new RestApiResult(error_code);
		}
			
		long request_id = request.getId();
		QaLog.i(TAG, "getMessageAttachment() OK: request_id = "+request_id);
		
		return new RestApiResult(request_id);
	}
}
