/*
 * Covers sign-in through push delivery without reaching PubNub's cloud. The notification service
 * started by sign-in is run by hand, and the test waits for the subscription request's logged "0:
 * OK" outcome. It then reads the PubNub connection's callback and channel and the platform
 * connection's AES key through reflection. A message-store event is encrypted with that key and
 * handed to the callback as Base64 text, which must make the app sync the new text and post a new
 * status-bar notification with the messages ticker. The session is started and stopped explicitly
 * rather than through a rule.
 */
package com.ixlevan.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.ixlevan.android.host.AppSession;
import com.pubnub.api.Callback;
import com.ringcentralapp.android.R;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Push notifications after sign-in: the finished sign-in starts the notification service, which subscribes;
 * then a message-store event, encrypted with the subscription's key as the push channel delivers it, makes
 * the app sync the new text and post the status-bar notification. PubNub's cloud can't be reached: the
 * event is handed to the app's own PubNub callback, as the served PubNub client calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobTest {

    /**
     * Reads a private field declared on the object's own runtime class; fields of superclasses are
     * not searched. Any reflection failure becomes an AssertionError so the test fails at that
     * point.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void signInSubscribesAndAPushSyncsTheNewTextAndNotifies() throws Exception {
        // Trace output must reach logcat, where ShadowLog can see the subscription request's log
        // lines.
        com.lorsatec.android.config.BUILD.TRACES_TO_LOGCAT_ENABLED = true;
        AppSession session = AppSession.start();
        session.signIn();
        final Intent[] service = new Intent[1];
        // Started services are recorded but not run, so the NotificationService start is picked
        // out of the queue and then created and started below.
        AppSession.waitUntil("the notification service", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && NotificationService.class.getName().equals(next.getComponent().getClassName())) {
                service[0] = next;
            }
            return service[0] != null;
        });
        NotificationService notifications = Robolectric.buildService(NotificationService.class, service[0])
                .create().startCommand(0, 1).get();
        // The subscription request's outcome, as the session logs it.
        AppSession.waitUntil("the subscription", () -> ShadowLog.getLogs().stream().anyMatch(
                l -> l.msg.startsWith("PlfCreateSubscriptionReq") && l.msg.contains(" done: ")));
        // Waiting for any " done: " line ends the wait on success or failure; this assertion then
        // requires the successful outcome.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(
                l -> l.msg.startsWith("PlfCreateSubscriptionReq") && l.msg.contains(" done: 0: OK")));
        Object manager = field(notifications, "mManager");
        Object pubnub = field(manager, "mPNBConn");
        // The PubNub callback is installed asynchronously after subscribing, so the event cannot
        // be delivered until it is present.
        AppSession.waitUntil("the PubNub channel", () -> field(pubnub, "mCallback") != null);
        PlatformConnection platform = (PlatformConnection) field(manager, "mPlfConn");
        assertEquals("AES", platform.getEncryptionAlgorithm());

        ShadowNotificationManager bar = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // A snapshot of existing notifications, so the check below only accepts one posted after
        // the push.
        List<Notification> before = bar.getAllNotifications();
        AppSession.sendText("102", "secret102", "101", "Are you in?");
        // A message-store event for the extension, reporting one new Pager message, which is the
        // kind of change that triggers a sync.
        String event = "{\"uuid\":\"8b7c\",\"event\":\"/restapi/v1.0/account/~/extension/1001/message-store\","
                + "\"timestamp\":\"2026-12-14T10:00:00.000Z\",\"body\":{\"extensionId\":1001,"
                + "\"lastUpdated\":\"2026-12-14T10:00:00.000Z\",\"changes\":[{\"type\":\"Pager\",\"newCount\":1,\"updatedCount\":0}]}}";
        Cipher aes = Cipher.getInstance("AES");
        // The subscription's Base64 key is decoded into an AES key. Cipher.getInstance("AES") uses
        // the provider's default mode and padding for the transformation.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(platform.getEncryptionKey()), "AES"));
        ((Callback) field(pubnub, "mCallback")).successCallback((String) field(pubnub, "mChannel"),
                Base64.getEncoder().encodeToString(aes.doFinal(event.getBytes(StandardCharsets.UTF_8))));

        // The push must lead to the text being synced into storage exactly once.
        AppSession.waitUntil("the synced text", () -> AppSession.storedMessages("Are you in?") == 1);
        String ticker = RuntimeEnvironment.getApplication().getString(R.string.messages_notification_ticker);
        // Only a notification absent from the snapshot and carrying the messages ticker counts.
        AppSession.waitUntil("the status-bar notification", () -> bar.getAllNotifications().stream().anyMatch(
                n -> !before.contains(n) && ticker.contentEquals(n.tickerText)));
        session.stop();
    }
}
