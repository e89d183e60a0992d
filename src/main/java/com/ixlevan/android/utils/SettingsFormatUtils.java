/*
 * Caches one time pattern in a static field, filled lazily on first use or refreshed by
 * updateData. Both methods synchronize on the class.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.ixlevan.android.IxleVanApp;

/**
 * The time pattern that the labels use, 12- or 24-hour as the device is set.
 */
public class SettingsFormatUtils {
    private static String sTimeFormat;

    /** Reads the device's 12/24-hour setting again, after the settings or configuration changed. */
    public static synchronized void updateData(Context context) {
        // On a 24-hour device a quarter past nine in the evening shows as "21:15", otherwise as
        // "9:15 PM".
        sTimeFormat = DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm a";
    }

    public static synchronized String getTimeFormat() {
        if (sTimeFormat == null) {
            // The first read uses the application context, so updateData need not have been called
            // before.
            updateData(IxleVanApp.getContextRC());
        }
        return sTimeFormat;
    }
}
