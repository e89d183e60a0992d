/*
 * Shows a small popup above a tapped TextView that copies that view's text to the system clipboard
 * when its copy area is clicked. Showing the popup tints the TextView with a highlight color, and
 * dismissing it by any route restores the color passed to showPopupWindow. The content view is
 * inflated and measured once in the constructor, and that size is reused for every show.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ringcentralapp.android.R;

public class RCMCopyPopupWindow {
    private final PopupWindow mPopupView;
    private final ClipboardManager mCmb;
    private TextView mNumberTv;
    private boolean isChangeColor = false;
    private int mOriginalColor;
    /**
     * When non-null, this takes precedence over mOriginalColor when the dismiss listener restores
     * the text color.
     */
    private ColorStateList mOriginalColorState;
    private int mContentWidth = 0;
    private int mContentHeight = 0;
    private View mContentView;
    private final Resources mResources;

    public RCMCopyPopupWindow(Context context) {
        mResources = context.getResources();
        mCmb = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // getPopupView must run here because it assigns mContentView, which the click setup below
        // relies on.
        mPopupView = new PopupWindow(this.getPopupView(context),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置点击屏幕其它地方弹出框消失
        mPopupView.setFocusable(true);
        mPopupView.setOutsideTouchable(true);
        // 设置它可以获取 Touch 事件
        mPopupView.setBackgroundDrawable(new BitmapDrawable());
        mPopupView.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Restores the color of whichever TextView was shown last; isChangeColor is only
                // set by showing and is never cleared.
                if (mNumberTv != null && isChangeColor) {
                    // 恢复mNumberTv的原有颜色
                    if (mOriginalColorState != null) {
                        mNumberTv.setTextColor(mOriginalColorState);
                    } else {
                        mNumberTv.setTextColor(mOriginalColor);
                    }
                }
            }
        });

        View copyView = mContentView.findViewById(R.id.linear_copy_window);
        copyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the shown view's current text, then dismisses, which also triggers the
                // color restore above.
                mCmb.setText(mNumberTv.getText().toString());
                mPopupView.dismiss();
            }
        });
    }

    private View getPopupView(Context ctx) {
        final LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(R.layout.copy_popup_window_layout, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContentView.setLayoutParams(layoutParams);
        // Width and height both take the measured height, so the popup is a square sized by its
        // content height.
        mContentWidth = mContentHeight = getHeight(mContentView);
        return mContentView;
    }

    public void hidePopupWindow() {
        if (mPopupView != null) {
            if (mPopupView.isShowing()) {
                mPopupView.dismiss();
            }
        }
    }

    public void showPopupWindow(View view, int originalColor) {
        mOriginalColor = originalColor;
        showPopupWindow(view);
    }

    public void showPopupWindow(View view, ColorStateList colorState) {
        mOriginalColorState = colorState;
        showPopupWindow(view);
    }

    private void showPopupWindow(View view) {
        isChangeColor = true;
        // The anchor must be a TextView, or this cast throws ClassCastException.
        mNumberTv = (TextView) view;
        mNumberTv.setTextColor(mResources.getColor(R.color.conference_copy_color));

        mPopupView.setWidth(mContentWidth);
        mPopupView.setHeight(mContentHeight);
        // Centers the popup horizontally and places it just above the anchor, e.g. anchor 200x60
        // and content 80 give an x offset of 100-40=60 and a y offset of -(60+80)=-140.
        mPopupView.showAsDropDown(view, view.getMeasuredWidth() / 2 - mContentWidth / 2,
                -(view.getMeasuredHeight() + mContentHeight));
    }

    private static int getHeight(View view) {
        final int width = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        final int height = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED specs let the view report its natural size with no parent limit.
        view.measure(width, height);
        return view.getMeasuredHeight();
    }
}
