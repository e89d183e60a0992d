/*
 * Splits one database into per-mailbox copies. Each nonzero mailboxId in ACCOUNT_INFO gets a
 * byte-for-byte copy of the whole file in that user's database directory, and the copy is then
 * stripped of other users' data. The source database stays open read-write while the copies are
 * made, and its own rows are not touched.
 */
package com.ixlevan.android.encryption;

import android.content.Context;
import android.database.Cursor;

import com.lorsatec.android.logging.MktLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DatabaseMigrator {
    public void migrateDatabase(Context context, String path) throws IOException {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);

        Cursor c = database.rawQuery("SELECT mailboxId FROM ACCOUNT_INFO", null);
        if (c != null) {
            while (c.moveToNext()) {
                long mailBoxId = c.getLong(0);
                // Rows with mailboxId 0 are skipped. A repeated id copies over the same rcm.db
                // again and cleans it again.
                if (mailBoxId != 0) {
                    String dirName = com.ixlevan.android.utils.FileUtils.getDbDirForUser(context, mailBoxId);
                    // The result of mkdirs is not checked; an existing directory is simply reused.
                    new File(dirName).mkdirs();

                    File dbFile = new File(dirName, "rcm.db");
                    String dstDBPath = dbFile.getAbsolutePath();
                    copyDatabase(path, dstDBPath);
                    // If the copy fails, the target file is removed and the error stops the
                    // migration before cleanup.
                    cleanUpDatabase(dstDBPath, mailBoxId);
                }
            }
            c.close();
        }

        database.close();
    }

    private void copyDatabase(String srcDBPath, String dstDBPath) throws IOException {
        try {
            File currentDB = new File(srcDBPath);
            File backupDB = new File(dstDBPath);

            FileChannel src = new FileInputStream(currentDB).getChannel();
            // FileOutputStream truncates an existing target, so a copy left by an earlier run is
            // replaced.
            FileChannel dst = new FileOutputStream(backupDB).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
        } catch (Exception e) {
            MktLog.e("[RC]DatabaseMigrator", "copyDatabase error: " + e);
            new File(dstDBPath).delete();
            throw e;
        }
    }

    private void cleanUpDatabase(String path, long mailboxId) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // Only the copy is cleaned; the original file keeps the rows of every user.
        MigrationHelper.deleteDataFromOtherUsers(database, mailboxId);
        database.close();
    }
}
