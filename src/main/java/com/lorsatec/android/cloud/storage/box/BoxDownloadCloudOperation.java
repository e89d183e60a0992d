/*
 * Downloads one Box file to a local destination and reports progress and a single final result to
 * a DownloadListener. The constructor resolves the account and its UI handler. If either cannot be
 * resolved, the operation is marked failed. execute() checks the operation's state, authenticates
 * a BoxAndroidClient with the account token, and starts an AsyncTask. That task reads the file's
 * metadata to learn its size, then streams the download. Transfer callbacks post throttled
 * percentage updates and the outcome through the UI handler. onCompletion clears mActive so only
 * the first result reaches the listener, and cancel() sets a flag that the callbacks and
 * onCompletion check.
 */
package com.lorsatec.android.cloud.storage.box;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class BoxDownloadCloudOperation implements CloudOperation {
  /**
   * Set only by cancel(). Once true, onCompletion delivers nothing, onComplete only logs, and the
   * next onProgress call goes to onCanceled.
   */
  private boolean mCanceled;

  /**
   * Stays true until the first onCompletion call passes its guard. isInProgress() returns this
   * value.
   */
  private boolean mActive = true;
  /**
   * Set by the constructor when the account or handler could not be resolved. execute() then
   * reports INVALID_STATE_ERROR instead of touching the null fields.
   */
  private boolean mFailed;


  private BoxCloudFile mFile;
  private File mDestination;

  private CloudFile.DownloadListener mListener;
  private BoxCloudAccount mAccount;
  private Handler mHandler;
  /**
   * Throttle state for progress callbacks: the elapsedRealtime millis of the last notification and
   * the percentage it carried.
   */
  private long mLastNotificationTime;
  private int mLastNotificationValue;

  BoxDownloadCloudOperation(BoxCloudFile file, File destination, CloudFile.DownloadListener listener) {

      mFile = file;
      mDestination = destination;
      mListener = listener;

      // Any throwable from casting the account or reaching its UI handler is swallowed here. Both
      // fields are nulled, so the failure surfaces later through mFailed rather than from the
      // constructor.
      try {
          mAccount = (BoxCloudAccount) file.getAccount();
          mHandler = mAccount.getBoxStorage().getUIHandler();

      } catch (Throwable e) {
          mAccount = null;
          mHandler = null;
      }

      if (mAccount == null || mHandler == null) {
          mFailed = true;
      }

  }

  /**
   * The checks run in this order. A failed construction is reported synchronously (post false),
   * since the handler may be null. An already finished or canceled operation returns silently with
   * no callback. An unlinked account and a folder target are rejected before any network work
   * starts.
   */
  void execute() {

    MktLog.v("[RC]BoxDownloadCloudOperation", "execute : " + mFile.toString());

    if (mFailed) {
        onCompletion(false, CloudStorageResult.INVALID_STATE_ERROR);
    } else if (!mActive || mCanceled) {
        return;
    } else if (!mAccount.isLinked()) {
        onCompletion(true, CloudStorageResult.NOT_LINKED);
    } else if (mFile.isFolder()) {
        onCompletion(true, CloudStorageResult.INTERNAL_ERROR);
    } else {

        try {
            BoxOAuthToken accountAuthToken = mAccount.getAccountAuthToken();
            if (accountAuthToken == null) {
                MktLog.e("[RC]BoxDownloadCloudOperation", "execute : error : accountAuthToken is null  ");
                onCompletion(true, CloudStorageResult.INTERNAL_ERROR);
            } else {
                // The client is authenticated with the stored account token and uses a 10000 ms
                // connection timeout.
                final BoxAndroidClient boxAndroidClient = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);
                boxAndroidClient.authenticate(accountAuthToken);
                boxAndroidClient.setConnectionTimeOut(10000);
                // The Box calls run on a background thread; every onCompletion from here passes
                // true (posted to the UI handler).
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {

                        try {

                            // Metadata is fetched before the download so that mFile.mSize is set
                            // before any onProgress call divides by it. The numeric id is turned
                            // into the string the API expects by concatenation.
                            BoxFile boxFile = boxAndroidClient.getFilesManager().getFile("" + mFile.mBoxId, null);
                            mFile.mSize = boxFile.getSize().longValue();

                            boxAndroidClient.getFilesManager().downloadFile("" + mFile.mBoxId, mDestination, new IFileTransferListener() {
                                @Override
                                public void onIOException(IOException e) {
                                    // An IOException during transfer ends the operation with
                                    // NETWORK_CONNECTION_ERROR.
                                    onCompletion(true, CloudStorageResult.NETWORK_CONNECTION_ERROR);
                                }

                                @Override
                                public void onComplete(boolean status) {

                                    // A completion that arrives after cancel() or after a result
                                    // was already delivered is only logged.
                                    if (!mActive || mCanceled) {
                                        MktLog.v("[RC]BoxDownloadCloudOperation", "onComplete : canceled : status " + status);

                                    } else {
                                        if (status) {
                                            onCompletion(true, CloudStorageResult.OK);
                                        } else {
                                            MktLog.v("[RC]BoxDownloadCloudOperation", "onComplete : failed");
                                            onCompletion(true, CloudStorageResult.NOT_FOUND);
                                        }
                                    }

                                }
                                // Sets the interrupt flag on the thread running the callback and
                                // reports CANCELED. When reached from onProgress after cancel(),
                                // the onCompletion guard drops CANCELED, so the listener receives
                                // no final result. Exceptions here are ignored.
                                @Override
                                public void onCanceled() {
                                    try {
                                        Thread.currentThread().interrupt();
                                        onCompletion(true, CloudStorageResult.CANCELED);
                                    }catch (Exception e){
                                        ;//do nothing
                                    }
                                }

                                @Override
                                public void onProgress(long totalDownloaded) {

                                    if (!mActive || mCanceled) {
                                        MktLog.v("[RC]BoxDownloadCloudOperation", "onProgress : but canceled");
                                        try {
                                            onCanceled();
                                        } catch (Throwable e) {
                                            MktLog.v("[RC]BoxDownloadCloudOperation", "onProgress : canceled : cancel : error : " + e.toString());
                                        }
                                        return;
                                    }

                                    try {
                                        // Clamps the byte count to the range 0 to the size, then
                                        // computes percentage = loaded*100/size in long
                                        // arithmetic, so large files do not overflow an int.
                                        // Example: size 2000 and 500 bytes downloaded gives
                                        // 500*100/2000 = 25. A count above the size clamps to 100.
                                        int percents = 0;
                                        long loaded = totalDownloaded;

                                        if (loaded < 0) {
                                            loaded = 0;
                                        }
                                        if (loaded > mFile.getSize()) {
                                            loaded = mFile.getSize();
                                        }

                                        if (loaded > 0) {
                                            long totalSize = mFile.getSize();
                                            if (totalSize > 0) {
                                                if (loaded > totalSize) {
                                                    loaded = mFile.getSize();
                                                }
                                                percents = (int) (loaded * (long) 100 / totalSize);

                                            } else {
                                                percents = 40;
                                            }
                                        }

                                        // Notifies only if at least 1000 ms have passed since the
                                        // last notification and the percentage changed. Example:
                                        // 25% at t=5000, then 25% at t=6200, sends nothing. 30% at
                                        // t=7300 sends and resets the time. Because
                                        // mLastNotificationValue starts at 0, a 0% update is never
                                        // sent.
                                        long cTime = SystemClock.elapsedRealtime();
                                        boolean needNotify = (cTime - mLastNotificationTime >= 1000);
                                        if (needNotify) {
                                            if (mLastNotificationValue != percents) {
                                                mLastNotificationValue = percents;
                                                mLastNotificationTime = cTime;

                                            } else {
                                                needNotify = false;
                                            }
                                        }

                                        if (needNotify) {
                                            MktLog.v("[RC]BoxDownloadCloudOperation", "onProgress : " + FileUtils.readableFileSize(totalDownloaded) + "; " + percents + "%; notify");
                                            final int percentsInt = percents;
                                            if (mHandler != null) {
                                                // The listener's progress callback runs on the UI
                                                // handler's thread, not on the transfer thread.
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mListener.onProgress(mFile, mDestination, percentsInt);

                                                    }
                                                });

                                            }

                                        } else {
                                            MktLog.v("[RC]BoxDownloadCloudOperation", "onProgress : " + FileUtils.readableFileSize(totalDownloaded) + "; " + percents + "%");
                                        }

                                    } catch (Throwable e) {
                                        MktLog.e("[RC]BoxDownloadCloudOperation", "onProgress : error : " + e.toString(), e);
                                    }
                                }

                            }, null);
                        } catch (AuthFatalFailureException e) {
                            // A fatal auth failure destroys the account before reporting
                            // UNAUTHORIZED.
                            MktLog.e("[RC]BoxDownloadCloudOperation", "onProgress : error : " + e.getCause());
                            if(mAccount != null)
                                mAccount.destroy();
                            onCompletion(true, CloudStorageResult.UNAUTHORIZED);
                        } catch (Exception e) {
                            MktLog.e("[RC]BoxDownloadCloudOperation", "onProgress : error : " + e.getCause());

                            // A server 404 maps to NOT_FOUND. Any other server status, and any
                            // other exception, maps to NETWORK_CONNECTION_ERROR.
                            if (e instanceof BoxServerException) {
                                BoxServerException bServerException = (BoxServerException) e;
                                if (bServerException.getStatusCode() == 404) {
                                    onCompletion(true, CloudStorageResult.NOT_FOUND);
                                } else {
                                    onCompletion(true, CloudStorageResult.NETWORK_CONNECTION_ERROR);
                                }
                            } else {
                                onCompletion(true, CloudStorageResult.NETWORK_CONNECTION_ERROR);
                            }
                        }
                        // No onPostExecute is defined, so this Boolean is never consumed. Outcomes
                        // reach the listener only through onCompletion.
                        return true;
                    }
                }.execute();
            }
        } catch (Throwable e) {
            // Failures while building the client or starting the task are reported as
            // INTERNAL_ERROR.
            MktLog.e("[RC]BoxDownloadCloudOperation", "execute : error : " + e.toString(), e);
            onCompletion(true, CloudStorageResult.INTERNAL_ERROR);

        }

    }
  }

  /**
   * The first call wins: mActive is cleared before dispatch, so a later call, such as onComplete
   * after onIOException, returns at the guard. With post true, the listener runs via the handler;
   * with post false, it runs on the calling thread. Exceptions thrown by the listener are logged,
   * not propagated. If post is true and the handler is null, nothing is delivered, yet the
   * operation still counts as finished.
   */
  private void onCompletion(boolean post, final CloudStorageResult result) {

      MktLog.v("[RC]BoxDownloadCloudOperation", "onCompletion : result " + result.name());

    if (!mActive || mCanceled)
      return;

      mActive = false;
      if (post) {
        if (mHandler != null) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              try {
                  mListener.onDownload(mFile, mDestination, result);
              } catch (Throwable e) {
                MktLog.w("[RC]BoxDownloadCloudOperation", "onCompletion : error : " + e.toString(), e);

              }
            }
          });
        }
      } else {
        try {
            mListener.onDownload(mFile, mDestination, result);
        } catch (Throwable e) {
          MktLog.w("[RC]BoxDownloadCloudOperation", "onCompletion : error : " + e.toString(), e);
        }
      }
  }

  @Override
  public boolean isInProgress() {
    return mActive;
  }

  /**
   * Only sets the flag and does not stop the task directly. It takes effect at the next onProgress
   * or onComplete. Because onCompletion then returns early, mActive stays true unless a result was
   * already delivered.
   */
  @Override
  public void cancel() {
    if (!mCanceled) {
      mCanceled = true;

        MktLog.v("[RC]BoxDownloadCloudOperation", "cancel : " + mFile.toString());
    }
  }
}
