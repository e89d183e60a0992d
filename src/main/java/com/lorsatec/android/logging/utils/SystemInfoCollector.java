/*
 * Gives the device maker from Build.MANUFACTURER; SystemInfo uses it for its manufacturer line.
 */
package com.lorsatec.android.logging.utils;

import android.os.Build;

/**
 * Facts about the device for the client info sent to the service.
 */
public class SystemInfoCollector {

    public static String getManufacturerName() {
        return Build.MANUFACTURER;
    }
}
