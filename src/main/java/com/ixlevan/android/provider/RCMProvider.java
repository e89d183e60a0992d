/*
 * Serves generic table access. tableOf maps the uri's first segment to a table, and selectionOf
 * turns the optional mailbox and _id segments into bound where terms ahead of the caller's
 * selection. Each call then runs on the database from readable() or writable(). Query cursors
 * watch the table uri from tableUri, while writes notify the exact uri they were given. bulkInsert
 * and applyBatch wrap their work in one transaction, so a failure rolls back everything.
 */
package com.ixlevan.android.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ixlevan.android.encryption.CurrentUserSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * The app's local store under UriHelper.AUTHORITY: content://AUTHORITY/path[/mailboxId[/_id]]
 * reads and writes the table RCMDataStore holds under the path's upper-case name. A mailbox
 * segment limits the call to that mailbox's rows, an id segment to one row. An inserted row
 * without a mailboxId gets the uri's mailbox, or the current one.
 */
public class RCMProvider extends RCMProviderBase {

    /** Paths that read another path's table. */
    static String tableOf(String path) {
        // Three paths are aliases for tables under other names and skip the key check.
        if ("phone_numbers_without_mailbox_id".equals(path)) {
            return "PHONE_NUMBERS";
        }
        if ("load_messages_body".equals(path)) {
            return "MESSAGES";
        }
        if ("fw_numbers".equals(path)) {
            return "FORWARDING_NUMBER";
        }
        // Any other path must upper-case to a key of RCMDataStore.sRCMDbTables, for example
        // "messages" to "MESSAGES", or IllegalArgumentException is thrown.
        String table = path.toUpperCase(Locale.US);
        if (!RCMDataStore.sRCMDbTables.containsKey(table)) {
            throw new IllegalArgumentException("Unknown URI path: " + path);
        }
        return table;
    }

    /** The selection of the uri's mailbox and row segments, joined with the caller's one. */
    static String selectionOf(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        StringBuilder where = new StringBuilder();
        if (segments.size() > 1) {
            where.append("mailboxId = ?");
            args.add(segments.get(1));
        }
        // A third segment always comes with a second, so a mailbox term always precedes this
        // leading AND.
        if (segments.size() > 2) {
            where.append(" AND _id = ?");
            args.add(segments.get(2));
        }
        if (!TextUtils.isEmpty(selection)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append('(').append(selection).append(')');
        }
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        // null rather than an empty string means no where clause, and the call then reaches every
        // row of the table.
        return where.length() == 0 ? null : where.toString();
    }

    /** The uri of the whole table, which observers of any of its rows watch. */
    static Uri tableUri(Uri uri) {
        // Cursors register their notification uri for descendants, so a notification on a mailbox
        // or row uri below this one also reaches them.
        return new Uri.Builder().scheme("content").authority(uri.getAuthority())
                .appendPath(uri.getPathSegments().get(0)).build();
    }

    protected SQLiteDatabase readable() {
        RCMProviderBase.openDatabaseConnectionIfNeeded();
        return getDbHelper().getReadableDatabase();
    }

    protected SQLiteDatabase writable() {
        RCMProviderBase.openDatabaseConnectionIfNeeded();
        return getDbHelper().getWritableDatabase();
    }

    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPathSegments().get(0);
        if ("control_reconnect_db_if_needed".equals(path)) {
            // An encrypted user database that could not be opened (no key yet) is opened now.
            if (CurrentUserSettings.getSettings(getContext()).isEncrypted()) {
                return RCMProviderBase.tryReconnectForEncryptedDb(getContext());
            }
            return new ExtrasCursor();
        }
        List<String> args = new ArrayList<String>();
        String where = selectionOf(uri, selection, selectionArgs, args);
        Cursor cursor = readable().query(tableOf(path), projection, where, args.toArray(new String[args.size()]),
                null, null, sortOrder, null);
        // Uses the table uri, not the call's uri, so writes to any row of the table refresh this
        // cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> segments = uri.getPathSegments();
        // Works on a copy, so adding mailboxId never alters the caller's values. Null values
        // become an empty row, which the "_id" null-column argument still lets SQLite insert.
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        // A row given no mailbox belongs to the uri's mailbox, else to the current one.
        if (!row.containsKey("mailboxId")) {
            // Long.valueOf throws NumberFormatException when the mailbox segment is not a number.
            row.put("mailboxId", segments.size() > 1 ? Long.valueOf(segments.get(1))
                    : CurrentUserSettings.getSettings(getContext()).getCurrentMailboxId());
        }
        long id = writable().insert(tableOf(segments.get(0)), "_id", row);
        // insert returns -1 when it fails; the caller then gets null and no notification is sent.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // The row's uri names its mailbox, as every row uri does (table/mailbox/_id).
        return ContentUris.withAppendedId(segments.size() > 1 ? uri
                : uri.buildUpon().appendPath(row.getAsString("mailboxId")).build(), id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = writable();
        int count = 0;
        // Each row still goes through insert, with its mailbox default and a notification per row.
        // The transaction makes the rows commit together, and a row that fails without throwing is
        // only left out of the count.
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                if (insert(uri, row) != null) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = selectionOf(uri, selection, selectionArgs, args);
        int count = writable().update(tableOf(uri.getPathSegments().get(0)), values, where,
                args.toArray(new String[args.size()]));
        // Notifies only when a row changed, so a no-op update does not make watchers reload.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<String>();
        String where = selectionOf(uri, selection, selectionArgs, args);
        int count = writable().delete(tableOf(uri.getPathSegments().get(0)), where,
                args.toArray(new String[args.size()]));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = writable();
        // The whole batch shares one transaction: if super.applyBatch throws,
        // setTransactionSuccessful is skipped and endTransaction rolls every operation back.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
