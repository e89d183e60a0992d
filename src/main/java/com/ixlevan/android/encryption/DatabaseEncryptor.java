/*
 * Two static helpers open a database file read-write, change its key through setEncryptionKey, and
 * close it again.
 */
package com.ixlevan.android.encryption;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DatabaseEncryptor {
    public static void encryptDatabase(String password, String path) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);

        database.setEncryptionKey(password);

        database.close();
    }

    public static void decryptDatabase(String password, String path) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);

        // Quotes are doubled so the key stays a single SQL string literal
        String escapedPassword = password != null ? password.replace("'", "''") : null;
        String cmd = "PRAGMA key = '" + escapedPassword +"'";
        database.execSQL(cmd);

        database.setEncryptionKey(null);

        database.close();
    }
}
