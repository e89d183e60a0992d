/*
 * Carries a single integer network type to the phone manager as a parcelable command. The public
 * constructor or the CREATOR fills networkType. doExecute forwards it to networkTypeChange,
 * reports success with an empty bundle and logs the value. The parcel holds just that one int, so
 * writeToParcel and the private parcel constructor must stay in step.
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

public class NetworkTypeChangeActionCommand extends LorsaTecCommand {
    private static final String TAG = "NetworkTypeChangeActionCommand";
    private int networkType;

    /**
     * Rebuilds commands from a parcel through the private constructor; newArray only allocates an
     * array of nulls of the requested size.
     */
    public static final Parcelable.Creator<NetworkTypeChangeActionCommand> CREATOR =
            new Parcelable.Creator<NetworkTypeChangeActionCommand>() {

                @Override
                public NetworkTypeChangeActionCommand createFromParcel(Parcel source) {
                    return new NetworkTypeChangeActionCommand(source);
                }

                @Override
                public NetworkTypeChangeActionCommand[] newArray(int size) {
                    return new NetworkTypeChangeActionCommand[size];
                }
            };

    public NetworkTypeChangeActionCommand(int networkType) {
        this.networkType = networkType;
    }

    /**
     * The phone manager call comes before notifySuccess, so an exception thrown by
     * networkTypeChange skips both the success notification and the log line.
     */
    @Override
    protected void doExecute(Intent intent, Context context, ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
        Bundle data = new Bundle();

        // notify
        phoneManager.networkTypeChange(networkType);
        notifySuccess(data);

        Logger.d(String.format("Notify network change type: %d", networkType));
    }

    @Override
    public String getTag() {
        return TAG;
    }


    //==========================================================
    // << Parcelable >>
    //==========================================================
    private NetworkTypeChangeActionCommand(Parcel parcel) {
        networkType = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(networkType);
    }
}
