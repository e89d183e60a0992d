/*
 * Shows a screen listing stored documents and drafts, lets the user delete them in an edit mode,
 * and imports one file handed over through the static importing fields (isFromImporting,
 * mImportingUri, mFileExt). On resume, a pending file or content URI is checked, confirmed through
 * a dialog for some paths, and passed to startToCopyFileToRCAttachment. That method picks a name
 * not yet recorded in the database, validates the source and its size, shows a header row with a
 * progress bar and starts a CopyThread. The worker copies in reads of up to 1 KB and reports
 * through mProgressHandler, which saves the document record and refreshes the list on the main
 * thread. Deletions run on a single-thread executor and report back through a DeleteHandler that
 * holds the activity weakly. toFile and isInCopyFileState are shared by these paths, and
 * importFile refuses a second import while a copy is running.
 */
package com.ixlevan.android.faxout;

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
import android.view.View;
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
import com.ixlevan.android.IxleVan;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.FilesMigrator;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ixlevan.android.statistics.FlurryTypes;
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
 * Builds on FaxOutChooseFilesActivity, whose inherited fields (screenMode, the list views, the
 * header and edit buttons, filterBar, mHeaderView, mDeleteAlertDialog) this subclass reads and
 * switches between modes.
 */
public class FaxOutRCDocumentsFromSettingActivity extends
        FaxOutChooseFilesActivity implements NeedCheckPopUpDialogInterface {
    private ProgressBar mImportingProgressBar;

    /**
     * Copied from the static importing flag at the start of each onResume, so it reflects only the
     * import pending at that resume.
     */
    private boolean isFromImporting = false;

    /**
     * The runnable of the copy in progress; it is replaced on each new import and started on a
     * plain new Thread rather than the executor.
     */
    private CopyThread mCopyThread;
    /**
     * Receives message -100 from deleteRCDocuments or deleteDrafts on the executor thread. arg1
     * holds the number of rows deleted. The weak reference keeps a queued message from holding a
     * finished activity; if the activity has been collected, the message is dropped.
     */
    private static class DeleteHandler extends Handler {
        private final WeakReference<FaxOutRCDocumentsFromSettingActivity> mActivityRef;
        public DeleteHandler(FaxOutRCDocumentsFromSettingActivity activity) {
            mActivityRef = new WeakReference<FaxOutRCDocumentsFromSettingActivity>(activity);
        }
        public void handleMessage(Message msg) {
            FaxOutRCDocumentsFromSettingActivity activity = mActivityRef.get();
            if(null != activity){
                // Order matters: leaving edit mode reloads the list first, then the progress
                // dialog with id 1, opened by showDeleteDialog, is removed.
                if (msg.what == -100) {
                    activity.outEditMode();
                    activity.safeDismissDialog(1);
                    // Zero or a negative row count is treated as a failed delete. A positive count
                    // gives no toast, only the refreshed list.
                    if (msg.arg1 <= 0) {
                        Toast.makeText(activity,
                                R.string.faxout_delete_document_failed,
                                Toast.LENGTH_SHORT).show();
                        EngLog.e("[RC]FaxOutRCDocumentsFromSettingActivity",
                                "delete document or draft : row : " + msg.arg1);
                    } 
                }
                super.handleMessage(msg);
            }
        }
    }
    /**
     * Source of the current import, copied from the static importing URI in onResume and read by
     * importFile.
     */
    private Uri mImportingFileUri = null;

    /**
     * Extension supplied with the import, used only when a content URI gives no display name and a
     * file name has to be built.
     */
    private String mFileExt = "";

    /**
     * Set only for file-scheme imports; null means the data comes from a content stream and its
     * name and size are in fromFileName and fromFileSize.
     */
    private File fromFile = null;

    private File toFile = null;

    /**
     * Display name from the content provider or a built name. An empty value, or a name that
     * resolves to "." or "..", makes the import fail.
     */
    private String fromFileName = "";

    /**
     * Byte size reported for a content import; 0 means unknown, and the progress maximum then
     * falls back to the file length or the stream's available().
     */
    private long fromFileSize = 0;

    /**
     * Progress bar maximum in KB, compared against the count of 1024-byte reads sent by
     * CopyThread.
     */
    private int mProgressMax;

    private ArrayList<OutBoxItem> mEditDraftEditList;

    /**
     * True when every row is checked or Clear all was pressed. It chooses the dialog wording and,
     * for drafts, whether the whole list is reloaded and deleted.
     */
    private boolean isClearAll;

    private int mDraftCheckNum;

    private int mRCDocumentCheckNum;
    
    private ChangeMainTabReceiver mChangeMainTabReceiver;

    private Dialog importFileDialog;

    /**
     * True from the moment a copy thread starts until mProgressHandler receives message 2 or 0.
     * While it is true, importFile rejects new imports and the list cannot be swiped to remove
     * items.
     */
    private boolean isInCopyFileState;

    private FaxOutDocumentsEditAdapter mDocumentEditAdapter;

    private FaxOutDocumentsEditAdapter mDraftEditAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initView, listenerButton and createImportFileDialog all depend on the views prepared by
        // the superclass, so they must run after super.onCreate.
        super.onCreate(savedInstanceState);
        isInCopyFileState = false;
        initView(true);
        mRCDocumentsListView.setOnCreateContextMenuListener(this);
        Compatibility.setOverscrollFooterToListView(mRCDocumentsEditListView,"[RC]FaxOutRCDocumentsFromSettingActivity");
        mOutboxListView.setOnCreateContextMenuListener(this);
        mDeleteButton.setEnabled(false);
        mDeleteButton.setText(getResources().getString(R.string.delete));

        listenerButton();

        // Watches main-tab changes so that edit mode is left and a pending switch to the outbox is
        // applied. The receiver is unregistered in onDestroy.
        mChangeMainTabReceiver = new ChangeMainTabReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED");
        registerReceiver(mChangeMainTabReceiver, intentFilter);
        createImportFileDialog();
        // The app-wide flag is cleared after use so the switch to the outbox happens once.
        // ChangeMainTabReceiver handles the same flag when the activity is already running.
        if (IxleVanApp.mIsSwitchToOutbox) {
            switchToOutbox();
            IxleVanApp.setSwitchOutbox(false);
        }
    }

    /**
     * Built once and reused. Positive runs importFile; negative calls initImporting so the import
     * is dropped without copying.
     */
    private void createImportFileDialog() {
        importFileDialog = RcAlertDialog.getBuilder(this)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.rc_documents_import_button_content,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                importFile();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.rc_documents_cancel_button_content,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                IxleVan.initImporting();
                                dialog.dismiss();
                            }
                        })
                .setTitle(R.string.rc_documents_dialog_title)
                .setMessage(R.string.rc_documents_dialog_content).create();
    }

    /**
     * Consumes any pending import. The current mode is first changed to the documents list,
     * because the imported file appears as a header row in that list.
     */
    public void onResume() {
        super.onResume();

        isFromImporting = IxleVan.isFromImporting;
        if (filterBar != null) {
            filterBar.setDocumentsCallback(this);
        }

        if (isFromImporting) {
            // An open delete confirmation is closed so its positive button cannot start a delete
            // while the screen switches away from edit mode.
            if (mDeleteAlertDialog != null && mDeleteAlertDialog.isShowing()) {
                mDeleteAlertDialog.dismiss();
                mDeleteAlertDialog = null;
            }
            if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
                outEditMode();
            } else if (screenMode == EditMode.DRAFT_EDIT.ordinal()) {
                outEditMode();
                switchToDocuments();
            } else if (screenMode == EditMode.DRAFT.ordinal()
                    || screenMode == EditMode.OUTBOX.ordinal()) {
                switchToDocuments();
            }

            boolean isSupportType = true;
            mImportingFileUri = IxleVan.mImportingUri;
            mFileExt = IxleVan.mFileExt;
            // Only file-scheme paths carry the name at this point. Content URIs are checked in
            // importFile after the display name has been queried.
            if ("file".equalsIgnoreCase(mImportingFileUri.getScheme())) {
                isSupportType = isSupprotType(mImportingFileUri.toString());
            }
            if (isSupportType) {
                if(!FileUtils.isStorageAccessible()){
                    FaxOutAlertDialog
                            .showSDCardNotAvailableImportFileDialog(this);
                    IxleVan.initImporting();
                    return;
                }
                // Analytics only: the source is classified by a plain substring test on the whole
                // URI.
                if (mImportingFileUri.toString().contains("email")
                        || mImportingFileUri.toString().contains("gmail")) {
                    FlurryTypes.onEvent("Import File From Email");
                } else {
                    FlurryTypes.onEvent("Import File From File System");
                }
                // A file that already lies under the app's attachment folder or its storage path
                // asks for confirmation through importFileDialog. Files from anywhere else are
                // imported at once.
                if (!mImportingFileUri.getPath()
                        .contains(FileUtils.getAttachmentPath(this))
                        && !mImportingFileUri
                                .getPath()
                                .contains(
                                        FileUtils.getSDPath(IxleVanApp
                                                .getContextRC()))) {
                    importFile();
                } else {
                    if (importFileDialog != null
                            && !importFileDialog.isShowing()) {
                        importFileDialog.show();
                    }
                }
            }
        }
        // Reached on every path out of onResume except the storage-unavailable return, which calls
        // it itself. Whether or not anything was imported, initImporting has run by the time
        // onResume exits.
        IxleVan.initImporting();
    }

    /**
     * Takes the text after the last dot, in lower case, as the extension: "scan.PDF" gives "pdf",
     * and a name with no dot gives "". An unsupported extension shows an alert before returning
     * false. A null name returns false with no alert.
     */
    private boolean isSupprotType(String file) {
        boolean fileTypeSupported = false;
        if (file != null) {
            String extension = "";
            int dotPos = file.lastIndexOf('.');
            if (0 <= dotPos) {
                extension = file.substring(dotPos + 1).toLowerCase();
            }
            fileTypeSupported = FaxOutUtils.isFileTypeSupported(extension);
            if (!fileTypeSupported) {
                FaxOutAlertDialog
                        .showUnsupportedFileImportAlertDialog(this,extension);
            }
        }
        return fileTypeSupported;
    }
    /**
     * Sets up the header buttons. Edit chooses the document or draft edit mode. The left button
     * means "Select all" for documents and "Clear all" for drafts. The right button leaves edit
     * mode. Delete confirms the checked rows.
     */
    private void listenerButton() {
        mEditButton.setText(R.string.messageview_menu_edit);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any pending swipe-to-remove state is cancelled before the list is replaced by
                // its edit version.
                makeSureCancelRemoveMode(false);             
                if (screenMode == EditMode.RC_DOCUMENT.ordinal()) {
                    FlurryTypes.onEventWithOneParam("Documents Edit", "Edit Target", "Documents");
                    inRCDocumentEditMode();
                } else if (screenMode == EditMode.DRAFT.ordinal()) {
                    FlurryTypes.onEventWithOneParam("Documents Edit", "Edit Target", "Drafts");
                    inDraftEditMode();
                }
            }
        });
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
                    selectAllItem();
                } else if (screenMode == EditMode.DRAFT_EDIT.ordinal()) {
                    deleteAllDrafts();
                }

            }
        });
        mRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                outEditMode();
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
                    // Counts are taken when Delete is pressed and stored in fields, because
                    // showDeleteDialog chooses singular or plural wording from them. Example: 3 of
                    // 3 rows checked sets isClearAll, while 2 of 3 uses the plural "delete files"
                    // text.
                    mRCDocumentCheckNum = mDocumentEditAdapter.reCheckedNum();
                    isClearAll = mRCDocumentCheckNum == mDocumentEditAdapter.getCount() ? true
                            : false;

                } else {
                    mDraftCheckNum = mDraftEditAdapter.reCheckedNum();
                    isClearAll = mDraftCheckNum == mDraftEditAdapter.getCount() ? true
                            : false;
                }
                showDeleteDialog();
            }
        });
    }

    /**
     * Runs on the main thread and returns false after showing its own dialog on every failure.
     * importFile then calls initImporting. On success, the copy thread has been started and
     * isInCopyFileState is set. The is argument is null for file imports and holds the opened
     * content stream otherwise.
     */
    private boolean startToCopyFileToRCAttachment(InputStream is) {
        String fromFileName = null;
        if (fromFile != null) {
            fromFileName = fromFile.getName();
        } else {
            // A content import whose name could be found neither by query nor by building one
            // cannot be saved, so it is rejected.
            if (TextUtils.isEmpty(this.fromFileName)) {
                showErrorDialog(R.string.importing_error_title,
                        R.string.importing_file_failed);
                return false;
            } else {
                // Only the last path segment of the name is kept, so a provider name containing
                // directories cannot place the copy outside the attachment folder.
                fromFileName = new File(this.fromFileName).getName();
                if (TextUtils.isEmpty(fromFileName) || ".".equals(fromFileName)
                        || "..".equals(fromFileName)) {
                    showErrorDialog(R.string.importing_error_title,
                            R.string.importing_file_failed);
                    return false;
                }
            }
        }
        
        // Tries the original name first, then FaxOutUtils.reName with counters 2, 3 and so on.
        // Uniqueness is checked against the database only, not the disk. Example: if the database
        // has "a.pdf" and the second renamed form, the loop stops on the third attempt. After 1000
        // attempts the import is refused.
        try {
            int fileNameNum = 0;
            String toFileName = "";
            do {
                fileNameNum += 1;
                if (fileNameNum > 1000) {
                    FaxOutAlertDialog
                            .showTooMuchSameNameToImportAttachmentDialog(this);
                    return false;
                }
                if (fileNameNum > 1) {
                    toFileName = FaxOutUtils.reName(fromFileName, fileNameNum);
                } else {
                    toFileName = fromFileName;
                }
                toFile = new File(FileUtils.getAttachmentPath(this)
                        + toFileName);
            } while (FaxOutDAO.isDocumentExistInDB(this, toFile.getName()));

            // A file already on disk under the chosen name but absent from the database is
            // deleted, so the copy overwrites it.
            if (toFile != null && toFile.exists()) {
                if (toFile.getParentFile() == null
                        || !toFile.getParentFile().exists()) {
                    try {
                        toFile.getParentFile().mkdirs();
                    } catch (Exception e) {
                        EngLog.e("[RC]FaxOutRCDocumentsFromSettingActivity",
                                "Importing file, create to file parent path error :"
                                        + e.toString());
                    }
                }
                if (toFile != null && toFile.exists()) {
                    try {
                        toFile.delete();
                    } catch (Exception e) {
                        EngLog.e(
                                        "[RC]FaxOutRCDocumentsFromSettingActivity",
                                        "Importing file, delete toFile : error :"
                                                + e.toString());
                    }
                }
            }
        } catch (Exception e) {
           
            EngLog.e("[RC]FaxOutRCDocumentsFromSettingActivity","create to file failed : " + e.getMessage());
            showErrorDialog(R.string.importing_error_title,
                    R.string.importing_file_failed);
            return false;
        }

        if (fromFile != null) {
            if (!fromFile.exists()) {
                MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", "copyFile() : fromFile is not exists.");
                showErrorDialog(R.string.importing_error_title,
                        R.string.importing_file_failed);
                return false;
            }
            if (!fromFile.isFile()) {
                MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", "copyFile() : fromFile is not a file.");
                showErrorDialog(R.string.importing_error_title,
                        R.string.importing_file_failed);
                return false;
            }
            if (!fromFile.canRead()) {
                MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", "copyFile() : fromFile cannot read.");
                showErrorDialog(R.string.importing_error_title,
                        R.string.importing_file_failed);
                return false;
            }
            // 20971520 bytes is 20 × 1024 × 1024, so the limit is 20 MB per attachment.
            if (fromFile.length() > 20971520L) {
                MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity",
                        "startToCopyFileToRCAttachment() : Individual fax attachment cannot exceed 20 MB.");
                FaxOutAlertDialog.showImportFileCheckFileSizeDialog(this);
                return false;
            }
        } else {
            if (is == null) {
                showErrorDialog(R.string.importing_error_title,
                        R.string.importing_file_failed);
                return false;
            }
            // CopyThread casts the stream to FileInputStream, so any other stream type is refused
            // here, on the main thread, before the worker would fail on the cast.
            if (!(is instanceof FileInputStream)) {
                showErrorDialog(R.string.importing_error_title,
                        R.string.importing_file_failed);
                return false;
            }
            if (fromFileSize > 20971520L) {
                MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity",
                        "startToCopyFileToRCAttachment() : Individual fax attachment cannot exceed 5 MB.");
                FaxOutAlertDialog.showImportFileCheckFileSizeDialog(this);
                return false;
            }
        }

        // The attachment folder is created on demand; a folder that still cannot be written aborts
        // the import.
        if (toFile.getParentFile() == null
                || !toFile.getParentFile().exists()) {
            try {
                toFile.getParentFile().mkdirs();
            } catch (Exception e) {
                EngLog.e("[RC]FaxOutRCDocumentsFromSettingActivity",
                                "Importing file, create to file parent path error :"
                                        + e.toString());
            }
        }

        if (!toFile.getParentFile().canWrite()) {
            MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", "copyFile() : the parentFile of toFile cannot write.");
            showErrorDialog(R.string.importing_error_title,
                    R.string.importing_file_failed);
            return false;
        }
        // The list is made visible and the header row is reused as a placeholder for the document
        // being imported, showing its icon, final name, current time and a progress bar until
        // message 2 hides it.
        mNoContentView.setVisibility(View.GONE);
        mRCDocumentsListView.setVisibility(View.VISIBLE);

        mHeaderView.setVisibility(View.VISIBLE);
        mHeaderView.findViewById(R.id.document_relative).setVisibility(
                View.VISIBLE);
        mRCDocumentsListView.setSelection(0);
        String mRecendDocumentExtensionName = FaxOutUtils
                .getExtensionName(toFile.getName());
        int toFileType = FaxOutUtils.getExtensionNameNum(mRecendDocumentExtensionName);
        // An extension with no mapped drawable falls back to the default file icon.
        int rcDocumentIcon = FaxOutDocumentType.FILE_DRAWABLE.get(toFileType,
                R.drawable.icon_fax_file_default);
        ((ImageView) mHeaderView.findViewById(R.id.document_type))
                .setImageResource(rcDocumentIcon);
        ((TextView) mHeaderView.findViewById(R.id.document_name)).setText(toFile
                .getName());
        ((TextView) mHeaderView.findViewById(R.id.document_date))
                .setText(LabelsUtils.getRelativeDateLabel(System
                        .currentTimeMillis()));
        mImportingProgressBar = ((ProgressBar) mHeaderView
                .findViewById(R.id.document_progressbar));
        mImportingProgressBar.setVisibility(View.VISIBLE);

        // Progress is counted in 1 KB chunks
        if (fromFileSize != 0) {
            // The cast binds before the division, so the size is truncated to int and then
            // divided. Example: 3,500,000 bytes gives 3417. A file under 1 KB gives 0, and the bar
            // then stays empty until message 2 sets it to the maximum.
            mProgressMax = (int) fromFileSize / 1024;
        } else if (fromFile != null) {
            mProgressMax = (int) fromFile.length() / 1024;
        } else if (is != null) {
            try {
                mProgressMax = is.available() / 1024;
            } catch (IOException ioe) {
                MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", "error calculating max progress", ioe);
            }
        }
        
        mImportingProgressBar.setMax(mProgressMax);
        mImportingProgressBar.setProgress(0);

        // The stream constructor is used for content imports and the File constructor for file
        // imports; CopyThread opens the file itself in the second case.
        if (is != null) {
            mCopyThread = new CopyThread(is, toFile);
        } else {
            mCopyThread = new CopyThread(fromFile, toFile);
        }
        isInCopyFileState = true;
        if (mRCDocumentsListView != null) {
            mRCDocumentsListView.setRemoveable(false);
        }
        // initImporting is called before the thread starts. All state the copy needs is already in
        // this instance's fields.
        IxleVan.initImporting();
        new Thread(mCopyThread).start();

        return true;
    }

    /**
     * Single OK dialog used by every import failure path. Each failure path calls it instead of
     * showing a toast.
     */
    private void showErrorDialog(int titleId, int messageId) {
        RcAlertDialog
                .getBuilder(this)
                .setTitle(titleId)
                .setMessage(messageId)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Copies one source into toFile off the main thread. It reports each read as message 1,
     * completion as 2 and any exception as 0 to mProgressHandler. It uses either a file or an
     * already opened stream, never both; the constructors set the other source to null.
     */
    private class CopyThread implements Runnable {
        private File fromFile;

        private File toFile;

        private InputStream fosfrom = null;

        public CopyThread(File fromFile, File toFile) {
            this.fromFile = fromFile;
            this.toFile = toFile;
            this.fosfrom = null;
        }

        public CopyThread(InputStream fosfrom, File toFile) {
            this.fosfrom = fosfrom;
            this.toFile = toFile;
            this.fromFile = null;
        }

        @Override
        public void run() {
            try {
                // An 800 ms pause before the copy and a 200 ms pause after it. Any
                // InterruptedException takes the failure path like an I/O error.
                TimeUnit.MILLISECONDS.sleep(800);
                FileInputStream fosfrom = null;
                if (this.fosfrom != null) {
                    fosfrom = (FileInputStream) this.fosfrom;
                } else {
                    fosfrom = new FileInputStream(fromFile);
                }
                

                FileOutputStream fosto = new FileOutputStream(toFile);
                byte bt[] = new byte[1024];
                int c;
              
                int time = 0;
                // Each pass writes one read of up to 1024 bytes, and arg1 counts the passes so
                // far, matching the KB units of mProgressMax. Example: a 2,560-byte file read in
                // full chunks sends 1, 2, 3.
                while ((c = fosfrom.read(bt)) > 0) {
                    fosto.write(bt, 0, c);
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

                // When user settings are encrypted, the plain copy is passed to the encryption
                // migrator for the attachment folder once it is fully written and closed, using
                // the master key held in memory.
                if (CurrentUserSettings.getSettings().isEncrypted()) {
                    FilesMigrator migrator = FilesMigrator.getEncryptorMigrator(FileUtils.getAttachmentPath(FaxOutRCDocumentsFromSettingActivity.this), MasterKeyProvider.getMasterKeyFromMemory());
                    migrator.processSingleFile(toFile);
                }

                TimeUnit.MILLISECONDS.sleep(200);
                
                // Completion is sent only after the copy and any encryption have finished, because
                // the handler then records toFile in the database.
                Message msg = mProgressHandler.obtainMessage();
                msg.what = 2;
                mProgressHandler.sendMessage(msg);
            } catch (Exception e) {
                MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", "CopyThread : copy file failed", e);
                
                if (mProgressHandler != null) {
                    Message msg = mProgressHandler.obtainMessage();
                    msg.what = 0;
                    mProgressHandler.sendMessage(msg);
                }
            } finally {
                // This fosfrom is the field, not the local above, which ends with the try block.
                // Only a stream passed to the constructor is closed here, possibly a second time
                // after the in-loop close.
                try {
                    if (fosfrom != null) {
                        fosfrom.close();
                    }
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so every view update below runs there. Codes:
     * 1 progress, 2 copy done, 0 copy failed, 3 show and 4 hide the edit layout.
     */
    private Handler mProgressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                mImportingProgressBar.setProgress(msg.arg1);
            } else if (msg.what == 2) {
                // Clearing the copy flag first lets a later import start even if saving the record
                // fails. The database record is written only on this path, not when the copy
                // fails.
                isInCopyFileState = false;
                mImportingProgressBar.setProgress(mProgressMax);
                if (mHeaderView != null) {
                    mHeaderView.setVisibility(View.GONE);
                }

                FaxOutUtils.saveDocumentInfoToDb(
                        FaxOutRCDocumentsFromSettingActivity.this, toFile, 0);

                // In other modes the new record is loaded the next time that list is rebuilt, for
                // example by outEditMode or a mode switch.
                if (screenMode == EditMode.RC_DOCUMENT.ordinal()) {
                    updateRCDocumentListView();
                }
               
            } else if (msg.what == 0) {
                MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", "mProgressHandler : copy file failed.");
                // importRCDocumentFail is called before the error dialog, and the copy flag is
                // cleared so a new import is accepted.
                importRCDocumentFail();
                isInCopyFileState = false;
                showErrorDialog(R.string.importing_error_title,
                        R.string.importing_file_failed);
            } else if (msg.what == 3) {
                mEditLayout.setVisibility(View.VISIBLE);
            } else if (msg.what == 4) {
                mEditLayout.setVisibility(View.GONE);
            }

        }
    };

    /**
     * Shared setup for both edit modes. It broadcasts the in-edit-state intent, swaps the header
     * buttons, hides the filter bar and disables Delete until a row is checked. The edit layout is
     * shown through message 3 after 5 ms rather than directly.
     */
    private void initViewInEditMode() {
        registerEditBoradcastReceiver();
        Intent showEditIntent = new Intent(
                "com.ringcentralapp.android.intent.extra.MESSAGES_IN_EDIT_STATE");
        sendBroadcast(showEditIntent);
        mLeftButton.setVisibility(View.VISIBLE);
        mRightButton.setVisibility(View.VISIBLE);
        mEditButton.setVisibility(View.GONE);
        mTopMenuButton.setVisibility(View.GONE);
        filterBar.setVisibility(View.GONE);
        // Message 3 and message 4 from outEditMode both go through mProgressHandler's queue, so
        // the edit layout's show and hide are handled in the order they were posted.
        mProgressHandler.sendEmptyMessageDelayed(3, 5L);
        mDeleteButton.setEnabled(false);
        mDeleteButton.setText(getResources().getString(R.string.delete));

        View header = findViewById(R.id.header);
        header.setBackgroundResource(R.drawable.bg_action_bar_blue);
        header.setPadding(header.getPaddingLeft(), header.getPaddingTop(),
                header.getPaddingRight(), getResources()
                        .getDimensionPixelSize(
                                R.dimen.actoin_bar_border_width));
    }

    /**
     * The edit list is loaded from the stored documents at entry, so it reflects the documents at
     * the moment Edit was pressed. A null list drops straight back out of edit mode.
     */
    private void inRCDocumentEditMode() {
        MktLog.d("[RC]FaxOutRCDocumentsFromSettingActivity", "in rc document edit mode");
        initViewInEditMode();
        screenMode = EditMode.RC_DOCUMENT_EDIT.ordinal();
        IxleVanApp.setIsInEditMode(true);
        mLeftButton.setText(getResources().getString(R.string.select_all));

        ArrayList<DocumentItem> editDocumentEditList = FaxOutUtils
                .getDocumentArrayList(this);
        if (editDocumentEditList == null) {
            outEditMode();
        } else {
            mDocumentEditAdapter = new FaxOutDocumentsEditAdapter(this,
                    editDocumentEditList, null, false);
            mRCDocumentsEditListView.setAdapter(mDocumentEditAdapter);
            setListViewVisible(screenMode);

            mRCDocumentsEditListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            // After each tap, the Delete label is recomputed from the adapter's
                            // checked count: "Delete (2)" style text when any are checked, plain
                            // disabled "Delete" at zero.
                            mDocumentEditAdapter.setCheckBox(view, position);
                            int checknum = mDocumentEditAdapter.reCheckedNum();
                            if (checknum > 0) {
                                mDeleteButton.setEnabled(true);
                                mDeleteButton.setText(getString(R.string.count_of_delete, checknum));
                            } else {
                                mDeleteButton.setEnabled(false);
                                mDeleteButton.setText(getResources().getString(R.string.delete));
                            }
                        }
                    });
        }
    }

    /**
     * Same as the document edit mode, but the left button reads Clear all and the list keeps its
     * draft items in mEditDraftEditList for deleteDrafts.
     */
    private void inDraftEditMode() {
        MktLog.d("[RC]FaxOutRCDocumentsFromSettingActivity", "in draft edit mode");
        initViewInEditMode();
        screenMode = EditMode.DRAFT_EDIT.ordinal();
        IxleVanApp.setIsInEditMode(true);
        mLeftButton.setText(getResources().getString(
                R.string.messages_header_clear_all));
        mEditDraftEditList = FaxOutUtils.getDraftArrayList(this);
        if (mEditDraftEditList == null) {
            outEditMode();

        } else {
            mDraftEditAdapter = new FaxOutDocumentsEditAdapter(this, null,
                    mEditDraftEditList, true);
            mDraftEditListView.setAdapter(mDraftEditAdapter);
            setListViewVisible(screenMode);

            mDraftEditListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent,
                                View view, int position, long id) {
                            mDraftEditAdapter.setCheckBox(view, position);
                            int checknum = mDraftEditAdapter.reCheckedNum();
                            if (checknum > 0) {
                                mDeleteButton.setEnabled(true);
                                mDeleteButton.setText(getString(R.string.count_of_delete, checknum));
                            } else {
                                mDeleteButton.setEnabled(false);
                                mDeleteButton.setText(getResources().getString(R.string.delete));
                            }
                        }
                    });
        }
    }

    /**
     * screenMode returns to RC_DOCUMENT only from RC_DOCUMENT_EDIT. Any other mode, including one
     * that was not an edit mode, goes to DRAFT and reloads drafts, which is why onResume follows
     * it with switchToDocuments.
     */
    private void outEditMode() {
        MktLog.d("[RC]FaxOutRCDocumentsFromSettingActivity", "out rc document edit mode");

        if (mProgressHandler != null) {
            mProgressHandler.sendEmptyMessageDelayed(4, 1L);
        }
        Intent hideEditIntent = new Intent(
                "com.ringcentralapp.android.intent.extra.MESSAGES_OUT_EDIT_STATE");
        sendBroadcast(hideEditIntent);
        if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
            screenMode = EditMode.RC_DOCUMENT.ordinal();
            updateRCDocumentListView();
        } else {
            screenMode = EditMode.DRAFT.ordinal();
            updateDraftListView();
        }
        IxleVanApp.setIsInEditMode(false);
        setListViewVisible(screenMode);
        filterBar.setVisibility(View.VISIBLE);
        mTopMenuButton.setVisibility(View.VISIBLE);
        mLeftButton.setVisibility(View.GONE);
        mRightButton.setVisibility(View.GONE);
        mEditButton.setVisibility(View.VISIBLE);
        View header = findViewById(R.id.header);
        header.setBackgroundColor(getResources().getColor(R.color.bgTitleBar));
    }

    /**
     * Unregisters itself when the show-menu-out-edit action arrives, undoing the registration made
     * each time edit mode is entered.
     */
    private BroadcastReceiver editBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action
                    .equals("com.ringcentralapp.android.intent.extra.MESSAGES_SHOW_MENU_OUT_EDIT")) {
                unregisterReceiver(editBroadcastReceiver);
            }
        }
    };

    /**
     * A single worker thread, so delete jobs run one after another in the order they are
     * confirmed.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    public void registerEditBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter
                .addAction("com.ringcentralapp.android.intent.extra.MESSAGES_SHOW_MENU_OUT_EDIT");
        registerReceiver(editBroadcastReceiver, myIntentFilter);
    }

    /**
     * Checks every document row, then updates the Delete button the same way a single tap does.
     */
    private void selectAllItem() {
        mDocumentEditAdapter.setAllCheckBox();
        int checknum = mDocumentEditAdapter.reCheckedNum();
        if (checknum > 0) {
            mDeleteButton.setEnabled(true);
            mDeleteButton.setText(getString(R.string.count_of_delete, checknum));
        } else {
            mDeleteButton.setEnabled(false);
            mDeleteButton.setText(getResources().getString(R.string.delete));
        }

    }

    /**
     * Clear all on drafts skips checking the rows; deleteDrafts reloads the full draft list itself
     * when isClearAll is true.
     */
    private void deleteAllDrafts() {
        isClearAll = true;
        showDeleteDialog();
    }

    /**
     * Wording depends on isClearAll, the edit mode and whether the saved count is above 1.
     * Example: 1 draft checked gives the singular draft title and message with a Delete button,
     * and Clear all gives the clear-drafts title with a Clear all button.
     */
    private void showDeleteDialog() {
        String dialogTitle = getResources().getString(R.string.delete);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 3)
                .setIcon(R.drawable.symbol_exclamation);

        String dialogMessage;
        String dialogConfirmbtn;

        if (isClearAll) {
            if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
                dialogMessage = getResources().getString(
                        R.string.clear_all_rc_documents);
            } else {
                dialogMessage = getResources().getString(
                        R.string.clear_all_drafts);                
                dialogTitle = getResources().getString(
                        R.string.faxout_edit_draft_clear_drafts);
            }
            dialogConfirmbtn = getResources().getString(
                    R.string.messages_edit_clear_all);
        } else {
            if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()) {
                if (mRCDocumentCheckNum > 1) {
                    dialogMessage = getResources().getString(
                            R.string.delete_files_dialog_message);
                } else {
                    dialogMessage = getResources().getString(
                            R.string.delete_file_dialog_message);
                }
                if (mRCDocumentCheckNum > 1) {
                    dialogTitle = getResources().getString(
                            R.string.delete_files_dialog_title);
                } else {
                    dialogTitle = getResources().getString(
                            R.string.delete_file_dialog_title);
                }
            } else {
                if (mDraftCheckNum > 1) {
                    dialogMessage = getResources().getString(
                            R.string.delete_drafts_dialog_message);
                } else {
                    dialogMessage = getResources().getString(
                            R.string.delete_draft_dialog_message);
                }
                if (mDraftCheckNum > 1) {
                    dialogTitle = getResources().getString(
                            R.string.delete_drafts_dialog_title);
                } else {
                    dialogTitle = getResources().getString(
                            R.string.delete_draft_dialog_title);
                }
            }
            dialogConfirmbtn = getResources().getString(
                    R.string.messages_edit_delete);
        }

        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);
        builder.setPositiveButton(dialogConfirmbtn,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete starts only while the documents tab is on top. The progress
                        // dialog with id 1 is shown first, and DeleteHandler removes it when the
                        // result arrives.
                        if (LaunchHelper
                                .isCurrentTabInTop(IxleVan.MainActivities.RCDocuments
                                        .toString())) {
                            showDialog(1);
                            final DeleteHandler handler = new DeleteHandler(FaxOutRCDocumentsFromSettingActivity.this);
                            executorService.execute(new Runnable(){
                                @Override
                                public void run() {
                                    // screenMode is read on the worker thread when the job runs.
                                    // If it has left both edit modes by then, nothing is deleted
                                    // and no -100 message is sent.
                                    if (screenMode == EditMode.RC_DOCUMENT_EDIT
                                            .ordinal()) {
                                        deleteRCDocuments(handler,isClearAll);
                                    } else if (screenMode == EditMode.DRAFT_EDIT
                                            .ordinal()) {
                                        deleteDrafts(handler,isClearAll);
                                    }
                                }});
                        }
                    }
                });
        builder.setNegativeButton(
                getResources().getString(R.string.messages_edit_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        mDeleteAlertDialog = builder.create();
        mDeleteAlertDialog.show();

    }

    /**
     * The Edit button is enabled only when the list being switched to has items.
     */
    public void switchToDocuments() {
        super.switchToDocuments();
        mEditButton.setEnabled(!isRCDocumentEmpty());

    }

    public void switchToDrafts() {
        super.switchToDrafts();
        mEditButton.setEnabled(!isDraftEmpty());

    }

    /**
     * On any main-tab change, edit mode is left so the top bar is restored. A pending outbox
     * switch is applied and the filter bar state is set to 3 to match.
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
                    filterBar.verifyState(3);
                    IxleVanApp.setSwitchOutbox(false);
                }
            }
        }
    }

    /**
     * Unregisters the tab receiver and drops queued progress messages. mProgressHandler is then
     * null, so a copy still running reports only through the null check in CopyThread's failure
     * path.
     */
    public void onDestroy() {
        super.onDestroy();

        if (mDocumentEditAdapter != null) {
            mDocumentEditAdapter.destroyRCDocumentEdit();
            mDocumentEditAdapter = null;
        }

        if (mChangeMainTabReceiver != null) {
            unregisterReceiver(mChangeMainTabReceiver);
            mChangeMainTabReceiver = null;
        }
        
        if (mProgressHandler != null) {
            try {
                mProgressHandler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", "mProgressHandler removeCallbacksAndMessages", e);
            }
            mProgressHandler = null;
        }
    }

    /**
     * In an edit mode, Back leaves edit mode and is consumed. Otherwise it and every other key
     * take the default handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (screenMode == EditMode.RC_DOCUMENT_EDIT.ordinal()
                    || screenMode == EditMode.DRAFT_EDIT.ordinal()) {
                outEditMode();
                flag = true;
            } else {
                flag = super.dispatchKeyEvent(event);
            }
        } else {
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    /**
     * Removes a managed dialog, logging instead of throwing if removal fails.
     */
    private void safeDismissDialog(int dialog) {
        try {
            this.removeDialog(dialog);
        } catch (Throwable t) {
            MktLog.d("[RC]FaxOutRCDocumentsFromSettingActivity","onDismissDialog " + dialog + " error occured " + t.toString());
        }
    }

    /**
     * Id 1 is the deleting progress dialog opened through showDialog(1) in showDeleteDialog. Any
     * other id yields no dialog.
     */
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
        case 1:
            dialog = ProgressDialog.show(this, getResources().getString(
                    R.string.landt_collecting_log_message), getResources()
                    .getString(R.string.landt_deleting_log));
            return dialog;
        }
        return null;
    }

    /**
     * Deletes whatever the edit adapter reports as selected. A Select-all therefore deletes every
     * row. The row count is delivered 500 ms later as message -100.
     */
    private void deleteRCDocuments(DeleteHandler handler , boolean isClearAll) {
        int rows = 0;
        Message message=handler.obtainMessage(-100);
        rows = FaxOutDAO.deleteRCDocumentsByList(this,
                mDocumentEditAdapter.reSelectedRCDocumentList());       
        message.arg1=rows;
        handler.sendMessageDelayed(message,500L);
    }

    private void deleteDrafts(DeleteHandler handler, boolean isClearAll) {
        int rows = 0;
        Message message=handler.obtainMessage(-100);

        // For Clear all, the draft list is read fresh from storage, so every stored draft is
        // deleted, not only those shown in the edit list.
        if (isClearAll) {
            mEditDraftEditList = FaxOutUtils.getDraftArrayList(this);
            rows = FaxOutDAO.deleteDraftsList(this, mEditDraftEditList);
        } else {
            rows = FaxOutDAO.deleteDraftsList(this,
                    mDraftEditAdapter.reSelectedDraftList());
        }
        message.arg1=rows;
        handler.sendMessageDelayed(message,500L);
    }

    /**
     * The only entry point to startToCopyFileToRCAttachment. It rejects a second import while a
     * copy runs. A file URI is copied from its path. For a content URI, a stream is opened and its
     * name and size are queried. Any failure calls initImporting.
     */
    private void importFile() {
        if (isInCopyFileState) {
            Toast.makeText(this, R.string.multiple_file_importing_toast,
                    Toast.LENGTH_LONG).show();
            IxleVan.initImporting();
        } else {
            if (mImportingFileUri != null
                    && "file".equalsIgnoreCase(mImportingFileUri.getScheme())) {
                fromFileName = "";
                fromFileSize = 0;
                fromFile = new File(mImportingFileUri.getPath());
                if (!startToCopyFileToRCAttachment(null)) {
                    IxleVan.initImporting();
                }
            } else if (mImportingFileUri != null
                    && "content".equalsIgnoreCase(mImportingFileUri
                            .getScheme())) {
                fromFileName = "";
                fromFileSize = 0;
                fromFile = null;
                InputStream is = null;
                try {
                    is = getContentResolver().openInputStream(mImportingFileUri);
                }catch (Exception e) {
                    MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", "Open File Error : " + e.getMessage());
                }

                Cursor c = null;
                try {
                    // Asks the provider for the display name and byte size. If the cursor has no
                    // row, the name stays empty and the import is refused later.
                    c = getContentResolver().query(mImportingFileUri,
                            new String[] {
                                    MediaStore.MediaColumns.DISPLAY_NAME,
                                    MediaStore.MediaColumns.SIZE }, null, null,
                            null);
                    if (c != null && c.moveToFirst()) {
                        int dn_index = c
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                        fromFileName = c.getString(dn_index);
                        int s_index = c
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                        fromFileSize = c.getLong(s_index);                     
                    }
                } catch (Exception iae) {
                    MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", "p1, Can't query file name and size by uri");
                    MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", iae.getMessage());
                    // Fallback when the query throws: only hosts containing "email" or "mms" get a
                    // built name, made of a prefix, a twelve-digit time stamp in the yyMMddHHmmss
                    // pattern, a dot and an extension. Other hosts keep the empty name.
                    String title = null;
                    String host = mImportingFileUri.getHost().toLowerCase();
                    if (host.contains("email")) {
                        title = "email-import-";
                    } else if (host.contains("mms")) {
                        title = "mms-import-";
                    }

                    if (title != null && is != null) {
                        try {
                            if (!TextUtils.isEmpty(mFileExt)) {
                                fromFileName = title
                                        + LabelsUtils.getFormatTimeLabel(
                                                System.currentTimeMillis(),
                                                "yyMMddHHmmss") + "."
                                        + mFileExt;

                                // available() may have touched the stream, so a new stream is
                                // opened for the copy. The first one is not reused.
                                fromFileSize = is.available();
                                // reset stream
                                is = getContentResolver().openInputStream(mImportingFileUri);
                            } else {
                                // With no extension supplied, the type is detected from the
                                // stream's content. This reads from the stream, so it is reopened
                                // afterward as well.
                                String ext = FileUtils.getFileTypeByStream(is);
                                if (!TextUtils.isEmpty(ext)) {
                                    fromFileName = title
                                            + LabelsUtils.getFormatTimeLabel(
                                                    System.currentTimeMillis(),
                                                    "yyMMddHHmmss") + "."
                                            + ext;
                                    fromFileSize = is.available();
                                    // reset stream
                                    is = getContentResolver().openInputStream(
                                            mImportingFileUri);
                                }
                            }
                        } catch (Exception ex) {
                            MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", "p2, Can't query file name and size by Stream");
                            MktLog.e("[RC]FaxOutRCDocumentsFromSettingActivity", iae.getMessage());
                        }
                    }

                } finally {
                    try {
                        if (c != null && !c.isClosed()) {
                            c.close();
                        }
                    } catch (Exception ec) {
                    }
                }
                // The extension check uses the name found above; a null name fails without an
                // alert. Only a supported type reaches the copy.
                if (isSupprotType(fromFileName)) {
                    if (!startToCopyFileToRCAttachment(is)) {
                        IxleVan.initImporting();
                    }
                }
            }
        }
    }
}
