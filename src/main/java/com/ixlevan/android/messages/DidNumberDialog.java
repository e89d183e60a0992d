/*
 * Shows a list dialog of the account's own sender numbers (fax-out senders or SMS senders, picked
 * by the constructor flag) so the user can change the "from" number. Picking a row writes the raw
 * number into the given TextView's tag and its locally formatted form into the TextView's text. It
 * also sets a flag the caller can read to save the draft, and stores the number as the default
 * text sender. The adapter marks a row's radio button when that row's formatted number equals the
 * TextView's current text, so the last choice shows as checked the next time the dialog opens.
 */
package com.ixlevan.android.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlevan.android.account.PhoneNumbers;
import com.ixlevan.android.account.PhoneNumbers.PhoneNumberInfo;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DidNumberDialog implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener {
	/**
	 * to save messages to draft
	 */
	private boolean isNeedSaveToDraft = false;
	private Context mContext;
	private TextView fromTextView;
	private AlertDialog mDialog;

	private ListAdapter mPhonesAdapter;
	/**
	 * Sender list in the order the adapter shows it; onClick and getView both index this same list
	 * by row position, so it must not be reordered after construction.
	 */
	ArrayList<PhoneNumberInfo> mSenders;
	/**
	 * if is from faxOut.
	 * 
	 * @param isFromFaxOut
	 */
	public DidNumberDialog(Context context, TextView fromTextView, boolean isFromFaxOut) {
		mContext = context;
		this.fromTextView = fromTextView;
		Collection<PhoneNumberInfo> senders = null;
		if (isFromFaxOut) {
			senders = PhoneNumbers.getInstance().getFaxOutSenders(context);
		} else {
			senders = PhoneNumbers.getInstance().getSmsSenders(context);
		}
		// Copying into an ArrayList gives index access for the row position; the order is the
		// iteration order of the collection PhoneNumbers returned.
		mSenders = new ArrayList<PhoneNumberInfo>(senders);

		// The text view id only satisfies the ArrayAdapter constructor, because getView inflates
		// and binds its own row layout.
		mPhonesAdapter = new PhonesArrayAdapter(mContext,
				android.R.id.text1, mSenders);

		// create dialog
		AlertDialog.Builder dialogBuilder = RcAlertDialog
				.getBuilder(context)
				.setAdapter(mPhonesAdapter, this).setIcon(null)
				.setTitle(R.string.choose_the_number);
		// The dialog is built once here, so show can be called again without rebuilding it.
		mDialog = dialogBuilder.create();
	}

	public void show() {
		mDialog.show();
	}
	
	public void setCanceledOnTouchOutSide() {
		if (mDialog != null) {
			mDialog.setCanceledOnTouchOutside(true);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FlurryTypes.onEvent("ChangeFromNumberForText");

		// which is the clicked row position, which matches the index in mSenders because the
		// adapter is backed by that list.
		PhoneNumberInfo info = mSenders.get(which);
		final String didPhone = info.phoneNumber;

		String displayNumber = new ContactPhoneNumber(info.phoneNumber).getLocalCanonical();

		// The tag holds the raw number for later sending, while the text holds the display form;
		// getView compares against the text, not the tag.
		fromTextView.setTag(didPhone);
		fromTextView.setText(displayNumber);

		// Nothing here clears this flag again; the caller reads it to decide whether to save the
		// message as a draft.
		setNeedSaveToDraft(true);

		RCMProviderHelper.saveDefaultTextDID(mContext, didPhone);

	}

	public boolean isNeedSaveToDraft() {
		return isNeedSaveToDraft;
	}

	public void setNeedSaveToDraft(boolean isNeedSaveToDraft) {
		this.isNeedSaveToDraft = isNeedSaveToDraft;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	/**
	 * Row holder stored in each row view's tag, so recycled rows skip the findViewById lookups.
	 */
	private static final class PhonesListItemCache {
		public TextView numberText;
		public TextView typeText;
		public RadioButton checkButton;
	}

	private final class PhonesArrayAdapter extends ArrayAdapter<PhoneNumberInfo> {

		public PhonesArrayAdapter(Context context, int textViewResourceId,
				List<PhoneNumberInfo> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			PhonesListItemCache phoneCache;
			// A row is inflated and its holder attached only when there is no recycled view;
			// otherwise the holder comes back from the tag.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.simple_list_item_single_choice, parent, false);
				
				phoneCache = new PhonesListItemCache();
				phoneCache.numberText = (TextView) v.findViewById(android.R.id.text1);
				phoneCache.typeText = (TextView) v.findViewById(android.R.id.text2);
				phoneCache.checkButton = (RadioButton) v.findViewById(R.id.btnSelect);
				v.setTag(phoneCache);
			} else {
				phoneCache = (PhonesListItemCache) v.getTag();
			}

			// Bind the data efficiently with the holder.
			PhoneNumberInfo info = mSenders.get(position);
			if (info != null) {
				String phone = new ContactPhoneNumber(info.phoneNumber).getLocalCanonical();
				phoneCache.numberText.setText(phone);
				phoneCache.typeText.setText(info.usageType);
				// The check compares formatted strings, so a row is checked only when its
				// getLocalCanonical result matches the TextView text exactly.
				phoneCache.checkButton.setChecked(fromTextView.getText().toString().equals(phone));
			}
			return v;
		}

	}
}
