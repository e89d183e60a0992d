/*
 * Offers a screen of fax attachment sources (the app's documents, device photos, and Dropbox, Box
 * and Google Drive) and sends the chosen file on to the fax composer. onCreate wires every row to
 * onClick. buildCloudStoragesControls sets the cloud rows from the storage manager, and it runs
 * again whenever the manager's listener posts to the handler. Clicks start sub-activities with
 * request codes 1 (documents), 2 (account link), 3 (cloud explorer) and 11 (photo picker), and
 * onActivityResult dispatches on those codes. Photo results either resolve a local path or copy
 * the image on a background thread; finish(String, boolean) then opens the fax tab of the main
 * screen or FaxOutMainActivity, depending on mFaxoutLevel.
 */
package com.ixlevan.android.faxout;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.RCDialogHelper;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.cloud.storage.ui.CloudStorageExplorerActivity;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.ui.widget.FaxOutSelectSourceItemLayout;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.ImportingWaitingDialog;
import com.ringcentralapp.android.R;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class FaxOutSelectSourceActivity extends SwipeBackActivity implements
      android.view.View.OnClickListener, HeaderViewBase.HeaderButtons
{
   private static final String TAG = "[RC]FaxOutSelectSourceActivity";
   /**
    * Static, so it is shared by every instance. It holds the file name of the latest gallery
    * import, and a user cancel resets it to "". The import thread finishes only while this still
    * equals its own name.
    */
   private static String mPathFlag = "";
   private FaxOutSelectSourceItemLayout mSelectCamera;

   private FaxOutSelectSourceItemLayout mSelectPhotos;

   private FaxOutSelectSourceItemLayout mSelectDocuments;


   private HeaderViewBase header;

   private ImportingWaitingDialog mImportingWaitingDialog;

   /**
    * Set from the caller's SELECT_DOCUMENT_FROM_FAX_OUT extra. It decides whether the documents
    * row opens a chooser whose result is passed back to the caller, or a screen started without a
    * result.
    */
   private boolean isFromFaxOut = false;

   private FaxOutSelectSourceItemLayout  mSelectDropbox;
   private FaxOutSelectSourceItemLayout  mSelectBox;
   private FaxOutSelectSourceItemLayout  mSelectGoolgeDrive;
   /**
    * Created and registered only once, on the first buildCloudStoragesControls call, so repeated
    * rebuilds never stack listeners; onDestroy unregisters it.
    */
   private CloudStorageManager.CloudStorageListener mListener;
   /**
    * Listener callbacks only post messages here, so every rebuild runs on the thread that created
    * the handler in onCreate.
    */
   private Handler handler;

   /**
    * Level 1 sends picked files to the fax tab of IxleVanMain; any other value, including the
    * default 2, sends them to FaxOutMainActivity.
    */
   private int mFaxoutLevel=2;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Both extras fall back to their defaults (false and 2) when the caller leaves them out.
      Intent intent = getIntent();
      if(intent!=null){
         isFromFaxOut = intent.getBooleanExtra("SELECT_DOCUMENT_FROM_FAX_OUT", false);
         mFaxoutLevel =intent.getIntExtra("FAX_OUT_FROM_LEVEL",2);
      }
      setContentView(R.layout.fax_out_select_source_layout);
      header = (HeaderViewBase) findViewById(R.id.fax_out_select_source_header);
      header.setButtonsClickCallback(this);

      //init the views
      mSelectDocuments = (FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_ixlevan_docurment);
      mSelectPhotos = (FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_photos);

      mSelectCamera = (FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_camera);
      mSelectCamera.setVisibility(View.GONE);

      mSelectDropbox = (FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_dropbox);
      mSelectBox=(FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_box);
      mSelectGoolgeDrive=(FaxOutSelectSourceItemLayout) findViewById(R.id.fax_out_select_source_google_drive);

      //add the click listeners to action

      mSelectDocuments.setOnClickListener(this);
      mSelectPhotos.setOnClickListener(this);
      mSelectCamera.setOnClickListener(this);
      mSelectDropbox.setOnClickListener(this);
      mSelectBox.setOnClickListener(this);
      mSelectGoolgeDrive.setOnClickListener(this);

      // The first build registers the listener and sets the rows; from then on the handler below
      // turns each listener message into a fresh build.
      buildCloudStoragesControls();
      handler=new Handler(){
         @Override
         public void handleMessage(Message msg){
            // The message code is ignored, so account changes (0) and manager state changes (1)
            // both cause the same full rebuild of the three rows.
            buildCloudStoragesControls();
         }
      };

   }

   //---------------------------------------------------------
   // Build Controls
   //---------------------------------------------------------

   private void buildCloudStoragesControls()
   {
      CloudStorageManager csManager = CloudStorageManager.getInstance();

      if(mListener == null)
      {
         mListener = new CloudStorageManager.CloudStorageListener() {
            @Override
            public void onAccountStateChange(CloudStorageManager manager, CloudAccount account)
            {
               MktLog.v(TAG, "onAccountStateChange");

               handler.sendEmptyMessage(0);
            }

            @Override
            public void onStateChange(CloudStorageManager manager)
            {
               MktLog.v(TAG, "onStateChange");

               handler.sendEmptyMessage(1);
            }
         };
         csManager.registerListener(mListener);
      }
      // Each row is judged on its own, so one storage failing or being missing hides only that
      // row.
      buildCloudStorageItem(csManager, mSelectDropbox, CloudStorage.Type.Dropbox);
      buildCloudStorageItem(csManager, mSelectBox, CloudStorage.Type.Box);
      buildCloudStorageItem(csManager, mSelectGoolgeDrive, CloudStorage.Type.GoogleDrive);
   }

   /**
    * A row is hidden with no account if the manager is missing, empty or inactive, if its storage
    * is missing or inactive, or if anything throws. Otherwise the row is shown with its type
    * recorded. Its label is null when no account is linked; otherwise it is the email, then the
    * display name, then a fallback string. For example, an empty email with display name "Work"
    * shows "Work".
    */
   private void buildCloudStorageItem(CloudStorageManager manager, FaxOutSelectSourceItemLayout item, CloudStorage.Type type){
      try
      {
         if(manager==null||!manager.hasStorages()||!manager.isActive())
         {
            MktLog.i(TAG, "buildCloudStorageItem : No Cloud Storages");
            item.mLikedCloudAccount = null;
            item.setVisibility(View.GONE);
            return;
         }


         //get cloud storage and check state
         CloudStorage storage = manager.getStorage(type);
         if(storage==null||!storage.isActive())
         {
            MktLog.i(TAG, "buildCloudStorageItem : "+type.name()+" not available");
            item.mLikedCloudAccount = null;
            item.setVisibility(View.GONE);
            return;
         }

         //get linked account if available
         CloudAccount account = storage.getLinkedAccount();
         item.setVisibility(View.VISIBLE);
         // Recorded so that onClick can look the storage up again from the clicked view alone.
         item.mCloudStorageType = type;

         if(account==null)
         {
            MktLog.d(TAG, "buildCloudStorageItem : no linked accounts for "+type.name());

            item.mLikedCloudAccount = null;
            // A null label with mLikedCloudAccount null makes the next click on this row start
            // account linking instead of file browsing.
            item.setTypeAccount(null);

            return;
         }

         item.mLikedCloudAccount = account;

         String label = account.getEmail();
         if(TextUtils.isEmpty(label))
         {
            label = account.getDisplayName();
         }
         if(TextUtils.isEmpty(label))
         {
            label = getString(R.string.cloud_storage_account_label_if_info_not_available);
         }

         // The full account text is logged only when logcat tracing is enabled at build time.
         if(BUILD.TRACES_TO_LOGCAT_ENABLED)MktLog.d(TAG,
               "buildCloudStorageItem : "+account.toString());

         item.setTypeAccount(label);
      }
      catch (Throwable e)
      {
         MktLog.e(TAG, "buildCloudStorageItem : error : "+e.toString(), e);
         item.mLikedCloudAccount = null;
         item.setVisibility(View.GONE);
      }
   }


   @Override
   public void onClick(View view)
   {
      switch (view.getId())
      {
         case R.id.fax_out_select_source_ixlevan_docurment:
         {
            // Started for a result with code 1; onActivityResult passes result code 1 and its data
            // back to this screen's caller. The other branch expects no result.
            if(isFromFaxOut){
               Intent intent = new Intent(this,FaxOutChooseFilesActivity.class);
               intent.putExtra("SELECT_DOCUMENT_FROM_FAX_OUT",isFromFaxOut);
               startActivityForResult(intent, 1);
            }else{
               Intent intent = new Intent(this, FaxOutRCDocumentsFromMenuActivity.class);
               startActivity(intent);
            }
            break;
         }
         case R.id.fax_out_select_source_photos:
            //get the photos from device
            startSelectPhoto();
            break;
         case R.id.fax_out_select_source_dropbox:
         case R.id.fax_out_select_source_box:
         // All three cloud rows share one path, told apart only by the mCloudStorageType that
         // buildCloudStorageItem stored on the row.
         case R.id.fax_out_select_source_google_drive:
         {
            try
            {
               if(view instanceof FaxOutSelectSourceItemLayout)
               {
                  FaxOutSelectSourceItemLayout item = (FaxOutSelectSourceItemLayout) view;
                  // A null type means the row was never built as visible, so the rows are rebuilt
                  // instead of acting.
                  if(item.mCloudStorageType==null)
                  {
                     MktLog.e(TAG, "onClick : invalid Cloud Storage type.");
                     buildCloudStoragesControls();
                     return;
                  }

                  CloudStorage storage;
                  try
                  {
                     storage =
                           CloudStorageManager.getInstance().getStorage(item.mCloudStorageType);
                     // The check is stricter than buildCloudStorageItem because it also needs
                     // isEnabled. Any failure here, or an exception, rebuilds the rows and stops.
                     if(storage==null||!storage.isEnabled()||!storage.isActive())
                     {
                        MktLog.e(TAG, "OnClick : Invalid storage state : "
                              +item.mCloudStorageType.name());
                        buildCloudStoragesControls();
                        return;
                     }
                  }
                  catch (Throwable e)
                  {
                     MktLog.e(TAG, "OnClick : Getting storage : error : "+e.toString(), e);
                     buildCloudStoragesControls();
                     return;
                  }

                  //first see if account already linked
                  if(item.mLikedCloudAccount!=null)
                  {
                     // An account that was linked when the row was built may since have been
                     // unlinked; the rebuild then shows the row without an account.
                     if(!item.mLikedCloudAccount.isLinked())
                     {
                        buildCloudStoragesControls();
                        return;
                     }

                     if(BUILD.TRACES_TO_LOGCAT_ENABLED)MktLog.i(TAG,
                           "File selection "+item.mLikedCloudAccount.toString());

                     try
                     {
                        Intent intent = new Intent(this, CloudStorageExplorerActivity.class);
                        intent.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG",
                              item.mLikedCloudAccount.getId());
                        // Code 3 brings the explorer's pick back to onActivityResult, which turns
                        // it into a fax attachment.
                        startActivityForResult(intent, 3);
                     }
                     catch (Throwable e)
                     {
                        MktLog.e(TAG,
                              "OnClick : Start file selection : error : "+e.toString(), e);
                     }
                     return;
                  }


                  //no linked accounts
                  try
                  {
                     MktLog.d(TAG, "startAccountLink for "+storage.getType().name());
                     //start create account sequence
                     CloudStorageResult result = storage.startAccountLink(
                           this, 2);

                     // IN_PROGRESS means the link flow will answer through onActivityResult with
                     // code 2. Any other result is logged, and control reaches the rebuild after
                     // the if/else.
                     if(result==CloudStorageResult.IN_PROGRESS)
                     {
                        //wait for result
                        return;
                     }

                     MktLog.e(TAG, "startAccountLink failed for "+storage.getType().name()
                           +"; result:"+result.name());
                  }
                  catch (Throwable e)
                  {
                     MktLog.e(TAG, "OnClick : Start link : error : "+e.toString(), e);
                  }
               }
               else
               {
                  MktLog.e(TAG, "onClick : invalid Cloud Storage item.");
                  return;
               }

               // Reached only when starting the link failed or threw, so the rows are refreshed
               // from current manager state.
               buildCloudStoragesControls();
            }
            catch (Throwable e)
            {
               MktLog.e(TAG, "onClick : Cloud Storage item : error : "+e.toString(), e);
            }

         }
            break;
      }


   }

   @Override
   public void onRightButtonClicked()
   {

   }
   @Override
   public void onLeftButtonClicked()
   {
      // The dismissal is logged as a header back action, and onBackPressed logs hardware back
      // separately.
      addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
      finish();
   }
   @Override
   public void onBackPressed()
   {
      addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
      super.onBackPressed();
   }
   @Override
   public void onMenuButtonClicked()
   {

   }

   @Override
   public void onDestroy(){
      super.onDestroy();

      // Unregistering stops the manager from calling into a destroyed screen. Errors are ignored,
      // and the finally block clears the field either way.
      if(mListener!=null)
      {
         try
         {
            CloudStorageManager.getInstance().unregisterListener(mListener);
         }
         catch (Throwable e)
         {

         }
         finally
         {
            mListener = null;
         }
      }
      if(handler!=null){
         try
         {
            // A null token removes every pending message, so no queued rebuild runs after
            // destruction.
            handler.removeCallbacksAndMessages(null);
         }catch (Throwable thr){
            MktLog.e(TAG, "handler removeCallbacksAndMessages", thr);
         }
         handler=null;
      }
   }

   private void startSelectPhoto(){
      try{
          // Asks any app that handles ACTION_PICK to return one image from external media; the
          // answer comes back with request code 11.
          Intent intent = new Intent(Intent.ACTION_PICK,
          android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          startActivityForResult(intent, 11);
      }
      catch(ActivityNotFoundException noAppException){
         // With no picker installed, the localized word for photo is formatted into both the alert
         // title and its text.
         String appName = getString(R.string.photo);
         RCDialogHelper.createAlertDialog(
                 this,
                 String.format(getString(R.string.select_source_third_party_unavailable_title), appName),
                 String.format(getString(R.string.select_source_third_party_unavailable_text), appName)).show();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Link result: only RESULT_OK is acted on. If the returned account id resolves to a linked
      // account, the explorer opens at once with code 3, chaining linking straight into file
      // selection. Other OK outcomes only log a warning.
      if(requestCode==2)
      {
         if(resultCode==RESULT_OK)
         {
            String resultStr = "Unknown";
            String accountIdStr = "null";

            //result generated by create account
            if(data!=null)
            {
               CloudStorageResult result =
                     data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG");

               CloudAccount.ID accountId =
                     data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG");

               if(result!=null)
               {
                  resultStr = result.name();
               }

               if(accountId!=null)
               {
                  CloudAccount account = accountId.getAccount();
                  //check linked state
                  if(account==null)
                  {
                     MktLog.e(TAG, "onActivityResult : Linked : extracted account is null");
                     // Returns without rebuilding; the manager listener is what refreshes the rows
                     // on account changes.
                     return;
                  }

                  if(!account.isLinked())
                  {
                     //not linked
                     MktLog.e(TAG,
                           "onActivityResult : Linked : extracted account not linked.");
                     return;
                  }

                  if(BUILD.TRACES_TO_LOGCAT_ENABLED)MktLog.i(TAG,
                        "File selection from "+account.toString());

                  try
                  {
                     Intent intent = new Intent(this, CloudStorageExplorerActivity.class);
                     intent.putExtra("com.lorsatec.android.cloud.storage.CloudAccount.INTENT_EXTRA_TAG",
                           account.getId());
                     startActivityForResult(intent, 3);
                  }
                  catch (Throwable e)
                  {
                     MktLog.e(TAG,
                           "onActivityResult : Linked : Start file selection : error : "+e.toString(), e);
                  }

                  return;
               }
            }

            MktLog.w(TAG, "onActivityResult(Link) : result:"+resultStr
                  +"; account:"
                  +accountIdStr);
         }

         return;
      }

      // Explorer result: only RESULT_OK is acted on. A null result is logged, FINISH_BY_USER
      // closes this screen too, and every other non-OK result is logged and dropped.
      if(requestCode==3)
      {
         if(resultCode==RESULT_OK)
         {
            //result generated by cloud storage explorer
            CloudStorageResult result =
                  data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.INTENT_EXTRA_TAG");

            CloudFile.ID fileId =
                  data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudFile.INTENT_EXTRA_TAG");

            boolean dialogShown =
                  data.getBooleanExtra("com.lorsatec.android.cloud.storage.CloudStorageResult.ERROR_DIALOG_WAS_SHOWN_INTENT_EXTRA_TAG", false);
            String path = data.getStringExtra("com.lorsatec.android.cloud.storage.CloudFile.LOCAL_FILE_PATH_INTENT_EXTRA_TAG");
            CloudStorage.ID storageId = data.getParcelableExtra("com.lorsatec.android.cloud.storage.CloudStorage.INTENT_EXTRA_TAG");

            if(result==null)
            {
               MktLog.e(TAG, "onActivityResult : cloud selection; result is null");
               return;
            }

            if(result==CloudStorageResult.FINISH_BY_USER)
               {
                  finish();
                  return;
               }

            //check cloud storage state
            if(result==CloudStorageResult.UNAUTHORIZED)
            {
               buildCloudStoragesControls();
            }

            if(result!=CloudStorageResult.OK)
            {
               MktLog.e(TAG,
                     "onActivityResult : cloud selection; result:"+result.name()
                           +"; warnShown:"+dialogShown);
               return;
            }

            // Both the file id and the downloaded local path are needed; only the path is
            // forwarded.
            if(fileId==null||TextUtils.isEmpty(path))
            {
               MktLog.e(TAG, "onActivityResult : cloud selection; file identifier is null or path is invalid.");
               return;
            }

            MktLog.d(TAG,
                  "onActivityResult : cloud selection;");

            try
            {
                  Intent intent = new Intent();
                  // The same routing as finish(String, boolean), but the attachment source is 1
                  // and a storage code is added.
                  if(mFaxoutLevel==1){
                     intent.setClass(FaxOutSelectSourceActivity.this, IxleVanMain.class);
                     intent.setAction("com.ringcentralapp.android.intent.action.ACTION_OPEN_FRAGMENT");
                     intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FRAGMENT_TAB",
                             IxleVanMain.MainActivities.Fax.ordinal());
                  }else{
                     intent.setClass(FaxOutSelectSourceActivity.this, FaxOutMainActivity.class);
                  }
                  intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_PATH", path);

                  CloudStorage storage = storageId.getStorage();
                  // The storage code is 3 for Box, 2 for Dropbox and 4 for Google Drive; any other
                  // type adds no storage extra.
                  if(storage.getId().getStorage().getType()==CloudStorage.Type.Box){
                     intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_CLOUD_FROM",
                             3);
                  }else if(storage.getId().getStorage().getType()==CloudStorage.Type.Dropbox)
                  {
                     intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_CLOUD_FROM",
                             2);
                  }else if(storage.getId().getStorage().getType()==CloudStorage.Type.GoogleDrive){
                     intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_CLOUD_FROM",
                             4);
                  }
                  intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM",
                          1);

                  startActivity(intent);
                  // This screen closes after handing off, so back from the composer does not
                  // return here.
                  finish();


               }
            catch (Throwable e)
            {
               MktLog.e(TAG, "onActivityResult : FaxOutMainActivity invocation error "+e.toString(), e);
            }
         }
         return;
      }

      // Any request code other than 2 or 3 needs data. A picker dismissed without a choice returns
      // null and is ignored.
      if(data==null)
      {
         return;
      }
      if(requestCode == 1){
         // Only result code 1 from the document chooser is forwarded, with its data unchanged, and
         // this screen then closes.
         if(resultCode ==  1){
            setResult(1, data);
            finish();
         }
         return;
      }
      else if(requestCode == 11){
         try{
             onPhotoSelected(data);
          }
          catch(Exception e){
             MktLog.e(TAG, "onPhotoSelected() : " + e.getMessage());
          }
      }
   }

   /**
    * file URIs give their path directly. content URIs whose text starts with either of two gallery
    * provider prefixes are copied in the background under a progress dialog. Other content URIs
    * are queried for their DATA column. Any other scheme, or a failed query, leaves filePath "",
    * so finish(String, boolean) closes the dialog but launches nothing.
    */
   private void onPhotoSelected(Intent data){
      Uri originalUri = data.getData();
      if (originalUri != null)
      {
         String filePath="";
         if ("file".equalsIgnoreCase(originalUri.getScheme()))
         {
            filePath = originalUri.getPath();
         }
         else if ("content".equalsIgnoreCase(originalUri.getScheme()))
         {
            String uri_str = originalUri.toString();

            if(uri_str.startsWith("content://com.sec.android.gallery3d.provider/picasa") 
               || uri_str.startsWith("content://com.google.android.gallery3d.provider/picasa")) // Custom Gallery
            {
               showImportingDialog();
               startToImportPhoto(originalUri);
               return;
            }
            else
            {
               try
               {
                  String[] proj = {MediaStore.Images.Media.DATA};
                  @SuppressWarnings("deprecation")
                  Cursor cursor = managedQuery(originalUri, proj, null, null, null);
                  // Only the first row is read; an empty cursor keeps the path empty.
                  if (cursor != null && cursor.moveToFirst())
                  {
                     int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                     filePath = cursor.getString(column_index);
                  }
               }
               catch (Exception e)
               {
                  MktLog.e(TAG, e.toString());
               }
            }
            
         }
         // Passed with isGallery false, so the path is used as is, without the draft prefix.
         finish(filePath, false);
      }
   }
   
   private void startToImportPhoto(final Uri originalUri){

      // The thread reads the display name, cuts it to a base name, marks it in mPathFlag, copies
      // the stream into the app's files under that name and then finishes with isGallery true. A
      // FileNotFoundException instead finishes with isGallery false.
      Thread thread = new Thread(new Runnable(){
         String path_in_thread = "";
         boolean is_gallery_in_thread = true; 
         @Override
         public void run()
         {
            InputStream is = null;
            try
            {
               String[] proj = { MediaStore.Images.Media.DISPLAY_NAME };
               Cursor c = managedQuery(originalUri, proj, null, null, null);
               if(c != null && c.moveToFirst())
               {
                  int _display_name_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                  String name_in_thread = fileNameOf(c.getString(_display_name_index));
                  // path_in_thread stays "" when the cursor has no row or fileNameOf gives null.
                  path_in_thread = name_in_thread == null ? "" : name_in_thread;
                  // Marks this import as current; a user cancel or a later import replaces the
                  // value and stops this thread from finishing.
                  mPathFlag = path_in_thread;
               }
               is = getContentResolver().openInputStream(originalUri);
               FileUtils.copyFile2RCFilesDir(is, path_in_thread);
               is_gallery_in_thread = true;
            }
            catch (FileNotFoundException e)
            {
               is_gallery_in_thread = false;
               MktLog.e(TAG, "onPhotoSelected(), " + e.toString());
            }
            finally
            {
               if (is != null)
               {
                  try
                  {
                     is.close();
                  }
                  catch (Exception e1)
                  {
                     MktLog.e(TAG, "onPhotoSelected(), Can't close InputStream, " + e1.toString());
                  }
               }
            }
            // only finish if the import was not cancelled or superseded meanwhile
            if(mPathFlag.equals(path_in_thread)){
               // This call runs on the background thread, not the main thread.
               finish(path_in_thread, is_gallery_in_thread);
            }
         }
    
      });
      
      thread.start();
   }
   
   /**
    * Keeps the text after the last slash; with no slash, lastIndexOf gives -1 and the whole name
    * is kept. For example "a/b/c.jpg" gives "c.jpg", while "dir/.." gives "" so the copy cannot
    * name a parent or current directory.
    */
   private static String fileNameOf(String name)
   {
      if (name == null)
      {
         return null;
      }
      String base = name.substring(name.lastIndexOf('/') + 1);
      if (".".equals(base) || "..".equals(base))
      {
         return "";
      }
      return base;
   }
   
   private void showImportingDialog()
   {
         mImportingWaitingDialog = new ImportingWaitingDialog(this);
         mImportingWaitingDialog.prepare();
         // The cancel listener hands over whether the user cancelled, so cancelImprotingDialog can
         // tell that apart from a programmatic close.
         mImportingWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               boolean isCancelByUser = ((ImportingWaitingDialog)dialog).cancelledByUser();
               cancelImprotingDialog(isCancelByUser);
            }
         });
         mImportingWaitingDialog.show();
   }
   
   /**
    * A user cancel clears mPathFlag so the running import will not finish. The dialog is dismissed
    * only when not cancelled by the user, because a cancelled dialog is already closing. The
    * reference is dropped either way.
    */
   private void cancelImprotingDialog(boolean isCancelByUser)
   {
      if (isCancelByUser)
      {
         mPathFlag = "";
      }
      if (mImportingWaitingDialog != null)
      {
         if (this.mImportingWaitingDialog.isShowing() && (!isCancelByUser))
         {
            mImportingWaitingDialog.dismiss();
         }
         mImportingWaitingDialog = null;
      }
   }
   
   private void finish(String filePath, boolean isGallery)
   {
      // The dialog is closed first, even when the path is empty and nothing is launched.
      cancelImprotingDialog(false);
      if (!TextUtils.isEmpty(filePath))
      {
         Intent intent = new Intent();
         if(mFaxoutLevel==1){
            intent.setClass(FaxOutSelectSourceActivity.this, IxleVanMain.class);
            intent.setAction("com.ringcentralapp.android.intent.action.ACTION_OPEN_FRAGMENT");
            intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FRAGMENT_TAB",
                    IxleVanMain.MainActivities.Fax.ordinal());
         }else{
            intent.setClass(FaxOutSelectSourceActivity.this, FaxOutMainActivity.class);
         }
         intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_PATH",
                         isGallery ? FileUtils.getDraftPath() + filePath : filePath);
         // Photos are tagged with source 9, unlike cloud files, which use 1 plus a storage code.
         intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ATTACHMENT_FROM",
                         9);
         intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_ATTACHMENT_GALLERY", isGallery);

         startActivity(intent);
         // The no-argument Activity finish closes the screen; it is not this two-argument
         // overload.
         finish();
      }
   }
}
