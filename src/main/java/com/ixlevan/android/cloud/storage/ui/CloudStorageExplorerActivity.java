/*
 * Lets the user browse the folders of one linked cloud storage account and pick a file, then
 * returns the pick, an error or a cancel to the starting activity through the result intent.
 * Folder listings are requested asynchronously with the account's getTree call. Each CloudFileNode
 * owns a listener that forwards the reply to onGetTree, which turns the returned files into child
 * nodes and shows them if that node is still the current folder. Listings of folders the user has
 * left are kept through soft references plus a size-budgeted FIFO list of strong references. The
 * mState field decides whether an error shows a warning dialog, is ignored or ends the activity,
 * and the dialog buttons, the relink flow and auth recovery move the activity between these
 * states.
 */
package com.ixlevan.android.cloud.storage.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackFragmentActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.faxout.FaxOutDocumentType;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.WarningDialogFragment;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements the header button callbacks (back and refresh) and the warning dialog listener, so
 * header taps and dialog buttons both come back into this activity.
 */
public class CloudStorageExplorerActivity extends SwipeBackFragmentActivity implements HeaderViewBase.HeaderButtons, WarningDialogFragment.WarningDialogListener {
    private static final String LOG_TAG = "[RC]CloudStorageExplorerActivity";

    /**
     * Map key for the root folder's saved scroll position, because at the root the path view is
     * hidden and its text cannot serve as the key.
     */
    private static final String POSITION_MAP_KEY = "/";
    /**
     * Registered with the manager in init, and reacts when the manager goes inactive or this
     * account becomes unlinked.
     */
    private CloudStorageManager.CloudStorageListener mListener;
    private HeaderViewBase mHeader;
    private TextView mPath;
    private View mProgress;
    private View mEmptyContent;
    private ListView mListView;

    /**
     * Largest selectable file size in bytes, set in onCreate from a megabyte resource; a resource
     * value of 10 gives 10 * 1024 * 1024 = 10485760.
     */
    private long MAX_SIZE;
    /**
     * Runs the delayed first listing posted from onResume; onDestroy removes its pending posts.
     */
    private Handler mHandler;
    /**
     * Starts true so the first setFolderContent call shows the loading view rather than the
     * empty-folder view while the root listing is pending.
     */
    private boolean mRefreshing = true;
    /**
     * Result reported when the activity finishes from a dialog or a relink return; onError
     * overwrites it with the error that raised the dialog.
     */
    private CloudStorageResult mResult = CloudStorageResult.OK;
    private State mState = State.Normal;
    /**
     * Account and storage ids are put into every result intent; onActivityResult replaces them
     * after a successful relink.
     */
    private CloudAccount.ID mAccountId;
    private CloudAccount mAccount;
    private CloudStorage mStorage;
    private CloudStorage.ID mStorageId;
    /**
     * Folder whose listing is on screen. onAuthCleanUp and onDestroy set it to null, so code
     * reached after those must check it.
     */
    private CloudFileNode mCurrentFolder;
    /**
     * Dialog last shown by showWarnigDialog, kept so onAuthCleanUp can dismiss it.
     */
    private WarningDialogFragment mWarningDialog;
    /**
     * Text placed before the first path segment in getCurrentPath; the separator label below is
     * placed before each folder name.
     */
    private String mRootPathLabel;
    private String mPathSeparatorLabel;
    /**
     * Set on the first resume or after a relink or auth recovery; onResume treats null here as
     * "root listing not yet requested".
     */
    private CloudFileNode mRootFolder;

    /**
     * First visible list row and its top offset in pixels, recorded when scrolling stops and
     * applied by setFolderContent.
     */
    protected int mPosition;
    protected int mPositionTop;
    /**
     * Saved scroll positions per folder. The key is the path text shown for that folder, or
     * POSITION_MAP_KEY at the root; the value is "position,top", for example "12,-40".
     */
    private HashMap<String, String> mPositionMap = new HashMap<String, String>();
    /**
     * Delay in milliseconds before the first root listing is requested from onResume.
     */
    private static final int RESTART_TIME = 300;
    /**
     * Shared by all adapters built in buildAdapter.
     */
    private static final CloudFilesItemComparator mAdapterComparator = new CloudFilesItemComparator();

    /**
     * Strong references to recently listed folder contents, oldest at the head. A node may hold
     * its list only through a SoftReference, so the list stays reachable while its holder is here;
     * once putToCache evicts the holder the list can be reclaimed.
     */
    private LinkedList<CacheHolder> mCache = new LinkedList<CacheHolder>();
    /**
     * Budget for the sum of the holders' estimated sizes; those sizes are the rough estimates from
     * putToCache, not measured memory.
     */
    private static final int MAX_CACHE_SIZE = 512 * 1024; // 512K.
    /**
     * Unit of the size estimate in putToCache: a list counts 8 units, each node 6 more, and so on.
     */
    private static final int OBJECT_OVERHEAD_SIZE = 32;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Checks, in this order, the launch intent's account id, the manager, the account and the
     * storage, stopping at the first failure; a failure is passed to onError once at the end.
     */
    private void init() {
        /* ID that primary UI was chosen to attach to. If ID is null that is critical error. And UI returns error. */
        final CloudAccount.ID accountId = getIntent().getParcelableExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG");
        // Stays OK unless one of the checks below fails.
        CloudStorageResult result = CloudStorageResult.OK;

        if (accountId == null) {
            //
            // [CRITICAL] Show that something went wrong with the app and UI.
            //
            MktLog.e(LOG_TAG, "onCreate : invalid account id.");
            result = CloudStorageResult.INTERNAL_ERROR;
        } else {
            mAccountId = accountId;
            final CloudStorageManager csManager = CloudStorageManager.getInstance();
            // Both must hold: the manager needs at least one storage and must be active.
            if (!(csManager.hasStorages() && csManager.isActive())) {
                //
                // [CRITICAL] Cloud storage is not active.  Show that something went wrong
                // with the app and UI.
                //
                MktLog.e(LOG_TAG, "onCreate : no storages");
                result = CloudStorageResult.INVALID_STATE_ERROR;
            } else {
                // Registered only once per activity instance; onDestroy unregisters it.
                if (mListener == null) {
                    /* Create listener for primary UI. */
                    mListener = new CloudStorageManager.CloudStorageListener() {
                        @Override
                        public void onStateChange(CloudStorageManager csManager) {
                            // Any later loss of the manager's active state goes through onError,
                            // which shows a dialog in Normal state and finishes in AuthRecovering
                            // or Finishing.
                            if (!isFinishing() && !csManager.isActive()) {
                                //
                                // [CRITICAL] State is not active anymore. Can't use UI anymore.  Execute one of the:
                                // - immediate finish (or) wait for error dialog clicked to finish.
                                //
                                onError(CloudStorageResult.INVALID_STATE_ERROR);
                            }
                        }

                        @Override
                        public void onAccountStateChange(CloudStorageManager csManager, CloudAccount account) {
                            // Only the account this explorer shows matters, compared by identity
                            // rather than equals.
                            if (!isFinishing() && mAccount != null && account == mAccount) {
                                if (!mAccount.isLinked()) {
                                    //
                                    // [CRITICAL] Account is not linked anymore.  Can't use UI anymore.
                                    // Execute one of the:
                                    // - immediate finish (or) wait for error dialog clicked to finish.
                                    //
                                    MktLog.w(LOG_TAG, "onAccountStateChange : unlinked");
                                    onError(CloudStorageResult.NOT_LINKED);
                                }
                            }
                        }
                    };
                    csManager.registerListener(mListener);
                }
                mAccount = accountId.getAccount();
                if (mAccount == null) {
                    //
                    // [CRITICAL] Account is null.  Show that something went wrong
                    // with the app and UI.
                    //
                    MktLog.e(LOG_TAG, "onCreate : invalid account.");
                    result = CloudStorageResult.INVALID_STATE_ERROR;
                } else {
                    mStorage = mAccount.getStorage();
                    if (mStorage == null) {
                        //
                        // [CRITICAL] Storage is null.  Show that something went wrong
                        // with the app and UI.
                        //
                        MktLog.e(LOG_TAG, "onCreate : invalid storage.");
                        result = CloudStorageResult.INVALID_STATE_ERROR;
                    } else {
                        // mHeader must already exist here, which is why onCreate runs buildLayout
                        // before init.
                        mHeader.setText(mStorage.getDisplayNameId()); // set cloud storage name in header.
                        /* Save details to return back if needed. */
                        mStorageId = mStorage.getId();
                        if (!mStorage.isActive()) {
                            //
                            // [CRITICAL] Storage is not active.  Show that something went wrong
                            // with the app and UI.
                            //
                            MktLog.e(LOG_TAG, "onCreate : invalid storage state.");
                            result = CloudStorageResult.INVALID_STATE_ERROR;
                        } else if (!mAccount.isLinked()) {
                            //
                            // [CRITICAL] Account is not linked.  Show that something went wrong
                            // with the app and user should link it.
                            //
                            MktLog.e(LOG_TAG, "onCreate : invalid account state.");
                            result = CloudStorageResult.NOT_LINKED;
                        }
                    }
                }
            }
        }
        /* Report the error if the current state is not OK. */
        if (result != CloudStorageResult.OK) {
            onError(result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one passed to startAccountLink in onDialogPositiveClick, so this
        // branch handles the return from relinking.
        if (requestCode == 0) {
            /*
             * Activity to Activity ID exchange. Get ID from cloud storage selection activity and check the state of
             * cloud storage. After exchange a new ID is set on Ui to continue browsing it. If the new linked state of
             * the cloud storage is not successful or any of parent state is not linked or active then the result of
             * cloud storage selection is returned.
             */
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (data != null) {
                        // Reads the link result and the account id that the link screen returned.
                        CloudStorageResult result =
                                data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG");
                        CloudAccount.ID accountId =
                                data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG");
                        if (result != null) {
                            if (result == CloudStorageResult.OK) {
                                if (accountId != null) {
                                    CloudAccount account = accountId.getAccount();
                                    if (account == null) {
                                        MktLog.e(LOG_TAG,
                                                "onActivityResult : Linked : extracted account is null");
                                        result = CloudStorageResult.INTERNAL_ERROR;
                                    } else if (account.isLinked()) {
                                        CloudStorage storage = account.getStorage();
                                        // Only a linked account whose storage is enabled and
                                        // active resumes browsing; every other outcome sets
                                        // mResult and finishes below.
                                        if (storage != null && storage.isEnabled() && storage.isActive()) {
                                            mAccountId = accountId;
                                            mAccount = account;
                                            mStorage = storage;
                                            mResult = CloudStorageResult.OK;
                                            /* Changed. Set it again. */
                                            mStorageId = mStorage.getId();
                                            mState = State.Normal;
                                            mHeader.setText(mStorage.getDisplayNameId());
                                            // The old tree belongs to the previous account, so a
                                            // fresh root node is built, the cache emptied and the
                                            // root listing requested again.
                                            mCurrentFolder = new CloudFileNode();
                                            mCurrentFolder.isRoot = true;
                                            mCurrentFolder.mActivity = this;
                                            mRootFolder = mCurrentFolder;
                                            mCache.clear();
                                            getCurrentTree();
                                            // Returning here skips the finish below, so the
                                            // explorer stays open on the relinked account.
                                            return;
                                        } else {
                                            MktLog.e(LOG_TAG,
                                                    "onActivityResult : Linked : invalid storage state.");
                                            result = CloudStorageResult.INVALID_STATE_ERROR;
                                        }
                                    } else {
                                        MktLog.e(LOG_TAG,
                                                "onActivityResult : Linked : extracted account not linked.");
                                        result = CloudStorageResult.NOT_LINKED;
                                    }
                                } else {
                                    MktLog.e(LOG_TAG,
                                            "onActivityResult : account identifier is null.");
                                    result = CloudStorageResult.INTERNAL_ERROR;
                                }
                            } else {
                                // A non-OK result from the link screen is kept unchanged and
                                // returned to the caller.
                                MktLog.w(LOG_TAG, "onActivityResult : " + result.name());
                            }
                            // The failure reason is kept in mResult and returned by the finish
                            // below.
                            mResult = result;
                        } else {
                            MktLog.e(LOG_TAG, "onActivityResult : result is null.");
                        }
                    } else {
                        MktLog.e(LOG_TAG, "onActivityResult : data is null.");
                    }
                } catch (final Throwable e) {
                    // A failure while reading the extras is logged, and the finish below still
                    // runs with whatever mResult held.
                    MktLog.e(LOG_TAG, "onActivityResult : error : " + e.toString(), e);
                }
            }
            // Set before finishing so a later onError does not try to open a dialog.
            mState = State.Finishing;
            // The activity result is RESULT_OK even for errors; the outcome travels in the result
            // extra.
            finish(Activity.RESULT_OK, mResult, null, null);
            return;
        } else if (requestCode == 1) {
            /*
             * File downloaded to local and to return back (to caller of this exploring feature) the explorer should
             * finish saving parcelable data as current state of cloud storage service, so that it is possible to
             * start exploring again.
             */
            if (!isFinishing() && mState == State.Normal) {
                // A reply without data changes nothing and the user keeps browsing.
                if (data != null) {
                    /* Parse answer. */
                    CloudStorageResult result =
                            data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG");
                    CloudFile.ID fileId = data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG");
                    String path = data.getStringExtra("com.lorsatec.android.cloud.storage.CloudFile.LOCAL_FILE_PATH_INTENT_EXTRA_TAG");
                    /* Check has success or not including default state. */
                    if (result == CloudStorageResult.OK) {
                        /* All ok. Return the path with the result. */
                        MktLog.i(LOG_TAG, "onActivityResult : success : file : " + path);
                        // Returns RESULT_OK with the file id and local path, ending the explorer.
                        onSuccess(result, fileId, path);
                    } else if (result == CloudStorageResult.FINISH_BY_USER) {
                        MktLog.i(LOG_TAG, "onActivityResult : FINISH_BY_USER ");
                        // The loading screen asked to end the whole flow, so the explorer returns
                        // FINISH_BY_USER.
                        finishByUser();
                    } else if (result == CloudStorageResult.CANCELED) {
                        // A cancel keeps the user in the explorer, unless the network has gone
                        // meanwhile; then the matching network error is shown.
                        MktLog.i(LOG_TAG, "onActivityResult : canceled");
                        /* Cancelation happen just by user. Maybe network is disconnected after this call. */
                        if (NetworkUtils.getNetworkState(this) == NetworkUtils.NetworkState.NONE
                                || NetworkUtils.isAirplaneMode(this)) {
                            onError(getNetWorkStatus());
                        }
                    } else if (result == CloudStorageResult.NETWORK_NOT_AVAILABLE
                            || result == CloudStorageResult.NETWORK_CONNECTION_ERROR
                            || result == CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON) {
                        // All three network results are replaced by getNetWorkStatus, which
                        // re-reads the device state so the dialog matches airplane mode or plain
                        // loss of network.
                        MktLog.i(LOG_TAG, "onActivityResult : network error");
                        /* Can't start because of networking issues. */
                        onError(getNetWorkStatus());
                    } else {
                        // Any other failure goes through onError, which shows the matching dialog.
                        onError(result);
                    }
                }
            }
            return;
        } else if (requestCode == 2
                || requestCode == 3) {
            /*
             * Authorization recovering.
             */
            MktLog.w(LOG_TAG, "onActivityResult : REQUEST_AUTH_VIA_***");
            // Handled only while onAuthCleanUp has put the activity into AuthRecovering; otherwise
            // the reply is dropped.
            if (mState == State.AuthRecovering) {
                if (resultCode == Activity.RESULT_OK) {
                    MktLog.i(LOG_TAG, "onActivityResult : REQUEST_AUTH_VIA_***: OK");
                    try {
                        // Restoring recovered activity state to main default.
                        mState = State.Normal;
                        mHeader.setText(mStorage.getDisplayNameId());
                        mCurrentFolder = new CloudFileNode();
                        mCurrentFolder.isRoot = true;
                        mCurrentFolder.mActivity = this;
                        mRootFolder = mCurrentFolder;
                        mCache.clear();
                        getCurrentTree();
                        return;
                    } catch (final Throwable e) {
                        MktLog.e(LOG_TAG, "onActivityResult : REQUEST_AUTH_VIA_*** : error : "
                                + e.toString(), e);
                        mState = State.Finishing;
                        finish(Activity.RESULT_OK, CloudStorageResult.INTERNAL_ERROR, null, null);
                    }
                } else {
                    MktLog.w(LOG_TAG, "onActivityResult : REQUEST_AUTH_VIA_***: " + resultCode);
                }
                /* Error. Finish with SERVICE_UNAVAILABLE. */
                finish(Activity.RESULT_OK, CloudStorageResult.SERVICE_UNAVAILABLE, null, null);
            }
            return;
        } else {
            // Other request codes are left to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Maps the device network state to a result: airplane mode gives
     * NETWORK_NOT_AVAILABLE_AIRPLANE_ON, any other state NETWORK_NOT_AVAILABLE.
     */
    private CloudStorageResult getNetWorkStatus() {
        CloudStorageResult result = CloudStorageResult.NETWORK_NOT_AVAILABLE;
        if (NetworkUtils.isAirplaneMode(this)) {
            result = CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON;
        } else {
            NetworkUtils.NetworkState state = NetworkUtils.getNetworkState(this);
            if (state == NetworkUtils.NetworkState.NONE) {
                result = CloudStorageResult.NETWORK_NOT_AVAILABLE;
            } else {
                result = CloudStorageResult.NETWORK_NOT_AVAILABLE;
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closeSwipeFeature();

        // Default result: if the activity ends before any other result is set, the caller sees
        // RESULT_CANCELED with CANCELED.
        setResult(Activity.RESULT_CANCELED, CloudStorageResult.CANCELED, null, null);
        // The 1024L factors make the product a long, so a large megabyte value cannot overflow
        // int; 4096 MB gives 4294967296 bytes, beyond the int range.
        MAX_SIZE = getResources().getInteger(R.integer.cloud_storage_max_file_size_supported_in_mb)
                * 1024L * 1024L;
        mHandler = new Handler();
        mRootPathLabel = getString(R.string.cloud_storage_explorer_root_path_label);
        mPathSeparatorLabel = getString(R.string.cloud_storage_explorer_path_separator);
        // The current folder starts as a root node without a file; its listener already exists,
        // and its listing is requested later from onResume.
        mCurrentFolder = new CloudFileNode();
        mCurrentFolder.isRoot = true;
        mCurrentFolder.mActivity = this;

        // buildLayout has to run before init, because init writes the storage name into mHeader.
        buildLayout();
        init();
    }

    @Override
    public void onLeftButtonClicked() {
        if (!isFinishing()) {
            // At the root, or with no current folder, the back action cancels the whole explorer.
            // Below the root, the node's root field holds the folder whose listing created it, so
            // the user moves up one level.
            if (mCurrentFolder == null || mCurrentFolder == mRootFolder || mCurrentFolder.isRoot) {
                finishCanceled();
            } else {
                try {
                    // The saved position of the folder being left is dropped, so reentering it
                    // later starts at the top.
                    clearPositionMapData();
                    turnToFolder(mCurrentFolder.root);
                } catch (final Throwable e) {
                    MktLog.e(LOG_TAG, "onClick back : error : " + e.toString(), e);
                }
            }
        }
    }

    @Override
    public void onRightButtonClicked() {
        // refresh here
        if (!isFinishing()) {
            boolean doRefresh = false;
            if (mRefreshing) {
                if (mCurrentFolder == null) {
                    mRefreshing = false;
                } else {
                    if (mCurrentFolder.operation == null
                            || !mCurrentFolder.operation.isInProgress()) {
                        doRefresh = true;
                    }
                }
            } else {
                if (mCurrentFolder == null) {
                    // "do nothing";
                } else {
                    if (mCurrentFolder.operation != null && mCurrentFolder.operation.isInProgress()) {
                        mRefreshing = true;
                    } else {
                        doRefresh = true;
                    }
                }
            }
            if (doRefresh) {
                mRefreshing = true;
                try {
                    MktLog.v(LOG_TAG, "refreshing..");
                    // The reloaded folder starts at the top, and its saved position is removed so
                    // DecodeValueFromMap cannot restore it.
                    mPosition = 0;
                    mPositionTop = 0;
                    clearPositionMapData();
                    // For the root node this lists the folder returned by its first listing, or
                    // null before that reply arrives.
                    mCurrentFolder.operation =
                            mAccount.getTree(mCurrentFolder.file, mCurrentFolder.listener);
                } catch (final Throwable e) {
                    MktLog.e(LOG_TAG, "on refresh failed : error : " + e.toString(), e);
                }
            }
            // With mRefreshing true this shows the loading view until onGetTree supplies an
            // adapter.
            setFolderContent(null);
        }
    }

    @Override
    public void onMenuButtonClicked() {
    }

    /**
     * Removes the saved scroll position of the folder on screen, using the same key rule as the
     * adapter's onClick: POSITION_MAP_KEY when the path view is hidden, otherwise the path text.
     */
    private void clearPositionMapData() {
        if (mPath.getVisibility() == View.GONE) {
            mPositionMap.remove(POSITION_MAP_KEY);
        } else {
            mPositionMap.remove(mPath.getText().toString());
        }
    }

    /**
     * Inflates the layout and caches its views; the header's right button is the refresh action
     * handled in onRightButtonClicked.
     */
    private void buildLayout() {
        setContentView(R.layout.cloud_storage_explorer_layout);
        mHeader = (HeaderViewBase) findViewById(R.id.cloud_storage_explorer_header);
        mHeader.setButtonsClickCallback(this);
        mHeader.setRightEnabled(true);

        mListView = (ListView) findViewById(R.id.cloud_storage_explorer_listview);
        mEmptyContent = findViewById(R.id.cloud_storage_explorer_empty_content);
        mProgress = findViewById(R.id.cloud_storage_explorer_loading);
        mPath = (TextView) findViewById(R.id.cloud_storage_explorer_path);
        // Runs while mRefreshing is still true, so the first frame shows the loading view.
        setFolderContent(null);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The position is recorded only when scrolling stops. The first child's getTop
                // gives its offset, negative when it is partly scrolled off.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mPosition = mListView.getFirstVisiblePosition();
                    View v = mListView.getChildAt(0);
                    mPositionTop = (v == null) ? 0 : v.getTop();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume in Normal state marks the current node as the root and requests its
        // listing after RESTART_TIME; any later resume only redraws the existing adapter.
        if (mState == State.Normal && mRootFolder == null) {
            mRootFolder = mCurrentFolder;
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    getCurrentTree();
                }
            }, RESTART_TIME);
        } else {
            if (mListView != null && mListView.getAdapter() != null
                    && !mListView.getAdapter().isEmpty()) {
                ((ArrayAdapter<?>) mListView.getAdapter()).notifyDataSetChanged();
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = false;
        // Only the BACK key-down is consumed and routed to the header back action, so the back key
        // moves up one folder instead of closing the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onLeftButtonClicked();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    /**
     * Requests the root listing; a null file passed to getTree stands for the root here. The reply
     * arrives through the current node's listener in onGetTree.
     */
    private void getCurrentTree() {
        if (!isFinishing()) {
            try {
                // Stored on the node so refresh and folder switching can tell that a request is
                // already running.
                CloudOperation operation = mAccount.getTree(null, mCurrentFolder.listener);
                mCurrentFolder.operation = operation;
                mRefreshing = true;
                setFolderContent(null);
            } catch (final Throwable e) {
                MktLog.e(LOG_TAG, "Root tree request failed : error : " + e.toString(), e);
                onError(CloudStorageResult.INTERNAL_ERROR);
            }
        }
    }

    /**
     * Called through a node's listener when the storage reports an auth error that an activity can
     * fix. Ignored while a relink or another recovery is underway.
     */
    public void onRecoverableAuthErrorViaActivity(CloudFileNode cnode,
            CloudAccount caccount, CloudFile croot, Exception cactivityException) {
        MktLog.w(LOG_TAG, "onRecoverableAuthErrorViaActivity()");
        // The reply ended this node's request, so it no longer counts as running.
        cnode.operation = null;
        if (!isFinishing() && mState != State.Recovering && mState != State.AuthRecovering) {
            Intent activityIntent =
                    caccount.getStorage().getAuthRecoveringIntent(cactivityException);
            if (activityIntent != null) {
                // Clean-up runs before the launch: it cancels the running request, drops the tree
                // and sets AuthRecovering, which onActivityResult requires for codes 2 and 3.
                onAuthCleanUp();
                try {
                    startActivityForResult(activityIntent, 3);
                    return;
                } catch (final Throwable e) {
                    MktLog.e(LOG_TAG, "onRecoverableAuthErrorViaActivity : error : " + e.toString(),
                            e);
                }
            }
            // Without a recovery screen the state goes back to Normal, so onError shows the
            // service-unavailable dialog instead of finishing at once.
            mState = State.Normal;
            onError(CloudStorageResult.SERVICE_UNAVAILABLE);
        }
    }

    /**
     * Same flow as the activity variant, but the storage supplies a dialog tied to request code 2,
     * which onActivityResult handles.
     */
    public void onRecoverableAuthErrorViaDialog(CloudFileNode cnode, CloudAccount caccount,
            CloudFile croot, Exception cdialogException) {
        MktLog.w(LOG_TAG, "onRecoverableAuthErrorViaDialog()");
        cnode.operation = null;
        if (!isFinishing() && mState != State.Recovering && mState != State.AuthRecovering) {
            try {
                Dialog dialog = caccount.getStorage().getAuthRecoveringDialog(
                        cdialogException, this, 2);
                if (dialog != null) {
                    onAuthCleanUp();
                    dialog.show();
                    return;
                }
            } catch (final Throwable e) {
                MktLog.e(LOG_TAG, "onRecoverableAuthErrorViaDialog : error : " + e.toString(), e);
            }
            mState = State.Normal;
            onError(CloudStorageResult.SERVICE_UNAVAILABLE);
        }
    }

    /**
     * Prepares for auth recovery. An error dialog is dismissed only when one is showing
     * (State.Error), the current request is cancelled, and the tree and cache are dropped because
     * browsing restarts from a new root after recovery.
     */
    private void onAuthCleanUp() {
        mRefreshing = false;
        if (mState == State.Error) {
            try {
                if (mWarningDialog != null) {
                    mWarningDialog.dismiss();
                }
            } catch (Throwable ignore) {} finally {
                mWarningDialog = null;
            }
        }
        try {
            if (mCurrentFolder != null && mCurrentFolder.operation != null
                    && mCurrentFolder.operation.isInProgress()) {
                // Stops the request of the folder node that is about to be discarded.
                mCurrentFolder.operation.cancel();
            }
        } catch (Throwable ignore) {}
        mCurrentFolder = null;
        mRootFolder = null;
        mCache.clear();
        mState = State.AuthRecovering;
    }

    /**
     * Handles a listing reply for node cnode. On success cnode.file becomes the returned folder
     * and each returned entry becomes a child node; files get support, icon and size flags here,
     * while folders keep their listener so they can be listed later. A non-OK result matters only
     * for the folder on screen.
     */
    public void onGetTree(CloudFileNode cnode, CloudAccount caccount, CloudStorageResult cresult,
            CloudFile croot, List<CloudFile> ccontent) {
        MktLog.v(LOG_TAG, "onGetTree : result " + cresult.name());
        cnode.operation = null;
        if (!isFinishing()) {
            if (cresult == CloudStorageResult.OK) {
                cnode.file = croot;
                if (ccontent != null) {
                    List<CloudFileNode> newList = new ArrayList<CloudFileNode>();
                    // Collects one log line per entry with its kind, extension and flags.
                    StringBuffer b = new StringBuffer("Tree:\n");
                    for (CloudFile file : ccontent) {
                        CloudFileNode node = new CloudFileNode();

                        node.root = cnode;
                        node.file = file;
                        node.mActivity = this;
                        // Folder nodes keep their default listener and support flag.
                        if (file.isFolder()) {
                            b.append("  folder:\"").append(file.getName()).append("\"\n");
                        } else {
                            String extension = file.getExtension();
                            b.append("  file:\"").append(file.getName()).append("\" ext:\"")
                                    .append(extension).append("\"");
                            // File nodes are never listed, so their listener is cleared;
                            // putToCache also counts a listener only when it is present.
                            node.listener = null; // disable
                            // A missing extension becomes an empty string before the support
                            // lookup.
                            if (extension == null) {
                                extension = "";
                            }
                            b.append("\" extDef:\"")
                                    .append(extension)
                                    .append("\"");
                            // If the support check throws, the node stays marked supported.
                            node.supported = true;
                            try {
                                node.supported = FaxOutUtils.isFileTypeSupported(extension);
                            } catch (Throwable ignore) {
                                MktLog.e(LOG_TAG, "onGetTree : p1 : " + ignore.toString());
                            }
                            if (node.supported) {
                                try {
                                    // The icon comes from a table indexed by the extension's
                                    // number; if that lookup throws, iconResource stays 0.
                                    node.iconResource =
                                            FaxOutDocumentType.FILE_DRAWABLE
                                                    .get(FaxOutUtils.getExtensionNameNum(extension));
                                } catch (Throwable ignore) {
                                    MktLog.e(LOG_TAG, "onGetTree : p2 : " + ignore.toString());
                                }
                            } else {
                                node.iconResource = R.drawable.icon_fax_file_unsupported;
                                b.append(" unsupported;");
                            }

                            // Compared in bytes: with MAX_SIZE 10485760 a 10485761-byte file is
                            // flagged, an exactly equal one is not.
                            if (file.getSize() > MAX_SIZE) {
                                node.exceedLimit = true;
                                b.append(" fileSizeExceed(").append(file.getSize()).append(", ")
                                        .append(MAX_SIZE).append(")");
                            }

                            b.append("\n");
                        }
                        newList.add(node);
                    }
                    MktLog.v(LOG_TAG, b.toString());
                    // The list being replaced comes from the strong field or, failing that, the
                    // soft reference, so its cache holder can be removed.
                    List<CloudFileNode> prevContent = cnode.content;
                    if (prevContent == null && cnode.cachedContent != null) {
                        prevContent = cnode.cachedContent.get();
                    }
                    // A folder the user has left keeps the new list only softly, kept alive by the
                    // cache holder added below until it is evicted; the folder on screen keeps it
                    // strongly.
                    if (cnode != mCurrentFolder) {
                        cnode.content = null;
                        cnode.cachedContent = new SoftReference<List<CloudFileNode>>(newList);
                    } else {
                        cnode.content = newList;
                        cnode.cachedContent = null;
                    }
                    // Old holder out, new holder in, so one folder is not counted twice against
                    // MAX_CACHE_SIZE.
                    removeFromCache(prevContent);
                    putToCache(newList);
                }
                // Only the folder on screen ends the refresh and gets a new adapter; a late reply
                // for another folder is stored without touching the view.
                if (cnode == mCurrentFolder) {
                    if (mRefreshing) {
                        mRefreshing = false;
                    }
                    setFolderContent(buildAdapter(cnode));
                }
            } else {
                if (cnode == mCurrentFolder) {
                    onError(cresult);
                }
            }
        }
    }

    /**
     * Redraws the path bar and list for mCurrentFolder. A null adapter is passed when no listing
     * is ready: with mRefreshing true the loading view appears, otherwise the empty view.
     */
    private void setFolderContent(CloudFilesListAdapter adapter) {
        if (mCurrentFolder != null) {
            if (mCurrentFolder.isRoot) {
                mPath.setVisibility(View.GONE);
                mHeader.setRightEnabled(false);
                mHeader.setRightEnabled(true);
            } else {
                mPath.setVisibility(View.VISIBLE);
                // Below the root the path bar shows the full path built by getCurrentPath.
                mPath.setText(getCurrentPath());
            }
        }
        // Loads any saved scroll position for this folder into mPosition and mPositionTop before
        // the adapter is set; it reads the path text written just above.
        DecodeValueFromMap(mPath.getText().toString());
        if (mRefreshing) {
            mEmptyContent.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
            // Refresh stays disabled while loading, so a second tap cannot start another request.
            mHeader.setRightEnabled(false);
        } else {
            mProgress.setVisibility(View.GONE);
            mHeader.setRightEnabled(true);
            if (adapter == null || adapter.isEmpty()) {
                mEmptyContent.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                mListView.setAdapter(adapter);
                // The saved row is applied only if it still exists; for example a saved row 12 in
                // a folder that now has 5 entries is skipped.
                if (mPosition >= 0 && mPosition < mListView.getAdapter().getCount()) {
                    mListView.setSelectionFromTop(mPosition, mPositionTop);
                }
                mEmptyContent.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the path text by walking from the current folder through the root fields up to the
     * root node, prepending each name and a separator. For folder B inside A the text is root
     * label, separator, A, separator, B; a node without a file shows as "...".
     */
    private String getCurrentPath() {
        String result = "";
        try {
            StringBuffer builder = new StringBuffer("");
            CloudFileNode node = mCurrentFolder;
            while (node != null && !node.isRoot) {
                if (node.file != null) {
                    builder.insert(0, node.file.getName());
                } else {
                    builder.insert(0, "...");
                }
                builder.insert(0, mPathSeparatorLabel);
                node = node.root;
            }
            builder.insert(0, mRootPathLabel);
            result = builder.toString();
        } catch (final Throwable e) {
            MktLog.e(LOG_TAG, "");
            // On any failure only the root label is shown.
            result = mRootPathLabel;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the manager listener and removes pending handler posts, so the delayed
        // getCurrentTree from onResume cannot run after destruction; the tree, cache and saved
        // positions are then dropped.
        super.onDestroy();
        /* Remove listeners. */
        if (mListener != null) {
            try {
                CloudStorageManager.getInstance().unregisterListener(mListener);
            } catch (final Throwable ignore) {} finally {
                mListener = null;
            }
        }
        if (mHandler != null) {
            try {
                mHandler.removeCallbacksAndMessages(null);
            } catch (final Throwable e) {
                MktLog.e(LOG_TAG, "UIMessageHandler removeCallbacksAndMessages", e);
            }
            mHandler = null;
        }
        mAccount = null;
        mStorage = null;
        mCurrentFolder = null;
        mRootFolder = null;
        mCache.clear();
        mPositionMap.clear();
    }

    /**
     * Removes the holder whose list is the same instance as list, compared by identity; a list not
     * in the cache is left alone. Once finishing, the whole cache is cleared instead.
     */
    private void removeFromCache(List<CloudFileNode> list) {
        if (list != null) {
            try {
                if (!isFinishing()) {
                    CacheHolder holder = null;
                    Iterator<CacheHolder> iter = mCache.iterator();
                    while (iter.hasNext()) {
                        CacheHolder current = iter.next();
                        if (current != null && current.list != null && current.list == list) {
                            holder = current;
                            break;
                        }
                    }
                    if (holder != null) {
                        mCache.remove(holder);
                        MktLog.v(LOG_TAG, "removeFromCache : removed holder with size " + holder.size
                                + "; cache size : " + getCachedSize());
                    }
                } else {
                    mCache.clear();
                }
            } catch (final Throwable e) {
                MktLog.e(LOG_TAG, "removeFromCache : error : " + e.toString(), e);
            }
        }
    }

    /**
     * Adds a holder for list unless one for the same instance exists. Its size is an estimate: 8
     * units of 32 for the list, then per node 6 units, 1 more with a listener, 4 more with a file
     * and 2 per name character. A folder "Docs" with its listener plus a file "a.pdf" costs 256 +
     * (192+32+128+8) + (192+128+10) = 946.
     */
    private void putToCache(List<CloudFileNode> list) {
        if (list != null) {
            try {
                if (!isFinishing()) {
                    CacheHolder newHolder = null;
                    Iterator<CacheHolder> iter = mCache.iterator();
                    while (iter.hasNext()) {
                        CacheHolder current = iter.next();
                        if (current != null && current.list != null && current.list == list) {
                            newHolder = current;
                            break;
                        }
                    }
                    if (newHolder == null) {
                        newHolder = new CacheHolder();
                        newHolder.list = list;
                        newHolder.size = OBJECT_OVERHEAD_SIZE * 8;
                        Iterator<CloudFileNode> fileIter = list.iterator();
                        while (fileIter.hasNext()) {
                            CloudFileNode fileNode = fileIter.next();
                            newHolder.size += OBJECT_OVERHEAD_SIZE * 6;
                            if (fileNode.listener != null) {
                                newHolder.size += OBJECT_OVERHEAD_SIZE;
                            }
                            if (fileNode.file != null) {
                                newHolder.size += OBJECT_OVERHEAD_SIZE * 4;
                                String fileName = fileNode.file.getName();
                                if (!TextUtils.isEmpty(fileName)) {
                                    newHolder.size += (fileName.length() * 2);
                                }
                            }
                        }
                        // An empty cache takes the new holder whatever its size.
                        if (mCache.isEmpty()) {
                            MktLog.v(LOG_TAG,
                                    "putToCache : cache empty : put holder with size "
                                            + newHolder.size);
                            mCache.add(newHolder);
                        } else {
                            int currentSize = getCachedSize();
                            // Oldest holders are evicted from the head until the new one fits.
                            // poll returns null only after every holder is gone while the new one
                            // alone still exceeds MAX_CACHE_SIZE; it is then added there, and the
                            // check after the loop fails, so it is not added twice.
                            while ((newHolder.size + currentSize) > MAX_CACHE_SIZE) {
                                CacheHolder oldest = mCache.poll();
                                if (oldest == null) {
                                    MktLog.v(LOG_TAG,
                                            "putToCache : cache made empty : put holder with size "
                                                    + newHolder.size);
                                    mCache.add(newHolder);
                                    break;
                                } else {
                                    // currentSize tracks the total after each eviction, so
                                    // getCachedSize is not recomputed inside the loop.
                                    currentSize -= oldest.size;
                                    MktLog.v(LOG_TAG,
                                            "putToCache : removed head with size " + oldest.size);
                                }
                            }
                            // Reached when the new holder fits, either at once or after evictions.
                            if ((newHolder.size + currentSize) <= MAX_CACHE_SIZE) {
                                MktLog.v(LOG_TAG,
                                        "putToCache : add holder with size " + newHolder.size
                                                + "; cache size:" + (newHolder.size + currentSize));
                                mCache.add(newHolder);
                            }
                        }
                    }
                } else {
                    mCache.clear();
                }
            } catch (final Throwable e) {
                MktLog.e(LOG_TAG, "putToCache : error : " + e.toString(), e);
            }
        }
    }

    /**
     * Sums the estimated sizes of all holders; returns 0 for an empty cache or if iteration fails.
     */
    private int getCachedSize() {
        int result = 0;
        try {
            if (!mCache.isEmpty()) {
                Iterator<CacheHolder> iter = mCache.iterator();
                while (iter.hasNext()) {
                    CacheHolder holder = iter.next();
                    if (holder != null) {
                        result += holder.size;
                    }
                }
                MktLog.v(LOG_TAG, "getCachedSize : " + result);
            }
        } catch (final Throwable e) {
            MktLog.e(LOG_TAG, "getCachedSize : error : " + e.toString(), e);
        }
        return result;
    }

    /**
     * Chooses and shows the warning dialog for error. The result is first reduced to a type:
     * NOT_LINKED and UNAUTHORIZED give 2, NETWORK_NOT_AVAILABLE 0,
     * NETWORK_NOT_AVAILABLE_AIRPLANE_ON 1, anything else 4.
     */
    private void showWarnigDialog(CloudStorageResult error) {
        // 0 - network unavailable, 1 - airplane mode, 2 - unlinked, 4 - service unavailable
        int errorType = 4;
        switch (error) {
            case NOT_LINKED:
            case UNAUTHORIZED:
                errorType = 2;
                break;
            case NETWORK_NOT_AVAILABLE:
                errorType = 0;
                break;
            case NETWORK_CONNECTION_ERROR:
                // A connection error is checked against the device: no network gives 0, airplane
                // mode 1, and any other state keeps the service-unavailable type 4.
                CloudStorageResult status = CloudStorageManager.getNetowrkState(this);
                if (status == CloudStorageResult.NETWORK_NOT_AVAILABLE) {
                    errorType = 0;
                } else if (status == CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON) {
                    errorType = 1;
                }
                break;
            case NETWORK_NOT_AVAILABLE_AIRPLANE_ON:
                errorType = 1;
                break;
            default:
                errorType = 4;
        }
        final WarningDialogFragment dialog;
        // The number passed to each dialog comes back as dialogType in onDialogPositiveClick. Only
        // 2 starts a relink, so the unauthorized dialog without a storage name (3) just finishes.
        switch (errorType) {
            case 1:
                dialog = CloudStorageWarningDialogs.getAirplaneWarningDialog(this, 1, null);
                break;
            case 0:
                dialog = CloudStorageWarningDialogs.getUnavailableNetworkWarningDialog(this,
                        0, null);
                break;
            case 2:
                // Without a storage the variant without a service name is used.
                if (mStorage == null) {
                    dialog = CloudStorageWarningDialogs.getUnauthorizedWarningDialogNoName(this,
                            3, null);

                } else {
                    dialog = CloudStorageWarningDialogs.getUnauthorizedWarningDialog(this, 2,
                            mStorage.getDisplayNameId(), null);
                }
                break;
            default:
                if (mStorage == null) {
                    dialog = CloudStorageWarningDialogs.getUnavailableServiceWarningDialogNoName(
                            this, 4, null);
                } else {
                    dialog = CloudStorageWarningDialogs.getUnavailableServiceWarningDialog(this,
                            4,
                            mStorage.getDisplayNameId(), null);
                }
        }
        // Not cancelable, so the user must press a button and the dialog callbacks decide how the
        // activity ends.
        dialog.setCancelable(false);
        mWarningDialog = dialog;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(dialog, "warning");
        // commitAllowingStateLoss lets the dialog be added even after the activity state was
        // saved, where a plain commit would throw.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Central error path, driven by mState. In Normal the error is stored in mResult and a dialog
     * is shown (state Error); in Error or Recovering later errors are ignored; in AuthRecovering
     * or Finishing the activity ends at once with this error.
     */
    private void onError(CloudStorageResult error) {
        if (!isFinishing()) {
            if (mState == State.Normal) {
                MktLog.v(LOG_TAG, "onError : " + error.name() + " : turn to dialog state.");
                mResult = error;
                mState = State.Error;
                try {
                    showWarnigDialog(mResult);
                } catch (final Throwable e) {
                    MktLog.e(LOG_TAG, "onError : " + e.toString(), e);
                    /* In case unknown issues provide without showing. */
                    finish(Activity.RESULT_OK, CloudStorageResult.INTERNAL_ERROR, null, null);
                }
            } else if (mState == State.Error) {
                MktLog.v(LOG_TAG, "onError : " + error.name()
                        + " : ignoring as in dialog state.");
            } else if (mState == State.Recovering) {
                MktLog.v(LOG_TAG, "onError : " + error.name()
                        + " : ignoring as in recovering state.");
            } else {
                finish(Activity.RESULT_OK, error, null, null);
            }
        }
    }

    private void onSuccess(CloudStorageResult error, CloudFile.ID cloudFileId, String localPath) {
        // Hands the loaded file back as a successful result; the first argument is the result to
        // report.
        finish(Activity.RESULT_OK, error, cloudFileId, localPath);
    }

    private void finishCanceled() {
        // The caller sees RESULT_CANCELED with CANCELED, as for a back press at the root.
        finish(Activity.RESULT_CANCELED, CloudStorageResult.CANCELED, null, null);
    }

    private void finishByUser() {
        finish(Activity.RESULT_OK, CloudStorageResult.FINISH_BY_USER, null, null);
    }

    private void finish(int activityResult, CloudStorageResult result, CloudFile.ID cloudFileId,
            String localPath) {
        // Guarded by isFinishing, so the first result set is kept and a second call cannot
        // overwrite it.
        if (!isFinishing()) {
            setResult(activityResult, result, cloudFileId, localPath);
            finish();
        }
    }

    /**
     * Packs the outcome for the caller: the result, the dialog-shown flag (set to true in every
     * case), the storage and account ids (null if init stopped before setting them), and, when
     * given, the picked file id and its local path.
     */
    private void setResult(int activityResult, CloudStorageResult result,
            CloudFile.ID cloudFileId, String localPath) {
        Intent data = new Intent();
        data.putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable) result);
        data.putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.ERROR_DIALOG_WAS_SHOWN_INTENT_EXTRA_TAG", true);
        data.putExtra("com.lorsatec.android.cloud.storage.CloudStorage.INTENT_EXTRA_TAG", mStorageId);
        data.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG", mAccountId);
        if (cloudFileId != null) {
            data.putExtra("com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG", cloudFileId);
        }
        if (localPath != null) {
            data.putExtra("com.lorsatec.android.cloud.storage.CloudFile.LOCAL_FILE_PATH_INTENT_EXTRA_TAG", localPath);
        }
        setResult(activityResult, data);
    }

    /**
     * Switches the current folder to node. The folder being left keeps its list only through a
     * SoftReference plus a cache holder. The new folder reuses its own list or a softly kept one
     * that is still alive, and requests a listing only when it has none and no request is running.
     */
    private void turnToFolder(CloudFileNode node) {
        try {
            if (node != null && mCurrentFolder != node) {
                String prevName = "Unknown";
                if (mCurrentFolder.file != null) {
                    prevName = mCurrentFolder.file.getName();
                }
                String newName = "Unknown";
                if (node.file != null) {
                    newName = node.file.getName();
                }
                MktLog.v(LOG_TAG, "turnToFolder : " + prevName + " -> " + newName);
                if (mCurrentFolder != null) {
                    if (mCurrentFolder.content != null) {
                        MktLog.v(LOG_TAG, "turnToFolder : store previous content of " + prevName);
                        mCurrentFolder.cachedContent =
                                new SoftReference<List<CloudFileNode>>(mCurrentFolder.content);
                        putToCache(mCurrentFolder.content);
                    } else {
                        mCurrentFolder.cachedContent = null;
                    }
                    // The strong reference is dropped, so only the cache decides how long the list
                    // stays reachable.
                    mCurrentFolder.content = null;
                }
                mCurrentFolder = node;
                // A request for this folder that is still running is reused; its reply reaches
                // onGetTree with this node as current.
                if (mCurrentFolder.operation == null || !mCurrentFolder.operation.isInProgress()) {
                    mCurrentFolder.operation = null;
                    // The soft reference returns null if the list was reclaimed after its cache
                    // holder was evicted.
                    if (mCurrentFolder.content == null && mCurrentFolder.cachedContent != null) {
                        mCurrentFolder.content = mCurrentFolder.cachedContent.get();
                    }
                    if (mCurrentFolder.content == null) {
                        MktLog.v(LOG_TAG, "turnToFolder : no content in " + newName);
                        mCurrentFolder.cachedContent = null;
                        mRefreshing = true;
                    } else {
                        mRefreshing = false;
                    }
                    if (mRefreshing) {
                        try {
                            MktLog.v(LOG_TAG, "turnToFolder : getting content for " + newName);
                            mCurrentFolder.operation =
                                    mAccount.getTree(node.file, mCurrentFolder.listener);
                        } catch (final Throwable e) {
                            MktLog.e(LOG_TAG, "Root tree request failed : error : " + e.toString(),
                                    e);
                        }
                    }
                } else {
                    MktLog.v(LOG_TAG, "turnToFolder : operation is in progress of " + newName);
                    mRefreshing = true;
                }
                // With mRefreshing true this shows the loading view; the built adapter is used
                // only when the folder has content.
                setFolderContent(buildAdapter(mCurrentFolder));
            }
        } catch (final Throwable e) {
            MktLog.e(LOG_TAG, "turnToFolder : error : " + e.toString(), e);
        }
    }

    /**
     * Wraps each child node in a view item and sorts them with CloudFilesItemComparator; a node
     * without content gives an empty adapter, which setFolderContent shows as the empty view.
     */
    private CloudFilesListAdapter buildAdapter(CloudFileNode node) {
        List<CloudFileViewItem> list = new ArrayList<CloudFileViewItem>();
        if (!node.isRoot) {
        }
        List<CloudFileNode> content = node.content;
        if (content != null) {
            for (CloudFileNode f : content) {
                list.add(new CloudFileViewItem(f));
            }
        }
        CloudFilesListAdapter result =
                new CloudFilesListAdapter(this, R.layout.cloud_storage_explorer_list_item, list);
        result.sort(mAdapterComparator);
        return result;
    }

    /**
     * A null item compares equal to anything; otherwise the items' compareTo decides.
     */
    private static class CloudFilesItemComparator implements Comparator<CloudFileViewItem> {
        @Override
        public int compare(CloudFileViewItem lhs, CloudFileViewItem rhs) {
            int result = 0;
            if (lhs != null && rhs != null) {
                result = lhs.compareTo(rhs);
            }
            return result;

        }
    }

    /**
     * List row model: a child node, or an up entry when upItem is set, which then shows upLabel
     * and sorts first. buildAdapter creates only node items.
     */
    private class CloudFileViewItem implements Comparable<CloudFileViewItem> {
        CloudFileNode node;
        boolean upItem;
        String upLabel;

        CloudFileViewItem(CloudFileNode node) {
            this.node = node;
        }

        /**
         * An up item comes first, folders come before files, and items of the same kind are
         * ordered by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
         * "alpha". Folder "b" precedes file "a.pdf"; a null other item sorts this one after it.
         */
        @Override
        public int compareTo(CloudFileViewItem another) {
            int result = 1;
            if (another != null) {
                if (upItem) {
                    result = -1;
                } else if (!another.upItem) {
                    if (node.file.isFolder()) {
                        if (another.node.file.isFolder()) {
                            result = node.file.getName().compareTo(another.node.file.getName());
                        } else {
                            result = -1;
                        }
                    } else {
                        if (another.node.file.isFolder()) {
                            result = 1;
                        } else {
                            result = node.file.getName().compareTo(another.node.file.getName());
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Row views found once at inflation and kept in the row's tag; item is rebound on every
     * getView so the click handler knows which entry the row shows.
     */
    private static class ItemViewHolder {
        TextView title;
        TextView label;
        TextView date;
        ImageView icon;
        CloudFileViewItem item;
    }

    private class CloudFilesListAdapter extends ArrayAdapter<CloudFileViewItem> implements
            View.OnClickListener {
        private Activity mContext;

        CloudFilesListAdapter(Activity context, int resource, List<CloudFileViewItem> objects) {
            super(context, resource, objects);
            mContext = context;
        }

        /**
         * Reuses convertView when given; a newly inflated row gets its holder and this adapter as
         * click listener once.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                LayoutInflater inflater = mContext.getLayoutInflater();
                result = inflater.inflate(R.layout.cloud_storage_explorer_list_item, null);
                ItemViewHolder holder = new ItemViewHolder();
                holder.title = (TextView) result.findViewById(R.id.cloud_storage_explorer_item_title);
                holder.label = (TextView) result.findViewById(R.id.cloud_storage_explorer_item_label);
                holder.icon = (ImageView) result.findViewById(R.id.cloud_storage_explorer_item_icon);
                holder.date = (TextView) result.findViewById(R.id.cloud_storage_explorer_item_date);
                result.setTag(holder);
                result.setOnClickListener(this);
            }
            ItemViewHolder holder = (ItemViewHolder) result.getTag();
            holder.item = getItem(position);
            // The title colour is reset on every bind because a recycled row may carry the
            // unsupported colour from an earlier file.
            holder.title
                    .setTextColor(getResources()
                            .getColor(
                                    R.color.cloud_storage_explorer_file_name_color));

            if (holder.item.upItem) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.icon_cloud_storage_folder_up);
                holder.label.setVisibility(View.GONE);
                holder.date.setVisibility(View.GONE);
                holder.title.setText(holder.item.upLabel);
            } else {
                holder.title.setText(holder.item.node.file.getName());
                holder.date.setVisibility(View.VISIBLE);
                String date = null;
                try {
                    // A date that cannot be formatted shows as empty text.
                    date = LabelsUtils
                            .getRelativeDateLabel(holder.item.node.file.getModifiedTime());
                } catch (final Throwable ignore) {}
                if (date == null) {
                    date = "";
                }
                holder.date.setText(date);
                // Folder rows hide size and date and use the folder icon.
                if (holder.item.node.file.isFolder()) {
                    holder.label.setVisibility(View.GONE);
                    holder.date.setVisibility(View.GONE);
                    holder.icon.setImageResource(R.drawable.icon_cloud_storage_folder_up);
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(holder.item.node.iconResource);
                    // Unsupported or too-large files stay listed but get the unsupported title
                    // colour; clicking them shows a warning instead of loading.
                    if (!holder.item.node.supported || holder.item.node.exceedLimit) {
                        holder.title
                                .setTextColor(getResources()
                                        .getColor(
                                                R.color.cloud_storage_explorer_file_name_color_unsupported));
                    }
                    holder.label.setVisibility(View.VISIBLE);
                    String size =
                            FileUtils.readableFileSize(holder.item.node.file.getSize());
                    if (size == null) {
                        size = "";
                    }
                    holder.label.setText(size);

                }
            }
            return result;
        }

        /**
         * Saves the current folder's scroll position under its map key and resets the position to
         * the top, then opens a folder, warns about an unsupported or too-large file, or starts
         * the file loading activity with request code 1.
         */
        @Override
        public void onClick(View v) {
            try {
                if (!isFinishing()) {
                    ItemViewHolder holder = (ItemViewHolder) v.getTag();
                    // Same key rule as clearPositionMapData and DecodeValueFromMap:
                    // POSITION_MAP_KEY at the root, otherwise the path text.
                    if (mCurrentFolder.isRoot) {
                        mPositionMap.put(POSITION_MAP_KEY, mPosition + "," + mPositionTop);

                    } else {

                        mPositionMap.put(mPath.getText().toString(), mPosition + ","
                                + mPositionTop);
                    }
                    // Reset so a folder without a saved position opens at the top;
                    // setFolderContent restores a saved one.
                    mPosition = 0;
                    mPositionTop = 0;
                    CloudFileViewItem item = holder.item;
                    if (item.upItem) {
                        if (!item.node.isRoot) {
                            CloudFileNode node = item.node.root;
                            if (node != null) {
                                turnToFolder(node);
                            } else {
                                MktLog.e(LOG_TAG, "On up click, but the parent node is null.");
                            }
                        } else {
                            MktLog.e(LOG_TAG, "On up click, but the node is root.");
                        }
                    } else {
                        if (item.node.file != null) {
                            if (item.node.file.isFolder()) {
                                turnToFolder(item.node);
                            } else {
                                // Support is checked before size, so an unsupported file that is
                                // also too large gets the unsupported warning (dialog type 5).
                                if (!item.node.supported) {
                                    MktLog.i(LOG_TAG, "Unsupported file warning dialog.");
                                    WarningDialogFragment warningDialog = CloudStorageWarningDialogs
                                            .getUnsupportedFileWarningDialog(mContext, item.node.file.getExtension(),
                                                    5, null);
                                    // Not cancelable, so closing it goes through
                                    // onDialogPositiveClick or onDialogNegativeClick.
                                    warningDialog.setCancelable(false);
                                    warningDialog.show(getSupportFragmentManager(),
                                            "file-not-supported-warning");
                                } else if (item.node.exceedLimit) {
                                    MktLog.i(LOG_TAG, "File size exceed warning dialog.");
                                    WarningDialogFragment warningDialog = CloudStorageWarningDialogs
                                            .getFileSizeExceedWarningDialog(
                                                    mContext,
                                                    6, null);
                                    warningDialog.setCancelable(false);
                                    warningDialog.show(getSupportFragmentManager(),
                                            "file-size-exceed-warning");
                                } else {
                                    MktLog.v(LOG_TAG,
                                            "File selected : " + item.node.file.toString());
                                    try {
                                        // The loading activity gets only the file id; its result,
                                        // with the local path, returns in onActivityResult under
                                        // request code 1.
                                        Intent intent =
                                                new Intent(mContext,
                                                        CloudStorageFileLoadingActivity.class);
                                        intent.putExtra(
                                                "com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG",
                                                item.node.file.getId());
                                        startActivityForResult(
                                                intent,
                                                1);
                                    } catch (final Throwable ignore) {
                                        MktLog.e(LOG_TAG,
                                                "CloudStorageFileLoadingActivity :error : " +
                                                        ignore.toString(),
                                                ignore);
                                    }
                                }
                            }
                        } else {
                            MktLog.e(LOG_TAG, "On up click, file field is null.");
                        }
                    }
                }
            } catch (final Throwable e) {
                MktLog.e(LOG_TAG, "onClick:error:" + e.toString(), e);
            }
        }
    }

    /**
     * One folder or file in the browsed tree. root holds the folder whose listing created the node
     * and is null for the top node, which has isRoot set; content is the strong child list of the
     * folder on screen, cachedContent the soft one kept after leaving, and operation the running
     * listing request, or null.
     */
    private static class CloudFileNode {
        private CloudOperation operation;
        private CloudFile file;
        private CloudFileNode root;
        private List<CloudFileNode> content;
        private SoftReference<List<CloudFileNode>> cachedContent;
        private boolean isRoot;
        private boolean supported = true;
        private int iconResource;
        private boolean exceedLimit;
        /**
         * Must be set before listener is used, because every callback goes through it; each place
         * that creates a node sets it.
         */
        private CloudStorageExplorerActivity mActivity;

        /**
         * Forwards the storage callbacks to the activity together with this node, so a reply can
         * be matched to its folder; exceptions are logged instead of reaching the caller.
         */
        private CloudFile.GetTreeListener listener = new CloudFile.GetTreeListener() {
            @Override
            public void onGetTree(CloudAccount account, CloudStorageResult result,
                    CloudFile root, List<CloudFile> content) {
                try {
                    mActivity.onGetTree(CloudFileNode.this, account, result, root, content);
                } catch (final Throwable e) {
                    MktLog.e(LOG_TAG, "activity.onGetTree : error : " + e.toString(), e);
                }
            }

            @Override
            public void onRecoverableAuthErrorViaDialog(CloudAccount account, CloudFile root,
                    Exception dialogException) {
                try {
                    mActivity.onRecoverableAuthErrorViaDialog(CloudFileNode.this, account, root,
                            dialogException);
                } catch (final Throwable e) {
                    MktLog.e(LOG_TAG, "activity.onRecoverableAuthErrorViaDialog : error : "
                            + e.toString(), e);
                }
            }

            @Override
            public void onRecoverableAuthErrorViaActivity(CloudAccount account, CloudFile root,
                    Exception activityException) {
                try {
                    mActivity.onRecoverableAuthErrorViaActivity(CloudFileNode.this, account, root,
                            activityException);
                } catch (final Throwable e) {
                    MktLog.e(LOG_TAG, "activity.onRecoverableAuthErrorViaActivity : error : "
                            + e.toString(), e);
                }
            }
        };
    }

    /**
     * Reads a saved "position,top" value for the current folder (POSITION_MAP_KEY at the root,
     * else key) into mPosition and mPositionTop; "12,-40" splits at the first comma into 12 and
     * -40. Without a saved value both fields keep their current values.
     */
    private void DecodeValueFromMap(String key) {
        /**
         * this function will decode the value stored in the map
         * */
        String temp = mCurrentFolder.isRoot ? POSITION_MAP_KEY : key;
        String value = mPositionMap.get(temp);
        if (value != null && value.contains(",")) {
            int index = value.indexOf(",");
            mPosition = Integer.valueOf(value.substring(0, index));
            mPositionTop = Integer.valueOf(value.substring(index + 1, value.length()));
        }
    }

    /**
     * Normal: browsing. Error: warning dialog showing. Recovering: relink started from the dialog.
     * AuthRecovering: auth fix screen or dialog open. Finishing: result being returned.
     */
    private enum State {
        Normal, Error, Recovering, AuthRecovering, Finishing,
    }

    /**
     * Strong reference to one folder list plus its estimated size for the cache budget.
     */
    private class CacheHolder {
        List<CloudFileNode> list;
        int size;
    }

    /**
     * Types 5 and 6 (file warnings) need no action here, so browsing continues. Type 2 starts
     * relinking: state Recovering makes onError ignore errors meanwhile, and IN_PROGRESS means the
     * answer comes through onActivityResult. Any other type, or a relink that cannot start, ends
     * the activity.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, int dialogType, Object arg) {
        // 5 - unsupported file type, 6 - file size exceed, 2 - unlinked service
        if (dialogType != 5
                && dialogType != 6) {
            if (dialogType == 2) {
                MktLog.v(LOG_TAG, "onDialogPositiveClick : Relink");
                mState = State.Recovering;
                CloudStorageResult status = CloudStorageResult.INTERNAL_ERROR;
                if (mStorage != null) {
                    MktLog.v(LOG_TAG, "Start link for " + mStorage.getType().name());
                    // Request code 0 matches the first branch of onActivityResult.
                    status = mStorage.startAccountLink(this, 0);
                    if (status == CloudStorageResult.IN_PROGRESS) {
                        return;
                    } else {
                        MktLog.e(LOG_TAG, "startAccountLink failed for " + mStorage.getType().name() + "; result:" + status.name());
                    }
                }
                mState = State.Finishing;
                // Reached when the link could not start: the caller gets the failing status, or
                // INTERNAL_ERROR when there is no storage.
                finish(Activity.RESULT_OK, status, null, null);
            } else {
                MktLog.v(LOG_TAG, "onDialogPositiveClick");
                mState = State.Finishing;
                finish(Activity.RESULT_OK, mResult, null, null);
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, int dialogType, Object arg) {
        // Any negative button ends the activity with the stored mResult, whatever the dialog type,
        // the file warnings included.
        MktLog.v(LOG_TAG, "onDialogNegativeClick");
        mState = State.Finishing;
        finish(Activity.RESULT_OK, mResult, null, null);
    }
}
