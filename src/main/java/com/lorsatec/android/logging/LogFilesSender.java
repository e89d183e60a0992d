/*
 * Collects logs into a file on a worker thread and opens an email with that file, steered by
 * Handler message codes. Code 1 shows a progress dialog and starts ZipThread. ZipThread finalizes
 * the logs and posts code 2 with the resulting path. Code 2 forwards the path as code 3 and hides
 * the dialog. Code 3 composes the email when the path is non-null and then notifies the callback.
 * sendCurrentLog enters at code 1, and sendLogFile goes straight to code 3 with a given path.
 */
package com.lorsatec.android.logging;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.logging.utils.AppInfo;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.utils.EmailSender;
import com.ringcentralapp.android.R;

public class LogFilesSender {
    private Context mContext;

    private ProgressDialog mProgressDialog;

    /**
     * Selects which finalization ZipThread calls; it is read when the thread runs, so set it
     * before sendCurrentLog.
     */
    private boolean afterInternalError = false;

    public interface EmailSentCallback {
        public void emailSent();
    }

    public LogFilesSender(Context context) {
        this(context, null);
    }

    public LogFilesSender(Context context, final EmailSentCallback emailCallback) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        mContext = context;
        mCallback = emailCallback;
        // Bound to the constructing thread's looper, so dialogs and the email run there while only
        // the log collection runs on ZipThread.
        mHandler = new Handler()  {
            public void handleMessage(Message msg) {
                if (msg == null) {
                    return;
                }

                try {
                    int what = msg.what;
                    switch (what) {
                    case 1:
                        showProgressDialog();
                        // If a collection is already showing its dialog, showProgressDialog
                        // throws, the catch below logs it, and no second thread starts.
                        progressThread = new ZipThread(mHandler);
                        progressThread.start();
                        break;
                    case 2:
                        Message msgToSend = mHandler.obtainMessage();
                        if (msgToSend != null) {
                            msgToSend.what = 3;
                            msgToSend.obj = msg.obj;
                            mHandler.sendMessage(msgToSend);
                            hideProgressDilaog();
                        }
                        break;
                    case 3:
                        String _file = (String)msg.obj;
                        if (_file != null) {
                            EmailSender emailSender = new EmailSender(mContext);
                            // No recipients are filled in; the subject is formatted with the
                            // current mailbox id, the body is short app info, and the file is
                            // attached.
                            emailSender.sendEmail(new String[0],
                                    mContext.getResources().getString(R.string.landt_email_subj,CurrentUserSettings.getSettings(mContext).getCurrentMailboxId()),
                                    AppInfo.shortAppInfo(mContext), _file);
                        }

                        // Runs even when no file was produced, such as after a failed collection.
                        if (mCallback != null)  {
                          mCallback.emailSent();
                        }
                        break;
                    }
                } catch (Throwable th) {
                    // Any error in handling a message is logged and swallowed, so a failed step
                    // does not escape the handler.
                    MktLog.e("[RC]LogFilesSender", " ", th);
                }
            }
        };
    }

    private EmailSentCallback mCallback;

    public void setAfterInternalError(boolean afterInternalError) {
        this.afterInternalError = afterInternalError;
    }

    private Handler mHandler;

    ZipThread progressThread;

    /**
     * Skips collection and the progress dialog entirely; a null path just triggers the callback.
     */
    public void sendLogFile(String path) {
        Message msg = mHandler.obtainMessage();
        msg.what = 3;
        msg.obj = path;
        mHandler.sendMessage(msg);
    }

    public void sendCurrentLog() {
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        mHandler.sendMessage(msg);
    }

    private class ZipThread extends Thread {
        Handler mHandler;

        ZipThread(Handler handler) {
            super("ZipThread");
            mHandler = handler;
        }

        public void run() {
            try {
                String selectedLogFilePath;

                // Read on the worker thread, after the message queue has started the thread.
                if(afterInternalError) {
                    selectedLogFilePath = LoggingManager.finalizeLogsCollectionAfterInternalError();
                } else {
                    selectedLogFilePath =
                        LoggingManager.finalizeLogsCollection(LoggingManager.LogsFinalizationReason.USER_INITIATED, null);
                }


                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                msg.obj = selectedLogFilePath;
                mHandler.sendMessage(msg);
            }
            catch (Throwable err) {
                // A failure ends like a collection that returned no file: message 2 hides the
                // progress dialog and no email is composed.
                MktLog.d("[RC]LogFilesSender", "Can't collect logs.", err);
                mHandler.sendEmptyMessage(2);
            }
        }
    }

    private void showProgressDialog() {
        // Enforces one collection dialog at a time; hideProgressDilaog resets the field so the
        // next collection can show one.
        if (mProgressDialog != null) {
            throw new IllegalStateException("dialog should be null/ Trying to show in twice");
        }

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.landt_collecting_log_message));
        mProgressDialog.show();
    }

    private void hideProgressDilaog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
