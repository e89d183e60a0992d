/*
 * Downloads one Dropbox file into a local File on an AsyncTask and reports progress and a final
 * CloudStorageResult to a DownloadListener. The constructor resolves the account and UI handler.
 * execute checks state, link status, the API and whether the entry is a folder, then starts
 * DropboxDownloadTask, whose background getFile streams into a FileOutputStream while its
 * ProgressListener throttles percent updates posted through the handler. onPostExecute passes the
 * task's result to onTaskCompletion, which handles auth failures on the account and then calls
 * onCompletion. Both classes share mActive and mCanceled: onCompletion clears mActive so
 * onDownload fires at most once, and cancel silences every later callback.
 */
package com.lorsatec.android.cloud.storage.dropbox;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

public class DropboxDownloadCloudOperation implements CloudOperation {
	/**
	 * Stays true until onCompletion runs; isInProgress reports it.
	 */
	private boolean mActive = true;
	/**
	 * Set only by cancel; once it is true, completion and progress callbacks return early.
	 */
	private boolean mCanceled;
	private DropboxCloudFile mFile;
	private File mDestination;
	private CloudFile.DownloadListener mListener;
	private DropboxCloudAccount mAccount;
	private Handler mHandler;
	/**
	 * Set when the constructor cannot resolve the account or handler, so execute fails at once
	 * instead of touching them.
	 */
	private boolean mFailed;
	/**
	 * Null until execute starts a task; cancel uses it to stop the background work.
	 */
	DropboxDownloadTask mTask;

	DropboxDownloadCloudOperation(DropboxCloudFile file, File destination, CloudFile.DownloadListener listener) {
		mFile = file;
		mDestination = destination;
		mListener = listener;
		// A non-Dropbox account fails the cast, and any other throw here leaves both fields null,
		// so the failure surfaces from execute rather than from the constructor.
		try {
			mAccount = (DropboxCloudAccount) file.getAccount();
			mHandler = mAccount.getDropboxStorage().getUIHandler();
		} catch (Throwable th) {
			mAccount = null;
			mHandler = null;
		}
		if (mAccount == null || mHandler == null) {
			mFailed = true;
		}
	}

	void execute() {
		MktLog.v("[RC]DropboxDownloadCloudOperation", "execute : " + mFile.toString());
		// Reported inline with post false, because mHandler may be null and a posted result would
		// never run.
		if (mFailed) {
			onCompletion(false, CloudStorageResult.INVALID_STATE_ERROR);
			return;
		}
		// After a cancel or an earlier completion, calling execute again does nothing.
		if (!mActive || mCanceled) {
			return;
		}
		if (!mAccount.isLinked()) {
			onCompletion(true, CloudStorageResult.NOT_LINKED);
			return;
		} else {
			DropboxAPI<AndroidAuthSession> api = mAccount.getDropboxApi();
			if (api == null) {
				MktLog.e("[RC]DropboxDownloadCloudOperation", "execute : api is null");
				onCompletion(true, CloudStorageResult.NOT_LINKED);
				return;
			}
			if (mFile.isFolder()) {
				onCompletion(true, CloudStorageResult.INTERNAL_ERROR);
				return;
			} else {
				// Any failure to create or start the task is reported as INTERNAL_ERROR through
				// the handler.
				try {
					mTask = new DropboxDownloadTask(this);
					mTask.execute();
				} catch (Throwable th) {
					MktLog.e("[RC]DropboxDownloadCloudOperation", "execute : error : " + th.toString(), th);
					onCompletion(true, CloudStorageResult.INTERNAL_ERROR);
				}
			}
		}
	}

	/**
	 * With post true the listener runs later on the handler's thread; onTaskCompletion passes
	 * false because onPostExecute already runs on the main thread.
	 */
	private void onCompletion(boolean post, final CloudStorageResult result) {
		MktLog.v("[RC]DropboxDownloadCloudOperation", "onCompletion : result " + result.name());
		if (!mActive || mCanceled)
			return;
		mActive = false;
		if (post) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							mListener.onDownload(mFile, mDestination, result);
						} catch (Throwable th) {
							MktLog.w("[RC]DropboxDownloadCloudOperation", "onCompletion : error : " + th.toString(), th);
						}
					}
				});
			}
		} else {
			try {
				mListener.onDownload(mFile, mDestination, result);
			} catch (Throwable th) {
				MktLog.w("[RC]DropboxDownloadCloudOperation", "onCompletion : error : " + th.toString(), th);
			}
		}
	}

	/**
	 * Auth-related results first call onAuthOpError on the account; every result is then reported
	 * through onCompletion.
	 */
	private void onTaskCompletion(CloudStorageResult result) {
		if (!mActive || mCanceled)
			return;
		switch (result) {
		case NOT_LINKED:
		case UNAUTHORIZED:
		case APPLICATION_DISABLED:
			MktLog.w("[RC]DropboxDownloadCloudOperation", "onTaskCompletion : unlink : " + result.name());
			if (mAccount != null) {
				mAccount.onAuthOpError();
			}
			break;
		}
		onCompletion(false, result);
	}

	@Override
	public boolean isInProgress() {
		return mActive;
	}

	/**
	 * Called from the download thread; posting moves the listener call onto the handler's thread.
	 */
	public void onDropboxProgress(final int percent) {
		if (!mActive || mCanceled)
			return;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						mListener.onProgress(mFile, mDestination, percent);
					} catch (Throwable th) {
						MktLog.w("[RC]DropboxDownloadCloudOperation", "onDropboxProgress : error : " + th.toString(), th);
					}
				}
			});
		}
	}

	@Override
	public void cancel() {
		if (!mCanceled) {
			// The flag is set before the task is cancelled, so callbacks already racing the cancel
			// see it and return early.
			mCanceled = true;
			MktLog.v("[RC]DropboxDownloadCloudOperation", "cancel : " + mFile.toString());
			try {
				if (mTask != null) {
					// Passing true lets AsyncTask interrupt the thread blocked in getFile.
					mTask.cancel(true);
				}
			} catch (Throwable th) {
				MktLog.v("[RC]DropboxDownloadCloudOperation", "cancel : error : " + th.toString());
			}
		}
	}

	private static class DropboxDownloadTask extends AsyncTask<Void, Void, Void> {
		private DropboxDownloadCloudOperation mOp;
		/**
		 * Defaults to CANCELED, so every early return in doInBackground reports a cancellation.
		 */
		private CloudStorageResult mResult = CloudStorageResult.CANCELED;
		private long mLastNotificationTime;
		private int mLastNotificationValue;
		private FileOutputStream outputStream;

		DropboxDownloadTask(DropboxDownloadCloudOperation op) {
			mOp = op;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Checked before opening the stream, because new FileOutputStream truncates an
				// existing destination file.
				if (isCancelled() || !mOp.mActive)
					return null;
				if (mOp.mCanceled)
					return null;
			} catch (Throwable th) {
			}
			try {
				outputStream = new FileOutputStream(mOp.mDestination);
				mOp.mAccount.getDropboxApi().getFile(mOp.mFile.mPath, null, outputStream, new ProgressListener() {
					@Override
					public long progressInterval() {
						// Doubles as a cancellation hook: closing the stream makes the library's
						// next write throw, which ends the blocking getFile.
						try {
							if (isCancelled() || !mOp.mActive || mOp.mCanceled) {
								if (outputStream != null) {
									try {
										outputStream.close();
									} catch (Throwable th) {
									}
									outputStream = null;
								}
							}
						} catch (Throwable th) {
						}
						// Asks the library for progress callbacks about once per 1000 ms.
						return 1000;
					}

					@Override
					public void onProgress(long bytes, long total) {
						try {
							if (isCancelled() || !mOp.mActive || mOp.mCanceled) {
								if (outputStream != null) {
									try {
										outputStream.close();
									} catch (Throwable th) {
									}
									outputStream = null;
								}
							}
						} catch (Throwable th) {
						}
						// Clamps bytes into 0..total; for example, 2,500,000 of 10,000,000 bytes
						// gives percent = 25.
						long loaded = bytes;
						if (loaded < 0)
							loaded = 0;
						if (loaded > total)
							loaded = total;

						int percent = 0;
						try {
							if (loaded > 0) {
								if (total > 0) {
									if (loaded > total) {
										loaded = total;
									}
									percent = (int) ((100 * loaded) / total);
								} else {
									percent = 40;
								}
							}

							long cTime = SystemClock.elapsedRealtime();
							boolean notify = false;
							// Notifies only when at least 1000 ms have passed and the percent has
							// changed. With 24% at t=3900, 25% at t=5000 notifies; 25% again at
							// t=6200 does not, and the stored time stays 5000.
							if ((cTime - mLastNotificationTime) >= 1000) {
								notify = true;
							}
							if (notify) {
								// mLastNotificationValue starts at 0, so a 0% reading never
								// triggers a notification.
								if (mLastNotificationValue != percent) {
									mLastNotificationValue = percent;
									mLastNotificationTime = cTime;
								} else {
									notify = false;
								}
							}
							if (notify) {
								MktLog.v("[RC]DropboxDownloadCloudOperation", "onProgress : " + //
										FileUtils.readableFileSize(bytes) + "; " + percent + "%; notify");
								try {
									mOp.onDropboxProgress(percent);
								} catch (Throwable th) {
									MktLog.w("[RC]DropboxDownloadCloudOperation", "onDropboxProgress : error : " + th.toString(), th);
								}
							} else {
								MktLog.v("[RC]DropboxDownloadCloudOperation", "onProgress : " + //
										FileUtils.readableFileSize(bytes) + "; " + percent + "%");
							}
						} catch (Throwable th) {
							MktLog.e("[RC]DropboxDownloadCloudOperation", "onProgress : error : " + th.toString(), th);
						}
					}
				});
				// A cancel during getFile that still returns normally keeps the default CANCELED
				// result instead of OK.
				if (isCancelled() || !mOp.mActive || mOp.mCanceled)
					return null;
				mResult = CloudStorageResult.OK;
				return null;
			} catch (DropboxUnlinkedException e) {
				MktLog.w("[RC]DropboxDownloadCloudOperation", "DropboxGetTreeTask : " + e.toString());
				mResult = CloudStorageResult.NOT_LINKED;
				return null;
			} catch (DropboxPartialFileException e) {
				// canceled
				MktLog.w("[RC]DropboxDownloadCloudOperation", "DropboxGetTreeTask : " + e.toString());
				mResult = CloudStorageResult.CANCELED;
				return null;
			} catch (DropboxServerException e) {
				MktLog.w("[RC]DropboxDownloadCloudOperation", "DropboxGetTreeTask : " + e.toString() + "; error : " + e.error);
				// A 404 is reported as NOT_FOUND; any unlisted server error means the service
				// could not send the file.
				if (e.error == DropboxServerException._404_NOT_FOUND) {
					mResult = CloudStorageResult.NOT_FOUND;
					return null;
				} else if (e.error == DropboxServerException._401_UNAUTHORIZED) {
					mResult = CloudStorageResult.UNAUTHORIZED;
					return null;
				} else if (e.error == DropboxServerException._403_FORBIDDEN) {
					// Not allowed to access this
					mResult = CloudStorageResult.NO_PERMISSIONS;
					return null;
				} else {
					mResult = CloudStorageResult.SERVICE_UNAVAILABLE;
					return null;
				}
			} catch (DropboxIOException e) {
				MktLog.w("[RC]DropboxDownloadCloudOperation", "DropboxGetTreeTask : " + e.toString());
				// Dropbox I/O failures, including those caused by the stream closed on cancel, map
				// to NETWORK_CONNECTION_ERROR.
				mResult = CloudStorageResult.NETWORK_CONNECTION_ERROR;
				return null;
			} catch (DropboxParseException e) {
				// The generic DropboxException catch below must follow its subclasses, because
				// Java rejects a subclass catch placed after its superclass.
				MktLog.w("[RC]DropboxDownloadCloudOperation", "DropboxGetTreeTask : " + e.toString());
				mResult = CloudStorageResult.SERVICE_UNAVAILABLE;
				return null;
			} catch (DropboxException e) {
				// Unknown error
				MktLog.w("[RC]DropboxDownloadCloudOperation", "DropboxGetTreeTask : " + e.toString());
				mResult = CloudStorageResult.SERVICE_UNAVAILABLE;
				return null;
			} catch (Throwable th) {
				// Errors outside the Dropbox hierarchy, such as FileNotFoundException when the
				// destination cannot be opened, map to INTERNAL_ERROR.
				MktLog.e("[RC]DropboxDownloadCloudOperation", "task : error : " + th.toString(), th);
				mResult = CloudStorageResult.INTERNAL_ERROR;
				return null;
			} finally {
				// Closes the stream on every exit path; it is null if a progress callback already
				// closed it.
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Throwable th) {
					}
					outputStream = null;
				}
			}
		}

		/**
		 * Runs on the main thread after doInBackground; AsyncTask skips it for a cancelled task,
		 * so a cancel produces no onDownload.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				mOp.onTaskCompletion(mResult);
			} catch (Throwable th) {
				MktLog.w("[RC]DropboxDownloadCloudOperation", "DropboxDownloadTask : onPostExecute : error : " + th.toString(), th);
			}
		}
	}
}
