package com.ixlevan.android.notifications;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Process-wide singleton that owns one looper thread and forwards its messages to a callback.
 */
public class CommandExecuter {

    private static CommandExecuter gCommandExecuter = null;

    private LooperThread mLooperThread = null;

    private Handler mServiceHandler = null;

    private CommandExecuter() {
        mLooperThread = new LooperThread();
    }

    /**
     * Get a (single) instance of this class
     *
     * @return Returns a CommandExcute instance
     */
    public synchronized static CommandExecuter getInstance() {
        if (gCommandExecuter == null) {
            gCommandExecuter = new CommandExecuter();
        }
        return gCommandExecuter;
    }

    /**
     * Starts CommandExecuter thread
     *
     * @param cmdCallBack   the CommandExecute callback
     * @param serviceHandle the serice handler that receive the CommandExecute callback
     */
    public void start(CommandExecuterCallback cmdCallBack, Handler serviceHandle) {
        PubNubLog.info("[RC]CommandExecuter", "start()");
        // Must be set before the thread runs, since run() signals this handler.
        mServiceHandler = serviceHandle;
        mLooperThread.setCommandCallback(cmdCallBack);
        mLooperThread.start();
    }

    /**
     * Stops CommandExecuter thread
     */
    public void stop() {
        PubNubLog.info("[RC]CommandExecuter", "stop()");
        mLooperThread.setCommandCallback(null);
        // Quits the looper, or makes the thread exit before looping if it has not yet created its
        // handler; stop() is not synchronized with getInstance().
        mLooperThread.quitLooper();
        mLooperThread = null;
        mServiceHandler = null;
        gCommandExecuter = null;
    }

    /**
     * Get the CommandExecute handler associated with this thread
     *
     * @return Returns the CommandExecute handler created by the thread
     */
    public Handler getHandler() {
        return mLooperThread.getHandler();
    }

    private class LooperThread extends Thread {

        private ThreadHandler mThreadHandler = null;

        private CommandExecuterCallback mCmdCallback = null;

        private boolean mQuit = false;

        public synchronized void quitLooper() {
            mQuit = true;
            if (mThreadHandler != null) {
                mThreadHandler.getLooper().quit();
            }
        }

        public void setCommandCallback(CommandExecuterCallback callback) {
            mCmdCallback = callback;
        }

        public Handler getHandler() {
            return mThreadHandler;
        }

        @Override
        public void run() {

            // prepare() must come before the handler is built so the handler binds to this
            // thread's looper.
            Looper.prepare();
            // Captures the callback now; a later setCommandCallback(null) does not reach this
            // handler.
            Handler serviceHandler;
            synchronized (this) {
                if (mQuit) {
                    return;
                }
                mThreadHandler = new ThreadHandler(mCmdCallback);
                serviceHandler = mServiceHandler;
            }

            // Message 1 tells the service that getHandler() is now usable.
            serviceHandler.sendEmptyMessage(1);
            PubNubLog.info("[RC]CommandExecuter", "run()");
            Looper.loop();
        }
    }

    private static class ThreadHandler extends Handler {

        CommandExecuterCallback mCmdCallback;

        public ThreadHandler(CommandExecuterCallback cmdCallback) {
            mCmdCallback = cmdCallback;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mCmdCallback != null) {
                mCmdCallback.onCommandCallBack(msg);
            }
        }
    }
}
