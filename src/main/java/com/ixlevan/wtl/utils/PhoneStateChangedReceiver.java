/*
 * Watches phone call-state broadcasts, puts every ongoing call that is not already held on hold
 * when the device goes off-hook during such calls, and passes each new state to registered
 * listeners. The constructor seeds the previous state from the telephony service. Each onReceive
 * compares against it and then replaces it, so only transitions trigger work.
 */
package com.ixlevan.wtl.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.service.command.AsyncCommandResult;

import java.util.ArrayList;
import java.util.List;

public class PhoneStateChangedReceiver extends BroadcastReceiver{
	// Constants
	private static final String sf_CALL_STATE_IDLE = "Idle";
	private static final String sf_CALL_STATE_OFFHOOK = "OffHook";
	private static final String sf_CALL_STATE_RINGING = "Ringing";

	public interface OnPhoneStateListener{
		public void onPhoneStateChanged(int state);
	}
	/**
	 * Static, so listeners are shared by every receiver instance and stay registered until
	 * removed.
	 */
	static private List<OnPhoneStateListener> stateListeners = new ArrayList<OnPhoneStateListener>();
	/**
	 * The device telephony manager
	 */
	private TelephonyManager m_telefMng = null;
	/**
	 * Last phone state
	 */
	int m_prevState = -1;
	/**
	 * Reading the current state here keeps the first broadcast from counting as a change when the
	 * call state has not moved; without a telephony service m_prevState stays -1.
	 */
	public PhoneStateChangedReceiver() {
		m_telefMng = (TelephonyManager)WtlInstance.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if(m_telefMng!=null)
			m_prevState = m_telefMng.getCallState();
	}
	
	private String getPhoneState(int _state){
		// Any value outside the three telephony states, including the -1 used when no telephony
		// service exists, is labelled "Unknown".
		String aux = "Unknown";
		switch(_state){
			case TelephonyManager.CALL_STATE_IDLE: aux = sf_CALL_STATE_IDLE;break;
			case TelephonyManager.CALL_STATE_OFFHOOK: aux = sf_CALL_STATE_OFFHOOK;break;
			case TelephonyManager.CALL_STATE_RINGING: aux = sf_CALL_STATE_RINGING;break;
		}
		return aux;
	}
	

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		int state = -1;
		if(m_telefMng!=null)
			state = m_telefMng.getCallState();
			
		boolean haveActiveCall = PhoneManager.calls().size()>0;
		Logger.d("PhoneStateChangedReceiver: State: "+getPhoneState(state)+", have active calls : "+haveActiveCall);
		if(state != m_prevState && haveActiveCall){
			// Only the off-hook state triggers holding, and each call is checked first so held
			// calls get no second hold command.
			if(state==TelephonyManager.CALL_STATE_OFFHOOK
					){
				Logger.i("PhoneStateChanged(OFFHOOK|RINGING) call");
				List<TelephonyCall> _calls = PhoneManager.calls();
				for(TelephonyCall _call: _calls){
					if(!(_call.getMedia().isHold())) _call.getMedia().setHold(true, new AsyncCommandResult());
				}
			}
			Logger.i("PhoneStateChangedReceiver: State changed from: "+getPhoneState(m_prevState)+ " to: "+getPhoneState(state));
		}
		// Listeners hear every transition, even when there are no active calls.
		if(state != m_prevState){
			for(OnPhoneStateListener l: stateListeners){
				l.onPhoneStateChanged(state);
			}
		}
		m_prevState = state;
	}
	
	static public void addListener(OnPhoneStateListener l){
		// Null and already registered listeners are ignored, so each listener is called once per
		// change.
		if(l!=null && !stateListeners.contains(l))
			stateListeners.add(l);
	}
	static public void removeListener(OnPhoneStateListener l){
		stateListeners.remove(l);
	}
}
