/*
 * Click listener that dismisses its dialog; ActivityManager uses it for the OK button of its
 * no-permission dialog.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {

    final ActivityManager manager;

    DialogDismissListener(ActivityManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
