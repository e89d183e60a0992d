/*
 * Shows the current do-not-disturb status as a banner with an icon and a title. The banner is
 * hidden unless DND is allowed for the user, the network state is not NONE, the user has not
 * closed the banner, and the extended DND status is 2 or 3. Visibility is worked out when the view
 * is attached to a window and again on every broadcast the inner receiver gets, and each change is
 * reported to the listener the banner container set. The receiver also remembers the last network
 * state, so that reconnecting after NONE clears the user's closed flag before visibility is worked
 * out again. Tapping the banner logs an analytics event and opens the DND dialog.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.settings.DNDialog;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DndManager;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.NetworkUtils.NetworkState;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

public class RCMDNDView extends LinearLayout implements RCMBanner.IBanner{

    private TextView tv_dnd_title;
    private ImageView iv_dnd_icon;

    /**
     * Holds the visibility computed by updateDndVisibility, which is GONE or VISIBLE. It can
     * differ from the view's real visibility until the container applies it through
     * setBannerVisibility.
     */
    private int mBannerVisibility;

    private RCMBanner.VisibilityChangeListener mVisibilityChangeListener;

    private StateChangeReceiver stateChangeReceiver;

    /**
     * Starts at SERVERREQUEST, not NONE, so the closed flag is cleared on reconnect only after a
     * NONE state has actually been received.
     */
    private NetworkState previousNetworkState = NetworkState.SERVERREQUEST;

    /**
     * Refreshed from DndManager only when visibility is computed while the user may use DND and
     * some network is present; in other cases it keeps its last value.
     */
    private boolean dnd_is_closed_by_user = false;

    public RCMDNDView(Context context) {
        super(context);
        init(context, null);
    }

    public RCMDNDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs)  {

        // The layout is inflated into this view itself, so the click listener set on the returned
        // view covers the whole banner.
        View view = inflate(context, R.layout.dnd_view, this);
        tv_dnd_title = (TextView) view.findViewById(R.id.dnd_title);
        iv_dnd_icon = (ImageView) view.findViewById(R.id.dnd_icon);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MktLog.e("[RC]RCMDNDView", "On Click Listener...");
                FlurryTypes.onEvent("Interact With In-App Notification", "Notification Type", "DND");
                DNDialog.showDNDDialog(context);
            }
        });
    }

    /**
     * Sets the icon and the title only for non-zero resource ids. In the default case the text id
     * is 0, so the title keeps whatever it showed before; for example, status 1 sets the all-calls
     * icon and leaves the old text.
     */
    private void updateDNDIconAndText(Context context) {
        int iconAndText[] = getStatusIconAndText(context);
        if (iconAndText != null && iconAndText[0] != 0) {
            iv_dnd_icon.setImageResource(iconAndText[0]);
        }
        if (iconAndText != null && iconAndText[1] != 0) {
            if (iconAndText[1] == 0) {
                tv_dnd_title.setText("");
            }
            else {
                tv_dnd_title.setText(iconAndText[1]);
            }
        }
    }

    /**
     * Maps the extended status to {drawable id, string id}: 3 gives the no-calls pair and 2 gives
     * the no-department-calls pair. Any other value is logged and gives the all-calls icon with
     * text id 0.
     */
    private int[] getStatusIconAndText(Context context) {
        int[] iconAndText;
        int dndStatus = DndManager.getInstance().getExtendedDndStatus(context, true);
        switch (dndStatus) {
            case 3:
                iconAndText = new int[] { R.drawable.icon_dnd_no_calls,
                        R.string.dnd_not_accept_any_calls
                };
                break;
            case 2:
                iconAndText = new int[] { R.drawable.icon_dnd_no_dept_calls,
                        R.string.dnd_not_accept_department_calls
                };
                break;
            default :
                MktLog.e("[RC]RCMDNDView", "CARRAMBA, unknown dnd status, temporary settings DND-free icon status : " + dndStatus);
                iconAndText = new int[] {R.drawable.icon_dnd_all_calls, 0};
                break;
        }

        return iconAndText;
    }

    @Override
    public int getPriority() {
        // Fixed priority that the banner container reads through the IBanner interface.
        return 2;
    }

    @Override
    public int getBannerVisibility() {
        return mBannerVisibility;
    }

    @Override
    public void setBannerVisibility(int visibility){
        setVisibility(visibility);
    }

    @Override
    public void setVisibilityChangeListener(RCMBanner.VisibilityChangeListener listener) {
        mVisibilityChangeListener = listener;
    }

    /**
     * A true result from getVisibilityResult means hide, so it maps to GONE. Icon and text are
     * refreshed only when the banner is to be shown.
     */
    private void updateDndVisibility(Context context) {
        boolean isVisibilityResult = getVisibilityResult(context);
        mBannerVisibility = isVisibilityResult ? View.GONE : View.VISIBLE;
        if (mBannerVisibility == View.VISIBLE) {
            updateDNDIconAndText(super.getContext());
        }
        // Compares with the view's real visibility, so the listener fires only on an actual
        // change. The view itself is not shown or hidden here.
        if (getVisibility() != mBannerVisibility && mVisibilityChangeListener != null) {
            mVisibilityChangeListener.onVisibilityChange(mBannerVisibility);
        }
    }

    /**
     * Returns true for hide and starts from true. It becomes false only when DND is allowed, the
     * network state is not NONE, the user has not closed the banner and the status is 2 or 3. For
     * example, status 4 returns true, which updateDndVisibility turns into GONE.
     */
    private boolean getVisibilityResult(Context context) {
        boolean isVisibilityResult = true;
        if(UserInfo.dndAllowed()){
            NetworkState configuredNetworkStatus = NetworkUtils.getNetworkState(context);

            if(!NetworkState.NONE.equals(configuredNetworkStatus)){//the dnd view can only be shown with some network connection
                dnd_is_closed_by_user = DndManager.getInstance().dndIsClosedByUser(context);

                MktLog.i("[RC]RCMDNDView", "The dnd is closed by user: "+ dnd_is_closed_by_user);
                if(!dnd_is_closed_by_user){
                    int dndStatus = DndManager.getInstance().getExtendedDndStatus(context, true);
                    switch (dndStatus) {
                        case 3:
                        case 2:
                            isVisibilityResult = false;
                            break;
                        case 1:
                        case 4:
                            isVisibilityResult = true;
                            break;
                        default :
                            isVisibilityResult = true;
                            MktLog.e("[RC]RCMDNDView", "CARRAMBA, unknown dnd status, temporary settings DND-free icon status : " + dndStatus);
                            break;
                    }
                }
            }
        }

        return isVisibilityResult;
    }

    /**
     * For the network action, a state equal to the previous one returns early without recomputing.
     * A change from NONE to FULL, WIFI or MOBILE clears the closed flag, so the banner can show
     * again after a reconnect. The DND action skips this block and goes straight to recomputing.
     */
    public class StateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.ringcentralapp.android.intent.action.NETWORK_STATE_CHANGED".equals(intent.getAction())){
                NetworkState newNetworkState = NetworkUtils.getNetworkState(context);
                if(previousNetworkState.equals(newNetworkState) ){
                    return;
                }else{
                    if(NetworkState.NONE.equals(previousNetworkState) &&
                            (NetworkState.FULL.equals(newNetworkState) || NetworkState.WIFI.equals(newNetworkState) || NetworkState.MOBILE.equals(newNetworkState))){
                        DndManager.getInstance().setDNDClosedStatus(context, 0);
                    }

                    previousNetworkState = newNetworkState;
                }
            }
            // Reached for every action except a network broadcast whose state has not changed.
            updateDndVisibility(context);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Computes visibility before the receivers are registered, so the listener gets the
        // current state right away on attach.
        updateDndVisibility(super.getContext());
        // One receiver instance is kept and reused across attach and detach cycles.
        if (stateChangeReceiver == null) {
            stateChangeReceiver = new StateChangeReceiver();
        }
        super.getContext().registerReceiver(stateChangeReceiver, new IntentFilter("com.ringcentralapp.android.intent.action.DND_STATUS_CHANGED"));
        super.getContext().registerReceiver(stateChangeReceiver, new IntentFilter("com.ringcentralapp.android.intent.action.NETWORK_STATE_CHANGED"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // caught and logged so detaching still completes.
        try{
            if (stateChangeReceiver != null) {
                super.getContext().unregisterReceiver(stateChangeReceiver);
            }
        }catch (Exception e){
            MktLog.e("[RC]RCMDNDView", "onDetachedFromWindow(): " + e.getMessage());
        }

    }
}
