/*
 * Each test calls restartApplicationUi with a set of arguments and takes the next started activity
 * from the application shadow. It decodes that intent with LoginInfo.fillLoginInfo to check which
 * values reach the sign-in screen. The second test shows that a request to sign in automatically,
 * made with empty credentials, comes back with autologin off.
 */
package com.ixlevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ixlevan.android.utils.LoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A restart of the UI opens the sign-in screen filled as asked, in a new task. */
@RunWith(RobolectricTestRunner.class)
public class IxleVanAppTest {

    @Test
    public void restartOpensTheSignInScreenWithTheCredentials() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof IxleVanApp);
        // Per the assertions below, the first argument shows up as info.restart, the second and
        // third as phone and extension, and the last two as autologin and autofill. The empty
        // fourth value is not checked.
        IxleVanApp.restartApplicationUi(true, "16505550100", "101", "", false, true, app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), started.getComponent().getClassName());
        // With CLEAR_TASK set, the sign-in screen replaces whatever task was running.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The restart also sets a static flag on the main screen class, read here through
        // isRestart.
        assertTrue(IxleVanMain.isRestart());

        LoginInfo info = LoginInfo.fillLoginInfo(app, started);
        assertTrue(info.restart);
        assertEquals("16505550100", info.phone);
        assertEquals("101", info.ext);
        assertFalse(info.autologin);
        assertTrue(info.autofill);
    }

    @Test
    public void restartThatSignsInWithoutAStoredUserHasNothingToSignInWith() {
        Context app = RuntimeEnvironment.getApplication();
        // Automatic sign-in is asked for here, but phone and extension are empty, so the decoded
        // info has no phone and autologin comes back false.
        IxleVanApp.restartApplicationUi(false, "", "", "", true, true, app);
        LoginInfo info = LoginInfo.fillLoginInfo(app, shadowOf((Application) app).getNextStartedActivity());
        assertEquals("", info.phone);
        assertFalse(info.autologin);
    }
}
