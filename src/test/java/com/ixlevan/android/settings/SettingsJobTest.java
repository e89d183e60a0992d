/*
 * Signs in, opens the general settings from the me screen and goes through four areas in sequence:
 * the mode screen with its numbers, the VoIP switches, the launch-default reset and the caller ID
 * list. After each click it checks the value the app stores, mostly through RCMProviderHelper or
 * shared preferences and the package manager. Every area is opened from the same settings
 * activity, which also shows the VoIP label change afterwards. The forwarding numbers and the
 * caller IDs come from the server's account data.
 */
package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.voip.VoipCallAgentActivity;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's settings from the me screen: the RingOut mode and its custom number, the VoIP switches, the launch defaults, the caller IDs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void ringOutModeVoipAndLaunchDefaultAreStored() {
        // A phone with a dialer, which the RingOut mode row needs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        session.signIn().findViewById(R.id.menu_list_settings).performClick();
        MeScreenActivity me = session.waitForStarted(MeScreenActivity.class);
        me.findViewById(R.id.item_general).performClick();
        Settings settings = session.waitForStarted(Settings.class);

        settings.findViewById(R.id.settings_ringout_mode).performClick();
        RingOutMode ringOut = session.waitForStarted(RingOutMode.class);
        ringOut.findViewById(R.id.another_phone_row).performClick();
        // Choosing the other-phone row stores mode 1.
        assertEquals(1, RCMProviderHelper.getRingoutMode(ringOut));
        ringOut.findViewById(R.id.another_phone_add_button).performClick();
        // The add button opens a dialog, not an activity, so the test takes it from ShadowDialog's
        // latest dialog.
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.username_edit)).setText("+16505550199");
        add.findViewById(R.id.saveBtn).performClick();
        assertEquals("+16505550199", RCMProviderHelper.getCustomPhoneNumber(ringOut));
        // The account's forwarding numbers come first (then this phone and the custom number); the user picks Home.
        LinearLayout numbers = ringOut.findViewById(R.id.another_phone_numbers_view);
        assertEquals(4, numbers.getChildCount());
        // A row's label shows the number's type, and its tag holds the bare number that a click
        // stores.
        assertEquals("Home +14155550112", text(numbers.getChildAt(0).findViewById(R.id.label)) + " " + numbers.getChildAt(0).getTag());
        assertEquals("Mobile +14155550111", text(numbers.getChildAt(1).findViewById(R.id.label)) + " " + numbers.getChildAt(1).getTag());
        numbers.getChildAt(0).performClick();
        // The click stores the tag's number, not the label's text.
        assertEquals("+14155550112", RCMProviderHelper.getRingoutAnotherPhone(ringOut));

        settings.findViewById(R.id.settings_voip_calling).performClick();
        VoipSettings voip = session.waitForStarted(VoipSettings.class);
        assertTrue(RCMProviderHelper.isVoipSwitchedOn_UserVoip(voip));
        voip.findViewById(R.id.voip_calls_on_off).findViewById(R.id.settings_voip_toggle_button).performClick();
        // The toggle's effect is posted to the main looper, and idling it runs the write before
        // the switch is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RCMProviderHelper.isVoipSwitchedOn_UserVoip(voip));
        // Turning VoIP off also disables the toggle of the 3G/4G row.
        assertFalse(voip.findViewById(R.id.voip_over_3G_4G_on_off).findViewById(R.id.settings_voip_toggle_button).isEnabled());
        // The settings screen beneath also changes its VoIP row label to the OFF text, without
        // being reopened.
        assertEquals(settings.getString(R.string.settings_voip_calling_label_OFF),
                text(settings.findViewById(R.id.settings_voip_calling).findViewById(R.id.label)));

        // The user once chose the app as the default for links ("always").
        PackageManager pm = settings.getPackageManager();
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName login = new ComponentName(settings, LoginScreen.class);
        // Registers the login activity as preferred for VIEW intents in the default category,
        // which gives the reset screen a default to clear.
        pm.addPreferredActivity(view, IntentFilter.MATCH_CATEGORY_SCHEME, new ComponentName[] {login}, login);
        settings.findViewById(R.id.reset_default).performClick();
        ClearLaunchAsDefaultActivity defaults = session.waitForStarted(ClearLaunchAsDefaultActivity.class);
        assertEquals(settings.getString(R.string.content_have_set_as_default), text(defaults.findViewById(R.id.clear_default_content)));
        defaults.findViewById(R.id.clear_default_button).performClick();
        // After clearing, the text switches to the no-default message and the button is disabled,
        // since there is nothing left to clear.
        assertEquals(settings.getString(R.string.content_have_no_set_as_default), text(defaults.findViewById(R.id.clear_default_content)));
        assertFalse(defaults.findViewById(R.id.clear_default_button).isEnabled());
        defaults.findViewById(R.id.call_intercept_permission).findViewById(R.id.settings_toggle_button).performClick();
        // The fallback of getBoolean is true, so the assert fails if the key was never written,
        // not only if it holds true.
        assertFalse(settings.getSharedPreferences("NativeCallInterceptor", 0).getBoolean("native_call_interrupt_enable", true));
        // The interception toggle also disables VoipCallAgentActivity's component in the package
        // manager, so the system can no longer start it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(settings, VoipCallAgentActivity.class)));

        // The caller ID list names each number's type in words: the server's DirectNumber reads "Direct number".
        settings.findViewById(R.id.settings_caller_ids).performClick();
        ListView callerIds = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The list fills from the server after the dialog opens, so the test waits for all four
        // entries before it reads one.
        AppSession.waitUntil("the caller IDs", () -> callerIds.getAdapter().getCount() == 4);
        // getView with a null convert view builds the row afresh. Position 2 is the direct number
        // in the order the list shows.
        View direct = callerIds.getAdapter().getView(2, null, callerIds);
        // text1 holds the formatted number and text2 the number's type in words.
        assertEquals("(650) 555-0101 Direct number", text(direct.findViewById(android.R.id.text1)) + " " + text(direct.findViewById(android.R.id.text2)));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
