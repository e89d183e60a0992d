package com.lorsatec.android.logging.utils;

import com.lorsatec.android.logging.LoggingManager;
import com.lorsatec.android.logging.MktLog;

/**
 * This class realizes Uncaught Exception Handler.
 */
public class RCUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Holds the handler that was the default when this object was built. It is called after logs
     * are finalized, whether or not that succeeded, so the usual crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler myUncaughtExecptionHandler;


    public RCUncaughtExceptionHandler() {
        try {
            myUncaughtExecptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        } catch (Throwable ex) {
            MktLog.w("[RC]RCUncaughtExceptionHandler"," constructor: " + ex.toString());
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The crash is logged before finalization, so it appears in the collected logs.
        MktLog.e("[RC]RCUncaughtExceptionHandler"," " + LoggingManager.getMySide() +
                " uncaught exception : ", e);
        try {
            // Finalization runs before control passes to the previous handler. The previous
            // handler may end the process.
            LoggingManager.finalizeLogsCollection
                    (LoggingManager.LogsFinalizationReason.UNCAUGHT_EXCEPTION, new Object[]{e});
        } catch (Throwable th) {
                        /*
                         * Do nothing.
                         */
        }
        if (myUncaughtExecptionHandler != null) {
            myUncaughtExecptionHandler.uncaughtException(t, e);
        }
    }
}
