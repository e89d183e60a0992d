/*
 * Asks the phone manager to unregister. doExecute calls unregister, reports success with an empty
 * bundle and logs the action. The command holds no state, so writeToParcel writes nothing and the
 * private parcel constructor reads nothing. The CREATOR therefore rebuilds an instance no
 * different from one made by the public constructor.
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

public final class UnregisterActionCommand extends LorsaTecCommand {
    private static final String TAG = "UnregisterActionCommand";

    public static final Parcelable.Creator<UnregisterActionCommand> CREATOR =
            new Parcelable.Creator<UnregisterActionCommand>() {
                @Override
                public UnregisterActionCommand createFromParcel(Parcel source) {
                    return new UnregisterActionCommand(source);
                }

                @Override
                public UnregisterActionCommand[] newArray(int size) {
                    return new UnregisterActionCommand[size];
                }
            };

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();
        // The order is unregister, then notifySuccess, then the log; an exception from unregister
        // stops the sequence before the caller is told of success.
        phoneManager.unregister();
        notifySuccess(bundle);
        Logger.d(TAG + ": Unregister all sessions");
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
    }

    private UnregisterActionCommand(Parcel parcel) {
    }

    public UnregisterActionCommand() {
    }
}
