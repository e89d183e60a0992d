/*
 * onCreate fills the text and header title from the getTextId and getTitleId hooks and registers
 * itself for the header's buttons. Both ways out log a dismiss event before the screen closes.
 */
package com.ixlevan.android.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

/**
 * Shows the privacy policy, under a header whose back button closes the screen.
 */
public class PrivacyPolicy extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        ((TextView) findViewById(R.id.page_text)).setText(getTextId());
        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        header.setText(getTitleId());
        header.setButtonsClickCallback(this);
    }

    protected int getTextId() {
        return R.string.privacy_policy_text;
    }

    protected int getTitleId() {
        return R.string.settings_item_privacy_policy;
    }

    @Override
    public void onBackPressed() {
        // HARDWARE_BACK here and BACK in onLeftButtonClicked record which way the user left.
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
