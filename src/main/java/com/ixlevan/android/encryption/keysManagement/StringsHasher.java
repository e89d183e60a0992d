/*
 * Derives a 256-bit key from a string with PBKDF2 over HMAC-SHA1, using a constant salt and the
 * caller's iteration count. It first tries the platform SecretKeyFactory. Only a
 * NoSuchAlgorithmException falls back to Bouncy Castle's PKCS5S2 generator, which returns the raw
 * bytes as an AES key. Because the salt never changes, the same string and iteration count produce
 * the same key on every call.
 */
package com.ixlevan.android.encryption.keysManagement;

import android.os.Build;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public class StringsHasher {

    /**
     * The salt is a fixed byte sequence shared by both derivation paths. getBytes() with no
     * charset uses the platform default encoding.
     */
    private final static byte[] SALT = "private static SecretKey generateKey(char[] passphraseOrPin, byte[] salt) throws InvalidKeySpecException {"
            .getBytes();

    /**
     * A null valueToHash throws NullPointerException from toCharArray. The iteration count is
     * passed to either path unchanged.
     */
    public static SecretKey generateKey(String valueToHash, int interations) {

        SecretKey secretKey = null;
        try {
            secretKey = generateKey(valueToHash.toCharArray(), SALT, interations);
        } catch (NoSuchAlgorithmException e) {
            secretKey = generateKeyBouncyCastle(valueToHash.toCharArray(), SALT, interations);
        }
        return secretKey;
    }

    private static SecretKey generateKey(char[] valueTohash, byte[] salt, int iterations) throws NoSuchAlgorithmException {
        SecretKeyFactory secretKeyFactory = getSecretFactory();

        // 256 is the requested key length in bits, which gives a 32-byte key.
        KeySpec keySpec = new PBEKeySpec(valueTohash, salt, iterations, 256);

        SecretKey key = null;
        try {
            key = secretKeyFactory.generateSecret(keySpec);
        } catch (InvalidKeySpecException ikse) {
            throw new RuntimeException("unable to generate secret key", ikse);
        }
        return key;
    }

    private static SecretKey generateKeyBouncyCastle(char[] valueTohash, byte[] salt, int iterations) {
        final PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
        generator.init(
                PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(valueTohash),
                salt,
                iterations);
        // 256 bits gives 32 bytes of key, which are wrapped as an AES SecretKeySpec.
        final KeyParameter keyParam = (KeyParameter) generator.generateDerivedParameters(256);
        return new SecretKeySpec(keyParam.getKey(), "AES");
    }

    private static SecretKeyFactory getSecretFactory() throws NoSuchAlgorithmException {
        SecretKeyFactory secretKeyFactory;
        // On KITKAT (API 19) and later the "And8bit" algorithm name is requested; earlier releases
        // use plain "PBKDF2WithHmacSHA1". Either lookup can throw NoSuchAlgorithmException, which
        // sends the caller to the Bouncy Castle path.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit");
        } else {
            secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        }
        return secretKeyFactory;
    }


}
