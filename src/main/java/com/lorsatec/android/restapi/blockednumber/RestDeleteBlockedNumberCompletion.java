/*
 * Holds the completion data of a blocked-number delete request (account, factory, mailbox and
 * request ids, an int result code, a deleted flag and a string id) as a Parcelable so it can be
 * passed between Android components. Instances are built inside this package or rebuilt from a
 * parcel by CREATOR, and only the result code has a public getter.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.restapi.RestApiErrorCodes;

public class RestDeleteBlockedNumberCompletion implements Parcelable{

	private long accountId;
	private long factoryId;
	private long mailboxId;
	private long requestId;
	private int result;
	private boolean wasDeleted;
	private String restId;
	
	public int getResult() {
		return this.result;
	}
	
	/**
	 * Package-private, so code outside this package gets instances only by unparcelling them
	 * through CREATOR.
	 */
	RestDeleteBlockedNumberCompletion(long accountId, long factoryId, long mailboxId, long requestId, int result,
			boolean wasDeleted, String restId) {
		super();
		this.accountId = accountId;
		this.factoryId = factoryId;
		this.mailboxId = mailboxId;
		this.requestId = requestId;
		this.result = result;
		this.wasDeleted = wasDeleted;
		this.restId = restId;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in a fixed order that createFromParcel reads back identically;
		// changing the order on one side alone would shift every later value.
		dest.writeLong(accountId);
		dest.writeLong(factoryId);
		dest.writeLong(mailboxId);
		dest.writeLong(requestId);
		dest.writeInt(result);
		// The boolean travels as an int, 1 for true and 0 for false.
		dest.writeInt( wasDeleted ? 1 : 0 );
		dest.writeString(restId);
	}
	
	public static final Parcelable.Creator<RestDeleteBlockedNumberCompletion> CREATOR = new Parcelable.Creator<RestDeleteBlockedNumberCompletion>() {
		 
        public RestDeleteBlockedNumberCompletion createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so these reads follow the write order; any
            // non-zero int restores wasDeleted as true.
            return new RestDeleteBlockedNumberCompletion(source.readLong(), source.readLong(), source.readLong(), source.readLong(), source.readInt(), source.readInt() != 0, source.readString() );
        }
 
        public RestDeleteBlockedNumberCompletion[] newArray(int size) {
            return new RestDeleteBlockedNumberCompletion[size];
        }
    };
    
    @Override
	public String toString() {
		StringBuffer sb = new StringBuffer("RestDeleteBlockedNumberCompletion: ")
		.append("  accountId:").append(accountId)
		.append(";  factoryId:").append(factoryId)
		.append(";  mailboxId:").append(mailboxId)
		.append(";  requestId:").append(requestId)
		.append(";  wasDeleted:").append(wasDeleted)
		.append(";  restId:").append(restId)
		.append(";  result:").append(RestApiErrorCodes.getMsg(result));
		return sb.toString();
	}
}
