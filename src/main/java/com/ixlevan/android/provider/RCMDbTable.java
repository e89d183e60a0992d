/*
 * Wraps one table's name and column text and turns them into schema statements. onUpgrade rebuilds
 * the table through a renamed copy, and columnsOf reads both layouts so that only the columns
 * present in each are carried over. The version numbers passed in are never read, so every upgrade
 * call rebuilds the table.
 */
package com.ixlevan.android.provider;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * One table of the app's database: its name and its column definitions. Every table has an
 * autoincrement _id; the columns follow it.
 */
public class RCMDbTable {
    private final String mName;
    private final String mColumns;

    public RCMDbTable(String name, String columns) {
        mName = name;
        mColumns = columns;
    }

    public String getName() {
        return mName;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + mName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + mColumns + ")");
    }

    /**
     * Moves the old rows aside under tempName, creates the table in its new layout and copies back
     * the columns that both layouts have.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, String tempName) {
        // The rename must come first so that onCreate's IF NOT EXISTS finds the name free and
        // builds the new layout; if tempName already names a table, the rename fails.
        db.execSQL("ALTER TABLE " + mName + " RENAME TO " + tempName);
        onCreate(db);
        List<String> kept = columnsOf(db, tempName);
        // retainAll keeps the old columns that the new layout still has, in the old table's order.
        // Example: old _id, a, b, c and new _id, b, c, d copy _id, b and c, and d takes its
        // default.
        kept.retainAll(columnsOf(db, mName));
        if (!kept.isEmpty()) {
            String list = android.text.TextUtils.join(", ", kept);
            db.execSQL("INSERT INTO " + mName + " (" + list + ") SELECT " + list + " FROM " + tempName);
        }
        db.execSQL("DROP TABLE " + tempName);
    }

    static List<String> columnsOf(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = c.getColumnIndex("name");
            while (c.moveToNext()) {
                names.add(c.getString(nameIndex));
            }
        } finally {
            c.close();
        }
        return names;
    }
}
