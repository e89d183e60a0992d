/*
 * Creates a new key set for the current user: a random server key that is uploaded, and a random
 * master key protected by it. The locally stored server key is cleared right away, and the
 * remaining work runs on a single background thread. Only after a successful upload are the
 * encrypted master key and encrypted magic bytes saved and the master key cached in
 * MasterKeyProvider. If the upload fails, nothing new is stored and the caller receives the error
 * code.
 */
package com.ixlevan.android.encryption.keysManagement;

import com.lorsatec.android.restapi.encryption.SetServerKeyRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;

public class RcKeysGenerator {

    private static RcKeysGenerator instance;
    /**
     * A single worker thread, so repeated generation requests run one after another in submission
     * order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Lazy singleton; synchronized so that concurrent first calls share one instance and one
     * executor.
     */
    public static synchronized RcKeysGenerator getInstance() {
        if (instance == null) {
            instance = new RcKeysGenerator();
        }
        return instance;
    }

    public void generateAndSaveKeys(final GenerateKeysCallback generateKeysCallback) {
        if (generateKeysCallback == null) {
            throw new IllegalArgumentException("generatekeysCallback");
        }

        ServerKeyLocalStorage localStorage = new ServerKeyLocalStorage(IxleVanApp.getContextRC());
        // Cleared before the background task starts, so reads of the local server key return null
        // from this point on, even while generation is still running.
        localStorage.removeServerKey();

        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                CrittercismTransactionUtils.encryptionKeysGenerator(CrittercismTransactionUtils.Status.START);
                final CurrentUserSettings currentUserSettings = CurrentUserSettings.getSettings();
                final SecretKey serverKey = RandomKeyGenerator.generateSecretKey();
                ServerKeyUploader serverKeyUploader = new ServerKeyUploader(IxleVanApp.getContextRC());
                serverKeyUploader.generateAndUploadServerKey(serverKey, new ServerKeyUploader.IGenerateAndUploadCallback() {
                    @Override
                    public void success() {
                        // The new master key encrypts the magic bytes, so MasterKeyDecryptor can
                        // later verify it by decrypting them back.
                        SecretKey masterKey = RandomKeyGenerator.generateSecretKey();
                        RcAesCipher cipher = new RcAesCipher(masterKey);
                        byte[] encryptedMagicBytes = cipher.encrypt(currentUserSettings.getMagicBytes());

                        RcAesCipher serverKeyCipher = new RcAesCipher(serverKey);
                        // The 32-byte encoded master key encrypts to 48 bytes; decrypting with the
                        // server key must give back exactly 32.
                        byte[] encryptedMkBySk = serverKeyCipher.encrypt(masterKey.getEncoded());
                        currentUserSettings.setMkEncryptedBySk(encryptedMkBySk);
                        currentUserSettings.setEncryptedMagicBytes(encryptedMagicBytes);
                        // Cached before the caller is notified, so code run from success can use
                        // getMasterKeyFromMemory.
                        MasterKeyProvider.initMasterKeyInMemory(masterKey);
                        CrittercismTransactionUtils.encryptionKeysGenerator(CrittercismTransactionUtils.Status.SUCCESSFUL);
                        generateKeysCallback.success(masterKey);
                    }

                    @Override
                    public void onUploadError(SetServerKeyRequest.ErrorCode errorCode) {
                        CrittercismTransactionUtils.encryptionKeysGenerator(CrittercismTransactionUtils.Status.FAILED);
                        generateKeysCallback.onUploadKeyError(errorCode);
                    }
                });
            }
        });
    }

    public static interface GenerateKeysCallback {
        public void success(SecretKey masterKey);
        public void onUploadKeyError(SetServerKeyRequest.ErrorCode errorCode);
    }

}
