/*
 * Parcelable command that places an outgoing call. It carries the destination, the caller id and
 * the id of the call object. On execution it asks the phone manager to call using a random local
 * port, logs that the INVITE was sent, and reports success.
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

public final class CallActionCommand extends LorsaTecCommand {
	
	
	public static final String TAG = "CallActionCommand";

	private Random r = new Random();

	/**
	 * Set in each constructor to nextInt(20000) + 40000, which is 40000 to 59999. It is never
	 * parcelled, so a rebuilt copy picks its own port.
	 */
	private int localPort;
	
	private String to;
	
	private String callerId;

	private RcTelephonyCall call;

	public static final Parcelable.Creator<CallActionCommand> CREATOR = new Parcelable.Creator<CallActionCommand>() {
		@Override
		public CallActionCommand createFromParcel(Parcel in) {
			return new CallActionCommand(in);
		}

		@Override
		public CallActionCommand[] newArray(int size) {
			return new CallActionCommand[size];
		}
	};
	
	/**
	 * Reads to, callerId and the call id in the order writeToParcel writes them, then resolves the
	 * id against the live calls, leaving call null if no call has it.
	 */
	private CallActionCommand(Parcel in) {
		to = in.readString();
		callerId = in.readString();
		localPort = r.nextInt(20000) + 40000;
		long id = in.readLong();
		
		  for(TelephonyCall call : PhoneManager.calls()) {
			 				 
			   if (id == call.getId()) {
				   this.call = (RcTelephonyCall) call;
			   }				
			 }				

	}


	public CallActionCommand(String to, String callerId, RcTelephonyCall call) {
		
		this.to = to;
		localPort = r.nextInt(20000) + 40000;
		this.call = call;
		this.callerId = callerId;
	}

	@Override
	public void doExecute(final Intent intent, final Context context, ResultReceiver res, final RcPhoneManager phoneManager) {
		
		Bundle b = new Bundle();
		
			
		phoneManager.call(to, callerId, localPort, call);
		Logger.d(String.format("%s: send INVITE, #from: %s, #to: %s", TAG, this.call.callInfo().from(), this.to));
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
		dest.writeString(to);
		dest.writeString(callerId);
		dest.writeLong(call.getId());
		
	}





}
