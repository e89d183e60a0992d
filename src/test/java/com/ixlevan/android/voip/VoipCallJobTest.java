/*
 * Places one outgoing VoIP call through a signed-in VoipPhone and works the call screen as a user
 * would: hold and resume, mute, speaker, in-call digits, then a transfer to extension 102 through
 * the contact selector. Changes that do not happen at once are awaited with phone.waitFor on a
 * condition over the TelephonyCall found by the id the status screen was started with. The
 * transfer is completed by hand: the selector's result is fed back to the status screen with
 * receiveResult. After that the call must end and SipLib must record 102 as the last transfer
 * target.
 */
package com.ixlevan.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ixlevan.android.contacts.ContactSelectorActivity;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * VoIP calls from the app's start: sign-in, HTTP and SIP registration (VoipPhone), then the call screens
 * as a user works them. The SIP stack and media engine are stand-ins (stubs/): the tests check up to them.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipCallJobTest {

    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void dialledCallIsPlacedHeldMutedOnTheSpeakerGetsDigitsAndIsTransferred() throws Exception {
        VoipPhone phone = new VoipPhone(session);
        phone.dial("102");

        Intent screen = phone.started(VoipCallStatusActivity.class);
        assertEquals("102", screen.getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER"));
        // The screen carries the call's id as a long extra, read with -1 as the default. Every
        // later condition uses the call found here.
        final TelephonyCall call = PhoneManager.getTelephonyCallById(
                screen.getLongExtra("com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID", -1));
        VoipCallStatusActivity status = Robolectric.buildActivity(VoipCallStatusActivity.class, screen).setup().get();
        final Button hold = status.findViewById(R.id.btn_1);
        // Both the call reaching TALK and the hold button being enabled are awaited before any
        // tap.
        phone.waitFor("the far end to answer", () -> call.state() == CallState.TALK && hold.isEnabled());

        hold.performClick();
        phone.waitFor("hold", () -> call.getMedia().isHold());
        // After the hold takes effect, the same button's label switches to the unhold text.
        assertEquals(phone.app.getString(R.string.voip_call_button_text_unhold), hold.getText().toString());
        Thread.sleep(500); // the screen ignores a second tap within 500 ms
        hold.performClick();
        phone.waitFor("resume", () -> !call.getMedia().isHold());

        // Mute is asserted right after the click without waiting, so it must take effect at once,
        // unlike hold and the speaker.
        status.findViewById(R.id.btn_3).performClick();
        assertTrue(call.getMedia().isMute());
        status.findViewById(R.id.btn_4).performClick();
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        // The speaker state is read from the system AudioManager, not from the call.
        phone.waitFor("the speaker", audio::isSpeakerphoneOn);

        // btn_2 shows the dialpad; pressing five puts "5" into its digits field.
        status.findViewById(R.id.btn_2).performClick();
        CallDialpad dialpad = status.findViewById(R.id.voip_call_status_screen_dialpad_container);
        dialpad.findViewById(R.id.five).performClick();
        assertEquals("5", ((EditText) dialpad.findViewById(R.id.dialpadDigits)).getText().toString());

        // Transfer: the company directory opens, the user picks extension 102 and confirms.
        status.findViewById(R.id.btn_7).performClick();
        // The transfer button starts the contact selector for a result. That recorded intent both
        // builds the selector and is passed back with the result later.
        Intent pick = shadowOf(status).getNextStartedActivityForResult().intent;
        ContactSelectorActivity selector = Robolectric.buildActivity(ContactSelectorActivity.class, pick).setup().get();
        final ListView list = selector.getListView();
        // The directory fills in asynchronously, so the rows are searched repeatedly until
        // extension 102 appears.
        phone.waitFor("the company directory", () -> position(list, "102") >= 0);
        int row = position(list, "102");
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the dialog's positive button lets the selector set its result before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The selector's result code is 102, and that same code is handed to the status screen
        // along with the result intent.
        assertEquals(102, shadowOf(selector).getResultCode());
        shadowOf(status).receiveResult(pick, 102, shadowOf(selector).getResultIntent());
        // The transfer must both terminate this call and leave PhoneManager with no calls at all.
        phone.waitFor("the call to end by the transfer", () -> call.state() == CallState.TERMINATED
                && PhoneManager.calls().isEmpty());
        assertEquals("102", SipLib.getLastTransfer());
    }

    /** The row of the directory whose extension number is the given one, or -1. */
    private static int position(ListView list, String extension) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.database.Cursor && extension.equals(((android.database.Cursor) item).getString(4))) {
                return i;
            }
        }
        return -1;
    }
}
