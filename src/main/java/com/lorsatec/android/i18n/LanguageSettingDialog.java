/*
 * Progress dialog showing the language-setting message that neither the back key nor an outside
 * touch can close, so it stays up until code dismisses it.
 */
package com.lorsatec.android.i18n;

import android.app.ProgressDialog;
import android.content.Context;

import com.ringcentralapp.android.R;

public class LanguageSettingDialog extends ProgressDialog {

    private boolean mCancelledByUser = false;

    public LanguageSettingDialog(final Context context) {
        // second argument is the dialog theme id
        super(context, 3);
        setMessage(context.getString(R.string.lang_setting_message));
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

}
