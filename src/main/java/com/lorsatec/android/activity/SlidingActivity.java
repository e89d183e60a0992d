/*
 * Activity whose content holds a sliding drawer with a list behind it; the menu key toggles the
 * drawer and the back key closes it. Each setContentView overload ends in one path: it first
 * strips drawables from the previously set content tree, then looks up the drawer, the behind list
 * and the version label by id and links them, and then remembers the new root for the next
 * cleanup. Resume, pause and destroy are forwarded to the behind list once it exists. A receiver
 * registered in onCreate and removed in onDestroy handles a main-tab click broadcast.
 */
package com.lorsatec.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevan.android.api.Utils;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcher;
import com.ixlevan.android.utils.ui.widget.RCMSlidingDrawer;
import com.ringcentralapp.android.R;

public class SlidingActivity extends RCMActivity {
	/**
	 * Assigned in initSldingMenu, so it exists only after setContentView.
	 */
	protected RCMSlidingDrawer aboveLayout;
	protected RCMListSwitcher behindLayout;
	private InputMethodManager mInputMethodManager;
	private TextView mVersionView;
	/**
	 * Set to false in the constructor; the tab-click receiver finishes the activity only when it
	 * is true.
	 */
	private boolean isSingleActivity;
	/**
	 * Current recursion depth of the drawable cleanup; it is reset to 0 before each pass and
	 * capped at 256.
	 */
	private int mStackRecursions;
	private ClickMainTabReceiver mClickMainTabReceiver;
	/**
	 * Root of the current content, kept so its drawables can be released when the content is
	 * replaced or the activity is destroyed.
	 */
	private ViewGroup mLeakContentView;

	public SlidingActivity() {
		isSingleActivity = false;
		mLeakContentView = null;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;

		// A menu key press opens the menu (item 0, animated) when it is closed and returns to item
		// 1, the drawer's starting item, when it is open. Only ACTION_DOWN is handled here; the
		// matching ACTION_UP reaches super.dispatchKeyEvent.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!aboveLayout.isMenuOpen()) {
				aboveLayout.setCurrentItem(0, true);
			} else {
				aboveLayout.setCurrentItem(1);
			}

			// Hides the soft keyboard when the drawer moves; any failure, such as getCurrentFocus
			// returning null, is caught so the key is still consumed.
			if (mInputMethodManager != null) {
				try {
					if (mInputMethodManager.isAcceptingText()) {
						mInputMethodManager.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(), 0);
					}
				} catch (Exception e) {
				}
			}
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& aboveLayout.isMenuOpen()) {
			// A back press while the menu is open only closes the menu; the event is consumed and
			// not passed to the base class.
			aboveLayout.setCurrentItem(1);
		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	/**
	 * The content must contain tab_manager, above_content, layout_behind and version views. Each
	 * call links the drawer and the behind list to each other, starts on item 1 and shows the
	 * version name.
	 */
	private void initSldingMenu() {
		aboveLayout = (RCMSlidingDrawer) findViewById(R.id.tab_manager);
		aboveLayout.setContent(findViewById(R.id.above_content));
		behindLayout = (RCMListSwitcher) findViewById(R.id.layout_behind);
		aboveLayout.setCustomViewBehind(behindLayout);
		aboveLayout.setCurrentItem(1);
		behindLayout.setContent(behindLayout);
		behindLayout.setAboveView(aboveLayout);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mVersionView = (TextView) findViewById(R.id.version);
		mVersionView.setText(Utils.getVersionName(this));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregisterReceiver in onDestroy, which nulls the field so the receiver is
		// unregistered at most once.
		mClickMainTabReceiver = new ClickMainTabReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"com.ringcentralapp.android.intent.action.ACTION_CLICK_MAIN_TAB_TO_FINISH");
		registerReceiver(mClickMainTabReceiver, intentFilter);
	}

	protected void onResume() {
		super.onResume();
		if (behindLayout != null) {
			behindLayout.onResume();
		}

	}

	protected void onPause() {
		super.onPause();
		if (behindLayout != null) {
			behindLayout.onPause();
		}

	}

	public void onDestroy() {
		super.onDestroy();
		if (mClickMainTabReceiver != null) {
			unregisterReceiver(mClickMainTabReceiver);
			mClickMainTabReceiver = null;
		}
		if (behindLayout != null) {
			behindLayout.onDestroy();
		}
		leakCleanUpRootView();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// There is no drawer to adjust before setContentView. After it, the right margin is read
		// again from resources, which can differ per configuration, and applied to both the behind
		// list and the version label.
		if (behindLayout == null) {
			return;
		} else {
			int swipeMarginRight = getResources().getDimensionPixelSize(
					R.dimen.swipe_margin_right);
			((ViewGroup.MarginLayoutParams) behindLayout.getLayoutParams())
					.setMargins(0, 0, swipeMarginRight, 0);
			((ViewGroup.MarginLayoutParams) mVersionView.getLayoutParams())
					.setMargins(0, 0, swipeMarginRight, 0);
			return;
		}
	}

	/**
	 * Inflates without a parent and hands the root to the View overload, so all overloads share
	 * the cleanup and menu setup; the layout root must be a ViewGroup for the cast there.
	 */
	public void setContentView(int layoutResID) {
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(this).inflate(
				layoutResID, null);
		setContentView(rootView);
	}

	public void setContentView(View view) {
		super.setContentView(view);
		// Cleanup reads mLeakContentView before it is overwritten with the new root, so the old
		// content is released, not the new one.
		leakCleanUpRootView();
		initSldingMenu();
		mLeakContentView = (ViewGroup) view;
	}

	public void setContentView(View view,
			android.view.ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		leakCleanUpRootView();
		initSldingMenu();
		mLeakContentView = (ViewGroup) view;
	}

	private void leakCleanUpRootView() {
		if (mLeakContentView != null) {
			ViewGroup v = mLeakContentView;
			// Clearing the field before the walk makes a second call do nothing until new content
			// is recorded.
			mLeakContentView = null;
			mStackRecursions = 0;
			leakCleanUpChildsDrawables(v);
			System.gc();
		}
	}

	/**
	 * Depth-first, clearing children before the view itself; mStackRecursions holds the current
	 * depth, so no branch goes deeper than 256 levels. A leaf such as a TextView fails the
	 * ViewGroup cast, the exception is caught, and its own drawables are still cleared.
	 */
	private void leakCleanUpChildsDrawables(View v) {
		if (v != null) {
			try {
				ViewGroup group = (ViewGroup) v;
				int childs = group.getChildCount();
				for (int i = 0; i < childs && 256 > mStackRecursions; i++) {
					mStackRecursions++;
					leakCleanUpChildsDrawables(group.getChildAt(i));
					mStackRecursions--;
				}

			} catch (Throwable e) {
			}
			leakCleanUpDrawables(v);
		}
	}

	/**
	 * Three independent steps, each in its own try so one failure does not stop the rest; the last
	 * applies only to ImageView, as other views fail the cast and are skipped.
	 */
	private void leakCleanUpDrawables(View v) {
		if (v != null) {
			try {
				if (v.getBackground() != null)
					v.getBackground().setCallback(null);
			} catch (Throwable e) {
			}
			try {
				v.setBackgroundDrawable(null);
			} catch (Throwable e) {
			}
			try {
				ImageView imageView = (ImageView) v;
				imageView.setImageDrawable(null);
				imageView.setBackgroundDrawable(null);
			} catch (Throwable e) {
			}
		}
	}

	private class ClickMainTabReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Responds only to the main-tab action and only when isSingleActivity; it then
			// finishes, announces the finish by broadcast and replaces the exit animation.
			if ("com.ringcentralapp.android.intent.action.ACTION_CLICK_MAIN_TAB_TO_FINISH".equals(intent
					.getAction())) {
				if (isSingleActivity) {

					finish();
					context.sendBroadcast(new Intent(
							"com.ringcentralapp.android.intent.action.CURRENT_SINGLE_ACTIVITY_FINISH"));
					SlidingActivity.this.overridePendingTransition(
							R.anim.activity_keep_position,
							R.anim.activity_keep_position_transparent);
				}
			}
		}
	}
}
