/*
 * Loads the native SIP library once, when the class is first initialized. Each SIP operation is a
 * static package-private method that passes its arguments straight to the matching SipLib call and
 * returns any result. The class is never instantiated.
 */
package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.service.command.AsyncCommandResult;

class RcSipWrapper {
	
	/* ======== static members ========*/
    
	static 
	{
	    // Runs before any forwarding method can be called, so the library is loaded before the
	    // first SipLib call.
	    SipLib.loadLibrary("siplib"); // stand-in in stubs/ for the native library
	}

	
	/* ======== private members ========*/
	private static RcSipWrapper instance;
	
	private RcSipWrapper(){
	}
	
	/* ======== native methods ========*/
	static final int initUac(String displayName,
	        								String userName,
	        								String password,
	        								String realm,
	        								String proxyIp,
	        								String proxyTransport) throws WtlException { return SipLib.initUac(displayName, userName, password, realm, proxyIp, proxyTransport); }
	/**
	 * The call object and native pointer are passed through unchanged.
	 */
	static final void invite(String to, String from, int accType, RcTelephonyCall call, long nativePtr) throws WtlException { SipLib.invite(to, from, accType, call, nativePtr); }
	static final void disposeUac() throws WtlException { SipLib.disposeUac(); }
	static final void hangup(long callId) throws WtlException { SipLib.hangup(callId); }
	static final void answer(long callId, int sipCode) throws WtlException { SipLib.answer(callId, sipCode); }
	/**
	 * The result comes back later through the callback, tagged with requestId.
	 */
	static final void hold(long callId, boolean hold, AsyncCommandResult callback, long requestId) throws WtlException { SipLib.hold(callId, hold, callback, requestId); }
	static final void record(long callId, boolean record, AsyncCommandResult callback) throws WtlException { SipLib.record(callId, record, callback); }
	static final void transfer(long callId, String calleeUri) throws WtlException { SipLib.transfer(callId, calleeUri); }
	static final void sendSipMessage(String msgBody, String from) throws WtlException { SipLib.sendSipMessage(msgBody, from); }
	static final void networkChange(boolean available, int type) throws WtlException { SipLib.networkChange(available, type); }
	static final void networkTypeChange(int type) throws WtlException { SipLib.networkTypeChange(type); }
	/**
	 * Returns the int that SipLib.register gives back.
	 */
	static final int register() throws WtlException { return SipLib.register(); }
	static final void unregister() throws WtlException { SipLib.unregister(); }
}
