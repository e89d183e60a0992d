/*
 * Uploads a server key still kept on the device and deletes the local copy once the upload
 * succeeds. It needs the key to be present locally and a nonzero mailbox ID, and it makes sure the
 * mailbox's REST session is authorising or authorised first. Upload failures are logged. Only a
 * server-side error also reports a handled exception and sets the internal application error flag.
 * After any failure the local key is kept.
 */
package com.ixlevan.android.encryption.keysManagement;

import android.content.Context;

import com.crittercism.app.Crittercism;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.encryption.SetServerKeyRequest;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils;
import com.ixlevan.android.utils.crittercism.InternalErrorException;

import javax.crypto.SecretKey;

public class ServerKeyMigrator {
    private final Context mContext;
    private final ServerKeyLocalStorage mServerKeyLocalStorage;

    public ServerKeyMigrator(Context context) {
        //TODO add context null check
        mContext = context;
        mServerKeyLocalStorage = new ServerKeyLocalStorage(mContext);
    }

    /**
     * Throws IllegalArgumentException for mailbox ID 0 and IllegalStateException when no local
     * server key exists.
     */
    public void migrateServerKey(long mailboxId) {
        if (mailboxId == 0) {
            throw new IllegalArgumentException("mailboxId");
        }

        SecretKey serverKey = mServerKeyLocalStorage.getServerKey();

        if (serverKey == null) {
            throw new IllegalStateException("unable to get local Server Key");
        }
        RestSession restSession = RestSession.createSession(mailboxId);
        // Token authorisation starts only from other states, so a session that is already
        // authorised or authorising is left alone.
        if (restSession.getState() != RestSessionState.AUTHORIZED &&
                restSession.getState() != RestSessionState.AUTHORIZATION) {
            restSession.authorizeTokensOnly();
        }

        CrittercismTransactionUtils.serverKeyMigration(CrittercismTransactionUtils.Status.START);
        ServerKeyUploader serverKeyUploader = new ServerKeyUploader(mContext);
        serverKeyUploader.generateAndUploadServerKey(serverKey, new ServerKeyUploader.IGenerateAndUploadCallback() {
            @Override
            public void success() {
                CrittercismTransactionUtils.serverKeyMigration(CrittercismTransactionUtils.Status.SUCCESSFUL);
                // The local copy is removed only after a confirmed upload; after a failure it
                // stays, and the next MasterKeyProvider.getMasterKey call starts another
                // migration.
                mServerKeyLocalStorage.removeServerKey();
            }

            @Override
            public void onUploadError(SetServerKeyRequest.ErrorCode errorCode) {
                CrittercismTransactionUtils.serverKeyMigration(CrittercismTransactionUtils.Status.FAILED);
                MktLog.e("[RC]ServerKeyMigrator", "unable upload server key " + errorCode);
                // Any other error code is only logged.
                if(errorCode == SetServerKeyRequest.ErrorCode.SERVER) {
                    Crittercism.logHandledException(new InternalErrorException("Unable upload encryption key to server side."));
                    GeneralSettings.getSettings(mContext).setInternalApplicationError();
                }
            }
        });
    }
}
