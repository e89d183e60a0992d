/*
 * Builds a receiver with a counting callback and a 50 ms delay, then feeds it end-of-request
 * broadcasts while advancing the main looper in 30 ms steps. The timeline: an end at 0 ms, a
 * second end at 30 ms, an unrelated action, no update at 60 ms, and one update at 90 ms. So each
 * end restarts the delay: the first would have fired at 50 ms, but only the second fires, 50 ms
 * after it at 80 ms.
 */
package com.ixlevan.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/** The settings screen rebuilds once after a burst of finished network requests. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRequestReceiverTest {

    @Test
    public void burstGivesOneUpdateAfterTheDelay() {
        // An array, so the anonymous class can increment a count held in a captured final
        // variable.
        final int[] updates = {0};
        UpdateRequestReceiver receiver = new UpdateRequestReceiver(new Updatable() {
            @Override
            public void onUpdateRequest() {
                updates[0]++;
            }
        }, 50);
        Context context = RuntimeEnvironment.getApplication();
        Intent end = new Intent(UpdateRequestReceiver.ACTION_NETWORK_REQUEST_END);
        receiver.onReceive(context, end);
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MILLISECONDS);
        receiver.onReceive(context, end);
        // An intent with another action adds no second update.
        receiver.onReceive(context, new Intent("other"));
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, updates[0]);
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, updates[0]);
    }
}
