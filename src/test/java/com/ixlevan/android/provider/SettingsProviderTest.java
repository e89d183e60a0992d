/*
 * Checks settings kept through the settings provider, with the provider registered before each
 * test. InMemoryPreferences is checked for its defaults, typed values and values shared between
 * instances. Per-user AbstractDbSettings are checked so that each user's URI keeps its own rows,
 * and for how missing keys and removed rows behave.
 */
package com.ixlevan.android.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.ixlevan.android.encryption.AbstractDbSettings;
import com.ixlevan.android.encryption.InMemoryPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings kept through the settings provider, as the settings classes read and write them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SettingsProvider.class, UriHelper.SETTINGS_AUTHORITY);
    }

    /**
     * The subclass only supplies the context and a user-specific settings URI; all reading and
     * writing comes from AbstractDbSettings, so separate users differ only by URI.
     */
    private AbstractDbSettings userSettings(final long userId) {
        return new AbstractDbSettings() {
            @Override
            protected Context getContext() {
                return mContext;
            }

            @Override
            protected Uri getUri() {
                return UriHelper.getSettingsUri("user_settings", userId);
            }
        };
    }

    @Test
    public void inMemorySettingsKeepTypedValuesAndDefaults() {
        InMemoryPreferences prefs = new InMemoryPreferences(mContext);
        assertFalse(prefs.getConference());
        // The default for the call flip number is a single space, not an empty string or null.
        assertEquals(" ", prefs.getCallFlipNumber());
        prefs.setConference(true);
        prefs.setConferenceFromFlag(3);
        prefs.setConferenceNumber("+16505550190");
        assertTrue(prefs.getConference());
        assertEquals(3, prefs.getConferenceFromFlag());
        // A new instance reads the number that was set, so values outlive the instance that wrote
        // them.
        assertEquals("+16505550190", new InMemoryPreferences(mContext).getConferenceNumber());
        prefs.setConferenceNumber(null);
        // Setting null stores null instead of falling back to a default.
        assertNull(prefs.getConferenceNumber());
    }

    @Test
    public void eachUserKeepsOwnSettings() {
        AbstractDbSettings first = userSettings(1);
        AbstractDbSettings second = userSettings(2);
        first.setBytes("key", new byte[] {1, 2, 3});
        first.setLong("time", 1234567890123L);
        assertArrayEquals(new byte[] {1, 2, 3}, first.getBytes("key"));
        assertEquals(1234567890123L, first.getLong("time", 0));
        // User 2 sees nothing of user 1's rows; missing keys give null for bytes and the caller's
        // default for numbers.
        assertNull(second.getBytes("key"));
        assertEquals(-1, second.getLong("time", -1));
        assertEquals(7, first.getInt("missing", 7));
        assertTrue(first.removeRow("key"));
        // removeRow returns true when a row was removed and false when there was none left to
        // remove.
        assertFalse(first.removeRow("key"));
        assertNull(first.getBytes("key"));
    }
}
