/*
 * Drives the message inbox screen: a searchable list of messages narrowed by the title-bar
 * drop-down filter (all, text, voice, fax), with pull-down refresh, pull-up history loading, swipe
 * and context-menu actions, and an edit mode for bulk deletion. The current filter lives in the
 * title bar, is written to shared preferences on stop and on fragment save, and is read back in
 * onViewCreated and onResume. Local rows come from the messages content provider, through
 * QueryHandler when the search is empty or through the adapter's filter query while a search is
 * active. Server list requests run directly or on RefreshMessageThread, and each one that succeeds
 * adds to the static latch counters. Broadcasts reporting finished lists count them down under
 * Lock, and when all reach zero LoadingHandler requeries the list and finishes the pull-to-refresh
 * state.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.fragment.RCMainInterface;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiResult;
import com.lorsatec.android.restapi.messaging.MsgApiRest;
import com.lorsatec.android.restapi.messaging.legacy.MsgApiMsgSync;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.LaunchHelper;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.TextPermissionObserver;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.faxout.FaxOutAgent;
import com.ixlevan.android.faxout.FaxOutAgentItem;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.messages.MessageDetailActivity;
import com.ixlevan.android.messages.MessageItem;
import com.ixlevan.android.messages.MessageRefreshController;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.messages.MessageViewRecipientsActivity;
import com.ixlevan.android.messages.MessagesEditAdapter;
import com.ixlevan.android.messages.MessagesHandler;
import com.ixlevan.android.messages.MessagesNotification;
import com.ixlevan.android.messages.MessagesQuery;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.messages.TextMessages;
import com.ixlevan.android.messages.UpdateOrDeleteMessageReceiver;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.titlebar.DropDownItem;
import com.ixlevan.android.titlebar.DropDownMenuClicked;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils;
import com.ixlevan.android.utils.ui.AnimationUtils;
import com.ixlevan.android.utils.ui.widget.NameTextView;
import com.ixlevan.android.utils.ui.widget.PullToRefresh;
import com.ixlevan.android.utils.ui.widget.RCMListView;
import com.ixlevan.android.utils.ui.widget.SearchBarView;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as its own listener for the list's context menu, the title bar's left and right buttons and
 * every pull-to-refresh stage, so the PullToRefresh container calls back into onDownRefresh,
 * onUpRefresh and their completed and error variants declared further down.
 */
public class MessagesFragment extends RCFragment implements
        View.OnCreateContextMenuListener,
        LorsaTecTitleBar.HeaderClickListener,
        PullToRefresh.RCRefreshOrLoadCompletedListener, PullToRefresh.RCRefreshOrLoadErrorListener,
        PullToRefresh.RCRefreshOrLoadListener {

    private static final String TAG = "[RC]MessagesFragment";

    /**
     * Static so that each kind of failure reuses a single toast instead of creating a new one per
     * event; it is built lazily from the activity passed on first use and then kept for the life
     * of the class.
     */
    private static Toast cannotUpdateToast;
    private static Toast cannotDeleteToast;

    /**
     * Outstanding list-request counters keyed by message list type: 9999, 2 and 1, the three types
     * the refresh code asks the server for. A refresh zeroes them, adds one for each list request
     * that succeeded, and LoadingMessagesReceiver subtracts one for each matching list-done
     * broadcast; once all three are at or below zero the load counts as finished. The map is
     * static, so every instance of this fragment shares the same counters, and the keys must all
     * exist because the code calls get on them without a null check.
     */
    public static ConcurrentHashMap<Integer, AtomicInteger> latch = new ConcurrentHashMap<Integer, AtomicInteger>() {
        {
            putIfAbsent(9999, new AtomicInteger(0));
            putIfAbsent(2, new AtomicInteger(0));
            putIfAbsent(1, new AtomicInteger(0));
        }
    };

    /**
     * Guards the three latch counters when they are changed or read together, and the command
     * queue of RefreshMessageThread. It is reentrant, which RefreshMessageThread.run relies on:
     * runCmd calls sendMessage, which locks again while run already holds the lock.
     */
    private static final ReentrantLock Lock = new ReentrantLock();

    /**
     * Created in onViewCreated; startQuery hands it the unfiltered list query for the current
     * filter, and its onQueryComplete installs the resulting cursor on mAdapter.
     */
    private QueryHandler mQueryHandler;
    /**
     * Adapter of the main list. onDestroy closes its cursor and sets it to null, and both query
     * callbacks check for null before touching it.
     */
    private MessagesListAdapter mAdapter;
    /**
     * Set by stateChanged when the search input had focus while the filter changed; once the next
     * cursor arrives, mHandler or QueryHandler gives focus back to the input one time and clears
     * the flag.
     */
    private boolean mIsNeedKeepFoucsed;
    private View mRootView;
    private LayoutInflater mLayoutInflater;
    private InputMethodManager mInputMethodManager;

    /**
     * Pull-to-refresh wrapper around the message ListView; created in onCreateView and set to null
     * in onDestroy, after which LoadingMessagesReceiver drops every broadcast.
     */
    private PullToRefresh listContainer;
    /**
     * Footer row of the list used by pull-up loading: it shows a spinner while history loads and
     * an error text after onUpRefreshError, and a tap on it retries only while mRefreshError is
     * set.
     */
    private LinearLayout mBottomRefreshLayout;
    /**
     * Sits in the list header. Whether its text is empty decides how every reload runs: startQuery
     * when empty, searchBar.search() through the adapter filter otherwise.
     */
    private SearchBarView searchBar;
    private LinearLayout mHeaderLayout;
    /**
     * Bottom layout supplied by listContainer; it holds the empty-list text (indicatorView) and
     * the loading spinner (mLoadingView), and its measured height sizes the spacer in onUpRefresh.
     */
    private LinearLayout mNoMessagesIndicatorLayout;
    private ProgressBar mLoadingView;
    /**
     * Filler above the footer, sized in onUpRefresh so that the loading row sits at the bottom
     * even under a short list; hidden again when loading ends or the filter changes.
     */
    private View spaceView;
    private View mHeaderNothingView;
    private View mHeaderRefreshCtlImage;
    private TextView mHeaderRefreshCtlHeaderText;
    private TextView mHeaderRefreshCtlBottomText;
    private TextView indicatorView;

    private RingOutAgent mRingOutAgent;

    /**
     * Binder of LocalSyncService: null until onServiceConnected and again after a disconnect or
     * onDestroy, so every sync call checks it first and does nothing while it is null.
     */
    private LocalSyncService.LocalSyncBinder syncService;

    private Button mDeleteMessagesBtn;
    /**
     * Edit-mode screen shown in place of listContainer by inEditMode; its list, mEditListView,
     * shows a snapshot of the rows taken when edit mode was entered.
     */
    private RelativeLayout mEditLayout;
    private ListView mEditListView;
    /**
     * Built anew each time edit mode is entered; it tracks which rows are checked and supplies
     * them to deleteMessages.
     */
    private MessagesEditAdapter mEditAdapter;

    /**
     * This receiver and the next two are registered in registerReceiverInCreate and unregistered
     * one by one in onDestroy.
     */
    private ChangeMainTabReceiver mChangeMainTabReceiver;
    private SearchBarClearReceiver mSearchBarClearReceiver;
    private UpdateOrDeleteMessageReceiver m_UpdateOrDeleteMessageReceiver;
    /**
     * The content observer and the list-loading receiver are registered in
     * registerReceiverAndObserverInResume and released in unRegisterReceiverAndObserverInPause,
     * which onDestroy calls.
     */
    private MessagesContentObserver m_MessagesContentObserver;
    private LoadingMessagesReceiver m_MessagesLoadingReceiver;
    /**
     * Second LoadingMessagesReceiver, listening only to the loading-result action, so those
     * broadcasts reach mLoadingHandler apart from the list-done actions handled by the first.
     */
    private LoadingMessagesReceiver m_MessagesResyncLoadingReceiver;

    /**
     * Number of checked rows at the moment the delete dialog is opened; more than one picks the
     * plural dialog text, otherwise the singular one.
     */
    private int mCheckNum;
    private TextPermissionObserver textPermissionObserver;

    private RCTitleBarWithDropDownFilter mRCTitleBarWithDropDownFilter;

    private RCMainInterface mRCMainInterface;

    /**
     * True after a pull refresh failed; the header and footer click handlers retry only while it
     * is set, and every completed refresh, filter change or edit-mode entry clears it.
     */
    private boolean mRefreshError = false;

    private boolean isEditMode;
    /**
     * True while a pull refresh is in flight; setViewState then keeps the "no messages" and "no
     * results" texts hidden so they do not flash before the new rows arrive.
     */
    private boolean isInUpdating;
    /**
     * Set when the account's tier service type equals 4. Such accounts request only list types 1
     * and 2 under the All filter, keep the blue title-bar background, show an extra header spacer
     * and skip the text permission observer.
     */
    private boolean isFaxTier;
    /**
     * True when every row is to be deleted, either from the Clear All button or because all rows
     * were checked; deleteMessages then takes the whole edit list and the dialog uses the
     * clear-all wording.
     */
    private boolean isClearAll;
    /**
     * Set in onPause and cleared in onResume; MessagesContentObserver ignores provider changes
     * while it is set.
     */
    private boolean isPaused;

    /**
     * Binds LocalSyncService; on connection the binder is stored and one message sync runs
     * straight away, on disconnection the binder is dropped.
     */
    private ServiceConnection syncSvcConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            syncService = (LocalSyncService.LocalSyncBinder) rawBinder;
            syncMessages(syncService.getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            syncService = null;
            EngLog.d(TAG, "Sync service disconnected.");
        }
    };
    /**
     * Set from the fragment arguments or by onProcessUriScheme when the screen is opened through a
     * URI scheme; onResume acts on it once and then clears it.
     */
    private boolean isTurnByScheme = false;

    /**
     * Main-thread handler for the cursor produced by the adapter's filter query (what 1). If the
     * host activity is gone it only closes the cursor; otherwise it installs the cursor and picks
     * the view state: a non-empty search or at least one row gives state 1, an empty search with
     * zero rows gives state 0.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case 1:
                    Cursor cursor = (Cursor) msg.obj;

                    // With the host activity finishing nothing will own this cursor, so it is
                    // closed here to release it.
                    if ((mActivity == null) || mActivity.isFinishing()) {
                        if ((cursor != null) && !cursor.isClosed()) {
                            cursor.close();
                        }

                        break;
                    }

                    // changeCursor on a cursor adapter closes the cursor it replaces, so the
                    // previous result set is released here.
                    if (null != mAdapter)
                        mAdapter.changeCursor(cursor);

                    try {
                        if ((mAdapter != null) && !mAdapter.getCursor().isClosed()) {
                            // A non-empty search shows state 1 even with zero rows, so that
                            // setViewState can show "no results found" rather than the
                            // empty-filter text; for example a search with 0 hits keeps the search
                            // bar visible.
                            if (!searchBar.isEmpty() || (mAdapter.getCursor().getCount() > 0))
                                setViewState(1);
                            else {
                                if (searchBar.isEmpty()
                                        && mAdapter.getCursor().getCount() == 0) {
                                    setViewState(0);
                                }
                            }
                        }
                    } catch (Throwable error) {
                        // Any failure while choosing the state is only logged, and the screen
                        // stays in its previous state.
                        MktLog.e(TAG, "runQueryOnBackgroundThread process error: " + error.getMessage());
                    }

                    break;
                default:
                    break;
            }
            // Runs for every message, not only what 1, so the focus request queued by stateChanged
            // is served by the first message to arrive here.
            if (mIsNeedKeepFoucsed) {
                searchBar.inputRequestFocus();
                mIsNeedKeepFoucsed = false;
            }

        }
    };
    /**
     * Background looper thread for pull refresh and history loading. onPause quits its looper, the
     * thread then ends, and the next pull finds it not alive and starts a new one.
     */
    private RefreshMessageThread mRefreshMessageThread = null;
    /**
     * Single worker thread for bulk deletes from edit mode, so the database and server calls run
     * off the main thread and one batch at a time.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Receives message -100 two seconds after a bulk delete, to leave edit mode and dismiss the
     * progress dialog.
     */
    private final MessageDeleteHandler deleteHandler = new MessageDeleteHandler(this);

    /**
     * Time in milliseconds of the last accepted right-button click; 0 means no click yet and
     * disables the double-tap guard.
     */
    private long tc = 0;
    private final int MSG_TIMEOUT = 123;

    /**
     * Re-enables the title bar MSG_TIMEOUT's delay after onRightButtonClicked disabled it for a
     * too-fast second click.
     */
    private Handler timeout_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMEOUT:
                    mRCTitleBarWithDropDownFilter.setEnabled(true);
                    break;
            }
        }
    };

    public MessagesFragment() {
        super();
    }

    /**
     * The host activity must implement RCMainInterface, or the cast throws ClassCastException; the
     * interface is used later to open the fax screen when forwarding a fax.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mRCMainInterface = (RCMainInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for onCreateView and onViewCreated, which inflate all their layouts through this
        // inflater rather than the one passed in.
        mLayoutInflater = LayoutInflater.from(mActivity);

        // The scheme flag arrives through the fragment arguments when the screen is opened that
        // way; without arguments it keeps its default of false.
        Bundle arg = getArguments();
        if (arg != null)
            isTurnByScheme = arg.getBoolean("FRAGMENT_ARGUMENT_SCHEME");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is inflated without a parent, switched to message mode and appended as the
        // last child of the fragment layout.
        LinearLayout messageLayout = (LinearLayout) mLayoutInflater.inflate(
                R.layout.messages_fragment, container, false);
        listContainer = (PullToRefresh) mLayoutInflater.inflate(R.layout.pull_to_refresh, null);
        listContainer.setMessageMode();
        messageLayout.addView(listContainer);
        return messageLayout;
    }

    /**
     * Builds the filter drop-down: All is always first with an unread count of 0, and Text, Voice
     * and Fax follow only when their visibility check passes. Each item keeps its fixed index
     * rather than its list position; with voice hidden the list is All(0), Text(1), Fax(3).
     */
    private ArrayList<DropDownItem> getTopMenuListData() {
        int unreadVoice = RCMProviderHelper.getMessagesVoiceUnreadCount(IxleVanApp.getContextRC());
        int unreadFax = RCMProviderHelper.getMessagesFaxUnreadCount(IxleVanApp.getContextRC());
        int unreadText = RCMProviderHelper.getMessagesTextUnreadCount(IxleVanApp.getContextRC());

        ArrayList<DropDownItem> mTopMenuList = new ArrayList<DropDownItem>();
        mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources().getString(R.string.messages_bar_item_all), 0, 0));
        if (RCTitleBarWithDropDownFilter.verifyTextVisibility()) {
            mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources().getString(R.string.messages_bar_item_text), 1, unreadText));
        }
        if (RCTitleBarWithDropDownFilter.verifyVoiceVisibility()) {
            mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources().getString(R.string.messages_bar_item_voice), 2, unreadVoice));
        }
        if (RCTitleBarWithDropDownFilter.verifyFaxVisibility()) {
            mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources().getString(R.string.messages_bar_item_fax), 3, unreadFax));
        }
        return mTopMenuList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;

        // Loading older messages by pulling up needs the REST API; without it only pull-down
        // refresh is offered.
        if (!UserInfo.isRestApiEnabled(mActivity)) {
            listContainer.setCannotPullUpToRefresh();
        }

        // The header view in the layout must be an RCTitleBarWithDropDownFilter, since both fields
        // are assigned by casting it.
        mRCTitleBar = (RCTitleBarWithDropDownFilter) view.findViewById(R.id.header);
        mRCTitleBarWithDropDownFilter = (RCTitleBarWithDropDownFilter) mRCTitleBar;
        mRCTitleBarWithDropDownFilter.setBanner(mRCMBanner);

        /***
         * setDropDownMenuClick Interface
         */
        mRCTitleBarWithDropDownFilter.setOnDropDownMenuClick(new DropDownMenuClicked() {
            @Override
            public void onDropDownMenuClicked(int index) {
                // Picking an item applies that filter to the title bar and then reloads the list
                // for it through stateChanged.
                mRCTitleBarWithDropDownFilter.initMessageFilterWithIndex(index);
                stateChanged();
            }
        });
        mRCTitleBarWithDropDownFilter.setDropDownItemList(getTopMenuListData());
        mRCTitleBarWithDropDownFilter.setButtonsClickCallback(this);

        mRCTitleBarWithDropDownFilter.setCurrentScreenName("Messages");

        initViews();

        mEditListView = (ListView) view.findViewById(R.id.messages_edit_listview);
        Compatibility.setOverscrollFooterToListView(mEditListView, TAG);
        mEditLayout = (RelativeLayout) view.findViewById(R.id.messages_edit_layout);
        mDeleteMessagesBtn = (Button) view.findViewById(R.id.messages_delete_btn);
        mDeleteMessagesBtn.setEnabled(false);
        mDeleteMessagesBtn.setText("Delete");
        mDeleteMessagesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checked count is recomputed when the button is pressed; if it equals the row
                // count the delete is treated as clear-all, so checking all 5 of 5 rows gives the
                // clear-all wording.
                mCheckNum = mEditAdapter.reCheckedNum();
                isClearAll = (mCheckNum == mEditAdapter.getCount());
                MktLog.i(TAG, "Message press delete button in message Edit screen mCheckNum=" + mCheckNum);
                showDeleteDialog();
            }

        });
        isEditMode = false;
        isInUpdating = false;
        // Query handler and adapter are created here, after listContainer exists and before the
        // search bar and the list are given the adapter.
        mQueryHandler = new QueryHandler();
        mAdapter = new MessagesListAdapter();

        // Search bar and refresh header are inflated together and added as the list header, so
        // list position 0 is this header and message rows start at position 1.
        LinearLayout mHeaderSearchLayout = (LinearLayout) mLayoutInflater
                .inflate(R.layout.search_bar_and_header_view, null);
        mHeaderLayout = (LinearLayout) mHeaderSearchLayout
                .findViewById(R.id.refresh_control_header);
        mHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // After a failed pull-down, a tap on the header hides it, shows the empty
                // indicator and resets the pull-down state instead of refreshing again.
                if (mRefreshError) {
                    indicatorView.setVisibility(View.VISIBLE);
                    mHeaderLayout.setVisibility(View.GONE);
                    mRefreshError = false;
                    listContainer.setDownRefreshed();
                }
            }
        });
        mHeaderLayout.setVisibility(View.GONE);
        mHeaderNothingView = mHeaderLayout.findViewById(R.id.nothing_view);
        mHeaderRefreshCtlImage = mHeaderLayout.findViewById(R.id.refresh_control_image);
        mHeaderRefreshCtlHeaderText = (TextView) mHeaderLayout
                .findViewById(R.id.refresh_control_header_text);
        mHeaderRefreshCtlBottomText = (TextView) mHeaderLayout
                .findViewById(R.id.refresh_control_bottom_text);

        searchBar = (SearchBarView) mHeaderSearchLayout.findViewById(R.id.messagesSearchBar);
        searchBar.setAdapter(mAdapter);
        searchBar.setFocusable(true);
        searchBar.setFocusableInTouchMode(true);

        LinearLayout mBottomLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.pull_up_refresh, null);
        spaceView = mBottomLayout.findViewById(R.id.fill_white_space);
        mBottomRefreshLayout = (LinearLayout) mBottomLayout.findViewById(R.id.pull_up_refresh_layout);
        mBottomRefreshLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After a failed pull-up, a tap on the footer hides it, shows the empty indicator
                // and resets the pull-up state.
                if (mRefreshError) {
                    indicatorView.setVisibility(View.VISIBLE);
                    mBottomRefreshLayout.setVisibility(View.GONE);
                    mRefreshError = false;
                    listContainer.setUpRefreshed();
                }
            }
        });
        // The footer starts hidden but already in its loading look, with the spinner animating and
        // the loading text set, ready for onUpRefresh to show it.
        mBottomRefreshLayout.setVisibility(View.GONE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(View.GONE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).setVisibility(View.VISIBLE);
        AnimationUtils.StartLoadingAnimation((ImageView) mBottomRefreshLayout
                .findViewById(R.id.refresh_control_up_image), mActivity);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text))
                .setText(R.string.refresh_control_header_loading);

        listContainer.getListView().addHeaderView(mHeaderSearchLayout);
        listContainer.getListView().addFooterView(mBottomLayout);
        indicatorView = (TextView) mNoMessagesIndicatorLayout
                .findViewById(R.id.no_messages_indicator);
        indicatorView.setVisibility(View.GONE);
        mLoadingView = (ProgressBar) mNoMessagesIndicatorLayout
                .findViewById(R.id.listview_loading);

        listContainer.setAdapter(mAdapter);
        listContainer.setOnRefreshListener(this);
        listContainer.setOnRefreshErrorListener(this);
        listContainer.setOnRefreshCompletedListener(this);

        mRingOutAgent = new RingOutAgent(mActivity);
        // Bound through the application context, so the binding does not hold the activity;
        // onDestroy unbinds through the same context.
        mActivity.getApplicationContext().bindService(new Intent(mActivity, LocalSyncService.class), syncSvcConn, Context.BIND_AUTO_CREATE);

        mInputMethodManager = (InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        isFaxTier = 4 == UserInfo
                .getTierServiceType(mActivity);

        // The saved filter is restored unless the launching intent asks to skip it. A stored -1
        // leaves the filter untouched, and a saved Text filter (12) falls back to All (11) when
        // the text filter is not visible.
        boolean shouldDismissStateRestore = mActivity.getIntent()
                .getBooleanExtra("shouldDismissStateRestore", false);
        if (!shouldDismissStateRestore) {
            SharedPreferences preferences = mActivity.getSharedPreferences("com.ringcentralapp.android.messages",
                    Context.MODE_PRIVATE);
            int state = preferences.getInt("state", 0);
            MktLog.i(TAG, "state:" + state);
            if (state != -1) {
                if (state == 12 && !mRCTitleBarWithDropDownFilter.isTextVisible()) {
                    state = 11;
                }
                mRCTitleBarWithDropDownFilter.initMessageFilterWithState(state);
            }
        }

        // Both registration helpers run once per view creation; onDestroy undoes them.
        registerReceiverInCreate();
        registerReceiverAndObserverInResume();

        // Enables swipe-to-remove on rows; the remove listener performs the actual deletion.
        listContainer.getListView().setRemoveable(true);
        listContainer.getListView().setRemoveListener(new RCMListView.RemoveListener() {

            @Override
            public void remove(int removeItem) {
                try {
                    // Reads the row at the removed position, fills in its number and contact
                    // binding, then deletes that one message; any exception is logged and nothing
                    // is deleted.
                    Cursor cursor = (Cursor) mAdapter.getItem(removeItem);
                    if (cursor == null) {
                        MktLog.e(TAG, "remove cursor = null");
                        return;
                    }
                    Cont.Acts.BindSync bsync = bindSync(cursor);
                    MessageItem mi = MessagesQuery.readMessageItem(mActivity,
                            cursor);
                    mi.cpn = new ContactPhoneNumber(
                            mi.fromPhoneNormalizedNumber);
                    mi.contact_id = bsync.bind.contact_id;
                    mi.lookup_key = bsync.bind.lookup_key;
                    mi.phone_id = bsync.bind.phoneId;
                    forDeleteOnContextItemSelected2(mi);
                } catch (Throwable th) {
                    QaLog.e(TAG, "onDestroy() error: " + th.toString());
                }
            }
        });

        listContainer.getListView().setDelConfirmListener(
                new RCMListView.DelConfirmListener() {

                    @Override
                    public void onDelConfirm(View item, final int pos) {
                        // With no connection the user is told deletion needs the network and the
                        // row leaves remove mode; otherwise the list is told the deletion was
                        // confirmed for that position.
                        if (!NetworkUtils.isRCAvaliable(mActivity)) {
                            RcAlertDialog
                                    .getBuilder(mActivity)
                                    .setTitle(R.string.error_code_alert_title)
                                    .setMessage(
                                            R.string.offline_mode_alerttext_delmsg)
                                    .setIcon(R.drawable.symbol_exclamation)
                                    .setPositiveButton(R.string.dialog_btn_ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int whichButton) {

                                                }
                                            }).create().show();
                            listContainer.getListView().cancelRemoveMode(true);
                        } else {
                            listContainer.getListView().afterDeleteConfirm(pos);
                        }
                    }
                });
        listContainer.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change hides the soft keyboard if a view in the window has
                // focus.
                InputMethodManager inputManager = (InputMethodManager) IxleVanApp.getContextRC()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mActivity.getWindow().getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(
                            mActivity.getWindow().getCurrentFocus()
                                    .getWindowToken(), 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onProcessUriScheme(boolean isTurnByScheme, Intent intent) {
        // When opened through a scheme, the drop-down is closed so the filter restored in onResume
        // is not hidden behind it.
        this.isTurnByScheme = isTurnByScheme;
        if (isTurnByScheme && mRCTitleBarWithDropDownFilter != null) {
            mRCTitleBarWithDropDownFilter.hideDropDownDialog();
        }
        super.onProcessUriScheme(isTurnByScheme, intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent clears any search text and focus so the list shows the full filter again.
        if (!searchBar.isEmpty()) {
            searchBar.clearEditText();
            searchBar.clearFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning through a scheme reapplies the stored filter, and reloads only when it differs
        // from the current one; the flag is then cleared so this happens once.
        if (isTurnByScheme) {
            SharedPreferences preferences = mActivity.getSharedPreferences("com.ringcentralapp.android.messages", Context.MODE_PRIVATE);
            int state = preferences.getInt("state", 0);
            MktLog.i(TAG, "state:" + state);

            if ((state != -1) && (state != getCurrentMode())) {
                mRCTitleBarWithDropDownFilter.initMessageFilterWithState(state);
                stateChanged();
            }
            isTurnByScheme = false;
        }

        // Any row left in swipe-remove mode is reset when the screen comes back.
        listContainer.getListView().cancelRemoveMode(false);
        isPaused = false;
        SharedPreferences preferences = mActivity.getSharedPreferences("com.ringcentralapp.android.messages", Context.MODE_PRIVATE);

        // The stored filter is applied again on every resume, this time without a reload.
        int state = preferences.getInt("state", 0);
        mRCTitleBarWithDropDownFilter.initMessageFilterWithState(state);

        IxleVanApp rcApp = (IxleVanApp) mActivity.getApplication();
        // An application-wide flag can force the All filter (11); it is cleared right after use so
        // it takes effect once.
        if (rcApp.mIsForceSwitchToMessageAll && mRCTitleBarWithDropDownFilter != null) {
            mRCTitleBarWithDropDownFilter.initMessageFilterWithState(11);
            stateChanged();
            rcApp.setIsForceSwitchToMessageAll(false);
        }

        // While the load is marked as forced, the cursor is dropped and only the spinner shows,
        // and no refresh starts; otherwise a refresh is tried (skipped if not yet due), a sync is
        // requested and the local list is queried.
        if (mForceShowLoading) {
            if (mAdapter.getCursor() != null) {
                mAdapter.changeCursor(null);
            }
            setViewState(2);
        } else {
            refreshMessageListFromServer(mActivity, false);
            syncMessages(mActivity);
            updateMessagesList();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Quitting the refresh thread's looper ends that thread; the next pull then creates a new
        // one because isAlive returns false.
        if ((mRefreshMessageThread != null) && mRefreshMessageThread.isAlive()
                && (mRefreshMessageThread.mRefreshMsgThreadHandle != null)
                && (mRefreshMessageThread.mRefreshMsgThreadHandle.getLooper() != null)) {
            mRefreshMessageThread.mRefreshMsgThreadHandle.getLooper().quit();
        }
        isPaused = true;
        MktLog.i(TAG, "message cancel all notification");
        // All message notifications are cancelled when the screen is left.
        MessagesNotification.cancelAll(mActivity);
    }

    @Override
    public void onStop() {
        // The keyboard is hidden before the stop, and the current filter is saved afterwards.
        hideKeyboard();
        super.onStop();

        saveState();
    }

    private void hideKeyboard() {
        if (mInputMethodManager != null && mActivity.getCurrentFocus() != null) {
            mInputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy stops background delivery first (drop-down, pending loading and delete
        // messages, receivers), then tears down the list and its cursor, then unbinds the sync
        // service.
        MktLog.i(TAG, "onDestroy()");
        if (mRCTitleBarWithDropDownFilter != null) {
            mRCTitleBarWithDropDownFilter.hideDropDownDialog();
        }
        super.onDestroy();
        // With mActive false, LoadingHandler ignores every message still queued.
        mActive = false;
        try {
            // Drops queued LoadingHandler messages with what 0; other codes are left to the
            // mActive check.
            mLoadingHandler.reset();
        } catch (Throwable error) {
            QaLog.e(TAG, "onDestroy() error: " + error.getMessage());
        }

        // Releases the content observer and list-loading receiver that onViewCreated registered.
        unRegisterReceiverAndObserverInPause();
        if (deleteHandler != null) {
            try {
                deleteHandler.removeCallbacksAndMessages(null);
            } catch (Throwable th) {
                MktLog.e(TAG, "deleteHandler removeCallbacksAndMessages", th);
            }
        }

        if (null != mSearchBarClearReceiver) {
            mActivity.unregisterReceiver(mSearchBarClearReceiver);
            mSearchBarClearReceiver = null;
        }

        if (null != m_UpdateOrDeleteMessageReceiver) {
            mActivity.unregisterReceiver(m_UpdateOrDeleteMessageReceiver);
            m_UpdateOrDeleteMessageReceiver = null;
        }

        if (null != mChangeMainTabReceiver) {
            mActivity.unregisterReceiver(mChangeMainTabReceiver);
            mChangeMainTabReceiver = null;
        }

        if (null != m_MessagesResyncLoadingReceiver) {
            mActivity.unregisterReceiver(m_MessagesResyncLoadingReceiver);
            m_MessagesResyncLoadingReceiver = null;
        }

        // The text permission observer is unregistered only outside the fax tier.
        if (!isFaxTier && (null != textPermissionObserver)) {
            mActivity.getContentResolver().unregisterContentObserver(textPermissionObserver);
            textPermissionObserver = null;
        }

        // The container drops its adapter and listeners before being destroyed, and is then set to
        // null so late broadcasts see it gone.
        if (listContainer != null) {
            listContainer.unregister();
            listContainer.setAdapter(null);
            listContainer.setOnCreateContextMenuListener(null);
            listContainer.setOnItemClickListener(null);
            listContainer.onDestroy();
            listContainer = null;
        }

        try {
            if (mAdapter != null) {
                // The adapter's last cursor is closed here since nothing will replace it.
                Cursor cursor = mAdapter.getCursor();

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Throwable error) {
            QaLog.e(TAG, "onDestroy1() error: " + error.getMessage());
        }

        mAdapter = null;
        mRingOutAgent = null;

        try {
            // Unbinding happens only when the service connected; the connection object is then
            // dropped too.
            if (syncService != null) {
                mActivity.getApplicationContext().unbindService(syncSvcConn);
                syncService = null;
                syncSvcConn = null;
            }
        } catch (Throwable error) {
            QaLog.e(TAG, "onDestroy() error: " + error.getMessage());
        }
    }

    @Override
    public void onFragmentSaveInstanceState(Bundle outState) {
        super.onFragmentSaveInstanceState(outState);
        // The filter is also saved whenever the fragment's state is saved.
        saveState();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        MktLog.i(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(savedInstanceState);
    }

    private void saveState() {
        // The filter state is stored under the key "state" in a private preferences file, the same
        // key onViewCreated and onResume read; apply writes it in the background without blocking.
        int state = mRCTitleBarWithDropDownFilter.getState();
        MktLog.i(TAG, "saveState(): state:" + state);

        SharedPreferences preferences = mActivity.getSharedPreferences(
                "com.ringcentralapp.android.messages", Context.MODE_PRIVATE);
        preferences.edit().putInt("state", state).apply();
    }

    @Override
    public boolean fragmentDispatchKeyEvent(KeyEvent event) {
        // The search key, pressed once outside edit mode, scrolls to the top and focuses the
        // search bar; in edit mode it is swallowed. A repeated search key outside edit mode falls
        // through to the base class.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
                && (event.getRepeatCount() == 0) && !isEditMode) {
            listContainer.setSelection(0);
            searchBar.setFocusable();
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
                && isEditMode) {
            return true;
        } else {
            // Back outside edit mode goes first to the search bar, which may consume it; back
            // pressed in edit mode leaves edit mode and is consumed.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && !isEditMode &&
                    (event.getAction() != KeyEvent.ACTION_UP)) {
                boolean result = searchBar.processBackEvent(true);
                if (result) {
                    return true;
                }
            } else if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    && isEditMode && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                exitEditMode();
                return true;
            }
            return super.fragmentDispatchKeyEvent(event);
        }
        // Reached only from the first branch, consuming the search key.
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back first cancels a pending swipe removal; only otherwise does the host handle it.
        if (listContainer.getListView().isRemoveMode()) {
            listContainer.getListView().cancelRemoveMode(true);
            return true;
        }
        return false;
    }

    private void registerReceiverAndObserverInResume() {
        // The observer watches the messages URI and everything below it, and is delivered through
        // mLoadingHandler, where it triggers a requery.
        m_MessagesContentObserver = new MessagesContentObserver(mLoadingHandler);
        mActivity.getContentResolver().registerContentObserver(
                UriHelper.getUri("messages"), true,
                m_MessagesContentObserver);

        // One receiver covers the get, sync and expand list-done broadcasts, the events that count
        // down the latch.
        m_MessagesLoadingReceiver = new LoadingMessagesReceiver();
        IntentFilter messagesLoadingIntent = new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_GET_MESSAGE_LIST_DONE");
        messagesLoadingIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_SYNC_MESSAGE_LIST_DONE");
        messagesLoadingIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_EXPAND_MESSAGE_LIST_DONE");
        mActivity.registerReceiver(m_MessagesLoadingReceiver, messagesLoadingIntent);
    }

    private void unRegisterReceiverAndObserverInPause() {
        if (null != m_MessagesContentObserver) {
            mActivity.getContentResolver().unregisterContentObserver(m_MessagesContentObserver);
            m_MessagesContentObserver = null;
        }

        if (null != m_MessagesLoadingReceiver) {
            mActivity.unregisterReceiver(m_MessagesLoadingReceiver);
            m_MessagesLoadingReceiver = null;
        }
    }

    private void registerReceiverInCreate() {
        // Clears the search when another tab is selected.
        mSearchBarClearReceiver = new SearchBarClearReceiver();
        IntentFilter searchIntent = new IntentFilter(
                "com.ringcentralapp.android.messages.Messages.searchBar");
        mActivity.registerReceiver(mSearchBarClearReceiver, searchIntent);

        m_UpdateOrDeleteMessageReceiver = new UpdateOrDeleteMessageReceiver(
                new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // The update-or-delete receiver reports failures through this handler:
                        // -101 shows the cannot-delete toast, -102 the cannot-update toast.
                        if (msg.what == -101) {
                            showCannotDeleteToast(mActivity);
                        } else if (msg.what == -102) {
                            showCannotUpdateToast(mActivity);
                        }
                    }

                });

        // A tab change while in edit mode leaves edit mode.
        mChangeMainTabReceiver = new ChangeMainTabReceiver();
        IntentFilter intentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED");
        mActivity.registerReceiver(mChangeMainTabReceiver, intentFilter);

        IntentFilter updateOrDeleteIntent = new IntentFilter(
                "com.ringcentralapp.android.intent.action.ACTION_DELETE_MESSAGE_DONE");
        updateOrDeleteIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_SET_READ_STATUS_DONE");
        updateOrDeleteIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_BATCH_SET_READ_STATUS_DONE");
        mActivity.registerReceiver(m_UpdateOrDeleteMessageReceiver,
                updateOrDeleteIntent);
        // Registered only while the field is null.
        if (m_MessagesResyncLoadingReceiver == null) {
            m_MessagesResyncLoadingReceiver = new LoadingMessagesReceiver();
            IntentFilter messagesLoadingIntent = new IntentFilter("com.ringcentralapp.android.MESSAGES_LOADING_RESULT");
            mActivity.registerReceiver(m_MessagesResyncLoadingReceiver, messagesLoadingIntent);
        }
    }

    private void initViews() {
        // The list itself, not the container, is the context-menu source, so onCreateContextMenu
        // receives adapter positions that include the header.
        listContainer.getListView().setOnCreateContextMenuListener(this);
        listContainer.getListView().setCacheColorHint(Color.TRANSPARENT);
        listContainer.getListView().clearDisappearingChildren();
        mNoMessagesIndicatorLayout = listContainer.getBottomLayout();
        setListContainerListen();
    }

    private void setListContainerListen() {
        // Tapping a row logs a view event, reads the row under the container's cursor, and opens
        // the conversation screen for text messages or the detail screen for the rest.
        listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                QaLog.d(TAG, "onItemClick(): position = " + position
                        + "; id = " + id);

                addEventDetailFurry(1);
                try {
                    Cursor c = listContainer.getCursor();
                    if (c != null) {
                        MessageItem mi = MessagesQuery.readMessageItem(mActivity, c);
                        if (mi == null) {
                            MktLog.e(TAG, "onItemClick(): position = " + position
                                    + "; id = " + id + ", failed, mi is null.");
                            return;
                        }
                        // SMS and pager rows open the text conversation; voice and fax rows open
                        // the detail screen, with count and position each reduced by one for the
                        // header row.
                        if (MessagePOJO.MessageType.SMS.equals(mi.messageType)
                                || MessagePOJO.MessageType.PAGER.equals(mi.messageType)) {
                            startTextMessages(mi);
                        } else {
                            startMessageDetail(mi, parent.getCount() - 1, position - 1);
                        }
                    }
                } catch (Exception e) {
                    MktLog.e(TAG, "onItemClick(): position = " + position
                            + "; id = " + id + ", failed : " + e.toString());
                }
            }
        });

        listContainer.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        listContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch down (action 0) the keyboard is hidden and the search bar loses focus
                // 100 ms later; returning false lets the list handle the touch normally.
                if (event.getAction() == 0) {
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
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
    }

    private void startTextMessages(MessageItem mi) {
        Intent intent = new Intent();
        intent.setClass(mActivity, TextMessages.class);
        // The opened screen is told it came from All (11) when that filter is active, and from
        // Text (12) for any other filter.
        int listMode = getCurrentMode();
        if (listMode == 11) {
            intent.putExtra("com.ringcentralapp.android.intent.extra.TextMessaes_from",
                    11);
        } else {
            intent.putExtra("com.ringcentralapp.android.intent.extra.TextMessaes_from",
                    12);
        }
        // The row is addressed by a messages URI built from the current mailbox id and the row id;
        // the conversation id is stored app-wide before the screen starts.
        Uri uri = UriHelper.getUri("messages",
                CurrentUserSettings.getSettings().getCurrentMailboxId(), mi._id);
        intent.setData(uri);
        intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_TYPE", mi.messageType.getValue());
        IxleVanApp.setConversionId(mi.conversationId);
        startActivity(intent);
    }

    private void startMessageDetail(MessageItem mi, int messagesCount, int messagePosition) {

        Intent intent = new Intent();
        intent.setClass(mActivity, MessageDetailActivity.class);
        // The detail screen receives the message id, its list position and count, the current
        // filter and the search text, so it can move between messages in the same list.
        intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGE_ID", mi.msgId);
        intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGE_POSITION", messagePosition);
        intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_COUNT", messagesCount);
        intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_LIST_MODE",
                getCurrentMode());
        intent.putExtra("com.ringcentralapp.android.intent.extra.SEARCH_INFO",
                searchBar.getSearchInputText().toString());
        startActivity(intent);
    }

    /**
     * Reloads the list for the current filter: an empty search runs the async query, otherwise the
     * search is run again through the adapter filter so its rows stay filtered.
     */
    synchronized void updateMessagesList() {
        final int senderMode = getCurrentMode();
        MktLog.i(TAG, "updateMessagesList(): senderMode = " + senderMode);
        if (searchBar.isEmpty()) {
            startQuery();
        } else
            searchBar.search();

    }

    /**
     * Switches the screen between three states: 0 shows the empty-filter text, 1 shows rows (or
     * "no results" for an empty search), 2 shows only the loading spinner. The list wraps its
     * content when empty so the indicator below stays visible, and fills the parent when it has
     * rows.
     */
    private void setViewState(int mode) {

        LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpFillParent = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        switch (mode) {
            case 0:// no data
                listContainer.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                listContainer.setCanPull();
                // During a pull-down update the empty text is kept hidden until the refresh
                // finishes.
                indicatorView.setVisibility((isInUpdating) ? View.GONE
                        : View.VISIBLE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listContainer.getListView()
                        .getLayoutParams();
                // Layout parameters are set only when they differ, since each set requests a new
                // layout.
                if ((lp == null) || lpWrap.height != lp.height
                        || lpWrap.width != lp.width) {
                    listContainer.getListView().setLayoutParams(lpWrap);
                }
                listContainer.getListView().setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.GONE);
                int currentMode = getCurrentMode();
                // The empty text follows the filter: 11 all, 12 text, 13 voicemail, 14 fax, and
                // any other value falls back to the all-messages text.
                switch (currentMode) {
                    case 11:
                        indicatorView.setText(R.string.messages_no_messages);
                        break;
                    case 12:
                        indicatorView.setText(R.string.messages_no_text);
                        break;
                    case 13:
                        indicatorView.setText(R.string.messages_no_voicemail);
                        break;
                    case 14:
                        indicatorView.setText(R.string.messages_no_fax);
                        break;
                    default:
                        indicatorView.setText(R.string.messages_no_messages);
                }
                // The edit button is disabled whenever there is nothing to edit.
                setRightHeaderButtonEnabled(false);
                break;
            case 1:// normal Data show
                mLoadingView.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.VISIBLE);
                listContainer.setCanPull();
                // An empty cursor in state 1 means a search with no hits, shown as "no results
                // found" unless an update is still running.
                if ((mAdapter.getCursor() != null)
                        && (mAdapter.getCursor().getCount() == 0)
                        && !isInUpdating) {
                    indicatorView
                            .setText(R.string.messages_no_results_found);
                    indicatorView.setVisibility(View.VISIBLE);
                    setRightHeaderButtonEnabled(false);
                    listContainer.getListView().setLayoutParams(lpWrap);
                    listContainer.getListView().setVisibility(View.VISIBLE);
                    break;
                }
                // Rows are on screen, so the load is no longer pending.
                mIsLoading = false;
                indicatorView.setVisibility(View.GONE);
                setRightHeaderButtonEnabled(true);
                listContainer.getListView().setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) listContainer.getListView()
                        .getLayoutParams();
                if (!((lp2 != null)
                        && (lpFillParent.height == lp2.height) && (lpFillParent.width == lp2.width))) {
                    listContainer.getListView().setLayoutParams(lpFillParent);
                }
                break;
            case 2:
                // The loading state hides the list and footer and blocks pulling, so no refresh
                // starts while the spinner shows.
                listContainer.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.VISIBLE);
                indicatorView.setVisibility(View.GONE);
                listContainer.getListView().setVisibility(View.GONE);
                mBottomRefreshLayout.setVisibility(View.GONE);
                listContainer.setCannotPull();
                setRightHeaderButtonEnabled(false);
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the row's context menu. Item ids map to handlers in onContextItemSelected: 1
        // mark, 2 call, 3 delete, 4 forward by email, 5 new contact, 6 add to existing, 7 add
        // favourite, 8 view contact, 9 remove favourite, 10 text, 11 fax, 12 forward as fax, 13
        // view recipients.
        menu.setHeaderTitle(R.string.message_title);

        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            QaLog.e(TAG, "onCreateContextMenu() menuInfo: " + e.getMessage());
            return;
        }
        try {
            // Position 0 is the search header, so it gets no items.
            if (info.position < 1) {
            } else {
                MessageListItemCache tag = (MessageListItemCache) info.targetView.getTag();
                Cursor cursor = (Cursor) listContainer.getAdapter().getItem(info.position);
                if (cursor != null) {
                    MessageItem mi = MessagesQuery.readMessageItem(mActivity, cursor);

                    // Rows with group type 1 skip number parsing and contact binding, and get
                    // "view contacts" in place of the per-contact items.
                    boolean isGrouped = (mi.groupType == 1) ? true : false;
                    Cont.Acts.BindSync bsync = null;
                    if (!isGrouped) {
                        mi.cpn = new ContactPhoneNumber(mi.fromPhoneNormalizedNumber);
                        bsync = bindSync(cursor);
                    }

                    // -RingOut
                    if (!isGrouped && (mi.cpn != null) && mi.cpn.isValid) {
                        menu.add(0, 2, 0, R.string.call);
                    }
                    // -Send Text
                    if (TextPermissionControl.getInstance().isSendTextIconShow(mActivity)) {
                        menu.add(0, 10, 0, R.string.menu_sendText);
                    }
                    // -Send Fax
                    if (!isGrouped && FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(mActivity)) {
                        menu.add(0, 11, 0, R.string.send_fax);
                    }

                    String markLabel = null;
                    // A read row (status 1) offers "mark unopened", any other status offers "mark
                    // opened".
                    if (mi.readStatus == 1) {
                        markLabel = this.getResources()
                                .getString(R.string.messageview_mark_unopened);
                    } else {
                        markLabel = this.getResources()
                                .getString(R.string.messageview_mark_opened);
                    }
                    menu.add(0, 1, 0, markLabel);
                    menu.add(0, 3, 0, R.string.delete);
                    // Voice rows can be forwarded by email unless encrypted files are hidden; fax
                    // rows can also be forwarded as fax when the account has fax-out permission.
                    if (MessagePOJO.MessageType.VOICE.equals(mi.messageType)
                            && !CurrentUserSettings.getSettings().getHideOpenEncryptedFiles()) {
                        menu.add(0, 4, 0, R.string.messageview_menu_forward_as_email);
                    } else if (MessagePOJO.MessageType.FAX.equals(mi.messageType)) {
                        if (FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(mActivity)) {
                            menu.add(0, 12, 0, R.string.messageview_menu_forward_as_fax);
                        }
                        if (!CurrentUserSettings.getSettings().getHideOpenEncryptedFiles()) {
                            menu.add(0, 4, 0, R.string.messageview_menu_forward_as_email);
                        }
                    }
                    if (!isGrouped) {
                        // A bound contact gets view plus a favourite toggle; a number without a
                        // contact gets create, add to existing and add favourite. Any exception
                        // while building is logged and the items added so far remain.
                        if (bsync.bind.hasContact) {
                            menu.add(0, 8, 0, R.string.messageview_menu_view);
                            if (bsync.bind.isPhoneNumberFavorite) {
                                menu.add(0, 9, 0, R.string.messageview_menu_remove_from_favorites);
                            } else {
                                menu.add(0, 7, 0, R.string.messageview_menu_favorites);
                            }

                        } else if (bsync.bind.cpn != null) {
                            menu.add(0, 5, 0, R.string.messageview_menu_contact);
                            menu.add(0, 6, 0, R.string.messageview_menu_add_to_existing);
                            menu.add(0, 7, 0, R.string.messageview_menu_favorites);
                        }
                    } else {
                        menu.add(0, 13, 0, R.string.messageview_menu_view_contacts);
                    }
                }
            }
        } catch (Throwable error) {
            MktLog.e(TAG, "onCreateContextMenu() error", error);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true when a handler ran; any exception is logged and leaves the result false.
        boolean result = false;
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return result;
        }
        try {
            // The header row carries no message, so selections on it are ignored.
            if (info.position < 1) {
                return result;
            }
            Cursor cursor = (Cursor) listContainer.getAdapter().getItem(info.position);
            MessageItem mi = MessagesQuery.readMessageItem(mActivity, cursor);
            // Column 0 is the row's record id, later used to address the message in the
            // view-contact screen.
            Long messageId = Long.valueOf(cursor.getLong(0));
            mi.cpn = new ContactPhoneNumber(mi.fromPhoneNormalizedNumber);
            Cont.Acts.BindSync bsync = null;
            // Only group type 0 rows get a contact binding; for others bsync stays null, and the
            // handlers that take it are offered only for ungrouped rows.
            if (mi.groupType == 0) {
                bsync = bindSync(cursor);
                mi.contact_id = bsync.bind.contact_id;
                mi.lookup_key = bsync.bind.lookup_key;
                mi.phone_id = bsync.bind.phoneId;
            }

            switch (item.getItemId()) {
                case 2:
                    result = forCallOnContextItemSelected(mi);
                    break;
                case 1:
                    result = forMarkOnContextItemSelected(mi);
                    break;
                case 3:
                    result = forDeleteOnContextItemSelected(mi);
                    break;
                case 4:
                    result = forForwardOnContextItemSelected(mi);
                    break;
                case 5:
                    result = forCreateNewContactOnContextItemSelected(
                            bsync, mi);
                    break;
                case 6:
                    result = forAddExistionOnContextItemSelected(bsync);
                    break;
                case 7:
                    result = forAddFavoritesOnContextItemSelected(
                            bsync, mi);
                    break;
                case 8:
                    result = forViewContactOnContextItemSelected(bsync,
                            mi, messageId);
                    break;
                case 9:
                    result = forRemoveFromFavoritesOnContextItemSelected(bsync);
                    break;
                case 10:
                    result = forTextOnContextItemSelected(mi);
                    break;
                case 11:
                    result = forFaxOutOnContextItemSelected(mi);
                    break;
                case 12:
                    result = forForwardAsFaxOnContextItemSelected(mi);
                    break;
                case 13:
                    result = forViewContactsOnContextItemSelected(mi);
                    break;
            }

        } catch (Throwable error) {
            QaLog.e(TAG, "onContextItemSelected() error: " + error.getMessage());
        }
        return result;
    }

    private boolean forRemoveFromFavoritesOnContextItemSelected(
            Cont.Acts.BindSync bsync) {
        QaLog.i(TAG, "User: Remove from Favorites");
        // Removing and adding favourites both work from the binding read when the menu item was
        // selected.
        MessageUtils.removeFromFavorites(mActivity, bsync);

        return true;
    }

    private boolean forAddFavoritesOnContextItemSelected(Cont.Acts.BindSync bsync,
                                                         MessageItem mi) {
        QaLog.i(TAG, "User: Add to Favorites");
        MessageUtils.addToFavorites(mActivity, mi, bsync);
        return true;

    }

    private boolean forAddExistionOnContextItemSelected(Cont.Acts.BindSync bsync) {
        QaLog.i(TAG, "User: Menu : Add to Contact");
        FlurryTypes.onEventWithOneParam(
                "Add to Existing Contact",
                "Entries",
                "Add to Existing Contact in Context Menu of Messages");
        // The contact picker opens only for a valid binding; the event is logged either way.
        if (bsync.bind.isValid) {
            MessageUtils.addToExistingContact(mActivity, bsync);
        }
        return true;
    }

    private boolean forCreateNewContactOnContextItemSelected(Cont.Acts.BindSync bsync,
                                                             MessageItem mi) {
        MktLog.d(TAG, "User: Menu: Create new Contact");
        FlurryTypes.onEventWithOneParam(
                "Create New Contact",
                "Entries",
                "Create New Contact in Context Menu of Messages");

        MessageUtils.createNewContact(mActivity, mi, bsync);
        return true;
    }

    private boolean forViewContactOnContextItemSelected(Cont.Acts.BindSync bsync,
                                                        MessageItem mi, Long messageId) {
        MktLog.d(TAG, "User: Menu: View item");

        // Opens the event detail screen for this message record; extras mark it as opened from a
        // message's view-contact item and pass the analytics origin and filter.
        Uri uri = UriHelper.getUri("messages",
                CurrentUserSettings.getSettings().getCurrentMailboxId(), messageId.longValue());
        Intent intent = new Intent(mActivity, CommonEventDetailActivity.class);
        intent.setData(uri);

        addEventDetailFurry(2);

        intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE",
                1);
        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_EVENT_FROM_MESSAGE_VIEW_CONTACT", true);
        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_from", getClickArrowFlurryFrom(mi));
        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_filter_from",
                isFromText(mi));
        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name",
                getEventDetailName(1));
        intent.putExtra("isSMS", mi.messageType
                .equals(MessagePOJO.MessageType.SMS)
                || mi.messageType
                .equals(MessagePOJO.MessageType.PAGER));

        // A missing target activity is ignored.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
        return true;
    }

    private boolean forViewContactsOnContextItemSelected(MessageItem mi) {
        MktLog.d(TAG, "User: Menu: View Contacts");

        if (BUILD.TRACES_TO_LOGCAT_ENABLED)
            MktLog.d(TAG, "User: Menu: conversationId" + mi.conversationId);

        Intent intent = new Intent(mActivity, MessageViewRecipientsActivity.class);

        addEventDetailFurry(2);
        // The recipients screen is keyed by the conversation id of the grouped row.
        intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGE_GROUP_ID", mi.conversationId);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
        return true;
    }

    private boolean forForwardOnContextItemSelected(MessageItem mi) {
        // Forwarding needs sync status 2, the value the list shows as downloaded, and accessible
        // storage; otherwise a dialog explains which is missing.
        if (mi.syncStatus == 2) {
            if (FileUtils.isStorageAccessible()) {
                MessageUtils.userActionForwardMSG(mActivity, mi);
            } else {
                showCustomDialog(R.string.messages_storage_error_forward_title, R.string.messages_storage_error_forward_content);
            }
        } else {
            showCustomDialog(R.string.cannot_forward_title, R.string.cannot_forward_content);
        }
        return true;
    }

    private boolean forForwardAsFaxOnContextItemSelected(MessageItem mi) {
        // Fax forwarding checks the fax-out permission first, then download status, then storage.
        // The attachment path is the storage path plus the message id and file extension, handed
        // to the fax screen opened through the host interface.
        if (!UserInfo.isFaxOutAllowed(mActivity)) {
            FaxOutAlertDialog.showNotAllowedFaxOutAlertDialog(mActivity);
        } else {
            if (mi.syncStatus == 2) {
                MktLog.d(TAG, "User: Menu: Forward");
                if (FileUtils.isStorageAccessible()) {
                    String filePath = FileUtils.getPath(
                            FileUtils.getSDPath(mActivity), "" + mi.msgId,
                            mi.fileExtension);
                    Intent intent = new Intent();
                    intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES", "Select Forward Fax in Context Menu of Fax");
                    intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_PATH", filePath);
                    intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM", 8);
                    mRCMainInterface.openFragment(IxleVanMain.MainActivities.Fax.ordinal(), intent);
                } else {
                    showCustomDialog(R.string.messages_storage_error_forward_title, R.string.messages_storage_error_forward_content);
                }
            } else {
                showCustomDialog(R.string.cannot_forward_title, R.string.cannot_forward_content);
            }
        }
        return true;
    }

    private boolean forDeleteOnContextItemSelected(MessageItem mi) {
        FlurryTypes.onEvent("Delete Message from Context Menu",
                "UsedControl",
                "ContextMenu");
        // Both delete paths reset the pull-refresh state first, so no refresh header or footer
        // stays visible over the changed list.
        initRereshAndLoad();
        MessageUtils.userActionDeleteMsg(mActivity, mi, null);
        return true;
    }

    /**
     * Deletes a message removed from the list through its remove mode.
     */
    private boolean forDeleteOnContextItemSelected2(MessageItem mi) {
        FlurryTypes.onEvent("Delete Message from Context Menu",
                "UsedControl",
                "ContextMenu");
        initRereshAndLoad();
        // Swipe deletion uses the REST delete when that API is enabled, otherwise the legacy
        // message API by message id.
        if (UserInfo.isRestApiEnabled(mActivity)) {
            MessageUtils.deleteRestMessage(mActivity, mi);
        } else {
            MsgAPI.getInstance().deleteMessage(mActivity, mi.msgId);
        }
        return true;
    }

    private boolean forMarkOnContextItemSelected(MessageItem mi) {
        // The current read status is passed along, so the handler can flip it.
        MessagesHandler.changeReadStatus(mActivity, mi._id, mi.readStatus, mi.messageType
                .getValue());
        return true;
    }

    private boolean forTextOnContextItemSelected(MessageItem mi) {
        MktLog.d(TAG, "User: Menu: Send Text");

        // For grouped rows the original number list is used when present, else the normalized
        // from-number; ungrouped rows use the raw parsed number, or none when parsing gave no
        // number.
        if (mi.groupType == 1) {
            String numbers;
            if (TextUtils.isEmpty(mi.oriNumber)) {
                numbers = mi.fromPhoneNormalizedNumber;
            } else {
                numbers = mi.oriNumber;
            }
            new CreateNewMessageAgent(mActivity).createNewMessage(numbers, mi.displayName,
                    "Select Send Text in Context Menu of Message");
        } else {
            if (mi.cpn == null) {
                new CreateNewMessageAgent(mActivity).createNewMessage(null,
                        mi.displayName, "Select Send Text in Context Menu of Message");
            } else {
                new CreateNewMessageAgent(mActivity).createNewMessage(mi.cpn.getNumRaw(),
                        mi.displayName, "Select Send Text in Context Menu of Message");
            }

        }
        return true;
    }

    private boolean forFaxOutOnContextItemSelected(MessageItem mi) {
        MktLog.d(TAG, "User: Menu: Send Fax");

        // The contact ids were filled in onContextItemSelected from the binding; the fax goes to
        // the row's original number.
        FaxOutAgentItem faxout_item = new FaxOutAgentItem();
        faxout_item.contact_id = mi.contact_id;
        faxout_item.lookup_key = mi.lookup_key;
        faxout_item.phone_id = mi.phone_id;
        faxout_item.name = mi.displayName;
        faxout_item.to_number = mi.cpn.getOriginalNumber();
        new FaxOutAgent(mActivity).faxOutStartActivity(faxout_item, "Select Send Fax in Context Menu of Message");
        return true;
    }

    private boolean forCallOnContextItemSelected(MessageItem mi) {
        MktLog.d(TAG, "User: Menu: Call");
        // Calls go out only for a number marked valid, with the analytics origin taken from the
        // current filter.
        if (mi.isValidNumber) {
            mRingOutAgent
                    .setActivityFrom(getFlurryNameSelectCallInContextMenu());
            mRingOutAgent.call(mi.cpn.getOriginalNumber(), mi.displayName);
        }
        return true;
    }

    /**
     * Reads the row's contact binding and syncs it with the contacts: column 1 holds the mailbox
     * id as text and column 0 the record id. If the binding changed, type, direction and extension
     * number (column 27 when direction is 1, else 26) are copied in, stored, and a message sync is
     * requested. Returns null when any step throws.
     */
    private Cont.Acts.BindSync bindSync(Cursor cursor) {
        Cont.Acts.BindSync bsync = null;
        try {
            long mailboxId = Long.parseLong(cursor.getString(1));
            long recordId = cursor.getLong(0);
            Cont.Acts.ContactBinding bind = MessagesQuery.readSyncBind(mActivity,
                    cursor);
            bsync = Cont.Acts.syncBind(mActivity, mailboxId, bind);
            if (bsync.syncState == Cont.Acts.BindSync.State.INVALID_RECORD) {
                Cont.Acts.bindSyncTrace(mActivity, bsync, TAG, "onCreateContextMenu",
                        recordId);
            } else if (bsync.syncState != Cont.Acts.BindSync.State.NOT_CHANGED) {
                bsync.bind.msgType = cursor.getInt(3);
                bsync.bind.direction = cursor.getInt(25);
                if (1 == bsync.bind.direction) {
                    bsync.bind.extNumber = cursor.getString(27);
                } else {
                    bsync.bind.extNumber = cursor.getString(26);
                }
                Cont.Acts.bindSyncTrace(mActivity, bsync, TAG, "onCreateContextMenu",
                        recordId);

                MessagesSync.updateMessagesBind(mActivity, mailboxId,
                        recordId, bsync);
                if (syncService != null) {
                    try {
                        syncService.syncMessages(CurrentUserSettings.getSettings()
                                .getCurrentMailboxId());
                    } catch (Throwable error) {
                        MktLog.e(TAG, "onCreateContextMenu() call sync failed: ", error);
                    }
                }
            }
        } catch (Throwable e) {
            EngLog.w(TAG, "onContextItemSelected: e: " + e);
        }
        return bsync;
    }

    private void syncMessages(Context context) {
        // Does nothing until the sync service has connected.
        if (syncService != null) {
            try {
                syncService.syncMessages(CurrentUserSettings.getSettings(context).getCurrentMailboxId());
            } catch (Throwable error) {
                MktLog.e(TAG, "syncMessages() call sync failed: ", error);
            }
        }
    }

    private int getCurrentMode() {
        // The filter state kept by the title bar: 11 all, 12 text, 13 voice, 14 fax.
        return mRCTitleBarWithDropDownFilter.getState();
    }

    private void startQuery() {
        // Token 106 tags the async list query for the current filter.
        MessagesQuery.startAsyncMsgListQuery(mQueryHandler,
                106, getCurrentMode());
    }

    /**
     * Gives the analytics name of a detail view: from 0 is the row's arrow icon, any other value
     * the context menu; a filter outside 11 to 14 yields an empty string.
     */
    private String getEventDetailName(int from) {

        int listMode = getCurrentMode();
        String s = "";
        switch (listMode) {
            case 11:
                if (from == 0) {
                    s = "Messages -> All -> Right Arrow Icon";
                } else {
                    s = "Messages -> All -> Context Menu -> View Contact";
                }
                break;
            case 13:
                if (from == 0) {
                    s = "Messages -> Voice -> Right Arrow Icon";
                } else {
                    s = "Messages ->Voice -> Context Menu -> View Contact";
                }
                break;
            case 14:
                if (from == 0) {
                    s = "Messages -> Fax -> Right Arrow Icon";
                } else {
                    s = "Messages -> Fax -> Context Menu -> View Contact";
                }
                break;
            case 12:
                if (from == 0) {
                    s = "Messages -> Text -> Right Arrow Icon";
                } else {
                    s = "Messages -> Text -> Context Menu -> View Contact";
                }
                break;
        }
        return s;
    }

    /**
     * Logs an analytics event for the current filter: from 1 is viewing a message, 2 viewing
     * contact details, 3 changing the filter; other values or filters log nothing.
     */
    private void addEventDetailFurry(int from) {

        int listMode = getCurrentMode();
        switch (listMode) {
            case 11:
                if (from == 1) {
                    FlurryTypes.onEventWithOneParam(
                            "View Message",
                            "Message Type", "All");
                } else if (from == 2) {
                    FlurryTypes
                            .onEventWithOneParam(
                                    "View Contact Details in Message",
                                    "Contacts Detail From",
                                    "All");
                } else if (from == 3) {
                    FlurryTypes.onEvent(
                            "FilterMessages",
                            "All");
                }
                break;
            case 13:
                if (from == 1) {
                    FlurryTypes.onEventWithOneParam(
                            "View Message",
                            "Message Type",
                            "Voicemail");
                } else if (from == 2) {
                    FlurryTypes
                            .onEventWithOneParam(
                                    "View Contact Details in Message",
                                    "Contacts Detail From",
                                    "Voicemail");
                } else if (from == 3) {
                    FlurryTypes.onEvent(
                            "FilterMessages",
                            "Voicemail");
                }
                break;
            case 14:
                if (from == 1) {
                    FlurryTypes.onEventWithOneParam(
                            "View Message",
                            "Message Type", "Fax");
                } else if (from == 2) {
                    FlurryTypes
                            .onEventWithOneParam(
                                    "View Contact Details in Message",
                                    "Contacts Detail From",
                                    "Fax");
                } else if (from == 3) {
                    FlurryTypes.onEvent(
                            "FilterMessages",
                            "Fax");
                }

                break;
            case 12:
                if (from == 1) {
                    FlurryTypes.onEventWithOneParam(
                            "View Message",
                            "Message Type", "Text");
                } else if (from == 2) {
                    FlurryTypes
                            .onEventWithOneParam(
                                    "View Contact Details in Message",
                                    "Contacts Detail From",
                                    "Text");
                } else if (from == 3) {
                    FlurryTypes.onEvent(
                            "FilterMessages",
                            "Text");
                }
                break;
        }
    }

    /**
     * Maps the message type to the origin tag passed to detail screens; types other than voice,
     * fax, SMS and pager give an empty string.
     */
    private String getClickArrowFlurryFrom(MessageItem mi) {

        String activityFrom = "";
        if (mi.messageType.equals(MessagePOJO.MessageType.VOICE)) {
            activityFrom = "event_detail_from_message_voice";
        } else if (mi.messageType.equals(MessagePOJO.MessageType.FAX)) {
            activityFrom = "event_detail_from_message_fax";
        } else if (mi.messageType.equals(MessagePOJO.MessageType.SMS)
                || mi.messageType.equals(MessagePOJO.MessageType.PAGER)) {
            activityFrom = "event_detail_from_message_text";
        }
        return activityFrom;
    }

    private boolean isFromText(MessageItem mi) {
        if ((mi.messageType.equals(MessagePOJO.MessageType.SMS)) || (mi.messageType
                .equals(MessagePOJO.MessageType.PAGER))) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Shows the "updating" header, then asks the refresh thread to refresh. If no live thread with
     * a ready handler exists, a new thread is started, and the command waits in its queue until
     * the handler is created.
     */
    @Override
    public void onDownRefresh() {
        isInUpdating = true;
        // The spacer in the header is shown only for fax-tier accounts.
        mHeaderNothingView.setVisibility((isFaxTier) ? View.VISIBLE : View.GONE);
        mHeaderRefreshCtlImage.setVisibility(View.GONE);
        mHeaderRefreshCtlHeaderText.setVisibility(View.VISIBLE);
        mHeaderRefreshCtlHeaderText.setText(R.string.refresh_control_header_updating);

        listContainer.setLastUpdatedTime(mHeaderRefreshCtlBottomText);
        mHeaderRefreshCtlBottomText.setTextColor(getResources().getColor(
                R.color.refresh_control_text_color));
        mHeaderLayout.setVisibility(View.VISIBLE);
        indicatorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);

        if ((mRefreshMessageThread != null) && mRefreshMessageThread.isAlive()
                && (mRefreshMessageThread.mRefreshMsgThreadHandle != null)) {
            mRefreshMessageThread.sendMessage(RefreshMessageThread.REFRESH_DATA);
        } else {
            mRefreshMessageThread = new RefreshMessageThread();
            mRefreshMessageThread.sendMessage(RefreshMessageThread.REFRESH_DATA);
        }
    }

    @Override
    public void onDownRefreshError() {
        // A failed pull-down ends the update, turns the header into a tappable error row and
        // restores the empty indicator if there are no rows.
        isInUpdating = false;
        mIsLoading = false;
        changeIndicatorView();
        mRefreshError = true;

        mHeaderRefreshCtlHeaderText.setVisibility(View.GONE);
        mHeaderRefreshCtlBottomText.setVisibility(View.VISIBLE);
        mHeaderRefreshCtlBottomText.setText(R.string.refresh_control_error);
        mHeaderRefreshCtlBottomText.setTextColor(getResources().getColor(
                R.color.refresh_error));
        mHeaderRefreshCtlImage.setVisibility(View.VISIBLE);
        ((ImageView) mHeaderRefreshCtlImage).setImageResource(R.drawable.icon_error);
    }

    @Override
    public void onDownRefreshCompleted() {
        // A finished pull-down hides the header and restores the empty indicator if the list is
        // empty.
        isInUpdating = false;
        mRefreshError = false;
        mHeaderLayout.setVisibility(View.GONE);
        changeIndicatorView();
    }

    @Override
    public void onUpRefreshCompleted() {
        // A finished pull-up reports a successful manual sync, stops auto-scrolling and hides the
        // spacer and footer.
        CrittercismTransactionUtils.setMessagesSyncManualOnDownRefresh(CrittercismTransactionUtils.Status.SUCCESSFUL);
        listContainer.setTranscriptModeDisabled();
        isInUpdating = false;
        mRefreshError = false;
        spaceView.setVisibility(View.GONE);
        mBottomRefreshLayout.setVisibility(View.GONE);
        changeIndicatorView();
    }

    @Override
    public void onUpRefreshError() {
        // A failed pull-up reports a failed sync, stops the footer animation and turns the footer
        // into a tappable error row.
        CrittercismTransactionUtils.setMessagesSyncManualOnDownRefresh(CrittercismTransactionUtils.Status.FAILED);
        listContainer.setTranscriptModeDisabled();
        changeIndicatorView();
        mRefreshError = true;
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text).setVisibility(
                View.GONE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(
                View.VISIBLE);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text))
                .setText(R.string.refresh_control_load_error);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text))
                .setTextColor(getResources().getColor(R.color.refresh_error));
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).clearAnimation();
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).setVisibility(
                View.VISIBLE);
        ((ImageView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image))
                .setImageResource(R.drawable.icon_error);
    }

    @Override
    public void onUpRefresh() {
        // Sizes the spacer so the loading footer lands at the bottom: with an indicator area 500
        // px high and a footer of 120 px the spacer gets 380 px; if the area is not taller than
        // the footer, the container's own spare height is used, and 0 or less hides the spacer.
        final int height = getResources().getDimensionPixelSize(
                R.dimen.pull_up_loading_height);
        LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                height);
        mBottomRefreshLayout.setLayoutParams(refreshLp);
        mRefreshError = false;
        int space_height = mNoMessagesIndicatorLayout.getHeight();
        int lp_height = 0;
        if (space_height > height) {
            lp_height = space_height - height;
        } else {
            lp_height = listContainer.getSpaceHeight();
        }
        if (lp_height > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    lp_height);
            spaceView.setLayoutParams(lp);
            spaceView.setVisibility(View.VISIBLE);
        } else {
            spaceView.setVisibility(View.GONE);
        }
        indicatorView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);

        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(
                View.GONE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text).setVisibility(
                View.VISIBLE);
        mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).setVisibility(
                View.VISIBLE);
        AnimationUtils.StartLoadingAnimation((ImageView) mBottomRefreshLayout
                .findViewById(R.id.refresh_control_up_image), mActivity);
        ((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text))
                .setText(R.string.refresh_control_header_loading);
        mBottomRefreshLayout.setVisibility(View.VISIBLE);

        // Always-scroll transcript mode plus selecting the last position brings the footer into
        // view; the mode is switched off again 100 ms later.
        listContainer.getListView().setTranscriptMode(
                ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listContainer.getListView().setSelection(listContainer.getListView().getCount());
        if ((mRefreshMessageThread != null) && mRefreshMessageThread.isAlive()
                && (mRefreshMessageThread.mRefreshMsgThreadHandle != null)) {
            mRefreshMessageThread.sendMessage(RefreshMessageThread.UPREFRESH_DATA);
        } else {
            mRefreshMessageThread = new RefreshMessageThread();
            mRefreshMessageThread.sendMessage(RefreshMessageThread.UPREFRESH_DATA);
        }

        delayToDisableTranscriptMode();

    }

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
     * Runs the provider query for the current filter off the main thread and delivers the cursor
     * to onQueryComplete on the main thread.
     */
    public final class QueryHandler extends AsyncQueryHandler {

        public QueryHandler() {
            super(mActivity.getApplicationContext().getContentResolver());

        }

        @Override
        protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            if (BUILD.TRACES_TO_LOGCAT_ENABLED)
                MktLog.d(TAG, "onQueryComplete(token = " + token + ")");
            // A null cursor leaves the list as it is.
            if (cursor == null) {
                MktLog.d(TAG, "onQueryComplete(): cursor==null; return");
                return;
            }
            // Once the adapter is gone the fragment is being torn down, so the cursor is only
            // closed.
            if (mAdapter == null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return;
            } else
                MktLog.d(TAG, "onQueryComplete(): cursor count=" + cursor.getCount() + "mAdapter=" + mAdapter.getCount());
            // While a load is forced the spinner stays on and the fresh cursor is discarded.
            if (mForceShowLoading && (mActivity != null)
                    && !mActivity.isFinishing()) {
                setViewState(2);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                return;
            }

            if ((mActivity == null) || mActivity.isFinishing()) {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
            } else {
                // A sync is requested each time local results arrive.
                syncMessages(mActivity);

                if (mAdapter != null)
                    mAdapter.changeCursor(cursor);
                try {
                    if ((mAdapter != null) && !mAdapter.getCursor().isClosed()) {
                        if (!searchBar.isEmpty() || (mAdapter.getCursor().getCount() > 0)) {
                            setViewState(1);
                        } else {
                            // An empty result while a server load is pending asks LoadingHandler
                            // (-1000) to show the spinner, which it does only if mIsLoading is
                            // still set when the message runs.
                            if (!mIsLoading) {
                                setViewState(0);
                            } else {
                                mLoadingHandler
                                        .sendEmptyMessage(-1000);
                            }
                        }
                    }
                } catch (Throwable error) {
                    MktLog.e(TAG, "onQueryComplete process error: " + error.getMessage());
                }
            }

            if (mIsNeedKeepFoucsed) {
                searchBar.inputRequestFocus();
                mIsNeedKeepFoucsed = false;
            }
        }
    }

    /**
     * Cursor adapter for the main list. Each row keeps its views in a MessageListItemCache tag,
     * and a search runs through runQueryOnBackgroundThread with the search text as constraint.
     */
    private class MessagesListAdapter extends ResourceCursorAdapter {

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            MktLog.d(TAG, "runQueryOnBackgroundThread(): start...");
            // Runs on the filter's worker thread; the cursor is also posted to mHandler (what 1)
            // so the main thread installs it and updates the view state.
            Cursor cursor = MessagesQuery.startMsgListQuery(mActivity,
                    getCurrentMode(), getSelection(constraint));
            Message msg = mHandler.obtainMessage(1, cursor);
            mHandler.sendMessage(msg);
            return cursor;
        }

        private String getSelection(CharSequence constraint) {
            // Null or empty search text becomes a null selection, which queries the whole filter.
            return constraint != null && !TextUtils.isEmpty(constraint) ? constraint.toString() : null;
        }

        public MessagesListAdapter() {

            // Starts with no cursor; the first query result supplies one.
            super(mActivity, R.layout.message_list_item_main, null);
        }

        @Override
        protected void onContentChanged() {
            // A content change triggers a fresh query or search instead of requerying the old
            // cursor.
            MktLog.w(TAG, "MessagesListAdapter -> onContentChanged()");
            if (searchBar.isEmpty()) {
                startQuery();
            } else {
                searchBar.search();
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Finds each child view once and stores them in the tag, so bindView does no lookups.
            View v = super.newView(context, cursor, parent);
            MessageListItemCache cache = new MessageListItemCache();
            cache.nameView = (NameTextView) v.findViewById(R.id.name);
            cache.timeView = (TextView) v.findViewById(R.id.label);
            cache.dateView = (TextView) v.findViewById(R.id.date);
            cache.messageState = (ImageView) v.findViewById(R.id.presence);
            cache.progressView = (ProgressBar) v.findViewById(R.id.progress);
            cache.detailItemIcon = (ImageView) v
                    .findViewById(R.id.message_detail_item_icon);
            v.setTag(cache);

            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            try {

                MessageListItemCache itemView = (MessageListItemCache) view
                        .getTag();

                MessageItem mi = MessagesQuery.readMessageItem(context, cursor);

                // Column 17 above 0 marks the row as valid, which shows the detail icon.
                final boolean isValid = cursor.getInt(17) > 0;

                setDisplayName(mi, itemView);

                // Second-line text, first match wins: voice duration, fax page count, failed
                // delivery or sending, an outgoing text still sending (send status 2, direction
                // 1), a REST error on a text, or else the text's subject; other rows keep what the
                // recycled view held.
                if (mi.messageType.equals(MessagePOJO.MessageType.VOICE)) {
                    String duration = LabelsUtils.getLengthLabel(mi.duration);
                    itemView.timeView.setText(duration);

                } else if (mi.messageType.equals(MessagePOJO.MessageType.FAX)) {
                    String s;
                    // The duration field holds the page count for faxes: 3 gives the plural
                    // string, 1 or 0 the singular.
                    if (mi.duration > 1) {
                        s = getResources().getString(R.string.fax_pages,
                                mi.duration);
                    } else {
                        s = getResources().getString(R.string.fax_page,
                                mi.duration);
                    }
                    itemView.timeView.setText(s);
                } else if (mi.messageStatus != null &&
                        (mi.messageStatus.equals("DeliveryFailed") ||
                                mi.messageStatus.equals("SendingFailed"))) {
                    itemView.timeView.setText(R.string.message_send_failure);
                } else if (((mi.messageType.equals(MessagePOJO.MessageType.SMS)) || (mi.messageType
                        .equals(MessagePOJO.MessageType.PAGER)))
                        && mi.sendStatus == 2
                        && mi.direction == 1) {
                    itemView.timeView.setText(R.string.message_sending);
                } else if (mi.restErrorCode != 0 &&
                        ((mi.messageType.equals(MessagePOJO.MessageType.SMS)) ||
                                (mi.messageType.equals(MessagePOJO.MessageType.PAGER)))) {
                    itemView.timeView.setText(R.string.message_send_failure);
                } else if ((mi.messageType.equals(MessagePOJO.MessageType.SMS)) ||
                        (mi.messageType.equals(MessagePOJO.MessageType.PAGER))) {
                    itemView.timeView.setText(mi.subject);
                }

                itemView.dateView.setText(LabelsUtils
                        .getRelativeDateLabel(mi.timeInMillis));

                // Any exception while binding is logged and the row shows whatever was set before
                // it.
                setDetailIcon(mi, itemView, isValid);
                setMessageIcon(mi, itemView);
            } catch (Throwable error) {
                MktLog.e(TAG, "bindView() error", error);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        private void setDisplayName(MessageItem mi, MessageListItemCache cache) {

            cache.nameView.setText(mi.displayName);
        }

        private void setDetailIcon(final MessageItem mi, MessageListItemCache cache, boolean isValid) {
            // The detail icon shows for valid rows and for every grouped row; invisible rather
            // than gone keeps the row's layout fixed.
            final boolean showDetailIcon = isValid || (mi.groupType == 1);
            cache.detailItemIcon.setVisibility(showDetailIcon ? View.VISIBLE : View.INVISIBLE);
            cache.detailItemIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A grouped row's icon opens its recipients; any other opens the event detail
                    // for the row, with the analytics name for the arrow icon.
                    if (mi.groupType == 1) {
                        Intent intent = new Intent(mActivity,
                                MessageViewRecipientsActivity.class);
                        addEventDetailFurry(2);
                        intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGE_GROUP_ID", mi.conversationId);
                        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_from", getClickArrowFlurryFrom(mi));
                        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_filter_from", isFromText(mi));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    } else {
                        Uri uri = UriHelper.getUri("messages",
                                CurrentUserSettings.getSettings().getCurrentMailboxId(), mi._id);
                        Intent intent = new Intent(mActivity,
                                CommonEventDetailActivity.class);
                        intent.setData(uri);
                        addEventDetailFurry(2);

                        intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE",
                                1);
                        intent.putExtra(
                                "com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
                        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_from",
                                getClickArrowFlurryFrom(mi));
                        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_filter_from",
                                isFromText(mi));
                        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name",
                                getEventDetailName(0));
                        intent.putExtra("isSMS", mi.messageType
                                .equals(MessagePOJO.MessageType.SMS)
                                || mi.messageType
                                .equals(MessagePOJO.MessageType.PAGER));

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {

                        }
                    }
                }
            });

        }

        private void setMessageIcon(MessageItem mi, MessageListItemCache cache) {
            // Sync status 2 gets the downloaded icons; voice or fax with status 1, or still on the
            // download list, get the spinner; everything else gets the queue icons.
            if (mi.syncStatus == 2) {
                setMessageIconForLoaded(mi, cache);
            } else if (((MessagePOJO.MessageType.VOICE.equals(mi.messageType)) ||
                    (MessagePOJO.MessageType.FAX.equals(mi.messageType)))
                    && ((mi.syncStatus == 1)
                    || MessagesHandler.isOnList(mActivity, mi.msgId, 1))) {
                setMessageIconForLoading(mi, cache);
            } else {
                setMessageIconForDefault(mi, cache);
            }
        }

        private void setMessageIconForDefault(MessageItem mi,
                                              MessageListItemCache cache) {
            cache.messageState.setVisibility(View.VISIBLE);
            // Read status 0 means unread: it picks the unopened icon and the unread name colour.
            if (mi.readStatus == 0) {
                setMessageIconForDefaultWhenUnread(mi, cache);
            } else {
                setMessageIconForDefaultWhenRead(mi, cache);
            }
            cache.progressView.setVisibility(View.GONE);
        }

        private void setMessageIconForDefaultWhenRead(MessageItem mi,
                                                      MessageListItemCache cache) {
            switch (mi.messageType) {
                case VOICE:
                    cache.messageState.setImageResource(R.drawable.ic_voice_opened_in_queue);
                    break;
                case FAX:
                    cache.messageState.setImageResource(R.drawable.ic_fax_opened_in_queue);
                    break;
                case SMS:
                    cache.messageState.setImageResource(R.drawable.ic_text_opened);
                    break;
                case PAGER:
                    // Pager messages to a department or in a group use the group icon.
                    if (mi.pagerToDepartment || (mi.groupType == 1)) {
                        cache.messageState.setImageResource(R.drawable.ic_group_opened);
                    } else {
                        cache.messageState.setImageResource(R.drawable.ic_text_opened);
                    }
                    break;
            }
            cache.nameView.setTextColor(getResources().getColor(R.color.messages_name_read));
        }

        private void setMessageIconForDefaultWhenUnread(MessageItem mi,
                                                        MessageListItemCache cache) {
            switch (mi.messageType) {
                case VOICE:
                    cache.messageState.setImageResource(R.drawable.ic_voice_unopened_in_queue);
                    break;
                case FAX:
                    cache.messageState.setImageResource(R.drawable.ic_fax_unopened_in_queue);
                    break;
                case SMS:
                    cache.messageState.setImageResource(R.drawable.ic_text_unopened);
                    break;
                case PAGER:
                    if (mi.pagerToDepartment || (mi.groupType == 1)) {
                        cache.messageState.setImageResource(R.drawable.ic_group_unopened);
                    } else {
                        cache.messageState.setImageResource(R.drawable.ic_text_unopened);
                    }
                    break;
            }
            cache.nameView.setTextColor(getResources().getColor(
                    R.color.messages_name_not_read));
        }

        private void setMessageIconForLoaded(MessageItem mi,
                                             MessageListItemCache cache) {
            cache.messageState.setVisibility(View.VISIBLE);

            cache.progressView.setVisibility(View.GONE);

            // Downloaded rows use the plain voicemail and fax icons instead of the queue ones;
            // text icons are the same in both.
            if (mi.readStatus == 0) {
                if (mi.messageType.equals(MessagePOJO.MessageType.VOICE)) {
                    cache.messageState
                            .setImageResource(R.drawable.ic_voicemail_unopened);
                } else if (mi.messageType.equals(MessagePOJO.MessageType.FAX)) {
                    cache.messageState
                            .setImageResource(R.drawable.ic_fax_unopened);
                } else if (mi.messageType.equals(MessagePOJO.MessageType.SMS)) {
                    cache.messageState
                            .setImageResource(R.drawable.ic_text_unopened);
                } else if (mi.messageType.equals(MessagePOJO.MessageType.PAGER)) {
                    if (mi.pagerToDepartment || (mi.groupType == 1)) {
                        cache.messageState
                                .setImageResource(R.drawable.ic_group_unopened);
                    } else {
                        cache.messageState
                                .setImageResource(R.drawable.ic_text_unopened);
                    }
                }
                cache.nameView.setTextColor(getResources().getColor(
                        R.color.messages_name_not_read));
            } else {
                if (mi.messageType.equals(MessagePOJO.MessageType.VOICE)) {
                    cache.messageState
                            .setImageResource(R.drawable.ic_voicemail_opened);
                } else if (mi.messageType.equals(MessagePOJO.MessageType.FAX)) {
                    cache.messageState
                            .setImageResource(R.drawable.ic_fax_opened);
                } else if (mi.messageType.equals(MessagePOJO.MessageType.SMS)) {
                    cache.messageState
                            .setImageResource(R.drawable.ic_text_opened);
                } else if (mi.messageType.equals(MessagePOJO.MessageType.PAGER)) {
                    if (mi.pagerToDepartment || (mi.groupType == 1)) {
                        cache.messageState
                                .setImageResource(R.drawable.ic_group_opened);
                    } else {
                        cache.messageState
                                .setImageResource(R.drawable.ic_text_opened);
                    }
                }
                cache.nameView.setTextColor(getResources().getColor(
                        R.color.messages_name_read));
            }
        }

        private void setMessageIconForLoading(MessageItem mi,
                                              MessageListItemCache cache) {
            // The spinner replaces the state icon; it is enabled for unread rows and disabled for
            // read ones, alongside the matching name colour.
            cache.messageState.setVisibility(View.GONE);

            cache.progressView.setVisibility(View.VISIBLE);
            cache.progressView.bringToFront();
            if (mi.readStatus == 0) {
                cache.progressView.setEnabled(true);
                cache.nameView.setTextColor(getResources().getColor(
                        R.color.messages_name_not_read));
            } else {
                cache.progressView.setEnabled(false);
                cache.nameView.setTextColor(getResources().getColor(
                        R.color.messages_name_read));
            }
        }

    }

    /**
     * Per-row view holder stored as the row's tag; onCreateContextMenu also reads it back from the
     * target view.
     */
    private final static class MessageListItemCache {
        NameTextView nameView;
        TextView timeView;
        TextView dateView;
        ImageView messageState;
        ProgressBar progressView;
        ImageView detailItemIcon;
    }

    /**
     * Main-thread hub for loading results from the content observer, the loading receivers and the
     * latch. Codes: -4000 sets the forced-loading flag, -1000 shows the spinner, 1000 ends
     * loading, -3000 finishes a counted server load, 2000 requeries, -2000 refetches a list.
     */
    private final class LoadingHandler extends Handler {

        public void reset() {
            // Only messages with what 0 are removed.
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            // After onDestroy every message is dropped.
            if (!mActive) {
                return;
            }
            switch (msg.what) {
                case -4000:
                    if (msg.obj != null) {
                        // The Boolean in obj becomes the forced-loading flag, and negative latch
                        // counters are clamped back to zero.
                        mForceShowLoading = (boolean) (Boolean) msg.obj;
                        resertLatch();
                    }
                    break;
                case -1000:
                    // The spinner appears only if the load is still pending when this message
                    // runs.
                    if (mIsLoading) {
                        setViewState(2);
                    }
                    break;
                case 1000:
                    mIsLoading = false;
                    break;
                case -3000:
                    // All counted list requests finished: the list is requeried and the Boolean in
                    // obj says whether the last one succeeded. A pull-up in progress (container
                    // state 2) or pull-down (state 4) is then completed on success, or reported
                    // through an error broadcast on failure.
                    mIsLoading = false;
                    mForceShowLoading = false;
                    try {
                        updateMessagesList();
                        reset();
                    } catch (Throwable error) {
                        MktLog.e(TAG, "mLoadingHandler error: " + error.getMessage());
                    }

                    boolean isUpdating = (boolean) (Boolean) msg.obj;
                    if ((listContainer.getState() == 2)
                            && !listContainer.isRefreshError()) {
                        if (isUpdating) {
                            listContainer.setUpRefreshed();
                        } else {
                            PullToRefresh.sendErrorBroadcastMessages(mActivity, getCurrentMode());
                        }
                    } else if (listContainer.getState() == 4 && !listContainer.isRefreshError()) {
                        if (isUpdating) {
                            listContainer.setDownRefreshed();
                        } else {
                            PullToRefresh.sendErrorBroadcastMessages(mActivity, getCurrentMode());
                        }
                    }
                    break;
                case 2000:
                    // Requery after a provider change or a completed-load broadcast; the loading
                    // flag is cleared but the pull state is left alone.
                    mIsLoading = false;
                    try {
                        updateMessagesList();
                        reset();
                    } catch (Throwable error) {
                        MktLog.e(TAG, "mLoadingHandler error: " + error.getMessage());
                    }

                    break;
                case -2000:
                    // Refetches the list type carried in obj: 10 messages for types 1 and 2, 50
                    // for 10, 20 and 9999, and 0 for anything else.
                    if (msg.obj == null || !(msg.obj instanceof Integer)) {
                        break;
                    }
                    int type = (Integer) msg.obj;
                    int count = 0;
                    if (isListTypeVoiceFax(type)) {
                        count = 10;
                    } else if (isListTypeText(type)) {
                        count = 50;
                    }
                    MsgAPI.getInstance().getMessageList(mActivity, type, count);
                    break;
            }

        }

        private boolean isListTypeVoiceFax(int type) {
            return type == 1 || type == 2;
        }

        private boolean isListTypeText(int type) {
            return type == 10 || type == 20 || type == 9999;
        }
    }

    private class ChangeMainTabReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Only while in edit mode does a tab change matter.
            if ("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED".equals(intentAction) && isEditMode) {
                exitEditMode();
            }
        }

    }

    private void changeIndicatorView() {
        // The empty text is shown exactly when the adapter has no rows or no cursor.
        if (mAdapter != null) {
            if ((mAdapter.getCursor() != null)
                    && (mAdapter.getCursor().getCount() > 0)) {
                indicatorView.setVisibility(View.GONE);
            } else {
                indicatorView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void exitEditMode() {
        // Undoes inEditMode: shows the bottom bar (0 is View.VISIBLE), restores the edit icon,
        // profile and title-bar background for the tier, and shows the list and search again. Any
        // exception is logged and the remaining steps are skipped.
        changeBottomBar(0);
        MktLog.i(TAG, "exitEditMode()");
        try {
            mEditLayout.setVisibility(View.GONE);
            isEditMode = false;
            IxleVanApp.setIsInEditMode(false);
            mRCTitleBarWithDropDownFilter.setRightImageRes(R.drawable.ic_action_edit);
            mRCTitleBarWithDropDownFilter.showProfile();
            if (isFaxTier) {
                mRCTitleBarWithDropDownFilter.setBackgroundResource(R.drawable.bg_action_bar_blue);
            } else {
                mRCTitleBarWithDropDownFilter.setBackgroundResource(R.color.bgTitleBar);
            }
            if (!isFaxTier && !mRCTitleBarWithDropDownFilter.isNeedToHide()) {
                mRCTitleBarWithDropDownFilter.setTitleBarEditMode(View.VISIBLE);
            }
            listContainer.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.VISIBLE);
        } catch (Exception err) {
            MktLog.e(TAG, "exitEditMode()", err);
        }
    }

    private void inEditMode() {
        MktLog.i(TAG, "inEditMode()");
        try {
            // Entering edit mode clears pull state, then turns the title bar into Cancel and Clear
            // All, hides the normal list and shows the edit list with the delete button disabled
            // until a row is checked.
            initRereshAndLoad();
            isEditMode = true;
            IxleVanApp.setIsInEditMode(true);
            mRCTitleBarWithDropDownFilter.setRightText(R.string.messages_header_cancel);
            mRCTitleBarWithDropDownFilter.setLeftText(R.string.messages_header_clear_all);
            mRCTitleBarWithDropDownFilter.setBackgroundResource(R.drawable.bg_action_bar_blue);
            if (!isFaxTier) {
                mRCTitleBarWithDropDownFilter.setTitleBarEditMode(View.GONE);
            }
            listContainer.setVisibility(View.GONE);
            mEditLayout.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            mDeleteMessagesBtn.setEnabled(false);
            mDeleteMessagesBtn.setText(getResources().getString(R.string.delete));
        } catch (Exception err) {
            MktLog.e(TAG, "inEditMode()", err);
        }
    }

    private void initRereshAndLoad() {
        // Resets both pull directions and hides the header, spacer and footer, so no refresh
        // indicator stays on screen.
        listContainer.setUpRefreshed();
        listContainer.setDownRefreshed();
        isInUpdating = false;
        mRefreshError = false;
        mHeaderLayout.setVisibility(View.GONE);
        spaceView.setVisibility(View.GONE);
        mBottomRefreshLayout.setVisibility(View.GONE);
    }

    private void safeDismissDialog(int id) {
        try {
            // Dismissing a dialog that is not shown throws; the error is only logged.
            mActivity.dismissDialog(id);
        } catch (Throwable th) {
            MktLog.d(TAG, "onDismissDialog " + id + " error occured "
                    + th.toString());
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        ProgressDialog pd = null;
        // Id 1 is the progress dialog shown while a bulk delete runs; any other id yields null.
        switch (id) {
            case 1:
                pd = new ProgressDialog(mActivity);
                pd.setTitle(R.string.landt_collecting_log_message);
                pd.setMessage(getResources().getString(R.string.landt_deleting_log));
                break;
        }
        return pd;
    }

    private void showDeleteDialog() {
        // Deleting needs the network; otherwise only the error dialog appears. The message depends
        // on isClearAll and mCheckNum.
        if (NetworkUtils.isRCAvaliable(mActivity)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,
                    AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(getResources().getString(R.string.delete))
                    .setIcon(R.drawable.symbol_exclamation);
            String str = "";
            String btn;
            if (isClearAll) {
                str = getResources().getString(R.string.clear_all_message);
                btn = getResources().getString(R.string.messages_edit_clear_all);
            } else {
                if (mCheckNum > 1) {
                    str = getResources().getString(R.string.delete_messages_dialog_message);
                } else { // one message to delete
                    str = getResources().getString(R.string.delete_message_dialog_message);
                }
                btn = getResources().getString(R.string.messages_edit_delete);
            }
            builder.setMessage(str);

            builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The connection is checked again on confirm, and the delete starts only while
                    // the Messages tab is on top; it then shows progress dialog 1 and runs
                    // deleteMessages on the delete worker.
                    if (!NetworkUtils.isAirplaneMode(mActivity)
                            && NetworkUtils.isRCAvaliable(mActivity)) {
                        if (LaunchHelper.isCurrentTabInTop(IxleVanMain.MainActivities.Messages.toString())) {
                            mActivity.showDialog(1);
                            executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    deleteMessages();
                                }
                            });
                        }
                    } else {
                        showErrorDialog();
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(
                    R.string.messages_edit_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            AlertDialog deleteAlertDialog = builder.create();
            deleteAlertDialog.show();

        } else {
            showErrorDialog();
        }
    }

    private void showCustomDialog(int titleId, int contentId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,
                AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getResources().getString(titleId));
        builder.setIcon(R.drawable.symbol_exclamation);
        builder.setMessage(getResources().getString(contentId));

        builder.setPositiveButton(getResources().getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void deleteMessages() {
        // Sorts the chosen rows into two lists: index 0 holds message ids for types other than 10
        // and 20, index 1 conversation ids for types 10 and 20, then deletes through REST or,
        // without it, the legacy API with the message ids only.
        SparseArray<LinkedList<Long>> ids = initIDs();
        ArrayList<MessageItem> arrayList;
        if (isClearAll) {
            arrayList = mEditAdapter.getTotalList();
        } else {
            arrayList = mEditAdapter.reCheckedMsgIdList();
        }

        for (MessageItem mi : arrayList) {

            if (mi.messageType.getValue() != 20 && mi.messageType.getValue() != 10) {
                ids.get(0).add(mi.msgId);
            } else {
                ids.get(1).add(mi.conversationId);
            }
        }
        try {
            if (UserInfo.isRestApiEnabled(mActivity)) {
                restDeleteMessages(ids);
            } else {
                MsgApiMsgSync.getInstance().deleteMessage(mActivity, ids.get(0));
            }
        } finally {
            Message msg = deleteHandler.obtainMessage(-100);
            deleteHandler.sendMessageDelayed(msg, 2000);
        }
    }

    private SparseArray<LinkedList<Long>> initIDs() {
        // Index 0 is for message ids, index 1 for conversation ids; every caller relies on both
        // lists existing.
        SparseArray<LinkedList<Long>> ids = new SparseArray(2);
        ids.append(0, new LinkedList<Long>());
        ids.append(1, new LinkedList<Long>());
        return ids;
    }

    /**
     * Turns conversation ids into message ids of rows still available (REST_availability = 0),
     * marks the rows deleted locally, and sends the server deletes on a separate thread. The id
     * lists are consumed by remove() while batching and are rebuilt and put back into ids so later
     * steps see them again.
     */
    private void restDeleteMessages(SparseArray<LinkedList<Long>> ids) {
        LinkedList<Long> conversationIDs = ids.get(1);
        LinkedList<Long> originalConversationIDs = new LinkedList<Long>();
        LinkedList<Long> allMsgIDs = new LinkedList<Long>();
        while (!conversationIDs.isEmpty()) {
            StringBuilder sql = new StringBuilder();
            ArrayList<String> selectionArgs = new ArrayList();
            // Batches of at most 100 ids keep each statement to 100 bound arguments; 250
            // conversations take three queries of 100, 100 and 50.
            for (int i = 0; i < 100 && !conversationIDs.isEmpty(); i++) {
                Long conversationId = conversationIDs.remove();
                selectionArgs.add(conversationId + "");
                originalConversationIDs.add(conversationId);
                sql.append(",").append("?");
            }
            // Three ids build ",?,?,?", and dropping the first character leaves "?,?,?" for the IN
            // list.
            if (sql != null && sql.length() > 1) {
                sql = sql.deleteCharAt(0); // delete the first char of ','
            }
            String selection = "REST_availability" + " = 0 " + "AND " +
                    "REST_conversationId" + " IN ( " + sql.toString() + " ) ";

            Uri uri = UriHelper.getUri("messages",
                    CurrentUserSettings.getSettings().getCurrentMailboxId());
            Cursor c = mActivity.getContentResolver().query(uri,
                    new String[]{"MsgID"},
                    selection,
                    changeObjectArrayToStringArray(selectionArgs.toArray()),
                    null);
            if (c != null && c.moveToNext()) {
                do {
                    allMsgIDs.add(c.getLong(0));
                } while (c.moveToNext());
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        // The rebuilt conversation list replaces the consumed one before the local updates read
        // it.
        ids.put(1, originalConversationIDs);

        deleteLocalTxt(ids);
        deleteLocalFaxAndVoice(ids);

        // Server deletes go out in chunks of at most 30 ids: 30 or fewer go in one call with the
        // whole list, 65 ids go as 30, 30 and 5.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                LinkedList<Long> faxVoiceIDs = ids.get(0);
                if (!faxVoiceIDs.isEmpty()) {
                    allMsgIDs.addAll(faxVoiceIDs);
                }
                if (!allMsgIDs.isEmpty()) {
                    if (allMsgIDs.size() <= 30) {
                        MsgApiRest.getInstance().deleteMessage(mActivity, allMsgIDs);
                    } else {
                        while (!allMsgIDs.isEmpty()) {
                            ArrayList<Long> removeMsgIDs = new ArrayList(30);
                            for (int i = 0; i < 30 && !allMsgIDs.isEmpty(); i++) {
                                removeMsgIDs.add(allMsgIDs.remove());
                            }
                            if (!removeMsgIDs.isEmpty())
                                MsgApiRest.getInstance().deleteMessage(mActivity, removeMsgIDs);
                        }
                    }
                }
            }
        });
    }

    /**
     * Converts an Object[] to a String[] using each element's toString().
     *
     * @param stringArrayToObjectArray Object[]
     * @return String[]
     */
    private String[] changeObjectArrayToStringArray(Object[] stringArrayToObjectArray) {
        String[] stringArray = new String[stringArrayToObjectArray.length];
        for (int i = 0; i < stringArray.length; i++) {
            stringArray[i] = stringArrayToObjectArray[i].toString();
        }
        return stringArray;
    }

    /**
     * Marks all rows of the given conversations with REST_availability 10, skipping rows already
     * at 10, in batches of 100, and restores the consumed list afterwards.
     */
    private void deleteLocalTxt(SparseArray<LinkedList<Long>> ids) {
        LinkedList<Long> conversationIDs = ids.get(1);
        if (conversationIDs != null && !conversationIDs.isEmpty()) {
            LinkedList<Long> originalConversationIDs = new LinkedList<Long>();
            while (!conversationIDs.isEmpty()) {
                StringBuilder sql = new StringBuilder();
                ArrayList<String> selectionArgs = new ArrayList();
                for (int i = 0; i < 100 && !conversationIDs.isEmpty(); i++) {
                    Long conversationId = conversationIDs.remove();
                    selectionArgs.add(conversationId + "");
                    originalConversationIDs.add(conversationId);
                    sql.append(",").append("?");
                }
                if (sql != null && sql.length() > 1) {
                    sql = sql.deleteCharAt(0); // delete the first char of ','
                }
                if (!selectionArgs.isEmpty()) {
                    MktLog.i(TAG, "Message deleteLocalTxt selectionArgs=" + selectionArgs.size());
                    String where = "REST_availability" +
                            " <> " + 10 + " AND " +
                            "REST_conversationId" + " IN ( " + sql.toString() + " ) ";
                    ContentValues value = new ContentValues();
                    value.put("REST_availability", 10);
                    Uri uri = UriHelper.getUri("messages",
                            CurrentUserSettings.getSettings().getCurrentMailboxId());
                    mActivity.getContentResolver().update(uri,
                            value,
                            where,
                            changeObjectArrayToStringArray(selectionArgs.toArray()));
                }
            }
            ids.put(1, originalConversationIDs);
        }
    }

    /**
     * Sets locally_deleted to 1 and REST_availability to 10 on the given message ids, but only on
     * rows not already locally deleted outside the REST API, or still available inside it; batched
     * by 100, with the list restored afterwards.
     */
    private void deleteLocalFaxAndVoice(SparseArray<LinkedList<Long>> ids) {
        LinkedList<Long> msgIDs = ids.get(0);
        if (msgIDs != null && !msgIDs.isEmpty()) {
            LinkedList<Long> originalmsgIDs = new LinkedList<Long>();
            while (!msgIDs.isEmpty()) {
                StringBuilder sql = new StringBuilder();
                ArrayList<String> selectionArgs = new ArrayList();
                for (int i = 0; i < 100 && !msgIDs.isEmpty(); i++) {
                    Long msgId = msgIDs.remove();
                    selectionArgs.add(msgId + "");
                    originalmsgIDs.add(msgId);
                    sql.append(",").append("?");
                }
                if (sql != null && sql.length() > 1) {
                    sql = sql.deleteCharAt(0); // delete the first char of ','
                }

                if (!selectionArgs.isEmpty()) {
                    String where = "MsgID" + " IN ( " + sql.toString() + " ) AND " +
                            "( " +
                            "(" + "locally_deleted" + " <> 1 AND " + "RCM_REST_API" + " = 0 ) " +
                            "OR " +
                            "(" + "REST_availability" + " = " + 0 + " AND " +
                            "RCM_REST_API" + " = 1" + ")" +
                            " )";
                    ContentValues value = new ContentValues();
                    value.put("locally_deleted", 1);
                    value.put("REST_availability", 10);
                    Uri uri = UriHelper.getUri("messages",
                            CurrentUserSettings.getSettings().getCurrentMailboxId());
                    mActivity.getContentResolver().update(uri,
                            value,
                            where,
                            changeObjectArrayToStringArray(selectionArgs.toArray()));
                }
            }
            ids.put(0, originalmsgIDs);
        }
    }

    private void showErrorDialog() {
        // Shown when deleting is attempted without a connection; OK only closes the dialog.
        RcAlertDialog
                .getBuilder(mActivity)
                .setTitle(R.string.error_code_alert_title)
                .setMessage(R.string.offline_mode_alerttext_delmsg)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                            }
                        }).create().show();
    }

    @Override
    public void onRightButtonClicked() {
        // Entering or leaving edit mode first cancels a pending swipe removal.
        if (listContainer.getListView().isRemoveMode()) {
            listContainer.getListView().cancelRemoveMode(false);
        }

        final long currentTimeMillis = System.currentTimeMillis();
        // Double-tap guard: with tc at 1000 and a click at 1200, the 200 ms gap is under 300, so
        // the title bar is disabled for 300 ms and the click ignored. A clock earlier than tc
        // skips the guard.
        if (tc > 0 && currentTimeMillis >= tc) {
            if (currentTimeMillis - tc < 300) {
                MktLog.i(TAG, "Click Edit Button < 0.3 seconds, " + (currentTimeMillis - tc));
                mRCTitleBarWithDropDownFilter.setEnabled(false);
                timeout_handler.removeMessages(MSG_TIMEOUT);
                timeout_handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 300);
                return;
            }
        }
        tc = currentTimeMillis;
        if (isEditMode) {
            exitEditMode();
            return;
        }
        // Entering edit mode hides the bottom bar and the keyboard if the search input has focus.
        changeBottomBar(View.GONE);
        FlurryTypes.onEvent("EditInbox");
        if (searchBar.isInputFiledFocused())
            ((InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
                    InputMethodManager.RESULT_UNCHANGED_SHOWN,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        ArrayList<MessageItem> messageItemList = new ArrayList<MessageItem>();
        Cursor cursor = mAdapter.getCursor();
        // An empty cursor leaves moveToFirst false, so edit mode is not entered at all.
        if ((cursor != null) && (cursor == null || !cursor.isClosed()) && cursor.moveToFirst()) { // Double check
            inEditMode();
            // Every row is copied into MessageItem objects, so the edit list does not depend on
            // the cursor once it is built.
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                MessageItem mi = MessagesQuery.readMessageItem(mActivity,
                        cursor);
                messageItemList.add(mi);
                cursor.moveToNext();
            }
            mEditAdapter = new MessagesEditAdapter(mActivity,
                    messageItemList);
            mEditListView.setAdapter(mEditAdapter);
            mEditListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Each tap toggles the row and updates the delete button: with 3 rows checked
                    // it reads the count-of-delete text for 3, with none it is disabled.
                    mEditAdapter.setCheckBox(view, position);
                    int checknum = mEditAdapter.reCheckedNum();

                    if (checknum > 0) {
                        mDeleteMessagesBtn.setEnabled(true);
                        mDeleteMessagesBtn.setText(mActivity
                                .getString(R.string.count_of_delete,
                                        checknum));
                    } else {
                        mDeleteMessagesBtn.setEnabled(false);
                        mDeleteMessagesBtn.setText(getResources().getString(
                                R.string.delete));
                    }

                }

            });
        }
    }

    @Override
    public void onLeftButtonClicked() {
        // In edit mode the left button is Clear All: it marks the delete as clear-all and opens
        // the dialog.
        if (isEditMode) {
            isClearAll = true;
            mCheckNum = mEditAdapter.reCheckedNum();
            showDeleteDialog();
        }
    }

    /**
     * Switching filters detaches and closes the old cursor, resets both pull states, shows the
     * spinner and runs the query for the new filter.
     */
    private void stateChanged() {

        if ((listContainer != null)) {
            // The removal and transcript states are reset before the old cursor is detached.
            listContainer.setStackToHeader();
            listContainer.getListView().cancelRemoveMode(false);
            listContainer.setTranscriptModeDisabled();
            if ((searchBar != null) && searchBar.isInputFiledFocused()) {
                mIsNeedKeepFoucsed = true;
            }
            // Dropping the cursor at once keeps rows of the previous filter from showing under the
            // new one.
            if (mAdapter.getCursor() != null) {
                mAdapter.changeCursor(null);
            }
            listContainer.setUpRefreshed();
            listContainer.setDownRefreshed();
            isInUpdating = false;
            mRefreshError = false;

            if (mHeaderLayout != null) {
                mHeaderLayout.setVisibility(View.GONE);
            }
            if (spaceView != null) {
                spaceView.setVisibility(View.GONE);
            }
            if (mBottomRefreshLayout != null) {
                mBottomRefreshLayout.setVisibility(View.GONE);
            }
            // The spinner stays until the new query returns.
            setViewState(2);
            addEventDetailFurry(3);

            updateMessagesList();

        }
    }

    /**
     * Turns loading broadcasts into LoadingHandler messages: a loading-result broadcast passes its
     * code and forced-loading flag on; a list-done broadcast either asks for a refetch or counts
     * down the latch for its list type.
     */
    private class LoadingMessagesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listContainer == null) {
                return;
            }
            if (intent.getAction().equals("com.ringcentralapp.android.MESSAGES_LOADING_RESULT")) {
                // A missing result code defaults to 1000, which only ends the loading state.
                int result = intent.getIntExtra("com.ringcentralapp.android.MESSAGES_LOADING_RESULT", 1000);
                Message msg = mLoadingHandler.obtainMessage();
                msg.what = result;
                msg.obj = intent.getBooleanExtra("IS_NEED_FORCE_SHOW_LOADING", false);
                mLoadingHandler.sendMessage(msg);
            } else if (isMessageListAction(intent)) {
                boolean result = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
                int listType = intent.getIntExtra("com.ringcentralapp.android.intent.extra.EXTRA_MESSAGE_LIST_TYPE", -1);

                // A failed sync or expand with error code -306 and a known list type is answered
                // by refetching that list (-2000) instead of counting it down.
                if (isMessagesISync(intent) && !result
                        && intent.getIntExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", 0) == -306
                        && listType != -1) {
                    Message msg = mLoadingHandler.obtainMessage();
                    msg.what = -2000;
                    msg.obj = listType;
                    mLoadingHandler.sendMessage(msg);
                } else {
                    // List types outside the latch, such as 10 or 20, are ignored. Otherwise the
                    // count goes down; when types 1, 2 and 9999 are all at or below zero, the
                    // counters are clamped and completion is sent with this broadcast's result.
                    if (latch.containsKey(listType)) {
                        Lock.lock();
                        try {
                            latch.get(listType).getAndDecrement();
                            boolean over = latch.get(1).get() <= 0 &&
                                    latch.get(2).get() <= 0 &&
                                    latch.get(9999).get() <= 0;
                            if (over) {
                                resertLatch();
                                sendCompletedMessage(result);
                            }
                        } finally {
                            Lock.unlock();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clamps negative counters back to zero and leaves positive ones alone: counts of 1, -1 and 0
     * become 1, 0 and 0.
     */
    private void resertLatch() {
        if (latch.get(1).get() <= 0) {
            latch.get(1).set(0);
        }
        if (latch.get(2).get() <= 0) {
            latch.get(2).set(0);
        }
        if (latch.get(9999).get() <= 0) {
            latch.get(9999).set(0);
        }
    }

    private void resetLatchToZero() {
        // Clears all three counters before a new round of list requests.
        latch.get(1).set(0);
        latch.get(2).set(0);
        latch.get(9999).set(0);

    }

    private static void sendCompletedBroadcast(Context ctx) {
        // Sends loading result 2000, which makes LoadingHandler requery the local list without
        // touching the pull state.
        ctx.sendBroadcast(new Intent("com.ringcentralapp.android.MESSAGES_LOADING_RESULT").putExtra("com.ringcentralapp.android.MESSAGES_LOADING_RESULT", 2000));
    }

    private void sendCompletedMessage(boolean result) {
        // Code -3000 with the success flag as a Boolean, the form LoadingHandler unboxes.
        Message msg = mLoadingHandler.obtainMessage();
        msg.what = -3000;
        msg.obj = result;
        mLoadingHandler.sendMessage(msg);
    }

    private boolean isMessageListAction(Intent intent) {
        // True for the get action and for the two actions isMessagesISync accepts.
        return intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_GET_MESSAGE_LIST_DONE") || isMessagesISync(intent);
    }

    private boolean isMessagesISync(Intent intent) {
        return intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_SYNC_MESSAGE_LIST_DONE")
                || intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_EXPAND_MESSAGE_LIST_DONE");
    }

    /**
     * Static, holding the fragment in a field; on -100 it leaves edit mode and dismisses progress
     * dialog 1.
     */
    static class MessageDeleteHandler extends Handler {
        private Fragment mFragment;

        public MessageDeleteHandler(Fragment frg) {
            mFragment = frg;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == -100) {
                ((MessagesFragment) mFragment).exitEditMode();
                ((MessagesFragment) mFragment).safeDismissDialog(1);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Analytics name for a call started from the context menu; a filter outside 11 to 14 gives an
     * empty string.
     */
    private String getFlurryNameSelectCallInContextMenu() {
        String name = "";

        int listMode = getCurrentMode();
        switch (listMode) {
            case 11:
                name = "Select Call in Context Menu of All Message";
                break;
            case 13:
                name = "Select Call in Context Menu of Voice";
                break;
            case 14:
                name = "Select Call in Context Menu of Fax";
                break;
            case 12:
                name = "Select Call in Context Menu of Text";
                break;
        }
        return name;
    }

    public static void showCannotUpdateToast(Activity activity) {

        if (cannotUpdateToast == null) {
            cannotUpdateToast = Toast.makeText(activity, activity.getResources().getString(
                    R.string.cannot_update_title), Toast.LENGTH_LONG);
        }
        // Below API level 14 the shared toast is cancelled before being shown again.
        if (Compatibility.getApiLevel() < 14) {
            cannotUpdateToast.cancel();
        }
        cannotUpdateToast.show();
    }

    public static void showCannotDeleteToast(Activity activity) {

        if (cannotDeleteToast == null) {
            cannotDeleteToast = Toast.makeText(activity, activity.getResources().getString(
                    R.string.cannot_delete_title), Toast.LENGTH_LONG);
        }
        if (Compatibility.getApiLevel() < 14) {
            cannotDeleteToast.cancel();
        }
        cannotDeleteToast.show();
    }

    private void setRightHeaderButtonEnabled(boolean flag) {
        if (null != mRCTitleBarWithDropDownFilter) {
            // Both the text and image variants of the right button are toggled together.
            mRCTitleBarWithDropDownFilter.setRightBtnEnabled(flag);
            mRCTitleBarWithDropDownFilter.setRightImageBtnEnabled(flag);
        }
    }

    private class SearchBarClearReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the search only when the broadcast names a tab other than Messages; a
            // broadcast without TAB_TAG changes nothing.
            if (intent.hasExtra("TAB_TAG")
                    && !IxleVanMain.MainActivities.Messages.toString()
                    .equals(intent.getStringExtra("TAB_TAG"))) {
                if (!searchBar.isEmpty()) {
                    searchBar.clearEditText();
                    searchBar.clearFocus();
                }
            }

        }
    }

    private class MessagesContentObserver extends ContentObserver {
        private Handler handler;

        public MessagesContentObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfQuery) {
            // Provider changes while paused are dropped; otherwise LoadingHandler gets 2000 and
            // requeries.
            if (!isPaused) {
                super.onChange(selfQuery);
                handler.sendEmptyMessage(2000);
            }
        }
    }

    /**
     * Looper thread running server list requests for pull refresh. Commands sent before its
     * handler exists are queued in mMessageList and replayed once run has created the handler.
     */
    private class RefreshMessageThread extends Thread {
        public final static int REFRESH_DATA = 1;
        public final static int UPREFRESH_DATA = 2;

        ArrayList<Integer> mMessageList = new ArrayList<Integer>();

        public RefreshMessageThread() {
            // The thread starts inside the constructor, so a sendMessage just after construction
            // usually finds no handler yet and queues the command.
            mMessageList.clear();
            start();
        }

        Handler mRefreshMsgThreadHandle;

        @Override
        public void run() {
            // The looper must exist before the Handler is created on this thread.
            Looper.prepare();
            mRefreshMsgThreadHandle = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case REFRESH_DATA:
                            // Down refresh reports a sync start, refreshes as a user action (so
                            // failures are broadcast) and requests a sync; up refresh loads older
                            // messages.
                            CrittercismTransactionUtils.setMessagesSyncManualOnDownRefresh(
                                    CrittercismTransactionUtils.Status.START);
                            refreshMessageListFromServer(mActivity, true);
                            syncMessages(mActivity);
                            break;
                        case UPREFRESH_DATA:
                            loadHistoryMessageListFromServer(mActivity);
                            break;
                    }
                }
            };

            // Replays commands queued before the handler existed, then clears the queue, before
            // entering the loop. Under the lock, so that no command is queued in between.
            Lock.lock();
            try {
                runCmd();
                clearCmd();
            } finally {
                Lock.unlock();
            }
            Looper.loop();
        }

        public void sendMessage(int code) {
            // Posts straight to the handler once it exists, otherwise queues the code; both paths
            // hold Lock, so a command cannot slip between the replay and the handler becoming
            // visible.
            Lock.lock();
            try {
                if (mRefreshMsgThreadHandle != null)
                    mRefreshMsgThreadHandle.sendEmptyMessage(code);
                else
                    insetCmd(code);
            } finally {
                Lock.unlock();
            }
        }

        private void insetCmd(int code) {
            Lock.lock();
            try {
                mMessageList.add(code);
            } finally {
                Lock.unlock();
            }
        }

        private void clearCmd() {
            Lock.lock();
            try {
                mMessageList.clear();
            } finally {
                Lock.unlock();
            }
        }

        private void runCmd() {
            // Each queued code goes through sendMessage, which now finds the handler set and posts
            // it.
            for (int code : mMessageList) {
                sendMessage(code);
            }
        }
    }

    /**
     * Cleared in onDestroy; LoadingHandler drops messages once it is false.
     */
    private boolean mActive = true;
    /**
     * Starts true, so the first empty query shows the spinner rather than the empty text until a
     * loading result arrives.
     */
    private boolean mIsLoading = true;
    private LoadingHandler mLoadingHandler = new LoadingHandler();
    /**
     * While true, query results are discarded and only the spinner shows; set through
     * LoadingHandler code -4000 and cleared by -3000.
     */
    private boolean mForceShowLoading = false;

    /**
     * Requests the newest messages for the current filter and counts successful requests in the
     * latch. A call not triggered by the user that comes before the refresh interval has passed
     * only broadcasts completion. If every request fails, a user-triggered call broadcasts an
     * error, and code 1000 ends loading.
     */
    private void refreshMessageListFromServer(Context context, boolean isActiveTrigger) {
        if (!isActiveTrigger && !MessageRefreshController.isTimeUp()) {
            sendCompletedBroadcast(context);
            EngLog.d(TAG, "getNewMessageList failed : Time limit ");
            return;
        }

        mIsLoading = true;
        boolean needRefreshFromLocalDB = true;
        resetLatchToZero();
        // The All filter on a non-fax tier asks for type 9999 (50 messages) first. If that reply
        // covers all types, only its success counts; otherwise types 1 and 2 (10 each) follow.
        // With 9999 and 2 succeeding and 1 failing, the counters become 1, 0 and 1, and two
        // list-done broadcasts finish the round.
        switch (mRCTitleBarWithDropDownFilter.getState()) {
            case 11:
                if (isFaxTier) {
                    final RestApiResult result1 = MessagesHandler.refreshMessageListByType(context, 1, 10);
                    // A reply covering all types ends the round here without raising any counter.
                    if(result1.listAllTypes){
                        if(result1.success){
                            needRefreshFromLocalDB = false;
                        }
                        break;
                    }
                    final RestApiResult result2 = MessagesHandler.refreshMessageListByType(context, 2, 10);
                    needRefreshFromLocalDB = result1.success || result2.success ? false : true;
                    Lock.lock();
                    if (result1.success)
                        latch.get(1).getAndIncrement();
                    if (result2.success)
                        latch.get(2).getAndIncrement();
                    Lock.unlock();
                } else {
                    final RestApiResult result1 = MessagesHandler.refreshMessageListByType(context, 9999, 50);
                    if(result1.listAllTypes){
                        if(result1.success){
                            needRefreshFromLocalDB = false;
                        }
                        break;
                    }
                    final RestApiResult result2 = MessagesHandler.refreshMessageListByType(context, 1, 10);
                    final RestApiResult result3 = MessagesHandler.refreshMessageListByType(context, 2, 10);

                    needRefreshFromLocalDB = result1.success || result2.success || result3.success ? false : true;

                    Lock.lock();
                    if (result1.success)
                        latch.get(9999).getAndIncrement();
                    if (result2.success)
                        latch.get(1).getAndIncrement();
                    if (result3.success)
                        latch.get(2).getAndIncrement();
                    Lock.unlock();

                }
                break;
            case 13:
                // Single-type filters use type 1 for voice, 2 for fax and 9999 for text; a counter
                // is raised only when the reply was not an all-types reply.
                RestApiResult result = MessagesHandler.refreshMessageListByType(context, 1, 10);
                if (result.success) {
                    if(!result.listAllTypes){
                        Lock.lock();
                        try{
                            latch.get(1).getAndIncrement();
                        }finally {
                            Lock.unlock();
                        }
                    }
                    needRefreshFromLocalDB = false;
                }
                break;
            case 14:
                result = MessagesHandler.refreshMessageListByType(context, 2, 10);
                if (result.success) {
                    if(!result.listAllTypes){
                        Lock.lock();
                        try{
                            latch.get(2).getAndIncrement();
                        }finally {
                            Lock.unlock();
                        }
                    }
                    needRefreshFromLocalDB = false;
                }
                break;
            case 12:
                result = MessagesHandler.refreshMessageListByType(context, 9999, 50);
                if (result.success) {
                    if(!result.listAllTypes){
                        Lock.lock();
                        try{
                            latch.get(9999).getAndIncrement();
                        }finally {
                            Lock.unlock();
                        }
                    }
                    needRefreshFromLocalDB = false;
                }
                break;

        }

        // Every request failed, so the error is shown for user-triggered refreshes and the loading
        // state ends.
        if (needRefreshFromLocalDB) {// send failed result to indicate fail to loading message list
            if (isActiveTrigger) {
                PullToRefresh.sendErrorBroadcastMessages(context, getCurrentMode());
            }
            mLoadingHandler.sendEmptyMessage(1000);
        }
    }

    /**
     * Loads older messages for the current filter, 15 per type under All, 20 for voice or fax
     * alone and 50 for text (20 for text under All). Any failed request broadcasts an error, while
     * successful ones are still counted so the latch can finish.
     */
    private void loadHistoryMessageListFromServer(Context context) {
        resetLatchToZero();
        switch (mRCTitleBarWithDropDownFilter.getState()) {
            case 11:
                if (isFaxTier) {
                    RestApiResult result1 = MessagesHandler.loadHistoryMessagesByType(context, 1, 15);
                    RestApiResult result2 = MessagesHandler.loadHistoryMessagesByType(context, 2, 15);

                    if (!result1.success || !result2.success) {
                        PullToRefresh.sendErrorBroadcastMessages(context, getCurrentMode());
                    }
                    Lock.lock();
                    try {
                        if (result1.success)
                            latch.get(1).getAndIncrement();
                        if (result2.success)
                            latch.get(2).getAndIncrement();
                    } finally {
                        Lock.unlock();
                    }

                } else {
                    RestApiResult result1 = MessagesHandler.loadHistoryMessagesByType(context, 9999, 20);
                    RestApiResult result2 = MessagesHandler.loadHistoryMessagesByType(context, 1, 15);
                    RestApiResult result3 = MessagesHandler.loadHistoryMessagesByType(context, 2, 15);

                    if (!result1.success || !result2.success || !result3.success) {
                        PullToRefresh.sendErrorBroadcastMessages(context, getCurrentMode());
                    }

                    Lock.lock();
                    try {
                        if (result1.success)
                            latch.get(9999).getAndIncrement();
                        if (result2.success)
                            latch.get(1).getAndIncrement();
                        if (result3.success)
                            latch.get(2).getAndIncrement();
                    } finally {
                        Lock.unlock();
                    }

                }
                break;
            case 13:
                RestApiResult result = MessagesHandler.loadHistoryMessagesByType(context, 1, 20);
                if (!result.success) {
                    PullToRefresh.sendErrorBroadcastMessages(context, getCurrentMode());
                    break;
                }
                Lock.lock();
                try {
                    latch.get(1).getAndIncrement();
                } finally {
                    Lock.unlock();
                }
                break;
            case 14:
                result = MessagesHandler.loadHistoryMessagesByType(context, 2, 20);
                if (!result.success) {
                    PullToRefresh.sendErrorBroadcastMessages(context, getCurrentMode());
                    break;
                }
                Lock.lock();
                try {
                    latch.get(2).getAndIncrement();
                } finally {
                    Lock.unlock();
                }
                break;
            case 12:
                result = MessagesHandler.loadHistoryMessagesByType(context, 9999, 50);
                if (!result.success) {
                    PullToRefresh.sendErrorBroadcastMessages(context, getCurrentMode());
                    break;
                }
                Lock.lock();
                try {
                    latch.get(9999).getAndIncrement();
                } finally {
                    Lock.unlock();
                }
                break;

        }
    }

    @Override
    public void onScreenRotation() {
        super.onScreenRotation();
    }
}
