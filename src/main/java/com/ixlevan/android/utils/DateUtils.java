/*
 * Formats moments for log lines and measures how long the refresh token has been in use, reading
 * its creation time from the current user's settings.
 */
package com.ixlevan.android.utils;

import com.ixlevan.android.encryption.CurrentUserSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time labels for the logs, and the age of the sign-in.
 */
public class DateUtils {

    /** The moment as "yyyy-MM-dd HH:mm:ss.SSS" in the device's time zone. */
    public static String getTimeLabel(long time) {
        // A new formatter is made per call, so none is shared between threads, which
        // SimpleDateFormat does not support. Locale.US keeps the digits Western.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
    }

    public static String currentTimeLabel() {
        return getTimeLabel(System.currentTimeMillis());
    }

    /** For an event that comes after the given delay, e.g. "in 60s (2026-12-14 06:01:00.000)". */
    public static String getLabelForEventInTime(long delayMs) {
        // Integer division truncates, so a delay of 1500 ms reads "in 1s".
        return "in " + (delayMs / 1000) + "s (" + getTimeLabel(System.currentTimeMillis() + delayMs) + ")";
    }

    /**
     * How long, in milliseconds, the refresh token had been in use: from its creation to now,
     * 0 when none was created.
     */
    public static long getExpireTime() {
        long created = CurrentUserSettings.getSettings().getRefreshTokenCreateTime();
        // Created 1000 ms ago gives 1000. A clock set back before the creation time would go
        // negative, so it is held at 0.
        return created > 0 ? Math.max(0, System.currentTimeMillis() - created) : 0;
    }
}
