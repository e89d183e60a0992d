/*
 * Tests PhoneParser.findNumbersInString, which returns each phone number in a text with its
 * matched substring and bounds. The start index is inclusive and the end index exclusive. The
 * tests cover parentheses, hyphens, trailing punctuation, too-short runs, international numbers,
 * and empty or null input.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The phone-number finder behind the links of a text conversation. */
public class PhoneParserTest {

    @Test
    public void findsEachNumberWithItsBounds() {
        List<PhoneParser.PhoneData> found =
                PhoneParser.findNumbersInString("call (650)555-0000, or 555-1234");
        assertEquals(2, found.size());
        assertEquals("(650)555-0000", found.get(0).data);
        // "call " is 5 characters, so the match starts at 5. "(650)555-0000" is 13 characters, so
        // it ends at 18, exclusive.
        assertEquals(5, found.get(0).startIndex);
        assertEquals(18, found.get(0).endIndex);
        assertEquals("555-1234", found.get(1).data);
        // ", or " runs from 18 to 23, and the 8-character "555-1234" ends at 31, which is the end
        // of the string.
        assertEquals(31, found.get(1).endIndex);
    }

    @Test
    public void aSpaceOrHyphenAfterTheNumberIsNotPartOfIt() {
        StringBuilder links = new StringBuilder();
        for (PhoneParser.PhoneData found : PhoneParser.findNumbersInString("call 555-1234 now, 650-555-0000- ok")) {
            links.append(found.startIndex).append('-').append(found.endIndex).append(' ').append(found.data).append(';');
        }
        // "555-1234" spans 5 to 13. After " now, " the second number starts at 19, and its 12
        // characters end at 31, leaving out the trailing hyphen.
        assertEquals("5-13 555-1234;19-31 650-555-0000;", links.toString());
    }

    @Test
    public void shortRunsAndShortInternationalNumbersAreNoNumbers() {
        // Neither a two-digit run nor a plus sign with five digits counts as a number, while a
        // plus sign with eleven digits does.
        assertTrue(PhoneParser.findNumbersInString("room 12, +12345").isEmpty());
        assertEquals("+16505550000",
                PhoneParser.findNumbersInString("dial +16505550000").get(0).data);
        assertTrue(PhoneParser.findNumbersInString("").isEmpty());
        // Null input gives an empty list rather than an exception.
        assertTrue(PhoneParser.findNumbersInString(null).isEmpty());
    }
}
