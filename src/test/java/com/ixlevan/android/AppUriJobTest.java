/*
 * Signs in, then feeds a view intent carrying the link to the scheme dispatch activity. It waits
 * for the sign-in screen and then the main screen to start. It asserts that the call-log fragment
 * is attached under its section's tag and that the call-log preferences hold mode 1.
 */
package com.ixlevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import com.ixlevan.android.host.AppSession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An app link (rcuk://calllog?type=missed) opens the call log section on its "missed" tab, through the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class AppUriJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void calllogLinkOpensMissedCalls() {
        session.signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rcuk://calllog?type=missed"));
        // setup moves the activity through create, start and resume, so its lifecycle callbacks
        // run as they would on a device.
        Robolectric.buildActivity(SchemeDispatchActivity.class, link).setup();
        session.waitForStarted(LoginScreen.class);
        IxleVanMain main = session.waitForStarted(IxleVanMain.class);

        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MainActivities.Calllog.toString()));
        // The default of -1 makes the check fail if no mode was stored. The value 1 is the one the
        // missed tab is stored as.
        assertEquals(1, main.getSharedPreferences("com.ringcentralapp.android.call_logs", 0).getInt("mode", -1));
    }
}
