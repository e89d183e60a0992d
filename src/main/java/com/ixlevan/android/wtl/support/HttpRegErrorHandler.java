/*
 * Turns an HTTP registration error response into local cleanup and two flags that a caller reads
 * afterwards. processError resets the flags, picks the error code, and depending on it clears the
 * stored SIP settings and the registration instance id, requests a resend, and may re-authorize
 * the session. getNeedResend and isNeedReAuth report the outcome of the last processError call.
 * Re-authorization runs on the calling thread, while WTL disposal is posted to the main thread.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.PasswordOperator;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.utils.AccountManagment;

public class HttpRegErrorHandler {
	private boolean mNeedResend;
	private boolean mNeedReAuth;
	/**
	 * Bound to the main looper so that WtlInstance.dispose in removeLocalSipInfo runs on the main
	 * thread, whatever thread processError is called on.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;

	public HttpRegErrorHandler(Context context) {
		mContext = context;
	}

	public void processError(RestErrorResponse errorResponse) {
		clearState();
		String errorCode;
		// The first entry of the errors list takes precedence over the top-level errorCode. A null
		// code matches no branch below, because equalsIgnoreCase(null) is false, so both flags
		// stay false.
		if (errorResponse.errors == null || errorResponse.errors.size() == 0) {
			errorCode = errorResponse.errorCode;
		} else {
			errorCode = errorResponse.errors.get(0).errorCode;
		}
		MktLog.d("[RC]HttpRegErrorHandler", "processError() errorCode: " + errorCode);
		// Codes are compared case-insensitively, so "spr-103" takes the SPR-103 branch. An unknown
		// code falls through every branch and leaves the state cleared.
		if ("SPR-101".equalsIgnoreCase(errorCode)) {
			removeLocalSipInfo();
			removeInstanceId();
			// Resend is set before reAuthorize(), so a failed or SSO re-auth that logs out
			// clears it again and nothing is resent.
			setNeedResend(true);
			reAuthorize();
		} else if ("SPR-102".equalsIgnoreCase(errorCode)
                || "SPR-114".equalsIgnoreCase(errorCode)
                || "SPR-118".equalsIgnoreCase(errorCode)) {
			removeLocalSipInfo();
			removeInstanceId();
			setNeedResend(true);
			reAuthorize();
		} else if ("SPR-103".equalsIgnoreCase(errorCode)) {
			// SPR-103 clears the same data and requests a resend but keeps the current session, so
			// isNeedReAuth stays false.
			removeLocalSipInfo();
			removeInstanceId();
			setNeedResend(true);
		} else if ("SPR-112".equalsIgnoreCase(errorCode)) {
			// Only the SIP settings are cleared here: the instance id is kept and no resend is
			// requested.
			removeLocalSipInfo();
			// Do not reauth in this case
		} else if ("SPR-113".equalsIgnoreCase(errorCode)) {
			// The remaining known codes need no local cleanup
		} else if ("SPR-116".equalsIgnoreCase(errorCode)|| "SPR-117".equalsIgnoreCase(errorCode)) {
		} else if ("SPR-119".equalsIgnoreCase(errorCode)) {
		}  else if ("SPR-120".equalsIgnoreCase(errorCode)) {
		} else if ("SPR-121".equalsIgnoreCase(errorCode)) {
		} else if ("SPR-122".equalsIgnoreCase(errorCode)) {
		} else if ("SPR-123".equalsIgnoreCase(errorCode)) {
		} else if ("SPR-124".equalsIgnoreCase(errorCode)) {
        }
	}

	public boolean getNeedResend() {
		return mNeedResend;
	}

	private void setNeedResend(boolean needResend) {
		mNeedResend = needResend;
	}

	public boolean isNeedReAuth() {
		return mNeedReAuth;
	}

	private void setNeedReAuth(boolean needReAuth) {
		mNeedReAuth = needReAuth;
	}

	public void clearState() {
		mNeedResend = false;
		mNeedReAuth = false;
	}

	private void removeLocalSipInfo() {
		MktLog.d("[RC]HttpRegErrorHandler", "removeLocalSipInfo()");
		// Each stored SIP value is overwritten with an empty string or 0 before removeAccount is
		// called.
		RCMProviderHelper.setVoipEnabled_SipFlagHttpReg(mContext, false);
		RCMProviderHelper.setUriSipProvider(mContext, "");
		RCMProviderHelper.saveSipPassword(mContext, "");
		RCMProviderHelper.setUriSipOutboundProxy(mContext, "");
		RCMProviderHelper.setUriSipProvider(mContext, "");
		RCMProviderHelper.setSIPTLSCert(mContext, "");
		RCMProviderHelper.setSIPTLSCertVert(mContext, 0);
		
		AccountManagment.removeAccount(mContext);
		
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (WtlInstance.isInitialized()) {
                    WtlInstance.dispose();
                }
            }
        });
	}

	private void removeInstanceId() {
		MktLog.d("[RC]HttpRegErrorHandler", "removeInstanceId()");
		RCMProviderHelper.saveHttpRegInstanceId(mContext, "");
	}

	private void reAuthorize() {
		MktLog.d("[RC]HttpRegErrorHandler", "reAuthorize()");
		// This is set before authorizing, so a successful authorize leaves both flags true for the
		// caller. Both logout paths below reset the flags through clearState.
		setNeedReAuth(true);
		long currentMailboxId = CurrentUserSettings.getSettings()
				.getCurrentMailboxId();
		RestSession session = RestSession.createSession(currentMailboxId);
		Utils.clearUid();
		if (!GeneralSettings.getSettings().isSSOLogin()) {
			MktLog.d("[RC]HttpRegErrorHandler", "reAuthorize(): session.authorize");
			if (!session.authorize(
					RCMProviderHelper.getLoginNumber(mContext),
					RCMProviderHelper.getLoginExt(mContext),
					new PasswordOperator(mContext).getLoginPassword(), true)) {
				MktLog.e("[RC]HttpRegErrorHandler",
						"reAuthorize(): authorization failed for mailboxId:"
								+ currentMailboxId);
				clearState();
				IxleVanApp.logoutApplication(true, mContext);
			}
		} else {
			MktLog.d("[RC]HttpRegErrorHandler", "reAuthorize(): isSSOLogin");
			// SSO sessions are not re-authorized with a stored password. The flags are cleared and
			// the application is logged out instead.
			clearState();
			IxleVanApp.logoutApplication(true, mContext);
		}
	}
}
