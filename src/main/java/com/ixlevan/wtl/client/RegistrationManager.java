/*
 * Contract for SIP account registration: register an account with either a completion listener or
 * an incoming-call callback, unregister, and query whether registration is done or in progress.
 * The nested interfaces are the callbacks it reports through. PhoneManager goes through
 * getIncomingCallCallbacks for each incoming call it passes on, so every listed callback sees that
 * call.
 */
package com.ixlevan.wtl.client;

import java.util.List;

public interface RegistrationManager {
	
	void addIncomingCallCallbacks(IncomingCallCallback callback);
	List<RegistrationManager.IncomingCallCallback> getIncomingCallCallbacks();
	
	void register(AccountAuthority account, OnRegisterListener listener);
	void register(AccountAuthority account, IncomingCallCallback callback);
	
	void unregister(OnUnregisterListener listener);
	void unregister();

	void setRegistrationCallback(RegistrationCallback callback);
	void setOnRegistredListener(OnRegisterListener listener);
	
	boolean isRegistred();
	boolean isRegistrationInProgress();
	
	public interface IncomingCallCallback {
		public void onCall(TelephonyCall call);
	}
	
	public interface OnRegisterListener {
		public void onRegisterComplete();
	}
	
	public interface OnUnregisterListener {
		public void onUnregisterComplete();
	}
	
	public interface RegistrationCallback {
		public void onRegistrationSuccess(int expirePeriod);
		public void onRegistrationFailed(int code, String reason);
	}
}
