/*
 * Sets up a phone with telephony and a GSM radio, signs in with the given extension and opens the
 * dial pad. dial taps the number's keys and the call button, then builds the CallValidator from
 * the intent the main screen started for a result. The validator field holds the last one built,
 * which tests read after each dial.
 */
package com.ixlevan.android.ringout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ringcentralapp.android.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The main screen's dialer on a phone (a device with a dialer of its own), after sign-in. */
final class Dialer {

    /**
     * Indexed by digit value, so DIGITS[c - '0'] turns '7' into R.id.seven; any character other
     * than a digit or '+' falls outside the array.
     */
    private static final int[] DIGITS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine};

    final Application app = RuntimeEnvironment.getApplication();
    final AppSession session;
    final IxleVanMain main;
    CallValidator validator;

    Dialer(AppSession session, String extension, String password) throws Exception {
        // The telephony feature and phone type are set before sign-in so the app treats the device
        // as a phone from its first screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        this.session = session;
        main = session.signIn(AppSession.NUMBER, extension, password);
        main.findViewById(R.id.main_tab_dialpad).performClick();
        // The digits field exists only once the dial pad tab has been laid out, which is polled
        // for.
        AppSession.waitUntil("the dialer", () -> main.findViewById(R.id.digits) != null);
    }

    /** Taps the number on the dial pad ('+' is a long press on 0) and the call button, and runs the validator it starts. */
    Intent dial(String number) {
        for (char c : number.toCharArray()) {
            if (c == '+') {
                main.findViewById(R.id.zero).performLongClick();
            } else {
                main.findViewById(DIGITS[c - '0']).performClick();
            }
        }
        main.findViewById(R.id.btnCall).performClick();
        // Idling lets the call button's handling run and start the validator before the recorded
        // start is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws a NullPointerException when the call button started nothing for a result.
        Intent validate = shadowOf(main).getNextStartedActivityForResult().intent;
        // The same start is also queued at the application level; consuming it here leaves that
        // queue for the next start, which tests inspect with nextStarted.
        assertEquals(CallValidator.class.getName(), nextStarted());
        // setup runs the validator's lifecycle through resume with the dial's intent, and the idle
        // after it lets its posted work, such as alerts, run.
        validator = Robolectric.buildActivity(CallValidator.class, validate).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return validate;
    }

    String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Gives null when nothing was started or the intent is implicit, as an ACTION_CALL is.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }
}
