/*
 * Drives the me screen's presence picker inside a signed-in app session and checks each choice
 * against the presence that the test server stores for the extension. The flow goes in order: the
 * dialog's words are checked, "Invisible" is chosen, and the dialog is reopened to choose "Busy".
 * The accept-calls toggle is then switched off. Each choice is confirmed by polling serverPresence
 * with AppSession.waitUntil rather than by asserting at once. The second dialog must still show
 * the invisible check, which proves that the first choice was kept. shownWord and shownCheck run
 * the main looper before they read views, so pending layout work has finished.
 */
package com.ixlevan.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
 * The me screen: the presence dialog shows its three statuses and its button with their words; the user picks
 * "Invisible" and then "Busy", then turns "accept calls" off (do not disturb); the server's presence of the
 * extension follows each.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void settingBusyChangesTheServersPresence() throws Exception {
        // The presence row is polled below because it may not be shown as soon as MeScreenActivity
        // starts.
        SettingsLauncher.launch(session.signIn(), "Messages");
        final MeScreenActivity me = session.waitForStarted(MeScreenActivity.class);
        AppSession.waitUntil("the presence row", () -> me.findViewById(R.id.presence_status_layout).isShown());
        me.findViewById(R.id.presence_status_layout).performClick();
        // Each click on the row opens a new dialog, so the reference is fetched again after every
        // reopen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Available", shownWord(dialog.findViewById(R.id.layout_available)));
        assertEquals("Busy", shownWord(dialog.findViewById(R.id.layout_busy)));
        assertEquals("Invisible", shownWord(dialog.findViewById(R.id.layout_invisible)));
        assertEquals("OK", shownWord(dialog.findViewById(R.id.btn_done)));
        // The check must move to "Invisible" before OK is pressed; shownCheck fails if two checks
        // show at once.
        dialog.findViewById(R.id.layout_invisible).performClick();
        assertEquals(R.id.iv_invisible_check, shownCheck(dialog));
        dialog.findViewById(R.id.btn_done).performClick();
        // Choosing "Invisible" in the picker is stored on the server as userStatus "Offline", not
        // "Invisible".
        AppSession.waitUntil("the server's presence", () -> "Offline".equals(serverPresence("userStatus")));

        // The reopened dialog starts with the last saved choice checked, not with a default.
        me.findViewById(R.id.presence_status_layout).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(R.id.iv_invisible_check, shownCheck(dialog));
        dialog.findViewById(R.id.layout_busy).performClick();
        assertEquals(R.id.iv_busy_check, shownCheck(dialog));
        dialog.findViewById(R.id.btn_done).performClick();

        AppSession.waitUntil("the server's presence", () -> "Busy".equals(serverPresence("userStatus")));
        // The me screen's label must match the resource string for busy, so the screen reflects
        // the change as well as the server.
        assertEquals(me.getString(R.string.my_profile_dnd_busy),
                ((TextView) me.findViewById(R.id.presence_label)).getText().toString());

        // dndStatus starts as "TakeAllCalls"; the click lands on the toggle button inside the
        // accept_calls row, not on the row itself.
        assertEquals("TakeAllCalls", serverPresence("dndStatus"));
        assertTrue(me.findViewById(R.id.accept_calls).isShown());
        me.findViewById(R.id.accept_calls).findViewById(R.id.calls_toggle_button).performClick();
        AppSession.waitUntil("the server's do-not-disturb", () -> "DoNotAcceptAnyCalls".equals(serverPresence("dndStatus")));
    }

    /** The word that a row of the presence picker (or its button) shows at a height a finger can find ("" if none). */
    private static String shownWord(View row) {
        // Runs pending main-looper work first, so the heights and visibility read below come from
        // a finished layout.
        shadowOf(Looper.getMainLooper()).idle();
        // A row that is a group is read through its first child; the OK button is not a group and
        // is its own word.
        View word = row instanceof ViewGroup ? ((ViewGroup) row).getChildAt(0) : row;
        // Returns "" when the word is not a TextView, is hidden, or its row has zero height, so
        // the assertEquals failure shows "" instead of throwing.
        return word instanceof TextView && word.isShown() && row.getHeight() > 0
                ? ((TextView) word).getText().toString() : "";
    }

    /** The id of the one check that the presence picker shows with its picture (0 if none). */
    private static int shownCheck(Dialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        int shown = 0;
        // Only these three check images are looked at; any other view in the dialog is ignored.
        for (int id : new int[] {R.id.iv_available_check, R.id.iv_busy_check, R.id.iv_invisible_check}) {
            ImageView check = (ImageView) dialog.findViewById(id);
            // A check counts only when it is shown, has a picture and has a nonzero width.
            if (check.isShown() && check.getDrawable() != null && check.getWidth() > 0) {
                // If a second check also shows, shown is no longer 0 and the test fails.
                assertEquals(0, shown);
                shown = id;
            }
        }
        return shown;
    }

    /** A presence field (userStatus, dndStatus) that the server keeps for extension 101. */
    static String serverPresence(String field) {
        // Walks by reflection from the static store field of stubserver.Main to its exts map, then
        // to the extension whose number matches AppSession.EXTENSION, then to the field named by
        // the caller. The number is compared through String.valueOf, so a non-String number still
        // matches. The method is package-private because TabletJobTest reuses it.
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
            // Returns null when no extension matches; the waitUntil lambdas compare with
            // "Busy".equals(...), so null simply reads as not yet done.
            return null;
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field turns into an AssertionError, so the test fails without
            // declaring checked exceptions.
            throw new AssertionError(e);
        }
    }
}
