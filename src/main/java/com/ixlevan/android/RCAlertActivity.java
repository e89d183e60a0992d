/*
 * Shows a single alert dialog, built by RuntimeAppInstallChecking, when started with a title
 * extra, passing the EXTRA_TEXT package name along with it. Either dialog button marks the choice
 * as made and finishes the activity. When the activity stops without a button press (Back,
 * leaving, or no title so no dialog), it turns call interception off through
 * ClearLaunchAsDefaultActivity. After a press, it dismisses the dialog instead.
 */
package com.ixlevan.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.settings.ClearLaunchAsDefaultActivity;
import com.ixlevan.android.voip.RuntimeAppInstallChecking;

public class RCAlertActivity extends RCMActivity {

    /**
     * Set only by the dialog buttons; onStop reads it to choose between disabling call
     * interception and dismissing the dialog.
     */
    private boolean mUserChecked = false;
    private final int NATIVTE_DIAL_CHECK = 1;
    private String mAlertDlgTitle = null;
    private String mPackageName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mAlertDlgTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
            mPackageName = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (mAlertDlgTitle != null) {
                // showDialog makes the platform call onCreateDialog with this id the first time,
                // and reuse that dialog afterwards.
                showDialog(NATIVTE_DIAL_CHECK);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing here leaves mUserChecked false, so the following onStop disables call
        // interception.
        finish();
    }

    private AlertDialog showCallIntercept() {
        DialogInterface.OnClickListener runtimeDialListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mUserChecked = true;
                finish();
            }
        };
        // The same listener serves as both button handlers, so either choice counts as the user
        // having answered.
        return RuntimeAppInstallChecking.getAlertDialog(this, mPackageName, mAlertDlgTitle, null, runtimeDialListener, runtimeDialListener);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return (NATIVTE_DIAL_CHECK == id) ? showCallIntercept() : null;
    }

    /**
     * dismissDialog throws if the dialog with that id was never shown; any Throwable is logged and
     * swallowed so onStop can still reach super.onStop().
     */
    private void safeDismissDialog(int dialog) {
        try {
            dismissDialog(dialog);
        } catch (Throwable t) {
            MktLog.d("[RC]RCAlertActivity", "onDismissDialog " + dialog + " error occured " + t.toString());
        }
    }

    @Override
    protected void onStop() {
        if (!mUserChecked) {
            ClearLaunchAsDefaultActivity.settingCallInterceptEnable(this, false);
        } else {
            safeDismissDialog(NATIVTE_DIAL_CHECK);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
