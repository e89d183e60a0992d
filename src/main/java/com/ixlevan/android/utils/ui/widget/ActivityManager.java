/*
 * Hosts a set of screens, each an activity started through a LocalActivityManager, inside the
 * tabcontent frame, and builds a launch bar of action buttons from the account's current
 * permissions. Screens are registered as ActivityRules via newTabSpec and addScreen, then shown by
 * index or tag. setCurrentScreen hides the old screen, puts the new decor view in the frame and
 * notifies the OnTabChangeListener. The constructor registers broadcast receivers that hide or
 * show the bar and toggle the sliding menu, plus one content observer whose handler rebuilds the
 * bar when account data changes. setup must run before any screen is shown, and onDestroy undoes
 * the registrations.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.TextPermissionObserver;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.account.VideoMeetingsControl;
import com.ixlevan.android.conference.ConferenceActivity;
import com.ixlevan.android.conference.MeetingsActivity;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.faxout.FaxOutMainActivity;
import com.ixlevan.android.messages.CreateNewMessage;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOut;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hosts the main screens and the launch bar, on phones and tablets both.
 */
public class ActivityManager extends RCMSlidingDrawer implements View.OnClickListener {

    /**
     * Decor view of the screen now shown; null until setCurrentScreen has shown a screen.
     */
    private View mCurrentView = null;

    /**
     * Index into mTabRules of the shown screen; -1 means none yet, and setCurrentScreen relies on
     * that to skip closing a previous screen.
     */
    protected int mCurrentActivityIndex = -1;

    /**
     * Screens in the order addScreen received them; every index taken or returned by this class
     * refers to this order.
     */
    private ArrayList<ActivityRules> mTabRules = new ArrayList<ActivityRules>(5);

    /**
     * Starts and owns the screen activities; set only by setup(LocalActivityManager), and
     * getTabView throws while it is still null.
     */
    protected LocalActivityManager mAManager = null;

    Context mContext;

    /**
     * The R.id.tabcontent container that holds the shown screen's view.
     */
    private FrameLayout mFrameView;

    /**
     * View last added to mFrameView, removed before the next one is added so the frame keeps one
     * screen at a time.
     */
    private View mLastView;

    /**
     * Container of the launch bar buttons; initMenuBar clears and refills it whenever the
     * permissions change.
     */
    private LinearLayout layout_menu;

    private InputMethodManager mInputMethodManager;

    /**
     * Hides the launch bar when the messages screen enters its edit state and shows it again when
     * that state ends.
     */
    private BroadcastReceiver editMessagesBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.ringcentralapp.android.intent.extra.MESSAGES_IN_EDIT_STATE")) {
                hideMenuBar();
            } else if (action.equals("com.ringcentralapp.android.intent.extra.MESSAGES_OUT_EDIT_STATE")) {
                // Unlike showMenuBarImmediately, this path also sends the
                // MESSAGES_SHOW_MENU_OUT_EDIT broadcast.
                showMenuBar();
            }
        }
    };

    /**
     * Toggles the navigation menu on the open-menu action and hides the soft keyboard of whichever
     * view has focus.
     */
    private BroadcastReceiver openMenuBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.ringcentralapp.android.intent.action.ACTION_OPEN_MAIN_MENU")) {
                if (action.equals("com.ringcentralapp.android.intent.action.ACTION_OPEN_MAIN_MENU")) {
                    showNavigationMenu();
                    // mContext is cast to Activity, so this receiver requires the view to be built
                    // with an Activity context.
                    Activity activity = (Activity) mContext;
                    if (mInputMethodManager != null && activity != null) {
                        if (activity.getCurrentFocus() != null) {
                            // Any failure while hiding the keyboard is logged and not rethrown, so
                            // the menu stays toggled and the receiver returns normally.
                            try {
                                mInputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                                        .getWindowToken(), 0);
                            } catch (Exception e) {
                                MktLog.e("[RC]ActivityManager", "openMenuBroadcastReceiver error : " + e.toString());
                            }
                        }

                    }
                }
            }
        }
    };

    /**
     * Runs from both constructors, so the receivers and the content observer are live from
     * construction, before setup, until onDestroy.
     */
    private void initManager() {
        registerBoradcastReceiver();

        // Focusable in touch mode with FOCUS_AFTER_DESCENDANTS, so child screens get focus first
        // and this container only takes it when none of them wants it.
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        mCurrentActivityIndex = -1;
        mCurrentView = null;
        
        registerContentObserver();
    }

    // Inner classes
    /**
     * Describes one screen: its tag and the intent that starts its activity.
     * Pass it to {@link ActivityManager#addScreen(ActivityRules)} to add the screen.
     */
    public class ActivityRules {

        private String mTag;

        private View mActiveView;

        private Intent mIntent;

        /**
         * Private, so rules are only made through newTabSpec, which ties them to this manager's
         * LocalActivityManager and frame.
         */
        private ActivityRules(String tag, Intent intent) {
            mTag = tag;
            mIntent = intent;
        }

        /**
         * Distinguish this tab from others.
         */
        String getTag() {
            return mTag;
        }

        /**
         * Starts the screen's activity and returns its decor view.
         * @return The view, it can be null.
         */
        public View getTabView() {
            if (mAManager == null) {
                throw new IllegalStateException();
            }
            // LocalActivityManager keys activities by the tag; the returned window may be null,
            // and then the method returns a null view.
            Window w = mAManager.startActivity(mTag, mIntent);
            View wd = w != null ? w.getDecorView() : null;
            // When the window now has a different decor view than the one kept before, the old
            // view is removed from the frame so it doesn't stay under the new one.
            if (mActiveView != wd && mActiveView != null) {
                if (mActiveView.getParent() != null) {
                    mFrameView.removeView(mActiveView);
                }
            }

            mActiveView = wd;

            if (mActiveView != null) {
                mActiveView.setVisibility(View.VISIBLE);
                mActiveView.setFocusableInTouchMode(true);
                ((ViewGroup) mActiveView).setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
            }

            return mActiveView;
        }

        /**
         * Only hides the view; it stays attached, and the next getTabView call for this rule makes
         * it visible again.
         */
        public void tabClosed() {
            if (mActiveView != null) {
                mActiveView.setVisibility(View.GONE);
            }
        }
    }

    public ActivityManager(Context context) {
        super(context);
        mContext = context;
        initManager();
    }

    public ActivityManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initManager();
    }

    /**
     * Calls setup() first, so the frame and launch bar are found before the activity manager is
     * stored; it must run before any screen is shown, since getTabView throws while mAManager is
     * null.
     */
    public void setup(LocalActivityManager activityGroup) {
        setup();
        this.mAManager = activityGroup;
    }

    /**
     * Creates the rules of a screen whose activity is started through the
     * LocalActivityManager given to {@link #setup(LocalActivityManager)}.
     */
    public ActivityRules newTabSpec(String tag, Intent intent) {
        return new ActivityRules(tag, intent);
    }

    /**
     * Requires the inflated layout to contain tabcontent and menu_layout children; a missing
     * tabcontent throws IllegalStateException.
     */
    public void setup() {

        mInputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        mFrameView = (FrameLayout) findViewById(R.id.tabcontent);
        if (mFrameView == null) {
            throw new IllegalStateException();
        }
        layout_menu = (LinearLayout) findViewById(R.id.menu_layout);
        layout_menu.setVisibility(View.VISIBLE);

        // showMenuBar broadcasts too, so setup itself sends MESSAGES_SHOW_MENU_OUT_EDIT once, and
        // initMenuBar then builds the buttons for the first time.
        showMenuBar();
        initMenuBar();
    }

    /**
     * add screen to the AM;
     */
    public void addScreen(ActivityRules tabRules) {
        // No duplicate check is made: a tag added twice gives two entries, and setCurrentTabByTag
        // only ever reaches the first.
        mTabRules.add(tabRules);
    }

    /**
     * Returns the current tab index.
     * @return The current tab.
     */
    public int getCurrentTab() {
        return mCurrentActivityIndex;
    }

    /**
     * Requires a shown screen; while the index is -1, ArrayList.get throws
     * IndexOutOfBoundsException, whereas getCurrentTabTag returns null.
     */
    public String getCurrentTabTAG() {
        ActivityRules rule = mTabRules.get(mCurrentActivityIndex);

        return rule.getTag();
    }

    /**
     * The index must lie in 0 to mTabRules.size() - 1, or ArrayList.get throws.
     */
    public String getTabTag(int index) {
        ActivityRules rule = mTabRules.get(index);

        return rule.getTag();
    }

    /**
     * Returns the tag of the current tab.
     * @return The tag of the current tab, or null if the current tab has not
     *         been set.
     * @see #setCurrentTabByTag(String)
     */
    public String getCurrentTabTag() {
        if (mCurrentActivityIndex >= 0 && mCurrentActivityIndex < mTabRules.size()) {
            return mTabRules.get(mCurrentActivityIndex).getTag();
        }
        return null;
    }

    /**
     * Returns the current tab view.
     * @return The current tab view or null if one is not currently selected.
     */
    public View getCurrentView() {
        return mCurrentView;
    }

    /**
     * Sets the current tab.
     * @param tag The tag of the tab.
     * @see #getCurrentTabTag()
     */
    public void setCurrentTabByTag(String tag) {
        // The first match in addScreen order wins; a tag that matches nothing leaves the current
        // screen as it is.
        for (int i = 0; i < mTabRules.size(); i++) {
            if (mTabRules.get(i).getTag().equals(tag)) {
                setCurrentScreen(i);
                break;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // SEARCH is swallowed while the menu is open, on both key down and key up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && isMenuOpen()) {
            return true;
        }
        // Only MENU down toggles the menu; MENU up matches none of the branches below and gets the
        // default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            showNavigationMenu();
            Activity activity = (Activity) mContext;
            if (mInputMethodManager != null && activity != null) {
                if (activity.getCurrentFocus() != null) {
                    mInputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

                }
            }
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {

            // The drawer is looked up by R.id.tab_manager each time rather than assumed to be this
            // view.
            RCMSlidingDrawer drawer = (RCMSlidingDrawer) findViewById(R.id.tab_manager);

            if (drawer.isMenuOpen()) {
                return true;
            } else {
                // The event is forwarded to the current screen's view and reported as consumed,
                // whatever that view returns.
                getCurrentView().dispatchKeyEvent(event);
                return true;
            }

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            RCMSlidingDrawer drawer = (RCMSlidingDrawer) findViewById(R.id.tab_manager);
            if (drawer.isMenuOpen()) {
                // Item 1 closes the menu, the same item showNavigationMenu uses to close it.
                drawer.setCurrentItem(1);
                return true;
            }
            // With faxes still unfinished, BACK goes to the default handling
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Example: with 2 unfinished faxes, BACK down gets the default handling instead of
                // reaching the screen; BACK up skips this check and still goes to the screen.
                int numFaxes = FaxOutDAO.getUnfinishedFaxOutNum(mContext);
                if (numFaxes > 0) {
                    return super.dispatchKeyEvent(event);
                }
            }
            getCurrentView().dispatchKeyEvent(event);
            return true;

        } else {
            return super.dispatchKeyEvent(event);
        }

    }

    @Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        // Forwards the focus change only to the current screen's view, so a screen must already be
        // shown.
        mCurrentView.dispatchWindowFocusChanged(hasFocus);
    }

    /**
     * Shows the screen at the given index.
     * @param index
     */
    public void setCurrentScreen(int index) {
        // An out-of-range index or the index already shown is ignored, and the listener is not
        // called.
        if (index < 0 || index >= mTabRules.size()) {
            return;
        }
        if (index == mCurrentActivityIndex) {
            return;
        }
        // The previous screen is hidden through tabClosed before the index moves on.
        if (mCurrentActivityIndex != -1) {
            mTabRules.get(mCurrentActivityIndex).tabClosed();
        }
        mCurrentActivityIndex = index;
        ActivityRules rule = mTabRules.get(index);
       
        // getTabView starts the activity through the LocalActivityManager and gives back its decor
        // view, already made visible.
        mCurrentView = rule.getTabView();
        
        // A view that is still attached somewhere is left in place; only a detached view is
        // swapped into the frame.
        if (mCurrentView.getParent() == null) {
            try {
                // Removing the previous screen's view first leaves the frame with just the view
                // added below.
                if (mLastView != null) {
                    mFrameView.removeView(mLastView);
                }

                if (mFrameView.indexOfChild(mCurrentView) != -1) {
                    mFrameView.removeView(mCurrentView);
                }
                mFrameView.addView(mCurrentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mLastView = mCurrentView;
            } catch (Exception e) {
                MktLog.e("[RC]ActivityManager", "setCurrentScreen() -> mFrameView.addView() OR removeView() Error...");
            }
        }       
        
        invokeOnTabChangeListener();
    }

    /**
     * Register a callback to be invoked when the current tab changes.
     * @param l The callback that will run
     */
    public void setOnTabChangedListener(OnTabChangeListener l) {
        mOnTabChangeListener = l;
    }

    /**
     * Passes getCurrentTabTag(), which is null if the index is out of range.
     */
    private void invokeOnTabChangeListener() {
        if (mOnTabChangeListener != null) {
            mOnTabChangeListener.onTabChanged(getCurrentTabTag());
        }
    }

    /**
     * Interface definition for a callback to be invoked when tab changed.
     */
    public interface OnTabChangeListener {
        void onTabChanged(String tabId);
    }

    private OnTabChangeListener mOnTabChangeListener;

    /**
     * Hides without any broadcast, while showMenuBar shows and broadcasts.
     */
    public void hideMenuBar() {
        layout_menu.setVisibility(View.GONE);
    }

    public void showMenuBar() {
        layout_menu.setVisibility(View.VISIBLE);

        // Sent every time the bar is shown this way, including from setup and from the edit-state
        // receiver.
        Intent i = new Intent("com.ringcentralapp.android.intent.extra.MESSAGES_SHOW_MENU_OUT_EDIT");
        mContext.sendBroadcast(i);
    }

    public void showMenuBarImmediately() {
        layout_menu.setVisibility(View.VISIBLE);
    }

    /**
     * Registration is not guarded, so it runs once per construction and must be paired with
     * unRegisterBoradcast, which onDestroy calls.
     */
    public void registerBoradcastReceiver() {

        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.ringcentralapp.android.intent.extra.MESSAGES_IN_EDIT_STATE");
        myIntentFilter.addAction("com.ringcentralapp.android.intent.extra.MESSAGES_OUT_EDIT_STATE");
        mContext.registerReceiver(editMessagesBroadcastReceiver, myIntentFilter);

        mContext.registerReceiver(openMenuBroadcastReceiver,
                new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_OPEN_MAIN_MENU"));
    }

    private MainMenuPermissionHandler mMainMenuHandler;

    private TextPermissionObserver textAndFaxPermissionObserver;

    /**
     * Static, so it holds the manager only through mActivity; every message, whatever its what,
     * rebuilds the launch bar. Handler() binds it to the Looper of the thread that builds the
     * view.
     */
    private static class MainMenuPermissionHandler extends Handler {
        ActivityManager mActivity;

        MainMenuPermissionHandler(ActivityManager activityManager) {
            super();
            mActivity = activityManager;
        }

        @Override
        public void handleMessage(Message msg) {
            mActivity.initMenuBar();
            super.handleMessage(msg);
        }
    };

    /**
     * One observer watches three URIs for the mailbox id read at this moment; a change to any of
     * them can lead to a bar rebuild through mMainMenuHandler.
     */
    public void registerContentObserver() {
        mMainMenuHandler = new MainMenuPermissionHandler(ActivityManager.this);

        textAndFaxPermissionObserver = new TextPermissionObserver(mMainMenuHandler);

        mContext.getContentResolver().registerContentObserver(
                UriHelper.getUri("service_extension_info",
                        CurrentUserSettings.getSettings(mContext).getCurrentMailboxId()), false,
                textAndFaxPermissionObserver);
        mContext.getContentResolver().registerContentObserver(
                UriHelper.getUri("account_info", CurrentUserSettings.getSettings(mContext).getCurrentMailboxId()),
                false, textAndFaxPermissionObserver);
        mContext.getContentResolver().registerContentObserver(
                UriHelper.getUri("conference_info",
                        CurrentUserSettings.getSettings(mContext).getCurrentMailboxId()), false,
                textAndFaxPermissionObserver);

    }

    /**
     * Receivers and the observer are unregistered first, then pending handler messages are dropped
     * so no rebuild runs after destruction.
     */
    public void onDestroy() {
        unRegisterBoradcast();
        unRegisterObserver();

        if (mMainMenuHandler != null) {
            try {
                mMainMenuHandler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                MktLog.e("[RC]ActivityManager", "MainMenuPermissionHandler removeCallbacksAndMessages", e);
            }
            mMainMenuHandler = null;
        }
    }

    /**
     * Each receiver is nulled after unregistering, so a second call skips it instead of letting
     * unregisterReceiver throw IllegalArgumentException.
     */
    public void unRegisterBoradcast() {
        if (editMessagesBroadcastReceiver != null) {
            mContext.unregisterReceiver(editMessagesBroadcastReceiver);
            editMessagesBroadcastReceiver = null;
        }
        if (openMenuBroadcastReceiver != null) {

            mContext.unregisterReceiver(openMenuBroadcastReceiver);
            openMenuBroadcastReceiver = null;
        }
    }

    public void unRegisterObserver() {
        if (textAndFaxPermissionObserver != null) {
            // A single unregister call detaches the observer from all three URIs it was registered
            // on.
            mContext.getContentResolver().unregisterContentObserver(textAndFaxPermissionObserver);
            textAndFaxPermissionObserver = null;
        }
    }

    /**
     * Toggles the menu: when closed it moves to item 0 with animation, when open it moves to item
     * 1.
     */
    public void showNavigationMenu() {
        RCMSlidingDrawer drawer = (RCMSlidingDrawer) findViewById(R.id.tab_manager);

        if (!drawer.isMenuOpen()) {
            drawer.setCurrentItem(0, true);
        } else {
            drawer.setCurrentItem(1);
        }

    }

    /**
     * Button ids come from getImageId, so each case matches one button made by
     * instantiateLaunchBarButton; any other id is ignored.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.btn_main_menu_action_call:
                    FlurryTypes.onEventWithOneParam("Launch Bar", "Button", "Call");
                    intent = new Intent();
                    intent.setClass(getContext(), RingOut.class);
                    getContext().startActivity(intent);
                    break;
                case R.id.btn_main_menu_action_sms:
                    TextPermissionControl control = TextPermissionControl.getInstance();
                    // Sending text needs isSendTextIconShow; otherwise an error dialog with only
                    // an OK button is shown.
                    if (control.isSendTextIconShow(getContext())) {
                        FlurryTypes.onEventWithOneParam("Launch Bar", "Button", "Text Message");
                        intent = new Intent();
                        intent.putExtra("com.ringcentralapp.android.intent.extra.create_new_message_from",
                                "Tap Send Text Button in Tool Bar");
                        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CREATE_NEW_MESSAGE_FROM_MENU",
                                true);
                        intent.setClass(getContext(), CreateNewMessage.class);
                        getContext().startActivity(intent);
                    } else {

                        AlertDialog dialog = alertDialog(R.string.sms_error_title_sms_error,
                                R.string.sms_no_permissions);
                        dialog.show();
                    }
                    break;
                case R.id.btn_main_menu_action_fax:
                    FaxOutPermissionControl permissionControl = FaxOutPermissionControl.getInstance();
                    // The bar shows the fax button when fax-out is enabled and the account has
                    // permission, but a click also needs UserInfo.isFaxOutAllowed, or the
                    // not-allowed dialog appears.
                    boolean canSendFax = permissionControl.isAccountHasFaxOutPermission(getContext())
                            && UserInfo.isFaxOutAllowed(getContext());
                    if (canSendFax) {
                        FlurryTypes.onEventWithOneParam("Launch Bar", "Button", "Fax");
                        intent = new Intent();
                        intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES",
                                "Tap Send Fax Button in Tool Bar");
                        intent.setClass(getContext(), FaxOutMainActivity.class);
                        getContext().startActivity(intent);
                    } else {
                        FaxOutAlertDialog.showNotAllowedFaxOutAlertDialog(getContext());
                    }
                    break;
                case R.id.btn_main_menu_action_conference:
                    FlurryTypes.onEventWithOneParam("Launch Bar", "Button", "Conference");
                    intent = new Intent();
                    intent.setClass(getContext(), ConferenceActivity.class);
                    getContext().startActivity(intent);
                    break;
                case R.id.btn_main_menu_action_meeting:
                    FlurryTypes.onEventWithOneParam("Launch Bar", "Button", "Meetings");
                    intent = new Intent();
                    intent.setClass(getContext(), MeetingsActivity.class);
                    getContext().startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    // no permission dialog;
    private AlertDialog alertDialog(int titleBarResId, int messageResId) {
        RcAlertDialog.Builder builder = RcAlertDialog.getBuilder(getContext());

        builder.setTitle(titleBarResId).setMessage(messageResId)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogDismissListener(this));

        AlertDialog dialog = builder.create();
        return dialog;
    }

    /**
     * Last value seen for each launch bar entry, kept across calls so getPermissionList can tell
     * whether anything changed; created on the first call.
     */
    private LinkedHashMap<Integer, Boolean> beforePermissionList;

    /**
     * Returns one Boolean per button type in insertion order: call, text, meeting, conference,
     * fax, then ONLY (exactly one button visible) and CHANGE (some entry differs from the previous
     * call).
     */
    private LinkedHashMap<Integer, Boolean> getPermissionList() {
        LinkedHashMap<Integer, Boolean> permissionList = new LinkedHashMap<Integer, Boolean>();

        int permissionCount = 0;
        boolean isPermissionChanged = false;

        // Tier service type 4 is the only case that hides the call button.
        boolean isFaxTier = (4 == UserInfo.getTierServiceType(getContext()));

        permissionList.put(PERMISSION_TYPE_CALL, !isFaxTier);
        if (!isFaxTier)
            permissionCount++;

        boolean isTextPermission = TextPermissionControl.getInstance().isAccountHasTextPermission(getContext());
        permissionList.put(PERMISSION_TYPE_TEXT_MESSAGE, isTextPermission);

        if (isTextPermission)
            permissionCount++;

        // On the first call only CALL is recorded here; the other entries are still null, so every
        // later comparison differs and CHANGE comes out true, which makes the first initMenuBar
        // build the bar.
        if (beforePermissionList == null) {
            beforePermissionList = new LinkedHashMap<Integer, Boolean>();
            beforePermissionList.put(PERMISSION_TYPE_CALL, permissionList.get(PERMISSION_TYPE_CALL));

        } else if (beforePermissionList != null
                && beforePermissionList.get(PERMISSION_TYPE_CALL) != permissionList.get(PERMISSION_TYPE_CALL)) {
            if (!isPermissionChanged)
                isPermissionChanged = true;

            beforePermissionList.put(PERMISSION_TYPE_CALL, permissionList.get(PERMISSION_TYPE_CALL));
        }

        if (beforePermissionList.get(PERMISSION_TYPE_TEXT_MESSAGE) != permissionList
                .get(PERMISSION_TYPE_TEXT_MESSAGE)) {
            if (!isPermissionChanged)
                isPermissionChanged = true;

            beforePermissionList.put(PERMISSION_TYPE_TEXT_MESSAGE, permissionList.get(PERMISSION_TYPE_TEXT_MESSAGE));
        }

        boolean videoMeetingVisible = VideoMeetingsControl.getInstance().hasPermission(mContext);
        if (videoMeetingVisible)
            permissionCount++;
        permissionList.put(PERMISSION_TYPE_MEETING, videoMeetingVisible);

        if (beforePermissionList.get(PERMISSION_TYPE_MEETING) != permissionList.get(PERMISSION_TYPE_MEETING)) {
            if (!isPermissionChanged)
                isPermissionChanged = true;

            beforePermissionList.put(PERMISSION_TYPE_MEETING, permissionList.get(PERMISSION_TYPE_MEETING));
        }

        boolean conferenceVisible = RCMListSwitcherPermission.getInstance().getConferencePermission(mContext);
        if (conferenceVisible)
            permissionCount++;
        permissionList.put(PERMISSION_TYPE_CONFERENCE, conferenceVisible);

        if (beforePermissionList.get(PERMISSION_TYPE_CONFERENCE) != permissionList.get(PERMISSION_TYPE_CONFERENCE)) {
            if (!isPermissionChanged)
                isPermissionChanged = true;

            beforePermissionList.put(PERMISSION_TYPE_CONFERENCE, permissionList.get(PERMISSION_TYPE_CONFERENCE));
        }

        // Fax counts only when fax-out is enabled for the user and the account has fax permission;
        // otherwise its entry is false.
        if (UserInfo.isFaxOutEnabled(getContext())) {
            boolean hasFaxPermission = FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(getContext());
            permissionList.put(PERMISSION_TYPE_FAX, hasFaxPermission);
            if (hasFaxPermission)
                permissionCount++;
        } else {
            permissionList.put(PERMISSION_TYPE_FAX, false);
        }

        if (beforePermissionList.get(PERMISSION_TYPE_FAX) != permissionList.get(PERMISSION_TYPE_FAX)) {
            if (!isPermissionChanged)
                isPermissionChanged = true;

            beforePermissionList.put(PERMISSION_TYPE_FAX, permissionList.get(PERMISSION_TYPE_FAX));
        }

        // Example: a type 4 tier (call false) with only fax permission gives a count of 1, so ONLY
        // is true; adding text and conference gives 3, and a count of 0 also gives false.
        if (permissionCount == 1) {
            permissionList.put(PERMISSION_TYPE_ONLY, true);
        } else {
            permissionList.put(PERMISSION_TYPE_ONLY, false);
        }

        permissionList.put(PERMISSION_TYPE_CHANGE, isPermissionChanged);

        return permissionList;
    }

    /**
     * Does nothing unless CHANGE is true, so repeated observer notifications with the same
     * permissions leave the bar untouched.
     */
    private void initMenuBar() {

        LinkedHashMap<Integer, Boolean> permissionList = getPermissionList();

        if (permissionList.get(PERMISSION_TYPE_CHANGE)) {

            // The handler can fire before setup has found layout_menu, so it is looked up here if
            // needed.
            if (layout_menu == null) {
                layout_menu = (LinearLayout) findViewById(R.id.menu_layout);
            }
            layout_menu.removeAllViews();
            LinearLayout.LayoutParams layoutlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            // Single-button layout: the first true entry gets a fixed-width button in a
            // right-aligned row, then the method returns.
            if (permissionList.get(PERMISSION_TYPE_ONLY)) {
                layout_menu
                        .setOrientation(LinearLayout.VERTICAL);
                Iterator iter = permissionList.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, Boolean> entry = (Map.Entry<Integer, Boolean>) iter.next();

                    // ONLY and CHANGE are flags, not buttons, so only types 2 to 6 reach
                    // instantiateLaunchBarButton.
                    if (entry.getValue() && entry.getKey() != PERMISSION_TYPE_ONLY
                            && entry.getKey() != PERMISSION_TYPE_CHANGE) {

                        LinearLayout layout = new LinearLayout(mContext);
                        layoutlp.gravity = Gravity.RIGHT;

                        layout.setOrientation(LinearLayout.HORIZONTAL);
                        layout.setLayoutParams(layoutlp);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                mContext.getResources().getDimensionPixelSize(R.dimen.launch_bar_item_width),
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        ImageButton imageButton = instantiateLaunchBarButton(entry.getKey(), lp);

                        layout.addView(imageButton);
                        layout_menu.addView(layout);
                        return;
                    }
                }
                return;
            }

            // On tablets every button has a fixed width, and all of them sit in one row centred in
            // the bar.
            if (ActivityUtils.isTablet()) {//Tablet, different with Phone
                layout_menu
                        .setOrientation(LinearLayout.VERTICAL);
                LinearLayout layout = new LinearLayout(mContext);
                
                layoutlp.gravity = Gravity.CENTER; //Center the image button horizontally.
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setLayoutParams(layoutlp);
                
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        mContext.getResources().getDimensionPixelSize(R.dimen.menu_bar_item_item_width),
                        LinearLayout.LayoutParams.MATCH_PARENT);

                Iterator iter = permissionList.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, Boolean> entry = (Map.Entry<Integer, Boolean>) iter.next();
                    if (entry.getValue() && entry.getKey() != PERMISSION_TYPE_ONLY
                            && entry.getKey() != PERMISSION_TYPE_CHANGE) {
                        ImageButton imageButton = instantiateLaunchBarButton(entry.getKey(), lp);
                        layout.addView(imageButton);
                    }
                }
                layout_menu.addView(layout);
            } else {
                layout_menu
                        .setOrientation(LinearLayout.HORIZONTAL);
                // On phones, a width of 0 with weight 1 shares the bar width equally; for example,
                // 4 buttons each take a quarter.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT);
                lp.weight = 1;

                Iterator iter = permissionList.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, Boolean> entry = (Map.Entry<Integer, Boolean>) iter.next();

                    if (entry.getValue() && entry.getKey() != PERMISSION_TYPE_ONLY
                            && entry.getKey() != PERMISSION_TYPE_CHANGE) {
                        ImageButton imageButton = instantiateLaunchBarButton(entry.getKey(), lp);

                        layout_menu.addView(imageButton);
                    }
                }
            }
        }
    }

    /**
     * Sets the icon and view id from the type and registers this manager as the click listener, so
     * onClick can tell the buttons apart by id.
     */
    private ImageButton instantiateLaunchBarButton(int permissionType,
            LinearLayout.LayoutParams layoutParams) {
        ImageButton imageButton = new ImageButton(mContext);

        imageButton.setLayoutParams(layoutParams);
        imageButton.setBackgroundResource(R.drawable.launch_bar_button_background);
        imageButton.setImageResource(getImageSrcID(permissionType));
        imageButton.setId(getImageId(permissionType));
        imageButton.setScaleType(ImageView.ScaleType.CENTER);
        imageButton.setAdjustViewBounds(false);//Default values
        
        imageButton.setOnClickListener(this);   
        imageButton.setPadding(0, 0, 0, 0);//Default values.
        return imageButton;
    }

    /**
     * Returns -1 for any type without a drawable, such as ONLY or CHANGE, which initMenuBar never
     * passes here.
     */
    private int getImageSrcID(int permissionType) {
        int srcId = -1;
        switch (permissionType) {
            case PERMISSION_TYPE_CALL:
                srcId = R.drawable.launch_bar_button_foreground_call;
                break;
            case PERMISSION_TYPE_TEXT_MESSAGE:
                srcId = R.drawable.launch_bar_button_foreground_sms;
                break;
            case PERMISSION_TYPE_MEETING:
                srcId = R.drawable.launch_bar_button_foreground_meeting;
                break;
            case PERMISSION_TYPE_CONFERENCE:
                srcId = R.drawable.launch_bar_button_foreground_conf;
                break;
            case PERMISSION_TYPE_FAX:
                srcId = R.drawable.launch_bar_button_foreground_fax;
                break;
        }
        return srcId;
    }

    /**
     * These ids must match the cases in onClick, or a button will be built that does nothing when
     * clicked.
     */
    private int getImageId(int permissionType) {
        int id = -1;
        switch (permissionType) {
            case PERMISSION_TYPE_CALL:
                id = R.id.btn_main_menu_action_call;
                break;
            case PERMISSION_TYPE_TEXT_MESSAGE:
                id = R.id.btn_main_menu_action_sms;
                break;
            case PERMISSION_TYPE_MEETING:
                id = R.id.btn_main_menu_action_meeting;
                break;
            case PERMISSION_TYPE_CONFERENCE:
                id = R.id.btn_main_menu_action_conference;
                break;
            case PERMISSION_TYPE_FAX:
                id = R.id.btn_main_menu_action_fax;
                break;
        }
        return id;
    }

    /**
     * The values serve as map keys and must stay distinct so entries don't overwrite each other;
     * ONLY (1) and CHANGE (7) are flags, and 2 to 6 are buttons.
     */
    private static final int PERMISSION_TYPE_CALL = 2;

    private static final int PERMISSION_TYPE_TEXT_MESSAGE = 3;

    private static final int PERMISSION_TYPE_MEETING = 4;

    private static final int PERMISSION_TYPE_CONFERENCE = 5;

    private static final int PERMISSION_TYPE_FAX = 6;

    private static final int PERMISSION_TYPE_ONLY = 1;

    private static final int PERMISSION_TYPE_CHANGE = 7;
}
