/*
 * Walks the signed-in app from the me screen through the about screens with the AppSession rule,
 * and takes each next activity with waitForStarted after a click. What each screen shows is
 * checked against app resources. The reports page is then checked by its URL prefix, the HTML the
 * server answers for it, and how Back moves through the web view's history. The steps share
 * activities and run in order: about starts legal, what's new, the intro and feedback, and me is
 * used again for reports.
 */
package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.whatsnew.WhatsNewActivity;
import com.ringcentralapp.android.R;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screens of the me screen that show text: about with its version, legal with the privacy policy and the
 * licences, what's new and the new user's intro, the feedback mail; the reports page that the server's client
 * info names, as the server replacement answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void aboutLegalWhatsNewFeedbackAndReports() throws Exception {
        session.signIn().findViewById(R.id.menu_list_settings).performClick();
        MeScreenActivity me = session.waitForStarted(MeScreenActivity.class);
        me.findViewById(R.id.item_about).performClick();
        About about = session.waitForStarted(About.class);
        String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The version row shows the package's versionName with ".2.8" appended, so a versionName
        // of 9.1 would read 9.1.2.8.
        assertEquals(versionName + ".2.8", text(about.findViewById(R.id.about_version).findViewById(R.id.label)));

        about.findViewById(R.id.about_privacy_policy).performClick();
        Legal legal = session.waitForStarted(Legal.class);
        // Legal uses the about_privacy_policy id for its own row. The click goes to the legal
        // screen's view, because findViewById is called on legal.
        legal.findViewById(R.id.about_privacy_policy).performClick();
        assertEquals(about.getString(R.string.privacy_policy_text), text(session.waitForStarted(PrivacyPolicy.class).findViewById(R.id.page_text)));
        legal.findViewById(R.id.about_licence).performClick();
        assertEquals(about.getString(R.string.licenses_text), text(session.waitForStarted(LicenseActivity.class).findViewById(R.id.page_text)));

        about.findViewById(R.id.about_whats_new).performClick();
        WhatsNewActivity whatsNew = session.waitForStarted(WhatsNewActivity.class);
        // What's new and the intro use the same activity. The screens extra carries the array
        // resource id that picks the pages, and 0 is only the fallback if the extra is missing.
        assertEquals(R.array.whats_new_screens, whatsNew.getIntent().getIntExtra("screens", 0));
        whatsNew.findViewById(R.id.whats_new_button_left).performClick();
        // The left button ends the screen at once, so isFinishing is checked without a wait.
        assertTrue(whatsNew.isFinishing());
        about.findViewById(R.id.about_new_user_intro).performClick();
        assertEquals(R.array.intro_screens, session.waitForStarted(WhatsNewActivity.class).getIntent().getIntExtra("screens", 0));

        about.findViewById(R.id.about_send_feedback).performClick();
        // Feedback goes through a chooser. The mail intent sits inside it as EXTRA_INTENT, and the
        // address is the first entry of its EXTRA_EMAIL array.
        Intent mail = AppSession.waitForIntent(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(about.getString(R.string.settings_about_feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The reports row belongs to the me screen, which is still held from the start of the
        // test.
        me.findViewById(R.id.item_reports).performClick();
        ReportActivity reports = session.waitForStarted(ReportActivity.class);
        assertEquals("Reports", text(reports.findViewById(R.id.header).findViewById(R.id.title)));
        assertEquals("Close", text(reports.findViewById(R.id.header).findViewById(R.id.btnTopRight)));
        WebView page = (WebView) reports.findViewById(R.id.load_webView);
        // The page URL is recorded only after the activity loads it, so the test polls until one
        // exists before checking it.
        AppSession.waitUntil("the report page", () -> shadowOf(page).getLastLoadedUrl() != null);
        // The URL is also the assert message, so a failed prefix check shows the real address.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(stubserver.Main.url() + "/mobileweb/mobileWebReporting?"));
        // Robolectric's web view fetches nothing: the page that the server replacement answers for that address.
        assertEquals("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Reporting</title></head><body>\n"
                + "<p>A plain stand-in of the service's web pages.</p>\n<h1>Reporting</h1>\n<p>Account: Example Inc.</p>\n"
                + "<p>Extension: 101 Ann Lee</p>\n<p>Calls: 4, inbound 3, outbound 1, missed 1</p>\n</body></html>\n",
                new String(new URL(shadowOf(page).getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8));
        // A link followed in the page: Back returns to the report, and only a second Back closes the screen.
        String report = shadowOf(page).getLastLoadedUrl();
        // Robolectric's web view keeps no history: the two pages as the web view records them.
        shadowOf(page).pushEntryToHistory(report);
        // The billing page is pushed last, so the report sits behind it in history and the first
        // Back has an entry to go back to.
        shadowOf(page).pushEntryToHistory(stubserver.Main.url() + "/mobileweb/mobileWebBilling");
        reports.onBackPressed();
        assertFalse(reports.isFinishing());
        // getUrl after Back shows that the web view stepped back to the report instead of the
        // activity closing.
        assertEquals(report, page.getUrl());
        reports.onBackPressed();
        assertTrue(reports.isFinishing());
    }

    /**
     * The cast is unchecked: every view passed in must be a TextView, or the test fails with
     * ClassCastException.
     */
    private static String text(android.view.View view) {
        return ((TextView) view).getText().toString();
    }
}
