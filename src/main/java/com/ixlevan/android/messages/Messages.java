/*
 * Shows the mailbox's messages in one list, narrowed by the filter bar to all, voicemail, fax or
 * text, with search, pull-down refresh, pull-up history loading, a per-row context menu and an
 * edit mode for bulk deletion. Server fetches run on RefreshMessageThread and raise the static
 * latch counters for each successful list request. LoadingMessagesReceiver counts done broadcasts
 * back down and, once none is above zero, posts -3000 so LoadingHandler requeries the provider.
 * Cursors reach the adapter through QueryHandler for the plain list or through mHandler for
 * searches, and both paths then pick the screen state with setViewState.
 */
package com.ixlevan.android.messages;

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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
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

import com.lorsatec.android.activity.NeedCheckPopUpDialogInterface;
import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiResult;
import com.lorsatec.android.restapi.messaging.MsgApiRest;
import com.lorsatec.android.restapi.messaging.legacy.MsgApiMsgSync;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.LaunchHelper;
import com.ixlevan.android.IxleVan;
import com.ixlevan.android.IxleVanApp;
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
import com.ixlevan.android.faxout.FaxOutMainActivity;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils;
import com.ixlevan.android.utils.ui.AnimationUtils;
import com.ixlevan.android.utils.ui.widget.ActivityManager;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.MessagesFilterBar;
import com.ixlevan.android.utils.ui.widget.NameTextView;
import com.ixlevan.android.utils.ui.widget.PullToRefresh;
import com.ixlevan.android.utils.ui.widget.RCMSlidingDrawer;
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
 * Tab activity that is its own callback target for the header buttons, the filter bar and the
 * pull-to-refresh container. The container reports a pull through onDownRefresh or onUpRefresh,
 * and reports the outcome through the matching Completed or Error callback.
 */
public class Messages extends RCMActivity implements
		View.OnCreateContextMenuListener, NeedCheckPopUpDialogInterface,
		HeaderViewBase.HeaderButtons, MessagesFilterBar.MessagesFilterCallback,
		PullToRefresh.RCRefreshOrLoadCompletedListener,
		PullToRefresh.RCRefreshOrLoadErrorListener, PullToRefresh.RCRefreshOrLoadListener {

	/**
	 * Header bar. Its right button toggles edit mode, and its left button, which is shown only in
	 * edit mode, selects every message for deletion.
	 */
	private HeaderViewBase mHeader;

	/**
	 * Filler view in the list footer. onUpRefresh sizes it so that the pull-up loading row sits at
	 * the bottom of the screen when the list is shorter than the screen. The completion and reset
	 * paths hide it again.
	 */
	private View spaceView;

	/**
	 * Footer row that shows the pull-up loading animation, or the load error text and icon. While
	 * it shows an error, tapping it clears mRefreshError and resets the pull-up state of the
	 * container.
	 */
	private LinearLayout mBottomRefreshLayout;
	
	/**
	 * Static, so every instance and every repeated failure reuses one toast instead of stacking
	 * new ones. The two show methods at the end of the class create it lazily.
	 */
	private static Toast cannotUpdateToast;
	
	private static Toast cannotDeleteToast;
	
	/**
	 * Row view holder. newView stores it as the row's tag, and bindView and onCreateContextMenu
	 * read it back, so the child views are looked up once per row view rather than on every bind.
	 */
	private static final class MessageListItemCache {

		NameTextView nameView;
		TextView timeView;
		TextView dateView;
		ImageView messageState;
		ProgressBar progressView;
		ImageView detailItemIcon;
	}

	/**
	 * Handler tied to the activity passed in. It receives the -100 message that deleteMessages
	 * posts two seconds after a bulk delete, then leaves edit mode and closes the deleting
	 * progress dialog. The cast means the activity passed in must be a Messages.
	 */
	static class MessageDeleteHandler extends Handler {

		private Activity mActivity;

		public MessageDeleteHandler(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// -100 is sent only from the finally block of deleteMessages. Because of that block,
			// edit mode ends even if the delete call threw.
			if (msg.what == -100) {
				((Messages) mActivity).exitEditMode();
				((Messages) mActivity).safeDismissDialog(1);
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Kept in a field so that MessageTabChangeReceiver can dismiss an open delete confirmation
	 * when the filter is switched from outside.
	 */
	protected AlertDialog mDeleteAlertDialog;

	/**
	 * Receives the plain list query that startQuery issues with token 106. It swaps the resulting
	 * cursor into the adapter and picks the view state for the result.
	 */
	public final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler() {
			super(getApplicationContext().getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.d("[RC]Messages", "onQueryComplete(token = " + token
						+ ")");
			}
			// A null cursor leaves the current list and view state exactly as they were.
			if (cursor == null) {
				MktLog.d("[RC]Messages",
						"onQueryComplete(): cursor==null; return");
				return;
			}
			// mAdapter is nulled at the end of onDestroy, so a query that finishes after that has
			// no owner for its cursor and closes it here.
			if (mAdapter == null) {
				if (!cursor.isClosed()) cursor.close();
				return;
			}

			MktLog.d("[RC]Messages", "onQueryComplete(): cursor count="
					+ cursor.getCount() + "mAdapter=" + mAdapter.getCount());

			// While a forced loading state is active, the result is thrown away, the filter
			// counters stay at zero and the spinner stays up. The flag is cleared by
			// LoadingHandler on -3000, or set from the -4000 message.
			if (mForceShowLoading && !isFinishing()) {
				clearFilterCounters();
				setViewState(2);
				if (!cursor.isClosed()) cursor.close();
			} else {
				
				if (!isFinishing()) {
					// Each completed query also asks the bound sync service to sync the current
					// mailbox. syncMessages does nothing before the service connects.
					syncMessages(Messages.this);
					if (mAdapter != null)
						mAdapter.changeCursor(cursor);
					try {
						if (mAdapter != null
								&& !mAdapter.getCursor().isClosed()) {
							// An empty list with no search text shows the no-data state (0) only
							// when no server load is pending. Otherwise -1000 asks LoadingHandler
							// to show the spinner, and it does so if mIsLoading is still true when
							// the message runs.
							if (searchBar.isEmpty() && mAdapter.getCursor().getCount() <= 0) {
								if (!mIsLoading) {
									setViewState(0);
								} else {
									mLoadingHandler.sendEmptyMessage(-1000);
								}
							} else {
								setViewState(1);
							}
						}
					} catch (Throwable error) {
						MktLog.e("[RC]Messages",
								"onQueryComplete process error: "
										+ error.getMessage());
					}
					// Watching the new cursor keeps the unread counters on the filter bar current
					// when rows change. The observer is null after onDestroy, which is why the
					// check is here.
					if (msgCounterObserver != null) {
						cursor.registerContentObserver(msgCounterObserver);
					}
				} else {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
				
				// A filter switch sets this flag when the search input had focus, because clearing
				// the cursor drops the focus. The flag is consumed once the new data arrives.
				if (mIsNeedKeepFoucsed) {
					searchBar.inputRequestFocus();
					mIsNeedKeepFoucsed = false;
				}
			}
		}
	}

	/**
	 * Main-thread handler for loading state codes. 1000 ends loading, 2000 requeries, -1000 shows
	 * the spinner if still loading, -3000 finishes a refresh, -2000 reissues a list request and
	 * -4000 sets the forced loading flag. The codes come from broadcasts, the content observer and
	 * the refresh methods.
	 */
	private final class LoadingHandler extends Handler {

		public void reset(){
			this.removeMessages(0);
		}
		
		@Override
		public void handleMessage(Message msg) {

			// onDestroy clears mActive, so codes still queued or broadcast late are dropped
			// instead of touching released views.
			if (mActive) {
				switch (msg.what) {
				// 1000 comes from sendErrorBroadcast through LoadingMessagesReceiver, or directly
				// from refreshMessageListFromServer when every request failed. It only ends the
				// loading phase, so a later empty result shows "no messages" instead of the
				// spinner.
				case 1000:
					mIsLoading = false;
					break;
				// 2000 comes from MessagesContentObserver when the messages table changes, or from
				// sendCompletedBroadcast when the refresh interval has not elapsed. It reruns the
				// current query or search.
				case 2000:
					mIsLoading = false;
					try {
						updateMessagesList();
						reset();
					} catch (Throwable error) {
						MktLog.e("[RC]Messages",
								"mLoadingHandler error: " + error.getMessage());
					}
					break;
				// Posted by onQueryComplete for an empty result while a load is pending.
				// mIsLoading is checked again because a 1000 or 2000 may have arrived first.
				case -1000:
					if (mIsLoading) {
						setViewState(2);
					}
					break;
				// Posted by sendCompletedMessage once every latch counter is back at or below
				// zero. It ends forced loading before requerying, so this query result is shown
				// rather than discarded.
				case -3000:
					mIsLoading = false;
					mForceShowLoading = false;
					try {
						updateMessagesList();
						reset();
					} catch (Throwable error) {
						MktLog.e("[RC]Messages",
								"mLoadingHandler error: " + error.getMessage());
					}
					
					// msg.obj holds the success flag of the last done broadcast, boxed by
					// sendCompletedMessage. It decides below whether the open pull is marked
					// refreshed or failed.
					boolean result = (Boolean) msg.obj;
					// State 2 is a pull-up in progress and state 4 a pull-down. A failed result
					// resets the control through the error broadcast; a success marks that
					// direction as refreshed.
					if(listContainer.getState() == 2 && !listContainer.isRefreshError()){
						if(!result){
							PullToRefresh.sendErrorBroadcastMessages(Messages.this, getCurrentMode());
						}else{
							listContainer.setUpRefreshed();
						}
					}else if(listContainer.getState() == 4 && !listContainer.isRefreshError()){
						if(!result){
							PullToRefresh.sendErrorBroadcastMessages(Messages.this, getCurrentMode());
						}else{
							listContainer.setDownRefreshed();
						}
					}
					break;
				// Retry path for a sync or expand broadcast that failed with error -306. A plain
				// list request is issued again for the same list type, with count 10 for types 1
				// and 2 and 50 for types 10, 20 and 9999. Any other type is requested with count
				// 0, so listType 9999 asks for 50 and type 2 for 10.
				case -2000:
					if (msg.obj != null && msg.obj instanceof Integer) {
						int listType = (Integer) msg.obj;
						int count = 0;
						if (isListTypeVoiceFax(listType)) {
							count = 10;
						} else if (isListTypeText(listType)) {
							count = 50;
						}
						MsgAPI.getInstance().getMessageList(Messages.this, listType, count);
					}
					break;
				// The list-loading result broadcast can carry -4000 as its code, with
				// IS_NEED_FORCE_SHOW_LOADING in obj. Negative latch counters are clamped at the
				// same time so the next round of counting starts from zero.
				case -4000:
					if(msg.obj != null){
						mForceShowLoading = (Boolean)msg.obj;
						resertLatch();
					}
					break;
				default:
					break;
				}
			}
		}
		
		private boolean isListTypeVoiceFax(int listType) {
			return listType == 1
				|| listType == 2;
		}
		
		private boolean isListTypeText(int listType) {
			return listType == 10
				|| listType == 20
				|| listType == 9999;
		}
	}

	/**
	 * Receives the search cursor that runQueryOnBackgroundThread posts from the filter worker
	 * thread with what 1. The adapter and views are then changed on the main thread.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				Cursor cursor = (Cursor) msg.obj;

				if (!isFinishing()) {
					if (mAdapter != null)
						mAdapter.changeCursor(cursor);
					try {
						if (mAdapter != null
								&& !mAdapter.getCursor().isClosed()) {
							// An empty result without search text shows the no-data state. A
							// search with no hits goes to state 1, which shows "no results found"
							// instead.
							if (searchBar.isEmpty()
									&& mAdapter.getCursor().getCount() <= 0) {
								if (searchBar.isEmpty()
										&& mAdapter.getCursor().getCount() == 0)
									setViewState(0); // no data
							} else {
								setViewState(1);
							}
						}
					} catch (Throwable error) {
						MktLog.e("[RC]Messages",
								"runQueryOnBackgroundThread process error: "
										+ error.getMessage());
					}
					cursor.registerContentObserver(msgCounterObserver);
				} else {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
				break;
			default:
				break;
			}
			
			// Runs for every message this handler gets, so the focus flag set by stateChanged is
			// consumed after a search result too.
			if(mIsNeedKeepFoucsed){
				searchBar.inputRequestFocus();
				mIsNeedKeepFoucsed = false;
			}
		}
	};

	private boolean mActive = true;
	/**
	 * Starts true so that the first empty query result shows the spinner rather than "no messages"
	 * while the first server fetch is still out.
	 */
	private boolean mIsLoading = true;
	/**
	 * When true, query results are discarded and the screen stays in the loading state with zeroed
	 * counters. onResume checks it before deciding whether to fetch.
	 */
	private boolean mForceShowLoading = false;

	/**
	 * Looper thread for the slow server calls. Command 1 runs a pull-down refresh followed by a
	 * sync, and command 2 loads older messages. The constructor starts the thread at once, so
	 * commands sent before run() has built its handler are queued in mMessageList and replayed.
	 */
	private class RefreshMessageThread extends Thread {

		Handler mRefreshMsgThreadHandle;
		ArrayList<Integer> mMessageList = new ArrayList<Integer>();

		public RefreshMessageThread() {
			mMessageList.clear();
			mRefreshMsgThreadHandle = null;
			start();
		}

		@Override
		public void run() {

			// Looper.prepare must run before the Handler below is created, because a Handler binds
			// to the Looper of the thread that creates it.
			Looper.prepare();

			mRefreshMsgThreadHandle = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						
						// Marks the start of the manual sync transaction. onUpRefreshCompleted and
						// onUpRefreshError record its end status.
						CrittercismTransactionUtils.setMessagesSyncManualOnDownRefresh(CrittercismTransactionUtils.Status.START);
						refreshMessageListFromServer(Messages.this, true);
						syncMessages(Messages.this);
						break;
					case 2:
						loadHistoryMessageListFromServer(Messages.this);
						break;
					default:
						break;
					}
				}
			};

			// Replays commands that arrived before the handler existed, then clears them, so each
			// queued command runs once after the Looper starts. Under the lock, so that no command
			// is queued in between.
			Lock.lock();
			try {
				runCmd();
				clearCmd();
			} finally {
				Lock.unlock();
			}

			// Blocks until the Looper is quit. onPause quits it, which ends this thread, and
			// onDownRefresh and onUpRefresh build a new thread once isAlive is false.
			Looper.loop();
		}

		/**
		 * Called from the main thread right after the constructor has started run(). Under the
		 * lock, either the handler already exists and gets the command, or the command is queued
		 * before run() replays the queue. Either way no command is lost between the two threads.
		 */
		public void sendMessage(int what) {
			Lock.lock();
			try {
				if (mRefreshMsgThreadHandle != null) {
					mRefreshMsgThreadHandle.sendEmptyMessage(what);
				} else {
					insetCmd(what);
				}
			} finally {
				Lock.unlock();
			}
		}

		/**
		 * Takes the lock again while sendMessage already holds it. This works only because
		 * ReentrantLock lets the owning thread lock more than once.
		 */
		private void insetCmd(int what) {
			Lock.lock();
			try {
				mMessageList.add(what);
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

		/**
		 * Called from run() with the lock held and the handler already set. Each sendMessage
		 * therefore posts straight to the handler and never appends to the list being iterated.
		 */
		private void runCmd() {
			for (int temp : mMessageList) {
				sendMessage(temp);
			}
		}
	}

	/**
	 * Static, so it is shared by every instance and by the refresh thread. It guards the command
	 * queue of RefreshMessageThread and the compound updates and checks on latch.
	 */
	private static final ReentrantLock Lock = new ReentrantLock();
	/**
	 * Number of successful server list requests per list type whose done broadcast has not yet
	 * arrived. The only keys are 9999, 2 and 1, and get on any other key returns null. Example:
	 * non-fax "all" with requests for 9999 and 1 succeeding and 2 failing gives {9999:1, 1:1,
	 * 2:0}; two done broadcasts bring every counter to 0 and trigger -3000.
	 */
	public static ConcurrentHashMap<Integer, AtomicInteger> latch = new ConcurrentHashMap<Integer, AtomicInteger>() {
		{
			putIfAbsent(9999, new AtomicInteger(0));
			putIfAbsent(2, new AtomicInteger(0));
			putIfAbsent(1, new AtomicInteger(0));
		}
	};
	/**
	 * Replaced by a new thread when the old one has died (after onPause) or has not yet created
	 * its handler.
	 */
	private RefreshMessageThread mRefreshMessageThread = null;
	/**
	 * A single thread, so a second bulk delete waits for the first to finish instead of running
	 * alongside it.
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	private LoadingHandler mLoadingHandler = new LoadingHandler();

	private MessagesFilterBar filterBar;

	private SearchBarView searchBar;

	private SearchBarClearReceiver mSearchBarClearReceiver;
	
	private MessageTabChangeReceiver mMessageTabChangedReceiver;

	private MessagesContentObserver m_MessagesContentObserver;
	
	private UpdateOrDeleteMessageReceiver m_UpdateOrDeleteMessageReceiver;

	private ListView mEditListView;

	private RelativeLayout mEditLayout;

	private Button mDeleteMessagesBtn;

	private RingOutAgent mRingOutAgent;

	private View mHeaderNothingView;

	private View mHeaderRefreshCtlImage;

	private TextView mHeaderRefreshCtlHeaderText;

	private TextView mHeaderRefreshCtlBottomText;

	private LinearLayout mHeaderLayout;

	private LinearLayout mNoMessagesIndicatorLayout;

	private TextView indicatorView;

	private ProgressBar mLoadingView;

	/**
	 * True while a pull-down refresh is running. setViewState and the pull callbacks use it to
	 * keep the "no messages" indicator hidden during the update.
	 */
	private boolean isInUpdating;

	private MessagesListAdapter mAdapter;

	private MessagesEditAdapter mEditAdapter;

	private PullToRefresh listContainer;

	private ChangeMainTabReceiver mChangeMainTabReceiver;

	private QueryHandler mQueryHandler;

	private boolean isEditMode;

	/**
	 * Number of checked rows at the time delete was pressed. It picks the singular or plural text
	 * in showDeleteDialog.
	 */
	private int mCheckNum;

	/**
	 * True when every row is checked or "clear all" was pressed. deleteMessages then deletes the
	 * whole edit list instead of the checked rows.
	 */
	private boolean isClearAll;

	private MessagesCountersObserver msgCounterObserver;
	
	/**
	 * Tier service type 4. It hides the text filter and the permission observer, colours the
	 * header, and limits the "all" refresh to list types 1 and 2.
	 */
	private boolean isFaxTier;
	
	private TextPermissionObserver textPermissionObserver;
	
	/**
	 * Null until the service connects and again after it disconnects or onDestroy unbinds it.
	 * Every sync call checks for null first.
	 */
	private LocalSyncService.LocalSyncBinder syncService;
	
	private LoadingMessagesReceiver m_MessagesLoadingReceiver;
	
	private LoadingMessagesReceiver m_MessagesResyncLoadingReceiver;
	
	/**
	 * Set by the error callbacks of either pull direction. While it is set, a tap on the header or
	 * footer error row resets that direction.
	 */
	private boolean mRefreshError = false;

	/**
	 * What code of timeout_handler. It re-enables the header 300 ms after a too-quick second tap
	 * on the edit button.
	 */
	private final int MSG_TIMEOUT = 123;

	/**
	 * Set when a filter switch happens while the search input has focus. The next result handler
	 * gives the focus back and clears the flag.
	 */
	private boolean mIsNeedKeepFoucsed;
	
	/**
	 * The first sync runs as soon as the bind in onCreate connects, with the service itself as the
	 * context.
	 */
	private ServiceConnection syncSvcConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {

			syncService = (LocalSyncService.LocalSyncBinder) rawBinder;
			syncMessages(syncService.getService());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			syncService = null;
			EngLog.d("[RC]Messages", "Sync service disconnected.");
		}
	};

	/**
	 * Builds the screen, wires the list, header, footer and edit views, binds the sync service,
	 * restores the saved filter and registers every receiver and observer. initViews must run
	 * after listContainer exists because it reads the container's list and bottom layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MktLog.i("[RC]Messages", "messages screen oncreate");
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(this);

		LinearLayout messageLayout = (LinearLayout) inflater.inflate(
				R.layout.messages, null);
		listContainer = (PullToRefresh) inflater.inflate(R.layout.pull_to_refresh, null);
		listContainer.setMessageMode();
		// Without the REST API there is no history loading, so pulling up is switched off.
		if(!UserInfo.isRestApiEnabled(this)){
			listContainer.setCannotPullUpToRefresh();
		}		
		messageLayout.addView(listContainer);
		setContentView(messageLayout);

		// Also sets mNoMessagesIndicatorLayout and filterBar, which the indicator lookups and the
		// state restore below use.
		initViews();

		mEditListView = (ListView) findViewById(R.id.messages_edit_listview);
		Compatibility.setOverscrollFooterToListView(mEditListView, "[RC]Messages");
		mEditLayout = (RelativeLayout) findViewById(R.id.messages_edit_layout);
		mDeleteMessagesBtn = (Button) findViewById(R.id.messages_delete_btn);
		mDeleteMessagesBtn.setEnabled(false);
		mDeleteMessagesBtn.setText("Delete");
		mDeleteMessagesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selecting every row counts as clearing all. With 5 rows and 5 checked,
				// isClearAll becomes true and the whole list is deleted.
				mCheckNum = mEditAdapter.reCheckedNum();
				isClearAll = (mCheckNum == mEditAdapter.getCount());
				MktLog.i(
						"[RC]Messages",
						"Message press delete button in message Edit screen mCheckNum="
								+ mCheckNum);
				showDeleteDialog();
			}
		});
		isEditMode = false;

		isInUpdating = false;

		this.mQueryHandler = new QueryHandler();

		this.mAdapter = new MessagesListAdapter();

		LinearLayout mHeaderSearchLayout = (LinearLayout) inflater.inflate(
				R.layout.search_bar_and_header_view, null);
		mHeaderLayout = (LinearLayout) mHeaderSearchLayout
				.findViewById(R.id.refresh_control_header);
		// Tapping the pull-down error row brings the indicator back, hides the row and marks the
		// pull-down as finished.
		mHeaderLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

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
		mHeaderRefreshCtlImage = mHeaderLayout
				.findViewById(R.id.refresh_control_image);
		mHeaderRefreshCtlHeaderText = (TextView) mHeaderLayout
				.findViewById(R.id.refresh_control_header_text);
		mHeaderRefreshCtlBottomText = (TextView) mHeaderLayout
				.findViewById(R.id.refresh_control_bottom_text);

		searchBar = (SearchBarView) mHeaderSearchLayout
				.findViewById(R.id.messagesSearchBar);
		searchBar.setAdapter(mAdapter);
		searchBar.setFocusable(true);
		searchBar.setFocusableInTouchMode(true);

		LinearLayout mBottomLayout = (LinearLayout) inflater.inflate(
				R.layout.pull_up_refresh, null);
		spaceView = mBottomLayout.findViewById(R.id.fill_white_space);
		mBottomRefreshLayout = (LinearLayout) mBottomLayout
				.findViewById(R.id.pull_up_refresh_layout);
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
		mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text)
				.setVisibility(View.GONE);
		mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image)
				.setVisibility(View.VISIBLE);
		AnimationUtils.StartLoadingAnimation(
				(ImageView) mBottomRefreshLayout
						.findViewById(R.id.refresh_control_up_image), this);
		((TextView) mBottomRefreshLayout
				.findViewById(R.id.refresh_control_up_header_text))
				.setText(R.string.refresh_control_header_loading);

		// The search bar sits in the list header, so message rows start at adapter position 1.
		// Item clicks subtract 1 and the context menu skips position 0.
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

		mRingOutAgent = new RingOutAgent(this);

		// Bound on the application context, and onDestroy unbinds on the same context, since
		// unbinding must use the context that bound.
		getApplicationContext().bindService(
				new Intent(Messages.this, LocalSyncService.class),
				syncSvcConn, Context.BIND_AUTO_CREATE);
		
		// Created before clarifyCounters so that the query handlers can register it on the first
		// cursor.
		msgCounterObserver = new MessagesCountersObserver();
		clarifyCounters();
		isFaxTier = 4 == UserInfo.getTierServiceType(this);
		boolean shouldDismissStateRestore = getIntent().getBooleanExtra(
				"shouldDismissStateRestore", false);

		// The filter is restored from shared preferences written in onSaveInstanceState, and -1
		// means nothing was saved. A caller can skip this with the shouldDismissStateRestore
		// extra.
		if (!shouldDismissStateRestore) {
			SharedPreferences preferences = getSharedPreferences(
					"com.ringcentralapp.android.messages", MODE_PRIVATE);

			int viewstate = preferences.getInt(
					"state", -1);
			// fall back to "all" if the text filter is not available
			if(viewstate != -1) {
				if(viewstate == 4 && !filterBar.isTextVisible()){
					viewstate = 1;
				}
				filterBar.verifyState(viewstate);
				filterBar.setFiltered(viewstate);

				// Runs stateChanged, which reloads the list with the filter state just restored,
				// whatever that state is.
				onAllClicked();
			}
		}

		// Inside the tab host, the search bar is excluded from the sliding drawer's gestures so
		// typing and selecting text do not drag the drawer.
		Activity parent = getParent();
		if (parent != null) {
			RCMSlidingDrawer aboveLayout = (RCMSlidingDrawer) parent
					.findViewById(R.id.tab_manager);
			if (aboveLayout != null && searchBar != null) {
				aboveLayout.addIgnoredView(searchBar);
			}
		}

		registerReceiverInCreate();
		
		// Any scroll state change hides the soft keyboard if a view has focus.
		listContainer.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				InputMethodManager inputManager = (InputMethodManager)IxleVanApp.getContextRC().
				         getSystemService(Context.INPUT_METHOD_SERVICE);
				if(getWindow().getCurrentFocus() != null)
					inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),0);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// Although the name says resume, these are registered once here and released in onDestroy
		// through unRegisterReceiverAndObserverInPause.
		registerReceiverAndObserverInResume();
	}
	
	/**
	 * Watches the mailbox's service extension info. When text permission is granted the text
	 * filter appears. When it is lost while the text filter (4) is active, the list first switches
	 * to "all" and reloads, and then the text filter is hidden.
	 */
	private void registerTextPermissionObserver(long currentMailboxId) {
		textPermissionObserver = new TextPermissionObserver(new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(TextPermissionControl.getInstance().isAccountHasTextPermission(Messages.this)){
					filterBar.setTextVisibility(true);
				}else{
					if(4 == getCurrentMode()){
						filterBar.verifyState(1);
						filterBar.setFiltered(1);
						onAllClicked();
					}
					filterBar.setTextVisibility(false);
				}
			}
		});
		getContentResolver().registerContentObserver(UriHelper.getUri("service_extension_info", currentMailboxId), false, textPermissionObserver);
	}


	/**
	 * The content observer watches the messages URI and its descendants and is delivered on
	 * mLoadingHandler, which turns a change into a 2000 requery. The receiver collects the get,
	 * sync and expand list done broadcasts that count the latch down.
	 */
	private void registerReceiverAndObserverInResume() {
		m_MessagesContentObserver = new MessagesContentObserver(mLoadingHandler);
		
		getContentResolver().registerContentObserver(UriHelper.getUri("messages"), true, m_MessagesContentObserver);
		m_MessagesLoadingReceiver = new LoadingMessagesReceiver();
		IntentFilter messagesLoadingIntent = new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_GET_MESSAGE_LIST_DONE");
		messagesLoadingIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_SYNC_MESSAGE_LIST_DONE");
		messagesLoadingIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_EXPAND_MESSAGE_LIST_DONE");
        registerReceiver(m_MessagesLoadingReceiver, messagesLoadingIntent);
		
	}
	
	private void unRegisterReceiverAndObserverInPause(){
		if (m_MessagesContentObserver != null) {
			getContentResolver().unregisterContentObserver(m_MessagesContentObserver);
			m_MessagesContentObserver = null;
		}
		if(m_MessagesLoadingReceiver != null){
			unregisterReceiver(m_MessagesLoadingReceiver);
			m_MessagesLoadingReceiver = null;
		}

	}

	/**
	 * Registers the receivers that live for the whole activity: external filter switches, search
	 * clearing, update and delete results, main tab changes, list-loading results and, outside the
	 * fax tier, the text permission observer.
	 */
	private void registerReceiverInCreate() {
		mMessageTabChangedReceiver = new MessageTabChangeReceiver();
		registerReceiver(mMessageTabChangedReceiver, new IntentFilter("com.ringcentralapp.android.messages.ACTION_SWITCH_MESSAGES_TAB"));
		mSearchBarClearReceiver = new SearchBarClearReceiver();
		IntentFilter searchIntent = new IntentFilter("com.ringcentralapp.android.messages.Messages.searchBar");
		registerReceiver(mSearchBarClearReceiver, searchIntent);
		m_UpdateOrDeleteMessageReceiver = new UpdateOrDeleteMessageReceiver(new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// -101 and -102 come from UpdateOrDeleteMessageReceiver and show the "cannot
				// delete" and "cannot update" toasts.
				if(msg.what == -101){
					showCannotDeleteToast(Messages.this);
				}else if(msg.what == -102){
					showCannotUpdateToast(Messages.this);
				}
			}
		});
		IntentFilter updateOrDeleteIntent = new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_DELETE_MESSAGE_DONE");
		updateOrDeleteIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_SET_READ_STATUS_DONE");
		updateOrDeleteIntent.addAction("com.ringcentralapp.android.intent.action.ACTION_BATCH_SET_READ_STATUS_DONE");
        registerReceiver(m_UpdateOrDeleteMessageReceiver, updateOrDeleteIntent); 
		mChangeMainTabReceiver = new ChangeMainTabReceiver();
		IntentFilter intentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED");
		registerReceiver(mChangeMainTabReceiver, intentFilter);
		
        // The null check keeps this receiver from being registered twice on the same instance.
        // onDestroy unregisters it.
        if (m_MessagesResyncLoadingReceiver == null) {
        	m_MessagesResyncLoadingReceiver = new LoadingMessagesReceiver();
			IntentFilter messagesLoadingIntent = new IntentFilter("com.ringcentralapp.android.MESSAGES_LOADING_RESULT");
	        registerReceiver(m_MessagesResyncLoadingReceiver, messagesLoadingIntent);
		}
        if(!isFaxTier){
        	registerTextPermissionObserver(CurrentUserSettings.getSettings().getCurrentMailboxId());
        }
	}

	/**
	 * Reattaches the filter callback, applies a forced switch to "all" requested through the
	 * application, and then either keeps the spinner up in forced loading or asks the server for
	 * new messages, syncs and requeries.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		this.isPaused = false;
		
		if(filterBar != null){
			filterBar.setMessagesCallback(this);
		}
		
		if (!isFaxTier) {
			if (filterBar != null) {
				if (filterBar.isCheckedState())
					filterBar.setFiltered(getCurrentMode());
				if (filterBar.isAllChecked())
					filterBar.setFilterOnCheckedState(getCurrentMode());
			}
		} else {
			mHeader.setHeaderBackgroundResource(R.drawable.bg_action_bar_blue);
		}

		IxleVanApp rcapp = (IxleVanApp) getApplication();
		// The application flag is a one-shot request: it is cleared right after the switch so
		// later resumes keep the user's filter.
		if (rcapp.mIsForceSwitchToMessageAll) {
			filterBar.verifyState(1);
			filterBar.setFiltered(1);
			onAllClicked();

			rcapp.setIsForceSwitchToMessageAll(false);
		}

		if(mForceShowLoading){
			if (mAdapter.getCursor() != null) {
				mAdapter.changeCursor(null);
			}
			clearFilterCounters();
			setViewState(2);
		}else{
			// Passing false means the server is contacted only when MessageRefreshController
			// reports its interval has elapsed. Otherwise only a completed broadcast is sent, and
			// it leads to a 2000 requery.
			refreshMessageListFromServer(this, false);
			syncMessages(this);
			updateMessagesList();
		}
		
		if(mHeader != null){
			mHeader.registerTopMenuObserver(this);
		}
	}

	/**
	 * Quitting the refresh Looper ends RefreshMessageThread, so no server work is started for a
	 * paused screen. The next pull makes a new thread. Message notifications are cleared because
	 * the list is on screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mRefreshMessageThread != null && mRefreshMessageThread.isAlive()) {
			if (mRefreshMessageThread.mRefreshMsgThreadHandle != null) {
				if (mRefreshMessageThread.mRefreshMsgThreadHandle.getLooper() != null) {
					mRefreshMessageThread.mRefreshMsgThreadHandle.getLooper()
							.quit();
				}
			}
		}
		
		this.isPaused = true;
		MktLog.i("[RC]Messages", "message cancel all notification");
		MessagesNotification.cancelAll(this);
		if(mHeader != null){
			mHeader.unregisterTopMenuObserver(this);
		}
	}

	/**
	 * mActive is cleared first so queued LoadingHandler codes are dropped. Then the handlers,
	 * receivers, observers, container, sync binding and cursor are released. mAdapter is nulled
	 * last, which makes a late onQueryComplete close its own cursor.
	 */
	@Override
	protected void onDestroy() {
		MktLog.i("[RC]Messages", "onDestroy()");
		super.onDestroy();
		mActive = false;
		try {
			mLoadingHandler.reset();
		} catch (Throwable error) {
			QaLog.e("[RC]Messages", "onDestroy() error: " + error.getMessage());
		}	
		unRegisterReceiverAndObserverInPause();
		
		try {
			if(deleteHandler != null)
				deleteHandler.removeCallbacksAndMessages(null);
		} catch (Throwable th) {
			MktLog.e("[RC]Messages", "deleteHandler removeCallbacksAndMessages"
					, th);
		}
		if (mSearchBarClearReceiver != null) {
			unregisterReceiver(mSearchBarClearReceiver);
			mSearchBarClearReceiver = null;
		}
		
		if(mMessageTabChangedReceiver != null){
			unregisterReceiver(mMessageTabChangedReceiver);
			mMessageTabChangedReceiver = null;
		}
		if (m_UpdateOrDeleteMessageReceiver != null) {
			unregisterReceiver(m_UpdateOrDeleteMessageReceiver);
			m_UpdateOrDeleteMessageReceiver = null;
		}
		if (mChangeMainTabReceiver != null) {
			unregisterReceiver(mChangeMainTabReceiver);
			mChangeMainTabReceiver = null;
		}
		if (m_MessagesResyncLoadingReceiver != null) {
			unregisterReceiver(m_MessagesResyncLoadingReceiver);
			m_MessagesResyncLoadingReceiver = null;
		}
		
		if (!isFaxTier && textPermissionObserver != null) {
			getContentResolver().unregisterContentObserver(textPermissionObserver);
			textPermissionObserver = null;
		}		
		if (listContainer != null) {
			listContainer.unregister();
			listContainer.setAdapter(null);
			listContainer.setOnCreateContextMenuListener(null);
			listContainer.setOnItemClickListener(null);
			listContainer.onDestroy();
			listContainer = null;
		}
		if(mAdapter != null && mAdapter.getCursor() != null)
			mAdapter.getCursor().unregisterContentObserver(msgCounterObserver);
		// With the observer nulled, onQueryComplete stops registering it on new cursors.
		msgCounterObserver = null;
		mRingOutAgent = null;
		try {
			// Unbinding happens only after a connection, and the connection object is dropped so
			// it cannot be reused.
			if (syncService != null) {
				getApplicationContext().unbindService(syncSvcConn);
				syncService = null;
				syncSvcConn = null;
			}
		} catch (Throwable error) {
			QaLog.e("[RC]Messages", "onDestroy() error: " + error.getMessage());
		}
		try {
			if (mAdapter != null) {
				Cursor cursor = mAdapter.getCursor();
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} catch (Throwable error) {
			QaLog.e("[RC]Messages", "onDestroy1() error: " + error.getMessage());
		}
		mAdapter = null;
	}

	/**
	 * The filter state goes to shared preferences rather than the bundle, so onCreate can read it
	 * back even on a fresh start.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		int state = filterBar.getState();
		SharedPreferences preferences = getSharedPreferences(
				"com.ringcentralapp.android.messages", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("state", state).apply();

		super.onSaveInstanceState(savedInstanceState);

	}

	/**
	 * Inside the main tab activity, Back is handled by the parent so it controls the tabs.
	 */
	@Override
	public void onBackPressed() {
		Activity parent = getParent();
		if (parent != null && parent instanceof IxleVan) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The search key scrolls to the top and focuses the search bar, and it is swallowed in edit
	 * mode. Back is offered first to the search bar outside edit mode; in edit mode its down event
	 * leaves edit mode. Everything else goes to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
				&& (event.getRepeatCount() == 0) && (!isEditMode)) {
			listContainer.setSelection(0);
			searchBar.setFocusable();
			return true;
		}
		else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && isEditMode) {
			return true;	//consume the event
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !isEditMode && event.getAction() != KeyEvent.ACTION_UP) {
			boolean processBackEvent = searchBar.processBackEvent(true);
			if (processBackEvent) {
				return true;
			}
			
		}else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && isEditMode) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				exitEditMode();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The header keeps the plain background unless the filter bar is hidden, in which case the
	 * blue background is used.
	 */
	private void initViews() {
		mHeader = (HeaderViewBase) findViewById(R.id.header);
		mHeader.setButtonsClickCallback(this);
		setRightHeaderButtonEnabled(true);

		listContainer.getListView().setOnCreateContextMenuListener(this);
		listContainer.getListView().setCacheColorHint(0);
		listContainer.getListView().clearDisappearingChildren();
		mNoMessagesIndicatorLayout = listContainer.getBottomLayout();

		filterBar = (MessagesFilterBar) findViewById(R.id.messagesFilterControl);
		if (filterBar.isNeedToHideMessageFilterBar()) {
			mHeader.setBackgroundResource(R.drawable.bg_action_bar_blue);
		}
		setListContainerListen();
	}

	/**
	 * Item clicks read the row under the cursor. Text and pager messages open TextMessages, and
	 * other messages open MessageDetailActivity with the count and position shifted by one for the
	 * header row. For example, adapter position 3 is passed as message position 2.
	 */
	private void setListContainerListen() {
		listContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				QaLog.d("[RC]Messages", "onItemClick(): position = "
						+ position + "; id = " + id);
				addEventDetailFurry(1);

				try {
					Cursor c = listContainer.getCursor();
					if (c != null) {
						MessageItem mi = MessagesQuery.readMessageItem(Messages.this, c);

						if (mi == null) {
							MktLog.e("[RC]Messages", "onItemClick(): position = "
											+ position + "; id = " + id + ", failed, mi is null.");
							return;
						}

						if (MessagePOJO.MessageType.SMS.equals(mi.messageType) || MessagePOJO.MessageType.PAGER.equals(mi.messageType)) {
							startTextMessages(mi);
						} else {
							startMessageDetail(mi, parent.getCount() - 1,
									position - 1);
						}
					}
				} catch (Exception e) {
					MktLog.e("[RC]Messages", "onItemClick(): position = "
							+ position + "; id = " + id + ", failed : "
							+ e.toString());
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

		// A touch down hides the keyboard and clears the search focus 100 ms later. It returns
		// false so scrolling and clicks still reach the list.
		listContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm != null){
						imm.hideSoftInputFromWindow(listContainer.getWindowToken(), 0);
					}
					if(searchBar!=null){
						Handler handler = new Handler();
						handler.postDelayed(new Runnable(){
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
	 * TextMessages receives 1 as its origin when the "all" filter is active and 4 for any other
	 * filter. The row is addressed by a mailbox-scoped messages URI.
	 */
	private void startTextMessages(MessageItem mi) {
		Intent intent = new Intent();
		intent.setClass(Messages.this, TextMessages.class);
		int listMode = getCurrentMode();
		if(listMode == 1){
			intent.putExtra("com.ringcentralapp.android.intent.extra.TextMessaes_from", 
					1);
		}else{
			intent.putExtra("com.ringcentralapp.android.intent.extra.TextMessaes_from", 
					4);
		}
		Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId(), mi._id);
		
		intent.setData(uri);
		intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_TYPE",
				mi.messageType.getValue());
		startActivity(intent);
	}

	private void startMessageDetail(MessageItem mi, int messagesCount,
			int messagePosition) {

		Intent intent = new Intent();
		intent.setClass(Messages.this, MessageDetailActivity.class);
		intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGE_ID", mi.msgId);
		intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGE_POSITION",
				messagePosition);
		intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_COUNT", messagesCount);
		intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_LIST_MODE",
				getCurrentMode());
		intent.putExtra("com.ringcentralapp.android.intent.extra.SEARCH_INFO", searchBar
				.getSearchInputText().toString());
		startActivity(intent);
	}

	/**
	 * Unread counters are refreshed first. Without search text the async provider query runs, and
	 * with search text the search bar reruns its search, which returns through
	 * runQueryOnBackgroundThread.
	 */
	synchronized void updateMessagesList() {
		clarifyCounters();
		int senderMode = getCurrentMode();
		MktLog.i("[RC]Messages", "updateMessagesList(): senderMode = " + senderMode);

		if (searchBar.isEmpty()) {
			startQuery();
		} else {
			searchBar.search();
		}
	}

	// state: 0 - no data, 1 - list shown, 2 - loading
	private void setViewState(int state) {
		LinearLayout.LayoutParams lpWrap = null; 
		LinearLayout.LayoutParams lpFillParent = null;

		switch (state) {
		case 0:
			listContainer.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);

			listContainer.setCanPull();
			
			// During a pull-down the "no messages" text stays hidden so it does not flash under
			// the updating header.
			indicatorView.setVisibility(isInUpdating ? View.GONE
					: View.VISIBLE);
			lpWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp =  (LinearLayout.LayoutParams) listContainer.getListView()
					.getLayoutParams();
			// Layout params are replaced only when they differ, which avoids an extra layout pass
			// on every query.
			if(lp == null || lpWrap.height != lp.height || lpWrap.width != lp .width ) {
				listContainer.getListView()
					.setLayoutParams(lpWrap);
			}
			listContainer.getListView().setVisibility(View.VISIBLE);
			searchBar.setVisibility(View.GONE);
			int currentMode = getCurrentMode();
			switch (currentMode) {
			case 1:
				indicatorView.setText(R.string.messages_no_messages);
				break;
			case 2:
				indicatorView.setText(R.string.messages_no_voicemail);
				break;
			case 3:
				indicatorView.setText(R.string.messages_no_fax);
				break;
			case 4:
				indicatorView.setText(R.string.messages_no_text);
				break;
			default:
				indicatorView.setText(R.string.messages_no_messages);
				break;
				
			}
			// With nothing listed there is nothing to edit, so the edit button is disabled.
			setRightHeaderButtonEnabled(false);
			break;

		// The loading state hides the list, the footer and the indicator, and blocks pulling, so
		// no refresh can start under the spinner.
		case 2:
			listContainer.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.VISIBLE);
			indicatorView.setVisibility(View.GONE);
			listContainer.getListView().setVisibility(View.GONE);
			mBottomRefreshLayout.setVisibility(View.GONE);
			listContainer.setCannotPull();

			setRightHeaderButtonEnabled(false);		
			break;
		case 1:
			mLoadingView.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
			searchBar.setVisibility(View.VISIBLE);

			listContainer.setCanPull();
			
			// In state 1 a zero-row cursor can only come from a search, because the no-search case
			// goes to state 0. Outside a pull-down it shows "no results found".
			if(mAdapter.getCursor() != null && mAdapter.getCursor().getCount() == 0 && !isInUpdating){	

				indicatorView.setText(R.string.messages_no_results_found);
				indicatorView.setVisibility(View.VISIBLE);

				setRightHeaderButtonEnabled(false);	
				
				lpWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				listContainer.getListView().setLayoutParams(lpWrap);
				listContainer.getListView().setVisibility(View.VISIBLE);
				
			}else{
				// Rows are on screen, so a later empty result should no longer be treated as still
				// loading.
				mIsLoading = false;
				
				indicatorView.setVisibility(View.GONE);

				setRightHeaderButtonEnabled(true);
				listContainer.getListView().setVisibility(View.VISIBLE);
				lpFillParent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				lp =  (LinearLayout.LayoutParams) listContainer.getListView()
						.getLayoutParams();
				if(lp == null || (lpFillParent.height != lp.height || lpFillParent.width != lp .width)) {
					listContainer.getListView()
						.setLayoutParams(lpFillParent);
				}
			}


			break;
		default:
			break;
		}
	}

	/**
	 * Cursor adapter for the main list, with rows inflated from message_list_item_main. Its cursor
	 * is replaced from QueryHandler, mHandler and stateChanged.
	 */
	private class MessagesListAdapter extends ResourceCursorAdapter {

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			MktLog.d("[RC]Messages", "runQueryOnBackgroundThread(): start...");
			Cursor cursor = MessagesQuery.startMsgListQuery(Messages.this,
					getCurrentMode(), getSelection(constraint));

			Message msg = mHandler.obtainMessage(
					1, cursor);
			mHandler.sendMessage(msg);

			return cursor;
		}

		private String getSelection(CharSequence constraint) {
			if (constraint != null && !TextUtils.isEmpty(constraint)) {
				return constraint.toString();
			} else {
				return null;
			}
		}

		public MessagesListAdapter() {
			super(Messages.this, R.layout.message_list_item_main, null);
		}

		/**
		 * A change in the current cursor's content reruns the same query or search that
		 * updateMessagesList would, without the counter refresh.
		 */
		@Override
		protected void onContentChanged() {

			MktLog.w("[RC]Messages",
					"MessagesListAdapter -> onContentChanged()");
			if (searchBar.isEmpty()) {
				startQuery();
			} else {
				searchBar.search();
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);

			MessageListItemCache itemCache = new MessageListItemCache();
			itemCache.nameView = (NameTextView) view
					.findViewById(R.id.name);
			itemCache.timeView = (TextView) view.findViewById(R.id.label);
			itemCache.dateView = (TextView) view.findViewById(R.id.date);
			itemCache.messageState = (ImageView) view
					.findViewById(R.id.presence);
			itemCache.progressView = (ProgressBar) view
					.findViewById(R.id.progress);
			itemCache.detailItemIcon = (ImageView) view
					.findViewById(R.id.message_detail_item_icon);

			view.setTag(itemCache);

			return view;
		}

		/**
		 * The second line shows, in order of precedence: voicemail duration, fax page count, a
		 * delivery or sending failure, "sending" for an outgoing text with sendStatus 2, a REST
		 * error on a text, or the text subject. A fax with duration 3 uses the plural pages
		 * string, and a fax with 1 uses the singular one.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			try {
				MessageListItemCache itemView = (MessageListItemCache) view
						.getTag();

				MessageItem mi = MessagesQuery.readMessageItem(context, cursor);
				
				boolean isValid = false;
				// Column 17 is read as a count, and any value above zero marks the row valid for
				// the detail arrow.
				int valid = cursor.getInt(17);
				
				if(valid > 0){
					isValid = true;
				}

				setDisplayName(mi, itemView);

				if (mi.messageType.equals(MessagePOJO.MessageType.VOICE)) {
					String duration = LabelsUtils.getLengthLabel(mi.duration);

					itemView.timeView.setText(duration);
				} else if (mi.messageType.equals(MessagePOJO.MessageType.FAX)) {
					String s = null;
					if (mi.duration > 1) {

						s = getResources().getString(R.string.fax_pages,
								mi.duration);
					} else {
						s = getResources().getString(R.string.fax_page,
								mi.duration);
					}
					itemView.timeView.setText(s);
				} else if(mi.messageStatus != null&&(mi.messageStatus.equals("DeliveryFailed")||mi.messageStatus.equals("SendingFailed"))) {
					itemView.timeView.setText(R.string.message_send_failure);
				} else if ((mi.messageType.equals(MessagePOJO.MessageType.SMS) || mi.messageType.equals(MessagePOJO.MessageType.PAGER)) && mi.sendStatus == 2 && mi.direction == 1) {
					itemView.timeView.setText(R.string.message_sending);
				} else if (mi.restErrorCode != 0 && (mi.messageType.equals(MessagePOJO.MessageType.SMS) || mi.messageType.equals(MessagePOJO.MessageType.PAGER))) {
					itemView.timeView.setText(R.string.message_send_failure);
				} else if (mi.messageType.equals(MessagePOJO.MessageType.SMS) || mi.messageType.equals(MessagePOJO.MessageType.PAGER)) {
					itemView.timeView.setText(mi.subject);
				}

				itemView.dateView.setText(LabelsUtils.getRelativeDateLabel(
						mi.timeInMillis));
				setDetailIcon(mi, itemView, isValid);
				setMessageIcon(mi, itemView);
			} catch (Throwable error) {
				// Errors are caught per row so one unreadable row does not break binding of the
				// rest.
				MktLog.e("[RC]Messages", "bindView() error", error);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = super.getView(position, convertView, parent);

			return view;
		}

		private void setDisplayName(MessageItem mi,
				MessageListItemCache itemView) {
				itemView.nameView.setText(mi.displayName);
		}

		/**
		 * The arrow is hidden only for invalid rows that are not groups. INVISIBLE keeps its
		 * space, so rows stay aligned. Group rows open the recipients screen and other rows open
		 * the event detail for the row's URI.
		 */
		private void setDetailIcon(final MessageItem mi,
				MessageListItemCache itemView, boolean isValid) {

			boolean showDetailIcon = true;

			if (!isValid && mi.groupType != 1) {
				showDetailIcon = false;
			}

			itemView.detailItemIcon
					.setVisibility(showDetailIcon ? View.VISIBLE : View.INVISIBLE);
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mi.groupType == 1) {
						Intent intent = new Intent(Messages.this,
								MessageViewRecipientsActivity.class);
						addEventDetailFurry(2);
						intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGE_GROUP_ID",
								mi.conversationId);
						intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_from", getClickArrowFlurryFrom(mi));
						intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_filter_from", isFromText(mi));
						
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {

                        }
					} else {
						Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId(), mi._id);
						Intent intent = new Intent(Messages.this, CommonEventDetailActivity.class);						
						intent.setData(uri);
						addEventDetailFurry(2);

						intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 1);
						intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
						intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_from", getClickArrowFlurryFrom(mi));
						intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_filter_from", isFromText(mi));
						intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name", getEventDetailName(0));
						
						intent.putExtra("isSMS", mi.messageType.equals(MessagePOJO.MessageType.SMS)
								|| mi.messageType.equals(MessagePOJO.MessageType.PAGER));
						
						try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {

                        }
					}
				}
			};
			itemView.detailItemIcon.setOnClickListener(listener);
		}

		/**
		 * syncStatus 2 picks the loaded icons. A voicemail or fax with syncStatus 1, or one on
		 * MessagesHandler's list 1, shows the progress spinner. Anything else gets the default
		 * in-queue icons.
		 */
		private void setMessageIcon(final MessageItem mi,
				MessageListItemCache itemView) {

			if (mi.syncStatus == 2) {
				setMessageIconForLoaded(mi, itemView);
			} else if ((MessagePOJO.MessageType.VOICE.equals(mi.messageType) || MessagePOJO.MessageType.FAX.equals(mi.messageType))
					&& (mi.syncStatus == 1 || MessagesHandler.isOnList(
							Messages.this, mi.msgId, 1))) {
				setMessageIconForLoading(mi, itemView);
			} else{
				setMessageIconForDefault(mi, itemView);
			}

		}

		private void setMessageIconForDefault(MessageItem mi,
				MessageListItemCache itemView) {

			itemView.messageState.setVisibility(View.VISIBLE);
			if(mi.readStatus == 0){
				setMessageIconForDefaultWhenUnread(mi, itemView);
			}else{
				setMessageIconForDefaultWhenRead(mi, itemView);
			}	
			itemView.progressView.setVisibility(View.GONE);
		}

		/**
		 * Read messages get the opened icons. A pager message sent to a department or in a group
		 * uses the group icon. The name colour marks the row as read.
		 */
		private void setMessageIconForDefaultWhenRead(MessageItem mi,
				MessageListItemCache itemView) {
			switch (mi.messageType) {
			case VOICE:
				itemView.messageState
						.setImageResource(R.drawable.ic_voice_opened_in_queue);
				break;
			case FAX:
				itemView.messageState
						.setImageResource(R.drawable.ic_fax_opened_in_queue);
				break;
			case SMS:
				itemView.messageState
						.setImageResource(R.drawable.ic_text_opened);
				break;
			case PAGER:
				if (mi.pagerToDepartment || mi.groupType == 1) {
					itemView.messageState
							.setImageResource(R.drawable.ic_group_opened);
				} else {
					itemView.messageState
							.setImageResource(R.drawable.ic_text_opened);
				}
				break;
			default:
				break;
			}
			itemView.nameView.setTextColor(getResources().getColor(
					R.color.messages_name_read));
		}

		/**
		 * Same choice as for read messages, but with the unopened icons and the unread name
		 * colour.
		 */
		private void setMessageIconForDefaultWhenUnread(MessageItem mi,
				MessageListItemCache itemView) {
			switch (mi.messageType) {
			case VOICE:
				itemView.messageState
						.setImageResource(R.drawable.ic_voice_unopened_in_queue);
				break;
			case FAX:
				itemView.messageState
						.setImageResource(R.drawable.ic_fax_unopened_in_queue);
				break;
			case SMS:
				itemView.messageState
						.setImageResource(R.drawable.ic_text_unopened);
				break;
			case PAGER:
				if (mi.pagerToDepartment || mi.groupType == 1) {
					itemView.messageState
							.setImageResource(R.drawable.ic_group_unopened);

				} else {
					itemView.messageState
							.setImageResource(R.drawable.ic_text_unopened);

				}
				break;
			default:
				break;

			}
			itemView.nameView
					.setTextColor(getResources().getColor(R.color.messages_name_not_read));

		}

		private void setMessageIconForLoaded(MessageItem mi,
				MessageListItemCache itemView) {

			itemView.messageState.setVisibility(View.VISIBLE);
			itemView.progressView.setVisibility(View.GONE);

			if (mi.readStatus == 0) {
				if (mi.messageType.equals(MessagePOJO.MessageType.VOICE)) {
					itemView.messageState
							.setImageResource(R.drawable.ic_voicemail_unopened);
				} else if (mi.messageType.equals(MessagePOJO.MessageType.FAX)) {
					itemView.messageState
							.setImageResource(R.drawable.ic_fax_unopened);
				} else if (mi.messageType.equals(MessagePOJO.MessageType.SMS)) {
					itemView.messageState
							.setImageResource(R.drawable.ic_text_unopened);
				} else if (mi.messageType.equals(MessagePOJO.MessageType.PAGER)) {
					if (mi.pagerToDepartment || mi.groupType == 1) {
						itemView.messageState
								.setImageResource(R.drawable.ic_group_unopened);
					} else {
						itemView.messageState
								.setImageResource(R.drawable.ic_text_unopened);
					}
				}
				itemView.nameView.setTextColor(getResources().getColor(
						R.color.messages_name_not_read));
			} else {

				if (mi.messageType.equals(MessagePOJO.MessageType.VOICE)) {
					itemView.messageState
							.setImageResource(R.drawable.ic_voicemail_opened);

				} else if (mi.messageType.equals(MessagePOJO.MessageType.FAX)) {
					itemView.messageState
							.setImageResource(R.drawable.ic_fax_opened);

				} else if (mi.messageType.equals(MessagePOJO.MessageType.SMS)) {
					itemView.messageState
							.setImageResource(R.drawable.ic_text_opened);
				} else if (mi.messageType.equals(MessagePOJO.MessageType.PAGER)) {
					if (mi.pagerToDepartment || mi.groupType == 1) {
						itemView.messageState
								.setImageResource(R.drawable.ic_group_opened);
					} else {
						itemView.messageState
								.setImageResource(R.drawable.ic_text_opened);
					}
				}
				
				itemView.nameView.setTextColor(getResources().getColor(
						R.color.messages_name_read));
			}
		}

		/**
		 * The spinner replaces the state icon. Its enabled state and the name colour show whether
		 * the message is still unread.
		 */
		private void setMessageIconForLoading(MessageItem mi,
				MessageListItemCache itemView) {

			itemView.messageState.setVisibility(View.GONE);
			itemView.progressView.setVisibility(View.VISIBLE);
			itemView.progressView.bringToFront();
			if (mi.readStatus == 0) {
				itemView.progressView.setEnabled(true);
				itemView.nameView
						.setTextColor(getResources().getColor(
								R.color.messages_name_not_read));
			} else {
				itemView.progressView.setEnabled(false);
				itemView.nameView.setTextColor(getResources().getColor(
						R.color.messages_name_read));
			}
		}
		
	}

	/**
	 * Initialised with the instance itself. onDestroy removes its pending messages so the delayed
	 * -100 does not reach a finished activity.
	 */
	private final MessageDeleteHandler deleteHandler = new MessageDeleteHandler(this);

	/**
	 * Builds the menu for a message row. Item ids: 1 mark, 2 call, 3 delete, 4 forward as email, 5
	 * new contact, 6 add to existing, 7 favorite, 8 view, 9 remove favorite, 10 text, 11 fax, 12
	 * forward as fax, 13 view contacts. onContextItemSelected dispatches on the same ids.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

		menu.setHeaderTitle(R.string.message_title);

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			QaLog.e("[RC]Messages",
					"onCreateContextMenu() menuInfo: " + e.getMessage());
			return;
		}

		try {
			// Position 0 is the list header.
			if (info.position >= 1) {
				MessageListItemCache tag = (MessageListItemCache) info.targetView
						.getTag();
				Cursor cursor = (Cursor) listContainer.getAdapter().getItem(
						info.position);
				if (cursor != null) {
					MessageItem mi = MessagesQuery.readMessageItem(this, cursor);
					
					boolean isGrouped  = (mi.groupType == 1 ) ;
					Cont.Acts.BindSync bsync = null;
					
					// Contact binding is only resolved for non-group rows. bindSync may write the
					// binding back to the provider and start a sync.
					if(!isGrouped){
						mi.cpn = new ContactPhoneNumber(mi.fromPhoneNormalizedNumber);
						bsync = bindSync(cursor);
					}

					// Call is offered only when the sender number parses as valid and the row is
					// not a group.
					if (!isGrouped && mi.cpn != null && mi.cpn.isValid) {
						menu.add(0, 2, 0, R.string.call);
					}

					if (TextPermissionControl.getInstance().isSendTextIconShow(this)) {
						menu.add(0, 10, 0, R.string.menu_sendText);
					}
					if (!isGrouped && FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(this)) {
						menu.add(0, 11, 0, R.string.send_fax);
					}
					String markLabel;
					// The mark item toggles: a read message (1) offers "mark unopened", and any
					// other status offers "mark opened".
					if (mi.readStatus == 1) {

						markLabel = getResources().getString(
								R.string.messageview_mark_unopened);
					} else {
						markLabel = getResources().getString(
								R.string.messageview_mark_opened);
					}
					menu.add(0,
							1, 0, markLabel);
					menu.add(0,
							3, 0, R.string.delete);

					// Forwarding as email needs the encrypted-file option to be off. A fax can
					// also be forwarded as a fax if the account has fax-out permission.
					if (MessagePOJO.MessageType.VOICE.equals(mi.messageType) && !CurrentUserSettings.getSettings().getHideOpenEncryptedFiles()) {
						menu.add(0,
								4, 0,
								R.string.messageview_menu_forward_as_email);
					} else if (MessagePOJO.MessageType.FAX.equals(mi.messageType)) {
						if (FaxOutPermissionControl.getInstance()
								.isAccountHasFaxOutPermission(Messages.this)) {
							menu.add(0, 12,
									0, R.string.messageview_menu_forward_as_fax);
						}
						if (!CurrentUserSettings.getSettings().getHideOpenEncryptedFiles()) {
							menu.add(0, 4, 0,
									R.string.messageview_menu_forward_as_email);

						}
					}
					// A bound contact gets view plus add or remove favorite. A number without a
					// contact gets create, add to existing and favorite. Group rows instead get
					// the recipients list.
					if(!isGrouped){
						if (bsync.bind.hasContact) {
							menu.add(0, 8, 0, R.string.messageview_menu_view);
							if (bsync.bind.isPhoneNumberFavorite) {
								menu.add(
										0,
										9,
										0,
										R.string.messageview_menu_remove_from_favorites);
								} else {
								menu.add(0,
										7, 0,
										R.string.messageview_menu_favorites);
							}
						} else if(bsync.bind.cpn != null){
							menu.add(0,
									5, 0,
									R.string.messageview_menu_contact);
	
							menu.add(0,
									6, 0,
									R.string.messageview_menu_add_to_existing);
	
							menu.add(0,
									7, 0,
									R.string.messageview_menu_favorites);
						}

					}else{
						menu.add(0, 13, 0,
								R.string.messageview_menu_view_contacts);
					}
				}

			}
		} catch (Throwable error) {
			MktLog.e("[RC]Messages", "onCreateContextMenu() error", error);
		}
	}

	/**
	 * Re-reads the row at the menu's position. For groupType 0 the contact binding is resolved
	 * again and its ids are copied into the item for fax-out. Returns true when an item id was
	 * handled and false for unknown ids or errors.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		boolean r = false;

		try {
			if (info.position >= 1) {
				Cursor cursor = (Cursor) listContainer.getAdapter().getItem(
						info.position);
				MessageItem mi = MessagesQuery.readMessageItem(this, cursor);
				// Column 0 is the row id, used for the view-contact URI.
				Long messageId = cursor.getLong(0);
				mi.cpn = new ContactPhoneNumber(mi.fromPhoneNormalizedNumber);
				
				Cont.Acts.BindSync bsync = null;
				
				if (mi.groupType == 0) {
					bsync = bindSync(cursor);
					mi.contact_id = bsync.bind.contact_id;
					mi.lookup_key = bsync.bind.lookup_key;
					mi.phone_id = bsync.bind.phoneId;
				}

				switch (item.getItemId()) {
				case 2:
					r = forCallOnContextItemSelected(mi);					
					break;
				case 10:
					r = forTextOnContextItemSelected(mi);
					break;

				case 11:
					r = forFaxOutOnContextItemSelected(mi);
					break;					
				case 1:
					r = forMarkOnContextItemSelected(mi);
					break;
				case 3:
					r = forDeleteOnContextItemSelected(mi);
					break;
				case 4:
					r = forForwardOnContextItemSelected(mi);
					break;
				case 12:
					r = forForwardAsFaxOnContextItemSelected(mi);
					break;
				case 5:
					r = forCreateNewContactOnContextItemSelected(bsync, mi);
					break;
				case 8:
					r = forViewContactOnContextItemSelected(bsync, mi, messageId);
					break;
				case 6:
					r = forAddExistionOnContextItemSelected(bsync);
					break;
				case 7:
					r = forAddFavoritesOnContextItemSelected(bsync, mi);
					break;
				case 9:
					r = forRemoveFromFavoritesOnContextItemSelected(bsync);
					break;
				case 13:
					r = forViewContactsOnContextItemSelected(mi);
					break;
				default:
					break;
				}

			}
		} catch (Throwable error) {
			QaLog.e("[RC]Messages",
					"onContextItemSelected() error: " + error.getMessage());
		}
		return r;
	}

	/**
	 * Removes the bound number from favorites through MessageUtils.
	 */
	private boolean forRemoveFromFavoritesOnContextItemSelected(Cont.Acts.BindSync bsync) {
		QaLog.i("[RC]Messages", "User: Remove from Favorites");
		MessageUtils.removeFromFavorites(this, bsync);
		return true;
	}

	private boolean forAddFavoritesOnContextItemSelected(Cont.Acts.BindSync bsync,
			MessageItem mi) {
		QaLog.i("[RC]Messages", "User: Add to Favorites");
		MessageUtils.addToFavorites(this, mi, bsync);
		return true;
	}

	/**
	 * Adds the number to an existing contact only when the binding is valid; otherwise it only
	 * logs the event.
	 */
	private boolean forAddExistionOnContextItemSelected(Cont.Acts.BindSync bsync) {
		QaLog.i("[RC]Messages", "User: Menu : Add to Contact");
		FlurryTypes.onEventWithOneParam(
				"Add to Existing Contact",
				"Entries",
				"Add to Existing Contact in Context Menu of Messages");

		if (bsync.bind.isValid) {
			MessageUtils.addToExistingContact(this, bsync);
		}
		return true;
	}

	/**
	 * Logs the create-new-contact event through FlurryTypes and lets MessageUtils start the
	 * contact creation from the item and its binding.
	 */
	private boolean forCreateNewContactOnContextItemSelected(Cont.Acts.BindSync bsync,
			MessageItem mi) {
		MktLog.d("[RC]Messages", "User: Menu: Create new Contact");
		FlurryTypes.onEventWithOneParam(
				"Create New Contact",
				"Entries",
				"Create New Contact in Context Menu of Messages");

		MessageUtils.createNewContact(this, mi, bsync);
		return true;
	}

	/**
	 * Opens the common event detail for the row, flagged as coming from "view contact" in the
	 * context menu, with the origin values the detail screen expects.
	 */
	private boolean forViewContactOnContextItemSelected(Cont.Acts.BindSync bsync,
			MessageItem mi, final Long messageId) {
		MktLog.d("[RC]Messages", "User: Menu: View item");
		Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId(), messageId.longValue());
		Intent intent = new Intent(Messages.this,
				CommonEventDetailActivity.class);
		intent.setData(uri);

		addEventDetailFurry(2);

		intent.putExtra(
				"com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE",
				1);
		intent.putExtra(
				"com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE",
				true);
		intent.putExtra(
				"com.ringcentralapp.android.intent.extra.EXTRA_EVENT_FROM_MESSAGE_VIEW_CONTACT",
				true);

		intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_from",
				getClickArrowFlurryFrom(mi));
		intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_filter_from", isFromText(mi));
		intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name",
				getEventDetailName(1));
		intent.putExtra("isSMS", mi.messageType
				.equals(MessagePOJO.MessageType.SMS)
				|| mi.messageType.equals(MessagePOJO.MessageType.PAGER));

		try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
		return true;
	}

	/**
	 * Group conversations show their recipients, keyed by conversation id.
	 */
	private boolean forViewContactsOnContextItemSelected(MessageItem mi) {
		MktLog.d("[RC]Messages", "User: Menu: View Contacts");
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.d("[RC]Messages", "User: Menu: conversationId"
					+ mi.conversationId);
		}
		Intent intent = new Intent(Messages.this,
				MessageViewRecipientsActivity.class);
		addEventDetailFurry(2);
		intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGE_GROUP_ID",
				mi.conversationId);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
		return true;
	}

	/**
	 * Forwarding needs the message file, so it requires syncStatus 2, the state that also shows
	 * the loaded icons, and accessible storage. Each failing condition gets its own dialog.
	 */
	private boolean forForwardOnContextItemSelected(MessageItem mi) {
		if (mi.syncStatus == 2) {
			if (FileUtils.isStorageAccessible()) {
				MessageUtils.userActionForwardMSG(this, mi);
			} else {
				showCustomDialog(R.string.messages_storage_error_forward_title,
						R.string.messages_storage_error_forward_content);
			}
		} else {
			showCustomDialog(R.string.cannot_forward_title, R.string.cannot_forward_content);
		}
		return true;
	}

	/**
	 * Fax-out permission is checked first. The attachment path is then built from the storage
	 * path, the message id and the file extension, and origin 8 tells the fax-out screen where it
	 * was started.
	 */
	private boolean forForwardAsFaxOnContextItemSelected(MessageItem mi) {

		if (!UserInfo.isFaxOutAllowed(this)) {
			FaxOutAlertDialog.showNotAllowedFaxOutAlertDialog(this);
		} else if (mi.syncStatus == 2) {
			MktLog.d("[RC]Messages", "User: Menu: Forward");
			if (FileUtils.isStorageAccessible()) {
				String filePath = FileUtils.getPath(FileUtils.getSDPath(this), String.valueOf(mi.msgId), mi.fileExtension);

				Intent intent = new Intent(Messages.this, FaxOutMainActivity.class);
				intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES",
						"Select Forward Fax in Context Menu of Fax");
				intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_PATH", filePath);
				intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM",
						8);
				startActivity(intent);
			} else {
				showCustomDialog(R.string.messages_storage_error_forward_title,
						R.string.messages_storage_error_forward_content);
			}
		} else {
			showCustomDialog(R.string.cannot_forward_title, R.string.cannot_forward_content);
		}
		return true;
	}

	/**
	 * The pull controls are reset before deleting so no refresh row stays visible while the row
	 * goes away.
	 */
	private boolean forDeleteOnContextItemSelected(MessageItem mi) {
		FlurryTypes.onEvent("Delete Message from Context Menu", "UsedControl",
				"ContextMenu");

		initRereshAndLoad();
		MessageUtils.userActionDeleteMsg(Messages.this, mi, null);

		return true;
	}

	/**
	 * Passes the row's current read status and type to MessagesHandler, which applies the change
	 * for that row.
	 */
	private boolean forMarkOnContextItemSelected(MessageItem mi) {
		MessagesHandler.changeReadStatus(this, mi._id, mi.readStatus, mi.messageType.getValue());
		return true;
	}

	/**
	 * A group text is addressed to its original number, falling back to the normalized number when
	 * that is empty. Otherwise the parsed sender number is used, or no number at all if it failed
	 * to parse.
	 */
	private boolean forTextOnContextItemSelected(MessageItem mi) {
		MktLog.d("[RC]Messages", "User: Menu: Send Text");
		if (mi.groupType == 1) {
			String numbers;
			if (TextUtils.isEmpty(mi.oriNumber)) {
				numbers = mi.fromPhoneNormalizedNumber;
			} else {
				numbers = mi.oriNumber;
			}
			new CreateNewMessageAgent(this).createNewMessage(numbers, mi.displayName,
					"Select Send Text in Context Menu of Message");
		} else if (mi.cpn == null) {
			new CreateNewMessageAgent(this).createNewMessage(null, mi.displayName,
					"Select Send Text in Context Menu of Message");
		} else {
			new CreateNewMessageAgent(this).createNewMessage(mi.cpn
					.getNumRaw(), mi.displayName,
					"Select Send Text in Context Menu of Message");
		}
		return true;
	}

	/**
	 * The contact ids are set only when the row has groupType 0; for other rows they are whatever
	 * the item already held.
	 */
	private boolean forFaxOutOnContextItemSelected(MessageItem mi) {
		MktLog.d("[RC]Messages", "User: Menu: Send Fax");
		FaxOutAgentItem faxout_item = new FaxOutAgentItem();
		faxout_item.contact_id = mi.contact_id;
		faxout_item.lookup_key = mi.lookup_key;
		faxout_item.phone_id = mi.phone_id;
		faxout_item.name = mi.displayName;
		faxout_item.to_number = mi.cpn.getOriginalNumber();
		new FaxOutAgent(this).faxOutStartActivity(faxout_item,
				"Select Send Fax in Context Menu of Message");
		return true;
	}

	/**
	 * The call goes through RingOutAgent with the source label of the current filter, and only
	 * when the item's number is valid.
	 */
	private boolean forCallOnContextItemSelected(MessageItem mi) {
		MktLog.d("[RC]Messages", "User: Menu: Call");
		if (mi.isValidNumber) {
			mRingOutAgent.setActivityFrom(getFlurryNameSelectCallInContextMenu());
			mRingOutAgent.call(mi.cpn.getOriginalNumber(),
					mi.displayName);
        }
		return true;
	}

	/**
	 * Resolves the contact binding of a row. Column 1 holds the mailbox id as text and column 0
	 * the record id. NOT_CHANGED does nothing, and INVALID_RECORD is only traced. Any other state
	 * fills type, direction and extension number (column 27 for direction 1, else 26), stores the
	 * binding and starts a sync. On an exception it returns null or a partly filled result.
	 */
	private Cont.Acts.BindSync bindSync(Cursor cursor) {
    	Cont.Acts.BindSync bsync = null;
    	try {
    		long mailboxId = Long.parseLong(cursor.getString(1));
			
			long recordId = cursor.getLong(0);

			Cont.Acts.ContactBinding bind = MessagesQuery.readSyncBind(this, cursor);

			bsync = Cont.Acts.syncBind(this, mailboxId, bind);
			if(bsync.syncState == Cont.Acts.BindSync.State.INVALID_RECORD) {
				Cont.Acts.bindSyncTrace(this, bsync, "[RC]Messages", "onCreateContextMenu", recordId);
			} else if(bsync.syncState == Cont.Acts.BindSync.State.NOT_CHANGED) {
				// Nothing to do.
			} else {
			bsync.bind.msgType = cursor.getInt(3);
			bsync.bind.direction = cursor.getInt(25);
			if (1 == bsync.bind.direction) {
				bsync.bind.extNumber = cursor.getString(27);
			} else {
				bsync.bind.extNumber = cursor.getString(26);
			}
			
			Cont.Acts.bindSyncTrace(this, bsync, "[RC]Messages", "onCreateContextMenu", recordId);
			MessagesSync.updateMessagesBind(this, mailboxId, recordId, bsync);
			if (syncService != null) {
				try {
					syncService.syncMessages(CurrentUserSettings.getSettings().getCurrentMailboxId());
				} catch (Throwable error) {
					MktLog.e("[RC]Messages",
							"onCreateContextMenu() call sync failed: ", error);
				}
			}
			}
		} catch (Throwable e) {
			EngLog.w("[RC]Messages", "onContextItemSelected: e: " + e);
		}
    	return bsync;
    }

	/**
	 * Does nothing until the sync service is connected. The context passed in decides which
	 * settings supply the current mailbox id.
	 */
	private void syncMessages(Context context) {
		if (syncService != null) {
			try {
				syncService.syncMessages(CurrentUserSettings.getSettings(context).getCurrentMailboxId());
			} catch (Throwable error) {
				MktLog.e("[RC]Messages",
						"syncMessages() call sync failed: ", error);
			}
		}
	}

	/**
	 * Filter state as used throughout: 1 all, 2 voicemail, 3 fax, 4 text.
	 */
	private int getCurrentMode() {
		return filterBar.getState();
	}

	/**
	 * Passes mQueryHandler, so the cursor comes back through QueryHandler.onQueryComplete with
	 * token 106.
	 */
	private void startQuery() {
		MessagesQuery.startAsyncMsgListQuery(mQueryHandler,
				106, getCurrentMode());
	}

	/**
	 * Flag 0 names the arrow-icon event and any other flag names the context-menu event. A mode
	 * outside 1 to 4 gives an empty name.
	 */
	private String getEventDetailName(int flag) {
		int listMode = getCurrentMode();
		String name = "";
		switch (listMode) {
		case 1:
			if (flag == 0) {
				name = "Messages -> All -> Right Arrow Icon";
			} else {
				name = "Messages -> All -> Context Menu -> View Contact";
			}
			break;
		case 3:
			if (flag == 0) {
				name = "Messages -> Fax -> Right Arrow Icon";
			} else {
				name = "Messages -> Fax -> Context Menu -> View Contact";
			}
			break;
		case 4:
			if (flag == 0) {
				name = "Messages -> Text -> Right Arrow Icon";
			} else {
				name = "Messages -> Text -> Context Menu -> View Contact";
			}
			break;
		case 2:
			if (flag == 0) {
				name = "Messages -> Voice -> Right Arrow Icon";
			} else {
				name = "Messages ->Voice -> Context Menu -> View Contact";
			}
			break;
		default:
			break;
		}
		return name;
	}

	// flag: 1 - view message, 2 - view contact details, 3 - filter changed
	private void addEventDetailFurry(int flag) {

		// One event per filter mode and flag. A mode outside 1 to 4, or a flag outside 1 to 3,
		// logs nothing.
		int listMode = getCurrentMode();
		switch (listMode) {
		case 1:
			if (flag == 1) {
				FlurryTypes.onEventWithOneParam(
						"View Message",
						"Message Type",
						"All");
			} else if (flag == 2) {
				FlurryTypes
						.onEventWithOneParam(
								"View Contact Details in Message",
								"Contacts Detail From",
								"All");
			} else if (flag == 3) {
				FlurryTypes.onEvent(
						"FilterMessages",
						"All");
			}

			break;
		case 2:
			if (flag == 1) {
				FlurryTypes.onEventWithOneParam(
						"View Message",
						"Message Type",
						"Voicemail");
			} else if (flag == 2) {
				FlurryTypes
						.onEventWithOneParam(
								"View Contact Details in Message",
								"Contacts Detail From",
								"Voicemail");
			} else if (flag == 3) {
				FlurryTypes.onEvent(
						"FilterMessages",
						"Voicemail");
			}

			break;
		case 3:
			if (flag == 1) {
				FlurryTypes.onEventWithOneParam(
						"View Message",
						"Message Type",
						"Fax");
			} else if (flag == 2) {
				FlurryTypes.onEventWithOneParam(
						"View Contact Details in Message",
						"Contacts Detail From",
						"Fax");
			} else if (flag == 3) {
				FlurryTypes.onEvent(
						"FilterMessages",
						"Fax");
			}

			break;
		case 4:
			if (flag == 1) {
				FlurryTypes
						.onEventWithOneParam(
								"View Message",
								"Message Type",
								"Text");
			} else if (flag == 2) {
				FlurryTypes
						.onEventWithOneParam(
								"View Contact Details in Message",
								"Contacts Detail From",
								"Text");
			} else if (flag == 3) {
				FlurryTypes
						.onEvent("FilterMessages",
								"Text");
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Message types other than voice, fax, SMS and pager give an empty origin.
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
		return mi.messageType.equals(MessagePOJO.MessageType.SMS)
				|| mi.messageType.equals(MessagePOJO.MessageType.PAGER);
	}

	/**
	 * Other screens use this to switch the filter. MessageTabChangeReceiver receives the broadcast
	 * in each live instance.
	 */
	public static void fireSwitchMessageTabEvent(Context context, int newTab) {
		context.sendBroadcast(new Intent("com.ringcentralapp.android.messages.ACTION_SWITCH_MESSAGES_TAB")
				.putExtra("MESSAGE_TAB", newTab));
	}

	/**
	 * Leaving the tab while in edit mode ends edit mode, so the tab bar and header are restored.
	 */
	private class ChangeMainTabReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED".equals(intent.getAction()) && isEditMode) {
				exitEditMode();
			}

		}

	}

	/**
	 * A missing tab value defaults to 1. When the target differs from the current filter, an open
	 * delete confirmation is closed and the filter bar is set to the target.
	 */
	private class MessageTabChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("MESSAGE_TAB")) {
				int targetTab = intent.getIntExtra("MESSAGE_TAB", 1);
				if(getCurrentMode() != targetTab) {
					// dismiss delete all dialog then the click will work.
					if(mDeleteAlertDialog != null && mDeleteAlertDialog.isShowing()) {
						mDeleteAlertDialog.dismiss();
						mDeleteAlertDialog = null;
					}
				}
				if(getCurrentMode() != targetTab &&  filterBar != null) {
					filterBar.setFiltered(targetTab);
					filterBar.verifyState(targetTab);
				}
			}
		}
	}

	/**
	 * Shows the updating header and hides the indicator and spinner. It then sends command 1 to
	 * the refresh thread, creating a new thread when the old one has ended or has not yet built
	 * its handler.
	 */
	@Override
	public void onDownRefresh() {

		isInUpdating = true;

		mHeaderNothingView.setVisibility(isFaxTier ? View.VISIBLE : View.GONE);
		mHeaderRefreshCtlImage
				.setVisibility(View.GONE);
		mHeaderRefreshCtlHeaderText.setVisibility(View.VISIBLE);
		mHeaderRefreshCtlHeaderText
				.setText(R.string.refresh_control_header_updating);
		listContainer.setLastUpdatedTime(mHeaderRefreshCtlBottomText);
		mHeaderRefreshCtlBottomText.setTextColor(getResources().getColor(R.color.refresh_control_text_color));
		mHeaderLayout.setVisibility(View.VISIBLE);

		indicatorView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);

		if (mRefreshMessageThread == null || !mRefreshMessageThread.isAlive()
				|| mRefreshMessageThread.mRefreshMsgThreadHandle == null) {
			mRefreshMessageThread = new RefreshMessageThread();
			mRefreshMessageThread.sendMessage(1);
		} else {
			mRefreshMessageThread.sendMessage(1);
		}
	}

	/**
	 * Leaves the header visible with the error text and icon. Tapping it, through the listener set
	 * in onCreate, clears mRefreshError and resets the pull-down.
	 */
	@Override
	public void onDownRefreshError() {
		isInUpdating = false;
		mIsLoading = false;
		changeIndicatorView();
		
		mRefreshError = true;
		mHeaderRefreshCtlHeaderText.setVisibility(View.GONE);
		mHeaderRefreshCtlBottomText.setVisibility(View.VISIBLE);
		mHeaderRefreshCtlBottomText
				.setText(R.string.refresh_control_error);
		mHeaderRefreshCtlBottomText.setTextColor(getResources().getColor(R.color.refresh_error));
		mHeaderRefreshCtlImage
				.setVisibility(View.VISIBLE);
		((ImageView)mHeaderRefreshCtlImage).setImageResource(R.drawable.icon_error);
	}

	/**
	 * A finished pull-down hides the header, and the indicator then follows the cursor's row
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
	 * Records the transaction end started in RefreshMessageThread, turns scrolling back to normal
	 * and hides the footer and filler.
	 */
	@Override
	public void onUpRefreshCompleted() {
		CrittercismTransactionUtils.setMessagesSyncManualOnDownRefresh(CrittercismTransactionUtils.Status.SUCCESSFUL);
		listContainer.setTranscriptModeDisabled();
		isInUpdating = false;
		mRefreshError = false;
		spaceView.setVisibility(View.GONE);
		mBottomRefreshLayout.setVisibility(View.GONE);
		changeIndicatorView();
	}
	
	/**
	 * Shows the error text and icon in the footer and stops its loading animation. The footer
	 * stays visible until tapped.
	 */
	@Override
	public void onUpRefreshError() {
		CrittercismTransactionUtils.setMessagesSyncManualOnDownRefresh(CrittercismTransactionUtils.Status.FAILED);
		listContainer.setTranscriptModeDisabled();
		changeIndicatorView();
		mRefreshError = true;
		mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text).setVisibility(View.GONE);
		mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text).setVisibility(View.VISIBLE);
		((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text))
			.setText(R.string.refresh_control_load_error);
		((TextView) mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text))
			.setTextColor(getResources().getColor(R.color.refresh_error));
		mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image).clearAnimation();
		mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image)
				.setVisibility(View.VISIBLE);
		((ImageView)mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image))
				.setImageResource(R.drawable.icon_error);
	}

	/**
	 * Sizes the footer to pull_up_loading_height and the filler to the empty space above it. With
	 * an indicator layout of 500 px and a footer of 120 px the filler is 380 px. When the
	 * indicator layout is not taller than the footer, the container's own spare height is used.
	 */
	@Override
	public void onUpRefresh() {

		int height = getResources().getDimensionPixelSize(R.dimen.pull_up_loading_height);
		LinearLayout.LayoutParams refreshLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);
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
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, lp_height);
			spaceView.setLayoutParams(lp);
			spaceView.setVisibility(View.VISIBLE);
		} else {
			spaceView.setVisibility(View.GONE);
		}
		indicatorView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mBottomRefreshLayout.findViewById(R.id.refresh_control_up_bottom_text)
				.setVisibility(View.GONE);
		mBottomRefreshLayout.findViewById(R.id.refresh_control_up_header_text)
				.setVisibility(View.VISIBLE);
		mBottomRefreshLayout.findViewById(R.id.refresh_control_up_image)
				.setVisibility(View.VISIBLE);
		AnimationUtils.StartLoadingAnimation((ImageView) mBottomRefreshLayout
				.findViewById(R.id.refresh_control_up_image), this);
		((TextView) mBottomRefreshLayout
				.findViewById(R.id.refresh_control_up_header_text))
				.setText(R.string.refresh_control_header_loading);
		mBottomRefreshLayout.setVisibility(View.VISIBLE);

		// Always-scroll transcript mode and a selection past the last row bring the footer into
		// view. delayToDisableTranscriptMode turns it off again 100 ms later so new rows do not
		// keep pulling the list down.
		listContainer.getListView().setTranscriptMode(
				ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listContainer.getListView().setSelection(
				listContainer.getListView().getCount());

		if (mRefreshMessageThread == null
				|| !mRefreshMessageThread.isAlive()
				|| mRefreshMessageThread.mRefreshMsgThreadHandle == null) {
			mRefreshMessageThread = new RefreshMessageThread();
			mRefreshMessageThread.sendMessage(2);
		} else {
			mRefreshMessageThread.sendMessage(2);
		}

		delayToDisableTranscriptMode();
	}

	private void delayToDisableTranscriptMode() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				listContainer.setTranscriptModeDisabled();
			}

		}, 100);
	}

	/**
	 * Runs when pulled down, or on resume once the refresh interval has elapsed. The latch is
	 * zeroed, then list requests go out for the filter: 10 for types 1 and 2, 50 for 9999. A
	 * result with listAllTypes covered everything in one request and adds no latch count. If every
	 * request failed, an error is reported and 1000 ends loading.
	 */
	private void refreshMessageListFromServer(Context context, boolean isPullDown) {
		
		if (isPullDown || (!isPullDown && MessageRefreshController.isTimeUp())) {
			mIsLoading = true;
			resetLatchToZero();
			boolean isAllFailed = true;
			switch (filterBar.getState()) {
			case 1:{
				if (isFaxTier) {
					// For the fax tier, "all" means voicemail and fax only, so text (9999) is
					// never requested.
					RestApiResult result1 = MessagesHandler.refreshMessageListByType(context, 1,	10);
					if (result1.listAllTypes) {
						isAllFailed = result1.success ? false : true;
					} else {
						RestApiResult result2 = MessagesHandler.refreshMessageListByType(context, 2,	10);
						isAllFailed = (result1.success || result2.success) ? false : true;
						Lock.lock();
						if (result1.success)
							latch.get(1).getAndIncrement();
						if (result2.success)
							latch.get(2).getAndIncrement();
						Lock.unlock();
					}
				} else {
					// Example: type 9999 fails and types 1 and 2 succeed. isAllFailed becomes
					// false and the latch becomes {9999:0, 1:1, 2:1}, so two done broadcasts are
					// awaited.
					RestApiResult result1 = MessagesHandler.refreshMessageListByType(context, 9999,	50);
					if (result1.listAllTypes) {
						isAllFailed = result1.success ? false : true;
					} else {
						RestApiResult result2 = MessagesHandler.refreshMessageListByType(context, 1,	10);
						RestApiResult result3 = MessagesHandler.refreshMessageListByType(context, 2,	10);
						isAllFailed = (result1.success || result2.success || result3.success) ? false : true;
						Lock.lock();
						if (result1.success)
							latch.get(9999).getAndIncrement();
						if (result2.success)
							latch.get(1).getAndIncrement();
						if (result3.success)
							latch.get(2).getAndIncrement();
						Lock.unlock();
					}
				}
			}
				break;
			case 2:{
				RestApiResult result = MessagesHandler.refreshMessageListByType(context,	1, 10);
				if (result.success) {
					isAllFailed = false;
					if (!result.listAllTypes) {
						Lock.lock();
						try {
							latch.get(1).getAndIncrement();
						} finally {
							Lock.unlock();
						}						
					}
				}
			}
				break;
			case 3:{
				RestApiResult result = MessagesHandler.refreshMessageListByType(context,	2, 10);
				if (result.success) {
					isAllFailed = false;
					if (!result.listAllTypes) {
						Lock.lock();
						try {
							latch.get(2).getAndIncrement();
						} finally {
							Lock.unlock();
						}
					}
				}
			}
				break;
			case 4:{
				RestApiResult result = MessagesHandler.refreshMessageListByType(context,	9999, 50);
				if (result.success) {
					isAllFailed = false;
					if (!result.listAllTypes) {
						Lock.lock();
						try {
							latch.get(9999).getAndIncrement();
						} finally {
							Lock.unlock();
						}
					}
				}
			}
				break;
			default:
				break;
			}
			// Only a pull-down reports the error to the pull control. On resume the failure just
			// ends the loading phase.
			if(isAllFailed){
				if(isPullDown)
					PullToRefresh.sendErrorBroadcastMessages(context, getCurrentMode());
				mLoadingHandler.sendEmptyMessage(1000);
			}
		}else{
			// Inside the refresh interval no request is made. The completed broadcast still leads
			// to a 2000 requery of local data.
			sendCompletedBroadcast(context);
			EngLog.d("[RC]Messages", "getNewMessageList failed : Time limit ");
		}
	}

	/**
	 * Loads older messages for the current filter after zeroing the latch. In "all" it asks for 15
	 * voicemails and 15 faxes, plus 20 texts outside the fax tier. Single filters ask for 20, or
	 * 50 for text. Any failed request sends the error broadcast, even if the other requests
	 * succeeded.
	 */
	private void loadHistoryMessageListFromServer(Context context) {
		resetLatchToZero();
		
		switch (filterBar.getState()) {
		case 1:{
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
		}	
			break;
		case 2:{
			RestApiResult result = MessagesHandler.loadHistoryMessagesByType(context,	1, 20);
			if (!result.success) {
				PullToRefresh.sendErrorBroadcastMessages(context, getCurrentMode());
			} else {				
				Lock.lock();
				try {
					latch.get(1).getAndIncrement();
				} finally {
					Lock.unlock();
				}							
			}	
		}	
			break;
		case 3:{
			RestApiResult result = MessagesHandler.loadHistoryMessagesByType(context,	2, 20);
			if (!result.success) {
				PullToRefresh.sendErrorBroadcastMessages(context, getCurrentMode());
			} else {
				Lock.lock();
				try {
					latch.get(2).getAndIncrement();
				} finally {
					Lock.unlock();
				}
			}
		}		
			break;
		case 4:{
			RestApiResult result = MessagesHandler.loadHistoryMessagesByType(context,	9999, 50);
			if (!result.success) {
				PullToRefresh.sendErrorBroadcastMessages(context, getCurrentMode());
			} else {
				Lock.lock();
				try {
					latch.get(9999).getAndIncrement();
				} finally {
					Lock.unlock();
				}
			}
		}		
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the indicator when the current cursor is missing or empty, and hides it when there are
	 * rows.
	 */
	private void changeIndicatorView() {
		if(mAdapter != null ){
			if (mAdapter.getCursor() != null && mAdapter.getCursor().getCount() > 0) {
				indicatorView.setVisibility(View.GONE);
			} else {
				indicatorView.setVisibility(View.VISIBLE);
			}
		}
		
	}

	/**
	 * Needs the parent tab host and its tab manager. Without them it logs and returns, leaving the
	 * edit state unchanged. Otherwise it restores the menu bar, header, filter bar (outside the
	 * fax tier and when not hidden), list and search bar.
	 */
	private void exitEditMode() {
		MktLog.i("[RC]Messages", "exitEditMode()");
		try {
			Activity parent = getParent();
			if (parent == null) {
				MktLog.e("[RC]Messages", " messages.getParent() = null ");
				return;
			}
			ActivityManager aboveLayout = (ActivityManager) parent
					.findViewById(R.id.tab_manager);
			if (aboveLayout == null) {
				MktLog.e("[RC]Messages", " messages.ActivityManager = null ");
				return;
			} else {

				mEditLayout.setVisibility(View.GONE);
				aboveLayout.showMenuBarImmediately();
				isEditMode = false;
				IxleVanApp.setIsInEditMode(false);

				mHeader.setMenuButtonVisibility(View.VISIBLE);
				mHeader.setRightText(R.string.messages_header_edit);
				mHeader.setRightVisibility(View.VISIBLE);
				mHeader.setRightImageVisibility(View.GONE);
				mHeader.setLeftVisibility(View.GONE);
				mHeader.setMenuButtonVisibility(View.VISIBLE);
				if(isFaxTier){
					mHeader.setHeaderBackgroundResource(R.drawable.bg_action_bar_blue);
				}else{
					mHeader.setHeaderBackgroundResource(R.color.bgColorMain);
				}
				if(!isFaxTier && !(filterBar.isNeedToHideMessageFilterBar()))
					filterBar.setVisibility(View.VISIBLE);
				listContainer.setVisibility(View.VISIBLE);
				searchBar.setVisibility(View.VISIBLE);
				return;
			}
		} catch (Exception err) {
			MktLog.e("[RC]Messages", "exitEditMode()", err);
		}
	}

	/**
	 * Resets the pull controls, then hides the menu bar, filter bar, list and search bar and shows
	 * the edit list with the delete button disabled until a row is checked.
	 */
	private void inEditMode() {
		MktLog.i("[RC]Messages", "inEditMode()");
		try {

			initRereshAndLoad();
			isEditMode = true;
			IxleVanApp.setIsInEditMode(true);
			Activity parent = getParent();
			if (parent == null) {
				MktLog.e("[RC]Messages", " messages.getParent() = null ");
				return;
			}
			ActivityManager aboveLayout = (ActivityManager) parent
					.findViewById(R.id.tab_manager);
			if (aboveLayout == null) {
				MktLog.e("[RC]Messages", " messages.ActivityManager = null ");
				return;
			} else {
				aboveLayout.hideMenuBar();
				mHeader.setRightImageVisibility(View.GONE);
				mHeader.setRightVisibility(View.VISIBLE);
				mHeader.setRightText(R.string.messages_header_cancel);

				mHeader.setLeftVisibility(View.VISIBLE);
				mHeader.setLeftText(R.string.messages_header_clear_all);
				mHeader.setMenuButtonVisibility(View.GONE);
				mHeader.setHeaderBackgroundResource(R.drawable.bg_action_bar_blue);
				if(!isFaxTier)
					filterBar.setVisibility(View.GONE);
				listContainer.setVisibility(View.GONE);
				mEditLayout.setVisibility(View.VISIBLE);
				searchBar.setVisibility(View.GONE);
				mDeleteMessagesBtn.setEnabled(false);
				mDeleteMessagesBtn.setText(getResources().getString(R.string.delete));
				return;
			}

		} catch (Exception err) {
			MktLog.e("[RC]Messages", "inEditMode()", err);
		}
	}

	/**
	 * Marks both pull directions as finished and hides their header, footer and filler, so no
	 * refresh UI remains from before.
	 */
	private void initRereshAndLoad() {
		
		listContainer.setUpRefreshed();
		listContainer.setDownRefreshed();
		
		isInUpdating = false;
		mRefreshError = false;

		mHeaderLayout.setVisibility(View.GONE);

		spaceView.setVisibility(View.GONE);
		mBottomRefreshLayout.setVisibility(View.GONE);
	}

	/**
	 * dismissDialog throws when the dialog was never shown, for example when the delete ran off
	 * screen, so failures are only logged.
	 */
	private void safeDismissDialog(int dialog) {
		try {
			dismissDialog(dialog);
		} catch (Throwable th) {
			MktLog.d("[RC]Messages", "onDismissDialog " + dialog
					+ " error occured " + th.toString());
		}
	}

	/**
	 * Id 1 is the deleting progress dialog, built on the parent tab activity. Other ids get null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;

		switch (id) {
		case 1: {
			dialog = new ProgressDialog(getParent());
			dialog.setTitle(R.string.landt_collecting_log_message);
			dialog.setMessage(getResources().getString(
					R.string.landt_deleting_log));

			break;
		}

		default:
			break;
		}

		return dialog;
	}

	/**
	 * Without network an error dialog opens instead. The text is "clear all" for isClearAll,
	 * plural for more than one checked row, and singular otherwise. Confirming checks airplane
	 * mode and the network again and requires the Messages tab to be on top; otherwise nothing
	 * happens. Then the progress dialog opens and deleteMessages runs on the executor.
	 */
	private void showDeleteDialog() {
		if (NetworkUtils.isRCAvaliable(Messages.this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
					.setTitle(getResources().getString(R.string.delete)).setIcon(R.drawable.symbol_exclamation);
			String msg = null, dialogConfirmbtn = null;
			if (isClearAll) {
				msg = getResources().getString(R.string.clear_all_message);
				dialogConfirmbtn = getResources().getString(R.string.messages_edit_clear_all);
			} else {
				msg = mCheckNum > 1 ? getResources().getString(R.string.delete_messages_dialog_message)
						: getResources().getString(R.string.delete_message_dialog_message);
				dialogConfirmbtn = getResources().getString(R.string.messages_edit_delete);
			}
			builder.setMessage(msg);
			builder.setPositiveButton(dialogConfirmbtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (!NetworkUtils.isAirplaneMode(Messages.this) && NetworkUtils.isRCAvaliable(Messages.this)) {
						if (LaunchHelper.isCurrentTabInTop(IxleVan.MainActivities.Messages.toString())) {
							showDialog(1);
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
			builder.setNegativeButton(getResources().getString(R.string.messages_edit_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

				}
			});
			mDeleteAlertDialog = builder.create();
			mDeleteAlertDialog.show();
		} else {
			showErrorDialog();
		}
	}

	/**
	 * Single-button alert used for the forward errors. The OK button only dismisses it.
	 */
	private void showCustomDialog(int title, int content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(getResources().getString(title));
		builder.setIcon(R.drawable.symbol_exclamation);
		builder.setMessage(getResources().getString(content));
		builder.setPositiveButton(getResources().getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Runs on the delete executor. Rows with type value 20 or 10 are grouped by conversation id
	 * under index 1, and other rows by message id under index 0. The legacy API receives only
	 * index 0.
	 */
	private void deleteMessages() {
		final SparseArray<LinkedList<Long>> ids = initIDs();
		ArrayList<MessageItem> arrayList = null;
		if (isClearAll) { // select all messages
			arrayList = mEditAdapter.getTotalList();
		} else { // select checked messages
			arrayList = mEditAdapter.reCheckedMsgIdList();
		}
		
		for (MessageItem messageItem : arrayList) {
			if (messageItem.messageType.getValue() == 20 || messageItem.messageType.getValue() == 10) { // text messages, deleted by conversation
				ids.get(1).add(messageItem.conversationId);
			} else {
				ids.get(0).add(messageItem.msgId);
			}
		}
		
		try {
			if (UserInfo.isRestApiEnabled(Messages.this)) {
				restDeleteMessages(ids);
			} else {
				MsgApiMsgSync.getInstance().deleteMessage(Messages.this,
						ids.get(0));
			}
		} finally {
			Message message = deleteHandler
					.obtainMessage(-100);
			deleteHandler.sendMessageDelayed(message,
					2000L);
		}
		
	}
	
	/**
	 * Index 0 holds message ids and index 1 conversation ids. Both lists exist even when empty, so
	 * the callers can use get without null checks.
	 */
	private SparseArray<LinkedList<Long>> initIDs() {
		SparseArray<LinkedList<Long>> ids = new SparseArray<LinkedList<Long>>(2);
		ids.append(0, new LinkedList<Long>());
		ids.append(1, new LinkedList<Long>());
		return ids;
	}
	
	/**
	 * Expands the selected conversations into their message ids through local queries, marks the
	 * rows deleted locally, and then deletes on the server from another thread.
	 */
	private void restDeleteMessages(final SparseArray<LinkedList<Long>> ids) {
		LinkedList<Long> conversationIDs = ids.get(1);
		final LinkedList<Long> originalConversationIDs = new LinkedList<Long>();
		final LinkedList<Long> allMsgIDs = new LinkedList<Long>();
		
		// Look up the message IDs of the selected conversations in the local database, 100 at a time.
		while (!conversationIDs.isEmpty()) {
			StringBuilder sql = new StringBuilder();
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// With three ids the loop builds ",?,?,?", and the first character is removed below to
			// give "?,?,?". Capping a batch at 100 keeps the number of bound arguments per
			// statement small.
			for (int i = 0; i < 100 && !conversationIDs.isEmpty(); i++){
				Long conversationId = conversationIDs.remove();
				selectionArgs.add(conversationId + "");
				originalConversationIDs.add(conversationId);
				sql.append(",").append("?");
			}
			if (sql != null && sql.length() > 1)
				sql = sql.deleteCharAt(0);
			
			String selection = "REST_availability = 0 AND REST_conversationId IN ( " + sql.toString() + " ) ";
            
			Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId());
			Cursor c = getContentResolver().query(uri, new String[]{"MsgID"}, selection, changeObjectArrayToStringArray(selectionArgs.toArray()), null);
							
			if(c != null && c.moveToNext()) {
				do {
					allMsgIDs.add(c.getLong(0));
				} while (c.moveToNext());
			}
			
			if (c != null && !c.isClosed())
				c.close();
		}
		
		// The conversation list was drained by the loop, so the copy is put back for
		// deleteLocalTxt to read.
		ids.put(1, originalConversationIDs);
		
		deleteLocalTxt(ids);
		deleteLocalFaxAndVoice(ids);
		 
		// Delete on the server in batches of at most 30 messages.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				LinkedList<Long> faxVoiceIDs = ids.get(0);
				if (!faxVoiceIDs.isEmpty())
					allMsgIDs.addAll(faxVoiceIDs);
				
				if (!allMsgIDs.isEmpty()) {
					// With 65 ids the loop below sends batches of 30, 30 and 5. Up to 30 go in a
					// single call.
					if (allMsgIDs.size() <= 30) {
						MsgApiRest.getInstance().deleteMessage(Messages.this, allMsgIDs);
					} else {
						ArrayList<Long> removeMsgIDs;
						while (!allMsgIDs.isEmpty()) {
							removeMsgIDs = new ArrayList<Long>(30);
							for (int i = 0; i < 30 && !allMsgIDs.isEmpty(); i++){
								removeMsgIDs.add(allMsgIDs.remove());
							}
							
							if (!removeMsgIDs.isEmpty())
								MsgApiRest.getInstance().deleteMessage(Messages.this, removeMsgIDs);
						}
					}
				}
			}
		});
		
	}
	
	/**
	 * Turns the boxed selection arguments into the String array that the provider query and update
	 * calls take.
	 */
	private String[] changeObjectArrayToStringArray(Object[] obj_array) {
		String[] array = new String[obj_array.length];
		
		for (int i=0; i<array.length; i++) {
			array[i] = obj_array[i].toString();
		}
		
		return array;
	}
	
	/**
	 * Sets REST_availability to 10 on every row of the selected conversations, in batches of 100,
	 * skipping rows already at 10. The drained list is rebuilt and put back so the ids stay
	 * available afterwards.
	 */
	private void deleteLocalTxt(final SparseArray<LinkedList<Long>> ids) {
		LinkedList<Long> conversationIDs = ids.get(1);
		if (conversationIDs != null && !conversationIDs.isEmpty()) {
			final LinkedList<Long> originalConversationIDs = new LinkedList<Long>();
			
			while (!conversationIDs.isEmpty()) {
				StringBuilder sql = new StringBuilder();
				ArrayList<String> selectionArgs = new ArrayList<String>();
				for (int i = 0; i < 100 && !conversationIDs.isEmpty(); i++){
					Long conversationId = conversationIDs.remove();
					selectionArgs.add(conversationId + "");
					originalConversationIDs.add(conversationId);
					sql.append(",").append("?");
				}
				
				if (sql != null && sql.length() > 1)
					sql = sql.deleteCharAt(0);
				
				if (!selectionArgs.isEmpty()) {
					MktLog.i("[RC]Messages", "Message deleteLocalTxt selectionArgs=" + selectionArgs.size());
            		String where = "REST_availability <> 10 AND REST_conversationId IN ( " + sql.toString() + " ) ";
            		ContentValues value = new ContentValues();
            		value.put("REST_availability", 10);
            		
            		Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId());
					getContentResolver().update(uri, value, where, changeObjectArrayToStringArray(selectionArgs.toArray()));
				}
			}
			
			ids.put(1, originalConversationIDs);
		}
	}
	
	/**
	 * Sets locally_deleted and REST_availability on the selected rows, in batches of 100. Legacy
	 * rows must not already be deleted, and REST rows must still have availability 0. The list is
	 * put back because the server delete in restDeleteMessages reads index 0 later, on its own
	 * thread.
	 */
	private void deleteLocalFaxAndVoice(final SparseArray<LinkedList<Long>> ids) {
		LinkedList<Long> msgIDs = ids.get(0);
		if (msgIDs != null && !msgIDs.isEmpty()) {
			final LinkedList<Long> originalmsgIDs = new LinkedList<Long>();
			
			while (!msgIDs.isEmpty()) {
				StringBuilder sql = new StringBuilder();
				ArrayList<String> selectionArgs = new ArrayList<String>();
				for (int i = 0; i < 100 && !msgIDs.isEmpty(); i++){
					Long msgId = msgIDs.remove();
					selectionArgs.add(msgId + "");
					originalmsgIDs.add(msgId);
					sql.append(",").append("?");
				}
				
				if (sql != null && sql.length() > 1)
					sql = sql.deleteCharAt(0);
				
				if (!selectionArgs.isEmpty()) {
            		String where = "MsgID IN ( " + sql.toString() 
            				+ " ) AND ( (locally_deleted <> 1 AND RCM_REST_API = 0 ) OR (REST_availability = 0 AND RCM_REST_API = 1) )";
            		ContentValues value = new ContentValues();
            		value.put("locally_deleted", 1);
            		value.put("REST_availability", 10);
            		
            		Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId());
					getContentResolver().update(uri, value, where, changeObjectArrayToStringArray(selectionArgs.toArray()));
				}
			}
			
			ids.put(0, originalmsgIDs);
		}
	}
	
	/**
	 * Explains that messages cannot be deleted offline. The OK button only closes the dialog.
	 */
	private void showErrorDialog() {
		RcAlertDialog.getBuilder(this)
				.setTitle(R.string.error_code_alert_title)
				.setMessage(R.string.offline_mode_alerttext_delmsg)
				.setIcon(R.drawable.symbol_exclamation)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create().show();
	}

	/**
	 * A second tap within 300 ms of the last accepted one is ignored and disables the header for
	 * 300 ms: with the last tap at 1000 ms, a tap at 1200 ms is dropped. Outside edit mode, every
	 * row of the current cursor is copied into a new edit adapter, and edit mode starts only if
	 * the cursor has at least one row.
	 */
	@Override
	public void onRightButtonClicked() {
		
		long currentTime = System.currentTimeMillis();
		if (tc > 0 && currentTime >= tc && (currentTime - tc) < 300) {
			MktLog.i("[RC]Messages", "Click Edit Button < 0.3 seconds, " + (currentTime - tc));
			mHeader.setEnabled(false);
			timeout_handler.removeMessages(MSG_TIMEOUT);
			timeout_handler.sendEmptyMessageDelayed(MSG_TIMEOUT, 300);
			return;
		}
		tc = currentTime;
		
		if (isEditMode) {
			exitEditMode();
		} else {
			FlurryTypes.onEvent("EditInbox");
			if (searchBar.isInputFiledFocused()) {
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			
			ArrayList<MessageItem> messageItemList = new ArrayList<MessageItem>();
			Cursor cursor = mAdapter.getCursor();
			if (cursor != null && (cursor == null || !cursor.isClosed()) &&
					cursor.moveToFirst()){
				inEditMode();
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					MessageItem mi = MessagesQuery.readMessageItem(this, cursor);
					messageItemList.add(mi);
					cursor.moveToNext();
				}
				
				mEditAdapter = new MessagesEditAdapter(Messages.this, messageItemList);
				mEditListView.setAdapter(mEditAdapter);
				
				mEditListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Each toggle recounts the checked rows. The delete button shows the count
						// and is disabled at zero.
						mEditAdapter.setCheckBox(view, position);
						int checknum = mEditAdapter.reCheckedNum();
						if (checknum > 0) {
							mDeleteMessagesBtn.setEnabled(true);
							mDeleteMessagesBtn.setText(getString(R.string.count_of_delete, checknum));
						} else {
							mDeleteMessagesBtn.setEnabled(false);
							mDeleteMessagesBtn.setText(getResources().getString(R.string.delete));
						}
					}
				});
			}
		}
	}
	
	/**
	 * The left button is "clear all" only in edit mode, so outside it the tap does nothing.
	 */
	@Override
	public void onLeftButtonClicked() {
		if (isEditMode) {
			isClearAll = true;
			mCheckNum = mEditAdapter.reCheckedNum();

			showDeleteDialog();
		}
	}

	/**
	 * All four filter callbacks go to stateChanged, which reads the new state from the filter bar.
	 */
	@Override
	public void onAllClicked() {
		stateChanged();
	}

	@Override
	public void onVoiceClicked() {
		stateChanged();
	}

	@Override
	public void onFaxClicked() {
		stateChanged();
	}

	@Override
	public void onTextClicked() {
		stateChanged();
	}

	/**
	 * Switching filters scrolls to the top, resets both pull directions, shows the spinner, logs
	 * the filter event and requeries. The search focus is remembered so the next result restores
	 * it.
	 */
	private void stateChanged() {

		if(listContainer != null){
			listContainer.setStackToHeader();

			listContainer.setTranscriptModeDisabled();
			if(searchBar!=null && searchBar.isInputFiledFocused()){
				mIsNeedKeepFoucsed = true;
			}
			// The cursor is detached from the adapter and closed until the next query result.
			if (mAdapter.getCursor() != null){
				mAdapter.changeCursor(null);
			}
			listContainer.setUpRefreshed();
			listContainer.setDownRefreshed();
			isInUpdating = false;
			mRefreshError = false;
			
			if(mHeaderLayout != null)
				mHeaderLayout.setVisibility(View.GONE);
			if(spaceView != null)	
				spaceView.setVisibility(View.GONE);
			if(mBottomRefreshLayout != null)
				mBottomRefreshLayout.setVisibility(View.GONE);
			setViewState(2);
			
			addEventDetailFurry(3);
			
			updateMessagesList();
		}

	}

	/**
	 * Skipped during forced loading so the zeroed counters stay at zero until real data is shown.
	 */
	private void clarifyCounters() {
		if(!mForceShowLoading){
			int unreadVoice = RCMProviderHelper
					.getMessagesVoiceUnreadCount(this);
			int unreadFax = RCMProviderHelper.getMessagesFaxUnreadCount(this);
			int unreadText = RCMProviderHelper.getMessagesTextUnreadCount(this);
			
			filterBar.setCountFax(unreadFax);
			filterBar.setCountVoice(unreadVoice);
			filterBar.setCountText(unreadText);
		}
	}

	private void clearFilterCounters() {
		filterBar.setCountFax(0);
		filterBar.setCountVoice(0);
		filterBar.setCountText(0);
	}
	
	/**
	 * Refreshes the unread counters whenever a watched cursor's data changes, including changes
	 * this process makes itself, because deliverSelfNotifications returns true.
	 */
	private class MessagesCountersObserver extends ContentObserver {

		private MessagesCountersObserver() {
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			if (!isFinishing()) {
				clarifyCounters();
			}
		}

	}

	/**
	 * Two instances are registered, one for the list done actions and one for the loading result
	 * broadcast. A loading result is forwarded to LoadingHandler with its code as what (default
	 * 1000) and the force-loading flag as obj. A done broadcast either triggers a retry or counts
	 * the latch down.
	 */
	private class LoadingMessagesReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (listContainer != null) {
				if(intent.getAction().equals("com.ringcentralapp.android.MESSAGES_LOADING_RESULT")) {

					int result = intent.getIntExtra("com.ringcentralapp.android.MESSAGES_LOADING_RESULT", 1000);
					Message msg = mLoadingHandler.obtainMessage();
					msg.what = result;
					msg.obj = intent.getBooleanExtra("IS_NEED_FORCE_SHOW_LOADING", false);
					mLoadingHandler.sendMessage(msg);
				} else if (isMessageListAction(intent)) {
					boolean result = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
					int listType = intent.getIntExtra("com.ringcentralapp.android.intent.extra.EXTRA_MESSAGE_LIST_TYPE", -1);
					// A failed sync or expand with error -306 and a known list type triggers the
					// -2000 retry instead of counting down, so the latch stays waiting for the
					// retried request.
					if (isMessagesISync(intent)
							&& !result
							&& intent.getIntExtra("com.ringcentralapp.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", 0) ==  -306
							&& listType != -1) {
						Message msg = mLoadingHandler.obtainMessage();
						msg.what = -2000;
						msg.obj = listType;
						mLoadingHandler.sendMessage(msg);
					} else if (latch.containsKey(listType)) {
						Lock.lock();
						try {
							latch.get(listType).getAndDecrement();
							boolean isAllBack = latch.get(1).get() <= 0
									&& latch.get(2).get() <= 0
									&& latch.get(9999).get() <= 0;
							if(isAllBack){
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
	 * Posts 2000 to the handler given to it, which is mLoadingHandler, so table changes requery
	 * the list. Changes that arrive while the activity is paused are skipped, and onResume
	 * requeries anyway.
	 */
	private class MessagesContentObserver extends ContentObserver {
		private Handler handler;
		public MessagesContentObserver(Handler handler) {
			super(handler);
			this.handler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			if(!isPaused){
				super.onChange(selfChange);
				handler.sendEmptyMessage(2000);
			}
		}
	}

	/**
	 * Clamps counters that went below zero back to zero and leaves positive ones waiting. {1:-1,
	 * 2:0, 9999:2} becomes {1:0, 2:0, 9999:2}.
	 */
	private void resertLatch() {
		if (latch.get(1).get() <= 0){
			latch.get(1).set(0);
		}
		 
		if (latch.get(2).get() <= 0){
			latch.get(2).set(0);
		}
		 
		if (latch.get(9999).get() <= 0){
			latch.get(9999).set(0);
		}
	}
	
	/**
	 * Starts a new round of counting, so broadcasts from an earlier round cannot leave counts
	 * behind.
	 */
	private void resetLatchToZero() {
		latch.get(1).set(0);
		latch.get(2).set(0);
		latch.get(9999).set(0);
	}
	
	public static void sendErrorBroadcastMessages(Context context) {
		sendErrorBroadcast(context);
	}
	
	public static void sendCompletedBroadcastMessages(Context context) {
		sendCompletedBroadcast(context);
	}
	
	/**
	 * Code 1000 reaches LoadingHandler as "loading ended" through LoadingMessagesReceiver.
	 */
	private static void sendErrorBroadcast(Context context) {
		
			Intent intent = new Intent("com.ringcentralapp.android.MESSAGES_LOADING_RESULT");
			intent.putExtra("com.ringcentralapp.android.MESSAGES_LOADING_RESULT", 1000);
			context.sendBroadcast(intent);
	}
	
	/**
	 * Code 2000 reaches LoadingHandler as a requery through LoadingMessagesReceiver.
	 */
	private static void sendCompletedBroadcast(Context context) {
		
			Intent intent = new Intent("com.ringcentralapp.android.MESSAGES_LOADING_RESULT");
			intent.putExtra("com.ringcentralapp.android.MESSAGES_LOADING_RESULT", 2000);
			context.sendBroadcast(intent);
	}

	/**
	 * Set in onResume and onPause. MessagesContentObserver reads it to skip changes while the
	 * activity is not in front.
	 */
	private boolean isPaused;
	 
	
	/**
	 * Hands the last success flag to LoadingHandler as -3000, which ends forced loading, requeries
	 * and settles the open pull.
	 */
	private void sendCompletedMessage(boolean result) {
		 
		Message msg = mLoadingHandler.obtainMessage();
		msg.what = -3000;
		msg.obj = result;
		mLoadingHandler.sendMessage(msg);
	}
	
	/**
	 * True for the get-list done action and for the sync or expand done actions.
	 */
	private boolean isMessageListAction(Intent intent) {
		return intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_GET_MESSAGE_LIST_DONE")
				|| isMessagesISync(intent);
	}

	private boolean isMessagesISync(Intent intent) {
		return intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_SYNC_MESSAGE_LIST_DONE")
				|| intent.getAction().equals("com.ringcentralapp.android.intent.action.ACTION_EXPAND_MESSAGE_LIST_DONE");
	}

	/**
	 * Only re-enables the header after the quick double-tap pause in onRightButtonClicked.
	 */
	private Handler timeout_handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TIMEOUT) {
				mHeader.setEnabled(true);
			}
		}
	};
	
	/**
	 * Time of the last accepted edit button tap. 0 means no tap yet, so the first tap is never
	 * treated as too quick.
	 */
	private long tc = 0L;

	@Override
	public void onMenuButtonClicked() {
		Intent activeMenuBarIntent = new Intent("com.ringcentralapp.android.intent.action.ACTION_OPEN_MAIN_MENU");
		sendBroadcast(activeMenuBarIntent);
	}

	private String getFlurryNameSelectCallInContextMenu() {
		String eventName = "";
		int listMode = getCurrentMode();
		switch (listMode) {
		case 1:
			eventName = "Select Call in Context Menu of All Message";
			break;
		case 3:
			eventName = "Select Call in Context Menu of Fax";
			break;
		case 4:
			eventName = "Select Call in Context Menu of Text";
			break;
		case 2:
			eventName = "Select Call in Context Menu of Voice";
			break;
		default:
			break;
		}
		return eventName;
	}
	
	/**
	 * A tab change broadcast that names another tab clears the search text and focus.
	 */
	private class SearchBarClearReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("TAB_TAG")
					&& !IxleVan.MainActivities.Messages.toString().equals(intent
							.getStringExtra("TAB_TAG"))) {
				if (!searchBar.isEmpty()) {
					searchBar.clearEditText();
					searchBar.clearFocus();
				}
			}
		}

	}
	
	/**
	 * The toast is created once from the first activity passed in and reused. Below API 14 it is
	 * cancelled before each show so a repeated show starts again.
	 */
	public static void showCannotUpdateToast(Activity activity){	
		if(cannotUpdateToast == null){
			cannotUpdateToast = Toast.makeText(activity, activity.getResources().getString(R.string.cannot_update_title), Toast.LENGTH_LONG);
		}
		if(Compatibility.getApiLevel() < 14)		
			cannotUpdateToast.cancel();    
		cannotUpdateToast.show();
	}
	
	public static void showCannotDeleteToast(Activity activity){
		if(cannotDeleteToast == null){
			cannotDeleteToast = Toast.makeText(activity, activity.getResources().getString(R.string.cannot_delete_title), Toast.LENGTH_LONG);
		}
		if(Compatibility.getApiLevel() < 14)		
			cannotDeleteToast.cancel();    
		cannotDeleteToast.show();
	}
	
	/**
	 * Keeps the text and image forms of the right header button in the same enabled state.
	 */
	private void setRightHeaderButtonEnabled(boolean enabled) {
		mHeader.setRightEnabled(enabled);
		mHeader.setRightImageBtnEnabled(enabled);
	}
	
}
