/*
 * Keeps one extension's presence current by polling through a wake-up alarm: start, onNetworkOn
 * and onTimer launch a background refresh and chain the next alarm, while stop and onNetworkOff
 * cancel it. Polling runs every 15 seconds during the first minute after the start time and every
 * 10 minutes after that. A refresh less than 14 seconds old is waited out rather than repeated.
 * Losing the network clears the stored presence data. The constructor registers two receivers, so
 * destroy must be called to unregister them.
 */
package com.ixlevan.android.presence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.presence.PresenceAPI;
import com.ixlevan.android.utils.NetworkUtils;

public class ContactPresencesRefresher extends PresenceRefresher {

    private static final String TAG = "[RC]ContactPresencesRefresher";

    private Context mContext;
    /**
     * Start of the current polling burst; scheduleTimer measures the 60-second fast phase from
     * this time.
     */
    private volatile long mStartRefreshTime;
    private volatile long mLastRefreshTime;
    private long mExtMailboxId; // mailbox id of the individual/ext that to be refreshed
    private AlarmReceiver mAlarmReceiver;
    private StateChangeReceiver mNetworkChangeReceiver;
    /**
     * Set when the first update was deferred, so that onTimer resets the start time and the fast
     * phase counts from the first real update.
     */
    private volatile boolean mRestart;
    /**
     * True between start and stop. It also decides whether networkAvailable asks the system or
     * returns the cached flag.
     */
    private boolean mAlreadyStarted;
    private boolean mNetworkAvailable;

    public ContactPresencesRefresher(Context context, long extMailboxId) {
        mContext = context;
        mExtMailboxId = extMailboxId;

        mAlarmReceiver = new AlarmReceiver();
        mNetworkChangeReceiver = new StateChangeReceiver();
        // Both receivers stay registered until destroy. The alarm action must match the one used
        // in scheduleTimer and cancelTimer.
        mContext.registerReceiver(mAlarmReceiver, new IntentFilter("ACTION.REFRESH_CONTACT_PRESENCE"));
        mContext.registerReceiver(mNetworkChangeReceiver,
                new IntentFilter("com.ringcentralapp.android.intent.action.NETWORK_STATE_CHANGED"));

    }

    /**
     * On a repeated call the pending alarm is cancelled first, so a restart does not leave the old
     * alarm set.
     */
    public void start() {
        if (mAlreadyStarted) {
            cancelTimer();
        }

        // Without a network only the stored data is cleared and no alarm is set. mAlreadyStarted
        // still becomes true, so onNetworkOn will resume polling.
        if (!networkAvailable()) {
            try {
                new ClearPresenceTask().execute(mContext);
            } catch (Throwable e) {
                MktLog.e(TAG, ".onNetworkOff()", e);
            }

            mAlreadyStarted = true;
            return;
        } else {
            mAlreadyStarted = true;
            long currentTime = System.currentTimeMillis();
            mLastRefreshTime = PresenceDataStore.getInstance().getLastDetailUpdateTime(mExtMailboxId);

            // if the last refresh was less than 14 seconds ago
            // use the remaining time left to schedule it
            if ((currentTime - mLastRefreshTime) < 14000L) {
                // Example: the last refresh was 5 s ago, 5000 < 14000, so the next alarm fires in
                // 15000 - 5000 = 10000 ms instead of refreshing now.
                long interval = 15000L - (currentTime - mLastRefreshTime);
                scheduleTimer(interval);

                mRestart = true;
            } else {
                // The last refresh is 14 s old or older, so update at once and begin a new fast
                // phase.
                mRestart = false;
                setStartTime(System.currentTimeMillis());
                performUpdate();
                scheduleTimer();
            }
        }
    }

    /**
     * Cancels the alarm but keeps the receivers registered, so start can be called again later.
     */
    public void stop() {
        if (mAlreadyStarted) {
            cancelTimer();
            mAlreadyStarted = false;
        }
    }

    /**
     * Unregisters both receivers; setting them to null makes a second call a no-op.
     */
    public void destroy() {
        if (mAlarmReceiver != null) {
            mContext.unregisterReceiver(mAlarmReceiver);
            mAlarmReceiver = null;
        }

        if (mNetworkChangeReceiver != null) {
            mContext.unregisterReceiver(mNetworkChangeReceiver);
            mNetworkChangeReceiver = null;
        }

    }

    /**
     * Only swaps the id. The next background refresh and the stored update time use the new value,
     * and no alarm is rescheduled.
     */
    public void changeExtensionId(long newExtMailboxId) {
        mExtMailboxId = newExtMailboxId;
    }

    protected void onNetworkOn() {
        // only if already started, shoud we handle this. No reason to wake up our presence update
        // if start() hasn't been called yet.
        if (mAlreadyStarted) {
            long currentTime = System.currentTimeMillis();
            mLastRefreshTime = PresenceDataStore.getInstance().getLastDetailUpdateTime(mExtMailboxId);
            // if the last refresh was less than 14 seconds ago
            // use the remaining time left to schedule it
            if ((currentTime - mLastRefreshTime) < 14000L) {
                // Uses the same deferral rule as start: a refresh under 14 s old is waited out,
                // otherwise an update runs now and a new fast phase begins.
                long interval = 15000L - (currentTime - mLastRefreshTime);
                scheduleTimer(interval);
                mRestart = true;
                mAlreadyStarted = true;
                setNetworkAvailable(true);
            } else {
                setNetworkAvailable(true);
                setStartTime(System.currentTimeMillis());
                performUpdate();
                scheduleTimer();
            }

        }

    }

    /**
     * Stops polling and clears stored presence, but leaves mAlreadyStarted true so that a later
     * onNetworkOn resumes.
     */
    protected void onNetworkOff() {
        if (mAlreadyStarted) {
            cancelTimer();
            setNetworkAvailable(false); // mark current network status as NetworkUtils.NetworkState.NONE
            try {
                new ClearPresenceTask().execute(mContext);
            } catch (Throwable e) {
                MktLog.e(TAG, ".onNetworkOff()", e);
            }

        }

    }

    /**
     * Each firing updates and chains the next alarm. If the cached flag says offline, the chain
     * stops until onNetworkOn.
     */
    protected void onTimer() {
        if (networkAvailable()) {
            if (mRestart) {
                mStartRefreshTime = System.currentTimeMillis();
                mRestart = false;
            }
            performUpdate();
            scheduleTimer();
        }

    }

    /**
     * Before start the system is queried. Once started the cached flag is returned, so only
     * onNetworkOn and onNetworkOff change the answer.
     */
    private boolean networkAvailable() {
        if (!mAlreadyStarted) {
            NetworkUtils.NetworkState networkState = NetworkUtils.getNetworkState(mContext);
            if (networkState == NetworkUtils.NetworkState.NONE) {
                mNetworkAvailable = false;
            } else {
                mNetworkAvailable = true;
            }
        }

        return mNetworkAvailable;
    }


    private void setNetworkAvailable(boolean available) {
        mNetworkAvailable = available;
    }

    private void setStartTime(long time) {
        mStartRefreshTime = time;
    }

    private void performUpdate() {
        try {
            new GetPresenceTask().execute(mContext);
        } catch (Throwable e) {
            MktLog.e(TAG, ".onNetworkOff()", e);
        }
        // The update time is recorded as soon as the task is launched, not when the refresh
        // completes, so the 14-second check measures from the launch.
        PresenceDataStore.getInstance().setLastDetailUpdateTime(mExtMailboxId);
    }


    /**
     * Example: after a start at 0 s, updates run near 0, 15, 30, 45 and 60 s. At 60 s the gap is
     * no longer under 60000, so the next update runs 10 minutes later.
     */
    private void scheduleTimer() {
        long currentTime = System.currentTimeMillis();
        // 15 seconds during the first minute after start, 10 minutes afterwards
        long interval = 600000L;
        if (currentTime - mStartRefreshTime < 60000L) {
            interval = 15000L;
        }

        scheduleTimer(interval);
    }

    private void scheduleTimer(long interval) {
        MktLog.i(TAG, "scheduleTimer: " + interval);

        // Schedule timer
        long triggerAtTime = SystemClock.elapsedRealtime() + interval;
        Intent intentToFire = new Intent("ACTION.REFRESH_CONTACT_PRESENCE");
        // The same action and request code 0 yield the same PendingIntent each time, so cancelling
        // it first leaves exactly one pending alarm.
        PendingIntent intentToChainNextAlarm = PendingIntent.getBroadcast(mContext, 0, intentToFire, 0);

        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(intentToChainNextAlarm);
        // Elapsed-realtime wake-up alarms fire after the interval even if the device is asleep or
        // the wall clock changes.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, intentToChainNextAlarm);

    }


    private void cancelTimer() {
        Intent intentToFire = new Intent("ACTION.REFRESH_CONTACT_PRESENCE");
        PendingIntent intentToChainNextAlarm = PendingIntent.getBroadcast(mContext, 0, intentToFire, 0);
        if (intentToChainNextAlarm != null) {
            AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(intentToChainNextAlarm);
        }

    }

    // refreshes the presence in the background
    private class GetPresenceTask extends AsyncTask<Object, Integer, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            // Reads mExtMailboxId when the task runs, so a changed id applies to tasks that have
            // not started yet.
            PresenceAPI.refreshSinglePresenceStatus(mContext, mExtMailboxId);
            return null;
        }
    }

    // clears the stored presence data in the background
    private class ClearPresenceTask extends AsyncTask<Object, Integer, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            PresenceDataStore ds = PresenceDataStore.getInstance();
            if (ds != null) {
                ds.clearData();
            }
            return null;
        }
    }
}
