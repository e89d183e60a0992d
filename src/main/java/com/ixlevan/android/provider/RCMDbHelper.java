/*
 * Opens the app's SQLite database, keyed when encryption is on, and builds or migrates its schema
 * from the table descriptors registered in RCMDataStore. On creation, every registered table is
 * created in one transaction and three one-row tables get their single row. On upgrade, tables no
 * longer registered are dropped and newly registered ones are created. Tables listed as changed in
 * any version above the old one are then migrated by their descriptors using a temporary table
 * name. Readable and writable handles are cached and reopened only when they are missing or
 * closed, or, for the writable one, read-only.
 */
package com.ixlevan.android.provider;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

final class RCMDbHelper extends SQLiteOpenHelper {

    private boolean mEncrypted;

    private String mKey;

    /**
     * SQLiteOpenHelper compares this value with the stored version; a higher value triggers
     * onUpgrade, and the keys of sRCMDbChangedTables above the old version decide which tables
     * migrate.
     */
    private static final int DB_VERSION = 17201;

    /**
     * Cached handles, only read and replaced inside the synchronized getters below.
     */
    private SQLiteDatabase db_r = null, db_w = null;

    public RCMDbHelper(Context context, String dbName, boolean encrypted, String key) {
        super(context, dbName, null, DB_VERSION);
        mEncrypted = encrypted;
        mKey = key;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (mEncrypted) {
            String encryptCommand = "PRAGMA key = " + "'" + mKey + "'";
            db.execSQL(encryptCommand);
        }

        Collection<RCMDbTable> tables = RCMDataStore.sRCMDbTables.values();
        Iterator<RCMDbTable> iterator = tables.iterator();
        try {
            // If any table creation or seed insert throws, endTransaction runs without
            // setTransactionSuccessful, so the whole schema is rolled back.
            db.beginTransaction();
            while (iterator.hasNext()) {
                iterator.next().onCreate(db);
            }
            // The one-row tables, which the helpers update without a selection, start with their row.
            for (String table : new String[] {"USER_CREDENTIALS", "DEVICE_ATTRIB", "MAILBOX_CURRENT"}) {
                db.execSQL("INSERT INTO " + table + " (_id) VALUES (NULL)");
            }
            db.setTransactionSuccessful();
        } catch (Throwable throwable) {
            MktLog.e("[RC]RCMDbHelper", "onCreate(): DB creation failed:", throwable);
            // Only the message of the original error is kept in the rethrown exception, not the
            // error itself as a cause.
            throw new RuntimeException("DB creation failed: " + throwable.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onConfigure on every open before onCreate or onUpgrade, so the
        // key is supplied before any other statement runs.
        if (mEncrypted) {
            String encryptCommand = "PRAGMA key = " + "'" + mKey + "'";
            db.execSQL(encryptCommand);
        }
        super.onConfigure(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        MktLog.d("[RC]RCMDbHelper",
                "onUpgrade(oldVersion = " + oldVersion + ", newVersion = " + newVersion + ")...");

        Collection<String> old_tables = RCMDbUtils.listTables(db);
        // A null or empty table list means there is nothing to migrate, so the full creation path
        // is used instead.
        if ((old_tables == null) || (old_tables.size() == 0)) {
            QaLog.d("[RC]RCMDbHelper", "onUpgrade(): no existing tables; calling onCreate()...");
            onCreate(db);
            return;
        }

        Set<String> new_tables = RCMDataStore.sRCMDbTables.keySet();

        try {
            HashSet<String> obsolete_tables = new HashSet<String>();

            // first drop any old table that won't be in the final DB:
            for (String table : old_tables) {
                if (!new_tables.contains(table)) {
                    RCMDbUtils.dropTable(db, table);
                    obsolete_tables.add(table);
                }
            }
            // From here on, old_tables holds only the existing tables that are still registered.
            old_tables.removeAll(obsolete_tables);

            // then create any new tables:
            for (String table : new_tables) {
                RCMDbTable table_descriptor = RCMDataStore.sRCMDbTables.get(table);
                if (!old_tables.contains(table)) {
                    table_descriptor.onCreate(db);
                    // A newly added one-row table gets its seed row here, just as in onCreate.
                    if (Arrays.asList("USER_CREDENTIALS", "DEVICE_ATTRIB", "MAILBOX_CURRENT").contains(table)) {
                        db.execSQL("INSERT INTO " + table + " (_id) VALUES (NULL)");
                    }
                }
            }

            // Collect the tables changed in any DB version newer than oldVersion, then migrate them.
            Set<String> need2MigrationTables = new HashSet<String>();
            for (Integer version : RCMDataStore.sRCMDbChangedTables.keySet()) {
                // Example: with oldVersion 17100, changes registered under 17150 and 17201 are
                // collected, while those under 17100 or lower are skipped.
                if (version > oldVersion) {
                    need2MigrationTables.addAll(RCMDataStore.sRCMDbChangedTables.get(version));
                }
            }

            for (String table : need2MigrationTables) {
                // Tables created above already have the new format and dropped ones are gone, so
                // only tables that were kept are migrated.
                if ((new_tables.contains(table)) && (old_tables.contains(table))) {
                    String temp_name = getTempTableName(table, old_tables, new_tables);
                    RCMDbTable table_descriptor = RCMDataStore.sRCMDbTables.get(table);
                    // then call tables' onUpgrade method to migrate old to new format
                    table_descriptor.onUpgrade(db, oldVersion, newVersion, temp_name);
                }
            }
        } catch (Throwable throwable) {
            MktLog.e("[RC]RCMDbHelper", "onUpgrade(): DB upgrade failed:", throwable);
            throw new RuntimeException("DB upgrade failed: " + throwable.getMessage());
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // do nothing
    }

    /**
     * Example: "CALLS" gives "CALLS_temp_"; if that name is already among the old or new table
     * names, a random int is appended (it can be negative, such as "CALLS_temp_-42"), and this
     * repeats until the name is unused.
     */
    private String getTempTableName(String tableName, Collection<String> oldTableNames,
            Set<String> newTableNames) {
        String temp_name_base = tableName + "_temp_";
        // If new table names or old table names contain this temp name base, need append a random integer
        if (oldTableNames.contains(temp_name_base) || newTableNames.contains(temp_name_base)) {
            String temp_name = null;
            Random rand = new Random();
            do {
                temp_name = temp_name_base + rand.nextInt();
            } while (oldTableNames.contains(temp_name) || newTableNames.contains(temp_name));
            return temp_name;
        } else {
            return temp_name_base;
        }
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        if ((db_r == null) || (db_r.isOpen() == false)) {
            try {
                db_r = super.getReadableDatabase();
            } catch (SQLiteException e) {
                // Clearing the cache lets the next call try to open the database again after the
                // failure is logged and rethrown.
                db_r = null;
                MktLog.e("[RC]RCMDbHelper", "getReadableDatabase(): Error opening", e);
                throw e;
            }
        }

        return db_r;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // A cached handle that is read-only is replaced, because callers of this method need to
        // write.
        if ((db_w == null) || (db_w.isOpen() == false) || (db_w.isReadOnly())) {
            try {
                db_w = super.getWritableDatabase();
            } catch (SQLiteException e) {
                db_w = null;
                MktLog.e("[RC]RCMDbHelper", "getWritableDatabase(): Error", e);
                throw e;
            }
        }

        return db_w;
    }
}
