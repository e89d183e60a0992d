/*
 * Defines a file or folder in a cloud storage listing, with its name, extension, size,
 * modification time, owning account and a parcelable ID that can be sent between components.
 * Downloads run asynchronously and report results, percentage progress and auth errors to listener
 * callbacks, which split auth errors by whether a dialog or an activity can recover them.
 */
package com.lorsatec.android.cloud.storage;

import android.os.Parcelable;

import java.io.File;
import java.util.List;

public interface CloudFile {
	public interface ID extends Parcelable {
		public CloudFile getFile();
	}

	public ID getId();

	public boolean isFolder();

	public String getName();

	public String getExtension();

	public long getSize();

	public long getModifiedTime();

	public CloudAccount getAccount();

	public interface GetTreeListener {
		public void onGetTree(		CloudAccount account, CloudStorageResult result, CloudFile folder, List<CloudFile> listing);
		void onRecoverableAuthErrorViaDialog(final CloudAccount account, final CloudFile folder, Exception err);
		void onRecoverableAuthErrorViaActivity(final CloudAccount account, final CloudFile folder, Exception err);
	}

	/**
	 * Returns a handle the caller can poll or cancel, while results arrive through the listener.
	 */
	CloudOperation download(File destination, DownloadListener downloadListener);

	public interface DownloadListener {
		public void onDownload(CloudFile cloudFile, File destination, CloudStorageResult result);
		public void onProgress(CloudFile cloudFile, File destination, int progressPercentage);
		void onRecoverableAuthErrorViaDialog(final CloudFile cloudFile, final File destination, Exception err);
		void onRecoverableAuthErrorViaActivity(final CloudFile cloudFile, final File destination, Exception err);
	}
}
