/*
 * Counterpart of MktLog that marks entries as QA items, passing each to RCLog.log with its level:
 * d debug, e error, i information, w warning. A null tag or message, or a null throwable in the
 * three-argument e, drops the call. That e appends a space and the stack trace to the message.
 */
package com.lorsatec.android.logging;

import android.util.Log;

public class QaLog extends RCLog
{
    public static void d(String tag, String msg)
    {
	if (tag != null && msg != null)
	    log(tag, msg, LogItem.LogLevel.DEBUG, LogItem.LogType.QA);
    }

    public static void e(String tag, String msg)
    {
	if (tag != null && msg != null)
	    log(tag, msg, LogItem.LogLevel.ERROR, LogItem.LogType.QA);
    }

    public static void e(String tag, String msg, Throwable ex)
    {
	if (tag != null && ex != null && msg != null)
	    log(tag, msg + " " + Log.getStackTraceString(ex),
		    LogItem.LogLevel.ERROR, LogItem.LogType.QA);
    }

    public static void i(String tag, String msg)
    {
	if (tag != null && msg != null)
	    log(tag, msg, LogItem.LogLevel.INFORMATION, LogItem.LogType.QA);
    }

    public static void w(String tag, String msg)
    {
	if (tag != null && msg != null)
	    log(tag, msg, LogItem.LogLevel.WARNING, LogItem.LogType.QA);
    }

}
