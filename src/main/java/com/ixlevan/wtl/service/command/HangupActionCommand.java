/*
 * Command that hangs up one call, carrying only the call id across a Parcel and resolving it back
 * to a live call object. Execution fails early when no call was found. Otherwise it maps the phone
 * manager's numeric hangup result onto success or failure and logs the call id.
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

public final class HangupActionCommand extends LorsaTecCommand {



    private static final String TAG = "HangupActionCommand";
	
	private RcTelephonyCall call;



    public static final Parcelable.Creator<HangupActionCommand> CREATOR = new Parcelable.Creator<HangupActionCommand>() {
        @Override
        public HangupActionCommand createFromParcel(Parcel in) {
            return new HangupActionCommand(in);
        }

        @Override
        public HangupActionCommand[] newArray(int size) {
            return new HangupActionCommand[size];
        }
    };

    private HangupActionCommand(Parcel in) {

        // Reads the id written by writeToParcel and scans the live calls. With no match, call
        // stays null, which doExecute reports as failure.
        long id = in.readLong();
		
		  for(TelephonyCall call : PhoneManager.calls()) {
			 				 
			   if (id == call.getId()) {
				   this.call = (RcTelephonyCall) call;
			   }				
			 }				

    }


    public HangupActionCommand(RcTelephonyCall call) {
		
        this.call = call;
    }

    @Override
    public void doExecute(final Intent intent, final Context context, ResultReceiver res, final RcPhoneManager phoneManager) {

        Bundle b = new Bundle();
        // This check keeps hangup from ever being given null.
        if (this.call == null) {
            this.notifyFailure(b);
            return;
        }

		
    	int result = phoneManager.hangup(this.call);
		// 0 means success and 1 means failure. Any other value sends neither notification; a
		// result of 2, for example, only produces the log line.
		if (result == 0){
			this.notifySuccess(b);
		}
		else if (result == 1){
			this.notifyFailure(b);
		}
		// Logged whatever the result.
		Logger.d(String.format("%s: Hangup call, #id: %d", TAG, this.call.getId()));

		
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
