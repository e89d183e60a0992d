package com.ixlevan.android.messages;

import com.lorsatec.android.logging.EngLog;

/**
 * Message Refresh Controller determines whether to auto-refresh Msgs.
 */
public class MessageRefreshController {
    // Auto refresh time interval so far: 5 mins
    private static long sMessagesLastRefresh = 0;
    /**
     * 300000 ms is 5 minutes.
     */
    private static final long CONFIG_MESSAGES_AUTO_REFRESH = 300000;

    /**
     * We should only auto refresh when a 5-minute time limit is up. This method
     * determines whether the 5-min time window is up. If up, start refreshing
     * this time.
     * 
     * @return boolean determining whether to refresh in this moment
     */
    public static boolean isTimeUp() {
        // The first call always passes, because sMessagesLastRefresh starts at 0. A call that
        // passes also resets the window, so a call 299999 ms later is refused.
        long cur_time = System.currentTimeMillis();
        boolean isUp = false;
        // if auto refresh time interval expires. Refresh is allowed.
        if (cur_time > sMessagesLastRefresh + CONFIG_MESSAGES_AUTO_REFRESH) {
            // This check-and-set on static state is not synchronized.
            sMessagesLastRefresh = cur_time;
            isUp = true;
        } else {
            EngLog.d(TAG, "Refresh fail : Time limit");
        }

        return isUp;
    }

    private static final String TAG = "[RC]MessageRefreshController";
}
