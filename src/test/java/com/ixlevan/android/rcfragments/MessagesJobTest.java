package com.ixlevan.android.rcfragments;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.host.AppSession;
import com.ringcentralapp.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message list of the main screen: a text that another user of the account sent arrives in it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {

    private AppSession session;

    @After
    public void tearDown() {
        if (session != null) {
            session.stop();
        }
    }

    @Test
    public void aTextFromAnotherUserShowsInTheList() throws Exception {
        session = AppSession.start();
        AppSession.sendText("102", "secret102", "101", "Lunch at noon?");

        IxleVanMain main = session.signIn();
        ListView list = (ListView) main.findViewById(R.id.text_messages_list);
        AppSession.waitUntil("the text in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        assertTrue(AppSession.storedMessages("Lunch at noon?") > 0);
    }
}
