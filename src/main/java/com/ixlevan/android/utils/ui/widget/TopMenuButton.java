/*
 * Builds an ImageButton with a dot ImageView layered at its top right. The dot is turned on only
 * by mReceiver and turned off only by a click set through the callback overload of
 * setOnClickListener. mReceiver being non-null means a receiver is registered.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ringcentralapp.android.R;

/**
 * The header's menu button. A dot on its corner shows once the app broadcasts that the unread
 * counts changed, while the screen has registered for it; opening the menu hides the dot again.
 */
public class TopMenuButton extends FrameLayout {

    /**
     * Any broadcast with this action turns the dot on, whatever its extras.
     */
    public static final String ACTION_UNREAD_INDICATOR_CHANGED =
            "com.ringcentralapp.android.intent.action.ACTION_UNREAD_INDICATOR_CHANGED";

    public interface OnTopMenuButtonClickCallBack {
        void onClick();
    }

    private final ImageButton mButton;
    private final ImageView mIndicator;
    private BroadcastReceiver mReceiver;

    public TopMenuButton(Context c, AttributeSet a) {
        super(c, a);
        mButton = new ImageButton(c);
        mButton.setImageResource(R.drawable.top_menu_btn_row);
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mIndicator = new ImageView(c);
        mIndicator.setImageResource(R.drawable.icon_fax_file_dot);
        mIndicator.setVisibility(View.GONE);
        // TOP|RIGHT gravity puts the dot over the button's corner.
        addView(mIndicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
    }

    /**
     * An overload taking a callback, not a View.OnClickListener. It is set on the inner button, so
     * the callback runs only for taps on that button.
     */
    public void setOnClickListener(final OnTopMenuButtonClickCallBack callBack) {
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden before the callback runs, so the callback already sees isIndicatorShown
                // as false.
                mIndicator.setVisibility(View.GONE);
                if (callBack != null) {
                    callBack.onClick();
                }
            }
        });
    }

    public boolean isIndicatorShown() {
        return mIndicator.getVisibility() == View.VISIBLE;
    }

    public void registerUnreadIndicatorReceiver(Context context) {
        // A second call while registered does nothing, so the receiver is never registered twice.
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A receiver registered without a handler gets onReceive on the main thread, so
                // the view can be changed here.
                mIndicator.setVisibility(View.VISIBLE);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_UNREAD_INDICATOR_CHANGED);
        // The flags overload needs API 33. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
        // from reaching it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, filter);
        }
    }

    public void unregisterUnreadIndicatorReceiver(Context context) {
        if (mReceiver != null) {
            try {
                context.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                // registered on another context: nothing to undo here
            }
            // Cleared even if unregistering failed, so a later register call registers anew.
            mReceiver = null;
        }
    }
}
