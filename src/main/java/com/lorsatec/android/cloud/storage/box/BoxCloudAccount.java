/*
 * Represents one Box user known to the app: it holds the login, email, numeric user id, OAuth
 * token and a mailbox id. Its parcelable ID resolves back to the live account through the Box
 * storage registered with CloudStorageManagerImpl. Listing requests are validated, checked against
 * the main thread and run as a BoxGetTreeCloudOperation. Unlink requests and auth failures are
 * handed to the owning BoxCloudStorage, and destroy clears the linked flag.
 */
package com.lorsatec.android.cloud.storage.box;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.box.boxandroidlibv2.dao.BoxAndroidUser;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManagerImpl;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.ui.TextFormatUtils;

public class BoxCloudAccount implements CloudAccount {
	private static final String TAG = "[RC]BoxCloudAccount";

	private String mAccountLoginName;

	private String mAccountEmail;
	
	private long mailBoxId;
	
	private long mUserId;
	
	private BoxAccountID mId;

	private BoxCloudStorage mStorage;

	/**
	 * Replaced by refreshAccount when no token is held yet or when a non-null token with a
	 * different access token arrives.
	 */
	private BoxOAuthToken mAccountAuthToken;
	
    /**
     * The two constructors that take a token set this true, while the constructor without a token
     * leaves it false. refreshAccount sets it back to true and destroy clears it.
     */
    boolean mLinked;
    
    BoxUnlinkingOperation mUnlinkingOperation;

	BoxCloudAccount(BoxCloudStorage storage, long userId, BoxOAuthToken accountAuthToken, String accountLoginName,
			String accountEmail, long mailBoxID) {
		super();
		mAccountLoginName = accountLoginName;
		mAccountEmail = accountEmail;
		mStorage = storage;
		mLinked = true;
		mUserId = userId;
		// The ID carries only the user id, so it can be parceled and later resolved to whichever
		// account the storage holds for that user.
		mId = new BoxAccountID(mUserId);
		mAccountAuthToken = accountAuthToken;
		mailBoxId = mailBoxID;
		if(BUILD.TRACES_TO_LOGCAT_ENABLED) {
		    MktLog.i(TAG, "  Created : " + toString());
		}
	}
	
	/**
	 * Builds an account with no token, a mailbox id of 0 and mLinked false. BoxCloudFileID uses it
	 * when the storage has no account for a parceled user.
	 */
	BoxCloudAccount(BoxCloudStorage storage, long userId, String accountLoginName,String accountEmail) {
        super();
        mAccountLoginName = accountLoginName;
        mAccountEmail = accountEmail;
        mStorage = storage;
        mUserId = userId;
        mId = new BoxAccountID(mUserId);      
    }

	BoxCloudAccount(BoxCloudStorage storage, BoxOAuthToken auth, BoxAndroidUser user, long mailBoxID) {
		super();
		mStorage = storage;
        mLinked = true;
		mAccountLoginName = user.getLogin();
		// Both the name and the email come from the user's login.
		mAccountEmail = user.getLogin();
		mStorage = storage;
        mLinked = true;
        // The user id string must be numeric; otherwise Long.parseLong throws
        // NumberFormatException and no account is built.
        mUserId = Long.parseLong(user.getId());
        mId = new BoxAccountID(mUserId);
        mailBoxId = mailBoxID;
        mAccountAuthToken = auth;
        if(BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.i(TAG, "Created : " + toString());
        }
	}

	/**
	 * Merges fresh user data and a token into this account, returning true if any field changed so
	 * the caller can tell whether to react. Example: with held token "a", a new token "b" is
	 * stored and true is returned, while a null auth keeps "a".
	 */
	boolean refreshAccount(BoxAndroidUser bui, BoxOAuthToken auth) {
		
        boolean changed = false;
        
        if(!TextUtils.equals(mAccountLoginName, bui.getLogin())){
            mAccountLoginName = bui.getLogin();
            changed = true;
        }

        // The email is compared with the login, matching how the user-based constructor fills it.
        if(!TextUtils.equals(mAccountEmail, bui.getLogin())){
            mAccountEmail = bui.getLogin();
            changed = true;
        }
        
        // A null auth replaces the token only when none is held, so it never clears an existing
        // token.
        if(mAccountAuthToken == null || (auth != null && !TextUtils.equals(mAccountAuthToken.getAccessToken(), auth.getAccessToken()))){
            mAccountAuthToken = auth;
            changed = true;
        }       
        
        if(!mLinked){
            mLinked = true;
            changed = true;
        }
        
		return changed; 
	}

	String getAccountLoginName() {
		return mAccountLoginName;
	}

	String getAccountEmail() {
		return mAccountEmail;
	}
	
	public long getMailBoxId(){
	    return this.mailBoxId;
	}

	BoxOAuthToken getAccountAuthToken() {
		return mAccountAuthToken;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("BoxAccount");
		sb.append('(');
		sb.append("userId:");
		sb.append(mUserId);
		sb.append(';').append("name:").append(mAccountLoginName);
		sb.append(';').append("email:").append(mAccountEmail);
		sb.append(')');
		return sb.toString();
	}

	@Override
	public ID getId() {
		return mId;
	}

	@Override
	public CloudOperation getTree(CloudFile fileOrFolder, CloudFile.GetTreeListener listener) {
		// A null fileOrFolder passes validation and reaches the operation unchanged; a null
		// listener or a non-Box file is rejected.
		if(listener==null || ((fileOrFolder!=null) && !(fileOrFolder instanceof BoxCloudFile)))
			throw new IllegalArgumentException(TAG + " : getTree() : invalid listener");
		
		// An account with no storage, such as one rebuilt while unparceling without a storage,
		// cannot list.
		if(mStorage==null)
			throw new IllegalArgumentException(TAG + " : getTree() : forbidden operation");
		
		// The thread check runs before any operation is created or started.
		mStorage.ensureOnMainThread();
		
		BoxGetTreeCloudOperation op = null;
			op = new BoxGetTreeCloudOperation((BoxCloudFile)fileOrFolder, listener, this);
			// The operation is started before it is returned, so the caller only receives the
			// handle.
			op.execute();

		return op;
	}

	long getUserId() {
		return mUserId;
	}
	
	/**
	 * Parcels only the user id, and getAccount looks the account up again each time. Two IDs with
	 * the same user therefore resolve to the same registered account.
	 */
	public static class BoxAccountID implements CloudAccount.ID {
		private long mUserId;

		public BoxAccountID(long userId) {
			mUserId = userId;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(mUserId);
		}

		@Override
		public CloudAccount getAccount() {
		    BoxCloudAccount ret = null;
		    try{
		        BoxCloudStorage storage = null;
		        // Any failure here is logged with the id masked and yields null. That includes a
		        // missing Box storage, a null storage or one that is not a BoxCloudStorage.
		        storage  = (BoxCloudStorage)(CloudStorageManagerImpl.getInstance().getStorage(CloudStorage.Type.Box));
		        ret = storage.getAccountByUserId(mUserId);
		    }
		    catch(Throwable ex){
		        MktLog.w(TAG, "BoxAccountID.getAccount(" + TextFormatUtils.maskSensitiveInfo(mUserId) + "):error:" + ex.toString(), ex);
		    }
			return ret;
		}

		public static final Parcelable.Creator<BoxAccountID> CREATOR = new Parcelable.Creator<BoxAccountID>() {

			@Override
			public BoxAccountID createFromParcel(Parcel in) {
				return new BoxAccountID(in);
			}

			@Override
			public BoxAccountID[] newArray(int size) {
				return new BoxAccountID[size];
			}
		};

		public BoxAccountID(Parcel in) {
			// Reads the single long written by writeToParcel.
			mUserId = in.readLong();
		}
	};
	
	@Override
	public boolean isLinked() {
		return mLinked;
	}

	@Override
	public CloudStorage getStorage() {
		return mStorage;
	}
	
	public BoxCloudStorage getBoxStorage(){
		return mStorage;
	}

	@Override
    public CloudStorageResult unlink(UnlinkListener listener) {
        // Without a storage, or when not linked, NOT_LINKED is returned and neither the storage
        // nor the listener is called.
        if(mStorage == null || mLinked == false) return CloudStorageResult.NOT_LINKED;;
        return mStorage.onAccountUnlinkRequest(this, listener);
    }
    
    /**
     * On an auth failure the storage is told the account is unlinked; with no storage nothing
     * happens.
     */
    void onAuthOpError(){
        if(mStorage != null)
            mStorage.onAccountUnlinked(this);
    }
	
	void destroy(){
	    // Only the linked flag is cleared; the token and names stay set.
	    mLinked = false;
	}
	
	@Override
	public String getDisplayName(){
		return mAccountLoginName;
	}
	
	@Override
	public String getEmail(){
		return mAccountEmail;
	}
}
