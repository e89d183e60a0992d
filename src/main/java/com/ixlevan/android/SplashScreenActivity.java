/*
 * Shows the start layout for about two seconds and then finishes. onCreate sets the layout and
 * queues message 0 on a handler bound to the thread that created the activity; when the message
 * arrives, the handler calls finish.
 */
package com.ixlevan.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.ringcentralapp.android.R;

public class SplashScreenActivity extends RCMActivity {

    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is handled; any other what value is ignored.
            switch (msg.what) {
                case 0:
                    EngLog.d("[RC]SplashScreenActivity", "Splash timer expired, closing..."); //$NON-NLS-1$
                    MktLog.d("[RC]SplashScreenActivity", "SplashScreenActivity finish");
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);
        MktLog.d("[RC]SplashScreenActivity","SplashScreenActivity oncreate");
        // RESULT_OK is set whether the timer closes the splash or something else does.
        setResult(Activity.RESULT_OK);
        // The delay is in milliseconds, so the splash closes about two seconds after creation.
        mHandler.sendEmptyMessageDelayed(0, 2000);
    }

}
