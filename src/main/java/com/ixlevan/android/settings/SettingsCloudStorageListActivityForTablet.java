/*
 * Tablet version of the cloud storage list: it turns off swipe-back before the base setup. It then
 * gives the root LinearLayout a fixed width and height from dimension resources for the current
 * orientation, both at creation and on each configuration change the activity receives.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ringcentralapp.android.R;

public class SettingsCloudStorageListActivityForTablet extends SettingsCloudStorageListActivity {
	private LinearLayout mRootView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before the base onCreate runs its layout and header setup.
		closeSwipeFeature();
		super.onCreate(savedInstanceState);
		
		mRootView = (LinearLayout)findViewById(R.id.rootView);
		

		// Any orientation other than portrait, including undefined, gets the landscape sizes.
		Configuration cfg = getResources().getConfiguration();
		if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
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
		ViewGroup.LayoutParams params = mRootView.getLayoutParams();
		// getDimensionPixelOffset truncates the dimension to whole pixels.
		params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
		params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
	}

	private void initLandscape() {
		ViewGroup.LayoutParams params = mRootView.getLayoutParams();
		params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
		params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
	}
}
