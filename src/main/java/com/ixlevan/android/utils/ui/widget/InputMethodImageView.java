/*
 * Image view that, on each measure pass, reports the height offered by its parent to an optional
 * listener.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class InputMethodImageView extends ImageView {

    public InputMethodImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputMethodImageView(Context context) {
        super(context);
    }

    public void setOnInputMethodUIChangeListener(
            InputMethodUIChangeListener inputMethodUIChangeListener) {
        this.mInputMethodUIChangeListener = inputMethodUIChangeListener;
    }

    /**
     * Reads the height from the spec passed in, not from the measured size, and skips zero.
     * Measure can run several times per layout, so the listener may get the same height more than
     * once.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(mInputMethodUIChangeListener!=null) {
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            if(height!=0) {
                mInputMethodUIChangeListener.onInputMethodUIChange(height);
            }
        }
    }

    public interface InputMethodUIChangeListener {
        void onInputMethodUIChange(int height);
    }

    /**
     * Null until set, and while it is null onMeasure reports nothing.
     */
    private InputMethodUIChangeListener mInputMethodUIChangeListener;
}
