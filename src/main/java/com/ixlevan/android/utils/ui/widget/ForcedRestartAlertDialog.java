/*
 * Builds, but does not show, an alert telling the user the app has to restart, and optionally
 * restarts the app UI when the dialog closes. The caller decides when to show it.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ringcentralapp.android.R;

public class ForcedRestartAlertDialog {
    /**
     * The private constructor blocks instances; createDialog is called statically.
     */
    private ForcedRestartAlertDialog() {
    }

    public static AlertDialog createDialog(final Context context, final boolean restartAppOnClose) {
        AlertDialog dialog = RcAlertDialog.getBuilder(context)
                .setTitle(com.ixlevan.wtl.R.string.app_name)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(R.string.invalid_credentials_forced_restart)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With restartAppOnClose false, OK just dismisses the dialog.
                        if (restartAppOnClose) {
                            IxleVanApp.restartApplicationUi(false, null, null, null, false, false, context);
                        }
                    }
                }).create();

        if (restartAppOnClose) {
            // Cancelling, for example with the back key, restarts too, so leaving by cancel leads
            // to the same restart as OK.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    IxleVanApp.restartApplicationUi(false, null, null, null, false, false, context);
                }
            });
        }
        return dialog;
    }

}
