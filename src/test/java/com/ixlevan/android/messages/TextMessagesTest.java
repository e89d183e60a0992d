/*
 * Inserts one text row into the current mailbox's messages table under conversation 12, then opens
 * TextMessages with that conversation id. It checks that the conversation list shows the row's
 * text and that send refuses a blank reply but accepts real text.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.UriHelper;
import com.ringcentralapp.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A text conversation: its messages, and a reply that empty text cannot be. */
@RunWith(RobolectricTestRunner.class)
public class TextMessagesTest {

    @Test
    public void showsTheConversationAndRefusesAnEmptyReply() {
        Context context = RuntimeEnvironment.getApplication();
        // The database connection is opened first so that the settings lookup and the insert below
        // have a database to work on.
        RCMProviderBase.openDatabaseConnectionForSettingsMigration(context);
        long mailbox = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        ContentValues row = new ContentValues();
        row.put("mailboxId", mailbox);
        row.put("MsgID", 81L);
        row.put("MsgType", 10);
        row.put("FromPhone", "6505550100");
        row.put("ToPhone", "6505550199");
        // The conversation id must match the SMS_CONVERSATION_ID extra below for the screen to
        // pick this row up.
        row.put("REST_conversationId", 12L);
        row.put("REST_availability", 0);
        row.put("RCM_SEND_STATUS", 0);
        row.put("REST_direction", 0);
        row.put("REST_subject", "Lunch at noon?");
        // Rows are inserted straight through the content resolver, so every column the screen
        // reads is filled in, including the validity and transcription fields.
        row.put("CreateDate", 5000L);
        row.put("FromPhone_isValidNumber", -1);
        row.put("REST_transcription_status", "NotAvailable");
        context.getContentResolver().insert(UriHelper.getUri("messages", mailbox), row);

        Intent intent = new Intent(context, TextMessages.class)
                .putExtra("com.ringcentralapp.android.messages.SMS_CONVERSATION_ID", 12L);
        TextMessages screen = Robolectric.buildActivity(TextMessages.class, intent).setup().get();
        assertFalse(screen.isFinishing());
        ListView list = (ListView) screen.findViewById(R.id.text_messages_conversation);
        // One stored message gives two adapter entries, with the message itself at position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Lunch at noon?", ((TextMessagesEditItem) list.getAdapter().getItem(1)).textContent);

        // send returns false for whitespace-only text and true for a real reply.
        assertFalse(screen.send("   "));
        assertTrue(screen.send("Yes"));
    }
}
