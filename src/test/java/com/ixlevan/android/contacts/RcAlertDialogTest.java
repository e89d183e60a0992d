/*
 * Builds the force-upgrade alert with two version strings on a Robolectric activity and checks
 * that its message names both versions. It then checks that a back press leaves the alert showing,
 * and that the need-upgrade alert is not shown merely by being created.
 */
package com.ixlevan.android.contacts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The alert of a version that may no longer be used. */
@RunWith(RobolectricTestRunner.class)
public class RcAlertDialogTest {

    @Test
    public void forceUpgradeDialogNamesBothVersionsAndCannotBeCancelled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = RcAlertDialog.getForceUpgradeDialog(activity, "9.1", "8.0")
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains("9.1") && message.contains("8.0"));
        // The back press must not dismiss the forced alert; if it were cancelable, the assertion
        // below would fail.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(RcAlertDialog.getNeedUpgradeDialog(activity, "9.1", "8.0").create().isShowing());
    }
}
