package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.provider.RCMProviderBase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each alarm is handled on its own new thread, not a pool, so overlapping alarms can run
 * concurrently.
 */
public class RepeatingAlarmReceiver extends BroadcastReceiver {

	static private final AtomicInteger sThreadCounter = new AtomicInteger();

	@Override
	public void onReceive(Context context, Intent intent) {
		MktLog.d("[RC]RepeatingAlarmReceiver", "onReceive(). Get account state polling timer expired");

		// Always run polling handling in a new thread.
		// By default Android spawns all components in main process'
		// main thread.
		final Context fContext = context;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The database connection must be opened on this worker thread before PollPolicy
				// uses the provider.
				RCMProviderBase.openDatabaseConnectionIfNeeded(); // force
																	// database
																	// open
																	// for this
																	// thread
				PollPolicy.getInstance().handleEvent(fContext, PollPolicy.EVENT_TIMER);
			}
		}, "[RC]RepeatingAlarmReceiver-thread-" + sThreadCounter.incrementAndGet()).start();
	}
}
