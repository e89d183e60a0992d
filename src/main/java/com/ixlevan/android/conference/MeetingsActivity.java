/*
 * Screen that points users to a separate meetings app. Its launch button opens the app when it is
 * installed and otherwise sends the user to the store or a browser. Header buttons handle back and
 * the main menu. Both back paths record the dismiss action type before finishActivity logs the
 * finish and closes the screen with the swipe-back scroll.
 */
package com.ixlevan.android.conference;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.ChromeHelper;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.RCMPackageUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

public class MeetingsActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {
    private Button mBtnLaunch;
    private HeaderViewBase mHeader;
    private int mDisplayOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDisplayOrientation = DeviceUtils.getDisplayOrientation(this);
        setContentView(R.layout.meetings_activity);
        super.onlySwipeTopEdgeFeature();
        mBtnLaunch = (Button) findViewById(R.id.btn_launch);
        mBtnLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One package name drives the installed check, the launch and the store lookup, so
                // all three must be changed together.
                if (RCMPackageUtils.isAppInstalled(MeetingsActivity.this,"com.ixlevan.meetings")) {
                    RCMPackageUtils.startApplication(MeetingsActivity.this,"com.ixlevan.meetings");
                }else{
                    ChromeHelper.startGoogleStoreOrBrowser(MeetingsActivity.this,"com.ixlevan.meetings");
                }
            }
        });
        mHeader = (HeaderViewBase) findViewById(R.id.top_tilte);
        mHeader.setButtonsClickCallback(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The action type is set before finishActivity so that the finish log records how the user
        // left.
        mDismissLog.setActionType(ActivityDismissLog.ActionType.HARDWARE_BACK);
    	finishActivity();
    }

    @Override
    public void onRightButtonClicked() {
    }

    @Override
    public void onLeftButtonClicked() {
        mDismissLog.setActionType(ActivityDismissLog.ActionType.BACK);
    	finishActivity();
    }

    @Override
    public void onMenuButtonClicked() {
    	// Opens the main menu through a broadcast, and this activity stays open.
    	Intent intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_OPEN_MAIN_MENU");
    	sendBroadcast(intent);
    }
    
    /**
     * Shared exit path for the hardware back button and the header's left button. It logs the
     * finish, then closes the screen with the swipe-back scroll instead of calling finish
     * directly.
     */
    private void finishActivity() {
        mDismissLog.onActivityFinish();
        scrollToFinishActivity();
    }
}
