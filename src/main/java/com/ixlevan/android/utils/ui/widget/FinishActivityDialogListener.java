/*
 * Serves as a dialog button handler: the broadcast goes out through the application context taken
 * from the manager's package-private mContext, and the dialog is dismissed only afterwards.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Broadcasts the finish-activity request, then dismisses the dialog.
 */
class FinishActivityDialogListener implements DialogInterface.OnClickListener {
    final ActivityManager manager;

    FinishActivityDialogListener(ActivityManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent activityStartedIntent = new Intent("com.ringcentralapp.android.intent.action.ACTION_FINISH_ACTIVITY");
        manager.mContext.getApplicationContext().sendBroadcast(activityStartedIntent);
        dialog.dismiss();
    }
}
