/*
 * Receives a broadcast and logs its "referrer" string extra under the class tag, taking no other
 * action.
 */
package com.ixlevan.android.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.MktLog;

public class InstallTrackingReceiver extends BroadcastReceiver
{
	private static String	TAG	= "[RC]InstallTrackingReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		MktLog.i(TAG, "onReceive referrer = " + intent.getStringExtra("referrer"));
	}
}
