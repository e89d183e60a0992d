/*
 * Remembers the action of the latest broadcast this receiver gets in one static field shared by
 * all instances, and getStateMessage maps that action to a localized storage error message.
 */
package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.MktLog;
import com.ringcentralapp.android.R;

/**
 * Tracks the last reported storage state.
 *
 */
public class StorageStateReceiver extends BroadcastReceiver {

	/**
	 * Starts as "unknown", so until a broadcast arrives getStateMessage falls through to the
	 * generic message.
	 */
	private static String lastState = "unknown";

	public StorageStateReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MktLog.i("[RC] StorageStateReceiver", "Storage state changed to " + intent.getAction() + ", was "
				+ lastState);
		lastState = intent.getAction();
	}

	public static String getStateMessage(Context context) {
		// Only the unmounted and removed actions get their own text; any other action yields the
		// generic message.
		if (lastState.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
			return context.getString(R.string.messages_storage_error_unmounted);
		} else if (lastState.equals(Intent.ACTION_MEDIA_REMOVED)) {
			return context.getString(R.string.messages_storage_error_removed);
		} else {
			return context.getString(R.string.messages_storage_error);
		}
	}
}
