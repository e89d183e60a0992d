/*
 * Parcelable result of adding a blocked number. It carries the ids of the request, the final
 * result code, whether the local table holds the number, the number as sent, and the server id of
 * the created record. RestAddBlockedNumber builds it and attaches it to its broadcast Intent, and
 * receivers rebuild it through CREATOR and read getResult and getNumber. The parcel layout is four
 * longs, two ints and two strings, and both sides must keep that order.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.restapi.RestApiErrorCodes;

public class RestAddBlockedNumberCompletion implements Parcelable {
    public static final Parcelable.Creator<RestAddBlockedNumberCompletion> CREATOR = new Parcelable.Creator<RestAddBlockedNumberCompletion>() {
        public RestAddBlockedNumberCompletion createFromParcel(Parcel in) {
            return new RestAddBlockedNumberCompletion(
                    in.readLong(),		// accountId
                    in.readLong(), // factoryId
                    in.readLong(), // mailboxId
                    in.readLong(), // requestId
                    in.readInt(), // result
                    in.readInt() != 0, // wasAdded
                    in.readString(), // phoneNumber
                    in.readString()
            );	// restId
        }

        public RestAddBlockedNumberCompletion[] newArray(int size) {
            return new RestAddBlockedNumberCompletion[size];
        }
    };

    private long accountId;
    private long factoryId;
    private long mailboxId;
    private long requestId;
    private int  result;
    private boolean wasAdded;
    private String phoneNumber;
    private String restId;

    /**
     * number is the value the caller asked to block, not the trimmed number from the server reply.
     */
    RestAddBlockedNumberCompletion(long accountId, long factoryId, long mailboxId, long requestId,
                               int result, boolean wasAdded, String number, String restId) {
        this.accountId = accountId;
        this.factoryId = factoryId;
        this.mailboxId = mailboxId;
        this.requestId = requestId;
        this.result = result;
        this.wasAdded = wasAdded;
        this.phoneNumber = number;
        this.restId = restId;
    }

    /**
     * The request's final code, after onCompletion may have replaced a zero with INVALID_RESPONSE
     * or PROCESSING_ERROR.
     */
    public int getResult() {
        return result;
    }

    public String getNumber() {
        return phoneNumber;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(accountId);
        dest.writeLong(factoryId);
        dest.writeLong(mailboxId);
        dest.writeLong(requestId);
        dest.writeInt(result);
        // The flag is written as 1 or 0 and read back as true for any non-zero value.
        dest.writeInt(wasAdded ? 1 : 0);
        dest.writeString(phoneNumber);
        dest.writeString(restId);
    }

    @Override
    public String toString() {
        StringBuffer sbTemp;

        sbTemp = new StringBuffer("RestAddBlockedNumberCompletion: ").
                append("  accountId:").append(accountId).
                append(";  factoryId:").append(factoryId).
                append(";  mailboxId:").append(mailboxId).
                append(";  requestId:").append(requestId).
                append(";  wasAdded:").append(wasAdded).
                append(";  number:").append(phoneNumber).
                append(";  restId:").append(restId).
                append(";  result:").append(RestApiErrorCodes.getMsg(result));
        return sbTemp.toString();
    }
}
