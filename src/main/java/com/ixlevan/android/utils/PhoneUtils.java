/*
 * Phone number helpers that compare numbers by their digits, clean display names, and keep two
 * shared parsers that are loaded lazily under a lock. getParser, getPhoneNumber,
 * setStationLocation and getParserSettingsDescription all go through ensureParsersLoaded first.
 * setStationLocation changes the station location of the shared current parser and can broadcast
 * the chosen values to other processes. The call-state checks read the TelephonyManager state.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberFormatter;
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.phoneparser.PhoneNumberParserConfiguration;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneUtils {

	/**
	 * Both parsers are written only inside ensureParsersLoaded while s_lock is held.
	 */
	private static PhoneNumberParser s_current_parser = null;
	private static PhoneNumberParser s_vanity_parser = null;
	private static final Object s_lock = new Object();
	/**
	 * Becomes true only after the data and both parsers are set up, so a failed load is retried on
	 * the next call.
	 */
	private static boolean s_initialized = false;

	/**
	 * Two empty or null numbers count as equal, and only one being empty counts as unequal; for
	 * example "650-555" and "(650) 555" are equal because only the digit sequences are compared.
	 */
	public static boolean equals(String phoneNum1, String phoneNum2) {
		if (TextUtils.isEmpty(phoneNum1) && TextUtils.isEmpty(phoneNum2)) {
			return true;
		}
		if (TextUtils.isEmpty(phoneNum1) || TextUtils.isEmpty(phoneNum2)) {
			return false;
		}

		int len1 = phoneNum1.length();
		int len2 = phoneNum2.length();

		int i = 0;
		int j = 0;
		char ch1 = 0;
		char ch2 = 0;
		// Compare digits only, skipping any other symbols
		while (true) {
			// When i has reached len1, ch1 keeps a stale value, but the length checks below return
			// before it is compared.
			if (i < len1) {
				ch1 = phoneNum1.charAt(i);
				if (!Character.isDigit(ch1)) {
					i++;
					continue;
				}
			}
			while (j < len2) {
				ch2 = phoneNum2.charAt(j);
				if (Character.isDigit(ch2)) {
					break;
				}
				j++;
			}
			if (i == len1 && j == len2) {
				return true;
			}
			// Only one side ran out of digits, so one number has more digits than the other.
			if (i == len1 || j == len2) {
				return false;
			}
			if (ch1 != ch2) {
				return false;
			}
			i++;
			j++;
		}
	}
	
	public static PhoneNumberParser getParser() {
		PhoneUtils.ensureParsersLoaded();
		return PhoneUtils.s_current_parser;
			
	}

	/**
	 * The anchored pattern matches at most once and removes a leading "+" with any 1s and spaces
	 * after it. If the rest holds only phone symbols, spaces, dashes, brackets and pluses are
	 * stripped, so "+1 (650) 555-1234" gives "6505551234". Text with letters is returned with only
	 * the prefix removed.
	 */
	public static String parseDisplayName(String displayName) {
		String pattern = "^\\+[1]*\\s*";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(displayName);
		int start = 0;
		while (m.find()) {
			start = m.end();
		}
		String s = displayName.substring(start, displayName.length());
		
		Pattern onlyTel = Pattern.compile("[\\d\\+\\-\\(\\)\\s]*$");
		Matcher onlyTelMatch = onlyTel.matcher(s);
		if (onlyTelMatch.matches()) {
			return s.replaceAll(" ", "").replaceAll("-", "")
					.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("\\+", "");
		}
		return s;
	}

	/**
	 * Each failure logs and returns without setting s_initialized, and s_current_parser may
	 * already be assigned from the partial run. Both parsers start with the same station location.
	 */
	private static final void ensureParsersLoaded() {
		
		synchronized (PhoneUtils.s_lock) {
			if (!PhoneUtils.s_initialized) {

				
                try {
					if (!com.ixlevan.android.phoneparser.PhoneNumberParserConfiguration.isDataLoaded()) {
						com.ixlevan.android.phoneparser.PhoneNumberParserConfiguration.loadData();						
					}
				} catch (Exception ex) {
					MktLog.w("[RC]PhoneUtils", "ensureParsersLoaded:load data:failed:"
							+ ex.getMessage());
					return;
				}
               
				
				try {
					PhoneUtils.s_current_parser = com.ixlevan.android.phoneparser.PhoneNumberParserConfiguration
							.getNewParser();
					// TODO: What numbers to use as defaults ?!?!
					PhoneUtils.s_current_parser.setStationLocation("44",
							"1805", "00");
				} catch (Exception ex) {
					MktLog.w("[RC]PhoneUtils",
							"ensureParsersLoaded:default parser creation::failed:"
							+ ex.getMessage());
					return;
				}

				try {
					PhoneUtils.s_vanity_parser = com.ixlevan.android.phoneparser.PhoneNumberParserConfiguration
							.getNewParser();
					// TODO: What numbers to use as defaults ?!?!
					PhoneUtils.s_vanity_parser.setStationLocation("44",
							"1805", "00");
				} catch (Exception ex) {
					MktLog.w("[RC]PhoneUtils",
							"ensureParsersLoaded:vanity parser creation::failed:"
									+ ex.getMessage());
					return;
				}
            
				s_initialized = true;
			}
		}
	}
	
	/**
	 * Nothing happens when loginNumber is empty. The login number is used unless it is toll-free.
	 * Otherwise the device number is used if it is fully valid, both numbers are valid US numbers,
	 * and the parser's country name for the device's country and area code is "United States".
	 */
	public static void setStationLocation(String deviceNumber, String loginNumber, boolean notify, Context context) {		

		if(!TextUtils.isEmpty(loginNumber) ) {
			PhoneNumber phone_number_device = getPhoneNumber(deviceNumber, new PhoneNumber());
			PhoneNumber phone_number_login = getPhoneNumber(loginNumber, new PhoneNumber());								
			
			PhoneNumber phone_number = null;
			if(phone_number_login != null && !phone_number_login.isTollFree )
				phone_number = phone_number_login;
		    else if(phone_number_device != null && phone_number_device.isFullValid && phone_number_login.isUSANumberAndValid && phone_number_device.isUSANumberAndValid) {
		    	PhoneNumberParser parser = PhoneUtils.getParser();
		    	String key = phone_number_device.countryCode + phone_number_device.areaCode;
		    	String countryName = parser.getCountrySettingsByKey(key).getName();
		    	if("United States".equals(countryName))
					phone_number = phone_number_device;			    		    
			} 

	
			String countryCode = "";
			String areaCode = "";
	
			if (phone_number != null) {
				countryCode = phone_number.countryCode;
				areaCode = phone_number.areaCode;
			} else {
				// Only the country code of the login number is used, area code stays empty
				countryCode = phone_number_login.countryCode;
			}
			// "011" is the prefix for every login country except "United Kingdom", which gets
			// "00".
			String internationalPrefix = "011";
			if("United Kingdom".equals(phone_number_login.countryName)) {
				internationalPrefix = "00";
			}
            int pid = android.os.Process.myPid();
			boolean stationLocationSet = false;
			// The parser is read directly from the field below, so it must be loaded here.
			ensureParsersLoaded();
			stationLocationSet = PhoneUtils.s_current_parser
					.isStationLocationSetTo(countryCode, areaCode,
							internationalPrefix);
			// The parser is updated only when its location differs. A broadcast is still sent
			// whenever notify is true, so other processes stay in step.
			if (!stationLocationSet) {
				MktLog.w("[RC]PhoneUtils",
						"Phone Parser station location changed to: country code ["
								+ countryCode + "], area code ["
								+ areaCode + "] by pid:" + pid);
				PhoneUtils.s_current_parser.setStationLocation(countryCode,
						areaCode, internationalPrefix);
			} else {
				if (notify)
					MktLog.i("[RC]PhoneUtils",
							"Phone Parser station location not changed in pid:"
									+ pid
									+ ", however, notification will be sent for consistency");
			}

			try {
				// notify all processes
				if (notify) {
					MktLog.i("[RC]PhoneUtils",
							"Phone Parser station location changed notification from pid:"
									+ pid);
					Intent bIntent = new Intent(
							"com.ringcentralapp.android.intent.action.STATION_LOCATION_CHANGE");
					bIntent.putExtra("EXTRA_COUNTRY", countryCode);
					bIntent.putExtra("EXTRA_AREA", areaCode);
					bIntent.putExtra("INT_PREFIX", internationalPrefix);
					bIntent.putExtra("PID", pid);
					// The permission limits the broadcast to receivers that hold it, and the pid
					// extra names the sending process.
					context.sendBroadcast(bIntent,
							"com.ringcentralapp.android.INTERNAL_PERMISSION");
				}

			} catch (Throwable e) {

				if (notify)
					MktLog.w("[RC]PhoneUtils",
							"Phone Parser station location change notification error:"
									+ e.toString());
			}
		
		}
	}

	public static final String getParserSettingsDescription() {
		PhoneUtils.ensureParsersLoaded();
		return PhoneUtils.s_current_parser.getParserSettingsDescription();
	}

	/**
	 * Non-number symbols are trimmed before parsing into the given container. Returns null while
	 * the parsers could not be loaded.
	 */
	public static PhoneNumber getPhoneNumber(String phoneNumber, PhoneNumber container) {
		
			String s  = PhoneNumberFormatter.trimNonNumberSymbols(phoneNumber);

			PhoneNumberParser parser = getParser();
			if(parser == null)
				return null;
			return parser.parse(s, container);
		
	}

    public static boolean phoneIsInRing(Context context) {
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
	        return true;
	    }
	    
	    return false;
	}
	
	public static boolean isReturnByPark(String remoteURI) {
		// The prefix includes the double quotes, so only a URI that starts with that exact quoted
		// text matches.
		if(remoteURI.startsWith("\"Return parked \"")) {
			return true;
		}
		
		return false;
	}
    
    /**
     * Unlike phoneIsInRing, this is true for any state other than idle, which covers ringing and
     * off-hook.
     */
    public static boolean phoneIsInUse(Context context) {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
	      return true;
	    }
	    return false;
    }
}
