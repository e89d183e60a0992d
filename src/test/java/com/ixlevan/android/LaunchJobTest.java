/*
 * Runs the whole sign-in cycle in one test, on a session started by hand and always stopped in
 * finally. In order: the sign-in button starts disabled, an empty password shows a toast, and a
 * wrong password shows the error dialog. A correct sign-in then reaches the main screen and sets
 * the station location. Opening Messages and waiting for both syncs puts rows in the provider.
 * Signing out from the Me screen returns a prefilled form, from which a second extension signs in
 * while the stored login number stays the same.
 */
package com.ixlevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.ui.widget.LoginErrorDialog;
import com.ringcentralapp.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launch flow: the launcher's sign-in screen refuses empty fields and a wrong password with the
 * messages the code shows, signs in against the server replacement to the main screen, whose call log and
 * message syncs land rows in the provider, and signs out
 * from the Me screen back to the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {

    @Test
    public void signInErrorsMainScreenAndSignOut() throws Exception {
        // Started explicitly rather than through a rule, so stop runs in finally even when an
        // assertion fails midway.
        AppSession session = AppSession.start();
        try {
            LoginScreen login = session.launch();
            session.acceptTerms();
            // Checked before anything is typed: with empty fields the button is disabled.
            assertFalse(login.findViewById(R.id.btnSignIn).isEnabled());
            session.typeAndTapSignIn(AppSession.NUMBER, AppSession.EXTENSION, "");
            assertEquals(login.getString(R.string.relogin_msg_nodata), ShadowToast.getTextOfLatestToast());

            session.typeAndTapSignIn(AppSession.NUMBER, AppSession.EXTENSION, "wrong");
            // The credential check answers asynchronously, so the test polls until the latest
            // dialog is a LoginErrorDialog and is showing.
            AppSession.waitUntil("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof LoginErrorDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(login.getString(R.string.invalid_credentials), String.valueOf(shadowOf(error).getMessage()));
            error.getButton(Dialog.BUTTON_POSITIVE).performClick();

            IxleVanMain main = session.signIn();
            // Checked right after sign-in returns, so sign-in itself must have set the station
            // location.
            assertTrue(PhoneUtils.getParser().isStationLocationSetTo("1", "650", "011"));
            assertNotNull(session.openSection(IxleVanMain.MainActivities.Messages));
            // Both tables must hold rows, counted with the rows helper at the end of the class.
            // The wait covers syncs that finish in the background after the section opens.
            AppSession.waitUntil("the call log and message syncs", () -> rows(main, "call_log") > 0 && rows(main, "messages") > 0);

            // The sign-in's poll-policy notice runs a second after it, on the main thread, and queries the database:
            // run it before signing in again, since a query while the new user's database is being stored waits
            // on the main thread for broadcasts that the main thread delivers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            main.findViewById(R.id.menu_list_settings).performClick();
            MeScreenActivity me = session.waitForStarted(MeScreenActivity.class);
            me.findViewById(R.id.item_logout).performClick();
            LoginScreen again = session.waitForStarted(LoginScreen.class);
            AppSession.waitUntil("the sign-in fields", () -> again.findViewById(R.id.login_main_view).isShown());
            // After sign-out, the phone field shows the login number formatted for display, while
            // the password field is empty.
            assertEquals("(650) 555-0100", ((EditText) again.findViewById(R.id.phone)).getText().toString());
            assertEquals("", ((EditText) again.findViewById(R.id.password)).getText().toString());
            // Signing in again from the prefilled form keeps the login number.
            ((EditText) again.findViewById(R.id.extension)).setText("102");
            ((EditText) again.findViewById(R.id.password)).setText("secret102");
            again.findViewById(R.id.btnSignIn).performClick();
            // The sign-in screen finishing marks the second sign-in as done.
            AppSession.waitUntil("the second sign-in", again::isFinishing);
            // The stored login number is still the main number, whatever extension was used for
            // the second sign-in.
            assertEquals("16505550100", RCMProviderHelper.getLoginNumber(again));
        } finally {
            session.stop();
        }
    }

    /**
     * Counts a table's rows through the content resolver. A null cursor counts as 0 and
     * try-with-resources skips closing it; any other cursor is closed after counting.
     */
    private static int rows(Context context, String table) {
        try (Cursor c = context.getContentResolver().query(UriHelper.getUri(table), null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
