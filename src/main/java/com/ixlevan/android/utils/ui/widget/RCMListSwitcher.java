package com.ixlevan.android.utils.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVan;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.VoipCallingPermissionControl;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.settings.About;
import com.ixlevan.android.settings.DNDialog;
import com.ixlevan.android.settings.ReportActivity;
import com.ixlevan.android.settings.SettingsLauncher;
import com.ixlevan.android.settings.ToS911Dialog;
import com.ixlevan.android.settings.VoipSettings;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.wtl.WtlInstance;
import com.ringcentralapp.android.R;

public class RCMListSwitcher extends LinearLayout {

    private Context mContext;

    private View mContent;
    private Drawable mShadowDrawable;
    private int mShadowWidth;

    private SwitchTabViewFinishReceiver mSwitchTabViewFinishReceiver;
    private IntentFilter mIntentFilter;
    private UnreadIndicatorOnTopMenuButtonReceiver mUnreadIndicatorReceiver;
    private boolean mSwitchTabRegistered;
    private boolean mChildrenEnabled;

    private static final SparseIntArray MAIN_MENU = new SparseIntArray() {
        {
            put(MAIN_INDEX.Messages.ordinal(),      R.id.menu_list_messages);
            put(MAIN_INDEX.Favorites.ordinal(),     R.id.menu_list_favorites);
            put(MAIN_INDEX.Contact.ordinal(),       R.id.menu_list_contact);
            put(MAIN_INDEX.ActivityLog.ordinal(),   R.id.menu_list_activity_log);
            put(MAIN_INDEX.RCDocuments.ordinal(),    R.id.menu_list_rc_documents);
            put(MAIN_INDEX.Report.ordinal(),        R.id.menu_list_report);
            put(MAIN_INDEX.DND.ordinal(),        R.id.menu_list_dnd);
            put(MAIN_INDEX.VoIPCalling.ordinal(),   R.id.menu_list_voip_calling);
            put(MAIN_INDEX.Settings.ordinal(),      R.id.menu_list_settings);
            put(MAIN_INDEX.About.ordinal(),         R.id.menu_list_about);
        }
    };

    private MenuListItemLayout[] mainMenu = new MenuListItemLayout[MAIN_MENU.size()];

    private View.OnClickListener onMenuClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            if (view == null) {
                return;
            }

            Intent notificationIntent = new Intent("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED");

            switch (view.getId()) {

            case R.id.menu_list_messages:
                notificationIntent.putExtra("TAB_TAG", IxleVan.MainActivities.Messages.toString());
                FlurryTypes.onEvent("Click Navigation Menu", "Option", "Messages");
                mContext.sendBroadcast(notificationIntent);
                break;
            case R.id.menu_list_activity_log:
                notificationIntent.putExtra("TAB_TAG", IxleVan.MainActivities.Calllog.toString());
                FlurryTypes.onEvent("Click Navigation Menu", "Option", "Call Log");
                mContext.sendBroadcast(notificationIntent);
                break;
            case R.id.menu_list_favorites:
                notificationIntent.putExtra("TAB_TAG", IxleVan.MainActivities.Favorites.toString());
                FlurryTypes.onEvent("Click Navigation Menu", "Option", "Favorites");
                mContext.sendBroadcast(notificationIntent);
                break;
            case R.id.menu_list_contact:
                notificationIntent.putExtra("TAB_TAG", IxleVan.MainActivities.Contacts.toString());
                FlurryTypes.onEvent("Click Navigation Menu", "Option", "Contacts");
                mContext.sendBroadcast(notificationIntent);
                break;
            case R.id.menu_list_rc_documents:
                FlurryTypes.onEvent("Click Navigation Menu", "Option", "Documents");
                boolean isFaxOut_enable = FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(mContext);
                if (isFaxOut_enable) {
                    notificationIntent.putExtra("TAB_TAG", IxleVan.MainActivities.RCDocuments.toString());
                    mContext.sendBroadcast(notificationIntent);
                } else {
                    FaxOutAlertDialog.showNotAllowedFaxOutAlertDialog(mContext);
                    return;
                }
                break;
            case R.id.menu_list_report:
                if (!(mContext instanceof ReportActivity)) {
                    FlurryTypes.onEvent("Click Navigation Menu", "Option", "Reports");
                    FlurryTypes.onEvent("View Reports");

                    SharedPreferences lastTabPreferences =
                            mContext.getSharedPreferences("com.ringcentralapp.android.main_menu_state", Context.MODE_PRIVATE);
                    String preTab = lastTabPreferences.getString("state", null);
                    Intent intent = new Intent(mContext, ReportActivity.class);
                    intent.putExtra("action_trans_tab_state", preTab);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.activity_botton_up, R.anim.activity_keep_position);

                    lastTabPreferences.edit().putString("state", "Reports").apply();
                } else {
                    hideMenu();
                }
                return;
           case R.id.menu_list_dnd:
               DNDialog.showDNDDialog(mContext);
               hideMenu();
               FlurryTypes.onEvent("Click Navigation Menu", "Option", "DND");
               return;
            case R.id.menu_list_voip_calling:
                FlurryTypes.onEvent("Click Navigation Menu", "Option", "VoIP Calling");
                if( !( mContext instanceof VoipSettings ) ){
                    Intent intent = new Intent(mContext, VoipSettings.class);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.activity_right_in, R.anim.activity_keep_position);
                }else{ hideMenu(); }
                return;
            case R.id.menu_list_settings:
                SharedPreferences lastTabPreferences =
                        mContext.getSharedPreferences("com.ringcentralapp.android.main_menu_state", Context.MODE_PRIVATE);
                String preTab = lastTabPreferences.getString("state", null);
                SettingsLauncher.launch(mContext, preTab);
                FlurryTypes.onEvent("Click Navigation Menu", "Option", "Settings");
                ((Activity) mContext).overridePendingTransition(R.anim.activity_right_in, R.anim.activity_keep_position);

                lastTabPreferences.edit().putString("state", "settings").apply();
                break;
            case R.id.menu_list_about:
                if (!(mContext instanceof About)) {

                    FlurryTypes.onEvent("Click Navigation Menu", "Option", "About");

                    SharedPreferences lastTabPreferences2 =
                            mContext.getSharedPreferences("com.ringcentralapp.android.main_menu_state", Context.MODE_PRIVATE);
                    String preTab_2 = lastTabPreferences2.getString("state", null);
                    Intent intent = new Intent(mContext, About.class);
                    intent.putExtra("action_trans_tab_state", preTab_2);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.activity_right_in, R.anim.activity_keep_position);
                    lastTabPreferences2.edit().putString("state", "About").apply();
                } else {
                    hideMenu();
                }
                return;
            default:
                break;
            }
            if (!(mContext instanceof IxleVan)) {
                mContext.sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.ACTION_CLICK_MAIN_TAB_TO_FINISH"));
            }
        }
    };

    public RCMListSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mSwitchTabRegistered = true;
    }

    public RCMListSwitcher(Context context) {
        this(context, null);
    }

    /**
     * Initialize listener for each control of this menulist
     */
    private void init() {

        MktLog.i("[RC]ListSwitcher", "Initialize...");

        if (mContent != null) {

            for (int index = 0; index < MAIN_MENU.size(); index++) {
                mainMenu[index] = (MenuListItemLayout) mContent.findViewById(MAIN_MENU.get(index));
                mainMenu[index].setOnClickListener(onMenuClickListener);
            }

            mainMenu[MAIN_INDEX.VoIPCalling.ordinal()].setToggleSwitchListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVoIPCallItemClick(v);
                }
            });

            // set voip calling state from db
            setVoipCallingVisility(RCMListSwitcherPermission.getInstance().getVoipCallingPermission(mContext));
            setVoipCallingState(RCMProviderHelper.isVoipSwitchedOn_UserVoip(mContext)
                            && GeneralSettings.getSettings(mContext).isTos911Accepted());

            boolean rc_documentsVisible = RCMListSwitcherPermission.getInstance().getFaxOutPermission(mContext) && UserInfo.isFaxOutAllowed(mContext);
            mainMenu[MAIN_INDEX.RCDocuments.ordinal()].setVisibility(rc_documentsVisible ? View.VISIBLE : View.GONE);

            boolean isDNDVisible = RCMProviderHelper.isDNDFeatureEnabled(mContext, CurrentUserSettings.getSettings(mContext).getCurrentMailboxId());
            mainMenu[MAIN_INDEX.DND.ordinal()].setVisibility(isDNDVisible ? View.VISIBLE : View.GONE);

            mShadowDrawable = mContext.getResources().getDrawable(R.drawable.shadow_menu_right);

            mShadowWidth = mContext.getResources().getDimensionPixelOffset(R.dimen.sliding_menu_shadow_width);

            MenuListItemLayout contactItemLayout = mainMenu[MAIN_INDEX.Contact.ordinal()];
            if (rc_documentsVisible) {
                contactItemLayout.showDivider(true);
            } else {
                contactItemLayout.showDivider(false);
            }

            showOrHideReport();

            mSwitchTabViewFinishReceiver = new SwitchTabViewFinishReceiver();
            mIntentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
            mIntentFilter.addAction("com.ringcentralapp.android.intent.action.REST_SERVICE_INFO_COMPLETION_NOTIFICATION");
            mContext.registerReceiver(mSwitchTabViewFinishReceiver, mIntentFilter);

        }
    }

    private void showOrHideReport() {
		boolean isReportRequested = RCMProviderHelper.
                        isReportFeatureEnabled(mContext, CurrentUserSettings.getSettings(mContext).getCurrentMailboxId());
        if(!isReportRequested){
        	mainMenu[MAIN_INDEX.Report.ordinal()].setVisibility(View.GONE);
        }else{
        	mainMenu[MAIN_INDEX.Report.ordinal()].setVisibility(View.VISIBLE);
        }
    }

    /**
     * set visibility for menu item
     * 
     * @param menu_idx
     *            index of the menu item from MAIN_INDEX
     * @param has_permission
     *            visible or invisible
     */
    public void setVisility(int menu_idx, boolean has_permission) {
        if (mainMenu != null) {
            mainMenu[menu_idx].setVisibility(has_permission ? View.VISIBLE : View.GONE);
        }
    }

    private Handler handler;
    private ContentObserver conf_co;
    private ContentObserver old_user_co;

    /**
     * Watch permission changes to do ui control for the VoIP calling menu item
     * 
     */
    @SuppressLint("HandlerLeak")
    private void handleConferencePermission() {

        handler = new Handler() {

            public void handleMessage(Message msg) {

                if (msg.what == 100) {
                    boolean hasVoipCallingPermission = VoipCallingPermissionControl.getInstance()
                            .isAccountHasVoipCallingPermission(mContext);
                    setVoipCallingVisility(hasVoipCallingPermission);
                    RCMListSwitcherPermission.getInstance().setVoipCallingPermission(hasVoipCallingPermission);

                } else if (msg.what == 101) {
                    boolean hasVoipCallingPermission = VoipCallingPermissionControl.getInstance()
                            .isAccountHasVoipCallingPermission(mContext);
                    setVoipCallingVisility(hasVoipCallingPermission);
                    RCMListSwitcherPermission.getInstance().setVoipCallingPermission(hasVoipCallingPermission);
                }

                super.handleMessage(msg);
            };
        };

        conf_co = new ContentObserver(handler) {

            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {

                if (handler != null) {
                    handler.removeMessages(100);
                    handler.sendEmptyMessage(100);
                }
                super.onChange(selfChange);
            }
        };

        if (conf_co != null) {
            mContext.getContentResolver().registerContentObserver(
                    UriHelper.getUri("service_extension_info", CurrentUserSettings
                            .getSettings(mContext).getCurrentMailboxId()), true, conf_co);
        }

        old_user_co = new ContentObserver(handler) {

            @Override
            public boolean deliverSelfNotifications() {

                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {

                if (handler != null) {
                    handler.removeMessages(101);
                    handler.sendEmptyMessage(101);
                }
                super.onChange(selfChange);
            }
        };

        if (old_user_co != null && !UserInfo.isRestApiEnabled(mContext)) {
            mContext.getContentResolver().registerContentObserver(
                    UriHelper.getUri("account_info", CurrentUserSettings
                            .getSettings(mContext).getCurrentMailboxId()), false, old_user_co);
        }

    }

    /**
     * Control visibility for Documents menu item
     */
    @SuppressLint("HandlerLeak")
    private void handleDocumentMeetingsPermission() {

        Handler handler = new Handler() {

            public void handleMessage(Message msg) {
                if (msg.what == 103) {
                    RCMListSwitcherPermission.getInstance().setFaxOutPermissionToNull();
                    boolean hasFaxPermission = RCMListSwitcherPermission.getInstance().getFaxOutPermission(mContext);
                    MktLog.d("[RC]ListSwitcher", "hasFaxPermission: "+hasFaxPermission);

                    boolean hasDocumentPermission = hasFaxPermission && UserInfo.isFaxOutAllowed(mContext);

                    MktLog.d("[RC]ListSwitcher", "hasDocumentPermission: "+hasDocumentPermission);
                    mainMenu[MAIN_INDEX.RCDocuments.ordinal()].setVisibility(hasDocumentPermission? View.VISIBLE:View.GONE);

                    MenuListItemLayout contactItemLayout = mainMenu[MAIN_INDEX.Contact.ordinal()];
                    if (hasDocumentPermission) {
                        contactItemLayout.showDivider(true);
                    } else {
                        contactItemLayout.showDivider(false);
                    }
                }
                super.handleMessage(msg);
            }

        };

        rc_document_co = new ContentObserver(handler) {

            @Override
            public boolean deliverSelfNotifications() {

                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {

                if (handler != null) {
                    handler.sendEmptyMessage(103);
                }

                super.onChange(selfChange);
            }
        };
        if (rc_document_co != null) {
            mContext.getContentResolver().registerContentObserver(
                    UriHelper.getUri("account_info", CurrentUserSettings
                            .getSettings(mContext).getCurrentMailboxId()), true, rc_document_co);
            mContext.getContentResolver().registerContentObserver(
                    UriHelper.getUri("service_extension_info", CurrentUserSettings
                            .getSettings(mContext).getCurrentMailboxId()), true, rc_document_co);
        }
    }

    private ContentObserver rc_document_co;

    /**
     * Change VoipCalling menu item visibility state
     * 
     * @param isAccountHaveVoipCallingPermission
     *            whether account has the permission for voip calling menu item
     */
    public void setVoipCallingVisility(boolean isAccountHaveVoipCallingPermission) {
        if (mainMenu != null) {
            mainMenu[MAIN_INDEX.VoIPCalling.ordinal()].setVisibility(isAccountHaveVoipCallingPermission ? View.VISIBLE : View.GONE);
        }
    }

    public int getBehindWidth() {
        return mContent.getWidth();
    }

    /**
     * Set the view holding the menu items and initialize them
     * 
     * @param v
     *            content
     */
    public void setContent(View v) {
        mContent = v;
        init();
    }

    /**
     * When disabled, all touches are intercepted by this view, so the menu
     * items cannot be touched
     * 
     * @param enabled
     */
    public void setChildrenEnabled(boolean enabled) {
        mChildrenEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return !mChildrenEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return !mChildrenEnabled;
    }

    /**
     * Maps the page to 0 or 1; pages above 1 map to 0
     * 
     * @return
     */
    public int getMenuScreen(int pageNum) {
        if (pageNum > 1) {
            pageNum = 2;
        } else if (pageNum < 1) {
            pageNum = 0;
        }

        if (pageNum > 1) {
            pageNum = 0;
        }

        return pageNum;
    }

    private RCMSlidingDrawer layout_above;

    /**
     * Set the content view used to close/open menulist
     * 
     * @param layout_above
     *            the content view
     */
    public void setAboveView(RCMSlidingDrawer layout_above) {
        this.layout_above = layout_above;
    }

    public int getMenuLeft(View content, int page) {
        if (page == 0) {
            return content.getLeft() - getBehindWidth();
        } else if (page == 2) {
            return content.getLeft();
        }

        return content.getLeft();
    }

    public int getAbsLeftBound(View content) {
        return content.getLeft() - getBehindWidth();
    }

    public int getAbsRightBound(View content) {
        return content.getLeft();
    }

    /**
     * @return true if gesture should intercept, false otherwise
     */
    public boolean menuOpenTouchAllowed(View content, int currPage, float x) {
        return menuTouchInQuickReturn(content, currPage, x);
    }

    public boolean menuTouchInQuickReturn(View content, int currPage, float x) {
        if (x >= content.getLeft()) {
            return true;
        }
        return false;
    }

    public boolean menuClosedSlideAllowed(float dx) {
        if (dx > 0) {
            return true;
        }
        return false;
    }

    public boolean menuOpenSlideAllowed(float dx) {
        if (dx < 0) {
            return true;
        }
        return false;
    }

    public void drawBehindShadow(View content, Canvas canvas) {
        if (mShadowDrawable != null) {
            int left = content.getLeft() - mShadowWidth;
            int right = left + mShadowWidth;
            mShadowDrawable.setBounds(left, 0, right, content.getHeight());
            mShadowDrawable.draw(canvas);
        }
    }

    public void setShowOutBoxCounter(int counterValue) {
        mainMenu[MAIN_INDEX.RCDocuments.ordinal()].setIndicationValue(counterValue);
    }

    public void setShowMessagesUnreadCounter(int counterValue) {
        mainMenu[MAIN_INDEX.Messages.ordinal()].setIndicationValue(counterValue);
    }

    public void setVoipCallingState(boolean state) {
        mainMenu[MAIN_INDEX.VoIPCalling.ordinal()].setState(state);
    }


    private class SwitchTabViewFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED".equals(intent.getAction())) {
                if (mContext instanceof IxleVan
                        || intent.getBooleanExtra(Intent.EXTRA_TEMPLATE, false)) {
                    if (layout_above.isMenuOpen()) {
                        layout_above.setCurrentItem(1);
                    }
                }
            } else if ("com.ringcentralapp.android.intent.action.REST_SERVICE_INFO_COMPLETION_NOTIFICATION"
                    .equals(intent.getAction())) {
                showOrHideReport();
            }
        }
    }

    private void hideMenu() {
        if (mContext != null && !(mContext instanceof IxleVan)) {
            if (layout_above != null) {
                layout_above.setCurrentItem(1);
            }
        }
    }

    public void onResume() {
        registerContentObservers();
        registerUnreadIndicatorReceiver(mContext);

        setShowMessagesUnreadCounter(IxleVan.getUnreadMessageAccount(mContext));
        setShowOutBoxCounter(IxleVan.getUnreadFailedFaxAmount(mContext));
    }

    public void onPause() {
        unRegisterContentObservers();
        unregisterUnreadIndicatorReceiver(mContext);
    }

    public void onDestroy() {
        if (mSwitchTabRegistered) {
            if (mSwitchTabViewFinishReceiver != null && mContext != null) {
                mContext.unregisterReceiver(mSwitchTabViewFinishReceiver);
                mSwitchTabViewFinishReceiver = null;
                mSwitchTabRegistered = false;
            }
        }
    }

    private void registerContentObservers() {
        handleConferencePermission();
        handleDocumentMeetingsPermission();
    }

    private void unRegisterContentObservers() {
        if (conf_co != null && mContext != null) {
            mContext.getContentResolver().unregisterContentObserver(conf_co);
        }
        if (old_user_co != null && mContext != null && !UserInfo.isRestApiEnabled(mContext)) {
            mContext.getContentResolver().unregisterContentObserver(old_user_co);
        }
        if (rc_document_co != null && mContext != null) {
            mContext.getContentResolver().unregisterContentObserver(rc_document_co);
        }
    }

    /**
     * Event handler for voip switch button
     *
     */
    public void onVoIPCallItemClick(View v) {
        MktLog.d("[RC]ListSwitcher", "onCheckedChanged()... begin, trigger by user");
        Object tag = v.getTag();
        if (tag == null) {
            MktLog.d("[RC]ListSwitcher", "onCheckedChanged()... tag=null,return");
            return;
        }

        if (mainMenu[MAIN_INDEX.VoIPCalling.ordinal()].equals(tag)) {
            changeToggleButtonStatus();
            FlurryTypes.onEvent("VoIP toggled ON/OFF", "Entries", "Tap VoIP Calling Button in Navigation Menu");

            if (mainMenu[MAIN_INDEX.VoIPCalling.ordinal()].getState()) {
                if (!GeneralSettings.getSettings(mContext).isTos911Accepted()) {
                    Dialog tos911Dialog = ToS911Dialog.getDialog(mContext);

                    tos911Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            boolean isTOS911Accepted = GeneralSettings.getSettings(mContext).isTos911Accepted();
                            if (isTOS911Accepted) {
                                RCMProviderHelper.setVoipSwitchedOn_UserVoip(mContext, true);
                                RCMProviderHelper.setEnableSipVoIPSetting(mContext, false);
                            } else {
                                mainMenu[MAIN_INDEX.VoIPCalling.ordinal()].toggleOnOffState();
                            }
                        }
                    });
                    tos911Dialog.show();
                } else if (GeneralSettings.getSettings(mContext).isTos911Accepted()) {
                    MktLog.d("[RC]ListSwitcher", "onCheckedChanged()... set true");
                    RCMProviderHelper.setVoipSwitchedOn_UserVoip(mContext, true);
                    RCMProviderHelper.setVoipSwitchedOn_UserWifi(mContext, true);
                    RCMProviderHelper.setEnableSipVoIPSetting(mContext, false);
                }
            } else {
                MktLog.d("[RC]ListSwitcher", "onCheckedChanged()... set false");
                RCMProviderHelper.setVoipSwitchedOn_UserVoip(mContext, false);
                RCMProviderHelper.setEnableSipVoIPSetting(mContext, true);
                if (WtlInstance.isInitialized()) {
                    WtlInstance.dispose();
                }
            }
        }
        MktLog.d("[RC]ListSwitcher", "onCheckedChanged()... finish");
    }

    private void changeToggleButtonStatus() {
        mainMenu[MAIN_INDEX.VoIPCalling.ordinal()].changeToggleStatus(false);
        Handler enableHandler = new Handler();
        enableHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainMenu[MAIN_INDEX.VoIPCalling.ordinal()].changeToggleStatus(true);
            }
        }, 100);
    }

    private void registerUnreadIndicatorReceiver(Context context) {
        mUnreadIndicatorReceiver = new UnreadIndicatorOnTopMenuButtonReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_UNREAD_INDICATOR_CHANGED");
        context.registerReceiver(mUnreadIndicatorReceiver, intentFilter);
    }

    private void unregisterUnreadIndicatorReceiver(Context context) {
        if (mUnreadIndicatorReceiver != null && context != null) {
            try {
                context.unregisterReceiver(mUnreadIndicatorReceiver);
            } catch (Throwable e) {
                MktLog.e("[RC]ListSwitcher", "onDestroy(): unregisterReceiver(mSwitchTabReceiver) : exception :" + e.toString(), e);
            }
            mUnreadIndicatorReceiver = null;
        }
    }

    private enum MAIN_INDEX {
        Messages,
        Favorites,
        Contact,
        ActivityLog,
        RCDocuments,
        Report,
        DND,
        VoIPCalling,
        Settings,
        About
    }

    private class UnreadIndicatorOnTopMenuButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setShowMessagesUnreadCounter(IxleVan.getUnreadMessageAccount(context));
            setShowOutBoxCounter(IxleVan.getUnreadFailedFaxAmount(context));
        }
    }

}
