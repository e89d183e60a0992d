/*
 * Describes one Dropbox file or folder entry: its owning account, name, extension, MIME type,
 * size, modified time and path. The fields are package-visible so other Dropbox classes can fill
 * them in. getId lazily creates a DropboxCloudFileID that wraps this object. That ID writes the
 * fields plus the owner's user id and name into a Parcel. When read back, it rebuilds a fresh file
 * and resolves the owner through the Dropbox storage, falling back to an unlinked placeholder
 * account. download checks its arguments and starts a DropboxDownloadCloudOperation right away.
 */
package com.lorsatec.android.cloud.storage.dropbox;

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

public class DropboxCloudFile implements CloudFile {
	
	/** ID of DropboxCloudFile. */
	public static class DropboxCloudFileID implements ID {
		
		private DropboxCloudFile mFile;
		
		public DropboxCloudFileID(DropboxCloudFile file) {
			mFile = file;
		}
		
		public DropboxCloudFileID(Parcel in) {
			// The read order must match writeToParcel field for field: path, extension, folder
			// flag as 0 or 1, MIME type, name, size, user id and account name. mModifiedTime is
			// not parceled, so a rebuilt file reports 0.
			mFile = new DropboxCloudFile();
			
			mFile.mPath = in.readString();
			mFile.mExtension = in.readString();
			mFile.mIsFolder = in.readInt() != 0;
			mFile.mMime = in.readString();
			mFile.mName = in.readString();
			mFile.mSize = in.readLong();
			long accountUserId = in.readLong();
			String accountName = in.readString();
			mFile.mAccount = getAccount(accountUserId);
			// No known account has this user id, so a placeholder is made. If the storage lookup
			// fails, the exception is swallowed and the placeholder gets a null storage.
			if (mFile.mAccount == null) {
				DropboxCloudStorage storage = null;
				try {
					storage = (DropboxCloudStorage) CloudStorageManagerImpl.getInstance().getStorage(CloudStorage.Type.Dropbox);
				} catch (Throwable th) {
				}
				mFile.mAccount = new DropboxCloudAccount(storage, accountUserId, accountName);
			}
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mFile.mPath);
			dest.writeString(mFile.mExtension);
			dest.writeInt(mFile.mIsFolder ? 1 : 0);
			dest.writeString(mFile.mMime);
			dest.writeString(mFile.mName);
			dest.writeLong(mFile.mSize);
			// Dereferences mAccount, so the file must have an owning account before it is
			// parceled.
			dest.writeLong(mFile.mAccount.getUserId());
			dest.writeString(mFile.mAccount.getAccountName());
		}
		
		public static final Parcelable.Creator<DropboxCloudFileID> CREATOR = new Parcelable.Creator<DropboxCloudFileID>() {
			public DropboxCloudFileID createFromParcel(Parcel in) {
				return new DropboxCloudFileID(in);
			}
			
			public DropboxCloudFileID[] newArray(int size) {
				return new DropboxCloudFileID[size];
			}
		};
		
		/**
		 * Returns null both when the storage has no such account and when the lookup throws. The
		 * caller treats either case as a reason to build a placeholder.
		 */
		private DropboxCloudAccount getAccount(long accountUserId) {
			try {
				DropboxCloudStorage storage = (DropboxCloudStorage) CloudStorageManagerImpl.getInstance().getStorage(
						CloudStorage.Type.Dropbox);
				return storage.getAccountByUserId(accountUserId);
			} catch (Throwable th) {
				MktLog.w("DropboxCloudFile", "DropboxCloudFileID.getAccount(" + TextFormatUtils.maskSensitiveInfo(accountUserId) +  "):error:" + th.toString(),
						th);
			}
			return null;
		}
		
		@Override
		public CloudFile getFile() {
			return mFile;
		}
		
	}

	DropboxCloudAccount mAccount;
	String mExtension;
	boolean mIsFolder;
	String mMime;
	String mName;
	long mSize;
	long mModifiedTime;
	String mPath;

	DropboxCloudFileID mId;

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
		// The ID is created once and cached, and it holds this very instance, so later field
		// changes show up when it is parceled.
		if (mId == null) {
			mId = new DropboxCloudFileID(this);
		}
		return mId;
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
	public CloudOperation download(File destination, DownloadListener listener) {
		// A null listener or destination is rejected with IllegalArgumentException. The operation
		// starts at once and is returned so the caller can check or cancel it.
		if (listener == null || destination == null) {
			throw new IllegalArgumentException("DropboxCloudFile : download() : invalid parameters");
		}

		DropboxDownloadCloudOperation op = new DropboxDownloadCloudOperation(this, destination, listener);
		op.execute();
		return op;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("DropboxCloudFile");
		sb.append(":");
		if (mIsFolder) {
			sb.append(" folder;");
		} else {
			sb.append(" file;");
		}
		// Empty name, extension and MIME values are left out. For the account, only its link state
		// is shown, not its identity.
		if (!TextUtils.isEmpty(mName)) {
			sb.append(" name:").append(mName).append(";");
		}
		if (!TextUtils.isEmpty(mExtension)) {
			sb.append(" ext:\"").append(mExtension).append("\";");
		}
		if (!TextUtils.isEmpty(mMime)) {
			sb.append(" mime:\"").append(mMime).append("\";");
		}
		sb.append(" size:\"").append(mSize).append("\";");
		if (mAccount == null) {
			sb.append(" account:null");
		} else {
			sb.append(" account_linked:\"").append(mAccount.isLinked()).append("\";");
		}
		sb.append(" path:").append(mPath).append(";");
		return sb.toString();
	}

}
