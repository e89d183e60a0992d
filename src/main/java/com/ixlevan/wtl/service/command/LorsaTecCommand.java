/*
 * Runs a command once and reports its outcome through a ResultReceiver with code 0 or 1. execute
 * stores the receiver before anything else, so notifySuccess and notifyFailure, whether called
 * from doExecute or from the catch, reach it; before that they send nothing. A command cancelled
 * before it runs sends no result at all.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.internal.RcPhoneManager;

/**
 * Base of the commands that RcTelephonyServiceHelper parcels into an intent and RcTelephonyService
 * runs on its worker thread. A command reports back through the intent's ResultReceiver: 0 for
 * success, 1 for failure (RcTelephonyServiceHelper keeps a request pending only for code 2).
 */
public abstract class LorsaTecCommand implements Parcelable {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;

    private ResultReceiver resultReceiver;

    /**
     * Volatile so that a cancel from another thread is seen by execute. The flag is checked once,
     * at the start, so setting it during doExecute does not stop the work.
     */
    private volatile boolean cancelled;

    /**
     * Runs the command unless it was cancelled before it started. A command that throws is
     * reported as failed, so the listener waiting for its request id still gets an answer.
     */
    public final void execute(Intent intent, Context context, ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
        this.resultReceiver = resultReceiver;
        if (cancelled) {
            Logger.d(String.format("%s: cancelled before it ran", getTag()));
            return;
        }
        try {
            doExecute(intent, context, resultReceiver, phoneManager);
        } catch (RuntimeException e) {
            Logger.e(getTag(), "command failed", e);
            notifyFailure(new Bundle());
        }
    }

    public void cancel() {
        cancelled = true;
    }

    protected void notifySuccess(Bundle data) {
        send(RESULT_SUCCESS, data);
    }

    protected void notifyFailure(Bundle data) {
        send(RESULT_FAILURE, data);
    }

    private void send(int resultCode, Bundle data) {
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, data);
        }
    }

    protected abstract void doExecute(Intent intent, Context context, ResultReceiver resultReceiver, RcPhoneManager phoneManager);

    public abstract String getTag();
}
