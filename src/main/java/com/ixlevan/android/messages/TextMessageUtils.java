/*
 * Static helpers for a conversation's text messages: marking unread messages read, deleting
 * messages locally and on the server, building rows for the edit list, choosing phone numbers, and
 * bucketing text lengths. Local changes go through the content resolver on the calling thread.
 * Most server calls are then queued on one single-thread executor, so they run one at a time in
 * the order they were submitted, and large id lists are split into requests of at most 30 ids.
 * mMaxTime is shared static state: getEditTextMessagesList resets it and setMaxTime raises it
 * while rows are read.
 */
package com.ixlevan.android.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiResult;
import com.lorsatec.android.restapi.messaging.MsgApiRest;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ErrorCasesHolder;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextMessageUtils {
    /**
     * This field is public and unsynchronized. It is reset to 0 at the start of each
     * getEditTextMessagesList call and otherwise only raised, so it holds the largest column-7
     * time passed to setMaxTime since the last list build.
     */
    public static long mMaxTime = 0L;

    // Maximum number of message ids sent to the server in one request
    private static final int MAX_DELETE_TEXT_MSG_NUM = 30;

    /**
     * Keeps a running maximum: calls with 5, then 3, then 9 leave 9.
     */
    private static void setMaxTime(long time) {
        if (time > TextMessageUtils.mMaxTime)
            TextMessageUtils.mMaxTime = time;
    }

    public static long getMaxTime() {
        return TextMessageUtils.mMaxTime;
    }

    /**
     * Reads the server ids of unread rows in the item's conversation, sets those rows to Status=1
     * locally, then queues the server update. A null item does nothing.
     */
    public static void changeMessagesReadStatus(final Context context, final MessageItem item) {
        if (item == null) {
            return;
        }

        final LinkedList<Long> msgIds = new LinkedList<Long>();

        Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId());

        // n counts every matching row, including rows whose MsgID is 0 or negative, so the local
        // update also runs for rows that have no server id to send.
        int n = 0;
        Cursor c = null;
        try {
            String selection = "REST_availability=0 AND RCM_SEND_STATUS<>1 AND Status=0 AND REST_conversationId= ?";
            c = context.getContentResolver().query(uri, new String[] {
                "MsgID"
            }, selection, new String[] {
                String.valueOf(item.conversationId)
            }, null);

            if ((c != null) && c.moveToFirst()) {
                n = c.getCount();
                do {
                    final long msgId = c.getLong(0);
                    if (msgId > 0L) {
                        msgIds.add(Long.valueOf(msgId));
                    }
                } while (c.moveToNext());

            }
        } finally {
            try {
                if ((c != null) && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
                MktLog.e("[RC]TextMessageUtils", "changeMessagesReadStatus(), can't close cursor. " + e.getMessage());
            }
        }

        if (n > 0) {
            changeMessageReadStatusInDB(context, item, uri);
        }

        if (msgIds.size() > 0) {
            changeMessageReadStatusInDB(context, item, uri);
            // The server update runs on the shared executor, off the calling thread, and drains
            // the captured msgIds list as it goes.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (msgIds.size() == 1) {
                        final Long msg_id = msgIds.get(0);
                        MsgAPI.getInstance().setReadStatus(context, msg_id == null ? 0 : msg_id.longValue(), true);
                    } else {
                        // Up to 30 ids go in one batch request. Longer lists are sent in chunks of
                        // 30: for example, 65 ids become requests of 30, 30 and 5.
                        if (msgIds.size() <= MAX_DELETE_TEXT_MSG_NUM) {
                            changeMessageReadStatusFromServer(context, msgIds);
                        } else {
                            while (!msgIds.isEmpty()) {
                                LinkedList<Long> changeMsgIDs = new LinkedList<Long>();

                                for (int i = 0; i < MAX_DELETE_TEXT_MSG_NUM; i++) {
                                    if (!msgIds.isEmpty()) {
                                        changeMsgIDs.add(msgIds.remove());
                                    } else {
                                        break;
                                    }
                                }
                                if (!changeMsgIDs.isEmpty()) {
                                    changeMessageReadStatusFromServer(context, changeMsgIDs);
                                }
                            }
                        }
                    }

                }
            });
        }

    }

    /**
     * Uses the same selection as the query in changeMessagesReadStatus, so it updates the rows
     * that query matched, provided they have not changed in between.
     */
    private static void changeMessageReadStatusInDB(final Context context, final MessageItem item, Uri uri) {
        ContentValues value = new ContentValues();
        value.put("Status", 1);

        final String selection = "REST_availability=0 AND RCM_SEND_STATUS<>1 AND Status=0 AND REST_conversationId= ?";
        context.getContentResolver().update(uri, value, selection, new String[] {
            "" + item.conversationId
        });
    }

    private static void changeMessageReadStatusFromServer(final Context context, LinkedList<Long> ids) {
        MsgAPI.getInstance().batchSetReadStatus(context, ids.toArray(new Long[0]), true);
    }

    /**
     * A single worker thread, so server requests from all these helpers run one after another in
     * the order they were submitted.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * msgNotDeliverId holds local _id values, and those rows are deleted outright. textMsgIds
     * holds server message ids; those rows are only flagged as deleted locally, and the server
     * delete is queued.
     */
    public static void deleteTextMessages(final Context context, final ArrayList<Long> textMsgIds,
            final ArrayList<Long> msgNotDeliverId) {
        long currentMailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        if ((msgNotDeliverId != null) && (!msgNotDeliverId.isEmpty())) {
            for (long _id : msgNotDeliverId) {
                String where = "_id = ? ";
                int delete_count = context.getContentResolver().delete(UriHelper.getUri("messages", currentMailboxId),
                        where, new String[] {
                            String.valueOf(_id)
                        });
                MktLog.i("[RC]TextMessageUtils",
                        "deleteTextMessages() -> Finish deleted " + delete_count + " deleted no deliver messages");
            }
        }

        if ((textMsgIds != null) && (!textMsgIds.isEmpty())) {
            ArrayList<ContentValues> update_messages = new ArrayList<ContentValues>();
            // mark the delivered messages as locally deleted
            for (long msg_id : textMsgIds) {
                ContentValues value = new ContentValues();
                value.put("REST_availability", 10);
                value.put("locally_deleted", 1);
                // the row to update is matched by the message id
                value.put("msg_info_id", msg_id);
                update_messages.add(value);
            }

            // bulkInsert on the batch_update_message URI carries the flag changes, with each
            // ContentValues naming its row through msg_info_id; the returned count is only logged.
            int updated_count = context.getContentResolver().bulkInsert(UriHelper.getMessageUri("batch_update_message"),
                    update_messages.toArray(new ContentValues[update_messages.size()]));
            MktLog.i("[RC]TextMessageUtils", "deleteTextMessages() -> Finish update status: " + updated_count
                    + " updated messages in DB");
            // The list is read later, on the executor thread, so changes the caller makes to it
            // after this call are seen there.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    connectAPIDeleteTextMessages(context, textMsgIds);
                }
            });

        }
    }

    /**
     * A msgId above 1 is treated as a server message: it is flagged as deleted, the server delete
     * runs synchronously on the calling thread, and a failed result resets both flags to 0. Any
     * other item is removed from the database by its local _id.
     */
    public static void deleteSingleTextMessage(final Context context, final MessageItem item) {
        long currentMailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

        if (item.msgId > 1L) {
            String where = "MsgID=" + item.msgId;
            ContentValues value = new ContentValues();
            value.put("REST_availability", 10);
            value.put("locally_deleted", 1);
            context.getContentResolver().update(UriHelper.getUri("messages", currentMailboxId), value, where, null);
            RestApiResult result = MsgAPI.getInstance().deleteMessage(context, item.msgId);
            if (!result.success) {
                MktLog.e("[RC]TextMessageUtils", "delete message faild!!!");
                // roll back
                ContentValues value1 = new ContentValues();
                value1.put("REST_availability", 0);
                value1.put("locally_deleted", 0);
                where = "MsgID=" + item.msgId;
                context.getContentResolver().update(UriHelper.getUri("messages", currentMailboxId), value1, where, null);
            }
        } else {
            String extraWhere = "_id" + "=" + item._id;
            context.getContentResolver().delete(UriHelper.getUri("messages", currentMailboxId), extraWhere, null);
        }
    }

    /**
     * Clears a conversation up to time. Rows with a server id (MsgID above 1) and CreateDate <=
     * time are queued for server deletion. Rows without one are deleted locally whatever their
     * time. The conversation draft is deleted as well.
     */
    public static void deleteThreadLocalList(final Context context, long conversationId, long time) {
        Cursor cursor = null;
        final ArrayList<Long> textMsgIds = new ArrayList<Long>();
        ArrayList<Long> notDeliverIds = new ArrayList<Long>();
        try {
            String query_selection = "RCM_SEND_STATUS <> 1 AND REST_conversationId = " + conversationId
                    + " AND REST_availability <> 10";
            Uri msgUri = UriHelper.getMessageUri("query_text_message_thread_by_conversationid");
            cursor = context.getContentResolver().query(msgUri, new String[] {
                    "_id", "MsgID", "CreateDate"
            }, query_selection, null, null);
            // With no matching rows the method returns here, before the draft is deleted; finally
            // still closes the cursor.
            if ((cursor == null) || !cursor.moveToFirst()) {
                return;
            }
            do {
                long msgId = cursor.getLong(1);
                long id = cursor.getLong(0);
                long createTime = cursor.getLong(2);
                // For example, with time=1000, a row with MsgID 42 and CreateDate 900 goes to
                // textMsgIds, the same row with CreateDate 1200 is skipped, and a row with MsgID 0
                // goes to notDeliverIds.
                if (msgId > 1L) {
                    if (createTime <= time) {
                        textMsgIds.add(Long.valueOf(msgId));
                    }
                } else {
                    notDeliverIds.add(Long.valueOf(id));
                }
            } while (cursor.moveToNext());

            MessageDraftUtils.getInstance().deleteConversationDraft(context, conversationId);

            if ((notDeliverIds != null) && (!notDeliverIds.isEmpty())) {
                long currentMailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
                for (long id : notDeliverIds) {
                    String where = "_id=" + id;
                    context.getContentResolver().delete(UriHelper.getUri("messages", currentMailboxId), where, null);
                }

            }

            Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
            ContentValues values = new ContentValues();
            values.put("REST_availability", 10);
            values.put("locally_deleted", 1);
            // Bound parameters apply the same time limit as the query loop, but this update only
            // matches rows whose REST_availability is 0.
            String where = "RCM_SEND_STATUS <> 1 AND REST_availability = 0 AND REST_conversationId = ? AND CreateDate <= ?";
            int updateNum = context.getContentResolver().update(uri, values, where, new String[] {
                    conversationId + "", time + ""
            });

            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.d("[RC]TextMessageUtils", "Delete number (when clear all in text thread) : " + " " + updateNum);
            }

            // Queued only after the local changes, so the thread's list reflects the deletion
            // before the server request runs.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    connectAPIDeleteTextMessages(context, textMsgIds);
                }
            });

        } finally {
            try {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                MktLog.e("[RC]TextMessageUtils", " close cursor error: " + e.toString());
            }
        }
    }

    /**
     * Copies the ids into a LinkedList, so chunks can be removed without touching the caller's
     * list. An empty list sends nothing. Fewer than 30 ids go through MsgAPI in one call. Thirty
     * or more go through MsgApiRest in chunks of 30: for example, 30 ids make one chunk of 30, and
     * 31 ids make chunks of 30 and 1.
     */
    private static void connectAPIDeleteTextMessages(final Context context, final ArrayList<Long> textMsgIDs) {
        final LinkedList<Long> allMsgIDs = new LinkedList<Long>();

        allMsgIDs.addAll(textMsgIDs);
        if (allMsgIDs.isEmpty()) {
            return;
        }
        if (allMsgIDs.size() < MAX_DELETE_TEXT_MSG_NUM) {
            MsgAPI.getInstance().deleteMessage(context, allMsgIDs);
        } else {
            while (!allMsgIDs.isEmpty()) {
                ArrayList<Long> removeMsgIDs = new ArrayList<Long>(MAX_DELETE_TEXT_MSG_NUM);
                for (int i = 0; i < MAX_DELETE_TEXT_MSG_NUM; i++) {
                    if (!allMsgIDs.isEmpty()) {
                        removeMsgIDs.add(allMsgIDs.remove());
                    } else {
                        break;
                    }
                }

                if (!removeMsgIDs.isEmpty()) {
                    MsgApiRest.getInstance().deleteMessage(context, removeMsgIDs);
                }
            }
        }

    }

    /**
     * Looks up the display_name of the extension whose pin equals num. If no row is found and name
     * is non-empty, returns name with the inactive-extension text appended. An empty result from
     * either path falls back to num.
     */
    public static String getExtensionName(Context context, final String num, String name) {
        long mailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
        Uri uri;
        String extensionName = num;
        Cursor c = null;
        try {
            uri = UriHelper.getUri("extensions", mailboxId);
            c = context.getContentResolver().query(uri, new String[] {
                "display_name"
            }, "pin = ? ", new String[] {
                num
            }, null);

            if ((c != null) && c.moveToFirst()) {
                extensionName = c.getString(0);
            } else if (!TextUtils.isEmpty(name)) {
                extensionName = name + context.getString(R.string.message_extension_inactive);
            }
        } finally {
            if ((c != null) && !c.isClosed()) {
                c.close();
            }
        }

        if (TextUtils.isEmpty(extensionName)) {
            extensionName = num;
        }

        return extensionName;
    }

    /**
     * Builds edit-list rows from the cursor using fixed column indexes. i counts every cursor row,
     * including skipped ones, so isShowTimeStamp is keyed by cursor position, not list position.
     * An empty cursor yields an empty list.
     */
    public static ArrayList<TextMessagesEditItem> getEditTextMessagesList(Context context, Cursor cursor,
            SparseBooleanArray isShowTimeStamp) {
        ArrayList<TextMessagesEditItem> editTextMessagesList = new ArrayList<TextMessagesEditItem>();
        int i = 0;
        cursor.moveToFirst();
        mMaxTime = 0;

        while (!cursor.isAfterLast()) {
            TextMessagesEditItem item = new TextMessagesEditItem();

            String fromExtPhone = cursor.getString(26);
            String fromName = cursor.getString(9);
            if (!TextUtils.isEmpty(fromExtPhone)) {
                item.departmentName = getExtensionName(context, fromExtPhone, fromName);
            } else {
                item.departmentName = "";
            }

            item.isDepartment = (cursor.getInt(30) > 0);
            item.groupType = cursor.getInt(42);

            item.subject = cursor.getString(28);
            item._id = cursor.getLong(0);
            item.messageId = cursor.getLong(2);

            int restErrorCode = cursor.getInt(36);
            String messageStatus = cursor.getString(37);
            // The status text is checked before restErrorCode, so a failed status gives 2 even
            // when a REST error is present. A REST error alone gives 1 if the error can be sent
            // again and 2 if not. mMaxTime is not raised for rows that have only a REST error.
            if ((messageStatus != null)
                    && (messageStatus.equals("DeliveryFailed") || messageStatus.equals("SendingFailed"))) {
                setMaxTime(cursor.getLong(7));
                item.errorCode = 2;
            } else if (restErrorCode != 0) {
                ErrorCasesHolder.ErrorTextHolder errorHolder = ErrorCasesHolder.getErrorCases(context, restErrorCode);
                if (errorHolder.isCanSendAgain) {
                    item.errorCode = 1;
                } else {
                    item.errorCode = 2;
                }
            } else {
                setMaxTime(cursor.getLong(7));
                item.errorCode = 0;
            }

            // Rows with mark 2 add nothing to the list but still advance i.
            int mark = cursor.getInt(40);
            if (mark != 2) {
                if (!isShowTimeStamp.get(i, false)) {
                    item.textContent = cursor.getString(28);
                    item.textType = cursor.getInt(25);
                    editTextMessagesList.add(item);
                } else {
                    // insert a timestamp row before the message
                    TextMessagesEditItem itemTime = new TextMessagesEditItem();
                    // textType 2 marks a row that carries only timeDate and is placed directly
                    // before its message.
                    itemTime.textType = 2;
                    itemTime.timeDate = cursor.getLong(7);
                    editTextMessagesList.add(itemTime);
                    item.textContent = cursor.getString(28);
                    item.textType = cursor.getInt(25);
                    editTextMessagesList.add(item);
                }
            }
            i++;
            cursor.moveToNext();
        }
        return editTextMessagesList;
    }

    /**
     * pagerToDepartment always returns fromExtPhone. Otherwise direction 0 returns a "to" number
     * and any other direction a "from" number, and a message type value of 20 selects the
     * extension number over the plain phone.
     */
    public static String getFromPhoneNumber(MessageItem item, Context context) {
        if (item.pagerToDepartment) {
            return item.fromExtPhone;
        } else {
            if (item.direction == 0) {
                if (item.messageType.getValue() == 20) {
                    return item.toExtPhone;
                } else {
                    return item.toPhone;
                }
            } else {
                if (item.messageType.getValue() == 20) {
                    return item.fromExtPhone;
                } else {
                    return item.fromPhone;
                }
            }
        }
    }

    /**
     * Mirrors getFromPhoneNumber: pagerToDepartment returns toExtPhone, direction 0 returns a
     * "from" number, and any other direction a "to" number, with type value 20 again selecting the
     * extension field.
     */
    public static String getSendPhoneNumber(MessageItem item) {
        if (item.pagerToDepartment) {
            return item.toExtPhone;

        } else {
            if (item.direction == 0) {
                if (item.messageType.getValue() == 20) {
                    return item.fromExtPhone;
                } else {
                    return item.fromPhone;
                }
            } else {
                if (item.messageType.getValue() == 20) {
                    return item.toExtPhone;
                } else {
                    return item.toPhone;
                }
            }
        }
    }

    /**
     * Upper bounds are inclusive: 10 gives "1 ~ 10" and 11 gives "11 ~ 20". Zero and negative
     * lengths also fall into "1 ~ 10", and anything from 161 up gives "> 160".
     */
    public static String getFlurryTextLengthSection(int text_length) {
        String key = "";
        if (text_length <= 10) {
            key = "1 ~ 10";
        } else if ((text_length > 10) && (text_length <= 20)) {
            key = "11 ~ 20";
        } else if ((text_length > 20) && (text_length <= 30)) {
            key = "21 ~ 30";
        } else if ((text_length > 30) && (text_length <= 50)) {
            key = "31 ~ 50";
        } else if ((text_length > 50) && (text_length <= 80)) {
            key = "51 ~ 80";
        } else if ((text_length > 80) && (text_length <= 110)) {
            key = "81 ~ 110";
        } else if ((text_length > 110) && (text_length <= 140)) {
            key = "111 ~ 140";
        } else if ((text_length > 140) && (text_length <= 160)) {
            key = "141 ~ 160";
        } else {
            key = "> 160";
        }

        return key;
    }

}
