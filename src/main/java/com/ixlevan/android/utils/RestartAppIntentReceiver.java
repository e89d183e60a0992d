/*
 * registerRestartEvent builds a receiver bound to one activity and registers it on that activity.
 * A restart broadcast then finishes that activity. The screen must call destroy before it goes
 * away, which unregisters the receiver and drops the activity.
 */
package com.ixlevan.android.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Closes the screen it is registered for when the application UI restarts (the restart sends
 * ACTION_RESTART_APP), so that no screen of the old session stays behind the sign-in screen.
 */
public class RestartAppIntentReceiver extends BroadcastReceiver {
    /**
     * The restart broadcast must send exactly this action, or the receiver never matches it.
     */
    public static final String ACTION_RESTART_APP = "com.ringcentralapp.android.intent.action.RESTART_APP";

    private Activity mActivity;

    private RestartAppIntentReceiver(Activity activity) {
        mActivity = activity;
    }

    public static RestartAppIntentReceiver registerRestartEvent(Activity activity) {
        RestartAppIntentReceiver receiver = new RestartAppIntentReceiver(activity);
        // The filter holds only ACTION_RESTART_APP, so this receiver hears no other broadcast.
        activity.registerReceiver(receiver, new IntentFilter(ACTION_RESTART_APP));
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // After destroy mActivity is null, so a broadcast that is still being delivered does
        // nothing.
        if (mActivity != null && ACTION_RESTART_APP.equals(intent.getAction())) {
            mActivity.finish();
        }
    }

    public void destroy() {
        if (mActivity != null) {
            try {
                // A receiver that was never registered, or was already unregistered, makes
                // unregisterReceiver throw IllegalArgumentException, which is ignored here.
                mActivity.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // was not registered
            }
            mActivity = null;
        }
    }
}
