/*
 * Shows the current mailbox's call log in a pull-to-refresh list, with an All or Missed filter
 * (mMode) and a log type (selectedItem, where 1 switches to the admin list). From a row the user
 * can call, open details, or use a context menu for contacts, favorites, text and fax. Server
 * requests through CallLogAPI finish with broadcasts that LoadingCallLogsReceiver turns into
 * LoadingHandler messages. Those messages rerun startQuery, whose AsyncQueryHandler reads the
 * local provider and swaps the cursor into CallLogListAdapter, and setViewState then shows the
 * loading, empty or results layout. mMode is saved to shared preferences on save and stop and read
 * back when the view is created.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import com.lorsatec.android.activity.NeedCheckPopUpDialogInterface;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.CallLogAPI;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.api.network.NetworkManager;
import com.ixlevan.android.calllog.CallLogQuery;
import com.ixlevan.android.calllog.CallLogSync;
import com.ixlevan.android.calllog.SetFilterActivity;
import com.ixlevan.android.contacts.CompanyFavorites;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.faxout.FaxOutAgent;
import com.ixlevan.android.faxout.FaxOutAgentItem;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.titlebar.DropDownItem;
import com.ixlevan.android.titlebar.DropDownMenuClicked;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.LogsUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.AnimationUtils;
import com.ixlevan.android.utils.ui.widget.PullToRefresh;
import com.ixlevan.android.utils.ui.widget.RMenuWindow;
import com.ixlevan.android.utils.ui.widget.SearchBarView;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment is its own title-bar click handler and its own listener for the PullToRefresh
 * container's refresh start, completion and error callbacks, so all of those run against this
 * instance's views and flags.
 */
public class CallLogsFragment extends RCFragment implements View.OnCreateContextMenuListener,
        NeedCheckPopUpDialogInterface, LorsaTecTitleBar.HeaderClickListener, PullToRefresh.RCRefreshOrLoadCompletedListener, PullToRefresh.RCRefreshOrLoadErrorListener, PullToRefresh.RCRefreshOrLoadListener {


    /**
     * Static, so it is shared by every instance. When true the list serves a ring-out flow:
     * pulling is disabled, no poll-policy events are sent, the type choice is kept, the detail
     * arrow is hidden and the filter screen is started for a result.
     */
    protected static boolean isFromRingOut = false;
    private static final String TAG = "[RC]CallLogsFragment";
    /**
     * Current filter: 0 shows all calls and 1 only missed ones. The same value is used as
     * RCM_FOLDER in queries and as the folder argument (0 or 1) in server requests.
     */
    protected int mMode = 0;
    protected int mSaveMode = 0;

    /**
     * Selected call log type, or -1 while unresolved. getSelectedCallLogType fills it lazily from
     * the stored default. Value 1 puts the container in admin mode and makes server fetches use
     * the company list.
     */
    protected int selectedItem = -1;
    private CallLogListAdapter mAdapter;
    private QueryHandler mQueryHandler;
    protected PullToRefresh listContainer;
    private LayoutInflater mLayoutInflater;
    /**
     * Set by the refresh error callbacks. It is cleared when a refresh completes or when the user
     * taps the error header or footer to dismiss it; those taps do nothing while it is false.
     */
    private boolean mRefreshError = false;
    /**
     * Filler inside the footer. onUpRefresh sizes it so the loading row appears at the bottom of
     * the visible area even when the list is short.
     */
    private View spaceView;
    private LinearLayout mHeaderLayout;

    private LinearLayout mBottomLayout;

    protected LinearLayout mHeaderSearchLayout;


    protected RingOutAgent mRingOutAgent;
    private SearchBarView searchBar;

    private TextView indicatorView;

    // add a field to control the text;
    private boolean isInUpdating;
    private View mRootView;
    /**
     * Read once in onCreate. It selects which cursor column holds the call log id: 21 when true,
     * 23 otherwise.
     */
    private boolean isRestEnabled = true;

    private RMenuWindow.DropdownMenu mDropdownMenu;

    private LoadingCallLogsReceiver mCallLogLoadingReceiver;

    private LinearLayout mNoMessagesIndicatorLayout;
    private LinearLayout mBottomRefreshLayout;
    private ArrayList<RMenuWindow.DropdownMenu.TopMenuItem> mTopMenuList;
    public RCTitleBarWithDropDownFilter mRCTitleBarWithDropDownFilter;
    private LocalSyncService.LocalSyncBinder syncService = null;
    private LogsUtils util;
    private SearchBarClearReceiver mSearchBarClearReceiver;
    private InputMethodManager mInputMethodManager;
    /**
     * True from view creation until the first onResume ends, and again after a URI-scheme switch.
     * While it is true, resume forces the loading state and a fresh query.
     */
    private boolean mJustCreated;
    private ProgressBar mLoadingView;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutInflater = LayoutInflater.from(mActivity);
        // Decided once per fragment instance; bindView and onContextItemSelected both depend on it
        // to pick the id column.
        isRestEnabled = UserInfo.isRestApiEnabled(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mLayoutInflater = LayoutInflater.from(mActivity);
        // The pull-to-refresh container is inflated on its own and appended to the root layout, so
        // later lookups of list views go through listContainer rather than the root.
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.call_log_fragment, null);
        listContainer = (PullToRefresh) inflater.inflate(R.layout.pull_to_refresh, null, true);
        // getSelectedCallLogType may resolve selectedItem from the stored default here as a side
        // effect. Type 1 switches the container to admin mode, anything else to the normal call
        // log mode.
        if (getSelectedCallLogType() == 1) {
            listContainer.setAdminCallLogMode();
        } else {
            listContainer.setCallLogMode();
        }
        v.addView(listContainer);
        // In the ring-out flow pulling is turned off, and selectedItem goes back to -1 so the
        // later initSabTabs call sets type 0 for this flow.
        if (isFromRingOut) {
            listContainer.setPullAbility(false);
            selectedItem = -1;
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Signals the polling policy that the list has started. Like every poll event in this
        // class, it is skipped in the ring-out flow.
        if (!isFromRingOut) {
            CallLogPollPolicy.getInstance(mActivity).handleEvent(mActivity, CallLogPollPolicy.EVENT_BOOT);
        }
        // An intent carrying the caller-id extra means the screen was reached through a URI
        // scheme. The saved mode is then ignored and the All filter is forced.
        boolean comeFromScheme = mActivity.getIntent() != null
                && mActivity.getIntent().hasExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");

        if (!comeFromScheme) {// for scheme keep the
            // saved instance state
            updateMode();
        } else {
            mMode = 0;
        }

        mRootView = view;
        mRCTitleBar = (RCMainTitleBar) view.findViewById(R.id.call_log_top_tilte);
        mRCTitleBar.setButtonsClickCallback(this);
        mRCTitleBar.setCurrentScreenName("Call Log");
        isInUpdating = false;

        util = new LogsUtils(mActivity);

        // Query handler and adapter are created before the header and search bar because the
        // search bar is given the adapter right below.
        mQueryHandler = new QueryHandler();

        mAdapter = new CallLogListAdapter();

        // Protected so a subclass can supply another header layout. That layout must still contain
        // refresh_control_header and messagesSearchBar, since both are looked up right after.
        initializeListHeader(mLayoutInflater);
        mHeaderLayout = (LinearLayout) mHeaderSearchLayout.findViewById(R.id.refresh_control_header);

        // Tapping the pull-down header only acts while an error is shown: it hides the error row
        // and clears the flag.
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
        // Hands the adapter to the search bar. startQuery defers to searchBar.search() whenever
        // the bar holds text, so the list and the search share this adapter.
        searchBar.setAdapter(mAdapter);

        // The footer holds the filler space and the pull-up loading or error row.
        mBottomLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.pull_up_refresh, null);
        spaceView = mBottomLayout.findViewById(R.id.fill_white_space);
        mBottomRefreshLayout = (LinearLayout) mBottomLayout.findViewById(R.id.pull_up_refresh_layout);
        // Tapping the footer after a load-more error hides it, shows the empty indicator again and
        // resets the container's pull-up state, so the user can pull up again.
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

        // The footer starts hidden but already shows the loading text with the spinner animation
        // running. onUpRefresh only has to make it visible.
        mBottomRefreshLayout.setVisibility(View.GONE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        AnimationUtils.StartLoadingAnimation((ImageView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image), mActivity);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text)).setText(R.string.refresh_control_header_loading);
        // Header and footer are added before setAdapter below, because ListView before API level
        // 19 rejects header and footer views added after an adapter is set.
        listContainer.getListView().addHeaderView(mHeaderSearchLayout);
        listContainer.getListView().addFooterView(mBottomLayout);

        // The empty-list text and the loading spinner live in the container's own bottom layout,
        // outside the list rows.
        mNoMessagesIndicatorLayout = listContainer.getBottomLayout();
        indicatorView = (TextView) mNoMessagesIndicatorLayout.findViewById(R.id.no_messages_indicator);
        indicatorView.setVisibility(View.GONE);
        mLoadingView = (ProgressBar) mNoMessagesIndicatorLayout.findViewById(R.id.listview_loading);
        listContainer.setAdapter(mAdapter);
        listContainer.setOnRefreshListener(this);
        listContainer.setOnRefreshErrorListener(this);
        listContainer.setOnRefreshCompletedListener(this);

        // Makes the first onResume show the loading state and run the initial query.
        mJustCreated = true;

        // Context menu on list rows. onCreateContextMenu skips position 0, the header.
        registerForContextMenu(getListView());
        mRingOutAgent = new RingOutAgent(mActivity);
        // Receivers stay registered for the life of the view until onDestroy. They use
        // listContainer and the handlers set up above, so registration has to come after those
        // exist.
        registerReceiver();
        EngLog.i(TAG, "onViewCreated() bindService bindService:" + syncSvcConn);
        // Bound through the application context, so the binding does not depend on the activity
        // window. onServiceConnected starts the first sync, and onDestroy unbinds.
        mActivity.getApplicationContext().bindService(
                new Intent(mActivity, LocalSyncService.class), syncSvcConn,
                Context.BIND_AUTO_CREATE);

        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Tapping a row with a valid number calls it. Intercom rows only show an information
        // dialog. Without call permission, a dialog appears only when the user type asks for one;
        // otherwise the tap does nothing. Rows with invalid numbers are ignored. Any failure, such
        // as a tapped view without a row cache tag, is logged and swallowed.
        listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v,
                                    int position, long id) {
                try {
                    CallLogListItemCache itemView = (CallLogListItemCache) v.getTag();
                    mRingOutAgent.setActivityFrom("Tap Contact Number in Call Log");
                    if (itemView.ci_item.isValidNumber) {
                        if (itemView.ci_item.isIntercom) {
                            RcAlertDialog.getBuilder(mActivity).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.intercom_dialog_title)
                                    .setMessage(R.string.intercom_dialog_text)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else if (UserInfo.hasCallPermission(mActivity)) {
                            mRingOutAgent.call(itemView.ci_item.normalNumber, itemView.labelView.getText().toString());
                        } else {
                            if (UserInfo.IsOtherTypeShouldPopUpNotHasCallPermissionDialog(mActivity)) {
                                AlertDialog dlg = new AlertDialog.Builder(
                                        mActivity).setIcon(
                                        R.drawable.symbol_exclamation).setTitle(
                                        getString(R.string.text_message_conference_dialog_no_permission_title)).setMessage(
                                        getString(R.string.text_message_conference_dialog_no_permission)).setPositiveButton(
                                        R.string.dialog_btn_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                dlg.show();
                            }
                        }
                    }
                } catch (Throwable e) {
                    QaLog.e(TAG, "onListItemClick failed: ", e);
                }
            }
        });

        // A long press is consumed only for intercom rows, which keeps the context menu closed for
        // them. Other rows return false, so their context menu still opens.
        listContainer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v,
                                           int arg2, long arg3) {
                CallLogListItemCache itemView = (CallLogListItemCache) v.getTag();
                return (itemView != null && itemView.ci_item != null && itemView.ci_item.isIntercom);
            }
        });

        // On touch-down the keyboard is hidden, and 100 ms later the search bar loses focus.
        // Returning false lets the list handle scrolling and clicks as usual.
        listContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) mActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // hide the input method
                        imm.hideSoftInputFromWindow(listContainer.getWindowToken(), 0);
                    }
                    if (searchBar != null) {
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
    } // end of onViewCreated

    /**
     * Request code 0 is the filter screen, which is started for a result only in the ring-out
     * flow. Its extra carries the chosen type and defaults to 0. Only a change reloads: for
     * example, selectedItem 0 and result 1 switches to type 1, shows the spinner and queries.
     */
    @Override
    public void onFragmentActivityResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (data != null) {
                int mIsSelectPersonal = data.getIntExtra(
                        "set filter result", 0);
                if (selectedItem != mIsSelectPersonal) {
                    selectedItem = mIsSelectPersonal;
                    setViewState(2);
                    startQuery();
                }
            }

        }
    }

    protected void initializeListHeader(LayoutInflater inflater) {
        mHeaderSearchLayout = (LinearLayout) inflater.inflate(R.layout.search_bar_and_header_view, null);
    }

    /**
     * The more-menu icon is offered only for type 0 on the All filter outside ring-out. In every
     * other case admins see the plain filter icon.
     */
    private boolean shouldHeaderShowDropDownMenu() {
        return (selectedItem == 0 && mMode == 0 && !isFromRingOut);
    }

    /**
     * When a URI scheme brings the user here, any open drop-down is closed, the saved mode is read
     * again and the view is marked fresh, so the next onResume reloads.
     */
    public void onProcessUriScheme(boolean isTurnByScheme, Intent intent) {
        if (isTurnByScheme) {
            if (mRCTitleBarWithDropDownFilter != null) {
                mRCTitleBarWithDropDownFilter.hideDropDownDialog();
            }
            mJustCreated = true;
            updateMode();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs first because it fixes selectedItem and sets mRCTitleBarWithDropDownFilter, which
        // the code below uses.
        initSabTabs();

        // Without connectivity, or in the ring-out flow, no server load is expected. An empty
        // query result then shows the empty state instead of the spinner.
        if (!NetworkUtils.isRCAvaliable(mActivity) || isFromRingOut) {
            mIsLoading = false;
        }

        if (!isFromRingOut) {
            CallLogPollPolicy.getInstance(mActivity).handleEvent(mActivity, CallLogPollPolicy.EVENT_SWITCH_FILTER);
        }

        // If the stored default type differs from the one in use, the container's mode is switched
        // to match the default before the reload below.
        if (selectedItem != RCMProviderHelper.getDefaultCallLogType(mActivity)) {
            if (RCMProviderHelper.getDefaultCallLogType(mActivity) == 1) {
                listContainer.setAdminCallLogMode();
            } else {
                listContainer.setCallLogMode();
            }
        }

        // Java precedence reads this as mJustCreated || (typeChanged && !isFromRingOut). A fresh
        // view always reloads, and a type change reloads only outside ring-out. Example:
        // selectedItem 0 with stored default 1 outside ring-out takes type 1, sends the log-type
        // event and queries.
        if (mJustCreated
                || (selectedItem != RCMProviderHelper
                .getDefaultCallLogType(mActivity))
                && !isFromRingOut) {
            setViewState(2);
            if (!isFromRingOut) {
                selectedItem = RCMProviderHelper.getDefaultCallLogType(mActivity);
                CallLogPollPolicy.getInstance(mActivity).handleEvent(mActivity, CallLogPollPolicy.EVENT_SWITCH_LOG_TYPE);
            }
            startQuery();
        }

        // Makes the drop-down title match the current filter. Modes other than 0 and 1 leave it
        // untouched.
        switch (mMode) {
            case 0:
                mRCTitleBarWithDropDownFilter.initCallLogFilterWithState(true);
                break;
            case 1:
                mRCTitleBarWithDropDownFilter.initCallLogFilterWithState(false);
                break;
            default:
                break;
        }

        mJustCreated = false;
        // Each resume asks the bound service to sync the current mailbox. Until the service
        // connects, syncService is null and this step is skipped.
        if (null != syncService) {
            try {
                syncService.syncCallLog(
                        (CurrentUserSettings.getSettings(mActivity)).getCurrentMailboxId());
            } catch (Throwable e) {
                MktLog.e(TAG,
                        "onResume() call sync failed: ", e);
            }
        }
        // Sets the title bar buttons from the rows the adapter already holds. onQueryComplete does
        // the same whenever a new cursor arrives.
        if (mAdapter != null) {
            if (mAdapter.getCount() > 0) {
                displayHeaderWhenListHasData();
            } else {
                displayHeaderWhenListHasNoData();
            }
        }
    }

    /**
     * Reads the filter stored by saveState, with 0 (All) as the default.
     */
    private void updateMode() {
        SharedPreferences pref = mActivity.getSharedPreferences("com.ringcentralapp.android.call_logs", 0);
        mMode = pref.getInt("mode", 0);
    }

    /**
     * Admins get the right image: the more menu when shouldHeaderShowDropDownMenu holds, otherwise
     * the filter icon. Other users get a delete icon only on the All filter outside ring-out, and
     * tapping it offers to clear the log through onRightButtonClicked.
     */
    private void displayHeaderWhenListHasData() {
        if (mRCTitleBar != null) {
            if (isAdmin()) {
                mRCTitleBar.setRightVisibility(View.GONE);
                mRCTitleBar.setRightImageVisibility(View.VISIBLE);
                if (shouldHeaderShowDropDownMenu()) {
                    mRCTitleBar.setRightImageRes(R.drawable.ic_action_more);
                } else {
                    mRCTitleBar.setRightImageRes(R.drawable.ic_action_filter);
                }
            } else {
                mRCTitleBar.setRightVisibility(View.GONE);
                if (mMode == 0 && !isFromRingOut) {
                    mRCTitleBar.setRightImageVisibility(View.VISIBLE);
                    mRCTitleBar.setRightImageRes(R.drawable.ic_action_delete);
                } else {
                    mRCTitleBar.setRightImageVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * With no rows, admins keep the filter icon so they can still change type. Other users lose
     * both right-side controls, since there is nothing to clear.
     */
    private void displayHeaderWhenListHasNoData() {
        if (mRCTitleBar != null) {
            if (isAdmin()) {
                mRCTitleBar.setRightImageVisibility(View.VISIBLE);
                mRCTitleBar.setRightImageRes(R.drawable.ic_action_filter);
            } else {
                mRCTitleBar.setRightImageVisibility(View.GONE);
                mRCTitleBar.setRightVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onFragmentSaveInstanceState(Bundle outState) {
        super.onFragmentSaveInstanceState(outState);
        saveState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // state is saved in onFragmentSaveInstanceState
    }

    /**
     * Persists mMode unless logout has started. It runs from onFragmentSaveInstanceState and from
     * onStop, so the filter survives both paths.
     */
    private void saveState() {
        MktLog.i(TAG,
                "saveState calllog (): mMode:" + mMode);
        if (!GeneralSettings.getSettings().getIsLogoutStart()) {
            SharedPreferences pref = mActivity.getSharedPreferences("com.ringcentralapp.android.call_logs", 0);
            pref.edit().putInt("mode", mMode).apply();
        }
    }

    /**
     * Returns null before onCreateView has built the container.
     */
    public ListView getListView() {
        if (listContainer != null) {
            return listContainer.getListView();
        }
        return null;
    }

    /**
     * With no list text filter the list reloads from the provider. With one, onContentChanged is
     * called, which also ends in startQuery; startQuery runs the search bar's search when the bar
     * holds text.
     */
    @Override
    public void onFragmentRestart() {
        super.onFragmentRestart();
        if (TextUtils.isEmpty(getListView().getTextFilter())) {
            startQuery();
        } else {
            ((CallLogListAdapter) listContainer.getAdapter()).onContentChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the admin drop-down when the fragment pauses.
        if (null != mDropdownMenu) {
            mDropdownMenu.hideMenu();
        }
    }

    @Override
    public void onStop() {
        // The keyboard is hidden before super.onStop, while the focused view still has a window
        // token. The mode is saved afterwards.
        hideKeyboard();
        super.onStop();
        saveState();
    }

    private void hideKeyboard() {
        if (mInputMethodManager != null && mActivity.getCurrentFocus() != null) {
            mInputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: close the drop-down, mark the fragment inactive so LoadingHandler drops
        // queued messages, and unregister receivers so no new results arrive. Then handlers are
        // cleared, the cursor is closed and the service is unbound. Each later step catches its
        // own errors, so one failure does not skip the rest.
        super.onDestroy();
        if (mRCTitleBarWithDropDownFilter != null) {
            mRCTitleBarWithDropDownFilter.hideDropDownDialog();
        }

        // LoadingHandler checks this flag before handling any message.
        mActive = false;
        unRegisterReceiver();

        // Lets the container release whatever it registered.
        if (listContainer != null) {
            listContainer.unregister();
        }

        if (mLoadingHandler != null) {
            try {
                mLoadingHandler.reset();
            } catch (Throwable e) {
                QaLog.e(TAG, "onDestroy() error: " + e.getMessage());
            }
            mLoadingHandler = null;
        }

        if (mProgressHandler != null) {
            try {
                mProgressHandler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                QaLog.e(TAG, "onDestroy() error: " + t.getMessage());
            }
            mLoadingHandler = null;
        }

        // Closes the adapter's cursor here, since no later changeCursor will replace and close it.
        try {
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }catch (Throwable e){
            QaLog.e(TAG, "onDestroy1() error: " + e.getMessage());

        }

        // Unbinds only if the service actually connected, then drops the binder and the connection
        // object.
        try {
            if (syncService != null) {
                mActivity.getApplicationContext().unbindService(syncSvcConn);
                syncService = null;
                syncSvcConn = null;
            }
        }catch (Throwable e){
            QaLog.e(TAG, "onDestroy2() error: " + e.getMessage());

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean fragmentDispatchKeyEvent(KeyEvent event) {
        boolean retval;
        // SEARCH, on its first press and not on repeats, scrolls to the top where the search bar
        // sits in the header and focuses it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                && event.getRepeatCount() == 0) {
            getListView().setSelection(0);
            searchBar.setFocusable();

            // BACK goes to the search bar first: processBackEvent(true) for events other than
            // key-up, processBackEvent(false) on key-up. The key is consumed only when the bar
            // returns true; otherwise it falls through to the parent.
            retval = true;
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK && event
                .getAction() != KeyEvent.ACTION_UP) ? searchBar
                .processBackEvent(true)
                : (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP && searchBar
                .processBackEvent(false))) {
            // the search bar consumed the back key
            retval = true;
        } else {
            retval = super.fragmentDispatchKeyEvent(event);
        }
        return retval;
    }

    /**
     * Registers two receivers. One clears the search bar when another tab is selected. The other
     * gets every call log result broadcast, and LoadingCallLogsReceiver decides what each action
     * means.
     */
    private void registerReceiver() {
        mSearchBarClearReceiver = new SearchBarClearReceiver();
        IntentFilter searchBarIntentFilter = new IntentFilter();
        searchBarIntentFilter
                .addAction("com.ringcentralapp.android.messages.Messages.searchBar");
        mActivity.registerReceiver(mSearchBarClearReceiver, searchBarIntentFilter);

        mCallLogLoadingReceiver = new LoadingCallLogsReceiver();
        IntentFilter calllogsLoadingIntentFilter = new IntentFilter();
        calllogsLoadingIntentFilter.addAction("CALLLOGS_LOADING_RESULT");
        calllogsLoadingIntentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_GET_CALL_LOG_LIST_DONE");
        calllogsLoadingIntentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_EXPAND_CALL_LOG_LIST_DONE");
        calllogsLoadingIntentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_DELETE_CALL_LOG_DONE");
        calllogsLoadingIntentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE");
        calllogsLoadingIntentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_SYNC_CALL_LOG_LIST_DONE");
        calllogsLoadingIntentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_DELETE_CALL_LOG_FILTER_DONE");
        mActivity.registerReceiver(mCallLogLoadingReceiver, calllogsLoadingIntentFilter);
    }

    /**
     * Each field is nulled after unregistering, so a repeated call does not unregister the same
     * receiver twice.
     */
    private void unRegisterReceiver() {
        if (mSearchBarClearReceiver != null) {
            mActivity.unregisterReceiver(mSearchBarClearReceiver);
            mSearchBarClearReceiver = null;
        }
        if (mCallLogLoadingReceiver != null) {
            mActivity.unregisterReceiver(mCallLogLoadingReceiver);
            mCallLogLoadingReceiver = null;
        }
    }

    /**
     * Builds the analytics label for the detail screen from the filter and the entry point. Flag 0
     * means the row's arrow icon, and any other flag the context menu. An unknown mode yields an
     * empty string.
     */
    private String getEventDetailName(int flag) {
        String result = "";
        switch (mMode) {
            case 0:
                if (flag == 0) {
                    result = "Call Log -> All -> Right Arrow Icon";
                } else {
                    result = "Call Log -> All -> Context Menu -> View Contact";
                }
                break;
            case 1:
                if (flag == 0) {
                    result = "Call Log -> Missed -> Right Arrow Icon";
                } else {
                    result = "Call Log -> Missed -> Context Menu -> View Contact";
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Central reload. If the search bar has text, its search runs instead. Otherwise a provider
     * query starts for the current mailbox's call_log URI, filtered by folder (mMode),
     * HAS_MORE_RECORD_ITEM 0 and the selected type, newest REST_CSYNC_START first. The cursor
     * arrives in QueryHandler.onQueryComplete.
     */
    private void startQuery() {
        if (!searchBar.isEmpty()) {
            searchBar.search();
        } else {
            // Cancels any pending query with token 53, so an older pending request does not finish
            // after this newer one.
            mQueryHandler.cancelOperation(53);
            Uri uri = UriHelper.getUri("call_log",
                    CurrentUserSettings.getSettings(mActivity).getCurrentMailboxId());

            // For a mode other than 0 or 1 no query starts and the adapter keeps its current
            // cursor.
            switch (mMode) {
                case 0:
                    mQueryHandler.startQuery(53, null, uri,
                            CallLogQuery.CALLLOG_SUMMARY_PROJECTION,
                            "RCM_FOLDER = ? AND HAS_MORE_RECORD_ITEM = ? AND RCM_LOG_TYPE =? ",
                            new String[]{String.valueOf(0), "0",
                                    String.valueOf(getSelectedCallLogType())},
                            "REST_CSYNC_START DESC");
                    break;
                case 1:
                    mQueryHandler.startQuery(53, null, uri,
                            CallLogQuery.CALLLOG_SUMMARY_PROJECTION,
                            "RCM_FOLDER = ? AND HAS_MORE_RECORD_ITEM = ? AND RCM_LOG_TYPE =? ",
                            new String[]{String.valueOf(1), "0",
                                    String.valueOf(getSelectedCallLogType())},
                            "REST_CSYNC_START DESC");
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * The tier check comes first: service type 4 yields false whatever the mailbox's admin flag
     * says. Otherwise the provider decides for the current mailbox.
     */
    private boolean isAdmin() {
        // fax tier accounts are never treated as admin
        return (4 == UserInfo.getTierServiceType(mActivity) ? false : RCMProviderHelper.isAdminUser(mActivity, CurrentUserSettings.getSettings(mActivity).getCurrentMailboxId()));
    }

    /**
     * Treats both the plain list result and the expand result as list actions; isCallLogISync
     * separates the expand case where it matters.
     */
    private boolean isCallLogListAction(Intent intent) {
        return intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_GET_CALL_LOG_LIST_DONE") || isCallLogISync(intent);
    }

    private boolean isCallLogISync(Intent intent) {
        return intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_EXPAND_CALL_LOG_LIST_DONE");
    }

    private boolean isCallLogSyncAction(Intent intent) {
        return intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_SYNC_CALL_LOG_LIST_DONE");
    }

    private boolean isAdminCallLogListAction(Intent intent) {
        return intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE");
    }

    private boolean isDeleteCallLogByFilterAction(Intent intent) {
        return intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_DELETE_CALL_LOG_FILTER_DONE");
    }

    /**
     * Passes a server result to LoadingHandler as message -3000 with the boxed success flag in
     * obj, so the follow-up UI work runs on the handler's thread.
     */
    private void sendCompletedMessage(boolean result) {
        Message msg = mLoadingHandler.obtainMessage();
        msg.what = -3000;
        msg.obj = result;
        mLoadingHandler.sendMessage(msg);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info;
        try {
            // A menuInfo of another type means the menu did not come from an adapter row, so no
            // items are added.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            MktLog.e(TAG,
                    "onCreateContextMenu() menuInfo: " + e.getMessage());
            return;
        }

        try {
            // position 0 is the list header
            if (info.position < 1) {
                return;
            }

            // Intercom rows get no menu, matching the long-click listener that consumes presses on
            // them.
            CallLogListItemCache itemView = (CallLogListItemCache) info.targetView.getTag();
            if (itemView.ci_item.isIntercom) {
                return;
            }

            // The adapter returns its cursor moved to the pressed row; a null result leaves the
            // menu empty.
            Cursor cursor = (Cursor) listContainer.getAdapter().getItem(info.position);
            if (cursor == null) {
                return;
            }

            // Column 16 holds the mailbox id as text. syncBind resolves the row's current contact
            // binding, which decides the contact and favorite items below.
            long mailboxId = Long.parseLong(cursor.getString(16));
            Cont.Acts.ContactBinding bind = CallLogQuery.readSyncBind(
                    mActivity, cursor);
            Cont.Acts.BindSync bsync = Cont.Acts.syncBind(mActivity,
                    mailboxId, bind);
            CallLogQuery.CallLogItem ci = CallLogQuery.readCallLogItem(mActivity, cursor);
            // The row label is updated with the freshly read display name before it becomes the
            // menu title.
            itemView.labelView.setText(ci.displayName);

            menu.setHeaderTitle(itemView.labelView.getText());
            // Call and View appear only for valid numbers, and so do the text and fax items below
            // when their permission checks pass.
            if (ci.isValidNumber) {
                menu.add(0, 2, 0,
                        R.string.calllog_menu_Call);
                menu.add(0, 1, 0,
                        R.string.calllog_menu_View);

            }
            if (TextPermissionControl.getInstance().isSendTextIconShow(mActivity) && ci.isValidNumber) {
                menu.add(0, 7, 0, R.string.menu_sendText);
            }
            if (FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(mActivity) && ci.isValidNumber) {
                menu.add(0, 8, 0, R.string.send_fax);
            }
            // A number bound to a contact gets exactly one favorite toggle, matching its current
            // state. An unbound valid number gets create, add-to-existing and add-to-favorites;
            // that last item first asks the user to create a contact.
            if (bsync.bind.hasContact) {
                if (bsync.bind.isPhoneNumberFavorite) {
                    menu.add(0, 6, 0,
                            R.string.calllog_menu_remove_from_faworites);
                } else {
                    menu.add(0, 5, 0,
                            R.string.calllog_menu_add_to_faworites);
                }
            } else {
                if (ci.isValidNumber) {
                    menu.add(0, 3, 0,
                            R.string.calllog_menu_add_to_contacts_new);
                    menu.add(0, 4, 0,
                            R.string.calllog_menu_add_to_contacts_existing);
                    menu.add(0, 5, 0,
                            R.string.calllog_menu_add_to_faworites);
                }
            }
        } catch (Throwable t) {
            MktLog.e(TAG,
                    "onCreateContextMenu() error: " + t.getMessage());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            MktLog.e(TAG,
                    "onContextItemSelected() menuInfo: " + e.getMessage());
            return false;
        }
        try {

            // Position 0 is the header and has no row behind it.
            if (info.position < 1) {
                return false;
            }

            Cursor cursor = (Cursor) listContainer.getAdapter().getItem(info.position);

            // Same id-column choice as bindView: 21 with REST enabled, 23 otherwise.
            String calllog_id;
            if (isRestEnabled) {
                calllog_id = cursor.getString(21);
            } else {
                calllog_id = cursor.getString(23);

            }

            Cont.Acts.ContactBinding bind = null;
            Cont.Acts.BindSync bsync = null;
            long mailboxId = 0;
            // Failures while resolving the binding are logged, and the method goes on to read the
            // item and dispatch the action.
            try {
                mailboxId = Long.parseLong(cursor
                        .getString(16));
                long recordId = cursor.getLong(0);

                bind = CallLogQuery.readSyncBind(mActivity, cursor);
                bsync = Cont.Acts.syncBind(mActivity, mailboxId, bind);

                // An invalid record is only traced. Any state other than NOT_CHANGED means the
                // contact link moved, so the row's binding is updated and the mailbox is synced
                // again.
                if (bsync.syncState == Cont.Acts.BindSync.State.INVALID_RECORD) {
                    Cont.Acts.bindSyncTrace(mActivity, bsync, TAG, "onContextItemSelected", recordId);
                } else if (bsync.syncState != Cont.Acts.BindSync.State.NOT_CHANGED) {
                    Cont.Acts.bindSyncTrace(mActivity, bsync, TAG, "onContextItemSelected", recordId);

                    CallLogSync.updateCallLogBind(mActivity, mailboxId, recordId, bsync);
                    if (null != syncService) {
                        try {
                            syncService.syncCallLog(mailboxId);
                        } catch (Throwable t) {
                            MktLog.e(TAG,
                                    "onContextItemSelected() call sync failed: ", t);
                        }
                    }
                }
            } catch (Throwable e1) {
                EngLog.e(TAG, "onContextItemSelected: e1:" + e1);
            }

            // Contact, phone and lookup ids from the refreshed binding are copied onto the item,
            // so the fax item built from it carries them.
            CallLogQuery.CallLogItem ci = CallLogQuery.readCallLogItem(mActivity, cursor);
            ci.contact_id = bsync.bind.contact_id;
            ci.phone_id = bsync.bind.phoneId;
            ci.lookup_key = bsync.bind.lookup_key;

            switch (item.getItemId()) {
                case 1:
                    QaLog.i(TAG, "User: View");
                    // The binding's hasContact is passed as the known-contact flag for the detail
                    // screen.
                    viewDetails(calllog_id, bind.hasContact);
                    return true;

                case 2:
                    QaLog.i(TAG, "User: Call");

                    // Same call-permission handling as a row tap, with its own analytics source
                    // label.
                    if (ci.isValidNumber) {
                        if (UserInfo.hasCallPermission(mActivity)) {
                            mRingOutAgent
                                    .setActivityFrom("Select Call in Context Menu of Call Log");
                            mRingOutAgent.call(ci.normalNumber, ci.displayName);
                        } else {
                            if (UserInfo.IsOtherTypeShouldPopUpNotHasCallPermissionDialog(mActivity)) {
                                AlertDialog dlg = new AlertDialog.Builder(
                                        mActivity).setIcon(
                                        R.drawable.symbol_exclamation).setTitle(
                                        getString(R.string.text_message_conference_dialog_no_permission_title)).setMessage(
                                        getString(R.string.text_message_conference_dialog_no_permission)).setPositiveButton(
                                        R.string.dialog_btn_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                dlg.show();

                            }
                        }
                    }
                    return true;

                case 3:
                    QaLog.i(TAG, "User: Create New Contact");
                    // Dashes are removed from the number before it goes into the contact creation
                    // intent, for example 650-555-0100 becomes 6505550100.
                    if (ci.isValidNumber) {
                        FlurryTypes.onEventWithOneParam("Create New Contact", "Entries",
                                "Create New Contact in Context Menu of Call Log");
                        try {
                            startActivity(Cont.acts()
                                    .getCreateNewContactIntent(
                                            mActivity, ci.displayName,
                                            ci.normalNumber.replaceAll("-", "")));
                        } catch (ActivityNotFoundException e) {
                            MktLog.e(
                                    TAG,
                                    "create new contact start activity error: "
                                            + e.toString());
                        }
                    }
                    return true;

                case 4:
                    QaLog.i(TAG, "User: Add to Contact");
                    if (ci.isValidNumber) {
                        FlurryTypes.onEventWithOneParam("Add to Existing Contact", "Entries",
                                "Add to Existing Contact in Context Menu of Call Log");
                        try {
                            startActivity(Cont.acts().getAddToContactIntent(mActivity,
                                    ci.normalNumber.replaceAll("-", "")));
                        } catch (ActivityNotFoundException e) {
                            MktLog.e(
                                    TAG,
                                    "add to existing contact start activity error: "
                                            + e.toString());
                        }
                    }
                    return true;

                case 8:

                    return forFaxOutOnContextItemSelected(ci);
                // Personal contacts are added to personal favorites with the dash-free raw number;
                // company contacts are flagged in the company favorites. A number without a
                // contact is not made a favorite. A dialog instead offers to create a new contact
                // (index 0) or add to an existing one (any other index).
                case 5:
                    QaLog.i(TAG, "User: Add to Favorites");
                    if (bsync.bind.hasContact) {
                        if (!bsync.bind.isPhoneNumberFavorite) {

                            FlurryTypes.onEventWithOneParam(
                                    "Add Favorites",
                                    "Entries",
                                    "Add Favorites in Context Menu of Call Log");

                            if (bsync.bind.isPersonalContact) {
                                Cont.acts().addTabletPersonalFavorites(
                                        bsync.bind.phoneId,
                                        bsync.bind.phoneNumber,
                                        (bsync.bind.cpn.getNumRaw()).replaceAll("-", ""),
                                        mActivity);
                            } else {
                                CompanyFavorites.setAsFavorite(mActivity, mailboxId, bsync.bind.phoneId);
                            }
                        }
                    } else {
                        if (!ci.isValidNumber) {
                            return true;
                        }

                        Resources res = mActivity.getResources();
                        String[] v = new String[]{
                                res.getString(R.string.calllog_menu_add_to_contacts_new),
                                res.getString(R.string.calllog_menu_add_to_contacts_existing)};
                        // Copied into finals for the dialog callback, which runs after this method
                        // has returned.
                        final String contactName = ci.displayName;
                        final String contactNumber = ci.normalNumber;
                        final Context ctx = mActivity;
                        AlertDialog.Builder builder = RcAlertDialog.getBuilder(mActivity);
                        builder.setTitle(res
                                .getString(R.string.calllog_first_create_contact_prompt));
                        builder.setItems(v, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (0 == item) {
                                    try {
                                        startActivity(Cont.acts()
                                                .getCreateNewContactIntent(
                                                        ctx, contactName,
                                                        contactNumber.replaceAll("-", "")));
                                    } catch (ActivityNotFoundException e) {
                                        MktLog.e(
                                                TAG,
                                                "create new contact start activity error: "
                                                        + e.toString());
                                    }
                                } else {
                                    try {
                                        startActivity(Cont.acts().getAddToContactIntent(ctx,
                                                contactNumber.replaceAll("-", "")));
                                    } catch (ActivityNotFoundException e) {
                                        MktLog.e(
                                                TAG,
                                                "add to existing contact start activity error: "
                                                        + e.toString());
                                    }
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    return true;
                case 6: {
                    QaLog.i(TAG, "User: Remove from Favorites");
                    // Removal acts only when the number is bound and currently a favorite,
                    // splitting the same way between personal and company favorites.
                    if (bsync.bind.hasContact) {
                        if (bsync.bind.isPhoneNumberFavorite) {

                            FlurryTypes.onEventWithOneParam(
                                    "Delete Favorite",
                                    "Entries",
                                    "Delete Favorites in Context Menu of Call Log");

                            if (bsync.bind.isPersonalContact) {
                                PersonalFavorites.deletePersonalFavorite(
                                        mActivity, mailboxId, bsync.bind.phoneId);
                            } else {
                                CompanyFavorites.setAsNotFavorite(mActivity,
                                        mailboxId, bsync.bind.phoneId);
                            }
                        }
                    }
                }
                return true;
                case 7:
                    MktLog.d(TAG, "User: Menu: Call");
                    // Starts a new text message to the row's number and name.
                    new CreateNewMessageAgent(mActivity).createNewMessage(ci.normalNumber, ci.displayName, "Select Send Text in Context Menu in Call Log");
                    return true;
                default:
                    break;
            }
        } catch (Throwable t) {
            QaLog.e(TAG,
                    "onContextItemSelected() error: " + t.getMessage());
            return false;
        }

        // Unknown ids fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Cursor adapter for call_log_list_item rows. It does not run queries itself: content changes
     * and filters both start queries on QueryHandler, whose completion swaps the cursor in.
     */
    private final class CallLogListAdapter extends ResourceCursorAdapter {

        public CallLogListAdapter() {
            // Starts with no cursor; the first onQueryComplete supplies one. Passing true makes
            // the adapter watch its cursor, and changes reach onContentChanged.
            super(mActivity, R.layout.call_log_list_item, null, true);
        }

        @Override
        protected void onContentChanged() {
            // Instead of requerying the old cursor, a content change starts a fresh asynchronous
            // query that replaces it.
            startQuery();
        }

        @Override
        public boolean isEmpty() {
            // Always reports non-empty, so emptiness is never signalled through the adapter.
            // setViewState and changeIndicatorView show it with indicatorView instead.
            return false;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Filter entry point: a non-empty constraint becomes a display-name prefix condition
            // with the text bound as its argument. An empty constraint adds no name condition and
            // no arguments.
            String filterString = getSelection(constraint);

            return startFilterQuery(filterString, (filterString == null ? null
                    : new String[]{constraint.toString()}));
        }

        /**
         * Builds the folder and type condition as startQuery does, minus the HAS_MORE_RECORD_ITEM
         * check, and appends the name condition when present. It cancels pending token 53 first.
         * The type number is placed in the SQL text, while the typed text goes in only as a bound
         * argument.
         */
        private Cursor startFilterQuery(String filterString,
                                        String[] filterStringParam) {

            mQueryHandler.cancelOperation(53);
            // Uses the no-argument settings accessor, unlike startQuery, which passes mActivity.
            Uri uri = UriHelper.getUri("call_log", CurrentUserSettings
                    .getSettings().getCurrentMailboxId());

            switch (mMode) {
                case 0:
                    String queryStr;
                    if (filterString != null && !TextUtils.isEmpty(filterString)) {
                        queryStr = "RCM_FOLDER=0 AND RCM_LOG_TYPE = "
                                + getSelectedCallLogType() + " AND " + filterString;
                    } else {
                        queryStr = "RCM_FOLDER=0 AND RCM_LOG_TYPE = "
                                + getSelectedCallLogType();
                    }

                    mQueryHandler.startQuery(53, null, uri,
                            CallLogQuery.CALLLOG_SUMMARY_PROJECTION, queryStr,
                            filterStringParam, "REST_CSYNC_START DESC");
                    break;
                case 1:
                    if (filterString != null && !TextUtils.isEmpty(filterString)) {
                        queryStr = "RCM_FOLDER=1 AND RCM_LOG_TYPE = "
                                + getSelectedCallLogType() + " AND " + filterString;
                    } else {
                        queryStr = "RCM_FOLDER=1 AND RCM_LOG_TYPE = "
                                + getSelectedCallLogType();
                    }
                    mQueryHandler.startQuery(53, null, uri,
                            CallLogQuery.CALLLOG_SUMMARY_PROJECTION, queryStr,
                            filterStringParam, "REST_CSYNC_START DESC");
                    break;
                default:
                    break;
            }
            return (Cursor) mQueryHandler.obtainMessage().obj;
        }

        /**
         * Produces a prefix match: the bound text concatenated with '%'. For example, typing Jo
         * matches John and Joan but not Ajo.
         */
        private String getSelection(CharSequence constraint) {
            String selection = null;
            if (constraint != null && !TextUtils.isEmpty(constraint)) {
                selection = "RCM_DISPLAY_NAME LIKE ? || '%'";
            }
            return selection;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Views are looked up once per row and cached in a CallLogListItemCache tag. bindView,
            // the row listeners and the context menu all read that tag back.
            View view = super.newView(context, cursor, parent);

            CallLogListItemCache cache = new CallLogListItemCache();
            cache.labelView = (TextView) view.findViewById(R.id.call_log_list_item_label);
            cache.whenView = (TextView) view.findViewById(R.id.call_log_list_item_when);
            cache.whenTwoView = (TextView) view.findViewById(R.id.call_log_list_item_when_two);

            cache.iconView = (ImageView) view.findViewById(R.id.call_log_list_item_icon);
            cache.locationView = (TextView) view
                    .findViewById(R.id.call_log_list_item_locationAndTime);
            cache.detailItemIcon = (ImageView) view.findViewById(R.id.call_log_detail_item_icon);

            view.setTag(cache);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            try {
                final CallLogListItemCache itemView = (CallLogListItemCache) view.getTag();
                String calllog_id;
                if (isRestEnabled) {
                    calllog_id = cursor.getString(21);
                } else {
                    calllog_id = cursor.getString(23);

                }

                // Final copies captured by the arrow's listener. That listener is replaced on
                // every bind, so it always opens the row currently shown.
                final String Id = calllog_id;
                final CallLogQuery.CallLogItem ci = CallLogQuery.readCallLogItem(
                        mActivity, cursor);
                final boolean isKnownContact = ci.isValidNumber;
                if (LogsUtils.isEventMissedOrFailed(ci.callStatus)) {
                    itemView.labelView.setTextColor(mActivity.getResources().getColor(R.color.call_log_label_missed));
                } else {
                    itemView.labelView.setTextColor(mActivity.getResources().getColor(R.color.call_log_label_accept));
                }
                itemView.ci_item = ci;
                // The label is anchored left of whichever time view is visible: the when_two slot
                // in the ring-out flow, the regular slot otherwise.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView.labelView.getLayoutParams();
                if (isFromRingOut) {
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

                // Duration suffix in parentheses. REST rows format duration with LabelsUtils,
                // other rows format length with LogsUtils.
                String label = " (" + LogsUtils.getLengthLabel(ci.length) + ")";

                if (ci.isRestAPI) {
                    label = " (" + LabelsUtils.getLengthLabel(ci.duration) + ")";
                }

                // Contacts show their phone type and unknown numbers their location; intercom rows
                // replace both with a fixed label before the duration.
                String phoneType;
                if (ci.hasContact) {
                    phoneType = ci.phoneType;
                } else {
                    phoneType = ci.location;
                }
                if (itemView.ci_item.isIntercom) {
                    phoneType = "Intercom ";
                }
                itemView.locationView.setText(phoneType + label);
                // The first bound row hides the root's listview_loading spinner; the flag keeps
                // later binds from looking it up again.
                if (mCallLogLoadingViewVisiable) {
                    mRootView.findViewById(R.id.listview_loading).setVisibility(View.GONE);
                    mCallLogLoadingViewVisiable = false;
                }

                // The arrow is invisible but keeps its space for invalid numbers, and is gone
                // entirely in the ring-out flow.
                if (!isFromRingOut) {
                    if (!ci.isValidNumber) {
                        itemView.detailItemIcon.setVisibility(View.INVISIBLE);
                    } else {
                        itemView.detailItemIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    itemView.detailItemIcon.setVisibility(View.GONE);
                }
                // The arrow opens the event detail screen for this row's call log id with detail
                // type 2 and the light-blue company-contact flag set to true, while viewDetails
                // sends false for that flag.
                itemView.detailItemIcon
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FlurryTypes
                                        .onEvent("View Contact Details in Call Log");
                                Intent intent = new Intent(mActivity,
                                        CommonEventDetailActivity.class);
                                intent.putExtra(
                                        "isknowncontact",
                                        isKnownContact);
                                intent.putExtra("istercom", itemView.ci_item.isIntercom);
                                intent.putExtra(
                                        "com.ringcentralapp.android.intent.extra.event_detail_from",
                                        "event_detail_from_activity_log");
                                intent.putExtra(
                                        "com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name",
                                        getEventDetailName(0));
                                intent.putExtra("calllog_id",
                                        Id);
                                intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE",
                                        2);
                                intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE",
                                        true);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                        });
            } catch (Throwable t) {
                QaLog.e(TAG, "bindView() error: " + t);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            return v;
        }

        /**
         * LogsUtils sets the drawable and returns the icon type it applied. That type is kept in
         * the cache and passed back on the next bind of the same row view.
         */
        private void setCallItemIcon(CallLogListItemCache itemView,
                                     int direction, int callType, int callStatus, boolean isInterCom) {
            try {
                if (!isInterCom) {
                    itemView.iconViewType = util.setCallLogListIconDrawable(direction,
                            callType, callStatus, itemView.iconView,
                            itemView.iconViewType);
                } else {
                    itemView.iconViewType = util.setCallLogListIterComDrawable(itemView.iconView, itemView.iconViewType, direction);

                }
            } catch (Throwable t) {
                QaLog.e(
                        TAG,
                        "setCallItemIcon() error: "
                                + t.getMessage());
            }

        }
    }

    /**
     * Per-row holder stored in the row view's tag. ci_item is the item last bound to the row, read
     * by tap handling, long press and the context menu.
     */
    protected static final class CallLogListItemCache {
        public TextView labelView;
        public TextView whenView;
        public TextView whenTwoView;
        public ImageView iconView;
        /**
         * Starts at 0 for a new row view and is then updated by setCallItemIcon on each bind.
         */
        public int iconViewType = 0;
        public TextView locationView;
        public ImageView detailItemIcon;

        public CallLogQuery.CallLogItem ci_item;
    }

    /**
     * On connect it stores the binder and starts a sync of the current mailbox, with errors only
     * logged. On disconnect the binder is dropped, so onResume and the context menu skip syncing
     * until a new connection.
     */
    private ServiceConnection syncSvcConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            syncService = (LocalSyncService.LocalSyncBinder) serviceBinder;
            try {
                syncService
                        .syncCallLog(CurrentUserSettings
                                .getSettings(syncService.getService())
                                .getCurrentMailboxId());
            } catch (Throwable t) {
                QaLog.e(TAG,
                        "onServiceConnected() call sync failed: ", t);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            syncService = null;
            EngLog.d(TAG, "Sync service disconnected.");
        }
    };

    /**
     * When a broadcast names a tab other than the call log tab in TAB_TAG, any text in the search
     * bar is cleared and the bar loses focus. Intents without TAB_TAG are ignored.
     */
    private class SearchBarClearReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("TAB_TAG")) {
                if (!IxleVanMain.MainActivities.Calllog.toString().equals(
                        intent.getStringExtra("TAB_TAG"))) {
                    if (!searchBar.isEmpty()) {
                        searchBar.clearEditText();
                        searchBar.clearFocus();
                    }
                }
            }
        }

    }



    /**
     * Starts true and is cleared by the first bindView that hides the loading spinner.
     */
    private boolean mCallLogLoadingViewVisiable = true;
    /**
     * Set false in onDestroy; LoadingHandler then drops every message.
     */
    private boolean mActive = true;

    /**
     * Runs provider queries off the main thread through AsyncQueryHandler on the application's
     * content resolver. Results are delivered on the thread that created the handler, which is the
     * main thread in onViewCreated.
     */
    private final class QueryHandler extends AsyncQueryHandler {

        public QueryHandler() {
            super(mActivity.getApplicationContext().getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.d(TAG,
                        "onQueryComplete(token = " + token + ")");
            }

            MktLog.d(TAG, "mActivity:" + mActivity + "==" + "onQueryComplete isMoving: " + isRemoving() + "==isDetach:" + isDetached() + "==isHidden:" + isHidden() + "==isVisible:" + isVisible());

            // A null cursor still sets the title bar to its no-data look, but the adapter keeps
            // its previous cursor.
            if (cursor == null) {
                MktLog.d(TAG, "onQueryComplete(): cursor==null; return");

                displayHeaderWhenListHasNoData();
                return;
            } else {
                if (cursor.getCount() > 0) {
                    displayHeaderWhenListHasData();
                } else {
                    displayHeaderWhenListHasNoData();
                }
            }
            // If the activity is gone, the cursor is closed instead of being handed over, so it is
            // not leaked.
            if (mActivity == null || mActivity.isFinishing()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return;
            }

            if (mAdapter != null) {
                // changeCursor also closes the cursor it replaces.
                mAdapter.changeCursor(cursor);
            }

            MktLog.d(TAG, "finsihed: " + mAdapter.getCursor().getCount());
            try {
                if (mAdapter != null && !mAdapter.getCursor().isClosed()) {
                    // An empty result with an empty search checks the server request status for
                    // the filter (140 for All, 150 for Missed); status 2 or 3 ends loading. If no
                    // longer loading, the empty state shows, otherwise -1000 keeps the spinner.
                    // Any rows, or an active search, show the results state.
                    if (searchBar.isEmpty()) {
                        if (mAdapter.getCursor().getCount() <= 0) {
                            int status = NetworkManager
                                    .getInstance()
                                    .getRequestStatus(
                                            mActivity.getApplicationContext(),
                                            mMode == 0 ? 140
                                                    : 150);
                            if (status == 2
                                    || status == 3) {
                                mIsLoading = false;
                            }
                            if (!mIsLoading) {
                                setViewState(0);
                            } else {
                                mLoadingHandler
                                        .sendEmptyMessage(-1000);
                            }
                        } else {
                            setViewState(1);
                        }

                    } else {

                        setViewState(1);
                    }
                }

            } catch (Throwable t) {
                MktLog.e(TAG,
                        "onQueryComplete process error: "
                                + t.getMessage());
            }
        }
    }

    /**
     * True while a server load may still fill the list. onQueryComplete uses it to choose between
     * spinner and empty state; handler messages and offline resumes clear it.
     */
    private boolean mIsLoading = true;
    /**
     * Single worker thread for the clear-log request, so the confirmation click returns at once.
     */
    private ExecutorService mExecutorService = Executors
            .newSingleThreadExecutor();

    /**
     * Pull-up finished: transcript scrolling stops, the filler and loading row are hidden, and the
     * empty text follows the adapter's row count.
     */
    public void onUpRefreshCompleted() {
        listContainer.setTranscriptModeDisabled();
        isInUpdating = false;
        mRefreshError = false;
        spaceView.setVisibility(View.GONE);
        mBottomRefreshLayout.setVisibility(View.GONE);
        changeIndicatorView();
    }

    /**
     * Pull-up failed: the footer stays visible with the error text and icon in place of the
     * animation, and the error flag lets a tap on the footer reset it.
     */
    public void onUpRefreshError() {

        listContainer.setTranscriptModeDisabled();
        changeIndicatorView();
        mRefreshError = true;
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text).setVisibility(View.GONE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(View.VISIBLE);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text)).setText(R.string.refresh_control_load_error);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text)).setTextColor(mActivity.getResources().getColor(R.color.refresh_error));
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).clearAnimation();
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        ((ImageView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image)).setImageResource(R.drawable.icon_error);

    }

    /**
     * Shows the loading row at its fixed height and pads the footer for short lists. With a 600 px
     * indicator area and a 100 px row, the filler gets 500 px. If the area is not taller than the
     * row, the container's space height is used, and a result of zero or less hides the filler.
     */
    public void onUpRefresh() {

        int height = mActivity.getResources().getDimensionPixelSize(R.dimen.pull_up_loading_height);
        LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);
        mBottomRefreshLayout.setLayoutParams(refreshLp);
        mRefreshError = false;

        int space_height = mNoMessagesIndicatorLayout.getHeight();
        int lp_height;
        if (space_height > height) {
            lp_height = space_height - height;
        } else {
            lp_height = listContainer.getSpaceHeight();
        }

        if (lp_height > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lp_height);
            spaceView.setLayoutParams(lp);
            spaceView.setVisibility(View.VISIBLE);
        } else {
            spaceView.setVisibility(View.GONE);
        }

        indicatorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(View.GONE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        AnimationUtils.StartLoadingAnimation((ImageView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image),
                mActivity);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text).setVisibility(View.VISIBLE);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text)).setText(R.string.refresh_control_header_loading);
        mBottomRefreshLayout.setVisibility(View.VISIBLE);
        // Always-scroll transcript mode plus selecting the last position brings the footer into
        // view; the mode is turned off 100 ms later.
        listContainer.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listContainer.getListView().setSelection(listContainer.getListView().getCount());

        // When offline, an error broadcast (2 for type 1, 1 otherwise) lets the container report
        // the failure instead of starting a request.
        if (!NetworkUtils.isRCAvaliable(mActivity)) {

            PullToRefresh.sendErrorBroadcast(mActivity, getSelectedCallLogType() == 1 ? 2 : 1);
        } else {
            loadHistoryCallLogListFromServer();
            delayToDisableTranscriptMode();
        }

    }

    /**
     * Posted on a new main-thread handler so the scroll to the footer can happen before transcript
     * mode is turned off.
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
     * Pull-down finished: the header is hidden and the empty text follows the adapter's row count.
     */
    public void onDownRefreshCompleted() {

        isInUpdating = false;
        mRefreshError = false;
        mHeaderLayout.setVisibility(View.GONE);
        changeIndicatorView();
    }

    /**
     * Pull-down failed: the header stays visible with the error text and icon, and the error flag
     * lets a tap on it dismiss them.
     */
    public void onDownRefreshError() {
        isInUpdating = false;
        mRefreshError = true;
        mHeaderLayout.findViewById(R.id.refresh_control_header_text).setVisibility(View.GONE);
        ((TextView) mHeaderLayout.findViewById(R.id.refresh_control_bottom_text)).setText(R.string.refresh_control_error);
        ((TextView) mHeaderLayout.findViewById(R.id.refresh_control_bottom_text)).setTextColor(mActivity.getResources().getColor(R.color.refresh_error));
        mHeaderLayout.findViewById(R.id.refresh_control_image).setVisibility(View.VISIBLE);
        ((ImageView) mHeaderLayout.findViewById(R.id.refresh_control_image)).setImageResource(R.drawable.icon_error);
    }

    /**
     * Pull-down: isInUpdating hides the empty text while refreshing, and the header shows an
     * updating message with the last update time. Then either an error broadcast goes out when
     * offline, or newer entries are requested. The result returns through LoadingCallLogsReceiver.
     */
    public void onDownRefresh() {

        isInUpdating = true;
        mHeaderLayout.setVisibility(View.VISIBLE);
        mHeaderLayout.findViewById(R.id.refresh_control_image).setVisibility(View.GONE);
        mHeaderLayout.findViewById(R.id.refresh_control_header_text).setVisibility(View.VISIBLE);
        ((TextView) mHeaderLayout.findViewById(R.id.refresh_control_header_text)).setText(R.string.refresh_control_header_updating);
        listContainer.setLastUpdatedTime((TextView) mHeaderLayout.findViewById(R.id.refresh_control_bottom_text));
        ((TextView) mHeaderLayout.findViewById(R.id.refresh_control_bottom_text)).setTextColor(mActivity.getResources().getColor(R.color.refresh_control_text_color));
        indicatorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        if (!NetworkUtils.isRCAvaliable(mActivity)) {

            PullToRefresh.sendErrorBroadcast(mActivity, getSelectedCallLogType() == 1 ? 2 : 1);
        } else {
            refreshCallLogListFromServer(true);
        }

    }

    private LoadingHandler mLoadingHandler = new LoadingHandler();

    /**
     * Requests up to 50 newer entries for the current folder (1 for Missed, 0 otherwise) and type.
     * Exceptions are swallowed, since completion is reported only through the result broadcast.
     */
    private void refreshCallLogListFromServer(boolean isDownRefresh) {
        try {
            CallLogAPI.getInstance().refreshNewCallLog(mActivity,
                    mMode == 1 ? 1
                            : 0, 50,
                    getSelectedCallLogType());
        } catch (Throwable t) {
        }
    }

    /**
     * Same arguments as the newer-entries request, but asks for older history when the user pulls
     * up.
     */
    private void loadHistoryCallLogListFromServer() {
        try {
            CallLogAPI.getInstance().refreshHistoricalCallLog(mActivity,
                    mMode == 1 ? 1
                            : 0, 50,
                    getSelectedCallLogType());
        } catch (Throwable t) {
        }

    }


    /**
     * Main-thread dispatcher for load results. The -3000 and 2000 messages reload from the
     * provider, and the others adjust the loading flag or fetch again from the server.
     */
    private final class LoadingHandler extends Handler {

        /**
         * Removes pending messages whose what is 0.
         */
        public void reset() {
            this.removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!mActive) {
                return;
            }
            switch (msg.what) {
                // After a server result, loading stops and the list reloads from the provider.
                // Then the refresh is settled: in container state 2 or 4 without a recorded error,
                // failure sends this type's error broadcast (2 for type 1, 1 otherwise), and
                // success marks pull-up or pull-down done. Example: a failed pull-down on type 0
                // broadcasts 1.
                case -3000:
                    mIsLoading = false;
                    try {
                        startQuery();
                        reset();
                    } catch (Throwable t) {
                        MktLog.e(TAG,
                                "mLoadingHandler error: " + t.getMessage());
                    }
                    boolean result = (Boolean) msg.obj;
                    int mode;

                    if (getSelectedCallLogType() == 1) {
                        mode = 2;
                    } else {
                        mode = 1;
                    }


                    if (listContainer.getState() == 2
                            && !listContainer.isRefreshError()) {
                        if (!result) {
                            PullToRefresh.sendErrorBroadcast(mActivity, mode);
                        } else {
                            listContainer.setUpRefreshed();
                        }
                    } else if (listContainer.getState() == 4
                            && !listContainer.isRefreshError()) {
                        if (!result) {
                            PullToRefresh.sendErrorBroadcast(mActivity, mode);
                        } else {
                            listContainer.setDownRefreshed();
                        }
                    }
                    break;
                case -1000:
                    // Shows the spinner again only if a load is still in progress when this
                    // message is handled.
                    if (mIsLoading) {
                        setViewState(2);
                    }
                    break;
                case 1000:
                    mIsLoading = false;
                    break;
                case 2000:
                    mIsLoading = false;
                    try {
                        startQuery();
                        reset();
                    } catch (Throwable t) {
                        MktLog.e(TAG,
                                "mLoadingHandler error: " + t.getMessage());
                    }
                    break;
                // Acts only when obj is an Integer. It fetches the first page of up to 50 entries
                // for the current folder, using the company list for type 1.
                case -2000:
                    if (msg.obj != null && msg.obj instanceof Integer) {


                        if (getSelectedCallLogType() == 1) {
                            CallLogAPI.getInstance().getAdminCallLogList(mActivity,
                                    mMode == 1 ? 1
                                            : 0, 50);
                        } else {
                            CallLogAPI.getInstance().getCallLogList(mActivity,
                                    mMode == 1 ? 1
                                            : 0, 50);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the clear-log result and acts only while the progress dialog is showing. On success
     * the local rows of the selected type are deleted and the title bar is reset; on failure a
     * toast appears. The dialog is dismissed in both cases.
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                return;
            }
            Boolean result = (Boolean) msg.obj;
            if (result) {
                displayHeaderWhenListHasNoData();
                RCMProviderHelper.deleteCallLogsByTypeFromDb(mActivity, CurrentUserSettings.getSettings(mActivity).getCurrentMailboxId(), getSelectedCallLogType());
            } else {
                Toast.makeText(mActivity, getText(R.string.clear_call_log_failed), Toast.LENGTH_LONG).show();
            }
            mProgressDialog.dismiss();

        }
    };

    /**
     * Shows the empty-list text when the adapter's cursor has no rows and hides it otherwise.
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
     * Three view states: 0 is empty (indicator unless a refresh runs, search bar hidden, list
     * wrapping its content), 1 is results (search bar shown, list filling the parent), and 2 is
     * loading (spinner shown, list and title-bar buttons hidden). Any other value does nothing.
     */
    private void setViewState(int state) {

        if (state == 2 || state == 0 || state == 1) {
            LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lpFillParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            switch (state) {
                case 0:
                    listContainer.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.GONE);
                    if (isInUpdating) {
                        indicatorView.setVisibility(View.GONE);
                    } else {
                        indicatorView.setVisibility(View.VISIBLE);
                    }
                    searchBar.setVisibility(View.GONE);
                    listContainer.getListView().setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listContainer.getListView().getLayoutParams();
                    // Layout params are replaced only when width or height differ, which avoids a
                    // needless relayout on every query.
                    if (lp == null || (lpWrap.height != lp.height || lpWrap.width != lp.width)) {
                        listContainer.getListView().setLayoutParams(lpWrap);
                    }
                    indicatorView.setText(R.string.recentCalls_empty);
                    break;

                case 1:
                    listContainer.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.GONE);
                    searchBar.setVisibility(View.VISIBLE);
                    indicatorView.setText(R.string.calllog_no_results_found);
                    listContainer.getListView().setVisibility(View.VISIBLE);
                    // A zero-row cursor in state 1, such as a search with no matches, shows the
                    // no-results text and shrinks the list to its content.
                    if (mAdapter.getCursor() != null
                            && mAdapter.getCursor().getCount() == 0 && !isInUpdating) {
                        indicatorView.setVisibility(View.VISIBLE);
                        listContainer.getListView().setLayoutParams(lpWrap);
                    } else {
                        indicatorView.setVisibility(View.GONE);
                        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) listContainer.getListView().getLayoutParams();
                        if (lp2 == null || (lpFillParent.height != lp2.height || lpFillParent.width != lp2.width)) {
                            listContainer.getListView().setLayoutParams(lpFillParent);
                        }

                    }
                    break;
                case 2:
                    listContainer.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.VISIBLE);
                    indicatorView.setVisibility(View.GONE);
                    listContainer.getListView().setVisibility(View.GONE);
                    if (mRCTitleBar != null) {
                        mRCTitleBar.setRightImageVisibility(View.GONE);
                        mRCTitleBar.setRightVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the detail screen for the context menu's View item, using the context-menu analytics
     * label and the light-blue flag set to false.
     */
    private void viewDetails(final String calllog_id, boolean isKnownContact) {
        Intent intent = new Intent(mActivity, CommonEventDetailActivity.class);
        intent.putExtra("calllog_id", calllog_id);

        intent.putExtra("isknowncontact", isKnownContact);
        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name", getEventDetailName(1));
        intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 2);
        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", false);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private ProgressDialog mProgressDialog;

    /**
     * Admins go straight to the filter screen when on Missed, type 1, ring-out or an empty list;
     * otherwise they get the clear or filter drop-down. In ring-out the filter screen is started
     * for result code 0. Non-admins get the clear confirmation, or an error when offline or in
     * airplane mode.
     */
    @Override
    public void onRightButtonClicked() {
        if (isAdmin()) {
            if (mMode == 1 || getSelectedCallLogType() == 1 || isFromRingOut || (mAdapter != null && mAdapter.getCount() == 0)) {
                Intent intent = new Intent(mActivity, SetFilterActivity.class);
                intent.putExtra("Call Log tpye", getSelectedCallLogType());
                intent.putExtra("is_from_ringout", isFromRingOut);
                if (isFromRingOut) {
                    mActivity.startActivityForResult(intent, 0);
                } else {
                    mActivity.startActivity(intent);
                }
            } else {
                showDropMenu();
            }
            return;
        }

        if (NetworkUtils.isAirplaneMode(mActivity) || !NetworkUtils.isRCAvaliable(mActivity)) {
            clearErrorDialog(R.string.clear_call_log_airplane).show();
        } else {
            AlertDialog dlg = clearAllLogDialog();
            dlg.show();
        }

    }

    @Override
    public void onLeftButtonClicked() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != mDropdownMenu) {
            // The admin drop-down is told about orientation changes so it can lay itself out
            // again.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mDropdownMenu.orientationChanged();
            }
        }
    }

    /**
     * The message names admin logs for admins. The network is checked again on Yes, since it may
     * have dropped while the dialog was open. The delete runs on mExecutorService, and its result
     * arrives as the delete-by-filter broadcast that drives mProgressHandler.
     */
    private AlertDialog clearAllLogDialog() {
        int content = R.string.clear_call_log_content;
        if (isAdmin()) {
            content = R.string.clear_admin_call_log_content;
        }
        return RcAlertDialog.getBuilder(mActivity).setTitle(R.string.clear_call_log_title).setMessage(content).setIcon(R.drawable.symbol_exclamation).setPositiveButton(R.string.dialog_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (NetworkUtils.isAirplaneMode(mActivity) || !NetworkUtils.isRCAvaliable(mActivity)) {
                            clearErrorDialog(R.string.clear_call_log_network_error).show();
                        } else {
                            mProgressDialog = new ProgressDialog(mActivity);
                            mProgressDialog.setMessage(getString(R.string.clear_call_log_wait));
                            mProgressDialog.setIndeterminate(true);
                            // Not cancelable, so it stays up until mProgressHandler dismisses it;
                            // that handler ignores results while the dialog is not showing.
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                            mExecutorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    CallLogAPI.getInstance().deleleCallLogByFilter(mActivity, getSelectedCallLogType());
                                }
                            });
                        }
                    }
                }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
    }

    private AlertDialog clearErrorDialog(int message) {
        return RcAlertDialog.getBuilder(mActivity).setTitle(R.string.clear_call_log_error)
                .setMessage(message).setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Builds the fax request from the item's contact ids, name and normalized number, and always
     * reports the menu item as handled.
     */
    private boolean forFaxOutOnContextItemSelected(CallLogQuery.CallLogItem ci) {
        MktLog.d(TAG, "User: Menu: Send Fax");
        FaxOutAgentItem faxout_item = new FaxOutAgentItem();
        faxout_item.contact_id = ci.contact_id;
        faxout_item.lookup_key = ci.lookup_key;
        faxout_item.phone_id = ci.phone_id;
        faxout_item.name = ci.displayName;
        faxout_item.to_number = ci.normalNumber;

        FaxOutAgent faxOutAgent = new FaxOutAgent(mActivity);

        faxOutAgent.faxOutStartActivity(faxout_item, "Select Send Fax in Context Menu of Call Log");
        return true;
    }

    /**
     * Runs on each resume. It resolves selectedItem (type 0 for a fresh ring-out), creates the
     * admin drop-down or resets the stored default type to 0 for non-admins, and wires the title
     * bar's All and Missed filter. mRCTitleBar must be an RCTitleBarWithDropDownFilter for the
     * cast to succeed.
     */
    private void initSabTabs() {
        if (!isFromRingOut) {
            selectedItem = getSelectedCallLogType();
        } else if (selectedItem == -1) {
            selectedItem = 0;
        }
        if (isAdmin()) {
            mDropdownMenu = new RMenuWindow.DropdownMenu(mActivity);
            setDropDownMenuClickListener();
        } else {
            // Non-admins get a stored default of type 0. If the type in use was different,
            // onResume's comparison then switches back to 0.
            RCMProviderHelper.saveDefaultCallLogType(mActivity, 0);
        }
        mRCTitleBarWithDropDownFilter = (RCTitleBarWithDropDownFilter) mRCTitleBar;
        mRCTitleBarWithDropDownFilter.setBanner(mRCMBanner);
        mRCTitleBarWithDropDownFilter.setOnDropDownMenuClick(new DropDownMenuClicked() {
            @Override
            public void onDropDownMenuClicked(int data) {
                // Data 0 selects All and any other value Missed; the title bar's state follows the
                // same test.
                mRCTitleBarWithDropDownFilter.initCallLogFilterWithState(data == 0);
                if (data == 0) {
                    switchToAll();
                } else {
                    switchToMissed();
                }
                if (!isFromRingOut) {
                    CallLogPollPolicy.getInstance(mActivity).handleEvent(mActivity, CallLogPollPolicy.EVENT_SWITCH_FILTER);
                }
            }
        });
        mRCTitleBarWithDropDownFilter.setDropDownItemList(getTopMenuListData());
    }

    /**
     * The values 0 and 1 given to each item are the data that onDropDownMenuClicked receives.
     */
    private ArrayList<DropDownItem> getTopMenuListData() {
        ArrayList<DropDownItem> mTopMenuList = new ArrayList<DropDownItem>();
        mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources().getString(R.string.calllog_tab_all_title), 0, 0));
        mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources().getString(R.string.calllog_tab_missed_title), 1, 0));
        return mTopMenuList;
    }

    private void switchToAll() {
        switchTab(0);
    }

    private void switchToMissed() {
        switchTab(1);
    }

    /**
     * Resets scrolling and both refresh states and sets mMode (1 is Missed, anything else All). It
     * then closes the old cursor, shows the loading state, which hides the list, and queries.
     * onQueryComplete installs the new cursor, and nothing happens before the container exists.
     */
    protected void switchTab(int mode) {
        if (listContainer != null) {
            listContainer.setStackToHeader();
            listContainer.setTranscriptModeDisabled();
            if (mode == 1) {
                FlurryTypes.onEventWithOneParam("Call Log Filters", "Filter", "Missed");
                mMode = 1;
            } else {
                FlurryTypes.onEventWithOneParam("Call Log Filters", "Filter", "All");
                mMode = 0;
            }
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            listContainer.setUpRefreshed();
            listContainer.setDownRefreshed();
            setViewState(2);
            startQuery();
        }

    }

    /**
     * Admin menu: option 0 clears the log and option 1 opens the filter screen, as handled in
     * setDropDownMenuClickListener. It is anchored below the banner when the banner is visible.
     */
    private void showDropMenu() {
        mTopMenuList = new ArrayList<RMenuWindow.DropdownMenu.TopMenuItem>();
        mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(getString(R.string.clear_call_log_title), 0));
        mTopMenuList.add(new RMenuWindow.DropdownMenu.TopMenuItem(getString(R.string.contact_top_right_menu_groups), 1));

        if (mTopMenuList != null && !mTopMenuList.isEmpty()) {
            if (mDropdownMenu != null) {
                mDropdownMenu.setDropdownList(mTopMenuList);
                if (mRCMBanner.isBannerShow()) {
                    mDropdownMenu.show(mRCMBanner);
                } else {
                    mDropdownMenu.show();
                }
            }
        }
    }

    private void setDropDownMenuClickListener() {
        mDropdownMenu.setOnDropdownClickListener(mActivity.getWindow(), new RMenuWindow.DropdownMenu.OnDropdownClickListener() {

            @Override
            public void onDropdownClick(RMenuWindow.DropdownMenu view, int option) {
                // Clearing checks airplane mode and connectivity before asking for confirmation,
                // the same as the non-admin path in onRightButtonClicked.
                if (option == 0) {
                    if (NetworkUtils.isAirplaneMode(mActivity) || !NetworkUtils.isRCAvaliable(mActivity)) {
                        clearErrorDialog(R.string.clear_call_log_airplane).show();
                    } else {
                        AlertDialog dlg = clearAllLogDialog();
                        dlg.show();
                    }
                } else {
                    Intent intent = new Intent(mActivity, SetFilterActivity.class);
                    intent.putExtra("Call Log tpye", getSelectedCallLogType());
                    intent.putExtra("is_from_ringout", isFromRingOut);
                    if (isFromRingOut) {
                        mActivity.startActivityForResult(intent, 0);
                    } else {
                        mActivity.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Lazily resolves a negative selectedItem from the stored default and keeps it, so later calls
     * return the cached type.
     */
    private int getSelectedCallLogType() {
        if (selectedItem < 0) {
            selectedItem = RCMProviderHelper.getDefaultCallLogType(mActivity);
        }
        return selectedItem;
    }

    /**
     * Maps result broadcasts to handler messages. List and expand results become -3000 with the
     * success flag, except an expand failing with error code -1306, which posts -2000 instead.
     * Sync and admin-list results also become -3000, and delete-by-filter results go to
     * mProgressHandler. A missing success extra counts as failure, and nothing happens before the
     * container exists.
     */
    private class LoadingCallLogsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (listContainer == null) {
                return;
            }
            if (isCallLogListAction(intent)) {
                boolean result = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
                EngLog.d(TAG, "CallLogListAction result " + result);
                if (isCallLogISync(intent) && !result) {
                    int err_code = intent.getIntExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", 0);
                    EngLog.d(TAG, "err_code " + err_code);
                    if (err_code == -1306) {
                        Message msg = mLoadingHandler.obtainMessage();
                        msg.what = -2000;
                        mLoadingHandler.sendMessage(msg);
                        return;
                    }
                }
                sendCompletedMessage(result);
            } else if (isCallLogSyncAction(intent) || isAdminCallLogListAction(intent)) {
                boolean result = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
                EngLog.d(TAG, "CallLogSyncAction result " + result);
                sendCompletedMessage(result);

            } else if (isDeleteCallLogByFilterAction(intent)) {
                boolean result = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
                Message msg = mProgressHandler.obtainMessage();
                msg.obj = result;
                mProgressHandler.sendMessage(msg);
            }

        }
    }

    @Override
    public void onScreenRotation() {
        super.onScreenRotation();
    }


}
