/*
 * Registers the receiver for an activity, sends the restart broadcast and checks that the activity
 * finishes. It then checks that destroying a receiver before the broadcast leaves a second
 * activity open. The broadcasts go through the application, so both activities are reached only
 * through their own receivers.
 */
package com.ixlevan.android.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A restart of the application UI closes the screens of the old session. */
@RunWith(RobolectricTestRunner.class)
public class RestartAppIntentReceiverTest {

    @Test
    public void restartBroadcastClosesTheRegisteredScreenUntilDestroyed() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        RestartAppIntentReceiver receiver = RestartAppIntentReceiver.registerRestartEvent(first.get());
        // The broadcast is delivered on the main looper, which has to be idled before isFinishing
        // can turn true.
        first.get().sendBroadcast(new Intent(RestartAppIntentReceiver.ACTION_RESTART_APP));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(first.get().isFinishing());

        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // destroy right after registering has to unregister, so the later broadcast does not reach
        // the second activity.
        RestartAppIntentReceiver.registerRestartEvent(second.get()).destroy();
        second.get().sendBroadcast(new Intent(RestartAppIntentReceiver.ACTION_RESTART_APP));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(second.get().isFinishing());
        // The first receiver is released at the end, so no registration is left behind after the
        // test.
        receiver.destroy();
    }
}
