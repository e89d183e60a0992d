/*
 * Command that tells the phone manager about a network change: whether a connection is reachable
 * and which network type it is. It logs the change with a readable type name from NetUtils before
 * forwarding the two values, then reports success with an empty Bundle.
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
import com.ixlevan.wtl.utils.NetUtils;

public class NetworkChangeCommand extends LorsaTecCommand {

    private static final String TAG = "NetworkChangeCommand";

    public static final Parcelable.Creator<NetworkChangeCommand> CREATOR = new Parcelable.Creator<NetworkChangeCommand>() {

        @Override
        public NetworkChangeCommand createFromParcel(Parcel in) {
            return new NetworkChangeCommand(in);
        }

        @Override
        public NetworkChangeCommand[] newArray(int size) {
            return new NetworkChangeCommand[size];
        }
    };

    private boolean isReachable;

    /**
     * Numeric network type, passed on unchanged; only the log line turns it into a name.
     */
    private int networkType;

    public NetworkChangeCommand(boolean isReachable, int networkType) {
        this.isReachable = isReachable;
        this.networkType = networkType;
    }

    @Override
    protected void doExecute(Intent intent, Context context, ResultReceiver callback, RcPhoneManager phoneManager) {
        Bundle b = new Bundle();
        // Logging happens first, so the change is recorded even if the forwarding call throws.
        Logger.d(String.format("Notify network change, [%s] connection: %s", NetUtils.getNetworkTypeName(networkType), isReachable ? "active" : "inactive"));
        phoneManager.networkChage(isReachable, networkType);
        this.notifySuccess(b);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    private NetworkChangeCommand(Parcel in) {
        // Reads the flag as an int, then the type, in the same order writeToParcel writes them; a
        // non-zero flag means reachable.
        isReachable = in.readInt() != 0;
        networkType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(this.isReachable ? 1 : 0);
        dest.writeInt(networkType);
    }

}
