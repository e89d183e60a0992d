/*
 * Static logging calls that mark each entry as a MARKET item and hand it through RCLog to Logger.
 * Each method's letter names its level: d debug, e error, i information, v verbose, w warning. A
 * call is dropped without logging if the tag or message is null, or if the Throwable is null in
 * the overloads that take one. Those overloads append a space and the full android.util.Log stack
 * trace to the message, while e(tag, ex) logs the trace alone.
 */
package com.lorsatec.android.logging;

import android.util.Log;

public class MktLog extends RCLog
{
    public static void d(String tag, String msg)
    {
    	if (tag != null && msg != null)
    		log(tag, msg, LogItem.LogLevel.DEBUG, LogItem.LogType.MARKET);
    }
    
    /**
     * Example: msg "sync failed" with an exception logs "sync failed " followed by its trace; a
     * null exception logs nothing at all.
     */
    public static void d(String tag, String msg, Throwable ex)
    {
    	if (tag != null && ex != null && msg != null)
    		log(tag, msg + " " + Log.getStackTraceString(ex), LogItem.LogLevel.DEBUG, LogItem.LogType.MARKET);
    }
    
    public static void e(String tag, String msg)
    {
    	if (tag != null && msg != null)
    		log(tag, msg, LogItem.LogLevel.ERROR, LogItem.LogType.MARKET);
    }

    public static void e(String tag, String msg, Throwable ex)
    {
    	if (tag != null && ex != null && msg != null)
    		log(tag, msg + " " + Log.getStackTraceString(ex), LogItem.LogLevel.ERROR, LogItem.LogType.MARKET);
    }
    
    public static void e(String tag, Throwable ex)
    {
    	if (tag != null && ex != null)
    		log(tag, Log.getStackTraceString(ex), LogItem.LogLevel.ERROR, LogItem.LogType.MARKET);
    }
    
    public static void i(String tag, String msg)
    {
    	if (tag != null && msg != null)
    		log(tag, msg, LogItem.LogLevel.INFORMATION, LogItem.LogType.MARKET);
    }
    
    public static void i(String tag, String msg, Throwable ex)
    {
    	if (tag != null && ex != null && msg != null)
    		log(tag, msg + " " + Log.getStackTraceString(ex), LogItem.LogLevel.INFORMATION, LogItem.LogType.MARKET);
    }
    
    public static void v(String tag, String msg)
    {
    	if (tag != null && msg != null)
    		log(tag, msg, LogItem.LogLevel.VERBOSE, LogItem.LogType.MARKET);
    }
    
    public static void w(String tag, String msg)
    {
    	if (tag != null && msg != null)
    		log(tag, msg, LogItem.LogLevel.WARNING, LogItem.LogType.MARKET);
    }
    
    public static void w(String tag, String msg, Throwable ex)
    {
    	if (tag != null && ex != null && msg != null)
    		log(tag, msg + " " + Log.getStackTraceString(ex), LogItem.LogLevel.WARNING, LogItem.LogType.MARKET);
    }
}
