/*
 * Builds an indeterminate ProgressDialog inside a support DialogFragment that touches outside do
 * not close. newInstance stores an id in the fragment arguments.
 */
package com.ixlevan.android.cloud.storage.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ringcentralapp.android.R;

/**
 * Indeterminate "please wait" dialog shown while a cloud storage request (such as unlinking an
 * account) runs; the caller dismisses it when the request ends.
 */
public class CloudStoragePleaseWaitDialog extends DialogFragment {
    private static final String ARG_ID = "id";

    public static CloudStoragePleaseWaitDialog newInstance(int id) {
        CloudStoragePleaseWaitDialog dialog = new CloudStoragePleaseWaitDialog();
        Bundle args = new Bundle();
        // The fragment framework keeps the arguments and gives them back when it re-creates the
        // dialog.
        args.putInt(ARG_ID, id);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.cloud_storage_please_wait_dialog_body));
        // Touches outside do not dismiss it; cancelling by the back key is left as the fragment
        // sets it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
