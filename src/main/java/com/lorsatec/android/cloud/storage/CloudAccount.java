package com.lorsatec.android.cloud.storage;

import android.os.Parcelable;

/**
 * A linked account of one cloud storage; its ID is parcelable so the account can be looked up
 * again after crossing a Parcel.
 */
public interface CloudAccount {
	public interface ID extends Parcelable {
		public CloudAccount getAccount();
	}

	public CloudStorage getStorage();

	public ID getId();

	/**
	 * @return returns text to display as account name for the particular cloud
	 *         storage
	 */
	public String getDisplayName();

	/**
	 * @return returns account email or other similar field
	 */
	public String getEmail();

	public boolean isLinked();

	/**
	 * Returns a result at once; the final outcome of unlinking is reported through the listener.
	 */
	public CloudStorageResult unlink(CloudAccount.UnlinkListener listener);

	public static interface UnlinkListener {
		public void onUnlink(CloudAccount account, CloudStorageResult result);
	}

	public CloudOperation getTree(CloudFile fileOrFolder, CloudFile.GetTreeListener listener);
}
