/*
 * An alert dialog for sign-in failures. Its message comes from a string given at construction or,
 * through setMessage(Context, Message), from a handler Message, and it falls back to the general
 * error text.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;

import com.ringcentralapp.android.R;

/** The sign-in screens' error alert: a title, a message and an OK button that closes it. */
public class LoginErrorDialog extends AlertDialog {

    public LoginErrorDialog(Context context) {
        this(context, context.getString(R.string.other_error_text));
    }

    public LoginErrorDialog(Context context, String message) {
        super(context);
        setMessage(message);
        // Cancelable, so Back and a touch outside also close it, just as OK does.
        setCancelable(true);
        setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_btn_ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The message a sign-in handler reported: its text when obj holds one, else the string whose
     * id is in arg1, else the general error text.
     */
    public void setMessage(Context context, Message msg) {
        if (msg != null && msg.obj instanceof CharSequence) {
            setMessage((CharSequence) msg.obj);
        } else if (msg != null && msg.arg1 != 0) {
            setMessage(context.getString(msg.arg1));
        } else {
            setMessage(context.getString(R.string.other_error_text));
        }
    }
}
