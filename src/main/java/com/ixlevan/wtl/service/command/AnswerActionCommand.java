/*
 * Parcelable command that answers an existing call. Only the call's id crosses a Parcel. When
 * executed, it asks the phone manager to answer that call on a randomly chosen local port, logs
 * the call's from value and reports success with an empty Bundle.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.internal.RcTelephonyCall;

import java.util.Random;

public final class AnswerActionCommand extends LorsaTecCommand {



    public static final String TAG = "AnswerActionCommand";

    private Random r = new Random();

    /**
     * Because this is a field initializer, both constructors draw a fresh port. nextInt(40000)
     * gives 0 to 39999, so the port falls in 20000 to 59999. The port is not parcelled, so a copy
     * rebuilt from a Parcel gets a new one.
     */
    private int localPort = r.nextInt(40000) + 20000;
	
	private RcTelephonyCall call;



    public static final Parcelable.Creator<AnswerActionCommand> CREATOR = new Parcelable.Creator<AnswerActionCommand>() {
        @Override
        public AnswerActionCommand createFromParcel(Parcel in) {
            return new AnswerActionCommand(in);
        }

        @Override
        public AnswerActionCommand[] newArray(int size) {
            return new AnswerActionCommand[size];
        }
    };

    private AnswerActionCommand(Parcel in) {

        // Reads the id written by writeToParcel, then scans the live calls for it. If several
        // match, the last one wins; if none match, call stays null.
        long id = in.readLong();
		
		  for(TelephonyCall call : PhoneManager.calls()) {
			 				 
			   if (id == call.getId()) {
				   this.call = (RcTelephonyCall) call;
			   }				
			 }				

    }


    public AnswerActionCommand(RcTelephonyCall call) {
		

        this.call = call;
    }

    @Override
    public void doExecute(final Intent intent, final Context context, ResultReceiver res, final RcPhoneManager phoneManager) {

        Logger.d(String.format("%s: starting ANSWER call", TAG));
        Bundle b = new Bundle();

        phoneManager.answer(localPort, call);
        Logger.d(String.format("%s: send ANSWER call, #from: %s", TAG, this.call.callInfo().from()));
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

        dest.writeLong(call.getId());

    }




}
