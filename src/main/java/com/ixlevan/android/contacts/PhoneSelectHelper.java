/*
 * Builds the list of numbers that can be chosen for one company extension, read from the current
 * row of an extensions cursor. The list holds the extension number itself, the mobile number, and
 * the extension's direct numbers from PhoneNumberDataStore. Every entry carries the row's _id as
 * contact_id and the extension mailbox id as phone_id.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ixlevan.android.datastore.phonenumber.PhoneNumberDataStore;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

public class PhoneSelectHelper {
	
	/**
	 * The cursor must already sit on a row, and a null cursor gives an empty list. actionType 2
	 * leaves out the extension entry, 3 leaves out the mobile and direct numbers, and any other
	 * value includes all of them.
	 */
	public static List<Cont.Acts.TaggedContactPhoneNumber> getExtensionPhoneList(Context context, Cursor ext, int actionType) {
		List<Cont.Acts.TaggedContactPhoneNumber> phoneList = new ArrayList<Cont.Acts.TaggedContactPhoneNumber>();
		if (null == ext) {
			return phoneList;
		}
		
		long id = ext.getLong(ext.getColumnIndex("_id"));
		long mailboxId = ext.getLong(ext.getColumnIndex("ext_mailboxId"));
		// The pin column supplies the number for the extension entry.
		String direct_number = ext.getString(ext.getColumnIndex("pin"));
		
		String cell_number = ext.getString(ext.getColumnIndex("mobilenumber"));
		
		if (actionType != 2) {
	    	Cont.Acts.TaggedContactPhoneNumber pn = new Cont.Acts.TaggedContactPhoneNumber();
	    	pn.contact_id = id;
	    	pn.phone_id = mailboxId;

	    	pn.cpn = new ContactPhoneNumber(direct_number);

	    	pn.numberTag = context.getString(R.string.phone_tag_extension);
	    	phoneList.add(0, pn);			
		}
		
		if (actionType != 3) {
			// An empty or missing mobile number adds no entry.
			if (!TextUtils.isEmpty(cell_number)) {
				Cont.Acts.TaggedContactPhoneNumber pn = new Cont.Acts.TaggedContactPhoneNumber();
				
				pn.contact_id = id;
				pn.phone_id = mailboxId;

				pn.cpn = new ContactPhoneNumber(cell_number);

				pn.numberTag = Cont.acts().getPhoneNumberTag(context, 2L);
				phoneList.add(pn);
			}
			
			List<PhoneNumberDataStore.PhoneNumberRecord> numbers = PhoneNumberDataStore.getPhoneNumbersFromDB(context, mailboxId);
			for (PhoneNumberDataStore.PhoneNumberRecord number : numbers) {
				// Only records whose usageType names DirectNumber, ignoring case, are offered;
				// FaxOnly ones get the direct fax tag and all others the direct number tag.
				if (PhoneNumberUsageType.DirectNumber.name().equalsIgnoreCase(number.usageType)) {
					Cont.Acts.TaggedContactPhoneNumber pn = new Cont.Acts.TaggedContactPhoneNumber();

					pn.contact_id = id;
					pn.phone_id = mailboxId;
					
					pn.cpn = new ContactPhoneNumber(number.phoneNumber);

					if (PhoneNumberType.FaxOnly.name().equalsIgnoreCase(number.type)) {
						pn.numberTag = context.getResources().getString(R.string.direct_fax);
						
					} else {
						pn.numberTag = context.getResources().getString(R.string.direct_number);
					}
					
					phoneList.add(pn);
				} 
			}
		}
		return phoneList;
	}
}
