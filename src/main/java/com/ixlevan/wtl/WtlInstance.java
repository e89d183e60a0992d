/*
 * Holds the static, process-wide state of the WTL client and drives its lifecycle: initialize
 * stores the context, starts PhoneManager, optionally registers the stored account and listens for
 * phone-state and outgoing-call broadcasts. dispose either only marks a delayed dispose while
 * calls exist, or unregisters and then tears down PhoneManager once unregistration completes or a
 * timeout fires, whichever comes first. A small dispose-state machine behind synchronized
 * accessors coordinates these paths. An initialize issued mid-dispose is parked as a listener that
 * clearResoursces runs once teardown finishes.
 */
package com.ixlevan.wtl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallingMode;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.service.RcTelephonyServiceHelper;
import com.ixlevan.wtl.utils.AccountManagment;
import com.ixlevan.wtl.utils.PhoneStateChangedReceiver;

public class WtlInstance {

    public static String PACKAGE = "com.ixlevan.wtl";

    /**
     * Action names are non-final so setBrandPackage can rebuild them from a new prefix; each is
     * PACKAGE plus a fixed suffix, e.g. "com.ixlevan.wtl.intent.action.VOIP_CALLS_NUMBER_CHANGED".
     */
    public static String ACTION_VOIP_CALLS_NUMBER_CHANGED = PACKAGE + ".intent.action.VOIP_CALLS_NUMBER_CHANGED";
    public static String ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED = PACKAGE + ".intent.action.ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED";
    public static String ACTION_VOIP_NOTIFY_INCOMING_CALL = PACKAGE + ".intent.action.VOIP_NOTIFY_INCOMING_CALL";
    public static String ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL = PACKAGE + ".intent.action.VOIP_STOP_NOTIFY_INCOMING_CALL";
    public static String ACTION_VOIP_AUDIO_ROUTE_CHANGE = PACKAGE + ".intent.action.ACTION_VOIP_AUDIO_ROUTE_CHANGE";
    public static String ACTION_VOIP_DISMISS_INCOMING_CALL = PACKAGE + ".intent.action.ACTION_VOIP_DISMISS_INCOMING_CALL";
    public static String ACTION_VOIP_RESTART_STACK = PACKAGE + ".intent.action.ACTION_VOIP_RESTART_STACK";
    public static String ACTION_SET_IGNORE_INCOMING_CALL_STATE = PACKAGE + ".intent.action.ACTION_SET_IGNORE_INCOMING_CALL_STATE";

    /**
     * Extra keys are final and built once from the PACKAGE value at class load, so setBrandPackage
     * does not change them.
     */
    public static final String EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL = PACKAGE + ".intent.extra.VOIP_CALLS_NUMBER_CHANGED_TOTAL";
    public static final String EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD = PACKAGE + ".intent.extra.VOIP_CALLS_NUMBER_CHANGED_ON_HOLD";
    public static final String EXTRA_VOIP_INCOMING_CALL_INFO = PACKAGE + ".intent.extra.EXTRA_VOIP_INCOMING_CALL_INFO";
    public static final String EXTRA_VOIP_INCOMING_CALL_START_TIME = PACKAGE + ".intent.extra.EXTRA_VOIP_INCOMING_CALL_START_TIME";
    public static final String EXTRA_IGNORE_INCOMING_CALL_STATE = PACKAGE + ".intent.extra.EXTRA_IGNORE_INCOMING_CALL_STATE";

    public static final int CALL_NOTIFICATION_ID = 1432;

    /**
     * Set by initialize and read through getContext for receiver registration and account lookup;
     * null until the first full initialize.
     */
    static Context context;

    private static boolean isInitialized = false;
    /**
     * Read and written only inside synchronized methods, so the unregister callback and the
     * timeout runnable see one consistent value.
     */
    private static DisposeState disposeState = DisposeState.NONE;
    private static CallingMode callingMode = new CallingMode();
    private static RcTelephonyServiceHelper serviceHelper;
    private static boolean phoneManageDisposed = false;

    private static PhoneStateChangedReceiver phoneStateChangedReceiver;

    /**
     * Holds at most one deferred initialize; a second initialize during dispose replaces the
     * first.
     */
    private static OnWtlDisposeListener disposeListener;

    public static boolean IsPhoneManageDisposed() {
        return phoneManageDisposed;
    }

    public static void setPhoneManageDisposed(boolean isPhoneManageDisposed) {
        phoneManageDisposed = isPhoneManageDisposed;
    }

    public static void initialize(final Context context,  final boolean needRegister) {
        Logger.d("WtlInstance: start initialization");
        DisposeState internalDisposeState = getDisposeState();
        // A delayed dispose is simply cancelled, and initialize continues with a fresh setup.
        if (internalDisposeState == DisposeState.DELAY_DISPOSE) {
            setDisposeState(DisposeState.NONE);
        } else if (internalDisposeState == DisposeState.UNREGISTER_IN_PROGRESS || internalDisposeState == DisposeState.DISPOSE_IN_PROGRESS) {
            Logger.d("WtlInstance: waiting wtl dispose, dispose state == " + internalDisposeState.name());
            disposeListener = new OnWtlDisposeListener() {
                @Override
                public void onDisposed() {
                    initialize(context, needRegister);
                }
            };
            return;
        }
        if (phoneStateChangedReceiver != null) {
            try {
                getContext().unregisterReceiver(phoneStateChangedReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e("Wtlinstance", "unregisterReceiver(phoneStateChangedReceiver)", e);
            }
        }
        serviceHelper = new RcTelephonyServiceHelper();
        WtlInstance.context = context;

        PhoneManager.initialize();
        setInitialized(true);
        // Without needRegister the stack is started but no account is registered; reinit can
        // register later.
        if (needRegister) {
            initTelephonyService();
        }
        phoneStateChangedReceiver = new PhoneStateChangedReceiver();
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        // The receiver is registered on every full initialize and unregistered on the
        // unregister path of dispose; a receiver left from an earlier initialize is
        // unregistered first.
        getContext().registerReceiver(phoneStateChangedReceiver, filter);
        Logger.d("Init WtlInstace ready");
    }

    /**
     * Only the action strings are rebuilt; values already read into other variables keep the old
     * package.
     */
    public static void setBrandPackage(String brandPackage) {
        PACKAGE = brandPackage;
        ACTION_VOIP_CALLS_NUMBER_CHANGED = PACKAGE + ".intent.action.VOIP_CALLS_NUMBER_CHANGED";
        ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED = PACKAGE + ".intent.action.ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED";
        ACTION_VOIP_NOTIFY_INCOMING_CALL = PACKAGE + ".intent.action.VOIP_NOTIFY_INCOMING_CALL";
        ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL = PACKAGE + ".intent.action.VOIP_STOP_NOTIFY_INCOMING_CALL";
        ACTION_VOIP_AUDIO_ROUTE_CHANGE = PACKAGE + ".intent.action.ACTION_VOIP_AUDIO_ROUTE_CHANGE";
        ACTION_VOIP_DISMISS_INCOMING_CALL = PACKAGE + ".intent.action.ACTION_VOIP_DISMISS_INCOMING_CALL";
        ACTION_VOIP_RESTART_STACK = PACKAGE + ".intent.action.ACTION_VOIP_RESTART_STACK";
        ACTION_SET_IGNORE_INCOMING_CALL_STATE = PACKAGE + ".intent.action.ACTION_SET_IGNORE_INCOMING_CALL_STATE";
    }

    /**
     * Restarts PhoneManager and always registers, but unlike initialize leaves the context,
     * service helper, receiver and dispose state untouched.
     */
    public static void reinit() {
        Logger.d("WtlInstance: reinit");
        PhoneManager.initialize();
        setInitialized(true);
        initTelephonyService();
    }

    public static void dispose() {
        Logger.d("Wtlinstance: dispose start");
        // Dispose before any initialize, or after clearResoursces reset the flag, does nothing.
        if (!isInitialized()) {
            Logger.d("Wtlinstance: is not initialized!");
            return;
        }
        // With live calls only DELAY_DISPOSE is recorded; no unregister starts here, and a later
        // initialize cancels the delay.
        if (PhoneManager.calls().size() > 0) {
            delayDispose();
        } else {
            setDisposeState(DisposeState.UNREGISTER_IN_PROGRESS);
            // Teardown is posted to the main looper, so PhoneManager.dispose runs there whichever
            // thread reports completion.
            PhoneManager.registrationManager().unregister(new RegistrationManager.OnUnregisterListener() {
                @Override
                public void onUnregisterComplete() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (startDisposing()) {
                                Logger.d("Wtlinstance: unregister complete, start disposing");
                                PhoneManager.dispose();
                            }
                        }
                    });
                }
            });

            // Fallback after DISPOSE_TIMEOUT ms (5 s) if unregistration never reports; new
            // Handler() binds to the calling thread's looper, so dispose must run on a looper
            // thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // startDisposing lets only the first of the callback and the timeout through,
                    // so PhoneManager.dispose runs once per dispose.
                    if (startDisposing()) {
                        Logger.d("Wtlinstance: unregister timer handled with timeout: " + DISPOSE_TIMEOUT);
                        PhoneManager.dispose();
                    }
                }
            }, DISPOSE_TIMEOUT);
            // The receiver is dropped immediately, not after teardown; an IllegalArgumentException
            // for a receiver that is not registered is only logged.
            try {
                getContext().unregisterReceiver(phoneStateChangedReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e("Wtlinstance", "unregisterReceiver(phoneStateChangedReceiver)", e);
            }
        }
    }

    private static final int DISPOSE_TIMEOUT = 5000;

    private static void delayDispose() {
        setDisposeState(DisposeState.DELAY_DISPOSE);
    }

    /**
     * Check-and-set under the class lock: moves UNREGISTER_IN_PROGRESS to DISPOSE_IN_PROGRESS and
     * returns true once; every other state returns false.
     */
    private static synchronized boolean startDisposing() {
        if (disposeState != DisposeState.UNREGISTER_IN_PROGRESS) {
            return false;
        }
        setDisposeState(DisposeState.DISPOSE_IN_PROGRESS);
        return true;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Ends a dispose cycle: the state goes back to NONE before the parked listener runs, so the
     * replayed initialize passes its state check instead of parking itself again.
     */
    public static void clearResoursces() {
        Logger.d("WtlInstance: clear resources");
        PhoneManager.calls().clear();
        setDisposeState(DisposeState.NONE);
        setInitialized(false);
        if (disposeListener != null) {
            disposeListener.onDisposed();
            disposeListener = null;
        }
    }

    /**
     * With a stored account it registers without an incoming-call callback; without one it
     * schedules a stack restart broadcast instead.
     */
    private static void initTelephonyService() {
        Logger.d("WtlInstance: start init telephony service");
        AccountAuthority acc = AccountManagment.getAccount(getContext());
        if (acc != null) {
            PhoneManager.registrationManager().register(acc, (RegistrationManager.IncomingCallCallback) null);
        } else {
            processRestart(getContext());
        }
    }

    public static RcTelephonyServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    /**
     * True for any state other than NONE, including a delayed dispose that has not started
     * unregistering.
     */
    public static boolean isDisposingState() {
        DisposeState internalDisposeState = getDisposeState();
        return internalDisposeState != DisposeState.NONE;
    }

    public static boolean isDelayingDispose() {
        DisposeState internalDisposeState = getDisposeState();
        return internalDisposeState == DisposeState.DELAY_DISPOSE;
    }

    /**
     * Get WTL calling mode
     *
     * @return calling mode controller
     */
    public static CallingMode mode() {
        return callingMode;
    }

    /**
     * Broadcasts ACTION_VOIP_RESTART_STACK on the main looper after 5000 ms; the action string is
     * read when the runnable runs, so a brand package set before then is used.
     */
    public static void processRestart(final Context context) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.d("handle processRestart in WtlInstance");
                Intent i = new Intent(ACTION_VOIP_RESTART_STACK);
                context.sendBroadcast(i);
            }
        }, 5000);
    }

    private static void setInitialized(boolean init) {
        Logger.d("WTLInstance: set initialized: " + init);
        isInitialized = init;
    }

    private static synchronized void setDisposeState(DisposeState state) {
        Logger.d("WtlInstance: set dispose state = " + state.name());
        disposeState = state;
    }

    private static synchronized DisposeState getDisposeState() {
        return disposeState;
    }

    /**
     * NONE is idle; dispose sets UNREGISTER_IN_PROGRESS or DELAY_DISPOSE, startDisposing moves to
     * DISPOSE_IN_PROGRESS, and clearResoursces or initialize return to NONE.
     */
    enum DisposeState {
        NONE,
        UNREGISTER_IN_PROGRESS,
        DISPOSE_IN_PROGRESS,
        DELAY_DISPOSE;
    }

    /**
     * Single callback used to replay a parked initialize after clearResoursces.
     */
    public interface OnWtlDisposeListener {
        void onDisposed();
    }

}
