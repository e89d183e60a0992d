/*
 * Converts dip values to whole pixels with the system density.
 */
package com.ixlevan.android.utils;

import android.content.res.Resources;

/**
 * Converts between density-independent and real pixels with the screen density of the device.
 */
public class DensityUtils {

    public static int dip2px(float dip) {
        // Adding 0.5 rounds to nearest: 3 dip at density 1.5 gives 4.5 + 0.5, which becomes 5.
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
