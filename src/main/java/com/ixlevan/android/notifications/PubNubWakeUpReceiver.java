/*
 * Logs each broadcast and forwards it as one named command; the contents of the intent are never
 * read.
 */
package com.ixlevan.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the wake-up alarm that NotificationManager.scheduleWakeUpAlarm sets and hands it to
 * NotificationService as the wake-up command, which checks the connection and the subscription.
 * Any throw is swallowed so the broadcast never crashes.
 */
public class PubNubWakeUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PubNubLog.info("[RC]PubNubWakeUpReceiver", "onReceive()");
            NotificationService.onCommand(context, "NS.WakeUpCmd");
        } catch (Throwable t) {
            // Catching Throwable takes in errors as well as exceptions, so any failure of the
            // command ends here as a log line.
            PubNubLog.error("[RC]PubNubWakeUpReceiver", "onReceive : error : " + t.toString());
        }
    }
}
