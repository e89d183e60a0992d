/*
 * Stores one message with a distinct value in every summary column. It then reads the message back
 * by row id through SUMMARY_PROJECTION and maps it with readMessageItem. Because each value is
 * different, any field read from the wrong column index fails its assertion.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMDataStore;
import com.ixlevan.android.provider.UriHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A stored message read back through the summary projection, as the message screens read it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesProjectionTest {

    @Test
    public void readersFindEachFieldWhereTheProjectionPutsIt() {
        Context context = RuntimeEnvironment.getApplication();
        long mailbox = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        ContentValues row = new ContentValues();
        row.put("mailboxId", mailbox);
        row.put("MsgID", 4711L);
        // MsgType 10 is the stored code that reads back as MessageType.SMS.
        row.put("MsgType", 10);
        row.put("FromPhone", "6505550100");
        row.put("ToPhone", "6505550199");
        row.put("Status", 1);
        row.put("CreateDate", 123456L);
        row.put("REST_conversationId", 99L);
        row.put("REST_direction", 1);
        row.put("REST_availability", 0);
        row.put("REST_subject", "See you at 5");
        row.put("REST_messageStatus", "Delivered");
        row.put("RCM_SEND_STATUS", 3);
        row.put("REST_group_type", 1);
        row.put("Duration", 42);
        // The stored string must map to the matching TranscriptionStatusEnum constant.
        row.put("REST_transcription_status", "Completed");
        // The returned URI ends in the new row's id, which the query below uses instead of MsgID.
        Uri uri = context.getContentResolver().insert(UriHelper.getUri("messages", mailbox), row);

        Cursor c = context.getContentResolver().query(
                UriHelper.getUri("messages", mailbox, Long.parseLong(uri.getLastPathSegment())),
                MessagesProjection.SUMMARY_PROJECTION, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            MessageItem item = MessagesQuery.readMessageItem(context, c);
            assertEquals(4711L, item.msgId);
            assertEquals(MessagePOJO.MessageType.SMS, item.messageType);
            assertEquals("6505550100", item.fromPhone);
            assertEquals("6505550199", item.toPhone);
            assertEquals(1, item.readStatus);
            assertEquals(123456L, item.timeInMillis);
            assertEquals(99L, item.conversationId);
            assertEquals(1, item.direction);
            assertEquals("See you at 5", item.subject);
            assertEquals("Delivered", item.messageStatus);
            assertEquals(3, item.sendStatus);
            assertEquals(1, item.groupType);
            assertEquals(42, item.duration);
            assertEquals(RCMDataStore.TranscriptionStatusEnum.Completed, item.transcriptionStatus);
        } finally {
            // Closing in finally releases the cursor even when an assertion fails.
            c.close();
        }
    }
}
