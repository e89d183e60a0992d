/*
 * Checks the path from a new server-side text to a status-bar notification. It signs in, waits for
 * the first sync, and opens the call log. It then posts a text on the server and sends the
 * screen-on broadcast. The RCMService start that this triggers is run by hand, since Robolectric
 * only records service starts. The test then checks that the text was stored once and that the
 * notification's ticker and body text are right. It also checks that the notification's tap intent
 * targets MessagesNotification and carries the server's conversation id for that text.
 */
package com.ixlevan.android.messages;

import static com.ixlevan.android.host.AppSession.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.RCMService;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The new-message notification: while the user is in the call log, a colleague's text arrives on the server;
 * the phone's screen coming on makes the app poll (its RCMService, run as Android runs a started service),
 * the poll's sync stores the text and the status bar shows the notification, whose tap opens that conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMessageNotificationJobTest {

    /**
     * The rule supplies the sign-in, section navigation, server text posting and polling wait that
     * the test relies on.
     */
    @Rule
    public final AppSession session = new AppSession();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts the rows in the current mailbox's messages table whose REST_subject equals the given
     * text. It returns 0 when none match, and the try-with-resources closes the cursor on every
     * path.
     */
    private int stored(String text) {
        try (Cursor c = app.getContentResolver().query(UriHelper.getUri("messages",
                CurrentUserSettings.getSettings(app).getCurrentMailboxId()),
                new String[] {"_id"}, "REST_subject = ?", new String[] {text}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void aTextFoundByThePollIsNotifiedAndItsTapOpensTheConversation() throws Exception {
        session.signIn();
        // The first sync must already have stored the pre-existing server text, so the later count
        // of the new text and the notification count start from a settled state.
        waitUntil("the first sync", () -> stored("Meeting moved to 3pm") == 1);
        session.openSection(IxleVanMain.MainActivities.Calllog);
        ShadowNotificationManager bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The status bar starts empty, so a later size of exactly 1 can only be the new text's
        // notification.
        assertEquals(0, bar.size());

        AppSession.sendText("102", "secret102", AppSession.EXTENSION, "Are you in?");
        // Each getNextStartedService call removes one recorded start, so this empty loop drains
        // the starts left by sign-in. The poll found after the broadcast is then the one the
        // screen-on caused.
        while (shadowOf(app).getNextStartedService() != null) {
            // left aside: the starts of sign-in's polls; only the poll that the screen-on starts runs here
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Intent[] poll = new Intent[1];
        // Other service starts are skipped, and once an RCMService intent is captured poll[0]
        // keeps it. The wait therefore ends on the first poll intent seen.
        waitUntil("the poll", () -> {
            Intent next = shadowOf(app).getNextStartedService();
            poll[0] = next != null && RCMService.class.getName().equals(next.getComponent().getClassName()) ? next : poll[0];
            return poll[0] != null;
        });
        // Robolectric does not run a started service on its own, so the service is created and
        // given the captured intent as startId 1, as Android would.
        Robolectric.buildService(RCMService.class, poll[0]).create().startCommand(0, 1);

        waitUntil("the notification", () -> bar.size() == 1);
        assertEquals(1, stored("Are you in?"));
        Notification shown = bar.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.messages_notification_ticker), shown.tickerText.toString());
        assertEquals(app.getString(R.string.messages_notification_new_one, "Carl Diaz"),
                shown.extras.getString(Notification.EXTRA_TEXT));
        // The server's own copy of the text is the source of the expected conversation id, rather
        // than a hard-coded value.
        JsonObject text = stubserver.Main.messages(AppSession.EXTENSION).stream()
                .filter(m -> m.has("subject") && "Are you in?".equals(m.get("subject").getAsString())).findFirst().get();
        // getSavedIntent exposes the Intent wrapped in the notification's PendingIntent, which is
        // what a tap would deliver.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MessagesNotification.class.getName(), tap.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison instead of matching by
        // accident.
        assertEquals(text.get("conversationId").getAsLong(),
                tap.getLongExtra("com.ringcentralapp.android.messages.SMS_CONVERSATION_ID", -1));
    }
}
