/*
 * Signs in through AppSession and asks MessagesHandler to refresh three message lists in turn.
 * After each refresh it waits until that list type shows up in the message_list table. It then
 * reads the messages table back through the content resolver to check which message types were
 * stored and that no MsgID appears twice. The rows helper turns each row into slash-joined text
 * and sorts the result, so the assertions compare lists that do not depend on storage order.
 */
package com.lorsatec.android.restapi.messaging;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.messages.MessagesHandler;
import com.ixlevan.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message lists' full syncs after sign-in: each list brings its own messages, each stored once. */
@RunWith(RobolectricTestRunner.class)
public class MessageSyncJobTest {

    /**
     * Queries the given table through the URI that UriHelper builds for id 1001, with a
     * comma-separated column list. A row with columns a and b reads as "a/b", and sorting makes
     * the result independent of insertion order.
     */
    private static List<String> rows(String table, String columns) {
        List<String> out = new ArrayList<>();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UriHelper.getUri(table, 1001),
                columns.split(","), null, null, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Every value after the first gets a "/" prefix. getString returns text even for
                // numeric columns, which is why list types and message types are compared as
                // strings.
                row.append(i == 0 ? "" : "/").append(c.getString(i));
            }
            out.add(row.toString());
        }
        c.close();
        Collections.sort(out);
        return out;
    }

    private static int inList(int listType) {
        // Counts the message_list rows whose type equals listType, comparing text because rows
        // returns strings.
        return Collections.frequency(rows("message_list", "RCM_message_list_type"), String.valueOf(listType));
    }

    @Test
    public void eachListSyncStoresItsOwnMessagesOnce() throws Exception {
        AppSession session = AppSession.start();
        IxleVanMain main = session.signIn();
        // The messages screen's refresh of each list: no sync token yet, so each falls back to a full sync.
        MessagesHandler.refreshMessageListByType(main, 1, 10);
        // Polls until at least one row of this list type exists, and only then is the next list
        // refreshed.
        AppSession.waitUntil("the voicemail list", () -> inList(1) > 0);
        MessagesHandler.refreshMessageListByType(main, 2, 10);
        AppSession.waitUntil("the fax list", () -> inList(2) > 0);
        MessagesHandler.refreshMessageListByType(main, 9999, 50);
        AppSession.waitUntil("the text list", () -> inList(9999) > 0);

        // Extension 101 has a voicemail (1), a fax (2), two SMS (10) and a pager message (20), each stored once.
        List<String> types = rows("messages", "MsgType");
        // Sorted as strings, so "10" comes before "2". The list is one voicemail, two SMS, one fax
        // and one pager message.
        assertEquals(Arrays.asList("1", "10", "10", "2", "20"), types);
        // Five distinct MsgIDs for the five rows show that no message was stored twice across the
        // three syncs.
        assertEquals(5, new HashSet<>(rows("messages", "MsgID")).size());
        session.stop();
    }
}
