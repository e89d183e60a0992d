/*
 * Wraps a phone number with its parsed form, keeping the raw input, a copy stripped by
 * trimNonNumberSymbols and, when parsing succeeds, the parser's result. Each getter returns the
 * parsed field when there is one and otherwise falls back to the stripped copy; the boolean checks
 * fall back to false.
 */
package com.ixlevan.android.contacts;

import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberFormatter;
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.utils.PhoneUtils;

public class ContactPhoneNumber {
	/**
	 * Set only from a successful parse, so a number that strips or parses to nothing stays
	 * invalid.
	 */
	public boolean	 isValid = false;
    
	private String   originalNumber = null;
	private String	 normalizedNumber = null;
	private PhoneNumber  phoneNumber = null;

	public String getNumRaw() {
		return phoneNumber != null ? phoneNumber.numRaw : normalizedNumber;
	}

	public String getOriginalNumber() {
		return originalNumber;
	}

	public String getDialable() {
		return phoneNumber != null ? phoneNumber.dialable : normalizedNumber;
	}
	
	public String getLocalCanonical() {
		return phoneNumber != null ? phoneNumber.localCanonical : normalizedNumber;
	}
	
    public String getE164() {
    	return phoneNumber != null ? phoneNumber.e164 : normalizedNumber;
    }
    
    public boolean isShortNumber() {
    	return phoneNumber != null ? phoneNumber.isShortNumber : false;
    }

    public boolean isFullValid() {
    	return phoneNumber != null ? phoneNumber.isFullValid : false;
    }
    
    public boolean isSpecialNumber() {
    	return phoneNumber != null ? phoneNumber.isSpecialNumber : false;
    }

    /**
     * Null or blank input leaves every field null and isValid false. Otherwise isValid comes from
     * the parse, and a successful parse replaces the stripped copy with the parsed numRaw.
     */
    public ContactPhoneNumber(String number) {
    	if (number != null && number.trim().length() > 0) {
			originalNumber = number;
			normalizedNumber = PhoneNumberFormatter.trimNonNumberSymbols(number);

			if (normalizedNumber != null && normalizedNumber.trim().length() > 0) {
				PhoneNumberParser parser = PhoneUtils.getParser();
				PhoneNumber tmpPhoneNumber = new PhoneNumber();
				
				if (parser.parse(normalizedNumber, tmpPhoneNumber) != null) {
					phoneNumber = tmpPhoneNumber;
					isValid = phoneNumber.isValid;
					normalizedNumber = phoneNumber.numRaw; 
				}
			}
    	}
	}
}
