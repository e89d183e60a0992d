/*
 * Drives the app's handling of the system's outgoing-call broadcast in Robolectric, with
 * AppSession as a JUnit rule and VoipPhone as the signed-in app. dial sends the ordered broadcast
 * the way the system does and returns the result data that a final receiver sees. A null result
 * means the app took the call; the original number means the phone keeps it. routedTo then starts
 * the recorded activity chain by hand, because Robolectric records started activities but does not
 * run them, and returns the call screen that is reached.
 */
package com.ixlevan.android.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.ringout.CallValidator;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.settings.ClearLaunchAsDefaultActivity;
import com.ixlevan.android.utils.DeviceUtils;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A number dialled in the phone's own dialer: the system's NEW_OUTGOING_CALL broadcast reaches
 * OutgoingCallReceiver, which cancels the phone's call and hands the number to the app's call agent,
 * routed to VoIP or RingOut as the settings say; a number the phone must dial is left to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallJobTest {

    private VoipPhone phone;

    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void dialledNumbersGoToVoipRingOutOrThePhoneAsTheSettingsSay() throws Exception {
        // A phone (the broadcast comes from its own dialer) whose number the user gave, VoIP allowed on its mobile data.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone = new VoipPhone(session);
        DeviceUtils.setDeviceNumber(phone.main, "14155550199");
        RCMProviderHelper.setVoipSwitchedOn_User3g4g(phone.main, true);

        // Result data null: the receiver cancelled the phone's own call and took it over.
        assertNull(dial("16505550102"));
        Intent voip = routedTo(VoipCallStatusActivity.class);
        // The dialled 11-digit number reaches the call screen with a leading plus: 16505550102
        // becomes +16505550102.
        assertEquals("+16505550102", voip.getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER"));

        // VoIP switched off, RingOut from another phone.
        RCMProviderHelper.setVoipSwitchedOn_UserVoip(phone.main, false);
        RCMProviderHelper.setRingoutMode(phone.main, 1);
        RCMProviderHelper.saveRingoutAnotherPhone(phone.main, "14155550111");
        assertNull(dial("16505550103"));
        Intent ringOut = routedTo(RingOutCall.class);
        assertEquals("+16505550103", ringOut.getStringExtra("com.ringcentralapp.android.intent.extra.CALL_TO_NUMBER"));

        // "Calls from the phone's dialer" switched off in the settings: the phone keeps its calls.
        ClearLaunchAsDefaultActivity settings = Robolectric.buildActivity(ClearLaunchAsDefaultActivity.class).setup().get();
        settings.findViewById(R.id.call_intercept_permission).findViewById(R.id.settings_toggle_button).performClick();
        // Drains every start recorded so far, including those from the settings screen, so the
        // later null check sees only what the third dial starts.
        while (shadowOf(phone.app).getNextStartedActivity() != null) {
            // the screens started so far are passed over
        }
        // The result data comes back unchanged, so the phone dials the number itself and no app
        // screen is started.
        assertEquals("16505550104", dial("16505550104"));
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    /** Sends the broadcast as the system does when the phone's dialer places a call; returns the number the phone is left to call. */
    private String dial(String number) {
        // A one-element array lets the anonymous final receiver hand its result back.
        final String[] left = new String[1];
        // The initial result data is the number itself. An earlier receiver may replace it or set
        // it to null to cancel the phone's call, and the final receiver reads whatever remains.
        phone.app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        left[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Ordered broadcasts are delivered on the main looper; idling runs OutgoingCallReceiver
        // and then the final receiver before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return left[0];
    }

    /** Runs the call the receiver started (the app's call agent, then the validator) up to the screen it opens. */
    private Intent routedTo(Class<? extends Activity> screen) {
        // Takes the oldest recorded start, so the dial must have left the call to the agent first
        // in line.
        Intent call = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(VoipCallAgentActivity.class.getName(),
                phone.app.getPackageManager().resolveActivity(call, 0).activityInfo.name);
        // The agent, created with that intent, starts CallValidator for a result. The validator is
        // then run with that forwarded intent, and phone.started returns the screen it opens.
        VoipCallAgentActivity agent = Robolectric.buildActivity(VoipCallAgentActivity.class, call).setup().get();
        Robolectric.buildActivity(CallValidator.class, shadowOf(agent).getNextStartedActivityForResult().intent).setup();
        return phone.started(screen);
    }
}
