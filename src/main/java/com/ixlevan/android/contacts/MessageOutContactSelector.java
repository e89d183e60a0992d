/*
 * Handles contact taps in a picker for a message recipient and returns the chosen number to the
 * calling activity. A company contact gives result code 1 and its name from column 2. Its
 * extension phones, built with the value 1, are always shown in a choice dialog, even when there
 * is only one. A personal contact gives result code 0 and its name from column 1: a single number
 * is chosen at once, several open a dialog, and a null list is ignored. Unlike the fax picker, the
 * chosen number goes back without validation.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import java.util.List;

public class MessageOutContactSelector extends ContactSelector {
    
    /**
     * Result code for setResult: 1 for company contacts, 0 for personal ones.
     */
    private int mResultMode;
    
    /**
     * Contact name recorded when the contact is tapped and returned with the chosen number.
     */
    private String mContactName;

    public MessageOutContactSelector(Activity activity, Intent intent) {
        super(activity);

    }

    @Override
    public void onCompanyContactClicked(Cursor cursor) {
        mResultMode = 1;
        mContactName = cursor.getString(2);
        
        PhoneSelectionDialog.OnItemClickListener listener = new PhoneSelectionDialog.OnItemClickListener() {
            @Override
            public void onPhoneNumberSelected(Activity activity,
                    Cont.Acts.TaggedContactPhoneNumber selectedPhone) {
                onPhoneSelectedAction(getActivity(), selectedPhone);
            }
        };
        List<Cont.Acts.TaggedContactPhoneNumber> list = PhoneSelectHelper.getExtensionPhoneList(
                getActivity(), cursor, 1);
        // No empty-list check here: the dialog opens with whatever list the helper returns.
        PhoneSelectionDialog dialog = new PhoneSelectionDialog(getActivity(), list, listener);
        dialog.show();
    }

    @Override
    public void onPersonalContactClicked(Cursor cursor,List<Cont.Acts.TaggedContactPhoneNumber> phoneList) {
        // With a null list the tap is ignored.
        if (phoneList != null) {
            mResultMode = 0;
            mContactName = cursor.getString(1);
            if (phoneList.size() == 1) {
                onPhoneSelectedAction(getActivity(), phoneList.get(0));
            } else {
                PhoneSelectionDialog.OnItemClickListener listener = new PhoneSelectionDialog.OnItemClickListener() {
                    @Override
                    public void onPhoneNumberSelected(Activity activity,
                            Cont.Acts.TaggedContactPhoneNumber selectedPhone) {
                        onPhoneSelectedAction(getActivity(), selectedPhone);
                    }
                };
                PhoneSelectionDialog dialog = new PhoneSelectionDialog(getActivity(), phoneList, listener);
                dialog.show();
            }
        }
    }

	@Override
	protected void onPhoneSelectedAction(Activity activity,
			Cont.Acts.TaggedContactPhoneNumber selectedPhone) {
		String selectedNumber = selectedPhone.cpn.getOriginalNumber();
		Intent intent = new Intent();
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME", mContactName);
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER", selectedNumber);
		// Here the phone's phone_id field is sent as the phone id.
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_PHONE_ID", selectedPhone.phone_id);
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID", selectedPhone.contact_id);
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY", selectedPhone.lookup_key);
		// Returns the mode and name stored at tap time, then closes the picker.
		getActivity().setResult(mResultMode, intent);
		getActivity().finish();
	}

}
