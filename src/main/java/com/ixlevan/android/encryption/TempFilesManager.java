/*
 * A process-wide singleton that runs temp-file tasks one at a time on a single background thread,
 * keeping each submitted Future paired with its task in mTasks. postGetTempFileTask cancels
 * earlier tasks, shows a progress dialog for large files, decrypts the file to a temp copy and
 * delivers it through the Handler. postCleanTempFilesTask re-encrypts edited temp copies over
 * their originals. mTempFiles records each temp copy's modification time right after decryption,
 * and the cleaner uses that record to tell edited copies from untouched ones. The public methods
 * are synchronized on the instance.
 */
package com.ixlevan.android.encryption;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ringcentralapp.android.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.SecretKey;

/**
 * Cleans temp files in attachment and messages folders and creates temp files upon necessity.
 */
public class TempFilesManager {
    private static String TAG = "TempFilesManager";
    private static TempFilesManager instance;

    /**
     * A single thread means queued tasks run in the order submitted and never at the same time.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private final Map<Future, ITempFileTask> mTasks = new HashMap<>();
    /**
     * Built without an explicit looper, so it binds to the looper of the thread that first calls
     * getInstance. Callbacks are delivered on that thread.
     */
    private final Handler mHandler = new Handler();
    private ProgressDialog mWaitDialog;
    /**
     * Maps a temp file's absolute path to its lastModified value taken just after decryption.
     */
    private Map<String, Long> mTempFiles = new HashMap<>();

    public static synchronized TempFilesManager getInstance() {
        if (instance == null) {
            instance = new TempFilesManager();
        }

        return instance;
    }

    private TempFilesManager() {
    }

    /**
     * Cancels previous tasks if any and schedules new cleaning task.
     */
    public synchronized void postCleanTempFilesTask(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        MktLog.d(TAG, "postCleanTempFilesTask");
        cancelPreviousTasks();

        // Earlier tasks are cancelled with cancel(false), which does not interrupt them, so a task
        // already running still completes.
        TempFilesCleaner cleaner = new TempFilesCleaner(context);
        mTasks.put(mExecutorService.submit(cleaner), cleaner);
    }

    /**
     * Cancels creating other temp files tasks and schedules new decryption task.
     *
     * @param context  context of application
     * @param file     original file to decrypt
     * @param callback callback for delivering the file to show
     */
    public synchronized void postGetTempFileTask(Context context, File file, DecryptionCallback callback) {
        MktLog.d(TAG, "postGetTempFileTask " + file.getAbsolutePath());
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (file == null) {
            throw new IllegalArgumentException("file");
        }

        if (!file.exists()) {
            throw new IllegalArgumentException("file not exists " + file.getAbsolutePath());
        }

        if (callback == null) {
            throw new IllegalArgumentException("callback");
        }

        // With encryption off, no task is queued. The callback runs at once, on the caller's
        // thread, with the original file.
        if (!CurrentUserSettings.getSettings(context).isEncrypted()) {
            callback.run(file);
            return;
        }

        cancelPreviousTasks();

        // The dialog is rebuilt on every call, using the context passed in.
        createWaitDialogIfNeeded(context);

        long fileSize = file.length();
        // if file more than 512K then showing dialog
        if (fileSize > 512 * 1024 && !mWaitDialog.isShowing()) {
            mWaitDialog.show();
        }

        // The master key is read from memory now. The task's constructor throws if it is null.
        DecryptorToTempFile decryptorToTempFile = new DecryptorToTempFile(context, file, MasterKeyProvider.getMasterKeyFromMemory(), callback);
        mTasks.put(mExecutorService.submit(decryptorToTempFile), decryptorToTempFile);
    }

    /**
     * Cancels all scheduled decryptions.
     */
    public synchronized void cancelCreationTmpFileTasks() {
        MktLog.d(TAG, "cancelCreationTmpFileTasks");
        Set<Map.Entry<Future, ITempFileTask>> set = mTasks.entrySet();
        for (Map.Entry<Future, ITempFileTask> entry : set) {
            if (entry.getValue().isCreatingTmpFileTask()) {
                entry.getKey().cancel(false);
                entry.getValue().cancel();
                mTasks.remove(entry.getKey());
            }
        }

        safeDismissWaitDialog();
    }

    private void createWaitDialogIfNeeded(Context context) {
        // The old dialog is dismissed before its reference is replaced, so it cannot stay on
        // screen with nothing left to close it.
        safeDismissWaitDialog();

        mWaitDialog = new ProgressDialog(context);
        mWaitDialog.setMessage(context.getResources().getString(R.string.please_wait_unencryption));
        mWaitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelCreationTmpFileTasks();
            }
        });
    }

    private void cancelPreviousTasks() {
        Set<Map.Entry<Future, ITempFileTask>> set = mTasks.entrySet();
        for (Map.Entry<Future, ITempFileTask> entry : set) {
            // Future.cancel(false) leaves a running task running. The task's own cancel flag is
            // what stops a finished decryption from calling back.
            entry.getKey().cancel(false);
            entry.getValue().cancel();
        }

        // Emptying the map after the loop avoids changing it during iteration.
        mTasks.clear();
        safeDismissWaitDialog();
    }

    private void safeDismissWaitDialog() {
        // A null or already hidden dialog is ignored.
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
    }

    public interface DecryptionCallback {
        /**
         * @param tempFile decrypted temp file to show.
         */
        public void run(File tempFile);
    }

    private class DecryptorToTempFile implements ITempFileTask, Runnable {
        private final DecryptionCallback mCallback;
        private final File mFile;
        UnencryptedTempFilesOperator mOperator;

        /**
         * Volatile because cancel sets it on the caller's thread while the posted Runnable reads
         * it on the Handler's thread.
         */
        private volatile boolean mCancelled = false;

        public DecryptorToTempFile(Context context, File file, SecretKey masterKey, DecryptionCallback callback) {
            if (callback == null) {
                throw new IllegalArgumentException("callback");
            }
            if (file == null) {
                throw new IllegalArgumentException("file");
            }
            if (context == null) {
                throw new IllegalArgumentException("context");
            }
            if (masterKey == null) {
                throw new IllegalArgumentException("masterKey");
            }

            mCallback = callback;
            mFile = file;

            // The operator's root is the file's own parent folder, so the prefix check in
            // getUnencryptedFile always passes. The temp copy goes under that folder's tmp
            // subfolder.
            mOperator = new UnencryptedTempFilesOperator(file.getParentFile(), masterKey);
        }

        @Override
        public void run() {
            MktLog.d(TAG, "decription started " + mFile.getAbsolutePath());
            try {
                final File tempFile = mOperator.getUnencryptedFile(mFile.getAbsolutePath());
                // Recorded right after decryption, so any later edit to the copy changes
                // lastModified and makes the cleaner re-encrypt it.
                mTempFiles.put(tempFile.getAbsolutePath(), tempFile.lastModified());
                MktLog.d(TAG, "decription finished " + tempFile.getAbsolutePath());

                // Cancellation is checked on the Handler's thread. A task cancelled after
                // decryption still leaves the temp file on disk, but does not dismiss the dialog
                // or call back.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCancelled) {
                            safeDismissWaitDialog();

                            mCallback.run(tempFile);
                        }
                    }
                });
            } catch (IOException e) {
                MktLog.e(TAG, "Error decrypting file", e);
            }
        }

        @Override
        public boolean isCreatingTmpFileTask() {
            return true;
        }

        @Override
        public void cancel() {
            mCancelled = true;
        }
    }

    /**
     * Lets cancellation tell decryption tasks, which report true, apart from the cleaner, which
     * reports false.
     */
    private interface ITempFileTask {
        boolean isCreatingTmpFileTask();

        void cancel();
    }

    private class TempFilesCleaner implements ITempFileTask, Runnable {
        private final Context mContext;

        public TempFilesCleaner(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context");
            }
            mContext = context;
        }

        @Override
        public void run() {
            MktLog.d(TAG, "cleaning files started");
            // Runs the re-encryption for both the documents folder and the messages folder, then
            // forgets every recorded timestamp.
            UnencryptedTempFilesOperator.copyTempFilesToOriginalFolders(mContext, mTempFiles);
            mTempFiles.clear();
            MktLog.d(TAG, "cleaning files finished");
        }

        @Override
        public boolean isCreatingTmpFileTask() {
            return false;
        }

        /**
         * Has no cancel flag, so a cleaner that has started always runs to the end.
         */
        @Override
        public void cancel() {
        }
    }

}
