/*
 * Runs one incremental (ISync) GET against the message-sync endpoint, either for a message list
 * type or for one conversation, and optionally caps the number of records. onResponse parses the
 * JSON body into a MessageSyncResponse held in a field, and onCompletion, which runs afterwards,
 * reads that field and writes the result into content provider tables: the sync info row, updated
 * and new messages with their recipients, then purged messages and conversations left empty. It
 * then runs notification, group and body-loading follow-ups for certain list types. Each outcome,
 * success or failure, ends in one broadcast of the action chosen by the constructor, with the
 * request id, error code, list type and success flag. On a 400 caused by an invalid syncToken
 * parameter, MsgApiRest is told and the error code is replaced.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.lorsatec.android.restapi.messaging.parsers.MessageSyncResponse;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.messages.MessagesNotification;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

/**
 * One request object per sync call; its four constructors differ only in the broadcast action,
 * whether a list type or a conversation id is kept, and whether recordCount is added to the query
 * string.
 */
public class RestRequestISync extends RestRequest {

    private static final String TAG = "[RC]RestRequestISync";
    private static final HttpMethod HTTP_METHOD = HttpMethod.GET;

    /**
     * Written by onResponse and read by onCompletion, so the success branch of onCompletion relies
     * on onResponse having run first.
     */
    private MessageSyncResponse mMessageSyncResponse;
    private String mRequestUrlPath;
    /**
     * Stays -1 in the conversation constructors, yet it is still put into the broadcast and
     * compared against 9999 and 1 in onCompletion.
     */
    private int mListType = -1;
    /**
     * Stays -1 in the list constructors; onCompletion uses -1 to choose between storing sync info
     * per list type and per conversation.
     */
    private long mConversationId = -1;
    /**
     * Broadcast action for onCompletion; each constructor sets a different one, so receivers can
     * tell list sync, list expansion, conversation sync and conversation expansion apart.
     */
    String mAction;
    /**
     * Kept only so it can be handed to onInvalidSyncToken when the server rejects it.
     */
    private String mSyncToken;

    // This constructor is called to synchronize Message list for the list type
    RestRequestISync(int iListType, String sSyncToken) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mAction = "com.ringcentralapp.android.intent.action.ACTION_SYNC_MESSAGE_LIST_DONE";
        mListType = iListType;
        mSyncToken = sSyncToken;
        // String.format puts the token in as given, so token abc yields
        // ...message-sync?syncType=ISync&syncToken=abc.
        mRequestUrlPath = String.format("/restapi/v1.0/account/~/extension/~/message-sync?syncType=ISync&syncToken=%s",
                sSyncToken);
    }

    // This constructor is called to synchronize Message list for the list type
    // and to get up to recordCount messages
    RestRequestISync(int iListType, String sSyncToken, int recordCount) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mSyncToken = sSyncToken;
        mAction = "com.ringcentralapp.android.intent.action.ACTION_EXPAND_MESSAGE_LIST_DONE";
        mListType = iListType;
        // With recordCount 50 the path ends in &syncToken=<token>&recordCount=50; the int is
        // formatted through %s.
        mRequestUrlPath = String.format("/restapi/v1.0/account/~/extension/~/message-sync?syncType=ISync&syncToken=%s&recordCount=%s",
                sSyncToken, recordCount);
    }

    // This constructor is called to synchronize a Conversation
    RestRequestISync(long conversationId, String sSyncToken) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mSyncToken = sSyncToken;
        mAction = "com.ringcentralapp.android.intent.action.ACTION_SYNC_CONVERSATION_LIST_DONE";
        mConversationId = conversationId;
        mRequestUrlPath = String.format("/restapi/v1.0/account/~/extension/~/message-sync?syncType=ISync&syncToken=%s",
                sSyncToken);
    }

    // This constructor is called to synchronize a Conversation and to get up to recordCount messages
    RestRequestISync(long conversationId, String sSyncToken, int recordCount) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mSyncToken = sSyncToken;
        mAction = "com.ringcentralapp.android.intent.action.ACTION_EXPAND_CONVERSATION_LIST_DONE";
        mConversationId = conversationId;
        mRequestUrlPath = String.format("/restapi/v1.0/account/~/extension/~/message-sync?syncType=ISync&syncToken=%s&recordCount=%s",
                sSyncToken, recordCount);
    }

    /**
     * Returns the path fixed at construction, query string included; nothing changes it later.
     */
    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    /**
     * Keeps no state except the parsed response; the raw reader is wrapped in a Gson JsonReader
     * and handed to MessageSyncResponse.parse.
     */
    @Override
    public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding,
                           long length, Header[] headers) throws IOException {
        MktLog.d(TAG, "onResponse(): type = " + mListType);

        JsonReader jr = new JsonReader(response);
        mMessageSyncResponse = new MessageSyncResponse().parse(jr);
    }

    /**
     * Turns the request result into database writes and one broadcast; the failure branch writes
     * nothing to the database.
     */
    @Override
    public void onCompletion() {
        MktLog.d(TAG, "onCompletion(): type = " + mListType);

        Intent result_intent = new Intent(mAction);
        result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());

        // A nonzero result means failure; the broadcast first gets this initial code and is
        // overwritten below with the final one.
        int err_code = getResult();
        result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", err_code);
        result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MESSAGE_LIST_TYPE", mListType);

        if (err_code != 0) {
            MktLog.w(TAG, "onCompletion(): initial error_code = " + err_code + ": " + RestApiErrorCodes.getMsg(err_code));

            // Only a 400 with a non-empty error code is checked for the invalid-token case; every
            // other failure keeps its original code.
            if (getHttpCode() == HttpStatus.SC_BAD_REQUEST) {
                RestErrorResponse error_response = getErrorResponse();
                if (error_response != null && !TextUtils.isEmpty(error_response.errorCode)) {
                    if (isInvalidSyncToken(error_response)) {
                        // The code is replaced before the notification call, so the broadcast
                        // carries -306 even if that call throws.
                        err_code = -306;
                        MktLog.e(TAG, "onCompletion(): full synchronization is required; type = " + mListType);
                        try {
                            // The cast assumes the MsgAPI singleton is a MsgApiRest; any Throwable
                            // here, a ClassCastException included, is only logged, so the failure
                            // broadcast still goes out.
                            MsgApiRest api = (MsgApiRest) MsgAPI.getInstance();
                            api.onInvalidSyncToken(IxleVanApp.getContextRC(), mListType, mSyncToken);
                        } catch (Throwable th) {
                            MktLog.w(TAG, "onCompletion(): onInvalidSyncToken : error : " + th.toString(), th);
                        }
                    }
                }
            }

            MktLog.e(TAG, "onCompletion(): final error_code = " + err_code + ": " + RestApiErrorCodes.getMsg(err_code));

            result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
            // Overwrites the extra put earlier, so receivers see the final code, not the initial
            // one.
            result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", err_code);
            IxleVanApp.getContextRC().sendBroadcast(result_intent);
            MktLog.d(TAG, "onCompletion(): finish");
        } else {
            Context context = IxleVanApp.getContextRC();

            // Called before any of the writes below, with the parsed message list and list type.
            ArrayList<Long> newUnreadRecords = MessagesNotification.getNewUnreadMessages(context, mMessageSyncResponse.mMessageList, mListType);
            // Sync info values get a list type or conversation id added below, and become the row
            // that holds the sync state for that list or conversation.
            ContentValues sync_info_values = mMessageSyncResponse.mSyncInfo.fillContentValues();
            // Sync info is stored only when the response has messages; an empty list skips it but
            // still sets the last-sync time further down.
            if (mMessageSyncResponse.mMessageList != null && !mMessageSyncResponse.mMessageList.isEmpty()) {
                if (mConversationId == -1) {
                    // sync by message lists;
                    sync_info_values.put("RCM_message_list_type", mListType);

                    // READ current saved last record;
                    Cursor cursor = context.getContentResolver().query(
                            UriHelper.getUri("message_list", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                            new String[]{"_id"},
                            "RCM_message_list_type = ?",
                            new String[]{String.valueOf(mListType)}, null);
                    // Update-or-insert: the first row found for this list type in the current
                    // mailbox is updated by _id; otherwise a new row is inserted through the
                    // mailbox-less message_list URI.
                    if (cursor != null && cursor.moveToFirst()) {
                        // Last record for current list type exists < -> UPDATE
                        long record_id = cursor.getLong(0);
                        cursor.close();
                        context.getContentResolver().update(
                                UriHelper.getUri("message_list", CurrentUserSettings.getSettings(context).getCurrentMailboxId(), record_id),
                                sync_info_values,
                                null, null);
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }

                        // Last record for current list type does not exist < -> INSERT new one
                        context.getContentResolver().insert(
                                UriHelper.getUri("message_list"),
                                sync_info_values);
                    }
                } else {
                    // sync by conversation;
                    sync_info_values.put("RCM_conversationId", mConversationId);
                    // Only the conversation path stamps a local sync time, in milliseconds from
                    // System.currentTimeMillis.
                    sync_info_values.put("REST_local_syncTime", System.currentTimeMillis());

                    // READ current saved last record;
                    Cursor cursor = context.getContentResolver().query(
                            UriHelper.getUri("message_conversations", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                            new String[]{"_id"},
                            "RCM_conversationId = ?",
                            new String[]{String.valueOf(mConversationId)}, null);
                    // Same update-or-insert rule as for list types, keyed by RCM_conversationId
                    // instead.
                    if (cursor != null && cursor.moveToFirst()) {
                        // Last record for current conversation exists < -> UPDATE
                        long record_id = cursor.getLong(0);
                        cursor.close();
                        context.getContentResolver().update(
                                UriHelper.getUri("message_conversations", CurrentUserSettings.getSettings(context).getCurrentMailboxId(), record_id),
                                sync_info_values,
                                null, null);

                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }

                        // Last record for current conversation does not exist < -> INSERT new one
                        context.getContentResolver().insert(
                                UriHelper.getUri("message_conversations"),
                                sync_info_values);
                    }
                }
            } else {
                MktLog.i(TAG, "onCompletion(), Message list is empty...");
            }
            // Runs whether or not the message list was empty.
            RCMProviderHelper.setMessagesLastSync(context, System.currentTimeMillis());

            ArrayList<ContentValues> new_messages = new ArrayList<ContentValues>();

            // Make set of existing messages;
            HashSet<Long> messageIds = new HashSet<Long>();
            // Collects MsgID of every row with RCM_REST_API = 1 in the current mailbox; membership
            // in this set decides update versus insert below.
            Cursor cursor = context.getContentResolver().query(
                    UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId())
                    , new String[]{"MsgID"},
                    "RCM_REST_API = ?",
                    new String[]{"1"}, null);
            // On a fresh cursor the first moveToNext lands on the first row, so the do-while reads
            // every row once.
            if (cursor != null && cursor.moveToNext()) {
                do {
                    messageIds.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();

            // Sort out new and existing records;
            List<ContentValues> new_recipients_list = new ArrayList<>();
            HashSet<Long> purged_messages = new HashSet<Long>();

            ArrayList<ContentValues> update_messages = new ArrayList<ContentValues>();
            // Each synced message falls into exactly one group: availability Purged, checked
            // without case, goes to the purge set and nothing else; a known id is updated; any
            // other id is inserted. A message whose fillMessageContentValues returns null is
            // dropped.
            for (MessageInfo msg_info : mMessageSyncResponse.mMessageList) {
                if ("Purged".equalsIgnoreCase(msg_info.availability)) {
                    purged_messages.add(msg_info.id.longValue());
                    continue;
                }
                if (messageIds.contains(msg_info.id.longValue())) {
                    // If MSG_ID for the list of new Messages is equal to MSG_ID of an existed message;

                    // UPDATE message;
                    ContentValues contentValues = msg_info.fillMessageContentValues();
                    if (contentValues != null) {
                        if (msg_info.to != null) {
                            // 1. Delete all of recipients for the existed message;
                            List<ContentValues> recipients_list = new ArrayList<>();
                            msg_info.fillRecipientsContentValues(recipients_list);
                            // Recipients of an existing message are replaced, deleted by
                            // RCM_REST_MSG_ID and then bulk inserted, only when the message has a
                            // to field and that produced at least one row; otherwise the stored
                            // recipients stay as they are.
                            if (!recipients_list.isEmpty()) {
                                int deleted = context.getContentResolver()
                                        .delete(UriHelper.getUri("message_recipients", CurrentUserSettings.getSettings(context).getCurrentMailboxId())
                                                , "RCM_REST_MSG_ID=" + msg_info.id, null);
                                MktLog.i(TAG, "onCompletion(): MESSAGE_RECIPIENTS: " + deleted + " records deleted");

                                // 2. Insert all of recipients for the existed message;
                                int inserted = context.getContentResolver()
                                        .bulkInsert(UriHelper.getUri("message_recipients"),
                                                recipients_list.toArray(new ContentValues[recipients_list.size()]));
                                MktLog.i(TAG, "onCompletion(): MESSAGE_RECIPIENTS: " + inserted + " records inserted");
                            }
                        }
                        // The message id travels inside the values under msg_info_id, since the
                        // batch update receives only this array.
                        contentValues.put("msg_info_id", msg_info.id);
                        update_messages.add(contentValues);
                    }
                } else { // If MSG_ID for the list of new Messages is different from MSG_IDs of a existed messages;
                    // INSERT;
                    ContentValues contentValues = msg_info.fillMessageContentValues();
                    if (contentValues != null) {
                        new_messages.add(contentValues);

                        // Prepare recipients for the new message insertion:
                        if (msg_info.to != null) {
                            msg_info.fillRecipientsContentValues(new_recipients_list);
                        }
                    }
                }
            }

            // Updates go through bulkInsert on the batch_update_message URI in one call, even when
            // the array is empty.
            int updated_count = context.getContentResolver()
                    .bulkInsert(UriHelper.getMessageUri("batch_update_message"),
                            update_messages.toArray(new ContentValues[update_messages.size()]));
            MktLog.i(TAG, "onCompletion(): " + updated_count + " updated messages: type " + mListType);

            MktLog.i(TAG, "onCompletion(): " + new_messages.size() + " new messages: type " + mListType);
            // Stays 0 when there are no new messages; that keeps updateMessageMaxCreateDate below
            // from running.
            int inserted = 0;
            if (!new_messages.isEmpty()) {
                // Write new messages to the db;
                ContentValues[] values = new_messages.toArray(new ContentValues[new_messages.size()]);
                inserted = context.getContentResolver()
                        .bulkInsert(UriHelper.getUri("messages"), values);
                MktLog.d(TAG, "onCompletion(): MESSAGES table: "
                        + inserted + " new messages inserted: type " + mListType);

                // Recipients for new messages are written only after the messages themselves, and
                // only if any new message was inserted.
                if (!new_recipients_list.isEmpty()) {
                    // Insert recipients for the new messages:
                    int recipients_inserted = context.getContentResolver()
                            .bulkInsert(UriHelper.getUri("message_recipients"),
                                    new_recipients_list.toArray(new ContentValues[new_recipients_list.size()]));
                    MktLog.d(TAG, "onCompletion(): MESSAGE_RECIPIENTS table: "
                            + recipients_inserted + " records inserted: type " + mListType);
                }
            }

            ArrayList<ContentValues> delete_message = new ArrayList<ContentValues>();
            HashSet<Long> purged_conversations = new HashSet<Long>();
            // For each purged id the order is file, recipients, conversation id, then batch
            // delete. The conversation id is read from the message row, so that row must still
            // exist until the batch delete; the conversations are checked after it.
            if (purged_messages != null && purged_messages.size() > 0) {
                MktLog.i(TAG, "onCompletion(): " + purged_messages.size() + " PURGED messages; delete them from the DB: type " + mListType);

                // Delete PURGED messages from the DB;
                for (long msg_id : purged_messages) {
                    // 0. Delete message file if exists;
                    String file_path = MessageUtils.readStringMessageFieldFromDb(context, msg_id, "file_path");
                    // The stored file is removed only when a non-empty path was recorded; the
                    // result of File.delete is ignored.
                    if (!TextUtils.isEmpty(file_path)) {
                        new File(file_path).delete();
                    }

                    MktLog.i(TAG, "Delete PURGED messages from the DB purged_messages.size()=" + purged_messages.size());
                    // 1. Delete recipients;
                    context.getContentResolver()
                            .delete(UriHelper.getUri("message_recipients", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                                    "RCM_REST_MSG_ID = ?",
                                    new String[]{String.valueOf(msg_id)});

                    // 2. Collect the corresponding Conversation (if exists);
                    long conv_id = MessageUtils.readLongMessageFieldFromDb(context, msg_id, "REST_conversationId");
                    // An id of -1 is not collected, so no conversation check runs for that
                    // message.
                    if (conv_id != -1L) {
                        purged_conversations.add(conv_id);
                    }

                    // 3. Collect the message for the batch deletion;
                    ContentValues cv = new ContentValues();
                    // Each purged id becomes one ContentValues with only MsgID, which is what the
                    // batch_delete_message call receives.
                    cv.put("MsgID", msg_id);
                    delete_message.add(cv);
                }
                // The count comes from bulkInsert on the batch delete URI and is only logged.
                int deleted = context.getContentResolver()
                        .bulkInsert(UriHelper.getMessageUri("batch_delete_message"),
                                delete_message.toArray(new ContentValues[delete_message.size()]));

                // 4. Delete each Conversation that does not have more messages;
                for (long conv_id : purged_conversations) {
                    // Counts rows still in the conversation whose REST_availability is not 20,
                    // after the batch delete above has already run.
                    Cursor c = context.getContentResolver()
                            .query(UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                                    new String[]{"_id"},
                                    "REST_conversationId = ?  AND REST_availability <> ?",
                                    new String[]{String.valueOf(conv_id), String.valueOf(20)},
                                    null);

                    // The conversation is dropped when every message left in it has availability
                    // 20; a null cursor is treated the same as zero rows.
                    if (c == null || c.getCount() <= 0) {
                        // There are no more messages except 'Purged' for this conversation > DELETE conversation;
                        context.getContentResolver()
                                .delete(UriHelper.getUri("message_conversations", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                                        "RCM_conversationId = ?",
                                        new String[]{String.valueOf(conv_id)});
                    }

                    // The cursor is closed after the check whether or not the conversation was
                    // deleted.
                    if (c != null) {
                        c.close();
                    }
                }

                MktLog.i(TAG, "onCompletion(): " + deleted + " purged messages deleted from the DB: type " + mListType);
            }

            // Only list type 9999 with at least one inserted message updates the stored max create
            // date, from the full synced list.
            if (inserted > 0 && mListType == 9999) {
                MessagesNotification.updateMessageMaxCreateDate(context, mMessageSyncResponse.mMessageList);
            }

            if (newUnreadRecords != null && newUnreadRecords.size() > 0) {
                // The first synced message is passed as the sample for the notification, whatever
                // its position among the unread ids.
                MessageInfo info = mMessageSyncResponse.mMessageList.get(0);
                MktLog.e("[RC]MessagesNotification", "Isync info:" + info.toString());
                MessagesNotification.updateNotification(context, newUnreadRecords, info, mListType);
            }

            // Update groups and contacts after all insertions;
            if (mListType == 9999) {
                // Group updates for list type 9999 run after all inserts, updates and deletions
                // above.
                ContactGroupHelper.updateGroups(context, mMessageSyncResponse.mMessageList);
            }

            if (mListType == 1) {
                // List type 1 then starts loading message bodies for this request's mailbox.
                LocalSyncService.loadMsgBodiesViaRest(IxleVanApp.getContextRC(), getMailboxId());
            }

            result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
            // Here err_code is still 0, so the success broadcast carries code 0 with success true.
            result_intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", err_code);
            IxleVanApp.getContextRC().sendBroadcast(result_intent);
            MktLog.d(TAG, "onCompletion(): finish: type " + mListType);
        }
    }

    /**
     * True only when the server error code begins with the InvalidParameter name and the parameter
     * is syncToken; for example InvalidParameter with parameterName syncToken gives true, while
     * the same code with recordCount gives false. The caller has already made sure errorCode is
     * non-empty.
     */
    private boolean isInvalidSyncToken(RestErrorResponse errorResponse) {
        return errorResponse.errorCode.startsWith(RestErrorResponse.Codes.InvalidParameter.name())
                && "syncToken".equals(errorResponse.parameterName);
    }
}
