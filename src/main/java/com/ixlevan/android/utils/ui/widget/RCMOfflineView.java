/*
 * Shows an offline banner when NetworkUtils reports the network state NONE and hides it otherwise,
 * acting as one RCMBanner.IBanner. updateVisibility stores the wanted visibility and tells the
 * registered listener when it differs from the view's current visibility. The view itself changes
 * only when setBannerVisibility is called. The state is read again on attach and on each app
 * network-state broadcast, whose receiver is registered on attach and unregistered on detach.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RCMBanner;
import com.ringcentralapp.android.R;

public class RCMOfflineView extends RelativeLayout implements RCMBanner.IBanner {

    private StateChangeReceiver stateChangeReceiver;
    /**
     * Last visibility computed from the network state; setBannerVisibility changes the view but
     * not this field.
     */
    private int mBannerVisibility;
    private RCMBanner.VisibilityChangeListener mVisibilityChangeListener;

    public RCMOfflineView(Context context) {
        super(context);
        init(context, null);
    }

    public RCMOfflineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        View view = inflate(context, R.layout.offline_view, this);
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryTypes.onEvent("Interact With In-App Notification", "Notification Type",
                        "Offline");
            }
        });
        updateVisibility(context);
        // Replaces the computed value with the view's actual visibility, since no listener exists
        // yet to have applied it.
        mBannerVisibility = getVisibility();
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getBannerVisibility() {
        return mBannerVisibility;
    }

    @Override
    public void setBannerVisibility(int visibility) {
        setVisibility(visibility);
    }

    @Override
    public void setVisibilityChangeListener(RCMBanner.VisibilityChangeListener listener) {
        mVisibilityChangeListener = listener;
    }

    private void updateVisibility(Context context) {
        NetworkUtils.NetworkState state = NetworkUtils.getNetworkState(context);
        switch (state) {
        case NONE:
            mBannerVisibility = View.VISIBLE;
            break;
        default:
            mBannerVisibility = View.GONE;
            break;
        }

        // Only a difference from what is on screen is reported, and the listener decides whether
        // to apply it; e.g. a computed GONE while the view is VISIBLE triggers
        // onVisibilityChange(GONE).
        if (getVisibility() != mBannerVisibility) {
            if (null != mVisibilityChangeListener)
                mVisibilityChangeListener.onVisibilityChange(mBannerVisibility);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateVisibility(super.getContext());
        // The receiver is created once and reused on later attaches.
        if (stateChangeReceiver == null)
            stateChangeReceiver = new StateChangeReceiver();

        super.getContext().registerReceiver(stateChangeReceiver,
                new IntentFilter("com.ringcentralapp.android.intent.action.NETWORK_STATE_CHANGED"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // unregisterReceiver throws for a receiver that is not registered, so any failure here is
        // logged instead of ending detach with an exception.
        try {
            if (null != stateChangeReceiver)
                getContext().unregisterReceiver(stateChangeReceiver);
        } catch (Exception e) {
            MktLog.e("[RC]RCMOfflineView", "onDetachedFromWindow(): " + e.getMessage());
        }
    }

    public class StateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateVisibility(context);
        }
    }
}
