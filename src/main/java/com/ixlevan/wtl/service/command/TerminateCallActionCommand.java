/*
 * Asks the phone manager to end the current call. doExecute calls terminateCall with no arguments,
 * then reports success with an empty bundle and logs. The command carries no data, so it does not
 * name which call to end; that choice is left to the phone manager. Parcel writing and reading are
 * both empty.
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

public final class TerminateCallActionCommand extends LorsaTecCommand {
    private static final String TAG = "TerminateCallActionCommand";

    public static final Parcelable.Creator<TerminateCallActionCommand> CREATOR =
            new Parcelable.Creator<TerminateCallActionCommand>() {
                @Override
                public TerminateCallActionCommand createFromParcel(Parcel source) {
                    return new TerminateCallActionCommand(source);
                }

                @Override
                public TerminateCallActionCommand[] newArray(int size) {
                    return new TerminateCallActionCommand[size];
                }
            };

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();
        // Success is signalled only after terminateCall returns; if it throws, neither the
        // notification nor the log runs.
        phoneManager.terminateCall();
        notifySuccess(bundle);
        Logger.d(String.format("%s: Terminate call, stop media, clear resources", TAG));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private TerminateCallActionCommand(Parcel parcel) {
    }

    public TerminateCallActionCommand() {
    }
}
