/*
 * Shows a VoIP-unavailable banner as an RCMBanner.IBanner, driven by the integer state from
 * VoipUnavailableHelper. updateUI maps that state to a wanted visibility and reports it to the
 * listener when it differs from the view's current visibility; the view itself changes only
 * through setBannerVisibility. The state is read on attach and again on any of four app VoIP or
 * SIP broadcasts, whose receiver exists only between attach and detach. Tapping the banner logs an
 * analytics event and opens an alert whose text depends on the state and the device.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.voip.VoipUnavailableHelper;
import com.ringcentralapp.android.R;

public class RCMVoipView extends LinearLayout implements RCMBanner.IBanner {

    /**
     * Last state read in updateUI; the click handler reads it, so the message reflects the state
     * at the last update, not at click time.
     */
    private int mVoipStatus = 0;
    private StateChangeReceiver stateChangeReceiver;
    private Context mContext;
    /**
     * Defaults to 0, which equals View.VISIBLE; a state outside 0 to 3 leaves the previous value
     * in place.
     */
    private int mBannerVisibility;
    private RCMBanner.VisibilityChangeListener mVisibilityChangeListener;

    public RCMVoipView(Context context) {
        super(context);
        init(context, null);
    }

    public RCMVoipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RCMVoipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Currently attrs are not used here.
     * 
     * @param context
     * @param attrs
     */
    private void init(final Context context, AttributeSet attrs) {
        mContext = context;

        View view = inflate(context, R.layout.voip_state_view, this);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryTypes.onEvent("Interact With In-App Notification", "Notification Type",
                        "VoIP Unavailable");
                MktLog.e("[RC]RCMVoipView", "On Click Listener...");
                int messageId;
                // State 1 gets the plain message; for any other state, a tablet without a local
                // dialer gets the tablet text and any other device gets the generic blocking text.
                if (mVoipStatus == 1) {
                    messageId = R.string.voip_unavailable_content;
                } else if (ActivityUtils.isTablet() && !NetworkUtils.HasLocalDialer(context)) {
                    // check telephony
                    messageId = R.string.voip_unavailable_content_blocking_tablet;
                } else {
                    messageId = R.string.voip_unavailable_content_blocking;
                }

                RcAlertDialog
                        .getBuilder(context)
                        .setTitle(R.string.voip_unavailable_title)
                        .setMessage(messageId)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setPositiveButton(R.string.dialog_btn_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Visibility is first computed here, not in init, so a listener set before attaching
        // receives the initial change.
        updateUI(mContext);
        if (stateChangeReceiver == null)
            stateChangeReceiver = new StateChangeReceiver();

        IntentFilter intentFilter = new IntentFilter(
                "com.ringcentralapp.android.intent.action.ACTION_VOIP_REGISTER");
        intentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_SIP_REGISTER");
        intentFilter.addAction("com.ringcentralapp.android.intent.action.VoIPCallingChange");
        intentFilter.addAction("com.ringcentralapp.android.intent.action.VOIP_CONFIGURATION_CHANGED");
        getContext().registerReceiver(stateChangeReceiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (null != stateChangeReceiver) {
                getContext().unregisterReceiver(stateChangeReceiver);
                // Cleared so that the next attach creates and registers a fresh receiver.
                stateChangeReceiver = null;
            }
        } catch (Exception e) {
            MktLog.e("[RC]RCMVoipView", "onDetachedFromWindow(): " + e.getMessage());
        }
    }

    private void updateUI(Context context) {
        mVoipStatus = VoipUnavailableHelper.getCurrentVoipState(context);
        // States 0 and 3 hide the banner, states 1 and 2 show it.
        if (mVoipStatus == 0 || mVoipStatus == 3) {
            mBannerVisibility = View.GONE;
        } else if (mVoipStatus == 1 || mVoipStatus == 2) {
            mBannerVisibility = View.VISIBLE;
        }

        // E.g. state 2 computes VISIBLE; if the view is GONE, the listener gets
        // onVisibilityChange(VISIBLE), and nothing is reported when the two already match.
        if (getVisibility() != mBannerVisibility) {
            if (null != mVisibilityChangeListener)
                mVisibilityChangeListener.onVisibilityChange(mBannerVisibility);
        }
    }

    public class StateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the view's own context rather than the one passed with the broadcast.
            updateUI(getContext());
        }
    }

    @Override
    public int getPriority() {
        // Reports priority 1, against 0 for the offline banner; RCMBanner decides how the two
        // rank.
        return 1;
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
}
