/*
 * Listens for package-install broadcasts and, when the install check reports an app for a newly
 * added package, opens an alert activity about it. It skips the alert while no device number is
 * set or while the what's-new dialog is due. A second, custom action opens the same alert
 * directly, with the app and package passed in as the title and text extras.
 */
package com.ixlevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.AppUpgradeUtil;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.voip.RuntimeAppInstallChecking;

public class PackageInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent alertDialogIntent) {
        String action = alertDialogIntent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            Uri data = alertDialogIntent.getData();
            // For a package-added broadcast, the package name is the scheme-specific part of the
            // data URI.
            String packageName = data.getSchemeSpecificPart();
            if (packageName != null && packageName.length() != 0) {
                // A non-null result means the new package needs an alert and gives the app shown
                // as its title.
                String current = RuntimeAppInstallChecking.installingChecking(context, packageName);
                if (current != null) {
                    // device don't be set
                    if (TextUtils.isEmpty(DeviceUtils.getDeviceNumber(context))) {
                        dLog("device number does not be set,cmd return,current app=" + current);
                        return;
                    }

                    //upgrade
                    if (AppUpgradeUtil.isNeedShowWhatIsNewDialog()) {
                        dLog("upgrade,cmd return,current app=" + current);
                        return;
                    }

                    startActivity(context, current, packageName);
                }
            }
        } else if ("RUNTIME_APP_INSTALL_CHECKING_ACTION".equals(action)) {
            // The custom action reads back the same extras that startActivity writes, so a re-sent
            // alert intent opens the alert again.
            startActivity(context, alertDialogIntent.getStringExtra(Intent.EXTRA_TITLE),
                    alertDialogIntent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    private void startActivity(Context context, String current, String packageName) {
        try {
            dLog("start alert,current app=" + current);

            Intent in = new Intent("com.ringcentralapp.android.intent.action.ALERT");
            // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an Activity.
            // Any Throwable from the launch is swallowed, so the receiver never fails.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.putExtra(Intent.EXTRA_TITLE, current);
            in.putExtra(Intent.EXTRA_TEXT, packageName);
            context.startActivity(in);
        } catch (Throwable t) {
            // ignore
        }
    }

    private void dLog(String msg) {
        MktLog.d("[RC]PackageInstallReceiver", msg);
    }
}
