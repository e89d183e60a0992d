/*
 * Operations and queries on one call. PhoneManager keys its lookup and active-call command on
 * getId and decides which calls are live from state(); other members are left to the
 * implementation, such as RcTelephonyCall.
 */
package com.ixlevan.wtl.client;

import com.ixlevan.wtl.client.media.MediaControls;

public interface TelephonyCall {
	public long INVALID_ID = -1;
	public void answer();
	public void hangUp();
	public void flip(String target);
	public void transfer(String target);
	public void invite(String target, String from);
	public void record(boolean enable);
	public CallInfo callInfo();
	public void subscribeGlobal(TelephonyCallback callback);
	public void subscribe(TelephonyCallback callback);
	public long getId();
	public String getPrcHeader();
	public CallState state();
	public MediaControls getMedia();
	public int getVoiceQualityLevel();
	boolean getVoiceQualityIndicator();
	long getCallStartTime();
}
