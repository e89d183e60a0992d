/*
 * Manages the Box cloud-storage accounts linked to the current mailbox. It keeps them in an
 * in-memory map keyed by Box user id and persists them as rows of the "cloud_storage_box"
 * content-provider table. activate loads the stored rows, keeps those of the current mailbox and
 * switches to ACTIVE, while deactivate destroys and drops every account and notifies the manager
 * for each. Linking starts a link activity in startAccountLink, and onAccountLink then creates,
 * refreshes or removes the account and writes the change to the table; unlinking runs a
 * BoxUnlinkingOperation and ends in onAccountUnlinked. Map and state changes happen under the
 * inherited mLock, and most change notifications are sent only after that lock is released.
 */
package com.lorsatec.android.cloud.storage.box;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.box.boxandroidlibv2.dao.BoxAndroidUser;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.impl.CloudStorageImpl;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManagerImpl;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.cloud.storage.ui.box.BoxCloudStorageLinkActivity;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BoxCloudStorage extends CloudStorageImpl {
	
	private static final String TAG = "[RC]BoxCloudStorage";
	/**
	 * Stored with every row; loadAccountsFormDataBase deletes rows whose box_app_key differs from
	 * this value, so changing it discards the stored accounts on the next activation.
	 */
	private static final String BOX_APP_KEY = "YOUR_BOX_APP_KEY";
	/**
	 * Keyed by Box user id. checkConsistency removes entries that are unlinked or belong to
	 * another mailbox, but only from this map, never from the table.
	 */
	private HashMap<Long, BoxCloudAccount>	mAccounts = new HashMap<Long, BoxCloudAccount>();

	public BoxCloudStorage(CloudStorageManagerImpl cloudManager){
		super(cloudManager);
		mId = new CloudStorageID(Type.Box);
		// mState is set to INIT only when the key is non-empty; otherwise it is left as the base
		// class set it and the storage is logged as disabled.
		if (TextUtils.isEmpty(BOX_APP_KEY)) {
			MktLog.e(TAG, "Disabled : invalid application keys.");			
		} else {
			mState = State.INIT;
		}
	}

	@Override
	public boolean hasLinkedAccounts()  {
		synchronized (mLock) {
			// Pruning first makes the answer reflect only linked accounts of the current mailbox.
			checkConsistency();
			return !mAccounts.isEmpty();
		}
	}

	@Override
	public List<CloudAccount>  getLinkedAccounts() {
		// A fresh list is built under mLock, so the caller can iterate it without holding the
		// lock.
		ArrayList<CloudAccount> ret = new ArrayList<CloudAccount>();
		synchronized (mLock) {
			checkConsistency();
			for (BoxCloudAccount account: mAccounts.values()) {
				if (account.getMailBoxId() == CurrentUserSettings.getSettings().getCurrentMailboxId())
					ret.add(account);
			}
			return ret;
		}
	}
	@Override
	public CloudAccount getLinkedAccount() {
		synchronized (mLock) {
			checkConsistency();
			// Returns the first match in HashMap iteration order, or null when the current mailbox
			// has no account.
			for (BoxCloudAccount account: mAccounts.values()) {
				if (account.getMailBoxId() == CurrentUserSettings.getSettings().getCurrentMailboxId())
					return account;
			}
			return null;
		}
	}
	/**
	 * No checkConsistency here, so an account that is no longer linked can still be returned until
	 * the next pruning.
	 */
	BoxCloudAccount getAccountByUserId(long userId) {
		synchronized (mLock) {
			return mAccounts.get(userId);
		}
	}

	@Override
	protected void activate() {		
		MktLog.i(TAG, "  Activating...");
		// The flag lets the database load run outside mLock. Only INIT or SHUTDOWN start a load,
		// so a repeated call while ACTIVATING or ACTIVE returns without reloading.
		boolean activating = false;
		synchronized (mLock) {
			if (!isEnabled()) 
				return;
			if (mState == State.INIT || mState == State.SHUTDOWN) {
				mState = State.ACTIVATING;
				activating = true;
			}
		}
		if (!activating)
			return;

		// The accounts are loaded without holding the lock and the map is rebuilt under it; the
		// ACTIVATING state is what keeps startAccountLink and onAccountLink out, since both require ACTIVE.
		HashMap<Long, BoxCloudAccount> loaded = new HashMap<Long, BoxCloudAccount>();
		
		List<BoxCloudAccount> list = loadAccountsFormDataBase();
		if (!list.isEmpty()) {
			for (BoxCloudAccount account: list) {
				// Rows of other mailboxes are read but not kept; they stay in the table.
				if (account.getMailBoxId() == CurrentUserSettings.getSettings().getCurrentMailboxId() )
					loaded.put(account.getUserId(), account);
			}
		}

		synchronized (mLock) {
			// Clearing before putAll replaces the map contents instead of merging with them.
			mAccounts.clear();
			mAccounts.putAll(loaded);
			mState = State.ACTIVE;
			MktLog.i(TAG, "  Activated : number of accounts : " + mAccounts.size());
		}
	}

	@Override
	protected void deactivate() {
		// Accounts are collected under the lock and notified after it is released; nothing happens
		// unless the state is ACTIVE.
		ArrayList<BoxCloudAccount> accounts = new ArrayList<BoxCloudAccount>();
		
		synchronized (mLock) {
			if (mState == State.ACTIVE) {
				mState = State.SHUTDOWN;
				if (!mAccounts.isEmpty()) {
					for (BoxCloudAccount account: mAccounts.values()) {
						// Each account is destroyed before the map is cleared; the manager is then
						// told about it with a null second argument.
						account.destroy();
						accounts.add(account);
					}
					mAccounts.clear();
				}
			}
		}
		if (!accounts.isEmpty()) {
			for (BoxCloudAccount account: accounts) {
				CloudStorageManagerImpl.getInstance().onAccountChangeNotification(account, null);
			}
		}
	}

	/**
	 * Returns IN_PROGRESS when an unlink starts or is already running, and in the second case the
	 * listener is attached to the running operation. Any non-OK network state is returned as it
	 * is. NOT_LINKED means the account is unlinked or missing from the map; a missing account
	 * passed in by the caller is destroyed.
	 */
	CloudStorageResult onAccountUnlinkRequest(BoxCloudAccount account, CloudAccount.UnlinkListener unlikListener) {
		if (account == null)
			return CloudStorageResult.INTERNAL_ERROR;

		if (BUILD.TRACES_TO_LOGCAT_ENABLED )
			MktLog.i(TAG, "onAccountUnlinkRequest " + account.toString());

		CloudStorageResult result;

		synchronized (mLock) {
			// The main-thread check runs inside the lock, so it applies before any map access.
			ensureOnMainThread();
			
			BoxCloudAccount existingAccount = mAccounts.get(account.getUserId());
			if (existingAccount != null) {
				if (existingAccount.isLinked()) {			

					try {
						// The network is checked before the existing operation is looked at, so an
						// offline request gets the network result even while an unlink is running.
						result = CloudStorageManager.getNetowrkState(getContext());
						if (result != CloudStorageResult.OK) {
							return result;
						}
					} catch (Throwable error) {
						MktLog.e(TAG, "onAccountUnlinkRequest : error : " + error.toString(), error);
						return CloudStorageResult.INTERNAL_ERROR;
					}
					
					// A stored operation that is no longer in progress is not replaced here; the
					// request returns INTERNAL_ERROR.
					if (existingAccount.mUnlinkingOperation != null) {
						MktLog.w(TAG, "onAccountUnlinkRequest : unlinking operation exists...");
						if (existingAccount.mUnlinkingOperation.isInProgress()) {
							MktLog.w(TAG, "onAccountUnlinkRequest : unlinking operation is in progress");
							existingAccount.mUnlinkingOperation.addListener(unlikListener);
							return CloudStorageResult.IN_PROGRESS;
						} else {
							MktLog.e(TAG, "onAccountUnlinkRequest : error : operation is not active");
							return CloudStorageResult.INTERNAL_ERROR;
						}
					}
					
					MktLog.i(TAG, "onAccountUnlinkRequest : unlinking...");
					// The operation is stored on the account before execute, so a second request
					// made while it runs takes the IN_PROGRESS branch above.
					existingAccount.mUnlinkingOperation = new BoxUnlinkingOperation(existingAccount);
					existingAccount.mUnlinkingOperation.addListener(unlikListener);
					existingAccount.mUnlinkingOperation.execute();

					return CloudStorageResult.IN_PROGRESS;
					
				}
				MktLog.w(TAG, "onAccountUnlinkRequest : account not linked.");
				result = CloudStorageResult.NOT_LINKED;
			} else {
				MktLog.w(TAG, "onAccountUnlinkRequest : account not found.");
				account.destroy();
				result = CloudStorageResult.NOT_LINKED;
			}
		}
		return result;
	}

	/**
	 * A linked account still in the map is destroyed, removed, deleted from the table and
	 * notified. An account missing from the map is only destroyed, and no notification is sent.
	 */
	void onAccountUnlinked(BoxCloudAccount account) {		
		if (account != null) {
			boolean notify = false;
			synchronized (mLock) {
				BoxCloudAccount existingAccount = mAccounts.get(account.getUserId());
				if (existingAccount != null) {
					if (existingAccount.isLinked()) {
						if (BUILD.TRACES_TO_LOGCAT_ENABLED )
							MktLog.i(TAG, "onAccountUnlinked " + existingAccount.toString());
						existingAccount.destroy();
						mAccounts.remove(account.getUserId());
						// The row is deleted using the current mailbox id, not the id stored on
						// the account.
						deleteAccountFromDataBase(existingAccount.getUserId(), CurrentUserSettings.getSettings().getCurrentMailboxId());
						notify = true;
					}
				} else {
					account.destroy();
				}
			}
			if (notify)	{
				// The notification is sent after mLock is released.
				CloudStorageManagerImpl.getInstance().onAccountChangeNotification(account, null);
			}
		}
	}


	@Override
	public CloudStorageResult startAccountLink(Activity activity, int requestCode) {
		MktLog.v(TAG, "startAccountLink ...");
		if (activity == null)
			throw new IllegalArgumentException("startAccountLink : activity:null");
				
		synchronized (mLock) {
			// The main-thread check runs inside the lock.
			ensureOnMainThread();
			
			if (mState != State.ACTIVE) {
				return CloudStorageResult.INVALID_STATE_ERROR;
			}
			checkConsistency();
						
			// The map is pruned just before this check, so an unlinked leftover entry does not
			// block a new link.
			if (!mAccounts.isEmpty() && !isMultipleAccountSupported() ) {
				return CloudStorageResult.ALREADY_LINKED_ERROR; 
			}
		}
		
		CloudStorageResult result;
		
		try {
			Intent intent = new Intent(activity, BoxCloudStorageLinkActivity.class);
			// IN_PROGRESS only means the activity was started; the outcome comes back to the
			// calling activity's onActivityResult with requestCode.
			activity.startActivityForResult(intent, requestCode);
			result = CloudStorageResult.IN_PROGRESS;
			
		} catch (Throwable error) {
			MktLog.e(TAG, "startAccountLink : error : " + error.toString(), error);
			result = CloudStorageResult.INTERNAL_ERROR;
		}
		
		return result;
	}
	
	/**
	 * The status string is converted first: "active" gives OK and anything else gives
	 * PROVIDER_ERROR. For example, with status "active" and user id "42" not yet in the map, a new
	 * account is built, put into the map, inserted into the table and notified, and the pair
	 * returned carries the result argument and that account's id. The first element of the pair is
	 * the result argument unchanged, and the id is null on every non-OK path.
	 */
	public Pair<CloudStorageResult, CloudAccount.ID> onAccountLink(CloudStorageResult result, BoxOAuthToken auth
			, BoxAndroidUser accountInfo, String status) {
		
		BoxCloudAccount accountForNotification = null;
		CloudAccount.ID retAccountID = null;
		ensureOnMainThread();

		CloudStorageResult csResult = getResultForGetAccountBoxStatus(status);
		synchronized (mLock) {

			if (mState != State.ACTIVE) {
				return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.INVALID_STATE_ERROR, null);
			}
			checkConsistency();
			
			if (csResult == CloudStorageResult.OK) {
				if (accountInfo == null) {
					MktLog.e(TAG, "onAccountLink : " + csResult.name() + " : however, account info is null.");
					return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.PROVIDER_ERROR, null);
				}
				// A null token passes this check; only a token that is present but has an empty
				// access token is rejected.
				if (auth != null && TextUtils.isEmpty(auth.getAccessToken())) {
					MktLog.e(TAG, "onAccountLink : " + csResult.name() + " : however, account AccessToken is invalid.");
					return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.PROVIDER_ERROR, null);
				}
				MktLog.i(TAG, "onAccountInfoComplete : " + csResult.name());
			} else {
				MktLog.e(TAG, "onAccountLink : " + csResult.name() + " : " + status);
				if (csResult == CloudStorageResult.APPLICATION_DISABLED) {
					// Every account is deleted from the table and destroyed before deactivate,
					// which notifies for each account still in the map.
					if (!mAccounts.isEmpty()) {
						for (BoxCloudAccount account: mAccounts.values()) {

							deleteAccountFromDataBase(account.getUserId(), CurrentUserSettings.getSettings().getCurrentMailboxId());
							account.destroy();
						}
					}
					deactivate();
					CloudStorageManagerImpl.getInstance().onChangeNotification();
				} else if (csResult == CloudStorageResult.UNAUTHORIZED) {
					if (accountInfo != null) {
						// The Box id string must parse as a long to match the map key.
						BoxCloudAccount account = mAccounts.get(Long.parseLong(accountInfo.getId()));
						if (account != null) {
							if (BUILD.TRACES_TO_LOGCAT_ENABLED )
								MktLog.e(TAG, "onAccountLink : unlink " + account.toString());
							// NOT_LINKED skips the early return below, so the removed account is
							// notified after the lock is released; the returned id stays null.
							csResult = CloudStorageResult.NOT_LINKED;
							accountForNotification = account;
							mAccounts.remove(account.getUserId());
							deleteAccountFromDataBase(account.getUserId(), CurrentUserSettings.getSettings().getCurrentMailboxId());
							account.destroy();
						}
					}
				}
				if (csResult != CloudStorageResult.NOT_LINKED) {
					return new Pair<CloudStorageResult, CloudAccount.ID>(csResult, null);
				}
			}
			if (csResult == CloudStorageResult.OK) {
				BoxCloudAccount account = mAccounts.get(Long.parseLong(accountInfo.getId()));
				
				if (account == null) {

					// While multiple accounts are not supported, an existing account blocks the
					// new one, and the returned pair carries that account's id.
					if (!mAccounts.isEmpty() && !isMultipleAccountSupported() ) {
						return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.ALREADY_LINKED_ERROR, getLinkedAccount().getId());
					} else {				
						try {
							// An exception while building or mapping the account returns
							// INTERNAL_ERROR. Insert failures are logged inside
							// addAccoutToDataBase and do not reach this catch.
							account = new BoxCloudAccount(this, auth, accountInfo, CurrentUserSettings.getSettings().getCurrentMailboxId());
							mAccounts.put(account.getUserId(), account);
							addAccoutToDataBase(account);
							accountForNotification = account;
						} catch (Throwable error) {
							MktLog.e(TAG, "onAccountLink : adding error : " + error.toString(), error);
							return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.INTERNAL_ERROR, null);
						}
					}
				} else {
					// The table is updated and a notification sent only when refreshAccount
					// returns true.
					if (account.refreshAccount(accountInfo, auth)) {
						updateAccoutInDataBase(account);
						accountForNotification = account;
					}
				}
				retAccountID = account.getId();
			}
		}
		
		if (accountForNotification != null) {
			CloudStorageManagerImpl.getInstance().onAccountChangeNotification(accountForNotification, null);
		}
		
		return new Pair<CloudStorageResult, CloudAccount.ID>(result, retAccountID);
	}

	private void checkConsistency() {
		synchronized (mLock) {
			// Entries are collected first and removed in a second loop, because removing while
			// iterating values() would throw ConcurrentModificationException.
			ArrayList<BoxCloudAccount> removeList = new ArrayList<BoxCloudAccount>();
			for (BoxCloudAccount a: mAccounts.values()) {
				if (!a.isLinked() || CurrentUserSettings.getSettings().getCurrentMailboxId() != a.getMailBoxId() )
					removeList.add(a);
			}
			for (BoxCloudAccount a: removeList) {
				mAccounts.remove(a.getUserId());
			}
		}
	}
	
	@Override
	protected void dump(StringBuffer sb) {
		sb.append("  ");
		sb.append("BoxCloudStorage");
		sb.append(": state:");
		// mState is read before mLock is taken, so the state and the account list may come from
		// different moments.
		sb.append(mState.name());

		synchronized (mLock) {
			if (!mAccounts.isEmpty()) {
				sb.append("; accounts:").append(mAccounts.size()).append("\n");
				for (BoxCloudAccount account: mAccounts.values()) {
					sb.append("    ");
					sb.append(account.toString());
					sb.append("\n");
				}
				sb.append("\n");
			} else {
				sb.append("; no accounts\n");
			}
		}
	}


	@Override
	public int getDisplayPriority() {
		return 20;
	}

	@Override
	public int getDisplayNameId() {
		return R.string.cloud_storage_box_display_name;
	}

	@Override
	public String getLogName() {
		return "BoxCloudStorage";
	}

	@Override
	public Type getType() {
		return Type.Box;
	}

	@Override
	public int getDisplayLogoId() {
		return R.drawable.cloud_storage_box_logo;
	}

	@Override
	public int getDisplayLogoIdForItem() {
		return R.drawable.icon_box;
	}

	/**
	 * Returns the accounts built from rows carrying the current app key; rows with another key are
	 * deleted after the cursor loop. If an exception stops reading, the accounts built so far are
	 * still returned.
	 */
	private List<BoxCloudAccount> loadAccountsFormDataBase() {
		ArrayList<BoxCloudAccount> list = new ArrayList<BoxCloudAccount>();
		
		Context ctx = getContext();
		if (ctx != null) {
			ArrayList<Long> removeList = new ArrayList<Long>(); 
			try {
				ContentResolver resolver = ctx.getContentResolver();
	
				String[] BoxStorageProjection = new String[] { 
						"box_account_auth_token",
						"box_account_email",
						"box_account_login_name",
						"box_account_userid",
						"box_app_key",
						"mailboxId",
						"box_account_expires_in",
						"box_account_refresh_token",
						"box_account_token_type",
				};
				
				Cursor cursor = resolver.query(UriHelper.getUri("cloud_storage_box"), BoxStorageProjection, null, null, null);
				
				if (cursor == null) {
					return list;
				}
				
				// An empty table returns an empty list after closing the cursor.
				if (!cursor.moveToFirst()) {
					cursor.close();
					return list;
				}
					
				do {
					long userId = cursor.getLong(cursor.getColumnIndex("box_account_userid"));
					String appKey = cursor.getString(cursor.getColumnIndex("box_app_key"));
					// TextUtils.equals treats null as equal only to null, so a row with no stored
					// key matches only a null constant.
					if (!TextUtils.equals(appKey, BOX_APP_KEY)) {
						MktLog.w(TAG, "loadAccountsFormDataBase : userId:"
								+ TextFormatUtils.maskSensitiveInfo(userId) + " will be deleted due to another application key.");
						removeList.add(userId);
					} else {
						String authToken = cursor.getString(cursor.getColumnIndex("box_account_auth_token"));
						String expiresIn = cursor.getString(cursor.getColumnIndex("box_account_expires_in"));
						String tokenType = cursor.getString(cursor.getColumnIndex("box_account_token_type"));
						String refreshToken = cursor.getString(cursor.getColumnIndex("box_account_refresh_token"));
				        // The keys are the OAuth 2.0 token field names; expires_in is passed as
				        // the string read from the table.
				        HashMap<String, Object> map = new HashMap<String, Object>();
				        map.put("access_token",authToken);
				        map.put("expires_in",expiresIn);
				        map.put("token_type",tokenType);
				        map.put("refresh_token",refreshToken);
				        BoxOAuthToken autoTokenObject = new BoxOAuthToken(map);
				        
						String loginName = cursor.getString(cursor.getColumnIndex("box_account_login_name"));
						String email = cursor.getString(cursor.getColumnIndex("box_account_email"));
						long mailBoxId = cursor.getLong(cursor.getColumnIndex("mailboxId"));
						BoxCloudAccount account = new BoxCloudAccount(this, userId, autoTokenObject, loginName, email, mailBoxId);
						list.add(account);
					}
				} while(cursor.moveToNext());
				
				cursor.close();
				
			} catch (Throwable th) {
				MktLog.e(TAG, "loadAccountsFormDataBase : " + th.toString(), th);			
			}
			// Deletion uses the current mailbox id, so a mismatched row of another mailbox matches
			// no delete and stays.
			long mailboxId = CurrentUserSettings.getSettings().getCurrentMailboxId();
			for (Long userId: removeList) {
				deleteAccountFromDataBase(userId, mailboxId);
			}
		}
		
		return list;
	}

	/**
	 * Deletes only rows matching both user id and mailbox id; failures are logged and not reported
	 * to the caller.
	 */
	private void deleteAccountFromDataBase(long userId, long mailboxId) {
		Context ctx = getContext();
		if (ctx != null) {					
			try {
				int countDeleted = ctx.getContentResolver().delete(
						UriHelper.getUri("cloud_storage_box"),
						"box_account_userid = ? AND mailboxId = ?",
						new String[]{String.valueOf(userId), String.valueOf(mailboxId)});
				
				MktLog.v(TAG, "deleteAccountFromDataBase(" +
						TextFormatUtils.maskSensitiveInfo(userId) +
						") : number of deleted items is " + countDeleted);
			} catch (Throwable error) {
				MktLog.w(TAG, "deleteAccountFromDataBase: error: " + error.getMessage(), error);
			}
		}		
	}
	private void updateAccoutInDataBase(BoxCloudAccount account) {
		
		if (account != null) {
			Context ctx = getContext();
			if (ctx != null) {					
				try {
					ContentResolver resolver = ctx.getContentResolver();

					// mailboxId and box_account_userid are not among the values, so the update
					// leaves them unchanged.
					ContentValues val = new ContentValues(7);
					
					val.put("box_app_key", BOX_APP_KEY);
					BoxOAuthToken accountAuthToken = account.getAccountAuthToken();
					if (accountAuthToken != null) {
						putValue(val, "box_account_auth_token", accountAuthToken.getAccessToken());
						// expires_in is stored as text, for example 3600 becomes "3600", matching
						// how loadAccountsFormDataBase reads it back as a string.
						putValue(val, "box_account_expires_in",""+accountAuthToken.getExpiresIn());
						putValue(val, "box_account_refresh_token",accountAuthToken.getRefreshToken());
						putValue(val, "box_account_token_type",accountAuthToken.getTokenType());
					}						
					putValue(val, "box_account_login_name", account.getAccountLoginName());
					putValue(val, "box_account_email", account.getEmail());
					
					// The update matches on user id only, so rows for that user in every mailbox
					// receive the new token and profile; any count other than one row is logged.
					int rows = resolver.update(
							UriHelper.getUri("cloud_storage_box"),
							val,
							"box_account_userid = ?",
							new String[]{ "" + account.getUserId()});
					if (rows != 1) {
						MktLog.w(TAG, "addAccoutToDataBase: error: userId:"
								+ TextFormatUtils.maskSensitiveInfo(account.getUserId()) + " : updated rows : " + rows);
					}
				} catch (Throwable error) {
					MktLog.w(TAG, "addAccoutToDataBase: error: " + error.getMessage(), error);
				}
			}
		}
	}

	private void addAccoutToDataBase(BoxCloudAccount account) {
		
		if (account != null) {

			Context ctx = getContext();
			if (ctx != null) {					
				try {
					ContentResolver resolver = ctx.getContentResolver();

					ContentValues val = new ContentValues(6);
					// The casts select the ContentValues.put(String, Long) overload.
					val.put("mailboxId", (Long)CurrentUserSettings.getSettings().getCurrentMailboxId());
					val.put("box_account_userid", (Long)account.getUserId());
					val.put("box_app_key", BOX_APP_KEY);
					
					putValue(val, "box_account_login_name", account.getAccountLoginName());
					putValue(val, "box_account_email", account.getAccountEmail());
					
					BoxOAuthToken accountAuthToken = account.getAccountAuthToken();
					if (accountAuthToken != null) {
						putValue(val, "box_account_auth_token", accountAuthToken.getAccessToken());
						putValue(val, "box_account_expires_in",""+accountAuthToken.getExpiresIn());
						putValue(val, "box_account_refresh_token",accountAuthToken.getRefreshToken());
						putValue(val, "box_account_token_type",accountAuthToken.getTokenType());
					}
					
					// The insert result is not checked, and no existing row is looked for first.
					resolver.insert(UriHelper.getUri("cloud_storage_box"), val);
				} catch (Throwable error) {
					MktLog.w(TAG, "addAccoutToDataBase: error: " + error.getMessage(), error);
				}
			}
		}
	}

	/**
	 * A null value is written as an explicit NULL, so an update clears the old column value
	 * instead of keeping it.
	 */
	private void putValue(ContentValues values, String key, String value) {
		if (value == null) {
			values.putNull(key);
		} else {
			values.put(key, value);
		}
	}

	@Override
	public Dialog getAuthRecoveringDialog(Exception ex, Activity activity,
			int requestCode) {
		// No recovery dialog is offered for Box.
		return null;
	}
	
	@Override
	public Intent getAuthRecoveringIntent(Exception ex) {
		return null;
	}

	@Override
	public boolean isMultipleAccountSupported() {
		// False makes startAccountLink and onAccountLink refuse a second account while one is
		// linked.
		return false;
	}

	public static CloudStorageResult getResultForGetAccountBoxStatus(String boxAuthStatusValue) {
		CloudStorageResult result = CloudStorageResult.PROVIDER_ERROR;

		// Only the exact, case-sensitive string "active" gives OK; null or any other value gives
		// PROVIDER_ERROR.
		boolean okStatus = TextUtils.equals(boxAuthStatusValue, "active");
		if (okStatus)
			return CloudStorageResult.OK;

		return result;

	}
}
