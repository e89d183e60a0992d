/*
 * Shows a cancelable list of phone numbers and reports the tapped entry, with the activity, to a
 * listener the caller supplies. Each row shows the number in local canonical form over its type
 * label. Rows are built once in the constructor in the list's order, so the tapped position
 * indexes mPhones. The dialog is dismissed before the listener runs, and a null listener makes a
 * tap only close it.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SimpleAdapter;

import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lets the user pick one of a contact's phone numbers; the pick goes to the caller's listener.
 */
public class PhoneSelectionDialog implements DialogInterface.OnClickListener {

    /**
     * Receives the chosen entry itself rather than its shown text, so the receiver also has its
     * tag and id.
     */
    public interface OnItemClickListener {
        void onPhoneNumberSelected(Activity activity, Cont.Acts.TaggedContactPhoneNumber phoneNumber);
    }

    private final Activity mActivity;
    private final List<Cont.Acts.TaggedContactPhoneNumber> mPhones;
    private final OnItemClickListener mListener;
    private final AlertDialog mDialog;

    public PhoneSelectionDialog(Activity activity, List<Cont.Acts.TaggedContactPhoneNumber> phones,
            OnItemClickListener listener) {
        mActivity = activity;
        mPhones = phones;
        mListener = listener;

        List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        for (Cont.Acts.TaggedContactPhoneNumber phone : phones) {
            HashMap<String, String> row = new HashMap<String, String>();
            // An entry without a parsed number still gets a row, shown blank, so row positions
            // stay aligned with mPhones.
            row.put("DISPLAY_NUMBER", phone.cpn == null ? "" : phone.cpn.getLocalCanonical());
            row.put("TYPE", phone.numberTag);
            rows.add(row);
        }
        SimpleAdapter adapter = new SimpleAdapter(activity, rows, R.layout.simple_list_item_2,
                new String[] {"DISPLAY_NUMBER", "TYPE"},
                new int[] {android.R.id.text1, android.R.id.text2});
        mDialog = RcAlertDialog.getBuilder(activity).setAdapter(adapter, this).setIcon(null)
                .setTitle(R.string.select_phone_number).create();
        mDialog.setCancelable(true);
    }

    public void show() {
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (mListener != null && which >= 0 && which < mPhones.size()) {
            mListener.onPhoneNumberSelected(mActivity, mPhones.get(which));
        }
    }
}
