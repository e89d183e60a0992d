/*
 * Drives the flow from a package-added broadcast to the alert activity. The test first makes the
 * emulated device a GSM phone, signs in, and stores a device number. It then delivers the
 * broadcast by hand to the first matching manifest receiver and answers the dialog with the
 * negative button. Finally it checks that the alert closes, that the native-call interception
 * preference is switched off, and that the install check has nothing left to report for that
 * package. That last check is what "asked once" rests on.
 */
package com.ixlevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.voip.RuntimeAppInstallChecking;
import com.ringcentralapp.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A calling app installed on the phone: the alert screen asks once whether the phone's dialer calls through it or through this app. */
@RunWith(RobolectricTestRunner.class)
public class AlertJobTest {
    @Rule
    public final AppSession session = new AppSession();

    @Test
    public void installedCallingAppIsAskedAboutOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before sign-in, so the app starts on a device that reports telephony and a GSM phone
        // type.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        IxleVanMain main = session.signIn();
        DeviceUtils.setDeviceNumber(main, "+16505550142"); // the phone's own number, as the RingOut mode screen stores it

        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.sqlstar.callcard"));
        // The phone's installer announces the new app to the manifest's receiver (Robolectric leaves system broadcasts undelivered).
        shadowOf(app).getReceiversForIntent(added).get(0).onReceive(app, added);
        // Returns the alert activity once it has started. The dialog it shows is then read as the
        // latest dialog.
        RCAlertActivity alert = session.waitForStarted(RCAlertActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.call_from_native_dialer_title), String.valueOf(shadowOf(dialog).getTitle()));
        // Idling the main looper after the click runs the handling that the click posts before the
        // assertions read its effects.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
        // The default of true makes the assertion fail both when the key is missing and when it is
        // true, so the answer must have been written as false.
        assertFalse(app.getSharedPreferences("NativeCallInterceptor", 0).getBoolean("native_call_interrupt_enable", true));
        // A null result for the same package shows the install check has no question left to raise
        // for it.
        assertNull(RuntimeAppInstallChecking.installingChecking(app, "com.sqlstar.callcard"));
    }
}
