/*
 * Makes stubserver.Main report versions 8.1 and 8.0, signs in, and waits until the app holds the
 * server's upgrade data with 8.1, at which point ForceUpgradeDialogHelper must say FORCE_UPGRADE.
 * Opening settings starts MeScreenActivity; the upgrade dialog is found among the shown dialogs by
 * its title. Its button must start an ACTION_VIEW for the app's store page, store the server
 * version and close the dialog.
 */
package com.lorsatec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app-version check: the service no longer serves the app's version (7.2), so after sign-in the next
 * screen shows the forced upgrade, whose only button opens the app's store page.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceUpgradeJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void versionBelowTheServersMinimumMustUpgrade() {
        // Only the first value, 8.1, is checked below as the server's version.
        stubserver.Main.setAppVersions("8.1", "8.0");
        IxleVanMain main = session.signIn();
        IxleVanApp app = (IxleVanApp) main.getApplication();
        // The version arrives after sign-in rather than with it, so it is polled for until
        // present.
        AppSession.waitUntil("the server's version", () -> app.getmForceUpgradeObject() != null
                && "8.1".equals(app.getmForceUpgradeObject().getServerVersion()));
        assertEquals(ForceUpgradeDialogHelper.UpgradeState.FORCE_UPGRADE, ForceUpgradeDialogHelper.getIntance().checkIfNeedUgrade());

        main.findViewById(R.id.menu_list_settings).performClick();
        MeScreenActivity me = session.waitForStarted(MeScreenActivity.class);
        AlertDialog upgrade = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) { // the last upgrade dialog (the UK notice shows beside it)
            // Only dialogs still showing with the upgrade title count, and the loop keeps the last
            // such one.
            if (d.isShowing() && me.getString(R.string.upgrade_dialog_title).equals(String.valueOf(shadowOf(d).getTitle()))) {
                upgrade = (AlertDialog) d;
            }
        }
        // The message names the running 7.2 and the server's 8.1.
        assertEquals(me.getString(R.string.upgrade_dialog_force_message, "7.2", "8.1"), String.valueOf(shadowOf(upgrade).getMessage()));
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitForIntent waits for a started ACTION_VIEW, whose data must be this package's store
        // page.
        assertEquals("market://details?id=" + me.getPackageName(), AppSession.waitForIntent(Intent.ACTION_VIEW).getDataString());
        assertEquals("8.1", RCMProviderHelper.getServerVersion(me));
        // The click also closes the dialog.
        assertFalse(upgrade.isShowing());
    }
}
