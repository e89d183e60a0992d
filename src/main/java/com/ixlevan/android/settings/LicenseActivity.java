package com.ixlevan.android.settings;

import android.os.Bundle;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

/**
 * Shows the licences of the libraries the app uses, under a header whose back button closes the screen.
 */
public class LicenseActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_activity);
        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        header.setText(R.string.licenses_title);
        header.setButtonsClickCallback(this);
    }

    @Override
    public void onBackPressed() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    public void onLeftButtonClicked() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finish();
    }

    @Override
    public void onRightButtonClicked() {
    }

    @Override
    public void onMenuButtonClicked() {
    }
}
