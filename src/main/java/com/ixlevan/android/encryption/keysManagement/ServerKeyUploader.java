/*
 * Uploads a given secret key to the server as the current user's key, tagged with this
 * installation's id. The id comes from user settings; if it is empty, a random long is generated
 * and saved there so later instances reuse it. The upload builds a SetServerKeyRequest whose
 * callback passes success or an error code on to the caller's callback. It sends the request only
 * when the user's session is authorized or in the middle of authorizing. The outcome reaches the
 * caller only through the callback, never as a return value.
 */
package com.ixlevan.android.encryption.keysManagement;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.encryption.SetServerKeyRequest;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;

import java.util.Random;

import javax.crypto.SecretKey;

import org.apache.commons.lang.StringUtils;

public class ServerKeyUploader {


    private static String TAG = "ServerKeyUploader";
    private String instId;

    private final Context mContext;

    public interface IGenerateAndUploadCallback {
        void success();

        void onUploadError(SetServerKeyRequest.ErrorCode errorCode);
    }

    public ServerKeyUploader(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        mContext = context;
        instId = getInstId();
    }

    public void generateAndUploadServerKey(SecretKey serverKey,
            final IGenerateAndUploadCallback callback) {

        if (callback == null) {
            throw new IllegalArgumentException("callback");
        }

        MktLog.i(TAG, "start generating server key");

        // The current user's id serves as the mailbox id for both the request and the session, so
        // the key is stored for that user.
        final long mailboxId = GeneralSettings.getSettings(mContext).getCurrentUserId();

        SetServerKeyRequest request = new SetServerKeyRequest(mailboxId, instId,
                new SetServerKeyRequest.SetServerKeyCallback() {
                    @Override
                    public void success() {
                        MktLog.d(TAG, "success");
                        callback.success();
                    }

                    @Override
                    public void onError(SetServerKeyRequest.ErrorCode errorCode) {
                        MktLog.i(TAG, "error " + errorCode);
                        callback.onUploadError(errorCode);
                    }
                }, serverKey
        );

        final RestSession restSession = RestSession.createSession(mailboxId);

        // This method never starts authorization itself, unlike ServerKeyProvider. A session still
        // in AUTHORIZATION receives the request; any other non-AUTHORIZED state fails at once with
        // ErrorCode.AUTHORIZATION, and nothing is sent.
        if (restSession.getState() != RestSessionState.AUTHORIZED
                && restSession.getState() != RestSessionState.AUTHORIZATION) {
            MktLog.d(TAG, "rest session not authorized");
            callback.onUploadError(SetServerKeyRequest.ErrorCode.AUTHORIZATION);
        } else {
            MktLog.i(TAG, "rest session authorization");
            restSession.sendRequest(request);
        }

    }

    private String getInstId() {
        String instId = CurrentUserSettings.getSettings().getInstallationId();

        // An empty or null id is replaced by the decimal text of a random long, for example
        // "-7313", and saved so later calls find it.
        if (StringUtils.isEmpty(instId)) {
            instId = String.valueOf(new Random().nextLong());
            CurrentUserSettings.getSettings().setInstallationId(instId);
        }
        return instId;
    }

}
