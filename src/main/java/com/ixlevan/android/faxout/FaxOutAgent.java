/*
 * Checks whether a fax can be started for a recipient and, if so, opens FaxOutMainActivity with
 * the recipient data and a caller tag as intent extras. The checks run in order: the host activity
 * must exist and not be finishing, the user must be allowed to fax, and a non-empty number must
 * pass validation. A failed permission or number check shows its own alert from FaxOutAlertDialog
 * and stops.
 */
package com.ixlevan.android.faxout;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.utils.UserInfo;

public class FaxOutAgent {

	private IxleVanApp mApp;
	private Activity mActivity;
	private boolean DEBUG = false;
	
	/**
	 * Keeps the activity for dialogs and for starting the screen, and its application object as
	 * the Intent's context; the cast requires the activity's application to be an IxleVanApp.
	 */
	public FaxOutAgent(Activity activity) {
		mActivity = activity;
		mApp = (IxleVanApp)mActivity.getApplication();
	}	
	
	public void faxOutStartActivity(FaxOutAgentItem faxout_item, String from) {
		if (DEBUG) {
			Cursor contact_c = null;
			if (faxout_item.contact_id!=0L && !TextUtils.isEmpty(faxout_item.lookup_key)) {
				Uri uri = ContactsContract.Contacts.getLookupUri(faxout_item.contact_id, faxout_item.lookup_key);
				contact_c = IxleVanApp.getContextRC().getContentResolver().query(uri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
				if (contact_c != null) {
					if (contact_c.moveToNext()) {
					}
				}
				if (contact_c!=null && !contact_c.isClosed()) {
					contact_c.close();
				}
				Cursor phone_c = IxleVanApp.getContextRC().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone._ID +" =?", new String[]{faxout_item.phone_id+""}, null);
				if (phone_c != null) {
					if (phone_c.moveToNext()) {
					}
				}
				if (phone_c!=null && !phone_c.isClosed()) {
					phone_c.close();
				}
			} 
		}

		// A missing or finishing activity returns without showing any dialog and without starting
		// anything.
		if (mActivity==null || mActivity.isFinishing()) {
			return;
		}
		if (!UserInfo.isFaxOutAllowed(mActivity)) {
			FaxOutAlertDialog.showNotAllowedFaxOutAlertDialog(mActivity);
			return;
		}
		// An empty number skips validation and still opens the fax screen; otherwise only the
		// result -2147483646 from validateToNumber blocks, and any other result goes on.
		if (!TextUtils.isEmpty(faxout_item.to_number) && MessageValidator.validateToNumber(mActivity, faxout_item.to_number, true) == -2147483646) {
			FaxOutAlertDialog.showInvalidRecipientAlertDialog(mActivity);
			return;
		}
		// The Intent is built on the application context but started from the activity, so the fax
		// screen opens in that activity's task; `from` travels under the entries extra.
		Intent intent = new Intent(mApp, FaxOutMainActivity.class);
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER", faxout_item.to_number);
		intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES", from);
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID", faxout_item.contact_id);
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY", faxout_item.lookup_key);
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_PHONE_ID", faxout_item.phone_id);
		intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME", faxout_item.name);
		mActivity.startActivity(intent);
	}
}
