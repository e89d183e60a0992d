/*
 * Turns a contact or extension into one phone number and passes it to a RingOut call, a fax-out, a
 * new message, or back to the calling activity as a result. Candidates come either from a cursor
 * row for an extension (its pin, its mobile number and its direct numbers from
 * PhoneNumberDataStore) or from a prepared PhoneData list. If the cursor path yields one candidate
 * or none, or the list path yields exactly one, init acts at once and builds no dialog. Otherwise
 * it fills mFillMaps, which backs a SimpleAdapter dialog the caller must show. A click then maps
 * the row back to its number through mFillMaps and calls sendToAgent. sendToAgent checks isForCall
 * first, then isForFax, and otherwise creates a message; in choose mode the number goes back to
 * the activity through setResult and finish instead.
 */
package com.ixlevan.android.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.SimpleAdapter;

import com.ixlevan.android.account.PhoneNumbers.PhoneNumberInfo;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.GetLocalContactData.PhoneData;
import com.ixlevan.android.contacts.PhoneNumberType;
import com.ixlevan.android.contacts.PhoneNumberUsageType;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.datastore.phonenumber.PhoneNumberDataStore;
import com.ixlevan.android.datastore.phonenumber.PhoneNumberDataStore.PhoneNumberRecord;
import com.ixlevan.android.faxout.FaxOutAgent;
import com.ixlevan.android.faxout.FaxOutAgentItem;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DidNumberDialogForEventDetail implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener {
	private Activity activity;

	private AlertDialog mDialog;
	/**
	 * isForCall takes priority over isForFax in sendToAgent. isForChoose only affects the fax and
	 * message branches.
	 */
	private boolean isForFax = false;
	private boolean isForChoose = false;
	private boolean isForCall = false;
	
	/**
	 * Set by the first and third constructors only; the second leaves it null, and it is passed on
	 * unchanged to the fax-out and new-message agents.
	 */
	private String sendFaxFrom;
	
	public DidNumberDialogForEventDetail(Activity activity, Cursor ext_c,
			boolean isForFax, boolean isForChoose, String sendFaxFrom) {
		this.sendFaxFrom = sendFaxFrom;
		init(activity, ext_c, isForFax, isForChoose, false);
	}
	
	public DidNumberDialogForEventDetail(Activity activity, Cursor ext_c,
			boolean isForFax, boolean isForChoose, boolean isForCall) {
		init(activity, ext_c, isForFax, isForChoose, isForCall);
	}

	public DidNumberDialogForEventDetail(Activity activity, ArrayList<PhoneData> phoneDataList, String displayName,
			boolean isForFax, boolean isForChoose, boolean isForCall, String sendFaxFrom) {
		this.sendFaxFrom = sendFaxFrom;
		init(activity, phoneDataList, displayName, isForFax, isForChoose, isForCall);
	}
	
	private void init(Activity activity, ArrayList<PhoneData> phoneDataList, String displayName,
			boolean isForFax, boolean isForChoose, boolean isForCall) {
		this.isForFax = isForFax;
		this.isForCall = isForCall;

		this.activity = activity;
		// With no activity, init returns before building anything, so mDialog stays null and show
		// and dismiss do nothing.
		if (this.activity == null) {
			return;
		}
		this.isForChoose = isForChoose;

		// A single entry is acted on at once. An empty list takes the else branch and builds a
		// dialog with no rows.
		if (phoneDataList.size() == 1) {
			PhoneData data = phoneDataList.get(0);
			sendToAgent(data.num.cpn.getOriginalNumber(), displayName);
		} else {
			// Only DISPLAY_NUMBER and TYPE are shown. DID_NUMBER and DISPLAY_NAME are kept in each
			// map so onClick can read them back.
			String[] from = new String[] { "DISPLAY_NUMBER", "TYPE" };
			int[] to = new int[] { android.R.id.text1, android.R.id.text2 };

			mFillMaps = new ArrayList<HashMap<String, String>>();

			for (int i = 0; i < phoneDataList.size(); i++) {
				PhoneData data = phoneDataList.get(i);
				HashMap<String, String> fillMap = new HashMap<String, String>();
				fillMap.put("DID_NUMBER", data.num.cpn.getOriginalNumber());
				fillMap.put("DISPLAY_NUMBER", data.num.cpn.getLocalCanonical());
				fillMap.put("DISPLAY_NAME", displayName);
				fillMap.put("TYPE", data.type);
				mFillMaps.add(fillMap);
			}

			mPhonesAdapter = new SimpleAdapter(activity, mFillMaps,
					R.layout.simple_list_item_2, from, to);

			// create dialog
			AlertDialog.Builder dialogBuilder = RcAlertDialog.getBuilder(activity).setAdapter(mPhonesAdapter, this)
					.setIcon(null).setTitle(R.string.select_phone_number);
			mDialog = dialogBuilder.create();
		}
	}

	private void init(Activity activity, Cursor ext_c, boolean isForFax,
			boolean isForChoose, boolean isForCall) {
		this.isForFax = isForFax;
		this.isForCall = isForCall;

		this.activity = activity;
		if (this.activity == null) {
			return;
		}
		this.isForChoose = isForChoose;

		String[] from = new String[] { "DISPLAY_NUMBER", "TYPE" };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };

		mFillMaps = new ArrayList<HashMap<String, String>>();

		ArrayList<PhoneNumberInfo> senders = new ArrayList<PhoneNumberInfo>();

		// A null cursor returns with an empty mFillMaps, no dialog and no action taken.
		if (ext_c == null)
			return;

		// Values are read from the cursor's current row, so the caller must position the cursor on
		// the extension's row first.
		String name = ext_c.getString(ext_c
				.getColumnIndex("display_name"));
		String pin = ext_c.getString(ext_c.getColumnIndex("pin"));
		String mobile = ext_c.getString(ext_c
				.getColumnIndex("mobilenumber"));
		// The pin is added even when empty, so outside fax mode the list always has at least one
		// entry.
		if (!isForFax) {
			PhoneNumberInfo info = new PhoneNumberInfo();
			info.phoneNumber = pin;
			info.usageType = activity.getResources().getString(
					R.string.phone_tag_extension);
			info.displayName = name;
			senders.add(info);
		}
		if (!TextUtils.isEmpty(mobile)) {
			PhoneNumberInfo info = new PhoneNumberInfo();
			info.phoneNumber = mobile;
			info.usageType = Cont.acts().getPhoneNumberTag(activity, 2L);
			info.displayName = name;
			senders.add(info);
		}

		List<PhoneNumberRecord> phoneNumbers = PhoneNumberDataStore
				.getPhoneNumbersFromDB(activity, ext_c.getLong(ext_c.getColumnIndex("ext_mailboxId")));
		// Only records whose usage type is DirectNumber are offered. FaxOnly records get the
		// direct-fax label and all others get the direct-number label.
		for (PhoneNumberRecord record : phoneNumbers) {
			if (PhoneNumberUsageType.DirectNumber.name().equalsIgnoreCase(
					record.usageType)) {
				PhoneNumberInfo info = new PhoneNumberInfo();
				info.phoneNumber = record.phoneNumber;
				if (PhoneNumberType.FaxOnly.name().equalsIgnoreCase(record.type)) {
					info.usageType = activity.getResources().getString(
							R.string.direct_fax);
				} else {
					info.usageType = activity.getResources().getString(
							R.string.direct_number);
				}
				info.displayName = name;
				info.type = record.type;
				senders.add(info);
			}
		}

		// An empty list is only possible in fax mode with no mobile number and no direct numbers,
		// and then the pin is sent anyway. For example, fax mode with one direct number gives size
		// 1, so that number is used without a dialog.
		if (senders.size() == 0) {
			sendToAgent(pin, name);
		} else if (senders.size() == 1) {
			PhoneNumberInfo phoneNumberInfo = senders.get(0);
			sendToAgent(phoneNumberInfo.phoneNumber, phoneNumberInfo.displayName);
		} else {
			// Rows are added in the same order as senders, so the row position in onClick indexes
			// the matching map.
			for (int i = 0; i < senders.size(); i++) {
				PhoneNumberInfo did = senders.get(i);
				HashMap<String, String> fillMap = new HashMap<String, String>();
				fillMap.put("DID_NUMBER", did.phoneNumber);
				fillMap.put("DISPLAY_NUMBER", new ContactPhoneNumber(did.phoneNumber)
				.getLocalCanonical());
				fillMap.put("DISPLAY_NAME", name);
				fillMap.put("TYPE", did.usageType);
				mFillMaps.add(fillMap);
			}

			mPhonesAdapter = new SimpleAdapter(activity, mFillMaps,
					R.layout.simple_list_item_2, from, to);

			// create dialog
			AlertDialog.Builder dialogBuilder = RcAlertDialog.getBuilder(activity)
					.setAdapter(mPhonesAdapter, this).setIcon(null)
					.setTitle(R.string.select_phone_number);
			mDialog = dialogBuilder.create();
		}
	}

	public void show() {
		if (mDialog != null) {
			mDialog.show();
		}
	}

	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing the activity makes any later sendToAgent or forNumberChoose call return without
		// doing anything.
		activity = null;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the clicked row position, which is also the index into mFillMaps because the
		// SimpleAdapter is backed by that list.
		HashMap<String, String> phone = mFillMaps.get(which);
		String didPhone = phone.get("DID_NUMBER");
		String displayName = phone.get("DISPLAY_NAME");

		sendToAgent(didPhone, displayName);

		// In choose mode the activity has already been finished by forNumberChoose by the time the
		// dialog closes.
		dismiss();
	}
	private List<HashMap<String, String>> mFillMaps;
	private SimpleAdapter mPhonesAdapter;

	private void sendToAgent(String didPhone, String displayName) {
		if (activity == null) {
			return;
		}

		if (isForCall) {
			// No caller id is chosen here, so null is passed to the call.
			String callerId = null;
			RingOutAgent ringOut = new RingOutAgent(activity);
			ringOut.call(didPhone, null, callerId);
		} else if (isForFax) {
			FaxOutAgentItem faxout_item = new FaxOutAgentItem();
			faxout_item.name = displayName;
			faxout_item.to_number = didPhone;
			if (!isForChoose) {
				FaxOutAgent mFaxOutAgent = new FaxOutAgent(activity);
				mFaxOutAgent.faxOutStartActivity(faxout_item, sendFaxFrom);
			} else {
				// In choose mode an empty number is dropped without any message to the user.
				if (!TextUtils.isEmpty(didPhone)) {
					int errorCode = MessageValidator.validateToNumber(activity, faxout_item.to_number, true);
					// Only this exact validator code shows the invalid-recipient alert; every
					// other return value, including other codes, lets the number through.
					if (errorCode == -2147483646) {
						FaxOutAlertDialog.showInvalidRecipientAlertDialog(activity);
					} else {
						forNumberChoose(didPhone, displayName);
					}
				}
			}
		} else {
			if (!isForChoose) {
				CreateNewMessageAgent mCreateNewMessageAgent = new CreateNewMessageAgent(
						activity);
				mCreateNewMessageAgent.createNewMessage(didPhone,
						displayName, sendFaxFrom);
			} else {
				forNumberChoose(didPhone, displayName);
			}
		}
	}

	/**
	 * Returns the name and number to the starting activity under result code 1 and then finishes
	 * it. Nothing happens once the activity has been cleared.
	 */
	private void forNumberChoose(String didPhone, String displayName) {
		if (activity != null) {
			Intent resultIntent = new Intent();
			resultIntent
					.putExtra(
							"com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME",
							displayName);
			resultIntent
					.putExtra(
							"com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER",
							didPhone);
			activity.setResult(1, resultIntent);
			activity.finish();
		}
	}
}
