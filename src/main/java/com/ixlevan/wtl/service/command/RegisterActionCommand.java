/*
 * Wraps a registration request as a parcelable command with no payload. doExecute calls register
 * on the phone manager, reports success with an empty bundle, then logs. Because there are no
 * fields, writeToParcel writes nothing and the private parcel constructor reads nothing, so any
 * instance rebuilt through CREATOR is equivalent to one made with the public constructor.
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

public final class RegisterActionCommand extends LorsaTecCommand {
    private static final String TAG = "RegisterActionCommand";

    public static final Parcelable.Creator<RegisterActionCommand> CREATOR =
            new Parcelable.Creator<RegisterActionCommand>() {
                @Override
                public RegisterActionCommand createFromParcel(Parcel source) {
                    return new RegisterActionCommand(source);
                }

                @Override
                public RegisterActionCommand[] newArray(int size) {
                    return new RegisterActionCommand[size];
                }
            };

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();
        // notifySuccess runs only after register returns normally; an exception from register
        // skips both the notification and the log line.
        phoneManager.register();
        notifySuccess(bundle);
        Logger.d(String.format("%s: Send REGISTER message", TAG));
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

    private RegisterActionCommand(Parcel parcel) {
    }

    public RegisterActionCommand() {
    }
}
