/*
 * Static helpers for reading table names from sqlite_master and dropping tables by name; the
 * private constructor keeps the class from being created.
 */
package com.ixlevan.android.provider;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;

import org.sqlite.database.sqlite.SQLiteDatabase;

/** Schema look-ups for RCMDbHelper's upgrade. */
final class RCMDbUtils {
    private RCMDbUtils() {
    }

    /** The app's own tables (SQLite's and Android's internal ones left out). */
    static Collection<String> listTables(SQLiteDatabase db) {
        Collection<String> tables = new ArrayList<String>();
        // Only rows of type table are read, so indexes, views and triggers never appear in the
        // result.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name <> ?",
                new String[] {"table", "sqlite_%", "android_metadata"});
        try {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return tables;
    }

    static void dropTable(SQLiteDatabase db, String table) {
        // IF EXISTS makes dropping an absent table a no-op rather than an error.
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }
}
