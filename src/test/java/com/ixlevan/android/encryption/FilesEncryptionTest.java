/*
 * Runs MultiDirectoriesFilesMigrator over two directories in the app's files dir in three rounds
 * with one AES key: encrypt and commit, decrypt and roll back, then decrypt and commit. Each
 * migrator is used in the order start, then commit or rollback. The status callback records the
 * last total and processed counts it reports. The rollback round checks that an uncommitted
 * decryption leaves the files encrypted, and the final round checks that both files come back byte
 * for byte.
 */
package com.ixlevan.android.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local files encrypted with the master key and decrypted back, as the encryption screens do. */
@RunWith(RobolectricTestRunner.class)
public class FilesEncryptionTest {

    private static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void directoriesAreEncryptedThenRestored() throws Exception {
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        File fax = write(new File(root, "fax"), "page.tif", "fax page");
        // This directory is nested, so the walk must go two levels deep under voice to count this
        // file.
        File voice = write(new File(root, "voice/1001"), "vm.wav", "voicemail");
        List<File> dirs = Arrays.asList(new File(root, "fax"), new File(root, "voice"));
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();

        // An array is used because an anonymous class cannot assign to a captured local variable.
        final int[] progress = new int[2];
        FilesMigrator.MigrationStatus status = new FilesMigrator.MigrationStatus() {
            public void fileProcessed(int total, int processed) {
                progress[0] = total;
                progress[1] = processed;
            }
        };
        MultiDirectoriesFilesMigrator encryptor = MultiDirectoriesFilesMigrator.getEncryptorMigrator(key);
        encryptor.startMigrateDirectoriesSync(dirs, status);
        encryptor.commitMigrateDirectoriesSync();
        // Two files in total and both processed shows that the count spans both directories, not
        // just one.
        assertEquals(2, progress[0]);
        assertEquals(2, progress[1]);
        assertFalse(Arrays.equals("fax page".getBytes("UTF-8"), Files.readAllBytes(fax.toPath())));

        MultiDirectoriesFilesMigrator rolledBack = MultiDirectoriesFilesMigrator.getDecryptorMigrator(key);
        rolledBack.startMigrateDirectoriesSync(dirs, status);
        // Rolling back after start must leave the files as they were before this round, so they
        // are still encrypted afterwards.
        rolledBack.rollbackMigrateFilesSync();
        assertFalse(Arrays.equals("voicemail".getBytes("UTF-8"), Files.readAllBytes(voice.toPath())));

        MultiDirectoriesFilesMigrator decryptor = MultiDirectoriesFilesMigrator.getDecryptorMigrator(key);
        decryptor.startMigrateDirectoriesSync(dirs, status);
        decryptor.commitMigrateDirectoriesSync();
        assertArrayEquals("fax page".getBytes("UTF-8"), Files.readAllBytes(fax.toPath()));
        assertArrayEquals("voicemail".getBytes("UTF-8"), Files.readAllBytes(voice.toPath()));
    }
}
