/*
 * Static front end for a SIP calling client: it keeps the list of calls, the registration and
 * media managers, and sends every service request the same way (createId, then createIntent with a
 * command, then runRequest). initialize must run first. It refreshes the service helper, builds
 * new managers and starts a repeating registration watchdog timer. That timer counts down the
 * registration expiry and, when it runs out, posts MSG_FORCE_REG to a main-looper handler. A
 * second chain of one-shot timers posts MSG_CHECK_AUDIO_DEVICE_REF to check that audio device
 * reference reports keep arriving; if they stop, it stops the service and reinitializes once
 * disposal is reported. The static flags and counters are read and written from the timer threads,
 * the main-thread handler and callers.
 */
package com.ixlevan.wtl.client;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.media.MediaManagerCallback;
import com.ixlevan.wtl.internal.RcMediaManager;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.internal.RcRegistrationManager;
import com.ixlevan.wtl.internal.RcTelephonyCall;
import com.ixlevan.wtl.service.RcTelephonyServiceCallbackListener;
import com.ixlevan.wtl.service.RcTelephonyServiceHelper;
import com.ixlevan.wtl.service.command.DisposeUacActionCommand;
import com.ixlevan.wtl.service.command.GetAudioDeviceRefCommand;
import com.ixlevan.wtl.service.command.NetworkChangeCommand;
import com.ixlevan.wtl.service.command.NetworkTypeChangeActionCommand;
import com.ixlevan.wtl.service.command.RegisterActionCommand;
import com.ixlevan.wtl.service.command.SendSipMessageActionCommand;
import com.ixlevan.wtl.service.command.SetActiveCallActionCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class PhoneManager {
	static final String TAG = "PhoneManager";
	
	/**
	 * Message codes for handler; timer tasks post them so the actual work runs on the main looper.
	 */
	static final int MSG_FORCE_REG = 1;
	static final int MSG_CHECK_AUDIO_DEVICE_REF = 2;
	
	
	// watch dog timer interval 5 seconds
	static final int watchdog_interval = 5;
	private static Timer  check_reg_timer = null;
	static long watchdog_tick = 0;
	/**
	 * Both hold SystemClock.elapsedRealtime() milliseconds; their difference, in whole seconds, is
	 * subtracted from the registration expiry on each watchdog run.
	 */
	static long previous_tick = 0;
	static long current_tick = 0;
	
	
	// check whether there is any abnormal Audio Device Ref
	private static Timer check_audio_ref_timer = null;
	/**
	 * Number of GetAudioDeviceRef requests not yet answered: each request made during a call adds
	 * one, each report through setAudioDeviceRef subtracts one (never below 0), and a value above
	 * 5 triggers a restart.
	 */
	static int unnormal_audio_device_ref_time = 0;
	/**
	 * False from the moment a reference request is sent until setAudioDeviceRef reports back; an
	 * idle check that still finds it false restarts the service.
	 */
	static boolean heartbeat = true;
	
	/**
	 * Set when a restart is needed while a call is still live, so the restart waits until no call
	 * is left.
	 */
	static boolean to_force_reboot = false;
	/**
	 * True between stopping the service in rebootTelephonyService and calling ReInitUAC, while the
	 * checks poll WtlInstance.IsPhoneManageDisposed().
	 */
	static boolean wait_for_phoneManage_dispose = false;
	
	/**
	 * Bound to the main looper, so the Timer threads never run the check or register logic
	 * themselves.
	 */
	static Handler handler =  new Handler(Looper.getMainLooper())  
	{
		 @Override
         public void handleMessage(Message msg)
         {
			 switch (msg.what) {
		        case MSG_CHECK_AUDIO_DEVICE_REF:
		    		{
		    			// Here a call counts as live unless it is FINISHED or TERMINATED, which is
		    			// wider than activeCalls(); a call in INITIAL state also defers a restart.
		    			int activeCalls = 0;
		    			for (TelephonyCall c : calls()) {
		    				if ((c.state() != CallState.FINISHED) &&
		    					(c.state() != CallState.TERMINATED))
		    				{
		    					activeCalls ++;
		    				}
		    			}
		    	            
		    			// A deferred restart is retried every 4 s until no live call is left.
		    			if (to_force_reboot)
		    			{
		    				if (activeCalls > 0)
		    				{
		    					/* FW audio 0 reference  is detected; will force to reboot it when there is no active call */
		    					startCheckAudioDeviceRefLongTimer();
		    				}
		    				else
		    				{
		    					rebootTelephonyService();
		    					startCheckAudioDeviceRefLongTimer();
		    				}
		    			}
		    			else if (wait_for_phoneManage_dispose && WtlInstance.IsPhoneManageDisposed())
		    			{
		    				WtlInstance.setPhoneManageDisposed(false);
		    				ReInitUAC();
		    				wait_for_phoneManage_dispose = false;
		    			}
		    			else
		    			{
		    				// Still waiting for disposal, so keep polling. The branches below may
		    				// reschedule too, but each reschedule cancels the pending timer, so
		    				// only one check is ever queued.
		    				if (wait_for_phoneManage_dispose)
		    				{
		    					startCheckAudioDeviceRefLongTimer();
		    				}
		    				
		    				// Trace with a live call and no replies: the short timer sets 2; the
		    				// checks at 1, 5, 9 and 13 s raise it to 3, 4, 5 and 6; the check at
		    				// 17 s sees 6 > 5 and restarts.
		    				if (unnormal_audio_device_ref_time > 5)
		    				{
		    					Logger.d("PhoneManager To restart the PhoneManager unnormal_audio_device_ref_time=" + unnormal_audio_device_ref_time + " activeCalls=" +activeCalls);
		    					if (activeCalls > 0)
			    				{
		    						to_force_reboot = true;
			    					startCheckAudioDeviceRefLongTimer();
			    				}
			    				else
			    				{
		    						rebootTelephonyService();
		    						startCheckAudioDeviceRefLongTimer();
			    				}
		    				}
			    			else if (activeCalls > 0)
		    				{
		    					heartbeat = false;
		    					unnormal_audio_device_ref_time ++;
		    						
		    					int requestId = serviceHelper.createId();
		    					Intent i = serviceHelper.createIntent(WtlInstance.getContext(), new GetAudioDeviceRefCommand(), requestId);
		    					serviceHelper.runRequest(requestId, i);
		    					
		    					startCheckAudioDeviceRefLongTimer();
		    		    	}
			    			else if (unnormal_audio_device_ref_time > 0)
			    			{
		    					heartbeat = false;
		    					
		    					int requestId = serviceHelper.createId();
		    					Intent i = serviceHelper.createIntent(WtlInstance.getContext(), new GetAudioDeviceRefCommand(), requestId);
		    					serviceHelper.runRequest(requestId, i);
		    					
		    					startCheckAudioDeviceRefLongTimer();
		    					
		    					unnormal_audio_device_ref_time--;
		    		    	}
			    			else if (!heartbeat)
		    		    	{
			    				Logger.d("PhoneManager To restart the PhoneManager. No hear beat is detected. unnormal_audio_device_ref_time=" + unnormal_audio_device_ref_time + " activeCalls=" +activeCalls);
			        			
	        					WtlInstance.getServiceHelper().stop();   
	        					
	        					if (activeCalls > 0)
	        					{
	        						to_force_reboot = true;
	            					startCheckAudioDeviceRefLongTimer();
	        					}
	        					else
	        					{
		        					rebootTelephonyService();
		        					startCheckAudioDeviceRefLongTimer();
	        					}
		    				}
		    			}
		    			
		    			
		    			break;
		    		}
		        case MSG_FORCE_REG:
		        	// Without an initialized instance and context no Register command is sent; the
		        	// watchdog has already reset the expiry to 120, so the next attempt comes when
		        	// that runs out again.
		        	if (WtlInstance.isInitialized() && WtlInstance.getContext() != null) 
		    	    {
		    	    	int requestId = WtlInstance.getServiceHelper().createId();
		    	        Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(), new RegisterActionCommand(), requestId);
		    	        WtlInstance.getServiceHelper().runRequest(requestId, intent);
		    	    }
		    	    else
		    	    {
		    	    	Logger.d("PhoneManager" + "why if (WtlInstance.isInitialized() && WtlInstance.getContext() != null)==false??????????");
		    	    }
		        	
		        	break;
		        default:
		        	break;
			 }

			 super.handleMessage(msg);
		 }  
	};
		
	/**
	 * setIncomingCall-style listeners for SIP messages; addNewMessageCallbacks skips null and
	 * duplicates.
	 */
	private static List<OnNewMessageCallback> newMessageCallbacks = new ArrayList<OnNewMessageCallback>();
	/**
	 * Live call list. It is changed only by createCall, removeCall and ReInitUAC. calls() hands
	 * out copies.
	 */
	private static ArrayList<TelephonyCall> calls = new ArrayList<TelephonyCall>();
	private static RcRegistrationManager registrationManager = new RcRegistrationManager();
	private static RcMediaManager mediaManager = new RcMediaManager();
	private static boolean isIngoringIncomingCalls = false;
	public static final int MAX_CALLS = 3;
	/**
	 * Last id sent through setActiveCall. It starts at 0 and is not reset here, so only a change
	 * of id produces a SetActiveCall command.
	 */
	private static long activeCallId;
	/**
	 * Taken at class load and replaced in initialize. The dispose callback sets it to null, so
	 * initialize must run again before any method here that sends a request.
	 */
	private static RcTelephonyServiceHelper serviceHelper = WtlInstance.getServiceHelper();
	
	public static boolean isIngoringIncomingCalls() {
		return isIngoringIncomingCalls;
	}
	
	/**
	 * Switching ignoring off replays the incoming calls that arrived meanwhile: those still
	 * INITIAL and not processed go through onIncomingCallHandler again.
	 */
	public static void setIngoringIncomingCalls(boolean arg) {
		PhoneManager.isIngoringIncomingCalls = arg;
		if (!PhoneManager.isIngoringIncomingCalls) {
			for (TelephonyCall call : PhoneManager.calls()) {
				if (call.callInfo().isIncoming() && 
						!call.callInfo().isProcessed() &&
								call.state() == CallState.INITIAL) {
					PhoneManager.onIncomingCallHandler((RcTelephonyCall)call);
				}
			}
		}
	}
	
	/**
	 * A copy, so callers can iterate while calls are created or removed.
	 */
	public static List<TelephonyCall> calls() {
		return new ArrayList<TelephonyCall>(calls);
	}
	
	/**
	 * Only MEDIA_ROUTED, IN_PROGRESS and TALK count; INITIAL or finished calls are left out.
	 */
	public static List<TelephonyCall> activeCalls() {
		List<TelephonyCall> activeCalls = new ArrayList<TelephonyCall>();
		for (TelephonyCall call : PhoneManager.calls()) {
			if (call.state() == CallState.MEDIA_ROUTED || 
					call.state() == CallState.IN_PROGRESS ||
					call.state() == CallState.TALK) {
				activeCalls.add(call);
			}
		}
		
		return activeCalls;
	}
	
	/**
	 * @return current PhoneManager.RegisrationManager object.
	 */
	public static RegistrationManager registrationManager() {
		return PhoneManager.registrationManager;
	}
	
	private static boolean checkMaxCallRestriction() {
		// Size below 3 is required, so at most MAX_CALLS calls exist at once.
		return (PhoneManager.calls.size() < MAX_CALLS);
	}
	
	/**
	 * Create a phone call object.
	 * @return the new call, or null while disposing or when the call limit is reached
	 * @throws RcException
	 */
	public synchronized static TelephonyCall createCall(AccountAuthority account) throws RcException {
		TelephonyCall c = null;
		if (!WtlInstance.isDisposingState() && checkMaxCallRestriction()) {
			c = new RcTelephonyCall(account);
			Logger.d(String.format("Create call #%d", c.getId()));
			// The entry counts toward MAX_CALLS until removeCall drops it.
			PhoneManager.calls.add(c);
		}
		return c;
	}
	
	/**
	 * Remove the phone call object
	 */
	public synchronized static void removeCall(TelephonyCall c) {
		// Removal goes by List.remove(Object); a call not in the list is ignored but still logged.
		PhoneManager.calls.remove(c);
		Logger.d(String.format("Remove call #%d, call size: %d", c.getId(), PhoneManager.calls.size()));
	}
	
	public static void setActiveCall(TelephonyCall call) {
		// Repeated calls for the same call do not send the command again.
		if (PhoneManager.activeCallId != call.getId()) {
			PhoneManager.activeCallId = call.getId();
			int requestId = serviceHelper.createId();
			Intent intent = serviceHelper.createIntent(WtlInstance.getContext(), new SetActiveCallActionCommand(call.getId()), requestId);
			serviceHelper.runRequest(requestId, intent);
		}
	}
	
	public static void sendSipMessage(String to, String message) {
		int requestId = serviceHelper.createId();
		Intent intent = serviceHelper.createIntent(WtlInstance.getContext(), new SendSipMessageActionCommand(to, message), requestId);
		serviceHelper.runRequest(requestId, intent);
	}
	
	public interface OnNewMessageCallback {
		/**
		 * The third argument receives whatever the caller supplies; onNewMessagelHandler passes
		 * its callId there.
		 */
		public void onMessage(String prcHeader, String prcBody, String from);
	}
	
	private static void onIncomingCallHandler(final RcTelephonyCall call) {
		Logger.v("onIncomingCallHandler start");
		
		// Queued on AsyncTask.SERIAL_EXECUTOR, so incoming-call jobs run one after another in
		// arrival order.
		RcTelephonyCall.AsyncCallbacksExecutor processor = new RcTelephonyCall.AsyncCallbacksExecutor();
		processor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable[]{
				new Runnable() {
					@Override
					public void run() {
						call.setIncomingCall(true);
						if (!WtlInstance.isDisposingState())
						{
							// The notification gets the call count at the moment the job runs, not
							// when the call arrived.
							RcPhoneManager.setIncomingCallNotification(call, PhoneManager.calls.size());
							
							if(PhoneManager.isIngoringIncomingCalls())
							{
								Logger.i("ignore incoming calls == true; return");
							}
							else
							{
								TelephonyManager tm = (TelephonyManager) WtlInstance.getContext().getSystemService(Context.TELEPHONY_SERVICE);
								// While the device's own phone is off-hook, only the notification
								// is updated; no IncomingCallCallback sees the call.
								if (tm != null && TelephonyManager.CALL_STATE_OFFHOOK == tm.getCallState()) {
									Logger.i("there is native call; return");
									RcPhoneManager.setIncomingCallNotification(call, PhoneManager.calls.size());
								} else {
									
									if (PhoneManager.registrationManager != null) {
										for (RegistrationManager.IncomingCallCallback incomingCallback : PhoneManager.registrationManager.getIncomingCallCallbacks()) {
											incomingCallback.onCall(call);
										}
									}
									
									Logger.d(String.format("Handled incoming call #%d, from: %s", call.getId(), call.callInfo().from()));
								}
							}
						}
					}
				}
		});
		
		Logger.v("onIncomingCallHandler stop");
	}
	
	private static void onNewMessagelHandler(String prcHeader, String prcBody, String callId) {
		Logger.v("onNewMessagelHandler start");
		for (OnNewMessageCallback callback : newMessageCallbacks) {
			callback.onMessage(prcHeader, prcBody, callId);
		}
		Logger.v("onNewMessagelHandler stop");
	}
	
	public static void addNewMessageCallbacks(OnNewMessageCallback callback) {
		if (callback != null && !newMessageCallbacks.contains(callback)) {
			newMessageCallbacks.add(callback);
		}
	}
	
	public static void removeNewMessageCallback(OnNewMessageCallback callback) {
		newMessageCallbacks.remove(callback);
	}
	
	public static TelephonyCall getTelephonyCallById(long id) {
		TelephonyCall result = null;
		// Searches the live list, not a copy; returns null when no call has the id.
		Iterator<TelephonyCall> it = PhoneManager.calls.iterator();
		while (it.hasNext()) {
			TelephonyCall call = it.next();
			if (call.getId() == id) {
				result = call;
				break;
			}
		}
		return result;
	}
	
	public static void networkChange(boolean networkReachable, int networkType) {
		int requestId = serviceHelper.createId();
		Intent i = serviceHelper.createIntent(WtlInstance.getContext(), new NetworkChangeCommand(networkReachable, networkType), requestId);
		serviceHelper.runRequest(requestId, i);
	}
	
	public static void networkTypeChange(int networkType) {
		int requestId = serviceHelper.createId();
		Intent i = serviceHelper.createIntent(WtlInstance.getContext(), new NetworkTypeChangeActionCommand(networkType), requestId);
		serviceHelper.runRequest(requestId, i);
	}
	
	
	/**
	 * Order matters: the helper is refreshed first because later requests use it. The registration
	 * manager is rebuilt and init'ed. The media manager is replaced, so a callback set through
	 * addMediaManagerCallbacks before this stays on the old object.
	 */
	public static void initialize() {
		Logger.d("Start initialize PhoneManager");
		
		PhoneManager.serviceHelper = WtlInstance.getServiceHelper();
		
		PhoneManager.registrationManager = new RcRegistrationManager();
		
		registrationManager.init();
		
		PhoneManager.mediaManager = new RcMediaManager();
		
		// Cancelling an existing watchdog prevents two timers from counting down the same expiry
		// after a re-initialize.
		if (PhoneManager.check_reg_timer != null)
		{
			PhoneManager.check_reg_timer.cancel();
		}
		
		
		// Both ticks start at now, so the first countdown measures from this point.
		PhoneManager.previous_tick = SystemClock.elapsedRealtime();
		PhoneManager.current_tick = PhoneManager.previous_tick;
		PhoneManager.check_reg_timer = new Timer();
		//run the registration watchdog every watchdog_interval seconds
		PhoneManager.check_reg_timer.schedule(new check_reg_timer_task(), 5*1000, PhoneManager.watchdog_interval*1000);
		Logger.d("PhoneManager JAVA application started " + " a SIP Register watch dog timer, every interval=" + PhoneManager.watchdog_interval + " seconds");
	}
	
	public static void dispose() {
		Logger.d("Start dispose PhoneManager");
		
		
		if (PhoneManager.check_reg_timer != null)
		{
			PhoneManager.check_reg_timer.cancel();
			PhoneManager.check_reg_timer.purge(); 
			PhoneManager.check_reg_timer = null;
		}
		
		if (check_audio_ref_timer != null)
		{
			check_audio_ref_timer.cancel();
			check_audio_ref_timer.purge();
			check_audio_ref_timer = null;
		}
		
		if (PhoneManager.registrationManager != null)
		{
			registrationManager.dispose();
		}
		
		
		int requestId = serviceHelper.createId();
		// The listener is added before the request runs, so the reply cannot be missed. It reacts
		// only to this requestId, then removes itself, stops the service and clears WtlInstance
		// resources.
		serviceHelper.addListener(new RcTelephonyServiceCallbackListener() {
			@Override
			public void onServiceCallback(int id, Intent requestIntent,
					int resultCode, Bundle data) {
				if (requestId == id) {
					serviceHelper.removeListener(this);
					serviceHelper.stop();
					serviceHelper = null;
					WtlInstance.clearResoursces();
				}
			}
		});
		Intent intent = serviceHelper.createIntent(WtlInstance.getContext(),
				new DisposeUacActionCommand(), requestId);
		serviceHelper.runRequest(requestId, intent);
	}
	
	public static void addMediaManagerCallbacks(MediaManagerCallback callback) {
		// Replaces the single callback on the current media manager rather than adding to a list.
		PhoneManager.mediaManager.setMediaManagerCallback(callback);
	}
	
	public static void startAudio(boolean value) {
		PhoneManager.mediaManager.startAudio(value);
	}
	
	public static void stopAudio() {
		PhoneManager.mediaManager.stopAudio();
	}
	
	public static void RegWatchDogTask()
	{
		if (PhoneManager.registrationManager != null && handler != null)
		{
			// During a stack reset previous_tick is not moved, so that time is counted against the
			// expiry on the next run.
			if (RcRegistrationManager.get_sip_statck_reset_status())
			{
				Logger.d("PhoneManager SIP stack is under reseting");
			}
			else
			{
				PhoneManager.current_tick = SystemClock.elapsedRealtime();
				int interval = RcRegistrationManager.getRegExpireInterval();
				// Expiry 0 with the failure flag set counts as not registered: the tick moves
				// forward and nothing is sent. Expiry 0 without that flag falls through,
				// leftInterval comes out negative and a register is forced.
				if (interval == 0 && RcRegistrationManager.get_check_reg_timer_by_fail())
				{
					//not registered: only move the tick forward
					PhoneManager.previous_tick = PhoneManager.current_tick;
					Logger.v("PhoneManager SIP stack is under unRegister status because the SIP unRegister message , or it never sent out SIP Register");
					return;
				}
				
				// Example: expiry 120 and 5003 ms elapsed gives 120 - 5 = 115 stored for the next
				// run. Division truncates, and the sub-second part is dropped each run.
				int leftInterval = interval - (int) ((PhoneManager.current_tick - PhoneManager.previous_tick) / 1000);
				if (leftInterval <= 0)
				{
					//registration expired without being renewed; force a new SIP Register
					RcRegistrationManager.setRegExpireInterval(120);
					if (!RcRegistrationManager.get_check_reg_timer_by_fail())
					{
						Logger.v("PhoneManager why here??? The SIP re-Register function is not working correctly. ");
					}
					else
					{
						Logger.v("PhoneManager why here???  The SIP Register failure is not working correctly");
					}
					handler.sendEmptyMessage(MSG_FORCE_REG);
				}
				else
				{
					RcRegistrationManager.setRegExpireInterval(leftInterval);
				}
				PhoneManager.previous_tick = PhoneManager.current_tick;
			}
		}
		else
		{
			Logger.d("PhoneManager registerationManager or handler is null");
		}
	}
	
	/**
	 * Runs on the Timer thread; only RegWatchDogTask's handler message moves work to the main
	 * looper.
	 */
	static class check_reg_timer_task extends TimerTask { 
		   public void run() { 
			   PhoneManager.watchdog_tick ++;
			   PhoneManager.RegWatchDogTask();
		   }
    }
	
	/**********************************************
	 * 
	 * Check if there is any zero Audio Device Ref 
	 *
	 */
	public static void setAudioDeviceRef(int value) 
    { 
		// The reported value itself is not read; any report counts as a heartbeat and cancels one
		// outstanding request.
		heartbeat = true;
		PhoneManager.unnormal_audio_device_ref_time --;
		if (PhoneManager.unnormal_audio_device_ref_time < 0)
		{
			PhoneManager.unnormal_audio_device_ref_time = 0;
		}
    }
	
	public static void startCheckAudioDeviceRefShortTimer() 
    { 
		//set it to NO heart beat until the audio device reference is reported
		heartbeat = false;
		
		if (PhoneManager.check_audio_ref_timer != null)
		{
			PhoneManager.check_audio_ref_timer.cancel();
		}
		PhoneManager.check_audio_ref_timer = new Timer();
		//one-shot check 1s after triggered
		PhoneManager.check_audio_ref_timer.schedule(new CheckAudioDeviceRegTimer(), 1000);
		
		// Starting at 2 means the first idle check sends a request, and the chain keeps running
		// for at least two checks even with no live call.
		PhoneManager.unnormal_audio_device_ref_time = 2;
		
		Logger.v("PhoneManager Start Audio Device Check Short Timer");
    }
	
	public static void startCheckAudioDeviceRefLongTimer() 
    { 
		if (PhoneManager.check_audio_ref_timer != null)
		{
			PhoneManager.check_audio_ref_timer.cancel();
		}
		// Each call makes a new Timer after cancelling the old one, so at most one check is
		// pending.
		PhoneManager.check_audio_ref_timer = new Timer();
		//one-shot check 4s after triggered
		PhoneManager.check_audio_ref_timer.schedule(new CheckAudioDeviceRegTimer(), 4000);
    }
	
	static class CheckAudioDeviceRegTimer extends TimerTask { 
		   public void run() { 
			   
			   // Posting to the handler moves the check from the timer thread to the main looper.
			   if(handler!=null)
				{
					handler.sendEmptyMessage(MSG_CHECK_AUDIO_DEVICE_REF);
				}
		   }
    }
	
	
	
	private static void rebootTelephonyService() {
		// The deferred-restart flag is cleared because the restart is now under way; completion is
		// detected by the next check through wait_for_phoneManage_dispose.
		PhoneManager.to_force_reboot = false;
		wait_for_phoneManage_dispose = true;
		
		//stop the service; ReInitUAC restarts it once it is disposed
		WtlInstance.getServiceHelper().stop();  
		Logger.v("PhoneManager" + "Waiting for restarting!!!");
	}
	
	
	private static void ReInitUAC() {
		//Trigger Re-INIT
		calls.clear();
		WtlInstance.initialize(WtlInstance.getContext(), true);
		
		PhoneManager.unnormal_audio_device_ref_time = 0;
		PhoneManager.heartbeat = true;
		
		Logger.v("PhoneManager" + "TelephonyService Reboot Done!!!");
	}
}
