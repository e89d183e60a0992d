package com.lorsatec.android.cloud.storage.box;

import android.os.AsyncTask;
import android.os.Handler;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.requests.requestobjects.BoxOAuthRequestObject;
import com.box.boxjavalibv2.resourcemanagers.BoxOAuthManager;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;

import java.util.Vector;

import org.apache.commons.lang.ObjectUtils;

/**
 * Box implementation of {@link CloudOperation} of unlinking one of account from the Box.
 * 
 */
public class BoxUnlinkingOperation implements CloudOperation {

	// ///////////////////////////////////////////////////////////////////////
	// FIELDS

	/** Account */
	private BoxCloudAccount mAccount;
	/** Flag, which determines is operation active or not. */
	private boolean mActive;
	/** Flag, which determines is operation is canceled or not. */
	private boolean mCanceled;
	/** UI thread handler, which should call all callbacks of the operation. */
	private Handler mHandler;
	/** Listeners list. */
	private Vector<CloudAccount.UnlinkListener> mListeners;

	// ///////////////////////////////////////////////////////////////////////
	// CTOR

	/**
	 * @param account
	 *            {@link BoxCloudAccount} instance of account which should be unlinked
	 */
	BoxUnlinkingOperation(BoxCloudAccount account) {
		// The operation starts active; it becomes inactive only in onCompletion, so listeners can
		// be added until the first completion.
		mActive = true;
		mListeners = new Vector<CloudAccount.UnlinkListener>();
		mAccount = account;
		mHandler = mAccount.getBoxStorage().getUIHandler();
	}

	// ///////////////////////////////////////////////////////////////////////
	// INTERNALS

	/**
	 * Add new listener on some operation completion routine.
	 * 
	 * @param listener
	 *            {@link CloudAccount.UnlinkListener} interface for calling on operation completion.
	 */
	void addListener(CloudAccount.UnlinkListener listener) {
		// Listeners are refused once the operation has completed or been canceled, and a listener
		// already in the list is not added again.
		if (mActive && !mCanceled && listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/**
	 * Execute unlinking operation.
	 */
	void execute() {
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.v("[RC]BoxUnlinkingCloudOperation", "execute : " + mAccount.toString());
		}
		// A canceled or already completed operation does nothing here, so calling execute twice
		// never starts a second revoke.
		if (mActive && !mCanceled) {
			if (!mAccount.isLinked()) {
				MktLog.w("[RC]BoxUnlinkingCloudOperation", "execute : account is not linked : "
						+ mAccount.toString());
				// An account that is not linked completes at once with NOT_LINKED, which
				// onCompletionRoutine still treats as a reason to unlink locally.
				onCompletion(true, CloudStorageResult.NOT_LINKED);
				return;
			}

			// The revoke call is a network request, so it runs in doInBackground off the UI
			// thread.
			final AsyncTask<ObjectUtils.Null, Void, BoxAndroidCollection> unLinkAccoundTemp = new AsyncTask<ObjectUtils.Null, Void, BoxAndroidCollection>() {
				@Override
				protected BoxAndroidCollection doInBackground(ObjectUtils.Null... args) {
					try {
						final BoxOAuthToken accountAuthToken = mAccount.getAccountAuthToken();
						if (null != accountAuthToken) {
							BoxAndroidClient client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);
							client.authenticate(accountAuthToken);
							// Connection timeout in milliseconds: 10*1000 gives 10 seconds.
							client.setConnectionTimeOut(10*1000);
							BoxOAuthRequestObject request = BoxOAuthRequestObject.revokeOAuthRequestObject(accountAuthToken.getAccessToken(),"YOUR_BOX_CLIENT_ID","YOUR_BOX_CLIENT_SECRET");
							BoxOAuthManager manager = client.getOAuthManager();
							manager.revokeOAuth(request);
							
							// A cancel that arrives while the revoke is running suppresses the OK
							// completion, so the account stays linked locally.
							if (mActive && !mCanceled) {
								onCompletion(true, CloudStorageResult.OK);
							} else {
								MktLog.i("[RC]BoxUnlinkingCloudOperation", "onComplete : canceled");
							}
						} else {
							MktLog.e("[RC]BoxUnlinkingCloudOperation", "execute : error : accountAuthToken null");
							// post is true here because this runs on the background thread and
							// listeners expect the UI handler.
							onCompletion(true, CloudStorageResult.INTERNAL_ERROR);
						}
					} catch (final NullPointerException e) {
						// A NullPointerException is reported as OK, so the account is still
						// unlinked locally.
						onCompletion(true, CloudStorageResult.OK);
					} catch (final Throwable th) {
						// Clearing the account's reference to this operation lets a later unlink
						// request create a new one.
						if (mAccount != null && mAccount.mUnlinkingOperation != null) {
							mAccount.mUnlinkingOperation = null;
						}
						MktLog.e("[RC]BoxUnlinkingCloudOperation", "execute : error : " + th.toString(), th);
						// NETWORK_CONNECTION_ERROR is mapped in onCompletionRoutine to the device
						// network state or SERVICE_UNAVAILABLE.
						onCompletion(true, CloudStorageResult.NETWORK_CONNECTION_ERROR);
					}
					return null;
				}
			};
			unLinkAccoundTemp.execute();
		} else {
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.w("[RC]BoxUnlinkingCloudOperation", "execute : operation is not active : "
						+ mAccount.toString());
			}
		}
	}

	/**
	 * Calls when unlinking operation is completed or executing thread was not interrupted.
	 * 
	 * @param post
	 *            if value is true call onCompletionRoutine in ui thread
	 * @param result
	 *            {@link CloudStorageResult} of operation.
	 */
	private void onCompletion(final boolean post, final CloudStorageResult result) {
		MktLog.i("[RC]BoxUnlinkingCloudOperation", "onCompletion : result " + result.name());
		// mActive is set false before the routine runs, so completion happens at most once even if
		// several paths call this.
		if (mActive && !mCanceled) {
			mActive = false;
			if (post) {
				// With no handler, a posted completion is dropped and listeners are never called,
				// although the operation is already inactive.
				if (mHandler != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							onCompletionRoutine(result);
						}
					});
				}
			} else {
				onCompletionRoutine(result);
			}
		}
	}

	/** Calls from {@link #onCompletion(boolean, CloudStorageResult)}. */
	private void onCompletionRoutine(CloudStorageResult result) {
		boolean needsToUnlink = false;

		// These results all drop the local authorization data; network errors keep the account
		// linked so the unlink can be retried.
		if (result == CloudStorageResult.OK || result == CloudStorageResult.APPLICATION_DISABLED
				|| result == CloudStorageResult.PROVIDER_ERROR || result == CloudStorageResult.NOT_LINKED) {
			// Mark that we needs to unlink Box account and destroy
			// its authorization data due result of this operation
			needsToUnlink = true;
		} else if (result == CloudStorageResult.NETWORK_CONNECTION_ERROR) {
			try {
				// When the device reports no problem with the network, the failure is blamed on
				// the service instead.
				CloudStorageResult netState = CloudStorageManager.getNetowrkState(mAccount.getBoxStorage().getContext());
				if (netState != CloudStorageResult.OK) {
					result = netState;
				} else {
					result = CloudStorageResult.SERVICE_UNAVAILABLE;
				}
			} catch (Throwable th) {
				MktLog.e("[RC]BoxUnlinkingCloudOperation",
						"onCompletionRoutine : error : " + th.toString(), th);
				result = CloudStorageResult.SERVICE_UNAVAILABLE;
			}
		}

		if (needsToUnlink) {
			try {
				// A failure here is only logged, so listeners are still told the result.
				mAccount.getBoxStorage().onAccountUnlinked(mAccount);
			} catch (Throwable th) {
				MktLog.e("[RC]BoxUnlinkingCloudOperation",
						"onCompletionRoutine : onAccountUnlinked : error : " + th.toString(), th);
			}
		}
		if (mListeners != null && !mListeners.isEmpty()) {
			for (CloudAccount.UnlinkListener l : mListeners) {
				try {
					// Each listener is guarded on its own, so one throwing listener does not stop
					// the rest.
					l.onUnlink(mAccount, result);
				} catch (Throwable th) {
					MktLog
							.w("[RC]BoxUnlinkingCloudOperation",
									"onCompletion : onUnlink : error : " + th.toString(), th);
				}
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// CloudOperation INTERFACE

	@Override
	public boolean isInProgress() {
		return mActive;
	}

	@Override
	public void cancel() {
		// Canceling only sets a flag; a revoke already sent is not stopped, only its OK completion
		// is suppressed.
		if (!mCanceled) {
			mCanceled = true;
		}
	}

}
