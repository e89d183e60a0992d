/*
 * Downloads one GoogleDrive file into a local file on an AsyncTask and reports the outcome to a
 * DownloadListener. The constructor resolves the account and the UI handler, and execute either
 * reports an early error or starts the task. The task gets an auth token, builds a Drive client
 * and GETs the file's download link. It streams the body into the destination and sends throttled
 * progress through the handler. onPostExecute hands the result to onTaskCompletion, which unlinks
 * the account on authorization failures and then notifies the listener. The flags mActive and
 * mCanceled, shared with the worker thread, let the listener receive at most one result and none
 * after cancel.
 */
package com.lorsatec.android.cloud.storage.googledrive;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** This operation downloads a file from GoogleDrive to the specified destination file. Not available for folders. */
public class GoogleDriveDownloadCloudOperation implements CloudOperation {
    private static final String TAG = "[RC]GoogleDriveDownloadCloudOperation";

    /** The account providing access to GoogleDrive. */
    private GoogleDriveCloudAccount mAccount;
    /** The GoogleDrive file to download. */
    private GoogleDriveCloudFile mFile;
    /** The file to write to. */
    private File mDestination;
    /** The listener for this operation. */
    private CloudFile.DownloadListener mListener;
    /** Indicates whether this operation is active. */
    private boolean mActive = true;
    /** A handler that posts the results to the UI thread of the activity. */
    private Handler mHandler;
    /** Indicates that creation of this operation failed. */
    private boolean mFailed;
    /** Indicates that this operation has been canceled. */
    private boolean mCanceled;

    /** The asynchronous task that does the actual work. */
    GoogleDriveDownloadTask mTask;

    /**
     * @param file
     *            The GoogleDrive file to download.
     * @param destination
     *            The file to write to.
     * @param listener
     *            The listener for this operation.
     */
    GoogleDriveDownloadCloudOperation(GoogleDriveCloudFile file, File destination,
            CloudFile.DownloadListener listener) {
        mFile = file;
        mDestination = destination;
        mListener = listener;

        // A failure casting the account to a Drive account or getting the UI handler is swallowed
        // here; the operation is only marked failed, so execute later reports INVALID_STATE_ERROR.
        try {
            mAccount = (GoogleDriveCloudAccount) file.getAccount();
            mHandler = mAccount.getGoogleDriveStorage().getUIHandler();
        } catch (Throwable ex) {
            mAccount = null;
            mHandler = null;
        }

        if (mAccount == null || mHandler == null) {
            mFailed = true;
        }
    }

    /** Executes this operation. */
    void execute() {
        MktLog.v(TAG, "execute : " + mFile.toString());

        // A failed construction is reported synchronously with post=false, because mHandler may be
        // null then; the other early errors below are posted to the UI thread.
        if (mFailed) {
            onCompletion(false, CloudStorageResult.INVALID_STATE_ERROR, null);

        } else if (!mActive || mCanceled) {
            // A canceled or already completed operation returns without notifying the listener at
            // all.
            return;

        } else if (!mAccount.isLinked()) {
            onCompletion(true, CloudStorageResult.NOT_LINKED, null);

        } else if (mFile.isFolder()) {
            // Folders have no content to download, so they are rejected before any network work.
            onCompletion(true, CloudStorageResult.INTERNAL_ERROR, null);

        } else {
            try {
                // The task gets a back-reference to this operation to read its fields and report
                // back, and mTask is kept so cancel can stop it.
                mTask = new GoogleDriveDownloadTask(this);
                mTask.execute();
            } catch (Throwable ex) {
                MktLog.e(TAG, "execute : error : " + ex.toString(), ex);

                onCompletion(true, CloudStorageResult.INTERNAL_ERROR, null);
            }
        }
    }

    /**
     * This method is called when the download by this operation completed. The result is either posted to the UI thread
     * of the activity or delivered directly.
     * 
     * @param result
     *            The result of the operation.
     */
    private void onCompletion(boolean post, final CloudStorageResult result, final Exception ex) {
        MktLog.v(TAG, "onCompletion : result " + result.name());

        // This guard is what limits the listener to one result and none after cancel; clearing
        // mActive also makes isInProgress return false from here on.
        if (mActive && !mCanceled) {
            mActive = false;

            // With post=true and no handler, no callback is delivered, but the operation still
            // becomes inactive.
            if (post) {
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                notifyListener(mListener, mFile, mDestination, result, ex);
                            } catch (Throwable th) {
                                MktLog.w(TAG, "onCompletion : error : " + th.toString(), th);
                            }
                        }
                    });
                }

            } else {
                try {
                    notifyListener(mListener, mFile, mDestination, result, ex);
                } catch (Throwable th) {
                    MktLog.w(TAG, "onCompletion : error : " + th.toString(), th);
                }
            }
        }
    }

    private static void notifyListener(CloudFile.DownloadListener listener, CloudFile file, File destination,
            CloudStorageResult result, Exception ex) {
        // Only PROVIDER_ERROR with an attached exception is routed to a recovery callback:
        // user-recoverable auth errors go to the activity callback, and Play Services availability
        // errors go to the dialog callback. If that callback throws, control falls through so
        // onDownload still delivers the result.
        if (result == CloudStorageResult.PROVIDER_ERROR && ex != null) {
            if (ex instanceof UserRecoverableAuthException || ex instanceof UserRecoverableAuthIOException) {
                try {
                    listener.onRecoverableAuthErrorViaActivity(file, destination, ex);
                    return;
                } catch (Throwable th) {
                    MktLog.w(TAG, "onRecoverableAuthErrorViaActivity : error : " + th.toString(),
                            th);
                }
            } else if (ex instanceof GooglePlayServicesAvailabilityException) {
                try {
                    listener.onRecoverableAuthErrorViaDialog(file, destination, ex);
                    return;
                } catch (Throwable th) {
                    MktLog.w(TAG, "onRecoverableAuthErrorViaActivity : error : " + th.toString(),
                            th);
                }
            }
        }

        try {
            listener.onDownload(file, destination, result);
        } catch (Throwable th) {
            MktLog.w(TAG, "onDownload : error : " + th.toString(), th);
        }
    }

    /** Called when the asynchronous task that does the work completes. */
    private void onTaskCompletion(CloudStorageResult result, Exception ex) {
        // Called on the UI thread from onPostExecute, so the result is delivered directly with
        // post=false. Results showing the account lost authorization first trigger onAuthOpError
        // on the account.
        if (mActive && !mCanceled) {
            if (result == CloudStorageResult.NOT_LINKED || result == CloudStorageResult.UNAUTHORIZED
                    || result == CloudStorageResult.APPLICATION_DISABLED) {
                MktLog.w(TAG, "onTaskCompletion : unlink : " + result.name());

                if (mAccount != null) {
                    mAccount.onAuthOpError();
                }
            }

            onCompletion(false, result, ex);
        }
    }

    @Override
    public boolean isInProgress() {
        // Every path that clears mActive requires mCanceled to be false, so after cancel this
        // keeps returning true.
        return mActive;
    }

    /**
     * Called from the worker thread; the state check happens only when posting, so an update
     * queued just before completion may still run after the listener got its result.
     */
    public void onGoogleDriveProgress(final int percent) {
        if (mActive && !mCanceled && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mListener.onProgress(mFile, mDestination, percent);
                    } catch (Throwable th) {
                        MktLog.w(TAG, "onGoogleDriveProgress : error : " + th.toString(), th);
                    }
                }
            });
        }
    }

    /** Sets the flag indicating that this operation must stop, if possible. */
    @Override
    public void cancel() {
        // Only the first call acts. cancel(true) may interrupt the worker thread, and the read
        // loop also polls mCanceled. No result is delivered to the listener for a canceled
        // operation.
        if (!mCanceled) {
            mCanceled = true;
            MktLog.v(TAG, "cancel : " + mFile.toString());
            try {
                if (mTask != null) {
                    mTask.cancel(true);
                }
            } catch (Throwable ex) {
                MktLog.v(TAG, "cancel : error : " + ex.toString());
            }
        }
    }

    /** An asynchronous task that does the actual work. */
    private static class GoogleDriveDownloadTask extends AsyncTask<Void, Void, Void> {
        /** The download operation that created this task. */
        private GoogleDriveDownloadCloudOperation mOp;

        /** The completion result. */
        private CloudStorageResult mResult = CloudStorageResult.CANCELED;
        /** The exception thrown during the operation. */
        private Exception mException;

        /**
         * Opened only inside doInBackground and closed in its finally block.
         */
        private FileOutputStream outputStream;
        /**
         * elapsedRealtime of the last progress report; starting at 0 makes the first check pass
         * once the device has been up for more than a second.
         */
        private long mLastNotificationTime;
        /**
         * Last reported percent, used by both estimators: as the base of the 5% steps when the
         * size is unknown, and to skip repeated values when it is known.
         */
        private int mLastNotificationValue;

        GoogleDriveDownloadTask(GoogleDriveDownloadCloudOperation op) {
            mOp = op;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                // Skips all network work when the task or operation was stopped before the
                // background thread started; mResult then stays CANCELED.
                if (isCancelled() || !mOp.mActive || mOp.mCanceled) {
                    return null;
                }
            } catch (Throwable th) {
            }

            InputStream inputStream = null;
            try {
                // The credential is limited to the read-only Drive scope. getToken is called
                // eagerly so auth problems surface here as GoogleAuthException subclasses, which
                // are caught below as PROVIDER_ERROR and passed to the listener.
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(mOp.mAccount
                        .getGoogleDriveStorage().getContext(), "https://www.googleapis.com/auth/drive.readonly");

                credential.setSelectedAccountName(mOp.mAccount.getEmail());
                GoogleAuthUtil.getToken(mOp.mAccount.getGoogleDriveStorage().getContext(), mOp.mAccount.getEmail(),
                        credential.getScope());

                Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                        .build();

                if (drive == null) {
                    MktLog.v(TAG, "GoogleDriveDownloadTask : service is null");

                    mResult = CloudStorageResult.INTERNAL_ERROR;
                    return null;
                }

                // The download link and size come from the file's metadata; the size is only a
                // fallback when the response has no usable Content-Length.
                GenericUrl downloadUrl = new GenericUrl(mOp.mFile.mDownloadLink);
                long fileSize = mOp.mFile.mSize;

                HttpRequest request = drive.getRequestFactory().buildGetRequest(downloadUrl);
                // Read timeout of 120000 ms, that is two minutes without data.
                request.setReadTimeout(120000);
                MktLog.v(TAG,
                        "GoogleDriveDownloadTask : getConnectTimeout : " + request.getConnectTimeout());
                MktLog.v(TAG,
                        "GoogleDriveDownloadTask : getReadTimeout : " + request.getReadTimeout());
                MktLog.v(TAG,
                        "GoogleDriveDownloadTask : getNumberOfRetries : " + request.getNumberOfRetries());

                // A null response or a non-success status becomes an IOException and ends as
                // NETWORK_CONNECTION_ERROR.
                HttpResponse resp = request.execute();
                if (resp == null) {
                    throw new IOException("Download file " + mOp.mFile.mName + " : Response is null");
                }

                if (!resp.isSuccessStatusCode()) {
                    throw new IOException("Download file " + mOp.mFile.mName + " : Response status "
                            + resp.getStatusCode());
                }

                try {
                    // Content-Length replaces the metadata size only when present and positive;
                    // any error reading it keeps the metadata size.
                    Long l = resp.getHeaders().getContentLength();

                    if (l != null && l.longValue() > 0) {
                        fileSize = l.longValue();
                    }
                } catch (Throwable th) {
                }

                try {
                    // Creates or truncates the destination; a stopped or failed download leaves
                    // what was written so far in place.
                    outputStream = new FileOutputStream(mOp.mDestination);

                    inputStream = resp.getContent();

                    int bufferSize = 1024;
                    byte buffer[] = new byte[bufferSize];
                    int num = 0;
                    long progress = 0;

                    // The stop conditions are polled before every 1024-byte chunk; a read
                    // returning 0 or -1 ends the loop as end of stream.
                    while (!isCancelled() && mOp.mActive && !mOp.mCanceled) {
                        num = inputStream.read(buffer);
                        if (num <= 0) {
                            break;
                        }

                        outputStream.write(buffer, 0, num);

                        progress += num;
                        // A known size gives a real percentage, and an unknown size falls back to
                        // the time-based estimate.
                        if (fileSize > 0) {
                            onProgress(progress, fileSize);
                        } else {
                            onProgress();
                        }
                    }

                } finally {
                    // Both streams are closed here even on failure, and the output is flushed
                    // before closing; errors while closing are ignored.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable th) {
                        }
                    }

                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                        } catch (Throwable th) {
                        }
                        try {
                            outputStream.close();
                        } catch (Throwable th) {
                        }
                    }
                }

                // Also reached when the loop stopped because of cancellation; that OK is then
                // dropped, since onPostExecute is skipped for a cancelled AsyncTask and
                // onTaskCompletion checks mCanceled.
                mResult = CloudStorageResult.OK;
            } catch (IOException ex) {
                // UserRecoverableAuthIOException is an IOException, so it must be checked first;
                // it is kept in mException so the listener can start the recovery activity.
                if (ex instanceof UserRecoverableAuthIOException) { // Google Drive
                    mException = ex;

                    MktLog.w(TAG, "GoogleDriveDownloadTask : auth io :" + ex.toString(), ex);

                    mResult = CloudStorageResult.PROVIDER_ERROR;
                } else {
                    MktLog.w(TAG, "GoogleDriveDownloadTask : io : " + ex.toString(), ex);

                    mResult = CloudStorageResult.NETWORK_CONNECTION_ERROR;
                }
            } catch (GoogleAuthException ex) {
                // Thrown by getToken, for example as UserRecoverableAuthException or
                // GooglePlayServicesAvailabilityException, and kept for notifyListener to choose
                // the matching recovery callback.
                mException = ex;

                MktLog.w(TAG, "GoogleDriveDownloadTask : auth :" + ex.toString(), ex);
                mResult = CloudStorageResult.PROVIDER_ERROR;

            } catch (Throwable th) {
                // Any other failure becomes INTERNAL_ERROR, and the throwable is not passed to the
                // listener.
                MktLog.w(TAG, "GoogleDriveDownloadTask : th : " + th.toString(), th);

                mResult = CloudStorageResult.INTERNAL_ERROR;
            }

            return null;
        }

        /** Reports estimated progress in 5% steps, at most once per second, when the file size is unknown. */
        public void onProgress() {
            // The check is made before adding, so values go 5, 10, … up to 90 and stop there; for
            // example, an 8-second download of unknown size reports 5 through 40.
            int nextValue = mLastNotificationValue + 5;
            if (mLastNotificationValue < 90) {
                long cTime = SystemClock.elapsedRealtime();
                if (cTime - mLastNotificationTime >= 1000) {
                    mLastNotificationTime = cTime;
                    mLastNotificationValue = nextValue;

                    MktLog.v(TAG, "onProgress : " + mLastNotificationValue + "%; notify");
                    try {
                        mOp.onGoogleDriveProgress(mLastNotificationValue);
                    } catch (Throwable th) {
                        MktLog.w(TAG, "onProgress : error : " + th.toString(), th);
                    }
                }
            }
        }

        private void onProgress(long progress, long fileSize) {
            // Clamps the byte count into the range 0 to fileSize, so the percentage stays within 0
            // to 100.
            long p = progress;
            if (p < 0) {
                p = 0;
            }

            long filesize = fileSize;

            if (p > filesize) {
                p = filesize;
            }

            boolean notify = false;
            int percent = 0;
            try {
                if (p > 0) {
                    if (filesize > 0) {
                        if (p > filesize) {
                            p = filesize;
                        }

                        // For example, 512000 bytes of 2048000 gives 100 * 512000 / 2048000 = 25.
                        percent = (int) (100 * p / filesize);

                    } else {
                        percent = 40;
                    }
                }

                long cTime = SystemClock.elapsedRealtime();

                // A report needs at least one second since the last one and a changed percent. The
                // time is reset only when a report is sent, so a repeated 25% is re-checked on the
                // next chunk.
                notify = (cTime - mLastNotificationTime >= 1000);
                if (notify) {
                    if (mLastNotificationValue != percent) {
                        mLastNotificationValue = percent;
                        mLastNotificationTime = cTime;
                    } else {
                        notify = false;
                    }
                }

                if (notify) {
                    MktLog.v(TAG, "onProgress : " + FileUtils.readableFileSize(progress) + "; "
                            + percent + "%; notify");
                    try {
                        mOp.onGoogleDriveProgress(percent);
                    } catch (Throwable th) {
                        MktLog.w(TAG, "onProgress : error : " + th.toString(), th);
                    }

                } else {
                    MktLog.v(TAG, "onProgress : " + FileUtils.readableFileSize(progress) + "; "
                            + percent + "%");
                }

            } catch (Throwable th) {
                MktLog.e(TAG, "onProgress : error : " + th.toString(), th);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground returns normally; AsyncTask skips this
            // method for a cancelled task.
            super.onPostExecute(result);

            try {
                mOp.onTaskCompletion(mResult, mException);
            } catch (Throwable th) {
                MktLog.w(TAG, "GoogleDriveDownloadTask : onPostExecute : error : " + th.toString(),
                        th);
            }
        }
    }
}
