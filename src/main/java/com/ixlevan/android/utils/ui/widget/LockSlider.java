/*
 * Draws a full-width toggle bar that the user drags downward to unlock. A press inside the bar is
 * intercepted and starts tracking, which checks the toggle. Each move shifts the bar down toward
 * the finger. The bar snaps back and unchecks on release or cancel, or when the finger leaves the
 * bar. When the bar's bottom passes the view's height, the listener is notified.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.ringcentralapp.android.R;

/**
 * Customized Usage: screen lock/unlock Slider
 */
public class LockSlider extends ViewGroup {

	/**
	 * Notified at most once per drag, after the bar has already been reset, when the bar's bottom
	 * edge passes the slider's height.
	 */
	public interface OnUnlockListener {

		public abstract void onUnLocked();
	}

	/**
	 * Set by an ACTION_DOWN on the bar and cleared on release, cancel, unlock or the finger
	 * leaving the bar; while set, onTouchEvent consumes the events.
	 */
	private boolean isTracking = false;
	/**
	 * Keeps onUnlocked from firing more than once within one drag.
	 */
	private boolean isTriggered = false;
	private ToggleButton mLockBar;
	private OnUnlockListener mOnUnlockListener;

	public LockSlider(Context context) {
		super(context);
		initSlider(context);
	}

	private void initSlider(Context context) {
		int image_id;
		mLockBar =  new ToggleButton(getContext());
		
		image_id = R.drawable.bar_locker_port;
			
		mLockBar.setBackgroundResource(image_id);
		mLockBar.setTextSize(getContext().getResources().getDimension(R.dimen.voip_call_screen_unlock_text_size));

		mLockBar.setText("");
		mLockBar.setTextOn("");
		mLockBar.setTextOff("");
		
        mLockBar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		addView(mLockBar);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the listener so a detached slider holds no reference to its owner.
		mOnUnlockListener = null;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

		// Width is at least the drawable width even if the parent offers less; height is the
		// drawable height whatever heightMeasureSpec says.
		int im_width = mLockBar.getBackground().getIntrinsicWidth();
		int im_height = mLockBar.getBackground().getIntrinsicHeight();

		// Bar drawable intrinsic size is already in device pixels
		int width = Math.max(widthSpecSize, im_width);

		setMeasuredDimension(width, im_height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// The bar is laid out only when the bounds change, so an offset applied while dragging
		// survives ordinary layout passes.
		if (changed) {
			mLockBar.layout(0, 0, r - l, b - t);
			mLockBar.invalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		boolean result = false;
		boolean isDown = false;

		// The hit box starts at the bar's current top, so it moves with the bar as it is dragged.
		Rect contentRect = new Rect(mLockBar.getLeft(), mLockBar.getTop(),
                mLockBar.getRight(), mLockBar.getTop() + mLockBar.getBackground().getIntrinsicHeight());

		isDown = contentRect
				.contains((int) event.getX(), (int) event.getY());

		// Returning true mid-drag or for a touch on the bar takes the gesture from the child, so
		// later events reach onTouchEvent.
		if (isTracking || isDown) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isTracking = true;
				isTriggered = false;
				setState(1);
				break;
			}

			result = true;
		}

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float y = 0;
		boolean result = false;

		if (isTracking) {

			y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isTracking = false;
				isTriggered = false;
				resetView();
				break;

			case MotionEvent.ACTION_MOVE:

                // Centres the bar on the finger but only moves it down: with top 0, drawable
                // height 80 and y 50, displacement is 50-0-40=10, so the bar moves 10 down; a
                // finger above centre gives a negative value and is ignored.
                int displacement = ((int) y) - mLockBar.getTop() -  mLockBar.getBackground().getIntrinsicHeight()/2;

                if (displacement > 5) {
                    mLockBar.offsetTopAndBottom(displacement);
                    invalidate();
                }

                // Unlock fires once the bar's bottom (top plus drawable height) is below the
                // view's own height.
                if (!isTriggered && (mLockBar.getTop() + mLockBar.getBackground().getIntrinsicHeight()) > getHeight()) {
                    isTriggered = true;
                    isTracking = false;

                    onUnlocked();
                }

                // A finger outside the bar's current vertical span aborts the drag and snaps the
                // bar back.
                if (y > mLockBar.getTop() + mLockBar.getBackground().getIntrinsicHeight() ||  y < mLockBar.getTop()) {
                    isTracking = false;
                    isTriggered = false;
                    resetView();
                }
                break;
			}

		} 
		
		// Mid-drag every event is consumed; otherwise the default View handling decides.
		return (isTracking) ? true : (super.onTouchEvent(event) || result);
	}

	public void setUnlockListener(OnUnlockListener mUnlockListener) {
		mOnUnlockListener = mUnlockListener;
	}

	private void setState(int state) {
		mLockBar.setChecked(1==state);
	}

	private void onUnlocked() {
		resetView();
		if (mOnUnlockListener != null)
			mOnUnlockListener.onUnLocked();
	}

	private void resetView() {
		setState(0);
		// Laying out the bar with the current bounds puts it back at the top,
		// undoing offsetTopAndBottom.
		mLockBar.layout(0, 0, getWidth(), getHeight());
		invalidate();
	}
}
