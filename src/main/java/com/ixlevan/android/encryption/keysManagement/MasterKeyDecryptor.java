/*
 * Recovers the master key from its stored encrypted form and checks that it is the right key. The
 * supplied key decrypts the encrypted master key, and the result must be 32 bytes. That master key
 * then decrypts the stored encrypted magic bytes, which must equal the plain magic bytes given to
 * the constructor. Any failure along this chain becomes InvalidRcKeyException, so a wrong key and
 * damaged data produce the same checked error.
 */
package com.ixlevan.android.encryption.keysManagement;

import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MasterKeyDecryptor {

    private final byte[] mMagicBytes;
    private final byte[] mEncryptedMagicBytes;

    /**
     * Both arrays are stored by reference, so changing them later from outside changes what gets
     * verified.
     */
    public MasterKeyDecryptor(byte[] magicBytes, byte[] encryptedMagicBytes) {
        if (magicBytes == null || magicBytes.length == 0) {
            throw new IllegalArgumentException("magicBytes");
        }

        if (encryptedMagicBytes == null || encryptedMagicBytes.length == 0) {
            throw new IllegalArgumentException("encryptedMagicBytes");
        }

        mMagicBytes = magicBytes;
        mEncryptedMagicBytes = encryptedMagicBytes;
    }

    public SecretKey getMasterKey(SecretKey key, byte[] encryptedMasterKey) throws InvalidRcKeyException {
        if (encryptedMasterKey == null || encryptedMasterKey.length == 0) {
            throw new IllegalArgumentException("encryptedMasterKey");
        }

        if (key == null) {
            throw new IllegalArgumentException("key");
        }

        RcAesCipher masterKeyDecryptor = new RcAesCipher(key);

        byte[] masterKeyBytes;
        try {
            masterKeyBytes = masterKeyDecryptor.decrypt(encryptedMasterKey);
        } catch (BadPaddingException e) {
            throw new InvalidRcKeyException();
        }

        // 32 bytes is a 256-bit AES key, the size RandomKeyGenerator produces. A wrong key that
        // happens to unpad cleanly usually yields a different length and is rejected here.
        if (masterKeyBytes.length != 32) {
            throw new InvalidRcKeyException();
        }

        SecretKey masterKey = createFromBytes(masterKeyBytes);

        RcAesCipher magicBytesDecryptor = new RcAesCipher(masterKey);
        byte[] decryptedMagicBytes;
        try {
            decryptedMagicBytes = magicBytesDecryptor.decrypt(mEncryptedMagicBytes);
        } catch (BadPaddingException e) {
            throw new InvalidRcKeyException();
        }

        // Known-plaintext check: a wrong master key of the right length still decrypts the magic
        // bytes to something else, so only a match proves the key.
        if (!Arrays.equals(mMagicBytes, decryptedMagicBytes)) {
            throw new InvalidRcKeyException();
        }

        return masterKey;
    }

    /**
     * Repeats the caller's 32-byte rule, so this helper never builds a key of any other size.
     */
    private static SecretKey createFromBytes(byte[] bytes) {
        if (bytes.length != 32) {
            throw new RuntimeException("Invalid bytes. Secret key cant be created. " + bytes.length);
        }
        return new SecretKeySpec(bytes, "AES");
    }
}
