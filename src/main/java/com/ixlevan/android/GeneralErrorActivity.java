/*
 * Shows an error screen whose header and message text come from the starting intent's extras, with
 * the progress control switched to its error state. When the general settings report an internal
 * application error or a migration error, it reveals a send-log view and writes the logs to
 * storage right away. Tapping that view opens the logging screen with extras marking it as
 * following an internal error. Back sends the whole task to the background and finishes this
 * activity.
 */
package com.ixlevan.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsatec.android.logging.LoggingManager;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.EncryptionProgressControl;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public class GeneralErrorActivity extends Activity implements View.OnClickListener {
    private static final String LOGTAG="[RC]GeneralErrorActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MktLog.d(LOGTAG, "onCreate");

        ActivityUtils.disableLandscapeIfPhone(this);
        // The layout must be set before any findViewById call, or the lookups below find no views.
        setContentView(com.ringcentralapp.android.R.layout.general_error_activity);

        EncryptionProgressControl ctrl = (EncryptionProgressControl)findViewById(com.ringcentralapp.android.R.id.ctrProgress);
        ctrl.setError();

        TextView txt = (TextView)findViewById(com.ringcentralapp.android.R.id.txtError);

        Intent startingIntent = getIntent();

        HeaderViewBase titleView = (HeaderViewBase) findViewById(com.ringcentralapp.android.R.id.header);
        titleView.setNameText(startingIntent.getStringExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_HEADER"));

        txt.setText(startingIntent.getStringExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_TEXT"));

        if ( GeneralSettings.getSettings().getInternalApplicationError() || GeneralSettings.getSettings().getMigrationError())
        {
        	View view = findViewById(com.ringcentralapp.android.R.id.send_log);
        	view.setVisibility(View.VISIBLE);
        	view.setOnClickListener(this);

            // Logs are written while the screen is created, so they are on storage before the user
            // taps send-log.
            collectLogs();
        }
    }


	@Override
	public void onBackPressed() {
        // Passing true moves the task back even when this activity is not its root, so back does
        // not return to an earlier screen.
        moveTaskToBack(true);
        finish();    
	}
	
    @Override
    public void onClick(View v) {
        final Intent logsIntent = new Intent(getApplicationContext(), LoggingScreen.class);
        logsIntent.putExtra("disable_logs_view", true);
        logsIntent.putExtra("extra_after_internal_error", true);
        startActivity(logsIntent);
    }

    private void collectLogs() {
        try {
            MktLog.d(LOGTAG, "Write logs to file system...");
            
            LoggingManager.finalizeLogsCollectionAfterInternalError();
        } catch (Throwable ex){
            MktLog.d(LOGTAG, "Error occurred when we try write logs to file system.", ex);
        }
    }
}
