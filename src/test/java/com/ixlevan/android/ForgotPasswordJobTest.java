package com.ixlevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.settings.ForgetPasswordActivity;
import com.ringcentralapp.android.R;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * "Forgot password" on the sign-in screen opens the server's reset page in the app's web view (Robolectric's web
 * view fetches nothing: the test reads the page the server replacement answers for that address and follows it up
 * to its "settings completed" link, which closes the screen).
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void forgotPasswordOpensTheServersResetPage() throws Exception {
        LoginScreen login = session.launch();
        session.acceptTerms();
        login.findViewById(R.id.passwordRecoveryLink).performClick();
        ForgetPasswordActivity reset = session.waitForStarted(ForgetPasswordActivity.class);
        WebView page = (WebView) reset.findViewById(R.id.load_webView);
        AppSession.waitUntil("the reset page", () -> shadowOf(page).getLastLoadedUrl() != null);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(stubserver.Main.url() + "/mobileweb/mobileWebResetPassword?"));
        assertEquals("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Reset password</title></head><body>\n"
                + "<p>A plain stand-in of the service's web pages.</p>\n<h1>Reset password</h1>\n<p>Account: Example Inc.</p>\n"
                + "</body></html>\n", new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));

        // A link followed in the page: Back returns to the reset page and leaves the screen open.
        shadowOf(page).pushEntryToHistory(url);
        shadowOf(page).pushEntryToHistory(url + "&step=2");
        reset.onBackPressed();
        assertFalse(reset.isFinishing());
        assertEquals(url, page.getUrl());

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, stubserver.Main.url() + "/app/settings-completed");
        assertTrue(reset.isFinishing());
    }
}
