/*
 * On tablets, sizes the settings screen's root layout to fixed dimension resources chosen by
 * orientation, once after the base Settings onCreate and again on each configuration change
 * delivered to the activity. Both init methods edit the root view's existing LayoutParams in
 * place, so mRootView must be looked up before either runs.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ringcentralapp.android.R;

public class SettingsForTablet extends com.ixlevan.android.settings.Settings {

    private RelativeLayout mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        closeSwipeFeature();
        super.onCreate(savedInstanceState);
        // The root view comes from the layout set up by the base onCreate, so it is looked up only
        // after super.onCreate.
        mRootView = (RelativeLayout) findViewById(R.id.rootView);
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initPortrait();
        } else {
            initLandscape();
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initPortrait();
        } else {
            initLandscape();
        }
    }
    private void initPortrait() {
        ViewGroup.LayoutParams params = mRootView.getLayoutParams();
        // getDimensionPixelOffset converts each dimension to whole pixels by truncation.
        params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
        params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
    }
    private void initLandscape() {
        ViewGroup.LayoutParams params = mRootView.getLayoutParams();
        params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
        params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
    }
}
