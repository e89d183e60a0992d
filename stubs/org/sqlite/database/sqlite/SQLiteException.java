/*
 * Stand-in for the sqlite.org Android bindings (org.sqlite.database.sqlite), which no registry
 * serves: a small replacement that hands the work on to android.database.sqlite. Android's SQLite
 * has no cipher, so "PRAGMA key" finds nothing to do there and databases stay unencrypted.
 */
package org.sqlite.database.sqlite;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
