/*
 * Tests FileCipher and the FileUtils file walks without Android. A file encrypted with a fresh
 * AES-128 key must differ from its plain bytes, decrypt back with the same key, and fail with
 * IOException under another key. The walk test builds a small tree and checks three things:
 * recursive listing is ordered by path, copying keeps all three files, and deleting removes the
 * root.
 */
package com.ixlevan.android.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Encrypting local files with the master key, and the file walks of the migrations. */
public class FileCipherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a new random 128-bit AES key, so two calls give the different keys the
     * wrong-key case needs.
     */
    private static SecretKey key() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        return generator.generateKey();
    }

    @Test
    public void encryptedFileReadsBackOnlyWithItsKey() throws Exception {
        byte[] plain = "fax page one".getBytes("UTF-8");
        File in = tmp.newFile("doc.txt");
        Files.write(in.toPath(), plain);
        File enc = new File(tmp.getRoot(), "doc.enc");
        File dec = new File(tmp.getRoot(), "doc.dec");
        SecretKey key = key();
        new FileCipher(key).encrypt(in, enc);
        assertFalse(Arrays.equals(plain, Files.readAllBytes(enc.toPath())));
        new FileCipher(key).decrypt(enc, dec);
        assertArrayEquals(plain, Files.readAllBytes(dec.toPath()));
        try {
            // Only an IOException counts as the expected failure. A normal return reaches the
            // AssertionError, and any other exception type propagates and fails the test as well.
            new FileCipher(key()).decrypt(enc, new File(tmp.getRoot(), "wrong"));
            throw new AssertionError("decrypted with another key");
        } catch (IOException expected) {
            // a wrong key is an unreadable file
        }
    }

    @Test
    public void filesAreWalkedInNameOrderAndDirectoriesDeleted() throws Exception {
        File root = tmp.newFolder("att");
        new File(root, "b").mkdirs();
        Files.write(new File(root, "b/2.pdf").toPath(), new byte[1]);
        Files.write(new File(root, "a.pdf").toPath(), new byte[1]);
        Files.write(new File(root, "c.pdf").toPath(), new byte[1]);
        List<File> files = FileUtils.getFilesRecursiveOrdered(root);
        // The expected order a.pdf, b/2.pdf, c.pdf shows that directory b is descended where its
        // name sorts, between the two top-level files, rather than after them.
        assertEquals(Arrays.asList(new File(root, "a.pdf"), new File(root, "b/2.pdf"), new File(root, "c.pdf")), files);
        File copy = new File(tmp.getRoot(), "copy");
        FileUtils.copyDirectory(root, copy);
        assertEquals(3, FileUtils.getFilesRecursiveOrdered(copy).size());
        FileUtils.deleteDirectory(root);
        assertFalse(root.exists());
    }
}
