/*
 * Runs a background Android service that turns start intents into notification commands and routes
 * them to a NotificationManager and a CommandExecuter. Callers use the static onCommand, which
 * starts the service with the command string in the "NS.CmdTag" extra. onStartCommand passes the
 * intent to onHandleCommand, which reads the command on a single-thread executor and posts it to a
 * main-looper ServiceHandler as a what-2 message. onCommandCallBack then either re-posts the
 * message until the manager reports itself initialized or dispatches the command. Setup in
 * onCreate runs on the same executor, so the receivers, manager and handler exist before any
 * queued command is read, and onDestroy tears them down.
 */
package com.ixlevan.android.notifications;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.RestSessionStateChange;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.PollPolicy;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements CommandExecuterCallback so ServiceHandler can hand each main-thread message back to
 * onCommandCallBack.
 */
public class NotificationService extends Service implements CommandExecuterCallback {

    /**
     * The three receiver fields stay null until the onCreate runnable registers them; onDestroy
     * unregisters only the non-null ones and clears them, so a destroy before setup finishes skips
     * them.
     */
    private LoginReceiver mLoginReceiver = null;
    private LogoutReceiver mLogoutReceiver = null;
    private RestNotificationReceiver mRestNotificationReceiver = null;
    private NotificationManager mManager = null;
    private ServiceHandler mServiceHandler = null;
    /**
     * One worker thread runs the onCreate setup and every onHandleCommand body in submission
     * order, so these tasks touch the fields off the main thread but never concurrently with each
     * other.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Read only by onCommand: when false, commands are not delivered and polling is switched on
     * instead.
     */
    private static boolean gEnable = true;

    /**
     * Bound to the main looper, so every message reaches onCommandCallBack on the main thread
     * whichever thread sent it; being static, it reaches the service only through mCmdCallback.
     */
    private static class ServiceHandler extends Handler {

        CommandExecuterCallback mCmdCallback;

        public ServiceHandler(CommandExecuterCallback callback) {
            super(Looper.getMainLooper());
            mCmdCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mCmdCallback != null) {
                mCmdCallback.onCommandCallBack(msg);
            }
        }
    }

    @Override
    public void onCommandCallBack(Message msg) {
        // what 1 only triggers manager initialization through onInitCallback; what 2 carries a
        // command string in obj, as posted by onHandleCommand.
        if (1 == msg.what) {
            PubNubLog.error("[RC]NotificationService", "onCommandCallBack : " +
                    "NotificationService.MSG_LOOPER_THREAD_RUNNING");
            onInitCallback();
        } else if (2 == msg.what) {
            PubNubLog.info("[RC]NotificationService", "onCommandCallBack : " +
                    "NotificationService.MSG_COMMAND_HANDLE");
            // While the manager is not initialized, the message is copied and re-posted after 100
            // ms, so a command retries every 100 ms until isInit is true; a copy is needed because
            // the looper recycles the original Message once handleMessage returns.
            if (!mManager.isInit()) {
                PubNubLog.info("[RC]NotificationService", "onStart : NotificationManager is not init");
                Message repeatMsg = mServiceHandler.obtainMessage(msg.what);
                repeatMsg.obj = msg.obj;
                repeatMsg.arg1 = msg.arg1;
                repeatMsg.arg2 = msg.arg2;
                mServiceHandler.sendMessageDelayed(repeatMsg, 100);
            } else {
                Handler handler = CommandExecuter.getInstance().getHandler();
                // Drops the command when obj is null or CommandExecuter returns no handler.
                if (null == msg.obj || null == handler) {
                    return;
                }

                String command = (String) msg.obj;
                // Reboot, login and logout forward empty messages with codes 38, 37 and 39 to the
                // executer's handler; login also wakes the manager before sending.
                if ("NS.DeviceReboot".equals(command)) {
                    PubNubLog.info("[RC]NotificationService", "onCommandCallBack : DEVICE_REBOOT");
                    handler.sendEmptyMessage(38);

                } else if ("NS.LoginCmd".equals(command)) {
                    PubNubLog.info("[RC]NotificationService", "onCommandCallBack : LOGIN_CMD");
                    mManager.onWakeUpEvent();
                    handler.sendEmptyMessage(37);

                } else if ("NS.LogoutCmd".equals(command)) {
                    PubNubLog.info("[RC]NotificationService", "onCommandCallBack : LOGOUT_CMD");
                    handler.sendEmptyMessage(39);

                } else if ("NS.WakeUpCmd".equals(command)) {
                    PubNubLog.info("[RC]NotificationService", "onCommandCallBack : WAKEUP_CMD");
                    mManager.onWakeUpEvent();

                } else if ("NS.ApplicationStopCmd".equals(command)) {
                    // Sends the same code 39 as a logout, then asks the service to stop, which
                    // leads to onDestroy and its teardown.
                    PubNubLog.info("[RC]NotificationService", "onCommandCallBack : APPLICATION_STOP_CMD");
                    handler.sendEmptyMessage(39);
                    stopSelf();

                } else if ("NS.AddFilters".equals(command)) {
                    PubNubLog.info("[RC]NotificationService", "onCommandCallBack : ADD_FILTERS");
                    if (null == msg.obj || !(msg.obj instanceof ArrayList<?>)) {
                        return;
                    }
                    ArrayList<SubscriptionFilter> filters = (ArrayList<SubscriptionFilter>) msg.obj;
                    mManager.requestAddFilters(filters);

                } else if ("NS.RemoveFilters".equals(command)) {
                    PubNubLog.info("[RC]NotificationService", "onCommandCallBack : REMOVE_FILTERS");
                    if (null == msg.obj || !(msg.obj instanceof ArrayList<?>)) {
                        return;
                    }
                    ArrayList<SubscriptionFilter> filters = (ArrayList<SubscriptionFilter>) msg.obj;
                    mManager.requestRemoveFilters(filters);

                } else if ("NS.TEST_CREATE_SUBSCRIPTION".equals(command)) {
                    // recognized test command with no action
                } else if ("NS.TEST_RENEW_SUBSCRIPTION".equals(command)) {
                    // The test commands call the manager directly and send no code to the
                    // executer.
                    mManager.renewSubscription();
                } else if ("NS.TEST_EVENT_FILTER_CHANGED".equals(command)) {
                    mManager.testRemoveFilters();
                } else {
                    // Any other string is only logged, so an unrecognized command has no effect
                    // beyond this error line.
                    PubNubLog.error("[RC]NotificationService", "onStart : unknown command : " + command);
                }
            }
        }
    }

    void onInitCallback() {
        if (null != mManager) {
            mManager.onInit();
        }
    }

    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PubNubLog.info("[RC]NotificationService", "LoginReceiver: Login notification received");
            onCommand(context, "NS.LoginCmd");
        }
    }

    private class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PubNubLog.info("[RC]NotificationService", "LogoutReceiver: Logout notification received");
            onCommand(context, "NS.LogoutCmd");
        }
    }

    private class RestNotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Filters out null arguments and every action other than the session-state change
            // before the extras are read.
            if (context == null || intent == null ||
                    !intent.getAction().equals("com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
                return;
            }
            // The Throwable catch covers a missing or mistyped parcelable extra, such as a null
            // stateChange, so a bad broadcast is logged instead of escaping the receiver.
            try {
                PubNubLog.info("[RC]NotificationService",
                        "RestNotificationReceiver : onReceive : " +
                                "REST_SESSION_STATE_CHANGE_NOTIFICATION");
                RestSessionStateChange stateChange = (RestSessionStateChange) intent
                        .getParcelableExtra("com.ringcentralapp.android.restapi.REST_SESSION_STATE_TAG");
                // An AUTHORIZED state sends code 37, the same code the login command sends, but
                // without waking the manager; other states are only logged.
                if (RestSessionState.AUTHORIZED == stateChange.getState()) {
                    PubNubLog.info("[RC]NotificationService",
                            "RestNotificationReceiver : onReceive :state: AUTHORIZED");
                    Handler handler = CommandExecuter.getInstance().getHandler();
                    if (handler != null) {
                        handler.sendEmptyMessage(37);
                    }
                } else {
                    PubNubLog.info("[RC]NotificationService",
                            "RestNotificationReceiver : onReceive :state: !AUTHORIZED");
                }
            } catch (Throwable th) {
                PubNubLog.error("[RC]NotificationService",
                        "RestNotificationReceiver : onReceive : err:" + th.toString());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate returns before this setup completes; commands submitted later wait behind it on
        // the same thread.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RCMProviderBase.openDatabaseConnectionIfNeeded();
                // Uses the same arguments as the call in onDestroy's finally block.
                PollPolicy.changePollingState(NotificationService.this, true, false, 0);
                mLoginReceiver = new LoginReceiver();
                IntentFilter intentFilterLogin = new IntentFilter("com.ringcentralapp.android.intent.action.LOGIN_FINISHED");
                // Each receiver is registered with the internal permission, so only senders
                // holding it can deliver these broadcasts.
                registerReceiver(mLoginReceiver, intentFilterLogin,
                        "com.ringcentralapp.android.INTERNAL_PERMISSION", null);
                mLogoutReceiver = new LogoutReceiver();
                IntentFilter intentFilterLogout = new IntentFilter("com.ringcentralapp.android.intent.action.RESTART_APP");
                registerReceiver(mLogoutReceiver, intentFilterLogout,
                        "com.ringcentralapp.android.INTERNAL_PERMISSION", null);
                mRestNotificationReceiver = new RestNotificationReceiver();
                IntentFilter restIntentFilter = new IntentFilter();
                restIntentFilter.addAction("com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
                registerReceiver(mRestNotificationReceiver, restIntentFilter,
                        "com.ringcentralapp.android.INTERNAL_PERMISSION", null);
                // The manager and handler are created after the receivers and passed together to
                // CommandExecuter.start; until here mManager and mServiceHandler are null.
                mManager = new NotificationManager(NotificationService.this);
                mServiceHandler = new ServiceHandler(NotificationService.this);
                CommandExecuter.getInstance().start(mManager, mServiceHandler);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no further broadcasts become commands; then the manager and
        // executer stop, and finally pending handler messages, including any 100 ms retries, are
        // dropped.
        try {
            if (null != mLoginReceiver) {
                unregisterReceiver(mLoginReceiver);
                mLoginReceiver = null;
            }

            if (null != mLogoutReceiver) {
                unregisterReceiver(mLogoutReceiver);
                mLogoutReceiver = null;
            }

            if (null != mRestNotificationReceiver) {
                unregisterReceiver(mRestNotificationReceiver);
                mRestNotificationReceiver = null;
            }
            if (null != mManager) {
                mManager.onDestroy();
            }
            CommandExecuter.getInstance().stop();
            if (null != mServiceHandler) {
                mServiceHandler.removeCallbacksAndMessages(null);
            }
            // Clearing the field makes any later onHandleCommand runnable return without posting.
            mServiceHandler = null;
        } catch (Throwable t) {
            PubNubLog.error("[RC]NotificationService", "onCommand : error : " + t.toString());
        } finally {
            // Runs even when a teardown step throws.
            PollPolicy.changePollingState(this, true, false, 0);
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        onHandleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_STICKY lets the system recreate the service after killing it; such a restart may
        // pass a null intent, which onHandleCommand ignores.
        return START_STICKY;
    }

    /**
     * Entry point for other components: with gEnable false it sets the stored polling state and
     * schedules the timer only if polling was off, and otherwise it starts the service carrying
     * the command.
     */
    public static void onCommand(Context context, String command) {
        if (!gEnable) {
            if (!RCMProviderHelper.getPollingState(context)) {
                RCMProviderHelper.setPollingState(context, true);
                PollPolicy.scheduleTimer(context);
            }
        } else {
            try {
                // Calls NotificationManager.acquireCPU with 15 * 1000 = 15000 before requesting
                // the start.
                NotificationManager.acquireCPU(15 * 1000);
                Intent intent = new Intent(context, NotificationService.class);
                intent.putExtra("NS.CmdTag", command);
                context.startService(intent);
            } catch (Throwable t) {
                // A failing acquire or start is logged and swallowed, so callers such as the
                // receivers never see the exception.
                PubNubLog.error("[RC]NotificationService", "onCommand : error : " + t.toString());
            }
        }
    }

    private void onHandleCommand(final Intent intent) {
        if (null == intent) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Each command reopens the database connection if needed, as the onCreate setup
                // does, before reading the extra.
                RCMProviderBase.openDatabaseConnectionIfNeeded();
                String command = intent.getStringExtra("NS.CmdTag");
                // An intent without the extra, or with an empty string, is dropped here.
                if (TextUtils.isEmpty(command)) {
                    PubNubLog.error("[RC]NotificationService", "onStart : command is empty");
                    return;
                }
                PubNubLog
                        .info("[RC]NotificationService", "onStart : command : " + command);
                // mServiceHandler is assigned inside the onCreate runnable. Both runnables share
                // one single-thread executor, so that setup always finishes before this line runs.
                // It is null again once onDestroy has run.
                ServiceHandler serviceHandler = mServiceHandler;
                if (null == serviceHandler) {
                    return;
                }
                // what 2 selects the command branch of onCommandCallBack, which then runs on the
                // main thread.
                Message msg = serviceHandler.obtainMessage(2);
                msg.obj = command;
                serviceHandler.sendMessage(msg);
            }
        });
    }
}
