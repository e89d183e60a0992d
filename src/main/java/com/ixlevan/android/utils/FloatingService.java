/*
 * Runs during a phone call and polls every 500 ms on a background task whether the in-call screen
 * is in front, broadcasting a display or hidden action each time that answer changes. A receiver
 * registered by this same service turns those actions into the application's createView and
 * removeView calls, so the floating view follows the call screen. A second receiver watches
 * phone-state broadcasts and stops the service once the call state becomes idle after differing
 * from the last state seen. onDestroy stops the polling loop, unregisters both receivers and
 * removes the view.
 */
package com.ixlevan.android.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;

import java.lang.reflect.Field;
import java.util.List;

public class FloatingService extends Service {
    private ListenPhoneTask mListenTask = null;
    /**
     * Holds this service so the inner task can send broadcasts through it; it must be set before
     * the task is constructed.
     */
    private FloatingService mServices = null;
    private BroadcastReceiver mPhoneReceiver = null;
    private BroadcastReceiver mTaskReceiver = null;
    /**
     * Last call state seen, first read in onCreate and then updated by PhoneReceiver whenever it
     * does not stop the service.
     */
    private int mStartCallState = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    MktLog.i("[RC]FloatingService", "onCreate");
	    // Assigned before the task is created, because the task constructor already sends a
	    // broadcast through mServices.
	    mServices = this;
	    //start a task which is aimed to listen Phone
	    mListenTask = new ListenPhoneTask();
	    mListenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    
	    //register Call State Receiver
	    mPhoneReceiver = new PhoneReceiver();
	    mTaskReceiver = new TaskReceiver();
	    IntentFilter phonefilter = new IntentFilter(); 
	    phonefilter.addAction("android.intent.action.PHONE_STATE");
	    // Read before the receiver is registered, so the first phone-state broadcast is compared
	    // against the state at service start.
	    mStartCallState = getCallState();
        registerReceiver(mPhoneReceiver,phonefilter);
        
        IntentFilter taskfilter = new IntentFilter();  
        taskfilter.addAction("com.ringcentralapp.android.ACTION_HOME_DIAPLY");    
        taskfilter.addAction("com.ringcentralapp.android.ACTION_HOME_HIDDEN");    
        registerReceiver(mTaskReceiver, taskfilter);
	}

	@Override
	public void onDestroy() {
	    MktLog.i("[RC]FloatingService", "onDestroy()");
	    // Only raises the stop flag; the background loop sees it after its current sleep of up to
	    // 500 ms and then returns.
	    mListenTask.stopTask();
	    mListenTask = null;
	    if (mPhoneReceiver != null) {
	        unregisterReceiver(mPhoneReceiver);
	        mPhoneReceiver = null;
	    }
	    if (mTaskReceiver != null) {
	        unregisterReceiver(mTaskReceiver);
	        mTaskReceiver = null;
	    }
        //remove FloatingView
        IxleVanApp mApp = (IxleVanApp) getApplicationContext();
        mApp.removeView();
	    super.onDestroy();
	}
	
    class ListenPhoneTask extends AsyncTask<Object, Integer, Boolean>{
        private boolean stop = false;
        /**
         * Previous poll result; a broadcast is sent only when a new poll differs from it.
         */
        private boolean lastIsPhone = false;
        
        public ListenPhoneTask() {
            stop = false;
            lastIsPhone = isPhone();
            // Announces the initial state at once, so the view matches the screen even if it never
            // changes; this runs before mTaskReceiver is registered in onCreate.
            sendBroadcast(lastIsPhone);
        }
        
        public void stopTask(){
            stop = true;
        }

        private void sendBroadcast(boolean isPhone) {
            if (isPhone) {
                MktLog.e("[RC]FloatingService", "window displayed");
                mServices.sendBroadcast(new Intent("com.ringcentralapp.android.ACTION_HOME_DIAPLY"));
            } else {
                Log.e("[RC]FloatingService", "window hidden");
                mServices.sendBroadcast(new Intent("com.ringcentralapp.android.ACTION_HOME_HIDDEN"));
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            MktLog.i("[RC]FloatingService", "ListenPhoneTask isStop:"+stop);
            while (stop == false) {
                boolean isPhone = isPhone();
                MktLog.i("[RC]FloatingService", "ListenPhoneTask isPhone:"+isPhone);
                if (lastIsPhone != isPhone) {
                    sendBroadcast(isPhone);
                    lastIsPhone = isPhone;
                }
                try {
                    // Sets the polling interval; an interruption is only logged and the loop goes
                    // on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    MktLog.e("[RC]FloatingService", "error sleep do in background", e);
                }
            }
            
            return true;
        }
        
        public boolean isPhone() {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Above API level 20 the hidden processState field is read by reflection, and failing
            // to reach it yields false.
            if (Build.VERSION.SDK_INT > 20) {
                Field processStateField = null;
                try {
                    processStateField = android.app.ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
                } catch (NoSuchFieldException e) {
                    MktLog.e("[RC]FloatingService", "cant get field processState", e);
                    return false;
                }
                ActivityManager.RunningAppProcessInfo currentInfo = null;
                List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo app : appList) {
                    if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && app.importanceReasonCode == 0) {
                        Integer state = null;
                        try {
                            state = processStateField.getInt(app);
                        } catch (IllegalAccessException e) {
                            MktLog.e("[RC]FloatingService", "cant get state " + app.processName, e);
                            return false;
                        }
                        // The first foreground process with importanceReasonCode 0 and
                        // processState equal to 2 is taken as the front one; the result is true
                        // only if its name is com.google.android.dialer.
                        if (state != null && state == 2) {
                            currentInfo = app;
                            break;
                        }
                    }
                }
                return currentInfo != null && currentInfo.processName.equals("com.google.android.dialer");

            } else {
                // Older levels compare the class name of the first running task's top activity,
                // ignoring case, with two in-call screen names.
                ActivityManager.RunningTaskInfo info = am.getRunningTasks(Integer.MAX_VALUE).get(0);
                String className = info.topActivity.getClassName();
                boolean isPhone = "com.android.incallui.InCallActivity".equalsIgnoreCase(className)
                        || "com.android.phone.InCallScreen".equalsIgnoreCase(className);
                MktLog.v("[RC]FloatingService", "isPhone:" + isPhone + ": className:" + className);
                return isPhone;
            }
        }
    }
   
    class PhoneReceiver extends BroadcastReceiver{  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            int currentState = getCallState();
            // Example: ringing then answered goes from ringing to offhook, which only updates
            // mStartCallState; the later change to idle differs from offhook and stops the
            // service.
            if (currentState != mStartCallState && getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                MktLog.i("[RC]FloatingService", "PhoneReceiver TelephonyManager.CALL_STATE_IDLE");
                stopSelf();
            } else {
                mStartCallState = currentState;
            }
        }  
    }  

    private int getCallState() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState();
    }
    private class TaskReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            IxleVanApp mApp = (IxleVanApp) getApplicationContext();
            // These actions come from ListenPhoneTask.sendBroadcast; display adds the floating
            // view through the application and hidden removes it.
            if ("com.ringcentralapp.android.ACTION_HOME_DIAPLY".equals(action)) {
                mApp.createView();
            } else if("com.ringcentralapp.android.ACTION_HOME_HIDDEN".equals(action)) {
                mApp.removeView();
            }
        }

    }

}
