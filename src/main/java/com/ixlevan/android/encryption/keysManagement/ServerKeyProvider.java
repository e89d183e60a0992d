/*
 * Fetches the installation's secret key from the server and hands it back as a return value,
 * turning the callback-based GetServerKeyRequest into a blocking call. The mailbox-id overload
 * opens a RestSession, authorizes it if needed, and then calls the session overload. That overload
 * sends the request, wraps the caller's callback so every outcome is passed on, and waits on a
 * latch until the server answers. Both methods are synchronized on the provider, so only one fetch
 * at a time uses mServerKey. The installation id is read once, in the constructor.
 */
package com.ixlevan.android.encryption.keysManagement;

import android.content.Context;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.encryption.GetServerKeyRequest;
import com.ixlevan.android.encryption.CurrentUserSettings;

import java.util.concurrent.CountDownLatch;

import javax.crypto.SecretKey;

public class ServerKeyProvider {

    private static String TAG = "ServerKeyProvider";

    private SecretKey mServerKey;
    private String mInstId;

    private final Context mContext;

    public ServerKeyProvider(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        mContext = context;
        mInstId = CurrentUserSettings.getSettings().getInstallationId();
    }

    public synchronized SecretKey getServerKey(GetServerKeyRequest.GetServerKeyCallback callback, long mailboxId) {
        MktLog.d(TAG, "trying to get secret key from server " + mailboxId);
        final RestSession restSession = RestSession.createSession(mailboxId);

        // Token authorization runs only when the session is not already AUTHORIZED. ERROR and
        // NET_ERROR are reported through the callback and return null; any other result goes on to
        // the request.
        if (restSession.getState() != RestSessionState.AUTHORIZED) {
            final RestSession.AuthorizeRetCodes ret = restSession.authorizeTokensOnly();
            if (ret == RestSession.AuthorizeRetCodes.ERROR) {
                callback.onInitAuthError();
                return null;
            } else if (ret == RestSession.AuthorizeRetCodes.NET_ERROR) {
                callback.onNetError();
                return null;
            }
        }

        return getServerKey(restSession, callback, String.valueOf(mailboxId));

    }


    public synchronized SecretKey getServerKey(RestSession restSession, final GetServerKeyRequest.GetServerKeyCallback callback, String loggingTag) {
        MktLog.d(TAG, "trying to get secret key from server " + loggingTag);
        if (restSession == null) {
            throw new IllegalArgumentException("restSession");
        }

        // This is cleared so that a fetch where success never runs returns null rather than a key
        // left over from an earlier call.
        mServerKey = null;

        // Released by the request callback once the server has answered
        final CountDownLatch latch = new CountDownLatch(1);
        // Each outcome is passed to the caller's callback before the latch is counted down, so the
        // caller hears the result before the blocked thread resumes. onInitAuthError throws
        // instead of counting down.
        final GetServerKeyRequest.GetServerKeyCallback serverKeyCallback = new GetServerKeyRequest.GetServerKeyCallback() {
            @Override
            public void success(SecretKey serverKey) {
                MktLog.d(TAG, "get server key success " + Thread.currentThread().getName());
                mServerKey = serverKey;
                callback.success(serverKey);
                latch.countDown();
            }

            @Override
            public void onNetError() {
                MktLog.d(TAG, "get server key onNetError");
                callback.onNetError();
                latch.countDown();
            }

            @Override
            public void onServerError() {
                MktLog.d(TAG, "get server key onServerError");
                callback.onServerError();
                latch.countDown();
            }


            @Override
            public void onAuthError() {
                MktLog.d(TAG, "get server key onAuthError");
                callback.onAuthError();
                latch.countDown();
            }

            @Override
            public void onInitAuthError() {
                MktLog.e(TAG, "Rest session authorization already started");
                throw new RuntimeException("Rest session authorization already started");
            }
        };

        SecretKey serverKey = null;

        GetServerKeyRequest request = new GetServerKeyRequest(loggingTag, mInstId,
                serverKeyCallback);

        // If sendRequest returns false, there is no wait. AUTHORIZATION_FAILED in the request
        // result maps to onAuthError, any other result maps to onNetError, and the method returns
        // null.
        if (!restSession.sendRequest(request)) {
            if (request.getResult() == RestApiErrorCodes.AUTHORIZATION_FAILED) {
                callback.onAuthError();
            } else {
                callback.onNetError();
            }

        } else {
            try {
                MktLog.d(TAG, "set thread to wait " + Thread.currentThread().getName());

                // Waits with no timeout until success, onNetError, onServerError or onAuthError
                // has counted down.
                latch.await();

            } catch (InterruptedException e) {
                MktLog.e(TAG, "wait interrupted");
                throw new RuntimeException(e);
            }
            MktLog.d(TAG, "returning server key");
            // success writes mServerKey before countDown, and the latch makes that write visible
            // here. After any error callback the field is still null from the reset above.
            serverKey = mServerKey;
        }

        return serverKey;
    }
}
