/*
 * Defines a payload-free command whose doExecute reports success with an empty bundle and does
 * nothing else; none of its four arguments are used. Because there are no fields, writeToParcel
 * and the private parcel constructor are both empty, and the CREATOR always yields an instance
 * equivalent to the public no-argument one.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.internal.RcPhoneManager;

public class StopForegroundActionCommand extends LorsaTecCommand {
    /**
     * Public rather than private, so the string can be referenced from outside the class; getTag
     * returns this same constant.
     */
    public static final String TAG = "StopForegroundActionCommand";

    /**
     * Rebuilds the command from a parcel on the receiving side; newArray returns an array of nulls
     * of the requested size.
     */
    public static final Parcelable.Creator<StopForegroundActionCommand> CREATOR =
            new Parcelable.Creator<StopForegroundActionCommand>() {
                @Override
                public StopForegroundActionCommand createFromParcel(Parcel source) {
                    return new StopForegroundActionCommand(source);
                }

                @Override
                public StopForegroundActionCommand[] newArray(int size) {
                    return new StopForegroundActionCommand[size];
                }
            };

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
          Bundle bundle = new Bundle();
        notifySuccess(bundle);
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

    private StopForegroundActionCommand(Parcel parcel) {

    }

    public StopForegroundActionCommand() {

    }
}
