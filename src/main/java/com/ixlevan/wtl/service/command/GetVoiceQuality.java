/*
 * Command that reads voice-quality figures from the phone manager and records them on a call: a
 * numeric level and an HD flag. Only the call id crosses a Parcel, and it is resolved back to a
 * live call when unparcelled.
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
import com.ixlevan.wtl.internal.WtlException;

public final class GetVoiceQuality extends LorsaTecCommand {


    protected static final String TAG = "GetVoiceQuality";
	
	private RcTelephonyCall call;


    public static final Parcelable.Creator<GetVoiceQuality> CREATOR = new Parcelable.Creator<GetVoiceQuality>() {
        @Override
        public GetVoiceQuality createFromParcel(Parcel in) {
            return new GetVoiceQuality(in);
        }

        @Override
        public GetVoiceQuality[] newArray(int size) {
            return new GetVoiceQuality[size];
        }
    };

    public GetVoiceQuality(RcTelephonyCall call) {
		
		this.call = call;
    }

    @Override
    public void doExecute(final Intent intent, final Context context, ResultReceiver res, final RcPhoneManager phoneManager) {
        Bundle b = new Bundle();

        // Single-element arrays let getVoiceQuality hand back two values through its arguments. If
        // it leaves them untouched, the call receives level 0 and false.
        int[] grade = {0};
		boolean[] is_hd = {false};
		

		try {
			// Voice Quality
			phoneManager.getVoiceQuality(grade, is_hd);
			this.call.setVoiceQualityLevel(grade[0]);
			this.call.setVoiceQualityIndicator(is_hd[0]);

    	} catch (WtlException e) {
    		Logger.e(TAG, "error executing", e);
    	}
		
    	
    	this.notifySuccess(b);
    }


    

    

	private GetVoiceQuality(Parcel in) {
		
		// Reads the id from writeToParcel. The last live call with that id becomes the target, or
		// none if no call matches.
		long id = in.readLong();
		
		  for(TelephonyCall call : PhoneManager.calls()) {
			 				 
			   if (id == call.getId()) {
				   this.call = (RcTelephonyCall) call;
			   }				
			 }				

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
