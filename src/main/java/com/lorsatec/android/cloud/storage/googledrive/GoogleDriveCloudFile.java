/*
 * Holds the metadata of one Google Drive file or folder in package-level fields that other classes
 * in the package fill in, and starts downloads for it. The nested ID wraps the file and flattens
 * its fields into a Parcel. Reading it back builds a new GoogleDriveCloudFile and reattaches an
 * account found by email. When that lookup fails, it attaches a newly made account for the current
 * mailbox instead.
 */
package com.lorsatec.android.cloud.storage.googledrive;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManagerImpl;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.File;

public class GoogleDriveCloudFile implements CloudFile {
	/**
	 * The fields are package-private and assigned directly by other classes in the package; there
	 * are no setters.
	 */
	GoogleDriveCloudAccount mAccount;
	GoogleDriveCloudFileID mId;
	
	String mExtension;
	boolean mIsFolder;
	String mMime;
	String mName;
	long mSize;
	String mDownloadLink;
	String mDriveId;
	boolean mIsExported;

    long mModifiedTime;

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
		// Created on first request and then cached. It wraps this object, so writing it to a
		// parcel captures the field values as they are at that moment.
		if (mId == null)
			mId = new GoogleDriveCloudFileID(this);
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
		// Both arguments are required. The download operation is started before it is returned.
		if (listener == null || destination == null)
			throw new IllegalArgumentException("GoogleDriveCloudFile : download() : invalid parameters");
		GoogleDriveDownloadCloudOperation op = new GoogleDriveDownloadCloudOperation(this, destination, listener);
		op.execute();
		return op;
	}
	
	@Override
	public String toString(){
		// Empty name, extension and MIME are left out. For example: "GoogleDriveCloudFile: file;
		// name:a.txt; ext:"txt"; size:"12"; account_linked:"true"; exported:false; driveId:xyz;".
		StringBuffer b = new  StringBuffer("GoogleDriveCloudFile");
		b.append(":");
		if (mIsFolder){
			b.append(" folder;");
		}else{
			b.append(" file;");
		}
		if (!TextUtils.isEmpty(mName)){
			b.append(" name:").append(mName).append(";");
		}
		if (!TextUtils.isEmpty(mExtension)){
			b.append(" ext:\"").append(mExtension).append("\";");
		}
		if (!TextUtils.isEmpty(mMime)){
			b.append(" mime:\"").append(mMime).append("\";");
		}
		
		b.append(" size:\"").append(mSize).append("\";");
		
		if (mAccount == null){
			b.append(" account:null");
		}else{
			b.append(" account_linked:\"").append(mAccount.isLinked()).append("\";");
		}

        b.append(" exported:").append(mIsExported).append(";");
        b.append(" driveId:").append(mDriveId).append(";");
		
		return b.toString();
	}

    public static class GoogleDriveCloudFileID implements ID {

        /**
         * Either the live file it was created from or a copy rebuilt from a parcel.
         */
        private GoogleDriveCloudFile mFile;

        public GoogleDriveCloudFileID(GoogleDriveCloudFile file) {
            mFile = file;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes nine values whose order must match the Parcel constructor exactly. The
            // account is stored as its email, so mAccount must be non-null when parceling.
            dest.writeString(mFile.mDriveId);
            dest.writeString(mFile.mExtension);
            dest.writeInt(mFile.mIsFolder?1:0);
            dest.writeString(mFile.mMime);
            dest.writeString(mFile.mName);
            dest.writeLong(mFile.mSize);
            dest.writeString(mFile.mAccount.getEmail());
            dest.writeString(mFile.mDownloadLink);
            dest.writeInt(mFile.mIsExported?1:0);

        }

        public static final Parcelable.Creator<GoogleDriveCloudFileID> CREATOR
                = new Parcelable.Creator<GoogleDriveCloudFileID>() {
            public GoogleDriveCloudFileID createFromParcel(Parcel in) {
                return new GoogleDriveCloudFileID(in);
            }

            public GoogleDriveCloudFileID[] newArray(int size) {
                return new GoogleDriveCloudFileID[size];
            }
        };

        public GoogleDriveCloudFileID(Parcel in) {
            mFile = new GoogleDriveCloudFile();
            // Reads back in the same order as writeToParcel. The account email is read seventh but
            // resolved only after every field has been read.
            mFile.mDriveId = in.readString();
            mFile.mExtension = in.readString();
            mFile.mIsFolder = in.readInt()!=0;
            mFile.mMime = in.readString();
            mFile.mName = in.readString();
            mFile.mSize = in.readLong();
            String account = in.readString();
            mFile.mDownloadLink = in.readString();
            mFile.mIsExported = in.readInt()!=0;
            mFile.mAccount = getAccount(account);
            // If no account matches the email, a new account is made. It uses the storage if one
            // can be found (null otherwise), the current mailbox id, and starts as linked.
            if (mFile.mAccount == null) {
                GoogleDriveCloudStorage storage = null;
                try {
                    storage = (GoogleDriveCloudStorage) CloudStorageManagerImpl.getInstance()
							.getStorage(CloudStorage.Type.GoogleDrive);
                } catch (Throwable e) {
                }
                mFile.mAccount = new GoogleDriveCloudAccount(storage, account,
                        CurrentUserSettings.getSettings().getCurrentMailboxId());
            }
        }

        /**
         * Returns null if the storage cannot be obtained or cast; the error is logged with the
         * email masked.
         */
        private GoogleDriveCloudAccount getAccount(String account) {
            GoogleDriveCloudAccount a = null;

            try {
                GoogleDriveCloudStorage storage = (GoogleDriveCloudStorage) CloudStorageManagerImpl
                        .getInstance().getStorage(CloudStorage.Type.GoogleDrive);
                a = storage.getAccountByEmail(account);
            } catch (Throwable ex) {
                MktLog.w("GoogleDriveCloudFile", "GoogleDriveCloudAccount.getAccount("
                        + TextFormatUtils.maskSensitiveInfo(account) + "):error:"
                        + ex.toString(), ex);
            }
            return a;
        }

		@Override
        public CloudFile getFile() {
            return mFile;
        }
    }

}
