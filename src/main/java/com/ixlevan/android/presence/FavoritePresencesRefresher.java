/*
 * Polls the favorites presence list on a wake-up alarm, with the same scheme as the per-contact
 * refresher but no extension id. start, startAtOnce, onNetworkOn and onTimer launch a refresh and
 * chain the next alarm. stop and onNetworkOff cancel the alarm, and onNetworkOff also clears
 * stored presence. Polling runs every 15 seconds during the first minute after the start time and
 * every 10 minutes after that, and a refresh under 14 seconds old is waited out. destroy
 * unregisters the two receivers the constructor registers.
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

// Refreshes the presence of the favorite contacts list
public class FavoritePresencesRefresher extends PresenceRefresher {

    private static final String TAG = "[RC]FavoritePresencesRefresher";

    private Context mContext;
    /**
     * Beginning of the current fast phase; it stays 0 until the first update.
     */
    private long mStartRefreshTime;
    private long mLastRefreshTime;
    private AlarmReceiver mAlarmReceiver;
    private StateChangeReceiver mNetworkChangeReceiver;
    /**
     * Set when the first update was deferred, so that onTimer restarts the fast phase at the first
     * real update.
     */
    private volatile boolean mRestart;
    /**
     * True between a start call and stop. It also decides whether networkAvailable asks the system
     * or trusts the cached flag.
     */
    private boolean mAlreadyStarted;
    private boolean mNetworkAvailable;

    public FavoritePresencesRefresher(Context context) {
        mContext = context;
        mStartRefreshTime = 0;
        mLastRefreshTime = 0;

        mAlarmReceiver = new AlarmReceiver();
        mNetworkChangeReceiver = new StateChangeReceiver();
        // The alarm action must match the one in scheduleTimer and cancelTimer, or this receiver
        // never sees the alarms.
        mContext.registerReceiver(mAlarmReceiver, new IntentFilter("ACTION.REFRESH_FAVORITE_PRESENCE_LIST"));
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

        // Offline: clear stored data and schedule nothing. The object is still marked started, so
        // onNetworkOn resumes polling.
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
            mLastRefreshTime = PresenceDataStore.getInstance().getLastFavoriteUpdateTime();
            long currentTime = System.currentTimeMillis();
            // if the last refresh was less than 14 seconds ago
            // use the remaining time left to schedule it
            if ((currentTime - mLastRefreshTime) < 14000L) {
                // Example: the last refresh was 9 s ago, 9000 < 14000, so the alarm fires in 15000
                // - 9000 = 6000 ms.
                long interval = 15000L - (currentTime - mLastRefreshTime);
                scheduleTimer(interval);

                mRestart = true;
            } else {
                mRestart = false;
                mStartRefreshTime = System.currentTimeMillis();
                performUpdate();
                scheduleTimer();
            }
        }
    }

    /**
     * Unlike start, it ignores how recent the last refresh was: when online it updates immediately
     * and begins a new fast phase.
     */
    public void startAtOnce() {
        if (mAlreadyStarted) {
            cancelTimer();
        }

        if (networkAvailable()) {
            mStartRefreshTime = System.currentTimeMillis();
            performUpdate();
            scheduleTimer();
        } else {
            try {
                new ClearPresenceTask().execute(mContext);
            } catch (Throwable e) {
                MktLog.e(TAG, ".onNetworkOff()", e);
            }

        }

        // Marked started in both branches, so later network events are handled.
        mAlreadyStarted = true;
    }

    public void stop() {
        if (mAlreadyStarted) {
            cancelTimer();
            mAlreadyStarted = false;
        }
    }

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

    protected void onNetworkOn() {

        // only if already started, shoud we handle this. No reason to wake up our presence update
        // if start() hasn't been called yet.
        if (mAlreadyStarted) {
            long currentTime = System.currentTimeMillis();
            mLastRefreshTime = PresenceDataStore.getInstance().getLastFavoriteUpdateTime();
            long timeInterval = currentTime - mLastRefreshTime;
            // if the last refresh was less than 14 seconds ago
            // use the remaining time left to schedule it
            if ((timeInterval) < 14000L) {
                // Example: the refresh was 3 s ago, so the alarm is set 12000 ms ahead and
                // mRestart makes onTimer begin the fast phase then.
                long interval = 15000L - timeInterval;
                scheduleTimer(interval);
                mRestart = true;
                mAlreadyStarted = true;
                setNetworkAvailable(true);
            } else {
                // The refresh is stale, so update now and count the fast phase from this moment.
                mStartRefreshTime = System.currentTimeMillis();
                performUpdate();
                scheduleTimer();
                setNetworkAvailable(true);
            }
        }
    }

    /**
     * Stops polling and clears stored presence, but stays started so that onNetworkOn can resume.
     */
    protected void onNetworkOff() {
        if (mAlreadyStarted) {
            cancelTimer();
            setNetworkAvailable(false);
            try {
                new ClearPresenceTask().execute(mContext);
            } catch (Throwable e) {
                MktLog.e(TAG, ".onNetworkOff()", e);
            }

        }

    }

    /**
     * Each firing updates and chains the next alarm. While the cached flag says offline, the chain
     * ends until onNetworkOn.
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
     * Once started, the cached flag is returned without querying the system; onNetworkOn and
     * onNetworkOff keep it current.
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


    private void performUpdate() {
        try {
            new GetPresenceTask().execute(mContext);
        } catch (Throwable e) {
            MktLog.e(TAG, ".onNetworkOff()", e);
        }

        // The favorites update time is recorded right after launch, before the background refresh
        // finishes.
        PresenceDataStore.getInstance().setLastFavoriteUpdateTime();
    }

    /**
     * Example: after a start at 0 s, updates run near 0, 15, 30, 45 and 60 s. At 60 s the
     * difference is not under 60000, so the next update is 10 minutes later.
     */
    private void scheduleTimer() {
        long currentTime = System.currentTimeMillis();
        // 15 seconds during the first minute after start, 10 minutes afterwards
        long interval = 600000L;
        if (currentTime - mStartRefreshTime < 60000L) {
            interval = 15000L;
        }

        // Schedule timer
        long triggerAtTime = SystemClock.elapsedRealtime() + interval;
        Intent intentToFire = new Intent("ACTION.REFRESH_FAVORITE_PRESENCE_LIST");
        // The same action and request code 0 give the same PendingIntent, so the cancel before set
        // leaves a single pending alarm.
        PendingIntent intentToChainNextAlarm = PendingIntent.getBroadcast(mContext, 0, intentToFire, 0);

        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(intentToChainNextAlarm);
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, intentToChainNextAlarm);
    }

    /**
     * Fixed-delay variant used for deferred refreshes. It leaves mStartRefreshTime unchanged.
     */
    private void scheduleTimer(long interval) {
        // Schedule timer
        long triggerAtTime = SystemClock.elapsedRealtime() + interval;
        Intent intentToFire = new Intent("ACTION.REFRESH_FAVORITE_PRESENCE_LIST");
        PendingIntent intentToChainNextAlarm = PendingIntent.getBroadcast(mContext, 0, intentToFire, 0);
        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(intentToChainNextAlarm);
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, intentToChainNextAlarm);
    }

    /**
     * Builds the PendingIntent the same way as scheduleTimer so that the cancel matches the
     * pending alarm.
     */
    private void cancelTimer() {
        Intent intentToFire = new Intent("ACTION.REFRESH_FAVORITE_PRESENCE_LIST");
        PendingIntent intentToChainNextAlarm = PendingIntent.getBroadcast(mContext, 0, intentToFire, 0);
        if (intentToChainNextAlarm != null) {
            AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(intentToChainNextAlarm);
        }

    }

    // refreshes the favorite presence list in the background
    private class GetPresenceTask extends AsyncTask<Object, Integer, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            // Runs on a background thread, so the network call does not block the caller of
            // execute.
            PresenceAPI.refreshFavoritePresenceList(mContext);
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
