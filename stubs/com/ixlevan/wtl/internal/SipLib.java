/*
 * Plays the SIP stack from static state shared by every caller, so setRegistrationResult or
 * setRemoteAnswer must come before the register or invite it should govern, because their outcome
 * is captured when they are called, not when the callback runs. register, unregister, invite,
 * sendSipMessage and every call on a callId need initUac first, or checkUac throws WtlException.
 * Callbacks are posted to the main looper, so they run only after the current main-thread task
 * ends. loadLibrary loads nothing and only notes whether the name is siplib, where
 * System.loadLibrary would throw UnsatisfiedLinkError on a missing library.
 */
package com.ixlevan.wtl.internal;

import android.os.Handler;
import android.os.Looper;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.sdp.CodecDescription;
import com.ixlevan.wtl.sdp.MediaConnectionInfo;
import com.ixlevan.wtl.sdp.MediaInfo;
import com.ixlevan.wtl.sdp.SecureInfo;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.utils.AccountManagment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the native SIP stack "siplib" (a JNI library that does not exist here). It is a plain
 * stand-in, not a SIP implementation: no packet leaves the machine. RcSipWrapper hands each of its
 * former native methods on to this class. It keeps the user agent's state and answers with the
 * callbacks the Java side waits for, posted on the main looper as the library's own thread would:
 * registration succeeds (expiry 3600 s) or fails with the SIP code set by setRegistrationResult;
 * an outgoing call gets its media and is accepted, or ends with the code set by setRemoteAnswer;
 * hangup, transfer and the far end's hangup end the call with onTerminated; hold and record
 * answer 200. incomingCall() plays an INVITE from the far end, with the service's control header;
 * the SIP messages the app sends (getLastSipMessage) go nowhere.
 */
public final class SipLib {

    public static final int REGISTRATION_EXPIRES = 3600;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Map<Long, RcTelephonyCall> sCalls = new ConcurrentHashMap<Long, RcTelephonyCall>();

    private static boolean sLoaded;
    private static boolean sUacInitialized;
    private static boolean sRegistered;
    private static int sRegistrationResult = 200;
    private static int sRemoteAnswer = 200;
    private static String sLastSipMessage;
    private static String sLastTransfer;
    private static int sNextSipCallId;

    private SipLib() {
    }

    /** Stands for System.loadLibrary of the native library. */
    public static void loadLibrary(String name) {
        sLoaded = "siplib".equals(name);
    }

    public static boolean isLoaded() {
        return sLoaded;
    }

    /** 200 makes the next registrations succeed; any other SIP code makes them fail with it. */
    public static void setRegistrationResult(int sipCode) {
        sRegistrationResult = sipCode;
    }

    /** 200 makes the far end answer outgoing calls; any other SIP code ends them with it. */
    public static void setRemoteAnswer(int sipCode) {
        sRemoteAnswer = sipCode;
    }

    public static boolean isRegistered() {
        return sRegistered;
    }

    public static String getLastSipMessage() {
        return sLastSipMessage;
    }

    /** Where the last call was transferred to. */
    public static String getLastTransfer() {
        return sLastTransfer;
    }

    static int initUac(String displayName, String userName, String password, String realm, String proxyIp,
            String proxyTransport) throws WtlException {
        if (displayName == null || displayName.length() == 0) {
            throw new WtlException("initUac: no user name");
        }
        sUacInitialized = true;
        return 1;
    }

    static void disposeUac() throws WtlException {
        sUacInitialized = false;
        sRegistered = false;
        sCalls.clear();
    }

    static int register() throws WtlException {
        checkUac();
        final int result = sRegistrationResult;
        post(new Runnable() {
            @Override
            public void run() {
                if (result == 200) {
                    sRegistered = true;
                    callStatic(RcRegistrationManager.class, "onRegisterSuccessHandler",
                            new Class<?>[]{int.class}, REGISTRATION_EXPIRES);
                } else {
                    sRegistered = false;
                    callStatic(RcRegistrationManager.class, "onRegisterationFailedHandler",
                            new Class<?>[]{int.class, String.class}, result, "SIP " + result);
                }
            }
        });
        return 0;
    }

    static void unregister() throws WtlException {
        checkUac();
        sRegistered = false;
        post(new Runnable() {
            @Override
            public void run() {
                callStatic(RcRegistrationManager.class, "onRegisterSuccessHandler", new Class<?>[]{int.class}, 0);
            }
        });
    }

    static void invite(String to, String from, int rtpPort, final RcTelephonyCall call, long nativePtr)
            throws WtlException {
        checkUac();
        sCalls.put(call.getId(), call);
        // Without a registration the proxy refuses the INVITE.
        final int answer = sRegistered ? sRemoteAnswer : 503;
        final MediaInfo local = media("127.0.0.1", rtpPort);
        post(new Runnable() {
            @Override
            public void run() {
                if (answer == 200) {
                    connect(call, local);
                } else {
                    sCalls.remove(call.getId());
                    call.onTerminated(answer, "SIP " + answer);
                }
            }
        });
    }

    static void answer(long callId, int rtpPort) throws WtlException {
        final RcTelephonyCall call = call(callId);
        final MediaInfo local = media("127.0.0.1", rtpPort);
        post(new Runnable() {
            @Override
            public void run() {
                connect(call, local);
            }
        });
    }

    static void hangup(long callId) throws WtlException {
        end(call(callId), 200, "Normal call clearing");
    }

    static void hold(long callId, boolean hold, final AsyncCommandResult callback, long requestId)
            throws WtlException {
        call(callId);
        answer200(callback);
    }

    static void record(long callId, boolean record, AsyncCommandResult callback) throws WtlException {
        call(callId);
        answer200(callback);
    }

    static void transfer(long callId, String calleeUri) throws WtlException {
        sLastTransfer = calleeUri;
        end(call(callId), 200, "Transferred to " + calleeUri);
    }

    /** The app hands the callee first, then the message (RcPhoneManager.sendSipMessage). */
    static void sendSipMessage(String to, String msgBody) throws WtlException {
        checkUac();
        sLastSipMessage = msgBody;
    }

    static void networkChange(boolean available, int type) throws WtlException {
        if (!available) {
            sRegistered = false;
        }
    }

    static void networkTypeChange(int type) throws WtlException {
    }

    /**
     * The far end calls this user: an incoming call is made and handed to PhoneManager as the
     * native library does. Returns null when no account is stored or the UA is not registered.
     */
    public static TelephonyCall incomingCall(String from, String displayName) {
        AccountAuthority account = AccountManagment.getAccount(WtlInstance.getContext());
        if (account == null || !sRegistered) {
            return null;
        }
        RcTelephonyCall call = new RcTelephonyCall(account, true);
        RcCallInfo info = (RcCallInfo) call.callInfo();
        info.setFrom(from);
        info.setDisplayName(displayName);
        info.setCallId("sip-" + (++sNextSipCallId));
        // The service's control header of an incoming call; replies to it go to the caller's address.
        call.setPrcHeader("<Msg><Hdr SID=\"" + sNextSipCallId + "\" Req=\"\" From=\"" + from + "@" + account.getHost()
                + "\" To=\"" + account.getUsername() + "\" Cmd=\"6\"/><Bdy Cln=\"\" Nm=\"" + displayName + "\" ToPhn=\"\"/></Msg>");
        sCalls.put(call.getId(), call);
        addToPhoneManager(call);
        callStatic(PhoneManager.class, "onIncomingCallHandler", new Class<?>[]{RcTelephonyCall.class}, call);
        return call;
    }

    /** The far end hangs up the call with the given SIP code. */
    public static void remoteHangup(long callId, int code) {
        RcTelephonyCall call = sCalls.remove(callId);
        if (call != null) {
            call.onTerminated(code, "SIP " + code);
        }
    }

    private static void connect(RcTelephonyCall call, MediaInfo local) {
        if (!sCalls.containsKey(call.getId())) {
            return;
        }
        call.onMedia(local, media("127.0.0.2", 40000 + (int) (call.getId() % 20000)));
        call.onAccepted("sip-" + (++sNextSipCallId));
    }

    private static void end(final RcTelephonyCall call, final int code, final String reason) {
        sCalls.remove(call.getId());
        post(new Runnable() {
            @Override
            public void run() {
                call.onTerminated(code, reason);
            }
        });
    }

    private static void answer200(final AsyncCommandResult callback) {
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onRemoteResult(200);
                }
            });
        }
    }

    private static RcTelephonyCall call(long callId) throws WtlException {
        checkUac();
        RcTelephonyCall call = sCalls.get(callId);
        if (call == null) {
            throw new WtlException("no call #" + callId);
        }
        return call;
    }

    private static void checkUac() throws WtlException {
        if (!sUacInitialized) {
            throw new WtlException("UAC is not initialized");
        }
    }

    private static MediaInfo media(String ip, int port) {
        SecureInfo secure = new SecureInfo(new byte[30], 1, "AES_CM_128_HMAC_SHA1_80");
        return new MediaInfo(new CodecDescription("PCMU", 8000, "0"), new MediaConnectionInfo(ip, port, secure));
    }

    private static void post(Runnable r) {
        sHandler.post(r);
    }

    @SuppressWarnings("unchecked")
    private static void addToPhoneManager(TelephonyCall call) {
        try {
            Field f = PhoneManager.class.getDeclaredField("calls");
            f.setAccessible(true);
            synchronized (PhoneManager.class) {
                ((List<TelephonyCall>) f.get(null)).add(call);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The native library reaches these private handlers through JNI; reflection does it here. */
    private static void callStatic(Class<?> owner, String name, Class<?>[] types, Object... args) {
        try {
            Method m = owner.getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
