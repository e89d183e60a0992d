/*
 * Static logging shortcuts that mark every entry as ENGINEERING type and pick the level by method
 * name before handing it to the inherited log. A null tag or message drops the call silently, as
 * does a null throwable in the three-argument e.
 */
package com.lorsatec.android.logging;

import android.util.Log;

public class EngLog extends RCLog {

    public static void d(final String tag, final String msg) {

        if (tag == null || msg == null) {
            return;
        }

        log(tag, msg, LogItem.LogLevel.DEBUG, LogItem.LogType.ENGINEERING);
    }

    public static void e(final String tag, final String msg) {

        if (tag == null || msg == null) {
            return;
        }

        log(tag, msg, LogItem.LogLevel.ERROR, LogItem.LogType.ENGINEERING);
    }

    public static void e(final String tag, final String msg, final Throwable t) {

        if (tag == null || t == null || msg == null) {
            return;
        }

        // The stack trace is appended to the message after a space, so it is written as one ERROR
        // entry.
        log(tag, msg + " " + Log.getStackTraceString(t), LogItem.LogLevel.ERROR, LogItem.LogType.ENGINEERING);
    }

    public static void i(final String tag, final String msg) {

        if (tag == null || msg == null) {
            return;
        }

        log(tag, msg, LogItem.LogLevel.INFORMATION, LogItem.LogType.ENGINEERING);
    }

    public static void v(final String tag, final String msg) {

        if (tag == null || msg == null) {
            return;
        }

        log(tag, msg, LogItem.LogLevel.VERBOSE, LogItem.LogType.ENGINEERING);
    }

    public static void w(final String tag, final String msg) {

        if (tag == null || msg == null) {
            return;
        }

        log(tag, msg, LogItem.LogLevel.WARNING, LogItem.LogType.ENGINEERING);
    }

}
