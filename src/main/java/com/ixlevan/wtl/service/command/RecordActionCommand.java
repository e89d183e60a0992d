/*
 * Asks the phone manager to start or stop recording one call, identified by its id. Across a
 * parcel the call travels as its id alone. On the receiving side the private constructor looks
 * that id up among PhoneManager.calls() and also keeps the raw id in callId. doExecute prefers the
 * matched call's id and falls back to callId, so recording can still be requested when no live
 * call object matches.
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

public final class RecordActionCommand extends LorsaTecCommand {
    private static final String TAG = "RecordActionCommand";
    private RcTelephonyCall call;
    private long callId;
    private boolean isRecording;

    public static final Parcelable.Creator<RecordActionCommand> CREATOR =
            new Parcelable.Creator<RecordActionCommand>() {
                @Override
                public RecordActionCommand createFromParcel(Parcel source) {
                    return new RecordActionCommand(source);
                }

                @Override
                public RecordActionCommand[] newArray(int size) {
                    return new RecordActionCommand[size];
                }
            };

    public RecordActionCommand(boolean isRecording, RcTelephonyCall call) {
        this.isRecording = isRecording;
        this.call = call;
    }

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();
        // Example: a parcel carrying id 7 with no matching live call leaves call null, so 7 is
        // taken from callId.
        phoneManager.record(call != null ? call.getId() : callId, isRecording, null);
        Logger.d(String.format("%s: send RECORD: %b", TAG, isRecording));
        notifySuccess(bundle);
    }

    private RecordActionCommand(Parcel parcel) {
        // Field order here must mirror writeToParcel: first the flag as an int, where any non-zero
        // value means true, then the call id as a long.
        this.isRecording = parcel.readInt() != 0;
        long id = parcel.readLong();
        this.callId = id;
        // The loop does not stop at the first hit, so with duplicate ids the last matching call
        // wins.
        for (TelephonyCall tricky : PhoneManager.calls()) {
            if (id == tricky.getId())
                call = (RcTelephonyCall) tricky;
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
        dest.writeInt(isRecording ? 1 : 0);
        dest.writeLong(call.getId());
    }
}
