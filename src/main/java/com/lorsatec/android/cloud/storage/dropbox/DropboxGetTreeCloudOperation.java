/*
 * Lists the direct children of one folder in a linked Dropbox account on a background thread and
 * reports them to a listener once. The constructor falls back to the root folder "/" when none is
 * given. execute checks the account and API, then starts a DropboxGetTreeTask. That task fetches
 * the folder metadata, turns each entry into a DropboxCloudFile and maps SDK exceptions to
 * CloudStorageResult codes. Its onPostExecute hands the outcome to onTaskCompletion and then
 * onCompletion. mActive and mCanceled together allow at most one listener call, and none after
 * cancel.
 */
package com.lorsatec.android.cloud.storage.dropbox;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DropboxGetTreeCloudOperation implements CloudOperation {
	
	/**
	 * Cleared only by onCompletion; cancel leaves it set, so isInProgress keeps returning true
	 * after a cancel.
	 */
	private boolean mActive = true;
	/**
	 * Set by cancel and checked by execute, onTaskCompletion and onCompletion, so nothing reaches
	 * the listener once it is true.
	 */
	private boolean mCanceled;
	
	/**
	 * Kept so that cancel can interrupt the running task; null until execute creates it.
	 */
	DropboxGetTreeTask mTask;
	
	private DropboxCloudAccount	mAccount;
	private DropboxCloudFile mFolder;
	private CloudFile.GetTreeListener mListener;
	private Handler mHandler;
	
	
	DropboxGetTreeCloudOperation(DropboxCloudAccount account, DropboxCloudFile folder, CloudFile.GetTreeListener listener){
		mAccount = account;
		mFolder = folder;
		mListener = listener;
		// The storage's UI handler, used to post the early failures found in execute.
		mHandler = mAccount.getDropboxStorage().getUIHandler();
		
		// With no folder given, the root is built by hand: path "/", shown as "Dropbox", with
		// empty extension and MIME.
		if (folder == null && (folder == null && mFolder == null)){
			mFolder = new DropboxCloudFile();
			mFolder.mPath = "/";
			mFolder.mIsFolder = true;
			mFolder.mAccount = account;
			mFolder.mName = "Dropbox";
			mFolder.mExtension="";
			mFolder.mMime = "";
		}
	}
	
	@Override
	public boolean isInProgress(){
		return mActive;
	}
	
	@Override
	public void cancel(){
		// A repeated cancel, or a cancel after completion, does nothing.
		if (mActive && !mCanceled) {
			mCanceled = true;
			if (mTask != null) {
				try {
					// cancel(true) may interrupt the worker thread, and a canceled AsyncTask skips
					// onPostExecute, so no result is delivered.
					mTask.cancel(true);
				} catch (Throwable ex) {
					MktLog.e("[RC]DropboxGetTreeCloudOperation", "cancel : error : "
							+ ex.toString(), ex);
				}
			}
		}
	}
	
	void execute(){
		MktLog.v("[RC]DropboxGetTreeCloudOperation", "execute : " + mFolder);
		
		if (mActive && !mCanceled) {
			// Both the unlinked case and the null-API case report NOT_LINKED with post set to
			// true. The listener then runs from the handler after execute returns, much as it
			// would on the task path.
			if (!mAccount.isLinked()) {
				onCompletion(true, CloudStorageResult.NOT_LINKED, null);
			} else {
				DropboxAPI<AndroidAuthSession> api = mAccount
						.getDropboxApi();
				if (api == null) {
					MktLog.e("[RC]DropboxGetTreeCloudOperation", "execute : api is null");
					onCompletion(true, CloudStorageResult.NOT_LINKED, null);
				} else {
					try {
						// Each execute makes a new task, because an AsyncTask instance can be
						// executed only once.
						mTask = new DropboxGetTreeTask(this);
						mTask.execute();
					} catch (Throwable ex) {
						MktLog.e("[RC]DropboxGetTreeCloudOperation", "execute : task : error : "
								+ ex.toString(), ex);
						onCompletion(true, CloudStorageResult.INTERNAL_ERROR, null);
					}
				}
			}
		}
	}
	
	/**
	 * post is true when called from execute and false from onTaskCompletion, which already runs on
	 * the main thread via onPostExecute. Exceptions from the listener are logged, not rethrown.
	 */
	private void onCompletion(boolean post, final CloudStorageResult result, final List<CloudFile> content){
		MktLog.v("[RC]DropboxGetTreeCloudOperation",
				"onCompletion : result " + result.name());

		if (mActive && !mCanceled) {
			// Cleared before the listener runs, so a later call from any path becomes a no-op.
			mActive = false;
			if (post){
				if (mHandler != null){
					mHandler.post(
						new Runnable() {
							@Override
							public void run() {
								try {
									mListener.onGetTree(mAccount, result, mFolder, content);
								} catch (Throwable ex) {
									MktLog.w("[RC]DropboxGetTreeCloudOperation", "onGetTree : error : " + ex.toString(), ex);
								}
							}
						}
					);
				}
			}else{
				try {
					mListener.onGetTree(mAccount, result, mFolder, content);
				} catch (Throwable ex) {
					MktLog.w("[RC]DropboxGetTreeCloudOperation", "onGetTree : error : " + ex.toString(), ex);
				}
			}
		}
	}
	
	private void onTaskCompletion(CloudStorageResult result, List<CloudFile> content) {
		if (mActive && !mCanceled) {
			// Auth-type failures first call the account's onAuthOpError, then the result is still
			// delivered to the listener.
			if (result == CloudStorageResult.NOT_LINKED
					|| result == CloudStorageResult.UNAUTHORIZED
					|| result == CloudStorageResult.APPLICATION_DISABLED) {
				MktLog.w("[RC]DropboxGetTreeCloudOperation",
						"onTaskCompletion : unlink : " + result.name());
				if (mAccount != null) {
					mAccount.onAuthOpError();
				}
			}
			onCompletion(false, result, content);
		}
	}
	
	/**
	 * A static nested class, so it reaches the operation only through the explicit mOp reference.
	 */
	private static class DropboxGetTreeTask extends AsyncTask<Void, Void, Void>{
		
		/**
		 * Stays CANCELED when the task was already canceled and the fetch was skipped.
		 */
		private CloudStorageResult mResult = CloudStorageResult.CANCELED;
		/**
		 * Children gathered on the worker thread; it stays empty for an empty folder or a failure.
		 */
		private ArrayList<CloudFile> mContent = new ArrayList<CloudFile>();
		private DropboxGetTreeCloudOperation mOp;
		
		DropboxGetTreeTask(DropboxGetTreeCloudOperation op){
			mOp = op;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			if (!this.isCancelled()){
				try{
					// Asks the metadata call for the folder's child list, capped at 1000 entries,
					// with no hash and no revision.
					DropboxAPI.Entry dirent = mOp.mAccount.getDropboxApi().metadata(
							mOp.mFolder.mPath, 1000, null, true, null);
					if (!this.isCancelled()){
						// A path that resolves to a file rather than a folder is reported as
						// INTERNAL_ERROR.
						if (dirent.isDir == false){
							mResult = CloudStorageResult.INTERNAL_ERROR;
						}else{
							if (dirent.contents == null){
								mResult = CloudStorageResult.OK;
								//just an empty folder
							}else {
								
								MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
								int files = 0;
								int folders = 0;
								
								for (DropboxAPI.Entry ent : dirent.contents){
									// Entries with no path are skipped and not counted.
									if (ent.path == null){
										MktLog.w("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : path is null");
										continue;
									}
									
									DropboxCloudFile f = new DropboxCloudFile();
									f.mAccount = mOp.mAccount;
									f.mPath = ent.path;
									
									// The name is the last path segment: "/Docs/report.PDF" gives
									// "report.PDF". A path ending in '/' gives an empty name,
									// which becomes "<Unknown>".
									f.mName = f.mPath.substring(f.mPath.lastIndexOf('/') + 1);
									if (TextUtils.isEmpty(f.mName)){
										f.mName = "<Unknown>";
									}
									
									if (ent.isDir){
										f.mIsFolder = true;
										f.mExtension = "";
										f.mMime = "";
										folders++;
									}else{
										f.mSize = ent.bytes;
										
										String mime = ent.mimeType;
										// The extension is the text after the last dot,
										// lower-cased: "report.PDF" gives "pdf", "a.tar.gz" gives
										// "gz", and a name with no dot gives "".
										int l = f.mName.lastIndexOf('.');
										String ext = "";
										if (l>=0){
											ext = f.mName.substring(l+1).toLowerCase();
										}
										if (ext != null){
											ext = ext.toLowerCase();
											if (TextUtils.isEmpty(mime)){
												// The platform extension map is consulted only when
												// the server sent no MIME type. An unknown extension
												// yields null, which becomes "" below.
												mime = mimeTypeMap.getMimeTypeFromExtension(ext);
											}
										}
										
										if (TextUtils.isEmpty(ext)){
											ext = "";
										}
										if (TextUtils.isEmpty(mime)){
											mime = "";
										}
										
										f.mMime = mime;
										f.mExtension = ext;
										
										// If the modified string cannot be parsed, the current
										// time is used instead.
										Date d = RESTUtility.parseDate(ent.modified);
										if (d == null){
											d = new Date();
										}
										
										f.mModifiedTime = d.getTime();
										
										files++;
									}
									
									mContent.add(f);
									MktLog.v("[RC]DropboxGetTreeCloudOperation",  "DropboxGetTreeTask : add to list : " + f.toString());
								}
								
								// OK is set even when every entry was skipped for lacking a path.
								mResult = CloudStorageResult.OK;
								MktLog.v("[RC]DropboxGetTreeCloudOperation", "onComplete : folders:" + folders + "; files:" + files + " in " + String.valueOf(mOp.mFolder));
							}
						}
					}
				}catch (DropboxUnlinkedException ex){
					MktLog.w("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : " + ex.toString());
					mResult = CloudStorageResult.NOT_LINKED;
				}catch (DropboxPartialFileException ex){
					MktLog.w("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : " + ex.toString());
					mResult = CloudStorageResult.CANCELED;
				}catch (DropboxServerException ex){
					MktLog.w("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : " + ex.toString() + "; error : " + ex.error);

					// 404 is mapped to NOT_FOUND; every status other than 401 and 403 means the
					// service could not list the folder.
					if (ex.error == DropboxServerException._404_NOT_FOUND){
						mResult = CloudStorageResult.NOT_FOUND;
					}else if (ex.error == DropboxServerException._401_UNAUTHORIZED){
						mResult = CloudStorageResult.UNAUTHORIZED;
					}else if (ex.error == DropboxServerException._403_FORBIDDEN){
						mResult = CloudStorageResult.NO_PERMISSIONS;
					}else{
						mResult = CloudStorageResult.SERVICE_UNAVAILABLE;
					} 
				}catch (DropboxIOException ex){
					MktLog.w("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : " + ex.toString());
					mResult = CloudStorageResult.NETWORK_CONNECTION_ERROR;
				}catch (DropboxParseException ex){
					MktLog.w("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : " + ex.toString());
					mResult = CloudStorageResult.SERVICE_UNAVAILABLE;
				}catch (DropboxException ex){
					MktLog.w("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : " + ex.toString());
					mResult = CloudStorageResult.SERVICE_UNAVAILABLE;
				}catch (Throwable ex){
					MktLog.e("[RC]DropboxGetTreeCloudOperation", "task : error : " + ex.toString(), ex);
					mResult = CloudStorageResult.INTERNAL_ERROR;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try {
				// Runs on the main thread. onTaskCompletion drops the result if cancel was called
				// in the meantime.
				mOp.onTaskCompletion(mResult, mContent);
			}catch(Throwable ex){
				MktLog.w("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : onPostExecute : error : " + ex.toString(), ex);
			}
		}
	}
}
