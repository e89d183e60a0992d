/*
 * Shows the current user's photo as a menu button, with a presence dot beside it that follows
 * presence changes. registerPresenceObserver hooks a change listener on the shared
 * PresenceDataStore and starts a refresher for the current mailbox; unregisterPresenceObserver
 * tears both down and should be paired with it. Each change calls setPresenceStatus, which, like
 * updateHeadPhotoView, rereads presence info and network state to pick the dot image or hide the
 * dot.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.presence.MePresencesRefresher;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.tutorial.widget.TutorialRelativeLayout;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PresenceIndicatorHelper;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

public class HeaderPhotoView extends TutorialRelativeLayout {
    public Context mContext;
    public ImageView mRedDotView;
    public ContactPhotoView mMenuButton;
    private MePresencesRefresher mMePresencesRefresher;
    private PresenceDataStore.PresenceChangeListener mPresenceChangeListener;

    /**
     * Skips mContext and initView, so the child views stay null and the other methods need the
     * attribute constructor.
     */
    public HeaderPhotoView(Context context) {
        super(context, null);
    }

    public HeaderPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        initView();
    }

    public void initView() {
        View headerProfileView = inflate(this.mContext, R.layout.header_profile_view, this);
        headerProfileView.setFocusable(true);
        headerProfileView.setFocusableInTouchMode(true);
        this.mRedDotView = ((ImageView) headerProfileView.findViewById(R.id.red_dot_imageview));
        this.mMenuButton = ((ContactPhotoView) headerProfileView.findViewById(R.id.btn_main_menu_action_menu));
    }

    public void setListener(View.OnClickListener listener) {
        mMenuButton.setOnClickListener(listener);
    }

    public void registerPresenceObserver() {
        if (UserInfo.isSupportPresence(this.mContext)) {
            // The null check means repeated calls add the listener only once; nothing is added
            // while no store instance exists.
            if (this.mPresenceChangeListener == null && PresenceDataStore.getInstance() != null) {
                mPresenceChangeListener = new PresenceDataStore.PresenceChangeListener() {
                    @Override
                    public void onChanged() {
                        setPresenceStatus();
                    }
                };
                PresenceDataStore.getInstance().addOnChangeListener(mPresenceChangeListener);

            }
            // The first call creates the refresher; later calls point the existing one at the
            // current mailbox, which may have changed, before starting it again.
            if (this.mMePresencesRefresher == null) {
                this.mMePresencesRefresher = new MePresencesRefresher(this.mContext, CurrentUserSettings.getSettings()
                        .getCurrentMailboxId());
            } else {
                this.mMePresencesRefresher
                        .changeExtensionId(CurrentUserSettings.getSettings().getCurrentMailboxId());
            }
            this.mMePresencesRefresher.start();
        } else if (mMePresencesRefresher != null) {
            this.mMePresencesRefresher.stop();
        }
    }

    public void unregisterPresenceObserver() {
        // Destroyed and set to null so the next register call builds a new refresher instead of
        // reusing a destroyed one.
        if (this.mMePresencesRefresher != null) {
            this.mMePresencesRefresher.destroy();
            this.mMePresencesRefresher = null;
        }
        if (mPresenceChangeListener != null && PresenceDataStore.getInstance() != null) {
            PresenceDataStore.getInstance().removeOnChangeListener(mPresenceChangeListener);
            mPresenceChangeListener = null;
        }
    }

    public void updateHeadPhotoView() {
        setPresenceStatus();
        updatePhotoView();
    }

    private void setPresenceStatus() {
        PresenceInfo presenceInfo = PresenceIndicatorHelper.getPresenceInfo(mContext,
                CurrentUserSettings.getSettings().getCurrentMailboxId());
        // All three conditions are needed to show the dot; otherwise INVISIBLE keeps its space so
        // the layout does not shift.
        if (presenceInfo != null && NetworkUtils.isRCAvaliable(getContext()) && UserInfo.isSupportPresence(mContext)) {
            this.mRedDotView.setVisibility(View.VISIBLE);
            mRedDotView.setImageResource(PresenceIndicatorHelper.getDrawableForHeaderBar(presenceInfo));
        } else {
            this.mRedDotView.clearAnimation();
            this.mRedDotView.setVisibility(View.INVISIBLE);
        }

    }

    private void updatePhotoView() {
        Bitmap bitmap = FileUtils.getProfileBitmap();
        // A null bitmap leaves the current image in place.
        if (bitmap != null) {
            this.mMenuButton.setImageBitmap(bitmap);
        }
    }

    /**
     * Shows the dot for any broadcast it receives, whatever the intent holds; nothing in this
     * class registers it.
     */
    private class UnreadIndicatorOnTopMenuButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mRedDotView.setVisibility(View.VISIBLE);
        }
    }
}
