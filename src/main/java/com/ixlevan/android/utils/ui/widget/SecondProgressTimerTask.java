/*
 * Same tick as the first-phase task, a what=1 message to timeHandler, but endSendingMessage
 * schedules it every 20 ms to finish the bar quickly.
 */
package com.ixlevan.android.utils.ui.widget;

import android.os.Message;

import java.util.TimerTask;

class SecondProgressTimerTask extends TimerTask {
	final RingOutBasHeaderViewBase owner;

	SecondProgressTimerTask(RingOutBasHeaderViewBase o) {
		owner = o;
	}

	public void run() {
		Message message = owner.timeHandler.obtainMessage();
		message.what = 1;
		owner.timeHandler.sendMessage(message);
	}
}
