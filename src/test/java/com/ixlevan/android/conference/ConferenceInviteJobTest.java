/*
 * Signs in to an account whose extension 101 gets four more dial-in numbers on the local server of
 * stubserver.Main, opens the Conferencing section and, once the numbers have loaded, sends the
 * text-messaging invite. The invite is read from the extra of the CreateNewMessage activity it
 * starts. The numbers go onto the server before signIn, so they are already there when the app
 * first asks for them.
 */
package com.ixlevan.android.conference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.messages.CreateNewMessage;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An account with five dial-in numbers of its country: the text invite lists them, and is one SMS of at most
 * 160 characters, so it keeps the numbers that fit whole, and the participant code.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceInviteJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void textInviteWithManyDialInNumbersKeepsWholeNumbersAndTheCode() {
        // addConferenceNumber copies the extension's first number and marks each copy as not the
        // default, so the number shown afterwards is still the account's own (650) one.
        stubserver.Main.addConferenceNumber("101", "+12125550190", "New York, NY");
        stubserver.Main.addConferenceNumber("101", "+13125550190", "Chicago, IL");
        stubserver.Main.addConferenceNumber("101", "+15125550190", "Austin, TX");
        stubserver.Main.addConferenceNumber("101", "+13035550190", "Denver, CO");
        session.signIn();
        Fragment conference = session.openSection(IxleVanMain.MainActivities.Conferencing);
        TextView dialInView = conference.getView().findViewById(R.id.conference_dial_in_number);
        // The numbers arrive asynchronously, so the test polls until the field has any text before
        // reading it.
        AppSession.waitUntil("the conference numbers", () -> dialInView.getText().length() > 0);
        assertEquals("(650) 555-0190", dialInView.getText().toString());
        assertEquals(View.VISIBLE, conference.getView().findViewById(R.id.fcc_phone_number_list_icon).getVisibility());

        conference.getView().findViewById(R.id.conference_invite_with_text_messaging).performClick();
        // Peeking leaves the intent queued, so getNextStartedActivity below still returns it.
        AppSession.waitUntil("the new text", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateNewMessage.class.getName(), next.getComponent().getClassName());
        // All five lines and the code make 161 characters: the last number is left out.
        assertEquals(app.getString(R.string.conference_text_messaging_invite_with_text_for_ca_account,
                "CA (650) 555-0190\nNY (212) 555-0190\nIL (312) 555-0190\nTX (512) 555-0190", "202 020 2"),
                next.getStringExtra("com.ringcentralapp.android.intent.extra.SEND_CONTENT"));
    }
}
