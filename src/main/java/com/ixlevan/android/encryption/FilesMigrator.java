/*
 * Rewrites every file under a directory through a pluggable transformer in two phases, staging the
 * results in a private temporary tree before touching the originals. startMigrateFilesSync writes
 * each transformed file into a mirror of the source layout and keeps a processed list in the same
 * order as the source list. commitMigrateFilesSync then replaces each original with its staged
 * copy and clears the temp tree. rollbackMigrateFilesSync instead discards the staged copies. Both
 * of those read the lists that startMigrateFilesSync fills, so it must run first.
 */
package com.ixlevan.android.encryption;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class FilesMigrator {
    private static String TAG = "[RC]FilesMigrator";

    private FilesMigratorTransformer mTransformer;
    private File mDirectoryToEncrypt;
    private File mMigrationDir;
    private List<File> mFilesToMigrate;
    private List<File> mProcessedFiles;

    /**
     * Builds a migrator whose transformer encrypts each file with the given key, creating a new
     * FileCipher for every file.
     */
    public static FilesMigrator getEncryptorMigrator(String directoryToEncrypt, final SecretKey keyToEncrypt) {
        return new FilesMigrator(directoryToEncrypt, new FilesMigratorTransformer() {
            @Override
            public void processFile(File in, File out) throws IOException, InvalidKeyException {
                FileCipher cipher = new FileCipher(keyToEncrypt);
                cipher.encrypt(in, out);
            }
        });
    }


    public FilesMigrator(String directoryToProcess, FilesMigratorTransformer transformer) {
        if (transformer == null) throw new IllegalArgumentException("transformer");
        mTransformer = transformer;

        mDirectoryToEncrypt = new File(directoryToProcess);
        if (!mDirectoryToEncrypt.exists() || !mDirectoryToEncrypt.isDirectory()) {
            throw new IllegalArgumentException("directoryToEncrypt");
        }

        // The temp root is <files dir>/rc/migrate_tmp/<System.nanoTime()>, so separate instances
        // normally stage into distinct directories.
        mMigrationDir = new File(IxleVanApp.getContextRC().getFilesDir(), "rc" +
                File.separator + "migrate_tmp" +
                File.separator + System.nanoTime());
    }

    public void startMigrateFilesSync(MigrationStatus statusCallback) throws IOException {
        // Clears any leftover staging tree from an earlier run; a failed delete is ignored and the
        // run continues.
        try {
            FileUtils.deleteDirectory(mMigrationDir.getAbsoluteFile());
        } catch (IOException ignore) {
        }

        // The order of this list fixes the order of mProcessedFiles, and commit pairs the two
        // lists by index.
        mFilesToMigrate = FileUtils.getFilesRecursiveOrdered(mDirectoryToEncrypt);
        mProcessedFiles = new ArrayList<File>();
        for (File f : mFilesToMigrate) {
            File tmpDir = prepareTempDirectory(f);
            try {
                File processedFile = new File(tmpDir, f.getName());
                // An IOException from the transformer escapes this method, leaving the files
                // already staged for rollback; InvalidKeyException is wrapped as unchecked below.
                mTransformer.processFile(f, processedFile);
                mProcessedFiles.add(processedFile);
                // Reports progress after each file, e.g. (10, 3) after the third of ten files; the
                // callback must be non-null whenever the directory holds files.
                statusCallback.fileProcessed(mFilesToMigrate.size(), mProcessedFiles.size());
            } catch (InvalidKeyException e) {
                throw new RuntimeException(e);
            }
        }

        if (mFilesToMigrate.size() != mProcessedFiles.size()) {
            throw new RuntimeException("Error encrypting files. Size is different. " +
                    mFilesToMigrate.size() + "  " + mProcessedFiles.size()
            );
        }
    }

    public void commitMigrateFilesSync() {
        MktLog.d(TAG, "commit files");
        int i = 0;
        while (i < mProcessedFiles.size()) {
            File fileToCopy = mProcessedFiles.get(i);
            File originalFile = mFilesToMigrate.get(i);
            // The staged copy carries the original's name, so copying it into the original's
            // parent recreates the same path.
            File destDir = originalFile.getParentFile();

            originalFile.delete();
            try {
                FileUtils.copyFileToDirectory(fileToCopy, destDir);
                // The index advances only after a successful copy; a copy failure throws and
                // leaves later originals untouched.
                i ++;
            } catch (IOException e) {
                throw new RuntimeException("error copy encrypted files from temp to original dir", e);
            }
        }

        for (File f : mProcessedFiles) {
            try {
                FileUtils.forceDelete(f);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        try {
            MktLog.d(TAG, mMigrationDir.getAbsolutePath());
            // With at least one processed file, prepareTempDirectory created the staging tree, so
            // its absence here is treated as an error.
            if(mProcessedFiles.size() > 0 && !mMigrationDir.exists())
                throw new RuntimeException("migration directory should exists at this point");
            FileUtils.deleteDirectory(mMigrationDir);
        } catch (IOException e) {
            throw new RuntimeException("temp dir should exists in this point", e);
        }
    }

    /**
     * Removes only the staged copies and the temp tree, leaving the originals as they were. A
     * failure deleting a single file is ignored, but a failure deleting the tree throws.
     */
    public void rollbackMigrateFilesSync() {
        for (File f : mProcessedFiles) {
            try {
                if (f.exists()) {
                    FileUtils.forceDelete(f);
                }
            } catch (IOException ignore) {
            }
        }

        try {
            FileUtils.deleteDirectory(mMigrationDir);
        } catch (IOException e) {
            throw new RuntimeException("temp dir should exists in this point", e);
        }
    }

    /**
     * Transforms one file into the staging tree, deletes the original, and copies the result back
     * to the same path. Any IOException or InvalidKeyException is rethrown as a RuntimeException.
     */
    public void processSingleFile(File file) {
        File tmpDir = prepareTempDirectory(file);

        File processedFile;
        try {
            processedFile = new File(tmpDir, file.getName());
            mTransformer.processFile(file, processedFile);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        file.delete();
        try {
            FileUtils.copyFile(processedFile, file);
            processedFile.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    private File prepareTempDirectory(File encodedFile) {
        // Strips the root's absolute path to get the file's relative path. For example, root /d
        // and file /d/a/b.txt give /a/b.txt, whose parent under the temp root is <temp>/a. The
        // file is expected to lie under the root.
        String relatedPath = encodedFile.getAbsolutePath().substring(mDirectoryToEncrypt.getAbsolutePath().length());
        File tmpDir = new File(mMigrationDir, relatedPath).getParentFile();
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        return tmpDir;
    }


    @Override
    public String toString() {
        return "Files migrator " + mMigrationDir;
    }

    public interface FilesMigratorTransformer {
        void processFile(File in, File out) throws IOException, InvalidKeyException;
    }

    public interface MigrationStatus {
        /**
         * Receives the total file count and the number processed so far.
         */
        void fileProcessed(int total, int processed);
    }
}
