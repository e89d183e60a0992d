/*
 * Applies one per-file transformation, encryption or decryption through a FileCipher, across
 * several directory trees. It creates one FilesMigrator per directory and merges their progress
 * into a single running count. Calls must come in order: startMigrateDirectoriesSync once (a
 * second call throws), then either commitMigrateDirectoriesSync or rollbackMigrateFilesSync, each
 * of which is passed on to every FilesMigrator created. mMigrators grows as directories are
 * started, so a rollback after a failure partway through still reaches every migrator begun so
 * far.
 */
package com.ixlevan.android.encryption;

import com.lorsatec.android.logging.MktLog;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class MultiDirectoriesFilesMigrator {
    private static String TAG = "[RC]MultiDirectoriesFilesMigrator";

    private List<FilesMigrator> mMigrators;
    private FilesMigrator.FilesMigratorTransformer mTransformer;

    /**
     * Each processed file gets a new FileCipher built from the captured key, which writes an
     * encrypted copy of in to out.
     */
    public static MultiDirectoriesFilesMigrator getEncryptorMigrator(final SecretKey keyToEncrypt) {
        if (keyToEncrypt == null) {
            throw new IllegalArgumentException("key");
        }
        return new MultiDirectoriesFilesMigrator(new FilesMigrator.FilesMigratorTransformer() {
            @Override
            public void processFile(File in, File out) throws IOException, InvalidKeyException {
                FileCipher cipher = new FileCipher(keyToEncrypt);
                cipher.encrypt(in, out);
            }
        });
    }
    /**
     * An IOException from decrypt is only logged, so a file that cannot be decrypted does not stop
     * the run. An InvalidKeyException still propagates to the caller.
     */
    public static MultiDirectoriesFilesMigrator getDecryptorMigrator(final SecretKey keyToEncrypt) {
        if (keyToEncrypt == null) {
            throw new IllegalArgumentException("key");
        }
        return new MultiDirectoriesFilesMigrator(new FilesMigrator.FilesMigratorTransformer() {
            @Override
            public void processFile(File in, File out) throws IOException, InvalidKeyException {
                FileCipher cipher = new FileCipher(keyToEncrypt);
                try {
                    cipher.decrypt(in, out);
                }
                catch (IOException e) {
                    MktLog.i("MD FILE_MIGRATION",
                            "unable to decrypt not encrypted file. " + in.getAbsolutePath(), e);
                }

            }
        });
    }

    public MultiDirectoriesFilesMigrator(FilesMigrator.FilesMigratorTransformer transformer) {
        if (transformer == null) {
            throw new IllegalArgumentException("transformer");
        }
        mTransformer = transformer;
    }

    /**
     * Sums the files FileUtils.getFilesRecursiveOrdered finds under each directory. For example,
     * directories with 3 and 5 files give 8.
     */
    public static int countAllFiles(List<File> directories) {
        int allFiles = 0;
        int[] directoryFiles = new int[directories.size()];
        for (int i = 0; i < directories.size(); i++) {
            File dir = directories.get(i);
            List<File> filesToMigrate = FileUtils.getFilesRecursiveOrdered(dir);
            allFiles += filesToMigrate.size();
            directoryFiles[i] = filesToMigrate.size();
        }
        return allFiles;
    }

    /**
     * NOTE! Method performs migration synchronously and blocks calling thread!
     */
    public void startMigrateDirectoriesSync(List<File> directories, final FilesMigrator.MigrationStatus statusCallback) throws IOException {
        MktLog.d(TAG, "startMigrateDirectoriesSync " + directories.size());
        if (directories == null) {
            throw new IllegalArgumentException("directories");
        }
        // Every directory must exist before any migrator is created. A missing one throws before
        // any file is touched.
        for (File f : directories) {
            if (!f.exists()) {
                throw new IllegalArgumentException("empty directory " + f.getAbsolutePath());
            }
        }
        // mMigrators is non-null only after a first call, which makes the migration one-shot per
        // instance.
        if (mMigrators != null) {
            throw new IllegalStateException("migration was ran second time");
        }
        mMigrators = new ArrayList<>();
        int allFiles = 0;
        int []directoryFiles = new int[directories.size()];
        // The first pass counts files per directory, so that progress can report a total across
        // all directories before any file is processed.
        for (int i = 0; i < directories.size(); i++) {
           File dir = directories.get(i);
               List<File> filesToMigrate = FileUtils.getFilesRecursiveOrdered(dir);
               allFiles += filesToMigrate.size();
               directoryFiles[i] = filesToMigrate.size();
        }

        final int allFilesFinal = allFiles;
        int currentFileShift = 0;
        for (int i = 0; i < directories.size(); i++) {
            File dir = directories.get(i);
            MktLog.d(TAG, "migrating " + dir.toString());
            FilesMigrator migrator = new FilesMigrator(dir.getAbsolutePath(), mTransformer);
            mMigrators.add(migrator);

            // This offset turns per-directory progress into overall progress. For example, with
            // counts 3 and 5, the second directory's callback reports (8, 3 + current).
            final int finalCurrentFileShift = currentFileShift;
            // Runs synchronously, so each directory finishes before the next starts and the
            // offsets stay correct.
            migrator.startMigrateFilesSync( new FilesMigrator.MigrationStatus() {
                @Override
                public void fileProcessed(int all, int current) {
                    statusCallback.fileProcessed(allFilesFinal, finalCurrentFileShift + current);
                }
            });
            // The offset moves forward by the number counted for this directory in the first pass.
            currentFileShift +=directoryFiles[i];
        }
    }

    /**
     * Requires startMigrateDirectoriesSync to have run first, because it iterates mMigrators.
     * Commits happen in directory order.
     */
    public void commitMigrateDirectoriesSync() {
        MktLog.d(TAG, "commitMigrateDirectoriesSync");

        for (FilesMigrator migrator: mMigrators) {
            MktLog.d(TAG, "commit migrator ");
            migrator.commitMigrateFilesSync();
        }
    }

    public void rollbackMigrateFilesSync() {
        // Does nothing if migration never started. Otherwise it rolls back every migrator created,
        // including one whose run threw partway.
        if (mMigrators != null) {
            for (FilesMigrator migrator : mMigrators) {
                migrator.rollbackMigrateFilesSync();
            }
        }
    }
}
