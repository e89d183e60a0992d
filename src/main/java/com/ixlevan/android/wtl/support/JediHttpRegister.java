/*
 * Runs one HTTP registration attempt on a background AsyncTask and turns the outcome into saved
 * settings, a listener call and a result broadcast. startHttpRegister creates an HttpRegistration
 * task. That task builds the request from the stored user configuration and passes itself to
 * HttpRegister as the IHttpRegisterCallback, so results arrive at its onFinished or onFailed. A
 * local error in doInBackground also leads to onFailed. The outer object and the task share two
 * atomic flags: mIsInProgress is set on start and cleared by failure, by a valid response or by a
 * cancel, and mIsRegistered goes true on success and false on failure. The listener must be set
 * with setCallback before a result arrives, or only the broadcast reports it.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.sip.service.AccountInfo;
import com.lorsatec.android.sip.service.IUserConfigurationInfo;
import com.lorsatec.api.httpreg.HttpRegister;
import com.lorsatec.api.httpreg.IHttpRegisterCallback;
import com.lorsatec.parsers.httpreg.HttpRegisterRequest;
import com.lorsatec.parsers.httpreg.HttpRegisterResponse;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.voip.RCSIPParameters;
import com.ixlevan.android.voip.RCUserConfigurationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

public class JediHttpRegister implements IHttpRegister {

    /**
     * Set only by onFinished on a valid response and cleared by onFailed. Each compareAndSet does
     * nothing when the flag already holds the target value.
     */
    private AtomicBoolean mIsRegistered = new AtomicBoolean(false);
    /**
     * Stops a second task from starting while one is running. isInProgress reads it. onFailed,
     * onFinished on a valid response and cancelHttpRegister clear it.
     */
    private AtomicBoolean mIsInProgress = new AtomicBoolean(false);
    /**
     * Holds the task started most recently, so cancelHttpRegister can cancel it. Each new start
     * replaces it.
     */
    HttpRegistration mHttpRegistration;
    /**
     * Receives onCompleted or onFailed for each result. It may be null, and then only the
     * broadcast and the saved settings report the outcome.
     */
    IHttpRegister.OnHttpRegisterListener mOnCompleteListener;

    public JediHttpRegister() {
    }

    @Override
    public boolean isInProgress() {
        return mIsInProgress.get();
    }

    @Override
    public void startHttpRegister() {
        // Check and set are separate steps, so two threads calling at the same moment could both
        // start a task. A new attempt starts only after onFailed, onFinished or a cancel clears
        // the flag.
        if (!mIsInProgress.get()) {
            mIsInProgress.set(true);
            mHttpRegistration = new HttpRegistration();
            mHttpRegistration.execute();
        }
    }

    @Override
    public void cancelHttpRegister() {
        // Cancelling also clears mIsInProgress, so a later start call can run a new attempt.
        if (mHttpRegistration != null) {
            // cancel(true) lets AsyncTask interrupt the worker thread if doInBackground is still
            // running.
            mHttpRegistration.cancel(true);
        }
        mIsInProgress.set(false);
    }

    @Override
    public  void destroy() {
        // Destroying only cancels the task; the listener reference stays set.
        cancelHttpRegister();
    }

    @Override
    public void  setCallback(IHttpRegister.OnHttpRegisterListener listener) {
        mOnCompleteListener = listener;
    }

    /**
     * Builds the AccountInfo passed to the listener's onCompleted. The extension, PIN and password
     * come from the stored user configuration, the instance ID becomes the login ID, and service
     * provider, media mode, proxy and transport come from the SIP parameters just saved from the
     * response.
     */
    private AccountInfo getLegacyAccount(RCSIPParameters sipParameters) {
        AccountInfo accInfo = new AccountInfo();
        IUserConfigurationInfo userInfo = new RCUserConfigurationInfo(
                IxleVanApp.getContextRC());

        // Only the extension and instance ID go into the log text; PIN and password are left out.
        String smsg = new String("Register Ext:" + userInfo.getExtension() + "[***] inst [" +
                userInfo.getInstanceId() + "]");

        MktLog.i("[RC]JediHttpRegister", "getAccountInfo " + smsg);

        accInfo.setExtension(userInfo.getExtension());
        accInfo.setPin(userInfo.getPin());
        accInfo.setPsw(userInfo.getPassword());
        accInfo.setLoginId(userInfo.getInstanceId());

        accInfo.setServiceProvider(sipParameters.getServiceProvider());
        accInfo.setMediaMode(sipParameters.getMediaMode());
        accInfo.setSipOutboundProxy(sipParameters.getSipOutboundProxy());
        accInfo.setTransportType(sipParameters.getTransportType());

            MktLog.i("[RC]JediHttpRegister", "getAccountInfo SIP service: " + accInfo.getServiceProvider() +
                " SIP proxy: " + accInfo.getSipOutboundProxy());

        return accInfo;
    }

    /**
     * Sends the app-wide registration result intent. In this class 0 means success (sent from
     * onFinished) and 1 means failure (sent from onFailed).
     */
    private void sendBroadcast(int result) {
        MktLog.d("[RC]JediHttpRegister", "> HttpRegistration: sendBroadcast. result: " + result);
        Intent intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_VOIP_REGISTER");
        intent.putExtra("com.ringcentralapp.android.intent.action.EXTRA_HTTP_REGISTER_RESULT", result);
        IxleVanApp.getContextRC().sendBroadcast(intent);
    }

    /**
     * The worker task is also the IHttpRegisterCallback handed to HttpRegister. The library's
     * reply therefore comes back to this object, which updates the outer class's flags and
     * listener.
     */
    public class HttpRegistration  extends AsyncTask<Void, Void, Void> implements IHttpRegisterCallback {

        /**
         * Transport capability sent in every request; nothing changes it.
         */
        private String transportCap = "Tls";

        @Override
        protected Void doInBackground(Void... params) {

            boolean error = false;
            HttpRegister httpReg = new HttpRegister(this, true);
            try {
                IUserConfigurationInfo userInfo = new RCUserConfigurationInfo(
                        IxleVanApp.getContextRC());

                MktLog.e("[RC]JediHttpRegister",
                        "HttpRegistration: Starting Instance ID:" + userInfo.getInstanceId());

                HttpRegisterRequest request = HttpRegister.makeRequest(HttpRegister.AgentRole.agent_Android);

                // Fills the request body from the stored user configuration. The instance ID is
                // written into two fields, setInst and setCln.
                request.getTag_2_Bdy().setExt(userInfo.getExtension());
                request.getTag_2_Bdy().setPn(userInfo.getPin());
                request.getTag_2_Bdy().setSP(userInfo.getPassword());
                request.getTag_2_Bdy().setInst(userInfo.getInstanceId());
                request.getTag_2_Bdy().setCln(userInfo.getInstanceId());
                request.getTag_2_Bdy().setTrnspCpb(transportCap);

                // An invalid request is never sent and sets error, so onFailed runs and clears
                // mIsInProgress.
                if (request.isValid()) {
                    if (!httpReg.register(request))
                        error = true;
                } else {
                    error = true;
                }


            } catch (Throwable th1) {
                // Any Throwable, including one from reading the configuration or building the
                // request, is logged and becomes a failure instead of ending the task.
                MktLog.e("[RC]JediHttpRegister", "HttpRegistration:run:error1:", th1);
                error = true;
            }

            if (error) {
                // This direct call runs on the worker thread with code -1, so the settings
                // updates, the broadcast, the listener call and the flag reset all run there too.
                onFailed(-1);
            }

            return null;
         }



        /**
         * On failure, VoIP country blocking is cleared. VoIP is marked unavailable only when the
         * last saved SIP flag says VoIP is off on the service. Then a failure broadcast is sent,
         * the listener is told and both flags are reset. httpError is only logged.
         */
        public void onFailed(int httpError) {
              MktLog.e("[RC]JediHttpRegister", "> HttpRegistration: onFailed: error:" + httpError);

                RCMProviderHelper.setVoipCountryBlocking(IxleVanApp.getContextRC(), false);

                if (!RCMProviderHelper.isVoipEnabled_SipFlagHttpReg(IxleVanApp.getContextRC())) {

                    MktLog.i("[RC]JediHttpRegister", "onFailed() setVoipzUnavailable");
                    RCMProviderHelper.setVoipUnavailable(IxleVanApp.getContextRC(), true);
                } else {
                    MktLog.i("[RC]JediHttpRegister", "onFailed() isVoipUnavailable: " +
                            RCMProviderHelper.getVoipUnavailable(IxleVanApp.getContextRC()));
                }

                sendBroadcast(1);

                if (mOnCompleteListener != null) {
                    mOnCompleteListener.onFailed();
                }

                // The flags are cleared last, so isInProgress is still true while the listener
                // runs; a startHttpRegister call made from inside onFailed is ignored.
                mIsInProgress.compareAndSet(true, false);
                mIsRegistered.compareAndSet(true, false);
            }

            /**
             * Handles a response from HttpRegister. An invalid response is sent on to onFailed
             * with -1, so each call here ends in either onCompleted or onFailed on the listener,
             * never both.
             */
            public void onFinished(HttpRegisterResponse response) {

                MktLog.d("[RC]JediHttpRegister", "> HttpRegistration: onFinished.");

                if (!response.isValid()) {
                    onFailed(-1);
                } else {

                    Context context = IxleVanApp.getContextRC();
                    saveInstanceId(context, response.getBody().getInstanceId());

                    RCSIPParameters sipParameters = null;
                    sipParameters = saveSipParameters(context, response);

                    // Continue SIP Registration flow if VoIP enabled; null tells the listener that VoIP is off
                    if (mOnCompleteListener != null) {
                        mOnCompleteListener.onCompleted(sipParameters == null ? null : getLegacyAccount(sipParameters));
                    }

                    // The flags change after the listener returns and before the success
                    // broadcast, so a restart requested inside onCompleted is also ignored.
                    mIsInProgress.compareAndSet(true, false);
                    mIsRegistered.compareAndSet(false, true);

                    sendBroadcast(0);
                }
            }

        /**
         * Writes only when the stored ID is null, empty or different from the new one, so an
         * unchanged ID causes no write. A null new ID against a non-empty stored ID counts as
         * different and is written.
         */
        private void saveInstanceId(Context context, String instanceIdNew) {
            String instanceId = RCMProviderHelper.getHttpRegInstanceId(context);
            if (instanceId == null || instanceId.length() == 0 || !instanceId.equals(instanceIdNew)) {
                RCMProviderHelper.saveHttpRegInstanceId(context, instanceIdNew);
            }
        }

        /**
         * Saves the SIP flags and the VoIP-enabled state taken from them. Only when VoIP is
         * enabled does it fill RCSIPParameters with service, transport, proxy, media mode and TLS
         * certificate. It returns null when VoIP is disabled, and onFinished passes that on to the
         * listener as null.
         */
        private RCSIPParameters saveSipParameters(Context context, HttpRegisterResponse response) {
            RCSIPParameters sipParameters = new RCSIPParameters(context);

            long sipFlags = response.getBody().getSipFlgs();
            RCMProviderHelper.setHttpRegSipFlags(context, sipFlags);

            MktLog.i("[RC]JediHttpRegister", "HTTP-REG:SIP Flags: 0x" + Long.toHexString(sipFlags));

            // bit 0x4 of the SIP flags: VoIP enabled on the service
            boolean isVoipOnServiceEnabled = (sipFlags & 4L) != 0;
            RCMProviderHelper.setVoipEnabled_SipFlagHttpReg(context, isVoipOnServiceEnabled);
            if (!isVoipOnServiceEnabled) {
                MktLog.e("[RC]JediHttpRegister", "HTTPRegister. VoIP disabled on service. Stop SIP stack. ");
                sipParameters = null;
            }
            // Continue SIP Registration flow if VoIP enabled
            else {
                MktLog.e("[RC]JediHttpRegister", "HTTP-REG: getSipService: " + response.getBody().getSipService());
                sipParameters.setServiceProvider(response.getBody().getSipService());

                // The lower-case copy is used only for the comparisons below; the transport type
                // is stored in its original case.
                String transportType = response.getBody().getTransportType().toLowerCase();
                sipParameters.setTransportType(response.getBody().getTransportType());
                String proxy = response.getBody().getSipOutboundProxy();
                // Adds a SIP transport parameter to the proxy. For example, "host:5061" with
                // transport "TLS" becomes "host:5061;transport=tls". Any other transport value
                // leaves the proxy unchanged.
                if("tcp".equals(transportType)){
                    proxy += ";transport=tcp";
                }else if("tls".equals(transportType)){
                    proxy +=";transport=tls";
                }
                sipParameters.setSipOutboundProxy(proxy);
                // A null proxy is only logged; it is still stored, and processing goes on.
                if(proxy==null){
                    MktLog.e("[RC]JediHttpRegister",
                            "< !!!!!!!!!!!!!!!    ***********************   !!!!!!!!!!!!!!!!!!!!!");
                    MktLog.e("[RC]JediHttpRegister",
                            "< HttpRegistration: Successfull PROXY IS NULL ");
                    MktLog.e("[RC]JediHttpRegister",
                            "< !!!!!!!!!!!!!!!    ***********************   !!!!!!!!!!!!!!!!!!!!!");
                }else {
                    if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                        MktLog.e("[RC]JediHttpRegister",
                                "< HttpRegistration: Successfull (delete/add account) proxy: " + proxy);
                    }
                }

                sipParameters.setMediaMode(response.getBody().getMediaMode());

                String cert = response.getBody().getTlsCert();
                // A certificate without the PEM header is treated as bare base64 and wrapped into
                // PEM. A line break goes after every 64 characters, then the header and footer are
                // added; a 130-character body becomes lines of 64, 64 and 2 characters.
                if (cert != null && cert.length() > 0) {
                    if (!cert.startsWith("-----BEGIN CERTIFICATE-----\r\n")) {
                        cert = cert.replaceAll("(.{64})", "$1\r\n");
                        cert = "-----BEGIN CERTIFICATE-----\r\n"  + cert + "\r\n-----END CERTIFICATE-----";
                    }
                }


                // The version always goes with the certificate that is chosen: the response's own,
                // the one stored in the provider, or 0 for the bundled asset.
                int certVer = response.getBody().getTlsCertVer();

                // The certificate is chosen in this order: the one in the response, then the one
                // stored in the provider, then the bundled asset read line by line with CRLF line
                // endings.
                if (cert == null || cert.isEmpty()) {
                    MktLog.w("[RC]JediHttpRegister",
                            "HttpRegistration: No TLS Certificate in respond, get it from DB.");
                    cert = RCMProviderHelper.getSIPTLSCert(context);
                    certVer = RCMProviderHelper.getSIPTLSCertVer(context);
                    if (cert == null || cert.isEmpty()) {
                        MktLog.w("[RC]JediHttpRegister",
                                "HttpRegistration: No TLS Certificate in DB, "
                                        + "load the default certificate from asset file.");
                        AssetManager assetManager = context.getAssets();
                        try {
                            BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open("rc-ops-sbc-ca.cert.pem")));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\r\n");
                            }
                            cert = sb.toString();
                            certVer = 0;
                        } catch (IOException e) {
                            MktLog.e("[RC]JediHttpRegister",
                                    "HttpRegistration: Read rc-ops-sbc-ca.cert.pem from Asset error", e);
                        }
                    }
                }

                // Stores the chosen certificate, so a later response without one can fall back to
                // it.
                RCMProviderHelper.setSIPTLSCert(context, cert);
                RCMProviderHelper.setSIPTLSCertVert(context, certVer);
                sipParameters.setTlsCert(cert);
            }
            return sipParameters;
        }

    }
}
