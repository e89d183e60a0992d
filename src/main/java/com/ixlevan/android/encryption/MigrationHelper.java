/*
 * Trims a database that holds several mailboxes down to one mailbox's rows, and counts the
 * accounts stored on the device. deleteDataFromOtherUsers lists every table, deletes the rows of
 * other mailboxes from each table that has a mailboxId column, and then trims USER_CREDENTIALS by
 * userId. It puts a placeholder row into USER_CREDENTIALS and MAILBOX_CURRENT when they end up
 * empty, and does all of this in one transaction. getAccountsCount uses
 * RCMProviderBase.oldDatabaseUsed to choose how to count: rows of ACCOUNT_INFO in one combined
 * rcm.db, or per-account directories that each contain an rcm.db.
 */
package com.ixlevan.android.encryption;

import android.content.Context;
import android.database.Cursor;

import com.ixlevan.android.provider.RCMProviderBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class MigrationHelper {
    /**
     * Any exception is rethrown wrapped in a RuntimeException. Because setTransactionSuccessful is
     * then never reached, endTransaction rolls back, so no table is left partly trimmed.
     */
    public static void deleteDataFromOtherUsers(SQLiteDatabase db, long mailBoxId) {
        List<String> tables = getAllTables(db);

        String mailBoxIdColumn = "mailboxId";
        db.beginTransaction();

        try {
            for (String table : tables) {
                if (!tableContainsColumn(db, table, mailBoxIdColumn)) {
                    continue;
                }
                leaveOnlyDataWithProperKeyValue(db, table, mailBoxIdColumn, mailBoxId);
            }
            // These steps run after the generic loop. USER_CREDENTIALS is keyed by userId, not
            // mailboxId, and both tables must hold at least one row when the method finishes.
            prepareUserCredentialsTable(db, mailBoxId);
            prepareMailboxCurrentTable(db, mailBoxId);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    public static int getAccountsCount(Context context) {
        if (RCMProviderBase.oldDatabaseUsed(context)) {
            // The old layout keeps all accounts in one rcm.db in the app's database path.
            return getUsersCountFromJoinedDb(context.getDatabasePath("rcm.db").getAbsolutePath());
        } else {
            return getCountSplitedDatabases(context);
        }
    }

    /**
     * Counts only the direct children of the internal files directory that are directories holding
     * a file named exactly rcm.db. For example, a/rcm.db, b/rcm.db and c/other.db give 2.
     */
    public static int getCountSplitedDatabases(Context context) {
        File intStorage = context.getFilesDir();
        int cnt = 0;
        File[] files = intStorage.listFiles();
        for (File file : files) {
            if (isDbDir(file)) {
                cnt++;
            }
        }
        return cnt;
    }

    private static boolean isDbDir(File dir) {
        boolean result = false;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.getName().equals("rcm.db")) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static int getUsersCountFromJoinedDb(String dbFile) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(dbFile, null, 0);
        return getUsersCountFromJoinedDb(database);
    }

    public static int getUsersCountFromJoinedDb(SQLiteDatabase database) {
        // Only rows with a positive mailboxId are counted. The -1 branch is taken only if the
        // query yields no row.
        String query = "SELECT COUNT(*) FROM ACCOUNT_INFO WHERE mailboxId > 0";

        Cursor res = database.rawQuery(query, null);
        if (res.moveToFirst()) {
            return res.getInt(0);
        } else {
            return -1;
        }
    }

    /**
     * Keeps only the credential rows whose userId equals mailBoxId. If none remain, a row with
     * userId 0 is inserted so the table is not empty.
     */
    private static void prepareUserCredentialsTable(SQLiteDatabase db, long mailBoxId) {
        leaveOnlyDataWithProperKeyValue(db, "USER_CREDENTIALS", "userId", mailBoxId);
        if (getCount(db, "USER_CREDENTIALS") == 0) {
            String insertRequest = "INSERT INTO USER_CREDENTIALS (userId) VALUES (0);";
            db.execSQL(insertRequest);
        }
    }

    /**
     * When MAILBOX_CURRENT has a mailboxId column, the loop above has already removed other
     * mailboxes' rows, so an empty table means no row for this mailbox survived. Only then is one
     * seeded with mailBoxId.
     */
    private static void prepareMailboxCurrentTable(SQLiteDatabase db, long mailBoxId) {
        if (getCount(db, "MAILBOX_CURRENT") == 0) {
            String insertRequest = "INSERT INTO MAILBOX_CURRENT (mailboxId) VALUES (" + mailBoxId + ");";
            db.execSQL(insertRequest);
        }
    }

    /**
     * Returns the row count of the table, or -1 if the query yields no row.
     */
    private static int getCount(SQLiteDatabase db, String table) {
        String query = "SELECT COUNT(*) FROM " + table;

        Cursor res = db.rawQuery(query, null);
        if (res.moveToFirst()) {
            return res.getInt(0);
        }
        return -1;
    }

    private static void leaveOnlyDataWithProperKeyValue(SQLiteDatabase db, String tableName, String columnName, long columnValue) {
        // For example, mailBoxId 7 gives "delete from T where mailboxId <> '7'". Rows whose column
        // is NULL are kept, because NULL <> '7' does not evaluate to true.
        String sql = "delete from " + tableName + " where " + columnName + " <> '" + columnValue + "'";
        db.execSQL(sql);
    }

    private static List<String> getAllTables(SQLiteDatabase db) {
        // Every entry of type 'table' is listed, including SQLite's internal sqlite_sequence when
        // it exists. That table has no mailboxId column, so the loop skips it.
        String request = "SELECT tbl_name FROM sqlite_master WHERE type='table'";
        List<String> names = new ArrayList<>();
        Cursor tables = db.rawQuery(request, null);

        if (tables.moveToFirst()) {
            int columnInd = tables.getColumnIndex("tbl_name");
            do {
                names.add(tables.getString(columnInd));
            }
            while (tables.moveToNext());
        }
        return names;
    }

    private static boolean tableContainsColumn(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor tables = db.rawQuery("PRAGMA table_info('" + tableName + "')", null);

        if (tables.moveToFirst()) {
            int columnInd = tables.getColumnIndex("name");
            if (columnInd >= 0) {
                do {
                    if (columnName.equals(tables.getString(columnInd))) {
                        return true;
                    }
                }
                while (tables.moveToNext());
            }
        }
        return result;
    }
}
