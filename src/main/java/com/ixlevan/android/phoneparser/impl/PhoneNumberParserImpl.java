/*
 * One dialing-code tree is shared by all instances, while each instance keeps its own station
 * location. loadData must run before any instance is built, and setStationLocation must succeed
 * before parse does more than clean the input. parse strips the input to dialing symbols, seeds
 * every string form with it, and then treats it as call park, leaves it as it is, or parses it as
 * international or national. parseNational may fall back to parseInternational, and both end in
 * fill, which writes the country, the area and every display and dialing form.
 */
package com.ixlevan.android.phoneparser.impl;

import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberParser;
import com.ixlevan.android.phoneparser.PhoneNumberParserConfiguration;

import java.io.InputStream;

/**
 * Parses numbers as a phone at the station location would dial them. "+" or the station's
 * international prefix starts an international number: the longest country (and area) code that
 * begins it decides the country. Otherwise the number is national: the national prefix is dropped,
 * and in a country with fixed lengths a number of local length gets the station's area code. A number
 * without the national prefix that isn't a whole national number is country code and national number,
 * as numRaw holds it.
 * Numbers of a few digits are short numbers (extensions and service numbers); "*" and digits is a
 * call park location.
 */
public class PhoneNumberParserImpl implements PhoneNumberParser {
    /** The dialing plans that ship with the code. */
    static final String DATA_FILE = "phone_data.xml";

    /** Short numbers have at most this many digits. */
    private static final int SHORT_NUMBER_MAX_LENGTH = 6;
    /** The shortest national number of a country without fixed lengths. */
    private static final int MIN_NATIONAL_LENGTH = 7;
    /** E.164 allows 15 digits after "+". */
    private static final int MAX_E164_LENGTH = 15;

    /**
     * Shared by all instances; loadData builds a new tree in a local variable and then assigns it
     * here.
     */
    private static RootNode sRoot;

    /**
     * Null until setStationLocation succeeds; while it is null, parse returns only the seeded
     * result.
     */
    private Country mStationCountry;
    private String mStationCountryCode = "";
    private String mStationAreaCode = "";
    /**
     * Either the prefix passed to setStationLocation or the station country's own prefix; when it
     * is empty, parse never takes its international-prefix branch.
     */
    private String mStationIntlPrefix = "";

    public static boolean isRootDataLoaded() {
        return sRoot != null;
    }

    /**
     * The file name is resolved relative to this class's package, and the stream is closed even
     * when parsing the configuration throws.
     */
    public static synchronized void loadData() throws Exception {
        InputStream in = PhoneNumberParserImpl.class.getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IllegalStateException("No " + DATA_FILE);
        }
        try {
            loadData(PhoneNumberParserConfiguration.getInstance(in).getPhoneData());
        } finally {
            in.close();
        }
    }

    /**
     * Builds a fresh tree and replaces the shared one; instances created earlier keep the Country
     * object of their station, taken from the old tree.
     */
    static synchronized void loadData(PhoneData data) {
        RootNode root = new RootNode();
        root.addData(data);
        sRoot = root;
    }

    /**
     * Fails at once when loadData has not run, since every method reads sRoot.
     */
    public PhoneNumberParserImpl() throws IllegalStateException {
        if (sRoot == null) {
            throw new IllegalStateException("Phone data not loaded");
        }
    }

    @Override
    public boolean setStationLocation(String countryCode, String areaCode, String internationalPrefix) {
        // Country code and area code are looked up as one digit string, so an area missing from
        // the tree still finds the country by its country code.
        CountryAreaContainer found = sRoot.find(nonNull(countryCode) + nonNull(areaCode));
        if (found == null) {
            return false;
        }
        mStationCountry = found.country;
        mStationCountryCode = nonNull(countryCode);
        mStationAreaCode = nonNull(areaCode);
        // A null or empty prefix takes the country's own prefix; isStationLocationSetTo later
        // compares against the stored value, so calling it again with an empty prefix returns
        // false when the country has a prefix.
        mStationIntlPrefix = Utils.isEmpty(internationalPrefix) ? nonNull(found.country.getInternationalPrefix())
                : internationalPrefix;
        return true;
    }

    @Override
    public boolean isStationLocationSetTo(String countryCode, String areaCode, String internationalPrefix) {
        return mStationCountry != null && mStationCountryCode.equals(nonNull(countryCode))
                && mStationAreaCode.equals(nonNull(areaCode)) && mStationIntlPrefix.equals(nonNull(internationalPrefix));
    }

    public Country getCurCountrySettings() {
        return mStationCountry;
    }

    @Override
    public Country getCountrySettingsByKey(String isoKey) {
        // The key is walked as dialing digits, so a code such as "44" finds its country, while a
        // key starting with a letter ends the walk at once and gives null.
        CountryAreaContainer found = sRoot.find(nonNull(isoKey));
        return found == null ? null : found.country;
    }

    @Override
    public String getParserSettingsDescription() {
        return "country code [" + mStationCountryCode + "], area code [" + mStationAreaCode
                + "], international prefix [" + mStationIntlPrefix + "], country ["
                + (mStationCountry == null ? null : mStationCountry.getName()) + "]";
    }

    @Override
    public PhoneNumber parse(String phoneNumber) {
        return parse(phoneNumber, new PhoneNumber());
    }

    @Override
    public PhoneNumber parse(String userSuppliedPhoneNumber, PhoneNumber result) {
        result.original = userSuppliedPhoneNumber;
        // Everything except digits, '+', '*' and '#' is dropped, so "(650) 555-1234" becomes
        // "6505551234".
        String number = userSuppliedPhoneNumber == null ? ""
                : dialingSymbols(userSuppliedPhoneNumber);
        // Every form starts as the cleaned input, so a number that fails to parse still has
        // something to show and dial.
        result.numRaw = number;
        result.e164 = number;
        result.dialable = number;
        result.canonical = number;
        result.localCanonical = number;
        if (number.length() == 0 || mStationCountry == null) {
            return result;
        }
        // Call park is '*' followed only by digits, as in "*801": it is short and valid but gets
        // no country.
        if (number.matches("\\*\\d+")) {
            result.isCallParkType = true;
            result.isShortNumber = true;
            result.isValid = true;
            return result;
        }
        // Other '*' or '#' codes, and a '+' anywhere but first, are left unparsed with every flag
        // false.
        if (number.indexOf('*') >= 0 || number.indexOf('#') >= 0 || number.lastIndexOf('+') > 0) {
            return result;
        }
        if (number.startsWith("+")) {
            parseInternational(number.substring(1), result);
        } else if (!Utils.isEmpty(mStationIntlPrefix) && number.startsWith(mStationIntlPrefix)
                && number.length() > mStationIntlPrefix.length() + SHORT_NUMBER_MAX_LENGTH) {
            // The station prefix counts as international only when more than six digits follow it;
            // with prefix "011", "0115" goes to parseNational instead.
            parseInternational(number.substring(mStationIntlPrefix.length()), result);
        } else {
            parseNational(number, result);
        }
        return result;
    }

    private void parseInternational(String digits, PhoneNumber result) {
        // When no country code starts the digits, the seeded forms are left unchanged.
        CountryAreaContainer found = sRoot.find(digits);
        if (found == null) {
            return;
        }
        String national = digits.substring(found.areaOffset);
        Country country = found.country;
        // A national prefix written after the country code, as in +44 (0)20..., is dropped.
        if (country.isRemoveNPrefixAfterCC() && !Utils.isEmpty(country.getNationalPrefix())
                && national.startsWith(country.getNationalPrefix())) {
            national = national.substring(country.getNationalPrefix().length());
            // The look-up runs again after the prefix is dropped, so that an area behind it can
            // match; a hit in another country is ignored and the first match is kept.
            CountryAreaContainer again = sRoot.find(country.getCode() + national);
            found = again != null && again.country == country ? again : found;
        }
        // The code length passed here is the total digits minus the national ones, which also
        // counts a dropped national prefix; a number of the wrong length stays unparsed.
        if (isFullLength(country, national, digits.length() - national.length())) {
            fill(result, found, national);
        }
    }

    private void parseNational(String digits, PhoneNumber result) {
        Country country = mStationCountry;
        // Only the station country is used here; another country is reached only through the
        // fallback to parseInternational.
        String prefix = country.getNationalPrefix();
        String national = digits;
        // The prefix is dropped only from numbers longer than six digits; with prefix "1",
        // "123456" is still a short number.
        if (!Utils.isEmpty(prefix) && digits.startsWith(prefix) && digits.length() > SHORT_NUMBER_MAX_LENGTH) {
            national = digits.substring(prefix.length());
        } else if (digits.length() <= SHORT_NUMBER_MAX_LENGTH) {
            fillShort(result, digits);
            return;
        }
        // Only a bare local number gets the station's area code: with area "650" and local length
        // 7, "5551234" becomes "6505551234", while a number whose prefix was dropped never does.
        if (country.isFixedDialing() && national.length() == country.getLocalLength()
                && !Utils.isEmpty(mStationAreaCode) && national.length() == digits.length()) {
            national = mStationAreaCode + national;
        }
        // Digits left whole in a country that has a national prefix are read as country code plus
        // national number, so with prefix "0" the digits "4420..." are looked up from code "44". A
        // fixed-dialing country keeps them as national when they already have full national
        // length.
        if (national.equals(digits) && !Utils.isEmpty(prefix)
                && !(country.isFixedDialing() && isFullLength(country, national, country.getCode().length()))) {
            parseInternational(digits, result);
        } else if (isFullLength(country, national, country.getCode().length())) {
            CountryAreaContainer found = sRoot.find(country.getCode() + national);
            // The look-up may find nothing, or land in another country that shares the leading
            // digits; either way the station country is used, with no area.
            if (found == null || !found.country.getCode().equals(country.getCode())) {
                found = new CountryAreaContainer();
                found.country = country;
                found.areaOffset = country.getCode().length();
            }
            fill(result, found, national);
        }
    }

    /**
     * Fixed-dialing countries need exactly area length plus local length digits. Others need at
     * least seven national digits and at most fifteen including the code, so with code "44", from
     * 7 to 13 national digits pass.
     */
    private static boolean isFullLength(Country country, String national, int codeLength) {
        if (country.isFixedDialing()) {
            return national.length() == country.getAreaCodeLength() + country.getLocalLength();
        }
        return national.length() >= MIN_NATIONAL_LENGTH && codeLength + national.length() <= MAX_E164_LENGTH;
    }

    private void fillShort(PhoneNumber result, String digits) {
        result.isShortNumber = true;
        result.isValid = true;
        // A short number takes the station country, with no area code, and numRaw stays as the
        // cleaned digits.
        result.countryCode = mStationCountry.getCode();
        result.countryName = mStationCountry.getName();
        result.isUSAOrCanada = "1".equals(result.countryCode);
        result.isUSAValid = true;
        result.setCountry(mStationCountry);
        result.isSpecialNumber = mStationCountry.isSpecialNumber(digits);
        result.is100 = "100".equals(digits);
        result.is101 = "101".equals(digits);
        result.is111 = "111".equals(digits);
        result.is112 = "112".equals(digits);
        result.is411 = "411".equals(digits);
        result.is911 = "911".equals(digits);
        result.is999 = "999".equals(digits);
    }

    private void fill(PhoneNumber result, CountryAreaContainer found, String national) {
        Country country = found.country;
        String code = country.getCode();
        String area;
        if (country.isFixedDialing()) {
            // Fixed dialing cuts the area code by length; otherwise it is the area node that
            // matched, or empty when only the country matched.
            area = national.substring(0, country.getAreaCodeLength());
        } else {
            area = found.area == null ? "" : found.area.getCode();
        }
        String local = national.substring(area.length());

        result.setCountry(country);
        result.countryCode = code;
        result.countryName = country.getName();
        result.areaCode = area;
        result.isValid = true;
        result.isFullValid = true;
        result.isTollFree = found.area != null && found.area.isTollFree();
        result.isUSAOrCanada = "1".equals(code);
        result.isUSAValid = true;
        result.isUSANumberAndValid = "United States".equals(country.getName());
        result.isSpecialNumber = country.isSpecialNumber(national);
        // numRaw becomes country code plus national number in place of the seeded input, so equals
        // matches the same number however it was written.
        result.numRaw = code + national;
        result.e164 = "+" + code + national;

        Formatting formatting = country.getFormatting();
        String localFormatted = formatLocal(formatting, local);
        // Only the country codes are compared, so every country with code "1" counts as domestic
        // for a station in any of them.
        boolean domestic = code.equals(mStationCountry.getCode());
        Format intl = formatting == null ? null : formatting.getInternationalFormat();
        // Without an international format, canonical is the E.164 string.
        result.canonical = intl == null ? result.e164 : intl.apply(code, country.getNationalPrefix(), area, localFormatted);
        Format ntl = formatting == null ? null : formatting.getNationalFormat();
        if (!domestic) {
            result.localCanonical = result.canonical;
        } else if (ntl != null) {
            result.localCanonical = ntl.apply(code, country.getNationalPrefix(), area, localFormatted);
        } else {
            // Without a national format, the local display is the national prefix followed by the
            // unformatted national digits.
            result.localCanonical = nonNull(country.getNationalPrefix()) + national;
        }
        // For a foreign number such as +44 2071234567 with station prefix "011", dialable is
        // "011442071234567"; a domestic number dials its national prefix plus the national digits.
        result.dialable = domestic ? nonNull(country.getNationalPrefix()) + national : mStationIntlPrefix + code + national;
    }

    /**
     * The first length format whose length equals that of the local number is used; otherwise the
     * general local format applies, or the digits stay unchanged.
     */
    private static String formatLocal(Formatting formatting, String local) {
        if (formatting == null) {
            return local;
        }
        if (formatting.getLocalLengthFormats() != null) {
            for (LengthFormat lengthFormat : formatting.getLocalLengthFormats()) {
                if (lengthFormat.getLength() == local.length()) {
                    return lengthFormat.applyLocal(local);
                }
            }
        }
        return formatting.getLocalFormat() == null ? local : formatting.getLocalFormat().applyLocal(local);
    }

    /** Keeps digits, '+', '*' and '#'. */
    public static String dialingSymbols(String number) {
        // A '+' is kept wherever it appears; parse afterwards rejects one that is not in first
        // position.
        return number.replaceAll("[^+0-9#*]", "");
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
