/*
 * Lets the user choose between a personal and a company call log filter through two checkable rows
 * that exclude each other. onCreate reads the ring-out extra and the views, then
 * initViewForChooseCallLogType sets the starting check state from the passed type and wires the
 * click handlers. The header's right button either saves the choice as the default call log type
 * or, when the screen was opened from ring-out, hands it back to the caller; in both cases the
 * screen then closes.
 */
package com.ixlevan.android.calllog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

public class SetFilterActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    private static final String LOG_TAG = "[RC]SetFilterActivity";

    private HeaderViewBase mHeaderViewBase;
    private CheckedTextView mPeronalTab;
    private CheckedTextView mCompanyTab;

    /**
     * Taken from the "is_from_ringout" extra; decides whether the choice is saved or returned to
     * the caller.
     */
    private boolean mIsFromRingOut = false;

    @SuppressWarnings("unused")
    private int mGroupType = 3;


    /**
     * Type passed in by the caller: 0 checks the personal row and any other value checks the
     * company row.
     */
    private int mCallLogType = 0;
    /**
     * 0 means personal and 1 means company; this is sent back as the result extra when the screen
     * was opened from ring-out.
     */
    private int mIsSelectPersonal = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_filters_layout);

        mIsFromRingOut = getIntent().getBooleanExtra("is_from_ringout", false);

        mHeaderViewBase = (HeaderViewBase) findViewById(R.id.extension_groups_header);
        mPeronalTab = (CheckedTextView) findViewById(R.id.set_personal);
        mCompanyTab = (CheckedTextView) findViewById(R.id.set_company);

        initViewForChooseCallLogType();
    }

    private void initViewForChooseCallLogType() {
        // The extra key is read exactly as "Call Log tpye"; a caller using any other key gets the
        // default of 0, which selects the personal row.
        mHeaderViewBase.setButtonsClickCallback(this);

        mCallLogType = getIntent().getIntExtra("Call Log tpye", 0);

        mPeronalTab.setText(R.string.filter_name_personal);
        mCompanyTab.setText(R.string.filter_name_company);

        if (mCallLogType == 0) {
            mPeronalTab.setChecked(true);
            mCompanyTab.setChecked(false);
            mIsSelectPersonal = 0;
        } else {
            mPeronalTab.setChecked(false);
            mCompanyTab.setChecked(true);
            mIsSelectPersonal = 1;
        }

        // Clicking an unchecked row toggles both rows, so exactly one stays checked; clicking the
        // row that is already checked does nothing.
        mPeronalTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((CheckedTextView) v).isChecked()) {
                    mIsSelectPersonal = 0;
                    mPeronalTab.toggle();
                    mCompanyTab.toggle();
                }
            }
        });

        mCompanyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((CheckedTextView) v).isChecked()) {
                    mIsSelectPersonal = 1;
                    mPeronalTab.toggle();
                    mCompanyTab.toggle();
                }
            }
        });
    }


    /**
     * When opened from ring-out, the selection is returned under the "set filter result" key with
     * RESULT_CANCELED and nothing is saved; otherwise the checked row is saved as the default.
     */
    @Override
    public void onRightButtonClicked() {
        if (!mIsFromRingOut) {
            saveCallLogTypes();
        } else {
            Intent data = new Intent();
            data.putExtra("set filter result", mIsSelectPersonal);
            setResult(Activity.RESULT_CANCELED, data);
        }
        this.finish();
    }

    @Override
    public void onMenuButtonClicked() {
    }

    @Override
    public void onLeftButtonClicked() {
    }

    /**
     * Saves according to the checked state of the personal row, not mCallLogType, which is only
     * logged here.
     */
    private void saveCallLogTypes() {
        MktLog.d(LOG_TAG, "saveCallLogTypes type : " + mCallLogType);
        if (mPeronalTab.isChecked()) {
            RCMProviderHelper.saveDefaultCallLogType(this, 0);
        } else {
            RCMProviderHelper.saveDefaultCallLogType(this, 1);
        }
    }

    /**
     * Records a hardware-back dismiss event, then the default back handling closes the screen
     * without saving or setting a result.
     */
    @Override
    public void onBackPressed() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

}
