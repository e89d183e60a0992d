/*
 * Dials the config code to reach the config screen, where the URL settings are hidden and send-log
 * opens the logs screen. sendCurrentLog sends the current log and returns the mail intent. The
 * mail's attachment must be a non-empty zip, and its text must be the app's short info. Dialing
 * the logger's code then lists that zip at position 1, after the current log. The third item of
 * the zip's menu opens the log viewer, which must show a line logged when the app was created.
 * ErrorScreenJobTest also uses sendCurrentLog.
 */
package com.ixlevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.settings.ConfigSettingsActivity;
import com.lorsatec.android.logging.utils.AppInfo;
import com.ringcentralapp.android.R;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Sending the logs: the dialer's send-log code, the logs screen, "send" on the current log, the mail with the
 * zipped logs attached; the logger's code lists that zip, and "view" shows its text.
 */
@RunWith(RobolectricTestRunner.class)
public class LogsJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void sendLogCodeMailsTheCollectedLogs() {
        // External storage is reported mounted first, so the log screens run with it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigSettingsActivity config = session.dialCode("*7363564#", ConfigSettingsActivity.class);
        assertEquals(View.GONE, config.findViewById(R.id.config_screen_url_settings).getVisibility());
        config.findViewById(R.id.config_screen_send_log).performClick();
        LoggingScreen logs = session.waitForStarted(LoggingScreen.class);

        Intent mail = sendCurrentLog(logs);
        // The attachment is a Uri whose path is opened as a local file. File.length gives 0 for a
        // missing file, so the size check also covers the file existing.
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(zip.getName(), zip.getName().endsWith(".zip") && zip.length() > 0);
        assertEquals(AppInfo.shortAppInfo(logs), mail.getStringExtra(Intent.EXTRA_TEXT));

        // The logger's own code lists the sent logs too, and may show them.
        LoggingScreen stored = session.dialCode("*74647464#", LoggingScreen.class);
        ListView list = stored.getListView();
        // Position 0 holds the current log, so the zip just sent is expected at position 1.
        assertEquals(zip.getName(), list.getItemAtPosition(1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Idling the main looper after the click lets the menu dialog appear before it is read as
        // the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, menu.getCount()); // send, delete, view
        // Index 2 is "view", following the order noted above.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        LogObserveScreen view = session.waitForStarted(LogObserveScreen.class);
        // Polls until the viewer's text contains a line the app logs from IxleVanApp.onCreate.
        AppSession.waitUntil("the log's text", () -> ((TextView) view.findViewById(R.id.logText)).getText().toString()
                .contains("[RC]IxleVanApp:onCreate()"));
    }

    /** Taps the current log, "send" in its menu (its only item), and returns the mail that the app hands on. */
    static Intent sendCurrentLog(LoggingScreen logs) {
        ListView list = logs.getListView();
        assertEquals(logs.getString(R.string.landt_current_log), list.getItemAtPosition(0));
        // The main looper is idled after this click so the menu dialog exists before it is
        // fetched.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, menu.getListView().getCount()); // the current log is only sent, never viewed or deleted
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        // Sending goes through a chooser. The mail itself is the chooser's EXTRA_INTENT, and that
        // is what the helper returns.
        return AppSession.waitForIntent(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
