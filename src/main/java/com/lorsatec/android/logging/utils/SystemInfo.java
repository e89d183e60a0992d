/*
 * Writes a block of "Name: value" lines about the maker, model, OS build, default locale, screen
 * and heap into a log report's writer. The writer is neither flushed nor closed here, and an
 * IOException passes straight to the caller.
 */
package com.lorsatec.android.logging.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * The device section of a log report.
 */
public class SystemInfo {

    public static void writeSystemeInformationIntoBufferedWriter(BufferedWriter writer, Context context) throws IOException {
        writer.write("Manufacturer: " + SystemInfoCollector.getManufacturerName() + "\n");
        writer.write("Model: " + Build.MODEL + "\n");
        writer.write("Device: " + Build.DEVICE + "\n");
        writer.write("Product: " + Build.PRODUCT + "\n");
        writer.write("Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n");
        writer.write("Build: " + Build.DISPLAY + "\n");
        writer.write("Locale: " + Locale.getDefault() + "\n");
        // The screen line is left out when there is no context.
        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            writer.write("Screen: " + dm.widthPixels + "x" + dm.heightPixels + " density " + dm.density + "\n");
        }
        Runtime rt = Runtime.getRuntime();
        // The values are bytes of this process's heap at the moment of writing, so they differ
        // from one report to the next.
        writer.write("Memory: max " + rt.maxMemory() + " total " + rt.totalMemory() + " free " + rt.freeMemory() + "\n");
    }
}
