/*
 * Builds a cancelable list dialog for choosing one of a contact's phone numbers. Each PhoneData
 * becomes a row map with its type on the first line and its local canonical number on the second,
 * and a SimpleAdapter binds the rows to a two-line layout. Rows are added in the order of
 * personNumbers, so the position the supplied click listener receives is the index into that list.
 * Taps are handled entirely by that listener.
 */
package com.ixlevan.android.eventdetail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SimpleAdapter;

import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.GetLocalContactData;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddPersonFavDialog {
    private SimpleAdapter mPhonesAdapter;
    private List<HashMap<String, String>> mFillMaps;
    private AlertDialog mDialog;

    public AddPersonFavDialog(final CommonEventDetailActivity act, ArrayList<GetLocalContactData.PhoneData> personNumbers, String title, final DialogInterface.OnClickListener onClickListener) {
        String[] from = new String[]{"DISPLAY_NAME", "DISPLAY_NUMBER"};
        // from and to are parallel arrays: DISPLAY_NAME fills text1 and DISPLAY_NUMBER fills
        // text2.
        int[] to = new int[]{android.R.id.text1, android.R.id.text2};

        mFillMaps = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < personNumbers.size(); i++) {
            Cont.Acts.TaggedContactPhoneNumber taggedContactPhoneNumber = personNumbers.get(i).num;

            HashMap<String, String> map = new HashMap<String, String>();
            // The keys must match the entries in from, or SimpleAdapter leaves that view unfilled.
            map.put("DISPLAY_NUMBER", taggedContactPhoneNumber.cpn.getLocalCanonical());
            map.put("DISPLAY_NAME", personNumbers.get(i).type);
            mFillMaps.add(map);
        }

        mPhonesAdapter = new SimpleAdapter(act, mFillMaps, R.layout.simple_list_item_2, from, to);

        AlertDialog.Builder builder = RcAlertDialog
                .getBuilder(act)
                .setAdapter(mPhonesAdapter, onClickListener)
                .setIcon(null)
                .setTitle(R.string.select_phone_number);
        // The dialog is built once, in the constructor, and show() only displays it, so any later
        // change to mFillMaps appears in the list only after the adapter is notified.
        mDialog = builder.create();
        mDialog.setCancelable(true);
    }

    public void show() {
        if (mDialog != null) {
            mDialog.show();
        }
    }
}
