/*
 * Box implementation of CloudFile: a data holder whose package-visible fields are set directly, as
 * BoxCloudFileID does when unparceling. Downloads check their arguments and start a
 * BoxDownloadCloudOperation. The parcelable ID writes the file's fields followed by the owning
 * account's user id, login and email. On reading, it builds a new file object and attaches it to
 * the account registered under that user id, or to a new unlinked account made from the parceled
 * values.
 */
package com.lorsatec.android.cloud.storage.box;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManagerImpl;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.File;

public class BoxCloudFile implements CloudFile {
	private static final String TAG = "BoxCloudFile";

	long mBoxId;
	
	BoxCloudAccount mAccount;
	
	String mName;
	
	boolean mIsFolder; 
	
	BoxCloudFileID mId;
	
	int mNavNumber=0; 

	long mSize; 
	
	long mModifiedTime; 
	
	String mExtension;
	
	String mMime; 
	
	/*package*/ BoxCloudFile() {
		super();
	}
	
	@Override
	public boolean isFolder() {
		return mIsFolder;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public CloudAccount getAccount() {
		return mAccount;
	}
	
	@Override
	public ID getId() {
		// The ID is created on first use and cached, so repeated calls return the same object
		// wrapping this file.
		if(mId==null)
			mId = new BoxCloudFileID(this);
		return mId;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("BoxCloudFile");
		sb.append(':');
		if(mIsFolder)sb.append(" folder;");
		else sb.append(" file;");
		sb.append(" boxid:").append(mBoxId).append(';');
		if(!TextUtils.isEmpty(mName)) sb.append(" name:").append(mName).append(';');
		if(!TextUtils.isEmpty(mExtension)) sb.append(" ext:\"").append(mExtension).append("\";");
		if(!TextUtils.isEmpty(mMime)) sb.append(" mime:\"").append(mMime).append("\";");
		// A null account is reported as such; otherwise only its linked state is printed.
		if(mAccount==null) sb.append(" account:null");
		else sb.append(" account_linked:\"").append(mAccount.isLinked()).append("\";");
		return sb.toString();
	}

	@Override
	public long getSize() {
		return mSize;
	}

	@Override
	public long getModifiedTime() {
		return mModifiedTime;
	}

	@Override
	public String getExtension() {
		return mExtension;
	}
	
	@Override
	public CloudOperation download(File destination, CloudFile.DownloadListener downloadListener) {
		// A null destination or a null listener is rejected before any operation is created.
		if(downloadListener==null || destination==null)
			throw new IllegalArgumentException(TAG + " : download() : invalid parameters");
		
		BoxDownloadCloudOperation op = null;
			op = new BoxDownloadCloudOperation(this, destination, downloadListener);
			// The download is started before the handle is returned.
			op.execute();

		return op;
	}

	/**
	 * Unlike BoxAccountID, this ID wraps the file object itself, and getFile returns it without a
	 * lookup.
	 */
	public static class BoxCloudFileID implements CloudFile.ID {
		private BoxCloudFile mFile;

		public BoxCloudFileID(BoxCloudFile file) {
			mFile = file;
		}

		@Override
		public CloudFile getFile() {
			return mFile;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The fields are written in the exact order the Parcel constructor reads them.
			// mAccount must be non-null, because its user id, login and email are written last.
			dest.writeLong(mFile.mBoxId);
			dest.writeString(mFile.mExtension);
			// The flag is stored as 1 or 0, and the reader treats any non-zero value as true.
			dest.writeInt(mFile.mIsFolder?1:0);
			dest.writeString(mFile.mMime);
			dest.writeString(mFile.mName);
			dest.writeLong(mFile.mSize);
			dest.writeLong(mFile.mAccount.getUserId());
			dest.writeString(mFile.mAccount.getAccountLoginName());
			dest.writeString(mFile.mAccount.getAccountEmail());
		}

		/**
		 * @return account or null on error
		 */
		private BoxCloudAccount getAccount(long userId){
		    BoxCloudAccount ret = null;
		    // Any failure, including a missing or non-Box storage, is logged with the user id
		    // masked and leaves ret null.
		    try{
		        BoxCloudStorage storage = null;
		        storage  = (BoxCloudStorage)(CloudStorageManagerImpl.getInstance().getStorage(CloudStorage.Type.Box));
		        ret = storage.getAccountByUserId(userId);
		    }
		    catch(Throwable ex){
		        MktLog.w(TAG, "BoxCloudFileID.getAccount(" + TextFormatUtils.maskSensitiveInfo(userId) + "):error:" + ex.toString(), ex);
		    }
		    return ret;
		}
		
		public static final Parcelable.Creator<BoxCloudFileID> CREATOR = new Parcelable.Creator<BoxCloudFileID>() {
			@Override
			public BoxCloudFileID createFromParcel(Parcel in) {
				return new BoxCloudFileID(in);
			}

			@Override
			public BoxCloudFileID[] newArray(int size) {
				return new BoxCloudFileID[size];
			}
		};

		public BoxCloudFileID(Parcel in) {
			// A new BoxCloudFile is built rather than found, so the result is a separate object
			// holding the parceled values.
			mFile = new BoxCloudFile();
			mFile.mBoxId=in.readLong();
			mFile.mExtension=in.readString();
			mFile.mIsFolder=in.readInt()==0?false:true;
			mFile.mMime=in.readString();
			mFile.mName=in.readString();
			mFile.mSize=in.readLong();
			// The three account values are read even when the lookup succeeds, which keeps the
			// read position in step with writeToParcel.
			long accountUserId = in.readLong();
            String accountLoginName=in.readString();
            String accountEmail=in.readString();
			mFile.mAccount=getAccount(accountUserId);
			if(mFile.mAccount == null){
			    BoxCloudStorage storage = null;
			    // If the storage cannot be obtained, storage stays null and the rebuilt account
			    // has no storage. For that account, getTree throws IllegalArgumentException and
			    // unlink returns NOT_LINKED.
			    try{
			        storage  = (BoxCloudStorage)(CloudStorageManagerImpl.getInstance().getStorage(CloudStorage.Type.Box));
			    }
			    catch(Throwable ex){}
			    
			    // account not known to the storage: rebuild it from the parceled fields
			    mFile.mAccount=new BoxCloudAccount(storage, accountUserId, accountLoginName, accountEmail);
			}
		}
	}
}
