/*
 * Holds one Dropbox user account known to the Dropbox storage: its access key and secret, display
 * name, link state and, when one exists, a live DropboxAPI session. There are three ways to build
 * it. The first starts from stored tokens and is linked but has no session. The second takes only
 * a user id and name and is unlinked. The third takes a live API plus account info and is linked
 * with a session. initSession turns stored tokens into a session, and refreshAccount merges a
 * newer session into an existing object. Unlink requests go through the storage's
 * onAccountUnlinkRequest, while unlinkAndDestroy and destroy clear the session state.
 */
package com.lorsatec.android.cloud.storage.dropbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManagerImpl;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.ui.TextFormatUtils;

public class DropboxCloudAccount implements CloudAccount {

	/** ID of DropboxCloudAccount. */
	public static class DropboxAccountID implements ID {

		/**
		 * The user id is the only state written to a parcel, so an ID survives process boundaries
		 * and is turned back into an account by lookup, not by copying.
		 */
		private long mUserId;

		public DropboxAccountID(long userId) {
			mUserId = userId;
		}

		public DropboxAccountID(Parcel in) {
			mUserId = in.readLong();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(mUserId);
		}

		/**
		 * Parcelable.Creator interface for creating instances of {@link DropboxAccountID}.
		 */
		public static final Parcelable.Creator<DropboxAccountID> CREATOR = new Parcelable.Creator<DropboxCloudAccount.DropboxAccountID>() {
			public DropboxAccountID createFromParcel(Parcel in) {
				return new DropboxAccountID(in);
			}

			public DropboxAccountID[] newArray(int size) {
				return new DropboxAccountID[size];
			}
		};

		@Override
		public CloudAccount getAccount() {
			// Gets the Dropbox storage from the manager singleton and asks it for the account with
			// this user id. Any throwable, including one from a missing storage, is logged with
			// the id masked and turns into a null result.
			try {
				DropboxCloudStorage storage = (DropboxCloudStorage) CloudStorageManagerImpl.getInstance().getStorage(
						CloudStorage.Type.Dropbox);
				return storage.getAccountByUserId(mUserId);
			} catch (Throwable th) {
				MktLog.w("[RC]DropboxCloudAccount", "DropboxAccountID.getAccount(" + TextFormatUtils.maskSensitiveInfo(mUserId) +  "):error:" + th.toString(), th);
			}
			return null;
		}

	}

	/**
	 * Package-visible so the storage can read it. It is written by the constructors, initSession,
	 * refreshAccount and destroy.
	 */
	boolean mLinked;
	private long mUserId;
	private long mailBoxId;
	private String mAccessKeyName;
	private String mAccessSecretName;
	private String mAccountName;
	private DropboxCloudStorage mStorage;
	private DropboxAccountID mId;

	/**
	 * True only while mDbxApi holds a session set by the third constructor, refreshAccount or a
	 * successful initSession.
	 */
	boolean mHasSession;
	private DropboxAPI<AndroidAuthSession> mDbxApi;

	/**
	 * Builds an account from stored tokens. It is marked linked, but getDropboxApi returns null
	 * until initSession succeeds.
	 */
	DropboxCloudAccount(DropboxCloudStorage storage, long userId, String accessKeyName, String accessSecretName,
			String accountName, long mailBoxID) {
		mAccessKeyName = accessKeyName;
		mAccessSecretName = accessSecretName;
		mStorage = storage;
		mLinked = true;
		mUserId = userId;
		mId = new DropboxAccountID(mUserId);
		mAccountName = accountName;
		mailBoxId = mailBoxID;

		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.i("[RC]DropboxCloudAccount", "  Created : " + toString());
		}
	}

	/**
	 * Builds a placeholder with no tokens and not linked. DropboxCloudFileID uses it when no known
	 * account matches a parceled user id, and mailBoxId stays 0 here.
	 */
	DropboxCloudAccount(DropboxCloudStorage storage, long userId, String accountName) {
		mStorage = storage;
		mLinked = false;
		mUserId = userId;
		mId = new DropboxAccountID(mUserId);
		mAccountName = accountName;

		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.i("[RC]DropboxCloudAccount", "  Created : " + toString());
		}
	}

	DropboxCloudAccount(DropboxCloudStorage storage, DropboxAPI<AndroidAuthSession> dbxApi, DropboxAPI.Account accountInfo,
			long mailboxID) {
		TokenPair tokens = dbxApi.getSession().getAccessTokenPair();
		mAccessKeyName = tokens.key;
		mAccessSecretName = tokens.secret;

		mStorage = storage;
		mLinked = true;
		mDbxApi = dbxApi;
		mUserId = accountInfo.uid;
		mId = new DropboxAccountID(mUserId);
		mAccountName = accountInfo.displayName;
		mHasSession = true;
		mailBoxId = mailboxID;

		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.i("[RC]DropboxCloudAccount", "Created : " + toString());
		}
	}

	/**
	 * Adopts the given session and always leaves the account linked with a session. It returns
	 * true when the key, secret or display name differs from what was held. TextUtils.equals
	 * treats two nulls as equal. For example, the same tokens with a new display name return true,
	 * while an identical refresh returns false.
	 */
	boolean refreshAccount(DropboxAPI<AndroidAuthSession> dbxApi, DropboxAPI.Account accountInfo) {
		boolean changed = false;
		mHasSession = true;
		mLinked = true;
		mDbxApi = dbxApi;

		TokenPair tokens = dbxApi.getSession().getAccessTokenPair();
		if (!TextUtils.equals(mAccessKeyName, tokens.key)) {
			mAccessKeyName = tokens.key;
			changed = true;
		}
		if (!TextUtils.equals(mAccessSecretName, tokens.secret)) {
			mAccessSecretName = tokens.secret;
			changed = true;
		}
		if (!TextUtils.equals(mAccountName, accountInfo.displayName)) {
			mAccountName = accountInfo.displayName;
			changed = true;
		}
		if (!mLinked) {
			mLinked = true;
			changed = true;
		}
		return changed;
	}

	@Override
	public CloudOperation getTree(CloudFile folder, CloudFile.GetTreeListener listener) {
		// The folder may be null, but a non-null folder must be a DropboxCloudFile because of the
		// cast below.
		if (listener == null || (folder != null && !(folder instanceof DropboxCloudFile))) {
			throw new IllegalArgumentException("[RC]DropboxCloudAccount : getTree() : invalid listener");
		}
		if (mStorage == null) {
			throw new IllegalArgumentException("[RC]DropboxCloudAccount : getTree() : forbidden operation");
		}

		mStorage.ensureOnMainThread();
		DropboxGetTreeCloudOperation op = new DropboxGetTreeCloudOperation(this, (DropboxCloudFile) folder, listener);
		op.execute();

		return op;
	}

	/**
	 * Builds an AndroidAuthSession from the stored key and secret and succeeds only if that
	 * session reports itself linked. If the session is unlinked or any throwable occurs, the
	 * method falls through and resets mDbxApi, mLinked and mHasSession before returning false.
	 */
	boolean initSession() {
		try {
			AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
			AccessTokenPair accessToken = new AccessTokenPair(mAccessKeyName, mAccessSecretName);
			AndroidAuthSession session = new AndroidAuthSession(appKeyPair, Session.AccessType.DROPBOX, accessToken);
			mDbxApi = new DropboxAPI<AndroidAuthSession>(session);
			if (mDbxApi != null && mDbxApi.getSession().isLinked()) {
				mLinked = true;
				mHasSession = true;

				return true;
			}

		} catch (Throwable e) {
			MktLog.e("[RC]DropboxCloudAccount", " initSession : error : " + e.toString(), e);
		}
		mDbxApi = null;
		mLinked = false;
		mHasSession = false;

		return false;
	}

	String getAccountName() {
		return mAccountName;
	}

	String getAccessKeyName() {
		return mAccessKeyName;
	}

	String getAccessSecretName() {
		return mAccessSecretName;
	}

	DropboxAPI<AndroidAuthSession> getDropboxApi() {
		return mDbxApi;
	}

	@Override
	public String toString() {
		// Leaves out the access key and secret, so this string is fine for logs.
		StringBuffer sb = new StringBuffer("DropboxAccount");
		sb.append("(");
		sb.append("userId:").append(mUserId);
		sb.append(";");
		sb.append("name:").append(mAccountName);
		sb.append(";");
		sb.append("session:").append(mHasSession);
		sb.append(")");
		return sb.toString();
	}

	long getUserId() {
		return mUserId;
	}

	@Override
	public CloudStorage getStorage() {
		return mStorage;
	}

	DropboxCloudStorage getDropboxStorage() {
		return mStorage;
	}

	@Override
	public boolean isLinked() {
		return mLinked;
	}

	@Override
	public CloudStorageResult unlink(UnlinkListener listener) {
		boolean result = false;
		// The result is OK only when the storage accepts the request. A missing storage, an
		// account that is already unlinked, or a refused request all give NOT_LINKED.
		if (mStorage != null && mLinked) {
			result = mStorage.onAccountUnlinkRequest(this);
		}

		return result ? CloudStorageResult.OK : CloudStorageResult.NOT_LINKED;
	}

	/**
	 * Sends the same request as unlink, but without the linked check and without looking at the
	 * result.
	 */
	void onAuthOpError() {
		if (mStorage != null) {
			mStorage.onAccountUnlinkRequest(this);
		}
	}

	/**
	 * Unlinks the live session first and only logs a failure, so destroy runs in every case.
	 */
	void unlinkAndDestroy() {
		if (mDbxApi != null) {
			try {
				mDbxApi.getSession().unlink();
			} catch (Throwable th) {
				MktLog.w("[RC]DropboxCloudAccount", "unlinkAndDestroy : error : " + th.toString(), th);
			}
		}
		destroy();
	}

	/**
	 * Clears only the session and the link flags. The tokens, name and ids stay in place for
	 * toString and for lookups by user id.
	 */
	void destroy() {
		mHasSession = false;
		mLinked = false;
		mDbxApi = null;
	}

	@Override
	public String getDisplayName() {
		return mAccountName;
	}
	
	@Override
	public String getEmail() {
		return null;
	}

	@Override
	public ID getId() {
		return mId;
	}

	public long getMailBoxId() {
		return mailBoxId;
	}
}
