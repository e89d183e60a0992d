/*
 * Shows the user's stored fax documents and, when opened from settings, their fax drafts and
 * outbox, as switchable lists backed by database cursors. initView builds the lists and adapters,
 * updateMode restores the last chosen filter from shared preferences, and setListViewVisible shows
 * one list at a time according to screenMode. Content observers registered in onCreate re-query
 * the cursors when outbox or attachment data changes. A bound local sync service is asked to sync
 * the outbox when it connects, on resume and when extensions change. Outbox deletions run on one
 * background thread and report back to the main thread through DeleteHandler, while a retry marks
 * the row as sending and hands it to a thread pool.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.fragment.RCMainInterface;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.TempFilesManager;
import com.ixlevan.android.faxout.DocumentItem;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.faxout.FaxOutDocumentType;
import com.ixlevan.android.faxout.FaxOutMainActivity;
import com.ixlevan.android.faxout.FaxOutRunnable;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.faxout.OutBoxViewRecipientsActivity;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.titlebar.DropDownItem;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RCMThreadPoolUtils;
import com.ixlevan.android.utils.ui.widget.NameTextView;
import com.ixlevan.android.utils.ui.widget.OpenModeAppListDialog;
import com.ixlevan.android.utils.ui.widget.RCMListView;
import com.ringcentralapp.android.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseDocumentsFragment extends RCFragment {
    private static final String TAG = "[RC]FaxOutChooseFilesActivity";
    /**
     * Screen modes, kept in screenMode as ordinals rather than enum values. The title bar filter
     * states 0, 1 and 2 used by updateMode map onto RC_DOCUMENT (ordinal 1), DRAFT (3) and OUTBOX
     * (5), so the two numberings must not be mixed. NONE makes a document tap only record a result
     * intent, and the *_EDIT modes show the separate edit list views.
     */
    protected enum EditMode {
        NONE,
        RC_DOCUMENT,
        RC_DOCUMENT_EDIT,
        DRAFT,
        DRAFT_EDIT,
        OUTBOX
    }

    /**
     * Id of the managed progress dialog shown while an outbox entry is deleted; onCreateDialog
     * builds it and DeleteHandler removes it through safeDismissDialog.
     */
    private final static int DLG_DELETING = 31;
    /**
     * Request code for the PDF preview; onFragmentActivityResult matches it to delete the
     * previewed document.
     */
    private final static int DOCUMENT_REQUEST_CODE = 1;

    protected LayoutInflater mLayoutInflater;
    /**
     * Each cursor is replaced through its adapter's changeCursor on refresh and closed in
     * onDestroy; the draft and outbox cursors are only queried on the settings path.
     */
    protected Cursor mRCDocumentCursor;
    protected Cursor mDraftCursor;
    protected Cursor mOutboxCursor;
    // Whether or not to sync the outbox values from the server when resume.
    // Only when in Setting page, we do sync. Shouldn't sync in other places.
    private boolean isFromSetting;
    /**
     * Edit-mode lists, shown only for the *_EDIT modes; initView looks them up only on the
     * settings path.
     */
    protected ListView mRCDocumentsEditListView;
    protected ListView mDraftEditListView;
    /**
     * Current mode as an EditMode ordinal; it starts as RC_DOCUMENT and in this class is changed
     * only by the switchTo methods.
     */
    protected int screenMode =  EditMode.RC_DOCUMENT.ordinal();
    /**
     * One empty-state text view shared by all lists; each show*NoContentView method sets both its
     * visibility and its text.
     */
    protected TextView mNoContentView;
    protected View mRootView;
    /**
     * Inner layout of the documents header; it is hidden right after creation and nothing in this
     * class shows it again.
     */
    protected View mHeaderView;
    protected View mEditLayout;
    protected Button  mDeleteButton;
    
    protected RCMListView mOutboxListView;
    protected RCMListView mDraftListView;
    protected RCMListView mRCDocumentsListView;
    /**
     * Adapters are created in initView; the draft and outbox ones stay null off the settings path,
     * which is why the update methods check them for null.
     */
    protected OutboxAdapter mOutboxAdapter;
    protected DocumentAdapter mDocumentAdapter;
    protected DocumentAdapter mDraftAdapter;
    /**
     * Non-null only on the settings path, where it supplies the filter entries and the filter
     * state that saveState stores.
     */
    public RCTitleBarWithDropDownFilter mRCTitleBarWithDropDownFilter;
    /**
     * Observers are created and registered in onCreate, and unregistered and set to null in
     * onDestroy.
     */
    private OutBoxContentObserver mOutBoxContentObserver;
    private AttachmentContentObserver mAttachmentContentObserver;
    private DraftContentObserver mDraftContentObserver;
    private ExtensionsObserver mExtensionObserver;
    private Intent resultIntent;
    private RCMainInterface mRCMainInterface;

    /**
     * Binder of the local sync service; it is null until onServiceConnected and again after
     * disconnection, so every use checks it first.
     */
    private LocalSyncService.LocalSyncBinder syncService;
    /**
     * Connection passed to bindService in onCreate. On connection it immediately asks the service
     * to sync the outbox of the current mailbox, catching any error so a failed sync cannot crash
     * the callback.
     */
    private ServiceConnection syncSvcConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            syncService = (LocalSyncService.LocalSyncBinder) rawBinder;
            try {
                syncService.syncOutbox(CurrentUserSettings.getSettings(syncService.getService()).getCurrentMailboxId());
            } catch (Throwable error) {
                QaLog.e(TAG, "onServiceConnected() call sync failed: ", error);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            syncService = null;
            EngLog.d(TAG, "Sync service disconnected.");
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mRCMainInterface = (RCMainInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutInflater = LayoutInflater.from(mActivity);

        // The binding goes through the application context, and onDestroy unbinds through the same
        // context so the connection matches.
        mActivity.getApplicationContext().bindService(new Intent(
                mActivity, LocalSyncService.class),
                syncSvcConn, Context.BIND_AUTO_CREATE);
        
        // Each observer gets a Handler created here on the main thread, so its onChange runs on
        // the main thread and can touch adapters and views directly.
        mOutBoxContentObserver = new OutBoxContentObserver(new Handler());
        // The outbox, attachment and extensions URIs are scoped to the mailbox current at
        // creation; a later mailbox change does not re-register them.
        long mailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
        mActivity.getContentResolver().registerContentObserver(UriHelper.getUri("outbox", mailboxId), false,
                mOutBoxContentObserver);
        // The outbox observer also listens, with descendant notification on, to the message URIs
        // for outbox deletes and attachment saves and to the recipient URI, so any of these
        // refreshes the outbox list.
        mActivity.getContentResolver().registerContentObserver(
                UriHelper.getMessageUri("delete_outbox_by_outbox_id"), true, mOutBoxContentObserver);
        mActivity.getContentResolver().registerContentObserver(
                UriHelper.getMessageUri("save_outbox_att_tophone"), true, mOutBoxContentObserver);
        mActivity.getContentResolver().registerContentObserver(UriHelper.getUri("outbox_to_phone"), true,
                mOutBoxContentObserver);
        mAttachmentContentObserver = new AttachmentContentObserver(new Handler());
        mActivity.getContentResolver().registerContentObserver(UriHelper.getUri("attachment", mailboxId), false,
                mAttachmentContentObserver);
        mActivity.getContentResolver().registerContentObserver(
                UriHelper.getMessageUri("delete_attachment_by_att_id"), true, mAttachmentContentObserver);
        // The draft observer watches the same outbox URIs as the outbox observer, since drafts
        // carry outbox ids and are deleted through the outbox delete call; one change therefore
        // re-queries both lists.
        mDraftContentObserver = new DraftContentObserver(new Handler());
        mActivity.getContentResolver().registerContentObserver(
                UriHelper.getMessageUri("delete_outbox_by_outbox_id"), true, mDraftContentObserver);
        mActivity.getContentResolver().registerContentObserver(
                UriHelper.getMessageUri("save_outbox_att_tophone"), true, mDraftContentObserver);
        mActivity.getContentResolver().registerContentObserver(UriHelper.getUri("outbox", mailboxId), false,
                mDraftContentObserver);
        
        // Extension changes refresh no list; they only trigger an outbox sync through the bound
        // service.
        mExtensionObserver = new ExtensionsObserver(new Handler());
        mActivity.getContentResolver().registerContentObserver(UriHelper.getUri("extensions", mailboxId), true,
                mExtensionObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mLayoutInflater.inflate(R.layout.fax_out_documents_layout_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // mRootView must be set before a subclass calls initView, which resolves every child view
        // from it.
        mRootView = view;
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onFragmentActivityResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentActivityResult(requestCode, resultCode, data);

        // -100: the previewed document was deleted by the user
        if (requestCode == DOCUMENT_REQUEST_CODE && resultCode == -100) {
            // The position extra indexes the document adapter directly, already without the header
            // offset; -1 means no position came back, so nothing is deleted.
            int position = data.getIntExtra("position", -1);
            if (position != -1) {
                Cursor cursor = (Cursor) mDocumentAdapter.getItem(position);
                DocumentItem documentItem = FaxOutUtils.getDocumentItem(cursor);
                dbDeleteFileByAttId(documentItem.attId, documentItem.encryptedDocumentPath);
            }
        }
    }
    
    /**
     * Called when the documents list reports a row removed; the position indexes the adapter, and
     * a missing cursor or an unparsable row is ignored.
     */
    private void onRemoveDocuments(int position) {
        Cursor cursor = (Cursor)mDocumentAdapter.getItem(position);
        if (cursor != null) {
            DocumentItem documentItem = FaxOutUtils.getDocumentItem(cursor);
            if (documentItem != null) {
                dbDeleteFileByAttId(documentItem.attId, documentItem.encryptedDocumentPath);
            }
        }
    }
    
    private void onRemoveDrafts(int position) {
        Cursor cursor = (Cursor)mDraftAdapter.getItem(position);
        // Column 1 of a draft row holds its outbox id; an empty id is only logged, so the row
        // stays in the database and the list is not re-queried.
        String outboxId = cursor.getString(1);
        if (TextUtils.isEmpty(outboxId)) {
            EngLog.e(TAG, "Start to fax out main activity failed, because outboxId is null or empty.");
        } else {
            dbDeleteDraftByOutBoxId(outboxId);
        }
    }

    /**
     * Builds the three filter entries whose ids 0, 1 and 2 are the states stored by saveState and
     * dispatched by updateMode; only the outbox entry carries a counter, read when the menu is
     * built.
     */
    private ArrayList<DropDownItem> getTopMenuListData() {
        ArrayList<DropDownItem> mTopMenuList = new ArrayList<DropDownItem>();
        mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources()
                .getString(R.string.fax_out_documents), 0, 0));
        mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources().getString(R.string.fax_out_drafts), 1, 0));
        mTopMenuList.add(new DropDownItem(IxleVanApp.getContextRC().getResources().getString(R.string.outbox), 2, FaxOutUtils.getOutBoxItemCounter(mActivity)));
        return mTopMenuList;
    }
    /**
     * Row 0 is the header view added in initView, so it is ignored and every other position is
     * shifted down by one to index the adapter; for example a tap on list position 3 reads adapter
     * item 2.
     */
    private AdapterView.OnItemClickListener onDocumentItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                return;
            }
            // An inaccessible storage gets its own dialog before the file check, since the
            // missing-file dialog's OK button deletes the record.
            if (!FileUtils.isStorageAccessible()) {
                FaxOutAlertDialog.showSDCardNotAvailableDialog(mActivity);
                return;
            }

            try {
                Cursor cursor = (Cursor) mDocumentAdapter.getItem(position - 1);

                if (cursor == null) {
                    return;
                }
                DocumentItem documentItem = FaxOutUtils.getDocumentItem(cursor);
                if (documentItem == null) {
                    return;
                }
                // A record whose encrypted file is gone leads to a dialog that removes the record.
                File file = new File(documentItem.encryptedDocumentPath);
                if (!file.exists()) {
                    showFileNotInYourDeviceDialog(documentItem.attId);
                    return;
                }
                // In NONE mode the tap only records the chosen attachment id in resultIntent; in
                // RC_DOCUMENT mode it opens or faxes the file; any other mode does nothing.
                if (screenMode == EditMode.NONE.ordinal()) {
                    resultIntent = new Intent();
                    resultIntent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_OUT_ADD_DOCUMENT", documentItem.attId);
                } else if (screenMode == EditMode.RC_DOCUMENT.ordinal()) {
                    // Opening needs the settings path and either encrypted files not being hidden
                    // or a PDF file; otherwise the tap starts a fax with the file.
                    if (isFromSetting && (!CurrentUserSettings.getSettings().getHideOpenEncryptedFiles() || 
                            FaxOutUtils.isFilePdfDocument(documentItem.documentFullName))) {
                        openFile(documentItem.attId, documentItem.encryptedDocumentPath, documentItem.documentFullName, position - 1);
                    } else {
                        sendFileByFaxOut(documentItem.attId, documentItem.encryptedDocumentPath);
                    }
                }
            } catch (Throwable error) {
                // Any failure, including a cursor that no longer holds the row, is logged and
                // swallowed so a tap never crashes the list.
                QaLog.e(TAG, " onListItemClick error: " + error.getMessage());
            }
        }
    };

    /**
     * The draft list has no header, so the position indexes the adapter directly; only in DRAFT
     * mode does a tap reopen the draft in FaxOutMainActivity, passing its outbox id.
     */
    private AdapterView.OnItemClickListener onDraftItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Cursor cursor = (Cursor) mDraftAdapter.getItem(position);
                if (cursor == null) {
                    EngLog.e(TAG, "Start to fax out main activity failed, because cursor is null.");
                } else {
                    String outboxId = cursor.getString(1);
                    if (TextUtils.isEmpty(outboxId)) {
                        EngLog.e(TAG, "Start to fax out main activity failed, because outboxId is null or empty.");
                    } else {
                        if (screenMode == EditMode.DRAFT.ordinal()) {
                            FlurryTypes.onEvent("Fax draft opened");
                            Intent intent = new Intent("com.ringcentralapp.android.intent.action.ACTION_DRAFT_TO_FAX_OUT");
                            intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_DRAFT_TO_FAX_OUT_OUTBOX_ID", outboxId);
                            intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES", "Send Fax from Drafts");
                            intent.setClass(mActivity, FaxOutMainActivity.class);
                            mActivity.startActivity(intent);
                        }                    
                    }
                }
            } catch (Throwable error) {
                QaLog.e(TAG, " onListItemClick error: " + error.getMessage());
            } 
        }
    };

    /**
     * Must run after onViewCreated. With isFromSetting false only the documents list, its header
     * and the title bar are set up, leaving the draft, outbox and edit lists, their adapters and
     * the dropdown title bar null; with true every list is built. It ends by restoring the saved
     * filter through updateMode.
     */
    protected void initView(boolean isFromSetting) {
        MktLog.w(TAG, "initView(boolean)");
        this.isFromSetting = isFromSetting;
        mNoContentView = (TextView) mRootView.findViewById(R.id.faxout_no_content_view);
        
        mRCDocumentsListView = (RCMListView)mRootView.findViewById(R.id.fax_out_files_listview);
        // Row removal is enabled; the listener deletes the document's record and file by
        // attachment id.
        mRCDocumentsListView.setRemoveable(true);
        mRCDocumentsListView.setRemoveListener(new RCMListView.RemoveListener() {
            @Override
            public void remove(int pos) {
                onRemoveDocuments(pos);
            }
        });
        // The header is added as non-selectable, which is why clicks and context menus on this
        // list subtract one from the position; it starts hidden.
        View headerView = mLayoutInflater.inflate(R.layout.importing_header_layout, null);
        mHeaderView = headerView.findViewById(R.id.document_header_layout);
        mRCDocumentsListView.addHeaderView(headerView, null, false);
        Compatibility.setOverscrollFooterToListView(mRCDocumentsListView, TAG);
        mHeaderView.setVisibility(View.GONE);
        
        mRCTitleBar = (RCMainTitleBar)mRootView.findViewById(R.id.header);
        mRCTitleBar.setCurrentScreenName("Documents");
        
        if (isFromSetting) {
            // On the settings path the layout's title bar must be a RCTitleBarWithDropDownFilter,
            // or this cast throws.
            mRCTitleBarWithDropDownFilter = (RCTitleBarWithDropDownFilter)mRCTitleBar;
            mRCTitleBarWithDropDownFilter.setBanner(mRCMBanner);
            mRCTitleBarWithDropDownFilter.setDropDownItemList(getTopMenuListData());
            
            mOutboxListView =
                    (RCMListView)mRootView.findViewById(R.id.fax_out_outbox_listview);
            mOutboxListView.setVisibility(View.GONE);
            mOutboxListView.setRemoveable(true);
            // The outbox remove listener does nothing; outbox rows are deleted through the confirm
            // listener below, which checks the send status first.
            mOutboxListView.setRemoveListener(new RCMListView.RemoveListener() {
                @Override
                public void remove(int pos) {}
            });
            mOutboxListView.setDelConfirmListener(new RCMListView.DelConfirmListener() {
                @Override
                public void onDelConfirm(View item, final int pos) {
                    Cursor cursor = (Cursor)mOutboxAdapter.getItem(pos);
                    final String outboxId =
                            cursor.getString(1);
                    int sendStatus =
                            FaxOutDAO.getOutboxSendStatusByOutboxId(mActivity, outboxId);
                    FlurryTypes.onEvent("Outbox Delete");
                    if (sendStatus == FaxOutDAO.ERROR_CODE.GET_SENDSTATUS_FAILED.getCode()) {
                        FaxOutAlertDialog.showDeleteOutboxFailedDialog(mActivity);
                        mOutboxListView.cancelRemoveMode(true);
                    } else if (sendStatus == 3) {
                        boolean isNetworkAvailable = NetworkUtils.isRCAvaliable(mActivity);
                        if (!isNetworkAvailable) {
                            FaxOutAlertDialog.showDeleteOutboxFailedDialog(mActivity);
                        } else {
                            FaxOutAlertDialog.showDeleteOutboxFailedSendingDialog(mActivity);
                        }
                        mOutboxListView.cancelRemoveMode(true);
                    } else {
                        mActivity.showDialog(DLG_DELETING);
                        // The handler is created here on the main thread, so its messages are
                        // handled there; the background task posts -100 with the row position on
                        // success or -200 on failure, each after 500 ms.
                        final DeleteHandler handler = new DeleteHandler(BaseDocumentsFragment.this);
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (!FaxOutDAO.deleteOutBoxByOutBoxId(mActivity, outboxId)) {
                                    Message message = handler.obtainMessage(-200);
                                    handler.sendMessageDelayed(message, 500);
                                } else {
                                    Message message = handler.obtainMessage(-100);
                                    message.arg1 = pos;
                                    handler.sendMessageDelayed(message, 500);
                                }
                            }
                        });
                    }
                }
            });
            Compatibility.setOverscrollFooterToListView(mOutboxListView, TAG);
            mDraftListView = (RCMListView)mRootView.findViewById(R.id.fax_out_drafts_listview);
            mDraftListView.setRemoveable(true);
            // Draft removal deletes the draft through its outbox id and re-queries the draft list.
            mDraftListView.setRemoveListener(new RCMListView.RemoveListener() {
                @Override
                public void remove(int pos) {
                    onRemoveDrafts(pos);
                }
            });
            mDraftListView.setVisibility(View.GONE);
            Compatibility.setOverscrollFooterToListView(mDraftListView, TAG);
            
            // Both edit lists start hidden and are shown only by the *_EDIT branches of
            // setListViewVisible.
            mDraftEditListView = (ListView)mRootView.findViewById(R.id.fax_out_drafts_edit_listview);
            mDraftEditListView.setVisibility(View.GONE);
            Compatibility.setOverscrollFooterToListView(mDraftEditListView, TAG);
            
            mRCDocumentsEditListView = (ListView)mRootView.findViewById(R.id.fax_out_files_edit_listview);
            mRCDocumentsEditListView.setVisibility(View.GONE);
            Compatibility.setOverscrollFooterToListView(mRCDocumentsEditListView, TAG);
            
            mEditLayout = mRootView.findViewById(R.id.document_menu_layout_delete);
            mEditLayout.setVisibility(View.GONE);
            
            mDeleteButton = (Button)mRootView.findViewById(R.id.messages_delete_btn);
            
            mDraftListView.setOnItemClickListener(onDraftItemClickListener);
            // mDraftCursor must be queried before the adapter is built, because the
            // DocumentAdapter constructor takes the field's current value as its first cursor; the
            // same holds for the outbox and document cursors below.
            mDraftCursor = FaxOutDAO.getFaxOutDraftCursor(mActivity);
            mDraftAdapter = new DocumentAdapter(true);
            mDraftListView.setAdapter(mDraftAdapter);
            
            mOutboxCursor = FaxOutDAO.getOutBoxCursor(mActivity);
            mOutboxAdapter = new OutboxAdapter();
            mOutboxListView.setAdapter(mOutboxAdapter);
        }

        mRCDocumentsListView.setOnItemClickListener(onDocumentItemClickListener);
        mRCDocumentsListView.setVisibility(View.VISIBLE);
        mRCDocumentCursor = FaxOutDAO.getDocumentCursor(mActivity);
        mDocumentAdapter = new DocumentAdapter(false);
        mRCDocumentsListView.setAdapter(mDocumentAdapter);
        
        // Restores the last saved filter; off the settings path updateMode returns at once because
        // the dropdown title bar is null.
        updateMode();
    }

    /**
     * Each switch first cancels any pending row removal without animation, then sets screenMode
     * before setListViewVisible reads it. Documents are re-queried here, drafts only notify their
     * adapter, and the outbox relies on its observer and onResume for fresh data.
     */
    protected void switchToDocuments() {
        makeSureCancelRemoveMode(false);
        screenMode = EditMode.RC_DOCUMENT.ordinal();
        updateRCDocumentListView();
        FlurryTypes.onEventWithOneParam("Documents Filter",
                "Filter", "Documents");
        setListViewVisible(screenMode);
    }

    protected void switchToDrafts() {
        makeSureCancelRemoveMode(false);
        FlurryTypes.onEventWithOneParam("Documents Filter",
                "Filter", "Drafts");
        screenMode = EditMode.DRAFT.ordinal();
        setListViewVisible(screenMode);
        mDraftAdapter.notifyDataSetChanged();
    }
    
    protected void switchToOutbox() {
        FlurryTypes.onEventWithOneParam("Documents Filter", "Filter",
                "Outbox");
        makeSureCancelRemoveMode(false);
        screenMode = EditMode.OUTBOX.ordinal();
        setListViewVisible(screenMode);
    }

    /**
     * Reads the filter state from the dropdown title bar, so it is valid only on the settings
     * path; saveState checks for that before calling it.
     */
    private int getCurrentMode() {
        return mRCTitleBarWithDropDownFilter.getDocumentState();
    }

    @Override
    public void onResume() {
        MktLog.w(TAG, "onResume()");
        super.onResume();
        makeSureCancelRemoveMode(false);
        mRCDocumentCursor = FaxOutDAO.getDocumentCursor(mActivity);
        mDocumentAdapter.changeCursor(mRCDocumentCursor);
        if (isFromSetting) {
            if (screenMode == EditMode.DRAFT.ordinal()) {
                // The delayed re-query runs on the draft list's message queue and checks
                // screenMode again, since the user can switch filter within that second.
                mDraftListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDraftCursor = FaxOutDAO.getFaxOutDraftCursor(mActivity);
                        if (mDraftAdapter != null) {
                            mDraftAdapter.changeCursor(mDraftCursor);
                        }
                        if (screenMode == EditMode.DRAFT.ordinal()) {
                            showDraftNoContentView();
                        }
                    }
                }, 1000);
            }
            // Get the user value which could be modified in the Outbox.
            mOutboxCursor = FaxOutDAO.getOutBoxCursor(mActivity);
            if (mOutboxAdapter != null) {
                mOutboxAdapter.changeCursor(mOutboxCursor);
            }
            try {
                if (syncService != null) {
                    syncService.syncOutbox(CurrentUserSettings.getSettings().getCurrentMailboxId());
                }
            } catch (Throwable error) {
                MktLog.e(TAG, "onResume() call sync failed: ", error);
            }
        }

        setListViewVisible(screenMode);

        // mAppListDialog exists only after openFile handled a non-PDF file; if it is still
        // showing, it reloads its app list.
        if (mAppListDialog != null && mAppListDialog.isShowing()) {
            mAppListDialog.loadData(true, true);
        }

    }

    @Override
    public void onFragmentSaveInstanceState(Bundle outState) {
        super.onFragmentSaveInstanceState(outState);
        saveState();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Writes the dropdown filter state under the key mode; nothing is written without a dropdown
     * title bar or while a logout is starting.
     */
    private void saveState() {
        if (mRCTitleBarWithDropDownFilter != null && !GeneralSettings.getSettings().getIsLogoutStart()) {
            SharedPreferences preferences =
                    mActivity.getSharedPreferences("com.ringcentralapp.android.contacts.documents", Context.MODE_PRIVATE);
            preferences.edit().putInt("mode", getCurrentMode()).apply();
        }
    }

    /**
     * Restores the filter stored by saveState: -1 means nothing was stored, and a value other than
     * 0, 1 or 2 only initialises the title bar without switching lists. Example: a stored 2
     * selects the outbox entry and calls switchToOutbox, which sets screenMode to 5.
     */
    protected void updateMode() {
        SharedPreferences preferences =
                mActivity.getSharedPreferences("com.ringcentralapp.android.contacts.documents", Context.MODE_PRIVATE);

        int state = preferences.getInt("mode", -1);

        if (state == -1 || mRCTitleBarWithDropDownFilter == null) {
            return;
        }

        mRCTitleBarWithDropDownFilter.initDocumentFilterWithState(state);

        switch (state) {
            case 0:
                switchToDocuments();
                break;
            case 1:
                switchToDrafts();
                break;
            case 2:
                switchToOutbox();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        TempFilesManager.getInstance().cancelCreationTmpFileTasks();
        if (screenMode == EditMode.OUTBOX.ordinal()) {
            FaxOutUtils.clearFailedFaxNotification(mActivity);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRCTitleBarWithDropDownFilter != null) {
            mRCTitleBarWithDropDownFilter.hideDropDownDialog();
        }
        if (mDocumentAdapter != null) {
            mDocumentAdapter = null;
        }
     
        if (mAttachmentContentObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mAttachmentContentObserver);
            mAttachmentContentObserver = null;
        }
        if (mDraftContentObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mDraftContentObserver);
            mDraftContentObserver = null;
        }
        if (mOutBoxContentObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mOutBoxContentObserver);
            mOutBoxContentObserver = null;
        }
        
        if (mExtensionObserver != null) {
            mActivity.getContentResolver().unregisterContentObserver(mExtensionObserver);
            mExtensionObserver = null;
        }
        
        if (mRCDocumentCursor != null && !mRCDocumentCursor.isClosed()) {
            mRCDocumentCursor.close();
        }
        
        if (mDraftCursor != null && !mDraftCursor.isClosed()) {
            mDraftCursor.close();
        }
        
        if (mOutboxCursor != null && !mOutboxCursor.isClosed()) {
            mOutboxCursor.close();
        }

        try {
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
    public boolean onBackPressed() {
        boolean handled = true;
        if (mRCDocumentsListView != null && mRCDocumentsListView.isRemoveMode()) {
            mRCDocumentsListView.cancelRemoveMode(true);
        } else if (mDraftListView != null && mDraftListView.isRemoveMode()) {
            mDraftListView.cancelRemoveMode(true);
        } else if (mOutboxListView != null && mOutboxListView.isRemoveMode()) {
            mOutboxListView.cancelRemoveMode(true);
        } else {
            handled = super.onBackPressed();
        }
        return handled;
    }

    /**
     * Cancels removal mode on every list that exists; ani chooses whether the cancellation
     * animates.
     */
    protected void makeSureCancelRemoveMode(boolean ani) {
        if (mRCDocumentsListView != null) {
            mRCDocumentsListView.cancelRemoveMode(ani);
        }
        
        if (mDraftListView != null) {
            mDraftListView.cancelRemoveMode(ani);
        }
        
        if (mOutboxListView != null) {
            mOutboxListView.cancelRemoveMode(ani);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stores the filter state when the fragment stops, so the next initView restores the same
        // list.
        saveState();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            QaLog.e(TAG, "onCreateContextMenu() menuInfo: " + e.getMessage());
            return;
        }

        try {
            if (screenMode == EditMode.RC_DOCUMENT.ordinal()) {
                if (info.position >= 1) {
                    Cursor cursor =
                        (Cursor) mDocumentAdapter.getItem(info.position - 1);
                    DocumentItem documentItem = FaxOutUtils.getDocumentItem(cursor);
                    menu.setHeaderTitle(R.string.faxout_document_context_menu_title);
                    // View is offered under the same hide-encrypted-files and PDF rule as a tap,
                    // but here without requiring the settings path.
                    if (!CurrentUserSettings.getSettings().getHideOpenEncryptedFiles() || 
                            FaxOutUtils.isFilePdfDocument(documentItem.documentFullName)) {
                        menu.add(0, 1,
                                0, R.string.faxout_document_context_menu_view);
                    }
                    menu.add(0, 2, 0,
                            R.string.faxout_document_context_menu_faxout);
                    menu.add(0, 3, 0,
                            R.string.faxout_document_context_menu_delete);
                }
            } else if (screenMode == EditMode.OUTBOX.ordinal()) {
                if (info.position >= 0) {
                    menu.setHeaderTitle(R.string.outbox);
                    int sendStatus =
                            ((Cursor) mOutboxAdapter.getItem(info.position)).getInt(3);
                    menu.add(0, 3, 0, R.string.menu_outbox_delete);
                    // 4: sending failed
                    if (sendStatus == 4) {
                        menu.add(0, 4,
                                0, R.string.menu_outbox_retry_sending);
                    }
                }
            }
        } catch (Throwable error) {
            MktLog.e(TAG, " onCreateContextMenu error: " + error.getMessage());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        try {
            if (screenMode == EditMode.OUTBOX.ordinal()) {
                if (info.position >= 0) {
                    Cursor cursor = (Cursor) mOutboxAdapter.getItem(info.position);
                    final String outboxId = cursor.getString(1);
                    int sendStatus =
                            cursor.getInt(3);
                    switch (item.getItemId()) {
                        case 3:
                            showRCDeleteAlertDialog(mActivity, outboxId, sendStatus);
                            break;
                        case 4:
                            FlurryTypes.onEvent("Outbox Retry Sending");
                            retrySendingFax(outboxId);
                            break;
                    }
                }
            } else {
                if (info.position >= 1) {
                    Cursor cursor =
                        (Cursor) mDocumentAdapter.getItem(info.position - 1);
                    DocumentItem documentItem = FaxOutUtils.getDocumentItem(cursor);
                    switch (item.getItemId()) {
                    case 3:
                        menuDeleteFileByAttId(documentItem.attId, documentItem.encryptedDocumentPath);
                        break;
                    case 2:
                        sendFileByFaxOut(documentItem.attId, documentItem.encryptedDocumentPath);
                        break;
                    case 1:
                        openFile(documentItem.attId, documentItem.encryptedDocumentPath, documentItem.documentFullName,
                                info.position - 1);
                        break;
                    }
                }
            }
        } catch (Throwable error) {
            QaLog.e(TAG, "onContextItemSelected() error: " + error.getMessage());
        }
        return false;
    }

    /**
     * Last chooser built by openFile for a non-PDF file; onResume reloads it while it is showing.
     */
    private OpenModeAppListDialog mAppListDialog;

    /**
     * Runs the same storage and file checks as a tap, then asks TempFilesManager for a temporary
     * file made from the encrypted original. PDFs open in PDFPreviewActivity for a result so a
     * delete there can be applied here; other types get an ACTION_VIEW intent offered through
     * OpenModeAppListDialog.
     */
    private void openFile(String attId, String filePath, final String fileName, final int position) {
        if (!FileUtils.isStorageAccessible()) {
            FaxOutAlertDialog.showSDCardNotAvailableDialog(mActivity);
            return;
        }
        final File originalFile = new File(filePath);    
        if (!new File(filePath).exists()) {
            MktLog.e(TAG, "View file failed, file is null or not exists.");
            showFileNotInYourDeviceDialog(attId);
            return;
        }

        TempFilesManager.getInstance().postGetTempFileTask(mActivity, originalFile, new TempFilesManager.DecryptionCallback() {
            @Override
            public void run(File file) {
                String fileExtension = FaxOutUtils.getExtensionName(fileName);
                if (FaxOutUtils.isFilePdfDocument(fileName)) {
                    Intent intent = new Intent(mActivity, PDFPreviewActivity.class);
                    intent.putExtra("filePath", file.getAbsolutePath());
                    intent.putExtra("originalFilePath", originalFile.getAbsolutePath());
                    intent.putExtra("fileExtension", fileExtension);
                    intent.putExtra("filePosition", position);
                    mActivity.startActivityForResult(intent, DOCUMENT_REQUEST_CODE);
                } else {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    // When the platform map knows no MIME type for the extension, FaxOutUtils
                    // supplies its own content type.
                    final String type = mime.getMimeTypeFromExtension(fileExtension);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // NEW_TASK lets the view intent start in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (type == null) {
                        intent.setDataAndType(Uri.fromFile(file), FaxOutUtils.getContentType(fileExtension));
                    } else {
                        intent.setDataAndType(Uri.fromFile(file), type);
                    }
                    mAppListDialog = new OpenModeAppListDialog(mActivity, intent, fileExtension, true, true);
                }
            }
        });
    }

    /**
     * Passes only the attachment id to FaxOutMainActivity; the storage and file checks run first,
     * so a missing file leads to the delete-record dialog instead of starting a fax.
     */
    private void sendFileByFaxOut(String attId, String encryptedDocumentPath) {
        if (!FileUtils.isStorageAccessible()) {
            FaxOutAlertDialog.showSDCardNotAvailableDialog(mActivity);
            return;
        }

        File file = new File(encryptedDocumentPath);
        if (!file.exists()) {
            showFileNotInYourDeviceDialog(attId);
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES", "Select Send Fax in Context Menu of Documents");
        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_OUT_FILE", attId);
        intent.setClass(mActivity, FaxOutMainActivity.class);
        mActivity.startActivity(intent);
    }

    /**
     * Asks for confirmation first; only the positive button reaches dbDeleteFileByAttId.
     */
    private void menuDeleteFileByAttId(final String attId, final String path) {
        RcAlertDialog.getBuilder(mActivity)
                .setTitle(R.string.faxout_delete_document_dialog_title)
                .setMessage(R.string.faxout_delete_document_dialog_message)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dbDeleteFileByAttId(attId, path);
                            }
                        })
                .setNegativeButton(R.string.dialog_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * A negative row count from the DAO signals failure and shows a toast; the list is re-queried
     * either way so it matches the database.
     */
    private void dbDeleteFileByAttId(String attId, String path) {
        int row =
                FaxOutDAO.deleteRCDocumentByAttId(mActivity, attId, path);
        if (row < 0) {
            Toast.makeText(mActivity, R.string.faxout_delete_document_failed, Toast.LENGTH_SHORT).show();
        }
        updateRCDocumentListView();
    }
    
    /**
     * A false result shows the same failure toast, and the draft list is re-queried either way.
     */
    private void dbDeleteDraftByOutBoxId(String outboxId) {
        boolean result = FaxOutDAO.deleteOutBoxByOutBoxId(mActivity, outboxId);
        if (!result) {
            Toast.makeText(mActivity, R.string.faxout_delete_document_failed, Toast.LENGTH_SHORT).show();
        }
        updateDraftListView();
    }

    /**
     * A null cursor counts as empty, as does a query with no rows.
     */
    protected boolean isRCDocumentEmpty() {
        return  mRCDocumentCursor == null || mRCDocumentCursor.getCount() <= 0;
    }

    protected boolean isDraftEmpty() {
        return mDraftCursor == null || mDraftCursor.getCount() <= 0;
    }

    protected boolean isOutboxEmpty() {
        return mOutboxCursor == null || mOutboxCursor.getCount() <= 0;
    }

    /**
     * Shows exactly one list for the given EditMode ordinal and hides the rest; every named branch
     * uses all five list views, which initView sets only on the settings path. Only non-edit modes
     * refresh the empty state, and showing the outbox also clears the failed-fax notification. An
     * unknown value shows the documents list without hiding the others.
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
            FaxOutUtils.clearFailedFaxNotification(mActivity);
        } else {
            mRCDocumentsListView.setVisibility(View.VISIBLE);
            showDocumentNoContentView();
        }
    }
    
    /**
     * Offers removal of a record whose file is missing; OK deletes the database entry with no path
     * and re-queries the documents.
     */
    protected void showFileNotInYourDeviceDialog(String attId) {
        showRCAlertDialog(attId, getResources().getString(R.string.file_not_found), getResources().getString(R.string.file_not_found_in_device));
    }
    
    private void showRCAlertDialog(final String attId, String title, String message) {
        RcAlertDialog.getBuilder(mActivity).setTitle(title).setIcon(R.drawable.symbol_exclamation)
        .setMessage(message).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                FaxOutDAO.deleteRCDocumentByAttId(mActivity, attId, null);
                updateRCDocumentListView();
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Only turns row removal back on for the documents list.
     */
    protected void importRCDocumentFail() {
        if (mRCDocumentsListView != null) {
            mRCDocumentsListView.setRemoveable(true);
        }
    }

    /**
     * Called by the attachment observer, by deletions and by the missing-file dialog. changeCursor
     * closes the old cursor, and the empty state is updated only while documents are showing.
     */
    protected void updateRCDocumentListView() {
        mRCDocumentCursor = FaxOutDAO.getDocumentCursor(mActivity);
        if (mDocumentAdapter != null) {
            mDocumentAdapter.changeCursor(mRCDocumentCursor);
        }
        if (screenMode == EditMode.RC_DOCUMENT.ordinal()) {
            showDocumentNoContentView();
        }
        if (mRCDocumentsListView != null) {
            mRCDocumentsListView.setRemoveable(true);
        }
    }
    
    /**
     * Same refresh for drafts, called by the draft observer and after a draft delete.
     */
    protected void updateDraftListView() {
        mDraftCursor = FaxOutDAO.getFaxOutDraftCursor(mActivity);
        if (mDraftAdapter != null) {
            mDraftAdapter.changeCursor(mDraftCursor);
        }
        if (screenMode == EditMode.DRAFT.ordinal()) {
            showDraftNoContentView();
        }
        if (mDraftListView != null) {
            mDraftListView.setRemoveable(true);
        }
    }

    /**
     * Same refresh for the outbox, called by the outbox observer and after a successful delete; it
     * leaves removal mode as it is.
     */
    private void updateOutboxListView() {
        mOutboxCursor = FaxOutDAO.getOutBoxCursor(mActivity);
        if (mOutboxAdapter != null) {
            mOutboxAdapter.changeCursor(mOutboxCursor);
        }
        if (screenMode == EditMode.OUTBOX.ordinal()) {
            showOutboxNoContentView();
        }
    }

    /**
     * The title bar's right button is enabled only when there are rows; because the empty text
     * view is shared, each show method also sets its own text.
     */
    protected void showDocumentNoContentView() {
        mRCTitleBar.setRightImageBtnEnabled(!isRCDocumentEmpty());
        mNoContentView.setVisibility(!isRCDocumentEmpty() ? View.GONE
                : View.VISIBLE);
        mNoContentView.setText(R.string.no_documents);
    }

    protected void showDraftNoContentView() {
        mRCTitleBar.setRightImageBtnEnabled(!isDraftEmpty());
        mNoContentView.setVisibility(!isDraftEmpty() ? View.GONE
                : View.VISIBLE);
        mNoContentView.setText(R.string.no_drafts);
    }

    protected void showOutboxNoContentView() {
        // For the outbox the right button stays disabled whatever the content.
        mRCTitleBar.setRightImageBtnEnabled(false);
        mNoContentView.setVisibility(!isOutboxEmpty() ? View.GONE
                : View.VISIBLE);
        mNoContentView.setText(R.string.outbox_no_content);
    }

    /**
     * Collects column 4 of each recipient row of the outbox entry. The do-while reads before
     * moving, so it relies on the DAO returning the cursor already on its first row; a null or
     * empty cursor gives an empty list, and an error returns the names read so far. The cursor is
     * closed here in every case.
     */
    private ArrayList<String> getRecipientNames(String outboxId) {
        
        Cursor phoneCursor = FaxOutDAO.getFaxOutToPhoneCursor(mActivity, outboxId);
        ArrayList<String> recipientNames = new ArrayList<String>();
        try {
            if (phoneCursor != null && phoneCursor.getCount() != 0) {
                do {
                    recipientNames.add(phoneCursor
                            .getString(4));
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
        return recipientNames;
    }

    /**
     * Re-queries the outbox list on the main thread whenever one of its URIs changes.
     */
    private class OutBoxContentObserver extends ContentObserver {
        public OutBoxContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateOutboxListView();
        }
    }

    /**
     * Re-queries the documents list when attachments change.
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
     * Re-queries the draft list when outbox data changes.
     */
    private class DraftContentObserver extends ContentObserver {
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
     * Only requests an outbox sync, and only while the service is bound.
     */
    private class ExtensionsObserver extends ContentObserver {
        public ExtensionsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (syncService != null) {
                syncService.syncOutbox(CurrentUserSettings.getSettings().getCurrentMailboxId());
            }
        }
    }

    /**
     * Caches a row's child views; one layout serves both documents and drafts, so it holds both
     * sets and newView hides the set the adapter does not use.
     */
    static class ViewHolder {
        TextView nameView;
        ImageView typeView;
        TextView sizeView;
        TextView createTimeView;
        RelativeLayout documentRelative;
        NameTextView draftNameView;
        TextView draftCreateTimeView;
    }

    /**
     * Serves the documents list and, with isDraft true, the draft list. Recipient names shown for
     * drafts are cached per outbox id and dropped whenever the cursor changes, so each re-query
     * reads them again.
     */
    protected class DocumentAdapter extends ResourceCursorAdapter {
        private HashMap<String, ArrayList<String>> recipientsMap = new HashMap<String, ArrayList<String>>();
        private boolean mIsDraft = false;
        
        public DocumentAdapter(boolean isDraft) {
            // The first cursor is read from the fragment field at construction, so that field must
            // be set beforehand.
            super(mActivity, R.layout.fax_out_documents_item, isDraft ? mDraftCursor : mRCDocumentCursor);
            mIsDraft = isDraft;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // Clearing the cache after the swap makes recipient names come from the new query
            // rather than the old rows.
            super.changeCursor(cursor);
            recipientsMap.clear();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Runs once per created row view; binding reuses the tagged holder, so the document or
            // draft visibility set here stays fixed for that view.
            View view = super.newView(context, cursor, parent);
            ViewHolder cache = new ViewHolder();

            cache.nameView = (TextView) view.findViewById(R.id.document_name);
            cache.typeView = (ImageView) view.findViewById(R.id.document_type);
            cache.sizeView = (TextView) view.findViewById(R.id.document_size);
            cache.createTimeView =
                    (TextView) view.findViewById(R.id.document_date);

            cache.draftNameView =
                    (NameTextView) view.findViewById(R.id.draft_name);
            cache.draftCreateTimeView =
                    (TextView) view.findViewById(R.id.draft_date);
            cache.documentRelative =
                    (RelativeLayout) view.findViewById(R.id.document_relative);
            
            if (mIsDraft) {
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
            // Draft rows use columns 1 (outbox id), 3 (status) and 4 (date); document rows are
            // parsed by FaxOutUtils and skipped if that gives null.
            if (cursor == null) {
                EngLog.e(TAG, "cursor is null");
                return;
            }
            ViewHolder itemView = (ViewHolder) view.getTag();
            if (mIsDraft) {
                String outboxId =
                        cursor.getString(1);
                int sendStatus =
                        cursor.getInt(3);
                long date = cursor.getLong(4);
                // 1: unsent draft
                if (sendStatus == 1) {
                    // The placeholder is added to the cached list itself, so it stays until the
                    // cache is cleared; a list holding one empty name gets it inserted in front,
                    // for example [""] becomes [placeholder, ""].
                    ArrayList<String> names = getRecipientsList(outboxId);
                    if (names.isEmpty()) {
                        names.add(getResources().getString(R.string.no_recipient));
                    } else if (names.size() == 1 && TextUtils.isEmpty(names.get(0))) {
                        names.add(0, getResources().getString(R.string.no_recipient));
                    }
                    itemView.draftNameView.setNameList(names);
                    itemView.typeView.setImageResource(R.drawable.icon_fax_file_draft);
                    itemView.draftCreateTimeView.setText(LabelsUtils.getRelativeDateLabel(date));
                }
            } else {
                // The icon comes from the FILE_DRAWABLE lookup by document type, falling back to
                // the default file icon.
                DocumentItem documentItem = FaxOutUtils.getDocumentItem(cursor);
                if (documentItem == null) {
                    return;
                }
                itemView.nameView.setText(documentItem.documentFullName);
                int resId =
                        FaxOutDocumentType.FILE_DRAWABLE.get(documentItem.documentType,
                                R.drawable.icon_fax_file_default);
                itemView.typeView.setImageResource(resId);
                itemView.sizeView.setText(FaxOutUtils.getDocumentSize(context,
                        documentItem.documentSize));
                itemView.sizeView.setVisibility(View.VISIBLE);
                itemView.createTimeView.setText(LabelsUtils.getRelativeDateLabel(documentItem.createTime));
            }
        }
        
        /**
         * Checks the cache first; an empty result is cached too, so an entry without recipients is
         * not queried again until the cursor changes.
         */
        private ArrayList<String> getRecipientsList(String outboxId) {
            ArrayList<String> recipientNames = null;
            if (!recipientsMap.containsKey(outboxId)) {
                recipientNames = getRecipientNames(outboxId);
                recipientsMap.put(outboxId, recipientNames);
            } else {
                recipientNames = recipientsMap.get(outboxId);
            }
            return recipientNames;
        }
    }
    
    static class OutboxViewHolder {
        NameTextView nameView;
        ImageView outboxState;
        TextView dateView;
        ImageView detailItemIcon;
    }
    
    /**
     * Adapter for the outbox list. retrySendingFax also reads its recipientsMap to decide whether
     * to confirm a resend, so that map only knows entries bound since the last cursor change.
     */
    protected class OutboxAdapter extends ResourceCursorAdapter {
        private HashMap<String, ArrayList<String>> recipientsMap = new HashMap<String, ArrayList<String>>();
        
        public OutboxAdapter() {
            super(mActivity, R.layout.outbox_item_layout, mOutboxCursor);
        }
        
        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            recipientsMap.clear();
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Tags each new row with its holder so bindView can skip the view lookups.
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
        public void bindView(View view, Context context, final Cursor cursor) {
            // Reads outbox id, status and date from columns 1, 3 and 4, the same layout the draft
            // adapter and the context menu use.
            if (cursor == null) {
                EngLog.d(TAG, "cursor is null");
                return;
            }
            final String outboxId =
                    cursor.getString(1);
            int sendStatus =
                    cursor.getInt(3);
            long date = cursor.getLong(4);
            ArrayList<String> names = getRecipientsList(outboxId);
            // Rows without recipients or without an outbox id are not bound.
            if (names == null || names.isEmpty() || TextUtils.isEmpty(outboxId)) {
                EngLog.e(TAG, "the recipient is invalid");
                return;
            }
            OutboxViewHolder itemView = (OutboxViewHolder) view.getTag();
            // 4: sending failed
            if (sendStatus == 4) {
                itemView.nameView.setTextColor(getResources().getColor(R.color.outbox_failed_color));
            } else {
                itemView.nameView.setTextColor(getResources().getColor(R.color.fax_out_document_name_color));
            }
            itemView.nameView.setNameList(names);
            itemView.dateView.setText(LabelsUtils.getRelativeDateLabel(date));
            itemView.outboxState.setImageResource(getImageType(sendStatus));
            // A new listener is set on every bind, so a reused row's arrow opens the recipients of
            // the entry it now shows.
            itemView.detailItemIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, OutBoxViewRecipientsActivity.class);
                    intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_flurry_event_name", "Documents -> Outbox -> Right Arrow Icon");
                    intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_OUTBOX_ID", outboxId);
                    startActivity(intent);
                }
            });
        }
        
        private ArrayList<String> getRecipientsList(String outboxId) {
            ArrayList<String> recipientNames = null;
            if (!recipientsMap.containsKey(outboxId)) {
                recipientNames = getRecipientNames(outboxId);
                recipientsMap.put(outboxId, recipientNames);
            } else {
                recipientNames = recipientsMap.get(outboxId);
            }
            return recipientNames;
        }
    }
    
    /**
     * Any status other than 2, 3 or 4 gets the plain outbox icon; for example status 1 shows
     * icon_outbox_out.
     */
    private int getImageType(int sendStatus) {
        int imageId = R.drawable.icon_outbox_out;
        // 2, 3: in progress; 4: failed
        switch (sendStatus) {
          case 2:
          case 3:
              imageId = R.drawable.icon_outbox_sending;
              break;
          case 4:
              imageId = R.drawable.icon_outbox_missed;
              break;
        }
        return imageId;
    }
    
    /**
     * Context-menu delete for an outbox entry; the message differs for failed entries (status 4).
     * On confirm the status is re-read from the database, and an unreadable status or status 3
     * refuses the delete. Otherwise deletion runs on the background executor and reports through
     * DeleteHandler.
     */
    private void showRCDeleteAlertDialog(final Context context, final String outboxId, 
            int sendStatus) {
        int contentStringId = R.string.delete_fax_peding_fax_message;
        if (sendStatus == 4) {
            contentStringId = R.string.delete_fax_failed_fax_message;
        }
        RcAlertDialog.getBuilder(context).setTitle(R.string.delete_fax)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(contentStringId)
                .setPositiveButton(R.string.dialog_btn_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int sendStatus =
                                FaxOutDAO.getOutboxSendStatusByOutboxId(context, outboxId);
                        FlurryTypes.onEvent("Outbox Delete");
                        if (sendStatus == FaxOutDAO.ERROR_CODE.GET_SENDSTATUS_FAILED.getCode()) {
                            FaxOutAlertDialog.showDeleteOutboxFailedDialog(context);
                        } else if (sendStatus == 3) {
                            boolean isNetworkAvailable = NetworkUtils.isRCAvaliable(context);
                            if (!isNetworkAvailable) {
                                FaxOutAlertDialog.showDeleteOutboxFailedDialog(context);
                            } else {
                                FaxOutAlertDialog.showDeleteOutboxFailedSendingDialog(context);
                            }
                        } else {
                            mActivity.showDialog(DLG_DELETING);
                            final DeleteHandler handler = new DeleteHandler(BaseDocumentsFragment.this);
                            executorService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (!FaxOutDAO.deleteOutBoxByOutBoxId(context, outboxId)) {
                                        Message message = handler.obtainMessage(-200);
                                        handler.sendMessageDelayed(message, 500);
                                    } else {
                                        Message message = handler.obtainMessage(-100);
                                        handler.sendMessageDelayed(message, 500);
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
     * Only the confirm listener is supplied; it dismisses the dialog and calls sendFax.
     */
    private void showRetryAlertDialog(final Context context, final String outboxId) {
        FaxOutAlertDialog.showFaxWithMultipleRecipientsResendDialog(context, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendFax(outboxId);
                    }    
        });
    }
    /**
     * The network is checked first. A resend asks for confirmation only when the entry's cached
     * recipient list has more than one name; for example three recipients show the dialog, while
     * one recipient or an uncached entry sends at once.
     */
    private void retrySendingFax(final String outboxId) {
        boolean isNetworkAvailable = NetworkUtils.isRCAvaliable(mActivity);
        if (!isNetworkAvailable) {
            showNoNetWorkDialog();
            return;
        }
        ArrayList<String> nameList;
        if (mOutboxAdapter.recipientsMap.containsKey(outboxId)) {
            nameList = mOutboxAdapter.recipientsMap.get(outboxId);
            if (nameList == null || nameList.size() <= 1) {
                sendFax(outboxId);
            } else {
                showRetryAlertDialog(mActivity, outboxId);
            }
        } else {
            sendFax(outboxId);
        }
    }
    
    /**
     * The network is checked again because the confirm dialog can be open for a while. It sets the
     * row to status 2, resets IS_SEND_NOTIFICATION and sets CREATED to now, then queues a
     * FaxOutRunnable on the thread pool and broadcasts ACTION_SEND_FAX_TO_FINISH; the callers here
     * ignore the result.
     */
    private boolean sendFax(final String outboxId) {
        boolean isNetworkAvailable = NetworkUtils.isRCAvaliable(mActivity);
        if (!isNetworkAvailable) {
            showNoNetWorkDialog();
            return false;
        }
        if (TextUtils.isEmpty(outboxId)) {
            return false;
        }
        Toast.makeText(mActivity, R.string.faxout_resending_in_progress, Toast.LENGTH_LONG).show();
         ContentValues values = new ContentValues();
         values.put("SEND_STATUS",
                 2);
         values.put("IS_SEND_NOTIFICATION",
                 0);
         values.put("CREATED", System.currentTimeMillis());
         // The update is scoped to the current mailbox's outbox URI and to the one row with this
         // outbox id.
         String where =
                  "OUTBOX_ID = ? ";
         IxleVanApp
                 .getContextRC()
                 .getContentResolver()
                 .update(
                         UriHelper.getUri("outbox", CurrentUserSettings.getSettings().getCurrentMailboxId()),
                         values, where, new String[] {outboxId});
         FaxOutRunnable faxOutRunnable = new FaxOutRunnable(outboxId, "Retry Sending Fax in Outbox");
         RCMThreadPoolUtils.execute(faxOutRunnable);
         mActivity.sendBroadcast(new Intent("com.ringcentralapp.android.intent.action.ACTION_SEND_FAX_TO_FINISH"));
         return true;
    }
    /**
     * removeDialog dismisses the managed dialog and forgets it, so onCreateDialog builds a fresh
     * one next time; any error is only logged.
     */
    private void safeDismissDialog(int id) {
        try {
            mActivity.removeDialog(id);
        } catch (Throwable t) {
            MktLog.d(TAG, "onDismissDialog " + id + " error occured " + t.toString());
        }
    }
    
    /**
     * One worker thread for every outbox delete, so deletes run one after another in the order
     * they were confirmed.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        switch (id) {
            case DLG_DELETING:
                dialog = ProgressDialog.show(mActivity,
                        getResources().getString(R.string.landt_collecting_log_message),
                        getResources().getString(R.string.landt_deleting_log));
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }
    
    /**
     * Carries delete results from the background thread to the main thread. It holds the fragment
     * weakly so a pending message does not keep a destroyed fragment alive, and drops the message
     * when the fragment is gone.
     */
    private static class DeleteHandler extends Handler {
        private final WeakReference<BaseDocumentsFragment> mFragmentRef;

        public DeleteHandler(BaseDocumentsFragment fragment) {
            mFragmentRef = new WeakReference<BaseDocumentsFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            BaseDocumentsFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                // -100: delete succeeded, -200: delete failed
                if (msg.what == -100) {
                    // On success the progress dialog is removed, the list finishes removing the
                    // row at msg.arg1, and the outbox is re-queried.
                    fragment.safeDismissDialog(DLG_DELETING);
                    if (fragment.mOutboxListView != null) {
                        fragment.mOutboxListView.afterDeleteConfirm(msg.arg1);
                    }
                    
                    fragment.updateOutboxListView();
                } else if (msg.what == -200) {
                    // On failure the progress dialog is removed, the row is restored and a failure
                    // dialog is shown.
                    fragment.safeDismissDialog(DLG_DELETING);
                    if (fragment.mOutboxListView != null) {
                        fragment.mOutboxListView.cancelRemoveMode(true);
                    }
                    FaxOutAlertDialog.showDeleteOutboxFailedDialog(fragment.mActivity);
                }
                super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Tells the user a resend needs a network; the OK listener does nothing more.
     */
    private void showNoNetWorkDialog() {
         RcAlertDialog.getBuilder(mActivity)
                 .setIcon(R.drawable.symbol_exclamation)
                 .setTitle(R.string.faxout_no_network_dialog_title)
                 .setMessage(R.string.faxout_resend_no_network_dialog_message)
                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                     }
                 })
                 .create()
                 .show();
    }
}
