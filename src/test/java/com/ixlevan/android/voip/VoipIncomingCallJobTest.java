/*
 * Drives one incoming VoIP call through the UI from ringing to completion. SipLib.incomingCall
 * creates the call, VoipPhone.open builds each screen from the intent the app started, and clicks
 * move the call along. Every wait goes through phone.waitFor, which first runs any
 * telephony-service commands the clicks started, so the call's state changes only while a wait is
 * polling. The status screen and the flip list are built as separate activities, so the list's
 * result reaches the status screen only when it is handed over with receiveResult.
 */
package com.ixlevan.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.SipLib;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A VoIP call to the user after sign-in: the SIP stack stand-in plays the far end's INVITE, the incoming
 * call screen shows it and is answered, the call screen flips the call to a forwarding number the server
 * gives (sent in-band to the stand-in) and the user completes it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipIncomingCallJobTest {

    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void incomingCallIsAnsweredFlippedToAForwardingNumberAndCompleted() throws Exception {
        VoipPhone phone = new VoipPhone(session);
        // Final so the lambdas below can read its state. The call exists before the ringing screen
        // is opened, and open waits for the app to start that screen.
        final TelephonyCall call = SipLib.incomingCall("16505550102", "Carl Diaz");

        VoipInCall ringing = phone.open(VoipInCall.class);
        assertEquals(phone.app.getString(R.string.voip_call_incoming),
                ((TextView) ringing.findViewById(R.id.voip_call_info_call_status)).getText().toString());
        ringing.findViewById(R.id.btn_call_answer).performClick();
        // The click finishes the ringing screen. The wait also runs any service commands the click
        // started.
        phone.waitFor("the answer", ringing::isFinishing);
        VoipCallStatusActivity status = phone.open(VoipCallStatusActivity.class);
        final View flip = status.findViewById(R.id.btn_6);
        // Both must hold before the flip is tried, because a click on a still-disabled button
        // would do nothing.
        phone.waitFor("the answered call", () -> call.state() == CallState.TALK && flip.isEnabled());
        View complete = status.findViewById(R.id.btn_call_completecall);
        View end = status.findViewById(R.id.btn_call_endcall);
        // Before a flip, the status screen offers End call but not Complete. The flip swaps them,
        // and this is checked again after the result is delivered.
        assertEquals("Complete before the flip", View.GONE, complete.getVisibility());
        assertEquals("End call before the flip", View.VISIBLE, end.getVisibility());
        assertEquals("second mute", View.GONE, status.findViewById(R.id.btn_call_mute_bottom).getVisibility());

        flip.performClick();
        // The flip button starts the number list for a result. The list is built with this intent,
        // and the same intent is passed back with receiveResult.
        Intent pick = shadowOf(status).getNextStartedActivityForResult().intent;
        CallFlipListActivity numbers = Robolectric.buildActivity(CallFlipListActivity.class, pick).setup().get();
        final ListView list = numbers.findViewById(R.id.call_flip_list);
        // The list fills in later, so the test waits until both numbers are there before picking
        // one.
        phone.waitFor("the forwarding numbers", () -> list.getAdapter().getCount() == 2);
        // Position 1 is the second row. Clicking that row's button picks its number and finishes
        // the list with a result.
        list.getAdapter().getView(1, null, list).findViewById(R.id.call_flip_bt).performClick();
        assertTrue(numbers.isFinishing());
        // This hands the list's result to the status screen as a return would. Only after this
        // does the call count as flipped and the two buttons swap.
        shadowOf(status).receiveResult(pick, shadowOf(numbers).getResultCode(), shadowOf(numbers).getResultIntent());
        assertTrue(call.callInfo().isFlipped());
        assertEquals("Mobile", shadowOf(numbers).getResultIntent().getStringExtra("REST_LABEL"));
        assertEquals("1", shadowOf(numbers).getResultIntent().getStringExtra("REST_FLIP_NUMBER"));
        assertEquals("Complete after the flip", View.VISIBLE, complete.getVisibility());
        assertEquals("End call after the flip", View.GONE, end.getVisibility());

        complete.performClick();
        // The call must be both TERMINATED and removed from PhoneManager's call list.
        phone.waitFor("the call to end", () -> call.state() == CallState.TERMINATED && PhoneManager.calls().isEmpty());
    }
}
