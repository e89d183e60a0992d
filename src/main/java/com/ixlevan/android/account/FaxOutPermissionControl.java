package com.ixlevan.android.account;

import android.content.Context;

/**
 * Singleton for the fax-out permission check; it keeps no state, so every call re-reads the stored
 * feature flag.
 */
public class FaxOutPermissionControl {

	private static final FaxOutPermissionControl sInstance = new FaxOutPermissionControl();

	/**
	 * the FaxOutPermissionControl singleton instance
	 */
	public static FaxOutPermissionControl getInstance() {
		return sInstance;
	}

	/**
	 * return true if the user has permission of sending fax via RC.
	 */
	public boolean isAccountHasFaxOutPermission(Context context) {
		// Unlike the other ServiceFeatures checks, faxOutEnabled does not require the REST API to
		// be enabled for the user.
		return ServiceFeatures.getInstance().faxOutEnabled(context);
	}
}
