/*
 * Runs HTTP registration for VoIP through a lazily created IHttpRegister and turns its result into
 * a SIP account registration. register() creates the register on first use, choosing a Jedi or
 * REST implementation from the stored service API version, and starts it when VoIP is enabled and
 * switched on. onCompleted converts the returned account and passes it to onRequestComplete, which
 * saves the account if it changed and, on the main thread, initializes the WTL stack or registers
 * with it. A failure either schedules a retry with a doubling delay through httpRegDelay or posts
 * WTL disposal to the main thread.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.sip.client.RCSIP;
import com.lorsatec.android.sip.service.AccountInfo;
import com.lorsatec.api.httpreg.HttpRegister;
import com.ixlevan.android.RCMConstants;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.Utils;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.NumericVersion;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.service.command.DisposeUacActionCommand;
import com.ixlevan.wtl.utils.AccountManagment;

public class HttpRegistrationManager {
    /**
     * Created on the first register() call and kept until destroy(). While it is null,
     * isInProgress returns false.
     */
    private IHttpRegister mHttpRegister;
    /**
     * Main-looper handler. Retries, WTL disposal and the SIP registration step are all posted
     * here, so they run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private static HttpRegistrationManager sInstance;

    /**
     * Delay in ms for the next retry. It starts at 5000 and is doubled by getHTTPRegDelayedTimeout
     * up to the cap.
     */
    private volatile long mCurrentHTTPRegDelayTimeout = HTTPREG_DELAY_TIMEOUT_MS;
    /**
     * A single Runnable instance, so removeCallbacks can drop a pending retry before a new one is
     * posted. It also serves as the lock around the in-progress checks.
     */
    private HttpRegDelay httpRegDelay = new HttpRegDelay();
    private ConnectionInfoManager connectionInfoManager;

    private HttpRegistrationManager() {
        connectionInfoManager = new ConnectionInfoManager(IxleVanApp.getContextRC());
    }

    public static synchronized HttpRegistrationManager getInstance() {
        if (sInstance == null) {
            sInstance = new HttpRegistrationManager();
        }

        return sInstance;
    }

    /**
     * Stops the current register, drops any pending retry and clears the singleton. The next
     * getInstance then builds a new manager whose delay starts again at 5 s.
     */
    public static synchronized void destroy() {
        if (sInstance != null) {
            if (sInstance.mHttpRegister != null) {
                sInstance.mHttpRegister.destroy();
            }
            sInstance.removeDelayHttpRegistration();
            sInstance = null;
        }
    }

    private class HttpRegDelay implements Runnable {
        @Override
        public void run() {
            // The in-progress check only selects the log message. register() is called either way,
            // and register() itself skips starting while a registration is running.
            boolean stopped = false;
            synchronized (httpRegDelay) {
                boolean isDelayedHTTPregIsInProgress = isInProgress();
                if (isDelayedHTTPregIsInProgress) {
                    stopped = true;
                }
            }

            if (stopped) {
                MktLog.i("[RC]HttpRegistrationManager", "HttpReg on delay (stopped)");
            } else {
                MktLog.w("[RC]HttpRegistrationManager", "HttpReg on delay (was not is in progress)");
            }
            register();
        }
    }

    private void initHttpRegister() {
        String apiVersion = RCMProviderHelper.getServiceApiVersion(IxleVanApp.getContextRC());
        MktLog.d("[RC]HttpRegistrationManager", "parsed apiVersion:" + apiVersion);

        // Versions below MIN_VERSION_FOR_VOIP_BLOCKING get JediHttpRegister, and all others get
        // RestHttpRegister. The choice is made once, so a later change of the stored version has
        // effect only after destroy().
        if (NumericVersion.parse(apiVersion).compareTo(RCMConstants.MIN_VERSION_FOR_VOIP_BLOCKING) < 0) {
            MktLog.e("[RC]HttpRegistrationManager", "initHttpRegister: JediHttpRegister");
            mHttpRegister = new JediHttpRegister();
        } else {
            MktLog.e("[RC]HttpRegistrationManager", "initHttpRegister: RestHttpRegister");
            mHttpRegister = new RestHttpRegister();
        }
        mHttpRegister.setCallback(new IHttpRegister.OnHttpRegisterListener() {
            @Override
            public void onFailed() {
                MktLog.e("[RC]HttpRegistrationManager", "HTTP Reg onFailed: "
                        + NetworkUtils.getNetworkStatusAsString(IxleVanApp.getContextRC()));
                // A retry is scheduled only when VoIP is enabled, the current network is valid for
                // calls and no migration is running. Otherwise the WTL stack is disposed on the
                // main thread.
                if (RCMProviderHelper.isVoipEnable(IxleVanApp.getContextRC()) && connectionInfoManager.isValidCurrentNetworkForCalls()
                        && !Utils.migrationInProgress(IxleVanApp.getContextRC())) {
                    MktLog.e("[RC]HttpRegistrationManager", "HTTP Reg Failed: Failed. Delete account and delay HTTP Reg.");
                    startDelayHttpRegistration();
                    Context context = IxleVanApp.getContextRC();

                    AccountAuthority account = AccountManagment.getAccount(context);
                    String sipTransport = RCMProviderHelper.getSipTransportType(context);
                    // When no account is held but a SIP transport and the HTTP-registration SIP
                    // flag are stored, an account is rebuilt from the stored SIP settings so that
                    // SIP registration can proceed with them.
                    if (!TextUtils.isEmpty(sipTransport)
                            && RCMProviderHelper.isVoipEnabled_SipFlagHttpReg(context)
                            && account == null) {
                        MktLog.w("[RC]HttpRegistrationManager", "HTTP Reg Failed: account exist in DB, save account to AccountManagment.");
                        String mediaMode = AccountAuthority.MediaMode.PLAIN.name();
                        // Only an exact "tls" selects SECURE media; any other transport keeps
                        // PLAIN.
                        if (sipTransport.equals("tls")) {
                            mediaMode = AccountAuthority.MediaMode.SECURE.name();
                        }
                        String sipPin = RCMProviderHelper.getAccountPin(context).trim();
                        // The PIN is appended after '*' unless it is empty or parses to zero. For
                        // example, number 1001 with PIN 7 gives "1001*7", and with PIN "00" it
                        // gives "1001". A non-empty PIN must be numeric for parseInt.
                        String sipUsername = RCMProviderHelper.getAccountNumber(context).trim() + (sipPin.isEmpty() || Integer.parseInt(sipPin) == 0 ? "": ("*" + sipPin));
                        account = new AccountAuthority(
                                sipUsername,
                                RCMProviderHelper.getSipPassword(context).trim(),
                                RCMProviderHelper.getHttpRegInstanceId(context),
                                RCMProviderHelper.getUriSipProvider(context),
                                RCMProviderHelper.getUriSipOutboundProxy(context),
                                sipTransport,
                                mediaMode
                        );
                    }
                    // With neither a held nor a rebuilt account, VoIP is marked unavailable; the
                    // retry scheduled above still runs.
                    if (account != null) {
                        onRequestComplete(account);
                    } else {
                        RCMProviderHelper.setVoipUnavailable(IxleVanApp.getContextRC(), true);
                    }
                } else {
                    MktLog.e("[RC]HttpRegistrationManager", "HTTP Reg Failed: Failed. Stop stack.");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (WtlInstance.isInitialized()) {
                                WtlInstance.dispose();
                            }
                        }
                    });
                }
            }

            @Override
            public void onCompleted(AccountInfo account) {
                MktLog.d("[RC]HttpRegistrationManager", "onCompleted.");
                // A null account is handled as a failed registration through onHTTPregFail, which
                // may remove the account and schedule a retry.
                if (account == null) {
                    onHTTPregFail(
                            HttpRegister.HttpRegistrationStatus.HTTP_REG_FAILED_ADDING_ACCOUNT,
                            RCSIP.SipCode.PJSIP_SC_HTTP_REG_FAILED_ACCOUNT_STATUS_CODE_EXTENDED
                    );
                } else {
                    String sipPin = account.getPin();
                    // Same PIN rule as in onFailed, applied to the extension. TextUtils.isEmpty
                    // also treats a null PIN as no suffix.
                    String sipUsername = account.getExtension() + (TextUtils.isEmpty(sipPin) || Integer.parseInt(sipPin) == 0 ? "": ("*" + sipPin));
                    AccountAuthority sipAccount = new AccountAuthority(
                            sipUsername, account.getPsw(), account.getLoginId(),
                            account.getServiceProviderRaw(), account.getSipOutboundProxRaw(),
                            account.getTransportType(),
                            AccountAuthority.MediaMode.PLAIN.name()
                            );
                    // The media mode starts as PLAIN and is replaced by the upper-cased server
                    // value, so "secure" becomes SECURE. An unknown value makes valueOf throw, and
                    // the mode is then taken from the transport: SECURE for "tls", PLAIN
                    // otherwise.
                    try {
                        if (account.getMediaMode() != null) {
                            sipAccount.setMediaMode(AccountAuthority.MediaMode.valueOf(account.getMediaMode().toUpperCase()));
                        }
                    } catch (IllegalArgumentException e) {
                        // fallback
                        MktLog.w("[RC]HttpRegistrationManager", "error set media mode", e);
                        if (sipAccount.getTransport().equals("tls")) {
                            sipAccount.setMediaMode(AccountAuthority.MediaMode.SECURE);
                        } else {
                            sipAccount.setMediaMode(AccountAuthority.MediaMode.PLAIN);
                        }
                    }

                    onRequestComplete(sipAccount);

                }
            }
        });
    }

    public synchronized boolean isInProgress() {
        if (mHttpRegister != null) {
            return mHttpRegister.isInProgress();
        }
        return false;
	}

    /**
     * Without a connected database nothing happens, and the register is not created either. The
     * in-progress check prevents a second concurrent registration from starting.
     */
    public synchronized void register() {
        if (RCMProviderBase.isDatabaseConnected()) {
            if (mHttpRegister == null) {
                initHttpRegister();
            }
            
            Context applicationContext = IxleVanApp.getContextRC();

            if (RCMProviderHelper.isVoipEnabled_Env_Acc(applicationContext)
                    && RCMProviderHelper.isVoipSwitchedOn_UserVoip(applicationContext)
                    && !isInProgress()) {
                mHttpRegister.startHttpRegister();
            }

        }
    }

    public synchronized void cancel() {
        // isInProgress returns true only when mHttpRegister is non-null, so the call below cannot
        // reach a null register.
        if (isInProgress()) {
            mHttpRegister.cancelHttpRegister();
        }
    }

    private void onHTTPregFail(HttpRegister.HttpRegistrationStatus http_reg_status, RCSIP.SipCode error) {
    	MktLog.e("[RC]Validation", "HTTP Reg Failed:code:" + error.msg()+ "; "
                + NetworkUtils.getNetworkStatusAsString(IxleVanApp.getContextRC()));

        // When these checks pass, the stored account is removed before the retry is scheduled.
        // Otherwise the stack is disposed and no retry is scheduled.
        if (connectionInfoManager.isValidCurrentNetworkForCalls()
                && !Utils.migrationInProgress(IxleVanApp.getContextRC()) &&
                RCMProviderHelper.isVoipEnabled_Env_Acc_SipFlagHttpReg_ToS_UserVoIP(IxleVanApp
                        .getContextRC())) {
            MktLog.e("[RC]Validation", "HTTP Reg Failed: Failed. Delete account and delay HTTP Reg.");

            deleteAccount(IxleVanApp.getContextRC());

            startDelayHttpRegistration();
        } else {
        	MktLog.e("[RC]Validation", "HTTP Reg Failed: Failed. Stop stack.");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (WtlInstance.isInitialized()) {
                        WtlInstance.dispose();
                    }
                }
            });
        }
    }

    private void onRequestComplete(AccountAuthority account) {
        // Both comparisons run before saveAccount, so both compare against the previously stored
        // account.
        boolean isChanged = AccountManagment.isAccountChanged(IxleVanApp.getContextRC(), account);
        boolean isMediaModeChanged = AccountManagment.isAccountMediaModeChanged(IxleVanApp.getContextRC(), account);
        if (isChanged) {
            AccountManagment.saveAccount(IxleVanApp.getContextRC(), account, CurrentUserSettings.getSettings(IxleVanApp.getContextRC()).isEncrypted());
        } else {
            MktLog.i("[RC]HttpRegistrationManager", "Account is not changed, don't need to save again");
        }
        
        MktLog.d("[RC]HttpRegistrationManager", "onRequestComplete, starting SIP registration");
        // The decision to register is made on the main thread with fresh VoIP, incoming-call and
        // network checks, so changes since the request are taken into account.
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean isVoIPEnable = RCMProviderHelper.isVoipEnable(IxleVanApp.getContextRC());
                boolean isIncomingCallEnable = RCMProviderHelper.isVoipSwitchedOn_UserIncomingCalls(IxleVanApp.getContextRC());
                boolean isValidCurrentNetwork = connectionInfoManager.isValidCurrentNetworkForCalls();
                MktLog.i("[RC]HttpRegistrationManager", (isVoIPEnable && isIncomingCallEnable && isValidCurrentNetwork? "Need": "No need") + " to start SIP registration, " +
                        "because isVoIPEnable=" + isVoIPEnable +
                        ", isIncomingCallEnable=" + isIncomingCallEnable + ", isValidCurrentNetwork=" + isValidCurrentNetwork);
                if (isVoIPEnable && isIncomingCallEnable && isValidCurrentNetwork) {
                    MktLog.i("[RC]HttpRegistrationManager", "Start SIP registration");
                    
                    // An uninitialized or disposing stack is initialized here rather than
                    // registered directly.
                    if (!WtlInstance.isInitialized()
                            || WtlInstance.isDisposingState()) {
                        WtlInstance.initialize(IxleVanApp.getContextRC(), true);
                    } else {
                        // A media mode change posts a DisposeUacActionCommand through the service
                        // helper before the register check below.
                        if (isMediaModeChanged) {
                            MktLog.i("[RC]HttpRegistrationManager", "Media Mode is changed, need to reinitialize UAC");
                            int id = WtlInstance.getServiceHelper().createId();
                            Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(), new DisposeUacActionCommand(), id);
                            WtlInstance.getServiceHelper().runRequest(id, intent);
                        }
                        // Registration is repeated only when not yet registered or when the
                        // account changed. The callback passed is null.
                        if (!PhoneManager.registrationManager().isRegistred() || isChanged) {
                            RegistrationManager.IncomingCallCallback callback = null;
                            PhoneManager.registrationManager().register(account, callback);
                        }
                    }
                }
            }
        });
    }

	private static final long HTTPREG_DELAY_TIMEOUT_MS = 5 * 1000;
    protected void startDelayHttpRegistration() {
        boolean start = false;
        long timeout = 0;

        // No retry is scheduled while a registration is in progress, and in that case the delay is
        // not advanced.
        synchronized (httpRegDelay) {
            if (!isInProgress()) {
                timeout = getHTTPRegDelayedTimeout();
                start = true;
            }
        }

        if (start) {
        	MktLog.e("[RC]HttpRegistrationManager", "startDelayHttpRegistration HTTP Registration delay start" + " Interval(sec):" + timeout);

            // Removing first keeps at most one retry pending. A new failure replaces the earlier
            // retry and restarts its timer.
            handler.removeCallbacks(httpRegDelay);
            handler.postDelayed(httpRegDelay, timeout);
        } else {
        	MktLog.e("[RC]HttpRegistrationManager", "startDelayHttpRegistration HTTP Registration delay is in progress.");
        }
    }

    private static final long HTTPREG_DELAY_TIMEOUT_MAX_MS = 32 * HTTPREG_DELAY_TIMEOUT_MS;

    /**
     * Returns the current delay and doubles it for the next call until it reaches the cap of 32 ×
     * 5 s = 160 s. Traced: 5, 10, 20, 40, 80, 160, then 160 s on every later call. It goes back to
     * 5 s only in a new instance after destroy().
     */
    private synchronized long getHTTPRegDelayedTimeout() {
        long resultHTTPRegDelay;
        if (mCurrentHTTPRegDelayTimeout >= HTTPREG_DELAY_TIMEOUT_MAX_MS) {
            resultHTTPRegDelay = mCurrentHTTPRegDelayTimeout = HTTPREG_DELAY_TIMEOUT_MAX_MS;
        } else {
            resultHTTPRegDelay = mCurrentHTTPRegDelayTimeout;
            mCurrentHTTPRegDelayTimeout *= 2;

        }
        MktLog.e("[RC]Validation", "getHTTPRegDelayedTimeout:" + resultHTTPRegDelay + " next "
                + mCurrentHTTPRegDelayTimeout);
        return resultHTTPRegDelay;
    }

    protected void removeDelayHttpRegistration() {
        boolean wasInProgress = false;
        synchronized (httpRegDelay) {
            // A pending retry is removed whether or not a registration is in progress.
            if (isInProgress()) {
                wasInProgress = true;
            }
        }

        if (wasInProgress) {
        	MktLog.w("[RC]HttpRegistrationManager", "removeDelayHttpRegistration: was is in progress");
        } else {
        	MktLog.i("[RC]HttpRegistrationManager", "removeDelayHttpRegistration: was not is in progress");
        }
        handler.removeCallbacks(httpRegDelay);
    }

    private void deleteAccount(Context context) {
        AccountManagment.removeAccount(context);
    }
}
