/*
 * Keeps small text settings per group behind a content provider, in one of two places chosen by
 * the URI's group: a process-wide map for the in-memory group, and the SETTINGS table of
 * settings.db for every other group. group() turns the URI path into the group name that query,
 * update and delete all use. A setting written through one URI is read back only through a URI
 * with the same first one or two segments. Each write or group delete notifies observers of the
 * URI it was given.
 */
package com.ixlevan.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The settings store under UriHelper.SETTINGS_AUTHORITY: content://SETTINGS_AUTHORITY/group[/userId]
 * holds text values by key. A query returns the projection's keys that are set in the extras of an
 * ExtrasCursor; an update sets each value given (null removes the key) and counts the keys it set
 * or removed. "in_memory_settings" lives
 * only as long as the process; the other groups are kept in settings.db, apart from the user
 * databases, so they can be read before any of those is open.
 */
public class SettingsProvider extends ContentProvider {
    private static final String IN_MEMORY = "in_memory_settings";
    /**
     * Static, so every instance in the process shares it, and its values are lost when the process
     * ends. Null values are never put here, because update removes the key instead.
     */
    private static final Map<String, String> sInMemory = new ConcurrentHashMap<String, String>();

    private SQLiteOpenHelper mHelper;

    /**
     * Version 1 with an empty upgrade. The primary key (grp, key) keeps one row per key in each
     * group, and the replace in update relies on it.
     */
    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "settings.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE SETTINGS (grp TEXT NOT NULL, key TEXT NOT NULL, value TEXT, PRIMARY KEY (grp, key))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; settings.db is opened on the first get...Database call in query,
        // update or delete.
        mHelper = new Helper(getContext());
        return true;
    }

    /** "general_settings" or "user_settings/123" give "general_settings" and "user_settings/123". */
    private static String group(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Segments after the second are ignored. Example: user_settings/123 gives
        // "user_settings/123", so a per-user setting is a separate row from the same key in
        // user_settings. Likewise "in_memory_settings/5" does not equal IN_MEMORY, so it goes to
        // the database.
        return segments.size() > 1 ? segments.get(0) + "/" + segments.get(1) : segments.get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ExtrasCursor cursor = new ExtrasCursor();
        // Without a projection no key is asked for, so the cursor carries no values.
        if (projection == null) {
            return cursor;
        }
        String group = group(uri);
        for (String key : projection) {
            if (IN_MEMORY.equals(group)) {
                if (sInMemory.containsKey(key)) {
                    cursor.putString(key, sInMemory.get(key));
                }
                continue;
            }
            // One lookup per key. A key that is not set leaves no entry, so a caller tells unset
            // from set by whether the key is present in the extras.
            Cursor c = mHelper.getReadableDatabase().query("SETTINGS", new String[] {"value"},
                    "grp = ? AND key = ?", new String[] {group, key}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    cursor.putString(key, c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String group = group(uri);
        // The database is opened only when the group is stored there; db == null marks the
        // in-memory path below.
        SQLiteDatabase db = IN_MEMORY.equals(group) ? null : mHelper.getWritableDatabase();
        int count = 0;
        for (String key : values.keySet()) {
            // getAsString turns a non-text value into its string, so an Integer 5 is stored as
            // "5".
            String value = values.getAsString(key);
            if (db == null) {
                if (value == null) {
                    // Removing a key that is not present adds nothing: {a:"1", b:null} with b
                    // unset returns 1.
                    count += sInMemory.remove(key) == null ? 0 : 1;
                } else {
                    sInMemory.put(key, value);
                    count++;
                }
            } else if (value == null) {
                count += db.delete("SETTINGS", "grp = ? AND key = ?", new String[] {group, key});
            } else {
                ContentValues row = new ContentValues(3);
                row.put("grp", group);
                row.put("key", key);
                row.put("value", value);
                // Replace on the (grp, key) primary key overwrites any earlier value. The count
                // rises even when the value is unchanged.
                db.insertWithOnConflict("SETTINGS", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                count++;
            }
        }
        // Sent even when nothing changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Works the same as update. The URI returned is the one given, not a row URI.
        update(uri, values, null, null);
        return uri;
    }

    /** Removes every key of the group. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String group = group(uri);
        if (IN_MEMORY.equals(group)) {
            // The size is taken before clearing, so it is the number of keys removed.
            int count = sInMemory.size();
            sInMemory.clear();
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }
        // The selection is not used; every row of the group is removed.
        int count = mHelper.getWritableDatabase().delete("SETTINGS", "grp = ?", new String[] {group});
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
