/*
 * Gathers device and app details, puts them into a JSON-like string and encrypts that string.
 * getEncryptedPhoneData asks getAttribute for each attribute in turn and copies each non-null
 * value into an RCJSONStringBuilder. It then passes the builder's string to RCRandomEncryption
 * with fixed keys. Any failure is logged or swallowed, so callers get either the encrypted text or
 * null.
 */
package com.lorsatec.android.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.utils.AppInfo;
import com.lorsatec.android.logging.utils.SystemInfoCollector;
import com.ringcentralapp.android.R;

import java.util.Locale;

/**
 * Class to collect device information.
 *  
 */
public class RCClientInfoCollector {

	final static String TAG = "[RC] RCClientInfoCollector";
	
	/**
	 * One constant per value getAttribute can produce; getEncryptedPhoneData picks which ones to
	 * collect and in what order.
	 */
	enum attributeId {
		APPLICATION_VERSION,
		DEVICE_INFO_OS,
		DEVICE_INFO_MODEL,
		OS_VERSION,
		PROGRAM_BUILD,
		LOCALE,
		MANUFACTURE,
		MANUFACTURE_BRAND,
		UNIQUE_ID,
		CARRIER,
		APPLICATION_ID
	}

	/**
	 * Function to get attribute.
	 * 
	 * @param interestingAttribute enum attributeId, item to get.
	 * @param context Context.
	 * @return attribute value of string.
	 */
	static String getAttribute(attributeId interestingAttribute, Context context) {
		// Stays null when the attribute is null or any step throws, and getEncryptedPhoneData then
		// leaves that field out.
		String result = null;
		// Every Throwable is swallowed with no logging here, so whatever result held at that
		// moment (normally null) is returned.
		try {
			if (interestingAttribute != null) {
				switch (interestingAttribute) {
				case APPLICATION_VERSION:
					// Cases that need a context return an error text instead of null when context
					// is null, so that text is still written into the JSON.
					if (context != null) {
						result = AppInfo.getBuildVersion(context, false);
					} else {
						result = "error:context is null";
					}
					break;
				case DEVICE_INFO_OS:
					result = "Android";
					break;
				case DEVICE_INFO_MODEL:
					result = Build.MODEL;
					break;
				case OS_VERSION:
					result = Build.VERSION.RELEASE;
					break;
				case PROGRAM_BUILD:
					if (context != null) {
						result = context.getString(R.string.svn_revision);
					} else {
						result = "error:context is null";
					}
					break;
				case LOCALE:
					result = Locale.getDefault().toString();
					break;
				case MANUFACTURE:
					result = Build.BRAND;
					break;
				case MANUFACTURE_BRAND:
					result = SystemInfoCollector.getManufacturerName();
					break;
				case UNIQUE_ID:
				    // This case has its own try and no context check: a null context throws inside
				    // it, the throwable is logged and result stays null, so the device id is
				    // simply omitted.
				    try {
						result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					} catch (Throwable e) {
						MktLog.w(TAG, " ", e);
					}
					break;
				case CARRIER:
					if (context != null) {
						// Takes the SIM operator from the telephony service; this only runs when a
						// context is present.
						TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						result = telManager.getSimOperator();
					} else {
						result = "error:context is null";
					}
					break;
				case APPLICATION_ID:
					result = " 2";
					break;
				default:
					break;
				}
			}
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	 * Function to get encrypted phone data string. 
	 * 
	 * @param context Context.
	 * @return encrypted phone data string.
	 */
	public static String getEncryptedPhoneData(Context context) {
		// Each attribute is copied into the builder only when non-null, so missing values never
		// overwrite a field and are left out of the final string.
		RCJSONStringBuilder jsonMaker = new RCJSONStringBuilder();
		String result = null;
		if (jsonMaker != null) {
			try {
				// assigning all JSON builder fields
				String temp = null;

				temp = getAttribute(attributeId.APPLICATION_VERSION, context); 
				if (temp != null) {
					jsonMaker.setApplicationVersion(temp);
				}

				temp = getAttribute(attributeId.DEVICE_INFO_OS, context);
				if (temp != null) {
					jsonMaker.setOperationSystem(temp);
				}

				temp = getAttribute(attributeId.OS_VERSION, context);
				if (temp != null) {
					jsonMaker.setOperationSystemVersion(temp);
				}

				temp = getAttribute(attributeId.DEVICE_INFO_MODEL, context);
				if (temp != null) {
					jsonMaker.setDeviceModel(temp);
				}

				temp = getAttribute(attributeId.LOCALE, context);
				if (temp != null) {
					jsonMaker.setLocale(temp);
				}

				temp = getAttribute(attributeId.MANUFACTURE, context);
				if (temp != null) {
					jsonMaker.setManufacturer(temp);
				}

				temp = getAttribute(attributeId.MANUFACTURE_BRAND, context);
				if (temp != null) {
					jsonMaker.setDeviceBrand(temp);
				}

				temp = getAttribute(attributeId.UNIQUE_ID, context);
				if (temp != null) {
					jsonMaker.setUniqueIdOfDevice(temp);
				}

				temp = getAttribute(attributeId.CARRIER, context);
				if (temp != null) {
					jsonMaker.setCarrier(temp);
				}

				temp = getAttribute(attributeId.APPLICATION_ID, context);
				if (temp != null) {
					jsonMaker.setApplicationId(temp);
				}

				temp = getAttribute(attributeId.APPLICATION_VERSION, context);
				if (temp != null) {
					jsonMaker.setApplicationVersion(temp);
				}

				temp = getAttribute(attributeId.PROGRAM_BUILD, context);
				if (temp != null) {
					jsonMaker.setProgrammBuild(temp);
				}
			} catch (Throwable e) {
				MktLog.w(TAG, " ", e);
			}
		}

		if (jsonMaker != null) {
			// The builder's string is encrypted with fixed caller keys; if encryption throws, the
			// error is logged and null is returned.
			try {
				// create encrypted phone data string
				result = RCRandomEncryption.RCSPCreateRandomEncryptedString(jsonMaker.getJsonString(), 234, 34, 902);
			} catch (Throwable e) {
				MktLog.w(TAG, " ", e);
			}
		}
		return result;
	}	
}
