/*
 * Stateless command that tells the phone manager to dispose of its UAC, reports success with an
 * empty Bundle and then logs the disposal.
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

public final class DisposeUacActionCommand extends LorsaTecCommand {



    private static final String TAG = "DisposeUacActionCommand";


    public static final Parcelable.Creator<DisposeUacActionCommand> CREATOR = new Parcelable.Creator<DisposeUacActionCommand>() {
        @Override
        public DisposeUacActionCommand createFromParcel(Parcel in) {
            return new DisposeUacActionCommand(in);
        }

        @Override
        public DisposeUacActionCommand[] newArray(int size) {
            return new DisposeUacActionCommand[size];
        }
    };

    public DisposeUacActionCommand() {
    }

    @Override
    public void doExecute(final Intent intent, final Context context, ResultReceiver res, final RcPhoneManager phoneManager) {
        Bundle b = new Bundle();
        phoneManager.disposeUac();
        // Success is reported as soon as disposeUac returns; no result from it is checked.
        this.notifySuccess(b);
        Logger.d(String.format("%s: Dispose UAC", TAG));
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written because the command has no fields, and the Parcel constructor reads
     * nothing. The two must stay in step if a field is ever added.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    private DisposeUacActionCommand(Parcel in) {
    }
}
