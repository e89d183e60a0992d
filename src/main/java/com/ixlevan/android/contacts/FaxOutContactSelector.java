/*
 * Handles contact taps in a picker for a fax recipient and returns the chosen number to the
 * calling activity. A company contact gives result code 1 and its name from column 2, and its
 * extension phone list is built with the value 2. If that list is empty, an invalid-recipient
 * alert is shown; otherwise the user picks from a dialog. A personal contact gives result code 0
 * and its name from column 1. With a single number it is chosen at once; with several, a dialog is
 * shown; with a null list, nothing happens. onPhoneSelectedAction checks the number and then
 * either alerts or finishes with the contact extras.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.messages.MessageValidator;

import java.util.List;

public class FaxOutContactSelector extends ContactSelector {

    /**
     * Result code handed to setResult: 1 for company contacts, 0 for personal ones. It is set
     * before any phone is chosen.
     */
    private int mResultMode;

    /**
     * Name captured at tap time and returned alongside whichever number is chosen later.
     */
    private String mContactName;

    public FaxOutContactSelector(Activity activity, Intent intent) {
        super(activity);
    }

    @Override
    public void onCompanyContactClicked(Cursor cursor) {
        mResultMode = 1;
        mContactName = cursor.getString(2);

        PhoneSelectionDialog.OnItemClickListener listener = new PhoneSelectionDialog.OnItemClickListener() {
            @Override
            public void onPhoneNumberSelected(Activity activity, Cont.Acts.TaggedContactPhoneNumber selectedPhone) {
                onPhoneSelectedAction(activity, selectedPhone);
            }
        };
        
        List<Cont.Acts.TaggedContactPhoneNumber> list = PhoneSelectHelper.getExtensionPhoneList(
                getActivity(), cursor, 2);
        // No usable extension number: the user gets the invalid-recipient alert instead of an
        // empty choice dialog.
        if (list.isEmpty()) {
			FaxOutAlertDialog.showInvalidRecipientAlertDialog(getActivity());
        } else {
			PhoneSelectionDialog dialog = new PhoneSelectionDialog(getActivity(), list, listener);
			dialog.show();
        }
    }

    @Override
    public void onPersonalContactClicked(Cursor cursor,List<Cont.Acts.TaggedContactPhoneNumber> phoneList) {
        // A null list leaves the result mode and name unchanged and shows nothing.
        if (phoneList != null) {
            mResultMode = 0;
            mContactName = cursor.getString(1);
            // A single number skips the dialog.
            if (phoneList.size() == 1) {
                onPhoneSelectedAction(getActivity(), phoneList.get(0));
            } else {
                PhoneSelectionDialog.OnItemClickListener listener = new PhoneSelectionDialog.OnItemClickListener() {
                    @Override
                    public void onPhoneNumberSelected(Activity activity, Cont.Acts.TaggedContactPhoneNumber selectedPhone) {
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
		// The alert is shown only for a non-empty number that the validator rejects with
		// -2147483646. An empty number skips the check and is returned as it is.
		if (!TextUtils.isEmpty(selectedNumber)
				&& MessageValidator.validateToNumber(getActivity(), selectedNumber,
						true) == -2147483646) {
			FaxOutAlertDialog.showInvalidRecipientAlertDialog(getActivity());
		} else {
			Intent intent = new Intent();
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME", mContactName);
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER", selectedNumber);
			// The phone's id field is sent as the phone id.
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_PHONE_ID", selectedPhone.id);
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID", selectedPhone.contact_id);
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY", selectedPhone.lookup_key);
			// Uses the mode and name stored when the contact was tapped.
			getActivity().setResult(mResultMode, intent);
			getActivity().finish();
		}
	}

}
