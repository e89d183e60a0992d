/*
 * Checks a transfer target number and shows an error dialog for each rejection. validateNumber
 * runs its checks in order: emptiness, parser validity, and special or emergency numbers. It then
 * does either an extension lookup for short numbers or account-based region and international
 * checks read from the account_info provider. The first failing check ends validation, and two
 * account-data failures return false without any dialog. The dialog helpers flag a
 * VoipCallStatusActivity host as showing a dialog until the user closes it.
 */
package com.ixlevan.android.voip;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCacheList;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

import java.util.ArrayList;

public class TransferNumberValidation {
	public static boolean validateNumber(Context context, String toNumber) {
		if (TextUtils.isEmpty(toNumber)) {
			MktLog.e("[RC]TransferNumberValidation", "Empty TO number; validation failed");
			showDialog(context, R.string.dialog_transfer_error_invalid_number_title, R.string.dialog_transfer_error_invalid_number_message);
			return false;
		}
		PhoneNumberParser parser = PhoneUtils.getParser();
		PhoneNumber toNumberParsed = parser.parse(toNumber);
		// A null parse result and a parsed but invalid number both get the same invalid-number
		// dialog.
		if (toNumberParsed == null || !toNumberParsed.isValid) { 
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.e("[RC]TransferNumberValidation", "Invalid TO number (1): " + toNumber + "; validation failed");
			}
			showDialog(context, R.string.dialog_transfer_error_invalid_number_title, R.string.dialog_transfer_error_invalid_number_message);
			return false;
		}
		//phone number parsed
        if(UserInfo.isSupportSpecialNumber(context)){
            // Accounts with special-number support are checked against the cached special-number
            // list instead of the parser's flags below.
            ArrayList<String> specialNumberList = SpecialNumberCacheList.getSpecialNumberList();
            if(SpecialNumberCacheList.isASpecialNumber(specialNumberList, toNumberParsed)){
                showDialog(context, R.string.dialog_transfer_error_invalid_number_title, R.string.dialog_transfer_error_special_number_message);
                return false;
            }
        }else{
            // A true result rejects with the emergency-number message. It is tested before
            // isSpecialNumber, so that message wins when both apply.
            if(SpecialNumberCacheList.usePhoneParserForNativeDial(toNumberParsed,toNumber)){
                showDialog(context, R.string.dialog_transfer_error_invalid_number_title, R.string.dialog_transfer_error_emergency_number_message);
                return false;
            }
            if(toNumberParsed.isSpecialNumber){
                showDialog(context, R.string.dialog_transfer_error_invalid_number_title, R.string.dialog_transfer_error_special_number_message);
                return false;
            }
        }
		// Short numbers are treated as extensions. One is valid only if the current mailbox has an
		// extension with that pin, and it skips all account checks below.
		if (toNumberParsed.isShortNumber) {
			if (!checkExtension(context, toNumber)) {
				showDialog(context, R.string.dialog_transfer_error_invalid_extension_title, R.string.dialog_transfer_error_invalid_extension_message);
				return false;
			}
			return true;
		}
		// The account's own number decides which region rules apply to the target.
		long mailfoxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
		Cursor cur = context.getContentResolver().query(UriHelper.getUri("account_info", mailfoxId), new String[]{"mailboxId", "ACCOUNT_NUMBER", "FREE", "TIER_SETTINGS"}, null, null, null);
        // Missing account data fails without a dialog, and the cursor is closed on both paths.
        if (cur == null || cur.getCount() == 0) {
        	MktLog.e("[RC]TransferNumberValidation", "No account data; validation failed");
        	if (cur != null) {
        		cur.close();
        	}
        	return false;
        }
        cur.moveToFirst();
        String account_number = cur.getString(cur.getColumnIndex("ACCOUNT_NUMBER"));
        cur.getLong(cur.getColumnIndex("TIER_SETTINGS"));
        // Any nonzero FREE value marks a free account, which only changes the wording of the
        // international error.
        boolean account_free = (cur.getInt(cur.getColumnIndex("FREE")) != 0);
        cur.close();
        PhoneNumber account_number_parsed = parser.parse(account_number);
        if (account_number_parsed == null) {
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.e("[RC]TransferNumberValidation", "Invalid account number: " + account_number);
			}
			return false;
        }
        // A USA or Canada account may only transfer to numbers the parser marks USA-valid. For
        // example, a North American account number with an overseas target is rejected here.
        if (account_number_parsed.isUSAOrCanada && !toNumberParsed.isUSAValid) { 
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.e("[RC]TransferNumberValidation", "Invalid TO number (2): " + toNumberParsed.numRaw + "; validation failed");
			}
			showDialog(context, R.string.dialog_transfer_error_invalid_number_title, R.string.dialog_transfer_error_invalid_number_message);
			return false;
        }
        // International targets are rejected only when the mailbox lacks the international calling
        // feature.
        if (!RCMProviderHelper.isInternationalCallingFeatureEnabled(context, mailfoxId)
        		&& account_number_parsed.isInternationalCallTo(toNumberParsed)) {
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.e("[RC]TransferNumberValidation", "Invalid TO number international " + "toNumber: " + toNumber);
				MktLog.e("[RC]TransferNumberValidation", "Invalid TO number international " + "account_number: " + account_number);
				MktLog.e("[RC]TransferNumberValidation", "Invalid TO number international " + "account_free: " + account_free);
			}
        	if (account_free) {
        		showDialog(context, R.string.dialog_transfer_error_cannot_transfer_title, R.string.dialog_transfer_error_free_account_no_international_call_message);
        	} else {
        		showDialog(context, R.string.dialog_transfer_error_cannot_transfer_title, R.string.dialog_transfer_error_account_no_international_call_message);
        	}
        	return false;
        }
		return true;
	}
	
	/**
	 * Matches extNum exactly against the pin column of the current mailbox's extensions, and any
	 * matching row makes it valid.
	 */
	private static boolean checkExtension(Context context, String extNum) {
		Cursor cur = context.getContentResolver().query(
				UriHelper.getUri("extensions", 
						CurrentUserSettings.getSettings(context).getCurrentMailboxId()), 
						   new String[]{"mailboxId", "pin"}, 
						   "pin =? ",
						   new String[]{extNum},
						   null);
		boolean valid = (cur.getCount() > 0);
		cur.close();
		if (!valid && BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.w("[RC]TransferNumberValidation", "No such extension: " + extNum + "; validation failed");
		}
		return valid;
	}

	private static void showDialog(Context context, int titleRes, int descriptionRes) {
		String title = context.getResources().getString(titleRes);
		String description = context.getResources().getString(descriptionRes);
		showDialog(context, title, description);
	}
	
	@SuppressWarnings("deprecation")
    private static void showDialog(Context context, String errorTitle, String errorText) {
		// Only a VoipCallStatusActivity host is told about the dialog; for other contexts the flag
		// calls are skipped.
		final VoipCallStatusActivity voipActivity = (context instanceof VoipCallStatusActivity) ? (VoipCallStatusActivity)context : null;
		if (voipActivity != null) {
			voipActivity.setDialogShowing(true);
		}
		RcAlertDialog.getBuilder(context)
		.setTitle(errorTitle)
		.setIcon(R.drawable.symbol_exclamation)
		.setMessage(errorText)
		.setPositiveButton(R.string.dialog_btn_ok, 
			new DialogInterface.OnClickListener() {  
				@Override
		    	public void onClick(DialogInterface dialog, int whichButton){
					if (voipActivity != null) {
						voipActivity.setDialogShowing(false);
					}
					dialog.dismiss();
				}			  
			} )
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
		    	public void onCancel(DialogInterface dialog) {
		    		// Back-press cancels the dialog and clears the flag here. Closing through the
		    		// OK button does not fire this cancel listener, so that path clears the flag
		    		// separately.
		    		if (voipActivity != null) {
		    			voipActivity.setDialogShowing(false);
		    		}
		    	}
		    }
			)
			.create()
			.show();
	}
}
