/*
 * Exercises the conference section from a signed-in main screen. It waits for the dial-in number
 * and codes the server keeps, then toggles join before host and polls the REST layer until the
 * conference reports it. Each invite and the join button are followed through the intents they
 * start. nextStarted pops the application's next started intent and checks its target class, so
 * its calls must follow the order in which screens start. Joining is steered to RingOutCall by
 * switching VoIP off and saving another phone before the tap, and the meetings screen is built on
 * its own at the end.
 */
package com.ixlevan.android.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.messages.CreateNewMessage;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.ringout.CallValidator;
import com.ixlevan.android.ringout.RingOutCall;
import com.lorsatec.android.restapi.conference.RestConference;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The conference section of the main screen: the dial-in number and codes the server keeps, join before
 * host saved on the server, inviting by text and by e-mail, and joining as host up to the RingOut that
 * calls the dial-in number. Then the meetings screen of the launch bar, which hands on to the store.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppSession session = new AppSession();

    /**
     * Consumes the intent, so each call reads the next one in the queue.
     */
    private Intent nextStarted(Class<?> type) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void numbersAndCodesShowInvitesCarryThemAndJoiningCallsTheDialInNumber() throws Exception {
        // A phone (the app rings the conference through RingOut, to another phone here).
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        IxleVanMain main = session.signIn();
        Fragment conference = session.openSection(IxleVanMain.MainActivities.Conferencing);
        TextView dialInView = conference.getView().findViewById(R.id.conference_dial_in_number);
        // The numbers arrive after the section opens, so the view stays empty until they are
        // shown.
        AppSession.waitUntil("the conference numbers", () -> dialInView.getText().length() > 0);
        // The US number only (the account's country), so no chooser.
        String dialIn = dialInView.getText().toString();
        // Non-digits are stripped, so the check holds whatever formatting the screen applies.
        assertTrue(dialIn, dialIn.replaceAll("\\D", "").endsWith("6505550190"));
        assertEquals(View.GONE, conference.getView().findViewById(R.id.fcc_phone_number_list_icon).getVisibility());
        // Both codes are shown in space-separated groups, and the participant code is the one the
        // invites carry.
        assertEquals("101 010 1", ((TextView) conference.getView().findViewById(R.id.conference_host_access_number)).getText().toString());
        assertEquals("202 020 2", ((TextView) conference.getView().findViewById(R.id.conference_participant_number)).getText().toString());

        // The mailbox id selects the conference record that the REST layer reads back.
        long mailbox = CurrentUserSettings.getSettings(app).getCurrentMailboxId();
        conference.getView().findViewById(R.id.toggle_allow_join_before_host).performClick();
        // Passes only once the conference fetched for this mailbox reports join before host as
        // allowed.
        AppSession.waitUntil("the server's join before host", () ->
                RestConference.getConferenceByMailboxId(app, mailbox, true).allowJoinBeforeHost());

        conference.getView().findViewById(R.id.conference_invite_with_text_messaging).performClick();
        AppSession.waitUntil("the new text", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The expected text comes from the same format resource, filled with the displayed dial-in
        // number and participant code, so it matches the screen's own formatting.
        String text = nextStarted(CreateNewMessage.class).getStringExtra("com.ringcentralapp.android.intent.extra.SEND_CONTENT");
        assertEquals(app.getString(R.string.conference_text_messaging, dialIn, "202 020 2"), text);

        conference.getView().findViewById(R.id.conference_invite_with_email).performClick();
        AppSession.waitUntil("the e-mail", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, the way a chooser
        // from Intent.createChooser does.
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(app.getString(R.string.conference_email_content, dialIn, "202 020 2"),
                email.getStringExtra(Intent.EXTRA_TEXT));

        // The user calls by RingOut (VoIP calling off, as the side menu's switch sets it) to another phone.
        RCMProviderHelper.setVoipSwitchedOn_UserVoip(main, false);
        // Applied before the join tap, because the call path is chosen when the tap starts the
        // call.
        RCMProviderHelper.setRingoutMode(main, 1);
        RCMProviderHelper.saveRingoutAnotherPhone(main, "14155550111");
        conference.getView().findViewById(R.id.conference_join_as_host).performClick();
        // The validator is built from the captured intent, because Robolectric does not launch
        // started activities. After setup it starts RingOutCall, which the wait below picks up.
        Robolectric.buildActivity(CallValidator.class, nextStarted(CallValidator.class)).setup();
        AppSession.waitUntil("the RingOut", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ringOut = nextStarted(RingOutCall.class);
        // The dial-in number is called with its country code and plus sign, matching the digits
        // checked above.
        assertEquals("+16505550190", ringOut.getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER"));

        // The launch bar's meetings button opens its screen; without the meetings app, launch goes to the store.
        MeetingsActivity meetings = Robolectric.buildActivity(MeetingsActivity.class).setup().get();
        meetings.findViewById(R.id.btn_launch).performClick();
        // Robolectric has no meetings app installed, so the launch button starts the store intent
        // whose data string is checked.
        assertEquals("market://details?id=com.ixlevan.meetings", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
