/*
 * Runs a full message sync (FSync) GET, either for a message list of one type or for a single
 * conversation, and parses the JSON reply into a MessageSyncResponse. onCompletion then rewrites
 * local provider data. It upserts the sync-info row, collects the local messages the sync
 * replaces, and removes their files on a background thread and their recipient rows. It then
 * bulk-inserts the new messages through a URI that carries the delete condition and inserts their
 * recipients. Finally it updates notifications and contact groups and broadcasts the result.
 * mConversationId equal to -1 selects the list path; any other value selects the conversation
 * path.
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
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.lorsatec.android.restapi.messaging.parsers.MessageSyncResponse;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.messages.MessagesNotification;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.http.Header;

public class RestRequestFSync extends RestRequest {
	private static final String TAG = "[RC]RestRequestFSync";
	private static final HttpMethod HTTP_METHOD = HttpMethod.GET;

	/**
	 * Set by onResponse and read in onCompletion only after getResult returned 0.
	 */
	private MessageSyncResponse mMessageSyncResponse;
	private String mRequestUrlPath;
	/**
	 * The broadcast action; each constructor picks one, so listeners can tell list syncs from
	 * conversation syncs.
	 */
	private String mAction = "";
	/**
	 * Stays -1 for conversation syncs, so their result intent carries a list type of -1.
	 */
	private int mListType = -1;
	private long mConversationId = -1;

	/**
	 * Appends one messageType parameter per entry of messages, which must not be null, and a
	 * direction parameter only when direction is non-empty; with recordCount 50 and messages
	 * {"A","B"} the query holds recordCount=50&...&messageType=A&messageType=B.
	 */
	RestRequestFSync(int listType, String[] messages, int recordCount, String direction) {
		super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
		mAction = "com.ringcentralapp.android.intent.action.ACTION_GET_MESSAGE_LIST_DONE";
		mListType = listType;
		StringBuilder path = new StringBuilder(String.format("/restapi/v1.0/account/~/extension/~/message-sync?syncType=FSync&recordCount=%d&dateFrom=2011-12-01", recordCount));

		for (String s : messages) {
			path.append("&messageType=").append(s);
		}

        if (!TextUtils.isEmpty(direction)) {
            path.append("&direction=").append(direction);
        }

		mRequestUrlPath = path.toString();
	}

	/**
	 * Conversation form: puts the conversation id into the query and leaves mListType at -1.
	 */
	RestRequestFSync(long conversationId, int recordCount) {
		super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
		mAction = "com.ringcentralapp.android.intent.action.ACTION_GET_CONVERSATION_LIST_DONE";
		mConversationId = conversationId;
		mRequestUrlPath = String.format("/restapi/v1.0/account/~/extension/~/message-sync?syncType=FSync&recordCount=%d&conversationId=%d&dateFrom=2011-12-01", recordCount, conversationId);
	}

	@Override
	public String getPath() {
		return mRequestUrlPath;
	}

	@Override
	public void onResponse(Reader responseContent, InputStream responseStream, String contentType, String contentEncoding, long contentLength, Header[] headers) throws IOException {
		MktLog.d(TAG, "onResponse(): type = " + mListType);

		JsonReader reader = new JsonReader(responseContent);
		mMessageSyncResponse = new MessageSyncResponse().parse(reader);
	}

	@Override
	public void onCompletion() {
		MktLog.d(TAG, "onCompletion(): type = " + mListType);

		Intent result_intent = new Intent(mAction);
		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());

		// On error it broadcasts and returns before touching the provider or the parsed response,
		// which may be unset.
		int err_code = getResult();
		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", err_code);
		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MESSAGE_LIST_TYPE", mListType);
		if (err_code != 0) {
			MktLog.e(TAG, "onCompletion(): error code = " + err_code + ": " + RestApiErrorCodes.getMsg(err_code));
			result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
			IxleVanApp.getContextRC().sendBroadcast(result_intent);
			MktLog.d(TAG, "onCompletion(): finish");
			return;
		}

		Context context = IxleVanApp.getContextRC();
		RCMProviderHelper.setMessagesLastSync(context, System.currentTimeMillis());

		// Computed from the response before any row is written here; it is used at the end to
		// raise notifications.
		ArrayList<Long> newUnreadRecords = MessagesNotification.getNewUnreadMessages(context, mMessageSyncResponse.mMessageList, mListType);

		ArrayList<ContentValues> msg_values_list = new ArrayList<ContentValues>();
		ArrayList<ContentValues> recipients_values_list = new ArrayList<ContentValues>();
		// Purged messages are skipped. A message whose content values come back null adds neither
		// a message row nor recipient rows.
		for (MessageInfo msg_info : mMessageSyncResponse.mMessageList) {
			if ("Purged".equalsIgnoreCase(msg_info.availability)) {
				continue;
			}
			ContentValues cv = msg_info.fillMessageContentValues();
			if (cv != null) {
				msg_values_list.add(cv);
				msg_info.fillRecipientsContentValues(recipients_values_list);
			}
		}
		ContentValues[] msg_values = msg_values_list.toArray(new ContentValues[msg_values_list.size()]);

		ContentValues sync_info_values = mMessageSyncResponse.mSyncInfo.fillContentValues();
		String delete_messages_where = null;
		String delete_recipients_where = null;
		String delete_messages_query_selection;
		Cursor c;
		// Upsert of the sync-info row: it queries for an existing row with this list type, updates
		// it by _id if found, otherwise inserts. The cursor is closed on both paths.
		if (mConversationId == -1) {
			// mark the message list record with the list type
			sync_info_values.put("RCM_message_list_type", mListType);
			c = context.getContentResolver().query(UriHelper.getUri("message_list", CurrentUserSettings.getSettings(context).getCurrentMailboxId()), new String[]{"_id"}, "RCM_message_list_type" + "=" + mListType, null, null);
			if (c != null && c.moveToFirst()) {
				long record_id = c.getLong(0);
				c.close();
				context.getContentResolver().update(UriHelper.getUri("message_list", CurrentUserSettings.getSettings(context).getCurrentMailboxId(), record_id), sync_info_values, null, null);
			} else {
				if (c!=null)c.close();
				context.getContentResolver().insert(UriHelper.getUri("message_list"), sync_info_values);
			}
			// The selection decides which local messages this sync replaces. Types 10, 20 and 9999
			// match only rows with a nonzero MsgID that are either direction 0 or direction 1 with
			// send status 0 or 3; other local rows survive. Any other type throws here, after the
			// sync-info row has already been written.
			switch (mListType) {
				case 1:
					delete_messages_query_selection = "MsgType=1";
					break;
				case 2:
					delete_messages_query_selection = "MsgType=2";
					break;
				case 10:
					delete_messages_query_selection = "MsgType=10 AND (MsgID IS NOT NULL  AND MsgID!=0 AND (REST_direction=0 OR (REST_direction=1 AND ( RCM_SEND_STATUS=3 OR RCM_SEND_STATUS=0 ) ) ))";
					break;
				case 20:
					delete_messages_query_selection = "MsgType=20 AND (MsgID IS NOT NULL  AND MsgID!=0 AND (REST_direction=0 OR (REST_direction=1 AND ( RCM_SEND_STATUS=3 OR RCM_SEND_STATUS=0 ) ) ))";
					break;
				case 9999:
					delete_messages_query_selection = "(MsgType=10 OR MsgType=20) AND (MsgID IS NOT NULL  AND MsgID!=0 AND (REST_direction=0 OR (REST_direction=1 AND ( RCM_SEND_STATUS=3 OR RCM_SEND_STATUS=0 ) ) ))";
					break;
				default:
					throw new IllegalArgumentException("Illegal Argument: mListType = " + mListType);
			}
		} else {
			// Conversation path: the same upsert is keyed by conversation id and also records the
			// local sync time.
			sync_info_values.put("RCM_conversationId", mConversationId);
			sync_info_values.put("REST_local_syncTime", System.currentTimeMillis());
			c = context.getContentResolver().query(UriHelper.getUri("message_conversations", CurrentUserSettings.getSettings(context).getCurrentMailboxId()), new String[]{"_id"}, "RCM_conversationId" + "=" + mConversationId, null, null);
			if (c != null && c.moveToFirst()) {
				long record_id = c.getLong(0);
				c.close();
				context.getContentResolver().update(UriHelper.getUri("message_conversations", CurrentUserSettings.getSettings(context).getCurrentMailboxId(), record_id), sync_info_values, null, null);
			} else {
				if (c!=null)c.close();
				context.getContentResolver().insert(UriHelper.getUri("message_conversations"), sync_info_values);
			}

			delete_messages_query_selection = "REST_conversationId" + "=" + mConversationId + " AND (MsgID IS NOT NULL  AND MsgID!=0 AND (REST_direction=0 OR (REST_direction=1 AND ( RCM_SEND_STATUS=3 OR RCM_SEND_STATUS=0 ) ) ))";
		}

		// Holds the id and file extension needed to build each message's file path; a null
		// extension becomes "" so the path can still be built.
		class MessageItem {
			long msgId;
			String fileExt;

			MessageItem(long _msgId, String _fileExt) {
				msgId = _msgId;
				fileExt = _fileExt == null ? "" : _fileExt;
			}
		}
		ArrayList<MessageItem> messages_to_delete = new ArrayList<MessageItem>();
		c = context.getContentResolver().query(UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()), new String[]{"MsgID", "FileExt"}, delete_messages_query_selection, null, null);
		if (c != null && c.moveToFirst()) {
			do {
				messages_to_delete.add(new MessageItem(c.getLong(0), c.getString(1)));
			} while (c.moveToNext());
		}
		if (c != null) c.close();

		if (!messages_to_delete.isEmpty()) {
			// File removal runs on a thread that is never joined, so the provider writes below go
			// ahead meanwhile; a failed delete is only logged.
			Thread deleteFilesThread = new Thread() {
				public void run() {
					for (MessageItem msg : messages_to_delete) {
						String file_path = FileUtils.getFilePathForMsg(FileUtils.getSDPath(IxleVanApp.getContextRC()), String.valueOf(msg.msgId), msg.fileExt);
						File file = new File(file_path);
						if (file.exists()) {
							if (!file.delete()) {
								MktLog.w(TAG, "onComplete(): cannot delete file: " + file_path);
							}
						}
					}
				}
			};
			deleteFilesThread.start();

			StringBuilder sb_messages = new StringBuilder();
			StringBuilder sb_recipients = new StringBuilder();
			int i;
			// Builds two OR chains over the same ids. For ids 4 and 9 they are "MsgID=4 OR
			// MsgID=9" and "RCM_REST_MSG_ID=4 OR RCM_REST_MSG_ID=9". The last id is appended after
			// the loop without " OR ", and the enclosing check ensures at least one id.
			for (i = 0; i < messages_to_delete.size() - 1; i++) {
				sb_messages.append("MsgID").append('=').append(messages_to_delete.get(i).msgId).append(" OR ");
				sb_recipients.append("RCM_REST_MSG_ID").append('=').append(messages_to_delete.get(i).msgId).append(" OR ");
			}

			sb_messages.append("MsgID").append('=').append(messages_to_delete.get(i).msgId);
			sb_recipients.append("RCM_REST_MSG_ID").append('=').append(messages_to_delete.get(i).msgId);
			delete_messages_where = sb_messages.toString();
			delete_recipients_where = sb_recipients.toString();
		}

		if (!TextUtils.isEmpty(delete_recipients_where)) {
			int recipients_deleted = context.getContentResolver().delete(UriHelper.getUri("message_recipients", CurrentUserSettings.getSettings(context).getCurrentMailboxId()), delete_recipients_where, null);
			MktLog.d(TAG, "onCompletion(): MESSAGE_RECIPIENTS table: " + recipients_deleted + " records deleted: type " + mListType);
		}


		int msg_inserted = 0;
		if (!TextUtils.isEmpty(delete_messages_where)) {
			// The parentheses make the mailbox condition apply to the whole OR chain, giving for
			// example "(MsgID=4 OR MsgID=9) AND mailboxId=3". The clause travels inside the URI,
			// so the provider receives the rows to delete and the new rows in one bulkInsert call.
			delete_messages_where = "(" + delete_messages_where + ") AND " + "mailboxId" + "=" + CurrentUserSettings.getSettings(context).getCurrentMailboxId();
			Uri saveMsgUri = UriHelper.getMessageUri("save_update_fsync_messages", delete_messages_where);
			msg_inserted = context.getContentResolver().bulkInsert(saveMsgUri, msg_values);
		} else if (msg_values != null && msg_values.length > 0) {
			msg_inserted = context.getContentResolver().bulkInsert(UriHelper.getUri("messages"), msg_values);
		}
		MktLog.d(TAG, "onCompletion(): MESSAGES table: " + msg_inserted + " records inserted: type " + mListType);

		if (!recipients_values_list.isEmpty()) {
			int recipients_inserted = context.getContentResolver().bulkInsert(UriHelper.getUri("message_recipients"), recipients_values_list.toArray(new ContentValues[recipients_values_list.size()]));
			MktLog.d(TAG, "onCompletion(): MESSAGE_RECIPIENTS table: " + recipients_inserted + " records inserted: type " + mListType);
		}

		// The maximum creation date is updated only for list type 9999 and only when at least one
		// message row was inserted.
		if (msg_inserted > 0 && mListType == 9999) {
			MessagesNotification.updateMessageMaxCreateDate(context, mMessageSyncResponse.mMessageList);
		}

		if (newUnreadRecords != null && newUnreadRecords.size() > 0) {
			MktLog.i(TAG, "FSync notification");
			MessagesNotification.updateNotification(context, newUnreadRecords, null, mListType);
		}

        if (mListType == 9999) {
            updateContactGroupInfo(IxleVanApp.getContextRC(), mConversationId);
        }

		// Only list type 1 triggers loading message bodies for the current mailbox.
		if(mListType == 1) {
			LocalSyncService.loadMsgBodiesViaRest(IxleVanApp.getContextRC(), getMailboxId());
		}

		result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
		IxleVanApp.getContextRC().sendBroadcast(result_intent);
		MktLog.d(TAG, "onCompletion(): finish: type " + mListType);
	}

    /**
     * Rebuilds contact groups from the sync response. A conversationId of -1 clears all groups;
     * otherwise only that conversation's group is deleted. It then inserts one row for each
     * distinct conversationId among Pager messages that are Alive, are group messages and have
     * processedTo set. addedConversationList keeps the first matching message per conversation, so
     * a later message in the same conversation adds no second row.
     */
    private void updateContactGroupInfo(Context context, long conversationId) {
        long mailbox_id = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

        if (conversationId == -1) {
            ContactGroupHelper.clearGroups(context);
        } else {
            ContactGroupHelper.deleteGroups(context, new String[]{String.valueOf(mConversationId)});
        }

        ArrayList<ContentValues> insertValueList = new ArrayList<ContentValues>();
        ArrayList<Long> addedConversationList = new ArrayList<Long>();

        for (MessageInfo messageInfo : mMessageSyncResponse.mMessageList) {
            if ("Pager".equalsIgnoreCase(messageInfo.type)
                    && "Alive".equalsIgnoreCase(messageInfo.availability)
                    && messageInfo.processedTo != null
                    && messageInfo.isGroup
                    && !addedConversationList.contains(messageInfo.conversationId)) {

                ContentValues item = ContactGroupHelper.composeGroupValuesFromMessage(context, mailbox_id, messageInfo);
                insertValueList.add(item);
                addedConversationList.add(messageInfo.conversationId);
            }
        }

        if (insertValueList.size() > 0) {
            ContentValues[] insertValues = insertValueList.toArray(new ContentValues[insertValueList.size()]);
            int insertedCount = context.getContentResolver().bulkInsert(UriHelper.getUri("contact_group"), insertValues);
            MktLog.e(TAG, "insertNewGroups insertedCount : " + insertedCount);
        }
    }
}
