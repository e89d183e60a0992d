package com.ixlevan.android.rcfragments;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.widget.ListView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.UriHelper;
import com.ringcentralapp.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message list of the main screen: a text that another user of the account sent arrives in it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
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
        long mailbox = CurrentUserSettings.getSettings(app).getCurrentMailboxId();
        try (Cursor c = app.getContentResolver().query(UriHelper.getUri("messages", mailbox),
                new String[] {"MsgType"}, "REST_subject = ?", new String[] {"Lunch at noon?"}, null)) {
            assertTrue(c.getCount() > 0);
        }
    }
}
