/*
 * Links a Google Drive account to the cloud storage layer by running the user through an account
 * picker and an OAuth token request, then returning a CloudStorageResult, plus a CloudAccount.ID
 * on success, as this activity's result. onCreate checks the network and the storage registered
 * with CloudStorageManager, then launches the picker. onActivityResult starts
 * GetAndUseAuthTokenTask, whose onPostExecute passes the outcome to onGetAndUseAuthTokenTask.
 * Recoverable auth failures open a consent or Play services screen, and its result re-runs the
 * task with the account held in credential. mState moves from Init through AccountSelection and
 * Authorization to Finishing, and the finish helpers all end in finish(int, ...), which tears down
 * the dialogs and the task before showing a warning or returning the result.
 */
package com.ixlevan.android.cloud.storage.ui.googledrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Window;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.lorsatec.android.activity.RCMFragmentActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.googledrive.GoogleDriveCloudStorage;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.cloud.storage.ui.CloudStorageWarningDialogs;
import com.ixlevan.android.utils.ui.WarningDialogFragment;
import com.ringcentralapp.android.R;

import java.io.IOException;

/**
 *	GoogleDrive link activity
 *
 */
public class GoogleDriveCloudStorageLinkActivity extends RCMFragmentActivity implements WarningDialogFragment.WarningDialogListener{
	private static final String TAG = "[RC]GoogleDriveCloudStorageLinkActivity";
	
	/**
	 * OAuth scope passed to GoogleAccountCredential and, through credential.getScope(), on to
	 * GoogleAuthUtil.getToken.
	 */
	private static final String SCOPE = "https://www.googleapis.com/auth/drive.readonly";
	
	/**
	 * Request codes for the three launched screens; their values must stay distinct, because
	 * onActivityResult tells the replies apart only by these codes.
	 */
	private static final int REQUEST_ACCOUNT_PICKER = 1;
	private static final int REQUEST_GOOGLE_AUTH = 0;
	private static final int REQUEST_GOOGLE_SERVICES = 2;
	
	/**
	 * Progress of the link flow; Finishing also makes the overridden isFinishing return true
	 * before the platform's own flag is set.
	 */
	private enum ActivityState { Init, AccountSelection, Authorization, Finishing };
	
	private ActivityState mState = ActivityState.Init;
	
	/**
	 * Result last chosen by finish; it starts as CANCELED and is overwritten only once finishing
	 * begins.
	 */
	private CloudStorageResult mResult = CloudStorageResult.CANCELED;

	private AuthorizationDialog mDialog = null;

	/**
	 * Set by the progress dialog's cancel listener when the user backs out; onResume turns it into
	 * a canceled finish.
	 */
	private boolean mCanceled = false;
	
	private GoogleDriveCloudStorage mStorage = null;
	
	private Dialog mServicesAlert = null;
	
	/**
	 * Token task that is currently running, kept so finish can cancel it; it is replaced on each
	 * retry.
	 */
	private GetAndUseAuthTokenTask mGetAndUseAuthTokenTask = null;
	
	/**
	 * Created in onCreate; the account name stored here after the picker is what the consent and
	 * Play services retries reuse.
	 */
	private GoogleAccountCredential credential;

	/**
	 * Progress dialog that records whether a cancel came from the BACK key rather than from code.
	 */
	private class AuthorizationDialog extends ProgressDialog {
		
		private boolean mCancelledByUser = false;
		
		
		public AuthorizationDialog(Context context) {
			
			super(context, 3);
			
			setMessage(context.getString(R.string.cloud_storage_google_drive_authorization_dialog_body));
			
			setCancelable(true);
			
			setCanceledOnTouchOutside(false);
		}

		/**
		 * The flag is set before super.onKeyDown runs, because the default BACK handling cancels
		 * the dialog and the cancel listener reads cancelledByUser at that moment.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			synchronized(this) {
				
				if( keyCode == KeyEvent.KEYCODE_BACK ) {
					mCancelledByUser = true;
				}
				
				// SEARCH is consumed so it never reaches the default handling.
				if( keyCode == KeyEvent.KEYCODE_SEARCH ) {
					return true;
				}
			}
			
			return super.onKeyDown(keyCode, event);
		}
		
		public boolean cancelledByUser() {
			return mCancelledByUser;
		}
	}
	
	public GoogleDriveCloudStorageLinkActivity() {
		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#isFinishing()
	 */
	@Override
	public boolean isFinishing() {
		// Folding mState into isFinishing makes repeated finish calls and late task callbacks see
		// the activity as closing as soon as finish starts, even while a warning dialog keeps it
		// open.
		return super.isFinishing() || mState == ActivityState.Finishing;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// When the network is unavailable, that network state itself becomes the result, so the
		// warning dialog can tell "no network" apart from "airplane mode".
		CloudStorageResult net = CloudStorageManager.getNetowrkState(this);
		
		if( net != CloudStorageResult.OK ) {
			finishOk(net);
			return;
		}
		
		// Presets a canceled result, so an activity that closes through any other route reports
		// CANCELED.
		setResult(0, CloudStorageResult.CANCELED, null);
		
		showDialog();
		
		try {
			
			CloudStorageManager manager = CloudStorageManager.getInstance();
	
			// Both an inactive manager and a missing or wrong-typed storage are signalled by
			// UnsupportedOperationException, which the outer catch maps to INTERNAL_ERROR.
			if( manager.isActive() == false) {
				throw new UnsupportedOperationException();
			}
			
			// get the Google Drive storage
			CloudStorage storage = manager.getStorage(CloudStorage.Type.GoogleDrive);
			if (storage == null || storage instanceof GoogleDriveCloudStorage == false) {
				throw new UnsupportedOperationException();
			}
			
			mStorage = (GoogleDriveCloudStorage)storage;
			
			if( mStorage.isActive() == false) {
				
				MktLog.w(TAG, "GoogleDriveCloudStorage not active." );
				finishOk(CloudStorageResult.INVALID_STATE_ERROR);
				return;
			}
			
			// With a single-account storage that is already linked, no picker is shown; the
			// existing account id is returned as OK if it is still linked, and INTERNAL_ERROR is
			// returned otherwise.
			if( mStorage.hasLinkedAccounts() && mStorage.isMultipleAccountSupported() == false ) {
				
				MktLog.w(TAG, "Alreay linked account detected." );
				
				CloudAccount account = mStorage.getLinkedAccount();
				
				if( account != null && account.isLinked() ) {
					finishOk(CloudStorageResult.OK, account.getId() );
					return;
				}
				else {
					MktLog.e(TAG, "Error retrieving linked account." );
					finishOk(CloudStorageResult.INTERNAL_ERROR);
					return;
				}
			}
			
			MktLog.i(TAG, "GoogleDrive.selectAccount...");
			
			// The state is moved before the picker starts, so any later picker reply is handled as
			// part of account selection.
			mState = ActivityState.AccountSelection;
			
			try {
				
				// Google Accounts
				credential = GoogleAccountCredential.usingOAuth2(this, SCOPE);
				startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
			}

			catch( Throwable th ) {
				// The log call is wrapped so that even a failure while logging still reaches
				// finishOk below.
				try {
					MktLog.w(TAG, "selectAccount : warning : " + th.toString() );
				}
				catch( Throwable th1 ) {
					MktLog.e(TAG, "  selectAccount : error : " + th1.toString(), th1);
				}
				
				finishOk(CloudStorageResult.INTERNAL_ERROR);
				return;
			}
			
		}
		catch( UnsupportedOperationException ux ) {
			
			finishOk(CloudStorageResult.INTERNAL_ERROR);
			return;
		}
		catch( Throwable th) {
			MktLog.e(TAG, "onCreate : error : " + th.toString(), th);
			finishOk(CloudStorageResult.INTERNAL_ERROR);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if( requestCode == REQUEST_ACCOUNT_PICKER ) {
			
			if( resultCode == RESULT_CANCELED ) {
				
				MktLog.i(TAG, "onActivityResult : REQUEST_ACCOUNT_PICKER : Canceled" );
				
				finishCanceled();
			}
			
			else if( resultCode == RESULT_OK ) {
				
				// A picker reply without extras or with an empty account name is treated as a
				// provider failure rather than as a cancel.
				if( data != null && data.getExtras() != null ) {
					
					String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					
					if( TextUtils.isEmpty(account) == false ) {
						
						if( BUILD.TRACES_TO_LOGCAT_ENABLED ) MktLog.i(TAG, "onActivityResult : REQUEST_ACCOUNT_PICKER : account:" + account );
						
						try {

							// The chosen name is stored on credential before the task starts,
							// because later retries read it back with getSelectedAccountName.
							credential.setSelectedAccountName(account);
							
							mState = ActivityState.Authorization;
							
							// Entering Authorization here is what lets onPostExecute deliver the
							// task's outcome; in any other state the outcome is dropped.
							mGetAndUseAuthTokenTask = new GetAndUseAuthTokenTask(this, account, credential.getScope());
							
							mGetAndUseAuthTokenTask.execute();
							
						}
						catch( Throwable th ) {
							
							MktLog.e(TAG, "onActivityResult : REQUEST_ACCOUNT_PICKER : error : " + th.toString(), th);
							finishOk(CloudStorageResult.PROVIDER_ERROR);
						}
					}
					else {
						MktLog.e(TAG, "onActivityResult : REQUEST_ACCOUNT_PICKER : account is empty." );
						finishOk(CloudStorageResult.PROVIDER_ERROR);
					}
				}
				else {
					MktLog.e(TAG, "onActivityResult : REQUEST_ACCOUNT_PICKER : Extra is null" );
					finishOk(CloudStorageResult.PROVIDER_ERROR);
				}
			}
			else {
				
				MktLog.w(TAG, "onActivityResult : REQUEST_ACCOUNT_PICKER : Unknown result :" + resultCode );
				finishCanceled();
			}
		}
		else if( requestCode == REQUEST_GOOGLE_AUTH ) {
		
			if( resultCode == RESULT_CANCELED ) {
				
				MktLog.i(TAG, "onActivityResult : REQUEST_GOOGLE_AUTH : Canceled" );
				
				finishCanceled();
			}
			
			else if( resultCode == RESULT_OK ) {
				
				try {
					
					MktLog.i(TAG, "onActivityResult : REQUEST_GOOGLE_AUTH : OK" );
					
					// Once consent is granted, the token request is repeated for the same account
					// and scope.
					mGetAndUseAuthTokenTask = new GetAndUseAuthTokenTask(this, credential.getSelectedAccountName(), credential.getScope());
					
					mGetAndUseAuthTokenTask.execute();

				}
				catch( Throwable th ) {
					MktLog.e(TAG, "onActivityResult : REQUEST_GOOGLE_AUTH : error : " + th.toString(), th);
					finishOk(CloudStorageResult.PROVIDER_ERROR);
				}
			}
			else {
				
				MktLog.w(TAG, "onActivityResult : REQUEST_GOOGLE_AUTH : Unknown result :" + resultCode );
				finishCanceled();
			}
		}
		else if( REQUEST_GOOGLE_SERVICES == requestCode ) {
			
			if( resultCode == RESULT_CANCELED ) {
				
				MktLog.i(TAG, "onActivityResult : REQUEST_GOOGLE_SERVICES : Canceled" );
				
				finishCanceled();
			}
			
			else if( resultCode == RESULT_OK ) {
				
				try {
					
					MktLog.i(TAG, "onActivityResult : REQUEST_GOOGLE_SERVICES : OK" );
					
					// After the Play services dialog returns OK, the token request is repeated in
					// the same way as after consent.
					mGetAndUseAuthTokenTask = new GetAndUseAuthTokenTask(this, credential.getSelectedAccountName(), credential.getScope());
					
					mGetAndUseAuthTokenTask.execute();

				}
				catch( Throwable th ) {
					MktLog.e(TAG, "onActivityResult : REQUEST_GOOGLE_SERVICES : error : " + th.toString(), th);
					finishOk(CloudStorageResult.PROVIDER_ERROR);
				}
			}
			else {
				
				MktLog.w(TAG, "onActivityResult : REQUEST_GOOGLE_SERVICES : Unknown result :" + resultCode );
				finishCanceled();
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	/**
	 * Fetches an OAuth token off the main thread and turns each failure into a CloudStorageResult;
	 * the host activity applies the outcome on the main thread.
	 */
	private class GetAndUseAuthTokenTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Stays OK unless cancellation or an exception changes it; an OK with an empty token is
		 * still rejected by the host.
		 */
		private CloudStorageResult mResult = CloudStorageResult.OK;
		
		private GoogleDriveCloudStorageLinkActivity activity;

		private String account;

		private String scope;

		/**
		 * Only GoogleAuthException is kept, so the host can check for the recoverable subtypes.
		 */
		private Exception ex;
		
		private String token;
		
		GetAndUseAuthTokenTask(GoogleDriveCloudStorageLinkActivity hostActivity, String account, String scope) {
			
			this.activity = hostActivity;
			this.account = account;
			this.scope = scope;
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// A task cancelled before it starts skips the token call and reports CANCELED.
			if( isCancelled() ) {
				
				mResult = CloudStorageResult.CANCELED;
			}
			else {
				
				try {
					// This blocking call is why the work runs in doInBackground.
					token = GoogleAuthUtil.getToken(activity, account, scope);
				}
				
				catch( IOException e ) {
					
					MktLog.w(TAG, "GetAndUseAuthTokenTask : " + e.toString() );
					
					mResult = CloudStorageResult.NETWORK_CONNECTION_ERROR;
				}
				
				catch( GoogleAuthException e ) {
					
					ex = e;
					
					MktLog.w(TAG, "GetAndUseAuthTokenTask : " + e.toString() );
					
					mResult = CloudStorageResult.PROVIDER_ERROR;
				}
				
				catch( IllegalArgumentException e ) {
					
					MktLog.w(TAG, "GetAndUseAuthTokenTask : " + e.toString() );
					
					// An IllegalArgumentException is checked against the device accounts. If the
					// name is still present the error is reported as PROVIDER_ERROR, and if it is
					// gone it is NOT_FOUND; for example, an account removed after it was picked
					// gives NOT_FOUND.
					try {
						
						boolean found = false;
						
						AccountManager am = AccountManager.get(activity);
						
						Account[] accounts = am.getAccounts();
						
						if( accounts != null && accounts.length > 0 ) {
							
							for( int i=0; i<accounts.length; i++ ) {
								
								Account a = accounts[i];
								
								if( a != null ) {
									try {
										// An entry whose name cannot be compared (for example a
										// null name that throws) is skipped instead of ending the
										// scan.
										if( a.name.equals(account) ) {
											found = true;
											break;
										}
									}
									catch( Throwable th) {
										continue;
									}
								}
							}
						}
						
						if( found ) {
							mResult = CloudStorageResult.PROVIDER_ERROR;
						}
						else {
							
							if( BUILD.TRACES_TO_LOGCAT_ENABLED ) MktLog.w(TAG, "GetAndUseAuthTokenTask : the following account not found : " + account );
							
							mResult = CloudStorageResult.NOT_FOUND;
						}
					}
					catch( Throwable th ) {
						
						MktLog.w(TAG, "GetAndUseAuthTokenTask : IllegalArgumentException : error : " + th.toString() );
						
						mResult = CloudStorageResult.INTERNAL_ERROR;
					}
				}
				
				catch( Throwable e) {
					MktLog.w(TAG, "GetAndUseAuthTokenTask : " + e.toString() );
					
					mResult = CloudStorageResult.INTERNAL_ERROR;
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			// Outcomes that arrive after finish has started, or outside the Authorization state,
			// are ignored, so a cancelled or stale task cannot finish the activity a second time.
			if( activity.isFinishing() == false ) {

				// in case CANCELED state we're on finishing state
				if( activity.mState == ActivityState.Authorization ) {
					
					activity.onGetAndUseAuthTokenTask(account, mResult, ex, token);
				}
			}
		}		
	}

	/**
	 * Runs on the main thread with the task's outcome. A non-empty token leads to
	 * mStorage.onAccountLink, and the pair it returns supplies the final result and account id.
	 * Errors either launch a recovery screen and return while the activity stays open, or finish
	 * with the error.
	 */
	private void onGetAndUseAuthTokenTask(String account, CloudStorageResult result, Exception ex, String token) {

		if( result == CloudStorageResult.OK ) {
			
			// A successful call that produced no token is still a failure.
			if( TextUtils.isEmpty(token) ) {
				
				MktLog.e(TAG, "onGetAndUseAuthTokenTask : token is empty." );
				finishOk(CloudStorageResult.PROVIDER_ERROR);
			}
			else {
				
				if( BUILD.TRACES_TO_LOGCAT_ENABLED ) MktLog.i(TAG, "Link for account : " + account );
				
				CloudStorageResult linkResult = result;
				
				CloudAccount.ID accountId = null;
				
				try {
					Pair<CloudStorageResult, CloudAccount.ID> ret = mStorage.onAccountLink(result, account);
					linkResult = ret.first;
					accountId = ret.second;
				}
				catch( Throwable th ) {
					
				}

				finishOk(linkResult, accountId);
			}
		}
		else {
			
			// Only a kept GoogleAuthException can lead to a recovery screen; any other failure
			// finishes directly with the mapped result.
			if( result == CloudStorageResult.PROVIDER_ERROR && ex != null ) {
				
				if( ex instanceof UserRecoverableAuthException ) {
					
					UserRecoverableAuthException userAuthEx = (UserRecoverableAuthException)ex;
			        // Start the intent prompting the user to grant permissions to the app.
			        startActivityForResult(userAuthEx.getIntent(), REQUEST_GOOGLE_AUTH);
				    return;    
				}
				else if (ex instanceof GooglePlayServicesAvailabilityException) {
	                // The Google Play services APK is old, disabled, or not present.
	                GooglePlayServicesAvailabilityException gpsAvailEx = (GooglePlayServicesAvailabilityException) ex;
	                // The progress dialog is dismissed first so the Play services error dialog is
	                // the one on screen; its outcome arrives as REQUEST_GOOGLE_SERVICES.
	                mServicesAlert = GooglePlayServicesUtil.getErrorDialog(
	                	gpsAvailEx.getConnectionStatusCode(),
	                    this,
	                    REQUEST_GOOGLE_SERVICES);
	            	dismissDialog();
	            	mServicesAlert.show();
				    return;
				}
			}
			
			finishOk(result);
		}
	}
	
	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	
		// A user cancel recorded by the dialog listener is acted on here. Otherwise, a storage
		// that became inactive while the activity was in the background ends the flow with
		// INVALID_STATE_ERROR.
		if( mCanceled)
			finishCanceled();
		
		else if( mStorage != null && mStorage.isActive() == false)
			finish(RESULT_OK, CloudStorageResult.INVALID_STATE_ERROR, null);
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// The storage reference and both dialogs are released so they do not outlive the activity.
		mStorage = null;
		
		dismissDialog();
		dismissServicesAlert();
	}
	
	private void dismissDialog() {
		
		if( mDialog != null ) {
			// A failed dismiss is ignored, and the finally block still clears the field, so later
			// calls see no dialog.
			try {
				mDialog.dismiss();
			}
			catch( Throwable th ) {
			}
			finally {
				mDialog = null;
			}
		}
	}
	
	private void showDialog() {
		
		// Builds the progress dialog and registers its cancel listener.
		mDialog = new AuthorizationDialog(this);
		
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				// The listener only records user cancels: cancels while finishing are ignored, and
				// once mCanceled is true it stays true.
				if( isFinishing() == false ) {
				
					if( mCanceled == false && mDialog != null ) {
						mCanceled = mDialog.cancelledByUser();
					}
				}
			}
		});
	}
	
	private void dismissServicesAlert() {
		
		// Like dismissDialog, but it only dismisses a dialog that is showing, and it always drops
		// the reference.
		if( mServicesAlert != null ) {
			try {
				if( mServicesAlert.isShowing() ) {
					mServicesAlert.dismiss();
				}
			}
			catch( Throwable th ) {
			}
			finally {
				mServicesAlert = null;
			}
		}
	}
	
	private void finishOk(CloudStorageResult result) {
		
		finish(RESULT_OK, result, null);
	}
	
	private void finishOk(CloudStorageResult result, CloudAccount.ID accountId) {
		
		finish(RESULT_OK, result, accountId);
	}
	
	private void finishCanceled() {
		
		finish(RESULT_CANCELED, CloudStorageResult.CANCELED, null);
	}
	
	/**
	 * Single exit path. It dismisses both dialogs and cancels any token task, then returns early
	 * if finishing has already started. Otherwise it enters Finishing and either shows a warning
	 * dialog for error results or sets the activity result and closes.
	 */
	private void finish(int resultCode, CloudStorageResult result, CloudAccount.ID accountId) {
		
		dismissDialog();
		dismissServicesAlert();
		
		try {
			
			// The task is cancelled with interruption and then forgotten, so a late onPostExecute
			// finds the activity finishing and does nothing.
			GetAndUseAuthTokenTask task = mGetAndUseAuthTokenTask;
			if( task != null ) {
				task.cancel(true);
			}
		}
		catch( Throwable th ) {
		}
		finally {
			mGetAndUseAuthTokenTask = null;
		}

		// Because isFinishing also checks mState, a second call, such as a cancel arriving during
		// the warning dialog, logs and leaves the first result in place.
		if( isFinishing() == true ) {
			
			MktLog.i(TAG, "finish : " + result.name() + " : already is in finishing state" );
			return;
		}
		
		mState = ActivityState.Finishing;
		mResult = result;
		
		// OK, CANCELED and ALREADY_LINKED_ERROR close at once. Any other result shows a warning
		// and returns, so the activity keeps its preset result and stays open; only a failure to
		// show the dialog falls through to close.
		if( result != CloudStorageResult.OK && 
				result != CloudStorageResult.CANCELED &&
				result != CloudStorageResult.ALREADY_LINKED_ERROR ) {
			try {
				showWarnigDialog(mResult);
				return;
			}
			catch( Throwable th ) {
				MktLog.e(TAG, "onError : " + th.toString(), th );
			}
		}
		
		setResult(resultCode, mResult, accountId);
		finish();
	}
	
	private void showWarnigDialog(CloudStorageResult result) {
		
		// Dialog kind: 0 is no network, 1 is airplane mode, and 2 is the service-unavailable
		// fallback.
		int type=2;
		
		switch( result ) {

			case NETWORK_NOT_AVAILABLE:
				type = 0;
				break;
				
			case NETWORK_NOT_AVAILABLE_AIRPLANE_ON:
				type = 1;
				break;
			
			// On a connection error, check whether the network itself is unavailable.
			case NETWORK_CONNECTION_ERROR:
				{
					// A connection error is re-checked against the current network state. For
					// example, with airplane mode on this returns
					// NETWORK_NOT_AVAILABLE_AIRPLANE_ON, so type becomes 1 and the airplane dialog
					// is shown; if the network looks fine, type stays 2.
					CloudStorageResult r = CloudStorageManager.getNetowrkState(this);
					if( r == CloudStorageResult.NETWORK_NOT_AVAILABLE ) {
						type = 0;
						break;
					}
					else if( r == CloudStorageResult.NETWORK_NOT_AVAILABLE_AIRPLANE_ON ) {
						type = 1;
						break;
					}
				}
				break;
			default: break;
		}
		
		WarningDialogFragment dialog = null;
		
		// The default label shares case 2; the generic dialog includes the storage's display name
		// only while mStorage is still set.
		switch( type ) {
			case 0: dialog = CloudStorageWarningDialogs.getUnavailableNetworkWarningDialog(this, 0, null); break;
			case 1: dialog = CloudStorageWarningDialogs.getAirplaneWarningDialog(this, 1, null); break;
			default:
			case 2: 
				if( mStorage == null ) {
					dialog = CloudStorageWarningDialogs.getUnavailableServiceWarningDialogNoName(this, 2, null);
				} else {
					dialog = CloudStorageWarningDialogs.getUnavailableServiceWarningDialog(this, 2, mStorage.getDisplayNameId(), null);
				}
				break;
		}
		
		// The warning cannot be dismissed by BACK or by touching outside it, so it stays until one
		// of its buttons is pressed.
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "warning");
	}
	
	private void setResult(int resultCode, CloudStorageResult result, CloudAccount.ID accountId) {
		
		Intent data = new Intent();
		// The result enum is cast to Parcelable, and the extra keys are fixed strings that the
		// caller must use to read the reply.
		data.putExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG", (Parcelable) result);
		
		if( accountId != null ) {
			data.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG", accountId);
		}
		
		// Calls the platform's setResult(int, Intent); the three-argument overload only builds the
		// Intent.
		setResult(resultCode, data);
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog, int id, Object data) {
		
		// Both warning dialog callbacks only log; they do not close the activity.
		MktLog.v(TAG, "onDialogPositiveClick");
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog, int id, Object data) {

		MktLog.v(TAG, "onDialogNegativeClick");
	}
}
