package com.ixlevan.android.utils;

import com.ixlevan.android.IxleVanApp;

/**
 * Converts between density-independent and real pixels with the screen density of the device.
 */
public class DensityUtils {

    public static int dip2px(float dip) {
        float density = IxleVanApp.getContextRC().getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    public static int px2dip(float px) {
        float density = IxleVanApp.getContextRC().getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }
}
