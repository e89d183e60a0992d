/*
 * Lists the direct, non-trashed children of one Google Drive folder, or of the Drive root when no
 * folder is given, and reports them to a GetTreeListener as CloudFile entries. execute runs the
 * link and consistency checks on the caller's thread, then starts an AsyncTask whose
 * doInBackground gets an OAuth token, pages through the Drive files list and turns each item into
 * a GoogleDriveCloudFile. onPostExecute passes the outcome back on the main thread to
 * onTaskCompletion, which flags the account on auth-type failures and then calls onCompletion. The
 * flags mActive and mCanceled gate delivery, so the listener gets at most one callback and
 * onCompletion issues nothing once cancel has run. User-recoverable auth exceptions go to the
 * listener's recoverable-error callback instead of onGetTree.
 */
package com.lorsatec.android.cloud.storage.googledrive;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.MktLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GoogleDriveGetTreeCloudOperation implements CloudOperation
{
    /**
     * Set by cancel. After that, onCompletion and onTaskCompletion do nothing, so a canceled
     * operation starts no listener callback.
     */
    private boolean mCanceled;
    /**
     * Cleared by the first onCompletion, so any later completion call is ignored and the listener
     * is notified at most once.
     */
    private boolean mActive = true;

    private GoogleDriveCloudAccount mAccount;
    /**
     * This is the folder whose children are listed. When it is null, the constructor replaces it
     * with a built root entry, so the task never sees a null folder.
     */
    private GoogleDriveCloudFile    mFolder;
    private CloudFile.GetTreeListener mListener;

    private GoogleDriveCloudStorage mStorage;
    /**
     * This UI handler from the storage is used only when onCompletion is asked to post, which
     * happens only for failures found synchronously in execute.
     */
    private Handler                 mHandler;
    /**
     * Reference to the running task. cancel copies it into a local and calls
     * AsyncTask.cancel(true) on that copy.
     */
    GoogleDriveGetTreeTask mTask;

    GoogleDriveGetTreeCloudOperation(GoogleDriveCloudAccount    account,
                                     GoogleDriveCloudFile       folder,
                                     CloudFile.GetTreeListener  listener)
    {
        mAccount = account;
        mFolder  = folder;
        mListener = listener;

        // The storage supplies both the Android context that the task uses and the UI handler.
        mStorage  = mAccount.getGoogleDriveStorage();
        mHandler  = mStorage.getUIHandler();

        // mFolder == null - then it is the root - provide the root CloudFile info
        if (folder != null || mFolder != null)
            return;

        // No folder was given, so an entry for the Drive root is built. "root" is the Drive API
        // alias for the root folder, so the task's query becomes "'root' in parents".
        mFolder = new GoogleDriveCloudFile();

        mFolder.mDriveId = "root";
        mFolder.mIsFolder = true;
        mFolder.mAccount = account;
        mFolder.mName  = "GoogleDrive";
        mFolder.mExtension  = "";
        mFolder.mMime  = "";
    }

    @Override
    public boolean isInProgress()
    {
        return mActive;
    }

    @Override
    public void cancel()
    {
        // Only the first cancel made while the operation is active has any effect. A cancel made
        // after completion does nothing.
        if(mActive && !mCanceled)
        {
            mCanceled = true;
            GoogleDriveGetTreeTask task = mTask;
            if(task != null)
            {
                try {
                    // mayInterruptIfRunning is true, so a blocking request in doInBackground may
                    // be interrupted. AsyncTask then runs onCancelled instead of onPostExecute.
                    task.cancel(true);
                }
                catch(Throwable err)
                {
                    MktLog.e("[RC]GoogleDriveTreeCloudOperation", "cancel : error : " + err.toString(), err);
                }
            }
        }
    }

    void execute()
    {
        MktLog.v("[RC]GoogleDriveTreeCloudOperation", "execute : " + mFolder);

        // The link and consistency checks run synchronously. A failure here is reported with
        // post=true, so the listener is called back through the handler and not from inside
        // execute.
        if(mActive && !mCanceled)
        {
            try {
                if(!mAccount.isLinked()) {
                    onCompletion(true, CloudStorageResult.NOT_LINKED, null, null);
                    return;
                }
                // Any result other than OK stops the operation before a task is created and is
                // passed unchanged to the listener.
                CloudStorageResult checkResult = mStorage.checkConsistencyForOperation(mAccount);
                if(checkResult != CloudStorageResult.OK) {
                    MktLog.e("[RC]GoogleDriveTreeCloudOperation", "execute : operation failed : " + checkResult.name());
                    onCompletion(true, checkResult, null, null);
                    return;
                }
            }
            catch(Throwable err) {
                MktLog.e("[RC]GoogleDriveTreeCloudOperation", "execute : storage : error : " + err.toString(), err);
                onCompletion(true, CloudStorageResult.INTERNAL_ERROR, null, null);
                return;
            }

            try {
                // The task reads mStorage, mAccount and mFolder directly through this operation,
                // so the constructor must have set them first.
                mTask = new GoogleDriveGetTreeTask(this);
                mTask.execute();
            }
            catch(Throwable err) {
                MktLog.e("[RC]GoogleDriveTreeCloudOperation", "execute : task : error : " + err.toString(), err);
                onCompletion(true, CloudStorageResult.INTERNAL_ERROR, null, null);
                return;
            }
        }
    }

    /**
     * onTaskCompletion calls this with post=false because it already runs on the main thread.
     * post=true defers the listener call through mHandler. With post=true and no handler, the
     * operation still becomes inactive but no callback is made.
     */
    private void onCompletion(boolean post, final CloudStorageResult result, final List<CloudFile> content, final Exception ex)
    {
        MktLog.v("[RC]GoogleDriveTreeCloudOperation", "onCompletion : result " + result.name());

        if(mActive && !mCanceled)
        {
            mActive = false;

            if (!post) {
                notifyListener(mListener, mAccount, mFolder, result, content, ex);
            } else if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListener(mListener, mAccount, mFolder, result, content, ex);
                    }
                });
            }
        }
    }

    /**
     * This method is static, so it works only with the values passed in at completion. A
     * PROVIDER_ERROR carrying a user-recoverable auth exception goes to
     * onRecoverableAuthErrorViaActivity instead of onGetTree. If that callback throws, control
     * falls through and onGetTree gets the same result. Listener exceptions are logged and
     * swallowed, so they never reach the handler or the AsyncTask.
     */
    private static void notifyListener(CloudFile.GetTreeListener   listener,
                                       GoogleDriveCloudAccount     account,
                                       GoogleDriveCloudFile        folder,
                                       CloudStorageResult          result,
                                       List<CloudFile>             content,
                                       Exception                   ex)
    {
        if(result == CloudStorageResult.PROVIDER_ERROR && ex != null) {
            if(ex instanceof UserRecoverableAuthException || ex instanceof UserRecoverableAuthIOException) {
                try {
                    listener.onRecoverableAuthErrorViaActivity(account, folder, ex);
                    return;
                }
                catch(Throwable err) {
                    MktLog.w("[RC]GoogleDriveTreeCloudOperation", "onRecoverableAuthErrorViaActivity : error : " + err.toString(), err);
                }
            } else if(ex instanceof GooglePlayServicesAvailabilityException) {
                try {
                    listener.onRecoverableAuthErrorViaDialog(account, folder, ex);
                    return;
                }
                catch(Throwable err) {
                    MktLog.w("[RC]GoogleDriveTreeCloudOperation", "onRecoverableAuthErrorViaActivity : error : " + err.toString(), err);
                }
            }
        }

        // Reached for every result whose exception was not handled above, including OK with the
        // collected children.
        try {
            listener.onGetTree(account, result, folder, content);
        } catch(Throwable err) {
            MktLog.w("[RC]GoogleDriveTreeCloudOperation", "onGetTree : error : " + err.toString(), err);
        }
    }

    /**
     * Runs on the main thread from onPostExecute. For NOT_LINKED, UNAUTHORIZED and
     * APPLICATION_DISABLED, the account is told through onAuthOpError before the listener is
     * notified, so account state is already updated when the listener sees the result.
     */
    private void onTaskCompletion(CloudStorageResult result, List<CloudFile> content, Exception ex)
    {
        if(mActive && !mCanceled)
        {
            if(result == CloudStorageResult.NOT_LINKED ||
                    result == CloudStorageResult.UNAUTHORIZED ||
                    result == CloudStorageResult.APPLICATION_DISABLED)
            {
                MktLog.w("[RC]GoogleDriveTreeCloudOperation", "onTaskCompletion : unlink : " + result.name());

                if(mAccount != null)
                    mAccount.onAuthOpError();
            }

            onCompletion(false, result, content, ex);
        }
    }

    /**
     * Results are collected in fields during doInBackground and read in onPostExecute. AsyncTask
     * makes the background writes visible to onPostExecute, so these fields need no locking.
     */
    private class GoogleDriveGetTreeTask extends AsyncTask<Void, Void, Void>
    {
        private GoogleDriveGetTreeCloudOperation mOp;
        /**
         * CANCELED also serves as a "not yet decided" marker. If it is still CANCELED after
         * paging, no page failed, and the result is changed to OK.
         */
        private CloudStorageResult mResult = CloudStorageResult.CANCELED;
        private Exception          mEx;
        private ArrayList<CloudFile> mContent = new ArrayList<>();

        GoogleDriveGetTreeTask(GoogleDriveGetTreeCloudOperation op) {
            mOp = op;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // If cancel ran before the background thread started, the task returns here with
            // mResult still CANCELED.
            if(isCancelled()) {
                return null;
            }

            try {
                // The credential uses the read-only Drive scope and is bound to the account's
                // email below.
                GoogleAccountCredential credential =
                        GoogleAccountCredential.usingOAuth2(mOp.mStorage.getContext(), "https://www.googleapis.com/auth/drive.readonly");

                credential.setSelectedAccountName(mOp.mAccount.getEmail());

                // Getting a token up front makes auth problems appear here as GoogleAuthException
                // subclasses, which are caught below, instead of inside the paged requests.
                GoogleAuthUtil.getToken(mOp.mStorage.getContext(),
                        mOp.mAccount.getEmail(), credential.getScope());

                Drive service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();

                if(service == null) {
                    MktLog.v("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : service is null");
                    mResult = CloudStorageResult.INTERNAL_ERROR;
                    return null;
                }

                int     filesNum = 0;
                int     foldersNum = 0;
                // The query selects only the folder's direct children, skips trashed items and
                // asks for up to 1000 items per page. The folder ID is quoted into the query as it
                // is.
                Drive.Files.List request = service.files().list().setMaxResults(1000).setQ("'" + mOp.mFolder.mDriveId + "' in parents and trashed=false");

                // The loop runs until Drive returns no next-page token. Example: 2,500 children at
                // 1,000 per page take three requests. The third response has no nextPageToken, so
                // the loop ends.
                do {
                    try {
                        FileList files = request.execute();
                        // A null page or a null item list ends the listing with OK and keeps any
                        // children gathered from earlier pages.
                        if(files == null) {
                            MktLog.v("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : no files");
                            mResult = CloudStorageResult.OK;
                            return null;
                        }

                        List<File> fileList = files.getItems();
                        if(fileList == null) {
                            MktLog.v("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : no files items");
                            mResult = CloudStorageResult.OK;
                            return null;
                        }

                        MktLog.v("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : items number : " + fileList.size());

                        // This Android table is used below to fill in whichever of extension or
                        // MIME type Drive did not supply.
                        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();

                        for(File f : fileList)
                        {
                            try
                            {
                                // Each getter is wrapped on its own, so a failing field leaves
                                // that field at its default instead of dropping the item.
                                GoogleDriveCloudFile child = new GoogleDriveCloudFile();

                                child.mAccount  = mOp.mAccount;
                                child.mDriveId  = null;

                                try { child.mDriveId = f.getId(); } catch (Throwable ignored) { }
                                // Items without an ID are skipped and are not counted.
                                if (TextUtils.isEmpty(child.mDriveId))
                                    continue;

                                String name = null;

                                try { name = f.getTitle(); } catch (Throwable ignored) { }

                                child.mName = TextUtils.isEmpty(name) ? "<Unknown>" : name;

                                String mimeType = null;

                                try { mimeType = f.getMimeType(); } catch (Throwable ignored) { }

                                // Drive marks folders with this MIME type. Folders get an empty
                                // extension and MIME type and no download link.
                                if (!TextUtils.isEmpty(mimeType) && mimeType.equals("application/vnd.google-apps.folder")) {
                                    child.mIsFolder = true;
                                    child.mExtension = "";
                                    child.mMime = "";
                                    ++ foldersNum;
                                } else {
                                    String downloadUrl = null;
                                    try { downloadUrl = f.getDownloadUrl(); } catch (Throwable ignored) { }

                                    // When there is no download URL, the PDF export link is used
                                    // instead, and the item is flagged as exported.
                                    if (TextUtils.isEmpty(downloadUrl)) {
                                        try {
                                            downloadUrl = f.getExportLinks().get("application/pdf");
                                        } catch (Throwable ignored) {
                                        }

                                        // items that can be neither downloaded nor exported are skipped
                                        if (TextUtils.isEmpty(downloadUrl))
                                            continue;
                                        // Reached only when a PDF export link exists.
                                        child.mIsExported = true;
                                    }

                                    child.mDownloadLink = downloadUrl;

                                    if (!child.mIsExported)
                                    {
                                        // Size is read only for directly downloadable files.
                                        // Exported entries keep the default size.
                                        try { child.mSize = f.getFileSize(); } catch (Throwable ignored) { }

                                        String extension = null;

                                        try { extension = f.getFileExtension(); } catch (Throwable ignored) { }

                                        // The extension is taken first from Drive's own field,
                                        // then from the text after the last dot in the name, then
                                        // from the MIME table. Example: the title "Report.PDF"
                                        // with no Drive extension gives "pdf", and the title
                                        // "scan" with MIME "image/png" gives "png" from the table.
                                        if (TextUtils.isEmpty(extension)) {
                                            int extSepInd = child.mName.lastIndexOf('.');
                                            if (extSepInd >= 0)
                                                extension = child.mName.substring(extSepInd + 1).toLowerCase();
                                        }

                                        if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(mimeType))
                                            extension = mimeMap.getExtensionFromMimeType(mimeType);

                                        // The MIME type is looked up from the extension only if
                                        // Drive gave none. Both values end as empty strings rather
                                        // than null.
                                        if (TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(extension))
                                            mimeType = mimeMap.getMimeTypeFromExtension(extension);

                                        if (TextUtils.isEmpty(extension))
                                            extension = "";
                                        if (TextUtils.isEmpty(mimeType))
                                            mimeType = "";

                                        child.mMime = mimeType;
                                        child.mExtension = extension;
                                    }
                                    else {
                                        // Exported entries describe the PDF version, so the name
                                        // "Plan" becomes "Plan.pdf", while "plan.PDF" stays as it
                                        // is because the check ignores case.
                                        mimeType = "application/pdf";
                                        String extension = "pdf";

                                        try {
                                            if (!child.mName.toLowerCase().endsWith(".pdf"))
                                                child.mName = child.mName + ".pdf";
                                        } catch (Throwable ignored) { }

                                        child.mMime = mimeType;
                                        child.mExtension = extension;
                                    }

                                    ++ filesNum;
                                }

                                DateTime dt = null;
                                try { dt = f.getModifiedDate(); } catch(Throwable ignored) { }

                                // A missing modification date falls back to the current time, in
                                // epoch milliseconds like DateTime.getValue().
                                child.mModifiedTime = (dt == null) ? System.currentTimeMillis() : dt.getValue();

                                // add the item
                                mContent.add(child);
                                MktLog.v("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : add to list : " + child.toString());
                            }
                            catch(Throwable th) {
                                // Any other failure on an item is logged, and only that item is
                                // dropped. The rest of the page is still processed.
                                MktLog.e("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : An error occurred on an item processing: " + th);
                            }
                        }

                        // A null or empty next-page token makes the loop condition fail.
                        request.setPageToken(files.getNextPageToken());
                    }
                    catch(IOException th) {
                        // A recoverable auth error on a page stops the task at once with
                        // PROVIDER_ERROR and keeps the exception for the listener. Children from
                        // earlier pages stay in mContent, but the result is not OK.
                        if (th instanceof UserRecoverableAuthIOException) {
                            mEx = th;
                            MktLog.w("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : auth io :" + th.toString());
                            mResult = CloudStorageResult.PROVIDER_ERROR;
                            return null;
                        }
                        MktLog.e("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : An IO error occurred: " + th);
                        // Any other I/O error ends paging, because clearing the page token makes
                        // the loop condition fail. The final result is decided after the loop.
                        mResult = CloudStorageResult.NETWORK_CONNECTION_ERROR;
                        request.setPageToken(null);
                    }
                    catch(Throwable th) {
                        MktLog.w("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : th : " + th.toString(), th);
                        mResult = CloudStorageResult.INTERNAL_ERROR;
                        return null;
                    }
                } while (request.getPageToken() != null && request.getPageToken().length() > 0);

                // The only other value possible here is NETWORK_CONNECTION_ERROR from a failed
                // page. If children were collected before that failure, the result becomes OK and
                // the partial list is reported. Otherwise the network error stands.
                if (mResult == CloudStorageResult.CANCELED) {
                    mResult = CloudStorageResult.OK;
                    MktLog.v("[RC]GoogleDriveTreeCloudOperation",
                            "onComplete : folders:" + foldersNum + "; files:" + filesNum + " in " + mOp.mFolder);
                } else if(!mContent.isEmpty()) {
                    mResult = CloudStorageResult.OK;
                    MktLog.v("[RC]GoogleDriveTreeCloudOperation",
                                "onComplete : folders:" + foldersNum + "; files:" + filesNum + " in " + mOp.mFolder);
                }
            }
            catch(GooglePlayServicesAvailabilityException th) {
                // This catch must come before the GoogleAuthException catch below because
                // GooglePlayServicesAvailabilityException is a subclass of it. Both auth catches
                // keep the exception for notifyListener.
                MktLog.w("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : play service : " + th.toString(), th);
                mEx = th;
                mResult = CloudStorageResult.PROVIDER_ERROR;
            }
            catch (GoogleAuthException th) {
                mEx = th;
                MktLog.w("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : auth :" + th.toString(), th);
                mResult = CloudStorageResult.PROVIDER_ERROR;
            }
            catch (IOException th) {
                // Also reached from getToken, which can throw IOException before any page is
                // requested.
                if (th instanceof UserRecoverableAuthIOException) {
                    mEx = th;
                    MktLog.w("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : auth io :" + th.toString(), th);
                    mResult = CloudStorageResult.PROVIDER_ERROR;
                } else {
                    MktLog.w("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : io : " + th.toString(), th);
                    mResult = CloudStorageResult.NETWORK_CONNECTION_ERROR;
                }
            }
            catch (Throwable th) {
                MktLog.w("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : th : " + th.toString(), th);
                mResult = CloudStorageResult.INTERNAL_ERROR;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Runs on the main thread. onTaskCompletion checks the operation flags again, so a
            // result that arrives after cancel or completion is dropped there.
            super.onPostExecute(aVoid);

            try {
                mOp.onTaskCompletion(mResult, mContent, mEx);
            } catch(Throwable e) {
                MktLog.w("[RC]GoogleDriveTreeCloudOperation", "GoogleDriveGetTreeTask : onPostExecute : error : " + e.toString(), e);
            }
        }
    }
}
