/*
 * Represents one linked Google Drive account, keyed by email and tied to a mailbox id and its
 * GoogleDriveCloudStorage. getTree checks its arguments, requires the main thread, then creates,
 * starts and returns a GoogleDriveGetTreeCloudOperation. The account counts as linked from
 * construction until destroy. unlink and onAuthOpError both hand the work to the storage's
 * onAccountUnlinkRequest. The nested parcelable ID carries only the email and looks the live
 * account up again through CloudStorageManagerImpl.
 */
package com.lorsatec.android.cloud.storage.googledrive;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManagerImpl;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.ui.TextFormatUtils;

class GoogleDriveCloudAccount implements CloudAccount {
	private GoogleDriveCloudAccountID mId;
    /**
     * Mailbox id fixed at construction and returned by getMialboxId.
     */
    private long mailboxId;
    private String mEmail;
	private GoogleDriveCloudStorage mStorage;
	/**
	 * True from construction; only destroy clears it.
	 */
	private boolean mLinked;
	
	GoogleDriveCloudAccount(GoogleDriveCloudStorage storage, String email, long mailboxid){
		mStorage = storage;
		mLinked = true;

        mEmail = email;
        this.mailboxId = mailboxid;
		// The ID holds only the email, so it can be rebuilt from a parcel without the storage.
		mId = new GoogleDriveCloudAccountID(email);
	}
	
	@Override
	public CloudStorage getStorage() {
		return mStorage;
	}
	
	GoogleDriveCloudStorage getGoogleDriveStorage(){
		return mStorage;
	}
	
	/**
	 * Asks the storage to unlink this account; does nothing when there is no storage.
	 */
	void onAuthOpError(){
		if (mStorage != null){
			mStorage.onAccountUnlinkRequest(this);
		}
	}

    public long getMialboxId() {
        return mailboxId;
    }

    @Override
	public boolean isLinked() {
		return mLinked;
	}
	
	@Override
	public CloudStorageResult unlink(UnlinkListener listener) {
		boolean res = false;
		CloudStorageResult r = CloudStorageResult.NOT_LINKED;
		
		if (mStorage!= null && mLinked){
			res = mStorage.onAccountUnlinkRequest(this);
		}
		
		if (res){
			r = CloudStorageResult.OK;
		}else{
			r = CloudStorageResult.NOT_LINKED;
		}
		
		return r;
	}
	
	@Override
	public CloudOperation getTree(CloudFile folder, CloudFile.GetTreeListener listener) {
		// A null folder is passed through to the operation. A folder from another provider is
		// rejected before any work starts.
		if (listener == null 
				|| (folder!=null && !(folder instanceof GoogleDriveCloudFile)))
			throw new IllegalArgumentException("[RC]GoogleDriveCloudAccount : getTree() : invalid listener");
		if (mStorage == null)
			throw new IllegalArgumentException("[RC]GoogleDriveCloudAccount : getTree() : forbidden operation");
		
		// Enforced before the operation is built, so the operation is always created and started
		// on the main thread.
		mStorage.ensureOnMainThread();
		GoogleDriveGetTreeCloudOperation op = new GoogleDriveGetTreeCloudOperation(this, (GoogleDriveCloudFile)folder, listener);
		op.execute();
		return op;
	}
	
	@Override
	public String getDisplayName() {
		return mEmail;
	}
	
	@Override
	public String getEmail() {
		return mEmail;
	}

	@Override
	public ID getId() {
		return mId;
	}
	
	@Override
	public String toString(){
		// Prints the email and linked flag, for example "GoogleDriveAccount(email:x;linked:true)".
		StringBuffer b = new  StringBuffer("GoogleDriveAccount(");
		b.append("email:").append(mEmail);
		b.append(";linked:").append(mLinked);
		b.append(")");
		return b.toString();
	}
	
	/**
	 * After this, isLinked returns false and unlink returns NOT_LINKED.
	 */
	void destroy(){
		mLinked = false;
	}

	/**
	 * The parcel holds one string, the email, written and read in the same single step.
	 */
	public static class GoogleDriveCloudAccountID implements ID {
        private String email;

        public GoogleDriveCloudAccountID(String email) {
            this.email = email;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(email);
        }

        public static final Parcelable.Creator<GoogleDriveCloudAccountID> CREATOR
                = new Parcelable.Creator<GoogleDriveCloudAccountID>() {
            public GoogleDriveCloudAccountID createFromParcel(Parcel in) {
                return new GoogleDriveCloudAccountID(in);
            }

            public GoogleDriveCloudAccountID[] newArray(int size) {
                return new GoogleDriveCloudAccountID[size];
            }
        };

        public GoogleDriveCloudAccountID(Parcel in) {
            email = in.readString();
        }

        @Override
        public CloudAccount getAccount() {
            GoogleDriveCloudAccount a = null;

            try {
                CloudStorageManagerImpl m = CloudStorageManagerImpl.getInstance();
				GoogleDriveCloudStorage storage = (GoogleDriveCloudStorage)m.getStorage(CloudStorage.Type.GoogleDrive);
                a = storage.getAccountByEmail(email);
            } catch (Throwable ex) {
                MktLog.w("[RC]GoogleDriveCloudAccount", "GoogleDriveCloudAccountID.getAccount("
                        + TextFormatUtils.maskSensitiveInfo(email) + "):error:"
                        + ex.toString(), ex);
            }
            return a;
        }
    }
	
}
