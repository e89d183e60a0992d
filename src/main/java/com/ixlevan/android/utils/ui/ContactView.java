/*
 * Single-line text chip for a contact, whose background reflects two flags: whether the contact is
 * valid and whether it has been selected. A click marks it selected, redraws the background and
 * notifies the OnSelectedListener; setContactValid also redraws. setWidth and setPosition resize
 * and place the view by editing its layout params, so it must already have MarginLayoutParams or
 * FrameLayout.LayoutParams respectively.
 */
package com.ixlevan.android.utils.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsatec.android.logging.MktLog;
import com.ringcentralapp.android.R;

public class ContactView extends TextView {

    /**
     * Last position passed to setPosition, stored alongside the margins it sets.
     */
    private int mX = 0;
    private int mY = 0;

    /**
     * Only a click sets this, and nothing here clears it again.
     */
    private boolean mIsSelected = false;
    private boolean mValidContact = false;

    private OnDeleteListener mOnDeleteListener = null;
    private OnSelectedListener mOnSelectedListener = null;

    private Drawable mValidNormalImage;
    private Drawable mValidPressedImage;
    private Drawable mInvalidNormalImage;
    private Drawable mInvalidPressedImage;

    public ContactView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Padding values are raw pixels, not dp.
        setPadding(18, 0, 18, 0);
        setTextColor(getResources().getColor(R.color.text_color_main));
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.valueOf("END"));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MktLog.e("ContactView", "OnCLick get width: " + getWidth());
                mIsSelected = true;
                setBackground();
                if (null != mOnSelectedListener) {
                    mOnSelectedListener.onSelectionChange(ContactView.this, true);
                }
            }
        });

        // All four backgrounds are loaded once per view; setBackground picks one of them from the
        // two flags.
        mValidNormalImage = getResources().getDrawable(R.drawable.bg_chooes_nor);
        mValidPressedImage = getResources().getDrawable(R.drawable.bg_chooes_pressed);
        mInvalidNormalImage = getResources().getDrawable(R.drawable.bg_contact_validation_nor);
        mInvalidPressedImage = getResources().getDrawable(R.drawable.bg_contact_validation_selected);
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        mOnDeleteListener = onDeleteListener;
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        mOnSelectedListener = onSelectedListener;
    }

    public void setContactValid(boolean valid) {
        mValidContact = valid;
        setBackground();
    }

    /**
     * The given width includes the margins: 200 with 10 px left and right margins gives a layout
     * width of 180. The cast fails if the layout params are not MarginLayoutParams.
     */
    public void setWidth(int width) {
        ViewGroup.MarginLayoutParams tvLp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        tvLp.width = width - tvLp.leftMargin - tvLp.rightMargin;
        setLayoutParams(tvLp);
    }

    @SuppressWarnings("deprecation")
    private void setBackground() {
        if (mIsSelected) {
            if (mValidContact) {
                setBackgroundDrawable(mValidPressedImage);
            } else {
                setBackgroundDrawable(mInvalidPressedImage);
            }
        } else {
            if (mValidContact) {
                setBackgroundDrawable(mValidNormalImage);
            } else {
                setBackgroundDrawable(mInvalidNormalImage);
            }
        }
    }

    /**
     * The position is applied as left and top margins, so the params must be
     * FrameLayout.LayoutParams or the cast fails.
     */
    public void setPosition(int x, int y) {
        mX = x;
        mY = y;

        FrameLayout.LayoutParams panelParam = (FrameLayout.LayoutParams) getLayoutParams();
        panelParam.leftMargin = x;
        panelParam.topMargin = y;
        setLayoutParams(panelParam);
    }

    public interface OnDeleteListener {

    }

    public interface OnSelectedListener {
        /**
         * The click handler always passes selected as true.
         */
        public void onSelectionChange(ContactView contactView, boolean selected);
    }
}
