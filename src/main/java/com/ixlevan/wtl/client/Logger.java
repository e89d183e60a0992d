package com.ixlevan.wtl.client;

import android.util.Log;

/**
 * Static facade over android.util.Log with one tag, a minimum level and an optional listener that
 * mirrors each message.
 */
public class Logger {

    /**
     * Logger disabled
     */
    public static final int NONE = -1;

    /**
     * Logger level for detailed traces
     */
    public static final int LEVEL_VERBOSE = 1;

    /**
     * Logger level for debug information.
     */
    public static final int LEVEL_DEBUG = 2;

    /**
     * Logger level for information.
     */
    public static final int LEVEL_INFO = 3;

    /**
     * Logger level for warnings.
     */
    public static final int LEVEL_WARNING = 4;

    /**
     * Logger level for errors.
     */
    public static final int LEVEL_ERROR = 5;

    public static final String TAG = "WTL-ANDROID";

    /**
     * Messages below this level are dropped, and NONE drops all. With level LEVEL_INFO, d and v
     * are silent while i, w and e log.
     */
    private static int level = LEVEL_VERBOSE;

    private static OnNewLogMessageListener logMessageListener;

    /**
     * @return current log level
     */
    public static int getLevel() {
        return level;
    }

    /**
     * Set log level for logger.
     *
     * @param level new log level to set
     */
    public static void setLevel(int level) {
        Logger.level = level;
    }


    /**
     * Maps level to the output method. LEVEL_ERROR and unknown values fall through to debug. The
     * name argument is ignored.
     */
    private static void log(int level, String name, String msg) {
        if (level == LEVEL_VERBOSE) {
            v(msg);
        } else if (level == LEVEL_INFO) {
            i(msg);
        } else if (level == LEVEL_WARNING) {
            w(msg);
        } else {
            d(msg);
        }
    }

    /**
     * Send a message with a DEBUG level.
     *
     * @param message message in format string.
     * @param args    arguments for format
     */
    public static void d(String message, Object... args) {
        if (level == NONE || level > LEVEL_DEBUG) {
            return;
        }
        // Formatting is skipped when there are no args, so a message with a literal '%' and no
        // args is safe; with args it must be a valid format string.
        String m = (args.length == 0) ? message : String.format(message, args);
        Log.d(TAG, m);
        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_DEBUG, TAG, m);
        }
    }

    /**
     * Send a message with a VERBOSE level.
     *
     * @param message message in format string.
     * @param args    arguments for format
     */
    public static void v(String message, Object... args) {
        if (level == NONE || level > LEVEL_VERBOSE) {
            return;
        }
        String m = (args.length == 0) ? message : String.format(message, args);
        Log.v(TAG, m);
        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_VERBOSE, TAG, m);
        }

    }

    /**
     * Send a message with an INFO level.
     *
     * @param message message in format string.
     * @param args    arguments for format
     */
    public static void i(String message, Object... args) {
        if (level == NONE || level > LEVEL_INFO) {
            return;
        }
        String m = (args.length == 0) ? message : String.format(message, args);
        Log.i(TAG, m);
        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_INFO, TAG, m);
        }
    }

    /**
     * Send a message with a WARNING level.
     *
     * @param tag       tag category of log message
     * @param msg       log message
     * @param throwable exception to display
     */
    public static void w(String tag, String msg, Throwable throwable) {
        if (level == NONE || level > LEVEL_WARNING) {
            return;
        }
        // The tag is prefixed to the message, since every entry is logged under the single TAG.
        String m = tag + " " + msg;
        Log.w(TAG, m, throwable);
        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_WARNING, TAG, m);
        }
    }

    /**
     * Send a message with a WARNING level.
     *
     * @param message message in format string.
     * @param args    arguments for format
     */
    public static void w(String message, Object... args) {
        if (level == NONE || level > LEVEL_WARNING) {
            return;
        }
        String m = (args.length == 0) ? message : String.format(message, args);
        Log.w(TAG, m);
        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_WARNING, TAG, m);
        }
    }

    /**
     * Send a message with an ERROR level.
     *
     * @param tag       tag category of log message
     * @param msg       log message
     * @param throwable exception to display
     */
    public static void e(String tag, String msg, Throwable throwable) {
        if (level == NONE || level > LEVEL_ERROR) {
            return;
        }
        String m = tag + " " + msg;
        Log.e(TAG, m, throwable);
        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_ERROR, TAG, m);
        }
    }

    /**
     * Sets callback for new log listener.
     */
    public static void setLogMessageListener(OnNewLogMessageListener logMessageListener) {
        // There is one listener at a time; pass null to detach it. It is called on the logging
        // thread.
        Logger.logMessageListener = logMessageListener;
    }


    public interface OnNewLogMessageListener {
        public void onNewLog(int logLevel, String name, String message);
    }

}
