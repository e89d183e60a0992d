/*
 * Links a Dropbox account for the calling screen and returns the outcome as an activity result.
 * onCreate checks the network, finds the Dropbox storage through CloudStorageManager, shows a
 * cancelable progress dialog and starts Dropbox authentication in a browser or the Dropbox app.
 * onResume then finishes authentication and starts a background task that loads the account info
 * and hands it to the storage to record the link. mState moves from Init to Authorization,
 * AccountInfoLoading and Finishing, and two timers on a shared Handler cancel the flow if a stage
 * stalls. Every exit goes through finish(int, CloudStorageResult, CloudAccount.ID), which either
 * returns at once or first shows a warning dialog whose buttons end the activity.
 */
package com.ixlevan.android.cloud.storage.ui.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Window;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.lorsatec.android.activity.RCMFragmentActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.dropbox.DropboxCloudStorage;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.cloud.storage.ui.CloudStorageWarningDialogs;
import com.ixlevan.android.utils.ui.WarningDialogFragment;
import com.ringcentralapp.android.R;

import java.util.List;

/**
 * Implements the warning dialog listener so that the buttons of the error dialog shown by finish
 * can set the result and close the activity.
 */
public class DropboxCloudStorageLinkActivity extends RCMFragmentActivity implements
        WarningDialogFragment.WarningDialogListener {
    private static final String TAG = "[RC]DropboxCloudStorageLinkActivity";

    /**
     * Also counts the Finishing state as finishing. After finish has shown a warning dialog, the
     * activity is still open, but later cancels, timer runs and task completions see true here and
     * do nothing.
     */
    @Override
    public boolean isFinishing() {
        return super.isFinishing() || mState == ActivityState.Finishing;
    }

    /**
     * Main-thread handler that runs both timers. It is created after the network check, so an
     * early exit reaches finish while it is still null; the try blocks around removeCallbacks
     * absorb that.
     */
    private Handler mHandler;
    /**
     * Cancels the flow when authentication has not completed 2 seconds after a resume. onPause
     * removes it, so time spent in the browser or Dropbox app does not count against it.
     */
    private Runnable mAuthTimer;
    /**
     * Limits account-info loading to three minutes; it only acts while mState is still
     * AccountInfoLoading.
     */
    private Runnable mAccountInfoLoadingTimer;
    /**
     * Set when the user cancels the dialog with Back. onResume checks it, so a cancel that arrives
     * while the activity is paused still ends the flow on return.
     */
    private boolean mCanceled;
    /**
     * Last result passed to finish. The warning dialog callbacks reuse it to set the activity
     * result after the user closes the dialog.
     */
    private CloudStorageResult mResult = CloudStorageResult.CANCELED;
    /**
     * Dropbox storage found in onCreate. onResume checks that it is still active, and
     * showWarnigDialog uses its display name.
     */
    private DropboxCloudStorage mStorage;
    /**
     * API handle whose session runs the authentication. The account-info task copies it when it is
     * constructed.
     */
    private DropboxAPI<AndroidAuthSession> mDbxApi;
    /**
     * Held so that finish can cancel a running lookup. It is cleared there on every call.
     */
    private AccountInfoGettingTask mAccountInfoGettingTask;

    private AuthorizationDialog mDialog;

    /**
     * Progress dialog that remembers whether Back was pressed. The cancel listener uses this to
     * tell a user cancel apart from other cancels.
     */
    private class AuthorizationDialog extends ProgressDialog {
        private boolean mCancelledByUser = false;

        public AuthorizationDialog(Context context) {
            super(context, 3);
            setMessage(context
                    .getString(R.string.cloud_storage_dropbox_authorization_dialog_body));
            setCancelable(true);
            // Touching outside does not cancel the dialog, so on a cancelable dialog only Back can
            // trigger the cancel listener.
            setCanceledOnTouchOutside(false);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            synchronized (this) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mCancelledByUser = true;
                }
                // The Search key is consumed so that it cannot act on the dialog.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
            }
            // Other keys, including Back, get the default handling. On this cancelable dialog,
            // Back cancels it and fires the listener after mCancelledByUser is set.
            return super.onKeyDown(keyCode, event);
        }

        public boolean cancelledByUser() {
            return mCancelledByUser;
        }
    }

    /**
     * Phases of the linking flow. onResume and the timers act only in the phase that concerns
     * them.
     */
    private enum ActivityState {
        Init, Authorization, AccountInfoLoading, Registration, Finishing
    };

    private ActivityState mState = ActivityState.Init;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A network state other than OK ends the flow before any dialog or timer exists. For
        // example, NETWORK_NOT_AVAILABLE goes to finish, which shows the no-network warning.
        CloudStorageResult netState = CloudStorageManager.getNetowrkState(this);
        if (netState != CloudStorageResult.OK) {
            finishOk(netState);
            return;
        }

        // The default result is CANCELED, so an activity closed by other means reports a cancel.
        setResult(Activity.RESULT_CANCELED, CloudStorageResult.CANCELED, null);
        mHandler = new Handler();
        mAuthTimer = new Runnable() {

            @Override
            public void run() {
                if (ActivityState.Authorization == mState) {
                    MktLog.w(TAG, "Authorization timer expired");
                    finishCanceled();
                }
            }
        };
        mAccountInfoLoadingTimer = new Runnable() {

            @Override
            public void run() {
                if (ActivityState.AccountInfoLoading == mState) {
                    MktLog.i(TAG, "Account Info loading timer expired");
                    finishCanceled();
                }
            }
        };

        // The dialog is shown before the storage lookup and stays up through authentication and
        // account loading, until finish dismisses it.
        mDialog = new AuthorizationDialog(this);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The dialog is cancelable, so Back closes it. A user-made cancel is recorded and
                // finishes the activity at once; onResume also checks mCanceled.
                if (!isFinishing() && !mCanceled && mDialog != null) {
                    mCanceled = mDialog.cancelledByUser();
                    if (mCanceled) {
                        finishCanceled();
                    }
                }
            }
        });
        mDialog.show();

        // Any exception, or any path that does not return, ends at the INTERNAL_ERROR finish after
        // this block. This includes an inactive manager or a missing or non-Dropbox storage.
        try {
            CloudStorageManager csManager = CloudStorageManager.getInstance();
            if (csManager.isActive()) {
                CloudStorage storageImpl = csManager.getStorage(CloudStorage.Type.Dropbox);
                if ((storageImpl != null) && (storageImpl instanceof DropboxCloudStorage)) {
                    DropboxCloudStorage storage = (DropboxCloudStorage)storageImpl;
                    mStorage = storage;
                    if (!storage.isActive()) {
                        MktLog.w(TAG, "DropboxCloudStorage not active.");
                        finishOk(CloudStorageResult.INVALID_STATE_ERROR);
                        return;
                    }
                    // A storage that allows one account and already has one does not link again.
                    // It returns OK with the existing account id, or INTERNAL_ERROR if that
                    // account cannot be read as linked.
                    if (storage.hasLinkedAccounts() && !storage.isMultipleAccountSupported()) {
                        MktLog.w(TAG, "Alreay linked account detected.");
                        CloudAccount acc = storage.getLinkedAccount();
                        if ((acc != null) && acc.isLinked()) {
                            finishOk(CloudStorageResult.OK, acc.getId());
                            return;
                        }
                        else {
                            MktLog.e(TAG, "Error retrieving linked account.");
                            finishOk(CloudStorageResult.INTERNAL_ERROR);
                            return;
                        }
                    }

                    MktLog.i(TAG, "Dropbox.startLink...");
                    // Authorization is set before the session exists. The onResume that follows
                    // onCreate then sees this phase.
                    mState = ActivityState.Authorization;

                    // Either a browser or an enabled Dropbox app is enough to run authentication;
                    // only when both are missing does it fail with BROWSER_NOT_AVAILABLE.
                    if (!isBrowserAvailable() && !isDropBoxAppAvailable()) {
                        finishOk(CloudStorageResult.BROWSER_NOT_AVAILABLE);
                        return;
                    }

                    try {
                        AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY",
                                "YOUR_DROPBOX_APP_SECRET");
                        AndroidAuthSession session;
                        // The session is created with access type DROPBOX rather than an
                        // app-folder type.
                        session = new AndroidAuthSession(appKeyPair, Session.AccessType.DROPBOX);
                        mDbxApi = new DropboxAPI<AndroidAuthSession>(session);
                    } catch (Throwable e) {
                        MktLog.e(TAG, "  startAccountLink : error : " + e.toString(), e);
                        finishOk(CloudStorageResult.INTERNAL_ERROR);
                        return;
                    }

                    try {
                        // startAuthentication opens the Dropbox app or a browser. The return keeps
                        // the activity waiting for onResume; if the call throws, control falls to
                        // the INTERNAL_ERROR finish.
                        mDbxApi.getSession().startAuthentication(this);
                        return;
                    } catch (Throwable e) {
                        MktLog.w(TAG, "startLink : warning : " + e.toString());
                    }
                }
            }
        } catch (Throwable e) {
            MktLog.e(TAG, "onCreate : error : " + e.toString(), e);
        }

        finishOk(CloudStorageResult.INTERNAL_ERROR);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Stops the authentication timer while the user is in the Dropbox app or browser, so
            // leaving to sign in does not cancel the link.
            mHandler.removeCallbacks(mAuthTimer);
        } catch (Throwable e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mCanceled) {
            finishCanceled();
            return;
        }

        // If the storage was deactivated while the activity was in the background, it ends with
        // INVALID_STATE_ERROR.
        if ((mStorage != null) && (!mStorage.isActive())) {
            finish(Activity.RESULT_OK, CloudStorageResult.INVALID_STATE_ERROR, null);
            return;
        }

        // Only Authorization does work here. The later phases are driven by the task, the timers
        // and finish.
        switch (mState) {
            case Init:
                break;
            case Authorization:
                if (mDbxApi == null) {
                    MktLog.i(TAG, "onResume : " + mState.name() + " : invalid API handle");
                    finishOk(CloudStorageResult.INTERNAL_ERROR);
                }

                final AndroidAuthSession session1 = mDbxApi.getSession();
                if (session1 == null) {
                    MktLog.i(TAG, "onResume : " + mState.name() + " : invalid session");
                    finishOk(CloudStorageResult.INTERNAL_ERROR);
                }
                try {
                    // Clears any earlier pending authentication timer, so at most one is queued
                    // after this resume.
                    mHandler.removeCallbacks(mAuthTimer);
                } catch (Throwable e) {
                }

                // authenticationSuccessful is true once the Dropbox app or browser has returned
                // the completed authorization to the session.
                if ((session1 != null) && session1.authenticationSuccessful()) {
                    MktLog.i(TAG, "onResume : " + mState.name() + " : authentication succesful.");
                    try {
                        // Required to get the session ready to use
                        session1.finishAuthentication();
                    } catch (IllegalStateException e) {
                        MktLog.i(TAG, "onResume : " + mState.name() + " : error : " + e.toString());
                        finishOk(CloudStorageResult.PROVIDER_ERROR);
                        break;
                    }
                    // The phase changes before the timer and task start. A later onResume then
                    // skips the Authorization branch, and the task's completion check matches.
                    mState = ActivityState.AccountInfoLoading;
                    // 3 * 60 * 1000 = 180000 ms. If the task has not reported by then, the timer
                    // finishes with CANCELED and the late completion is ignored.
                    mHandler.postDelayed(mAccountInfoLoadingTimer, 3 * 60 * 1000);
                    mAccountInfoGettingTask = new AccountInfoGettingTask(this);
                    mAccountInfoGettingTask.execute();
                }
                else {
                    MktLog.i(TAG, "onResume : " + mState.name() + " : not yet authenticated");
                    try {
                        // The resume right after onCreate posts this timer, and the pause caused
                        // by opening the auth screen removes it. If the user comes back without
                        // signing in, this posts again, and 2000 ms later the flow is canceled.
                        mHandler.postDelayed(mAuthTimer, 2000);
                    } catch (Throwable e) {
                    }
                }
                break;
            case AccountInfoLoading:
                break;
            case Registration:
                break;
            case Finishing:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mStorage = null;
        mDbxApi = null;

        if (mDialog != null) {
            try {
                mDialog.dismiss();
            } catch (Throwable e) {
            } finally {
                mDialog = null;
            }
        }

        if (mHandler != null) {
            try {
                mHandler.removeCallbacksAndMessages(null);
            } catch (Throwable th) {
            	MktLog.e(TAG, "mHandler removeCallbacksAndMessages", th);
            }
            mHandler = null;
        }

    }

    /**
     * Loads the Dropbox account off the main thread and maps each failure to a CloudStorageResult.
     * It reports back on the main thread only while the activity is still loading account info.
     */
    private class AccountInfoGettingTask extends AsyncTask<Void, Void, Void> {

        private DropboxAPI<?> mApi;
        private DropboxAPI.Account mAccount;
        private CloudStorageResult mResult = CloudStorageResult.OK;
        private DropboxCloudStorageLinkActivity activity;

        AccountInfoGettingTask(DropboxCloudStorageLinkActivity activity) {
            this.activity = activity;
            // Copies the API handle now, so the task must be built after onCreate has created
            // mDbxApi.
            mApi = activity.mDbxApi;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected Void doInBackground(Void... params) {
            // A task canceled before it starts skips the call and reports the default OK with no
            // account, which onAccountInfoLoadingCompletion passes on without linking.
            if (!this.isCancelled()) {
                try {
                    DropboxAPI.Account account = mApi.accountInfo();
                    if (account == null) {
                        MktLog.w(TAG, "AccountInfoGettingTask : account is null");
                        mResult = CloudStorageResult.PROVIDER_ERROR;
                    }
                    else {
                        mAccount = account;
                        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                            MktLog.i(TAG, "Linked : userId:" + account.uid + "; name:"
                                    + account.displayName);
                        }
                    }
                } catch (DropboxUnlinkedException e) {
                    MktLog.w(TAG, "AccountInfoGettingTask : " + e.toString());
                    mResult = CloudStorageResult.NOT_LINKED;
                } catch (DropboxIOException e) {
                    MktLog.w(TAG, "AccountInfoGettingTask : " + e.toString());
                    mResult = CloudStorageResult.NETWORK_CONNECTION_ERROR;
                } catch (DropboxServerException e) {
                    MktLog.w(TAG, "AccountInfoGettingTask : " + e.toString());
                    // Server errors carry an error code that the storage maps to a result.
                    mResult = DropboxCloudStorage.getResultOfNetowrkError(e.error);
                } catch (DropboxException e) {
                    MktLog.w(TAG, "AccountInfoGettingTask : " + e.toString());
                    mResult = CloudStorageResult.PROVIDER_ERROR;
                } catch (Throwable th) {
                    MktLog.w(TAG, "AccountInfoGettingTask : " + th.toString());
                    mResult = CloudStorageResult.INTERNAL_ERROR;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Results are dropped if the activity is finishing or has left AccountInfoLoading, for
            // example after the three-minute timer fired.
            if (!activity.isFinishing() && (activity.mState == ActivityState.AccountInfoLoading)) {
                activity.onAccountInfoLoadingCompletion(mResult, mAccount);
            }
        }
    }

    /**
     * Checks the phase again, then sends OK results with an account to the storage for
     * registration. Any other result is finished with no account id.
     */
    private void onAccountInfoLoadingCompletion(CloudStorageResult result, DropboxAPI.Account account) {
        if (!isFinishing() && (mState == ActivityState.AccountInfoLoading)) {
            CloudStorageResult _result = result;
            CloudAccount.ID accoutId = null;
            // OK with a null account cannot happen from the task, but it would be reported as OK
            // with no account id. If onAccountLink throws, INTERNAL_ERROR is reported.
            if ((result == CloudStorageResult.OK) && (account != null)) {
                try {
                    // The storage records the link and returns the final result and the account id
                    // to report.
                    Pair<CloudStorageResult, CloudAccount.ID> csResult = mStorage.onAccountLink(result, mDbxApi,
                            account);
                    _result = csResult.first;
                    accoutId = csResult.second;
                } catch (Throwable e) {
                    MktLog.e(TAG, "onAccountLink : error : " + e.toString(), e);
                    _result = CloudStorageResult.INTERNAL_ERROR;
                }
            }

            finishOk(_result, accoutId);
        }
    }

    private void finishOk(CloudStorageResult result) {
        finish(Activity.RESULT_OK, result, null);
    }

    private void finishOk(CloudStorageResult result, CloudAccount.ID accountId) {
        finish(Activity.RESULT_OK, result, accountId);
    }

    private void finishCanceled() {
        finish(Activity.RESULT_CANCELED, CloudStorageResult.CANCELED, null);
    }

    /**
     * Clears the timers, dialog and task on every call, even a repeated one, and only then checks
     * the finishing guard. Results other than OK, CANCELED and ALREADY_LINKED_ERROR show a warning
     * and return, leaving the activity open until a dialog button is pressed.
     */
    private void finish(int resultCode, CloudStorageResult result, CloudAccount.ID accountId) {
        try {
            mHandler.removeCallbacks(mAuthTimer);
        } catch (Throwable e) {
        }
        try {
            mHandler.removeCallbacks(mAccountInfoLoadingTimer);
        } catch (Throwable e) {
        }
        if (mDialog != null) {
            try {
                mDialog.dismiss();
            } catch (Throwable e) {
            } finally {
                mDialog = null;
            }
        }

        try {
            if (mAccountInfoGettingTask != null) {
                mAccountInfoGettingTask.cancel(true);
            }
        } catch (Throwable e) {
        } finally {
            mAccountInfoGettingTask = null;
        }

        // Because isFinishing includes the Finishing state, a second finish after a warning dialog
        // is shown stops here and does not replace mResult.
        if (isFinishing()) {
            MktLog.i(TAG, "finish : " + result.name() + " : already is in finishing state");
            return;
        }

        mState = ActivityState.Finishing;

        mResult = result;
        if ((result == CloudStorageResult.OK) || (result == CloudStorageResult.CANCELED)
                || (result == CloudStorageResult.ALREADY_LINKED_ERROR)) {
            // We do not notify user in case of success
        }
        else {
            try {
                showWarnigDialog(mResult);
                // On a shown dialog, the result is set later by the dialog callbacks. If showing
                // it throws, the code falls through and finishes here with this result.
                return;
            } catch (Throwable th) {
                MktLog.e(TAG, "onError : " + th.toString(), th);
            }
        }

        setResult(resultCode, result, accountId);
        finish();
    }

    /**
     * Kinds of warning dialog, also passed to the dialog factories as the dialog id.
     */
    private final static int WARNING_DIALOG_NO_NETWORK = 0;
    private final static int WARNING_DIALOG_AIRPLANE_ON = 1;
    private final static int WARNING_DIALOG_CANNOT_CONNECT = 2;
    private final static int WARNING_DIALOG_NO_BROWSER = 3;

    /**
     * Method shows warning dialog depending on reason of error
     */
    private void showWarnigDialog(CloudStorageResult result) {
        int warningDialogType = WARNING_DIALOG_CANNOT_CONNECT;

        switch (result) {
            case NETWORK_NOT_AVAILABLE:
                warningDialogType = WARNING_DIALOG_NO_NETWORK;
                break;
            case NETWORK_NOT_AVAILABLE_AIRPLANE_ON:
                warningDialogType = WARNING_DIALOG_AIRPLANE_ON;
                break;
            case NETWORK_CONNECTION_ERROR:
                CloudStorageResult net = CloudStorageManager.getNetowrkState(this);
                if (net == CloudStorageResult.NETWORK_NOT_AVAILABLE) {
                    warningDialogType = WARNING_DIALOG_NO_NETWORK;
                }
                else if (net == CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON) {
                    warningDialogType = WARNING_DIALOG_AIRPLANE_ON;
                }
                else {
                    warningDialogType = WARNING_DIALOG_CANNOT_CONNECT;
                }
                break;
            case BROWSER_NOT_AVAILABLE:
                warningDialogType = WARNING_DIALOG_NO_BROWSER;
                break;
            default:
                break;
        }

        WarningDialogFragment dialog;
        switch (warningDialogType) {
            case WARNING_DIALOG_NO_NETWORK:
                dialog = CloudStorageWarningDialogs.getUnavailableNetworkWarningDialog(this,
                        WARNING_DIALOG_NO_NETWORK, null);
                break;

            case WARNING_DIALOG_AIRPLANE_ON:
                dialog = CloudStorageWarningDialogs.getAirplaneWarningDialog(this,
                        WARNING_DIALOG_AIRPLANE_ON, null);
                break;

            case WARNING_DIALOG_NO_BROWSER:
                dialog = CloudStorageWarningDialogs.getBrowserNotAvailableWarningDialog(this,
                        WARNING_DIALOG_NO_BROWSER, null);
                break;

            default:
                // The cannot-connect dialog names the service only when the storage was found, for
                // example not when the network check failed before the lookup.
                if (mStorage == null) {
                    dialog = CloudStorageWarningDialogs.getUnavailableServiceWarningDialogNoName(
                            this, WARNING_DIALOG_CANNOT_CONNECT, null);
                }
                else {
                    dialog = CloudStorageWarningDialogs.getUnavailableServiceWarningDialog(this,
                            WARNING_DIALOG_CANNOT_CONNECT, mStorage.getDisplayNameId(), null);
                }
                break;
        }
        // Not cancelable, so the user must press a button, and that runs the listener methods that
        // close the activity.
        dialog.setCancelable(false);
        dialog.show(this.getSupportFragmentManager(), "warning");
    }

    /**
     * Packs the result under a fixed extra key and adds the account id only when one is given. The
     * Parcelable cast chooses the Parcelable putExtra overload.
     */
    private void setResult(int resultCode, CloudStorageResult result, CloudAccount.ID accountId) {
        Intent intent = new Intent();
        intent.putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable)result);
        if (accountId != null) {
            intent.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG", accountId);
        }
        setResult(resultCode, intent);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, int id, Object data) {
        MktLog.v(TAG, "onDialogPositiveClick");
        setResult(Activity.RESULT_OK, mResult, null);
        finish();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, int id, Object data) {
        MktLog.v(TAG, "onDialogNegativeClick");
        setResult(Activity.RESULT_OK, mResult, null);
        finish();
    }

    /**
     * Looks for any activity that can view an https link; if the query throws, it counts as no
     * browser.
     */
    private boolean isBrowserAvailable() {
        boolean result = false;
        try {
            Uri uri = Uri.parse("https://www.dropbox.com");
            Intent intentTest = new Intent(Intent.ACTION_VIEW);
            intentTest.setData(uri);
            List<ResolveInfo> listResolveInfo = getPackageManager().queryIntentActivities(
                    intentTest, 0);
            if ((listResolveInfo != null) && (listResolveInfo.size() > 0)) {
                // we have at least one browser installed
                result = true;
            }
        } catch (Exception err) {
            MktLog.e(TAG, "isBrowserAvailable:" + err.toString());
        }
        return result;
    }

    /**
     * Any enabled setting other than DISABLED counts as available, including the default state. A
     * missing package reports false.
     */
    private boolean isDropBoxAppAvailable() {
        PackageManager packageManager = getPackageManager();

        boolean isAppEnabled = false;
        try {
            // Throws if the Dropbox client app is not installed
            int setting = packageManager.getApplicationEnabledSetting("com.dropbox.android");
            if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED != setting) {
                isAppEnabled = true;
            }
        } catch (IllegalArgumentException e) {
        }

        return isAppEnabled;
    }
}
