/*
 * Tests MessagesNotification's static methods against the app's own provider and Robolectric's
 * notification manager. The first test sets up the two conditions that exclude messages, a stored
 * row and a last-sync mark, then checks which synced messages count as new. The second shows a
 * notification and checks where tapping it leads and that cancelAll removes it.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Which messages of a sync count as new, and the notification that tells of them. */
@RunWith(RobolectricTestRunner.class)
public class MessagesNotificationTest {

    /**
     * Builds a live SMS whose conversation id is 500 plus its id, so message 7 belongs to
     * conversation 507.
     */
    private static MessageInfo info(long id, String read, String direction, String created) {
        MessageInfo info = new MessageInfo();
        info.id = id;
        info.type = "SMS";
        info.readStatus = read;
        info.direction = direction;
        info.availability = "Alive";
        info.creationTime = created;
        info.conversationId = 500L + id;
        return info;
    }

    @Test
    public void onlyUnreadInboundMessagesNewerThanTheLastSyncAndNotStoredAreNew() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues stored = new ContentValues();
        // A stored row with MsgID 4 in the current mailbox makes message 4 count as already
        // stored.
        stored.put("mailboxId", CurrentUserSettings.getSettings(context).getCurrentMailboxId());
        stored.put("MsgID", 4L);
        context.getContentResolver().insert(
                UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()), stored);
        // Message 9's creation time becomes the mark that later messages must be newer than.
        MessagesNotification.updateMessageMaxCreateDate(context,
                Arrays.asList(info(9, "Read", "Inbound", "2026-01-01T10:00:00Z")));

        // Trace: 1 is new; 2 is outbound, 3 is read, 4 is already stored and 5 is older than the
        // mark, so only 1 is returned.
        List<MessageInfo> sync = Arrays.asList(
                info(1, "Unread", "Inbound", "2026-01-02T10:00:00Z"),
                info(2, "Unread", "Outbound", "2026-01-02T10:00:00Z"),
                info(3, "Read", "Inbound", "2026-01-02T10:00:00Z"),
                info(4, "Unread", "Inbound", "2026-01-02T10:00:00Z"),
                info(5, "Unread", "Inbound", "2025-12-31T10:00:00Z"));
        assertEquals(Arrays.asList(1L), MessagesNotification.getNewUnreadMessages(context, sync, 9999));
    }

    @Test
    public void oneNewTextOpensItsConversationAndCancelClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        MessagesNotification.updateNotification(context, new ArrayList<Long>(Arrays.asList(7L)),
                info(7, "Unread", "Inbound", "2026-01-02T10:00:00Z"), 9999);

        Notification shown = Shadows.shadowOf(manager).getNotification(MessagesNotification.NOTIFICATION_ID);
        // The saved intent is the one wrapped by the notification's content PendingIntent.
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        // The tap is routed to the MessagesNotification class itself, carrying the conversation id
        // as an extra.
        assertEquals(MessagesNotification.class.getName(), tap.getComponent().getClassName());
        assertEquals(507L, tap.getLongExtra("com.ringcentralapp.android.messages.SMS_CONVERSATION_ID", -1));

        MessagesNotification.cancelAll(context);
        // cancelAll leaves no notifications at all, not only the message notification.
        assertTrue(Shadows.shadowOf(manager).getAllNotifications().isEmpty());
    }
}
