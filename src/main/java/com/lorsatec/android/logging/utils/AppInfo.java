/*
 * Reads the app's PackageInfo and turns it into version strings for the about screen, a one-line
 * mail summary and a log report. A missing package (NameNotFoundException) is treated as empty
 * text throughout rather than as an error.
 */
package com.lorsatec.android.logging.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixlevan.android.IxleVanApp;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The app's version, as the about screen, the logs and the client info show it.
 */
public class AppInfo {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The first three numbers of the version name, "7.2.2" for "7.2.2.8". */
    public static String getTrunctionVersionName() {
        // Uses the app-wide context, so it can be called without one, for instance while the HTTP
        // user agent is built.
        return truncate(getVersionName(IxleVanApp.getContextRC()));
    }

    static String truncate(String versionName) {
        // split takes a regex, so the dot is escaped. A name with three parts or fewer comes back
        // unchanged: "7.2" stays "7.2", and an empty name stays empty.
        String[] parts = versionName.split("\\.");
        if (parts.length <= 3) {
            return versionName;
        }
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    /** The version name, with the version code after it when asked: "7.2.2.8 (702200008)". */
    public static String getBuildVersion(Context context, boolean withCode) {
        PackageInfo info = getPackageInfo(context);
        // With no package info the result is "", even when withCode is set, rather than " (0)". A
        // null name with code 5 gives " (5)".
        if (info == null) {
            return "";
        }
        String name = info.versionName == null ? "" : info.versionName;
        return withCode ? name + " (" + info.versionCode + ")" : name;
    }

    public static String getBuildVersionForAbout(Context context) {
        return getBuildVersion(context, true);
    }

    /** One line for the body of a mail with logs. */
    public static String shortAppInfo(Context context) {
        return context.getPackageName() + " " + getBuildVersion(context, true);
    }

    public static void writeAppInfoIntoBufferedWriter(Context context, BufferedWriter writer) throws IOException {
        PackageInfo info = getPackageInfo(context);
        writer.write("Package: " + context.getPackageName() + "\n");
        writer.write("Version name: " + (info == null ? "" : info.versionName) + "\n");
        writer.write("Version code: " + (info == null ? "" : String.valueOf(info.versionCode)) + "\n");
        if (info != null) {
            // Install and update times are written as raw epoch milliseconds. They are left out
            // entirely when there is no package info.
            writer.write("First installed: " + info.firstInstallTime + "\n");
            writer.write("Last updated: " + info.lastUpdateTime + "\n");
        }
    }
}
