/*
 * Cancel listener holding an ActivityManager whose onCancel does nothing, so cancelling the dialog
 * triggers no further action.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {

    final ActivityManager manager;

    DialogCancelListener(ActivityManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
