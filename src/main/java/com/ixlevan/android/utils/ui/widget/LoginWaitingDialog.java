/*
 * An indeterminate progress dialog showing the sign-in waiting text, which is set at construction
 * and again by prepare.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.ringcentralapp.android.R;

/** The spinner shown while signing in. */
public class LoginWaitingDialog extends ProgressDialog {

    public LoginWaitingDialog(Context context) {
        super(context);
        // A spinner with no progress value.
        setIndeterminate(true);
        prepare();
    }

    /** Sets the waiting text back before the dialog is shown again. */
    public void prepare() {
        setMessage(getContext().getString(R.string.login_waiting));
    }
}
