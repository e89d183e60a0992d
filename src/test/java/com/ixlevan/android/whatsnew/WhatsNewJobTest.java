/*
 * Stores an app version one below the current one, then signs in by hand; the login screen must
 * start WhatsNewActivity with the what's-new screens array. Moving the pager to page index 2 and
 * tapping the right button finishes that screen with a result. The result is handed back to the
 * login screen with receiveResult, after which the main screen starts and the stored version
 * becomes the current one.
 */
package com.ixlevan.android.whatsnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.host.AppSession;
import com.lorsatec.android.utils.AppUpgradeUtil;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After an upgrade the first sign-in shows what's new (not the first start's intro); its last page's "got it" stores the new version and goes on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void upgradeShowsWhatsNewThenTheMainScreen() {
        // The version that ran before the upgrade, as the app stored it.
        GeneralSettings.getSettings(RuntimeEnvironment.getApplication()).setAppVersion(AppUpgradeUtil.getVersion() - 1);
        LoginScreen login = session.launch();
        session.acceptTerms();
        session.typeAndTapSignIn(AppSession.NUMBER, AppSession.EXTENSION, AppSession.PASSWORD);
        WhatsNewActivity whatsNew = session.waitForStarted(WhatsNewActivity.class);
        // The intent carries the resource id of the pages to show. The default of 0 would mean the
        // extra is missing.
        assertEquals(R.array.whats_new_screens, whatsNew.getIntent().getIntExtra("screens", 0));

        ((ViewPager) whatsNew.findViewById(R.id.whats_new_viewpager)).setCurrentItem(2);
        assertEquals(View.GONE, whatsNew.findViewById(R.id.whats_new_button_left).getVisibility());
        whatsNew.findViewById(R.id.whats_new_button_right).performClick();
        // The two activities were built apart, so the login screen gets the result only through
        // this call.
        shadowOf(login).receiveResult(whatsNew.getIntent(), shadowOf(whatsNew).getResultCode(), shadowOf(whatsNew).getResultIntent());
        session.waitForStarted(IxleVanMain.class);
        // Once the result is handled, the stored version equals the running one.
        assertEquals(AppUpgradeUtil.getVersion(), GeneralSettings.getSettings().getAppVersion());
    }
}
