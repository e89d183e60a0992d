/*
 * Gives a list activity the same sliding menu as the group activity, along with key handling and
 * clean-up of view drawables. Every setContentView path first clears the drawables of the previous
 * root view, then wires the drawer and the switcher in initSldingMenu, then stores the new root so
 * the next setContentView or onDestroy can clear it. The menu key toggles the drawer and the back
 * key closes an open menu. A receiver registered in onCreate finishes the activity when the main
 * tab is clicked and the activity is flagged as single, then broadcasts the finish notice that the
 * group activity listens for.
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

public class SlidingListActivity extends RCMListActivity {
    private InputMethodManager mInputMethodManager;
    protected RCMListSwitcher behindLayout;
    protected RCMSlidingDrawer aboveLayout;
    private TextView mVersionView;
    private ClickMainTabReceiver mClickMainTabReceiver;

    /**
     * Root view passed to the last setContentView; leakCleanUpRootView clears its drawables and
     * resets this field to null.
     */
    private ViewGroup mLeakContentView = null;
    @SuppressWarnings("FieldCanBeLocal")
    private int mStackRecursions;


    /**
     * Whether it is a single activity which is in a group or not. Default it is not.
     */
    private boolean isSingleActivity = false;

    @Override
    protected void onPause() {
        super.onPause();
        if (behindLayout != null) {
            behindLayout.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (behindLayout != null) {
            behindLayout.onResume();
        }
    }

    /**
     * Set the menu.As two must methods do this action, it is better to create a method
     * to accomplish.
     */
    private void initSldingMenu() {
        aboveLayout = (RCMSlidingDrawer) findViewById(R.id.tab_manager);
        View contentView = findViewById(R.id.above_content);
        aboveLayout.setContent(contentView);
        behindLayout = (RCMListSwitcher) findViewById(R.id.layout_behind);
        aboveLayout.setCustomViewBehind(behindLayout);
        aboveLayout.setCurrentItem(1);

        behindLayout.setContent(behindLayout);
        behindLayout.setAboveView(aboveLayout);

        // Stored so dispatchKeyEvent can hide the soft keyboard; it stays null until a content
        // view is set, and dispatchKeyEvent checks for that.
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mVersionView = (TextView) findViewById(R.id.version);
        mVersionView.setText(Utils.getVersionName(this));
    }

    /**
     * Initiate the receiver to listen to the broadcast sent when click the parent tab in group.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClickMainTabReceiver = new ClickMainTabReceiver();
        final IntentFilter filter = new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_CLICK_MAIN_TAB_TO_FINISH");
        registerReceiver(mClickMainTabReceiver, filter);
    }

    /**
     * Release the receiver we registered in case the memory leaks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mClickMainTabReceiver != null) {
            this.unregisterReceiver(mClickMainTabReceiver);
            mClickMainTabReceiver = null;
        }

        if (behindLayout != null) {
            behindLayout.onDestroy();
        }

        // Clears the drawables of the last content view, because no later setContentView call will
        // reach it.
        leakCleanUpRootView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (behindLayout != null) {
            // Re-reads the right margin for the new configuration and applies it to both the
            // behind layout and the version label. mVersionView is set together with behindLayout
            // in initSldingMenu, so it is non-null here.
            int right = getResources().getDimensionPixelSize(R.dimen.swipe_margin_right);
            ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) behindLayout.getLayoutParams();
            lp1.setMargins(0, 0, right, 0);
            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) mVersionView.getLayoutParams();
            lp2.setMargins(0, 0, right, 0);
        }
    }

    /**
     * Toggle the sliding menu on the menu key (hiding the soft input) and close it on the back key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN of the menu and back keys is handled here; their ACTION_UP and all
        // other keys go to the superclass. A handled menu press returns true.
        boolean isProcessed = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (!aboveLayout.isMenuOpen()) {
                // Item 0 is the menu page and opens with animation; item 1 returns to the content.
                aboveLayout.setCurrentItem(0, true);
            } else {
                aboveLayout.setCurrentItem(1);
            }

            if (null != mInputMethodManager) {
                // getCurrentFocus can return null when nothing has focus; the resulting exception
                // is caught and the keyboard is left as it is.
                try {
                    if (mInputMethodManager.isAcceptingText()) {
                        mInputMethodManager.hideSoftInputFromWindow(
                                getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (Exception e) {

                }

            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // An open menu consumes the back press and closes instead of letting the activity go
            // back.
            if (aboveLayout.isMenuOpen()) {
                aboveLayout.setCurrentItem(1);
            } else {
                isProcessed = super.dispatchKeyEvent(event);
            }
        } else {
            isProcessed = super.dispatchKeyEvent(event);
        }

        return isProcessed;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates without a parent and routes through setContentView(View), so clean-up, menu
        // set-up and tracking all happen in one place. The layout root must be a ViewGroup or the
        // cast fails.
        ViewGroup parent = (ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(parent);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // mLeakContentView still holds the previous root here, so only the replaced view is
        // cleared. The new view is recorded after initSldingMenu has found its children and must
        // be a ViewGroup. Example: setContentView(A) then setContentView(B) clears A on the second
        // call and leaves B tracked for onDestroy.
        leakCleanUpRootView();
        initSldingMenu();
        mLeakContentView = (ViewGroup) view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        leakCleanUpRootView();
        initSldingMenu();
        mLeakContentView = (ViewGroup) view;
    }

    private void leakCleanUpRootView() {
        if (mLeakContentView != null) {
            ViewGroup pRoot = mLeakContentView;
            // The field is cleared before the walk, so a later call, such as from onDestroy, does
            // not clean the same tree twice.
            mLeakContentView = null;
            mStackRecursions = 0;
            leakCleanUpChildsDrawables(pRoot);
            // System.gc only suggests a collection, so the released drawables may be reclaimed
            // sooner; the VM may ignore the request.
            System.gc();
        }
    }

    private void leakCleanUpChildsDrawables(View pView) {
        if (pView != null) {
            try {
                // A view that is not a ViewGroup throws ClassCastException here. The exception is
                // caught, so that view's own drawables are still cleared below; children are
                // always cleared before their parent.
                ViewGroup pGroup = (ViewGroup) pView;
                int pChilds = pGroup.getChildCount();
                int pChildrenIndex = 0;
                // The counter rises before and falls after each child call, so it equals the
                // current depth. At depth 256 the loop stops going deeper, but the group itself is
                // still cleared.
                while (pChildrenIndex < pChilds && 256 > mStackRecursions) {
                    mStackRecursions++;
                    leakCleanUpChildsDrawables(pGroup.getChildAt(pChildrenIndex++));
                    mStackRecursions--;
                }
            } catch (Throwable e) {
                // ignore
            }
            leakCleanUpDrawables(pView);
        }
    }

    private void leakCleanUpDrawables(View pView) {
        if (pView != null) {
            try {
                // Each step has its own try, so a failure in one does not skip the next. Removing
                // the callback stops the drawable from calling back into the view.
                if (pView.getBackground() != null) {
                    pView.getBackground().setCallback(null);
                }
            } catch (Throwable e) {
                // ignore
            }
            try {
                pView.setBackgroundDrawable(null);
            } catch (Throwable e) {
                // ignore
            }
            try {
                // For views that are not ImageViews the cast throws and the exception is ignored,
                // so only ImageViews lose their image drawable.
                ImageView pImageView = (ImageView) pView;
                pImageView.setImageDrawable(null);
                pImageView.setBackgroundDrawable(null);
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    /**
     * An receiver to trigger the action when click the parent tab in group.
     */
    private class ClickMainTabReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            // Acts only when the activity is flagged as a single activity in a group. After
            // finishing, the CURRENT_SINGLE_ACTIVITY_FINISH broadcast lets SlidingActivityGroup
            // reset its menu, and the transition override replaces the default finish animation.
            if ("com.ringcentralapp.android.intent.action.ACTION_CLICK_MAIN_TAB_TO_FINISH".equals(action) && isSingleActivity) {
                finish();
                sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.CURRENT_SINGLE_ACTIVITY_FINISH"));
                overridePendingTransition(R.anim.activity_keep_position, R.anim.activity_keep_position_transparent);
            }
        }
    }
}
