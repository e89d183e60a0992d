/*
 * Uses Dialer to dial numbers that CallValidator refuses and checks what each one brings. An
 * international number for a user without international calling, and a short number that is no
 * extension, each show an alert whose title and message are compared. Emergency numbers are handed
 * to the phone's own ACTION_CALL instead. refused confirms each alert, passes the validator's
 * result back to the main screen, clears the digits and waits two seconds, so that several dials
 * can follow each other in one test.
 */
package com.ixlevan.android.ringout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.utils.DeviceUtils;
import com.ringcentralapp.android.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The numbers CallValidator refuses to ring out, each with the alert or the dialer the code gives it. */
@RunWith(RobolectricTestRunner.class)
public class CallValidatorRulesTest {

    /**
     * Set by the test before refused is called; refused reads the main screen and the last
     * validator from it.
     */
    private Dialer dialer;

    @Rule
    public final AppSession session = new AppSession();

    /**
     * Dials a number the validator refuses and returns its alert's title and message; the user's OK
     * closes the validator, whose result goes back to the dialer, and the number is cleared.
     */
    private String refused(String number) {
        // Resetting first means the latest dialog can only come from this dial, so a null shows
        // that no alert was raised.
        ShadowDialog.reset();
        Intent validate = dialer.dial(number);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Gives null when no alert exists or it is no longer showing, and "title: message"
        // otherwise.
        String shown = alert == null || !alert.isShowing() ? null
                : shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
        if (alert != null) {
            // OK is pressed only when a dialog exists; the null check avoids a
            // NullPointerException when nothing was shown.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not deliver results between activities, so the validator's result code
        // is handed to the main screen for the intent that started it, as onActivityResult would
        // receive it.
        shadowOf(dialer.main).receiveResult(validate, shadowOf(dialer.validator).getResultCode(), null);
        ((TextView) dialer.main.findViewById(R.id.digits)).setText("");
        // The dialer takes one call a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shown;
    }

    @Test
    public void internationalUnknownExtensionAndEmergencyNumbersAreNotRungOut() throws Exception {
        // The second user may not call abroad.
        dialer = new Dialer(session, "102", "secret102");
        // RingOut to this phone, whose number the user has given.
        DeviceUtils.setDeviceNumber(dialer.main, "14155550111");
        assertEquals(dialer.app.getString(R.string.call_error_title_call_error) + ": "
                + dialer.app.getString(R.string.no_international_calls), refused("+33142685300"));
        // A refused number starts nothing after the validator, so the app's queue of started
        // activities is empty and nextStarted gives null.
        assertEquals(null, dialer.nextStarted());
        // A short number that is none of the account's extensions.
        assertEquals(dialer.app.getString(R.string.call_error_title_wrong_extension) + ": "
                + dialer.app.getString(R.string.extension_not_found), refused("555"));

        // Emergency numbers are not rung out: the phone's own dialer calls them.
        dialer.dial("911");
        // The emergency call is an implicit intent started through the application, so it is read
        // from the app's queue rather than the main screen's.
        Intent nativeCall = shadowOf(dialer.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, nativeCall.getAction());
        assertEquals("tel:911", nativeCall.getDataString());
        // The validator finishes itself once it has handed the call to the platform dialer.
        assertTrue(dialer.validator.isFinishing());
    }
}
