/*
 * Debounces network request end broadcasts into one onUpdateRequest call on the target. The call
 * runs on the main thread through a handler that holds at most one pending Runnable.
 */
package com.ixlevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks a screen to refresh when a network request ends (NETWORK_REQUEST_END). Broadcasts that
 * come within the delay of each other give one refresh, the delay after the last of them.
 */
public class UpdateRequestReceiver extends BroadcastReceiver {
    public static final String ACTION_NETWORK_REQUEST_END = "com.ringcentralapp.android.intent.action.NETWORK_REQUEST_END";

    private final Updatable mTarget;
    private final long mDelayMs;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            mTarget.onUpdateRequest();
        }
    };

    public UpdateRequestReceiver(Updatable target, int delayMs) {
        mTarget = target;
        mDelayMs = delayMs;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_NETWORK_REQUEST_END.equals(intent.getAction())) {
            // Dropping the pending run before posting again is what merges a burst: with a 500 ms
            // delay, broadcasts at 0 and 300 ms give one refresh at 800 ms.
            mHandler.removeCallbacks(mUpdate);
            mHandler.postDelayed(mUpdate, mDelayMs);
        }
    }
}
