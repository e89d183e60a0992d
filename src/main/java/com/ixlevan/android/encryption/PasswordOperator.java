/*
 * Keeps the login password encrypted with the encryptBytes and decryptBytes inherited from
 * BaseEncryptedLocalStorage, Base64-encoded and stored through RCMProviderHelper. On a read while
 * the current user's password is not yet flagged as encrypted, it first moves the plaintext
 * password out of account_info into that encrypted store.
 */
package com.ixlevan.android.encryption;

import android.content.Context;
import android.util.Base64;

import com.ixlevan.android.encryption.keysManagement.BaseEncryptedLocalStorage;
import com.ixlevan.android.provider.RCMProviderHelper;

import org.apache.commons.lang.StringUtils;

public class PasswordOperator extends BaseEncryptedLocalStorage {
    public PasswordOperator(Context context) {
        super(context);
    }

    /**
     * Returns "" when there is no current user or nothing is stored. Otherwise it decodes the
     * Base64 text and decrypts the bytes.
     */
    public String getLoginPassword() {
        String result;
        if (!GeneralSettings.getSettings().isCurrentUserAvailable()) {
            result = "";
        } else {
            if (!CurrentUserSettings.getSettings().isPasswordEncrypted()) {
                migratePassword();
            }
            String encryptedPass = RCMProviderHelper.getEncryptedLoginPassword(mContext);
            if (StringUtils.isEmpty(encryptedPass)) {
                result = "";
            } else {
                result = new String(decryptBytes(Base64.decode(encryptedPass, 0)));
            }
        }
        return result;
    }

    public void saveLoginPassword(String password) {
        // An empty or null password stores "" and leaves the encrypted flag unset.
        if (StringUtils.isEmpty(password)) {
            RCMProviderHelper.saveEncryptedLoginPassword(mContext, "");
        } else {
            String encrypted = Base64.encodeToString(encryptBytes(password.getBytes()), 0);
            RCMProviderHelper.saveEncryptedLoginPassword(mContext, encrypted);
            CurrentUserSettings.getSettings().setPasswordEncrypted();
        }
    }

    private void migratePassword() {
        // The plaintext is read and saved encrypted before it is removed from account_info. If the
        // plaintext is empty, the flag stays unset, so this runs again on the next read.
        String pass = RCMProviderHelper.simpleQueryWithMailboxId(mContext, "account_info", "PASSWORD");
        saveLoginPassword(pass);
        RCMProviderHelper.removePasswordFromAccountInfo(mContext);
    }
}
