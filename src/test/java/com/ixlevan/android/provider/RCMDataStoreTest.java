/*
 * Checks the schema that the app's database helper builds from the table map in RCMDataStore.
 * Before each test, the file schema.db is deleted and reopened empty through the org.sqlite
 * SQLiteDatabase. The tests that exercise the helper first prepare that file as an older database,
 * close it, and then open it through RCMDbHelper, so the helper's upgrade code runs on it.
 * Table-level upgrades are called directly on the raw database.
 */
package com.ixlevan.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sqlite.database.sqlite.SQLiteDatabase;

/** The schema that RCMDbHelper creates and upgrades from RCMDataStore. */
@RunWith(RobolectricTestRunner.class)
public class RCMDataStoreTest {
    /**
     * A fresh raw database for each test; tests that hand the file to the helper close it first.
     */
    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "schema.db");
        // The result of delete is ignored; the file may not exist on the first run, and deleting
        // it keeps one test's schema out of the next.
        file.delete();
        mDb = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    @Test
    public void helperCreatesEveryTableWithMailboxColumn() {
        // A path separate from schema.db, so the helper builds its full schema from nothing. It is
        // opened unencrypted, with an empty key.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "user/rcm.db");
        SQLiteDatabase db = new RCMDbHelper(RuntimeEnvironment.getApplication(), file.getPath(), false, "")
                .getWritableDatabase();
        // Every table in the map must carry a mailboxId column, because rows are kept per mailbox.
        for (RCMDbTable table : RCMDataStore.sRCMDbTables.values()) {
            assertTrue(table.getName(), RCMDbTable.columnsOf(db, table.getName()).contains("mailboxId"));
        }
        Collection<String> tables = RCMDbUtils.listTables(db);
        // Equal counts together with containsAll mean that the helper created no table beyond the
        // map's keys.
        assertEquals(RCMDataStore.sRCMDbTables.keySet().size(), tables.size());
        assertTrue(tables.containsAll(RCMDataStore.sRCMDbTables.keySet()));
        assertEquals("ATT_OUTBOX", RCMDataStore.RCMAttOutboxTable.getInstance().getName());
    }

    @Test
    public void upgradeKeepsSharedColumnsAndDropsTheRest() {
        // An older form of PRESENCE: it has OLD_COLUMN and lacks the USER_STATUS column that the
        // current table has.
        mDb.execSQL("CREATE TABLE PRESENCE (_id INTEGER PRIMARY KEY AUTOINCREMENT, mailboxId INTEGER,"
                + " DND_STATUS INTEGER, OLD_COLUMN TEXT)");
        ContentValues row = new ContentValues();
        row.put("mailboxId", 7);
        row.put("DND_STATUS", 2);
        row.put("OLD_COLUMN", "gone");
        mDb.insert("PRESENCE", null, row);

        // The arguments are the database, old version 1, new version 2 and the name used for the
        // temporary copy of the rows.
        RCMDataStore.sRCMDbTables.get("PRESENCE").onUpgrade(mDb, 1, 2, "PRESENCE_temp_");

        // After the upgrade, the dropped column is gone and the temporary table has been removed.
        assertFalse(RCMDbTable.columnsOf(mDb, "PRESENCE").contains("OLD_COLUMN"));
        assertFalse(RCMDbUtils.listTables(mDb).contains("PRESENCE_temp_"));
        Cursor c = mDb.rawQuery("SELECT mailboxId, DND_STATUS, USER_STATUS FROM PRESENCE", null);
        assertTrue(c.moveToFirst());
        assertEquals(7, c.getInt(0));
        assertEquals(2, c.getInt(1));
        // The shared columns keep the row's values, and the added USER_STATUS is null for the old
        // row.
        assertTrue(c.isNull(2));
        c.close();
    }

    @Test
    public void upgradeDropsObsoleteTablesAndAddsMissingOnes() {
        // OLD_STUFF is not in the map, so the upgrade has to drop it.
        mDb.execSQL("CREATE TABLE OLD_STUFF (_id INTEGER PRIMARY KEY, x TEXT)");
        RCMDataStore.sRCMDbTables.get("MAILBOX_CURRENT").onCreate(mDb);
        // Setting user_version to 1 marks the file as an existing database at version 1, with only
        // MAILBOX_CURRENT created.
        mDb.execSQL("PRAGMA user_version = 1");
        // Closed so the helper opens the file with no other connection to it.
        mDb.close();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "schema.db");
        // An encrypted helper runs its key pragma, which finds no cipher on this host.
        SQLiteDatabase db = new RCMDbHelper(RuntimeEnvironment.getApplication(), file.getPath(), true, "k'ey")
                .getWritableDatabase();
        Collection<String> tables = RCMDbUtils.listTables(db);
        assertFalse(tables.contains("OLD_STUFF"));
        // Every table missing from the old file has been added.
        assertTrue(tables.containsAll(RCMDataStore.sRCMDbTables.keySet()));
    }

    @Test
    public void upgradeGivesTheOneRowTablesItAddsTheirRow() {
        RCMDataStore.sRCMDbTables.get("MAILBOX_CURRENT").onCreate(mDb);
        mDb.execSQL("PRAGMA user_version = 1");
        mDb.close();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "schema.db");
        SQLiteDatabase db = new RCMDbHelper(RuntimeEnvironment.getApplication(), file.getPath(), false, "")
                .getWritableDatabase();
        // The helpers update these tables without a selection, so a value lands only in a row that exists.
        ContentValues device = new ContentValues();
        device.put("mailboxId", 5);
        // An update with no selection touches every row, so a count of 1 shows that exactly one
        // row was added to each table.
        assertEquals(1, db.update("DEVICE_ATTRIB", device, null, null));
        assertEquals(1, db.update("USER_CREDENTIALS", device, null, null));
    }
}
