/*
 * Lists the children of a Box folder, or of the account root when no folder is given, and passes
 * them as BoxCloudFile objects to a GetTreeListener. execute() checks state and link status, then
 * starts an AsyncTask. On a background thread, the task authenticates a client and pages through
 * the folder items 1000 at a time, requesting name, size and modified_at. onPostExecute converts
 * the merged collection's files and folders on the UI thread, deriving extension and MIME type
 * from each name. Background failures are posted through the UI handler. onCompletion clears
 * mActive so only the first result reaches the listener, and cancel() suppresses any later
 * delivery.
 */
package com.lorsatec.android.cloud.storage.box;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.boxjavalibv2.utils.ISO8601DateParser;
import com.box.restclientv2.exceptions.BoxRestException;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.MktLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BoxGetTreeCloudOperation implements CloudOperation {
  /**
   * Volatile because the background task reads it while cancel() may write it from another thread.
   */
  private volatile boolean mCanceled;

  /**
   * Cleared by the first onCompletion call that passes its guard. isInProgress() returns this
   * value.
   */
  private volatile boolean mActive = true;

  private BoxCloudFile mFolder;

  private BoxCloudAccount mAccount;
  private CloudFile.GetTreeListener mListener;
  private Handler mHandler;

  /**
   * The handler is read from the account right away, so a null account throws here. A null folder
   * is replaced by a synthetic root folder with Box id 0 named "Box", which later marks the
   * listener's result.
   */
  BoxGetTreeCloudOperation(BoxCloudFile folder, CloudFile.GetTreeListener listener, BoxCloudAccount account) {
      mFolder = folder;
      mAccount = account;
      mListener = listener;
      mHandler = mAccount.getBoxStorage().getUIHandler();

      if (mFolder == null) {
        mFolder = new BoxCloudFile();
        mFolder.mBoxId = 0L;
        mFolder.mIsFolder = true;
        mFolder.mAccount = account;
        mFolder.mName = "Box";
        mFolder.mExtension = "";
        mFolder.mMime = "";
      }

  }

  /**
   * A canceled or finished operation returns with no callback. An unlinked account is reported
   * through the handler before any task starts.
   */
  void execute() {

      MktLog.v("[RC]BoxGetTreeCloudOperation", "execute : " + mFolder);

      if (!mActive || mCanceled) {
        return;
      } else if (!mAccount.isLinked()) {
        onCompletion(true, CloudStorageResult.NOT_LINKED, null);
      } else {

        new AsyncTask<Void, Void, BoxAndroidCollection>() {
            @Override
            protected BoxAndroidCollection doInBackground(Void... params) {

                BoxAndroidCollection bc = null;
                try {

                    // A missing token reports UNAUTHORIZED, then falls through to return null.
                    BoxOAuthToken accountAuthToken = mAccount.getAccountAuthToken();
                    if (accountAuthToken == null) {
                        MktLog.e("[RC]BoxGetTreeCloudOperation", "execute : error : accountAuthToken null ");
                        onCompletion(true, CloudStorageResult.UNAUTHORIZED, null);
                    } else {
                        BoxAndroidClient boxAndroidClient = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);
                        boxAndroidClient.authenticate(accountAuthToken);
                        boxAndroidClient.setConnectionTimeOut(10000);

                        ArrayList<String> itemsFields = new ArrayList<>();
                        itemsFields.add("name");
                        itemsFields.add("size");
                        itemsFields.add("modified_at");

                        // The first page starts at offset 0 with a limit of 1000 and asks only for
                        // the listed fields.
                        BoxFolderRequestObject bfo = (BoxFolderRequestObject) BoxFolderRequestObject.getFolderItemsRequestObject(1000, 0).addFields(itemsFields);
                        bc = (BoxAndroidCollection) boxAndroidClient.getFoldersManager().getFolderItems("" + mFolder.mBoxId, bfo);

                        // fetch the remaining pages and append them to the first one
                        int offset = bc.getEntries().size();
                        // Pages are appended until the offset reaches totalCount. Example:
                        // totalCount 2500 fetches offsets 0, 1000 and 2000. If a page comes back
                        // empty, the loop ends.
                        while (offset < bc.getTotalCount()) {
                            bfo = (BoxFolderRequestObject) BoxFolderRequestObject.getFolderItemsRequestObject(1000, offset).addFields(itemsFields);
                            BoxAndroidCollection bcc = (BoxAndroidCollection) boxAndroidClient.getFoldersManager().getFolderItems("" + mFolder.mBoxId, bfo);
                            if (bcc.getEntries().isEmpty()) {
                                break;
                            }
                            bc.getEntries().addAll(bcc.getEntries());
                            // The offset advances by the number of entries actually returned, not
                            // by 1000, so short pages do not skip items.
                            offset += bcc.getEntries().size();

                        }
                        return bc;
                    }

                } catch (BoxRestException | BoxServerException e) {
                    // These failures are posted to the UI thread; the
                    // null collection then makes onPostExecute try INTERNAL_ERROR, which
                    // onCompletion drops because mActive is already false.
                    onCompletion(true, CloudStorageResult.NETWORK_CONNECTION_ERROR, null);

                } catch (AuthFatalFailureException e) {
                    // The account is told about the auth failure before UNAUTHORIZED is reported.
                    if (mAccount != null) {
                        mAccount.onAuthOpError();
                    }
                    onCompletion(true, CloudStorageResult.UNAUTHORIZED, null);

                } catch (Throwable e) {
                    // Any other failure, including a bad cast of the returned collection, is
                    // reported as INTERNAL_ERROR.
                    MktLog.e("[RC]BoxGetTreeCloudOperation", "execute : error : " + e.toString(), e);
                    onCompletion(true, CloudStorageResult.INTERNAL_ERROR, null);

                }
                return null;

            }

            // Runs on the UI thread. Entries that are neither a file nor a folder are skipped.
            @Override
            protected void onPostExecute(BoxAndroidCollection bc) {
                ArrayList<CloudFile> files = new ArrayList<>();
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

                if(bc != null) {
                    for (BoxTypedObject bi : bc.getEntries()) {

                        if (bi instanceof BoxAndroidFile) {
                            BoxAndroidFile bf = (BoxAndroidFile) bi;

                            BoxCloudFile file = new BoxCloudFile();
                            file.mAccount = mAccount;
                            file.mBoxId = Long.parseLong(bf.getId());
                            file.mName = bf.getName();

                            String mime = null;
                            String extension = null;
                            // The do-while(false) lets each break jump straight to the fallback
                            // below. Spaces are encoded because getFileExtensionFromUrl may return
                            // an empty extension for names it does not accept as a URL.
                            do {
                                if (TextUtils.isEmpty(file.mName)) {
                                    break;
                                }
                                String fixedPath = file.mName.replace(" ", "%20");
                                extension = MimeTypeMap.getFileExtensionFromUrl(fixedPath);
                                if (extension == null) {
                                    break;
                                }
                                extension = extension.toLowerCase();
                                mime = mimeTypeMap.getMimeTypeFromExtension(extension);
                            } while (false);

                            // Fallback takes the text after the last dot. Example:
                            // "Notes.Final.PDF" gives "pdf", while "draft." gives "" because the
                            // dot is the last character. The MIME type is not looked up again from
                            // a fallback extension, so it stays "".
                            if (TextUtils.isEmpty(extension)) {
                                int dot = file.mName.lastIndexOf(".");
                                if (dot != -1 && dot <= file.mName.length() - 2) {
                                    extension = file.mName.substring(dot + 1).toLowerCase();
                                } else {
                                    extension = "";
                                }
                            }

                            if (TextUtils.isEmpty(mime)) {
                                mime = "";
                            }
                            file.mExtension = extension;
                            file.mMime = mime;

                            // Size and modified time are optional. An unparseable date is logged
                            // and leaves the modified time unset.
                            if (bf.getSize() != null) {
                                file.mSize = bf.getSize().longValue();
                            }
                            if (bf.getModifiedAt() != null) {
                                try {
                                    Date date = ISO8601DateParser.parse(bf.getModifiedAt());
                                    file.mModifiedTime = date.getTime();
                                } catch (ParseException e) {
                                    MktLog.e("[RC]BoxGetTreeCloudOperation", e.getCause());
                                }
                            }
                            files.add(file);


                        } else if (bi instanceof BoxAndroidFolder) {
                            BoxAndroidFolder bf = (BoxAndroidFolder) bi;
                            BoxCloudFile folder = new BoxCloudFile();
                            folder.mAccount = mAccount;
                            folder.mIsFolder = true;
                            folder.mBoxId = Long.parseLong(bi.getId());
                            folder.mName = bf.getName();
                            if (bf.getSize() != null) {
                                folder.mSize = bf.getSize().longValue();
                            }
                            if (bf.getModifiedAt() != null) {
                                try {
                                    Date date = ISO8601DateParser.parse(bf.getModifiedAt());
                                    folder.mModifiedTime = date.getTime();
                                } catch (ParseException e) {
                                    MktLog.e("[RC]BoxGetTreeCloudOperation", e.getCause());
                                }
                            }
                            folder.mExtension = "";
                            folder.mMime = "";
                            // Each child folder sits one navigation level deeper than the folder
                            // being listed.
                            folder.mNavNumber = mFolder.mNavNumber + 1;
                            files.add(folder);
                        }
                    }

                    // Success is delivered directly, because onPostExecute already runs on the UI
                    // thread.
                    onCompletion(false, CloudStorageResult.OK, files);
                }else{


                    MktLog.e("[RC]BoxGetTreeCloudOperation", "onComplete : boxFolder is null");
                    // After a background failure, this call is dropped by the onCompletion guard.
                    // It is delivered only when no earlier result was.
                    onCompletion(true, CloudStorageResult.INTERNAL_ERROR, null);
                }
            }
        }.execute();

      }
  }

  /**
   * Same first-wins rule as the other operations: mActive is cleared before dispatch. Every
   * failure passes null content. Listener exceptions are logged, not propagated.
   */
  private void onCompletion(boolean post, final CloudStorageResult result, final List<CloudFile> content) {

      MktLog.v("[RC]BoxGetTreeCloudOperation", "onCompletion : result " + result.name());

    if (!mActive || mCanceled)
      return;
    mActive = false;
    if (post) {
      if (mHandler != null) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
              try {
                  mListener.onGetTree(mAccount, result, mFolder, content);
              } catch (Throwable e) {
                MktLog.w("[RC]BoxGetTreeCloudOperation", "onGetTree : error : " + e.toString(), e);
              }
          }
        });
      }
    } else {
      try {
          mListener.onGetTree(mAccount, result, mFolder, content);
      } catch (Throwable e) {
          MktLog.w("[RC]BoxGetTreeCloudOperation", "onGetTree : error : " + e.toString(), e);
      }
    }
  }

  @Override
  public boolean isInProgress() {
    return mActive;
  }

  /**
   * Only sets the flag. A request already running continues, but its result is dropped, and
   * mActive stays true unless a result was already delivered.
   */
  @Override
  public void cancel() {
    mCanceled = true;
  }
}
