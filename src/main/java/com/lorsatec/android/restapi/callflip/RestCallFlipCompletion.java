/*
 * Holds the completion data of a call-flip request (four ids, an int result code and an updated
 * flag) as a Parcelable, written by writeToParcel and rebuilt by CREATOR in the same field order.
 */
package com.lorsatec.android.restapi.callflip;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.restapi.RestApiErrorCodes;

public class RestCallFlipCompletion implements Parcelable {
	private long accountId;
	private long factoryId;
	private  long mailboxId;
	private  long requestId;
	private  int result;
	private  boolean wasDataUpdated;
	
	public RestCallFlipCompletion(long accountId, long factoryId,
			long mailboxId, long requestId, int result, boolean wasDataUpdated) {
		super();
		this.accountId = accountId;
		this.factoryId = factoryId;
		this.mailboxId = mailboxId;
		this.requestId = requestId;
		this.result = result;
		this.wasDataUpdated = wasDataUpdated;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in createFromParcel, or later fields pick up the
		// wrong values.
		dest.writeLong(accountId);
		dest.writeLong(factoryId);
		dest.writeLong(mailboxId);
		dest.writeLong(requestId);
		dest.writeInt(result);
		// The boolean is stored as 1 or 0.
		dest.writeInt(wasDataUpdated ? 1 : 0);
	}
	
	public static final Parcelable.Creator<RestCallFlipCompletion> CREATOR = new Parcelable.Creator<RestCallFlipCompletion>() {
		 
        public RestCallFlipCompletion createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, matching the write order; any non-zero int
            // means true.
            return new RestCallFlipCompletion(source.readLong(), source.readLong(), source.readLong(), source.readLong(), source.readInt(), source.readInt() != 0 );
        }
 
        public RestCallFlipCompletion[] newArray(int size) {
            return new RestCallFlipCompletion[size];
        }
    };
    
    @Override
	public String toString() {
		StringBuffer sb = new StringBuffer("RestCallFlipCompletion: ")
		.append("  accountId:").append(accountId)
		.append(";  factoryId:").append(factoryId)
		.append(";  mailboxId:").append(mailboxId)
		.append(";  requestId:").append(requestId)
		.append(";  wasDataUpdated:").append(wasDataUpdated)
		.append(";  result:").append(RestApiErrorCodes.getMsg(result));
		return sb.toString();
		
	}
}
