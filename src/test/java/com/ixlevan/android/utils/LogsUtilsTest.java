/*
 * Checks the call log's length label, which is built from a length in minutes, and which result
 * codes count as missed or failed.
 */
package com.ixlevan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The call log shows each call's length and marks the missed and failed ones. */
public class LogsUtilsTest {

    @Test
    public void lengthLabelFromMinutes() {
        // Under one minute there is no leading zero: 0.25 minutes is 15 seconds, shown as 0:15.
        // From a minute on, minutes are padded, so 1.5 gives 01:30, and 61 adds an hour field:
        // 01:01:00.
        assertEquals("0:15", LogsUtils.getLengthLabel(0.25f));
        assertEquals("01:30", LogsUtils.getLengthLabel(1.5f));
        assertEquals("01:01:00", LogsUtils.getLengthLabel(61f));
        // A negative length gives 0:00.
        assertEquals("0:00", LogsUtils.getLengthLabel(-3f));
    }

    @Test
    public void missedOrFailedByResultCode() {
        // 177 and 269 count as missed or failed, while 178 and the unknown 9999 do not.
        assertTrue(LogsUtils.isEventMissedOrFailed(177));
        assertTrue(LogsUtils.isEventMissedOrFailed(269));
        assertFalse(LogsUtils.isEventMissedOrFailed(178));
        assertFalse(LogsUtils.isEventMissedOrFailed(9999));
    }
}
