/*
 * Answers questions about the logged-in user's account type and permissions, mostly by reading
 * stored account data through RCMProviderHelper, keyed by the current mailbox id from
 * CurrentUserSettings. Is5_1_0_FaxTier relies on getTierServiceType. That method uses
 * judgeFaxerByServiceInfo's API version comparison to choose between the single-extension-mode
 * flag and keyword matching on the stored tier string. Brand checks compare the trimmed stored
 * brand id against fixed values. Several methods return constant true or a static flag without
 * reading any data.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.RCMConstants;
import com.ixlevan.android.account.ServiceFeatures;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;

public class UserInfo {

	private static boolean sExtensionsAllowed = true; // always on
	/**
	 * sCallerIdsAllowed and sDndAllowed are never reassigned in this class, so callerIdsAllowed
	 * and dndAllowed return true.
	 */
	private static boolean sCallerIdsAllowed = true;
	private static boolean sDndAllowed = true; // always on

	private final static String TAG = "[RC]UserInfo";

	/*
	 * is 5.1.0 fax tier,or newer version ,the fax API tier use same tier
	 * API(getTierServiceType()) as normal,account weather is fax or not can be
	 * based on advanced service info
	 */
	public static boolean Is5_1_0_FaxTier(Context context) {
		// True only when getTierServiceType yields 4. That happens through single-extension mode
		// on a new enough API, or through a tier string containing "Fax" or "Bussiness".
		return 4 == getTierServiceType(context);
	}

	/**
	 * Logged in user type. (Type recognized is always for default extension.)
	 * 
	 * @param context
	 * @return 1 for admin, 2 for generic user, 3 for department,
	 *         4 for voicemail, 5 for announcement, 6 for shared lines group
	 */
	public static int getUserType(Context context) {
		int userType;
        // The admin test runs first, so an admin whose extension type is "Department" still gets
        // 1, not 3.
        if (RCMProviderHelper.isAdminUser(context, CurrentUserSettings.getSettings(context).getCurrentMailboxId())) {
            userType = 1;
        } else {
            final String loginExtType = RCMProviderHelper.getExtensionType(context);
            if ("Department".equals(loginExtType)) {
                userType = 3;
            } else if ("Voicemail".equals(loginExtType)) {
                userType = 4;
            } else if ("Announcement".equals(loginExtType)) {
                userType = 5;
            } else if ("SharedLinesGroup".equalsIgnoreCase(loginExtType)) {
                userType = 6;
            } else {
                userType = 2;
            }
        }
		QaLog.d(TAG, "getUserType(): return " + userType);
		return userType;
	}

	/*
	 * These type (Dept, VM, Anno, SL) should pop up "no call permission" dialog
	 */
	public static boolean IsOtherTypeShouldPopUpNotHasCallPermissionDialog(Context context) {
		// Matches the same four extension types as getUserType but skips the admin test. An admin
		// with a "Voicemail" extension type therefore gets true here, while getUserType returns 1.
		boolean ret = false;

		final String loginExtType = RCMProviderHelper.getExtensionType(context);
		if ("Department".equals(loginExtType) || "Voicemail".equals(loginExtType)
				|| "Announcement".equals(loginExtType) || "SharedLinesGroup".equalsIgnoreCase(loginExtType)) {
			ret = true;
		}

		return ret;
	}

	public static String getAccountLabel(Context context) {
		ContactPhoneNumber loginNum = new ContactPhoneNumber(RCMProviderHelper.getLoginNumber(context));
		String accountNumber = loginNum.getLocalCanonical();

		String accountExt = RCMProviderHelper.getLoginExt(context);

		// A null or blank extension leaves the bare local number. An extension of " 101 " is
		// trimmed and appended as "<number> x 101".
		if (accountExt != null) {
			accountExt = accountExt.trim();
			// Append the extension to the account number
			if (accountExt.length() > 0) {
				accountNumber = accountNumber + " x " + accountExt;
			}
		}

		return accountNumber;
	}

	public static boolean judgeFaxerByServiceInfo(Context ctx) {
		String versionStrFromPref = RCMProviderHelper.getServiceApiVersion(ctx);
		// Returns true when the stored service API version is equal to or newer than
		// RCMConstants.MIN_VERSION_FOR_JUDGE_FAXTER_BY_SERVICE_INFO.
		NumericVersion mbApiVersionFromPref = NumericVersion.parse(versionStrFromPref);
		return mbApiVersionFromPref.compareTo(RCMConstants.MIN_VERSION_FOR_JUDGE_FAXTER_BY_SERVICE_INFO) >= 0;
	}

	/**
	 * @return 4 for fax tier, 1 for regular tier
	 */
	public static int getTierServiceType(Context context) {
		// tier
		int tierServiceValue;
		// judge weather is fax by service info
		if (judgeFaxerByServiceInfo(context)) {
			// On the newer API path, single-extension mode for the current mailbox alone decides
			// the fax tier; the stored tier string is not read.
			final boolean isSingleExtMode = RCMProviderHelper.isSingleExtensionModeEnabled(context,
					CurrentUserSettings.getSettings(context).getCurrentMailboxId());
			if (isSingleExtMode) {
				MktLog.i(TAG, "getTierServiceType  api version  > 6.0 this account is fax tier");
				tierServiceValue = 4;
			} else {
				tierServiceValue = 1;
			}
		} else {
			// if not version > 6.0
			String tierServiceStr = RCMProviderHelper.getTierServiceType(context);
			// Older API versions fall back to keyword matching on the stored tier string.
			tierServiceValue = getTierServiceTypeByString(context, tierServiceStr);
		}
		return tierServiceValue;
	}

	public static boolean hasCallPermission(Context context) {
		// specific account info
		final long accountId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
		// Either RingOut or VoIP calling being enabled for the current mailbox is enough to grant
		// call permission.
		return RCMProviderHelper.isRingOutFeatureEnabled(context, accountId) || RCMProviderHelper.isVoipCallingFeatureEnabled(context, accountId);
	}

	public static int getTierServiceTypeByString(Context context, String tierServiceStr) {
			if (tierServiceStr != null) {
				// After trimming, matching is a case-sensitive substring search. "Fax Tier" gives
				// 4, "fax" gives 1, and a null string gives 1.
				final String faxStr = tierServiceStr.trim();
				// contain the fax flag
				if (faxStr.contains("Fax")//
						|| faxStr.contains("Bussiness")) {
					MktLog.i(TAG, "getTierServiceTypeByString is fax tier");
					return 4;
				}
			}
			return 1;
	}

	public static boolean callerIdsAllowed() {
		return sCallerIdsAllowed;
	}

	public static boolean dndAllowed() {
		return sDndAllowed;
	}

	public static boolean isVoIPForAccountEnabled(Context ctx) {
		return RCMProviderHelper.isVoipCallingFeatureEnabled(ctx, CurrentUserSettings.getSettings(ctx).getCurrentMailboxId());
	}

	public static boolean hasConferencePermission(Context context) {
		// The answer comes from ServiceFeatures rather than from the stored mailbox features that
		// RCMProviderHelper reads.
		boolean isVoipCallingAllowed = ServiceFeatures.getInstance().conferenceEnabled(context);
		return isVoipCallingAllowed;
	}

	public static boolean isVoipCallingAllowed(Context context) {
		final long myAccountId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
		return RCMProviderHelper.isVoipCallingFeatureEnabled(context, myAccountId);
	}

	/**
	 * Unlike isVoipCallingAllowed and isVoIPForAccountEnabled, which both read the current
	 * mailbox's stored VoIP feature, this method asks ServiceFeatures.
	 */
	public static boolean hasVoipCallingPermission(Context context) {
		boolean isVoipCallingAllowed = ServiceFeatures.getInstance().voipCallingEnabled(context);
		return isVoipCallingAllowed;
	}

	/**
	 * Constant true; ctx is not read. The same holds for isCallLogRestApiEnabled,
	 * isFaxOutMultiAttachmentsEnabled, isFaxOutEnabled, isSupportCallControl and
	 * isSupportSpecialNumber.
	 */
	public static boolean isRestApiEnabled(Context ctx) {
        return true;
	}

    public static boolean isCallLogRestApiEnabled(Context ctx) {
        return true;
    }

	public static boolean isCanadaAccount(Context ctx) {
		String brandId = RCMProviderHelper.getBrandId(ctx);
		// TextUtils.isEmpty guards against both null and empty before trim, so a missing brand id
		// yields false. Surrounding whitespace in a stored id is ignored. isRCCA performs the same
		// comparison against 3610.
		boolean isCanadaAccount = !TextUtils.isEmpty(brandId) && brandId.trim().equals(String.valueOf(3610));

		return isCanadaAccount;
	}

	public static boolean isUKAccount(Context ctx) {
		String brandId = RCMProviderHelper.getBrandId(ctx);
		boolean isUKAccount = !TextUtils.isEmpty(brandId) && brandId.trim().equals(String.valueOf(3710));

		return isUKAccount;
	}

	public static boolean isRCCA(Context ctx) {
		String brandId = RCMProviderHelper.getBrandId(ctx);
		boolean isRCCAAccount = !TextUtils.isEmpty(brandId) && brandId.trim().equals(String.valueOf(3610));

		return isRCCAAccount;
	}

	public static boolean isTELUS(Context ctx) {
		String brandId = RCMProviderHelper.getBrandId(ctx);
		boolean isTELUSAccount = !TextUtils.isEmpty(brandId) && brandId.trim().equals(String.valueOf(7310));

		return isTELUSAccount;
	}

	public static boolean isRCUS(Context ctx) {
		String brandId = RCMProviderHelper.getBrandId(ctx);
		boolean isRCUSAccount = !TextUtils.isEmpty(brandId) && brandId.trim().equals(String.valueOf(1210));

		return isRCUSAccount;
	}

	public static boolean isATTAccount(Context ctx) {
		String brandId = RCMProviderHelper.getBrandId(ctx);

		// Either of the two brand ids, 3410 or 3420, gives true.
		boolean isAttAccount  = !TextUtils.isEmpty(brandId) &&
				(brandId.trim().equals(String.valueOf(3410))
						|| brandId.trim().equals(String.valueOf(3420)));

		return isAttAccount;
	}

	public static boolean isFaxOutMultiAttachmentsEnabled(Context ctx) {
			return true;
	}

	public static boolean isFaxOutEnabled(Context ctx) {
	    return true;
	}

	/**
	 * Unlike the constant isFaxOutEnabled, this reads the fax feature flag stored for the current
	 * mailbox.
	 */
	public static boolean isFaxOutAllowed(Context context) {
		// specific account info
		final long accountId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
		return RCMProviderHelper.isFaxFeatureEnabled(context, accountId);
	}

	public static boolean isSupportCallControl(Context ctx) {
			return true;
	}

	/**
	 * The only isSupport method that reads data, here through ServiceFeatures' presence flag.
	 */
	public static boolean isSupportPresence(Context ctx) {
			return ServiceFeatures.getInstance().presenceEnabled(ctx);
	}

    public static boolean isSupportSpecialNumber(Context ctx) {
            return true;
    }
}
