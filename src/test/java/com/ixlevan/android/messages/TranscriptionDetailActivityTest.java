/*
 * Opens the transcript screen through its static launcher from a plain host activity. The recorded
 * intent is then used to build the screen, which must show the given text and finish when the text
 * is tapped.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A voicemail transcript opened in full screen from the message detail. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptionDetailActivityTest {

    @Test
    public void showsTheTranscriptAndATapClosesIt() {
        // Any activity can host the launch, since openActivity only needs a context to start from.
        Activity detail = Robolectric.buildActivity(Activity.class).setup().get();
        TranscriptionDetailActivity.openActivity(detail, "Call me back");
        // The recorded start intent carries the transcript extra that the built screen reads.
        Intent started = Shadows.shadowOf(detail).getNextStartedActivity();

        TranscriptionDetailActivity screen =
                Robolectric.buildActivity(TranscriptionDetailActivity.class, started).setup().get();
        TextView text = (TextView) screen.findViewById(com.ringcentralapp.android.R.id.transcription_detail_text);
        assertEquals("Call me back", text.getText().toString());
        text.performClick();
        // Tapping the text view closes the screen, so it is finishing immediately after the click.
        assertTrue(screen.isFinishing());
    }
}
