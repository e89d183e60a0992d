/*
 * Base fragment that binds to the host activity on attach, then reads orientation and a
 * small-device flag on create to show or hide the shared banner. It registers the title-bar
 * photo's presence observer on resume and removes it on pause. Orientation changes feed the
 * onScreenRotation hook, and the remaining methods are defaults that subclasses override.
 * setBannerView and mRCTitleBar must be set before onCreate and onResume run.
 */
package com.lorsatec.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.rcfragments.RingOutFragment;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.tutorial.TutorialFragment;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.ui.widget.HeaderPhotoView;
import com.ringcentralapp.android.R;

/**
 * Base class for the fragments hosted by the main activity.
 */
public class RCFragment extends TutorialFragment {

    protected boolean mIsSmallDevice = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement RCMainInterface and be a IxleVanMain, otherwise
        // attaching throws ClassCastException.
        mRCMainInterface = (RCMainInterface)activity;
        mActivity = (IxleVanMain)activity;
    }

    // obtain a current screen's direction(horizontal/vertical)
    private int mCurrentOrig = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored so onConfigurationChanged can tell a rotation apart from other configuration
        // changes.
        mCurrentOrig = getResources().getConfiguration().orientation;
        // Depends on mActivity, so onAttach must have run first.
        mIsSmallDevice = DeviceUtils.isSmallDevice(mActivity);
        if (mIsSmallDevice) {
            // On small devices the RingOut fragment hides the banner and calls handleBanner(true),
            // while every other fragment shows it with handleBanner(false); mRCMBanner must
            // already be set at this point.
            if (this instanceof RingOutFragment) {
                mRCMBanner.setVisibility(View.GONE);
                mRCMBanner.handleBanner(true);
            } else {
                mRCMBanner.setVisibility(View.VISIBLE);
                mRCMBanner.handleBanner(false);
            }
        }
    }

    protected LorsaTecTitleBar mRCTitleBar;

    protected RCMBanner mRCMBanner;

    private HeaderPhotoView mHeaderPhotoView;

    @Override
    public void onResume() {
        super.onResume();

        // Kept in a field so onPause unregisters the same view that was registered here.
        mHeaderPhotoView = (HeaderPhotoView)mRCTitleBar
                .findViewById(R.id.title_bar_photo);
        if (null != mHeaderPhotoView) {
            mHeaderPhotoView.updateHeadPhotoView();
            mHeaderPhotoView.registerPresenceObserver();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the null check in onResume, so a pause without a prior registration does
        // nothing.
        if (null != mHeaderPhotoView) {
            mHeaderPhotoView.unregisterPresenceObserver();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only an orientation change triggers the hook: portrait to landscape calls
        // onScreenRotation once, while a change that keeps the orientation does not.
        if (mCurrentOrig != newConfig.orientation) {
            mCurrentOrig = newConfig.orientation;
            onScreenRotation();
        }
    }

    /**
     * Hook for subclasses; it does nothing by default.
     */
    public void onScreenRotation() {

    }

    /**
     * Default returns false; subclasses override it.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onProcessUriScheme(boolean turnBySmsPreference, Intent intent) {
    }

    private int mFragmentId;

    public void setFragmentId(int lastId) {
        mFragmentId = lastId;
    }

    public RCMainInterface mRCMainInterface;

    public IxleVanMain mActivity;

    public void onFragmentActivityResult(int requestCode, int resultCode,
            Intent data) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean fragmentDispatchKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    public void onFragmentSaveInstanceState(Bundle outState) {

    }

    public void onFragmentRestart() {

    }

    /**
     * Default returns null, so no dialog is built unless a subclass overrides it.
     */
    public Dialog onCreateDialog(int alertDialogStandardItemFour) {
        return null;
    }

    public void setBannerView(RCMBanner bannerView) {
        mRCMBanner = bannerView;
    }

    public void onNewIntent(Intent intent) {
    }

    public void changeBottomBar(int wichType) {
        // Uses getActivity(), which is null when the fragment is detached, so the call is then
        // skipped.
        IxleVanMain mainActivity = (IxleVanMain)this.getActivity();
        if (null != mainActivity) {
            mainActivity.changeBottomBar(wichType);
        }
    }

    public boolean isPopMenuShowing() {
        // Relies on mActivity being set by onAttach.
        return mActivity.isPopMenuShowing();
    }
}
