/*
 * Calls fireSwitchTabEventToOutbox with the documents section's ordinal and checks its three
 * effects. The last broadcast carries the tab-changed action and the section name, the main-menu
 * preferences store that name as state, and the app's switch-to-outbox flag is set. The test also
 * checks tabOf, which maps a section name to its ordinal and gives -1 for a name that is not a
 * section.
 */
package com.ixlevan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A switch of section reaches a running main screen and one that is only starting. */
@RunWith(RobolectricTestRunner.class)
public class IxleVanMainTest {

    @Test
    public void switchIsBroadcastAndKept() {
        Application app = RuntimeEnvironment.getApplication();
        IxleVanMain.fireSwitchTabEventToOutbox(app, IxleVanMain.MainActivities.RCDocuments.ordinal());

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is examined, because others may have been sent earlier in the
        // same run.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(IxleVanMain.ACTION_CURRENT_TAB_CHANGED, last.getAction());
        assertEquals("RCDocuments", last.getStringExtra("TAB_TAG"));
        // The stored state is how a main screen that is still starting learns of a switch it could
        // not receive as a broadcast.
        assertEquals("RCDocuments", app.getSharedPreferences("com.ringcentralapp.android.main_menu_state",
                Context.MODE_PRIVATE).getString("state", null));
        assertEquals(true, IxleVanApp.mIsSwitchToOutbox);
        assertEquals(IxleVanMain.MainActivities.Fax.ordinal(), IxleVanMain.tabOf("Fax"));
        assertEquals(-1, IxleVanMain.tabOf("Reports"));
    }
}
