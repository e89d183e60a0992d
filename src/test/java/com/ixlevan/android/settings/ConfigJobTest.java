/*
 * Opens the hidden configuration by dialing a code through AppSession, then edits three of its
 * sub-screens in turn and checks where each change is stored. The URLs go to RCMConfig and its
 * env_config preferences, the route number goes to the default shared preferences, and the HD
 * voice switch goes through RCMProviderHelper. Every sub-screen is started from the same config
 * activity.
 */
package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hidden configuration that the dialer's developer code opens: the server URLs that RCMConfig keeps,
 * the route phone number, the VoIP switches.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void developerCodeOpensTheConfigurationThatStoresUrlsRouteNumberAndVoip() {
        // dialCode enters the code and waits for the given activity. The next assert fixes
        // start_dev_mode as the action of the intent that opens it.
        ConfigSettingsActivity config = session.dialCode("*3328433284#", ConfigSettingsActivity.class);
        assertEquals("start_dev_mode", config.getIntent().getAction());
        assertEquals("Configuration", ((TextView) config.findViewById(R.id.header).findViewById(R.id.title)).getText().toString());

        config.findViewById(R.id.config_screen_url_settings).performClick();
        ConfigURLActivity urls = session.waitForStarted(ConfigURLActivity.class);
        EditText rest = (EditText) urls.findViewById(R.id.config_url_rest);
        // The REST field starts out with the value that the server's settings map holds under
        // env_rest_url.
        assertEquals(stubserver.Main.settings().get("env_rest_url"), rest.getText().toString());
        String moved = stubserver.Main.url() + "/v2";
        // The spaces around the URL check that saving trims the entry: the stored value must equal
        // moved without them.
        rest.setText(" " + moved + " ");
        ((EditText) urls.findViewById(R.id.config_url_env_name)).setText("stub-2");
        urls.findViewById(R.id.config_url_save).performClick();
        // Saving closes the URL screen at once.
        assertTrue(urls.isFinishing());
        assertEquals(moved, RCMConfig.get_REST_URL(urls));
        assertEquals("stub-2", RCMConfig.get_ENV_NAME(urls));
        // The URL must also land in the env_config preferences file under env_rest_url, the same
        // key the server's settings use.
        assertEquals(moved, urls.getSharedPreferences("com.ringcentralapp.android.env_config", 0).getString("env_rest_url", null));

        config.findViewById(R.id.config_route_phone_number).performClick();
        ConfigRoutePhoneNumberActivity route = session.waitForStarted(ConfigRoutePhoneNumberActivity.class);
        ((EditText) route.findViewById(R.id.config_route_phone_number_edit)).setText("+16505550188");
        // There is no save click: the route number is in the default preferences as soon as the
        // text is set.
        assertEquals("+16505550188", PreferenceManager.getDefaultSharedPreferences(route).getString("EXTRA_WTL_ROUTE_PHONE_NUMBER", null));

        config.findViewById(R.id.config_screen_voip_settings).performClick();
        ConfigVOIPActivity voip = session.waitForStarted(ConfigVOIPActivity.class);
        // The HD switch is read first, so the check holds whichever way it starts: one click must
        // flip it.
        boolean hd = RCMProviderHelper.isVoipSwitchedOn_HDVoice(voip);
        voip.findViewById(R.id.config_voip_user_hd).performClick();
        assertEquals(!hd, RCMProviderHelper.isVoipSwitchedOn_HDVoice(voip));
    }
}
