package com.ixlevan.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ringcentralapp.android.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Screen that shows a log in a text view. A background thread reads it and passes the text to the
 * UI thread through messageHandler.
 */
public class LogObserveScreen extends SwipeBackActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_observe);
		
		try{
			Bundle b = getIntent().getExtras();
			if(b!=null){
				String logContent = b.getString("logContent");
				TextView txtLog = (TextView) findViewById(R.id.logText);
				if(txtLog!=null ){
					// Reading runs off the UI thread. The view is only updated later, when
					// messageHandler receives message 0.
					Thread		rt 			= new Thread(new ReadThread(logContent),"LogObserver:onCreate");
					if(rt!=null){
						rt.start();
					}
				}
			}
		}catch(Throwable th){			
			MktLog.e("[RC] LogObserveScreen ", " onCreate ", th);
		}

	}
	

	/**
	 * Runs on the thread that created the activity, so setText is called on the UI thread. Only
	 * message code 0 is handled; any other code is ignored.
	 */
	Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;
            
        	try{
                switch (msg.what) {
                case 0:{	
            		TextView txtLog = (TextView) findViewById(R.id.logText);
            		// A null payload leaves the view unchanged, so an empty text view means
            		// nothing arrived.
            		if(txtLog!=null && msg.obj!=null){
            			txtLog.setText((String)msg.obj);          			
            		}
            		break;
            	}
                }
        	}catch(Throwable th){		   		
        		MktLog.e("[RC] LogObserveScreen ", " handler ", th);
        	}
        }
    };

	class ReadThread implements Runnable {
		String fileContainer = null;
		
		/*
		 * @param str full path to the log file to be read
		 */
		public ReadThread(String str)
    	{
    		// A null argument leaves fileContainer null, and run() then does nothing.
    		if(str!=null){
    			fileContainer = str;
    		}
    	}
		
		@Override
		public void run() {
			if(fileContainer!=null){
				try{
					// readLogFromLog deletes the file it reads, so this thread reads a given path
					// only once.
					String fileContent = readLogFromLog(fileContainer);
					
					//sending fileContent to the parent
		    		Message msgToSend = messageHandler.obtainMessage();
		    		// The message carries code 0, which is the only code messageHandler acts on.
		    		if(msgToSend!=null){
		    			msgToSend.what = 0;
		    			msgToSend.obj = fileContent;
		    			msgToSend.sendToTarget();
		    		}
					
				}catch(Throwable th){
					
					MktLog.e("[RC] LogObserveScreen ", " thread ", th);
				}
			}
		}
	}
	
	/*
	 * This method is going to read entire content from the
	 * file that uploaded to this method as a parameter.
	 * The file is deleted after reading.
	 * Simply speaking this is just log file reader
	 * @param ContentFile - full path to the file name
	 */
	String readLogFromLog(String ContentFile){
		// Stays null only when the argument is null. Otherwise the result is at least an empty
		// string, even if opening or reading fails.
		String res = null;
			
		if(ContentFile!=null ){
			
			FileInputStream 	fstream		= null;
			File				file		= null;
			DataInputStream 	in			= null;
			BufferedReader 		br			= null;
			StringBuffer 		content		= new StringBuffer();
			content.append("");
			
			try{
				 file = new File(ContentFile);
				 fstream = new FileInputStream(ContentFile);
				 
				// Get the object of DataInputStream
				 in = new DataInputStream(fstream);
				
				 br = new BufferedReader(new InputStreamReader(in));
				
				String strLine		= null;
				// Every line, including the last, ends with "\n". For example, a file holding "a"
				// and "b" gives "a\nb\n". Original line separators are not kept.
				while ((strLine = br.readLine()) != null){
				  content.append(strLine);
				  content.append("\n");
				}
			}
			catch(Throwable thr){
				MktLog.e("[RC] LogObserveScreen ", " reading issue ", thr);
			}
			finally{
				// The file is deleted even after a read error, because this runs in finally. A
				// failed close skips both the later closes and the delete.
				try{
					//Close the input stream
					if(in!=null){
						in.close();
					}
					
					if(br!=null){
						br.close();
					}
					
					if(fstream!=null){
						fstream.close();
					}
					//deleting file here
					if(file!=null && file.exists()){
						file.delete();
					}
					
				}catch(Throwable tth){
					MktLog.e("[RC] LogObserveScreen ", " unbelieveable exception ", tth);
				}
			}
				
	        res = 	content.toString();
			
		}
		return res;
	}

	
	
	  
	/*
	 * onBackPressed
	 */
	@Override
	public void onBackPressed() {		
		//and of flurry session here
		addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);	
		super.onBackPressed();
	}
	
	
	/**
	 * Here we are removing pending messages of the handler.
	 */
	@Override
	public void onDestroy(){
		
		super.onDestroy();
		
		// The null checks in ReadThread and in the handler do not cover this field. A read that
		// finishes after this line throws inside run(), and that error is only logged.
		if(messageHandler!=null){
			try{
				// Drops any result still queued from the reader thread, so handleMessage does not
				// touch a destroyed activity.
				messageHandler.removeCallbacksAndMessages(null);
				
			}catch(Throwable th){
				MktLog.e("[RC] LogObserveScreen ", "hndlr removeCallbacksAndMessages", th);
			}
			messageHandler=null;
		}

	}
	
}
