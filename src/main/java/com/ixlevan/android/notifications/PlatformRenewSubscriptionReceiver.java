/*
 * Runs when the renewal alarm set by PlatformConnection fires. Each broadcast starts a new
 * numbered thread that opens the database connection if needed and sends NotificationService the
 * renew command. Any Throwable on that thread is logged.
 */
package com.ixlevan.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.provider.RCMProviderBase;

import java.util.concurrent.atomic.AtomicInteger;

public class PlatformRenewSubscriptionReceiver extends BroadcastReceiver {
    /**
     * Numbers the worker threads for their names only; the atomic counter keeps names distinct
     * when broadcasts arrive close together.
     */
    private static final AtomicInteger sThreadCounter = new AtomicInteger();
    
    public PlatformRenewSubscriptionReceiver() {
        super();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        
        final Runnable run = new Runnable() {

            @Override
            public void run() {
                try {
                    RCMProviderBase.openDatabaseConnectionIfNeeded();
                    NotificationService.onCommand(context, "NS.TEST_RENEW_SUBSCRIPTION");
                    
                } catch (Throwable t) {
                    MktLog.e("[RC]PlatformRenewSubscriptionReceiver",
                            "Try renew subscription.", t);
                }
                
            }
        }; 
            
        final Thread thread = new Thread(run, "[RC]PlatformRenewSubscriptionReceiver-thread-"
                + sThreadCounter.incrementAndGet());
        
        thread.start();

    }
}
