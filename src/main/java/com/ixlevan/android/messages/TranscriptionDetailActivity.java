/*
 * Shows the transcript passed in the launching intent in a full-screen text view, and closes when
 * that text is tapped; openActivity is the way to start it with the extra already set.
 */
package com.ixlevan.android.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ringcentralapp.android.R;

/**
 * A voicemail's transcript in full screen, opened by a double tap on it in the message detail;
 * a tap closes it.
 */
public class TranscriptionDetailActivity extends Activity {

    /**
     * Key under which openActivity stores the transcript and onCreate reads it back, so the two
     * must keep using this same constant.
     */
    static final String EXTRA_TRANSCRIPTION = "com.ringcentralapp.android.intent.extra.TRANSCRIPTION_TEXT";

    public static void openActivity(Context context, String transcription) {
        Intent intent = new Intent(context, TranscriptionDetailActivity.class);
        intent.putExtra(EXTRA_TRANSCRIPTION, transcription);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transcription_detail);
        TextView text = (TextView) findViewById(R.id.transcription_detail_text);
        // A missing extra reads as null, which the text view shows as empty text.
        text.setText(getIntent().getStringExtra(EXTRA_TRANSCRIPTION));
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish so that the screen closes with no exit animation.
                overridePendingTransition(0, 0);
            }
        });
    }
}
