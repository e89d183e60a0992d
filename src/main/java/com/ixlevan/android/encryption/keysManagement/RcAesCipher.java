/*
 * Wraps one AES key for one-shot encryption and decryption of byte arrays, using ECB mode with
 * PKCS7 padding from the BC provider. A new Cipher is created and initialised on every call, so an
 * instance keeps no cipher state between calls. Setup and block-size failures become
 * RuntimeException. Only decryption exposes BadPaddingException, which callers use to detect a
 * wrong key or damaged data.
 */
package com.ixlevan.android.encryption.keysManagement;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class RcAesCipher {
    private SecretKey mKey;

    public RcAesCipher(SecretKey secret) {
        if (secret == null) {
            throw new IllegalArgumentException("secret is null");
        }

        mKey = secret;
    }

    /**
     * Encryption adds the padding, so bad padding is not expected here and is wrapped as
     * unchecked. Output is always a multiple of 16: a 32-byte key encrypts to 48 bytes.
     */
    public byte[] encrypt(byte[] bytes) {
        try {
            return crypt(bytes, Cipher.ENCRYPT_MODE);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] decrypt(byte[] bytes) throws BadPaddingException {
        return crypt(bytes, Cipher.DECRYPT_MODE);
    }

    private byte[] crypt(byte[] bytesToEncrypt, int mode) throws BadPaddingException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e);
        }

        try {
            cipher.init(mode, mKey);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        try {
            return cipher.doFinal(bytesToEncrypt);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }

    }
}
