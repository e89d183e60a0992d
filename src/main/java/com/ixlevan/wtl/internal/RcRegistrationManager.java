/*
 * Drives SIP account registration: the public register and unregister methods queue
 * InitUacActionCommand, RegisterActionCommand and UnregisterActionCommand requests through
 * WtlInstance's service helper. The private static handlers receive the outcomes, fire the
 * one-shot listeners and the general RegistrationCallback, and update shared state. Nearly all
 * state is static, so every instance shares the registered flag, listeners, incoming-call list and
 * retry timing. A success derives the next re-register interval from the expiry. Listed SIP
 * failures retry a register on the main-thread handler with a doubling delay. A fatal error stops
 * and reinitializes the stack after one second and ignores failures until that runs.
 */
package com.ixlevan.wtl.internal;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.client.TelephonyConstants;
import com.ixlevan.wtl.service.command.InitUacActionCommand;
import com.ixlevan.wtl.service.command.RegisterActionCommand;
import com.ixlevan.wtl.service.command.UnregisterActionCommand;
import com.ixlevan.wtl.utils.InternetConnection;

import java.util.ArrayList;
import java.util.List;

public class RcRegistrationManager implements RegistrationManager {

	/* ======== constants ========*/
	private static final int FATAL_ERROR_MORE_SOCKET = 70500;
	
	
	/* ======== static members ========*/
	private static String TAG = RcRegistrationManager.class.getSimpleName();

    /**
     * Set only by the outcome handlers and cleared by dispose; it is true once a success reports a
     * positive expiry.
     */
    private static boolean isRegistred;
    private static boolean isRegistrationInProgress;
    
    /**
     * Shared by every instance; register and addIncomingCallCallbacks skip null callbacks and ones
     * already in the list.
     */
    private static List<IncomingCallCallback> incomingCallCallbacks = new ArrayList<RegistrationManager.IncomingCallCallback>();

    /**
     * registerCallback and unregisterCallback are one-shot and are cleared after firing, while
     * registrationCallbacks stays set and hears every outcome.
     */
    private static RegistrationCallback registrationCallbacks;
    private static OnRegisterListener registerCallback;
    private static OnUnregisterListener unregisterCallback;
    /**
     * Runs the retry and reset runnables on the main thread, and is also the lock held while the
     * one-shot listeners are called on success.
     */
    static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Last retry delay in milliseconds; zero makes the next failure start the backoff at 2000.
     */
    private static int resendDelay;
    
    private static int last_reg_errorCode;
    private static String last_reg_reason;
    
    /**
     * True while the registration timer should treat the account as failed or unregistered; only a
     * success with a positive expiry clears it.
     */
    private static boolean check_reg_timer_by_fail = true;  //fail register
    
    /**
     * Same unit as the expiry passed to onRegisterSuccessHandler; it is set to 150 after a failure
     * and 0 by unregister().
     */
    private static int reg_exipre_interval = 0;
    
    private static long last_reg_fail_tick = 0;
    
    /**
     * True from a fatal error until the delayed reinitialize runs; while it is set,
     * onRegisterationFailedHandler returns at once.
     */
    private static boolean sip_stack_reseting = false;
    
    private static Object FailedRegisterLock = new Object();
    
    
    /**
     * These two fields are stored on every call to register(authority, callback), even when
     * nothing is queued.
     */
    AccountAuthority useraccount = null;
    IncomingCallCallback userIncomingCallCallback = null;
    
	/* ======== public methods ========*/

    public void register(AccountAuthority authority, IncomingCallCallback callback) {
    	useraccount = authority;
    	userIncomingCallCallback = callback;
    	
        // Nothing is queued unless WtlInstance is initialized, though the fields above are already
        // overwritten.
        if (WtlInstance.isInitialized()) {
            // setup callbacks
            if (callback != null && !incomingCallCallbacks.contains(callback)) {
                incomingCallCallbacks.add(callback);
            }
            // perform initialization
            int requestId = WtlInstance.getServiceHelper().createId();
            // Queues account initialization ahead of the register request, each under a fresh
            // request id.
            Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                    new InitUacActionCommand(authority), requestId);
            WtlInstance.getServiceHelper().runRequest(requestId, intent);
            // register
            requestId = WtlInstance.getServiceHelper().createId();
            intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                    new RegisterActionCommand(), requestId);
            WtlInstance.getServiceHelper().runRequest(requestId, intent);
            
            Logger.d("First launch mode: false");
        }
    }

    /**
     * Same two-request sequence, but with no initialization check and no incoming-call list; the
     * listener replaces any pending one and fires on the first success with a positive expiry.
     */
    public void register(AccountAuthority authority, OnRegisterListener onSuccessListener) {

        RcRegistrationManager.registerCallback = onSuccessListener;

        int requestId = WtlInstance.getServiceHelper().createId();
        Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                new InitUacActionCommand(authority), requestId);
        WtlInstance.getServiceHelper().runRequest(requestId, intent);

        requestId = WtlInstance.getServiceHelper().createId();
        intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                new RegisterActionCommand(), requestId);
        WtlInstance.getServiceHelper().runRequest(requestId, intent);
        
        Logger.d("First launch mode: false");
    }

    /**
     * Zeroes the interval and sets the failed-timer flag before queuing; the null listener
     * discards any pending unregister listener.
     */
    public void unregister() {
    	reg_exipre_interval = 0;
    	check_reg_timer_by_fail = true;
    	
        unregister(null);
    }

    public boolean isRegistred() {
        return isRegistred;
    }
    
    /**
     * Static form of isRegistred that also logs the state.
     */
    public static boolean isSIPStackReady(){
    	if(isRegistred){
    		Logger.d("SIP stack is ready");
    	}else{
    		Logger.d("SIP stack is not ready");
    	}
    	
    	return isRegistred;
    }

    public boolean isRegistrationInProgress() {
        return isRegistrationInProgress;
    }
    
    public void unregister(OnUnregisterListener onSuccessListener) {
    	
    	// This listener fires once, on a success with zero expiry or on any failure outside a
    	// reset.
    	RcRegistrationManager.unregisterCallback = onSuccessListener;

        int requestId = WtlInstance.getServiceHelper().createId();
        Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                new UnregisterActionCommand(), requestId);
        WtlInstance.getServiceHelper().runRequest(requestId, intent);
    }

    public void setRegistrationCallback(RegistrationCallback registrationCallbacks) {
        RcRegistrationManager.registrationCallbacks = registrationCallbacks;
    }

    public void setOnRegistredListener(OnRegisterListener registerCallback) {
    	RcRegistrationManager.registerCallback = registerCallback;
    }

    public void addIncomingCallCallbacks(IncomingCallCallback callCallback) {
        if (callCallback != null && !incomingCallCallbacks.contains(callCallback)) {
            incomingCallCallbacks.add(callCallback);
        }
    }

    /**
     * Removing a null callback or one not in the list leaves it unchanged.
     */
    public void removeIncomingCallCallback(IncomingCallCallback callCallback) {

            incomingCallCallbacks.remove(callCallback);
    }

    /* ======== internal methods ========*/
    public void dispose() {
    	// Drops both one-shot listeners and the registered flag; the incoming-call list,
    	// RegistrationCallback and timer fields stay as they are.
    	Logger.d("Start dispose RegistrationManager");
    	
    	registerCallback = null;
    	unregisterCallback = null;
    	isRegistred = false;
        
    }

    public void init() {
    	Logger.d("Start initialize RegistrationManager");
    }

    /* ======== access methods ========*/
    public List<IncomingCallCallback> getIncomingCallCallbacks() {
        // Returns the shared list itself, so any change a caller makes affects every instance.
        return incomingCallCallbacks;
    }

    /* ======== helpers methods ========*/
    // These are called by the SIP lib
    
	private static void onRegisterSuccessHandler(int exp_time) {
		// An expiry of zero completes an unregister and a positive one completes a register; each
		// matching listener is called under the handler lock and then cleared.
		Logger.v("onRegisterSuccessHandler start");
		Logger.d("REGISTER success");
		
		if(unregisterCallback != null && exp_time == 0){
			synchronized (handler) {
		        unregisterCallback.onUnregisterComplete();
		        unregisterCallback = null;
	        }
		}
		
		if(registerCallback != null && exp_time > 0){
			synchronized (handler) {
				registerCallback.onRegisterComplete();
				registerCallback = null;
	        }
		}

		if(registrationCallbacks != null){
			registrationCallbacks.onRegistrationSuccess(exp_time);
		}
		    
		// Resetting the delay makes the next failure restart the backoff at two seconds.
		resendDelay = 0;
		isRegistred = exp_time > 0;
    
		if(isRegistred == true){
			check_reg_timer_by_fail = false;
		}else{
			check_reg_timer_by_fail = true;
		}
		
		// Re-registers after 80% of the expiry, or 900 before it runs out when that margin is
		// larger. 3600 gives 720, so 2700; 6000 gives 1200, so 4800; 600 is not above 900, so 480;
		// 0 gives 0.
		int tmp_exp_interval = (int)(exp_time * 0.2); 
		if( tmp_exp_interval <= 900 && exp_time > 900 ){
			reg_exipre_interval = exp_time - 900;
		}else {
			reg_exipre_interval = exp_time - tmp_exp_interval;	//valid for next register
		}
		
		Logger.v("Report to Reg Watchdog with interval=" + reg_exipre_interval);
	    
	    Logger.v("onRegisterSuccessHandler stop");
	}
	
	/**
	 * Any code, not only FATAL_ERROR_MORE_SOCKET, ends in a stack reset; the switch only adds a
	 * log line.
	 */
	private static void on_fatal_error(int err_fatal_code) {
		//Deal with fatal error codes
		switch (err_fatal_code) {
		case FATAL_ERROR_MORE_SOCKET:
			Logger.v("Fatal Error: No more sockets are available. Code="
					+ err_fatal_code);
			break;
		default:
			break;
		}

		Logger.v("Going to reset the SIP stack, due to the Fatal Error Code="
				+ err_fatal_code);
		// Set before stopping, so any failure reported before the reinitialize runs is ignored by
		// onRegisterationFailedHandler.
		sip_stack_reseting = true;

		WtlInstance.getServiceHelper().stop();
		
		// One second later on the main thread, reinitializes WtlInstance with its current context
		// and true, then clears the reset flag.
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	Logger.v("Starting SIP stack");
            	handler.removeCallbacks(this);
            	
            	WtlInstance.initialize(WtlInstance.getContext(), true);
            	sip_stack_reseting = false;
            	
            }
        }, 1000);
	}
	
	private static void onRegisterationFailedHandler(int errorCode, String reason) {
		Logger.v("onRegisterationFailedHandler start");
		
		// During a reset a failure is dropped entirely: no listener call, no retry and no state
		// change.
		if(sip_stack_reseting){
			Logger.v("onRegisterationFailedHandler will not run until sip reset is done");
			return;
		}
		
		// to notify unreg is complete
		if(unregisterCallback != null){
			unregisterCallback.onUnregisterComplete();
			unregisterCallback = null;
		}
		
		if(registrationCallbacks != null){
			registrationCallbacks.onRegistrationFailed(errorCode, reason);
		}
		
    	Logger.w(String.format("REGISTER failure, #error: %d", errorCode));
        // Only these SIP codes schedule a retry; any other code just marks the account
        // unregistered.
        if (errorCode == TelephonyConstants.PJSIP_SERVICE_TIME_OUT || errorCode == TelephonyConstants.PJSIP_SERVICE_UNAVAILABLE
        		|| errorCode == TelephonyConstants.PJSIP_CLIENT_REQUEST_TIME_OUT || errorCode == TelephonyConstants.PJSIP_CLIENT_NOT_FOUND
        		|| errorCode == TelephonyConstants.PJSIP_CLIENT_FORBIDEN || errorCode == TelephonyConstants.PJSIP_CLIENT_BAD_EXT
        		|| errorCode == TelephonyConstants.PJSIP_SERVER_INTERNAL_ERROR || errorCode == TelephonyConstants.PJSIP_SERVER_NOT_IMPLEMENTED
        		|| errorCode == TelephonyConstants.PJSIP_SERVER_BAD_GW || errorCode == TelephonyConstants.PJSIP_BUSY_EVERYWHERE
        		|| errorCode == TelephonyConstants.PJSIP_DECLINE) {

            resendDelay = calculateResendDelay(resendDelay);
            
            Logger.v("RCRegistrationManager: scheduled a new Register with delay(" + resendDelay + ") due to SIP errorCode=" + errorCode);
            
            // With no connection no retry is posted, though resendDelay has already grown.
            if(InternetConnection.isConnected()) {
            	handler.postDelayed(new Runnable() {
            		@Override
            		public void run() {
            			
            			handler.removeCallbacks(this);
            			
		                // Checked when the runnable fires, not when it was posted.
		                if (WtlInstance.isInitialized() && WtlInstance.getContext() != null) {
		                    int requestId = WtlInstance.getServiceHelper().createId();
		                    Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
		                            new RegisterActionCommand(), requestId);
		                    WtlInstance.getServiceHelper().runRequest(requestId, intent);
		                }
            		}
            	}, resendDelay);
            }
        }
        
        // Each failure outside a reset marks the account unregistered and sets the interval to
        // 150, whether or not a retry was posted.
        isRegistred = false;
        
    	check_reg_timer_by_fail = true;
    	reg_exipre_interval = 150;
        
        
        Logger.v("onRegisterationFailedHandler stop");
	}

	/**
	 * Starts at 2000 ms and doubles up to a cap of 60000: 0, 2000, 4000 and so on up to 32000;
	 * then 64000 is cut to 60000, and every later step stays at 60000.
	 */
	private static int calculateResendDelay(int resendDelay) {
        int newDelay;
        // initial
        if(resendDelay == 0) {
            newDelay = 2 * 1000;
        } else {
            newDelay = resendDelay * 2;
            if(newDelay > 60*1000) {
        	newDelay = 60*1000;
            }
        }

        return newDelay;
    }
	
	public static int getRegExpireInterval(){
		return reg_exipre_interval;
	}
	
	/**
	 * Overwrites the interval computed by the handlers until the next outcome sets it again.
	 */
	public static void setRegExpireInterval(int new_interval){
		reg_exipre_interval = new_interval;
	}
	
	public static boolean get_check_reg_timer_by_fail(){
		return check_reg_timer_by_fail;
	}
	
	/**
	 * True only between a fatal error and the delayed reinitialize.
	 */
	public static boolean get_sip_statck_reset_status(){
		return sip_stack_reseting;
	}
}
