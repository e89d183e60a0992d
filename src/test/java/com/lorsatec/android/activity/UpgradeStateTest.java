/*
 * Checks ForceUpgradeDialogHelper.checkIfNeedUgrade against combinations of force and optional
 * hints and a supported OS level. state replaces the app's ForceUpgradeObject before each
 * question, so no case carries over into the next.
 */
package com.lorsatec.android.activity;

import static org.junit.Assert.assertEquals;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.model.clientInfo.ForceUpgradeObject;
import com.lorsatec.android.activity.ForceUpgradeDialogHelper.UpgradeState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upgrade state from the server's hints and the OS version it supports (the device runs SDK 35). */
@RunWith(RobolectricTestRunner.class)
public class UpgradeStateTest {

    @Test
    public void stateFollowsTheHintsAndTheSupportedOs() {
        // With neither hint no upgrade is needed, and the optional hint alone makes it optional.
        assertEquals(UpgradeState.NOT_NEED_UPGRADE, state(false, false, "21"));
        assertEquals(UpgradeState.OPTIONAL_UPGRADE, state(false, true, "21"));
        // A supported 35 matches the device's SDK 35, so the forced upgrade can be installed.
        assertEquals(UpgradeState.FORCE_UPGRADE, state(true, true, "35"));
        // A supported 36 is above the device's 35, so the upgrade can't be installed.
        assertEquals(UpgradeState.CAN_NOT_UPGRADE, state(true, true, "36"));
        // No upgrade until the server's supported OS is known.
        assertEquals(UpgradeState.NOT_NEED_UPGRADE, state(true, true, null));
    }

    private static UpgradeState state(boolean force, boolean optional, String supportOs) {
        ForceUpgradeObject hints = new ForceUpgradeObject();
        hints.setForceUpgrade(force);
        hints.setOptionalUpgrade(optional);
        hints.setSupportOs(supportOs);
        ((IxleVanApp) RuntimeEnvironment.getApplication()).setForceUpgradeObject(hints);
        // The helper reads the hints just set on the application.
        return ForceUpgradeDialogHelper.getIntance().checkIfNeedUgrade();
    }
}
