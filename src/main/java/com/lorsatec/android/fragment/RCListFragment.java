/*
 * Gives every list fragment of the main screen a set of hooks that do nothing by default, which
 * the host activity calls on the fragment it shows, plus typed references to that host taken in
 * onAttach. It turns configuration changes into onScreenRotation calls, but only when the
 * orientation differs from the one recorded in onCreate or at the last change. The default hooks
 * consume nothing and return false or null.
 */
package com.lorsatec.android.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.utils.RCMBanner;

/**
 * Base class for the list fragments hosted by the main activity; it offers the hooks that
 * RCFragment offers, which the main activity calls for the fragment shown.
 */
public class RCListFragment extends ListFragment {

    public RCMainInterface mRCMainInterface;

    public IxleVanMain mActivity;

    protected LorsaTecTitleBar mRCTitleBar;

    protected RCMBanner mRCMBanner;

    private int mFragmentId;

    private int mCurrentOrig = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the host is an IxleVanMain that also
        // implements RCMainInterface.
        mRCMainInterface = (RCMainInterface) activity;
        mActivity = (IxleVanMain) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentOrig = getResources().getConfiguration().orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other configuration changes that keep the same orientation, such as a keyboard change,
        // never reach onScreenRotation.
        if (mCurrentOrig != newConfig.orientation) {
            mCurrentOrig = newConfig.orientation;
            onScreenRotation();
        }
    }

    /** Called once per orientation change; does nothing by default. */
    public void onScreenRotation() {
    }

    /** Returning false means the fragment did not consume the back press. */
    public boolean onBackPressed() {
        return false;
    }

    public void onProcessUriScheme(boolean turnByScheme, Intent intent) {
    }

    public void setFragmentId(int id) {
        mFragmentId = id;
    }

    public int getFragmentId() {
        return mFragmentId;
    }

    public void onFragmentActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean fragmentDispatchKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    public void onFragmentSaveInstanceState(Bundle outState) {
    }

    public void onFragmentRestart() {
    }

    public Dialog onCreateDialog(int id) {
        return null;
    }

    public void setBannerView(RCMBanner bannerView) {
        mRCMBanner = bannerView;
    }

    public void onNewIntent(Intent intent) {
    }

    public void changeBottomBar(int visibility) {
        // Looks the host up again instead of using mActivity, and skips the call while the
        // fragment is detached and getActivity() returns null.
        IxleVanMain mainActivity = (IxleVanMain) getActivity();
        if (mainActivity != null) {
            mainActivity.changeBottomBar(visibility);
        }
    }

    public boolean isPopMenuShowing() {
        // Reads mActivity directly, so calling this before onAttach throws a NullPointerException.
        return mActivity.isPopMenuShowing();
    }
}
