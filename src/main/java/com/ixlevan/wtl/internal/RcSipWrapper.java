package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.service.command.AsyncCommandResult;

/**
 * Static holder for the native SIP entry points. The constructor is private and nothing here
 * creates an instance.
 */
class RcSipWrapper {
	
	/* ======== static members ========*/
    
	static 
	{
	    // The native library has to load before any native method below is called, so it is loaded
	    // when the class loads.
	    System.loadLibrary("siplib");
	}

	
	/* ======== private members ========*/
	private static RcSipWrapper instance;
	
	private RcSipWrapper(){
	}
	
	/* ======== native methods ========*/
	static final native int initUac(String displayName,
	        								String userName,
	        								String password,
	        								String realm,
	        								String proxyIp,
	        								String proxyTransport) throws WtlException;
	static final native void invite(String to, String from, int accType, RcTelephonyCall call, long nativePtr) throws WtlException;
	static final native void disposeUac() throws WtlException;
	static final native void hangup(long callId) throws WtlException;
	static final native void answer(long callId, int sipCode) throws WtlException;
	/**
	 * The request id is passed along so the async result can be matched to the hold request that
	 * started it.
	 */
	static final native void hold(long callId, boolean hold, AsyncCommandResult callback, long requestId) throws WtlException;
	static final native void record(long callId, boolean record, AsyncCommandResult callback) throws WtlException;
	static final native void transfer(long callId, String calleeUri) throws WtlException;
	static final native void sendSipMessage(String msgBody, String from) throws WtlException;
	static final native void networkChange(boolean available, int type) throws WtlException;
	static final native void networkTypeChange(int type) throws WtlException;
	static final native int register() throws WtlException;
	static final native void unregister() throws WtlException;
}
