/*
 * Keeps a static handle on the single application object so that getContextRC and the static
 * restart and logout helpers can reach a Context when none is passed in. At start it finds out
 * which process it is running in, sets up logging for that side, checks the revision of the server
 * addresses and registers the VoIP callbacks on the main looper. Screens share state through the
 * static flags and instance fields here. Every restart helper ends in the same sign-in intent, and
 * logoutApplication clears the shared state before it may reopen sign-in. Both floating views go
 * through one window-manager path that shares a single set of layout params.
 */
package com.ixlevan.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;

import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.logging.LoggingManager;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.encryption.PasswordOperator;
import com.ixlevan.android.model.clientInfo.ForceUpgradeObject;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RestartAppIntentReceiver;
import com.ixlevan.android.utils.ui.widget.FloatView;
import com.ixlevan.android.utils.ui.widget.MessageFloatView;
import com.ixlevan.android.wtl.support.WtlCallbackHelper;
import com.ixlevan.wtl.WtlInstance;

import java.util.HashMap;
import java.util.List;

import getjar.android.sdk.GetJarSDKApplicationBase;

/**
 * The application class: keeps the application context for the static helpers, sets up logging
 * and the server addresses, and holds the state that the screens share (logout, import and edit flags, the media manager,
 * the floating conference view and the force-upgrade data of the client info).
 */
public class IxleVanApp extends GetJarSDKApplicationBase {
    private static final String TAG = "[RC]IxleVanApp";

    /**
     * Assigned in both the constructor and onCreate, so it is non-null from the moment the object
     * exists; getContextRC and logoutApplication read it.
     */
    private static IxleVanApp sInstance;

    /** The logging side of this process, as the ordinal of LoggingManager.LOGGING_TYPE. */
    private static int sProcessType = LoggingManager.LOGGING_TYPE.MONOLITHIC.ordinal();

    /** Set while a logout runs, so that running syncs and downloads stop. */
    public static volatile boolean isLogout = false;

    /** Set when the messages are synced for the first time after an upgrade. */
    public static boolean sIsUpgrading = false;

    /** Asks the documents screen to open its outbox on the next tab switch. */
    public static boolean mIsSwitchToOutbox = false;

    /**
     * Static, so one value serves every screen of the process; logoutApplication resets it to
     * false.
     */
    private static boolean sIsInEditMode = false;
    private static boolean sRestartKilledApp = false;
    /**
     * A static long, so it reads 0 until setConversionId is first called.
     */
    private static long sConversionId;

    /** Set while a file is imported into the app during a VoIP call. */
    public boolean mIsImportingFile = false;

    /** Asks the messages screen to show all messages when it resumes. */
    public boolean mIsForceSwitchToMessageAll = false;

    /**
     * Created lazily by getMediaManager under the object's lock, so concurrent first calls share
     * one instance.
     */
    private RCMediaManager mMediaManager;
    /**
     * Null until setForceUpgradeObject is called, so getmForceUpgradeObject can return null.
     */
    private ForceUpgradeObject mForceUpgradeObject;
    /**
     * Maps a VoIP call id to its caller id. The map object itself is handed out by
     * getVoipCallCallerIdMap, so callers share it and see each other's changes. logoutApplication
     * empties it.
     */
    private final HashMap<Long, String> mVoipCallCallerIdMap = new HashMap<Long, String>();
    /**
     * One params object is used for every view that addToWindow adds; changes made through
     * getWindowParams apply to views added after them.
     */
    private final WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
    /**
     * Null while no conference view is shown, and also after a failed add.
     */
    private FloatView mFloatView;
    private MessageFloatView mMessageFloatView;

    /**
     * Setting sInstance here as well as in onCreate makes getContextRC usable before onCreate
     * runs.
     */
    public IxleVanApp() {
        super();
        sInstance = this;
    }

    @Override
    public void onCreate() {
        // Assigned again before super.onCreate, so code that runs inside the superclass's onCreate
        // can already reach the context.
        sInstance = this;
        super.onCreate();
        // The side has to be known before initializeWork, which takes it; its ordinal is also kept
        // for getProcessType.
        LoggingManager.LOGGING_TYPE side = detectProcessSide();
        sProcessType = side.ordinal();
        LoggingManager.initializeWork(side);
        MktLog.i(TAG, "onCreate() side:" + side);
        // A newer built-in revision of the server addresses resets them to the defaults.
        RCMConfig.checkConfigRevision(this);
        // The app's answers to the VoIP stack's events: the incoming call screen, VoIP availability, audio.
        WtlCallbackHelper.init(new Handler(Looper.getMainLooper()));
    }

    /**
     * A process whose name holds ':' runs the services; the main process is the application side
     * when the app has such a process, else it does both (monolithic).
     */
    private LoggingManager.LOGGING_TYPE detectProcessSide() {
        String name = null;
        boolean hasOtherProcess = false;
        // A missing manager or process list leaves name null and hasOtherProcess false, which ends
        // in MONOLITHIC.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matching on the pid finds this process's own name. Any other process whose name
                // starts with the package name followed by ':' counts as a separate process of the
                // app.
                if (info.pid == Process.myPid()) {
                    name = info.processName;
                } else if (info.processName != null && info.processName.startsWith(getPackageName() + ":")) {
                    hasOtherProcess = true;
                }
            }
        }
        // Example: package p with processes p and p:sip gives SERVICE when running in p:sip and
        // APPLICATION when running in p; with p alone it gives MONOLITHIC.
        if (name != null && name.indexOf(':') >= 0) {
            return LoggingManager.LOGGING_TYPE.SERVICE;
        }
        return hasOtherProcess ? LoggingManager.LOGGING_TYPE.APPLICATION : LoggingManager.LOGGING_TYPE.MONOLITHIC;
    }

    public static Context getContextRC() {
        return sInstance;
    }

    /**
     * The ordinal chosen in onCreate; MONOLITHIC's ordinal until then.
     */
    public static int getProcessType() {
        return sProcessType;
    }

    /** Called by the provider once the current user's database is open. */
    public void initAfterCurrentUsersDBOpened() {
        MktLog.d(TAG, "initAfterCurrentUsersDBOpened()");
        // The server addresses that an older install kept in the database are taken over once.
        RCMConfig.migrateToSharedPreferences(this);
    }

    public static CloudStorageManager getManager() {
        return CloudStorageManager.getInstance();
    }

    public synchronized RCMediaManager getMediaManager() {
        if (mMediaManager == null) {
            mMediaManager = new RCMediaManager();
        }
        return mMediaManager;
    }

    /**
     * The SIP service can take VoIP calls: it is not being shut down (a call starts it when it
     * is not running yet).
     */
    public static boolean isSipServiceOnForVoipCalls() {
        // Returns false only while WtlInstance reports that it is disposing, whether or not the
        // service is running.
        return !WtlInstance.isDisposingState();
    }

    /** VoIP is on and the network now in use is one the user allowed VoIP calls on. */
    public boolean canMakeVoipOutboundCall() {
        // If any of the provider's VoIP conditions fails, or the SIP service is disposing, the
        // call is ruled out before the network is looked at.
        if (!RCMProviderHelper.isVoipEnabled_Env_Acc_SipFlagHttpReg_ToS_UserVoIP(this) || !isSipServiceOnForVoipCalls()) {
            return false;
        }
        NetworkUtils.NetworkState state = NetworkUtils.getNetworkState(this);
        // FULL counts as both Wi-Fi and mobile, so with FULL either user switch is enough.
        // Example: state MOBILE with only the Wi-Fi switch on returns false.
        boolean wifi = state == NetworkUtils.NetworkState.WIFI || state == NetworkUtils.NetworkState.FULL;
        boolean mobile = state == NetworkUtils.NetworkState.MOBILE || state == NetworkUtils.NetworkState.FULL;
        return (wifi && RCMProviderHelper.isVoipSwitchedOn_UserWiFi(this))
                || (mobile && RCMProviderHelper.isVoipSwitchedOn_User3g4g(this));
    }

    public HashMap<Long, String> getVoipCallCallerIdMap() {
        return mVoipCallCallerIdMap;
    }

    public void insertVoipCallCallerId(long callId, String callerId) {
        // A second call with the same id replaces the earlier caller id.
        mVoipCallCallerIdMap.put(callId, callerId);
    }

    public ForceUpgradeObject getmForceUpgradeObject() {
        return mForceUpgradeObject;
    }

    public void setForceUpgradeObject(ForceUpgradeObject forceUpgradeObject) {
        mForceUpgradeObject = forceUpgradeObject;
    }

    public WindowManager.LayoutParams getWindowParams() {
        return mWindowParams;
    }

    /** Shows the floating conference view over other apps, once. */
    public void createView() {
        // A second call while the view is shown adds nothing. After a failed add the field stays
        // null, so the next call tries again.
        if (mFloatView == null) {
            mFloatView = (FloatView) addToWindow(new FloatView(this));
        }
    }

    public void removeView() {
        // removeFromWindow always returns null, so the field is cleared even when removal throws,
        // and the next createView builds a new view.
        mFloatView = (FloatView) removeFromWindow(mFloatView);
    }

    /**
     * Shows a new message over other apps, replacing the one shown; a tap on it opens the message
     * and removes it.
     */
    public void showMessageFloatView(MessageInfo info, int msgType) {
        // Removing first keeps at most one message view on screen.
        removeMessageFloatView();
        mMessageFloatView = (MessageFloatView) addToWindow(new MessageFloatView(this, info, msgType));
    }

    public void removeMessageFloatView() {
        mMessageFloatView = (MessageFloatView) removeFromWindow(mMessageFloatView);
    }

    /** The view, once added over other apps; null when the window refused it. */
    private View addToWindow(View view) {
        // Any runtime exception from addView is logged and turns into null, so callers never see
        // it.
        try {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(view, mWindowParams);
            return view;
        } catch (RuntimeException e) {
            MktLog.w(TAG, "adding a view to the window failed: " + e);
            return null;
        }
    }

    /** Removes the view from over other apps, when there is one; always null. */
    private View removeFromWindow(View view) {
        // A null view does nothing; a failed removeView is only logged.
        if (view != null) {
            try {
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(view);
            } catch (RuntimeException e) {
                MktLog.w(TAG, "removing a view from the window failed: " + e);
            }
        }
        return null;
    }

    public void setIsImportingFile(boolean importing) {
        mIsImportingFile = importing;
    }

    public void setIsForceSwitchToMessageAll(boolean force) {
        mIsForceSwitchToMessageAll = force;
    }

    public static void setIsInEditMode(boolean editMode) {
        sIsInEditMode = editMode;
    }

    public static boolean isInEditMode() {
        return sIsInEditMode;
    }

    /**
     * Writes the public static flag that IxleVanMain.fireSwitchTabEventToOutbox sets before it
     * switches sections.
     */
    public static void setSwitchOutbox(boolean switchToOutbox) {
        mIsSwitchToOutbox = switchToOutbox;
    }

    public static void setLogout(boolean logout) {
        isLogout = logout;
    }

    public static void setConversionId(long conversationId) {
        sConversionId = conversationId;
    }

    public static long getConversionId() {
        return sConversionId;
    }

    public static void setRestartKilledApp(boolean restart) {
        sRestartKilledApp = restart;
    }

    public static boolean getRestartKilledApp() {
        return sRestartKilledApp;
    }

    /**
     * Opens the sign-in screen in a new task, with the credentials to fill in and whether to sign
     * in with them at once; the screens of the old task are closed.
     */
    public static void restartApplicationUi(boolean fromLogout, String phone, String ext, String password,
            boolean autologin, boolean autofill, Context context) {
        MktLog.i(TAG, "restartApplicationUi() logout:" + fromLogout + " autologin:" + autologin);
        // A null context falls back to the application object. Starting an activity from a
        // non-activity context needs FLAG_ACTIVITY_NEW_TASK, which the flags below carry.
        Context ctx = context != null ? context : getContextRC();
        Intent intent = new Intent(ctx, LoginScreen.class);
        // NEW_TASK together with CLEAR_TASK finishes every activity in the target task before the
        // sign-in screen starts as its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("restart", true);
        intent.putExtra("from_logout", fromLogout);
        intent.putExtra("phone", phone);
        intent.putExtra("ext", ext);
        intent.putExtra("password", password);
        intent.putExtra("autologin", autologin);
        intent.putExtra("autofill", autofill);
        // The main screen's restart flag is set before the broadcast and the start, so anything
        // that reacts to either can already read it through IxleVanMain.isRestart.
        IxleVanMain.setRestart(true);
        // setPackage limits the broadcast to receivers inside this app.
        ctx.sendBroadcast(new Intent(RestartAppIntentReceiver.ACTION_RESTART_APP).setPackage(ctx.getPackageName()));
        ctx.startActivity(intent);
    }

    /** As restartApplicationUi, for the sign-in form itself: nothing is signed in automatically. */
    public static void restartApplicationUiGoToLoginScreen(String phone, String ext, String password,
            boolean autofill, boolean fromLogout, Context context) {
        // The argument order here differs from restartApplicationUi, and autologin is always
        // false.
        restartApplicationUi(fromLogout, phone, ext, password, false, autofill, context);
    }

    /** Logs out when asked, then opens the sign-in screen again. */
    public static void restartApplication(String phone, String ext, String password, boolean autologin,
            boolean autofill, boolean logout, Context context) {
        if (logout) {
            // The logout runs without restartUi, so the sign-in screen opens only once, from the
            // call below, with the caller's credentials.
            logoutApplication(false, context);
        }
        restartApplicationUi(logout, phone, ext, password, autologin, autofill, context);
    }

    /**
     * Signs the user out: running work is told to stop, the stored password is removed, so that
     * the next start does not sign in again, and the floating view is closed. With restartUi the
     * sign-in screen opens, filled with the login number and extension.
     */
    public static void logoutApplication(boolean restartUi, Context context) {
        MktLog.i(TAG, "logoutApplication() restartUi:" + restartUi);
        Context ctx = context != null ? context : getContextRC();
        // isLogout is set before anything else changes.
        setLogout(true);
        setIsInEditMode(false);
        setSwitchOutbox(false);
        new PasswordOperator(ctx).saveLoginPassword("");
        // The instance check guards only the view and the caller-id map; the flags and the
        // password above are handled in any case.
        if (sInstance != null) {
            sInstance.removeView();
            sInstance.mVoipCallCallerIdMap.clear();
        }
        if (restartUi) {
            // The form is filled with the login number and extension read back from the provider,
            // an empty password, no autologin and autofill on.
            restartApplicationUi(true, RCMProviderHelper.getLoginNumber(ctx), RCMProviderHelper.getLoginExt(ctx),
                    "", false, true, ctx);
        }
    }
}
