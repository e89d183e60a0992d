/*
 * Each received broadcast calls NotificationManager.onReleaseCpuAlarm with the receiver's context.
 * Any Throwable thrown there is caught and ignored.
 */
package com.ixlevan.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PubNubReleaseCpuReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            NotificationManager.onReleaseCpuAlarm(context);
        } catch (Throwable ignored) {
        }
    }
}
