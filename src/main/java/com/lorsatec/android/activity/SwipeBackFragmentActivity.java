/*
 * Gives a fragment-hosting activity swipe-to-close through a SwipeBackLayout and logs the manner
 * of closing in mDismissLog. The layout is created in onCreate and attached to the window in
 * onPostCreate. A swipe setting chosen before onCreate is kept in mSwipeEnabled and applied when
 * the layout is built. Every other method that touches the layout needs onCreate to have run
 * first.
 */
package com.lorsatec.android.activity;

import android.os.Bundle;

import com.ixlevan.android.logs.ActivityDismissLog;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * A RCMFragmentActivity that the user closes by swiping its content away from the left edge (or, when
 * asked, down from the top edge), and that logs how it was closed.
 */
public class SwipeBackFragmentActivity extends RCMFragmentActivity {
    private SwipeBackLayout mSwipeBackLayout;
    /**
     * Consulted only when the layout is created. Later calls to setSwipeBackEnable update the
     * layout itself.
     */
    private boolean mSwipeEnabled = true;
    protected ActivityDismissLog mDismissLog = new ActivityDismissLog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSwipeBackLayout = new SwipeBackLayout(this);
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        mSwipeBackLayout.setEnableGesture(mSwipeEnabled);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Attaching waits until onPostCreate so the content view set during the subclass's
        // onCreate is already in place to be wrapped.
        mSwipeBackLayout.attachToActivity(this);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }

    public void setSwipeBackEnable(boolean enable) {
        mSwipeEnabled = enable;
        if (mSwipeBackLayout != null) {
            mSwipeBackLayout.setEnableGesture(enable);
        }
    }

    /** Turns the swipe off; may be called before onCreate (tablet screens). */
    protected void closeSwipeFeature() {
        setSwipeBackEnable(false);
    }

    /** Only a swipe that starts at the left edge closes the screen. */
    protected void onlySwipeLeftEdgeFeature() {
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    }

    /** Only a swipe down from the top edge closes the screen. */
    protected void onlySwipeTopEdgeFeature() {
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_TOP);
    }

    /** Logs that the screen is being closed by the given action. */
    protected void addFinishFlurryEvent(ActivityDismissLog.ActionType actionType) {
        mDismissLog.setActionType(actionType);
        mDismissLog.onActivityFinish();
    }

    protected void scrollToFinishActivity() {
        mSwipeBackLayout.scrollToFinishActivity();
    }
}
