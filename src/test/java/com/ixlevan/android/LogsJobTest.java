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

/** Sending the logs: the dialer's send-log code, the logs screen, "send" on the current log, the mail with the zipped logs attached. */
@RunWith(RobolectricTestRunner.class)
public class LogsJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void sendLogCodeMailsTheCollectedLogs() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConfigSettingsActivity config = session.dialCode("*7363564#", ConfigSettingsActivity.class);
        assertEquals(View.GONE, config.findViewById(R.id.config_screen_url_settings).getVisibility());
        config.findViewById(R.id.config_screen_send_log).performClick();
        LoggingScreen logs = session.waitForStarted(LoggingScreen.class);

        Intent mail = sendCurrentLog(logs);
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(zip.getName(), zip.getName().endsWith(".zip") && zip.length() > 0);
        assertEquals(AppInfo.shortAppInfo(logs), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Taps the current log, "send" in its menu (its only item), and returns the mail that the app hands on. */
    static Intent sendCurrentLog(LoggingScreen logs) {
        ListView list = logs.getListView();
        assertEquals(logs.getString(R.string.landt_current_log), list.getItemAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, menu.getListView().getCount()); // the current log is only sent, never viewed or deleted
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        return AppSession.waitForIntent(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
