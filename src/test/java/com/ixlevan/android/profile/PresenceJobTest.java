package com.ixlevan.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.settings.SettingsLauncher;
import com.ringcentralapp.android.R;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The me screen: the user picks "Busy" in the presence dialog, then turns "accept calls" off (do not disturb); the
 * server's presence of the extension follows both.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void settingBusyChangesTheServersPresence() throws Exception {
        SettingsLauncher.launch(session.signIn(), "Messages");
        final MeScreenActivity me = session.waitForStarted(MeScreenActivity.class);
        AppSession.waitUntil("the presence row", () -> me.findViewById(R.id.presence_status_layout).isShown());
        me.findViewById(R.id.presence_status_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.layout_busy).performClick();
        dialog.findViewById(R.id.btn_done).performClick();

        AppSession.waitUntil("the server's presence", () -> "Busy".equals(serverPresence("userStatus")));
        assertEquals(me.getString(R.string.my_profile_dnd_busy),
                ((android.widget.TextView) me.findViewById(R.id.presence_label)).getText().toString());

        assertEquals("TakeAllCalls", serverPresence("dndStatus"));
        assertTrue(me.findViewById(R.id.accept_calls).isShown());
        me.findViewById(R.id.accept_calls).findViewById(R.id.calls_toggle_button).performClick();
        AppSession.waitUntil("the server's do-not-disturb", () -> "DoNotAcceptAnyCalls".equals(serverPresence("dndStatus")));
    }

    /** A presence field (userStatus, dndStatus) that the server keeps for extension 101. */
    static String serverPresence(String field) {
        try {
            Field store = stubserver.Main.class.getDeclaredField("store");
            store.setAccessible(true);
            Object s = store.get(null);
            Field exts = s.getClass().getDeclaredField("exts");
            exts.setAccessible(true);
            for (Object e : ((Map<?, ?>) exts.get(s)).values()) {
                Field number = e.getClass().getDeclaredField("number");
                number.setAccessible(true);
                if (AppSession.EXTENSION.equals(String.valueOf(number.get(e)))) {
                    Field status = e.getClass().getDeclaredField(field);
                    status.setAccessible(true);
                    return (String) status.get(e);
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
