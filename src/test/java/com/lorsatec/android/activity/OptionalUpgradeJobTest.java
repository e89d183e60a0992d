/*
 * With server versions 8.0 and 7.0, the app's 7.2 may still run, so coming back to the main screen
 * shows an optional offer. The test takes the newest offer found by offers, presses its negative
 * button, and checks the skip state and server version the provider stored. A second return to the
 * main screen must add no offer, which is checked by comparing the counts of all upgrade dialogs
 * ever shown.
 */
package com.lorsatec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A newer version that the app's (7.2) may still run beside: the main screen offers it; "skip" stores the
 * choice and the offer doesn't come back for that version.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionalUpgradeJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void skippedVersionIsNotOfferedAgain() {
        stubserver.Main.setAppVersions("8.0", "7.0");
        IxleVanMain main = session.signIn();
        IxleVanApp app = (IxleVanApp) main.getApplication();
        AppSession.waitUntil("the server's version", () -> app.getmForceUpgradeObject() != null
                && "8.0".equals(app.getmForceUpgradeObject().getServerVersion()));
        // Coming back to the main screen, once the version is known, is what shows the offer.
        session.backToMain();
        List<AlertDialog> offers = offers(main);
        // The last offer shown is the one from this return.
        AlertDialog offer = offers.get(offers.size() - 1);
        assertEquals(main.getString(R.string.upgrade_dialog_optional_message, "7.2", "8.0"),
                String.valueOf(shadowOf(offer).getMessage()));
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main looper's pending work before the stored values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, RCMProviderHelper.getSkipState(main));
        // Both the skip and the version it applies to are stored.
        assertEquals("8.0", RCMProviderHelper.getServerVersion(main));

        session.backToMain();
        // Shown dialogs accumulate, so an equal count means no new offer appeared.
        assertEquals(offers.size(), offers(main).size());
    }

    /** The upgrade offers shown so far. */
    private static List<AlertDialog> offers(Context context) {
        List<AlertDialog> offers = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matches on title alone, whether or not the dialog still shows, so the list grows
            // with every offer ever shown.
            if (context.getString(R.string.upgrade_dialog_title).equals(String.valueOf(shadowOf(d).getTitle()))) {
                offers.add((AlertDialog) d);
            }
        }
        return offers;
    }
}
