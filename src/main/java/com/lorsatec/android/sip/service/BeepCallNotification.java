/*
 * Beeps repeatedly on the main looper while active. startBeep posts an immediate message. Each
 * handled message plays a tone and reposts itself 2500 ms later while isUsed is true. stopBeep
 * only clears the flag, so the chain ends at its next message.
 */
package com.lorsatec.android.sip.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.ToneGeneratorUtils;

/**
 * This class is responsible for 2nd call notification
 * every 2,5 sec. 
 *
 */
class BeepCallNotification {
	private ToneGeneratorUtils m_toneGenerator = null;	
	private Handler m_notificator = null;
	private boolean isUsed = false;
	
	protected BeepCallNotification(Context ctx) 
	{
		// voice call stream, half volume
		m_toneGenerator = new ToneGeneratorUtils(ctx, 0, 50);
		m_notificator = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				MktLog.w("[RC]BeepCallNotification", "m_notificator : BEEP");
				if (msg.what == 0) {
					beepMaker();
				}
			}
		};
	}
	
	public synchronized void startBeep() 
	{
		MktLog.w("[RC]BeepCallNotification", "startBeep : isUsed: " + isUsed);
		// The flag guard keeps a repeated start from posting a second message chain, which would
		// double the beep rate.
		if (!isUsed) {
			isUsed = true;
			m_notificator.sendEmptyMessageDelayed(0, 0);
		}
	}
	
	public synchronized void stopBeep() 
	{
		MktLog.w("[RC]BeepCallNotification", "stopBeep : isUsed: " + isUsed);
		isUsed = false;
	}
	
	public synchronized boolean isBeeping() 
	{
		return isUsed;
	}
	
	private void beepMaker() 
	{
		if (isUsed) 
		{
			playTone();
			m_notificator.sendEmptyMessageDelayed(0, 2500);
		}
	}
	
    protected void playTone() {
    	if (m_toneGenerator != null)
    		m_toneGenerator.playTone(25, 100);
    }
}
