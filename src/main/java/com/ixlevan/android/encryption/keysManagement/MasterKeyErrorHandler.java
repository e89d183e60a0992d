/*
 * Default reaction to failures reported while fetching the server key. Auth, init-auth and network
 * failures are only logged at debug level. An invalid server key or a server error is also
 * reported as a handled exception and sets the internal application error flag in GeneralSettings.
 */
package com.ixlevan.android.encryption.keysManagement;

import android.content.Context;

import com.crittercism.app.Crittercism;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.utils.crittercism.InternalErrorException;

public class MasterKeyErrorHandler implements MasterKeyProvider.IErrorsCallback {
    private static String TAG = "MasterKeyErrorHandler";
    private final Context mContext;

    public MasterKeyErrorHandler(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        mContext = context;
    }

    /**
     * Auth-related and network failures leave the settings unchanged.
     */
    @Override
    public void authFailed() {
        MktLog.d(TAG, "Auth failed");
    }

    @Override
    public void initAuthError() {
        MktLog.d(TAG, "Init auth failed");
    }

    @Override
    public void invalidServerKey() {
        MktLog.e(TAG, "Invalid server key");
        Crittercism.logHandledException(new InternalErrorException("Invalid server key."));
        GeneralSettings.getSettings().setInternalApplicationError();
    }

    @Override
    public void networkError() {
        MktLog.d(TAG, "network error");
    }

    @Override
    public void serverError() {
        MktLog.e(TAG, "server error");
        Crittercism.logHandledException(new InternalErrorException("Server error."));
        GeneralSettings.getSettings().setInternalApplicationError();
    }
}
