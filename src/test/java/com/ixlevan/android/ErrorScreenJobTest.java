/*
 * Signs in with external storage mounted and flags an internal application error. It then opens
 * the Me screen from the main screen's settings item. That screen finishes at once and the error
 * activity starts instead, showing the internal-error text and a visible send-log button. Tapping
 * the button opens the logs screen. The shared LogsJobTest helper then sends the current log, and
 * the attached file's name must start with the prefix checked at the end.
 */
package com.ixlevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * After an internal error the next screen gives way to the error screen, which offers the logs: sending them
 * mails the logs collected after the error.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreenJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void internalErrorShowsTheErrorScreenThatSendsTheLogs() {
        // External storage is reported mounted before anything runs, as in LogsJobTest, whose
        // helper this test reuses to send the logs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IxleVanMain main = session.signIn();
        GeneralSettings.getSettings().setInternalApplicationError(); // as the provider does when it can't open the user's database
        main.findViewById(R.id.menu_list_settings).performClick();
        // The Me screen starting and finishing at once is how the error takes over the next
        // screen.
        assertTrue(session.waitForStarted(MeScreenActivity.class).isFinishing());
        GeneralErrorActivity error = session.waitForStarted(GeneralErrorActivity.class);
        assertEquals(main.getString(R.string.internal_error_msg), ((TextView) error.findViewById(R.id.txtError)).getText().toString());
        assertEquals(View.VISIBLE, error.findViewById(R.id.send_log).getVisibility());

        error.findViewById(R.id.send_log).performClick();
        LoggingScreen logs = session.waitForStarted(LoggingScreen.class);
        Uri zip = LogsJobTest.sendCurrentLog(logs).getParcelableExtra(Intent.EXTRA_STREAM);
        // The name is passed as the assertion message, so a failure shows the actual file name.
        assertTrue(zip.getLastPathSegment(), zip.getLastPathSegment().startsWith("Application.Runtime."));
    }
}
