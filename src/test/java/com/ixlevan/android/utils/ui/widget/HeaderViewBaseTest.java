/*
 * Runs HeaderViewBase through one whole message send: start, a hold at 95, end, and a single
 * finish callback. Progress moves on the main looper, so the test idles Robolectric's main looper
 * inside wall-clock loops capped at five seconds rather than advancing a fake clock.
 */
package com.ixlevan.android.utils.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.ringcentralapp.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The send progress of the reply-with-message screens' header. */
@RunWith(RobolectricTestRunner.class)
public class HeaderViewBaseTest {

    /**
     * Polls until the bar reaches the target or five seconds pass, idling the main looper and
     * sleeping 20 ms between checks. It returns quietly on timeout or interrupt, so the caller's
     * assertEquals reports the failure.
     */
    private static void waitFor(ProgressBar bar, int progress) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && bar.getProgress() != progress) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void progressWaitsAt95UntilTheSendEndsThenFinishesOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeaderViewBase header = new HeaderViewBase(activity, null);
        // A one-element array lets the anonymous listener count its calls; the count must end at
        // exactly 1, not more.
        final int[] finished = {0};
        header.setOnFinishSendListener(new HeaderViewBase.OnFinishSendListener() {
            @Override
            public void onFinishSend() {
                finished[0]++;
            }
        });
        ProgressBar bar = (ProgressBar) header.findViewById(R.id.send_progressBar);
        View title = header.findViewById(R.id.title);

        header.newSendingCustomMessage(activity, "On my way");
        // The title hides while the message is sending and is visible again only after the finish
        // callback has run.
        assertEquals(View.GONE, title.getVisibility());
        waitFor(bar, 95);
        assertEquals(95, bar.getProgress());
        assertFalse(header.isEndSending());
        assertEquals(0, finished[0]);

        header.endSendingMessage();
        assertTrue(header.isEndSending());
        long end = System.currentTimeMillis() + 5000;
        // Unlike waitFor, this loop does not sleep; it idles the main looper until the listener
        // fires or five seconds pass.
        while (finished[0] == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, finished[0]);
        assertEquals(View.VISIBLE, title.getVisibility());
        // isEndSending is true only between endSendingMessage and the finish; after the finish it
        // reads false again.
        assertFalse(header.isEndSending());
        header.cancelTimer();
    }
}
