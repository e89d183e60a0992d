/*
 * Decides whether a data encryption or decryption migration is pending and, from an activity,
 * sends the user to the matching migration screen. migrationInProgress only reads GeneralSettings
 * flags; checkMigrationConditions acts on the same flags in a fixed priority: start requested,
 * then error, then unconfirmed result. Routing happens only when there are no active calls. Every
 * routed branch finishes the calling activity, so the user cannot go back to it.
 */
package com.ixlevan.android.encryption;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.GeneralErrorActivity;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.settings.ForgetPasswordActivity;
import com.ixlevan.android.settings.SSOLoginActivity;
import com.ixlevan.wtl.client.PhoneManager;
import com.ringcentralapp.android.R;

public class Utils {

    /**
     * True if any of four flags shows the migration is not fully done: running, failed, not yet
     * confirmed, or waiting to start. For example, a finished migration whose result was never
     * confirmed still returns true.
     */
    public static boolean migrationInProgress(Context context) {
        GeneralSettings settings = GeneralSettings.getSettings(context);
        return settings.getMigrationInProgress() || settings.getMigrationError() || !settings.getMigrationConfirmed() || settings.shouldMigrationStart();
    }

    public static void checkMigrationConditions(Activity activity) {
        // All routing is skipped while any call is active, so no screen is replaced during a call.
        if (PhoneManager.activeCalls().size() <= 0) {
            if (GeneralSettings.getSettings().shouldMigrationStart()) {
                // On the login, SSO login and password-reset screens this branch only logs and
                // launches nothing; every other activity is replaced by EncryptionStartActivity.
                if(activity instanceof LoginScreen) {
                    MktLog.d("[RC]Utils", "check migrations conditions from login screen");
                } else if(activity instanceof SSOLoginActivity) {
                    MktLog.d("[RC]Utils", "check migrations conditions from SSO login screen");
                } else if(activity instanceof ForgetPasswordActivity) {
                    MktLog.d("[RC]Utils", "check migrations conditions from ForgetPasswordActivity");
                } else {
                    MktLog.d("[RC]Utils", "start EncryptionStartActivity from: " + activity.getLocalClassName());
                    activity.startActivity(new Intent(activity, EncryptionStartActivity.class));
                    activity.finish();
                }
            } else if (GeneralSettings.getSettings().getMigrationError()) {
                MktLog.d("[RC]Utils", "start GeneralErrorActivity from: " + activity.getLocalClassName());
                Intent i = new Intent(activity, GeneralErrorActivity.class);
                i.putExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_TEXT", activity.getString(R.string.encryption_error_text));
                i.putExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_HEADER", GeneralSettings.getSettings().getMigrationInProgressEncryption() ? activity.getString(R.string.encryption_header) : activity.getString(R.string.decryption_header));
                activity.startActivity(i);
                activity.finish();
            } else if (!GeneralSettings.getSettings().getMigrationConfirmed()) {
                MktLog.d("[RC]Utils", "start EncryptionProgressActivity from: " + activity.getLocalClassName());
                Intent i = new Intent(activity, EncryptionProgressActivity.class);
                i.putExtra("com.ringcentralapp.android.intent.extra.ACTION_MIGRATION_DECRYPT", !GeneralSettings.getSettings().getMigrationInProgressEncryption());
                activity.startActivity(i);
                activity.finish();
            }
        }
    }

}
