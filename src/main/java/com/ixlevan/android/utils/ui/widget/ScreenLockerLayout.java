/*
 * Full-screen overlay that swallows touches and hosts a LockSlider. Unlocking hides it, and when
 * relock is on it shows itself again 6 s later through a handler message. isLocked and isRelock
 * are static, so all instances and setRelock share one lock state. show and hide also switch the
 * hosting Activity's window in and out of full-screen mode.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ringcentralapp.android.R;

import java.lang.ref.WeakReference;

public class ScreenLockerLayout extends RelativeLayout implements View.OnTouchListener, LockSlider.OnUnlockListener {

	private LockSlider mUnlockSlider;
	/**
	 * Static: a new instance created while relock is on shows itself at once, unless the shared
	 * state already says locked.
	 */
	private static boolean isLocked;
	private static boolean isRelock;
	private Handler mHandler;

	public ScreenLockerLayout(Context context) {
		super(context);
		init(context, null);
	}

	public ScreenLockerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScreenLockerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOnTouchListener(this);

		mUnlockSlider = new LockSlider(getContext());
		mUnlockSlider.setUnlockListener(this);
		mUnlockSlider.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(mUnlockSlider);

		// This runs before mHandler exists, which is fine because the no-argument show() does not
		// use it.
		if (isRelock && !isLocked()) {
			show();
		}

		mHandler = new ScreenLockerHandler(this);
	}

	public static void setRelock(boolean isRelock) {
		ScreenLockerLayout.isRelock = isRelock;
	}

	public boolean isLocked() {
		return isLocked;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		int pw = r - l;
		int ph = b - t;

		Drawable image = getResources().getDrawable(R.drawable.bar_locker_port);

		// The slider spans the full width and runs from halfway down, less half the bar drawable's
		// height, to the bottom. With ph 800 and a 100 px drawable it covers 350 to 800.
		mUnlockSlider.layout(0, (ph - image.getIntrinsicHeight()) / 2, pw, ph);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Pending show and hide messages are dropped and mHandler is nulled, so a delayed relock
		// cannot fire on a detached view and later show(int) calls fall back to an immediate show.
		if (mHandler != null) {
			mHandler.removeMessages(0);
			mHandler.removeMessages(1);
			mHandler = null;
		}
	}

	public void show() {
		this.setVisibility(View.VISIBLE);
		// getContext() must be an Activity, since it is cast to reach the window.
		Window win = ((Activity) getContext()).getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		isLocked = true;
	}

	public void show(int delayMillis) {
		if (mHandler != null) {
			// Removing any pending message first keeps only the latest delay, so repeated calls
			// never queue two shows.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, delayMillis);
		} else {
			show();
		}
	}

	public void hide() {
		this.setVisibility(View.GONE);

		Window win = ((Activity) getContext()).getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		isLocked = false;

		// With relock on, each unlock schedules the next lock 6000 ms later.
		if (isRelock) {
			show(6 * 1000);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes each touch that reaches the overlay.
		return true;
	}

	@Override
	public void onUnLocked() {
		hide();
	}

	/**
	 * Holds the layout weakly so queued messages do not keep a discarded view alive; messages that
	 * arrive after it is collected are ignored.
	 */
	private static class ScreenLockerHandler extends Handler {
		private final WeakReference<ScreenLockerLayout> mRef;

		public ScreenLockerHandler(ScreenLockerLayout locker) {
			mRef = new WeakReference<ScreenLockerLayout>(locker);
		}

		@Override
		public void handleMessage(Message msg) {
			ScreenLockerLayout locker = mRef.get();
			if (locker != null) {
				switch (msg.what) {
				case 0: // show
					locker.show();
					break;
				case 1: // hide
					locker.hide();
					break;
				}
			}
		}
	}
}
