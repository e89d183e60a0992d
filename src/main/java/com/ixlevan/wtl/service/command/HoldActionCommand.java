/*
 * Command that puts a call on hold or takes it off hold, by id, and hands the phone manager a
 * result-callback object. That object is not parcelled itself. Instead, writeToParcel registers it
 * in the shared handler map under its hash code, and the Parcel constructor fetches it back with
 * that key.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.internal.RcPhoneManager;

public final class HoldActionCommand extends LorsaTecCommand {



    private static final String TAG = "HoldActionCommand";

    private boolean hold;

    private long callId;

    private AsyncCommandResult asyncResult;

    public static final Parcelable.Creator<HoldActionCommand> CREATOR = new Parcelable.Creator<HoldActionCommand>() {
        @Override
        public HoldActionCommand createFromParcel(Parcel in) {
            return new HoldActionCommand(in);
        }

        @Override
        public HoldActionCommand[] newArray(int size) {
            return new HoldActionCommand[size];
        }
    };

    private HoldActionCommand(Parcel in) {

        callId = in.readLong();
        // The flag travels as an int, 1 for true and 0 for false; any non-zero value reads back as
        // true.
        hold = in.readInt() != 0;
        // Reads the key from the third position, matching writeToParcel. If the map has no entry
        // for it, asyncResult becomes null.
        asyncResult = (AsyncCommandResult) CommandHandlerSrore.handlers.get(in.readInt());

    }

    public HoldActionCommand(long callId, boolean hold, AsyncCommandResult asyncResult) {
        this.callId = callId;
        this.hold = hold;
        this.asyncResult = asyncResult;
    }

    @Override
    public void doExecute(final Intent intent, final Context context, ResultReceiver res, final RcPhoneManager phoneManager) {

        Bundle b = new Bundle();
        phoneManager.hold(callId, hold, asyncResult);
        // Success is reported once hold returns; this notification does not wait on asyncResult.
        this.notifySuccess(b);
        Logger.d(String.format("%s: hold call, #id=%d hold=%b", TAG, callId, hold));

    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(callId);
        dest.writeInt(hold ? 1 : 0);
        dest.writeInt(asyncResult.hashCode());
        CommandHandlerSrore.handlers.put(asyncResult.hashCode(), asyncResult);
    }

}
