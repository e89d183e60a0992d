/*
 * Reports handled errors and app-load data to Crittercism. Each tracker logs a line through
 * MktLog, builds one of this package's message-only exceptions and passes it to
 * Crittercism.logHandledException. checkSendAppLoadData sends app-load data at most once per
 * process, and only after the current user's RestSession is authorized; a static flag records that
 * it has been sent.
 */
package com.ixlevan.android.utils.crittercism;

import com.crittercism.app.Crittercism;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;

import org.apache.commons.lang.StringUtils;

public class CrittercismUtils {
    private static String TAG = "CrittercismUtils";
    /**
     * Static, so it resets only when the process restarts. It is set only after a successful send,
     * so calls made before authorization leave it false and a later call can still send.
     */
    private static boolean sendAppLoadDataSet;

    /**
     * Reports only while a refresh token is still stored in the current user settings; with a null
     * or empty token nothing is logged or sent.
     */
    public static void trackRefreshTokenRemoved(String error, String description) {
        if (!StringUtils.isEmpty(CurrentUserSettings.getSettings().getRefreshToken())) {
            MktLog.w(TAG, "clear refresh token: error: " + error + " description : " + description);
            Crittercism.logHandledException(TokenInvalidatedException.getException(error, description));
        }
    }

    /**
     * Unlike the two-argument overload, this reports unconditionally and uses
     * TokenInvalidatedException's "reason undefined" message.
     */
    public static void trackRefreshTokenRemoved() {
        MktLog.w(TAG, "clear refresh token");
        Crittercism.logHandledException(TokenInvalidatedException.getException());
    }

    public static void trackInternalServerError(int httpCode, RestErrorResponse errorResponse) {
        MktLog.e(TAG, "internal server error: " + errorResponse + " htppCode: " + httpCode);
        Crittercism.logHandledException(InternalServerErrorException.getException(httpCode, errorResponse));
    }

    public static void trackInternalServerError(int httpCode, String error, String description) {
        MktLog.e(TAG, "internal server error: " + error + " description : " + description + " htppCode: " + httpCode);
        Crittercism.logHandledException(InternalServerErrorException.getException(httpCode, error, description));
    }

    public static void trackCommonHttpRequestServerError(int httpCode) {
        MktLog.e(TAG, "HttpReg internal server error. htppCode: " + httpCode);
        Crittercism.logHandledException(InternalServerErrorException.getException(httpCode, "CommonHttpRequest internal server error"));
    }

    /**
     * Can be called repeatedly. Once data has been sent, the flag short-circuits. While there is
     * no session, or its state is not AUTHORIZED, nothing is sent and the next call tries again.
     */
    public static void checkSendAppLoadData() {
        if (!sendAppLoadDataSet) {
            RestSession session = RestSession.get(GeneralSettings.getSettings().getCurrentUserId());
            if (session != null && session.getState() == RestSessionState.AUTHORIZED) {
                Crittercism.sendAppLoadData();
                MktLog.i(TAG, "sendAppLoadData");
                sendAppLoadDataSet = true;
            }
        }
    }

}
