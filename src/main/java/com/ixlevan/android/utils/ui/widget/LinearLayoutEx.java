/*
 * Lets an outside listener take touch gestures away from this layout's children. Each intercept
 * check asks the listener set by setInterceptTouchEvent first, and only then falls back to the
 * normal LinearLayout decision.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/** LinearLayout that lets its screen take touches away from the children it holds. */
public class LinearLayoutEx extends LinearLayout {

    public interface InterceptTouchEventListener {
        boolean onInterceptTouchEvent(MotionEvent ev);
    }

    private InterceptTouchEventListener mListener;

    public LinearLayoutEx(Context c, AttributeSet a) {
        super(c, a);
    }

    public void setInterceptTouchEvent(InterceptTouchEventListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A true answer intercepts, so the children get a cancel and the rest of the gesture comes
        // to this layout. With no listener the layout acts as a plain LinearLayout.
        if (mListener != null && mListener.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
