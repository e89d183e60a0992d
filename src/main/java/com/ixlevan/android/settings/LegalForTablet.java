/*
 * Tablet form of Legal that turns off the swipe-back feature and sizes the root layout from fixed
 * dimension resources, one pair for portrait and one for landscape. It applies the size at
 * creation and again whenever the configuration changes.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ringcentralapp.android.R;

public class LegalForTablet extends Legal {
    private LinearLayout mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	closeSwipeFeature();
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate, because Legal.onCreate sets the content view; a lookup
        // before that would return null.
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
        // Mutates the existing params object in place; the new width and height take effect on the
        // next layout pass.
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
