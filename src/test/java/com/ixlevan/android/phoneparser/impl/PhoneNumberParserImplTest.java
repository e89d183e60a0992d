/*
 * Checks PhoneNumberParserImpl at stations in the US and the UK. Each case builds a parser for a
 * station's country code, area code and international prefix, parses typed text and compares the
 * resulting PhoneNumber fields. Country's special-number lookup and PhoneNumber.isPhoneNumber are
 * checked without a parser. The dialing-plan data is loaded once for the class, before any parser
 * is made.
 */
package com.ixlevan.android.phoneparser.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.phoneparser.PhoneNumberParserConfiguration;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Parsing of national and international forms against the shipped dialing plans. */
public class PhoneNumberParserImplTest {

    @BeforeClass
    public static void load() throws Exception {
        // Loading is skipped when the configuration reports the data already in place, such as
        // after another test class in the same run.
        if (!PhoneNumberParserConfiguration.isDataLoaded()) {
            PhoneNumberParserConfiguration.loadData();
        }
    }

    /**
     * Each call returns a new parser. Asserting the setStationLocation result makes a station that
     * the data rejects fail here, instead of as odd parse results further on.
     */
    private static PhoneNumberParserImpl station(String countryCode, String areaCode, String prefix) {
        PhoneNumberParserImpl parser = (PhoneNumberParserImpl) PhoneNumberParserConfiguration.getNewParser();
        assertTrue(parser.setStationLocation(countryCode, areaCode, prefix));
        return parser;
    }

    @Test
    public void nationalFormsAtAUsStation() {
        // All three forms give one number: the seven-digit 555-1234 takes the station's area code
        // 650, and 1-650-555-1234 carries country code 1 in front.
        PhoneNumberParserImpl us = station("1", "650", "011");
        for (String typed : new String[] {"(650) 555-1234", "1-650-555-1234", "555-1234"}) {
            PhoneNumber n = us.parse(typed);
            assertTrue(typed, n.isFullValid);
            assertEquals(typed, "+16505551234", n.e164);
            assertEquals(typed, "(650) 555-1234", n.localCanonical);
            assertEquals(typed, "+1 (650) 555-1234", n.canonical);
            assertEquals(typed, "16505551234", n.dialable);
            assertTrue(n.isUSANumberAndValid);
        }
        assertFalse(us.parse("65055512").isValid);
        assertTrue(us.parse("800 555 1234").isTollFree);
    }

    @Test
    public void internationalFormsAtAUsStation() {
        PhoneNumberParserImpl us = station("1", "650", "011");
        // Both the + form and the US international prefix 011 reach the UK, and a trunk 0 written
        // in parentheses is dropped. dialable puts the station's prefix 011 before 44 2071234567.
        for (String typed : new String[] {"+44 20 7123 4567", "011 44 20 7123 4567", "+44 (0)20 7123 4567"}) {
            PhoneNumber n = us.parse(typed);
            assertTrue(typed, n.isFullValid);
            assertEquals(typed, "44", n.countryCode);
            assertEquals(typed, "20", n.areaCode);
            assertEquals(typed, "+44 20 7123 4567", n.localCanonical);
            assertEquals(typed, "011442071234567", n.dialable);
            assertTrue(us.parse("6505551234").isInternationalCallTo(n));
        }
        PhoneNumber toronto = us.parse("+1 416 555 1234");
        assertEquals("Canada", toronto.countryName);
        // Toronto shares country code 1 with the station, and the call to it is not counted as
        // international even though its countryName is Canada.
        assertFalse(us.parse("6505551234").isInternationalCallTo(toronto));
        assertFalse(us.parse("+999 1234 5678").isValid);
    }

    @Test
    public void nationalFormsAtAUkStation() {
        // At the UK station the trunk 0 stays in localCanonical and is dropped in e164, while 00
        // is the prefix that leads to the US number.
        PhoneNumberParserImpl uk = station("44", "20", "00");
        PhoneNumber london = uk.parse("020 7123 4567");
        assertEquals("+442071234567", london.e164);
        assertEquals("020 7123 4567", london.localCanonical);
        assertEquals("07700 900123", uk.parse("07700900123").localCanonical);
        assertEquals("+1 (650) 555-1234", uk.parse("001 650 555 1234").localCanonical);
        assertTrue(uk.parse("0800 123 4567").isTollFree);
    }

    /** numRaw (country code and national number, as the login number is kept) reads back as the same number. */
    @Test
    public void numRawReadsBackAsItself() {
        // Both stations read both numbers, so the round trip holds whichever country the station
        // is in.
        for (PhoneNumberParserImpl at : new PhoneNumberParserImpl[] {station("44", "1805", "00"), station("1", "650", "011")}) {
            for (String typed : new String[] {"+1 650-555-0102", "+44 20 7946 0958"}) {
                PhoneNumber n = at.parse(typed);
                assertEquals(typed, n.e164, at.parse(n.numRaw).e164);
            }
        }
    }

    @Test
    public void shortNumbersAndServiceCodes() {
        PhoneNumberParserImpl us = station("1", "650", "011");
        // 101 counts as a short number: valid, but not a full number.
        PhoneNumber ext = us.parse("101");
        assertTrue(ext.isShortNumber && ext.isValid && !ext.isFullValid);
        PhoneNumber emergency = us.parse("911");
        assertTrue(emergency.is911 && emergency.isSpecialNumber && emergency.useDeviceForDial("911"));
        assertFalse(ext.useDeviceForDial("101"));
        assertTrue(us.parse("*85").isCallParkType);

        PhoneNumberParserImpl uk = station("44", "20", "00");
        assertTrue(uk.parse("999").is999);
        assertTrue(uk.parse("100").isNeedVoip());
        assertFalse(uk.parse("101").isNeedVoip());
    }

    /** An entry of a type the parser does not know is passed over, not the end of the list. */
    @Test
    public void specialPhonesAfterAnUntypedOne() {
        // The two untyped entries come first, and 112 is listed untyped before its emergency
        // entry. The later typed entries are therefore found only if the lookup passes over
        // untyped ones.
        Country country = new Country();
        country.setSpecialPhones(Arrays.asList(special("123", null), special("112", null),
                special("100", SpecialPhone.SpecialPhoneType.enPDSPTOnlyForVoip),
                special("118xx", SpecialPhone.SpecialPhoneType.enPDSPTUnableCall),
                special("112", SpecialPhone.SpecialPhoneType.enPDSPTEmergency)));
        assertTrue(country.isNeedVoip("100"));
        assertTrue(country.isCallAvailable("11812"));
        assertTrue(country.isNeedUseDeviceForDial("112"));
        assertFalse(country.isNeedVoip("123"));
    }

    private static SpecialPhone special(String code, SpecialPhone.SpecialPhoneType type) {
        SpecialPhone phone = new SpecialPhone();
        phone.setCode(code);
        phone.setType(type);
        return phone;
    }

    @Test
    public void phoneNumberText() {
        assertTrue(PhoneNumber.isPhoneNumber("+1 (650) 555-1234"));
        assertFalse(PhoneNumber.isPhoneNumber("John 555"));
        assertFalse(PhoneNumber.isPhoneNumber("()-"));
    }
}
