/*
 * An Android started service that runs parcelable commands sent by intent, one at a time on a
 * single background thread. onStartCommand dispatches on the intent action: execute queues a
 * RunningCommand under its request id in runningCommands, cancel looks that id up and cancels its
 * command, and restart or a null intent re-initializes WtlInstance. Each command reports back
 * through the ResultReceiver carried in its intent and is removed from the map once execute
 * returns. onTaskRemoved drops foreground state, broadcasts zero call counts and schedules a
 * restart through AlarmManager.
 */
package com.ixlevan.wtl.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.SparseArray;

import com.ixlevan.wtl.R;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.service.command.LorsaTecCommand;
import com.ixlevan.wtl.utils.AccountManagment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RcTelephonyService extends Service {
    /**
     * With one thread, commands run strictly one after another in the order they were submitted.
     */
    private static final int NUM_THREADS = 1;
    private static final String TAG = "RcTelephonyService";

    /**
     * Each action and extra key is WtlInstance.PACKAGE with a suffix, so senders must use these
     * constants for onStartCommand to match.
     */
    public static final String ACTION_EXECUTE_COMMAND = WtlInstance.PACKAGE.concat(".ACTION_EXECUTE_COMMAND");
    public static final String ACTION_CANCEL_COMMAND = WtlInstance.PACKAGE.concat(".ACTION_CANCEL_COMMAND");
    public static final String ACTION_RESTART_COMMAND = WtlInstance.PACKAGE.concat(".ACTION_RESTART_COMMAND");

    public static final String EXTRA_REQUEST_ID = WtlInstance.PACKAGE.concat(".EXTRA_REQUEST_ID");
    public static final String EXTRA_STATUS_RECEIVER = WtlInstance.PACKAGE.concat(".STATUS_RECEIVER");
    public static final String EXTRA_COMMAND = WtlInstance.PACKAGE.concat(".EXTRA_COMMAND");

    /**
     * stop() shuts this executor down, and nothing here creates a new one.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);
    /**
     * Maps request id to its command so that a later cancel intent can find it. Adds and removes
     * synchronize on this array.
     */
    private SparseArray<RunningCommand> runningCommands = new SparseArray<RunningCommand>();
    /**
     * Becomes true only when init() finishes without an exception; while it is false, every
     * onStartCommand retries init().
     */
    boolean isStarted = false;
    boolean isForegraund = false;
    RcPhoneManager phoneManager;
    IgnoreIncomingCallReceiver ingoreIncomingCallReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        phoneManager = new RcPhoneManager();
        Logger.d("onCreate() RcTelephonyService");

        // If the service starts before WtlInstance is set up, it initializes WtlInstance itself.
        // It then registers the stored account when no registration is done or in progress, and
        // falls back to processRestart when no account is stored.
        if (!WtlInstance.isInitialized()) {
            Logger.d("WtlInstance is not initialized");
            WtlInstance.initialize(this.getApplication(), false);
            if (!PhoneManager.registrationManager().isRegistred() &&
                    !PhoneManager.registrationManager().isRegistrationInProgress()) {

                if (AccountManagment.getAccount(this.getApplication()) != null) {
                    RegistrationManager.IncomingCallCallback callback = null;
                    PhoneManager.registrationManager().register(AccountManagment.getAccount(this.getApplication()), callback);
                } else
                    WtlInstance.processRestart(this.getApplication());
            }
        } else {
            Logger.d("WtlInstance is initialized");
        }
        // Runs in both branches, so the phone manager and the receiver are set up whether or not
        // WtlInstance had to be initialized here.
        init();
    }

    private void init() {
        Logger.v("Init Telephony Service");
        try {
            // Any exception is logged and swallowed, which leaves isStarted false, so the next
            // onStartCommand tries again.
            phoneManager.init(WtlInstance.getContext());
            ingoreIncomingCallReceiver = new IgnoreIncomingCallReceiver();
            IntentFilter intentFilterIgnoreInCall = new IntentFilter(WtlInstance.ACTION_SET_IGNORE_INCOMING_CALL_STATE);
            // Passing a permission string means only senders holding that permission can deliver
            // the ignore-incoming-call broadcast.
            registerReceiver(ingoreIncomingCallReceiver, intentFilterIgnoreInCall, "com.ixlevan.android.INTERNAL_PERMISSION", null);
            isStarted = true;
            Logger.v("Initialization Telephony Service complete");
        } catch (Exception e) {
            Logger.e(TAG, "Init Telephony Service error", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Guarded because unregisterReceiver throws IllegalArgumentException when init()
            // failed before the receiver was registered.
            unregisterReceiver(this.ingoreIncomingCallReceiver);
        } catch (Exception e) {
            Logger.e(TAG, "unregisterReceiver(ingoreIncomingCallReceiver) error", e);
        }

        stop();
        phoneManager.dispose();
        Logger.d(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Retries setup on every start request until it succeeds.
        if (!isStarted)
            init();

        if (intent == null) {// sticky restart by the system delivers a null intent
            Logger.d("RcTelephonyService: restart service");
            try {
                if (WtlInstance.getContext() != null) {
                    WtlInstance.reinit();
                }
            } catch (Exception e) {
                Logger.e(TAG, "WtlInstance.reinit() error", e);
            }
        } else if (ACTION_EXECUTE_COMMAND.equals(intent.getAction())) {
            RunningCommand runningCommand = new RunningCommand(intent);

            synchronized (runningCommands) {
                // A missing id becomes -1. An existing key is overwritten, so a duplicate id
                // leaves the earlier command unreachable by cancel.
                runningCommands.append(getCommandId(intent), runningCommand);
            }

            executor.submit(runningCommand);
        } else if (ACTION_CANCEL_COMMAND.equals(intent.getAction())) {
            // A finished or unknown id finds nothing and the cancel is ignored.
            RunningCommand runningCommand = runningCommands.get(getCommandId(intent));

            if (runningCommand != null) {
                runningCommand.cancel();
            }
        } else if (ACTION_RESTART_COMMAND.equals(intent.getAction())) {
            Logger.d("RcTelephonyService: restart service by ACTION_RESTART_COMMAND");
            try {
                if (!WtlInstance.isInitialized())
                    WtlInstance.initialize(this.getApplication(), true);
                else
                    WtlInstance.reinit();
            } catch (Exception e) {
                Logger.e(TAG, "ACTION_RESTART_COMMAND error", e);
            }
        }
        // Every branch returns START_STICKY, including unknown actions, which are otherwise
        // ignored.
        return START_STICKY;
    }

    private void stop() {
        Logger.d("call stop " + TAG);
        // Runs at most once per start. shutdownNow interrupts the running command and discards any
        // queued ones.
        if (isStarted) {
            isStarted = false;
            this.executor.shutdownNow();
        }
    }

    private void startForeground() {
        // The isForegraund flag keeps repeated start commands from posting the notification again;
        // stopForeground clears the flag.
        if (!isForegraund) {
            isForegraund = true;
            Notification notification = new Notification.Builder(this).setTicker(" ").setAutoCancel(false).setContentTitle(" ").setContentText(" ")
                    .setSmallIcon(R.drawable.ic_stat_notify_call).getNotification();
            startForeground(1432, notification);
        }
    }

    private void stopForeground() {
        if (isForegraund) {
            stopForeground(true);
            isForegraund = false;
        }
    }

    /**
     * Wraps one execute intent so it can run on the executor and be cancelled by id.
     */
    private class RunningCommand implements Runnable {
        private Intent intent;
        private LorsaTecCommand command;

        public RunningCommand(Intent intent) {
            this.intent = intent;
            command = getCommand(intent);

        }

        public void cancel() {
            // Cancels the command instance that was read from the intent when this wrapper was
            // built.
            command.cancel();
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            LorsaTecCommand baseCommand = getCommand(intent);
            Logger.v(String.format("Telephony Service got command: %s, %s", intent.getAction(), baseCommand.getTag()));
            // Foreground state is switched by the command's tag before it executes, so it is
            // already in effect while the command runs.
            if (baseCommand.getTag().equals("StartForegroundActionCommand")) {
                RcTelephonyService.this.startForeground();
            } else if (baseCommand.getTag().equals("StopForegroundActionCommand")) {
                RcTelephonyService.this.stopForeground();
            }
            // The command gets the intent, the application context, the caller's ResultReceiver
            // and the shared phone manager, and reports its results through the receiver.
            baseCommand.execute(intent, getApplicationContext(), getReceiver(intent), phoneManager);
            // Reached only if execute returns normally; if it throws, the entry stays in
            // runningCommands.
            shutdown();
        }

        private void shutdown() {
            synchronized (runningCommands) {
                runningCommands.remove(getCommandId(intent));
            }
        }
    }

    private ResultReceiver getReceiver(Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
    }

    private LorsaTecCommand getCommand(Intent intent) {
        return intent.getParcelableExtra(EXTRA_COMMAND);
    }

    private int getCommandId(Intent intent) {
        // Returns -1 when the intent carries no request id.
        return intent.getIntExtra(EXTRA_REQUEST_ID, -1);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is swiped away, listeners are told that there are no calls, active
        // or on hold, before the restart is scheduled.
        stopForeground();
        if (WtlInstance.getContext() != null) {
            Intent iVoipNumberCallsChanged = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
            iVoipNumberCallsChanged.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, 0);
            iVoipNumberCallsChanged.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, 0);
            WtlInstance.getContext().sendBroadcast(iVoipNumberCallsChanged);
        }

        restartWithAlarmService();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Restart the service if the task that created it is killed.
     */
    private void restartWithAlarmService() {
        // schedule a restart through the alarm service
        Intent restartServiceIntent = new Intent(this.getApplicationContext(), this.getClass());
        // Restricting the package keeps the restart intent inside this app.
        restartServiceIntent.setPackage(getPackageName());
        restartServiceIntent.setAction(ACTION_RESTART_COMMAND);
        // FLAG_ONE_SHOT lets the pending intent fire only once, delivering ACTION_RESTART_COMMAND
        // back to this service.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this.getApplicationContext(), 1,
                restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        Logger.i("try to restart with alarm service");
        AlarmManager alarm = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so the restart fires
        // 5000 ms later, or when the device next wakes.
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);
    }

    private class IgnoreIncomingCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false, which turns ignoring off.
            boolean ignoreInCall = intent.getBooleanExtra(WtlInstance.EXTRA_IGNORE_INCOMING_CALL_STATE, false);
            PhoneManager.setIngoringIncomingCalls(ignoreInCall);
        }
    }

}
