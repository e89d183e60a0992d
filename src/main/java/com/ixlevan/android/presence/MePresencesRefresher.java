/*
 * Keeps one extension's own presence refreshed on a ten-minute (600000 ms) alarm cycle, driven by
 * the receivers inherited from PresenceRefresher. The constructor registers both receivers.
 * start() either refreshes now or pushes the next refresh a full interval out, based on the last
 * detail-update time kept in the PresenceDataStore singleton. stop() cancels the alarm and
 * destroy() unregisters the receivers. Losing the network cancels the alarm and clears the store
 * in the background, and network return resumes the cycle only after start(). Each refresh queues
 * a background presence API call and stamps the update time.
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
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.utils.NetworkUtils;

public class MePresencesRefresher extends PresenceRefresher {
	private Context mContext;
	private long mExtMailboxId;
	/**
	 * Cached connectivity: networkAvailable() asks the device only while not started, and after
	 * that the flag changes only through the network callbacks.
	 */
	private boolean mNetworkAvailable;
	private boolean mAlreadyStarted;
	private PresenceRefresher.AlarmReceiver mAlarmReceiver;
	private PresenceRefresher.StateChangeReceiver mNetworkChangeReceiver;
	/**
	 * Set when start() or onNetworkOn() deferred the refresh; the next onTimer() clears it.
	 */
	private volatile boolean mRestart;
	/**
	 * Wall-clock millis of the last detail update, read from the store; 0 when the store has no
	 * entry for the extension.
	 */
	private volatile long mLastRefreshTime;

	public MePresencesRefresher(Context context, long extMailboxId) {
		mContext = context;
		mExtMailboxId = extMailboxId;

		mAlarmReceiver = new PresenceRefresher.AlarmReceiver();
		mNetworkChangeReceiver = new PresenceRefresher.StateChangeReceiver();

		// Uses the same action string that scheduleTimer() and cancelTimer() build their
		// PendingIntent from, so each alarm firing reaches onTimer().
		mContext.registerReceiver(mAlarmReceiver, new IntentFilter("ACTION.REFRESH_CONTACT_PRESENCE"));
		// Network broadcasts reach StateChangeReceiver, which calls onNetworkOn() or
		// onNetworkOff() only on transitions to or from no network; destroy() must run to
		// unregister both receivers.
		mContext.registerReceiver(mNetworkChangeReceiver, new IntentFilter("com.ringcentralapp.android.intent.action.NETWORK_STATE_CHANGED"));
	}

	public void start() {
		// A repeated start() cancels the pending alarm before the branches below decide afresh.
		if (mAlreadyStarted) {
			cancelTimer();
		}

		// On the first start this probes the device; on a repeated start it returns the flag last
		// set by the network callbacks.
		if (!networkAvailable()) {
			try {
				new ClearPresenceTask().execute(mContext);
			} catch (Throwable error) {
				MktLog.e("[RC]MePresencesRefresher", ".onNetworkOff()", error);
			}
			// Marked started even when offline, so a later onNetworkOn() broadcast can resume the
			// cycle.
			mAlreadyStarted = true;
		} else {
			mAlreadyStarted = true;
			// Example: an update stamped 4 minutes ago gives timeDelta 240000, under 600000, so
			// the refresh is deferred; with no entry the store returns 0, timeDelta equals the
			// current time and the refresh runs at once.
			long timeDelta = System.currentTimeMillis();
			mLastRefreshTime = PresenceDataStore.getInstance().getLastDetailUpdateTime(mExtMailboxId);
			timeDelta -= mLastRefreshTime;

			if (timeDelta < 600000L) {
				// If time passed less than interval we must schedule next detail update
				long restartTimeout = 600000L;
				// Only a MeScreenActivity context refreshes immediately despite the recent update,
				// and the alarm is still set a full interval out.
				if (mContext instanceof MeScreenActivity) {
					performUpdate();
				}
				scheduleTimer(restartTimeout);
				mRestart = true;
			} else {
				mRestart = false;
				// performUpdate() stamps the update time, so another start() within the next
				// 600000 ms takes the deferred branch.
				performUpdate();
				scheduleTimer();
			}
		}
	}

	/**
	 * Receivers stay registered; with mAlreadyStarted false the network callbacks ignore
	 * broadcasts until start() runs again.
	 */
	public void stop() {
		if (mAlreadyStarted) {
			cancelTimer();
			mAlreadyStarted = false;
		}
	}

	/**
	 * The null checks turn a second destroy() into a no-op instead of a second unregisterReceiver
	 * call, which Android rejects with an exception.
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
	 * Only changes the id used by later refreshes and time lookups; the pending alarm is left as
	 * it is.
	 */
	public void changeExtensionId(long extMailboxId) {
		mExtMailboxId = extMailboxId;
	}

	@Override
	protected void onNetworkOn() {
		// Ignored until start() has run, so a refresher that has only been constructed does not
		// begin polling.
		if (mAlreadyStarted) {
			long timeDelta = System.currentTimeMillis();
			mLastRefreshTime = PresenceDataStore.getInstance().getLastDetailUpdateTime(mExtMailboxId);
			timeDelta -= mLastRefreshTime;

			// Same rule as start(), but without the immediate refresh for the Me screen.
			if (timeDelta < 600000L) {
				// If time passed less than interval we must schedule next status details update
				long restartTimeout = 600000L;
				scheduleTimer(restartTimeout);
				mRestart = true;
				mAlreadyStarted = true;
				setNetworkAvailable(true);
			} else {
				setNetworkAvailable(true);
				performUpdate();
				scheduleTimer();
			}
		}
	}

	@Override
	protected void onNetworkOff() {
		// Marking the network unavailable also makes onTimer() skip any alarm that still fires,
		// until onNetworkOn() restores the flag.
		if (mAlreadyStarted) {
			cancelTimer();
			setNetworkAvailable(false);
			try {
				new ClearPresenceTask().execute(mContext);
			} catch (Throwable error) {
				MktLog.e("[RC]MePresencesRefresher", ".onNetworkOff()", error);
			}
		}
	}

	@Override
	protected void onTimer() {
		// Once started this reads the cached flag, so while offline no refresh or rescheduling
		// happens; the cycle restarts only through onNetworkOn().
		if (networkAvailable()) {
			if (mRestart) {
				mRestart = false;
			}
			performUpdate();
			scheduleTimer();
		}
	}

	/**
	 * Before start(), a NetworkUtils state of NONE means unavailable and any other state means
	 * available; after start(), the value set by the callbacks is returned.
	 */
	private boolean networkAvailable() {
		if (!mAlreadyStarted) {
			NetworkUtils.NetworkState state = NetworkUtils.getNetworkState(mContext);
			if (state == NetworkUtils.NetworkState.NONE) {
				mNetworkAvailable = false;
			} else {
				mNetworkAvailable = true;
			}
		}
		return mNetworkAvailable;
	}

	private void setNetworkAvailable(boolean value) {
		mNetworkAvailable = value;
	}

	/**
	 * The time is stamped right after the task is queued, before the API call completes, and also
	 * when execute throws.
	 */
	private void performUpdate() {
		try {
			new GetPresenceTask().execute(mContext);
		} catch (Throwable error) {
			MktLog.e("[RC]MePresencesRefresher", ".onNetworkOff()", error);
		}
		PresenceDataStore.getInstance().setLastDetailUpdateTime(mExtMailboxId);
	}

	private void scheduleTimer() {

		long timeout = 600000L;
		scheduleTimer(timeout);
	}

	/**
	 * Request code 0 and the same action make this PendingIntent match the one cancelTimer()
	 * builds, so cancelling before set leaves a single alarm. Example: elapsedRealtime 5000 plus
	 * 600000 fires at 605000, counting through sleep and waking the device.
	 */
	private void scheduleTimer(long timeoutInMillis) {
		MktLog.i("[RC]MePresencesRefresher", "scheduleTimer: " + timeoutInMillis);

		long triggerTime = SystemClock.elapsedRealtime() + timeoutInMillis;
		Intent presenceIntent = new Intent("ACTION.REFRESH_CONTACT_PRESENCE");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, presenceIntent, 0);

		AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pendingIntent);
		alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
	}

	private void cancelTimer() {
		Intent presenceIntent = new Intent("ACTION.REFRESH_CONTACT_PRESENCE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, presenceIntent, 0);
		if (pendingIntent != null) {
			AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(pendingIntent);
		}
	}

	/**
	 * Empties all cached presences and update times off the UI thread; clearData() then notifies
	 * listeners.
	 */
	private class ClearPresenceTask extends AsyncTask<Object, Integer, Integer> {
		@Override
		protected Integer doInBackground(Object... params) {
			PresenceDataStore dataStore = PresenceDataStore.getInstance();
			if (dataStore != null) {
				dataStore.clearData();
			}
			return null;
		}
	}

	/**
	 * Reads mExtMailboxId when the task runs, so a changeExtensionId() made before then takes
	 * effect.
	 */
	private class GetPresenceTask extends AsyncTask<Object, Integer, Integer> {
		@Override
		protected Integer doInBackground(Object... params) {
			PresenceAPI.refreshSinglePresenceStatus(mContext, mExtMailboxId);
			return null;
		}
	}
}
