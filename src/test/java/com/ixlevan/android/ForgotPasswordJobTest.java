package com.ixlevan.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.settings.ForgetPasswordActivity;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * "Forgot password" on the sign-in screen opens the server's reset page in the app's web view (the web page
 * itself is the browser's part: the test follows it up to its "settings completed" link, which closes the screen).
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void forgotPasswordOpensTheServersResetPage() {
        LoginScreen login = session.launch();
        session.acceptTerms();
        login.findViewById(R.id.passwordRecoveryLink).performClick();
        ForgetPasswordActivity reset = session.waitForStarted(ForgetPasswordActivity.class);
        WebView page = (WebView) reset.findViewById(R.id.load_webView);
        AppSession.waitUntil("the reset page", () -> shadowOf(page).getLastLoadedUrl() != null);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(stubserver.Main.url() + "/mobileweb/mobileWebResetPassword?"));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, stubserver.Main.url() + "/app/settings-completed");
        assertTrue(reset.isFinishing());
    }
}
