package com.ixlevan.android.rcfragments;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.host.AppSession;
import com.ixlevan.android.provider.UriHelper;
import com.ringcentralapp.android.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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

    /** Another user's request to the server replacement, as its own client would send it. */
    static String call(String path, String token, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(stubserver.Main.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(answer);
        }
        return answer.toString("UTF-8");
    }

    @Test
    public void aTextFromAnotherUserShowsInTheList() throws Exception {
        session = AppSession.start();
        String token = JsonParser.parseString(call("/restapi/oauth/token", null, "application/x-www-form-urlencoded",
                "grant_type=password&username=" + AppSession.NUMBER + "&extension=102&password=secret102"))
                .getAsJsonObject().get("access_token").getAsString();
        call("/restapi/v1.0/account/~/extension/~/company-pager", token, "application/json",
                "{\"to\":[{\"extensionNumber\":\"101\"}],\"text\":\"Lunch at noon?\"}");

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
