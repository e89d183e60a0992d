/*
 * Checks the dialer's as-you-type layout from the US and UK PhoneNumberFormatter implementations.
 * US digits are grouped as they grow, while plus-prefixed, 011-prefixed, star-code and overlong
 * input is left as typed. UK numbers are grouped by their leading digits.
 */
package com.ixlevan.android.phoneparser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Numbers laid out as they are typed in the dialer, by the US and UK formatters. */
public class PhoneNumberFormattersTest {

    @Test
    public void usFormatterGroupsAsTheNumberGrows() {
        PhoneNumberFormatter us = new PhoneNumberUSFormatter();
        assertEquals("555", us.getFormatted("555"));
        assertEquals("555-1", us.getFormatted("5551"));
        assertEquals("555-1234", us.getFormatted("555-1234"));
        // Eight digits already take the area-code form: "(650)" for the first three and "555-12"
        // for the rest.
        assertEquals("(650) 555-12", us.getFormatted("65055512"));
        assertEquals("(650) 555-1234", us.getFormatted("6505551234"));
        // A leading 1 on eleven digits is split off before the ten-digit layout.
        assertEquals("1 (650) 555-1234", us.getFormatted("16505551234"));
    }

    @Test
    public void usFormatterLeavesOtherFormsAsTyped() {
        PhoneNumberFormatter us = new PhoneNumberUSFormatter();
        assertEquals("+442071234567", us.getFormatted("+442071234567"));
        assertEquals("011442071234567", us.getFormatted("011442071234567"));
        assertEquals("*85", us.getFormatted("*85"));
        // Twelve digits exceed every US layout, so the input comes back unchanged.
        assertEquals("650555123456", us.getFormatted("650555123456"));
    }

    @Test
    public void ukFormatterSplitsByPrefix() {
        PhoneNumberFormatter uk = new PhoneNumberUKFormatter();
        // The same eleven-digit length is grouped 3-4-4 for 020, 5-6 for 07700 and 4-3-4 for 0800.
        assertEquals("020 7123 4567", uk.getFormatted("02071234567"));
        assertEquals("07700 900123", uk.getFormatted("07700900123"));
        assertEquals("0800 123 4567", uk.getFormatted("08001234567"));
        assertEquals("021", uk.getFormatted("021"));
        // Short or already international UK input is returned as typed.
        assertEquals("+44 20", uk.getFormatted("+44 20"));
    }
}
