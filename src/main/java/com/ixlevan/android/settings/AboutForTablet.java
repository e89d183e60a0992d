/*
 * Tablet variant of the About screen that turns off swipe-back and sizes the root layout from
 * dimension values chosen by orientation, both when created and on each configuration change.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ringcentralapp.android.R;

public class AboutForTablet extends About {

    private RelativeLayout mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the base onCreate inflates and wires the layout.
        closeSwipeFeature();
        super.onCreate(savedInstanceState);
        
        // mRootView must be set before initPortrait or initLandscape runs, since both read its
        // layout params.
        mRootView = (RelativeLayout) findViewById(R.id.rootView);
        Configuration newConfig = getResources().getConfiguration();
        // Any orientation other than portrait, including undefined, uses the landscape sizes.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initPortrait();
        } else {
            initLandscape();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only when the activity handles orientation changes itself; otherwise
        // the activity is recreated and onCreate picks the sizes.
        super.onConfigurationChanged(newConfig);
        
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initPortrait();
        } else {
            initLandscape();
        }
    }

    private void initPortrait() {
        // Changes the existing params object in place rather than setting a new one.
        ViewGroup.LayoutParams lp = mRootView.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
    }
    
    private void initLandscape() {
        ViewGroup.LayoutParams lp = mRootView.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
    }
}
