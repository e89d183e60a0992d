/*
 * Tablet form of PrivacyPolicy that disables swipe-back and sizes the root LinearLayout from
 * portrait or landscape dimension resources. It applies the size on creation and again on each
 * handled configuration change. Legal starts it for result, so finishing it with a canceled result
 * also closes Legal.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ringcentralapp.android.R;

public class PrivacyPolicyForTablet extends PrivacyPolicy {
    private LinearLayout mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	closeSwipeFeature();
        super.onCreate(savedInstanceState);
        // Relies on the layout set by PrivacyPolicy's onCreate containing rootView as a
        // LinearLayout; otherwise the cast fails.
        mRootView = (LinearLayout) findViewById(R.id.rootView);
        
        Configuration mConfig = getResources().getConfiguration();
        if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            initPortrait();
        else
            initLandscape();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            initPortrait();
        else
            initLandscape();
    }

    private void initPortrait() {
        // Changes the existing params object rather than assigning new ones; the size applies at
        // the next layout.
        ViewGroup.LayoutParams layoutParams = mRootView.getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
        layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
    }

    private void initLandscape() {
        ViewGroup.LayoutParams layoutParams = mRootView.getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
        layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
    }
}
