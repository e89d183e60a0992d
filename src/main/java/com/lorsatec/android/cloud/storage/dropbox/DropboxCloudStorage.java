/*
 * Keeps the Dropbox accounts linked to the app's current mailbox, in an in-memory map and in the
 * "cloud_storage_dropbox" content-provider table. activate reads the table, deletes rows saved
 * under another app key or secret, and keeps only accounts of the current mailbox whose session
 * initializes. Linking is split in two: startAccountLink launches a link activity, and
 * onAccountLink later adds or refreshes the account in both the map and the table. The map and
 * mState are shared under mLock, which moves through INIT or SHUTDOWN, then ACTIVATING, ACTIVE and
 * SHUTDOWN. Change notifications go to the manager singleton only after the lock is released.
 */
package com.lorsatec.android.cloud.storage.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.impl.CloudStorageImpl;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManagerImpl;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.cloud.storage.ui.dropbox.DropboxCloudStorageLinkActivity;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DropboxCloudStorage extends CloudStorageImpl {

    private static final String TAG = "[RC]DropboxCloudStorage";

    // Dropbox application credentials
    private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * Both values are written into each row that addAccoutToDataBase or updateAccoutInDataBase
     * stores, and are compared again on load. A row saved under a different key or secret is
     * deleted rather than reused.
     */
    private static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	/**
	 * Keyed by Dropbox user id, so one Dropbox user maps to at most one account here. Guarded by
	 * mLock.
	 */
	private HashMap<Long, DropboxCloudAccount> mAccounts = new HashMap<Long, DropboxCloudAccount>();
	
	/**
	 * mId comes from getType(), so it is always the Dropbox type.
	 */
	public DropboxCloudStorage(CloudStorageManagerImpl cloudManager) {
		super(cloudManager);
		mId = new CloudStorageID(getType());
        // An empty key or secret leaves mState as the base class set it. activate only proceeds
        // from INIT or SHUTDOWN, so such an instance never loads accounts.
        if (TextUtils.isEmpty(DROPBOX_APP_KEY) || TextUtils.isEmpty(DROPBOX_APP_SECRET)) {
            MktLog.e(TAG, "Disabled : invalid application keys.");
        } else {
            mState = State.INIT;
        }
	}

	@Override
	public boolean hasLinkedAccounts() {
		synchronized (mLock) {
			checkConsistency();
			return !mAccounts.isEmpty();
		}
	}

	@Override
	public List<CloudAccount> getLinkedAccounts() {
		List<CloudAccount> ret = new ArrayList<CloudAccount>();
		synchronized (mLock) {
			checkConsistency();
			for (DropboxCloudAccount account : mAccounts.values()) {
				if (account.getMailBoxId() == CurrentUserSettings.getSettings().getCurrentMailboxId()) {
					ret.add(account);
				}
			}
		}
		return ret;
	}

	@Override
	public CloudAccount getLinkedAccount() {
		synchronized (mLock) {
			checkConsistency();
			for (DropboxCloudAccount account : mAccounts.values()) {
				if (account.getMailBoxId() == CurrentUserSettings.getSettings().getCurrentMailboxId()) {
					return account;
				}
			}
		}
		return null;
	}

	/**
	 * No checkConsistency here, so an account that is no longer linked can still be returned.
	 */
	DropboxCloudAccount getAccountByUserId(long userId) {
		synchronized (mLock) {
			return mAccounts.get(userId);
		}
	}

    @Override
    protected void activate() {
    	MktLog.i(TAG, "  Activating...");
        boolean doit = false;
        synchronized (mLock) {
            // Returning inside synchronized still releases mLock.
            if (!isEnabled()) return;
            if (mState == State.INIT || mState == State.SHUTDOWN) {
                mState = State.ACTIVATING;
                doit = true;
            }
        }
        if (!doit) return;
        // The accounts are loaded outside mLock while the state is ACTIVATING, and the map is
        // rebuilt under the lock. Callers that check for ACTIVE reject link requests during this window.
        HashMap<Long, DropboxCloudAccount> loaded = new HashMap<Long, DropboxCloudAccount>();
        
        // Rows from other mailboxes, and accounts whose initSession fails, are left out of the map
        // but remain in the table. Only key or secret mismatches delete rows.
        List<DropboxCloudAccount> list = loadAccountsFormDataBase();
        if (!list.isEmpty()) {
        	for (DropboxCloudAccount account : list) {
                if (account.getMailBoxId() == CurrentUserSettings.getSettings().getCurrentMailboxId()) {
	        		if (account.initSession()) {
	        			loaded.put(account.getUserId(), account);
	        		}
                }
        	}
        }
		
        synchronized (mLock) {
        	// Clearing before putAll replaces whatever the map held, so the map always matches the
        	// latest load.
        	mAccounts.clear();
        	mAccounts.putAll(loaded);
        	mState = State.ACTIVE;
        	MktLog.i(TAG, "  Activated : number of accounts : " + mAccounts.size());
        }
    }
    
	@Override
	protected void deactivate() {
		List<DropboxCloudAccount> list = new ArrayList<DropboxCloudAccount>();
		synchronized (mLock) {
		    if (mState == State.ACTIVE) {
		        mState = State.SHUTDOWN;
		        if (!mAccounts.isEmpty()) {
			        for (DropboxCloudAccount account : mAccounts.values()) {
			        	account.destroy();
			        	list.add(account);
			        }
			        mAccounts.clear();
		        }
		    }
		}
		if (!list.isEmpty()) {
			for (DropboxCloudAccount account : list) {
				CloudStorageManagerImpl.getInstance().onAccountChangeNotification(account, null);
			}
		}
	}

	/**
	 * Looks up the stored account by user id, so the argument may be a different instance from the
	 * stored one. Returns false for null, or for an id not in the map (that argument is destroyed
	 * anyway). Returns true whenever a stored entry exists, even when it is already unlinked and
	 * nothing is done.
	 */
	boolean onAccountUnlinkRequest(DropboxCloudAccount account) {
		if (account != null) {
			boolean notify = false;
			synchronized (mLock) {
				DropboxCloudAccount existingAccount = mAccounts.get(account.getUserId());
				if (existingAccount == null) {
					account.destroy();
					return false;
				} else if (existingAccount.isLinked()) {
					if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
						MktLog.i(TAG, "unlink " + existingAccount.toString());
					}
					existingAccount.unlinkAndDestroy();
					mAccounts.remove(account.getUserId());
					// Deletion is also filtered by the current mailbox id, so a row of the same
					// user under another mailbox stays.
					deleteAccountFromDataBase(existingAccount.getUserId());
					notify = true;
				}
			}
			if (notify) {
				CloudStorageManagerImpl.getInstance().onAccountChangeNotification(account, null);
			}
			return true;
		}
		return false;
	}

	@Override
	public CloudStorageResult startAccountLink(Activity activity, int requestCode) {
		MktLog.v(TAG, "startAccountLink ...");
		if (activity == null) {
			throw new IllegalArgumentException("startAccountLink : activity:null");
		}
		synchronized (mLock) {
			ensureOnMainThread();
			if (mState != State.ACTIVE) {
				return CloudStorageResult.INVALID_STATE_ERROR;
			}
			// Pruning first keeps a stale, unlinked account from blocking a new link.
			checkConsistency();
			if (!mAccounts.isEmpty() && !isMultipleAccountSupported()) {
				return CloudStorageResult.ALREADY_LINKED_ERROR;
			}
		}
		CloudStorageResult res;
		// The activity is started outside the lock. Success means only that the link flow began
		// (IN_PROGRESS); any Throwable becomes INTERNAL_ERROR.
		try {
			Intent intent = new Intent(activity, DropboxCloudStorageLinkActivity.class);
			activity.startActivityForResult(intent, requestCode);
			res = CloudStorageResult.IN_PROGRESS;
		} catch (Throwable th) {
			MktLog.e(TAG, "startAccountLink : error : " + th.toString(), th);
			res = CloudStorageResult.INTERNAL_ERROR;
		}
		return res;
	}

    /**
     * Completes a link started by startAccountLink. It returns the incoming result paired with the
     * account ID, or an error result.
     */
    public Pair<CloudStorageResult, CloudAccount.ID> onAccountLink(CloudStorageResult result,
            DropboxAPI<AndroidAuthSession> dbxApi, DropboxAPI.Account accountInfo) {

        Pair<CloudStorageResult, CloudAccount.ID> pair = null;

        // If any check fails, the incoming result comes back unchanged with a null ID, even when
        // that result is OK but the API, session or account info is missing.
        if (result == null || result != CloudStorageResult.OK || accountInfo == null || dbxApi == null
                || dbxApi.getSession() == null) {
            return new Pair<CloudStorageResult, CloudAccount.ID>(result, null);
        }

        ensureOnMainThread();
        CloudAccount.ID id = null;
        DropboxCloudAccount notifyAccount = null;
        
        synchronized (mLock) {
            if (mState != State.ACTIVE) {
                return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.INVALID_STATE_ERROR, null);
            }
            checkConsistency();
            // Accounts are keyed by Dropbox uid, so linking the same Dropbox user again takes the
            // refresh branch instead of adding a duplicate.
            DropboxCloudAccount account = mAccounts.get(accountInfo.uid);
            if (account == null) {
                // Because multiple accounts are unsupported, a second, different Dropbox user is
                // refused. The refusal carries the ID of the current mailbox's linked account.
                if (!mAccounts.isEmpty() && !isMultipleAccountSupported()) {
                    return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.ALREADY_LINKED_ERROR,
                            getLinkedAccount().getId());
                }
                try {
                    account = new DropboxCloudAccount(this, dbxApi, accountInfo, CurrentUserSettings.getSettings()
                            .getCurrentMailboxId());
                    // The map is updated before the insert. addAccoutToDataBase only logs its own
                    // failures, so the in-memory entry stays even if the row is not written.
                    mAccounts.put(account.getUserId(), account);
                    addAccoutToDataBase(account);
                    notifyAccount = account;
				} catch (Throwable th) {
                    MktLog.e(TAG, "onAccountLink : adding error : " + th.toString(), th);
                    return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.INTERNAL_ERROR, null);
                }
            } else if (account.refreshAccount(dbxApi, accountInfo)) {
	            updateAccoutInDataBase(account);
	            notifyAccount = account;
            }
            id = account.getId();
        }
        if (notifyAccount != null) {
        	CloudStorageManagerImpl.getInstance().onAccountChangeNotification(notifyAccount, null);
        }
        // result is OK at this point, because every other value returned earlier.
        pair = new Pair<CloudStorageResult, CloudAccount.ID>(result, id);
        return pair;
    }
    
    /**
     * Drops unlinked accounts from the map only; they are neither destroyed nor deleted from the
     * table. Callers already hold mLock, and re-entering the same monitor is allowed.
     */
    private void checkConsistency() {
        synchronized (mLock) {
			// Removals are collected first, because removing from mAccounts while iterating
			// values() would throw ConcurrentModificationException.
			List<DropboxCloudAccount> removeList = new ArrayList<DropboxCloudAccount>();
			for (DropboxCloudAccount account : mAccounts.values()) {
				if (!account.isLinked()) {
					removeList.add(account);
				}
			}
			for (DropboxCloudAccount account : removeList) {
				mAccounts.remove(account.getUserId());
			}
        }
    }

    @Override
    protected void dump(StringBuffer sb) {
        // Produces, for example, "  DropboxCloudStorage: state:ACTIVE; accounts:1" followed by one
        // indented line per account, or "; no accounts" when the map is empty.
        sb.append("  ").append(getLogName()).append(": state:").append(mState.name());
        synchronized (mLock) {
        	if (!mAccounts.isEmpty()) {
				sb.append("; accounts:").append(mAccounts.size()).append("\n");
				for (DropboxCloudAccount account : mAccounts.values()) {
					sb.append("    ").append(account.toString()).append("\n");
				}
				sb.append("\n");
			} else {
				sb.append("; no accounts\n");
			}
        }
    }
    
	@Override
	public Type getType() {
		return Type.Dropbox;
	}

	@Override
	public int getDisplayPriority() {
		return 30;
	}

	@Override
	public int getDisplayNameId() {
		return R.string.cloud_storage_dropbox_display_name;
	}

	@Override
	public boolean isMultipleAccountSupported() {
		// The link checks in startAccountLink and onAccountLink depend on this being false.
		return false;
	}

	@Override
	public String getLogName() {
		return "DropboxCloudStorage";
	}

	@Override
	public int getDisplayLogoIdForItem() {
		return R.drawable.icon_dropbox;
	}

	@Override
	public int getDisplayLogoId() {
		return R.drawable.cloud_storage_dropbox_logo;
	}

	@Override
	public Intent getAuthRecoveringIntent(Exception ex) {
		return null;
	}

	@Override
	public Dialog getAuthRecoveringDialog(Exception ex, Activity activity,
			int requestCode) {
		return null;
	}
    
    /**
     * Returns the accounts of every row that passes the key and secret checks. Rows that fail are
     * removed only after the cursor loop ends and the cursor is closed.
     */
    private List<DropboxCloudAccount> loadAccountsFormDataBase() {
    	List<DropboxCloudAccount> list = new ArrayList<DropboxCloudAccount>();
        Context context = getContext();
        if (context != null) {
	        List<Long> removeList = new ArrayList<Long>();
			try {
		        ContentResolver resolver= context.getContentResolver();
		        String[] projection = {"dropbox_app_key", "dropbox_app_secret",
		        		"dropbox_access_key_name", "dropbox_access_secret_name",
		        		"dropbox_account_name", "dropbox_account_userid", "mailboxId"};
		        
		        Cursor cursor = resolver.query(UriHelper.getUri("cloud_storage_dropbox"), projection, null, null, null);
		        if (cursor != null) {
		        	if (cursor.moveToFirst()) {
		        		do {
		        			// The user id is read before the checks so that a rejected row can be
		        			// logged and deleted. For example, a row with user id 42 and a
		        			// different app key adds 42 to removeList and is skipped.
		        			long userId = cursor.getLong(cursor.getColumnIndex("dropbox_account_userid"));
		        			if (!TextUtils.equals(cursor.getString(cursor.getColumnIndex("dropbox_app_key")),
                                    DROPBOX_APP_KEY)) {
			            		MktLog.w(TAG, "loadAccountsFormDataBase : userId:"
			            				+ TextFormatUtils.maskSensitiveInfo(userId) + " will be deleted due to another application key.");
			        			removeList.add(userId);
			        			continue;
		        			}
		        			if (!TextUtils.equals(cursor.getString(cursor.getColumnIndex("dropbox_app_secret")),
                                    DROPBOX_APP_SECRET)) {
			            		MktLog.w(TAG, "loadAccountsFormDataBase : userId:"
			            				+ TextFormatUtils.maskSensitiveInfo(userId) + " will be deleted due to another application secret.");
			        			removeList.add(userId);
			        			continue;
		        			}
		        			String accessKeyName = cursor.getString(cursor.getColumnIndex("dropbox_access_key_name"));
		        			String accessSecretName = cursor.getString(cursor.getColumnIndex("dropbox_access_secret_name"));
		        			String accountName = cursor.getString(cursor.getColumnIndex("dropbox_account_name"));
		        			long mailBoxId = cursor.getLong(cursor.getColumnIndex("mailboxId"));
		        			
		        			DropboxCloudAccount account = new DropboxCloudAccount(this, userId, accessKeyName, 
		        					accessSecretName, accountName, mailBoxId);
		        			list.add(account);
		        			
		        		} while (cursor.moveToNext());
		        	}
		        	cursor.close();
		        }
			} catch (Throwable th) {
				MktLog.e(TAG, "loadAccountsFormDataBase : " + th.toString(), th);
			}
	        // These deletions are scoped to the current mailbox, so a rejected row stored under
	        // another mailbox is not removed.
	        for (Long removeUserId : removeList) {
	        	deleteAccountFromDataBase(removeUserId);
	        }
        }
        return list;
    }
    
    /**
     * Errors are logged and swallowed, so callers cannot tell whether the row was removed.
     */
    private void deleteAccountFromDataBase(long userId) {
        Context context = getContext();
        if (context != null) {
			try {
		        ContentResolver resolver= context.getContentResolver();
		        // The long ids are turned into strings by concatenation, because selection
		        // arguments must be strings.
		        int res = resolver.delete(UriHelper.getUri("cloud_storage_dropbox"),
		        		"dropbox_account_userid = ? AND mailboxId = ?",
						new String[] { "" + userId, ""+ CurrentUserSettings.getSettings().getCurrentMailboxId()});
				MktLog.v(TAG, "deleteAccountFromDataBase(" + TextFormatUtils.maskSensitiveInfo(userId)
						+ ") : number of deleted items is " + res);
			} catch (Throwable th) {
				MktLog.w(TAG, "deleteAccountFromDataBase: error: " + th.getMessage(), th);
			}
        }
    }
    
    /**
     * Rewrites the key, secret, access names and account name. The row is selected by user id
     * alone, with no mailbox filter, and mailboxId and the user id are left unchanged.
     */
    private void updateAccoutInDataBase(DropboxCloudAccount account) {

        if (account != null) {
            Context context = getContext();
            if (context != null) {
    			try {
        	        ContentResolver resolver= context.getContentResolver();
    	            ContentValues values = new ContentValues(5);
    	            values.put("dropbox_app_key", DROPBOX_APP_KEY);
                    values.put("dropbox_app_secret", DROPBOX_APP_SECRET);
                    values.put("dropbox_access_key_name", account.getAccessKeyName());
                    values.put("dropbox_access_secret_name", account.getAccessSecretName());
                    putValue(values, "dropbox_account_name", account.getAccountName());
                    int res = resolver.update(UriHelper.getUri("cloud_storage_dropbox"), values, "dropbox_account_userid = ?",
    					new String[] { "" + account.getUserId()});
                    // Any count other than one is only logged. For example, 0 means no row
                    // existed, and 2 means the same user is stored under two mailboxes.
                    if (res != 1) {
                		MktLog.w(TAG, "addAccoutToDataBase: error: userId:"
                				+ TextFormatUtils.maskSensitiveInfo(account.getUserId()) + " : updated rows : " + res);
                    }
    			} catch (Throwable th) {
    				MktLog.w(TAG, "addAccoutToDataBase: error: "
                            + th.getMessage(), th);
    			}
            }
        }
    }

    /**
     * Stores the current mailbox id along with the account. The insert result is not checked, and
     * failures are only logged.
     */
    private void addAccoutToDataBase(DropboxCloudAccount account) {
        if (account != null) {
            Context context = getContext();
            if (context != null) {
    			try {
        	        ContentResolver resolver= context.getContentResolver();
    	            ContentValues values = new ContentValues(6);
    	            values.put("mailboxId", CurrentUserSettings.getSettings().getCurrentMailboxId());
    	            values.put("dropbox_account_userid", account.getUserId());
    	            values.put("dropbox_app_key", DROPBOX_APP_KEY);
                    values.put("dropbox_app_secret", DROPBOX_APP_SECRET);
                    values.put("dropbox_access_key_name", account.getAccessKeyName());
                    values.put("dropbox_access_secret_name", account.getAccessSecretName());
                    putValue(values, "dropbox_account_name", account.getAccountName());
                    resolver.insert(UriHelper.getUri("cloud_storage_dropbox"), values);
    			} catch (Throwable th) {
    				MktLog.w(TAG, "addAccoutToDataBase: error: " + th.getMessage(), th);
    			}
            }
        }
    }

    /**
     * A null account name is stored through putNull, so the column is written as NULL.
     */
    private void putValue(ContentValues values, String key, String val) {
        if (val == null) {
            values.putNull(key);
        } else {
            values.put(key, val);
        }
    }
    
    /**
     * Maps an HTTP status to a result. 401 and 403 become UNAUTHORIZED; 302, 404, 502, 503 and 507
     * become SERVICE_UNAVAILABLE; anything else, such as 500, becomes PROVIDER_ERROR.
     */
    public static CloudStorageResult getResultOfNetowrkError(int statusCode) {
    	CloudStorageResult error;
        switch (statusCode) {
        case 401:
        case 403:
            error = CloudStorageResult.UNAUTHORIZED;
            break;
        case 404:
        case 503:
        case 502:
        case 302:
        case 507:
            error = CloudStorageResult.SERVICE_UNAVAILABLE;
            break;
        default:
            error = CloudStorageResult.PROVIDER_ERROR;
        }
        return error;
    }
    
}
