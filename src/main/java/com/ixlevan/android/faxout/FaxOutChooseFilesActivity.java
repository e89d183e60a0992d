/*
 * Shows the fax documents screen in one of two ways. Opened from settings, it has a filter bar
 * switching between a documents list, fax drafts and an outbox. Started with the
 * SELECT_DOCUMENT_FROM_FAX_OUT extra, it is a picker that returns one document's attachment id to
 * its caller. Each list is a ResourceCursorAdapter over a cursor from FaxOutDAO, and content
 * observers, a tab-switch broadcast and a bound LocalSyncService keep those cursors and the outbox
 * counter refreshed. The int field screenMode holds an EditMode ordinal and decides which list is
 * visible, which header offset click and menu positions use, and what a tap does. Outbox deletes
 * run on a single-thread executor and report back through DeleteHandler, and retries reset the
 * outbox row and hand it to FaxOutRunnable.
 */
package com.ixlevan.android.faxout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.IxleVan;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.TempFilesManager;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.RCMThreadPoolUtils;
import com.ixlevan.android.utils.ui.widget.DocumentsFilterBar;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.NameTextView;
import com.ixlevan.android.utils.ui.widget.OpenModeAppListDialog;
import com.ixlevan.android.utils.ui.widget.RCMListView;
import com.ixlevan.android.utils.ui.widget.TopMenuButton;
import com.ringcentralapp.android.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements DocumentsFilterCallback to receive tab taps from DocumentsFilterBar, and
 * HeaderButtons from HeaderViewBase, whose three callbacks are left empty further down.
 */
public class FaxOutChooseFilesActivity extends SwipeBackActivity implements
		DocumentsFilterBar.DocumentsFilterCallback, HeaderViewBase.HeaderButtons {

	private static final String TAG = "[RC]FaxOutChooseFilesActivity";
	/**
	 * Used both as the request code when starting PDFPreviewActivity and as the result code handed
	 * back in picker mode; onActivityResult only matches the request-code use.
	 */
	private static final int REQUEST_CODE_OPENFILE = 1;

    /**
     * Compared against column 3 of outbox and draft cursor rows and written as SEND_STATUS in
     * sendFax; the DAO's own lookup error code is checked before these wherever a delete is
     * decided.
     */
    private static final int SEND_STATUS_DRAFT = 1;
    private static final int SEND_STATUS_SUBMITTED = 2;
    private static final int SEND_STATUS_SENDING = 3;
    private static final int SEND_STATUS_FAILED = 4;

    /**
     * Tab ids shared with DocumentsFilterBar: getCurrentMode returns the bar's state and is
     * compared directly with these, and the same number is stored under the "mode" preference.
     */
    private static final int TAB_DOCUMENTS = 1;
    private static final int TAB_DRAFTS = 2;
    private static final int TAB_OUTBOX = 3;

    /**
     * Context menu item ids. MENU_DOCUMENT_DELETE and MENU_OUTBOX_DELETE both equal 3;
     * onContextItemSelected tells them apart by checking screenMode before switching on the id.
     */
    private static final int MENU_DOCUMENT_VIEW = 1;
    private static final int MENU_DOCUMENT_FAXOUT = 2;
    private static final int MENU_DOCUMENT_DELETE = 3;
    private static final int MENU_OUTBOX_DELETE = 3;
    private static final int MENU_OUTBOX_RETRY_SENDING = 4;
	
	/**
	 * Receives the outcome of a background outbox delete on the thread that created it, and both
	 * places that create one run inside UI callbacks, so handling happens on the main thread. The
	 * weak reference lets a finished activity be collected while a delayed message is still
	 * queued; in that case the message is dropped.
	 */
	private static class DeleteHandler extends Handler {
		private final WeakReference<FaxOutChooseFilesActivity> mActivityRef;

		public DeleteHandler(FaxOutChooseFilesActivity activity) {
			mActivityRef = new WeakReference<FaxOutChooseFilesActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FaxOutChooseFilesActivity activity = mActivityRef.get();
            if(activity != null){
                // -100 is posted after deleteOutBoxByOutBoxId returns true, and -200 after it
                // returns false; both branches first close the progress dialog that was opened
                // before the work was queued.
                if(msg.what == -100){
                    activity.safeDismissDialog(DIALOG_FAX_DELETE_OUTBOX_PROGRESS);
                    if(activity.mOutboxListView != null){
                        // arg1 carries the list position of the confirmed row, as set by the
                        // swipe-confirm path in initView.
                        activity.mOutboxListView.afterDeleteConfirm(msg.arg1);
                    }
                    // Requeries so the adapter drops the deleted row and the empty-state text
                    // updates if the outbox became empty.
                    activity.updateOutboxListView();
                } else if(msg.what == -200){
                    activity.safeDismissDialog(DIALOG_FAX_DELETE_OUTBOX_PROGRESS);
                    if(activity.mOutboxListView != null){
                        // On failure the row leaves remove mode with animation and the user is
                        // told the delete failed.
                        activity.mOutboxListView.cancelRemoveMode(true);
                    }
                    FaxOutAlertDialog.showDeleteOutboxFailedDialog(activity);
                }
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Set only while the sync service is connected; every use checks it for null, and onDestroy
	 * unbinds only when it is non-null.
	 */
	private LocalSyncService.LocalSyncBinder syncService;
    private Intent resultIntent;
    /**
     * True when started as a document picker; then only the documents list is set up, and a tap
     * returns the attachment id instead of opening or faxing the file.
     */
    private boolean isFromFaxOut;
    /**
     * True for the full screen with filter bar, drafts and outbox. filterBar, the drafts and
     * outbox lists and the edit list views are looked up only in that case, so code touching them
     * must run only when this is true.
     */
    private boolean isFromSetting;
    /**
     * A single worker thread, so outbox deletes run one at a time in the order they were
     * confirmed.
     */
    private ExecutorService executorService;
    /**
     * Kept so onResume can reload the app list of a chooser opened by openFile that is still
     * showing on return.
     */
    private OpenModeAppListDialog mAppListDialog;
    /**
     * One banner view is added as a header to the documents, drafts and outbox lists, which shifts
     * every row down by one; the position - 1 and position - 2 offsets below account for it.
     */
    private View mBanner;

	/**
	 * Each time the connection comes up, an outbox sync starts for the current mailbox; the
	 * Throwable catch keeps a failing sync from breaking the connection callback.
	 */
	private ServiceConnection syncSvcConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			syncService = (LocalSyncService.LocalSyncBinder) rawBinder;
			try {
				syncService.syncOutbox(CurrentUserSettings.getSettings(syncService.getService()).getCurrentMailboxId());
			} catch (Throwable e) {
				QaLog.e(TAG, "onServiceConnected() call sync failed: ", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			syncService = null;
			EngLog.d(TAG, "Sync service disconnected.");
		}

	};

    /**
     * Dialog id for the managed progress dialog built in onCreateDialog and removed through
     * safeDismissDialog.
     */
    private static final int DIALOG_FAX_DELETE_OUTBOX_PROGRESS = 1;

    /**
     * Screen states stored in screenMode by ordinal: NONE is 0, RC_DOCUMENT 1, RC_DOCUMENT_EDIT 2,
     * DRAFT 3, DRAFT_EDIT 4, OUTBOX 5. NONE is picker mode; the _EDIT states only toggle the
     * separate edit list views in setListViewVisible.
     */
    protected enum EditMode {
        NONE,
        RC_DOCUMENT, RC_DOCUMENT_EDIT,
        DRAFT, DRAFT_EDIT,
        OUTBOX
    }

    /**
     * Starts at RC_DOCUMENT; onCreate sets NONE after initView in picker mode, and the switchTo
     * methods change it afterwards.
     */
    protected int screenMode = EditMode.RC_DOCUMENT.ordinal();
    protected RCMListView mRCDocumentsListView;
    protected ListView mRCDocumentsEditListView;
    protected RCMListView mDraftListView;
    protected ListView mDraftEditListView;
    protected RCMListView mOutboxListView;

	protected DocumentAdapter mDocumentAdapter;
    protected DocumentAdapter mDraftAdapter;

	/**
	 * Each cursor field is replaced on every refresh and handed to its adapter's changeCursor,
	 * which closes the previous cursor; onDestroy closes whichever cursor is current.
	 */
	protected Cursor mRCDocumentCursor;
    protected Cursor mDraftCursor;
    protected Cursor mOutboxCursor;

	/**
	 * Dismissed and cleared by the tab-change receiver when a different tab is requested.
	 */
	protected AlertDialog mDeleteAlertDialog;

	protected TextView mNoContentView;
    protected TopMenuButton mTopMenuButton;
    protected Button mLeftButton;
    private ImageButton mLeftImageButton;
    protected Button mRightButton;
    protected Button mEditButton;
    protected View mEditLayout;
    protected Button mDeleteButton;
	protected View mHeaderView;
    protected DocumentsFilterBar filterBar;

    protected OutboxAdapter mOutboxAdapter;
	private DocumentsTabChangeReceiver mTabChangeReceiver;
	private OutBoxContentObserver mOutBoxContentObserver;
	private DraftContentObserver mDraftContentObserver;
	private AttachmentContentObserver mAttachmentContentObserver;
    private ExtensionsObserver mExtensionObserver;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFromFaxOut = getIntent().getBooleanExtra("SELECT_DOCUMENT_FROM_FAX_OUT",false);
        // Created before initView because the outbox delete confirm listener set up there submits
        // work to it.
        executorService = Executors.newSingleThreadExecutor();
        // Created before initView, which adds it as a header to the lists.
        mBanner = new RCMBanner(this);
		// Picker mode uses its own layout without the filter bar and registers no service,
		// observers or receiver, so those fields stay null and onDestroy skips them.
		if (isFromFaxOut) {
            setContentView(R.layout.fax_out_select_documents_layout);
            initView(false);
            screenMode=EditMode.NONE.ordinal();
        } else {
			setContentView(R.layout.fax_out_documents_layout);
			initView(true);

			// bind to the sync service so the outbox gets synced once it is connected
			getApplicationContext().bindService(new Intent(this, LocalSyncService.class), syncSvcConn, Context.BIND_AUTO_CREATE);

			// Observers get a Handler created here on the main thread, so their onChange runs on
			// the main thread and may touch views. The mailbox-specific outbox and attachment URIs
			// pass notifyForDescendants false, so only that exact URI fires; the message URIs pass
			// true and also fire for paths beneath them.
			mOutBoxContentObserver = new OutBoxContentObserver(new Handler());
			long currentMailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
			getContentResolver().registerContentObserver(UriHelper.getUri("outbox", currentMailboxId),
                    false, mOutBoxContentObserver);
			getContentResolver().registerContentObserver(UriHelper.getMessageUri("delete_outbox_by_outbox_id"),
                    true, mOutBoxContentObserver);
			getContentResolver().registerContentObserver(UriHelper.getMessageUri("save_outbox_att_tophone"),
                    true, mOutBoxContentObserver);
            getContentResolver().registerContentObserver(UriHelper.getUri("outbox_to_phone"),
                    true, mOutBoxContentObserver);

			mAttachmentContentObserver = new AttachmentContentObserver(new Handler());
			getContentResolver().registerContentObserver(UriHelper.getUri("attachment", currentMailboxId), false, mAttachmentContentObserver);
			getContentResolver().registerContentObserver(UriHelper.getMessageUri("delete_attachment_by_att_id"), true, mAttachmentContentObserver);

			// Drafts are deleted by outbox id through the same outbox calls, so this observer
			// listens on the outbox URIs too, and a single outbox change refreshes both the drafts
			// and the outbox list.
			mDraftContentObserver = new DraftContentObserver(new Handler());
			getContentResolver().registerContentObserver(UriHelper.getMessageUri("delete_outbox_by_outbox_id"), true, mDraftContentObserver);
			getContentResolver().registerContentObserver(UriHelper.getMessageUri("save_outbox_att_tophone"), true, mDraftContentObserver);
			getContentResolver().registerContentObserver(UriHelper.getUri("outbox", currentMailboxId), false, mDraftContentObserver);

            // Any change under the mailbox's extensions URI, including descendants, starts an
            // outbox sync.
            mExtensionObserver = new ExtensionsObserver(new Handler());
            getContentResolver().registerContentObserver(UriHelper.getUri("extensions", currentMailboxId), true,  mExtensionObserver);

			// Lets other code switch this screen's tab through fireSwitchDocumentsTabEvent.
			mTabChangeReceiver = new DocumentsTabChangeReceiver();
            registerReceiver(mTabChangeReceiver, new IntentFilter("com.ringcentralapp.android.messages.ACTION_SWITCH_DOCUMENTS_TAB"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the PDF preview asks to delete the document at the returned position
        if (requestCode == REQUEST_CODE_OPENFILE && resultCode == -100) {
            // The position is used directly as the adapter index, with no header offset
            // subtracted; -1, the default, means the extra is absent and nothing is deleted.
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                Cursor cursor = (Cursor) mDocumentAdapter.getItem(position);
                DocumentItem item = FaxOutUtils.getDocumentItem(cursor);
                // Goes through the same delete-and-refresh path as a context-menu delete.
                dbDeleteFileByAttId(item.attId, item.encryptedDocumentPath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Wires the documents list in both modes and, when isFromSetting is true, also the drafts,
     * outbox and edit lists with their adapters; it ends by restoring the tab saved in
     * onSaveInstanceState. Each cursor is loaded before its adapter is built, because the adapter
     * constructors read the cursor fields.
     */
    protected void initView(boolean isFromSetting){
        MktLog.w(TAG, "initView(boolean)");
        this.isFromSetting = isFromSetting;
        mNoContentView = (TextView) findViewById(R.id.faxout_no_content_view);

        mRCDocumentsListView = (RCMListView) findViewById(R.id.fax_out_files_listview);
        // Swipe removal is off in picker mode, so a document can only be chosen there, not
        // deleted.
        if(isFromFaxOut){
            mRCDocumentsListView.setRemoveable(false);
        } else {
            mRCDocumentsListView.setRemoveable(true);
        }
        mRCDocumentsListView.setRemoveListener(new RCMListView.RemoveListener() {

            @Override
            public void remove(int pos) {
                onRemoveDocuments(pos);
            }
        });
        // The importing header is added after the banner, so documents begin at list position 2 in
        // settings mode; initTitle removes the banner in picker mode, leaving one header row.
        View headerView = LayoutInflater.from(FaxOutChooseFilesActivity.this)
                .inflate(R.layout.importing_header_layout, null);
        mHeaderView = headerView
                .findViewById(R.id.document_header_layout);
        mRCDocumentsListView.addHeaderView(mBanner,null,false);
        mRCDocumentsListView.addHeaderView(headerView,null,false);
        Compatibility.setOverscrollFooterToListView(mRCDocumentsListView, TAG);
        mHeaderView.setVisibility(View.GONE);

        if (isFromSetting) {
            filterBar = (DocumentsFilterBar) findViewById(R.id.documentsFilterControl);
            filterBar.setCountOutbox(FaxOutUtils.getOutBoxItemCounter(this));
            filterBar.setVisibility(View.VISIBLE);

            mOutboxListView = (RCMListView) findViewById(R.id.fax_out_outbox_listview);
            mOutboxListView.setVisibility(View.GONE);
            mOutboxListView.setRemoveable(true);
            // The outbox remove callback is empty; outbox rows are deleted only through the
            // confirm callback below, after their send status is checked.
            mOutboxListView.setRemoveListener(new RCMListView.RemoveListener() {

                @Override
                public void remove(int pos) {
                }
            });
            mOutboxListView.setDelConfirmListener(new RCMListView.DelConfirmListener() {

                @Override
                public void onDelConfirm(View item, final int pos) {
                    // pos is used directly as the adapter index; column 1 of an outbox row holds
                    // its outbox id.
                    Cursor cursor = (Cursor) mOutboxAdapter.getItem(pos);
                    final String outboxId = cursor.getString(1);
                    // check SEND_STATUS in OUTBOX table; a fax that is still being sent is not deleted.
                    int sendStatus = FaxOutDAO.getOutboxSendStatusByOutboxId(FaxOutChooseFilesActivity.this, outboxId);
                    FlurryTypes.onEvent("Outbox Delete");

                    // A status lookup error and a fax in SENDING state both end remove mode
                    // without deleting; for SENDING, the message shown depends on whether the
                    // network is reachable.
                    if (sendStatus == FaxOutDAO.ERROR_CODE.GET_SENDSTATUS_FAILED.getCode()) {
                        FaxOutAlertDialog.showDeleteOutboxFailedDialog(FaxOutChooseFilesActivity.this);
                        mOutboxListView.cancelRemoveMode(true);
                    } else if (sendStatus == SEND_STATUS_SENDING) {
                        boolean isNetworkAvailable = NetworkUtils.isRCAvaliable(FaxOutChooseFilesActivity.this);
                        if (!isNetworkAvailable) {
                            FaxOutAlertDialog.showDeleteOutboxFailedDialog(FaxOutChooseFilesActivity.this);
                        } else {
                            FaxOutAlertDialog.showDeleteOutboxFailedSendingDialog(FaxOutChooseFilesActivity.this);
                        }
                        mOutboxListView.cancelRemoveMode(true);
                    } else {
                        // The progress dialog opens before the delete is queued and is closed by
                        // DeleteHandler; the 500 ms delay keeps it on screen at least that long
                        // after the delete finishes.
                        showDialog(DIALOG_FAX_DELETE_OUTBOX_PROGRESS);
                        final DeleteHandler handler = new DeleteHandler(FaxOutChooseFilesActivity.this);
                        executorService.execute(new Runnable() {

                            @Override
                            public void run() {
                                if(!FaxOutDAO.deleteOutBoxByOutBoxId(FaxOutChooseFilesActivity.this, outboxId)) {
                                    Message msg = handler.obtainMessage(-200);
                                    handler.sendMessageDelayed(msg, 500);
                                } else {
                                    Message msg = handler.obtainMessage(-100);
                                    // arg1 passes the row position to afterDeleteConfirm when the
                                    // handler runs.
                                    msg.arg1 = pos;
                                    handler.sendMessageDelayed(msg, 500);
                                }
                            }
                        });
                    }
                }
            });
            mOutboxListView.addHeaderView(mBanner, null, false);
            Compatibility.setOverscrollFooterToListView(mOutboxListView, TAG);

            // The drafts and outbox lists have only the banner header, so their click and menu
            // positions are offset by 1.
            mDraftListView = (RCMListView) findViewById(R.id.fax_out_drafts_listview);
            mDraftListView.addHeaderView(mBanner, null, false);
            mDraftListView.setRemoveable(true);
            mDraftListView.setRemoveListener(new RCMListView.RemoveListener() {

                @Override
                public void remove(int pos) {
                    // Swiping a draft away deletes it at once through onRemoveDrafts, without a
                    // confirm dialog.
                    onRemoveDrafts(pos);
                }
            });
            mDraftListView.setVisibility(View.GONE);
            Compatibility.setOverscrollFooterToListView(mDraftListView, TAG);

            mDraftEditListView = (ListView) findViewById(R.id.fax_out_drafts_edit_listview);
            mDraftEditListView.setVisibility(View.GONE);
            Compatibility.setOverscrollFooterToListView(mDraftEditListView, TAG);

            mRCDocumentsEditListView = (ListView) findViewById(R.id.fax_out_files_edit_listview);
            mRCDocumentsEditListView.setVisibility(View.GONE);
            Compatibility.setOverscrollFooterToListView(mRCDocumentsEditListView, TAG);

            mEditLayout = findViewById(R.id.document_menu_layout_delete);
            mEditLayout.setVisibility(View.GONE);
            mDeleteButton = (Button) findViewById(R.id.messages_delete_btn);

	        mDraftListView.setOnItemClickListener(onDraftItemClickListener);

            // The cursor must be assigned before the adapter is built; DocumentAdapter(true) reads
            // mDraftCursor and OutboxAdapter reads mOutboxCursor in their constructors.
            mDraftCursor = FaxOutDAO.getFaxOutDraftCursor(this);
            mDraftAdapter = new DocumentAdapter(true);
            mDraftListView.setAdapter(mDraftAdapter);

            mOutboxCursor = FaxOutDAO.getOutBoxCursor(this);
            mOutboxAdapter = new OutboxAdapter();
            mOutboxListView.setAdapter(mOutboxAdapter);
        }
        mRCDocumentsListView.setOnItemClickListener(onDocumentItemClickListener);
        mRCDocumentsListView.setVisibility(View.VISIBLE);
        initTitle(isFromSetting);

        mRCDocumentCursor = FaxOutDAO.getDocumentCursor(this);
        mDocumentAdapter = new DocumentAdapter(false);
        mRCDocumentsListView.setAdapter(mDocumentAdapter);

		// The tab comes from shared preferences written in onSaveInstanceState, so it survives the
		// activity being recreated or relaunched. -1 means nothing was saved and the default
		// documents view stays; filterBar is null in picker mode, which skips the restore.
		int savedTab = getSharedPreferences("com.ringcentralapp.android.contacts.documents",
                Context.MODE_PRIVATE).getInt("mode", -1);
        if(savedTab != -1 && filterBar != null){
            switch (savedTab) {
                case TAB_DOCUMENTS: {
                    // Each case both switches the visible list and calls verifyState, so the
                    // filter bar shows the same tab.
                    switchToDocuments();
                    filterBar.verifyState(TAB_DOCUMENTS);
                    break;
                }
                case TAB_DRAFTS: {
                    switchToDrafts();
                    filterBar.verifyState(TAB_DRAFTS);
                    break;
                }
                case TAB_OUTBOX: {
                    switchToOutbox();
                    filterBar.verifyState(TAB_OUTBOX);
                    break;
                }
                default: break;
            }
        }
    }


    /**
     * Leaves any swipe-remove state, marks the documents tab, requeries the documents cursor and
     * shows that list with its empty-state text. Unlike the other two switch methods, it checks
     * filterBar for null.
     */
    protected void switchToDocuments(){
        makeSureCancelRemoveMode(false);
        if (filterBar != null) {
            filterBar.setDocumentsChecked();
        }
        screenMode = EditMode.RC_DOCUMENT.ordinal();
        updateRCDocumentListView();
        setListViewVisible(screenMode);

    }

    /**
     * Requires filterBar, so it is valid only when isFromSetting is true. The draft adapter is
     * only redrawn here, not requeried; fresh draft rows come from updateDraftListView and
     * onResume.
     */
    protected void switchToDrafts(){
        makeSureCancelRemoveMode(false);
        filterBar.setDraftsChecked();
        screenMode = EditMode.DRAFT.ordinal();
        setListViewVisible(screenMode);
        mDraftAdapter.notifyDataSetChanged();
    }

    /**
     * Requires filterBar. The outbox cursor is not reloaded here, and setListViewVisible also
     * clears the failed-fax notification.
     */
    protected void switchToOutbox(){
        makeSureCancelRemoveMode(false);
        filterBar.setOutboxChekced();
        screenMode = EditMode.OUTBOX.ordinal();
        setListViewVisible(screenMode);

    }

    /**
     * In settings mode the top menu button opens the main menu by broadcast and the edit button is
     * shown. In picker mode the banner header is removed from the documents list, and both back
     * buttons finish the activity without setting a result.
     */
    protected void initTitle(boolean isFromSetting) {
        mEditButton = (Button) findViewById(R.id.btnTopRightSecond);
        mEditButton.setVisibility(View.GONE);
        mRightButton = (Button) findViewById(R.id.btnTopRight);
        mRightButton.setVisibility(View.GONE);
        mLeftButton = (Button) findViewById(R.id.btnTopLeft);
        mLeftImageButton = (ImageButton) findViewById(R.id.btnTopLeftImage);
        if (isFromSetting) {
            mTopMenuButton = (TopMenuButton) findViewById(R.id.menu_button);
            mTopMenuButton.setVisibility(View.VISIBLE);
            mTopMenuButton.setOnClickListener(new TopMenuButton.OnTopMenuButtonClickCallBack() {

                @Override
                public void onClick() {
                    makeSureCancelRemoveMode(false);
                    sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.ACTION_OPEN_MAIN_MENU"));
                }
            });
            mEditButton.setVisibility(View.VISIBLE);
            mLeftButton.setVisibility(View.GONE);
            mLeftButton.setText(R.string.select_all);

            mRightButton.setText(R.string.dialog_btn_cancel);
        } else {
            if(mBanner != null && mRCDocumentsListView != null){
                try {
                    // Removing the banner drops the documents header count from 2 to 1, which
                    // onDocumentItemClickListener makes up for in NONE mode.
                    mRCDocumentsListView.removeHeaderView(mBanner);
                } catch (Exception e){
                    MktLog.e(TAG, "mRCDocumentsListView remove header view error: " + e.getMessage());
                }
            }
            mRightButton.setVisibility(View.GONE);
            mLeftButton.setVisibility(View.GONE);
            mLeftButton.setText(R.string.topleftback);
            mLeftImageButton.setVisibility(View.VISIBLE);

            mLeftButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FaxOutChooseFilesActivity.this.finish();
                }
            });
            mLeftImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FaxOutChooseFilesActivity.this.finish();
                }
            });
        }
    }

    /**
     * Returns DocumentsFilterBar's state, which callers compare with the TAB_ constants; filterBar
     * exists only in settings mode.
     */
    private int getCurrentMode(){
        int senderMode = filterBar.getState();
        return senderMode;
    }

    /**
     * Leaves remove mode and requeries the documents. In settings mode it also re-applies the
     * filter bar state, reloads drafts after a delay, reloads the outbox and asks a bound sync
     * service to sync the outbox.
     */
    @Override
    public void onResume() {
        MktLog.w(TAG, "onResume()");
        super.onResume();
        makeSureCancelRemoveMode(false);

		// reload the documents cursor every time the screen is shown
        mRCDocumentCursor = FaxOutDAO.getDocumentCursor(this);
        mDocumentAdapter.changeCursor(mRCDocumentCursor);

        if(isFromSetting){
            if (filterBar.isCheckedState()) {
                filterBar.setFiltered(getCurrentMode());
            }
            if (filterBar.isAllChecked()) {
                filterBar.setFilterOnCheckedState(getCurrentMode());
            }

            if(screenMode == EditMode.DRAFT.ordinal()){
                // Drafts reload after 1000 ms. screenMode is checked again inside, since the user
                // may have switched tabs during the delay and the empty-state view belongs to
                // whichever tab is current.
                mDraftListView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mDraftCursor = FaxOutDAO.getFaxOutDraftCursor(FaxOutChooseFilesActivity.this);
                        if (mDraftAdapter != null) {
                            mDraftAdapter.changeCursor(mDraftCursor);
                        }
                        if(screenMode == EditMode.DRAFT.ordinal()){
                            showDraftNoContentView();
                        }
                    }
                },1000);
            }
            mOutboxCursor = FaxOutDAO.getOutBoxCursor(this);
            if (mOutboxAdapter != null) {
                mOutboxAdapter.changeCursor(mOutboxCursor);
            }
            if(syncService != null){
                try {
                    syncService.syncOutbox(CurrentUserSettings.getSettings()
                            .getCurrentMailboxId());
                } catch (Throwable e){
                    MktLog.e(TAG, "onResume() call sync failed: ", e);
                }
            }
        }
        setListViewVisible(screenMode);
        if(mAppListDialog != null && mAppListDialog.isShowing()){
            mAppListDialog.loadData(true, true);
        }
        // The unread-indicator receiver is registered here and unregistered in onPause, so it is
        // active only while the screen is in the foreground.
        if(mTopMenuButton != null && mTopMenuButton.getVisibility() == View.VISIBLE){
            mTopMenuButton.registerUnreadIndicatorReceiver(this);
        }
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The tab is written to shared preferences rather than the Bundle; initView reads it back
		// from the same file and key, and apply writes asynchronously.
		if(filterBar != null) {
			SharedPreferences prefs = getSharedPreferences("com.ringcentralapp.android.contacts.documents", Context.MODE_PRIVATE);
			prefs.edit().putInt("mode", getCurrentMode()).apply();
		}
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onPause() {
        super.onPause();
        // Calls cancelCreationTmpFileTasks on the shared TempFilesManager, the same manager
        // openFile posts its decryption work to. Leaving while the outbox is shown clears the
        // failed-fax notification.
        TempFilesManager.getInstance().cancelCreationTmpFileTasks();
        if(screenMode == EditMode.OUTBOX.ordinal()){
           FaxOutUtils.clearFailedFaxNotification(this);
        }

        if(mTopMenuButton != null && mTopMenuButton.getVisibility() == View.VISIBLE){
            mTopMenuButton.unregisterUnreadIndicatorReceiver(this);
        }
    }


    /**
     * Unregisters the observers and receiver registered in onCreate, closes the current cursors
     * and unbinds the sync service. In picker mode none of those were set up, so the null checks
     * skip them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDocumentAdapter != null) {
            mDocumentAdapter = null;
        }
        if (mAttachmentContentObserver != null) {
            getContentResolver().unregisterContentObserver(mAttachmentContentObserver);
            mAttachmentContentObserver = null;
        }
		
		if(mDraftContentObserver != null){
			getContentResolver().unregisterContentObserver(mDraftContentObserver);
			mDraftContentObserver = null;
		}
		
		if(mOutBoxContentObserver != null){
			getContentResolver().unregisterContentObserver(mOutBoxContentObserver);
			mOutBoxContentObserver = null;
		}

        if (mExtensionObserver != null) {
            getContentResolver().unregisterContentObserver(mExtensionObserver);
            mExtensionObserver = null;
        }

		if(mTabChangeReceiver != null){
			unregisterReceiver(mTabChangeReceiver);
			mTabChangeReceiver = null;
		}
		
        if (this.mRCDocumentCursor != null && !mRCDocumentCursor.isClosed()) {
            mRCDocumentCursor.close();
        }
		
		if(this.mDraftCursor != null && !mDraftCursor.isClosed()){
			mDraftCursor.close();
		}
		
		if(this.mOutboxCursor != null && !mOutboxCursor.isClosed()){
			mOutboxCursor.close();
		}

        // Unbinding happens only if the service had connected; any error is logged instead of
        // thrown.
        try {
            if (syncService != null) {
                getApplicationContext().unbindService(syncSvcConn);

                syncService = null;
                syncSvcConn = null;
            }
        } catch (Throwable e){
            QaLog.e(TAG, "onDestroy() error: " + e.getMessage());
        }
    }

    /**
     * Back first ends remove mode on the first list found in it, checking documents, drafts and
     * outbox in that order. Only when none is in remove mode does it defer to an IxleVan parent,
     * if the screen is hosted in one, or close normally.
     */
    @Override
    public void onBackPressed(){
        if(mRCDocumentsListView != null && mRCDocumentsListView.isRemoveMode()){
            mRCDocumentsListView.cancelRemoveMode(true);
        } else if(mDraftListView != null && mDraftListView.isRemoveMode()){
	        mDraftListView.cancelRemoveMode(true);
        } else if(mOutboxListView != null && mOutboxListView.isRemoveMode()){
            mOutboxListView.cancelRemoveMode(true);
        } else {
            Activity parent = getParent();
            if (parent != null && parent instanceof IxleVan) {
                getParent().onBackPressed();
            } else {
                super.onBackPressed();
            }
        }

    }

    /**
     * Ends remove mode on every list that exists, and ani chooses whether that animates. It runs
     * before tab switches, the main menu broadcast and on resume, so no row stays half-swiped.
     */
    protected void makeSureCancelRemoveMode(boolean ani){
        if(mRCDocumentsListView != null){
            mRCDocumentsListView.cancelRemoveMode(ani);
        }
		
        if(mDraftListView != null){
            mDraftListView.cancelRemoveMode(ani);
        }

        if(mOutboxListView != null){
            mOutboxListView.cancelRemoveMode(ani);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Turns a list position into an adapter index by subtracting the 2 header rows; in NONE mode
     * only one header remains, so the position is raised by one first. Example: in NONE mode the
     * first document sits at position 1, becomes 2 and maps to index 0, while the header at 0
     * becomes 1 and is ignored. In settings mode the importing header is at 1 and is ignored the
     * same way.
     */
    private AdapterView.OnItemClickListener onDocumentItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> l, View v, int position,
                                long id) {
            if (screenMode == EditMode.NONE.ordinal()) {
                position++;
            }


            if (position == 1) {
                return;
            }

            // Storage must be accessible before the file is checked; a file missing from the
            // device leads to a dialog that drops its record.
            if(!FileUtils.isStorageAccessible()){
                FaxOutAlertDialog.showSDCardNotAvailableDialog(FaxOutChooseFilesActivity.this);
            } else {
                try {
                    Cursor cursor = (Cursor) mDocumentAdapter.getItem(position - 2);
                    if (cursor != null) {
                        DocumentItem item = FaxOutUtils.getDocumentItem(cursor);
                        if (item != null) {
                            File originalFile = new File(item.encryptedDocumentPath);
                            if (!originalFile.exists()) {
                                showFileNotInYourDeviceDialog(item.attId);
                                return;
                            } else {
                                // In picker mode the attachment id is returned with
                                // REQUEST_CODE_OPENFILE as the result code, and the screen closes.
                                if (screenMode == EditMode.NONE.ordinal()) {
                                    // send result to FaxOutMain
                                    resultIntent = new Intent();
                                    resultIntent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_OUT_ADD_DOCUMENT", item.attId);
                                    setResult(REQUEST_CODE_OPENFILE, resultIntent);
                                    FaxOutChooseFilesActivity.this.finish();
                                } else if (screenMode == EditMode.RC_DOCUMENT.ordinal()) {
                                    // open the file if allowed, otherwise fax it
                                    if (isFromSetting &&
                                            (!CurrentUserSettings.getSettings().getHideOpenEncryptedFiles() ||
                                                    FaxOutUtils.isFilePdfDocument(item.documentFullName))) {
                                        // Opening is allowed when the hide-encrypted-files setting
                                        // is off or the file is a PDF; otherwise the tap starts a
                                        // new fax with the file. position - 2 is the adapter index
                                        // handed to the PDF preview.
                                        openFile(item.attId, item.encryptedDocumentPath,
                                                item.documentFullName, position - 2);
                                    } else {
                                        sendFileByFaxOut(item.attId, item.encryptedDocumentPath);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any failure while reading the row is logged and the tap does nothing.
                    QaLog.e(TAG, " onListItemClick error: " + e.getMessage());
                }
            }
        }
    };


	private AdapterView.OnItemClickListener onDraftItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			try {
				// The drafts list has the banner only, so position - 1 is the adapter index.
				Cursor cursor = (Cursor)mDraftAdapter.getItem(position - 1);
				if (cursor == null) {
                    EngLog.e(TAG, "Start to fax out main activity failed, because cursor is null.");
                } else {
                    // Column 1 holds the outbox id that FaxOutMainActivity receives to reopen the
                    // draft; a null cursor or an empty id is only logged.
                    final String outbox_id = cursor.getString(1);
                    if(TextUtils.isEmpty(outbox_id)) {
                        EngLog.e(TAG, "Start to fax out main activity failed, because outboxId is null or empty.");
                    } else {
                        if(screenMode == EditMode.DRAFT.ordinal()) {
                            FlurryTypes.onEvent("Fax draft opened");
                            Intent intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_DRAFT_TO_FAX_OUT");
                            intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_DRAFT_TO_FAX_OUT_OUTBOX_ID", outbox_id);
                            intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES", "Send Fax from Drafts");
                            intent.setClass(FaxOutChooseFilesActivity.this, FaxOutMainActivity.class);
                            startActivity(intent);
                        }
                    }
				}
			} catch (Throwable e) {
				QaLog.e(TAG, " onListItemClick error: " + e.getMessage());
			}
		}
    };


    /**
     * Header rows get no menu: documents need position >= 2 and outbox rows position >= 1. The
     * View item appears under the same condition that lets a tap open the file, and Retry appears
     * only for rows whose status column equals SEND_STATUS_FAILED.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            QaLog.e(TAG, "onCreateContextMenu() menuInfo: " + e.getMessage());
            return;
        }
        try {
            if (screenMode == EditMode.RC_DOCUMENT.ordinal()) {
                // Header is 2
                if (info.position >= 2) {
                    Cursor cursor = (Cursor) mDocumentAdapter.getItem(info.position - 2);
                    DocumentItem documentItem = FaxOutUtils.getDocumentItem(cursor);
                    menu.setHeaderTitle(R.string.faxout_document_context_menu_title);
                    if (!CurrentUserSettings.getSettings().getHideOpenEncryptedFiles()
                            || FaxOutUtils.isFilePdfDocument(documentItem.documentFullName)) {
                        menu.add(0, MENU_DOCUMENT_VIEW, 0, R.string.faxout_document_context_menu_view);
                    }
                    menu.add(0, MENU_DOCUMENT_FAXOUT, 0, R.string.faxout_document_context_menu_faxout);
                    menu.add(0, MENU_DOCUMENT_DELETE, 0, R.string.faxout_document_context_menu_delete);
                }
            } else if (screenMode == EditMode.OUTBOX.ordinal() && info.position >= 1) {
                // Header is 1
                menu.setHeaderTitle(R.string.outbox);
                int sendStatus = ((Cursor) mOutboxAdapter.getItem(info.position - 1)).getInt(3);
                menu.add(0, MENU_OUTBOX_DELETE, 0, R.string.menu_outbox_delete);
                if (sendStatus == SEND_STATUS_FAILED) {
                    menu.add(0, MENU_OUTBOX_RETRY_SENDING, 0, R.string.menu_outbox_retry_sending);
                }
            }
        } catch (Throwable e) {
            MktLog.e(TAG, " onCreateContextMenu error: " + e.getMessage());
        }
    }

    /**
     * Re-reads the row under the menu with the same header offsets. For outbox rows, column 1 is
     * the outbox id and column 3 the send status, which picks the delete warning text.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo menuInfo;
            try {
                menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            } catch (ClassCastException e) {
                return false;
            }
            if (screenMode == EditMode.OUTBOX.ordinal()) {
                // Header is 1
                if (menuInfo.position >= 1) {
                    Cursor cursor = (Cursor) mOutboxAdapter.getItem(menuInfo.position - 1);
                    final String outboxId = cursor.getString(1);
                    final int sendStatus = cursor.getInt(3);
                    switch (item.getItemId()) {
                        case MENU_OUTBOX_DELETE:
                            showRCDeleteAlertDialog(this, outboxId, sendStatus);
                            break;
                        case MENU_OUTBOX_RETRY_SENDING:
                            FlurryTypes.onEvent("Outbox Retry Sending");
                            retrySendingFax(outboxId);
                            break;

                        default:
                            break;
                    }
                }
            } else {
                // Header is 2
                if (menuInfo.position >= 2) {
                    Cursor cursor = (Cursor) mDocumentAdapter.getItem(menuInfo.position - 2);
                    DocumentItem documentItem = FaxOutUtils.getDocumentItem(cursor);

                    switch (item.getItemId()) {
                        case MENU_DOCUMENT_VIEW:
                            openFile(documentItem.attId, documentItem.encryptedDocumentPath,
                                    documentItem.documentFullName, menuInfo.position - 2);
                            break;
                        case MENU_DOCUMENT_FAXOUT:
                            sendFileByFaxOut(documentItem.attId, documentItem.encryptedDocumentPath);
                            break;
                        case MENU_DOCUMENT_DELETE:
                            menuDeleteFileByAttId(documentItem.attId, documentItem.encryptedDocumentPath);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Throwable e) {
            QaLog.e(TAG, "onContextItemSelected() error: " + e.getMessage());
        }
        return false;
    }


    /**
     * Decrypts the stored file to a temp file through TempFilesManager. The callback then opens
     * PDFs in PDFPreviewActivity for a result, and sends other types through an ACTION_VIEW
     * chooser. The encrypted file's path goes to the preview as originalFilePath, and position is
     * the adapter index.
     */
    private void openFile(final String attId,final String encryptedDocumentPath, final String fileName, final int position) {
        if(!FileUtils.isStorageAccessible()){
            FaxOutAlertDialog.showSDCardNotAvailableDialog(FaxOutChooseFilesActivity.this);
        } else {
            final File originalFile = new File(encryptedDocumentPath);
            if (!originalFile.exists()) {
                MktLog.e(TAG, "View file failed, file is null or not exists.");
                showFileNotInYourDeviceDialog(attId);
                return;
            }

            TempFilesManager.getInstance().postGetTempFileTask(this, originalFile,
                    new TempFilesManager.DecryptionCallback() {
                        @Override
                        public void run(final File file) {
                            String fileExtension = FaxOutUtils.getExtensionName(fileName);
                            if (FaxOutUtils.isFilePdfDocument(fileName)) {
                                Intent pdfIntent = new Intent(FaxOutChooseFilesActivity.this,
                                        PDFPreviewActivity.class);
                                pdfIntent.putExtra("filePath", file.getAbsolutePath());
                                pdfIntent.putExtra("originalFilePath", originalFile.getAbsolutePath());
                                pdfIntent.putExtra("fileExtension", fileExtension);
                                pdfIntent.putExtra("filePosition", position);
                                startActivityForResult(pdfIntent,
                                        REQUEST_CODE_OPENFILE);
                            } else {
                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                // MimeTypeMap returns null for extensions it has no entry for;
                                // FaxOutUtils.getContentType then supplies the type.
                                String type = mime.getMimeTypeFromExtension(fileExtension);
                                Intent openFileIntent = new Intent();
                                openFileIntent.setAction(android.content.Intent.ACTION_VIEW);
                                openFileIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                openFileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (type == null) {
                                    type = FaxOutUtils.getContentType(fileExtension);
                                }
                                openFileIntent.setDataAndType(Uri.fromFile(file), type);
                                // Stored in mAppListDialog so onResume can reload the chooser if
                                // it is still showing.
                                mAppListDialog = new OpenModeAppListDialog(FaxOutChooseFilesActivity.this,
                                        openFileIntent, fileExtension, true, true);
                            }
                        }
                    });
        }
    }

    /**
     * After the same storage and file checks as openFile, starts FaxOutMainActivity with the
     * attachment id and an entry label; this screen stays in the back stack.
     */
    private void sendFileByFaxOut(String attId,String encryptedDocumentPath) {
        if(!FileUtils.isStorageAccessible()){
            FaxOutAlertDialog.showSDCardNotAvailableDialog(FaxOutChooseFilesActivity.this);
        } else {
            File originalFile = new File(encryptedDocumentPath);
            if (!originalFile.exists()) {
                showFileNotInYourDeviceDialog(attId);
                return;
            }

            Intent sendFaxIntent = new Intent();
            sendFaxIntent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES",
                    "Select Send Fax in Context Menu of Documents");
            sendFaxIntent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_OUT_FILE", attId);
            sendFaxIntent.setClass(FaxOutChooseFilesActivity.this, FaxOutMainActivity.class);
            startActivity(sendFaxIntent);
        }
    }

    private void menuDeleteFileByAttId(final String attId, final String encryptedDocumentPath) {
        // Only the Delete button reaches dbDeleteFileByAttId; Cancel just closes the dialog.
        RcAlertDialog.getBuilder(FaxOutChooseFilesActivity.this)
                .setTitle(R.string.faxout_delete_document_dialog_title)
                .setMessage(R.string.faxout_delete_document_dialog_message)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dbDeleteFileByAttId(attId, encryptedDocumentPath);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void dbDeleteFileByAttId(String attId, String encryptedDocumentPath) {
        int row = FaxOutDAO.deleteRCDocumentByAttId(FaxOutChooseFilesActivity.this,
                attId, encryptedDocumentPath);
        // A negative row count from the DAO shows a failure toast; the list is requeried either
        // way so it matches the database.
        if (row < 0) {
            Toast.makeText(this, R.string.faxout_delete_document_failed, Toast.LENGTH_SHORT).show();
        }
        updateRCDocumentListView();
    }


	private void dbDeleteDraftByOutBoxId(String outboxId) {
        // Drafts are removed by outbox id through the outbox delete call; a false result shows the
        // document-failed toast, and the drafts list is refreshed either way.
        boolean result = FaxOutDAO.deleteOutBoxByOutBoxId(FaxOutChooseFilesActivity.this, outboxId);
        if (!result) {
            Toast.makeText(this, R.string.faxout_delete_document_failed, Toast.LENGTH_SHORT).show();
        }
		updateDraftListView();
    }

	
    private void onRemoveDocuments(int pos) {
        // pos from the remove listener is used as the adapter index as given.
        Cursor cursor = (Cursor) mDocumentAdapter.getItem(pos);
        if (cursor != null) {
            DocumentItem item = FaxOutUtils.getDocumentItem(cursor);
            if (item != null) {
                dbDeleteFileByAttId(item.attId, item.encryptedDocumentPath);
            }
        }
    }

	
	private void onRemoveDrafts(int pos) {
		Cursor cursor = (Cursor)mDraftAdapter.getItem(pos);
		// Column 1 is the outbox id; an empty id is only logged and nothing is deleted.
		final String outbox_id = cursor.getString(1);
        if(TextUtils.isEmpty(outbox_id)) {
            EngLog.e(TAG, "Start to fax out main activity failed, because outboxId is null or empty.");
        } else {
            dbDeleteDraftByOutBoxId(outbox_id);
        }
    }

    protected boolean isRCDocumentEmpty() {
        // A null cursor counts as empty, as does a count of 0 or less.
        return (mRCDocumentCursor == null || mRCDocumentCursor.getCount() <= 0);
    }
	
	protected boolean isDraftEmpty() {
        return (mDraftCursor == null || mDraftCursor.getCount() <= 0);
    }

    protected boolean isOutboxEmpty() {
        return (mOutboxCursor == null || mOutboxCursor.getCount() <= 0);
    }

    /**
     * Shows exactly one list for the given mode, hides the others and updates the shared
     * empty-state view. Every branch except the last touches the drafts, outbox and edit lists,
     * which exist only in settings mode; NONE falls through to the final branch, which touches
     * only the documents list.
     */
    protected void setListViewVisible(int mode) {
        if (mode == EditMode.RC_DOCUMENT.ordinal()) {
            mRCDocumentsListView.setVisibility(View.VISIBLE);
            mRCDocumentsEditListView.setVisibility(View.GONE);
            mDraftListView.setVisibility(View.GONE);
            mDraftEditListView.setVisibility(View.GONE);
            mOutboxListView.setVisibility(View.GONE);
            showDocumentNoContentView();
	    } else if (mode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
            mRCDocumentsListView.setVisibility(View.GONE);
            mRCDocumentsEditListView.setVisibility(View.VISIBLE);
            mDraftListView.setVisibility(View.GONE);
            mDraftEditListView.setVisibility(View.GONE);
            mOutboxListView.setVisibility(View.GONE);
	    } else if (mode == EditMode.DRAFT.ordinal()) {
            mRCDocumentsListView.setVisibility(View.GONE);
            mRCDocumentsEditListView.setVisibility(View.GONE);
            mDraftListView.setVisibility(View.VISIBLE);
            mDraftEditListView.setVisibility(View.GONE);
            mOutboxListView.setVisibility(View.GONE);
			showDraftNoContentView();
	    } else if (mode == EditMode.DRAFT_EDIT.ordinal()) {
            mRCDocumentsListView.setVisibility(View.GONE);
            mRCDocumentsEditListView.setVisibility(View.GONE);
            mDraftListView.setVisibility(View.GONE);
            mDraftEditListView.setVisibility(View.VISIBLE);
            mOutboxListView.setVisibility(View.GONE);
        } else if (mode == EditMode.OUTBOX.ordinal()) {
            mRCDocumentsListView.setVisibility(View.GONE);
            mRCDocumentsEditListView.setVisibility(View.GONE);
            mDraftListView.setVisibility(View.GONE);
            mDraftEditListView.setVisibility(View.GONE);
            mOutboxListView.setVisibility(View.VISIBLE);
            showOutboxNoContentView();
            // Showing the outbox also clears the failed-fax notification.
            FaxOutUtils.clearFailedFaxNotification(this);
        } else {
            mRCDocumentsListView.setVisibility(View.VISIBLE);
            showDocumentNoContentView();
        }
    }


    protected void showFileNotInYourDeviceDialog(final String attId) {
        showRCAlertDialog(attId, getResources().getString(
                R.string.file_not_found), getResources().getString(
                R.string.file_not_found_in_device));
    }

    /**
     * The single OK button deletes the document record by attachment id, passing a null path since
     * the file is already gone, and refreshes the list.
     */
    private void showRCAlertDialog(final String attId, String title, String message) {
        RcAlertDialog.getBuilder(FaxOutChooseFilesActivity.this)
                .setTitle(title)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FaxOutDAO.deleteRCDocumentByAttId(FaxOutChooseFilesActivity.this, attId, null);
                        updateRCDocumentListView();
                        dialog.dismiss();
                    }
                }).create().show();
    }


    protected void importRCDocumentFail() {
        if (mRCDocumentsListView != null) {
            mRCDocumentsListView.setRemoveable(true);
        }
    }


    /**
     * Requeries documents and hands the cursor to the adapter, which closes the old one. The
     * empty-state view is updated only while documents are shown, so a background change cannot
     * overwrite another tab's text. Swipe removal is turned back on after each refresh.
     */
    protected void updateRCDocumentListView() {
		mRCDocumentCursor = FaxOutDAO.getDocumentCursor(this);
        if (mDocumentAdapter != null) {
            mDocumentAdapter.changeCursor(mRCDocumentCursor);
        }
		
		 if(screenMode == EditMode.RC_DOCUMENT.ordinal()){
            showDocumentNoContentView();
        }

        if (mRCDocumentsListView != null) {
            mRCDocumentsListView.setRemoveable(true);
        }
    }

	
	/**
	 * Same pattern as the documents refresh: requery, swap the cursor, update the empty state only
	 * on the drafts tab, then re-enable swipe removal.
	 */
	protected void updateDraftListView(){
		mDraftCursor = FaxOutDAO.getFaxOutDraftCursor(this);
		if(mDraftAdapter != null){
			mDraftAdapter.changeCursor(mDraftCursor);
		}
		if(screenMode == EditMode.DRAFT.ordinal()){
            showDraftNoContentView();
        }
		
        if(mDraftListView != null){
            mDraftListView.setRemoveable(true);
        }
		
	}

    /**
     * Outbox refresh; unlike the other two, it does not touch the removable flag.
     */
    private void updateOutboxListView() {
        mOutboxCursor = FaxOutDAO.getOutBoxCursor(this);
        if (mOutboxAdapter != null) {
            mOutboxAdapter.changeCursor(mOutboxCursor);
        }
        if (screenMode == EditMode.OUTBOX.ordinal()) {
            showOutboxNoContentView();
        }
    }


	
	/**
	 * The three empty-state methods share mNoContentView and mEditButton, so each must run only
	 * while its own tab is shown; every caller checks screenMode or picks the method by mode. Edit
	 * is enabled only when there is at least one row.
	 */
	protected void showDocumentNoContentView() {
        mEditButton.setEnabled(!isRCDocumentEmpty());
        mNoContentView.setVisibility(isRCDocumentEmpty() ? View.VISIBLE : View.GONE);
        mNoContentView.setText(R.string.no_documents);
    }
	
	protected void showDraftNoContentView() {
        mEditButton.setEnabled(!isDraftEmpty());
        mNoContentView.setVisibility(isDraftEmpty() ? View.VISIBLE : View.GONE);
        mNoContentView.setText(R.string.no_drafts);
    }

    protected void showOutboxNoContentView() {
        // Edit stays disabled on the outbox even when it has rows.
        mEditButton.setEnabled(false);
        mNoContentView.setVisibility(isOutboxEmpty() ? View.VISIBLE : View.GONE);
        mNoContentView.setText(R.string.outbox_no_content);
    }

	/**
	 * Collects column 4 of every row in the outbox's to-phone cursor, reading from the cursor's
	 * current position with no moveToFirst call. A null or empty cursor gives an empty list, and
	 * an exception gives the values read so far. The cursor is closed in every case.
	 */
	private ArrayList<String> getRecipientNames(String outboxId) {
        Cursor phoneCursor = FaxOutDAO.getFaxOutToPhoneCursor(this, outboxId);
        ArrayList<String> phones = new ArrayList<String>();
        try {
            if (phoneCursor != null) {
                if (phoneCursor.getCount() == 0) {
                    return phones;
                }

                do {
                    String number = phoneCursor.getString(4);
                    phones.add(number);
                } while (phoneCursor.moveToNext());
            }
        } catch (Exception e) {
            MktLog.e(TAG, "getRecipientNames error occured ", e);
        } finally {
            if (phoneCursor != null && !phoneCursor.isClosed()) {
                try {
                    phoneCursor.close();
                } catch (Exception e) {
                    MktLog.e(TAG, "getRecipientNames close cursor error ", e);
                }
            }
        }
        return phones;
    }


    /**
     * Holds row views for both documents and drafts, which share one item layout; newView hides
     * the group that does not apply.
     */
    static class ViewHolder {
        TextView nameView;
        TextView sizeView;
        ImageView typeView;
        TextView createTimeView;

		NameTextView draftNameView;
		TextView draftCreateTimeView;
        RelativeLayout documentRelative;
    }

    /**
     * Serves both the documents list and the drafts list. mIsDraft picks which cursor field the
     * constructor reads, which views newView shows and how bindView fills them.
     */
    protected class DocumentAdapter extends ResourceCursorAdapter {

		/**
		 * Recipient names per outbox id, so each draft's to-phone cursor is queried once per
		 * loaded cursor; changeCursor clears it so the names reload with new data.
		 */
		private HashMap<String, ArrayList<String>> recipientsMap = new HashMap<String, ArrayList<String>>();
		private boolean mIsDraft = false;

        /**
         * The three-argument ResourceCursorAdapter constructor is deprecated and turns on
         * auto-requery. The chosen cursor field must already be loaded when the adapter is built.
         */
        @SuppressWarnings("deprecation")
        public DocumentAdapter(boolean isDraft) {
            super(FaxOutChooseFilesActivity.this, R.layout.fax_out_documents_item, isDraft ? mDraftCursor : mRCDocumentCursor);
			mIsDraft = isDraft;
        }

		
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			recipientsMap.clear();
		}

		
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            ViewHolder cache = new ViewHolder();
            cache.nameView = (TextView) view.findViewById(R.id.document_name);
            cache.typeView = (ImageView) view.findViewById(R.id.document_type);
            cache.sizeView = (TextView) view.findViewById(R.id.document_size);
            cache.createTimeView = (TextView) view.findViewById(R.id.document_date);

			cache.draftNameView = (NameTextView)view.findViewById(R.id.draft_name);
            cache.draftCreateTimeView = (TextView) view.findViewById(R.id.draft_date);
            cache.documentRelative = (RelativeLayout) view.findViewById(R.id.document_relative);
			if(mIsDraft){
                cache.documentRelative.setVisibility(View.GONE);
				cache.draftNameView.setVisibility(View.VISIBLE);
				cache.draftCreateTimeView.setVisibility(View.VISIBLE);
			} else {
				cache.draftNameView.setVisibility(View.GONE);
				cache.draftCreateTimeView.setVisibility(View.GONE);
                cache.documentRelative.setVisibility(View.VISIBLE);
			}
            view.setTag(cache);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) {
                EngLog.e(TAG, "cursor is null");
                return;
            }
			ViewHolder itemView = (ViewHolder) view.getTag();
            if(mIsDraft) {
				// Column 1 is the outbox id, 3 the send status and 4 the date. Only rows with
				// SEND_STATUS_DRAFT are filled, and other rows keep whatever the recycled view
				// showed.
				String outboxId = cursor.getString(1);
	            int sendStatus = cursor.getInt(3);
                long date = cursor.getLong(4);

                if (sendStatus == SEND_STATUS_DRAFT) {
					ArrayList<String> names = getRecipientsList(outboxId);
					// The placeholder is added to the cached list itself. Example: an empty list
					// becomes [no_recipient] and stays so on later binds; a single blank name [""]
					// becomes [no_recipient, ""], size 2, so later binds insert nothing more.
					if(names.isEmpty()){
						names.add(getResources().getString(R.string.no_recipient));
					} else if(names.size() == 1){
						if(TextUtils.isEmpty(names.get(0))) {
							names.add(0, getResources().getString(R.string.no_recipient));
						}
					}
					itemView.draftNameView.setNameList(names);
					itemView.typeView.setImageResource(R.drawable.icon_fax_file_draft);
                    itemView.draftCreateTimeView.setText(LabelsUtils.getRelativeDateLabel(date));
                }
			} else {
				DocumentItem item = FaxOutUtils.getDocumentItem(cursor);
				if (item != null) {
					itemView.nameView.setText(item.documentFullName);
                    // Document types with no entry in FILE_DRAWABLE fall back to the default file
                    // icon.
                    int resId = FaxOutDocumentType.FILE_DRAWABLE.get(item.documentType, R.drawable.icon_fax_file_default);
					itemView.typeView.setImageResource(resId);
					itemView.sizeView.setText(FaxOutUtils.getDocumentSize(context, item.documentSize));
                    itemView.sizeView.setVisibility(View.VISIBLE);
                    itemView.createTimeView.setText(LabelsUtils.getRelativeDateLabel(item.createTime));
				}
			}
        }

		/**
		 * Returns the cached list or queries once and caches the result, empty lists included.
		 */
		private ArrayList<String> getRecipientsList(String outboxId){
			ArrayList<String> names;
			if(!recipientsMap.containsKey(outboxId)){
				names = getRecipientNames(outboxId);
				recipientsMap.put(outboxId, names);
			} else {
				names = recipientsMap.get(outboxId);
			}
			return names;
		}
    }

    static class OutboxViewHolder {
        NameTextView nameView;
        TextView dateView;
        ImageView outboxState;
        ImageView detailItemIcon;
    }


    /**
     * Binds outbox rows. Its recipientsMap is also read by retrySendingFax to decide whether to
     * ask before resending.
     */
    protected class OutboxAdapter extends ResourceCursorAdapter {
        private HashMap<String, ArrayList<String>> recipientsMap = new HashMap<String, ArrayList<String>>();

        public OutboxAdapter() {
            super(FaxOutChooseFilesActivity.this, R.layout.outbox_item_layout, mOutboxCursor);
        }


        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            recipientsMap.clear();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            OutboxViewHolder cache = new OutboxViewHolder();
            cache.nameView = (NameTextView) view.findViewById(R.id.outbox_name);
            cache.outboxState = (ImageView) view.findViewById(R.id.outbox_type);
            cache.dateView = (TextView) view.findViewById(R.id.outbox_date);
            cache.detailItemIcon = (ImageView) view.findViewById(R.id.outbox_item_icon);
            view.setTag(cache);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) {
                EngLog.d(TAG, "cursor is null");
                return;
            }

            final String outboxId = cursor.getString(1);
            int sendStatus = cursor.getInt(3);
            long date = cursor.getLong(4);
            final  ArrayList<String> names = getRecipientsList(outboxId);
            // Rows with no recipients or no outbox id are logged and left unbound.
            if(names == null || names.isEmpty() || TextUtils.isEmpty(outboxId)) {
                EngLog.e(TAG, "the recipient is invalid");
                return;
            }

            OutboxViewHolder itemView = (OutboxViewHolder) view.getTag();

            // Failed faxes get the failed text color; all other statuses use the normal document
            // name color.
            if (sendStatus == SEND_STATUS_FAILED) {
                itemView.nameView.setTextColor(getResources().getColor(R.color.outbox_failed_color));
            } else {
                itemView.nameView.setTextColor(getResources().getColor(R.color.fax_out_document_name_color));
            }
            itemView.nameView.setNameList(names);
            itemView.dateView.setText(LabelsUtils.getRelativeDateLabel(date));
            itemView.outboxState.setImageResource(getImageType(sendStatus));
            // A new listener is set on every bind, so a recycled row's arrow opens
            // OutBoxViewRecipientsActivity for the outbox id it now shows.
            itemView.detailItemIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View detailView) {
                    Intent intent = new Intent(FaxOutChooseFilesActivity.this,
                            OutBoxViewRecipientsActivity.class);
                    intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name", "Documents -> Outbox -> Right Arrow Icon");
                    intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_OUTBOX_ID", outboxId);
                    FaxOutChooseFilesActivity.this.startActivity(intent);
                }
            });

        }

        private ArrayList<String> getRecipientsList(String outboxId){
            ArrayList<String> names;
            if(!recipientsMap.containsKey(outboxId)){
                names = getRecipientNames(outboxId);
                recipientsMap.put(outboxId, names);
            } else {
                names = recipientsMap.get(outboxId);
            }
            return names;
        }
    }

    /**
     * Example: SUBMITTED (2) and SENDING (3) share the sending icon, FAILED (4) gets the missed
     * icon, and DRAFT (1) or any other value gets the plain outgoing icon.
     */
    private int getImageType(int sendStatus) {
        int imageId;
        switch (sendStatus) {
            case SEND_STATUS_SUBMITTED:
            case SEND_STATUS_SENDING:
                imageId = R.drawable.icon_outbox_sending;
                break;
            case SEND_STATUS_FAILED:
                imageId = R.drawable.icon_outbox_missed;
                break;
            default:
                imageId = R.drawable.icon_outbox_out;
        }
        return imageId;
    }

    /**
     * The sendStatus passed in only picks the warning text. When Delete is pressed the status is
     * read again from the database, so the decision uses the row's state at confirmation time.
     */
    private void showRCDeleteAlertDialog(final Context context, final String outboxId, final int sendStatus){
        int message;
        if (sendStatus == SEND_STATUS_FAILED) {
            message = R.string.delete_fax_failed_fax_message;
        } else {
            message = R.string.delete_fax_peding_fax_message;
        }
        RcAlertDialog.getBuilder(context).setTitle(R.string.delete_fax)
                .setIcon(R.drawable.symbol_exclamation).setMessage(message)
                .setPositiveButton(R.string.dialog_btn_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // check SEND_STATUS in OUTBOX table; a fax that is still being sent is not deleted.
                        int sendStatus = FaxOutDAO.getOutboxSendStatusByOutboxId(context, outboxId);
                        FlurryTypes.onEvent("Outbox Delete");
                        if (sendStatus == FaxOutDAO.ERROR_CODE.GET_SENDSTATUS_FAILED.getCode()) {
                            FaxOutAlertDialog.showDeleteOutboxFailedDialog(context);
                        } else if (sendStatus == SEND_STATUS_SENDING) {
                            boolean isNetworkAvailable = NetworkUtils.isRCAvaliable(context);
                            if (!isNetworkAvailable) {
                                FaxOutAlertDialog.showDeleteOutboxFailedDialog(context);
                            } else {
                                FaxOutAlertDialog.showDeleteOutboxFailedSendingDialog(context);
                            }
                        } else {
                            // Same background delete and DeleteHandler path as the swipe confirm
                            // in initView, but arg1 is left unset here.
                            showDialog(DIALOG_FAX_DELETE_OUTBOX_PROGRESS);
                            final DeleteHandler handler = new DeleteHandler(FaxOutChooseFilesActivity.this);
                            executorService.execute(new Runnable() {

                                @Override
                                public void run() {
                                    if (!FaxOutDAO.deleteOutBoxByOutBoxId(context, outboxId)) {
                                        Message msg = handler.obtainMessage(-200);
                                        handler.sendMessageDelayed(msg, 500);
                                    } else {
                                        Message msg = handler.obtainMessage(-100);
                                        handler.sendMessageDelayed(msg, 500);
                                    }

                                }
                            });
                        }
                        dialog.dismiss();
                    }

                }).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create().show();
    }


    /**
     * Confirmation used when the failed fax has more than one recipient; OK closes it and resends.
     */
    private void showRetryAlertDialog(Context context, final String outboxId) {
        FaxOutAlertDialog.showFaxWithMultipleRecipientsResendDialog(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sendFax(outboxId);
            }
        });
    }


    /**
     * The recipient count comes from the outbox adapter's cache. Example: two cached names show
     * the confirm dialog, while one name, or no cached entry for the id, resends at once.
     */
    private void retrySendingFax(String outboxId) {
        boolean isNetworkAvailable = NetworkUtils.isRCAvaliable(this);
        if (!isNetworkAvailable) {
            showNoNetWorkDialog();
        } else {
            if (mOutboxAdapter.recipientsMap.containsKey(outboxId)) {
                ArrayList<String> nameList = mOutboxAdapter.recipientsMap.get(outboxId);
                if (nameList != null && nameList.size() > 1) {
                    showRetryAlertDialog(this, outboxId);
                } else {
                    sendFax(outboxId);
                }
            } else {
                sendFax(outboxId);
            }
        }
    }


    /**
     * Resets the outbox row to SUBMITTED, clears its notification flag and stamps CREATED with the
     * current time. It then queues FaxOutRunnable on the shared thread pool and broadcasts the
     * send-to-finish action. Returns true only when the work was queued; no network or an empty id
     * returns false.
     */
    private boolean sendFax(String outboxId) {
        boolean result = false;

        boolean isNetworkAvailable = NetworkUtils.isRCAvaliable(FaxOutChooseFilesActivity.this);
        if (!isNetworkAvailable) {
            showNoNetWorkDialog();
        } else {
            // Check outboxId. If it is null, can not save the outbox status.
            if (!TextUtils.isEmpty(outboxId)) {
                Toast.makeText(this, R.string.faxout_resending_in_progress, Toast.LENGTH_LONG).show();
                // Reset the outbox entry for resending
                ContentValues values = new ContentValues();
                values.put("SEND_STATUS", SEND_STATUS_SUBMITTED);
                values.put("IS_SEND_NOTIFICATION", 0);
                values.put("CREATED", System.currentTimeMillis());

                String where = "OUTBOX_ID = ? ";
                // The row is matched by OUTBOX_ID on the current mailbox's outbox URI.
                IxleVanApp.getContextRC().getContentResolver().update(
                        UriHelper.getUri("outbox", CurrentUserSettings.getSettings()
                                .getCurrentMailboxId()), values, where, new String[]{outboxId});
                FaxOutRunnable faxOutRunnable = new FaxOutRunnable(outboxId,
                        "Retry Sending Fax in Outbox");//send fax
                RCMThreadPoolUtils.execute(faxOutRunnable);
                sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.ACTION_SEND_FAX_TO_FINISH"));
                result = true;
            }
        }
        return result;
    }

    /**
     * removeDialog dismisses the managed dialog and forgets it, so the next showDialog builds a
     * fresh one; errors are logged, not thrown.
     */
    private void safeDismissDialog(int dialogId) {
        try {
            removeDialog(dialogId);
        } catch (Throwable th) {
            MktLog.d(TAG, "onDismissDialog " + dialogId + " error occured " + th.toString());
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // ProgressDialog.show already displays the dialog; returning it lets showDialog manage it
        // under DIALOG_FAX_DELETE_OUTBOX_PROGRESS. Unknown ids return null.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_FAX_DELETE_OUTBOX_PROGRESS:
                dialog = ProgressDialog.show(this,
                        getResources().getString(R.string.landt_collecting_log_message),
                        getResources().getString(R.string.landt_deleting_log));
                break;
            default:
                break;
        }

        return dialog;
    }

    private void showNoNetWorkDialog() {
        RcAlertDialog.getBuilder(FaxOutChooseFilesActivity.this).setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.faxout_no_network_dialog_title)
                .setMessage(R.string.faxout_resend_no_network_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK only closes the dialog; nothing is retried.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();

    }


    @Override
    public void onDocumentsClicked() {
        // Leaving the outbox tab clears the failed-fax notification before switching.
        if(screenMode == EditMode.OUTBOX.ordinal()){
            FaxOutUtils.clearFailedFaxNotification(this);
        }
        switchToDocuments();
        FlurryTypes.onEventWithOneParam("Documents Filter",
                "Filter", "Documents");
    }

    @Override
    public void onDraftsClicked() {
        // Same notification clearing as for the documents tab when leaving the outbox.
        if(screenMode == EditMode.OUTBOX.ordinal()){
            FaxOutUtils.clearFailedFaxNotification(this);
        }
        switchToDrafts();
        FlurryTypes.onEventWithOneParam("Documents Filter",
                "Filter", "Drafts");
    }

    @Override
    public void onOutboxClicked() {
        // Entering the outbox clears the notification inside setListViewVisible, so it is not done
        // here.
        switchToOutbox();
        FlurryTypes.onEventWithOneParam("Documents Filter",
                "Filter", "Outbox");
    }


    /**
     * Requeries the drafts list whenever an outbox URI it is registered on changes.
     */
    private class DraftContentObserver extends ContentObserver{
		
		public DraftContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
			updateDraftListView();
        }
		
	}
	

    /**
     * Requeries the documents list on any attachment change for the mailbox or under the
     * attachment-delete URI.
     */
    private class AttachmentContentObserver extends ContentObserver {

        public AttachmentContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateRCDocumentListView();
        }
    }

    /**
     * Refreshes the outbox list and the outbox count on the filter bar; it is registered only in
     * settings mode, where filterBar exists.
     */
    private class OutBoxContentObserver extends ContentObserver{

        public OutBoxContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateOutboxListView();
            filterBar.setCountOutbox(FaxOutUtils.getOutBoxItemCounter(FaxOutChooseFilesActivity.this));
        }
    }

	/**
	 * Broadcasts a tab switch to any live instance of this screen. newTab should be a TAB_ value;
	 * any other value makes the receiver fall back to documents.
	 */
	public static void fireSwitchDocumentsTabEvent(Context context, int newTab) {
		context.sendBroadcast(new Intent("com.ringcentralapp.android.messages.ACTION_SWITCH_DOCUMENTS_TAB")
				.putExtra("DOCUMENTS_TAB", newTab));
	}

	/**
	 * Ignores intents without the extra. If another tab is requested, an open delete dialog is
	 * dismissed first; nothing more happens if that tab is already current. The switch runs the
	 * same handler as a filter bar tap, then setFiltered and verifyState bring the bar in line.
	 */
	private class DocumentsTabChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("DOCUMENTS_TAB")) {
				int targetTab = intent.getIntExtra("DOCUMENTS_TAB", TAB_OUTBOX);
				if (getCurrentMode() != targetTab){
					if(null != mDeleteAlertDialog && mDeleteAlertDialog.isShowing()){
						mDeleteAlertDialog.dismiss();
						mDeleteAlertDialog = null;
					}
				}
				if (getCurrentMode() == targetTab || filterBar == null)
					return;
				switch(targetTab) {
                    case TAB_DOCUMENTS:
                        onDocumentsClicked();
                        break;
                    case TAB_DRAFTS:
                        onDraftsClicked();
                        break;
                    case TAB_OUTBOX:
                        onOutboxClicked();
                        break;
                    default:
                        onDocumentsClicked();
                        break;
				}
				filterBar.setFiltered(targetTab);
				filterBar.verifyState(targetTab);
			}
		}
	}

    /**
     * These HeaderButtons callbacks do nothing; the top buttons' actions are set up in initTitle.
     */
    @Override
    public void onRightButtonClicked() {
        // nothing
    }

    @Override
    public void onLeftButtonClicked() {
        // nothing
    }

    @Override
    public void onMenuButtonClicked() {
        //nothing
    }


    /**
     * Starts an outbox sync whenever extension data changes, if the service is bound; unlike the
     * connection callback, no exception is caught here.
     */
    private class ExtensionsObserver extends  ContentObserver {

        public ExtensionsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(syncService != null){
                syncService.syncOutbox(CurrentUserSettings.getSettings()
                        .getCurrentMailboxId());
            }
        }
    }
    
}
