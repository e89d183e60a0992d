/*
 * Mutable result that the parser fills field by field. The string forms start as the cleaned input
 * and are replaced only when parsing succeeds, while the flags stay false until parsing sets them.
 * The country that the parser sets backs the dialing-plan checks, all of which answer false until
 * a country is present. Equality and hashing go by numRaw alone, so two inputs written differently
 * but parsed to the same digits are equal and collapse into one entry in a hash set.
 */
package com.ixlevan.android.phoneparser;

import com.ixlevan.android.phoneparser.impl.Country;
import com.ixlevan.android.phoneparser.impl.PhoneNumberParserImpl;

/**
 * A parsed phone number (see PhoneNumberParser). original is what was given; numRaw the number in
 * digits (country code and national number for a full number, the digits as given otherwise);
 * e164 the "+" form of a full number; canonical its international display form; localCanonical
 * its display form at the station (national in the station's country, international elsewhere);
 * dialable what the station dials.
 */
public class PhoneNumber {
    public String original;
    public String numRaw;
    public String e164;
    public String canonical;
    public String localCanonical;
    public String dialable;
    /**
     * Country and area codes start empty rather than null, so isInternationalCallTo can compare
     * country codes without a null check.
     */
    public String countryCode = "";
    public String countryName;
    public String areaCode = "";

    /** A full number, or a short one (extension, service or call park). */
    public boolean isValid;
    /** Country code, area and local number are all known. */
    public boolean isFullValid;
    public boolean isShortNumber;
    public boolean isSpecialNumber;
    public boolean isTollFree;
    public boolean isCallParkType;
    /** Of the North American plan (country code 1). */
    public boolean isUSAOrCanada;
    /** Valid under the North American plan's rules. */
    public boolean isUSAValid;
    /** A full number of the United States. */
    public boolean isUSANumberAndValid;
    public boolean is100;
    public boolean is101;
    public boolean is111;
    public boolean is112;
    public boolean is411;
    public boolean is911;
    public boolean is999;

    /**
     * Null until the parser sets it; while it is null, the three country checks below return
     * false.
     */
    private Country country;

    public void setCountry(Country country) {
        this.country = country;
    }

    /** True when the country's plan marks the number as one that can't be called. */
    public boolean isCallAvailable() {
        return country != null && numRaw != null && country.isCallAvailable(numRaw);
    }

    /** True when the country's plan allows the number only over VoIP. */
    public boolean isNeedVoip() {
        return country != null && numRaw != null && country.isNeedVoip(numRaw);
    }

    /** True when the number (an emergency one) must be dialed by the device itself. */
    public boolean useDeviceForDial(String num) {
        // Checks its own num argument rather than numRaw, and strips it to dialing symbols first,
        // so "(911)" is checked as "911".
        return country != null && num != null
                && country.isNeedUseDeviceForDial(PhoneNumberParserImpl.dialingSymbols(num));
    }

    /** True when both are full numbers of different countries. */
    public boolean isInternationalCallTo(PhoneNumber to) {
        // Both numbers must be fully valid, so a short number on either side gives false even when
        // the countries differ.
        return to != null && isFullValid && to.isFullValid && !countryCode.equals(to.countryCode);
    }

    /**
     * True when the text is written as a phone number: digits, optionally after "+", with only
     * spaces, brackets, dots, dashes, "*" and "#" between them.
     */
    public static boolean isPhoneNumber(String text) {
        // The input is trimmed first and must contain at least one digit: " (650) 555-1234 " and
        // "+1-650" pass, "" and "abc" fail, and "1+2" fails because "+" may only come first.
        return text != null && text.trim().matches("\\+?[0-9()\\-. *#]*[0-9][0-9()\\-. *#]*");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PhoneNumber)) {
            return false;
        }
        PhoneNumber other = (PhoneNumber) o;
        // Compares numRaw only; two results that never received a numRaw are equal to each other.
        return numRaw == null ? other.numRaw == null : numRaw.equals(other.numRaw);
    }

    @Override
    public int hashCode() {
        // Hashes numRaw alone, which keeps it consistent with equals.
        return numRaw == null ? 0 : numRaw.hashCode();
    }

    @Override
    public String toString() {
        // On a result that failed to parse, e164 is the cleaned input; it is null if parse was
        // never called.
        return "PhoneNumber[" + original + " -> " + e164 + (isValid ? "" : ", not valid") + "]";
    }
}
