package com.ixlevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;

import com.ixlevan.android.host.AppSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An app link (rcuk://calllog?type=missed) opens the call log section on its "missed" tab, through the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class AppUriJobTest {
    private final AppSession session = newSession();

    private static AppSession newSession() {
        try {
            return AppSession.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        session.stop();
    }

    @Test
    public void calllogLinkOpensMissedCalls() {
        session.signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rcuk://calllog?type=missed"));
        Robolectric.buildActivity(SchemeDispatchActivity.class, link).setup();
        session.waitForStarted(LoginScreen.class);
        IxleVanMain main = session.waitForStarted(IxleVanMain.class);

        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MainActivities.Calllog.toString()));
        assertEquals(1, main.getSharedPreferences("com.ringcentralapp.android.call_logs", 0).getInt("mode", -1));
    }
}
