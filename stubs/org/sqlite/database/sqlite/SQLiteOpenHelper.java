/*
 * Stand-in for the sqlite.org Android bindings (org.sqlite.database.sqlite), which no registry
 * serves: a small replacement that hands the work on to android.database.sqlite's open helper.
 * Android's SQLite has no cipher, so a "PRAGMA key" run in onConfigure or onCreate is left out.
 */
package org.sqlite.database.sqlite;

import android.content.Context;

/**
 * Hands each call on to an inner android.database.sqlite.SQLiteOpenHelper built with the same
 * name, factory and version. Its callbacks and the get*Database results pass through wrap(), which
 * keeps one SQLiteDatabase wrapper while it stays open on the same path, and Android's
 * SQLiteException is rethrown as this package's.
 */
public abstract class SQLiteOpenHelper {
    private final String mName;
    private final android.database.sqlite.SQLiteOpenHelper mHelper;
    private SQLiteDatabase mWrapped;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        mName = name;
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onConfigure(wrap(db));
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onDowngrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (mWrapped == null || !mWrapped.isOpen() || mWrapped.getPath() == null
                || !mWrapped.getPath().equals(db.getPath())) {
            mWrapped = new SQLiteDatabase(db);
        }
        return mWrapped;
    }

    public String getDatabaseName() {
        return mName;
    }

    public SQLiteDatabase getReadableDatabase() {
        try {
            return wrap(mHelper.getReadableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        try {
            return wrap(mHelper.getWritableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void close() {
        mHelper.close();
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }
}
