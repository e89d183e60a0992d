/*
 * Holds one global leave-app flag; a stop while it is set resets the Do Not Disturb closed status
 * once and clears the flag.
 */
package com.lorsatec.android.activity;

import android.content.Context;

import com.ixlevan.android.utils.DndManager;

public class RCMForegroundStatus
{
	private static boolean gIsLeaveApp = false;

	public static void setLeaveAppStatuse(boolean isLeave)
	{
		gIsLeaveApp = isLeave;
	}

	public static void setDNDClosedStatusToNotClosed(Context context)
	{
		if (gIsLeaveApp)
		{
			gIsLeaveApp = false;
			DndManager.getInstance().setDNDClosedStatus(context, 0);
		}
	}
}
