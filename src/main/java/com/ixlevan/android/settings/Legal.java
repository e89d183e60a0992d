/*
 * Settings screen with two rows, privacy policy and licenses, each built from a shared row layout
 * with its label hidden. The privacy row opens a tablet or phone policy screen. Only the tablet
 * one is started for result (request 31), so onActivityResult can also close this screen when that
 * policy screen returns a canceled result. The hardware back and header back paths both set
 * RESULT_OK and log a dismiss event before closing.
 */
package com.ixlevan.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

public class Legal extends SwipeBackActivity implements
        HeaderViewBase.HeaderButtons {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal);
        buildLayout();
    }

    private void buildLayout() {
        HeaderViewBase mHeader = (HeaderViewBase) findViewById(R.id.header);
        mHeader.setButtonsClickCallback(this);
        View viewPrivacy = findViewById(R.id.about_privacy_policy);
        ((TextView) viewPrivacy.findViewById(R.id.name)).setText(R.string.settings_item_privacy_policy);
        viewPrivacy.findViewById(R.id.label).setVisibility(View.GONE);
        viewPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MktLog.d("[RC]Legal","User: Privacy Policy");
                Intent intent = new Intent();
                // On tablets the policy screen is started for result, so its outcome can close
                // Legal too. On phones it is started plainly, and returning leaves Legal open.
                if (ActivityUtils.isTablet()) {
                    intent.setClass(Legal.this, PrivacyPolicyForTablet.class);
                    startActivityForResult(intent, 31);
                }
                else {
                    intent.setClass(Legal.this, PrivacyPolicy.class);
                    startActivity(intent);
                }
            }
        });

        View viewLicence = findViewById(R.id.about_licence);
        ((TextView) viewLicence.findViewById(R.id.name)).setText(R.string.licenses_title);
        viewLicence.findViewById(R.id.label).setVisibility(View.GONE);
        viewLicence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MktLog.d("[RC]Legal","License");
                startActivity(new Intent(Legal.this, LicenseActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode 0 is Activity.RESULT_CANCELED. A policy screen that finishes without calling
        // setResult returns 0, so Legal closes as well; any other code, or any other request,
        // keeps Legal open.
        if ((requestCode == 31 && resultCode == 0)) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so whoever started
        // Legal for result receives RESULT_OK.
        setResult(RESULT_OK);
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    public void onLeftButtonClicked() {
        setResult(RESULT_OK);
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
