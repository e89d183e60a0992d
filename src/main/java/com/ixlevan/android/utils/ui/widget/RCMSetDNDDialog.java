/*
 * Builds a dialog showing the presence_set_window layout, anchored to the bottom of the screen and
 * animated with the popupAnimation style.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.Window;

import com.ringcentralapp.android.R;

/**
 * Set DND page
 */
public class RCMSetDNDDialog {

    private final Dialog mDialogView;
    private final Resources mResources;

    private Context mContext;

    public RCMSetDNDDialog(Context context) {
        mContext = context;
        mResources = mContext.getResources();

        mDialogView = new Dialog(context);
        mDialogView.setContentView(R.layout.presence_set_window);
        final Window window = mDialogView.getWindow();
        // Gravity and animation are set on the dialog's window, not its content, so they govern
        // where and how the whole dialog appears.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.popupAnimation);
    }

}
