package com.ixlevan.android.account;

import android.content.Context;
import android.database.Cursor;

import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;

public class TextPermissionControl {

	private static final TextPermissionControl sInstance = new TextPermissionControl();

	/**
	 * the TextPermissionControl singleton instance
	 */
	public static TextPermissionControl getInstance() {
		return sInstance;
	}

	/**
	 * return true if the user has permission of showing texts via RC ( both SMS and Pager ).
	 */
	public boolean isAccountHasShowTextPermission(Context context) {
		// Showing texts needs only receiving to be enabled for either SMS or pager.
		long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
		return RCMProviderHelper.isSMSReceivingFeatureEnabled(context, mailboxId)
				|| RCMProviderHelper.isPagerReceivingFeatureEnabled(context, mailboxId);
	}

	/**
	 * return true if the user has permission of sending texts via RC ( both SMS and Pager ).
	 */
	public boolean isAccountHasTextPermission(Context context) {
		boolean result = false;
		long mailbox_id = CurrentUserSettings.getSettings(context).getCurrentMailboxId();

		boolean sms_enabled = false, pager_enabled = false;
		Cursor c = null;
		try {
			c = context
					.getContentResolver()
					.query(UriHelper.getUri("service_extension_info", mailbox_id),
							new String[] { "SMS_ENABLED",
									"PAGER_ENABLED" }, null, null, null);
			// Only the first row is read; with no row both flags stay false.
			if (c != null && c.moveToNext()) {
				sms_enabled = (c.getInt(0) != 0);
				pager_enabled = (c.getInt(1) != 0);
			}
		} finally {
			// Close failures are swallowed so they cannot replace an exception from the query.
			try {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			} catch (Exception e) {
				// no action
			}
		}

		if (sms_enabled || pager_enabled) {
			result = true;
		}

		return result;
	}
	
	/**
	 * return true if should display a separate icon for sending text. 
	 */
	public boolean isSendTextIconShow(Context context) {
		// The separate send icon follows the send permission exactly.
		return isAccountHasTextPermission(context);
	}
}
