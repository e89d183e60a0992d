/*
 * Combines an ActivityGroup with a sliding menu made of a drawer above the content and a list
 * switcher behind it. Each setContentView overload lets the base class install the layout and then
 * calls initSldingMenu, which finds the menu views by id and links the drawer and the switcher to
 * each other. The pause, resume and destroy callbacks pass the event on to the switcher once it
 * exists. A receiver registered in onCreate and unregistered in onDestroy waits for the broadcast
 * that a finishing single activity sends, then scrolls the menu to the top and returns the drawer
 * to the content page.
 */
package com.lorsatec.android.activity;

import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlevan.android.api.Utils;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcher;
import com.ixlevan.android.utils.ui.widget.RCMSlidingDrawer;
import com.ringcentralapp.android.R;

@SuppressWarnings("deprecation")
public class SlidingActivityGroup extends ActivityGroup {
    /**
     * Set by initSldingMenu, so it stays null until a content view is set; that is why each
     * lifecycle callback checks it before use.
     */
    protected RCMListSwitcher behindLayout;
    protected RCMSlidingDrawer aboveLayout;
    protected ScrollView mBehindScrollView;
    private ClickMainTabReceiver mClickMainTabReceiver;
    private TextView mVersionView;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initSldingMenu();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initSldingMenu();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initSldingMenu();
    }

    @Override
    protected void onPause() {
        RCMForegroundStatus.setLeaveAppStatuse(true);
        super.onPause();
        if (behindLayout != null) {
            behindLayout.onPause();
        }
    }

    @Override
    protected void onResume() {
        RCMForegroundStatus.setLeaveAppStatuse(false);
        super.onResume();
        if (behindLayout != null) {
            behindLayout.onResume();
        }
    }

    @Override
    protected void onStop() {
        RCMForegroundStatus.setDNDClosedStatusToNotClosed(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check, and the nulling that follows, make sure the receiver is unregistered at
        // most once.
        if (mClickMainTabReceiver != null) {
            this.unregisterReceiver(mClickMainTabReceiver);
            mClickMainTabReceiver = null;
        }

        if (behindLayout != null) {
            behindLayout.onDestroy();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClickMainTabReceiver = new ClickMainTabReceiver();
        IntentFilter filter = new IntentFilter("com.ringcentralapp.android.intent.action.CURRENT_SINGLE_ACTIVITY_FINISH");
        registerReceiver(mClickMainTabReceiver, filter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (behindLayout != null) {
            // The margin is read again because resource values can differ by configuration, such
            // as orientation. mVersionView is assigned in the same initSldingMenu call as
            // behindLayout, so it is non-null here too. Both casts assume the parents use
            // MarginLayoutParams.
            int right = getResources().getDimensionPixelSize(R.dimen.swipe_margin_right);
            ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) behindLayout.getLayoutParams();
            lp1.setMargins(0, 0, right, 0);
            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) mVersionView.getLayoutParams();
            lp2.setMargins(0, 0, right, 0);
        }
    }

    /**
     * Set up the sliding menu.
     */
    private void initSldingMenu() {
        // The current layout must contain tab_manager, above_content, layout_behind,
        // menu_scrollview and version, or a lookup returns null and a later call throws. Item 1 is
        // the content page, so the drawer starts with the menu closed.
        aboveLayout = (RCMSlidingDrawer) findViewById(R.id.tab_manager);
        View contentView = findViewById(R.id.above_content);
        aboveLayout.setContent(contentView);
        behindLayout = (RCMListSwitcher) findViewById(R.id.layout_behind);
        aboveLayout.setCustomViewBehind(behindLayout);
        aboveLayout.setCurrentItem(1);

        behindLayout.setContent(behindLayout);
        behindLayout.setAboveView(aboveLayout);

        mBehindScrollView = (ScrollView) findViewById(R.id.menu_scrollview);

        mVersionView = (TextView) findViewById(R.id.version);
        mVersionView.setText(Utils.getVersionName(this));
    }

    /**
     * A receiver that resets the sliding menu when the current single activity finishes.
     */
    private class ClickMainTabReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ringcentralapp.android.intent.action.CURRENT_SINGLE_ACTIVITY_FINISH".equals(action)) {
                // Scrolls the menu list back to the top. It then shows the menu page without
                // animation, so that the delayed move to item 1 animates from the menu to the
                // content.
                mBehindScrollView.smoothScrollTo(0, 0);
                // jump to the menu without animation, then slide back to the content
                aboveLayout.setCurrentItem(0, false);
                // The Handler binds to the thread running onReceive. For a receiver registered
                // without a handler, that is the main thread, so the delayed page change runs on
                // the UI thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        aboveLayout.setCurrentItem(1);
                    }
                }, 100);//delay 0.1s
            }
        }
    }

}
