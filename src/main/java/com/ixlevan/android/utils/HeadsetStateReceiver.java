/*
 * Receives headset plug broadcasts, logs the headset name, connection and microphone extras, and
 * passes the raw state to onHeadsetStateChange, which is empty here and can be overridden by
 * subclasses.
 */
package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.MktLog;

public class HeadsetStateReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetStateReceiver";
    
    protected boolean mConnected;

    public boolean isConnected() {
        return mConnected;
    }

    private static final String EXTRA_HEADSET_STATE = "state";
    private static final String EXTRA_HEADSET_NAME = "name";
    private static final String EXTRA_HEADSET_MIC = "microphone";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {

            // A missing state extra reads as 0 and is logged as disconnected; a missing microphone
            // extra reads as 1 and is logged as having a mic.
            int state = intent.getIntExtra(EXTRA_HEADSET_STATE, 0);
            String name = intent.getStringExtra(EXTRA_HEADSET_NAME);
            
            int microphone = intent.getIntExtra(EXTRA_HEADSET_MIC, 1);

            MktLog.i(TAG, "HeadsetStateReceiver(), name : " + name + (state == 0 ? ", disconnected" : ", connected") + (microphone == 0 ? ", without mic" : ", has mic"));
            onHeadsetStateChange(state);
        }
    }

    protected void onHeadsetStateChange(int state) {
    }

}
