package com.ixlevan.android.account;

import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.UserInfo;

/**
 * The ServiceFeatures is uesed for get any RC features
 */
public class ServiceFeatures {
	private static final String TAG = "[RC]ServiceFeatures"; //$NON-NLS-1$

	private static final ServiceFeatures sInstance = new ServiceFeatures();

	private ServiceFeatures() {
	}

	/**
	 * the ServiceFeatures singleton instance
	 */
	public static ServiceFeatures getInstance() {
		return sInstance;
	}
	
	/**
	 * Return SMS enabled
	 * @param context current context
	 * @return If return true os sms enable,else return false;
	 */
	public synchronized boolean smsEnabled(Context context) {
		boolean result = false;

		if (!UserInfo.isRestApiEnabled(context)) {
			MktLog.w(TAG, "smsEnabled(): old user; return false"); //$NON-NLS-1$
		} else {
			
			String result_str = RCMProviderHelper
					.simpleQueryWithMailboxId(context, "service_extension_info",
							"SMS_ENABLED");

			// A non-numeric stored value would throw NumberFormatException; any nonzero integer
			// counts as enabled.
			if (!TextUtils.isEmpty(result_str) && Integer.valueOf(result_str).intValue() != 0) {
				result = true;
			} 
			
			MktLog.w(TAG, "smsEnabled(): return " + result); //$NON-NLS-1$
		}
		return result;
	}
	
	/**
	 * Return pager enabled
	 * @param context current context
	 * @return If return true os pager enable,else return false;
	 */
	public synchronized boolean pagerEnabled(Context context) {
		boolean result = false;
		
		if (!UserInfo.isRestApiEnabled(context)) {
			MktLog.w(TAG, "pagerEnabled(): old user; return false"); //$NON-NLS-1$
		} else {
			
			String result_str = RCMProviderHelper
					.simpleQueryWithMailboxId(context, "service_extension_info",
							"PAGER_ENABLED");

			if (!TextUtils.isEmpty(result_str) && Integer.valueOf(result_str).intValue() != 0) {
				result = true;
			} 
			
			MktLog.i(TAG, "pagerEnabled(): return " + result); //$NON-NLS-1$
		}
		return result;
	}
	

	/**
	 * Return Fax out enabled
	 * @param context current context
	 * @return If return true os fax out enable,else return false;
	 */
	public synchronized boolean faxOutEnabled(Context context) {
		boolean result = false;
		
		// check fax out service
		String result_str = RCMProviderHelper
				.simpleQueryWithMailboxId(context, "service_extension_info",
						"FAX_ENABLED");

		if (!TextUtils.isEmpty(result_str) && Integer.valueOf(result_str).intValue() != 0) {
			result = true;
		}

		MktLog.i(TAG, "faxOutEnabled(): return " + result); //$NON-NLS-1$
		return result;
	}
	
	/**
	 * Return conference enabled
	 * @param context current context
	 * @return If return true os conference enable,else return false;
	 */
	public synchronized boolean conferenceEnabled(Context context) {
		boolean result = false;
		
		if (!UserInfo.isRestApiEnabled(context)) {
			MktLog.w(TAG, "conferenceEnabled(): old user; return false"); //$NON-NLS-1$
		} else {
			// check conference service
			String result_str = RCMProviderHelper
					.simpleQueryWithMailboxId(context, "service_extension_info",
							"CONFERENCING_ENABLED");
	
			if (!TextUtils.isEmpty(result_str) && Integer.valueOf(result_str).intValue() != 0) {
				result = true;
			} 
			
			MktLog.i(TAG, "conferenceEnabled(): return " + result); //$NON-NLS-1$
		}
		
		return result;
	}
	
	/**
	 * Return voip calling enabled
	 * @param context current context
	 * @return If return true os voip calling enable,else return false;
	 */
	public synchronized boolean voipCallingEnabled(Context context) {
		boolean result = false;
				
		if (!UserInfo.isRestApiEnabled(context)) {
			MktLog.w(TAG, "voipCallingEnabled(): old user; return false"); //$NON-NLS-1$
		} else {
			// check voip calling service
			String result_str = RCMProviderHelper
					.simpleQueryWithMailboxId(context, "service_extension_info",
							"VOIPCALLING_ENABLED");
	
			if (!TextUtils.isEmpty(result_str) && Integer.valueOf(result_str).intValue() != 0) {
				result = true;
			} 
			
			MktLog.i(TAG, "voipCallingEnabled(): return " + result); //$NON-NLS-1$
		}
		
		return result;
	}
	
	/**
	 * Return presence enabled
	 * @param context current context
	 * @return If return true os presence enable,else return false;
	 */
	public synchronized boolean presenceEnabled(Context context) {
		boolean result = false;
		
		if (!UserInfo.isRestApiEnabled(context)) {
			MktLog.w(TAG, "presenceEnabled(): old user; return false"); //$NON-NLS-1$
		} else {
			
			String result_str = RCMProviderHelper
					.simpleQueryWithMailboxId(context, "service_extension_info",
							"PRESENCE_ENABLED");
	
			if (!TextUtils.isEmpty(result_str) && Integer.valueOf(result_str).intValue() != 0) {
				result = true;
			} 
			
			MktLog.i(TAG, "presenceEnabled(): return " + result); //$NON-NLS-1$
		}
		
		return result;
	}
	
}
