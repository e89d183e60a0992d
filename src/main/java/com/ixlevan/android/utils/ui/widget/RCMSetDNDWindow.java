/*
 * Wraps the presence_set_window layout in a full-width, content-height PopupWindow that takes
 * focus, reacts to outside touches and animates with the popupAnimation style.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ringcentralapp.android.R;

/**
 * Set DND page
 */
public class RCMSetDNDWindow {

    private final PopupWindow mPopupView;
    private final Resources mResources;

    private Context mContext;
    private View mContentView;

    public RCMSetDNDWindow(Context context) {
        mContext = context;
        mResources = mContext.getResources();

        mPopupView = new PopupWindow(getPopupView(context), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupView.setFocusable(true);
        mPopupView.setOutsideTouchable(true);
        // The popup reacts to outside touches and the back key only together with a background
        // drawable, so an empty one is set here.
        mPopupView.setBackgroundDrawable(new BitmapDrawable());
        mPopupView.setAnimationStyle(R.style.popupAnimation);
    }

    private View getPopupView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the layout root's own params, so explicit
        // MATCH_PARENT by WRAP_CONTENT params are set below; the view is also kept in
        // mContentView.
        mContentView = inflater.inflate(R.layout.presence_set_window, null);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mContentView.setLayoutParams(lp);

        return mContentView;
    }

}
