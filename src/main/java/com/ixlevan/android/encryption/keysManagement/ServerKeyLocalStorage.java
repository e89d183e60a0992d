/*
 * Reads and clears the server key kept encrypted in CurrentUserSettings, using the device-bound
 * encryption of the base class. An empty stored array means there is no key: decryptBytes returns
 * null and getServerKey also returns null.
 */
package com.ixlevan.android.encryption.keysManagement;

import android.content.Context;

import com.ixlevan.android.encryption.CurrentUserSettings;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ServerKeyLocalStorage extends BaseEncryptedLocalStorage {

    public ServerKeyLocalStorage(Context context) {
        super(context);
    }

    public SecretKey getServerKey() {
        byte[] decryptedServerKey = decryptBytes(CurrentUserSettings.getSettings(mContext).getEncryptedServerKey());
        if(decryptedServerKey == null || decryptedServerKey.length == 0) {
            return null;
        }
        return new SecretKeySpec(decryptedServerKey, "AES");
    }

    /**
     * Clearing writes an empty array, not null, and the read path treats it as absent.
     */
    public void removeServerKey() {
        CurrentUserSettings.getSettings().setEncryptedServerKey(new byte[0]);
    }

}
