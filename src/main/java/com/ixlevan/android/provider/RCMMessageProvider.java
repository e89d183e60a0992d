/*
 * Dispatches each call on the first path segment, an operation name, and builds that operation's
 * SQL itself. Most where clauses begin with the current mailbox's id from CurrentUserSettings, and
 * the caller's selection is ANDed after the operation's own terms. The operations read and write
 * through the parent's readable and writable databases. Multi-row writes and deletes run in one
 * transaction, then notify both the operation uri and the table uri that query cursors watch.
 * Single inserts are refused, so rows arrive only through bulkInsert.
 */
package com.ixlevan.android.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ixlevan.android.encryption.CurrentUserSettings;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * The message and fax-outbox operations under UriHelper.MESSAGE_AUTHORITY:
 * content://MESSAGE_AUTHORITY/operation[/parameter], always within the current mailbox. Text
 * messages are MsgType 10 (SMS) and 20 (pager); outbox entries go 1 draft, 2 submitted,
 * 3 sending, 4 failed, 8 temporary draft; AVAILABILITY 1 marks an entry that is alive.
 */
public class RCMMessageProvider extends RCMProvider {

    /**
     * Voice and fax messages are alive by a different flag depending on RCM_REST_API:
     * locally_deleted when it is 0, REST_availability otherwise.
     */
    private static final String ALIVE_VOICE_FAX = "(MsgType IN (1,2) AND ((locally_deleted=0 AND RCM_REST_API=0)"
            + " OR (REST_availability=0 AND RCM_REST_API<>0)))";

    /** The newest alive message of each text conversation of mailbox ?. */
    private static final String LATEST_TEXTS = "_id IN (SELECT _id FROM (SELECT _id, MAX(CreateDate) FROM MESSAGES"
            + " WHERE mailboxId = ? AND MsgType IN (10,20) AND REST_availability=0 GROUP BY REST_conversationId))";

    /**
     * Looked up on each call rather than stored, so every operation uses whichever mailbox is
     * current at that moment.
     */
    private long mailbox() {
        return CurrentUserSettings.getSettings(getContext()).getCurrentMailboxId();
    }

    /**
     * An empty or null caller selection adds nothing; otherwise it is parenthesised so an OR
     * inside it cannot escape the own terms. Example: "mailboxId = ?" and "read=0 OR x=1" give
     * "mailboxId = ? AND (read=0 OR x=1)".
     */
    private static String and(String own, String selection) {
        return TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
    }

    /**
     * Own arguments come first because and() places the own placeholders before the caller's; a
     * null selectionArgs adds nothing.
     */
    private static String[] args(List<String> own, String[] selectionArgs) {
        List<String> all = new ArrayList<String>(own);
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                all.add(arg);
            }
        }
        return all.toArray(new String[all.size()]);
    }

    /**
     * The segment after the operation name, or null when the uri has only the operation.
     */
    private static String param(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 1 ? segments.get(1) : null;
    }

    private static String op(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // own collects bound values in placeholder order; every branch's where starts with
        // mailboxId = ?, so the mailbox goes first.
        String mailbox = String.valueOf(mailbox());
        List<String> own = new ArrayList<String>();
        own.add(mailbox);
        String table = "MESSAGES";
        String where;
        String order = sortOrder;
        String op = op(uri);
        if ("query_all_message".equals(op)) {
            where = "mailboxId = ? AND (" + ALIVE_VOICE_FAX + " OR " + LATEST_TEXTS + ")";
            // LATEST_TEXTS carries its own mailboxId placeholder, so the mailbox is bound a second
            // time.
            own.add(mailbox);
        } else if ("query_text_messages".equals(op)) {
            where = "mailboxId = ? AND " + LATEST_TEXTS;
            // Second binding of the mailbox, for the placeholder inside LATEST_TEXTS.
            own.add(mailbox);
        } else if ("query_text_message_thread_by_conversationid".equals(op)) {
            where = "mailboxId = ? AND MsgType IN (10,20)";
            // The thread reads oldest first; a caller may pass only " LIMIT offset,count".
            if (order == null || order.trim().toUpperCase(java.util.Locale.US).startsWith("LIMIT")) {
                // No own term names a conversation, so only the caller's selection narrows the
                // thread. A null order becomes "CreateDate ASC"; " LIMIT 20,10" becomes
                // "CreateDate ASC LIMIT 20,10", which is why the caller's text needs its leading
                // space; any other order is used unchanged.
                order = "CreateDate ASC" + (order == null ? "" : order);
            }
        } else if ("query_text_message_thread_by_id".equals(op)) {
            where = "mailboxId = ? AND REST_conversationId = (SELECT REST_conversationId FROM MESSAGES WHERE _id = ?)";
            // The segment is a message _id; the subquery finds that message's conversation, and
            // every message in it is returned, with no MsgType filter.
            own.add(param(uri));
        } else if ("query_outbox".equals(op)) {
            table = "OUTBOX";
            where = "mailboxId = ? AND AVAILABILITY = 1 AND SEND_STATUS IN (2,3,4)";
            // Only statuses 2, 3 and 4 are listed; drafts (1) have their own operation and
            // temporary drafts (8) never appear here. Newest first when no order is given.
            order = order == null ? "CREATED DESC" : order;
        } else if ("query_outbox_draft".equals(op)) {
            table = "OUTBOX";
            where = "mailboxId = ? AND AVAILABILITY = 1 AND SEND_STATUS = 1";
            order = order == null ? "CREATED DESC" : order;
        } else if ("query_attachment_by_outbox_id".equals(op)) {
            table = "ATTACHMENT";
            where = "mailboxId = ? AND ATT_ID IN (SELECT FK_ATT_ID FROM ATT_OUTBOX WHERE FK_OUTBOX_ID = ?)";
            // The segment is an outbox id, matched through the ATT_OUTBOX links to attachment
            // ATT_IDs.
            own.add(param(uri));
        } else if ("extensions".equals(op)) {
            // The segment must be a number or parseLong throws NumberFormatException; the call is
            // handed to the parent's generic query.
            return super.query(UriHelper.getUri("extensions", Long.parseLong(param(uri))), projection, selection,
                    selectionArgs, sortOrder);
        } else {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (projection == null && "OUTBOX".equals(table)) {
            // The outbox and draft lists read their rows by position: 1 OUTBOX_ID, 3 SEND_STATUS, 4 CREATED.
            projection = new String[] {"_id", "OUTBOX_ID", "COVER_PAGE_ID", "SEND_STATUS", "CREATED"};
        }
        Cursor cursor = readable().query(table, projection, and(where, selection), args(own, selectionArgs),
                null, null, order, null);
        // Lower-casing the table gives the same name that bulkInsert, update and delete notify,
        // for example OUTBOX becomes "outbox", so open lists reload after those writes.
        cursor.setNotificationUri(getContext().getContentResolver(), UriHelper.getUri(table.toLowerCase(java.util.Locale.US)));
        return cursor;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String op = op(uri);
        String mailbox = String.valueOf(mailbox());
        SQLiteDatabase db = writable();
        int count = 0;
        // All rows of one call commit together; an exception skips setTransactionSuccessful,
        // endTransaction rolls the batch back, and no change is notified.
        db.beginTransaction();
        try {
            if ("batch_update_message".equals(op)) {
                // Each row updates the message whose MsgID its msg_info_id names.
                for (ContentValues row : values) {
                    ContentValues set = new ContentValues(row);
                    String msgId = set.getAsString("msg_info_id");
                    // msg_info_id only selects the row; removing it from the copy keeps it out of
                    // the SET list and leaves the caller's values untouched.
                    set.remove("msg_info_id");
                    count += db.update("MESSAGES", set, "mailboxId = ? AND MsgID = ?", new String[] {mailbox, msgId});
                }
            } else if ("batch_delete_message".equals(op)) {
                for (ContentValues row : values) {
                    count += db.delete("MESSAGES", "mailboxId = ? AND MsgID = ?",
                            new String[] {mailbox, row.getAsString("MsgID")});
                }
            } else if ("save_update_fsync_messages".equals(op)) {
                // A full sync replaces the messages that the caller's where clause selects.
                db.delete("MESSAGES", and("mailboxId = ?", param(uri)), new String[] {mailbox});
                // The delete above takes the uri segment as raw SQL; with no segment, it clears
                // every message of the mailbox. Each row then goes in under its own mailboxId or
                // the current one. insert returns -1 on failure, so failed rows are not counted.
                for (ContentValues row : values) {
                    if (db.insert("MESSAGES", "_id", inMailbox(row, mailbox())) >= 0) {
                        count++;
                    }
                }
            } else if ("save_outbox_att_tophone".equals(op)) {
                // The segment carries the "contacts|attachments" counts that saveOutbox uses to
                // split the rows.
                count = saveOutbox(db, param(uri), values, mailbox());
            } else {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        // Also notifies the table uri that query() sets on its cursors, so open message or outbox
        // lists reload.
        notifyChange(UriHelper.getUri(op.equals("save_outbox_att_tophone") ? "outbox" : "messages"));
        return count;
    }

    /** A copy of the row, in the given mailbox unless it names one. */
    private static ContentValues inMailbox(ContentValues values, long mailboxId) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("mailboxId")) {
            row.put("mailboxId", mailboxId);
        }
        return row;
    }

    /**
     * Row 0 is the outbox entry, then "contacts|attachments" recipient and attachment rows, all in
     * the entry's mailbox.
     */
    private static int saveOutbox(SQLiteDatabase db, String counts, ContentValues[] values, long current) {
        // Only the recipient count before '|' is read: rows 1 to contacts are recipients and every
        // later row is an attachment link. Example: "2|3" with six rows gives one OUTBOX row, two
        // OUTBOX_TO_PHONE rows and three ATT_OUTBOX rows. A count without '|' makes substring
        // throw, and values must hold at least row 0.
        int contacts = Integer.parseInt(counts.substring(0, counts.indexOf('|')));
        ContentValues entry = inMailbox(values[0], current);
        // The entry's mailbox, whether its own or the current one, becomes the default for every
        // recipient and attachment row, so the group lands in one mailbox.
        long mailboxId = entry.getAsLong("mailboxId");
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            String table = i == 0 ? "OUTBOX" : (i <= contacts ? "OUTBOX_TO_PHONE" : "ATT_OUTBOX");
            if (db.insert(table, "_id", inMailbox(values[i], mailboxId)) >= 0) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the thread operation can update. It changes every message in the conversation of
        // the message whose _id is the segment, and it notifies even when no row changed.
        if ("query_text_message_thread_by_id".equals(op(uri))) {
            List<String> own = new ArrayList<String>();
            own.add(String.valueOf(mailbox()));
            own.add(param(uri));
            int count = writable().update("MESSAGES", values, and("mailboxId = ? AND REST_conversationId = "
                    + "(SELECT REST_conversationId FROM MESSAGES WHERE _id = ?)", selection), args(own, selectionArgs));
            notifyChange(UriHelper.getUri("messages"));
            return count;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String op = op(uri);
        List<String> own = new ArrayList<String>();
        own.add(String.valueOf(mailbox()));
        SQLiteDatabase db = writable();
        int count;
        // The outbox deletes touch three tables; the transaction makes them commit or roll back as
        // one.
        db.beginTransaction();
        try {
            if ("delete_attachment_by_att_id".equals(op)) {
                own.add(param(uri));
                count = db.delete("ATTACHMENT", and("mailboxId = ? AND ATT_ID = ?", selection), args(own, selectionArgs));
            } else if ("delete_outbox_by_outbox_id".equals(op)) {
                // This selection uses OUTBOX_ID alone with no mailbox term, so own is not bound
                // here.
                count = deleteOutbox(db, "OUTBOX_ID = ?", new String[] {param(uri)});
            } else if ("delete_outbox_no_alive".equals(op)) {
                // Entries whose AVAILABILITY is null or anything but 1 are not alive; own holds
                // just the mailbox, so toArray fills the one-slot array.
                count = deleteOutbox(db, "mailboxId = ? AND (AVAILABILITY IS NULL OR AVAILABILITY <> 1)",
                        own.toArray(new String[1]));
            } else {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        notifyChange(UriHelper.getUri("delete_attachment_by_att_id".equals(op) ? "attachment" : "outbox"));
        return count;
    }

    /** Deletes the outbox entries selected, with their recipients and attachment links. */
    private static int deleteOutbox(SQLiteDatabase db, String where, String[] whereArgs) {
        // The child rows go first because their subquery reads OUTBOX to find the ids; deleting
        // OUTBOX first would leave nothing to match, and the children would stay. The same
        // whereArgs fit all three statements because ids embeds the same where.
        String ids = "FK_OUTBOX_ID IN (SELECT OUTBOX_ID FROM OUTBOX WHERE " + where + ")";
        db.delete("OUTBOX_TO_PHONE", ids, whereArgs);
        db.delete("ATT_OUTBOX", ids, whereArgs);
        // Only the OUTBOX rows count toward the result.
        return db.delete("OUTBOX", where, whereArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Single inserts are refused for every uri; writes here go through bulkInsert, update and
        // delete.
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
}
