/*
 * Command that carries a DTMF string across a Parcel. When executed, it passes the string
 * unchanged to the phone manager's sendDtmf, logs it and reports success.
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

public final class DtmfActionCommand extends LorsaTecCommand {



    private static final String TAG = "DtmfActionCommand";
	
	/**
	 * Digits to send, taken as given; nothing here validates or splits them. A null string
	 * survives the Parcel round trip as null.
	 */
	private String dtmf;


    public static final Parcelable.Creator<DtmfActionCommand> CREATOR = new Parcelable.Creator<DtmfActionCommand>() {
        @Override
        public DtmfActionCommand createFromParcel(Parcel in) {
            return new DtmfActionCommand(in);
        }

        @Override
        public DtmfActionCommand[] newArray(int size) {
            return new DtmfActionCommand[size];
        }
    };



    public DtmfActionCommand(String dtmf) {
		
		this.dtmf = dtmf;
    }

    @Override
    public void doExecute(final Intent intent, final Context context, ResultReceiver res, final RcPhoneManager phoneManager) {

        Bundle b = new Bundle();
		
				
		phoneManager.sendDtmf(dtmf);
		
		Logger.d(String.format("%s: Send DTMF: %s", TAG, this.dtmf));
		// Success is reported once sendDtmf returns, without checking any result.
		notifySuccess(b);
		
		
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

		// Single string field, read back by the private Parcel constructor from the same position.
		dest.writeString(dtmf);
		
    }


	private DtmfActionCommand(Parcel in) {

		dtmf = in.readString();
	}



}
