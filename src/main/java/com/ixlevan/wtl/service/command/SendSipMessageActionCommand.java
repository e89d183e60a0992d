/*
 * Sends a SIP message text to a destination through the phone manager. The two strings, to and
 * message, are set by the public constructor or read back from a parcel. doExecute passes them
 * unchanged to sendSipMessage, then reports success with an empty bundle and logs both values.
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

public final class SendSipMessageActionCommand extends LorsaTecCommand {
    private static final String TAG = "SendSipMessageActionCommand";

    private String to;
    private String message;

    public static final Parcelable.Creator<SendSipMessageActionCommand> CREATOR =
            new Parcelable.Creator<SendSipMessageActionCommand>() {
                @Override
                public SendSipMessageActionCommand createFromParcel(Parcel source) {
                    return new SendSipMessageActionCommand(source);
                }

                @Override
                public SendSipMessageActionCommand[] newArray(int size) {
                    return new SendSipMessageActionCommand[size];
                }
            };

    @Override
    public void doExecute(Intent intent, Context context, ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();
        // Neither string is checked here; whatever to and message hold, including null, goes
        // straight to sendSipMessage.
        phoneManager.sendSipMessage(to, message);

        notifySuccess(bundle);
        Logger.d(String.format("%s: Send sip message: %s to %s", TAG, message, to));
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

    /**
     * to is written first and message second, and the private constructor reads them in that same
     * order; swapping either side would exchange the two fields. writeString and readString both
     * carry null, so a null field survives the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(to);
        dest.writeString(message);
    }

    private SendSipMessageActionCommand(Parcel parcel) {
        this.to = parcel.readString();
        this.message = parcel.readString();
    }


    public SendSipMessageActionCommand(String to, String message) {
        this.to = to;
        this.message = message;
    }
}
