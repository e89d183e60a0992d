/*
 * Lets the user pick a presence status from three rows, each with a check mark, and hands the
 * choice back to the caller. The "presenceStatus" extra chooses the first check mark shown. A tap
 * on a row stores the new status, shows only that row's check, puts the status back into the same
 * extra with RESULT_OK and closes the screen. The top-left button closes without setting a result.
 * The root panel follows orientation and uses the same dimension resources as the tablet profile
 * screen.
 */
package com.ixlevan.android.profile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ringcentralapp.android.R;

public class StatusActivityForTablet extends SwipeBackActivity implements View.OnClickListener {

	private LinearLayout mRootView;
	private ImageButton btnTopLeftImage;
	private ImageView mAvailableView;
	private ImageView mBusyView;
	private ImageView mInvisibleView;
	private String mNewPresenceStatus;// Busy, Available or Offline

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike the tablet profile screen, this activity switches swipe off after super.onCreate
		// rather than before it.
		closeSwipeFeature();
		
		setContentView(R.layout.status_activity_layout_for_tablet);
		mRootView = (LinearLayout) findViewById(R.id.root_view);
		btnTopLeftImage = (ImageButton) findViewById(R.id.btnTopLeftImage);
		btnTopLeftImage.setOnClickListener(this);
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			initPortrait();
		} else {
			initLandscape();
		}
		
		findViewById(R.id.layout_available).setOnClickListener(this);
		mAvailableView = (ImageView) findViewById(R.id.iv_available_check);
		findViewById(R.id.layout_busy).setOnClickListener(this);
		mBusyView = (ImageView) findViewById(R.id.iv_busy_check);
		findViewById(R.id.layout_invisible).setOnClickListener(this);
		mInvisibleView = (ImageView) findViewById(R.id.iv_invisible_check);
		
		// A missing or unrecognised extra matches no branch, so the check marks stay as the layout
		// inflates them.
		mNewPresenceStatus = getIntent().getStringExtra("presenceStatus");
		if ("Available".equals(mNewPresenceStatus)) {
			showAvailable();
		} else if ("Busy".equals(mNewPresenceStatus)) {
			showBusy();
		} else if ("Offline".equals(mNewPresenceStatus)) {
			showInvisible();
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
		ViewGroup.LayoutParams vlp = mRootView.getLayoutParams();
		vlp.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
		vlp.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
	}
	
	private void initLandscape() {
		ViewGroup.LayoutParams vlp = mRootView.getLayoutParams();
		vlp.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
		vlp.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
	}
	
	/**
	 * showAvailable, showBusy and showInvisible each leave exactly one of the three check marks
	 * visible.
	 */
	private void showAvailable() {
		mAvailableView.setVisibility(View.VISIBLE);
		mBusyView.setVisibility(View.GONE);
		mInvisibleView.setVisibility(View.GONE);
	}
	
	private void showBusy() {
		mAvailableView.setVisibility(View.GONE);
		mBusyView.setVisibility(View.VISIBLE);
		mInvisibleView.setVisibility(View.GONE);

	}
	
	private void showInvisible() {
		mAvailableView.setVisibility(View.GONE);
		mBusyView.setVisibility(View.GONE);
		mInvisibleView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// The launching intent is reused as the result, so any other extras it carries go back to
		// the caller along with the status.
		Intent intent = getIntent();
		
		switch (v.getId()) 
		{
		case R.id.btnTopLeftImage:
			finish();
			// Returning here skips setResult, so the caller gets Android's default cancelled
			// result.
			return;
		case R.id.layout_available:
			mNewPresenceStatus = "Available";
			showAvailable();
			break;
		case R.id.layout_busy:
			mNewPresenceStatus = "Busy";
			showBusy();
			break;
		case R.id.layout_invisible:
			mNewPresenceStatus = "Offline";
			showInvisible();
			break;
		// A click from any other view still falls through, returns the unchanged status with
		// RESULT_OK and finishes.
		default:
			break;
		}
		
		intent.putExtra("presenceStatus", mNewPresenceStatus);
		setResult(RESULT_OK, intent);
		
		finish();
	}
}
