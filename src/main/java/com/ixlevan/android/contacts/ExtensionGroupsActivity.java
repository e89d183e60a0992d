package com.ixlevan.android.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

public class ExtensionGroupsActivity extends SwipeBackActivity implements
        HeaderViewBase.HeaderButtons {
    private HeaderViewBase mHeaderViewBase;
    
    private CheckedTextView mUserExtensionItem;
    private CheckedTextView mDepartmentExtensionItem;
    
    /**
     * Bitmask of selected groups; 3 (both) until the saved value is loaded.
     */
    private int mGroupType = 3;
    
    /**
     * True only when the mask is 3, so the left header button offers "hide all" instead of "select
     * all".
     */
    private boolean isSelectAllItem;
    
    private int mFromSelectorType;
    
    private CurrentCallEndedReceiver mCallEndedReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.extension_groups_layout);

        mHeaderViewBase = (HeaderViewBase)findViewById(R.id.extension_groups_header);
        mUserExtensionItem = (CheckedTextView)findViewById(R.id.button_user_extensions_group);
        mDepartmentExtensionItem = (CheckedTextView)findViewById(R.id.button_department_extensions_group);
        
        
        isSelectAllItem = true;
        
        // Views must already be found here, because the listeners and the refresh below use them.
        listenerButton();
        initReceiver(getIntent());
        
        // Loads the saved mask and checks the items to match it.
        refreshItemSelectState(RCMProviderHelper.getExtensionGroupsType(this));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (mCallEndedReceiver != null) {
            unregisterReceiver(mCallEndedReceiver);
            mCallEndedReceiver = null;
        }
    }
    
    /**
     * Stores the type, sets both check states and the select-all flag from it, then sets the left
     * header label. A value outside 0..3 is still stored, but the items and the flag keep their
     * earlier state.
     */
    private void refreshItemSelectState(int type) {
        mGroupType = type;
        switch (mGroupType) {
            case 0: 
                mUserExtensionItem.setChecked(false);
                mDepartmentExtensionItem.setChecked(false);
                isSelectAllItem = false;
                break;
            case 1: 
                mUserExtensionItem.setChecked(true);
                mDepartmentExtensionItem.setChecked(false);
                isSelectAllItem = false;
                break;
            case 2: 
                mUserExtensionItem.setChecked(false);
                mDepartmentExtensionItem.setChecked(true);
                isSelectAllItem = false;
                break;
            case 3:
                mUserExtensionItem.setChecked(true);
                mDepartmentExtensionItem.setChecked(true);
                isSelectAllItem = true;
                break;
            default:
                break;
        }
        
        // The label offers the opposite action: "hide all" when everything is selected, otherwise
        // "select all".
        if (isSelectAllItem) {
            mHeaderViewBase.setLeftText(R.string.group_top_left_hide_all);
        } else {
            mHeaderViewBase.setLeftText(R.string.group_top_left_select_all);
        }
    }
    
    /**
     * Rebuilds the mask from the check states; for example, only department checked gives 0 + 2 =
     * 2, and both checked give 1 + 2 = 3.
     */
    private int getGroupType() {
        int type = 0;
        if (mUserExtensionItem.isChecked()) {
            type += 1;
        }
        if (mDepartmentExtensionItem.isChecked()) {
            type += 2;
        }
        return type;
    }

    private void listenerButton() {
        mHeaderViewBase.setButtonsClickCallback(this);
        mUserExtensionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle first, so that getGroupType reads the new state.
                mUserExtensionItem.toggle();
                refreshItemSelectState(getGroupType());
            }
        });
        
        mDepartmentExtensionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               
                mDepartmentExtensionItem.toggle();
                refreshItemSelectState(getGroupType());
            }
        });
    }
    
    private void initReceiver(Intent intent) {
        // Without the extra the type is -1, so no receiver is registered.
        mFromSelectorType = intent.getIntExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", -1);
        
        // Opened from a current call: close when that call finishes
        if (mFromSelectorType == 4) {
            mCallEndedReceiver = new CurrentCallEndedReceiver();
            IntentFilter intentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_CURRENT_CALL_FINISHED");
            registerReceiver(mCallEndedReceiver, intentFilter);
        }
    }
    
    private class CurrentCallEndedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any non-null broadcast matching the filter closes the screen.
            if (intent != null) {
                finish();
            }
        }
        
    }

    @Override
    public void onRightButtonClicked() {
        // Saves before finishing so the stored mask reflects what is on screen.
        saveExtensionGroups();
        finish();
    }

    @Override
    public void onMenuButtonClicked() {

    }

    @Override
    public void onLeftButtonClicked() {
        // With everything selected, the button clears all (0); from any partial state, for example
        // only users (1), it selects both (3).
        if (isSelectAllItem) {
            mGroupType = 0;
        } else {
            mGroupType = 3;
        }
        refreshItemSelectState(mGroupType);
    }

    @Override
    public void onBackPressed() {
        // Logs the dismissal as a hardware back press before the normal back handling.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

    private void saveExtensionGroups() {
        MktLog.d("[RC]ExtensionGroupsActivity",
                "saveExtensionGroups type : " + mGroupType);
        // Stores the current mask, which onCreate later loads with getExtensionGroupsType.
        RCMProviderHelper.saveExtensionGroupsType(this, mGroupType);
    }
    
    
}
