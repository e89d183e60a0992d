/*
 * Exercises RCMProvider, RCMMessageProvider and SettingsProvider through the ContentResolver, with
 * current user and mailbox 5 set before each case. Rows are inserted and read back through
 * UriHelper URIs: plain table URIs with or without a mailbox segment, and named message operations
 * that the providers turn into selections, joins and batches. The column helper flattens each
 * result into one string, so each expectation is a single comparison.
 */
package com.ixlevan.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.PasswordOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's queries as the screens and syncs send them, within the current mailbox 5. */
@RunWith(RobolectricTestRunner.class)
public class RCMProviderTest {
    private Context ctx;
    private ContentResolver cr;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        cr = ctx.getContentResolver();
        // Robolectric resolves an authority only after setupContentProvider has registered a
        // provider for it. Each case gets a new application, so the registration is repeated here.
        Robolectric.setupContentProvider(SettingsProvider.class, UriHelper.SETTINGS_AUTHORITY);
        Robolectric.setupContentProvider(RCMProvider.class, UriHelper.AUTHORITY);
        Robolectric.setupContentProvider(RCMMessageProvider.class, UriHelper.MESSAGE_AUTHORITY);
        GeneralSettings.getSettings(ctx).setCurrentUser(5);
        CurrentUserSettings.getSettings(ctx).setCurrentMailboxId(5);
    }

    /**
     * Joins the one requested column of every row, each followed by a comma. Two rows Bob and Cid
     * give "Bob,Cid,", and no rows give an empty string. The cursor is closed before returning.
     */
    private String column(Uri uri, String column, String selection, String[] args, String order) {
        Cursor c = cr.query(uri, new String[] {column}, selection, args, order);
        StringBuilder values = new StringBuilder();
        while (c.moveToNext()) {
            values.append(c.getString(0)).append(',');
        }
        c.close();
        return values.toString();
    }

    @Test
    public void mailboxAndRowSegmentsLimitTheRows() {
        ContentValues v = new ContentValues();
        v.put("FIRST_NAME", "Ann");
        Uri ann = cr.insert(UriHelper.getUri("account_info", 5), v);
        v.put("FIRST_NAME", "Bob");
        // Bob goes in through the mailbox-6 segment and Cid through a plain URI with mailboxId 6
        // among its values; both are expected back under mailbox 6.
        cr.insert(UriHelper.getUri("account_info", 6), v);
        v.put("FIRST_NAME", "Cid");
        v.put("mailboxId", 6);
        cr.insert(UriHelper.getUri("account_info"), v);
        ContentValues sync = new ContentValues();
        sync.put("REST_syncToken", "t");
        // There is no mailbox segment or value here, and the token is expected under the current
        // mailbox 5.
        cr.insert(UriHelper.getUri("message_list"), sync);

        assertEquals("Ann,", column(UriHelper.getUri("account_info", 5), "FIRST_NAME", null, null, null));
        assertEquals("Bob,Cid,", column(UriHelper.getUri("account_info", 6), "FIRST_NAME", null, null, "_id"));
        assertEquals("t,", column(UriHelper.getUri("message_list", 5), "REST_syncToken", null, null, null));
        assertEquals("Ann", RCMProviderHelper.simpleQueryWithMailboxId(ctx, "account_info", "FIRST_NAME"));
        v.clear();
        v.put("FIRST_NAME", "Amy");
        // The insert returned the row's URI, whose last segment is the row id that the update URI
        // takes after the mailbox.
        assertEquals(1, cr.update(UriHelper.getUri("account_info", 5, Long.parseLong(ann.getLastPathSegment())), v, null, null));
        // Deleting by mailbox alone removes both of mailbox 6's rows.
        assertEquals(2, cr.delete(UriHelper.getUri("account_info", 6), null, null));
        RCMProviderHelper.setSMSFeatureEnabled(ctx, 5, true);
        assertTrue(RCMProviderHelper.isSMSFeatureEnabled(ctx, 5));
    }

    @Test
    public void textConversationsThreadsAndBatches() {
        long[][] rows = {{1, 10, 100, 1}, {2, 10, 200, 1}, {3, 20, 150, 2}, {4, 1, 50, 0}};
        for (long[] r : rows) {
            ContentValues v = new ContentValues();
            v.put("MsgID", r[0]);
            v.put("MsgType", r[1]);
            v.put("CreateDate", r[2]);
            v.put("REST_conversationId", r[3]);
            cr.insert(UriHelper.getUri("messages"), v);
        }
        // The expected lists hold one row per conversation, the newest. MsgID 1 (date 100) is
        // absent behind MsgID 2 (date 200) of conversation 1. Only the list of all messages
        // includes MsgID 4, whose MsgType is 1.
        assertEquals("2,3,", column(UriHelper.getMessageUri("query_text_messages"), "MsgID", null, null, "CreateDate DESC"));
        assertEquals("2,3,4,", column(UriHelper.getMessageUri("query_all_message"), "MsgID", null, null, "CreateDate DESC"));
        // The sort-order argument carries a LIMIT with offset 1 and count 10, so of conversation
        // 1's two rows only the second, MsgID 2, is expected.
        assertEquals("2,", column(UriHelper.getMessageUri("query_text_message_thread_by_conversationid"), "MsgID",
                "REST_conversationId = ?", new String[] {"1"}, " LIMIT 1,10"));

        ContentValues deleted = new ContentValues();
        deleted.put("msg_info_id", 1);
        deleted.put("locally_deleted", 1);
        ContentValues gone = new ContentValues();
        gone.put("MsgID", 4);
        assertEquals(1, cr.bulkInsert(UriHelper.getMessageUri("batch_update_message"), new ContentValues[] {deleted}));
        assertEquals(1, cr.bulkInsert(UriHelper.getMessageUri("batch_delete_message"), new ContentValues[] {gone}));
        ContentValues read = new ContentValues();
        read.put("Status", 1);
        long first = Long.parseLong(column(UriHelper.getUri("messages", 5), "_id", "MsgID = 1", null, null).replace(",", ""));
        // The thread is found from MsgID 1's row id, and the expected count of 2 is both rows of
        // conversation 1.
        assertEquals(2, cr.update(UriHelper.getMessageUri("query_text_message_thread_by_id", first), read, null, null));

        ContentValues fresh = new ContentValues();
        fresh.put("MsgID", 9);
        fresh.put("MsgType", 1);
        assertEquals(1, cr.bulkInsert(UriHelper.getMessageUri("save_update_fsync_messages", "MsgType=10"),
                new ContentValues[] {fresh}));
        // MsgID 1 and 2, the rows of the MsgType 10 named in the URI, are expected gone. MsgID 4
        // went with the batch delete, and 3 stays beside the new 9.
        assertEquals("3,9,", column(UriHelper.getUri("messages", 5), "MsgID", null, null, "MsgID"));
    }

    @Test
    public void faxOutboxWithRecipientsAndAttachments() {
        ContentValues[] rows = {new ContentValues(), new ContentValues(), new ContentValues()};
        rows[0].put("OUTBOX_ID", "u1");
        rows[0].put("SEND_STATUS", 1);
        rows[0].put("AVAILABILITY", 1);
        rows[1].put("FK_OUTBOX_ID", "u1");
        rows[1].put("NUMBER", "6505550100");
        rows[2].put("FK_OUTBOX_ID", "u1");
        rows[2].put("FK_ATT_ID", "a1");
        // One bulkInsert carries the outbox row, a recipient number and an attachment link, all
        // tied to u1, and reports all three rows.
        assertEquals(3, cr.bulkInsert(UriHelper.getMessageUri("save_outbox_att_tophone", "1|1"), rows));
        ContentValues att = new ContentValues();
        att.put("ATT_ID", "a1");
        att.put("FILE_NAME", "doc");
        cr.insert(UriHelper.getUri("attachment", 5), att);

        assertEquals("u1,", column(UriHelper.getMessageUri("query_outbox_draft"), "OUTBOX_ID", null, null, null));
        assertEquals("", column(UriHelper.getMessageUri("query_outbox"), "OUTBOX_ID", null, null, null));
        assertEquals("doc,", column(UriHelper.getMessageUri("query_attachment_by_outbox_id", "u1"), "FILE_NAME", null, null, null));
        assertEquals(1, cr.delete(UriHelper.getMessageUri("delete_outbox_by_outbox_id", "u1"), null, null));
        // Deleting the outbox entry is expected to take its recipient row with it.
        assertEquals("", column(UriHelper.getUri("outbox_to_phone", 5), "NUMBER", null, null, null));
        assertEquals(1, cr.delete(UriHelper.getMessageUri("delete_attachment_by_att_id", "a1"), null, null));
    }

    @Test
    public void aFeatureSetForAnotherMailboxIsStoredForThatMailbox() {
        RCMProviderHelper.setSMSFeatureEnabled(ctx, 6, true);
        assertTrue(RCMProviderHelper.isSMSFeatureEnabled(ctx, 6));
        // Mailbox 5 is still current, so this also checks that the setting did not land on it.
        assertFalse(RCMProviderHelper.isSMSFeatureEnabled(ctx, 5));
    }

    @Test
    public void aPasswordStoredBeforeEncryptionIsKept() {
        // A user of its own, whose account info the other cases do not read.
        GeneralSettings.getSettings(ctx).setCurrentUser(7);
        CurrentUserSettings.getSettings(ctx).setCurrentMailboxId(7);
        ContentValues v = new ContentValues();
        v.put("PASSWORD", "secret101");
        cr.insert(UriHelper.getUri("account_info", 7), v);
        assertEquals("secret101", new PasswordOperator(ctx).getLoginPassword());
        assertEquals("", RCMProviderHelper.simpleQueryWithMailboxId(ctx, "account_info", "PASSWORD"));
    }

    @Test
    public void deletingADraftRefreshesTheDraftList() {
        ContentValues[] rows = {new ContentValues()};
        rows[0].put("OUTBOX_ID", "u1");
        rows[0].put("SEND_STATUS", 1);
        rows[0].put("AVAILABILITY", 1);
        cr.bulkInsert(UriHelper.getMessageUri("save_outbox_att_tophone", "0|0"), rows);
        Cursor drafts = cr.query(UriHelper.getMessageUri("query_outbox_draft"), null, null, null, null);
        final int[] changes = {0};
        // The count sits in a one-element array because the anonymous observer may only capture
        // effectively final locals.
        drafts.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        assertEquals(1, cr.delete(UriHelper.getMessageUri("delete_outbox_by_outbox_id", "u1"), null, null));
        // Runs whatever the delete posted to the main looper, so a notification sent through it is
        // counted before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one notification is expected, so a repeated one fails as well as a missing one.
        assertEquals(1, changes[0]);
        drafts.close();
    }
}
