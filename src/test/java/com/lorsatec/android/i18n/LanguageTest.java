/*
 * Checks how Language compares locales and looks up service ids, which is what the app relies on
 * to find a conflict between the service's language and its own.
 */
package com.lorsatec.android.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The language of the service and of the app are compared to find a conflict. */
public class LanguageTest {

    @Test
    public void sameLocaleWhateverTheSeparatorAndCase() {
        // Equality ignores the second constructor flag as well as the separator and case.
        assertTrue(new Language("en_GB", true).equals(new Language("en-gb", false)));
        assertFalse(new Language("en_GB", true).equals(new Language("en_US", false)));
        assertEquals("GB", new Language("en-GB", false).getLocale().getCountry());
    }

    @Test
    public void serviceIdOfTheLanguage() {
        assertEquals(2057, new Language("en_GB", true).getLanguageId());
        assertEquals(3084, new Language("fr-CA", false).getLanguageId());
        // A locale with no known id gives -1 rather than failing.
        assertEquals(-1, new Language("xx_YY", false).getLanguageId());
    }
}
