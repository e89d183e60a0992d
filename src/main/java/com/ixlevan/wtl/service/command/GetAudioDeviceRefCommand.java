/*
 * Stateless command that asks the phone manager for its audio device reference and hands that
 * number to the static PhoneManager.setAudioDeviceRef, then reports success with an empty Bundle.
 * The value travels through that setter, not through the Bundle.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.internal.RcPhoneManager;

public final class GetAudioDeviceRefCommand extends LorsaTecCommand {


    protected static final String TAG = "GetAudioDeviceRefCommand";


    public static final Parcelable.Creator<GetAudioDeviceRefCommand> CREATOR = new Parcelable.Creator<GetAudioDeviceRefCommand>() {
        @Override
        public GetAudioDeviceRefCommand createFromParcel(Parcel in) {
            return new GetAudioDeviceRefCommand(in);
        }

        @Override
        public GetAudioDeviceRefCommand[] newArray(int size) {
            return new GetAudioDeviceRefCommand[size];
        }
    };

    public GetAudioDeviceRefCommand() {
    }

    @Override
    public void doExecute(final Intent intent, final Context context, ResultReceiver res, final RcPhoneManager phoneManager) {
        Bundle b = new Bundle();


        // The reference is passed on as returned; no range or sentinel check is made before
        // storing it.
        int ref = phoneManager.GetAudioDeviceRef();
        PhoneManager.setAudioDeviceRef(ref);
        this.notifySuccess(b);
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
     * No fields, so nothing is written and the Parcel constructor reads nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }




    private GetAudioDeviceRefCommand(Parcel in) {

    }



}
