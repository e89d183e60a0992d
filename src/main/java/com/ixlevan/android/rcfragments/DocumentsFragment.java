/*
 * Lists stored documents, drafts and the outbox, lets the user multi-select and delete documents
 * or drafts, and imports a file handed over by the main activity into the attachment folder. An
 * import request is read in onResume, resolved from a file or content URI in importFile, and
 * checked and given a free target name in startToCopyFileToRCAttachment. CopyThread then copies it
 * on its own thread while mProgressHandler updates a header row and finally records the file in
 * the database. Deletion runs from the edit-mode buttons through showDeleteDialog to a
 * single-thread executor, whose result returns through DeleteHandler. The inherited screenMode
 * picks the list, adapter and dialog text at each step.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.NeedCheckPopUpDialogInterface;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.LaunchHelper;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.FilesMigrator;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ixlevan.android.faxout.DocumentItem;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.faxout.FaxOutDocumentType;
import com.ixlevan.android.faxout.FaxOutDocumentsEditAdapter;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.faxout.OutBoxItem;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.titlebar.DropDownMenuClicked;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.LabelsUtils;
import com.ringcentralapp.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Fragment for the documents tab; it also receives the title bar's left and right button
 * callbacks, registered in onViewCreated.
 */
public class DocumentsFragment extends BaseDocumentsFragment implements NeedCheckPopUpDialogInterface,
        LorsaTecTitleBar.HeaderClickListener {

    private static final String TAG = "[RC]DocumentsFragment";

    /**
     * Kept so onResume can close a pending delete confirmation when an import arrives.
     */
    private AlertDialog mDeleteAlertDialog;
    /**
     * Confirmation shown before importing a file whose path already lies under the attachment or
     * storage folder; built once in onViewCreated.
     */
    private Dialog importFileDialog;

    /**
     * Checked counts captured when Delete is pressed; showDeleteDialog uses them to pick singular
     * or plural wording, where more than 1 gives the plural.
     */
    private int mDraftCheckNum;
    private int mRCDocumentCheckNum;

    /**
     * Built fresh each time an edit mode is entered; the delete workers read the selected items
     * from them.
     */
    private FaxOutDocumentsEditAdapter mDraftEditAdapter;
    private FaxOutDocumentsEditAdapter mDocumentEditAdapter;

    /**
     * True when every row is checked or Clear all was pressed; it picks the clear-all wording and
     * makes deleteDrafts reload and delete the whole draft list.
     */
    private boolean isClearAll;

    /**
     * Drafts shown in draft edit mode; replaced by a fresh load when all drafts are cleared.
     */
    private ArrayList<OutBoxItem> mEditDraftEditList;

    /**
     * Progress maximum in KiB, e.g. a 10240-byte file gives 10, matching CopyThread's one step per
     * 1024-byte read.
     */
    private int mProgressMax;
    private CopyThread mCopyThread;
    private ProgressBar mImportingProgressBar;
    /**
     * Set while a copy runs; importFile refuses another import until the handler receives message
     * 2 or 0.
     */
    private boolean isInCopyFileState;
    private boolean isFromImporting = false;
    /**
     * Import source and extension copied from IxleVanMain's static fields in onResume; the URI
     * stays here after those fields are cleared, so the confirmation dialog can still import it.
     */
    private Uri mImportingFileUri = null;
    private String mFileExt = "";
    /**
     * A file URI fills fromFile; a content URI leaves it null and fills fromFileName and
     * fromFileSize from the provider instead. toFile is the chosen target in the attachment
     * folder, read again by the handler when the copy ends.
     */
    private File fromFile = null;
    private File toFile = null;
    private String fromFileName = "";
    private long fromFileSize = 0;

    private ChangeMainTabReceiver mChangeMainTabReceiver;

    /**
     * One worker thread, so deletions run one after another and off the main thread.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Bound to the thread that creates the fragment, so CopyThread's messages update views there.
     * Codes: 0 copy failed, 1 progress with arg1 as chunks written, 2 copy done, 3 show and 4 hide
     * the edit bar.
     */
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 1) {
                mImportingProgressBar.setProgress(msg.arg1);
            } else if (msg.what == 2) {
                // On completion the busy flag is cleared, the bar is filled, the placeholder
                // header row is hidden and the file is recorded in the database before the list
                // refresh, so it reappears as a normal row.
                isInCopyFileState = false;
                mImportingProgressBar.setProgress(mProgressMax);
                if (mHeaderView != null) {
                    mHeaderView.setVisibility(View.GONE);
                }
                FaxOutUtils.saveDocumentInfoToDb(mActivity, toFile, 0);
                if (screenMode == EditMode.RC_DOCUMENT.ordinal()) {
                    updateRCDocumentListView();
                }
            } else if (msg.what == 0) {
                // On failure the import UI is reset and the busy flag cleared so a new import can
                // start, then an error alert is shown.
                MktLog.e(TAG, "mProgressHandler : copy file failed.");
                importRCDocumentFail();
                isInCopyFileState = false;
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
            } else if (msg.what == 3) {
                // Sent with short delays by initViewInEditMode (5 ms) and outEditMode (1 ms).
                mEditLayout.setVisibility(View.VISIBLE);
            } else if (msg.what == 4) {
                mEditLayout.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isInCopyFileState = false;
        // Registered for the fragment's whole life and unregistered in onDestroy.
        mChangeMainTabReceiver = new ChangeMainTabReceiver();
        IntentFilter intentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED");
        mActivity.registerReceiver(mChangeMainTabReceiver, intentFilter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(true);
        // Drop-down index 0, 1 and 2 select documents, drafts and outbox; the filter state is
        // updated first so the title matches the chosen list.
        mRCTitleBarWithDropDownFilter.setOnDropDownMenuClick(new DropDownMenuClicked() {
            @Override
            public void onDropDownMenuClicked(final int index) {
                mRCTitleBarWithDropDownFilter.initDocumentFilterWithState(index);
                switch (index) {
                    case 0:
                        switchToDocuments();
                        break;
                    case 1:
                        switchToDrafts();
                        break;
                    case 2:
                        switchToOutbox();
                        break;
                    default:
                        break;
                }
            }
        });
        mRCTitleBar.setButtonsClickCallback(this);
        mRCDocumentsListView.setOnCreateContextMenuListener(this);
        Compatibility.setOverscrollFooterToListView(mRCDocumentsEditListView, TAG);
        mOutboxListView.setOnCreateContextMenuListener(this);
        // Delete starts disabled; the item click listeners enable it once a row is checked.
        mDeleteButton.setEnabled(false);
        mDeleteButton.setText(getResources().getString(R.string.delete));
        listenerButton();
        createImportFileDialog();
        // A static flag asks to open the outbox; it is cleared after use so it acts only once.
        // ChangeMainTabReceiver honours the same flag on tab changes.
        if (IxleVanApp.mIsSwitchToOutbox) {
            switchToOutbox();
            mRCTitleBarWithDropDownFilter.initDocumentFilterWithState(2);
            IxleVanApp.setSwitchOutbox(false);
        }
    }

    /**
     * Confirming runs importFile; cancelling drops the pending request through
     * IxleVanMain.initImporting.
     */
    private void createImportFileDialog() {
        importFileDialog = RcAlertDialog.getBuilder(mActivity).setIcon(R.drawable.symbol_exclamation).setPositiveButton(
                R.string.rc_documents_import_button_content, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        importFile();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.rc_documents_cancel_button_content,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        IxleVanMain.initImporting();
                        dialog.dismiss();
                    }
                }).setTitle(R.string.rc_documents_dialog_title).setMessage(R.string.rc_documents_dialog_content)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isSupportType = true;
        // Import requests are handed over through static fields on IxleVanMain and cleared by
        // initImporting, so each request is handled only once.
        isFromImporting = IxleVanMain.isFromImporting;
        // An import closes a pending delete dialog and leaves edit mode, since the copy shows its
        // progress row in the documents list; draft edit and the draft or outbox lists switch to
        // documents.
        if (isFromImporting) {
            if (mDeleteAlertDialog != null && mDeleteAlertDialog.isShowing()) {
                mDeleteAlertDialog.dismiss();
                mDeleteAlertDialog = null;
            }
            if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
                outEditMode();
            } else if (screenMode == EditMode.DRAFT_EDIT.ordinal()) {
                outEditMode();
                switchToDocuments();
            } else if (screenMode == EditMode.DRAFT.ordinal() || screenMode == EditMode.OUTBOX.ordinal()) {
                switchToDocuments();
            }
            mImportingFileUri = IxleVanMain.mImportingUri;
            mFileExt = IxleVanMain.mFileExt;
            // A file URI is type-checked here from its path; a content URI is checked in
            // importFile once its display name has been queried.
            if ("file".equalsIgnoreCase(mImportingFileUri.getScheme())) {
                isSupportType = isSupprotType(mImportingFileUri.toString());
            }
            if (isSupportType) {
                // With storage unavailable a dialog is shown, the request is dropped and the
                // method returns early.
                if (!FileUtils.isStorageAccessible()) {
                    FaxOutAlertDialog.showSDCardNotAvailableImportFileDialog(mActivity);
                    IxleVanMain.initImporting();
                    return;
                }
                // The source is logged as e-mail when the URI text contains "email" or "gmail",
                // otherwise as the file system.
                if (mImportingFileUri.toString().contains("email") || mImportingFileUri.toString().contains("gmail")) {
                    FlurryTypes.onEvent("Import File From Email");
                } else {
                    FlurryTypes.onEvent("Import File From File System");
                }
                // A file already under the attachment or storage folder waits for confirmation
                // through importFileDialog; any other source is imported at once.
                if (mImportingFileUri.getPath().contains(FileUtils.getAttachmentPath(mActivity))
                        || mImportingFileUri.getPath().contains(FileUtils.getSDPath(IxleVanApp.getContextRC()))) {
                    if (importFileDialog != null && !importFileDialog.isShowing()) {
                        importFileDialog.show();
                    }
                } else {
                    importFile();
                }
            }
        }
        // Reached on every resume that does not return early, including an unsupported type or no
        // import at all, so each request is consumed once.
        IxleVanMain.initImporting();
    }

    private boolean isSupprotType(final String file) {
        boolean fileTypeSupported = false;
        if (file != null) {
            String extension = "";
            int dotPos = file.lastIndexOf('.');
            if (0 <= dotPos) {
                extension = file.substring(dotPos + 1).toLowerCase();
            }
            fileTypeSupported = FaxOutUtils.isFileTypeSupported(extension);
            if (!fileTypeSupported) {
                FaxOutAlertDialog.showUnsupportedFileImportAlertDialog(mActivity, extension);
            }
        }
        return fileTypeSupported;
    }

    /**
     * Sets the edit icon and wires Delete: it counts the checked rows in the current edit adapter
     * and flags clear-all when all rows are checked, e.g. 3 of 3 gives true and 2 of 3 false.
     */
    private void listenerButton() {
        mRCTitleBar.setRightImageRes(R.drawable.ic_action_edit);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
                    mRCDocumentCheckNum = mDocumentEditAdapter.reCheckedNum();
                    isClearAll = mRCDocumentCheckNum == mDocumentEditAdapter.getCount() ? true : false;
                } else {
                    mDraftCheckNum = mDraftEditAdapter.reCheckedNum();
                    isClearAll = mDraftCheckNum == mDraftEditAdapter.getCount() ? true : false;
                }
                showDeleteDialog();
            }
        });
    }

    /**
     * Validates the source, picks a free target name, shows a placeholder header row with a
     * progress bar and starts CopyThread. Returns true only when the thread was started; on false
     * the caller clears the pending import. is is the content stream, or null for a file URI, in
     * which case fromFile must be set.
     */
    private boolean startToCopyFileToRCAttachment(InputStream is) {
        String mToFileName;
        String fromFN = "";
        // The source name comes from fromFile, else from the provider's display name; getName
        // keeps only the last path segment, and an empty, "." or ".." name is rejected.
        if (fromFile != null) {
            fromFN = fromFile.getName();
        } else {
            if (TextUtils.isEmpty(fromFileName)) {
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            } else {
                fromFN = new File(fromFileName).getName();
                if (TextUtils.isEmpty(fromFN) || ".".equals(fromFN) || "..".equals(fromFN)) {
                    showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                    return false;
                }
            }
        }
        try {
            int stringNum = 0;
            // Tries the plain name first, then FaxOutUtils.reName(name, n) for n = 2, 3 and so on,
            // until no database entry has that name; after 1000 names it shows a
            // too-many-duplicates dialog and gives up.
            do {
                stringNum += 1;
                if (stringNum > 1000) {
                    FaxOutAlertDialog.showTooMuchSameNameToImportAttachmentDialog(mActivity);
                    return false;
                }
                mToFileName = fromFN;
                if (stringNum > 1) {
                    mToFileName = FaxOutUtils.reName(mToFileName, stringNum);
                }
                toFile = new File(FileUtils.getAttachmentPath(mActivity) + mToFileName);
            } while (FaxOutDAO.isDocumentExistInDB(mActivity, toFile.getName()));
            // The name is free in the database, but a file of that name may still exist on disk;
            // it is deleted so the copy starts from an empty target.
            if (toFile != null && toFile.exists()) {
                if (toFile.getParentFile() == null || !toFile.getParentFile().exists()) {
                    try {
                        toFile.getParentFile().mkdirs();
                    } catch (Exception e) {
                        EngLog.e(TAG, "Importing file, create to file parent path error :" + e.toString());
                    }
                }
                if (toFile != null && toFile.exists()) {
                    try {
                        toFile.delete();
                    } catch (Exception e) {
                        EngLog.e(TAG, "Importing file, delete toFile : error :" + e.toString());
                    }
                }
            }
        } catch (Exception e) {
            EngLog.e(TAG, "create to file failed : " + e.getMessage());
            showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
            return false;
        }
        // A file source must exist, be a regular readable file and be at most 20971520 bytes, the
        // 20 MB limit named in the log line.
        if (fromFile != null) {
            if (!fromFile.exists()) {
                MktLog.e(TAG, "copyFile() : fromFile is not exists.");
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            }
            if (!fromFile.isFile()) {
                MktLog.e(TAG, "copyFile() : fromFile is not a file.");
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            }
            if (!fromFile.canRead()) {
                MktLog.e(TAG, "copyFile() : fromFile cannot read.");
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            }
            if (fromFile.length() > 20971520) {
                MktLog.e(TAG, "startToCopyFileToRCAttachment() : Individual fax attachment cannot exceed 20 MB.");
                FaxOutAlertDialog.showImportFileCheckFileSizeDialog(mActivity);
                return false;
            }
        } else {
            // A content source must have opened and be a FileInputStream, the type CopyThread
            // reads it through; its size comes from the provider query.
            if (is == null) {
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            }
            if (!(is instanceof FileInputStream)) {
                showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
                return false;
            }
            if (fromFileSize > 20971520) {
                MktLog.e(TAG, "startToCopyFileToRCAttachment() : Individual fax attachment cannot exceed 5 MB.");
                FaxOutAlertDialog.showImportFileCheckFileSizeDialog(mActivity);
                return false;
            }
        }
        // The target folder is created when missing, before its writability is checked.
        if (toFile.getParentFile() == null || !toFile.getParentFile().exists()) {
            try {
                toFile.getParentFile().mkdirs();
            } catch (Exception e) {
                EngLog.e(TAG, "Importing file, create to file parent path error :" + e.toString());
            }
        }
        // An unwritable folder fails; otherwise the list is shown and the header row displays the
        // target's icon, name and the current date as a placeholder until the copy ends.
        if (!toFile.getParentFile().canWrite()) {
            MktLog.e(TAG, "copyFile() : the parentFile of toFile cannot write.");
            showErrorDialog(R.string.importing_error_title, R.string.importing_file_failed);
            return false;
        } else {
            mNoContentView.setVisibility(View.GONE);
            mRCDocumentsListView.setVisibility(View.VISIBLE);
            mHeaderView.setVisibility(View.VISIBLE);
            mHeaderView.findViewById(R.id.document_relative).setVisibility(View.VISIBLE);
            mRCDocumentsListView.setSelection(0);
            String extensionName = FaxOutUtils.getExtensionName(toFile.getName());
            int toFileType = FaxOutUtils.getExtensionNameNum(extensionName);
            // A file type with no mapped icon falls back to the default icon.
            int resId = FaxOutDocumentType.FILE_DRAWABLE.get(toFileType, R.drawable.icon_fax_file_default);
            ((ImageView)mHeaderView.findViewById(R.id.document_type)).setImageResource(resId);
            ((TextView)mHeaderView.findViewById(R.id.document_name)).setText(toFile.getName());
            ((TextView)mHeaderView.findViewById(R.id.document_date)).setText(LabelsUtils.getRelativeDateLabel(System
                    .currentTimeMillis()));
            mImportingProgressBar = (ProgressBar)mHeaderView.findViewById(R.id.document_progressbar);
            mImportingProgressBar.setVisibility(View.VISIBLE);
            // The maximum in KiB comes from the provider size, else the file length, else the
            // stream's available() estimate; e.g. 5000 bytes gives 4.
            if (fromFileSize != 0) {
                mProgressMax = (int)fromFileSize / 1024;
            } else if (fromFile != null) {
                mProgressMax = (int)fromFile.length() / 1024;
            } else if (is != null) {
                try {
                    mProgressMax = is.available() / 1024;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mImportingProgressBar.setMax(mProgressMax);
            mImportingProgressBar.setProgress(0);
            // A stream source takes precedence over fromFile.
            if (is != null) {
                mCopyThread = new CopyThread(is, toFile);
            } else {
                mCopyThread = new CopyThread(fromFile, toFile);
            }
            // The busy flag stays set until the handler gets message 2 or 0, the list is made
            // non-removable while copying, and the pending request is cleared before the thread
            // starts.
            isInCopyFileState = true;
            if (mRCDocumentsListView != null) {
                mRCDocumentsListView.setRemoveable(false);
            }
            IxleVanMain.initImporting();
            new Thread(mCopyThread).start();
            return true;
        }
    }

    /**
     * Shows a one-button alert built from the given title and message string ids.
     */
    private void showErrorDialog(final int titleId, final int messageId) {
        RcAlertDialog.getBuilder(mActivity).setTitle(titleId).setMessage(messageId)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Setup shared by both edit modes: listen for the out-of-edit menu broadcast, announce edit
     * state to other components, hide the drop-down title, show the edit bar through message 3 and
     * reset Delete.
     */
    private void initViewInEditMode() {
        registerEditBoradcastReceiver();
        Intent showEditIntent = new Intent("com.ringcentralapp.android.intent.extra.MESSAGES_IN_EDIT_STATE");
        mActivity.sendBroadcast(showEditIntent);
        mRCTitleBarWithDropDownFilter.setTitleBarEditMode(View.GONE);
        mProgressHandler.sendEmptyMessageDelayed(3, 5);
        mDeleteButton.setEnabled(false);
        mDeleteButton.setText(getResources().getString(R.string.delete));
        mRCTitleBar.setBackgroundResource(R.drawable.bg_action_bar_blue);
        mRCTitleBar.setPadding(mRCTitleBar.getPaddingLeft(), mRCTitleBar.getPaddingTop(), mRCTitleBar.getPaddingRight(),
                getResources().getDimensionPixelSize(R.dimen.actoin_bar_border_width));
    }

    /**
     * Loads all documents into a fresh edit adapter; a null list leaves edit mode again. Each tap
     * toggles one row and relabels Delete with the checked count, or disables it at zero.
     */
    private void inRCDocumentEditMode() {
        MktLog.d(TAG, "in rc document edit mode");
        initViewInEditMode();
        // screenMode is set before outEditMode may run, so a null list returns to documents and
        // not to drafts.
        screenMode = EditMode.RC_DOCUMENT_EDIT.ordinal();
        IxleVanApp.setIsInEditMode(true);
        mRCTitleBar.setRightText(R.string.dialog_btn_cancel);
        mRCTitleBar.setLeftText(R.string.select_all);
        ArrayList<DocumentItem> mEditDocumentEditList;
        mEditDocumentEditList = FaxOutUtils.getDocumentArrayList(mActivity);
        if (mEditDocumentEditList == null) {
            outEditMode();
        } else {
            mDocumentEditAdapter = new FaxOutDocumentsEditAdapter(mActivity, mEditDocumentEditList, null, false);
            mRCDocumentsEditListView.setAdapter(mDocumentEditAdapter);
            setListViewVisible(screenMode);
            mRCDocumentsEditListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int index, final long id) {
                    mDocumentEditAdapter.setCheckBox(view, index);
                    int checknum = mDocumentEditAdapter.reCheckedNum();
                    if (checknum > 0) {
                        mDeleteButton.setEnabled(true);
                        mDeleteButton.setText(mActivity.getString(R.string.count_of_delete, checknum));
                    } else {
                        mDeleteButton.setEnabled(false);
                        mDeleteButton.setText(getResources().getString(R.string.delete));
                    }
                }
            });
        }
    }

    /**
     * Draft counterpart of inRCDocumentEditMode; the left button becomes Clear all instead of
     * Select all.
     */
    private void inDraftEditMode() {
        MktLog.d(TAG, "in draft edit mode");
        initViewInEditMode();
        screenMode = EditMode.DRAFT_EDIT.ordinal();
        IxleVanApp.setIsInEditMode(true);
        mRCTitleBar.setRightText(R.string.dialog_btn_cancel);
        mRCTitleBar.setLeftText(R.string.messages_header_clear_all);
        mEditDraftEditList = FaxOutUtils.getDraftArrayList(mActivity);
        if (mEditDraftEditList == null) {
            outEditMode();
        } else {
            mDraftEditAdapter = new FaxOutDocumentsEditAdapter(mActivity, null, mEditDraftEditList, true);
            mDraftEditListView.setAdapter(mDraftEditAdapter);
            setListViewVisible(screenMode);
            mDraftEditListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int index, final long id) {
                    mDraftEditAdapter.setCheckBox(view, index);
                    int checknum = mDraftEditAdapter.reCheckedNum();
                    if (checknum > 0) {
                        mDeleteButton.setEnabled(true);
                        mDeleteButton.setText(mActivity.getString(R.string.count_of_delete, checknum));
                    } else {
                        mDeleteButton.setEnabled(false);
                        mDeleteButton.setText(getResources().getString(R.string.delete));
                    }
                }
            });
        }
    }

    /**
     * RC_DOCUMENT_EDIT returns to the documents list and any other mode to drafts, and that list
     * is reloaded. The bottom bar, title bar and edit icon are restored and the edit bar is hidden
     * through message 4.
     */
    private void outEditMode() {
        MktLog.d(TAG, "out rc document edit mode");
        changeBottomBar(View.VISIBLE);
        mProgressHandler.sendEmptyMessageDelayed(4, 1);
        Intent hideEditIntent = new Intent("com.ringcentralapp.android.intent.extra.MESSAGES_OUT_EDIT_STATE");
        mActivity.sendBroadcast(hideEditIntent);
        if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
            screenMode = EditMode.RC_DOCUMENT.ordinal();
            updateRCDocumentListView();
        } else {
            screenMode = EditMode.DRAFT.ordinal();
            updateDraftListView();
        }
        IxleVanApp.setIsInEditMode(false);
        setListViewVisible(screenMode);
        mRCTitleBarWithDropDownFilter.setTitleBarEditMode(View.VISIBLE);
        mRCTitleBar.setRightImageRes(R.drawable.ic_action_edit);
        mRCTitleBar.showProfile();
        mRCTitleBar.setBackgroundColor(getResources().getColor(R.color.bgTitleBar));
    }

    /**
     * Registered each time an edit mode is entered; editBroadcastReceiver unregisters itself on
     * the first matching broadcast.
     */
    public void registerEditBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.ringcentralapp.android.intent.extra.MESSAGES_SHOW_MENU_OUT_EDIT");
        mActivity.registerReceiver(editBroadcastReceiver, myIntentFilter);
    }

    /**
     * Checks every document row, then updates Delete from the adapter's count, so an empty list
     * keeps it disabled.
     */
    private void selectAllItem() {
        mDocumentEditAdapter.setAllCheckBox();
        int checknum = mDocumentEditAdapter.reCheckedNum();
        if (checknum > 0) {
            mDeleteButton.setEnabled(true);
            mDeleteButton.setText(mActivity.getString(R.string.count_of_delete, checknum));
        } else {
            mDeleteButton.setEnabled(false);
            mDeleteButton.setText(getResources().getString(R.string.delete));
        }
    }

    /**
     * Clear all checks no rows; isClearAll alone makes deleteDrafts reload and delete every draft.
     */
    private void deleteAllDrafts() {
        isClearAll = true;
        showDeleteDialog();
    }

    /**
     * Builds the confirmation: clear-all wording when isClearAll, else singular or plural from the
     * captured count, e.g. mDraftCheckNum 1 gives the single-draft text and 2 the plural.
     * screenMode chooses document or draft wording.
     */
    private void showDeleteDialog() {
        String dialogTitle = getResources().getString(R.string.delete);
        String dialogConfirmbtn;
        final String dialogCancelbtn = getResources().getString(R.string.messages_edit_cancel);
        String dialogMessage;
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, 3).setIcon(R.drawable.symbol_exclamation);
        if (isClearAll) {
            if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
                dialogMessage = getResources().getString(R.string.clear_all_rc_documents);
            } else {
                dialogMessage = getResources().getString(R.string.clear_all_drafts);
                dialogTitle = getResources().getString(R.string.faxout_edit_draft_clear_drafts);
            }
            dialogConfirmbtn = getResources().getString(R.string.messages_edit_clear_all);
        } else {
            if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
                dialogMessage = getResources().getString(
                        mRCDocumentCheckNum > 1 ? R.string.delete_files_dialog_message
                                : R.string.delete_file_dialog_message);
                dialogTitle = getResources().getString(
                        mRCDocumentCheckNum > 1 ? R.string.delete_files_dialog_title : R.string.delete_file_dialog_title);
            } else {
                dialogMessage = getResources().getString(
                        mDraftCheckNum > 1 ? R.string.delete_drafts_dialog_message : R.string.delete_draft_dialog_message);
                dialogTitle = getResources().getString(
                        mDraftCheckNum > 1 ? R.string.delete_drafts_dialog_title : R.string.delete_draft_dialog_title);
            }
            dialogConfirmbtn = getResources().getString(R.string.messages_edit_delete);
        }
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(dialogConfirmbtn, new DialogInterface.OnClickListener() {
            // Deletion goes ahead only while the documents tab is on top. It shows progress dialog
            // 21, then runs on the executor; DeleteHandler is created here so its messages come
            // back to this thread.
            public void onClick(final DialogInterface dialog, final int whichButton) {
                if (LaunchHelper.isCurrentTabInTop(IxleVanMain.MainActivities.RCDocuments.toString())) {
                    mActivity.showDialog(21);
                    final DeleteHandler handler = new DeleteHandler(DocumentsFragment.this);
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // screenMode and isClearAll are read when the task runs, not when the
                            // button was pressed.
                            if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
                                deleteRCDocuments(handler, isClearAll);
                            } else if (screenMode == EditMode.DRAFT_EDIT.ordinal()) {
                                deleteDrafts(handler, isClearAll);
                            }
                        }
                    });
                }
            }
        });
        builder.setNegativeButton(dialogCancelbtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });
        mDeleteAlertDialog = builder.create();
        mDeleteAlertDialog.show();
    }

    @Override
    public void switchToDocuments() {
        super.switchToDocuments();
        mRCTitleBar.setRightImageBtnEnabled(!isRCDocumentEmpty());
        mRCTitleBarWithDropDownFilter.initDocumentFilterWithState(0);
    }

    @Override
    public void switchToDrafts() {
        super.switchToDrafts();
        mRCTitleBar.setRightImageBtnEnabled(!isDraftEmpty());
        mRCTitleBarWithDropDownFilter.initDocumentFilterWithState(1);
    }

    @Override
    public void onDestroy() {
        // Releases the edit adapter, unregisters the tab receiver and drops pending handler
        // messages; the handler is then nulled, which CopyThread checks before reporting a
        // failure.
        super.onDestroy();
        if (mDocumentEditAdapter != null) {
            mDocumentEditAdapter.destroyRCDocumentEdit();
            mDocumentEditAdapter = null;
        }
        if (mChangeMainTabReceiver != null) {
            mActivity.unregisterReceiver(mChangeMainTabReceiver);
            mChangeMainTabReceiver = null;
        }
        if (mProgressHandler != null) {
            try {
                mProgressHandler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                MktLog.e(TAG, "mProgressHandler removeCallbacksAndMessages", e);
            }
            mProgressHandler = null;
        }
    }

    @Override
    public boolean fragmentDispatchKeyEvent(final KeyEvent event) {
        boolean ret = false;
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                && (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal() || screenMode == EditMode.DRAFT_EDIT.ordinal())) {
            outEditMode();
            ret = true;
        } else {
            ret = super.fragmentDispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    public void onRightButtonClicked() {
        if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal() || screenMode == EditMode.DRAFT_EDIT.ordinal()) {
            outEditMode();
        } else {
            changeBottomBar(View.GONE);
            makeSureCancelRemoveMode(false);
            if (screenMode == EditMode.RC_DOCUMENT.ordinal()) {
                FlurryTypes.onEventWithOneParam("Documents Edit", "Edit Target", "Documents");
                inRCDocumentEditMode();
            } else if (screenMode == EditMode.DRAFT.ordinal()) {
                FlurryTypes.onEventWithOneParam("Documents Edit", "Edit Target", "Drafts");
                inDraftEditMode();
            }
        }
    }

    @Override
    public void onLeftButtonClicked() {
        if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
            selectAllItem();
        } else if (screenMode == EditMode.DRAFT_EDIT.ordinal()) {
            deleteAllDrafts();
        }
    }

    /**
     * Removes a managed dialog of the activity, ignoring any error raised while doing so.
     *
     * @param dialog id of the dialog to remove
     */
    private void safeDismissDialog(final int dialog) {
        try {
            mActivity.removeDialog(dialog);
        } catch (Throwable e) {
            MktLog.d(TAG, "onDismissDialog " + dialog + " error occured " + e.toString());
        }
    }

    @Override
    public Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case 21:
                progressDialog = ProgressDialog.show(mActivity, getResources().getString(
                        R.string.landt_collecting_log_message),
                        getResources().getString(R.string.landt_deleting_log));
                return progressDialog;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Runs on the executor. Deletes the rows the adapter has selected, which after Select all are
     * all of them, and posts message -100 with the deleted count in arg1 after 500 ms.
     */
    private void deleteRCDocuments(final DeleteHandler handler, final boolean isClearAll) {

        Message message = handler.obtainMessage(-100);
        int what = FaxOutDAO.deleteRCDocumentsByList(mActivity, mDocumentEditAdapter.reSelectedRCDocumentList());
        message.arg1 = what;
        handler.sendMessageDelayed(message, 500L);
    }

    /**
     * On clear-all the full draft list is reloaded, because Clear all checks no rows; otherwise
     * the adapter's selection is deleted. The count goes in arg1 of message -100.
     */
    private void deleteDrafts(final DeleteHandler handler, final boolean isClearAll) {
        Message message = handler.obtainMessage(-100);
        int what;
        if (isClearAll) {
            mEditDraftEditList = FaxOutUtils.getDraftArrayList(mActivity);
            what = FaxOutDAO.deleteDraftsList(mActivity, mEditDraftEditList);
        } else {
            what = FaxOutDAO.deleteDraftsList(mActivity, mDraftEditAdapter.reSelectedDraftList());
        }
        message.arg1 = what;
        handler.sendMessageDelayed(message, 500L);
    }

    /**
     * Holds the fragment weakly so a delayed result does not keep a destroyed fragment; when it is
     * gone the message is dropped. On -100 it leaves edit mode, removes dialog 21 and shows a
     * toast when arg1 is zero or less.
     */
    private static class DeleteHandler extends Handler {

        private final WeakReference<DocumentsFragment> mFragmentRef;

        public DeleteHandler(DocumentsFragment fragment) {
            mFragmentRef = new WeakReference<DocumentsFragment>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            DocumentsFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                if (msg.what == -100) {
                    fragment.outEditMode();
                    fragment.safeDismissDialog(21);
                    if (msg.arg1 <= 0) {
                        Toast.makeText(fragment.mActivity, R.string.faxout_delete_document_failed, Toast.LENGTH_SHORT)
                                .show();
                        EngLog.e(TAG, "delete document or draft : row : " + msg.arg1);
                    }
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * One-shot receiver that unregisters itself when the out-of-edit menu broadcast arrives;
     * initViewInEditMode registers it again each time.
     */
    private BroadcastReceiver editBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("com.ringcentralapp.android.intent.extra.MESSAGES_SHOW_MENU_OUT_EDIT")) {
                mActivity.unregisterReceiver(editBroadcastReceiver);
            }
        }
    };

    /**
     * Copies a file or an already opened stream into toFile on its own thread, reporting to
     * mProgressHandler; its fields shadow the fragment's fields of the same names.
     */
    private class CopyThread implements Runnable {

        private File fromFile;
        private File toFile;
        private InputStream fosfrom = null;;

        public CopyThread(File fromFile, File toFile) {
            this.fromFile = fromFile;
            this.toFile = toFile;
            fosfrom = null;
        }

        public CopyThread(InputStream is, File toFile) {
            this.fosfrom = is;
            this.toFile = toFile;
            fromFile = null;
        }

        @Override
        public void run() { // copy file
            try {
                // Waits 800 ms before copying and 200 ms after encryption before reporting
                // completion.
                TimeUnit.MILLISECONDS.sleep(800);
                // This local shadows the field inside the try; the finally block sees the field,
                // so it closes only a stream passed to the constructor.
                FileInputStream fosfrom;
                if (this.fosfrom != null) {
                    fosfrom = (FileInputStream)this.fosfrom;
                } else {
                    fosfrom = new FileInputStream(fromFile);
                }
                FileOutputStream fosto = new FileOutputStream(toFile);
                // One progress message per 1024-byte read, e.g. 3000 bytes send 1, 2 and 3 against
                // a maximum of 2, which the bar clamps to its maximum.
                byte[] bt = new byte[1024];
                int time = 0;
                int c;
                while ((c = fosfrom.read(bt)) > 0) {
                    fosto.write(bt, 0, c); // write file
                    time++;
                    Message msg = mProgressHandler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = time;
                    mProgressHandler.sendMessage(msg);
                }
                if (fosfrom != null) {
                    fosfrom.close();
                }
                fosto.close();
                // With encryption on in the user settings, the copied file is processed in place
                // with the in-memory master key before completion is reported.
                if (CurrentUserSettings.getSettings().isEncrypted()) {
                    FilesMigrator migrator = FilesMigrator.getEncryptorMigrator(
                            FileUtils.getAttachmentPath(mActivity), MasterKeyProvider.getMasterKeyFromMemory());
                    migrator.processSingleFile(toFile);
                }
                TimeUnit.MILLISECONDS.sleep(200);
                Message msg = mProgressHandler.obtainMessage();
                msg.what = 2;
                mProgressHandler.sendMessage(msg);
            } catch (Exception e) {
                MktLog.e(TAG, "CopyThread : copy file failed", e);
                if (mProgressHandler != null) {
                    Message msg = mProgressHandler.obtainMessage();
                    msg.what = 0;
                    mProgressHandler.sendMessage(msg);
                }
            } finally {
                try {
                    if (fosfrom != null) {
                        fosfrom.close();
                    }
                } catch (IOException e) {
                    // ignored, the stream is no longer needed
                }
            }
        }
    }

    /**
     * A second request while copying shows a toast and is dropped. A file URI copies from its
     * path; a content URI opens a stream and queries the display name and size. Whenever the copy
     * fails to start, the pending request is cleared.
     */
    private void importFile() {
        if (isInCopyFileState) {
            Toast.makeText(mActivity, R.string.multiple_file_importing_toast, Toast.LENGTH_LONG).show();
            IxleVanMain.initImporting();
        } else if (mImportingFileUri != null && "file".equalsIgnoreCase(mImportingFileUri.getScheme())) {
            fromFileName = "";
            fromFileSize = 0;
            fromFile = new File(mImportingFileUri.getPath());
            if (!startToCopyFileToRCAttachment(null)) {
                IxleVanMain.initImporting();
            }

        } else if (mImportingFileUri != null && "content".equalsIgnoreCase(mImportingFileUri.getScheme())) {
            fromFileName = "";
            fromFileSize = 0;
            fromFile = null;
            // If opening fails, is stays null and startToCopyFileToRCAttachment rejects it.
            InputStream is = null;
            try {
                is = mActivity.getContentResolver().openInputStream(mImportingFileUri);
            } catch (Exception e) {
                MktLog.e(TAG, "Open File Error : " + e.getMessage());
            }
            Cursor cursor = null;
            try {
                cursor = mActivity
                        .getContentResolver()
                        .query(mImportingFileUri, new String[] {
                                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE
                        }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int name = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                    fromFileName = cursor.getString(name);
                    int size = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                    fromFileSize = cursor.getLong(size);
                }
            } catch (Exception e) {
                MktLog.e(TAG, "p1, Can't query file name and size by uri");
                MktLog.e(TAG, e.getMessage());
                // Fallback when the query throws: for hosts containing "email" or "mms", a name is
                // built from a prefix, a yyMMddHHmmss timestamp and mFileExt or an extension
                // detected from the stream, e.g. "mms-import-" plus 12 digits plus ".jpg". Reading
                // the size or sniffing the type uses the stream, so a fresh one is opened.
                String fileNamePrefix = null;
                String host = mImportingFileUri.getHost().toLowerCase();
                if (host.contains("email")) {
                    fileNamePrefix = "email-import-";
                } else if (host.contains("mms")) {
                    fileNamePrefix = "mms-import-";
                }
                if (fileNamePrefix != null && is != null) {
                    try {
                        if (!TextUtils.isEmpty(mFileExt)) {
                            fromFileName = fileNamePrefix
                                    + LabelsUtils.getFormatTimeLabel(System.currentTimeMillis(), "yyMMddHHmmss") + "."
                                    + mFileExt;
                            fromFileSize = is.available();
                            is = mActivity.getContentResolver().openInputStream(mImportingFileUri);
                        } else {
                            String ext = FileUtils.getFileTypeByStream(is);
                            if (!TextUtils.isEmpty(ext)) {
                                fromFileName = fileNamePrefix
                                        + LabelsUtils.getFormatTimeLabel(System.currentTimeMillis(), "yyMMddHHmmss")
                                        + "." + ext;
                                fromFileSize = is.available();
                                is = mActivity.getContentResolver().openInputStream(mImportingFileUri);
                            }
                        }
                    } catch (Exception e1) {
                        MktLog.e(TAG, "p2, Can't query file name and size by Stream");
                        MktLog.e(TAG, e1.getMessage());
                    }
                }
            } finally {
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Exception e2) {

                }
            }
            // The type check runs on the resolved name; if no name was found,
            // startToCopyFileToRCAttachment rejects the empty name.
            if (isSupprotType(fromFileName)) {
                if (!startToCopyFileToRCAttachment(is)) {
                    IxleVanMain.initImporting();
                }
            }
        }
    }

    @Override
    public void onProcessUriScheme(boolean isTurnByScheme, Intent intent) {
        super.onProcessUriScheme(isTurnByScheme, intent);
        if (isTurnByScheme) {
            updateMode();
        }
        MktLog.i(TAG, "onProcessUriScheme Document isTurnByScheme=" + isTurnByScheme);
        if (mRCTitleBarWithDropDownFilter != null) {
            mRCTitleBarWithDropDownFilter.hideDropDownDialog();
        }
    }

    @Override
    public void onScreenRotation() {
        super.onScreenRotation();
    }

    /**
     * On a main tab change, edit mode is left, and a pending outbox request is honoured and
     * cleared.
     */
    private class ChangeMainTabReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED".equals(intent.getAction())) {
                if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()
                        || screenMode == EditMode.DRAFT_EDIT.ordinal()) {
                    outEditMode();
                }
                if (IxleVanApp.mIsSwitchToOutbox) {
                    switchToOutbox();
                    mRCTitleBarWithDropDownFilter.initDocumentFilterWithState(2);
                    IxleVanApp.setSwitchOutbox(false);
                }
            }
        }

    }
}
