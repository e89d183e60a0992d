/*
 * Timer task that posts a what=1 message to the owner's timeHandler on each tick, so the progress
 * step runs on that handler's thread rather than the timer thread.
 */
package com.ixlevan.android.utils.ui.widget;

import android.os.Message;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask {
	final RingOutBasHeaderViewBase owner;

	ProgressTimerTask(RingOutBasHeaderViewBase o) {
		owner = o;
	}

	public void run() {
		Message message = owner.timeHandler.obtainMessage();
		message.what = 1;
		owner.timeHandler.sendMessage(message);
	}
}
