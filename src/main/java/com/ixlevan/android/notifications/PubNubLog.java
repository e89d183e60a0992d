/*
 * info discards its arguments, while error forwards tag and message to MktLog.e.
 */
package com.ixlevan.android.notifications;

import com.lorsatec.android.logging.MktLog;

public class PubNubLog {
    public static void info(String tag, String message) {
    }

    public static void error(String tag, String message) {
        MktLog.e(tag, message);
    }
}
