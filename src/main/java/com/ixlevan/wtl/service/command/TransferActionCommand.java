/*
 * Asks the phone manager to transfer one call to a destination string. The public constructor
 * takes the target and the call object. Across a parcel only the destination and the call id
 * travel, and the private constructor resolves that id against PhoneManager.calls() to get the
 * call back. doExecute then passes the call's id and the destination to transfer, reports success
 * with an empty bundle and logs the target.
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

public final class TransferActionCommand extends LorsaTecCommand {
    protected static final String TAG = "TransferActionCommand";
    private RcTelephonyCall call;
    private String to;

    public final static Parcelable.Creator<TransferActionCommand> CREATOR = new Parcelable.Creator<TransferActionCommand>() {

        @Override
        public TransferActionCommand createFromParcel(Parcel source) {
            return new TransferActionCommand(source);
        }

        @Override
        public TransferActionCommand[] newArray(int size) {
            return new TransferActionCommand[size];
        }
    };

    public TransferActionCommand(String to, RcTelephonyCall call) {
        this.to = to;
        this.call = call;
    }

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();
        phoneManager.transfer(call.getId(), to);
        Logger.d(String.format("%s: send TRANSFER,  #to: %s", TAG, to));
        notifySuccess(bundle);
    }

    /**
     * Reads to before the id, matching the order in writeToParcel. Unlike RecordActionCommand, the
     * raw id is not kept, so if no live call has that id, call stays null.
     */
    private TransferActionCommand(Parcel parcel) {
        to = parcel.readString();
        long id = parcel.readLong();
        // There is no break, so with duplicate ids the last match wins.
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
        dest.writeString(to);
        dest.writeLong(call.getId());
    }
}
