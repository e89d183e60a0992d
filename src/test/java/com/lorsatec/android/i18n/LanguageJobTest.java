/*
 * Drives the app end to end: the AppSession rule signs in, each link is fed as a VIEW intent to
 * the scheme dispatch screen, and a click then opens another screen. The link only stores the
 * choice; the switch shows once a new screen starts, which is why every link is followed by
 * opening one.
 */
package com.lorsatec.android.i18n;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.SchemeDispatchActivity;
import com.ixlevan.android.datastore.i18n.LanguageDataStore;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ringcentralapp.android.R;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The language chosen on the service's web settings comes back through the app's link: a language the
 * app ships becomes the user's and the app's on the next screen; one it doesn't ship is only stored as the user's.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void languageFromTheWebSettingsIsAppliedOnTheNextScreen() {
        IxleVanMain main = session.signIn();
        // The sign-in leaves 1033, so a later 2057 can only have come from the link.
        assertEquals(1033, LanguageDataStore.getUserServerLanguage());
        link("rcuk://changelanguage?localeId=en-GB&languageId=2057");
        main.findViewById(R.id.menu_list_settings).performClick();
        MeScreenActivity me = session.waitForStarted(MeScreenActivity.class);
        assertEquals(2057, LanguageDataStore.getUserServerLanguage());
        assertEquals(new Language("en_GB", false), I18nResources.getResources().getCurrentLanguage());
        assertEquals(Locale.UK, me.getResources().getConfiguration().getLocales().get(0));

        // For fr-CA only the stored user language is checked, and only after the About screen
        // opens; no app language or locale is asserted for it.
        link("rcuk://changelanguage?localeId=fr-CA&languageId=3084");
        me.findViewById(R.id.item_about).performClick();
        session.waitForStarted(com.ixlevan.android.settings.About.class);
        AppSession.waitUntil("the user's language", () -> LanguageDataStore.getUserServerLanguage() == 3084);
    }

    /**
     * Builds the dispatch activity and runs it through its whole start, the way a tapped link
     * would arrive.
     */
    private static void link(String uri) {
        Robolectric.buildActivity(SchemeDispatchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
    }
}
