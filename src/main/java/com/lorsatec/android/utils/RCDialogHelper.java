/*
 * Builds alert dialogs from string resources. The two named builders only pick a title and a
 * message and pass them to createAlertDialog, which gives every dialog the same exclamation icon
 * and a single OK button. The dialogs are created but not shown; the caller shows them.
 */
package com.lorsatec.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ringcentralapp.android.R;

/**
 * Alert dialogs that several screens show.
 */
public class RCDialogHelper {

    /** Tells the user that VoIP calling was switched on for them. */
    public static Dialog createVoIPAutoTurnOnDialog(Context context) {
        return createAlertDialog(context, context.getString(R.string.voip_auto_turn_on_title),
                context.getString(R.string.voip_auto_turn_on_message));
    }

    /** The reply to an incoming call with a text message was not sent. */
    public static Dialog createReplyFailedDialog(Context context) {
        return createAlertDialog(context, context.getString(R.string.reply_with_message_failed_title),
                context.getString(R.string.reply_with_message_failed_message));
    }

    /**
     * Returns the built dialog without showing it; with no other button, it closes through OK or,
     * since the builder leaves it cancelable by default, through the back key.
     */
    public static Dialog createAlertDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only dismisses the dialog; no other action runs.
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
