package com.ixlevan.android.notifications;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixlevan.android.host.AppSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push notifications after sign-in: the finished sign-in starts the notification service, which subscribes. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobTest {

    @Test
    public void signInSubscribesForPushNotifications() throws Exception {
        com.lorsatec.android.config.BUILD.TRACES_TO_LOGCAT_ENABLED = true;
        AppSession session = AppSession.start();
        session.signIn();
        final Intent[] service = new Intent[1];
        AppSession.waitUntil("the notification service", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && NotificationService.class.getName().equals(next.getComponent().getClassName())) {
                service[0] = next;
            }
            return service[0] != null;
        });
        Robolectric.buildService(NotificationService.class, service[0]).create().startCommand(0, 1);
        // The subscription request's outcome, as the session logs it (PubNub's cloud itself can't be reached).
        AppSession.waitUntil("the subscription", () -> ShadowLog.getLogs().stream().anyMatch(
                l -> l.msg.startsWith("PlfCreateSubscriptionReq") && l.msg.contains(" done: ")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(
                l -> l.msg.startsWith("PlfCreateSubscriptionReq") && l.msg.contains(" done: 0: OK")));
        session.stop();
    }
}
