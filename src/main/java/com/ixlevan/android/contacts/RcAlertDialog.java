/*
 * Makes every alert builder through one factory method, getBuilder, and adds two ready-made
 * upgrade prompts built on it. Each prompt sets the shared title and a message formatted with the
 * current version first and the server version second. The caller still adds the buttons and
 * creates the dialog. The class also extends AlertDialog, so a subclass can be a dialog of its
 * own.
 */
package com.ixlevan.android.contacts;

import android.app.AlertDialog;
import android.content.Context;

import com.ringcentralapp.android.R;

/**
 * The app's alert dialog: one place that makes the builders of every alert the screens show, so
 * that they all share one look, and the base of the app's own dialogs (SSOErrorDialog).
 */
public class RcAlertDialog extends AlertDialog {

    public RcAlertDialog(Context context) {
        super(context);
    }

    /**
     * A builder for an alert on the given context (an activity, for a dialog that is shown).
     */
    public static AlertDialog.Builder getBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * The alert that tells that this version may no longer be used; the caller adds the only
     * button, the upgrade.
     */
    public static AlertDialog.Builder getForceUpgradeDialog(Context context, String serverVersion,
            String currentVersion) {
        // setCancelable(false) keeps back and outside taps from closing this prompt, while the
        // optional prompt below keeps the builder's default, which is cancelable.
        return getBuilder(context)
                .setTitle(R.string.upgrade_dialog_title)
                .setMessage(context.getString(R.string.upgrade_dialog_force_message, currentVersion,
                        serverVersion))
                .setCancelable(false);
    }

    /**
     * The alert that offers a newer version; the caller adds the upgrade, remind and skip buttons.
     */
    public static AlertDialog.Builder getNeedUpgradeDialog(Context context, String serverVersion,
            String currentVersion) {
        return getBuilder(context)
                .setTitle(R.string.upgrade_dialog_title)
                .setMessage(context.getString(R.string.upgrade_dialog_optional_message, currentVersion,
                        serverVersion));
    }
}
