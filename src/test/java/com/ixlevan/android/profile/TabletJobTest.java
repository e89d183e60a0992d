/*
 * Runs the app as a landscape tablet (1024x768 dp), so the tablet variants of the screens start.
 * It walks one path through them: the me screen, the status screen, settings, VoIP settings, the
 * ring-out mode screen, the cloud storage list, about, legal and the privacy policy. Each screen
 * must put its whole content in a root view of 600x600 dp. Along the way it also checks effects
 * that outlive the screens: the presence on the server, which is read through
 * PresenceJobTest.serverPresence; the mode and number saved through RCMProviderHelper; the storage
 * titles; and the policy text. Results are delivered to the me screen by hand with receiveResult.
 */
package com.ixlevan.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.settings.AboutForTablet;
import com.ixlevan.android.settings.LegalForTablet;
import com.ixlevan.android.settings.PrivacyPolicyForTablet;
import com.ixlevan.android.settings.RingOutModeForTablet;
import com.ixlevan.android.settings.SettingsCloudStorageListActivityForTablet;
import com.ixlevan.android.settings.SettingsForTablet;
import com.ixlevan.android.settings.SettingsLauncher;
import com.ixlevan.android.settings.VoipSettingsForTablet;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A tablet (landscape): the me screen, its status screen, settings, VoIP settings, about, legal, the privacy
 * policy, the RingOut mode and the cloud storage list open as the tablet screens, each in its panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw768dp-w1024dp-h768dp-land")
public class TabletJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void theTabletScreensOpenInPanels() {
        // A tablet with a phone radio, which the RingOut mode row needs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SettingsLauncher.launch(session.signIn(), "Messages");
        MeScreenActivityForTablet me = session.waitForStarted(MeScreenActivityForTablet.class);
        // panel checks the me screen's root before anything else is opened.
        assertEquals("600x600", panel(me, R.id.root_view));

        AppSession.waitUntil("the presence row", () -> me.findViewById(R.id.presence_status_layout).isShown());
        me.findViewById(R.id.presence_status_layout).performClick();
        // On a tablet, the presence row starts a separate status screen instead of opening a
        // dialog.
        StatusActivityForTablet status = session.waitForStarted(StatusActivityForTablet.class);
        assertEquals("600x600", panel(status, R.id.root_view));
        // texts walks the whole root view in order, so the status screen must show exactly these
        // three words and no others.
        assertEquals(List.of("Available", "Busy", "Invisible"), texts(status.findViewById(R.id.root_view)));
        status.findViewById(R.id.layout_busy).performClick();
        // The status screen's result goes back to the me screen under the status screen's own
        // intent; the server change is then polled.
        shadowOf(me).receiveResult(status.getIntent(), shadowOf(status).getResultCode(), shadowOf(status).getResultIntent());
        AppSession.waitUntil("the server's presence", () -> "Busy".equals(PresenceJobTest.serverPresence("userStatus")));

        me.findViewById(R.id.item_general).performClick();
        SettingsForTablet settings = session.waitForStarted(SettingsForTablet.class);
        assertEquals("600x600", panel(settings, R.id.rootView));
        // The settings screen stays in place, so its other rows are clicked on the same instance
        // after each sub-screen opens.
        settings.findViewById(R.id.settings_voip_calling).performClick();
        assertEquals("600x600", panel(session.waitForStarted(VoipSettingsForTablet.class), R.id.rootView));

        settings.findViewById(R.id.settings_ringout_mode).performClick();
        RingOutModeForTablet ringOut = session.waitForStarted(RingOutModeForTablet.class);
        assertEquals("600x600", panel(ringOut, R.id.rootView));
        // Picking the other-phone row and then its add button opens the dialog in which the number
        // is typed and saved.
        ringOut.findViewById(R.id.another_phone_row).performClick();
        ringOut.findViewById(R.id.another_phone_add_button).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.username_edit)).setText("+16505550199");
        add.findViewById(R.id.saveBtn).performClick();
        // Saving changes both the stored mode and the stored custom number, and the number keeps
        // its leading plus.
        assertEquals(1, RCMProviderHelper.getRingoutMode(ringOut));
        assertEquals("+16505550199", RCMProviderHelper.getCustomPhoneNumber(ringOut));

        settings.findViewById(R.id.settings_cloud_storage).performClick();
        SettingsCloudStorageListActivityForTablet storages = session.waitForStarted(SettingsCloudStorageListActivityForTablet.class);
        assertEquals("600x600", panel(storages, R.id.rootView));
        ListView list = (ListView) storages.findViewById(R.id.cloud_storage_settings_listview);
        // The list is filled after the screen starts, so the test waits until titles appear and
        // then checks their exact order.
        AppSession.waitUntil("the storages", () -> !AppSession.texts(list, R.id.settings_cloud_storage_item_title).isEmpty());
        assertEquals(List.of("Dropbox", "Box"), AppSession.texts(list, R.id.settings_cloud_storage_item_title));

        me.findViewById(R.id.item_about).performClick();
        AboutForTablet about = session.waitForStarted(AboutForTablet.class);
        assertEquals("600x600", panel(about, R.id.rootView));
        // Legal's privacy row uses the same id as about's row, so the same id lookup reaches the
        // next screen on each.
        about.findViewById(R.id.about_privacy_policy).performClick();
        LegalForTablet legal = session.waitForStarted(LegalForTablet.class);
        assertEquals("600x600", panel(legal, R.id.rootView));
        legal.findViewById(R.id.about_privacy_policy).performClick();
        PrivacyPolicyForTablet policy = session.waitForStarted(PrivacyPolicyForTablet.class);
        assertEquals("600x600", panel(policy, R.id.rootView));
        // The policy page shows the whole string resource as its text.
        assertEquals(policy.getString(R.string.privacy_policy_text), ((TextView) policy.findViewById(R.id.page_text)).getText().toString());
    }

    /** The size, in dp, that the screen gave its panel (the view of the id, which holds the whole screen). */
    private static String panel(Activity screen, int id) {
        // Runs pending main-looper work so the layout parameters are in place before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View panel = screen.findViewById(id);
        // The view must be the content view's first child, so the size measured is that of the
        // whole screen.
        assertSame(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0), panel);
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        float density = screen.getResources().getDisplayMetrics().density;
        // The layout parameters are in pixels; dividing by density and rounding gives dp. For
        // example, a width of 1200 at density 2 gives "600".
        return Math.round(lp.width / density) + "x" + Math.round(lp.height / density);
    }

    /** The words that the view and the views in it show, in their order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view's own text is added before the texts of its children, so the words come out
        // depth-first in layout order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof check in the loop condition means views that are not groups skip the loop
        // without a failing cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
