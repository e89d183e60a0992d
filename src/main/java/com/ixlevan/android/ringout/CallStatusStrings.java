/*
 * Maps status names, as plain strings, to Android string resource IDs, with one table for the
 * user's side of a RingOut call and one for the other party's. Both tables are filled once by the
 * static initializer and are read directly through their package-visible static fields.
 */
package com.ixlevan.android.ringout;

import com.ringcentralapp.android.R;

import java.util.HashMap;

public class CallStatusStrings {
	/**
	 * user-side status names; "Success" has an entry only in the party table, so looking it up
	 * here gets null from HashMap.get.
	 */
	static HashMap<String, Integer> sUserStatusStrings = new HashMap<String, Integer>();
	static HashMap<String, Integer> sPartyStatusStrings = new HashMap<String, Integer>();
	/**
	 * runs once when the class is loaded, before any code can read either map; keys must match
	 * exactly, case included.
	 */
	static 
	{
		sUserStatusStrings.put("InProgress",R.string.ringout_userStatus_eInProgress);
		sUserStatusStrings.put("Busy", R.string.ringout_userStatus_eBusy);
		sUserStatusStrings.put("NoAnswer", R.string.ringout_userStatus_eNoAnswer);
		sUserStatusStrings.put("Rejected", R.string.ringout_userStatus_eRejected);
		sUserStatusStrings.put("GenericError", R.string.ringout_userStatus_eGenericError);
		sUserStatusStrings.put("Finished",R.string.ringout_userStatus_eFinished);
		sUserStatusStrings.put("InternationalDisabled",R.string.ringout_userStatus_eInternationalDisabled);
		sUserStatusStrings.put("DestinationBlocked",R.string.ringout_userStatus_eDestinationBlocked);
		sUserStatusStrings.put("NotEnoughFunds",R.string.ringout_userStatus_eNotEnoughFunds);
		
		sPartyStatusStrings.put("InProgress",R.string.ringout_partyStatus_eInProgress);
		sPartyStatusStrings.put("Busy",R.string.ringout_partyStatus_eBusy);
		sPartyStatusStrings.put("NoAnswer",R.string.ringout_partyStatus_eNoAnswer);
		sPartyStatusStrings.put("Rejected",R.string.ringout_partyStatus_eRejected);
		sPartyStatusStrings.put("GenericError",R.string.ringout_partyStatus_eGenericError);	
		sPartyStatusStrings.put("InternationalDisabled",R.string.ringout_partyStatus_eInternationalDisabled);
		sPartyStatusStrings.put("DestinationBlocked",R.string.ringout_partyStatus_eDestinationBlocked);
		sPartyStatusStrings.put("NotEnoughFunds",R.string.ringout_partyStatus_eNotEnoughFunds);	
		sPartyStatusStrings.put("Finished",R.string.ringout_partyStatus_eFinished);
		sPartyStatusStrings.put("Success",R.string.ringout_partyStatus_eSuccess);
		
	}
}
