/*
 * Runs one SIP registration over HTTP through the shared HttpRegisterService, then turns the
 * result into stored VoIP settings and an AccountInfo for the listener. startHttpRegister sends
 * the request, and the service calls back into onSucceed or onFailed unless a cancel is pending.
 * The AtomicBoolean flags hold state shared between callers, the service callbacks and
 * AuthorizationReceiver. The receiver restarts registration when the REST session becomes
 * AUTHORIZED, either after a postponed start or for a single resend that needs re-authorization.
 * The constructor registers the receiver on the application context, and only destroy unregisters
 * it.
 */
package com.ixlevan.android.wtl.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.RestSessionStateChange;
import com.lorsatec.android.sip.service.AccountInfo;
import com.lorsatec.android.sip.service.IUserConfigurationInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.model.httpRegister.SipFlags;
import com.ixlevan.android.model.httpRegister.SipInfo;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.httpRegister.HttpRegisterService;
import com.ixlevan.android.service.response.RestHttpRegisterResponse;
import com.ixlevan.android.voip.RCSIPParameters;
import com.ixlevan.android.voip.RCUserConfigurationInfo;
import com.ixlevan.wtl.WtlInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

public class RestHttpRegister implements IHttpRegister {

    private static final String TAG = "[RC]RestHttpRegister";
    /**
     * Gets onCompleted with the built account after a usable success and onFailed after every
     * failure. It is never called on cancel or when the SIP flags stop registration.
     */
    OnHttpRegisterListener mOnCompleteListener;
    private AtomicBoolean mIsInProgress = new AtomicBoolean(false);
    private AtomicBoolean mIsRegistered = new AtomicBoolean(false);
    /**
     * Checked only when the service calls back, so cancelling does not stop a request already
     * sent. It only turns the next result into onCancelled.
     */
    private AtomicBoolean mIsCanceled = new AtomicBoolean(false);
    /**
     * Set when a resend follows re-authorization, so that a second failure clears the error state
     * instead of processing the error again.
     */
    private AtomicBoolean mIsResent = new AtomicBoolean(false);
    /**
     * Set when registerHttp refuses to start, so the next AUTHORIZED session broadcast starts
     * registration again.
     */
    private AtomicBoolean mWaitForSession = new AtomicBoolean(false);
    /**
     * Decides from a failed response whether to resend and whether re-authorization must come
     * first.
     */
    private HttpRegErrorHandler mErrorHandler = new HttpRegErrorHandler(IxleVanApp.getContextRC());
    private AuthorizationReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter;

    /**
     * Listens for REST session state changes and reacts only to the AUTHORIZED state. It serves
     * both the resend path and the postponed start.
     */
    private class AuthorizationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null
                    && intent.getAction() == "com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION") {
                MktLog.d(TAG, "onReceive(), needResend: " + mErrorHandler.getNeedResend()
                        + ", needReAuth: "
                        + mErrorHandler.isNeedReAuth());
                RestSessionStateChange sessionState =
                        intent.getParcelableExtra("com.ringcentralapp.android.restapi.REST_SESSION_STATE_TAG");
                RestSessionState newState = sessionState.getState();
                MktLog.d(TAG, "onReceive(), new session state:" + newState);
                if (newState == RestSessionState.AUTHORIZED) {

                    // Reached when a failure asked for a resend after re-authorization. onFailed
                    // does not resend in that case and leaves it to this broadcast.
                    if (mErrorHandler.getNeedResend() && mErrorHandler.isNeedReAuth()) {
                        mIsResent.compareAndSet(false, true);
                        mErrorHandler.clearState();
                        startHttpRegister();
                    } else {
                        // registration was postponed until the REST session is authorized
                        if (mWaitForSession.get()) {
                            mWaitForSession.set(false);
                            mErrorHandler.clearState();
                            startHttpRegister();
                        }
                    }

                }
            }
        }
    }

    /**
     * Every instance registers a receiver, so each one needs a matching destroy call to avoid
     * leaking the registration.
     */
    public RestHttpRegister() {
        mBroadcastReceiver = new AuthorizationReceiver();
        mIntentFilter = new IntentFilter("com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
        IxleVanApp.getContextRC().registerReceiver(this.mBroadcastReceiver, this.mIntentFilter);
    }

    @Override
    public boolean isInProgress() {
        return mIsInProgress.get();
    }

    @Override
    public void startHttpRegister() {
        MktLog.e(TAG, "startHttpRegister");

        // Marked before the request is sent, because the callbacks clear it and could run before
        // registerHttp returns.
        mIsInProgress.set(true);
        HttpRegisterService registerService = (HttpRegisterService) ServiceFactory.getInstance()
                .getService(HttpRegisterService.class.getName());
        // The service comes from a factory and its listener is replaced on every start, so only
        // the latest RestHttpRegister receives results.
        registerService
                .setOnHttpRegisterCompleteListener(new HttpRegisterService.HttpRegisterCompleteListener() {

                    @Override
                    public void onHttpRegisterSuccessed(
                            RestHttpRegisterResponse responseData) {
                        MktLog.d(TAG,
                                "onHttpRegisterSuccessed, isCanceled: "
                                + mIsCanceled.get());
                        if (mIsCanceled.get()) {
                            onCancelled();
                        } else {
                            onSucceed(responseData);
                        }
                    }

                    @Override
                    public void onHttpRegisterFailed(
                            RestErrorResponse errorResponse) {
                        MktLog.d(TAG,
                                "onHttpRegisterFailed, isCanceled: "
                                + mIsCanceled.get());

                        if (mIsCanceled.get()) {
                            onCancelled();
                        } else {
                            onFailed(errorResponse);
                        }

                    }
                });
        // A false return means the request was not sent. The in-progress flag is cleared and the
        // start is deferred until the session is authorized.
        if (!registerService.registerHttp(IxleVanApp.getContextRC(), "TLS")) {
            mIsInProgress.set(false);
            mWaitForSession.set(true);
        }
    }

    @Override
    public void cancelHttpRegister() {
        mIsCanceled.compareAndSet(false, true);
    }

    @Override
    public void destroy() {
        // Marks any pending result as cancelled, then unregisters the receiver once. The null
        // check makes a second destroy do nothing.
        cancelHttpRegister();
        if (mBroadcastReceiver != null) {
            IxleVanApp.getContextRC().unregisterReceiver(this.mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    public void setCallback(OnHttpRegisterListener listener) {
        this.mOnCompleteListener = listener;

    }

    /**
     * Consumes the cancel so that the next startHttpRegister can report its results normally.
     */
    private void onCancelled() {
        mIsCanceled.set(false);
        mIsInProgress.set(false);
    }

    private void onSucceed(RestHttpRegisterResponse responseData) {
        mIsRegistered.compareAndSet(false, true);

        // saveSipFlags returns true when the country is blocked or VoIP is off on the service. In
        // that case no SIP data is stored, no success broadcast is sent and the listener is not
        // called.
        if (!saveSipFlags(IxleVanApp.getContextRC(), responseData.sipFlags)) {
            RCSIPParameters sipParameters = storeData(responseData);
            // A response without sipInfo entries counts as a failure. onFailed clears the
            // in-progress flag, so returning early here is enough.
            if (sipParameters == null) {
                onFailed(null);
                return;
            }

            // Result codes broadcast by this class are 0 after success, 1 after failure and 2 when
            // the country is blocked.
            sendBroadcast(0);

            if (this.mOnCompleteListener != null) {
                this.mOnCompleteListener.onCompleted(getLegacyAccount(sipParameters));
            }
        }

        mIsInProgress.set(false);
    }

    private void onFailed(RestErrorResponse errorResponse) {
        mIsRegistered.compareAndSet(true, false);

        // A failure of the resend itself is not fed back to the error handler, which keeps resends
        // from looping.
        if (mIsResent.get()) {
            MktLog.d(TAG, "onFailed already retried");
            mErrorHandler.clearState();
            mIsResent.set(false);
        } else {
            if (errorResponse != null) {
                MktLog.d(TAG, "onFailed processError");
                mErrorHandler.processError(errorResponse);
            }
        }

        // The country-block flag is cleared on every failure. VoIP is marked unavailable only when
        // the stored service flag says it is disabled.
        RCMProviderHelper.setVoipCountryBlocking(IxleVanApp.getContextRC(), false);
        if (!RCMProviderHelper.isVoipEnabled_SipFlagHttpReg(IxleVanApp.getContextRC())) {
            MktLog.i(TAG, "onFailed() setVoipzUnavailable");
            RCMProviderHelper.setVoipUnavailable(IxleVanApp.getContextRC(), true);
        } else {
            MktLog.i(TAG,
                    "onFailed() isVoipUnavailable: "
                    + RCMProviderHelper.getVoipUnavailable(IxleVanApp.getContextRC()));
        }

        sendBroadcast(1);

        if (this.mOnCompleteListener != null) {
            this.mOnCompleteListener.onFailed();
        }

        mIsInProgress.compareAndSet(true, false);
        mIsRegistered.compareAndSet(true, false);

        // A resend that needs no re-authorization starts at once, after the in-progress flag has
        // been cleared above. A resend that needs re-authorization waits for
        // AuthorizationReceiver.
        if (mErrorHandler.getNeedResend() && !mErrorHandler.isNeedReAuth()) {
            MktLog.d(TAG, "onFailed need  retry and don't need reAuthorize");
            mErrorHandler.clearState();
            startHttpRegister();
        }
    }

    private RCSIPParameters storeData(RestHttpRegisterResponse response) {
        Context context = IxleVanApp.getContextRC();
        if (RCMProviderHelper.isVoipSwitchedOn_UserVoip(context)) {
            MktLog.i(TAG, "onFinished() before if(RCMProviderHelper.isVoipSwitchedOn_UserVoip(m_context))= true");
        }

        // The instance id is saved only when non-empty, so an empty id keeps the earlier stored
        // value.
        String instanceIdNew = response.device.id;
        if (!TextUtils.isEmpty(instanceIdNew)) {
            RCMProviderHelper.saveHttpRegInstanceId(context, instanceIdNew);
        }

        RCSIPParameters parameters = null;
        // Only the first sipInfo entry is used. A null or empty array gives null, which onSucceed
        // treats as a failure.
        if (response.sipInfo != null && response.sipInfo.length > 0) {
            SipInfo sipInfo = response.sipInfo[0];
            parameters = saveSipParameters(sipInfo);
        }
        return parameters;
    }

    private boolean saveSipFlags(Context context, SipFlags sipFlags) {
        MktLog.i(TAG, "HTTP-REG:SIP Flags, CountryBlocked:" + sipFlags.voipCountryBlocked
                + ", voipFeatureDisabled"
                + sipFlags.voipFeatureEnabled);

        boolean needBreak = false;

        // Boolean.valueOf is case-insensitive, so "TRUE" blocks VoIP. An empty or null value
        // counts as not blocked.
        boolean voipBlocked =
                TextUtils.isEmpty(sipFlags.voipCountryBlocked) == true ? false
                : Boolean.valueOf(sipFlags.voipCountryBlocked);

        if (voipBlocked) {
            RCMProviderHelper.setVoipCountryBlocking(context, true);
            RCMProviderHelper.setVoipUnavailable(context, true);
            // The WTL instance is disposed on the main looper, and only if it is initialized and
            // not already disposing.
            new Handler(Looper.getMainLooper()).post(new Runnable(){

                @Override
                public void run() {
                    if (WtlInstance.isInitialized() && !WtlInstance.isDisposingState())
                        WtlInstance.dispose();

                }

            });
            sendBroadcast(2);
            needBreak = true;
        } else {
            RCMProviderHelper.setVoipCountryBlocking(IxleVanApp.getContextRC(), false);
        }

        // VoIP counts as enabled only when the value is "true" in any case, so a null or any other
        // value disables it.
        boolean isVoipOnServiceEnabled =
                new String("true").equalsIgnoreCase(sipFlags.voipFeatureEnabled);
        if (isVoipOnServiceEnabled == false) {
            RCMProviderHelper.setVoipEnabled_SipFlagHttpReg(context, false);
            needBreak = true;
            MktLog.e(TAG, "HTTPRegister. VoIP disabled on service. Stop SIP stack. ");
        } else {
            RCMProviderHelper.setVoipEnabled_SipFlagHttpReg(context, true);
        }

        return needBreak;
    }

    private RCSIPParameters saveSipParameters(SipInfo sipInfo) {
        RCSIPParameters sipParameters = new RCSIPParameters(IxleVanApp.getContextRC());
        // Overwritten further down by sipInfo.domain, so the domain is what the returned
        // parameters finally hold.
        sipParameters.setServiceProvider(sipInfo.outboundProxy);

        RCMProviderHelper.saveSipPassword(IxleVanApp.getContextRC(), sipInfo.password);

        // Lowercased for the suffix checks. For example, outboundProxy "P" with transport "TLS"
        // becomes "P;transport=tls", and any other transport leaves the proxy unchanged.
        String transportType = sipInfo.transport.toLowerCase();
        sipParameters.setTransportType(transportType);
        String proxy = sipInfo.outboundProxy;
        if ("tcp".equals(transportType)) {
            proxy += ";transport=tcp";
        } else if ("tls".equals(transportType)) {
            proxy += ";transport=tls";
        }
        sipParameters.setSipOutboundProxy(proxy);
        if (proxy == null) {
            MktLog.e(TAG, "< !!!!!!!!!!!!!!!    ***********************   !!!!!!!!!!!!!!!!!!!!!");
            MktLog.e(TAG, "< HttpRegistration: Successfull PROXY IS NULL ");
            MktLog.e(TAG, "< !!!!!!!!!!!!!!!    ***********************   !!!!!!!!!!!!!!!!!!!!!");
        } else {
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.e(TAG, "< HttpRegistration: Successfull (delete/add account) proxy: "
                        + proxy);
            }
        }

        sipParameters.setServiceProvider(sipInfo.domain);
        // Gets the original-case transport, so only exactly "TLS" gives "secure".
        sipParameters.setMediaMode(getMediaMode(sipInfo.transport));

        String cert = sipInfo.certificate;
        // A bare base64 body is turned into PEM: CRLF after every 64 characters, then header and
        // footer lines. A 130-character body becomes lines of 64, 64 and 2 characters.
        if (cert != null && cert.length() > 0
                && !cert.startsWith("-----BEGIN CERTIFICATE-----\r\n")) {
            cert = cert.replaceAll("(.{64})", "$1\r\n");
            cert =
                    "-----BEGIN CERTIFICATE-----" + "\r\n" + cert + "\r\n"
                            + "-----END CERTIFICATE-----";
        }

        // The version stays 0 when the response carries a certificate or the asset file is used.
        // Only the database fallback reads a stored version.
        int certVer = 0;
        if (cert == null || cert.isEmpty()) {
            MktLog.w(TAG, "HttpRegistration: No TLS Certificate in respond, get it from DB.");
            cert = RCMProviderHelper.getSIPTLSCert(IxleVanApp.getContextRC());

            certVer = RCMProviderHelper.getSIPTLSCertVer(IxleVanApp.getContextRC());
            if (cert == null || cert.isEmpty()) {
                MktLog.w(TAG,
                        "HttpRegistration: No TLS Certificate in DB, load the default certificate from asset file.");
                AssetManager assetManager = IxleVanApp.getContextRC().getAssets();

                BufferedReader br;
                try {
                    // Last fallback: each line of the bundled asset is read and joined with CRLF.
                    // If reading fails, cert keeps the empty or null database value.
                    br = new BufferedReader(
                            new InputStreamReader(assetManager.open("rc-ops-sbc-ca.cert.pem")));
                    String line;
                    StringBuilder sb = new StringBuilder();

                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\r\n");
                    }
                    cert = sb.toString();
                    certVer = 0;

                } catch (IOException e) {
                    MktLog.e(TAG, "HttpRegistration: Read rc-ops-sbc-ca.cert.pem from Asset error",
                            e);
                }

            }

        }

        // Whatever certificate was chosen is written back to the database with its version, so the
        // next response without a certificate reuses it.
        RCMProviderHelper.setSIPTLSCert(IxleVanApp.getContextRC(), cert);
        RCMProviderHelper.setSIPTLSCertVert(IxleVanApp.getContextRC(), certVer);
        sipParameters.setTlsCert(cert);
        return sipParameters;

    }

    private String getMediaMode(String transport) {
        String mediaMode = "plain";

        // TextUtils.equals is case-sensitive, so "tls" gives "plain". For example, "TLS" gives
        // "secure" and "UDP" gives "plain".
        if (TextUtils.equals(transport, "TLS")) {
            mediaMode = "secure";
        }
        return mediaMode;
    }

    /**
     * Combines the user's stored extension, PIN, SIP password and instance id (used as the login
     * id) with the provider, media mode, proxy and transport that were just saved.
     */
    private AccountInfo getLegacyAccount(RCSIPParameters sipParameters) {
        AccountInfo accInfo = new AccountInfo();
        IUserConfigurationInfo userInfo =
                new RCUserConfigurationInfo(IxleVanApp.getContextRC());

        String smsg = new String("Register Ext:" + userInfo.getExtension() +
                " inst [" +
                userInfo.getInstanceId() + "]");
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.i(TAG, "getAccountInfo " + smsg);
        }

        accInfo.setExtension(userInfo.getExtension());
        accInfo.setPin(userInfo.getPin());
        accInfo.setPsw(userInfo.getSipPassword());
        accInfo.setLoginId(userInfo.getInstanceId());
        accInfo.setServiceProvider(sipParameters.getServiceProvider());
        accInfo.setMediaMode(sipParameters.getMediaMode());
        accInfo.setSipOutboundProxy(sipParameters.getSipOutboundProxy());
        accInfo.setTransportType(sipParameters.getTransportType());
        MktLog.i(TAG,
                "getAccountInfo SIP service: " + accInfo.getServiceProvider() + " SIP proxy: "
                        + accInfo.getSipOutboundProxy());
        return accInfo;
    }

    /**
     * Sends the result code as an int extra on an app-wide broadcast.
     */
    private void sendBroadcast(int result) {
        Intent intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_VOIP_REGISTER");
        intent.putExtra("com.ringcentralapp.android.intent.action.EXTRA_HTTP_REGISTER_RESULT",
                result);
        IxleVanApp.getContextRC().sendBroadcast(intent);
    }

}
