/*
 * Maps encrypted files under a root folder to decrypted copies under root/tmp with the same
 * relative path, and maps them back. getUnencryptedFile decrypts a file into its mirror path.
 * encryptTempFilesToOriginalLocation walks root/tmp, deletes copies whose modification time still
 * matches the recorded value, encrypts the rest over their originals and then deletes them.
 * copyTempFilesToOriginalFolders runs the latter for both the attachment root and the SD message
 * root, using the in-memory master key.
 */
package com.ixlevan.android.encryption;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

public class UnencryptedTempFilesOperator {
    /**
     * Appended after the root and a separator to form the mirror folder, for example root /r gives
     * /r/tmp/.
     */
    private static final String TEMP_FOLDER = "tmp" + File.separator;
    private SecretKey mKey;
    private String mAttachmentPath;

    public static void copyTempFilesToOriginalFolders(Context context,
                                                      Map<String, Long> originalTempFiles) {
        // Both operators share one map. Each operator looks up only the paths found in its own tmp
        // folder, so the other root's entries are never consulted.
        UnencryptedTempFilesOperator operator = createForDocuments(context);
        operator.encryptTempFilesToOriginalLocation(originalTempFiles);

        operator = createForMessages(context);
        operator.encryptTempFilesToOriginalLocation(originalTempFiles);
    }


    public static UnencryptedTempFilesOperator createForDocuments(Context context) {
        return new UnencryptedTempFilesOperator(new File(com.ixlevan.android.utils.FileUtils.getAttachmentPath(context)), MasterKeyProvider.getMasterKeyFromMemory());
    }

    public static UnencryptedTempFilesOperator createForMessages(Context context) {
        return new UnencryptedTempFilesOperator(new File(com.ixlevan.android.utils.FileUtils.getSDPath(context)), MasterKeyProvider.getMasterKeyFromMemory());
    }

    public UnencryptedTempFilesOperator(File attachmentPath, SecretKey key) {
        if (attachmentPath == null) {
            throw new IllegalArgumentException("attachment path");
        }
        if (key == null) {
            throw new IllegalArgumentException("key");
        }
        mAttachmentPath = attachmentPath.getAbsolutePath();
        mKey = key;
    }

    public File getUnencryptedFile(String path) throws IOException {
        // A plain string prefix test against the root's absolute path.
        if (path.indexOf(mAttachmentPath) != 0) {
            throw new IllegalArgumentException("file should be from attachments folder " + path + "\n" + mAttachmentPath);
        }
        File encodedFile = new File(path);
        if (!encodedFile.exists()) {
            throw new IllegalArgumentException("file should exists " + path);
        }
        // For example, root /r and file /r/m/f.bin give the decrypted copy /r/tmp/m/f.bin.
        File tempDir = prepareTempDirectory(encodedFile);
        File decodedFile = new File(tempDir.getAbsolutePath(), encodedFile.getName());

        FileCipher cipher = new FileCipher(mKey);
        try {
            cipher.decrypt(encodedFile, decodedFile);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("invalid Key", e);
        }

        return decodedFile;
    }

    public void encryptTempFilesToOriginalLocation(Map<String, Long> originalTempFiles) {
        // get all files in tmp directory
        List<File> tempFiles = FileUtils.getFilesRecursiveOrdered(new File(mAttachmentPath + File.separator + TEMP_FOLDER));
        // filter not modified files
        List<File> filesToEncrypt = new ArrayList<>();
        for (File tempFile : tempFiles) {
            Long lastChangeTime = originalTempFiles.get(tempFile.getAbsolutePath());
            // A path that was never recorded, or whose time differs, counts as changed. The Long
            // is unboxed here, so the values are compared numerically.
            if (lastChangeTime == null || lastChangeTime != tempFile.lastModified()) {
                MktLog.d("UnencryptedTempFilesOperator", "Changed temp file " + tempFile.getAbsolutePath());
                filesToEncrypt.add(tempFile);
            } else {
                MktLog.d("UnencryptedTempFilesOperator", "Removing not modified temp file " + tempFile.getAbsolutePath());
                // A failed delete is only logged, and the copy stays in tmp.
                if (!tempFile.delete()) {
                    MktLog.w("UnencryptedTempFilesOperator", "Unable to remove temp file " + tempFile.getAbsolutePath());
                }
            }
        }
        MktLog.d("UnencryptedTempFilesOperator", "files to encrypt: " + filesToEncrypt.size());
        // encrypt files and remove them
        FileCipher cipher = new FileCipher(mKey);
        for (File tempFile : filesToEncrypt) {
            File originalFile;
            try {
                // A temp file whose original no longer exists is skipped and left in tmp.
                originalFile = getOriginalFile(tempFile);
            } catch (FileNotFoundException e) {
                //ignore this file
                continue;
            }
            try {
                cipher.encrypt(tempFile, originalFile);
                // The temp copy is deleted only after encryption succeeds. The result of delete is
                // not checked.
                tempFile.delete();
            } catch (IOException e) {
                // The first failure stops the loop, so files later in the list stay unencrypted in
                // tmp.
                throw new RuntimeException("unable to encrypt temp file " + tempFile.getAbsolutePath() + " || " + originalFile.getAbsolutePath());
            } catch (InvalidKeyException e) {
                throw new RuntimeException("Invalid key");
            }
        }
    }

    /**
     * The inverse of prepareTempDirectory's mapping: /r/tmp/m/f.bin maps to /r/m/f.bin. It throws
     * IllegalArgumentException when the temp file is missing or lies outside tmp, and
     * FileNotFoundException when the original is missing.
     */
    private File getOriginalFile(File tempFile) throws FileNotFoundException {
        if (!tempFile.exists()) {
            throw new IllegalArgumentException("tempFile");
        }

        String tempFilePath = tempFile.getAbsolutePath();
        String prefixPath = mAttachmentPath + File.separator + TEMP_FOLDER;

        if (tempFilePath.indexOf(prefixPath) != 0) {
            throw new IllegalArgumentException("temp file not in temp folder " + tempFile.getAbsolutePath());
        }
        String relatedTmpDirPath = tempFilePath.substring(prefixPath.length());
        File originalFile = new File(mAttachmentPath + File.separator + relatedTmpDirPath);
        if (!originalFile.exists()) {
            throw new FileNotFoundException("no original file found " + originalFile);
        }

        return originalFile;
    }

    private File prepareTempDirectory(File encodedFile) {
        // relatedPath starts with a separator, for example "/m/f.bin". The joined
        // "/r/tmp//m/f.bin" is normalised by File to /r/tmp/m/f.bin, whose parent /r/tmp/m is
        // returned.
        String relatedPath = encodedFile.getAbsolutePath().substring(mAttachmentPath.length());
        File tmpDir = new File(mAttachmentPath + File.separator + TEMP_FOLDER + relatedPath).getParentFile();
        if (!tmpDir.exists()) {
            // Creates any missing levels of the mirror folder. The result of mkdirs is not
            // checked.
            tmpDir.mkdirs();
        }
        return tmpDir;
    }

}
