/*
 * Tablet variant that turns off swipe-back and sizes the root view from dimension resources chosen
 * by orientation, once at creation and again after each configuration change, on top of the phone
 * screen's load and save behavior.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ringcentralapp.android.R;

public class VoipSettingsForTablet extends VoipSettings {

    private RelativeLayout mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so it precedes setting the content view.
        closeSwipeFeature();
        super.onCreate(savedInstanceState);
        // Looked up only after super.onCreate has set the content view; earlier it would not be
        // found.
        mRootView = (RelativeLayout) findViewById(R.id.rootView);
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initPortrait();
        } else {
            initLandscape();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The superclass saves the settings before the root view is resized.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initPortrait();
        } else {
            initLandscape();
        }
    }

    /**
     * Writes the portrait width and height into the root view's existing layout params object.
     */
    private void initPortrait() {
        ViewGroup.LayoutParams params = mRootView.getLayoutParams();
        params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
        params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
    }

    private void initLandscape() {
        ViewGroup.LayoutParams params = mRootView.getLayoutParams();
        params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
        params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
    }
}
