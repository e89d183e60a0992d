/*
 * Checks that NumericVersion parses dotted strings into four numbers, orders versions part by
 * part, and reads unreadable input as zeros.
 */
package com.ixlevan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The server's API version decides which features the app uses. */
public class NumericVersionTest {

    @Test
    public void parsesPartsAndComparesNumberByNumber() {
        // Missing parts count as zero, so "7.1" equals 7.1.0.0.
        assertEquals(0, NumericVersion.parse("7.1").compareTo(new NumericVersion(7, 1, 0, 0)));
        // Parts compare as numbers, not text: 10 beats 6, although "10" sorts before "6" as a
        // string.
        assertTrue(NumericVersion.parse("6.10.0.1").compareTo(new NumericVersion(6, 6, 0, 0)) > 0);
        assertTrue(NumericVersion.parse("6.2.0.9").compareTo(new NumericVersion(6, 6, 0, 0)) < 0);
        // A suffix after the last number is dropped: "-rc3" leaves 6.6.1.12.
        assertEquals("6.6.1.12", NumericVersion.parse("6.6.1.12-rc3").toString());
    }

    @Test
    public void unreadableVersionsCountAsZero() {
        // Null and the empty string both parse to all zeros instead of throwing.
        assertEquals("0.0.0.0", NumericVersion.parse(null).toString());
        assertEquals("0.0.0.0", NumericVersion.parse("").toString());
        // A part that is not a number reads as zero, and so do the parts after it: "7.x.beta"
        // gives 7.0.0.0.
        assertEquals("7.0.0.0", NumericVersion.parse("7.x.beta").toString());
    }
}
