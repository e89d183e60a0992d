/*
 * Dials a number with VoIP off and RingOut set to ring another phone first, and checks that the
 * validator hands the number, with a leading plus, to RingOutCall. The test builds that screen and
 * follows its status text through the first and second leg as the server advances the RingOut. It
 * also checks the server's record of the call, then ends it and checks the result and the stored
 * last number.
 */
package com.ixlevan.android.ringout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ringcentralapp.android.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * RingOut from the main screen's dialer: the number goes through CallValidator to RingOutCall, which
 * places the RingOut on the server replacement, shows its status as the server moves it on, and
 * cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingOutJobTest {

    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void ringOutDialledIsPlacedItsStatusFollowsTheServerAndItIsCancelled() throws Exception {
        Dialer dialer = new Dialer(session, AppSession.EXTENSION, AppSession.PASSWORD);
        // RingOut to another phone: the server rings it, then the number dialled. VoIP calling off, as the settings
        // switch it: with it on, the call goes VoIP once the sign-in's HTTP registration is through.
        RCMProviderHelper.setVoipSwitchedOn_UserVoip(dialer.main, false);
        // The mode and the other phone's number are stored before dialling, and the RingOut placed
        // afterwards goes from that number.
        RCMProviderHelper.setRingoutMode(dialer.main, 1);
        RCMProviderHelper.saveRingoutAnotherPhone(dialer.main, "14155550111");
        dialer.dial("16505550102");

        // The validator starts RingOutCall through the application, so the start is read from the
        // app's queue.
        Intent placed = shadowOf(dialer.app).getNextStartedActivity();
        assertEquals(RingOutCall.class.getName(), placed.getComponent().getClassName());
        assertEquals("+16505550102", placed.getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER"));
        // Robolectric only records the start, so the call screen is built by hand from that
        // intent.
        final RingOutCall call = Robolectric.buildActivity(RingOutCall.class, placed).setup().get();
        final TextView status = call.findViewById(R.id.ringout_status_call_state);
        // The server rings the user's phone first, then the other side once that answers.
        AppSession.waitUntil("the first leg", () -> dialer.app.getString(R.string.ringout_userStatus_eInProgress)
                .contentEquals(status.getText()));
        // End Call is enabled while the first leg is in progress.
        assertTrue(call.findViewById(R.id.ringout_btn_end_call).isEnabled());
        AppSession.waitUntil("the second leg", () -> dialer.app.getString(R.string.ringout_partyStatus_eInProgress)
                .contentEquals(status.getText()));
        // The server records one RingOut, from the other phone to the dialled number.
        assertEquals(List.of("+14155550111 > +16505550102"), stubserver.Main.ringOuts(AppSession.EXTENSION));

        call.findViewById(R.id.ringout_btn_end_call).performClick();
        // Ending the call finishes the screen straight away.
        assertTrue(call.isFinishing());
        assertEquals(3, shadowOf(call).getResultCode());
        // The last number is stored in display format, without the country code.
        assertEquals("(650) 555-0102", RCMProviderHelper.getLastCallNumber(dialer.main));
    }
}
