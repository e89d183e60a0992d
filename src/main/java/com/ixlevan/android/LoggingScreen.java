/*
 * Lists the current log and the stored log files, and lets the user send, view or delete one
 * through a context menu. Choosing view posts message 5 to `handler`, which shows progress dialog
 * 1 and starts an `UnZipThread`. That thread unzips the file through `LogsZipper` and posts
 * message 6 back to `handler`. Message 6 dismisses `progressDialog` and starts `LogObserveScreen`
 * with the result. The unzip flow shares `unzipThread`, `isItNecessaryToShowLog` and
 * `progressDialog`, and `dropCurrentUnZipProcess` stops a pending result from opening the
 * observer.
 */
package com.ixlevan.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackListActivity;
import com.lorsatec.android.logging.LogFilesSender;
import com.lorsatec.android.logging.LoggingManager;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.utils.LogFilesUtils;
import com.lorsatec.android.logging.utils.LogsZipper;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.StorageStateReceiver;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

/**
 * A list screen that is its own item-click listener: a short tap on a row opens the same context
 * menu that a long press does.
 */
public class LoggingScreen 
		extends SwipeBackListActivity 
		implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener
{
	
	//That is delegate for proper unzipping
	UnZipThread 		unzipThread = null;
	
	/**
	 * Rebuilt by each `onCreateDialog` call for id 0 or 1, so it always points at the latest
	 * progress dialog; `onPrepareDialog` and message 6 both use it without a null check.
	 */
	ProgressDialog 		progressDialog;
	
	/**
	 * Read from the launching intent and handed to every `LogFilesSender` this screen creates for
	 * the send item.
	 */
	private boolean		afterInternalError 	= false; 

	//cleared when the user leaves, so a finished unzip does not open the log
	private boolean		isItNecessaryToShowLog	= true;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{	
			super.onCreate(savedInstanceState);	
			
			ActivityUtils.disableLandscapeIfPhone(this);
			
			// Reset on every create so that a view request in this instance may open the log
			// again.
			isItNecessaryToShowLog = true;
			
			 setContentView(
					 R.layout.logging_and_troubleshooting_screen_view
			 );
			// Index 0 is always the current-log label and the stored log names follow, so position
			// 0 means "current log" throughout this class.
			String[] listOfItemsToBeShown = getListOfItemsToBeShown(); 
			ArrayAdapter<String> ca =
				new ArrayAdapter<String>(
						this,
						R.layout.logging_and_troubleshooting_list_item,
						listOfItemsToBeShown
						);
			
			setListAdapter(
					ca
			);
			
			ListView ldv = getListView();
			if(ldv!=null){
				
				ldv.setOnItemClickListener(this);
				
				// Registering the list is what gives each row a long-press context menu;
				// `onItemClick` reuses it for short taps.
				registerForContextMenu(getListView());
			}
	
			Compatibility.setOverscrollFooterToListView(ldv, "[RC]LoggingScreen");
			
		}catch(Throwable th){			
			MktLog.e("[RC]LoggingScreen", " Logging screen ", th);
		}
		
		//checking if we are going there after internal error
		Intent intent = getIntent();
		// Sits outside the try block, so the flag is read even if the layout setup above threw.
		afterInternalError = intent.getBooleanExtra("extra_after_internal_error", false);
		
		HeaderViewBase header = (HeaderViewBase) this.findViewById(R.id.header);
		header.setButtonsClickCallback(new HeaderViewBase.HeaderButtons() {
			
			@Override
			public void onRightButtonClicked() {

			}
			
			@Override
			public void onMenuButtonClicked() {

			}
			
			@Override
			public void onLeftButtonClicked() {
				// After `finish()`, `isFinishing()` is true, so a later message 6 does not start
				// `LogObserveScreen`.
				LoggingScreen.this.finish();
			}
		});
		
	}
	
	
	//dialog ids 0 and 1 are both progress dialogs shown while a log is prepared
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog 		dialogInstance = null;
		
		switch (id) {
		    case 0:
		    	// Ids 0 and 1 build identical dialogs; each call replaces the `progressDialog`
		    	// reference.
		    	progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(getString(R.string.landt_collecting_log_message));
		        dialogInstance = progressDialog;
		        break;
		    case 1:
		    	progressDialog = new ProgressDialog(this);
		    	progressDialog.setMessage(getString(R.string.landt_collecting_log_message));
		        dialogInstance = progressDialog;
			    break;
		    default:
		        dialogInstance = null;
		}
		return dialogInstance;
	}

	
	
	   //context menu item ids: 1 - send, 2 - view, 3 - delete
	   @Override
	    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		   // checking Storage access
           if (!LoggingManager.isStorageAccessible()) {
               // With storage unavailable only this alert is shown and no items are added to the
               // menu.
               RcAlertDialog.getBuilder(this)
                       .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
				 	   .setTitle(R.string.messages_storage_error_title)
                       .setMessage(StorageStateReceiver.getStateMessage(this))
                       .show();
           }  else {
	        	AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        	// Unless the menu info or the row's text identifies the current-log row,
	        	// `position` stays nonzero, so the delete and view items are added.
	        	int position = 42;
	        	if (aMenuInfo != null) {
	        	    position = aMenuInfo.position;
	        	} else if (v!=null){
	        		try{
		        		// Covers a menu opened with no adapter info; a view that is not a
		        		// `TextView` throws here and is only logged.
		        		String textstring = (String) ((TextView) v).getText();
			        	if(textstring!=null){
			        		if(textstring.equals(getString(R.string.landt_current_log))){
			        			position = 0;
			        		}
			        	}
	        		} catch(Throwable th){
	        			MktLog.e("[RC]LoggingScreen", " onCreateContextMenu ", th);
	        		}
	        	}

	       		menu.add(Menu.NONE, 1, Menu.NONE, R.string.landt_send_log);
	            // The current-log row only gets "send"; delete and view need a stored file.
	            if (position != 0) {
                    menu.add(Menu.NONE, 3, Menu.NONE, R.string.landt_delete_log);
                    // The view item is left out when the launching intent sets `disable_logs_view`
                    // to true.
                    if(!getIntent().getBooleanExtra("disable_logs_view", false))
                    menu.add(Menu.NONE, 2, Menu.NONE, R.string.landt_view_log);
	            }

           }
	    }

	/*
	 * onKeyDown
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		//Ok, here we are processing if we are in the old Android version 
		//and user ever pushed the hardware "Back" button
		if(Compatibility.getApiLevel()<5
				&& keyCode==KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount()==0
				){
			
			// On API levels below 5 the framework has no `onBackPressed` callback, so a first,
			// non-repeated Back key press is routed there by hand.
			onBackPressed();
		}

	  return super.onKeyDown(keyCode, event);
	}	

	/*
	 * onBackPressed
	 */
	@Override
	public void onBackPressed() {		
		// Dropped before finishing so that an unzip still running cannot open the log afterwards.
		dropCurrentUnZipProcess();

		//and of flurry session here
		addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);	
		finish();
	}
	
	void dropCurrentUnZipProcess(){
		isItNecessaryToShowLog			= false;
		
		if(unzipThread!=null){
			// Volatile so that the worker thread sees a flag set on the main thread.
			unzipThread.shouldWeDropUnZip		= true;
		}
	}
	
	/**
	 * A worker that unzips one log off the main thread. It checks its drop flag before and after
	 * the unzip call, so a dropped thread does not post message 6.
	 */
	public class  UnZipThread extends Thread {
		
		public volatile boolean shouldWeDropUnZip = false;
		
		/**
		 * If either argument is null, `mHandler` stays null and `run` sends nothing.
		 */
		UnZipThread(Handler h, String fileToBeUnZipped) {
			super("UnZipThread");
			if(h!=null && fileToBeUnZipped!=null){
				mHandler	= h;
				file		= fileToBeUnZipped;
			}
		}

		public String 			file				= "";
		
		private Handler 	mHandler			= null;
		
		
		public boolean shouldWeContinue(){
			return !shouldWeDropUnZip;
		}
		
		@Override
		public void run() {		
		
	    	try{
	    		
	    		boolean should = shouldWeContinue();
	    		
	    		if(mHandler!=null && should==true){
	    			
	    			//sending content to the parent
		    		Message msgSuper = mHandler.obtainMessage();
		    		msgSuper.what = 6;
		    		// The unzip runs while the message is being built; the result is only sent if
		    		// the thread was not dropped meanwhile.
		    		msgSuper.obj = LogsZipper.unzipFileAndProvideContentAsString(this);
		    		if(shouldWeContinue())
		    			mHandler.sendMessage(msgSuper);
		    		
	    		}
	    		
	    	}catch(Throwable th){
	    		MktLog.e("[RC]LoggingScreen", " UnZipThread ", th);
	    		
	    	}
		}
		
	}
	

	
    //message 5 - unzip the selected log, message 6 - unzipped log is ready to be shown
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null)return;
            
        	try{
                switch (msg.what) {
                case 5:{
            		
					String unZipThisFile = (String)(msg.obj);
	            		if(unzipThread!=null){
	            			// Dropping also clears `isItNecessaryToShowLog`, which is why it is
	            			// set back to true just below, before the new thread starts.
	            			dropCurrentUnZipProcess();
	            			unzipThread = null;
	            		}
            		isItNecessaryToShowLog = true;
					// Shown before the thread starts, so `progressDialog` exists by the time
					// message 6 dismisses it.
					showDialog(1);
					unzipThread = new UnZipThread(handler, unZipThisFile);
					unzipThread.start();
		            
					break;
            	}
                case 6:{
                	
            		// A result is only shown if it is non-null, the screen is not finishing and no
            		// drop happened since this request.
            		if(msg!=null && msg.obj!=null && !isFinishing() && isItNecessaryToShowLog==true){
                		try{
                			if(unzipThread!=null){
                				unzipThread = null;
                			}
                			
                			progressDialog.dismiss();
    						
    						if(msg.obj!=null){
	    						Intent 		intent 		= new Intent(getApplicationContext(), LogObserveScreen.class);	    						
	    						                	
	    	                    Bundle 		b 			= new Bundle();
	    	                    // `LogObserveScreen` treats the string under this key as a file
	    	                    // path: it reads the file's lines, shows them and deletes the
	    	                    // file.
	    	                    b.putString("logContent", (String)(msg.obj)); //adding log content here
	    	                    intent.putExtras(b);	//providing log content for to the LogObserveScreen
	 					    	
	    	                    startActivityForResult(intent , 0);
    						}
                		}catch(Throwable th){	
                			
                		}
                	}
            		
            		break;
                }
                }
        	}catch(Throwable th){		   		
        		MktLog.e("[RC]LoggingScreen", " ", th);
        	}
        }
    };


	/**
	 * onConfigurationChanged
	 */
	@Override
	public void onConfigurationChanged(Configuration conf) {

		super.onConfigurationChanged(conf);
	}
	
	
	/**
	 * onResume
	 */
	@Override
	protected void onResume()
	{	
		super.onResume();
		
		//We are refreshing the log list here. 
		listChanged();
		
	}

	

	
	/**
	 * Builds a fresh adapter from the files now on storage. It runs on resume, after a storage
	 * error and after a successful delete.
	 */
	private void listChanged()
	{
		String[] 				listOfItemsToBeShown   = getListOfItemsToBeShown();
		ArrayAdapter<String> 	arrayAdapter		   = new ArrayAdapter<String>(
				this,
                R.layout.logging_and_troubleshooting_list_item,
                listOfItemsToBeShown
        );
		
		setListAdapter(
	                arrayAdapter
				);
		arrayAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * For example, two stored logs `a` and `b` give length 3 and the array [current-log label,
	 * `a`, `b`]. If an exception is thrown, the result may be null or only partly filled.
	 */
	private String[] getListOfItemsToBeShown()
	{	
		String[] listOfItemsToBeShown = null;
		try{
			
			String[] 			listOfLogs				= LogFilesUtils.getListOfLogs();
			int listOfLogsLength						= 0; 
			if(listOfLogs!=null){
				listOfLogsLength = listOfLogs.length;
				
			}
			
			final int currentLogLength					= 1;
			int resultingArrayLength					= listOfLogsLength + currentLogLength;
			
			listOfItemsToBeShown = new String[resultingArrayLength];
			if(listOfLogs!=null){
				for(int j=0; j<listOfLogs.length; j++){
					listOfItemsToBeShown[j+1] = listOfLogs[j]; 
				}
			}
			
			// Filled last; the loop above writes only from index 1, so it never overwrites this
			// slot.
			listOfItemsToBeShown[0] = getString(R.string.landt_current_log);
			
		}catch(Throwable th){	   		
			MktLog.e("[RC]LoggingScreen", " ", th);
		}
		return listOfItemsToBeShown;
	}
	

	/*
	 * Handling the list select event
	 */
	@Override
	public void 				            onItemClick(
												AdapterView<?> 	parent,
									            View 			view, 
									            int 			position, 
									            long 			id)
	{	      
		if(view!=null){
			try{
				  // Opening the context menu this way is how a short tap offers send, view and
				  // delete.
				  openContextMenu(view);
				  
			}catch(Throwable th){		   		
				MktLog.e("[RC]LoggingScreen", " onItemClick ", th);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{


	// checking Storage access
    if (!LoggingManager.isStorageAccessible()) {
        RcAlertDialog.getBuilder(this)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
                .setTitle(R.string.messages_storage_error_title)
                .setMessage(StorageStateReceiver.getStateMessage(this))
                .show();
        listChanged();
    }

	    int                 clickedListItemPos           = 0;
        String				fileToTaskWith			 	 = null;

        AdapterView.AdapterContextMenuInfo info;
        try {
            // Returns false for a menu without adapter info, leaving the item to other handlers.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
	    
	    try {
		        clickedListItemPos = info.position;
		        // Row 0 has no backing file, so `fileToTaskWith` stays null for the current log.
		        if (clickedListItemPos != 0) {
		            fileToTaskWith = (String) getListView().getItemAtPosition(clickedListItemPos);            
		            // path to file
		            fileToTaskWith = LogFilesUtils.getPathToTheFileBySpecifiedName(fileToTaskWith);
		        }
		        
	            switch (item.getItemId()) {
	            
	                 case 1:
	                 {
	                        LogFilesSender logFilesSender = new LogFilesSender(LoggingScreen.this);
	                        logFilesSender.setAfterInternalError(afterInternalError);
	 					    // Position 0 sends the live log; other rows send the resolved file
	 					    // path.
	 					    if(clickedListItemPos == 0){
	 					    	logFilesSender.sendCurrentLog();
	 					    }
	 					    else{
	 					    	logFilesSender.sendLogFile(fileToTaskWith);
	 					    }
	                        
	                        break;
	                 }
	                 
	                 
		             case 2:{
						if(clickedListItemPos!=0){
							// View goes through message 5 so the old-thread drop, dialog and
							// thread start all run on the handler's queue.
							Message msgUnzippLog = handler.obtainMessage();
							if(msgUnzippLog!=null){
								msgUnzippLog.obj = fileToTaskWith;
								msgUnzippLog.what = 5;
								handler.sendMessage(msgUnzippLog);
									
							}	
						}
							
						break;
		             }
		             
			         case 3: {
			        	// The list is refreshed only when removal reports success.
			        	if(LogFilesUtils.removeLogFile(fileToTaskWith)){
			        		listChanged();
			        	}
			        	break;
			        }
	            } 
	        
	    } catch (Throwable th) {
	        MktLog.e("[RC]LoggingScreen", "onContextItemSelected: ", th);

	    }
	    // Returns true even after a caught failure, so the selection counts as handled.
	    return true;
	}
  

  @Override
	protected void							onPrepareDialog			(int 		id, 
																	 Dialog 	dialog){
      
      
      // Runs before each display of a reused dialog, so progress and texts are reset for every
      // view request.
      switch ( id ) {
          case 0:{        
              progressDialog.setProgress(0);
              progressDialog.setTitle(getString(R.string.landt_collecting_log_message));      
              progressDialog.setMessage(getString(R.string.landt_collecting_log_message));
              break;
          }
          case 1:{        
              progressDialog.setProgress(0);
              progressDialog.setTitle(getString(R.string.landt_collecting_log_message));      
              progressDialog.setMessage(getString(R.string.landt_collecting_log_message));
              break;
          }
      }
  }
 
  @Override
  public void onDestroy(){
	  
	  super.onDestroy();
	  
	  if(handler!=null ){
		  try{
			  // Clears queued messages such as a pending message 6, so none runs against the
			  // destroyed screen; the field is then nulled.
			  handler.removeCallbacksAndMessages(null);
			  
		  }catch(Throwable th){
			  MktLog.e("[RC]LoggingScreen", "handler removeCallbacksAndMessages", th);
		  }
		  handler=null;
	  }

  }

}
