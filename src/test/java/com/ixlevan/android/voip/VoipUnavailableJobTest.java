package com.ixlevan.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.stream.JsonReader;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.wtl.support.HttpRegErrorHandler;
import com.ixlevan.android.wtl.support.VoipUnavailableLauncher;
import com.ixlevan.wtl.internal.SipLib;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.ringcentralapp.android.R;

import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * VoIP unavailable: the SIP proxy refuses the registration (the stand-in answers 503), the app marks VoIP
 * unavailable, a dialled call offers RingOut from the user's other phone instead, and the VoIP
 * notification's launcher brings the user back to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipUnavailableJobTest {

    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void refusedRegistrationMakesCallsOfferRingOutAndTheLauncherOpensTheApp() throws Exception {
        SipLib.setRegistrationResult(503);
        VoipPhone phone = new VoipPhone(session, false);
        phone.waitFor("VoIP to be marked unavailable", () -> RCMProviderHelper.getVoipUnavailable(phone.main));
        RCMProviderHelper.setRingoutMode(phone.main, 1);
        RCMProviderHelper.saveRingoutAnotherPhone(phone.main, "14155550111");

        phone.dial("102");
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(phone.app.getString(R.string.voip_unavailable_title), shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().replaceAll("\\D", "").endsWith("4155550111"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ringOut = phone.started(RingOutCall.class);
        assertEquals("102", ringOut.getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER"));

        Robolectric.buildActivity(VoipUnavailableLauncher.class).setup();
        Intent back = phone.started(LoginScreen.class);
        assertTrue(back.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_VOIP_UNAVAILABLE", false));
        Robolectric.buildActivity(LoginScreen.class, back).setup();
        phone.started(IxleVanMain.class);

        // The server refuses a registration for an unknown device while the session came from single sign-on:
        // stored credentials cannot sign in again, so the app signs out and sends no second registration.
        GeneralSettings.getSettings().setIsSSOLogin(true);
        HttpRegErrorHandler errors = new HttpRegErrorHandler(phone.app);
        errors.processError(RestErrorResponse.parse(new JsonReader(new StringReader(
                "{\"errorCode\":\"SPR-101\",\"message\":\"Device not found\"}"))));
        assertFalse(errors.getNeedResend());
        assertFalse(errors.isNeedReAuth());
    }
}
