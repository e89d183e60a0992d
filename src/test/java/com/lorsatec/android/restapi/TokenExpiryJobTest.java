/*
 * Runs the whole app against a local server whose tokens and password the test changes between
 * steps. Each step sends a new text from the other extension, starts a sync with pullToRefresh and
 * waits until the text is stored. The last step instead waits for the invalid-password notice,
 * accepts it, and checks that the sign-in screen opens with an empty password field. The session
 * is stopped in finally, so a failed wait doesn't leave the app running.
 */
package com.lorsatec.android.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.utils.ui.widget.PullToRefresh;
import com.ringcentralapp.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The session's tokens as their lifetimes end on the server replacement, from the app's start: the messages
 * list's pull to refresh, after the access token expired, refreshes it and brings the new text; after the
 * refresh token expired as well it signs in again with the password; when the password has changed too, the
 * session ends: the app tells so and opens the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenExpiryJobTest {

    /**
     * What the list's release after a pull down does (its own two calls), once the list shows its rows (a user
     * can pull it from then on); returns when its header is back, the refresh's end as the app shows it.
     * Robolectric lays the list out at zero height, so a drag can't reach the pull's threshold.
     */
    private static void pullToRefresh(Fragment messages) {
        View rows = messages.getView().findViewById(R.id.text_messages_list);
        // The PullToRefresh sits two parents above the rows view, so this lookup depends on that
        // layout.
        PullToRefresh list = (PullToRefresh) rows.getParent().getParent();
        AppSession.waitUntil("the list's rows", rows::isShown);
        // The header is set to refreshing first, so the wait for state 0 sees the refresh end and
        // not the state from before it.
        list.setDownRefreshing();
        ((PullToRefresh.RCRefreshOrLoadListener) messages).onDownRefresh();
        AppSession.waitUntil("the end of the refresh", () -> list.getState() == 0);
    }

    /** The notice that the password is no longer valid shows. */
    private static boolean noticeShows() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The title is a CharSequence, so it is compared as text with the resource string.
        return d instanceof AlertDialog && d.isShowing() && RuntimeEnvironment.getApplication()
                .getString(R.string.invalid_password_title).contentEquals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
    }

    @Test
    public void expiredTokensAreRenewedUntilThePasswordChanges() throws Exception {
        AppSession session = AppSession.start();
        try {
            session.signIn();
            Fragment messages = session.openSection(IxleVanMain.MainActivities.Messages);
            AppSession.waitUntil("the first sync", () -> AppSession.storedMessages(null) > 0);
            // Kept to show that the next refresh stores a different refresh token.
            String refreshToken = CurrentUserSettings.getSettings().getRefreshToken();

            // false expires only the access token; true also expires the refresh token, following
            // the steps in the class comment.
            stubserver.Main.expireTokens(false);
            AppSession.sendText("102", "secret102", "101", "Still there?");
            pullToRefresh(messages);
            AppSession.waitUntil("the text after the refresh", () -> AppSession.storedMessages("Still there?") == 1);
            assertNotEquals(refreshToken, CurrentUserSettings.getSettings().getRefreshToken());

            stubserver.Main.expireTokens(true);
            AppSession.sendText("102", "secret102", "101", "Back again");
            pullToRefresh(messages);
            AppSession.waitUntil("the text after signing in again", () -> AppSession.storedMessages("Back again") == 1);
            // Signing in again with the stored password must not bring up the notice.
            assertFalse(noticeShows());

            stubserver.Main.expireTokens(true);
            stubserver.Main.setPassword("101", "changed101");
            pullToRefresh(messages);
            AppSession.waitUntil("the invalid password notice", TokenExpiryJobTest::noticeShows);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            LoginScreen login = session.waitForStarted(LoginScreen.class);
            AppSession.waitUntil("the sign-in fields", () -> login.findViewById(R.id.login_main_view).isShown());
            assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        } finally {
            session.stop();
        }
    }
}
