/*
 * Command that carries a single mute flag across a Parcel. When executed, it passes the flag to
 * the phone manager's mediaControls, reports success and logs the flag.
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

public final class MediaControlsActionCommand extends LorsaTecCommand {



    private static final String TAG = "MediaControlsActionCommand";

    /**
     * Passed unchanged to mediaControls and shown in the log as mute=true or mute=false.
     */
    private boolean isMute;


    public static final Parcelable.Creator<MediaControlsActionCommand> CREATOR = new Parcelable.Creator<MediaControlsActionCommand>() {
        @Override
        public MediaControlsActionCommand createFromParcel(Parcel in) {
            return new MediaControlsActionCommand(in);
        }

        @Override
        public MediaControlsActionCommand[] newArray(int size) {
            return new MediaControlsActionCommand[size];
        }
    };

    private MediaControlsActionCommand(Parcel in) {

        // writeToParcel stores the flag as an int, 1 or 0; any non-zero value is read back as
        // true.
        isMute = in.readInt() != 0;


    }

    public MediaControlsActionCommand(boolean mute) {

        this.isMute = mute;

    }

    @Override
    public void doExecute(final Intent intent, final Context context, ResultReceiver res, final RcPhoneManager phoneManager) {

        Bundle b = new Bundle();

        phoneManager.mediaControls(isMute);
        // Success is reported as soon as mediaControls returns, with an empty Bundle and no check
        // of any outcome.
        this.notifySuccess(b);
        Logger.d(String.format("%s: mute=%b", TAG, isMute));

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

        dest.writeInt(isMute ? 1 : 0);

    }

}
