/*
 * Shared sink for MktLog and QaLog: forwards to Logger.newItem only when all four arguments are
 * non-null, and swallows anything it throws, so logging never raises into the caller.
 */
package com.lorsatec.android.logging;

abstract class RCLog
{
	protected static void log(String tag, String msg, LogItem.LogLevel levelL, LogItem.LogType logType)
	{
		if (msg != null && tag != null && levelL != null && logType != null)
		{
		
			try
			{
				Logger.newItem(logType, levelL, tag, msg);
			} catch(Throwable tr){}     
		}
	}
}
