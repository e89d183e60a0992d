/*
 * Encrypts one file on a worker thread, then runs the caller's callback on the thread that built
 * the object, through the Handler created in the constructor. Whether to encrypt at all is read
 * once from the current user's settings at construction. When it is off, the callback runs at
 * once. If requested, a wait dialog is shown for large files and dismissed in the posted runnable.
 * stopProcessing only suppresses callbacks that have not run yet.
 */
package com.ixlevan.android.encryption;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ringcentralapp.android.R;

import java.io.File;

public class AsyncFilesEncryptor {
    private static String TAG = "AsyncFilesEncryptor";
    private ProgressDialog mWaitDialog;
    private Handler mHandler;
    /**
     * Volatile so a stop set on any thread is seen when the posted runnable checks it.
     */
    private volatile boolean mStopProcessing;
    private final boolean mShowWaitDialog;

    private boolean mFileEncrypted;

    /**
     * Async processing file.
     *
     * @param context        context
     * @param showWaitDialog if true a wait dialog is shown while big files are processed
     */
    public AsyncFilesEncryptor(Context context, boolean showWaitDialog) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        // A Handler built without a Looper binds to the constructing thread's Looper, so construct
        // this on a thread that has one; every post-encryption callback runs there.
        mHandler = new Handler();
        mWaitDialog = new ProgressDialog(context);
        mWaitDialog.setMessage(context.getResources().getString(R.string.please_wait_unencryption));

        mFileEncrypted = CurrentUserSettings.getSettings(context).isEncrypted();
        mStopProcessing = false;

        mShowWaitDialog = showWaitDialog;
    }

    /**
     * Stop current processing; pending callbacks are not invoked.
     */
    public void stopProcessing() {
        mStopProcessing = true;
        MktLog.d(TAG, "stopProcessing");
    }

    public void processEncryptAsync(final File fileToMigrate, final EncryptionCallback callback) {
        MktLog.d(TAG, "processing file " + fileToMigrate.getAbsolutePath());
        // With encryption off, no thread starts and the callback runs synchronously on the
        // caller's thread before this method returns.
        if (!mFileEncrypted) {
            callback.run();
            return;
        }


        long fileSize = fileToMigrate.length();
        final boolean z;
        // The threshold is 512 * 1024 = 524,288 bytes: a 600 KB file shows the dialog, while a
        // file of exactly 512 KB does not.
        if (mShowWaitDialog && mFileEncrypted && fileSize > 512 * 1024) {
            mWaitDialog.show();
            z = true;
        } else {
            z = false;
        }


        new Thread(new Runnable() {
            public void run() {
                FilesMigrator migrator = FilesMigrator.getEncryptorMigrator(
                        fileToMigrate.getParent(),
                        MasterKeyProvider.getMasterKeyFromMemory());
                migrator.processSingleFile(fileToMigrate);
                mHandler.post(new Runnable() {
                    public void run() {
                        MktLog.d(TAG, "callback invoked " + fileToMigrate.getAbsolutePath());
                        if (z)
                            mWaitDialog.dismiss();

                        // After a stop the file is still encrypted and the dialog still dismissed;
                        // only the callback is skipped.
                        if (!mStopProcessing) {
                            callback.run();
                        }
                    }
                });
            }
        }).start();
    }

    public interface EncryptionCallback {
        void run();
    }


}
