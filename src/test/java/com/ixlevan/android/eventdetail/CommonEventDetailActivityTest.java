/*
 * Inserts one message row through the content resolver into the current mailbox's messages table.
 * It then opens the event detail screen on that row's uri and checks that the screen stays open
 * and shows the sender name from the row. No sign-in is done, so the database is opened by hand
 * first.
 */
package com.ixlevan.android.eventdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.UriHelper;
import com.ringcentralapp.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The detail screen of a received voicemail from an unknown number. */
@RunWith(RobolectricTestRunner.class)
public class CommonEventDetailActivityTest {

    @Test
    public void showsTheSenderOfAMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // The database the screens need open, as the start opens it before any session.
        RCMProviderBase.openDatabaseConnectionForSettingsMigration(context);
        // The mailbox id both tags the row and builds the uri, so the insert and the screen's
        // later lookup reach the same table.
        long mailbox = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        ContentValues row = new ContentValues();
        row.put("mailboxId", mailbox);
        row.put("MsgID", 31L);
        row.put("MsgType", 1);
        row.put("FromPhone", "16505550100");
        row.put("FromName", "Bob");
        row.put("bind_display_name", "Bob");
        row.put("FromPhone_isValidNumber", -1);
        row.put("CreateDate", 1000L);
        row.put("REST_transcription_status", "NotAvailable");
        // The insert returns the new row's uri; its last path segment is the row id that the
        // detail uri below is built from.
        Uri uri = context.getContentResolver().insert(UriHelper.getUri("messages", mailbox), row);

        Intent intent = new Intent(context, CommonEventDetailActivity.class)
                .putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 1)
                .setData(UriHelper.getUri("messages", mailbox, Long.parseLong(uri.getLastPathSegment())));
        CommonEventDetailActivity screen = Robolectric.buildActivity(CommonEventDetailActivity.class, intent).setup().get();
        // The screen must still be open after setup, before its name field is read.
        assertFalse(screen.isFinishing());
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.event_detail_name)).getText().toString());
    }
}
