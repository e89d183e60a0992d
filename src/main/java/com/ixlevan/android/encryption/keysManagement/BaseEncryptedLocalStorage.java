/*
 * Base class for storages that keep byte values encrypted on the device, with a key derived from
 * the salted Android ID. Subclasses call encryptBytes before saving and decryptBytes after
 * reading. Both use RcAesCipher with one key that is derived once per process and cached in a
 * static field. Encrypting also records the current salted ID in GeneralSettings, so a later
 * decryption failure can log the saved ID next to the current one.
 */
package com.ixlevan.android.encryption.keysManagement;

import android.content.Context;
import android.provider.Settings;

import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils;
import com.ixlevan.android.utils.crittercism.UnableDecryptStringBaseException;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;

public abstract class BaseEncryptedLocalStorage {

    protected Context mContext;
    /**
     * Shared by all instances and derived only on first use, so a later change of the Android ID
     * is not picked up until the process restarts.
     */
    private static SecretKey staticKey = null;

    public BaseEncryptedLocalStorage(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        mContext = context;
    }

    /**
     * Empty input means nothing is stored, and the method returns null without trying to decrypt.
     * A null input throws on the length check.
     */
    protected byte[] decryptBytes(byte[] valueToDecrypt) {
        byte[] decrypt = null;
        if (valueToDecrypt.length == 0) {
            return null;
        } else {
            try {
                decrypt = new RcAesCipher(getKeyToEncrypt(mContext)).decrypt(valueToDecrypt);
            } catch (BadPaddingException e) {
                CrittercismTransactionUtils.leaveBreadcrumb("l: " + valueToDecrypt.length + " Id: "
                        + getAndroidId(mContext)
                        + " Old Id: " + GeneralSettings.getSettings().getAndroidId());
                throw new UnableDecryptStringBaseException("unable to decrypt value", e);
            }
        }
        return decrypt;
    }

    protected byte[] encryptBytes(byte[] valueToEncrypt) {
        GeneralSettings.getSettings().setAndroidId(getAndroidId(mContext));
        return new RcAesCipher(getKeyToEncrypt(mContext)).encrypt(valueToEncrypt);
    }

    private static SecretKey getKeyToEncrypt(Context context) {
        if (staticKey == null) {
            staticKey = StringsHasher.generateKey(getAndroidId(context), 10);
        }
        return staticKey;
    }

    /**
     * The same salted string both feeds key derivation and is stored as the saved ID in
     * encryptBytes.
     */
    private static String getAndroidId(Context context) {
        String android_id = Settings.Secure.
                getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String salt = "static_word"; // not so secure salt word
        return salt + android_id;
    }

}
