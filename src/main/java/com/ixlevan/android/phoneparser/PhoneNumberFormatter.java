package com.ixlevan.android.phoneparser;

import com.ixlevan.android.ringout.SpecialNumberCacheList;
import com.ixlevan.android.utils.PhoneUtils;

/**
 * Used to format phone numbers.
 * 
 */
public abstract class PhoneNumberFormatter {
	/**
	 * @param number
	 *            phone number to format
	 */
	public abstract String getFormatted(String number);

	/**
	 * Trim any symbols not used for number dialing.
	 * <p/>
	 * Supports digits, '+' sign, '*' and '#' symbols.
	 * 
	 */
	public static final String trimNonNumberSymbols(String input) {
		// The order of the output is preserved, and any characters not in this list are dropped. A
		// null input throws.
		final String allowedSymbols = "+0123456789#*";
		// For example, "(650) 555-1234 ext#5" becomes "6505551234#5".
		StringBuffer buffer = new StringBuffer();
		int inputLen = input.length();
		char current;
		for (int i = 0; i < inputLen; i++) {
			current = input.charAt(i);
			if (allowedSymbols.indexOf(current) != -1) {
				buffer.append(current);
			}
		}
		return buffer.toString();
	}

	/**
	 * Check if telephone number is a valid mobile phone number.
	 */
	public static boolean isValidAsMobilePhoneNumber(String number) {
		if (null == number) {
			return false;
		}

		// Any exception thrown during parsing or the special-number lookup counts as not valid.
		try {
			final String trimmed = PhoneNumberFormatter.trimNonNumberSymbols(number);
			PhoneNumberParser parser = PhoneUtils.getParser();
			PhoneNumber phoneNumber = parser.parse(trimmed, new PhoneNumber());
			boolean isSpecialNumber = SpecialNumberCacheList.checkIsSpecialNumber(trimmed, phoneNumber);

			//noinspection SimplifiableIfStatement
			if (phoneNumber == null || !phoneNumber.isValid || phoneNumber.isShortNumber || phoneNumber.isTollFree ||
					isSpecialNumber) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
