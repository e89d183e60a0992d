/*
 * Encrypts a file into another file and reads such files back, using one AES key given at
 * construction. encrypt draws a fresh 16-byte IV for each file and writes it in the clear ahead of
 * the cipher text. getDecryptedStream reads those 16 bytes back to set up its cipher, and decrypt
 * copies that stream into a file. Each call builds its own Cipher, so an instance keeps no state
 * beyond the key.
 */
package com.ixlevan.android.encryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts and decrypts files with a key (AES in CBC mode). An encrypted file starts with the
 * random IV of its own, then the cipher text.
 */
public class FileCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SecretKey mKey;

    public FileCipher(SecretKey key) {
        if (key == null) {
            throw new IllegalArgumentException("key");
        }
        mKey = key;
    }

    public void encrypt(File in, File out) throws IOException, InvalidKeyException {
        byte[] iv = new byte[IV_LENGTH];
        // A new random IV per file makes the same plain file encrypt to different bytes each time;
        // decryption needs it but it need not be secret, so it is stored in front of the cipher
        // text.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
        InputStream input = new FileInputStream(in);
        try {
            OutputStream output = new FileOutputStream(out);
            try {
                output.write(iv);
                // FileUtils.copy closes the CipherOutputStream, which writes the final padded
                // block; without that close the end of the file would be missing.
                FileUtils.copy(input, new CipherOutputStream(output, cipher));
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /** Throws IOException for a file that wasn't encrypted with this key. */
    public void decrypt(File in, File out) throws IOException, InvalidKeyException {
        InputStream input = getDecryptedStream(in);
        try {
            FileUtils.copy(input, new FileOutputStream(out));
        } finally {
            input.close();
        }
    }

    /** The plain content of an encrypted file; the caller closes it. */
    public InputStream getDecryptedStream(File in) throws IOException, InvalidKeyException {
        InputStream input = new FileInputStream(in);
        byte[] iv = new byte[IV_LENGTH];
        int read = 0;
        // read may return fewer bytes than asked, so this loops until all 16 are in; a file
        // shorter than 16 bytes reaches end of stream and is rejected with its stream closed.
        while (read < IV_LENGTH) {
            int n = input.read(iv, read, IV_LENGTH - read);
            if (n < 0) {
                input.close();
                throw new IOException("Not an encrypted file: " + in);
            }
            read += n;
        }
        return new CipherInputStream(input, cipher(Cipher.DECRYPT_MODE, iv));
    }

    private Cipher cipher(int mode, byte[] iv) throws InvalidKeyException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, mKey, new IvParameterSpec(iv));
            return cipher;
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
