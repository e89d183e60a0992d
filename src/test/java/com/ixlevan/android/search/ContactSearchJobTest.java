/*
 * Signs in, waits for the company directory sync, then queries the app's search content provider
 * through the search URIs and checks which entries come back for typed text. search turns each
 * cursor row into "name number" in cursor order.
 */
package com.ixlevan.android.search;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Searching contacts as the new-message screen does while the user types: the synced company directory. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchJobTest {

    /**
     * UriHelper turns the search name into the provider's URI, and the typed text is passed as the
     * query's selection.
     */
    private static List<String> search(String uri, String typed) {
        List<String> found = new ArrayList<>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(UriHelper.getSearchUri(uri), null, typed, null, null);
        while (c.moveToNext()) {
            // Columns are looked up by name, so each row becomes one string regardless of column
            // order.
            found.add(c.getString(c.getColumnIndex("display_name")) + " " + c.getString(c.getColumnIndex("number")));
        }
        c.close();
        return found;
    }

    @Test
    public void typedNameFindsTheColleagueOnceItsDirectoryIsSynced() throws Exception {
        // No rule is used here; the session is started and stopped by hand, so stop must be
        // reached at the end.
        AppSession session = AppSession.start();
        session.signIn();
        AppSession.waitUntil("the company directory", () -> !search("fuzzy_search_all", "car").isEmpty());
        // The colleague appears once per number, his own phone number and his extension.
        assertEquals(Arrays.asList("Carl Diaz +14155550121", "Carl Diaz 102"), search("fuzzy_search_all", "car"));
        // Without extension numbers, the colleague is reached only by a number of his own (his mobile).
        assertEquals(Arrays.asList("Carl Diaz +14155550121"), search("fuzzy_search_no_ext", "car"));
        // The last name finds him too, though his display name starts with the first.
        assertEquals(Arrays.asList("Carl Diaz +14155550121", "Carl Diaz 102"), search("fuzzy_search_all", "dia"));
        session.stop();
    }
}
