/*
 * Client side of the telephony service: builds command intents, tracks which request ids are still
 * pending and passes service results on to registered listeners. Callers take an id from createId,
 * build the intent with createIntent and send it with runRequest, which records it as pending.
 * Results arriving through the embedded ResultReceiver reach listeners only while the id is still
 * pending. cancelCommand and stop drop ids, so later results for them are ignored.
 */
package com.ixlevan.wtl.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.SparseArray;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.service.command.LorsaTecCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RcTelephonyServiceHelper {

    private String TAG = "RcTelephonyServiceHelper";
    private ArrayList<RcTelephonyServiceCallbackListener> currentListeners = new ArrayList<RcTelephonyServiceCallbackListener>();
    /**
     * Ids start at 0 and increase by one per call; past Integer.MAX_VALUE they wrap to negative
     * values.
     */
    private AtomicInteger idCounter = new AtomicInteger();
    /**
     * Maps request id to the intent that started it; being present here is what makes an id
     * pending.
     */
    private SparseArray<Intent> pendingActivities = new SparseArray<Intent>();

    public RcTelephonyServiceHelper() {
    }

    public void stop() {
        Intent i = new Intent(WtlInstance.getContext(), RcTelephonyService.class);
        WtlInstance.getContext().stopService(i);
        // Clearing the map makes results that arrive after the stop be dropped.
        pendingActivities.clear();
        Logger.d(TAG + "Stop the telephony service");
    }

    public void addListener(RcTelephonyServiceCallbackListener currentListener) {
        this.currentListeners.add(currentListener);

    }

    public void removeListener(RcTelephonyServiceCallbackListener currentListener) {
        this.currentListeners.remove(currentListener);
    }

    public void cancelCommand(int requestId) {
        Intent i = new Intent(WtlInstance.getContext(), RcTelephonyService.class);
        i.setAction(RcTelephonyService.ACTION_CANCEL_COMMAND);
        i.putExtra(RcTelephonyService.EXTRA_REQUEST_ID, requestId);
        WtlInstance.getContext().startService(i);
        // Removing the id at once means any result the command still sends is ignored, even before
        // the service handles the cancel.
        pendingActivities.remove(requestId);
    }

    public boolean isPending(int requestId) {

        if (pendingActivities.get(requestId) != null)
            return true;
        else
            return false;

    }

    public boolean check(Intent intent, Class<? extends LorsaTecCommand> clazz) {
        Parcelable commandExtra = intent.getParcelableExtra(RcTelephonyService.EXTRA_COMMAND);
        // Matches the exact class only, so a subclass of clazz returns false.
        if (commandExtra != null && commandExtra.getClass().equals(clazz))
            return true;
        else
            return false;

    }

    public int createId() {
        return this.idCounter.getAndIncrement();
    }

    public int runRequest(int requestId, Intent i) {
        // Recorded before the service is started, so a result can never arrive for an id that is
        // not yet pending.
        pendingActivities.append(requestId, i);
        WtlInstance.getContext().startService(i);
        return requestId;
    }

    public Intent createIntent(Context context, final LorsaTecCommand command, final int requestId) {
        Intent i = new Intent(context, RcTelephonyService.class);
        i.setAction(RcTelephonyService.ACTION_EXECUTE_COMMAND);
        i.putExtra(RcTelephonyService.EXTRA_COMMAND, command);
        i.putExtra(RcTelephonyService.EXTRA_REQUEST_ID, requestId);
        // new Handler() binds to the Looper of the thread calling createIntent, so that thread
        // needs a Looper and receives every callback.
        i.putExtra(RcTelephonyService.EXTRA_STATUS_RECEIVER, new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The intent is read before it may be removed below, so listeners still receive it
                // with the final result.
                Intent originalIntent = pendingActivities.get(requestId);

                if (isPending(requestId)) {

                    // result code 2 keeps the request pending for further callbacks
                    if (resultCode != 2) {
                        pendingActivities.remove(requestId);
                    }

                    // Listeners are called on a copy of the list, so a listener may add or remove
                    // listeners during its callback.
                    List<RcTelephonyServiceCallbackListener> temp = new ArrayList<RcTelephonyServiceCallbackListener>(currentListeners);
                    for (RcTelephonyServiceCallbackListener currentListener : temp) {
                        if (currentListener != null)
                            currentListener.onServiceCallback(requestId, originalIntent, resultCode, resultData);
                    }
                }
            }
        });
        return i;
    }
}
