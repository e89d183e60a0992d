/*
 * Handles the poll alarm by starting a new named thread. The thread calls
 * RCMProviderBase.openDatabaseConnectionIfNeeded and then passes EVENT_TIMER to the poll policy,
 * so this work runs off onReceive.
 */
package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.provider.RCMProviderBase;

import java.util.concurrent.atomic.AtomicInteger;

public class CallLogRepeatingAlarmReceiver extends BroadcastReceiver {
    /**
     * Numbers the worker threads so that each one gets a distinct name.
     */
    private static final AtomicInteger sThreadCounter = new AtomicInteger();

    @Override
    public void onReceive(final Context context, Intent intent) {
        MktLog.d("[RC]CallLogRepeatingAlarmReceiver", "onReceive(). Get account state polling timer expired");
        new Thread(new Runnable() {
            @Override
            public void run() {
                RCMProviderBase.openDatabaseConnectionIfNeeded();
                CallLogPollPolicy.getInstance(context).handleEvent(context, CallLogPollPolicy.EVENT_TIMER);
            }
        }, "[RC]CallLogRepeatingAlarmReceiver-thread-" + sThreadCounter.incrementAndGet()).start();
    }
}
