/*
 * Links a Box account to the cloud storage layer and reports the outcome to the calling activity
 * through the result intent. onCreate checks the network and the registered Box storage, shows a
 * progress dialog and starts the Box OAuth activity. onActivityResult builds a Box client from the
 * returned OAuth data, fetches the current user on a worker thread and passes the token and user
 * to the storage's onAccountLink. mState records the current stage, and two Handler timers end the
 * flow as canceled when a stage stalls. Every exit runs through finish(int, ...), which either
 * sets the result and closes at once or shows a warning dialog whose buttons close the activity.
 */
package com.ixlevan.android.cloud.storage.ui.box;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Window;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxandroidlibv2.dao.BoxAndroidUser;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.lorsatec.android.activity.RCMFragmentActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.box.BoxCloudStorage;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.cloud.storage.ui.CloudStorageWarningDialogs;
import com.ixlevan.android.utils.ui.WarningDialogFragment;
import com.ringcentralapp.android.R;

public class BoxCloudStorageLinkActivity extends RCMFragmentActivity
        implements WarningDialogFragment.WarningDialogListener {
    /**
     * Stages of the linking flow, advanced only forward: Init, then Authorization once OAuth is
     * launched, then AccountInfoLoading once a token exists, then Finishing. Timers and late
     * callbacks compare against the current stage so that they act only in the stage they were
     * armed for. Registration is listed in onResume's switch but is never assigned here.
     */
    private enum ActivityState {
        Init, Authorization, AccountInfoLoading, Registration, Finishing;
    }

    /**
     * Result reported by the warning dialog buttons; assigned in finish just before an error
     * dialog is shown.
     */
    private CloudStorageResult mResult = CloudStorageResult.CANCELED;
    /**
     * Token from the authenticated Box client, kept so the main-thread callback can pass it to
     * onAccountLink.
     */
    private BoxOAuthToken mAuthToken;
    private BoxCloudStorage mStorage;
    /**
     * Created only on the network-OK path, so it stays null when onCreate ends early; the
     * try/catch around every removeCallbacks call absorbs the resulting NullPointerException.
     * onDestroy sets it back to null, which tells the posted user-lookup callback to do nothing.
     */
    private Handler mHandler;

    private Runnable mAuthTimer;
    private Runnable mAccountInfoLoadingTimer;
    private ActivityState mState = ActivityState.Init;

    private AuthorizationDialog mDialog;
    /**
     * Set by the dialog's cancel listener when the back key dismissed the progress dialog;
     * onResume turns it into a canceled finish.
     */
    private boolean mCanceled;

    @Override
    public boolean isFinishing() {
        // Also reports true once finish has entered the Finishing stage, even while an error
        // dialog is still on screen and the activity has not really finished yet; the dialog
        // listener, the user-lookup callback and finish itself use this to ignore later events.
        return super.isFinishing() || mState == ActivityState.Finishing;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Strict mode
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());

        // check network
        CloudStorageResult netState = CloudStorageManager.getNetowrkState(this);

        // Without a usable network the flow ends right away with the network result, which finish
        // turns into the no-network or airplane-mode warning dialog.
        if( netState != CloudStorageResult.OK ) {
            finishOk(netState);
        }
        else {
            // Preset a canceled result so any way of closing that does not reach finish still
            // reports CANCELED to the caller.
            setResult(RESULT_CANCELED, CloudStorageResult.CANCELED, null);

            mHandler  = new Handler();
            // Armed by onResume while in Authorization; if the user comes back without the OAuth
            // result having moved the state on within the delay, the flow ends as canceled.
            mAuthTimer = new Runnable() {
                @Override
                public void run() {
                    if(ActivityState.Authorization == mState) {
                        MktLog.w("[RC]BoxCloudStorageLinkActivity", "Authorization timer expired");
                        finishCanceled();
                    }
                }
            };
            // Armed for 180 seconds when the user lookup starts; finish removes it, and the state
            // check makes it a no-op if the lookup already finished.
            mAccountInfoLoadingTimer = new Runnable() {
                @Override
                public void run() {
                    if( ActivityState.AccountInfoLoading == mState) {
                        MktLog.i("[RC]BoxCloudStorageLinkActivity", "Account Info loading timer expired");
                        finishCanceled();
                    }
                }
            };

            mDialog = new AuthorizationDialog(this);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only a back-key cancel counts; a cancel after finishing has begun, or a
                    // second cancel, leaves the flag unchanged.
                    if (!isFinishing() &&
                            !mCanceled && mDialog != null) {
                        mCanceled = mDialog.cancelledByUser();
                    }
                }
            });
            mDialog.show();

            // Any path through this block that does not return, including a non-Box or missing
            // storage or an exception, falls through to the INTERNAL_ERROR finish below.
            try {
                CloudStorageManager csManager = CloudStorageManager.getInstance();
                if( csManager.isActive() ) {
                    CloudStorage storageImpl = csManager.getStorage(CloudStorage.Type.Box);
                    if( storageImpl != null && (storageImpl instanceof BoxCloudStorage)) {
                        BoxCloudStorage storage = (BoxCloudStorage) storageImpl;
                        mStorage = storage;

                        if( !storage.isActive() ) {
                            MktLog.w("[RC]BoxCloudStorageLinkActivity", "BoxCloudStorage not active.");
                            finishOk(CloudStorageResult.INVALID_STATE_ERROR);
                            return;
                        }
                        else {
                            // With one account already linked and no multi-account support, the
                            // existing link is reported instead of starting OAuth: a linked
                            // account returns OK with its id, otherwise INTERNAL_ERROR.
                            if( storage.hasLinkedAccounts() && !storage.isMultipleAccountSupported() ) {
                                MktLog.w("[RC]BoxCloudStorageLinkActivity", "Alreay linked account detected.");

                                CloudAccount a = storage.getLinkedAccount();
                                if( a != null && a.isLinked() ) {
                                    finishOk(CloudStorageResult.OK, a.getId());
                                }
                                else {
                                    MktLog.e("[RC]BoxCloudStorageLinkActivity", "Error retrieving linked account.");
                                    finishOk(CloudStorageResult.INTERNAL_ERROR);
                                }
                                return;
                            }

                            // Start Box OAuth authorization
                            MktLog.i("[RC]BoxCloudStorageLinkActivity", "Box.startLink...");
                            // Set before launching OAuth so that onResume and the auth timer
                            // recognize the waiting stage.
                            mState = ActivityState.Authorization;

                            try {
                                Intent intent = OAuthActivity.createOAuthActivityIntent(this, "YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", false);
                                // Request code 0 is the one onActivityResult checks; other codes
                                // go to the superclass.
                                startActivityForResult(intent, 0);
                                return;
                            }
                            catch(Throwable e) {
                                MktLog.e("[RC]BoxCloudStorageLinkActivity", "  startAccountLink : error : " + e.toString(), e);
                            }
                        }
                    }
                }
            }
            catch( Throwable e) {
                MktLog.e("[RC]BoxCloudStorageLinkActivity", "onCreate : error : " + e.toString(), e);
            }
            finishOk(CloudStorageResult.INTERNAL_ERROR);
       }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == 0 ) {
            if (resultCode == RESULT_OK) {
                MktLog.e("[RC]BoxCloudStorageLinkActivity", "data : "+data.toString());

                // The OAuth activity returns its data as a parcelable under this extra key; the
                // client is then authenticated with it and gets a 10-second connection timeout.
                final BoxAndroidOAuthData oauth_data = (BoxAndroidOAuthData) data.getParcelableExtra("boxAndroidClient_oauth");
                final BoxAndroidClient client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID",
                        "YOUR_BOX_CLIENT_SECRET", null, null);

                client.setConnectionTimeOut(10000); // 10 secs
                client.authenticate(oauth_data);

                // Stays empty if reading the auth data fails. In that case finish has already run,
                // so the PROVIDER_ERROR call in the empty-token branch only logs the
                // already-finishing message.
                String box_auth_token = "";
                try {
                    mAuthToken = client.getAuthData();
                    box_auth_token = mAuthToken.getAccessToken();
                }
                catch( AuthFatalFailureException e ) {
                    MktLog.e("[RC]BoxCloudStorageLinkActivity", "onAuthFatalFailureException : "+e.toString(), e);
                    finishOk(CloudStorageResult.INTERNAL_ERROR);
                }

                if( !TextUtils.isEmpty(box_auth_token)) {
                    MktLog.i("[RC]BoxCloudStorageLinkActivity", "onActivityResult: success");
                    mState = ActivityState.AccountInfoLoading;
                    // The lookup gets 180 seconds; if the timer fires first the state is still
                    // AccountInfoLoading, the flow ends as canceled, and the late callback then
                    // sees isFinishing and does nothing.
                    mHandler.postDelayed(mAccountInfoLoadingTimer,180 * 1000L);
                    // The user lookup runs on a background thread, and its result is handled on
                    // the main-thread Handler.
                    final Handler handler = mHandler;
                    // getCurrentUser is a network call and runs on a new thread; the user or
                    // exception is captured in final locals and posted back to the main-thread
                    // handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BoxAndroidUser fetchedUser = null;
                            Exception fetchError = null;
                            try {
                                // test that we can actually retrieve something at this point.
                                fetchedUser = (BoxAndroidUser) client.getUsersManager().getCurrentUser(new BoxDefaultRequestObject());
                            }
                            catch (Exception e) {
                                fetchError = e;
                            }
                            final BoxAndroidUser user = fetchedUser;
                            final Exception error = fetchError;
                            handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // onDestroy nulls mHandler and clears its queue, but a post made
                            // afterwards still arrives through the captured handler; this check
                            // drops it.
                            if (mHandler == null) {
                                return;
                            }
                            try {
                                if (error != null) {
                                    // Rethrowing sends lookup failures into the same catch as
                                    // failures from onAccountLink, so both end as
                                    // NETWORK_CONNECTION_ERROR.
                                    throw error;
                                }
                                if(!isFinishing()) {
                                    // Acts only while still waiting for account info, so a result
                                    // arriving after a timeout or cancel is ignored.
                                    if( mState == ActivityState.AccountInfoLoading ) {
                                        CloudStorageResult retResult = CloudStorageResult.INTERNAL_ERROR;
                                        CloudAccount.ID retAccountID = null;
                                        // A null user without an exception ends as INTERNAL_ERROR;
                                        // otherwise the storage decides the result and account id,
                                        // e.g. OK with the new id, which finish passes straight to
                                        // the caller.
                                        if( user != null ) {
                                            Pair<CloudStorageResult, CloudAccount.ID> csResult =
                                                    mStorage.onAccountLink(CloudStorageResult.OK, mAuthToken, user, user.getStatus());
                                            retResult = csResult.first;
                                            retAccountID = csResult.second;
                                        }
                                        finishOk(retResult, retAccountID);
                                    }
                                }
                            }
                            catch (Exception e) {
                                if(!isFinishing()) {
                                    if( mState == ActivityState.AccountInfoLoading ) {
                                        MktLog.e("[RC]BoxCloudStorageLinkActivity", "onAccountInfoCompleteIOException : " + e.toString(), e);
                                        finishOk(CloudStorageResult.NETWORK_CONNECTION_ERROR);
                                    }
                                }
                            }
                        }
                            });
                        }
                    }).start();
                }
                else {
                    MktLog.e("[RC]BoxCloudStorageLinkActivity", "onActivityResult: success : but empty token");
                    finishOk(CloudStorageResult.PROVIDER_ERROR);
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A canceled OAuth result may carry an "exception" text extra; it is only logged,
                // and the flow ends canceled either way.
                if(null != data) {
                    String failMessage = data.getStringExtra("exception");
                    MktLog.e("[RC]BoxCloudStorageLinkActivity", "onActivityResult: falied : "+failMessage);
                }
                else {
                    MktLog.e("[RC]BoxCloudStorageLinkActivity", "onActivityResult: falied : data is null ");
                }
                finishCanceled();
            } else {
                // Any result code other than OK or CANCELED ends with UNAUTHORIZED, which finish
                // shows as a service-unavailable warning.
                finishOk(CloudStorageResult.UNAUTHORIZED);
            }
        }
        else {
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Stops the auth timer so it can only fire while this activity is in the foreground;
            // onResume arms it again.
            mHandler.removeCallbacks(mAuthTimer);
        }catch(Throwable e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A back-key cancel of the progress dialog is acted on here, on the next resume.
        if(mCanceled) {
            finishCanceled();
        }
        else if( mStorage != null && !mStorage.isActive() ) {
            // The storage went inactive while the activity was in the background; this result is
            // not OK or CANCELED, so an error dialog follows.
            finish(RESULT_OK, CloudStorageResult.INVALID_STATE_ERROR, null);
        }
        else {
            switch (mState) {
                case Authorization: {
                    try {
                        // Removes any pending timer first so that repeated resumes never queue two
                        // copies.
                        mHandler.removeCallbacks(mAuthTimer);
                    }catch(Throwable e) {}

                    MktLog.i("[RC]BoxCloudStorageLinkActivity", "onResume : "+mState.name()+" : not yet authenticated");
                    try {
                        // Example: the user returns from the OAuth screen without a result; if the
                        // state is still Authorization 2 seconds later, the flow ends as canceled.
                        mHandler.postDelayed(mAuthTimer, 2 * 1000L);
                    }catch(Throwable e) {}
                    break;
                }
                case AccountInfoLoading: {

                    break;
                }
                case Registration:
                case Finishing: {

                    break;
                }
            }
        }
    }

    @Override
    protected  void onDestroy() {
        super.onDestroy();

        // Clearing the storage makes a later showWarnigDialog pick the dialog variant without a
        // storage name.
        mStorage = null; // clear ref just in case

        if( mDialog != null ) {
            try {
                mDialog.dismiss();
            } catch (Throwable e) {
            } finally {
                mDialog = null;
            }
        }

        if( mHandler != null ) {
            try {
                // A null token removes every pending callback and message, including both timers.
                mHandler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                MktLog.e("[RC]BoxCloudStorageLinkActivity", "mHandler removeCallbacksAndMessages", t);
            }
            mHandler = null;
        }
    }

    private void finishOk(CloudStorageResult result) {
        finish(RESULT_OK, result, null);
    }
    private void finishOk(CloudStorageResult result, CloudAccount.ID accountId ) {
        finish(RESULT_OK, result, accountId);
    }
    private void finishCanceled() {
        finish(RESULT_CANCELED, CloudStorageResult.CANCELED, null);
    }

    /**
     * Common exit for every outcome. It stops both timers and dismisses the progress dialog each
     * time it is called, then acts only on the first call, because isFinishing turns true as soon
     * as the state is Finishing.
     */
    private void finish(int resultCode, CloudStorageResult result, CloudAccount.ID accountId ) {
        try {
            mHandler.removeCallbacks(mAuthTimer);
        } catch (Throwable e) {}
        try {
            mHandler.removeCallbacks(mAccountInfoLoadingTimer);
        } catch (Throwable e) {}

        if( mDialog != null ) {
            try {
                mDialog.dismiss();
            } catch (Throwable e) {
            } finally {
                mDialog = null;
            }
        }

        if( isFinishing() ) {
            MktLog.i("[RC]BoxCloudStorageLinkActivity", "finish : "+result.name()+" : already is in finishing state");
        }
        else {
            mState = ActivityState.Finishing;
            mResult = result;

            // These three results close immediately with the given result code and account id. Any
            // other result is treated as an error: a warning dialog is shown, and its button
            // handler later sets RESULT_OK with mResult and no account id.
            if( result == CloudStorageResult.OK
                || result == CloudStorageResult.CANCELED
                || result == CloudStorageResult.ALREADY_LINKED_ERROR ) {

                setResult(resultCode, result, accountId);
                finish();
            }
            else { // error
                try {
                    showWarnigDialog(mResult);
                }
                catch(Throwable t) {
                    MktLog.e("[RC]BoxCloudStorageLinkActivity", "onError : " + t.toString(), t);
                    setResult(resultCode, result, accountId); // just in case
                    // If the dialog cannot be shown, the result is set and the activity closes
                    // here, since no button callback would ever do it.
                    finish(); // need to properly close activity - don't wait for dialog
                }
            }
        }
    }

    private void showWarnigDialog( CloudStorageResult result ) {
        // 0 - no network, 1 - airplane mode, 2 - service unavailable
        int type = 2;

        switch( result ) {
            case NETWORK_NOT_AVAILABLE:              { type = 0;          break; }
            case NETWORK_NOT_AVAILABLE_AIRPLANE_ON:  { type = 1;            break; }
            case NETWORK_CONNECTION_ERROR: {
                // A connection error is checked against the current network state. Example: if the
                // device is now offline, the network state is NETWORK_NOT_AVAILABLE and the
                // no-network dialog is shown; if the network is still up, the type stays 2.
                CloudStorageResult net = CloudStorageManager.getNetowrkState(BoxCloudStorageLinkActivity.this);
                if(net == CloudStorageResult.NETWORK_NOT_AVAILABLE) {
                    type = 0;
                }
                else if( net == CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON) {
                    type = 1;
                }
                break;
            }
            default:  break;
        }

        DialogFragment newFragment = null;
        switch(type) {
            case 0: {
                newFragment = CloudStorageWarningDialogs.getUnavailableNetworkWarningDialog(this, 0, null);
                break;
            }

            case 1: {
                newFragment = CloudStorageWarningDialogs.getAirplaneWarningDialog(this, 1, null);
                break;
            }

            case 2:
            default: {
                // The storage is null when it was never found or after onDestroy, so the variant
                // without a storage name is used.
                if( mStorage == null ) {
                    newFragment = CloudStorageWarningDialogs.getUnavailableServiceWarningDialogNoName(this, 2, null);
                }
                else {
                    newFragment = CloudStorageWarningDialogs.getUnavailableServiceWarningDialog(this, 2, mStorage.getDisplayNameId(), null);
                }
                break;
            }
        }

        // Not cancelable, so only the positive or negative button closes it, and both reach the
        // listener that sets the result and finishes.
        newFragment.setCancelable(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(newFragment, "warning");
        // Allows the commit even after the activity state has been saved, for example when a
        // background callback finishes the flow while the activity is paused, instead of throwing
        // IllegalStateException.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void setResult(int resultCode, CloudStorageResult result, CloudAccount.ID accountId) {
        Intent i = new Intent();
        // The result enum is cast to Parcelable and always sent; the account id extra is added
        // only when one exists.
        i.putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable) result);
        if( accountId != null ) {
            i.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG", accountId);
        }
        setResult(resultCode,i);
    }

    //////////////////////////////////////////////////////////////////////
    // WarningDialogListener implementation
    //////////////////////////////////////////////////////////////////////
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, int id, Object data) {
        MktLog.v("[RC]BoxCloudStorageLinkActivity", "onDialogPositiveClick");
        // Both buttons end the same way: RESULT_OK with the result saved in finish, without an
        // account id.
        setResult(RESULT_OK, mResult, null);
        finish();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, int id, Object data) {
        MktLog.v("[RC]BoxCloudStorageLinkActivity", "onDialogNegativeClick");
        setResult(RESULT_OK, mResult, null);
        finish();
    }
    //////////////////////////////////////////////////////////////////////
    // end of WarningDialogListener
    //////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////
    // Helpers & nested classes
    //////////////////////////////////////////////////////////////////////
    private class AuthorizationDialog extends ProgressDialog {
        private boolean mCancelledByUser = false;

        /**
         * Uses the Holo light theme; it can be canceled with the back key but not by touching
         * outside, so a back press is the only user cancel, and cancelledByUser reports whether
         * one happened.
         */
        public AuthorizationDialog(Context context) {
            super(context, ProgressDialog.THEME_HOLO_LIGHT);
            setMessage(context.getString(R.string.cloud_storage_box_authorization_dialog_body));
            setCancelable(true);
            setCanceledOnTouchOutside(false);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            synchronized (this) {
                // The flag is set before the superclass handles the key, so it is already true
                // when the cancel listener asks.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mCancelledByUser = true;
                }
                // The search key is consumed so it neither dismisses the dialog nor reaches the
                // superclass.
                if( keyCode == KeyEvent.KEYCODE_SEARCH ) return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        public boolean cancelledByUser() {
            return mCancelledByUser;
        }
    }
    //////////////////////////////////////////////////////////////////////
    // end of inner classes
    //////////////////////////////////////////////////////////////////////
}
