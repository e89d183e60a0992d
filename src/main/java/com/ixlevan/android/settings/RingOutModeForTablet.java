/*
 * Resizes the root view of the RingOut mode screen for tablets, using width and height dimensions
 * chosen by the current orientation. The size is applied once after the parent's onCreate, and
 * again on each configuration change delivered to the activity.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ringcentralapp.android.R;

public class RingOutModeForTablet extends RingOutMode {
    private RelativeLayout mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // disable swipe activity feature
        closeSwipeFeature();

        super.onCreate(savedInstanceState);

        // The parent's layout must contain rootView as a RelativeLayout, and it is looked up only
        // after super.onCreate.
        mRootView = (RelativeLayout) findViewById(R.id.rootView);
        Configuration newConfiguration = getResources().getConfiguration();
        // Any orientation other than portrait, including undefined, uses the landscape size.
        if (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initPortrait();
        } else {
            initLandscape();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initPortrait();
        } else {
            initLandscape();
        }
    }

    private void initPortrait() {
        // Changes the view's existing layout params in place, using pixel sizes taken from
        // dimension resources.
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
