/*
 * Sizes the profile screen's root view as a fixed-size tablet panel, using portrait or landscape
 * dimensions when the activity is created and again on each orientation change.
 */
package com.ixlevan.android.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ringcentralapp.android.R;

public class MeScreenActivityForTablet extends MeScreenActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		closeSwipeFeature();
		super.onCreate(savedInstanceState);
		// mRootView is only available once super.onCreate has run, so sizing must come after it.
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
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
		// The root's existing LayoutParams object is changed in place; initLandscape does the same
		// with the landscape dimensions.
		ViewGroup.LayoutParams vlp = mRootView.getLayoutParams();
		vlp.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
		vlp.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
	}
	
	private void initLandscape() {
		ViewGroup.LayoutParams vlp = mRootView.getLayoutParams();
		vlp.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
		vlp.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
	}
	
	@Override
	public ViewGroup getViewRootForTip() {
		return mRootView;
	}
	
}
