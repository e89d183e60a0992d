/*
 * Builds content-provider queries for the text messages of one conversation. getSelection and
 * getQueryArgs supply a matching filter and its single argument, the conversation id, but only for
 * message types 10 and 20; for other types both are null and no filter is applied.
 * getHistoryItemCursor first counts matching rows with getCountInDB, then fetches a window of rows
 * from the thread URI by passing a LIMIT clause through the sort-order argument. getTextMessage
 * reads a single message row into a MessageItem.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;

public class TextMessagesQuery {

    private static final String TAG = "[RC]TextMessagesQuery";

    /**
     * Filters to available messages of one conversation whose send status is not 1. The single ?
     * is filled by getQueryArgs, so the two must change together.
     */
    public static String getSelection(int messageType) {
        String mSelection = null;
        switch (messageType) {
            case 10:
            case 20:
                mSelection = "REST_availability=0 AND RCM_SEND_STATUS<>1 AND REST_conversationId= ?";
                break;
            default:
                break;
        }
        return mSelection;
    }

    public static String[] getQueryArgs(MessageItem messageItem, int messageType) {
        String[] mQueryArgs = null;
        switch (messageType) {
            case 10:
            case 20:
                // The id is turned into a string because query arguments are passed as strings.
                mQueryArgs = new String[] {"" + messageItem.conversationId};
                break;
            default:
                break;
        }
        return mQueryArgs;
    }

    /**
     * The result goes where the provider expects a sort order, in SQLite's LIMIT offset,count
     * form. It holds no ORDER BY, so row order is whatever the provider applies.
     */
    private static String getLimitedOrderBy(final int offset, final int limit) {
        return " LIMIT " + offset + "," + limit;
    }

    public static Cursor getHistoryItemCursor(final Context context,
                                              final MessageItem messageItem, final int limit, final Uri messageQueryThreadUri) {
        // When more rows exist than the limit, the offset skips all but the last limit rows and
        // the count is set to the total. For example, 50 rows with limit 20 gives LIMIT 30,50,
        // which yields the 20 rows after the first 30; 10 rows with limit 20 gives LIMIT 0,20,
        // which yields all 10.
        int countInDB = getCountInDB(context, messageItem);
        final int initialOffset;
        int initialLimit;
        if (countInDB > limit) {
            initialOffset = countInDB - limit;
            initialLimit = countInDB;
        } else {
            initialLimit = limit;
            initialOffset = 0;
        }

        // Rows are fetched from the thread URI, while the count came from the mailbox messages URI
        // with the same filter, so the window is right only when both return the same set.
        Uri threadUri = UriHelper.getMessageUri("query_text_message_thread_by_conversationid");
        return context.getContentResolver().query(threadUri,
                MessagesProjection.SUMMARY_PROJECTION, getSelection(messageItem.messageType.getValue()),
                getQueryArgs(messageItem, messageItem.messageType.getValue()),
                getLimitedOrderBy(initialOffset, initialLimit));
    }

    /*
     * get current conversation text message count in DB
     */
    public static int getCountInDB(final Context context, final MessageItem messageItem) {

        // Without a positive conversation id there is nothing to count, so no query runs and 0 is
        // returned.
        if (messageItem.conversationId <= 0) {
            EngLog.d(TAG, "runQueryOnBackgroundThread no conversation ID");
            return 0;
        }

        long currentmailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
        Cursor mCursor = null;

        int count = 0;
        try {
            // Only the _id column is requested, since just the row count is used.
            final Uri MESSAGES_URI = UriHelper.getUri("messages", currentmailboxId);
            mCursor = context.getContentResolver().query(MESSAGES_URI,
                    new String[] {"_id"},
                    getSelection(messageItem.messageType.getValue()),
                    getQueryArgs(messageItem, messageItem.messageType.getValue()), null);

            // A null or already closed cursor counts as 0; the finally block still runs on this
            // early return.
            if (mCursor == null || mCursor.isClosed()) {
                EngLog.d(TAG, "get count failed");
                return 0;
            } else {
                count = mCursor.getCount();
            }
        } catch (Throwable e) {
            // Any error during the query leaves count at 0, so callers cannot tell a failure from
            // an empty conversation.
            MktLog.e(TAG, " get count in database error: " + e.toString());
        } finally {
            // Closing is wrapped in its own try so that a close error is logged instead of
            // escaping.
            try {
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                    mCursor = null;
                }
            } catch (Exception e) {
                MktLog.e(TAG, " close cursor error: " + e.toString());
            }
        }

        return count;
    }

    public static MessageItem getTextMessage(Context context, Uri textMessageUri) {
        // Returns null for a null URI, a null cursor, an empty result, or an error before the row
        // is read; otherwise only the first row is read.
        if (textMessageUri == null) {
            return null;
        }
        Cursor cursor = null;
        MessageItem item = null;

        try {
            cursor = context.getContentResolver().query(textMessageUri, MessagesProjection.SUMMARY_PROJECTION, null,
                    null, null);
            if (cursor == null) {
                return null;
            }
            boolean first = cursor.moveToFirst();
            if (!first) {
                return null;
            }

            item = MessagesQuery.readMessageItem(cursor);

        } catch (Throwable e) {
            MktLog.e(TAG, " getTextMessage error: " + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return item;
    }
}
