/*
 * Runs logcat once in dump mode so that the current log buffer is written to a new file in an
 * existing directory, and returns that file's absolute path. It returns null when the directory is
 * null or missing, when storage is not accessible, or when any exception occurs; exceptions are
 * only logged. Storage access is checked twice, once before the file is created and again just
 * before logcat is started.
 */
package com.lorsatec.android.logging.utils;

import android.util.Log;

import com.lorsatec.android.logging.LoggingManager;

import java.io.File;

/**
 * This class allows us to get a logcat dump and store it on storage.
 *
 */
public class LogcatDumper {


    public static String dumpLogcatLogOnStorage(String directoryPathForFileToBeStored) {
        String result = null;
        try {
            if (directoryPathForFileToBeStored != null && LoggingManager.isStorageAccessible()) {
                File dirForFileToBeStored = new File(directoryPathForFileToBeStored);
                if (dirForFileToBeStored != null && dirForFileToBeStored.exists() &&
                        dirForFileToBeStored.isDirectory()) {
                    // The name is the directory, then "/logcatdump.", then a timestamp in
                    // RCTimestamp's millisecond format, then ".logcat". A file that already has
                    // this name is deleted and recreated, so it starts empty.
                    File f = new File(directoryPathForFileToBeStored + "/logcatdump" + "." +
                            RCTimestamp.getCurrentTimestamp() + ".logcat");
                    if (f.exists()) {
                        f.delete();
                    }
                    f.createNewFile();

                    String cmd = "logcat -d -v time -f" + f.getAbsolutePath();
                    Runtime run = Runtime.getRuntime();
                    Process proc = null;
                    if (run != null && LoggingManager.isStorageAccessible()) {
                        proc = run.exec(cmd);
                        if (proc != null) {
                            // Blocks until logcat exits, which "-d" makes it do once the dump is
                            // written. The path is returned after the process ends, without
                            // reading its exit value.
                            proc.waitFor();
                            proc.destroy();
                            result = f.getAbsolutePath();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("[RC]LogcatDumper", "dumpLogcatLogOnStorage: " + e.toString());
        }
        return result;
    }
}
