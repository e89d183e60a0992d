package com.ixlevan.android.account;

import android.content.Context;

import com.ixlevan.android.utils.NumericVersion;
import com.ixlevan.android.utils.UserInfo;

public class VoipCallingPermissionControl {

	private static final VoipCallingPermissionControl sInstance = new VoipCallingPermissionControl();

	/**
	 * the VoipCallingPermissionControl singleton instance
	 */
	public static VoipCallingPermissionControl getInstance() {
		return sInstance;
	}

	/**
	 * The constant is named 5.0.2 but built as (5, 2, 0, 0); it is not used in this class.
	 */
	public static final NumericVersion VERSION_5_0_2_x = new NumericVersion(5, 2, 0, 0);

	/**
	 * return true if the user has permission of voip calling
	 */
	public boolean isAccountHasVoipCallingPermission(Context context) {
		// Delegates entirely to UserInfo; no feature flag is read here.
		return UserInfo.isVoipCallingAllowed(context);
	}
}
