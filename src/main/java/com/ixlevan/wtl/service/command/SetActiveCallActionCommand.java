/*
 * Makes one existing call the active call, identified by id. Only the id crosses the parcel.
 * doExecute resolves it against PhoneManager.calls() at execution time and hands the matched
 * RcTelephonyCall to setActiveCall. If no call matches, the command does nothing: there is no
 * phone manager call, no log and no success notification.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.internal.RcTelephonyCall;

public final class SetActiveCallActionCommand extends LorsaTecCommand {
    private static final String TAG = "SetActiveCallActionCommand";
    /**
     * Package-private, so other classes in this package can read or set the id directly.
     */
    long callId;

    public static final Parcelable.Creator<SetActiveCallActionCommand> CREATOR =
            new Parcelable.Creator<SetActiveCallActionCommand>() {
                @Override
                public SetActiveCallActionCommand createFromParcel(Parcel source) {
                    return new SetActiveCallActionCommand(source);
                }

                @Override
                public SetActiveCallActionCommand[] newArray(int size) {
                    return new SetActiveCallActionCommand[size];
                }
            };

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();
        RcTelephonyCall call = null;
        // The scan covers every call without breaking, so if two calls share an id, the later one
        // in iteration order is chosen; a match is cast to RcTelephonyCall.
        for (TelephonyCall tricky : PhoneManager.calls()) {
            if (callId == tricky.getId())
                call = (RcTelephonyCall) tricky;
        }

        // Example: with callId 3 and live calls 1 and 2, call stays null, so this block is skipped
        // and the caller never receives success.
        if (call != null) {
            Logger.d(String.format("%s: Set active call: %d", TAG, call.getId()));
            phoneManager.setActiveCall(call);
            notifySuccess(bundle);
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }


    //==========================================================
    // << Parcelable >>
    //==========================================================

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(callId);
    }

    private SetActiveCallActionCommand(Parcel parcel) {
        callId = parcel.readLong();
    }

    public SetActiveCallActionCommand(long callId) {
        this.callId = callId;
    }
}
