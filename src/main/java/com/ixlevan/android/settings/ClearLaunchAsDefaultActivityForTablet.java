/*
 * Sets the root view of the inherited clear-defaults screen to fixed pixel sizes that depend on
 * screen orientation. It applies the portrait or landscape sizes when the screen is created and
 * again on each configuration change. The root view is looked up only after super.onCreate,
 * because both resize helpers read that view's layout parameters.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ringcentralapp.android.R;

public class ClearLaunchAsDefaultActivityForTablet extends ClearLaunchAsDefaultActivity {

    private LinearLayout mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // closeSwipeFeature runs before the superclass sets up the screen.
        closeSwipeFeature();
        super.onCreate(savedInstanceState);
        mRootView = (LinearLayout) findViewById(R.id.rootView);

        Configuration configuration = getResources().getConfiguration();
        // Any orientation that is not portrait, including square or undefined, gets the landscape
        // sizes.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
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
        // The width and height are written into the existing layout parameters object, which the
        // view already holds, so no new parameters object is set.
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
