/*
 * Creates new AES keys from SecureRandom bytes; 256 bits gives the 32-byte key that
 * MasterKeyDecryptor requires.
 */
package com.ixlevan.android.encryption.keysManagement;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RandomKeyGenerator {
    public static SecretKey generateSecretKey() {
        return generateFromRandom(256);
    }

    /**
     * Integer division drops any remainder, so 260 would also give 32 bytes.
     */
    private static SecretKey generateFromRandom(int bit) {
        byte[] bytes = new byte[bit/8];
        final SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(bytes);
        return new SecretKeySpec(bytes, "AES");
    }
}
