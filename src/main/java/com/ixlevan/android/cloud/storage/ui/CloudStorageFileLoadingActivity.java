/*
 * Shows a download screen for one cloud file and reports the outcome to the caller as an activity
 * result. onCreate registers a broadcast receiver and inflates the views. It then checks the file
 * identifier and linked account from the launch intent, fills in name, size and icon, and starts a
 * download into a "cloud" subfolder of the attachment path. Download callbacks move the progress
 * bar, may re-encrypt the saved file, and end the screen; auth errors go through a recovery dialog
 * or activity whose outcome returns in onActivityResult. Every exit goes through
 * finish(CloudStorageResult), and mFileOp holds the running download so the cancel button and
 * onDestroy can stop it.
 */
package com.ixlevan.android.cloud.storage.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackFragmentActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.FilesMigrator;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ixlevan.android.faxout.FaxOutDocumentType;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ringcentralapp.android.R;

import java.io.File;

public class CloudStorageFileLoadingActivity extends SwipeBackFragmentActivity {

    private static final String LOG_TAG = "[RC]CloudStorageFileLoadingActivity";

    /**
     * Identifier read from the launch intent and echoed back in the result intent, when present,
     * so the caller can match the outcome to its file.
     */
    private CloudFile.ID mFileId = null;
    /**
     * Resolved from mFileId; the download callbacks compare their file argument to this by
     * reference and ignore callbacks for any other object.
     */
    private CloudFile mCloudFile = null;

    /**
     * Stays null until startLoading builds it and is reset to null when the path escapes the cloud
     * folder, so the result intent can carry a null path.
     */
    private String mFileDestinationPath = null;

    private TextView mFileNameLabel = null;
    private TextView mFileSizeLabel = null;
    private ImageView mFileIcon = null;
    private TextView mProgressText = null;
    private CloudStorageProgressBar mProgressBar = null;
    private Button mButton = null;
    private File mDestinationFile;

    /**
     * Handle of the running download, or null when none runs; cleared on completion, auth error or
     * cancel so a later cancel is not sent to an operation already over.
     */
    private CloudOperation mFileOp = null;
    private ClickMainTabReceiver mClickMainTabReceiver;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before validation so that even when onFileIntent finishes the screen,
        // onDestroy still finds a non-null receiver to unregister.
        mClickMainTabReceiver = new ClickMainTabReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "com.ringcentralapp.android.intent.action.ACTION_CLICK_MAIN_TAB_TO_FINISH");
        registerReceiver(mClickMainTabReceiver, intentFilter);

        // Views are inflated before validation because buildLayout and the cancel button need
        // them; the short-circuit && runs buildLayout only after the intent checks pass, and
        // loading starts only when both return true.
        createLayout();

        if (onFileIntent(getIntent()) && buildLayout()) {

            startLoading();
        }

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stops a download still running so its callbacks no longer act on this screen; a failing
        // cancel is swallowed and the handle is cleared either way.
        if (mFileOp != null) {

            try {

                mFileOp.cancel();
            } catch (Throwable error) {

            } finally {

                mFileOp = null;
            }
        }

        if (mClickMainTabReceiver != null) {
            unregisterReceiver(mClickMainTabReceiver);
            mClickMainTabReceiver = null;
        }
    }

    /**
     * Checks in order: intent present, identifier extra present, identifier resolves to a file,
     * file's account exists and is linked. The first failed check finishes with INTERNAL_ERROR, or
     * INVALID_STATE_ERROR for the account, and returns false; only a full pass sets mCloudFile and
     * returns true.
     */
    private boolean onFileIntent(final Intent intent) {

        boolean result = false;

        if (intent == null) {

            MktLog.e(LOG_TAG, "Intent is null");
            finish(CloudStorageResult.INTERNAL_ERROR);
        } else {

            mFileId = intent
                    .getParcelableExtra("com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG");

            if (mFileId == null) {

                MktLog.e(LOG_TAG, "File identifier is missed.");
                finish(CloudStorageResult.INTERNAL_ERROR);
            } else {
                mCloudFile = mFileId.getFile();
                if (mCloudFile == null) {
                    MktLog.e(LOG_TAG, "Cloud file is null.");
                    finish(CloudStorageResult.INTERNAL_ERROR);
                } else {
                    CloudAccount cloudAccount = mCloudFile.getAccount();
                    if (cloudAccount == null || !cloudAccount.isLinked()) {
                        MktLog.e(LOG_TAG,
                                "Invalid account state.");
                        finish(CloudStorageResult.INVALID_STATE_ERROR);
                    } else
                        result = true;
                }
            }
        }

        return result;
    }

    /**
     * Builds the target as attachment path, "cloud", then the file name, and rejects names that
     * resolve outside that folder. It then prepares the folder, removes an older copy and starts
     * the download. Anything thrown to the outer catch, such as an IOException from the canonical
     * path check, ends the screen with LOCAL_STORAGE_ERROR.
     */
    private void startLoading() {

        try {

            final String cloudFolderPath = FileUtils
                    .getAttachmentPath(this)
                    + File.separator
                    + "cloud";
            // The remote name goes into the path as is; a name like "../x" resolves one level
            // above "cloud", which isInsideFolder below rejects.
            mFileDestinationPath = cloudFolderPath
                    + File.separator
                    + mCloudFile
                    .getName();
            MktLog.i(LOG_TAG, "startLoading : Path(" + mFileDestinationPath + ")");
            mDestinationFile = new File(mFileDestinationPath);

            if (mDestinationFile == null) {
                MktLog.e(LOG_TAG, "startLoading : destination file is null");
                finish(CloudStorageResult.LOCAL_STORAGE_ERROR);
            } else if (!isInsideFolder(new File(cloudFolderPath), mDestinationFile)) {
                MktLog.e(LOG_TAG, "startLoading : destination file is outside of the cloud folder");
                // Both path fields are cleared so the result intent does not report the rejected
                // location.
                mFileDestinationPath = null;
                mDestinationFile = null;
                finish(CloudStorageResult.LOCAL_STORAGE_ERROR);
            } else {

                // Missing parent folders are created; a failure is only logged and loading goes
                // on.
                if ((mDestinationFile.getParentFile() == null)
                        || (!mDestinationFile.getParentFile().exists())) {
                    try {
                        mDestinationFile.getParentFile().mkdirs();
                    } catch (Exception error) {
                        MktLog.w(LOG_TAG, "startLoading : create parents error : " + error.toString());
                    }
                }

                // An existing file with the same name is deleted first so the download writes a
                // fresh one; a failed delete is only logged.
                if (mDestinationFile.exists()) {
                    try {
                        mDestinationFile.delete();
                    } catch (Exception error) {
                        MktLog.w(LOG_TAG, "startLoading : delete previous file error : " + error.toString());
                    }
                }

                try {
                    mFileOp = mCloudFile.download(mDestinationFile,
                            new CloudFile.DownloadListener() {

                                @Override
                                public void onProgress(
                                        final CloudFile file,
                                        final File destinationFile,
                                        final int percent) {

                                    // Progress for a different file object, or arriving after
                                    // finishing began, is dropped.
                                    if ((file == mCloudFile)
                                            && (!isFinishing())) {

                                        setProgressInBar(percent);
                                    }
                                }

                                @Override
                                public void onDownload(
                                        final CloudFile file,
                                        final File destinationFile,
                                        final CloudStorageResult result) {
                                    // With encryption on in the user settings, the saved file is
                                    // passed to the encrypting migrator built from the attachment
                                    // path and the in-memory master key. This runs on every
                                    // onDownload call, before the identity check below and
                                    // whatever the result.
                                    if (CurrentUserSettings.getSettings().isEncrypted()) {
                                        final FilesMigrator migrator = FilesMigrator
                                                .getEncryptorMigrator(FileUtils
                                                        .getAttachmentPath(CloudStorageFileLoadingActivity.this), MasterKeyProvider.getMasterKeyFromMemory());
                                        migrator.processSingleFile(destinationFile);
                                    }


                                    if ((file == mCloudFile)
                                            && (!isFinishing())) {

                                        // Cleared before finishing so onDestroy does not cancel an
                                        // operation that has already completed.
                                        mFileOp = null;

                                        MktLog.i(LOG_TAG,
                                                "onDownload : result : "
                                                        + (result == null ? "null"
                                                        : result.name()));

                                        // The storage result is passed through unchanged,
                                        // including null.
                                        finish(result);
                                    }
                                }

                                @Override
                                public void onRecoverableAuthErrorViaDialog(
                                        final CloudFile file,
                                        final File destinationFile,
                                        final Exception error) {

                                    if ((file == mCloudFile)
                                            && (!isFinishing())) {

                                        mFileOp = null;

                                        // Stays false unless a recovery dialog was obtained and
                                        // shown; the dialog gets this activity and request code 2,
                                        // which onActivityResult handles, and the screen stays
                                        // open meanwhile.
                                        boolean errorPopupShowed = false;

                                        try {

                                            // request code 2: auth recovery via dialog
                                            Dialog dialog = file
                                                    .getAccount()
                                                    .getStorage()
                                                    .getAuthRecoveringDialog(
                                                            error,
                                                            CloudStorageFileLoadingActivity.this,
                                                            2);
                                            if (dialog != null) {

                                                dialog.show();

                                                errorPopupShowed = true;
                                            }

                                        } catch (Throwable dialogError) {

                                            MktLog.e(LOG_TAG,
                                                    "onRecoverableAuthErrorViaDialog : error : "
                                                            + dialogError
                                                            .toString(),
                                                    dialogError);
                                        }

                                        // With no dialog shown, including when building or showing
                                        // it threw, the screen ends with SERVICE_UNAVAILABLE.
                                        if (!errorPopupShowed) {

                                            finish(CloudStorageResult.SERVICE_UNAVAILABLE);
                                        }
                                    }
                                }

                                @Override
                                public void onRecoverableAuthErrorViaActivity(
                                        final CloudFile file,
                                        final File destinationFile,
                                        final Exception error) {

                                    // Unlike the dialog path, the handle is cleared even when the
                                    // callback is for another file or the screen is already
                                    // finishing.
                                    mFileOp = null;

                                    if ((file == mCloudFile)
                                            && (!isFinishing())) {

                                        mFileOp = null;

                                        boolean errorPopupShowed = false;

                                        // A null recovery intent means nothing is started and the
                                        // check below ends the screen with SERVICE_UNAVAILABLE.
                                        Intent intent = file
                                                .getAccount()
                                                .getStorage()
                                                .getAuthRecoveringIntent(error);

                                        if (intent != null) {

                                            try {

                                                // request code 3: auth recovery via activity
                                                startActivityForResult(intent,
                                                        3);

                                                // Set only when startActivityForResult returned
                                                // without throwing; the outcome arrives later as
                                                // request code 3.
                                                errorPopupShowed = true;
                                            } catch (Throwable activityError) {

                                                MktLog.e(LOG_TAG,
                                                        "onRecoverableAuthErrorViaActivity : error : "
                                                                + activityError
                                                                .toString(),
                                                        activityError);
                                            }
                                        }

                                        if (!errorPopupShowed) {

                                            finish(CloudStorageResult.SERVICE_UNAVAILABLE);
                                        }
                                    }
                                }
                            });

                } catch (Throwable error) {

                    // Reached when download() itself throws; this ends with INTERNAL_ERROR, unlike
                    // the outer catch's LOCAL_STORAGE_ERROR.
                    MktLog.e(LOG_TAG,
                            "onActivityResult : selection; file operation error : "
                                    + error.toString(), error);

                    finish(CloudStorageResult.INTERNAL_ERROR);
                    mFileOp = null;
                }
            }
        } catch (Throwable error) {

            MktLog.e(LOG_TAG, "startLoading : exception : " + error.toString(),
                    error);

            finish(CloudStorageResult.LOCAL_STORAGE_ERROR);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. A trailing separator is added so a sibling like "/a/cloud2/x" does not match folder
     * "/a/cloud", and the length test rejects the folder itself. Example: "/a/cloud/" is a prefix
     * of "/a/cloud/x.pdf", which is longer, so it returns true. Throws IOException when a
     * canonical path cannot be built.
     */
    private static boolean isInsideFolder(final File folder, final File file) throws java.io.IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return filePath.startsWith(folderPath) && filePath.length() > folderPath.length();
    }

    private void createLayout() {
        closeSwipeFeature();
        setContentView(R.layout.cloud_storage_file_loading_layout);

        mFileNameLabel = (TextView) findViewById(R.id.cloud_storage_file_loading_file_name);

        mFileSizeLabel = (TextView) findViewById(R.id.cloud_storage_file_loading_file_size);

        mFileIcon = (ImageView) findViewById(R.id.cloud_storage_file_loading_icon);

        mProgressBar = (CloudStorageProgressBar) findViewById(R.id.cloud_storage_file_progress_bar);
        mProgressText = (TextView) findViewById(R.id.cloud_storage_file_progress_value);

        mButton = (Button) findViewById(R.id.cloud_storage_file_progress_button);

        // Ignored once finishing has begun; otherwise stops the running download, if any, and ends
        // with CANCELED.
        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (!isFinishing()) {

                    if (mFileOp != null) {

                        try {

                            mFileOp.cancel();
                        } catch (Throwable error) {

                        } finally {

                            mFileOp = null;
                        }
                    }

                    finish(CloudStorageResult.CANCELED);
                }
            }

        });
    }

    /**
     * Fills name, readable size (empty text when the formatter gives null), zero progress and a
     * type icon. Any exception finishes with INTERNAL_ERROR and returns false, which keeps
     * onCreate from starting the download.
     */
    private boolean buildLayout() {
        boolean result = false;

        try {

            mFileNameLabel.setText(mCloudFile.getName());

            String sizeString = FileUtils
                    .readableFileSize(mCloudFile.getSize());
            if (sizeString == null) {
                sizeString = "";
            }
            mFileSizeLabel.setText(sizeString);

            setProgressInBar(0);

            // set icon
            boolean extFlag = false;
            String extString = mCloudFile.getExtension();
            if (extString == null) {
                extString = "";
            }
            // Defaults to supported if the support check throws, so the icon lookup below is still
            // tried.
            boolean isSupported = true;
            try {
                isSupported = FaxOutUtils.isFileTypeSupported(extString);
            } catch (Throwable error) {
            }

            // The drawable comes from FILE_DRAWABLE keyed by the extension's number; an
            // unsupported type or any exception in the lookup leaves extFlag false and selects the
            // unsupported-file icon.
            int extNum = 0;

            if (isSupported) {
                try {
                    extNum = FaxOutDocumentType.FILE_DRAWABLE.get(FaxOutUtils.getExtensionNameNum(extString));
                    extFlag = true;
                } catch (Throwable error) {
                    extFlag = false;
                }
            }
            if (!extFlag) {
                extNum = R.drawable.icon_fax_file_unsupported;
            }
            mFileIcon.setImageResource(extNum);

            result = true;
        } catch (Throwable error) {

            MktLog.e(LOG_TAG, "buildLayout : error : " + error.toString(),
                    error);

            finish(CloudStorageResult.INTERNAL_ERROR);
        }

        return result;
    }

    /**
     * Receives 0 from buildLayout and the percent from onProgress; label and bar always show the
     * same value, for example "37%" with bar progress 37.
     */
    private void setProgressInBar(final int progress) {
        mProgressText.setText(progress + "%");
        mProgressBar.setProgress(progress);
    }

    /**
     * Records the result and finishes only once; calls after finishing began are ignored, so the
     * first outcome wins, e.g. a cancel click followed by a late onDownload keeps CANCELED.
     */
    private void finish(final CloudStorageResult result) {

        if (!isFinishing()) {
            setResult(result);
            finish();
        }
    }

    /**
     * The result code is always RESULT_OK; the real outcome travels in the result extra, along
     * with the file identifier when known and the local path, which may be null.
     */
    private void setResult(final CloudStorageResult result) {
        MktLog.i(LOG_TAG,
                "setResult : " + (result == null ? "null" : result.name()));

        Intent intent = new Intent();

        intent.putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable) result);
        if (mFileId != null) {
            intent.putExtra("com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG", mFileId);
        }
        intent.putExtra("com.lorsatec.android.cloud.storage.CloudFile.LOCAL_FILE_PATH_INTENT_EXTRA_TAG",
                mFileDestinationPath);

        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {

        // Both auth recovery paths end the screen here without restarting the download: RESULT_OK
        // gives CANCELED and any other result code gives SERVICE_UNAVAILABLE.
        if ((requestCode == 2)
                || (requestCode == 3)) {

            MktLog.w(LOG_TAG, "onActivityResult : REQUEST_AUTH_VIA_***");

            if (resultCode == RESULT_OK) {

                MktLog.i(LOG_TAG, "onActivityResult : REQUEST_AUTH_VIA_***: OK");

                finish(CloudStorageResult.CANCELED);
            } else {

                MktLog.w(LOG_TAG, "onActivityResult : REQUEST_AUTH_VIA_***: "
                        + resultCode);

                finish(CloudStorageResult.SERVICE_UNAVAILABLE);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Lets another part of the app close this screen by broadcasting the main-tab action; the
     * screen then ends with FINISH_BY_USER.
     */
    private class ClickMainTabReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ringcentralapp.android.intent.action.ACTION_CLICK_MAIN_TAB_TO_FINISH".equals(intent.getAction())) {
                finish(CloudStorageResult.FINISH_BY_USER);
            }
        }
    }

    /**
     * Touches whose coordinates lie outside the decor view's hit rectangle are reported as handled
     * and never reach any view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Rect touchRect = new Rect();
        getWindow().getDecorView().getHitRect(touchRect);
        if (!touchRect.contains((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
