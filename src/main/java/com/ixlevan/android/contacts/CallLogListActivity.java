/*
 * Shows the current mailbox's call log as a pull-to-refresh list with All and Missed tabs, limited
 * to one call log type and to optional search text on display names. Server work runs elsewhere
 * (CallLogAPI and the bound LocalSyncService) and reports back through broadcasts.
 * LoadingCallLogsReceiver turns those broadcasts into LoadingHandler or mProgressHandler messages
 * on the main thread, and these re-run startQuery. QueryHandler then queries the content provider
 * asynchronously, and onQueryComplete swaps the cursor into CallLogListAdapter and chooses the
 * loading, empty or normal view state. The static mMode, mSaveMode and isFromRingOut are shared by
 * every instance, and selectedItem holds the call log type that every query and server request is
 * filtered by.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorsatec.android.activity.NeedCheckPopUpDialogInterface;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.CallLogAPI;
import com.ixlevan.android.IxleVan;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.api.network.NetworkManager;
import com.ixlevan.android.calllog.CallLogQuery;
import com.ixlevan.android.calllog.CallLogSync;
import com.ixlevan.android.calllog.SetFilterActivity;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.faxout.FaxOutAgent;
import com.ixlevan.android.faxout.FaxOutAgentItem;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.LogsUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.AnimationUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.PullToRefresh;
import com.ixlevan.android.utils.ui.widget.RCMSlidingDrawer;
import com.ixlevan.android.utils.ui.widget.RMenuWindow;
import com.ixlevan.android.utils.ui.widget.SearchBarView;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own header-button and pull-to-refresh listener, so the PullToRefresh container calls
 * back into onDownRefresh, onUpRefresh and their Completed and Error variants on this instance.
 * onCreate builds the views and the adapter, and onResume (through initSabTabs) wires the tab
 * toggles. The receivers and the sync service binding made in onCreate are released in onDestroy.
 */
public class CallLogListActivity extends SwipeBackActivity implements View.OnCreateContextMenuListener,
        NeedCheckPopUpDialogInterface, HeaderViewBase.HeaderButtons, PullToRefresh.RCRefreshOrLoadCompletedListener,
        PullToRefresh.RCRefreshOrLoadErrorListener, PullToRefresh.RCRefreshOrLoadListener {
    private static final String LOG_TAG = "[RC]CallLogListActivity";
    /**
     * Tab modes held in mMode. The value is written to the "mode" preference in
     * onSaveInstanceState and read back in onCreate, and it picks RCM_FOLDER 0 or 1 in every
     * query.
     */
    private static final int MODE_ALL_CALLS = 1;
    private static final int MODE_MISSED_CALLS = 2;
    /**
     * States accepted by setViewState; any other value is ignored there.
     */
    private static final int VIEW_STATE_EMPTY = 0;
    private static final int VIEW_STATE_NORMAL = 1;
    private static final int VIEW_STATE_LOADING = 2;
    /**
     * Context menu ids, used both as item ids in onCreateContextMenu and as switch cases in
     * onContextItemSelected, so the two methods must keep the same values.
     */
    private static final int CONTEXT_MENU_ITEM_VIEW = 1;
    private static final int CONTEXT_MENU_ITEM_CALL = 2;
    private static final int CONTEXT_MENU_ITEM_CREATE_CONTACT = 3;
    private static final int CONTEXT_MENU_ITEM_ADD_CONTACT = 4;
    private static final int CONTEXT_MENU_ITEM_ADD_TO_FAVORITES = 5;
    private static final int CONTEXT_MENU_ITEM_REMOVE_FROM_FAVORITES = 6;
    private static final int CONTEXT_MENU_ITEM_SEND_TEXT = 7;
    private static final int CONTEXT_MENU_ITEM_FAX_OUT = 8;
    /**
     * Message codes for LoadingHandler. Completion messages come from sendCompletedMessage, and
     * the retry message comes from LoadingCallLogsReceiver.
     */
    private static final int LOADING_HANDLER_MESSAGE_COMPLETED = -3000;
    private static final int LOADING_HANDLER_RETRY = -2000;
    private static final int LOADING_HANDLER_LOADING = -1000;
    private static final int LOADING_HANDLER_NO_RESULT = 1000;
    private static final int LOADING_HANDLER_MESSAGE_NO_RESULT = 2000;
    /**
     * Values carried in the "switchTab" extra by fireSwitchCallLogTabEvent and mapped to button
     * clicks by mSwitchCallLogTabHandler.
     */
    private static final int CALLLOG_TAB_ALL = 1;
    private static final int CALLLOG_TAB_MISSED = 2;
    /**
     * One token for every call log query, so cancelOperation in startQuery and startFilterQuery
     * drops any pending query before the next one starts, and only the latest result reaches
     * onQueryComplete.
     */
    private static final int CALL_LOG_QUERY_TOKEN = 53;
    /**
     * Column indexes into cursors built from CallLogQuery.CALLLOG_SUMMARY_PROJECTION; they must
     * follow that projection's order.
     */
    private static final int POS_MAILBOX_ID = 16;
    private static final int POS_REST_CALL_ID = 21;
    private static final int POS_ISINTERCOM = 23;
    /**
     * Static, so the last chosen tab carries over to new instances and can be read by
     * getCurrentStatusGroup without an instance.
     */
    protected static int mMode = MODE_ALL_CALLS;
    /**
     * Read here only by getCurrentStatusGroup while isFromRingOut is true; this class never
     * assigns it.
     */
    protected static int mSaveMode = MODE_ALL_CALLS;
    /**
     * Static flag, never assigned in this class. When true, pull-to-refresh is off, poll policy
     * events are skipped, detail icons are hidden, the header drop-down is not offered and the
     * filter screen is started for a result.
     */
    protected static boolean isFromRingOut = false;
    protected LinearLayout mHeaderSearchLayout;
    protected PullToRefresh listContainer;
    protected ToggleButton btnLeft;
    protected ToggleButton btnRight;
    protected HeaderViewBase header;
    protected RingOutAgent mRingOutAgent;
    private SearchBarClearReceiver mSearchBarClearReceiver;
    private SwitchCallLogTabReceiver mSwitchCallLogReceiver;
    /**
     * Selected call log type. A value of -1 means unset, and getSelectedCallLogType then loads the
     * stored default. Type 1 puts the container into admin call-log mode and makes server fetches
     * use the admin list.
     */
    protected int selectedItem = -1;
    /**
     * Set by onDownRefreshError and onUpRefreshError. The header and footer click listeners in
     * onCreate act only while it is true, and they clear it.
     */
    private boolean mRefreshError = false;
    private LinearLayout mBottomLayout, mBottomRefreshLayout;
    private View spaceView;
    private LinearLayout mNoMessagesIndicatorLayout;
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onDestroy, so
     * every sync call checks it first.
     */
    private LocalSyncService.LocalSyncBinder syncService;
    private LinearLayout mHeaderLayout;
    private ProgressBar mLoadingView;
    private TextView indicatorView;
    /**
     * True while a pull-down refresh is running. setViewState hides the empty and "no results"
     * text during that time, so the refresh header is not shown together with an empty message.
     */
    private boolean isInUpdating;
    private CallLogListAdapter mAdapter;
    private SearchBarView searchBar;
    private QueryHandler mQueryHandler;
    private ProgressDialog mProgressDialog;
    private RMenuWindow.DropdownMenu mDropdownMenu;
    private LogsUtils util;
    private ArrayList<RMenuWindow.DropdownMenu.TopMenuItem> mTopMenuList;
    /**
     * Bound in onCreate through the application context. On connect it starts a call log sync for
     * the current mailbox at once, and any Throwable from that sync is logged instead of being
     * passed to the binder callback.
     */
    private ServiceConnection syncSvcConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            syncService = (LocalSyncService.LocalSyncBinder) rawBinder;

            try {
                syncService.syncCallLog(CurrentUserSettings.getSettings(syncService.getService())
                        .getCurrentMailboxId());
            } catch (Throwable e) {
                QaLog.e(LOG_TAG, "onServiceConnected() call sync failed: ", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            syncService = null;
            EngLog.d(LOG_TAG, "Sync service disconnected.");
        }
    };
    /**
     * Forces the first onResume after onCreate to run a query even when the call log type has not
     * changed.
     */
    private boolean mJustCreated;
    private LoadingCallLogsReceiver mCallLogLoadingReceiver;
    /**
     * Lets the first bindView hide the list's loading spinner once and then skip the lookup for
     * later rows.
     */
    private boolean mCallLogLoadingViewVisiable = true;
    /**
     * Cleared first in onDestroy, so LoadingHandler drops any message that is still queued after
     * the activity is torn down.
     */
    private boolean mActive = true;
    private LoadingHandler mLoadingHandler = new LoadingHandler();
    /**
     * Stays true until a completion or no-result message arrives, or until onResume finds the
     * service unreachable or ring-out mode. While it is true, an empty query result shows the
     * loading spinner instead of the empty message.
     */
    private boolean mIsLoading = true;
    /**
     * Read once in onCreate. It picks the cursor column used as the call log id in bindView and
     * onContextItemSelected.
     */
    private boolean isRestEnabled = true;
    /**
     * Single thread, so delete-by-filter requests started from clearAllLogDialog run one at a time
     * and off the main thread.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Receives the delete-by-filter result from LoadingCallLogsReceiver, with the Boolean in
     * msg.obj. On success it resets the header and deletes the local rows of the selected type for
     * the current mailbox. On failure it shows a toast. In both cases it dismisses the progress
     * dialog that clearAllLogDialog created before starting the delete.
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Boolean result = (Boolean) msg.obj;
            if (result) {
                displayHeaderWhenListHasNoData();
                RCMProviderHelper.deleteCallLogsByTypeFromDb(CallLogListActivity.this, CurrentUserSettings
                        .getSettings(CallLogListActivity.this).getCurrentMailboxId(), getSelectedCallLogType());
            } else {
                Toast.makeText(CallLogListActivity.this, getText(R.string.clear_call_log_failed), Toast.LENGTH_LONG)
                        .show();
            }
            mProgressDialog.dismiss();
        }
    };
    /**
     * Turns a tab request into performClick on the toggle buttons, so it runs the same listener
     * path as a user tap; values other than 1 and 2 are ignored. btnLeft and btnRight are assigned
     * in initSabTabs, which runs from onResume.
     */
    private Handler mSwitchCallLogTabHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int tab = msg.what;
            switch (tab) {
                case CALLLOG_TAB_ALL:
                    btnLeft.performClick();
                    break;
                case CALLLOG_TAB_MISSED:
                    btnRight.performClick();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns 1 when the relevant tab is Missed and 0 otherwise. In ring-out mode mSaveMode is
     * checked instead of mMode. For example, with isFromRingOut true, mSaveMode 2 and mMode 1 the
     * result is 1.
     */
    public static int getCurrentStatusGroup() {
        return (isFromRingOut ? mSaveMode == MODE_MISSED_CALLS : mMode == MODE_MISSED_CALLS) ? 1 : 0;
    }

    /**
     * Sends the broadcast that SwitchCallLogTabReceiver listens for in each live instance; newTab
     * 1 selects All and 2 selects Missed.
     */
    public static void fireSwitchCallLogTabEvent(Context context, int newTab) {
        context.sendBroadcast(new Intent("com.ringcentralapp.android.calllog.Calllog.switchTab")
                .putExtra("switchTab", newTab));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerVoIPSettingObserver();

        LayoutInflater inflater = LayoutInflater.from(this);

        LinearLayout callLogLayout = (LinearLayout) inflater.inflate(R.layout.call_log, null);

        isRestEnabled = UserInfo.isRestApiEnabled(this);

        listContainer = (PullToRefresh) inflater.inflate(R.layout.pull_to_refresh, null, true);

        // selectedItem is still -1 here, so this call also loads the stored default type into
        // selectedItem before the container mode is chosen.
        if (getSelectedCallLogType() == 1) {
            listContainer.setAdminCallLogMode();
        } else {
            listContainer.setCallLogMode();
        }

        callLogLayout.addView(listContainer);

        // Ring-out mode resets selectedItem to -1 after the line above set it. initSabTabs then
        // turns -1 into 0, so ring-out always starts on type 0.
        if (isFromRingOut) {
            listContainer.setPullAbility(false);
            selectedItem = -1;
        }

        setContentView(callLogLayout);

        // The boot event goes to the poll policy only outside ring-out mode, matching the other
        // poll policy events in this class.
        if (!CallLogListActivity.isFromRingOut) {
            CallLogPollPolicy.getInstance(this).handleEvent(this, CallLogPollPolicy.EVENT_BOOT);
        }
        // When the intent carries the caller id extra, the tab is forced to All, and the mode
        // saved in preferences is ignored for this launch.
        boolean calledFromCreateLog = getIntent() != null
                && getIntent().hasExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");

        if (!calledFromCreateLog) {
            SharedPreferences sp = getSharedPreferences("com.ringcentralapp.android.call_logs", Context.MODE_PRIVATE);
            mMode = sp.getInt("mode", CallLogListActivity.MODE_ALL_CALLS);
        } else {
            mMode = CallLogListActivity.MODE_ALL_CALLS;
        }

        header = (HeaderViewBase) findViewById(R.id.call_log_top_tilte);
        header.setButtonsClickCallback(this);
        isInUpdating = false;

        util = new LogsUtils(getBaseContext());

        mQueryHandler = new QueryHandler();
        mAdapter = new CallLogListAdapter();
        // Must run before the next line, which reads mHeaderSearchLayout. It is protected so that
        // a subclass can supply a different header layout.
        initializeListHeader(inflater);

        mHeaderLayout = (LinearLayout) mHeaderSearchLayout.findViewById(R.id.refresh_control_header);
        // After a failed pull-down refresh the header shows an error. A tap hides it and clears
        // the flag; without an error the tap does nothing.
        mHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRefreshError) {
                    mHeaderLayout.setVisibility(View.GONE);
                    mRefreshError = false;
                }
            }
        });
        mHeaderLayout.setVisibility(View.GONE);

        searchBar = (SearchBarView) mHeaderSearchLayout.findViewById(R.id.messagesSearchBar);
        searchBar.setAdapter(mAdapter);

        // When this activity is hosted inside a parent, the search bar is registered with the
        // parent's RCMSlidingDrawer through addIgnoredView.
        Activity parent = getParent();

        if (parent != null) {
            RCMSlidingDrawer aboveLayout = (RCMSlidingDrawer) parent.findViewById(R.id.tab_manager);

            if ((aboveLayout != null) && (searchBar != null)) {
                aboveLayout.addIgnoredView(searchBar);
            }
        }

        // The footer holds the pull-up loading row and a spacer view that onUpRefresh sizes.
        mBottomLayout = (LinearLayout) inflater.inflate(R.layout.pull_up_refresh, null);
        spaceView = mBottomLayout.findViewById(R.id.fill_white_space);
        mBottomRefreshLayout = (LinearLayout) mBottomLayout.findViewById(R.id.pull_up_refresh_layout);
        // A tap on the footer after an up-refresh error restores the indicator, hides the footer
        // and calls setUpRefreshed on the container; without an error it does nothing.
        mBottomRefreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRefreshError) {
                    indicatorView.setVisibility(View.VISIBLE);
                    mBottomRefreshLayout.setVisibility(View.GONE);
                    mRefreshError = false;
                    listContainer.setUpRefreshed();
                }
            }
        });
        mBottomRefreshLayout.setVisibility(View.GONE);
        // The footer is set up in its loading look here, so that the first onUpRefresh shows the
        // spinner and text right away.
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        AnimationUtils.StartLoadingAnimation((ImageView) mBottomRefreshLayout
                .findViewById(R.id.refresh_control_up_image), this);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text))
        .setText(R.string.refresh_control_header_loading);
        
        // The search/header layout becomes list position 0, which is why the context menu code
        // skips positions below 1.
        listContainer.getListView().addHeaderView(mHeaderSearchLayout);
        listContainer.getListView().addFooterView(mBottomLayout);

        // The container's bottom layout holds the empty or no-results text and the loading spinner
        // that setViewState switches between.
        mNoMessagesIndicatorLayout = listContainer.getBottomLayout();
        indicatorView = (TextView) mNoMessagesIndicatorLayout.findViewById(R.id.no_messages_indicator);
        indicatorView.setVisibility(View.GONE);
        mLoadingView = (ProgressBar) mNoMessagesIndicatorLayout.findViewById(R.id.listview_loading);

        listContainer.setAdapter(mAdapter);
        listContainer.setOnRefreshListener(this);
        listContainer.setOnRefreshErrorListener(this);
        listContainer.setOnRefreshCompletedListener(this);

        mJustCreated = true;

        registerForContextMenu(getListView());

        mRingOutAgent = new RingOutAgent(CallLogListActivity.this);
        registerReceiver();

        // The binding is made on the application context, and onDestroy unbinds through the same
        // context.
        getApplicationContext().bindService(new Intent(this, LocalSyncService.class), syncSvcConn,
                Context.BIND_AUTO_CREATE);

        // A tap on a row with a valid number either shows the intercom notice, starts a call to
        // the normalized number labelled with the row's visible text, or (without call permission)
        // shows a no-permission dialog when UserInfo says to. Rows without a valid number do
        // nothing, and any Throwable is logged.
        listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                	CallLogListItemCache itemView = (CallLogListItemCache) v.getTag();
                	mRingOutAgent.setActivityFrom("Tap Contact Number in Call Log");
                	if (itemView.ci_item.isValidNumber) {
                        if(itemView.ci_item.isIntercom){
                            RcAlertDialog.getBuilder(CallLogListActivity.this)
                                .setIcon(R.drawable.symbol_exclamation)
                                .setTitle(R.string.intercom_dialog_title)
                                .setMessage(R.string.intercom_dialog_text)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                            }).show();
                        }else if (UserInfo.hasCallPermission(CallLogListActivity.this)) {
                	        mRingOutAgent.call(itemView.ci_item.normalNumber, itemView.labelView.getText().toString());

                	    } else {
                            if (UserInfo.IsOtherTypeShouldPopUpNotHasCallPermissionDialog(CallLogListActivity.this)) {
                    			AlertDialog dialog = new AlertDialog.Builder(CallLogListActivity.this)
                    					.setIcon(R.drawable.symbol_exclamation)
                    					.setTitle(
                    					        getString(R.string.text_message_conference_dialog_no_permission_title))
                    					.setMessage(getString(R.string.text_message_conference_dialog_no_permission))
                    					.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    						public void onClick(DialogInterface dialog, int which) {
                    							dialog.dismiss();
                    						}
                    					}).create();

                    			dialog.show();
                    		}
                	    }
                	}
                } catch (Throwable e) {
                	QaLog.e(LOG_TAG, "onListItemClick failed: ", e);
                }
            }
        });

        // Returns true, consuming the long press, only for intercom rows, so no context menu opens
        // for them; other rows fall through to the context menu.
        listContainer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                CallLogListItemCache itemView = (CallLogListItemCache) v.getTag();
                return itemView != null && itemView.ci_item != null && itemView.ci_item.isIntercom;
            }
        });

        // On each touch down the soft keyboard is hidden and the search bar loses focus 100 ms
        // later. Returning false lets the list still scroll and handle clicks.
        listContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.hideSoftInputFromWindow(listContainer.getWindowToken(), 0);
                    }

                    if (null != searchBar) {
                        Handler handler = new Handler();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            	searchBar.clearFocus();
                            }
                        }, 100);
                    }
                }

                return false;
            }
        });

    }

    /**
     * Request 0 is the filter screen, started for a result only in ring-out mode. The list is
     * reloaded only when the returned type differs; for example, selectedItem 0 and a result of 1
     * show the spinner and query type 1. A missing extra reads as 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 0: // filter option
            if (data != null) {
                int filterResult = data.getIntExtra("set filter result", 0);

                if (selectedItem != filterResult) {
                    selectedItem = filterResult;
                    setViewState(VIEW_STATE_LOADING);
                    startQuery();
                }
            }
            break;
        }
    }

    protected void initializeListHeader(LayoutInflater inflater) {
        mHeaderSearchLayout = (LinearLayout) inflater.inflate(R.layout.search_bar_and_header_view, null);
    }

    /**
     * The header "more" drop-down is offered only for type 0 on the All tab outside ring-out mode;
     * in all other cases admins get the filter icon instead.
     */
    private boolean shouldHeaderShowDropDownMenu() {
        return (selectedItem == 0) && (mMode == MODE_ALL_CALLS)
                && !isFromRingOut;
    }

    /**
     * Rebuilds the tabs, brings the container mode in line with the stored default type, and
     * re-queries on the first resume or when that default changed. It also starts a sync and
     * updates the header button for the current row count.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initSabTabs();
        // When the service is unreachable or in ring-out mode nothing is loading from the server,
        // so an empty result should show the empty message and not a spinner.
        if (!(NetworkUtils.isRCAvaliable(this) && !isFromRingOut)) {
            mIsLoading = false;
        }
        if (!isFromRingOut) {
            CallLogPollPolicy.getInstance(this).handleEvent(this, CallLogPollPolicy.EVENT_SWITCH_FILTER);
        }
        if (selectedItem != RCMProviderHelper.getDefaultCallLogType(this)) {
            if (RCMProviderHelper.getDefaultCallLogType(this) == 1) {
                listContainer.setAdminCallLogMode();
            } else {
                listContainer.setCallLogMode();
            }
        }
        // initSabTabs has already set selectedItem from getSelectedCallLogType, which keeps a
        // value of 0 or more. A mismatch here therefore means the stored default was changed since
        // the last resume, and outside ring-out mode the list takes that default and reloads.
        if (mJustCreated || (selectedItem != RCMProviderHelper.getDefaultCallLogType(this) && !isFromRingOut)) {
            setViewState(VIEW_STATE_LOADING);
            if (!CallLogListActivity.isFromRingOut) {
                selectedItem = RCMProviderHelper.getDefaultCallLogType(this);
                CallLogPollPolicy.getInstance(this).handleEvent(this, CallLogPollPolicy.EVENT_SWITCH_LOG_TYPE);
            }
            startQuery();
        }
        mJustCreated = false;

        // Each resume asks the bound service to sync the current mailbox; a failure is logged and
        // the resume goes on.
        if (syncService != null) {
            try {
                syncService.syncCallLog(CurrentUserSettings.getSettings(this).getCurrentMailboxId());
            } catch (Throwable e) {
                MktLog.e(LOG_TAG, "onResume() call sync failed: ", e);
            }
        }
        // Paired with unregisterTopMenuObserver in onPause.
        if (header != null) {
            header.registerTopMenuObserver(this);
        }
        if (mAdapter != null) {
            if (mAdapter.getCount() > 0) {
                displayHeaderWhenListHasData();
            } else {
                displayHeaderWhenListHasNoData();
            }
        }
    }

    /**
     * Admins get an image button, either "more" for the drop-down or the filter icon. Non-admins
     * get the text right button only on the All tab outside ring-out mode, and
     * onRightButtonClicked turns that button into the clear-log flow.
     */
    private void displayHeaderWhenListHasData() {
        if (isAdmin()) {
            if (shouldHeaderShowDropDownMenu()) {
                header.setRightVisibility(View.GONE);
                header.setRightImageVisibility(View.VISIBLE);
                header.setRightImageRes(R.drawable.ic_action_more);
            } else {
                header.setRightVisibility(View.GONE);
                header.setRightImageVisibility(View.VISIBLE);
                header.setRightImageRes(R.drawable.ic_action_filter);
            }
        } else {
            if ((mMode == MODE_ALL_CALLS) && !isFromRingOut) {
                header.setRightVisibility(View.VISIBLE);
                header.setRightImageVisibility(View.GONE);
            } else {
                header.setRightImageVisibility(View.GONE);
                header.setRightVisibility(View.GONE);
            }
        }
    }

    /**
     * With no rows, admins still get the filter icon so that they can change the type, while
     * non-admins get no right button at all.
     */
    private void displayHeaderWhenListHasNoData() {
        if (isAdmin()) {
            header.setRightImageVisibility(View.VISIBLE);
            header.setRightImageRes(R.drawable.ic_action_filter);
        } else {
            header.setRightImageVisibility(View.GONE);
            header.setRightVisibility(View.GONE);
        }
    }

    /**
     * The mode is kept in shared preferences rather than in the bundle, so onCreate can read it on
     * any later launch; apply writes it in the background.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        SharedPreferences preferences = getSharedPreferences("com.ringcentralapp.android.call_logs", Context.MODE_PRIVATE);
        preferences.edit().putInt("mode", mMode).apply();
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    public ListView getListView() {
        return (listContainer != null) ? listContainer.getListView() : null;
    }

    /**
     * Both branches end in startQuery, because the adapter's onContentChanged override calls it as
     * well.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (TextUtils.isEmpty(getListView().getTextFilter())) {
            startQuery();
        } else {
            ((CallLogListAdapter) listContainer.getAdapter()).onContentChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDropdownMenu != null) {
            mDropdownMenu.hideMenu();
        }
        if (header != null) {
            header.unregisterTopMenuObserver(this);
        }
    }

    /**
     * mActive is cleared first so that queued LoadingHandler messages are dropped. Receivers are
     * then removed, the container is unregistered, pending messages are cleared, the adapter's
     * cursor is closed and the sync service is unbound. Each step logs its own Throwable, so one
     * failure does not stop the rest.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mActive = false;
        unRegisterReceiver();

        if (listContainer != null) {
            listContainer.unregister();
        }

        if (mLoadingHandler != null) {
            try {
                mLoadingHandler.reset();
            } catch (Throwable e) {
            	QaLog.e(LOG_TAG, "onDestroy() error: " + e.getMessage());
            }
            mLoadingHandler = null;
        }
        if (mProgressHandler != null) {
            try {
                mProgressHandler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
            	QaLog.e(LOG_TAG, "onDestroy() error: " + e.getMessage());
            }
            mLoadingHandler = null;
        }
        try {
            Cursor cursor = mAdapter.getCursor();

            if ((null != cursor) && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable e) {
            QaLog.e(LOG_TAG, "onDestroy1() error: " + e.getMessage());
        }

        // Unbinds only while connected, then drops both the binder and the connection.
        try {
            if (syncService != null) {
                getApplicationContext().unbindService(syncSvcConn);
                syncService = null;
                syncSvcConn = null;
            }
        } catch (Throwable e) {
            QaLog.e(LOG_TAG, "onDestroy2() error: " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        Activity parent = getParent();
        // Inside the IxleVan host, back is handled by the host, and no dismiss event is
        // recorded here.
        if (parent != null && parent instanceof IxleVan) {
            getParent().onBackPressed();
        } else {
            // Outside the IxleVan host the dismissal is recorded as a hardware back action before
            // the default back handling.
            addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
            super.onBackPressed();
        }
    }

    /**
     * A first press of the search key scrolls to the top, focuses the search bar and is consumed.
     * For back key presses the search bar is asked first: on key down it gets
     * processBackEvent(true), and on key up, processBackEvent(false) consumes the event when the
     * bar handles it. Every other key goes to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;

        if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            getListView().setSelection(0);
            searchBar.setFocusable();
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() != KeyEvent.ACTION_UP)) {
            if (!searchBar.processBackEvent(true)) {
                handled = super.dispatchKeyEvent(event);
            }
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
                && searchBar.processBackEvent(false)) {
            // consumed by the search bar
        } else {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    /**
     * Registers three receivers: the search clear, the call log results and the tab switch.
     * unRegisterReceiver must release each one.
     */
    private void registerReceiver() {
        mSearchBarClearReceiver = new SearchBarClearReceiver();

        IntentFilter searchIntent = new IntentFilter("com.ringcentralapp.android.messages.Messages.searchBar");
        registerAppReceiver(mSearchBarClearReceiver, searchIntent);

        mCallLogLoadingReceiver = new LoadingCallLogsReceiver();

        // One receiver covers every server-result action, and LoadingCallLogsReceiver tells them
        // apart with the is...Action helpers.
        IntentFilter calllogsLoadingIntent = new IntentFilter("CALLLOGS_LOADING_RESULT");
        calllogsLoadingIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_GET_CALL_LOG_LIST_DONE");
        calllogsLoadingIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_EXPAND_CALL_LOG_LIST_DONE");
        calllogsLoadingIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_DELETE_CALL_LOG_DONE");
        calllogsLoadingIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE");
        calllogsLoadingIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_SYNC_CALL_LOG_LIST_DONE");
        calllogsLoadingIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_DELETE_CALL_LOG_FILTER_DONE");
        registerAppReceiver(mCallLogLoadingReceiver, calllogsLoadingIntent);
        
        mSwitchCallLogReceiver = new SwitchCallLogTabReceiver();
        IntentFilter calllogsSwitchIntent = new IntentFilter("com.ringcentralapp.android.calllog.Calllog.switchTab");
        registerAppReceiver(mSwitchCallLogReceiver, calllogsSwitchIntent);

    }

    /**
     * From API 33 the flag form is used, with RECEIVER_NOT_EXPORTED, so these receivers only get
     * broadcasts sent from within the app; older versions use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Each receiver is unregistered only if set, and its field is cleared, so a second call does
     * nothing.
     */
    private void unRegisterReceiver() {
        if (mSearchBarClearReceiver != null) {
            unregisterReceiver(mSearchBarClearReceiver);
            mSearchBarClearReceiver = null;
        }

        if (mCallLogLoadingReceiver != null) {
            unregisterReceiver(mCallLogLoadingReceiver);
            mCallLogLoadingReceiver = null;
        }
        
        if (mSwitchCallLogReceiver != null) {
            unregisterReceiver(mSwitchCallLogReceiver);
            mSwitchCallLogReceiver = null;
        }

    }

    /**
     * Builds the analytics name for the detail screen. A flag of 0 means the row's arrow icon and
     * any other value means the context menu's View item; an unknown mode gives an empty string.
     */
    private String getEventDetailName(int flag) {
        String name = "";

        switch (mMode) {
        case MODE_ALL_CALLS:
            if (flag == 0) {
                name = "Call Log -> All -> Right Arrow Icon";
            } else {
                name = "Call Log -> All -> Context Menu -> View Contact";
            }
            break;
        case MODE_MISSED_CALLS:
            if (flag == 0) {
                name = "Call Log -> Missed -> Right Arrow Icon";
            } else {
                name = "Call Log -> Missed -> Context Menu -> View Contact";
            }
            break;
        default:
            break;
        }

        return name;
    }

    /**
     * With search text present, the search bar runs the filter instead. Otherwise the query asks
     * for current-mailbox rows with RCM_FOLDER 0 for All or 1 for Missed, HAS_MORE_RECORD_ITEM 0
     * and the selected type, newest REST_CSYNC_START first. The result arrives later in
     * QueryHandler.onQueryComplete, and a mode other than 1 or 2 starts no query.
     */
    private void startQuery() {
        if (!searchBar.isEmpty()) {
        	searchBar.search();
        } else {
            mQueryHandler.cancelOperation(CALL_LOG_QUERY_TOKEN);

            final Uri uri = UriHelper.getUri("call_log", CurrentUserSettings
                    .getSettings(CallLogListActivity.this).getCurrentMailboxId());

            switch (mMode) {
            case MODE_ALL_CALLS:
                mQueryHandler.startQuery(CALL_LOG_QUERY_TOKEN, null, uri,
                        CallLogQuery.CALLLOG_SUMMARY_PROJECTION,
                        "RCM_FOLDER = ? AND HAS_MORE_RECORD_ITEM = ? AND RCM_LOG_TYPE =? ", new String[] {
                                String.valueOf(0),
                                "0",
                                String.valueOf(getSelectedCallLogType()) }, "REST_CSYNC_START DESC");
                break;
            case MODE_MISSED_CALLS:
                mQueryHandler.startQuery(CALL_LOG_QUERY_TOKEN, null, uri,
                        CallLogQuery.CALLLOG_SUMMARY_PROJECTION,
                        "RCM_FOLDER = ? AND HAS_MORE_RECORD_ITEM = ? AND RCM_LOG_TYPE =? ", new String[] {
                                String.valueOf(1),
                                "0",
                                String.valueOf(getSelectedCallLogType()) }, "REST_CSYNC_START DESC");
                break;
            default:
                break;
            }

        }
    }

    /**
     * Tier service type 4 is never treated as admin; for any other tier the provider's admin flag
     * for the current mailbox decides.
     */
    private boolean isAdmin() {
        boolean isFaxTier = 4 == (UserInfo
                .getTierServiceType(CallLogListActivity.this));
        return !isFaxTier ? RCMProviderHelper.isAdminUser(CallLogListActivity.this, CurrentUserSettings
                .getSettings(CallLogListActivity.this).getCurrentMailboxId()) : false;
    }

    /**
     * Treats the expand-done action like the list-done action, so both go through the same result
     * and retry handling in LoadingCallLogsReceiver.
     */
    private boolean isCallLogListAction(Intent aIntent) {
        return aIntent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_GET_CALL_LOG_LIST_DONE")
                || isCallLogISync(aIntent);
    }

    private boolean isCallLogISync(Intent aIntent) {
        return aIntent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_EXPAND_CALL_LOG_LIST_DONE");
    }

    private boolean isCallLogSyncAction(Intent aIntent) {
        return aIntent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_SYNC_CALL_LOG_LIST_DONE");
    }

    private boolean isAdminCallLogListAction(Intent aIntent) {
        return aIntent.getAction()
                .equals("com.ringcentralapp.android.intent.action.ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE");
    }

    private boolean isDeleteCallLogByFilterAction(Intent aIntent) {
        return aIntent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_DELETE_CALL_LOG_FILTER_DONE");
    }

    /**
     * Posts the server result to LoadingHandler, which then re-queries and tells the container
     * that the refresh finished or failed.
     */
    private void sendCompletedMessage(boolean result) {
        Message msg = mLoadingHandler.obtainMessage();
        msg.what = LOADING_HANDLER_MESSAGE_COMPLETED;
        msg.obj = result;
        mLoadingHandler.sendMessage(msg);
    }

    /**
     * Builds the menu for a long-pressed row. The header position and intercom rows get no menu.
     * The row's contact binding is read and synced to choose between the favorite and
     * create-contact items, and the row label is refreshed with the display name used as the menu
     * title. Any Throwable leaves the menu partly built and is logged.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;

        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            MktLog.e(LOG_TAG, "onCreateContextMenu() menuInfo: " + e.getMessage());
            return;
        }

        try {
            // position 0 is the search bar header
            if (info.position < 1) {
                return;
            }

            final CallLogListItemCache itemView = (CallLogListItemCache) info.targetView.getTag();
            if(itemView.ci_item.isIntercom){
                return;
            }
            Cursor cursor = (Cursor) listContainer.getAdapter().getItem(info.position);
            if (null != cursor) {
                // The mailbox id is stored as text in the row, so it is parsed; a bad value throws
                // and is caught by the outer handler.
                long mailboxId = Long.parseLong(cursor.getString(POS_MAILBOX_ID));
                Cont.Acts.ContactBinding bind = CallLogQuery.readSyncBind(this, cursor);
                Cont.Acts.BindSync bsync = Cont.Acts.syncBind(this, mailboxId, bind);

                CallLogQuery.CallLogItem ci = CallLogQuery.readCallLogItem(this, cursor);
                itemView.labelView.setText(ci.displayName);

                menu.setHeaderTitle(itemView.labelView.getText());

                // don't allow actions if we didn't get a valid number value

                if (ci.isValidNumber) {
                    menu.add(Menu.NONE, CONTEXT_MENU_ITEM_CALL, Menu.NONE, R.string.calllog_menu_Call);
                    menu.add(Menu.NONE, CONTEXT_MENU_ITEM_VIEW, Menu.NONE, R.string.calllog_menu_View);
                }

                if (TextPermissionControl.getInstance().isSendTextIconShow(this)) {
                    if (ci.isValidNumber) {
                        menu.add(Menu.NONE, CONTEXT_MENU_ITEM_SEND_TEXT, Menu.NONE,
                                R.string.menu_sendText);
                    }
                }

                if (FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(this)) {
                    if (ci.isValidNumber) {
                        menu.add(Menu.NONE, CONTEXT_MENU_ITEM_FAX_OUT, Menu.NONE, R.string.send_fax);
                    }
                }

                // A row bound to a contact offers only the add or remove favorite item that
                // matches its current state. An unbound row with a valid number offers create,
                // add-to-existing and favorites, and onContextItemSelected turns that favorites
                // choice into a create-contact prompt.
                if (bsync.bind.hasContact) {
                    if (bsync.bind.isPhoneNumberFavorite) {
                        menu.add(Menu.NONE, CONTEXT_MENU_ITEM_REMOVE_FROM_FAVORITES, Menu.NONE,
                                R.string.calllog_menu_remove_from_faworites);
                    } else {
                        menu.add(Menu.NONE, CONTEXT_MENU_ITEM_ADD_TO_FAVORITES, Menu.NONE,
                                R.string.calllog_menu_add_to_faworites);
                    }
                } else {
                    if (ci.isValidNumber) {
                        menu.add(Menu.NONE, CONTEXT_MENU_ITEM_CREATE_CONTACT, Menu.NONE,
                                R.string.calllog_menu_add_to_contacts_new);
                        menu.add(Menu.NONE, CONTEXT_MENU_ITEM_ADD_CONTACT, Menu.NONE,
                                R.string.calllog_menu_add_to_contacts_existing);
                        menu.add(Menu.NONE, CONTEXT_MENU_ITEM_ADD_TO_FAVORITES, Menu.NONE,
                                R.string.calllog_menu_add_to_faworites);
                    }
                }
            }
        } catch (Throwable e) {
        	MktLog.e(LOG_TAG, "onCreateContextMenu() error: " + e.getMessage());
        }
    }

    /**
     * Reads the same list position again and syncs its contact binding before it acts, so the
     * action uses current contact data. The id column depends on isRestEnabled. If the binding
     * read fails, the error is logged, bsync stays null and the action's own Throwable handler
     * returns false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
        	MktLog.e(LOG_TAG, "onContextItemSelected() menuInfo: " + e.getMessage());
            return false;
        }

        try {
            if (info.position < 1) {
                return false;
            }

            Cursor cursor = (Cursor) listContainer.getAdapter().getItem(info.position);
            String calllog_id;
            if (isRestEnabled) {
                calllog_id = cursor.getString(POS_REST_CALL_ID);
            } else {
                calllog_id = cursor.getString(POS_ISINTERCOM);
            }

            long mailboxId = 0L;
            Cont.Acts.ContactBinding bind = null;
            Cont.Acts.BindSync bsync = null;
            try {
                mailboxId = Long.parseLong(cursor.getString(POS_MAILBOX_ID));
                long recordId = cursor.getLong(0);
                bind = CallLogQuery.readSyncBind(this, cursor);
                bsync = Cont.Acts.syncBind(this, mailboxId, bind);

                // Invalid records are only traced. Any other changed state is written back to the
                // call log row, and a sync is requested so that other views pick it up.
                if (bsync.syncState == Cont.Acts.BindSync.State.INVALID_RECORD) {
                    Cont.Acts.bindSyncTrace(this, bsync, LOG_TAG, "onContextItemSelected", recordId);
                } else if (bsync.syncState != Cont.Acts.BindSync.State.NOT_CHANGED) {
                    Cont.Acts.bindSyncTrace(this, bsync, LOG_TAG, "onContextItemSelected", recordId);

                    CallLogSync.updateCallLogBind(this, mailboxId, recordId, bsync);

                    if (syncService != null) {
                        try {
                            syncService.syncCallLog(mailboxId);
                        } catch (Throwable e) {
                            MktLog.e(LOG_TAG, "onContextItemSelected() call sync failed: ", e);
                        }
                    }
                }
            } catch (Throwable e1) {
                EngLog.e(LOG_TAG, "onContextItemSelected: e1:" + e1);
            }

            // The contact ids from the synced binding are copied onto the call log item for the
            // fax-out path.
            CallLogQuery.CallLogItem ci = CallLogQuery.readCallLogItem(this, cursor);
            ci.contact_id = bsync.bind.contact_id;
            ci.phone_id = bsync.bind.phoneId;
            ci.lookup_key = bsync.bind.lookup_key;

            switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_VIEW: {
                QaLog.i(LOG_TAG, "User: View");
                viewDetails(calllog_id, bind.hasContact);
                return true;
            }
            case CONTEXT_MENU_ITEM_CALL: {
                QaLog.i(LOG_TAG, "User: Call");
                if (ci.isValidNumber) {
                    if(UserInfo.hasCallPermission(this)){
            	        mRingOutAgent.setActivityFrom("Select Call in Context Menu of Call Log");
                        mRingOutAgent.call(ci.normalNumber, ci.displayName);
                    }else{
                        if (UserInfo.IsOtherTypeShouldPopUpNotHasCallPermissionDialog(this)) {
                            AlertDialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.symbol_exclamation)
                                    .setTitle(getString(R.string.text_message_conference_dialog_no_permission_title))
                                    .setMessage(getString(R.string.text_message_conference_dialog_no_permission))
                                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();

                            dialog.show();
                        }
                    }
                }
                return true;
            }
            // Dashes are removed from the number before it goes into the create or add contact
            // intents; if no activity can take the intent, the error is logged and the menu still
            // reports the item as handled.
            case CONTEXT_MENU_ITEM_CREATE_CONTACT: {
                QaLog.i(LOG_TAG, "User: Create New Contact");

                if (ci.isValidNumber) {
                    FlurryTypes.onEventWithOneParam("Create New Contact",
                            "Entries",
                            "Create New Contact in Context Menu of Call Log");
                    try {
                        startActivity(Cont.acts().getCreateNewContactIntent(this, ci.displayName,
                                ci.normalNumber.replaceAll("-", "")));
                    } catch (ActivityNotFoundException e) {
                    	MktLog.e(LOG_TAG, "create new contact start activity error: " + e.toString());
                    }
                }
                return true;
            }
            case CONTEXT_MENU_ITEM_ADD_CONTACT: {
                QaLog.i(LOG_TAG, "User: Add to Contact");
                if (ci.isValidNumber) {
                    FlurryTypes.onEventWithOneParam("Add to Existing Contact",
                            "Entries",
                            "Add to Existing Contact in Context Menu of Call Log");
                    try {
                        startActivity(Cont.acts().getAddToContactIntent(this,
                                ci.normalNumber.replaceAll("-", "")));
                    } catch (ActivityNotFoundException e) {
                    	MktLog.e(LOG_TAG, "add to existing contact start activity error: " + e.toString());
                    }
                }
                return true;
            }
            // A contact that is not yet a favorite goes to the personal or company favorites
            // store, depending on the binding. A row with no contact first shows a two-item
            // prompt: item 0 creates a new contact and item 1 adds to an existing one. Either way
            // the number is passed with dashes removed.
            case CONTEXT_MENU_ITEM_ADD_TO_FAVORITES: {
                QaLog.i(LOG_TAG, "User: Add to Favorites");
                if (bsync.bind.hasContact) {
                    if (!bsync.bind.isPhoneNumberFavorite) {
                        FlurryTypes.onEventWithOneParam("Add Favorites",
                                "Entries",
                                "Add Favorites in Context Menu of Call Log");
                        if (bsync.bind.isPersonalContact) {
                            Cont.acts().addTabletPersonalFavorites(bsync.bind.phoneId, bsync.bind.phoneNumber,
                                    bsync.bind.cpn.getNumRaw().replaceAll("-", ""), this);
                        } else {
                            CompanyFavorites.setAsFavorite(this, mailboxId, bsync.bind.phoneId);
                        }
                    }
                } else {
                    if (ci.isValidNumber) {
                        Resources res = getResources();
                        CharSequence[] items = { res.getString(R.string.calllog_menu_add_to_contacts_new),
                                res.getString(R.string.calllog_menu_add_to_contacts_existing) };
                        final String contactName = ci.displayName;
                        final String contactNumber = ci.normalNumber;
                        final Context activity = this;

                        AlertDialog.Builder builder = RcAlertDialog.getBuilder(this);
                        builder.setTitle(res.getString(R.string.calllog_first_create_contact_prompt));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (item == 0) {
                                    try {
                                        startActivity(Cont.acts().getCreateNewContactIntent(activity, contactName,
                                                contactNumber.replaceAll("-", "")));
                                    } catch (ActivityNotFoundException e) {
                                    	MktLog.e(LOG_TAG, "create new contact start activity error: "
                                    			+ e.toString());
                                    }
                                } else {
                                    try {
                                        startActivity(Cont.acts().getAddToContactIntent(activity,
                                                contactNumber.replaceAll("-", "")));

                                    } catch (ActivityNotFoundException e) {
                                    	MktLog.e(LOG_TAG, "add to existing contact start activity error: "
                                    			+ e.toString());
                                    }
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
                return true;
            }
            // Acts only when the binding shows a favorite contact, and removes it from the
            // personal or company store that matches the contact.
            case CONTEXT_MENU_ITEM_REMOVE_FROM_FAVORITES: {
                QaLog.i(LOG_TAG, "User: Remove from Favorites");
                if (bsync.bind.hasContact && bsync.bind.isPhoneNumberFavorite) {
                    FlurryTypes.onEventWithOneParam("Delete Favorite",
                            "Entries",
                            "Delete Favorites in Context Menu of Call Log");
                    if (bsync.bind.isPersonalContact) {
                        PersonalFavorites.deletePersonalFavorite(this, mailboxId, bsync.bind.phoneId);
                    } else {
                        CompanyFavorites.setAsNotFavorite(this, mailboxId, bsync.bind.phoneId);
                    }
                }
                return true;
            }
            case CONTEXT_MENU_ITEM_FAX_OUT: {
                return forFaxOutOnContextItemSelected(ci);
            }
            // Opens a new message to the row's number and name.
            case CONTEXT_MENU_ITEM_SEND_TEXT:
                MktLog.d(LOG_TAG, "User: Menu: Call");
                (new CreateNewMessageAgent(this)).createNewMessage(ci.normalNumber, ci.displayName,
                        "Select Send Text in Context Menu in Call Log");
                return true;
            }
        } catch (Throwable e) {
            QaLog.e(LOG_TAG, "onContextItemSelected() error: " + e.getMessage());
            return false;
        }

        // Ids not handled above go to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Runs on every resume. It sets selectedItem (the selected type outside ring-out, 0 if unset
     * in ring-out), creates a fresh drop-down menu for admins, and resets the stored default type
     * to 0 for non-admins. It then re-labels the tab toggles and attaches their listeners, and
     * hides the header buttons until a query result sets them.
     */
    private void initSabTabs() {
        if (!isFromRingOut) {
            selectedItem = getSelectedCallLogType();
        } else {
            if (selectedItem == -1) {
                selectedItem = 0;
            }
        }

        if (isAdmin()) {
            mDropdownMenu = new RMenuWindow.DropdownMenu(this);
            setDropDownMenuClickListener();
        } else {
            RCMProviderHelper.saveDefaultCallLogType(this, 0);
        }

        header.setRightImageVisibility(View.GONE);
        header.setRightVisibility(View.GONE);
        LinearLayout mSubTabs = (LinearLayout) findViewById(R.id.subtabs);
        mSubTabs.setVisibility(View.VISIBLE);

        btnLeft = (ToggleButton) mSubTabs.findViewById(R.id.btnLeft);
        String all = getResources().getString(R.string.calllog_tab_all_title);
        btnLeft.setTextOn(all);
        btnLeft.setTextOff(all);
        btnLeft.setText(all);

        // Initial check state comes from mMode. The other button keeps whatever state its layout
        // gave it.
        if (mMode != MODE_MISSED_CALLS) {
            btnLeft.setChecked(true);
        }
        
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QaLog.i(LOG_TAG, "User: All");
                // ToggleButton flips its checked state before this listener runs, and this line
                // flips it back. If the button was unchecked (Missed active), it is now unchecked
                // again, so the tab switches to All. If All was already active, the button stays
                // checked and nothing happens.
                btnLeft.setChecked(!btnLeft.isChecked());
                if (!btnLeft.isChecked()) {
                    btnLeft.setChecked(true);
                    btnRight.setChecked(false);
                    switchToAll();
                    if (!isFromRingOut) {
                        CallLogPollPolicy.getInstance(CallLogListActivity.this).handleEvent(CallLogListActivity.this, CallLogPollPolicy.EVENT_SWITCH_FILTER);
                    }
                }
            }
        });

        String missed = getResources().getString(R.string.calllog_tab_missed_title);
        btnRight = (ToggleButton) mSubTabs.findViewById(R.id.btnRight);
        btnRight.setTextOn(missed);
        btnRight.setTextOff(missed);
        btnRight.setText(missed);

        if (mMode == MODE_MISSED_CALLS) {
            btnRight.setChecked(true);
        }
        
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QaLog.i(LOG_TAG, "User: Missed");
                // Same flip-back trick as the All button: only a tap while Missed is not active
                // switches the tab and sends the poll policy event.
                btnRight.setChecked(!btnRight.isChecked());
                if (!btnRight.isChecked()) {
                    btnLeft.setChecked(false);
                    btnRight.setChecked(true);
                    switchToMissed();
                    if (!isFromRingOut) {
                        CallLogPollPolicy.getInstance(CallLogListActivity.this).handleEvent(CallLogListActivity.this, CallLogPollPolicy.EVENT_SWITCH_FILTER);
                    }
                }
            }
        });

    }

    private void switchToAll() {
        switchTab(MODE_ALL_CALLS);
    }

    private void switchToMissed() {
        switchTab(MODE_MISSED_CALLS);
    }

    /**
     * Does nothing until the container exists. It returns the list to its header, logs the tab
     * choice, sets mMode, closes the old cursor and resets both refresh directions. The loading
     * state set next hides the list until onQueryComplete installs the new cursor.
     */
    protected void switchTab(int mode) {
        if (listContainer != null) {
            listContainer.setStackToHeader();
            listContainer.setTranscriptModeDisabled();

            if (mode == MODE_MISSED_CALLS) {
                FlurryTypes.onEventWithOneParam("Call Log Filters", "Filter",
                        "Missed");
                mMode = MODE_MISSED_CALLS;
            } else {
                FlurryTypes.onEventWithOneParam("Call Log Filters", "Filter",
                        "All");
                mMode = MODE_ALL_CALLS;
            }
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            listContainer.setUpRefreshed();
            listContainer.setDownRefreshed();
            setViewState(VIEW_STATE_LOADING);
            startQuery();
        }
    }

    /**
     * LOADING shows only the spinner and hides the header buttons. NORMAL shows the list, plus the
     * "no results" text with wrap-content height when a cursor has no rows outside a refresh.
     * EMPTY shows the empty text (not during a refresh), hides the search bar and wraps the list
     * height. Layout params are replaced only when their width or height differs.
     */
    private void setViewState(int state) {
        if ((state == VIEW_STATE_LOADING) || (VIEW_STATE_EMPTY == state) || (VIEW_STATE_NORMAL == state)) {
        	LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        	LinearLayout.LayoutParams lpFillParent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            switch (state) {
            case VIEW_STATE_LOADING:
                listContainer.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.VISIBLE);
                indicatorView.setVisibility(View.GONE);
                listContainer.getListView().setVisibility(View.GONE);
                header.setRightVisibility(View.GONE);
                header.setRightImageVisibility(View.GONE);
                break;
            case VIEW_STATE_NORMAL:
                listContainer.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);

                searchBar.setVisibility(View.VISIBLE);
                indicatorView.setText(R.string.calllog_no_results_found);
                listContainer.getListView().setVisibility(View.VISIBLE);

                if ((mAdapter.getCursor() != null) && (mAdapter.getCursor().getCount() == 0) && !isInUpdating) {
                    indicatorView.setVisibility(View.VISIBLE);
                    listContainer.getListView().setLayoutParams(lpWrap);
                } else {
            		indicatorView.setVisibility(View.GONE);

            		LinearLayout.LayoutParams lp =
            				(LinearLayout.LayoutParams) listContainer.getListView().getLayoutParams();

            		if ((lp == null) || lpFillParent.height != lp.height || lpFillParent.width != lp.width) {
                        listContainer.getListView().setLayoutParams(lpFillParent);
                    }
                }
                break;
            case VIEW_STATE_EMPTY:
                listContainer.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);

                indicatorView.setText(R.string.recentCalls_empty);
                if (isInUpdating) {
                    indicatorView.setVisibility(View.GONE);
                } else {
                    indicatorView.setVisibility(View.VISIBLE);
                }
                searchBar.setVisibility(View.GONE);

                listContainer.getListView().setVisibility(View.VISIBLE);

            	LinearLayout.LayoutParams lp =
        				(LinearLayout.LayoutParams) listContainer.getListView().getLayoutParams();

                if ((lp == null) || lpWrap.height != lp.height || lpWrap.width != lp.width) {
                    listContainer.getListView().setLayoutParams(lpWrap);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Opens the detail screen for a context-menu View with flag 1 for the analytics name and the
     * light-blue extra set to false; if no activity can open it, the request is ignored.
     */
    private void viewDetails(String Id, boolean isKnownContact) {
        Intent intent = new Intent(this, CommonEventDetailActivity.class);
        intent.putExtra("calllog_id", Id);
        intent.putExtra("isknowncontact", isKnownContact);
        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name", getEventDetailName(1));
        intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 2);
        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", false);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Admins on the Missed tab, on type 1, in ring-out mode or with an empty list go straight to
     * the filter screen, and in ring-out mode its result is handled in onActivityResult. Other
     * admins get the drop-down. Non-admins get the clear-log confirmation, or an error dialog when
     * in airplane mode or the service is unreachable.
     */
    @Override
    public void onRightButtonClicked() {
        if (isAdmin()) {
            if ((mMode == MODE_MISSED_CALLS) || (getSelectedCallLogType() == 1)
                    || isFromRingOut || ((mAdapter != null) && (mAdapter.getCount() == 0))) {
                Intent intent = new Intent(this, SetFilterActivity.class);
                // The extra key is used exactly as written, so the filter screen must read it with
                // this same key.
                intent.putExtra("Call Log tpye", getSelectedCallLogType());
                intent.putExtra("is_from_ringout", isFromRingOut);

                if (isFromRingOut) {
                    startActivityForResult(intent, 0);
                } else {
                    startActivity(intent);
                }
            } else {
                showDropMenu();
            }
        } else {
            if (NetworkUtils.isAirplaneMode(this) || !NetworkUtils.isRCAvaliable(this)) {
                clearErrorDialog(R.string.clear_call_log_airplane).show();
            } else {
                clearAllLogDialog().show();
            }
        }
    }

    @Override
    public void onLeftButtonClicked() {

    }

    /**
     * The drop-down is told about the change only for landscape or portrait and only if it exists,
     * which is the case only for admins after initSabTabs.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != mDropdownMenu) {
            if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    || (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {
                mDropdownMenu.orientationChanged();
            }
        }
    }

    /**
     * Builds the clear-log confirmation, with admin or user wording. Network access is checked
     * again on confirm. If reachable, a non-cancelable progress dialog opens and the delete runs
     * on mExecutorService; the dialog is closed by mProgressHandler when the delete-done broadcast
     * arrives. If not reachable, a network error dialog is shown instead.
     */
    private Dialog clearAllLogDialog() {

        int content;
        if (isAdmin()) {
            content = R.string.clear_admin_call_log_content;
        } else {
            content = R.string.clear_call_log_content;
        }
        Dialog dialog = RcAlertDialog.getBuilder(CallLogListActivity.this).setTitle(R.string.clear_call_log_title)
                .setMessage(content)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!NetworkUtils.isAirplaneMode(CallLogListActivity.this)
                                && NetworkUtils.isRCAvaliable(CallLogListActivity.this)) {

                            mProgressDialog = new ProgressDialog(CallLogListActivity.this);
                            mProgressDialog.setMessage(getString(R.string.clear_call_log_wait));
                            mProgressDialog.setIndeterminate(true);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();

                            mExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    CallLogAPI.getInstance().deleleCallLogByFilter(CallLogListActivity.this,
                                            getSelectedCallLogType());
                                }
                            });
                        } else {
                            Dialog dialog2 = RcAlertDialog.getBuilder(CallLogListActivity.this)
                                    .setIcon(R.drawable.symbol_exclamation)
                                    .setTitle(R.string.clear_call_log_error)
                                    .setMessage(R.string.clear_call_log_network_error)
                                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            dialog2.show();
                        }
                    }
                }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        return dialog;

    }

    private Dialog clearErrorDialog(int messageStr) {
        Dialog builder = RcAlertDialog.getBuilder(this).setTitle(R.string.clear_call_log_error).setMessage(messageStr)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        return builder;

    }

    /**
     * Shows the "no messages" text when the adapter's cursor has no rows and hides it otherwise;
     * the pull-refresh completion callbacks use it.
     */
    private void changeIndicatorView() {
        if (mAdapter != null) {
            if (mAdapter.getCursor().getCount() > 0) {
                indicatorView.setVisibility(View.GONE);
            } else {
                indicatorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies the row's contact ids, name and number into a fax-out request and starts the fax-out
     * screen, then reports the menu item as handled.
     */
    private boolean forFaxOutOnContextItemSelected(final CallLogQuery.CallLogItem ci) {
        MktLog.d(LOG_TAG, "User: Menu: Send Fax");
        FaxOutAgentItem faxout_item = new FaxOutAgentItem();
        faxout_item.contact_id = ci.contact_id;
        faxout_item.lookup_key = ci.lookup_key;
        faxout_item.phone_id = ci.phone_id;
        faxout_item.name = ci.displayName;
        faxout_item.to_number = ci.normalNumber;

        FaxOutAgent faxout_agent = new FaxOutAgent(this);
        faxout_agent.faxOutStartActivity(faxout_item, "Select Send Fax in Context Menu of Call Log");
        return true;
    }

    /**
     * Shows the "updating" header with the last-updated time and hides the indicator and spinner.
     * When the service is unreachable, the error broadcast goes out at once with code 2 for type 1
     * and 1 otherwise. Otherwise the newest call logs are requested.
     */
    @Override
    public void onDownRefresh() {
        isInUpdating = true;
        mHeaderLayout.setVisibility(View.VISIBLE);
        mHeaderLayout.findViewById(R.id.refresh_control_image).setVisibility(View.GONE);
        mHeaderLayout.findViewById(R.id.refresh_control_header_text).setVisibility(View.VISIBLE);
        ((TextView) mHeaderLayout.findViewById(R.id.refresh_control_header_text))
                .setText(R.string.refresh_control_header_updating);
        listContainer.setLastUpdatedTime((TextView) mHeaderLayout.findViewById(R.id.refresh_control_bottom_text));
        ((TextView) mHeaderLayout.findViewById(R.id.refresh_control_bottom_text)).setTextColor(getResources().getColor(
                R.color.refresh_control_text_color));
        indicatorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);

        if (!NetworkUtils.isRCAvaliable(this)) {
            PullToRefresh.sendErrorBroadcast(this, (getSelectedCallLogType() == 1) ? 2 : 1);
        } else {
            refreshCallLogListFromServer(true);
        }
    }

    /**
     * Clears the refresh flags, hides the header and sets the empty text from the current row
     * count.
     */
    @Override
    public void onDownRefreshCompleted() {
        isInUpdating = false;
        mRefreshError = false;
        mHeaderLayout.setVisibility(View.GONE);

        changeIndicatorView();
    }

    /**
     * Switches the header to the error icon and text. The header click listener from onCreate
     * hides it later, which is possible because mRefreshError is now true.
     */
    @Override
    public void onDownRefreshError() {
        isInUpdating = false;
        mRefreshError = true;
        mHeaderLayout.findViewById(R.id.refresh_control_header_text).setVisibility(View.GONE);
        ((TextView) mHeaderLayout.findViewById(R.id.refresh_control_bottom_text))
                .setText(R.string.refresh_control_error);
        ((TextView) mHeaderLayout.findViewById(R.id.refresh_control_bottom_text)).setTextColor(getResources().getColor(
                R.color.refresh_error));
        mHeaderLayout.findViewById(R.id.refresh_control_image).setVisibility(View.VISIBLE);
        ((ImageView) mHeaderLayout.findViewById(R.id.refresh_control_image)).setImageResource(R.drawable.icon_error);

    }

    /**
     * Turns off the transcript scrolling started by onUpRefresh and hides both the spacer and the
     * footer.
     */
    @Override
    public void onUpRefreshCompleted() {
        listContainer.setTranscriptModeDisabled();
        isInUpdating = false;
        mRefreshError = false;
		spaceView.setVisibility(View.GONE);
        mBottomRefreshLayout.setVisibility(View.GONE);

        changeIndicatorView();
    }

    /**
     * Leaves the footer visible with the error icon and text in place of the spinner, so a tap
     * (handled in onCreate) can retry through setUpRefreshed.
     */
    @Override
    public void onUpRefreshError() {
        listContainer.setTranscriptModeDisabled();
        changeIndicatorView();
        mRefreshError = true;
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text).setVisibility(View.GONE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(View.VISIBLE);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text))
                .setText(R.string.refresh_control_load_error);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text)).setTextColor(getResources().getColor(
                R.color.refresh_error));
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).clearAnimation();
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        ((ImageView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image))
                .setImageResource(R.drawable.icon_error);
    }

    /**
     * Sizes the footer to the pull-up loading height and fills the rest of the visible area with
     * the spacer. For example, with the bottom layout 600 px tall and a footer of 120 px, the
     * spacer gets 480 px. If the bottom layout is 120 px or less, the container's getSpaceHeight
     * is used, and a result of 0 or less hides the spacer. The list then jumps to its last row
     * before the history request starts.
     */
    @Override
    public void onUpRefresh() {
    	int height = getResources().getDimensionPixelSize(R.dimen.pull_up_loading_height);
        LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        		height);
        mBottomRefreshLayout.setLayoutParams(refreshLp);
        mRefreshError = false;
		int lp_height;
        int space_height = mNoMessagesIndicatorLayout.getHeight();
        if (space_height > height) {
        	lp_height = space_height - height;
        } else {
        	lp_height = listContainer.getSpaceHeight();
        }
		if (lp_height > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, lp_height);
            spaceView.setLayoutParams(lp);
            spaceView.setVisibility(View.VISIBLE);
        } else {
            spaceView.setVisibility(View.GONE);
        }
        indicatorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(View.GONE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        AnimationUtils.StartLoadingAnimation((ImageView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image), this);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text).setVisibility(View.VISIBLE);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text))
                .setText(R.string.refresh_control_header_loading);
        mBottomRefreshLayout.setVisibility(View.VISIBLE);
        // Always-scroll transcript mode together with the selection keeps the footer in view while
        // it is shown; delayToDisableTranscriptMode turns it off 100 ms after the request is made.
        listContainer.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listContainer.getListView().setSelection(listContainer.getListView().getCount());
        if (!NetworkUtils.isRCAvaliable(this)) {
            PullToRefresh.sendErrorBroadcast(this, (getSelectedCallLogType() == 1) ? 2 : 1);
        } else {
            loadHistoryCallLogListFromServer();
            delayToDisableTranscriptMode();
        }
    }

    /**
     * Uses a new main-thread Handler to turn off transcript mode 100 ms later, so the scroll to
     * the bottom in onUpRefresh can happen first.
     */
    private void delayToDisableTranscriptMode() {
    	Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listContainer.setTranscriptModeDisabled();
            }
        }, 100);
    }

    /**
     * Requests the 50 newest entries for the current tab (1 for Missed, 0 for All) and the
     * selected type. The call does not wait for a result: the list updates when a result broadcast
     * reaches LoadingCallLogsReceiver, and any Throwable here is dropped.
     */
    private void refreshCallLogListFromServer(boolean isForceUpdate) {
        try {
        	CallLogAPI.getInstance().refreshNewCallLog(CallLogListActivity.this, ((mMode == MODE_MISSED_CALLS) ? 1 : 0),
        			50, getSelectedCallLogType());
        } catch (Throwable e) {
    	}
    }

    /**
     * Same request shape as refreshCallLogListFromServer, but for older entries, as started by a
     * pull-up.
     */
    private void loadHistoryCallLogListFromServer() {
        try {
        	CallLogAPI.getInstance().refreshHistoricalCallLog(CallLogListActivity.this, ((mMode == MODE_MISSED_CALLS) ? 1 : 0),
        			50, getSelectedCallLogType());
        } catch (Throwable e) {
        }
    }

    @Override
    public void onMenuButtonClicked() {
        Intent intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_OPEN_MAIN_MENU");
        sendBroadcast(intent);
    }

    /**
     * Lazily fills an unset selectedItem (below 0) from the stored default, so later calls return
     * the cached value until something else assigns it.
     */
    private int getSelectedCallLogType() {
        if (selectedItem < 0) {
            selectedItem = RCMProviderHelper.getDefaultCallLogType(this);
        }
        return selectedItem;
    }

    /**
     * Option 0 is clear call log and option 1 opens the filter screen, matching the option values
     * handled by setDropDownMenuClickListener.
     */
    private void showDropMenu() {
        mTopMenuList = new ArrayList<RMenuWindow.DropdownMenu.TopMenuItem>();
        mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(getString(R.string.clear_call_log_title),
                0));
        mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(getString(R.string.contact_top_right_menu_groups),
                1));

        if ((null != mTopMenuList) && !mTopMenuList.isEmpty() && (null != mDropdownMenu)) {
            mDropdownMenu.setDropdownList(mTopMenuList);
            mDropdownMenu.show();

        }
    }

    /**
     * Option 0 re-checks airplane mode and service reachability before the clear confirmation. Any
     * other option opens the filter screen, for a result in ring-out mode.
     */
    private void setDropDownMenuClickListener() {
        mDropdownMenu.setOnDropdownClickListener(getWindow(), new RMenuWindow.DropdownMenu.OnDropdownClickListener() {

            @Override
            public void onDropdownClick(RMenuWindow.DropdownMenu view, int option) {
                if (option == 0) {
                    if (NetworkUtils.isAirplaneMode(CallLogListActivity.this)
                            || !NetworkUtils.isRCAvaliable(CallLogListActivity.this)) {
                        clearErrorDialog(R.string.clear_call_log_airplane).show();
                        return;
                    } else {
                        clearAllLogDialog().show();
                    }
                } else {
                    Intent intent = new Intent(CallLogListActivity.this, SetFilterActivity.class);
                    intent.putExtra("Call Log tpye", getSelectedCallLogType());
                    intent.putExtra("is_from_ringout", isFromRingOut);

                    if (isFromRingOut) {
                        startActivityForResult(intent, 0);
                    } else {
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Created as a field during construction, so it handles messages on the main thread. Every
     * case checks mActive first, so nothing runs after onDestroy.
     */
    private final class LoadingHandler extends Handler {

        public void reset() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!mActive) {
                return;
            }
            switch (msg.what) {
            // Re-queries the database, then reports to the container. When the container's state
            // is 2 or 4 and it is not already in error, a failed result sends the error broadcast
            // (code 2 for type 1, else 1), and a successful result calls setUpRefreshed for state
            // 2 or setDownRefreshed for state 4.
            case LOADING_HANDLER_MESSAGE_COMPLETED:
                mIsLoading = false;
                try {
                    startQuery();
                    reset();
                } catch (Throwable e) {
                	MktLog.e(LOG_TAG, "mLoadingHandler error: " + e.getMessage());
                }
                final boolean result = (Boolean) msg.obj;
                int what;
				if (getSelectedCallLogType() == 1) {
						what = 2;
				} else {
						what = 1;
				}
                if ((listContainer.getState() == 2)
                        && !listContainer.isRefreshError()) {
                    if (!result) {
                        PullToRefresh.sendErrorBroadcast(CallLogListActivity.this, what);
                    } else {
                        listContainer.setUpRefreshed();
                    }
                } else if ((listContainer.getState() == 4)
                        && !listContainer.isRefreshError()) {
                    if (!result) {
                        PullToRefresh.sendErrorBroadcast(CallLogListActivity.this, what);
                    } else {
                        listContainer.setDownRefreshed();
                    }
                }
                break;
            // A completion may have arrived since this message was posted, so the spinner is shown
            // only while mIsLoading is still true.
            case LOADING_HANDLER_LOADING:
                if (mIsLoading) {
                    setViewState(VIEW_STATE_LOADING);
                }
                break;
            case LOADING_HANDLER_NO_RESULT:
                mIsLoading = false;
                break;
            case LOADING_HANDLER_RETRY:
				// Retries only when obj is an Integer. The retry sent from LoadingCallLogsReceiver
				// carries the error code as its obj.
				if (null != msg.obj && msg.obj instanceof Integer) {
					// Fetches the first 50 entries again for the current tab, from the admin list
					// when the type is 1.
					if (getSelectedCallLogType() == 1) {
						CallLogAPI.getInstance().getAdminCallLogList(CallLogListActivity.this, mMode == MODE_MISSED_CALLS ? 1 : 0, 50);
					} else {
						CallLogAPI.getInstance().getCallLogList(CallLogListActivity.this, mMode == MODE_MISSED_CALLS ? 1 : 0, 50);
					}
				}
                break;
            // Ends loading and re-queries without telling the container about a refresh result.
            case LOADING_HANDLER_MESSAGE_NO_RESULT:
                mIsLoading = false;
            	try {
                    startQuery();
                    reset();
                } catch (Throwable e) {
                	MktLog.e(LOG_TAG, "mLoadingHandler error: " + e.getMessage());
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Starts with no cursor; QueryHandler supplies each cursor through changeCursor. The last
     * constructor argument turns on auto-requery, and content change notices reach the
     * onContentChanged override, which runs startQuery.
     */
    private final class CallLogListAdapter extends ResourceCursorAdapter {

        public CallLogListAdapter() {
            super(CallLogListActivity.this, R.layout.call_log_list_item, null, true);
        }

        @Override
        protected void onContentChanged() {
        	startQuery();
        }

        /**
         * Always reports non-empty, so AdapterView's own empty-view switching never triggers;
         * empty and no-results feedback comes only from setViewState.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * Called for search text. A non-empty constraint becomes a prefix match on the display
         * name, bound as the only argument; for example "Jo" matches names that start with "Jo".
         * The rows shown still come through QueryHandler.onQueryComplete.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        	String selection = getSelection(constraint);
            return startFilterQuery(selection,
                    (selection == null) ? null : new String[] { constraint.toString() });
        }

        /**
         * Unlike startQuery, the folder and type are written into the SQL and HAS_MORE_RECORD_ITEM
         * is not filtered. For example, All, type 0 and "Jo" give "RCM_FOLDER=0 AND RCM_LOG_TYPE =
         * 0 AND RCM_DISPLAY_NAME LIKE ? || '%'" with the argument "Jo". A pending query under the
         * same token is cancelled first.
         */
        private Cursor startFilterQuery(String selection, String[] selectionArgs) {
            mQueryHandler.cancelOperation(CALL_LOG_QUERY_TOKEN);

            final Uri uri = UriHelper.getUri("call_log", CurrentUserSettings.getSettings()
                    .getCurrentMailboxId());

            switch (mMode) {
            case MODE_ALL_CALLS: {
                String sql;

                if ((selection != null) && !TextUtils.isEmpty(selection)) {
                    sql = "RCM_FOLDER=0 AND RCM_LOG_TYPE = "
                            + getSelectedCallLogType()
                            + " AND " + selection;
                } else {
                    sql = "RCM_FOLDER=0 AND RCM_LOG_TYPE = "
                            + getSelectedCallLogType();
                }

                mQueryHandler.startQuery(CALL_LOG_QUERY_TOKEN, null, uri,
                        CallLogQuery.CALLLOG_SUMMARY_PROJECTION, sql, selectionArgs,
                        "REST_CSYNC_START DESC");
                break;
            }
            case MODE_MISSED_CALLS: {
                String sql;

                if ((selection != null) && !TextUtils.isEmpty(selection)) {
                    sql = "RCM_FOLDER=1 AND RCM_LOG_TYPE = "
                            + getSelectedCallLogType()
                            + " AND " + selection;
                } else {
                    sql = "RCM_FOLDER=1 AND RCM_LOG_TYPE = "
                            + getSelectedCallLogType();
                }

                mQueryHandler.startQuery(CALL_LOG_QUERY_TOKEN, null, uri,
                        CallLogQuery.CALLLOG_SUMMARY_PROJECTION, sql, selectionArgs,
                        "REST_CSYNC_START DESC");
                break;
            }
            default: {
                break;
            }
            }

            return (Cursor) mQueryHandler.obtainMessage().obj;
        }

        /**
         * Returns null for null or empty text, which makes runQueryOnBackgroundThread pass no
         * selection arguments.
         */
        private String getSelection(CharSequence constraint) {
            String selection = (constraint != null) && !TextUtils.isEmpty(constraint) ? "RCM_DISPLAY_NAME"
                    + " LIKE ? || '%'" : null;

            return selection;
        }

        /**
         * Caches each row's child views in a CallLogListItemCache set as the row's tag, which
         * bindView, the click listeners and onCreateContextMenu read back.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);

            final CallLogListItemCache cache = new CallLogListItemCache();
            cache.labelView = (TextView) view.findViewById(R.id.call_log_list_item_label);
            cache.whenView = (TextView) view.findViewById(R.id.call_log_list_item_when);
            cache.whenTwoView = (TextView) view.findViewById(R.id.call_log_list_item_when_two);
            cache.iconView = (ImageView) view.findViewById(R.id.call_log_list_item_icon);
            cache.locationView = (TextView) view.findViewById(R.id.call_log_list_item_locationAndTime);
            cache.detailItemIcon = (ImageView) view.findViewById(R.id.call_log_detail_item_icon);

            view.setTag(cache);

            return view;
        }

        /**
         * Binds one row. The label is colored red or normal by missed or failed status, and the
         * call log item is stored in the cache for the click handlers. The date goes into the
         * second slot in ring-out mode, and the label is laid out left of it. The subtitle is the
         * phone type for contacts, the location otherwise, or "Intercom ", followed by the
         * duration in parentheses (REST duration when present). Any Throwable leaves the row
         * partly bound and is logged.
         */
        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            try {
                final CallLogListItemCache itemView = (CallLogListItemCache) view.getTag();
                String calllog_id;
                if (isRestEnabled) {
                    calllog_id = cursor.getString(POS_REST_CALL_ID);
                } else {
                    calllog_id = cursor.getString(POS_ISINTERCOM);
                }
                final String Id = calllog_id;
                final CallLogQuery.CallLogItem ci = CallLogQuery.readCallLogItem(CallLogListActivity.this, cursor);
                final boolean isKnownContact = ci.isValidNumber;
                
                // LogsUtils decides from the call status whether the row counts as missed or
                // failed.
                if (LogsUtils.isEventMissedOrFailed(ci.callStatus)) {
                	itemView.labelView.setTextColor(getResources().getColor(R.color.call_log_label_missed));
                } else {
                	itemView.labelView.setTextColor(getResources().getColor(R.color.call_log_label_accept));
                }
                itemView.ci_item = ci;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView.labelView
                        .getLayoutParams();
                if (CallLogListActivity.isFromRingOut) {
                    params.addRule(RelativeLayout.LEFT_OF, R.id.call_log_list_item_when_two);
                    itemView.whenView.setVisibility(View.GONE);
                    itemView.whenTwoView.setText(LabelsUtils.getRelativeDateLabel(ci.date));
                    itemView.whenTwoView.setVisibility(View.VISIBLE);
                } else {
                    params.addRule(RelativeLayout.LEFT_OF, R.id.call_log_list_item_when);
                    itemView.whenTwoView.setVisibility(View.GONE);
                    itemView.whenView.setText(LabelsUtils.getRelativeDateLabel(ci.date));
                    itemView.whenView.setVisibility(View.VISIBLE);
                }
                itemView.labelView.setLayoutParams(params);
                itemView.labelView.setText(ci.displayName);

                setCallItemIcon(itemView, ci.direction, ci.callType, ci.callStatus, itemView.ci_item.isIntercom);

                // REST rows use the duration field and LabelsUtils; other rows use the length
                // field and LogsUtils.
                String time = " (" + LogsUtils.getLengthLabel(ci.length) + ")";
                if (ci.isRestAPI) {
                    time = " (" + LabelsUtils.getLengthLabel(ci.duration) + ")";
                }
                String type;
                if (ci.hasContact) {
                    type = ci.phoneType;
                } else {
                    type = ci.location;
                }
                if(itemView.ci_item.isIntercom){
                    type = "Intercom ";
                }
                itemView.locationView.setText(type + time);

                if (mCallLogLoadingViewVisiable) {
                    findViewById(R.id.listview_loading).setVisibility(View.GONE);
                    mCallLogLoadingViewVisiable = false;
                }
                
                // Outside ring-out mode, rows without a valid number keep the icon's space with
                // INVISIBLE so labels still line up; in ring-out mode the icon is removed with
                // GONE.
                if (!isFromRingOut) {
                    if (!ci.isValidNumber) {
                        itemView.detailItemIcon.setVisibility(View.INVISIBLE);
                    } else {
                        itemView.detailItemIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                	itemView.detailItemIcon.setVisibility(View.GONE);
                }

                // A new listener is set on each bind, holding this row's id and known-contact
                // flag, so a recycled view always opens the row it currently shows. The light-blue
                // extra is true here, unlike viewDetails.
                itemView.detailItemIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryTypes.onEvent("View Contact Details in Call Log");
                        Intent intent = new Intent(CallLogListActivity.this, CommonEventDetailActivity.class);
                        intent.putExtra("isknowncontact", isKnownContact);
                        intent.putExtra("istercom", itemView.ci_item.isIntercom);
                        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_from",
                                "event_detail_from_activity_log");
                        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name",
                                getEventDetailName(0));
                        intent.putExtra("calllog_id", Id);
                        intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 2);
                        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE",
                                true);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                });

            } catch (Throwable e) {
            	QaLog.e(LOG_TAG, "bindView() error: " + e);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        /**
         * Passes in the icon type stored from the last bind and keeps the returned type in the
         * cache; intercom rows use the intercom drawable. Errors are logged and the previous icon
         * stays.
         */
        private void setCallItemIcon(CallLogListItemCache cache, int direction, int callType, int callStatus,
                         boolean isInterCom) {
            try {
            	if (!isInterCom) {
                    cache.iconViewType =
                    		util.setCallLogListIconDrawable(direction, callType, callStatus, cache.iconView, cache.iconViewType);
            	} else {
                    	cache.iconViewType = 
                    			util.setCallLogListIterComDrawable(cache.iconView, cache.iconViewType, direction);
				}
            } catch (Throwable e) {
            	QaLog.e(LOG_TAG, "setCallItemIcon() error: " + e.getMessage());
            }
        }

    }

    /**
     * Held as each row view's tag. iconViewType starts at 0 and is then updated by
     * setCallItemIcon, and ci_item is the call log item from the last bind.
     */
    protected static final class CallLogListItemCache {
    	public int iconViewType = 0;
        public ImageView iconView;
        public TextView labelView;
        public TextView whenView;
        public TextView whenTwoView;
        public TextView locationView;
        public ImageView detailItemIcon;
        public CallLogQuery.CallLogItem ci_item;
    }

    /**
     * Runs queries on the application's content resolver. Results come back on the main thread
     * that created it, in onQueryComplete.
     */
    private final class QueryHandler extends AsyncQueryHandler {

        public QueryHandler() {
            super(getApplicationContext().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        	if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
        		MktLog.d(LOG_TAG, "onQueryComplete(token = " + token + ")");
        	}

            if (cursor == null) {
            	MktLog.d(LOG_TAG, "onQueryComplete(): cursor==null; return");
                displayHeaderWhenListHasNoData();
            } else {
                if (cursor.getCount() > 0) {
                    displayHeaderWhenListHasData();
                } else {
                    displayHeaderWhenListHasNoData();
                }

                if (!isFinishing()) {
                    if (mAdapter != null) {
                        // changeCursor closes the cursor it replaces, so each new result releases
                        // the previous one.
                        mAdapter.changeCursor(cursor);
                    }

                	MktLog.d(LOG_TAG, "finsihed: " + mAdapter.getCursor().getCount());

                	try {
                		if ((mAdapter != null) && !mAdapter.getCursor().isClosed()) {
                			if (!searchBar.isEmpty()) {
            					setViewState(VIEW_STATE_NORMAL);
                			} else if (mAdapter.getCursor().getCount() <= 0) {
                				int status = NetworkManager.getInstance().getRequestStatus(getApplicationContext(),
                						(mMode == MODE_ALL_CALLS) ? 140 : 150);

            					if ((status == 2) || (status == 3)) {
            						mIsLoading = false;
            					}

            					if (!mIsLoading) {
            						setViewState(VIEW_STATE_EMPTY);
            					} else {
            						mLoadingHandler.sendEmptyMessage(LOADING_HANDLER_LOADING);
            					}
                			} else {
            					setViewState(VIEW_STATE_NORMAL);
                			}
                		}
                	} catch (Throwable e) {    
                		MktLog.e(LOG_TAG, "onQueryComplete process error: " + e.getMessage());
                	}            
                } else if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Ignores broadcasts until listContainer exists. List, expand, sync and admin-list results
     * become completion messages for LoadingHandler. Delete-by-filter results go to
     * mProgressHandler. A failed expand result with error code -1306 is turned into a retry
     * message.
     */
    private class LoadingCallLogsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {

            if (listContainer != null) {
                if (isCallLogListAction(aIntent)) {
                    boolean result = aIntent.getBooleanExtra(
                            "com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
                    EngLog.d(LOG_TAG, "CallLogListAction result " + result);

                    // Only failed expand results read the error code; a missing code reads as 0
                    // and goes to normal completion.
                    if (isCallLogISync(aIntent) && !result) {
                        int err_code = aIntent.getIntExtra(
                                "com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", 0);
                        EngLog.d(LOG_TAG, "err_code " + err_code);
                        // This error code on an expand result is sent to the retry path and
                        // returns early. Its completion comes from the result of the refetch.
                        if (err_code == -1306) {
                            Message message = mLoadingHandler.obtainMessage();
                            message.what = LOADING_HANDLER_RETRY;
                            message.obj = err_code;
                            mLoadingHandler.sendMessage(message);
                            return;
                        }
                    }

                    sendCompletedMessage(result);

                } else if (isCallLogSyncAction(aIntent) || isAdminCallLogListAction(aIntent)) {
                    boolean result = aIntent.getBooleanExtra(
                            "com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
                    EngLog.d(LOG_TAG, "CallLogSyncAction result " + result);

                    sendCompletedMessage(result);

                } else if (isDeleteCallLogByFilterAction(aIntent)) {
                    boolean result = aIntent.getBooleanExtra(
                            "com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);

                    Message msg = mProgressHandler.obtainMessage();
                    msg.obj = result;
                    mProgressHandler.sendMessage(msg);
                }
            }
        }
    }

	/**
	 * Clears the search text and focus when a broadcast names some tab other than the call log
	 * tab; broadcasts without TAB_TAG, or naming this tab, change nothing.
	 */
	private class SearchBarClearReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("TAB_TAG")
					&& !IxleVan.MainActivities.Calllog.toString().equals(
							intent.getStringExtra("TAB_TAG"))) {
				if (!searchBar.isEmpty()) {
					searchBar.clearEditText();
					searchBar.clearFocus();
				}
			}
		}
	}
	
	/**
	 * A missing extra defaults to 1 (All). The request goes through mSwitchCallLogTabHandler,
	 * which clicks the matching toggle.
	 */
	private class SwitchCallLogTabReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    mSwitchCallLogTabHandler.sendEmptyMessage(intent.getIntExtra("switchTab", 1));
		}
	}

}
