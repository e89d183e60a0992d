/*
 * Shows a cancelable list of a contact's email addresses and, when one is tapped, closes the list
 * and passes that address alone to EmailSender.sendEmail. Each row shows the address over its type
 * label. The constructor builds the rows and the dialog once, in the order of the given list, so a
 * tapped position is an index straight into mEmails. After that, show() can display it.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SimpleAdapter;

import com.ixlevan.android.utils.EmailSender;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user pick one of a contact's email addresses, then opens the mail client on it.
 */
public class EmailSelectionDialog implements DialogInterface.OnClickListener {

    private final Activity mActivity;
    private final List<Cont.Acts.EmailContact> mEmails;
    private final AlertDialog mDialog;

    public EmailSelectionDialog(Activity activity, List<Cont.Acts.EmailContact> emails) {
        mActivity = activity;
        mEmails = emails;

        List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        for (Cont.Acts.EmailContact email : emails) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("ADDRESS", email.emailAddress);
            row.put("TYPE", email.emailTag);
            rows.add(row);
        }
        SimpleAdapter adapter = new SimpleAdapter(activity, rows, R.layout.simple_list_item_2,
                new String[] {"ADDRESS", "TYPE"},
                new int[] {android.R.id.text1, android.R.id.text2});
        mDialog = RcAlertDialog.getBuilder(activity).setAdapter(adapter, this).setIcon(null)
                .setTitle(R.string.select_email_address).create();
        mDialog.setCancelable(true);
    }

    public void show() {
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // A position outside the list is ignored, so a click that matches no row only closes the
        // dialog and sends nothing.
        if (which >= 0 && which < mEmails.size()) {
            new EmailSender(mActivity).sendEmail(new String[] {mEmails.get(which).emailAddress},
                    "", "", null);
        }
    }
}
