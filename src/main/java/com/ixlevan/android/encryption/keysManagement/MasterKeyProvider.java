/*
 * Obtains the current user's master key, caches it in a static field and makes it available to the
 * rest of the app. A server key is first looked up in local encrypted storage. If it is found, a
 * migration upload is started and the local key is used; otherwise the key is fetched through
 * ServerKeyProvider. In both cases the server key goes to MasterKeyDecryptor together with the
 * stored encrypted master key and magic bytes from CurrentUserSettings. The static mMasterKey is
 * set by a successful decryption or by initMasterKeyInMemory, and getMasterKeyFromMemory throws if
 * it was never set.
 */
package com.ixlevan.android.encryption.keysManagement;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.encryption.GetServerKeyRequest;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.statistics.FlurryTypes;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class MasterKeyProvider {
    private static String TAG = "MasterKeyProvider";
    private final Context mContext;

    private final MasterKeyDecryptor mMasterkeyDecryptor;
    private final long mMailboxId;

    /**
     * Static, so the key outlives any provider instance and is shared across the whole process;
     * each successful decryption overwrites it.
     */
    private static SecretKey mMasterKey;

    /**
     * Magic bytes and the mailbox ID are read once here. MasterKeyDecryptor makes the constructor
     * throw if either magic-byte array is null or empty.
     */
    public MasterKeyProvider(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        mContext = context;
        CurrentUserSettings settings = CurrentUserSettings.getSettings(context);
        mMasterkeyDecryptor = new MasterKeyDecryptor(
                settings.getMagicBytes(), settings.getEncryptedMagicBytes());
        mMailboxId = GeneralSettings.getSettings(mContext).getCurrentUserId();
    }

    public SecretKey getMasterKey(IErrorsCallback callback) throws InvalidRcKeyException {
        MktLog.d(TAG, "Trying to get master key");
        ServerKeyLocalStorage localStorage = new ServerKeyLocalStorage(mContext);
        SecretKey serverKey = localStorage.getServerKey();
        SecretKey masterKey;
        // Local key present: migrateServerKey throws if the mailbox ID is 0. Decryption then uses
        // the same local key, whatever the upload outcome.
        if (serverKey != null) {
            ServerKeyMigrator serverKeyMigrator = new ServerKeyMigrator(mContext);
            serverKeyMigrator.migrateServerKey(mMailboxId);
            masterKey = getMasterKey(serverKey);
        } else {
            ServerKeyProvider serverKeyProvider = new ServerKeyProvider(mContext);
            // The callback only reports problems; the key comes from the return value, and a null
            // return gives a null master key without any exception.
            serverKey = serverKeyProvider.getServerKey(createGetServerKeyCallback(callback), mMailboxId);
            masterKey = serverKey == null ? null : getMasterKey(serverKey);
        }
        return masterKey;
    }

    /**
     * Unlike getMasterKey(IErrorsCallback), this never contacts the server or starts a migration;
     * a missing local key is a checked error.
     */
    public SecretKey getLocallySavedMasterKey() throws InvalidRcKeyException {
        MktLog.d(TAG, "Trying to get master key");
        ServerKeyLocalStorage localStorage = new ServerKeyLocalStorage(mContext);
        SecretKey serverKey = localStorage.getServerKey();
        if(serverKey == null) {
            throw new InvalidRcKeyException("No local key available");
        }
        return getMasterKey(serverKey);
    }

    /**
     * Both failure paths record a "Data Migration Error" analytics event before throwing; success
     * also updates the static cache.
     */
    private SecretKey getMasterKey(SecretKey serverKey) throws InvalidRcKeyException {

        byte[] mkEncryptedBySk = CurrentUserSettings.getSettings(mContext).getMkEncryptedBySk();

        if (mkEncryptedBySk == null || mkEncryptedBySk.length == 0) {
            logError("missing encryption key");
            throw new InvalidRcKeyException();
        }

        try {
            mMasterKey = mMasterkeyDecryptor.getMasterKey(serverKey, mkEncryptedBySk);
        }catch(InvalidRcKeyException e) {
            logError("invalid encryption key");
            throw e;
        }
        return mMasterKey;
    }

    private GetServerKeyRequest.GetServerKeyCallback createGetServerKeyCallback(final IErrorsCallback callback) {
        return new GetServerKeyRequest.GetServerKeyCallback() {
            @Override
            public void success(SecretKey serverKey) {
                MktLog.d(TAG, "get server key success");
                // Only a null key is reported; a non-null key triggers nothing in this callback.
                if (serverKey == null) {
                    callback.invalidServerKey();
                }
            }

            @Override
            public void onNetError() {
                MktLog.d(TAG, "onNetError");
                callback.networkError();
            }

            @Override
            public void onServerError() {
                MktLog.d(TAG, "onServerError");
                callback.serverError();
            }

            @Override
            public void onAuthError() {
                MktLog.d(TAG, "onAuthError");
                callback.authFailed();
            }

            @Override
            public void onInitAuthError() {
                MktLog.d(TAG, "onInitAuthError");
                callback.initAuthError();
            }
        };
    }

    private static void logError(String name) {
        Map<String, String> map = new HashMap<>();
        map.put("Error Name", name);
        FlurryTypes.onEventUseMap("Data Migration Error", map);
    }

    /**
     * RcKeysGenerator calls this with a newly generated master key, so the key is available
     * without decrypting the stored copy.
     */
    public static void initMasterKeyInMemory(SecretKey masterkey) {
        if(masterkey == null) {
            throw new IllegalArgumentException("master key");
        }

        mMasterKey = masterkey;
    }

    public static SecretKey getMasterKeyFromMemory() {
        if(mMasterKey == null) {
            throw new RuntimeException("at this point master key cant be null");
        }
        return mMasterKey;
    }

    /**
     * Checks only the in-memory cache and never looks at local storage.
     */
    public static boolean isLocalMasterKeyAvaliable() {
        return mMasterKey != null;
    }

    /**
     * Error outcomes of a server key fetch; MasterKeyErrorHandler is one implementation.
     */
    public static interface IErrorsCallback {
        public void authFailed();
        public void serverError();
        public void networkError();
        public void initAuthError();
        public void invalidServerKey();
    }

}
