/*
 * Finds, lists, prunes and deletes the zipped logs in the log folder. Every lookup goes through
 * getThePathToTheLogsDirectory, which also creates the folder, and through listZips, which filters
 * by name and sorts newest first. The latest-log getters and maintainLogsDir depend on that order.
 * A missing or uncreatable folder shows up as null, and an unreadable one as an empty list.
 */
package com.lorsatec.android.logging.utils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The logs folder on the external storage and the zipped logs in it, named
 * "Application|Service.Crash|Runtime.<timestamp>.zip" by the logging manager.
 */
public class LogFilesUtils {
    private static final String TAG = "[RC]LogFilesUtils";
    /** How many zipped logs the folder keeps; older ones are deleted. */
    static final int MAX_ZIPPED_LOGS = 10;

    /** The logs folder, made when missing; null when it can't be made. */
    public static String getThePathToTheLogsDirectory() {
        String path = FileUtils.getSDPathLogs();
        return checkTheFolder(path) ? path : null;
    }

    /** Makes the folder when missing; true when it is there. */
    public static boolean checkTheFolder(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        // mkdirs is tried only when no directory exists. A plain file at the path makes mkdirs
        // fail, so the result is false.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static String getPathToTheFileBySpecifiedName(String name) {
        String dir = getThePathToTheLogsDirectory();
        // Returns null when there is no folder or no name. The folder is created as a side effect.
        return dir == null || name == null ? null : new File(dir, name).getAbsolutePath();
    }

    /** The names of the zipped logs, the newest first; null when there is no logs folder. */
    public static String[] getListOfLogs() {
        File[] zips = listZips(null);
        if (zips == null) {
            return null;
        }
        String[] names = new String[zips.length];
        for (int i = 0; i < zips.length; i++) {
            names[i] = zips[i].getName();
        }
        return names;
    }

    public static String getTheLatestCrashLog() {
        // The prefix matches the start of the name, so only Application crash zips count, not
        // Service ones.
        return latest("Application.Crash.");
    }

    public static String getTheLatestServiceCrashLog() {
        return latest("Service.Crash.");
    }

    private static String latest(String prefix) {
        File[] zips = listZips(prefix);
        // Index 0 is the newest, by the sort in listZips.
        return zips == null || zips.length == 0 ? null : zips[0].getAbsolutePath();
    }

    /** The zipped logs whose names start with the prefix (any when null), the newest first. */
    private static File[] listZips(final String prefix) {
        String dir = getThePathToTheLogsDirectory();
        if (dir == null) {
            return null;
        }
        File[] zips = new File(dir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                // A null prefix accepts every zip, which getListOfLogs and maintainLogsDir rely
                // on.
                return name.endsWith(".zip") && (prefix == null || name.startsWith(prefix));
            }
        });
        if (zips == null) {
            // listFiles gives null on an I/O error. Returning an empty array here keeps that case
            // apart from a missing folder, which gives null.
            return new File[0];
        }
        Arrays.sort(zips, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a sorts by modification time, newest first, so times 5 and 9
                // put the 9 file first. Equal times fall back to the name, also descending, so the
                // order is always fixed.
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
        return zips;
    }

    public static boolean removeLogFile(String path) {
        // Returns false for a null path or when the delete fails.
        return path != null && new File(path).delete();
    }

    /** Deletes the files that went into a zip. */
    public static void cleanUp(List<String> files) {
        if (files == null) {
            return;
        }
        for (String path : files) {
            // A failed delete is only logged, and the loop goes on with the remaining files.
            if (path != null && !new File(path).delete()) {
                MktLog.w(TAG, "cleanUp: could not delete " + path);
            }
        }
    }

    /** Keeps the newest MAX_ZIPPED_LOGS zipped logs and deletes the rest. */
    public static void maintainLogsDir() {
        File[] zips = listZips(null);
        if (zips == null) {
            return;
        }
        List<File> old = new ArrayList<File>(Arrays.asList(zips));
        // Deletion starts at index MAX_ZIPPED_LOGS in the newest-first list. With 13 zips, indices
        // 10 to 12 (the three oldest) are deleted; with 10 or fewer, nothing is. A failed delete
        // is ignored.
        for (int i = MAX_ZIPPED_LOGS; i < old.size(); i++) {
            old.get(i).delete();
        }
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void smartDelete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first because File.delete fails on a folder that is not empty.
        // listFiles may give null, and then only the file itself is tried.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                smartDelete(child);
            }
        }
        file.delete();
    }
}
