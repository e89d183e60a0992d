/*
 * Tests the reply-with-a-message path from the ringing screen. Each screen is built by hand from
 * the for-result intent its predecessor started, so the chain of ringing screen, reply list and
 * custom message screen is followed one intent at a time. The typed text must appear in SipLib's
 * last SIP message. A remote hangup through SipLib must then close both screens and empty
 * PhoneManager's call list.
 */
package com.ixlevan.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlevan.android.host.AppSession;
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
 * Replying to an incoming VoIP call with a message of the user's own: the incoming call screen, the
 * reply list, the custom message screen; the reply goes to the caller as a SIP message (to the SIP stack
 * stand-in), and the screens close when the far end ends the call.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipReplyJobTest {

    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void incomingCallIsAnsweredWithATypedMessage() throws Exception {
        VoipPhone phone = new VoipPhone(session);
        TelephonyCall call = SipLib.incomingCall("16505550102", "Carl Diaz");
        VoipInCall ringing = phone.open(VoipInCall.class);

        ringing.findViewById(R.id.voip_call_info_option_msg).performClick();
        // The message option starts the reply list for a result. The class check confirms the
        // right screen comes next.
        Intent replies = shadowOf(ringing).getNextStartedActivityForResult().intent;
        assertEquals(VoipReplyMessageActivity.class.getName(), replies.getComponent().getClassName());
        VoipReplyMessageActivity list = Robolectric.buildActivity(VoipReplyMessageActivity.class, replies).setup().get();
        ListView messages = list.findViewById(R.id.listview_reply_main);
        // The custom-message entry is taken to be the adapter's last row.
        int custom = messages.getAdapter().getCount() - 1;
        // A null view still reaches the list's item click listener, with the position and the
        // adapter's id for it.
        messages.performItemClick(null, custom, messages.getAdapter().getItemId(custom));
        Intent write = shadowOf(list).getNextStartedActivityForResult().intent;
        ReplyWithCustomMessageActivity own = Robolectric.buildActivity(ReplyWithCustomMessageActivity.class, write).setup().get();
        ((EditText) own.findViewById(R.id.custom_edittext)).setText("In a meeting, call you at 3");
        // The top-right button sends the typed reply.
        own.findViewById(R.id.btnTopRight).performClick();
        // String.valueOf keeps the check from throwing before any message is sent, because a null
        // becomes "null".
        phone.waitFor("the reply to reach the caller", () -> String.valueOf(SipLib.getLastSipMessage())
                .contains("In a meeting, call you at 3"));

        // The far end ends the call with status 200.
        SipLib.remoteHangup(call.getId(), 200);
        // Both the custom message screen and the ringing screen must finish by themselves once the
        // call is gone.
        phone.waitFor("the screens to close", () -> own.isFinishing() && ringing.isFinishing()
                && PhoneManager.calls().isEmpty());
    }
}
