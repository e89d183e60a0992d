/*
 * Carries the outcome of a blocked-numbers request as a Parcelable for delivery inside an Intent.
 * It holds the account, factory, mailbox and request ids, a result code and whether local data
 * changed. writeToParcel and the CREATOR agree on four longs, one int and a flag stored as an int;
 * changing either side alone corrupts the values read. toString shows the result through
 * RestApiErrorCodes.getMsg.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.restapi.RestApiErrorCodes;

public class RestBlockedNumbersCompletion implements Parcelable {
    public static final Parcelable.Creator<RestBlockedNumbersCompletion> CREATOR = new Parcelable.Creator<RestBlockedNumbersCompletion>() {
        public RestBlockedNumbersCompletion createFromParcel(Parcel in) {
            // Each read must mirror the matching write in writeToParcel, one for one and in the
            // same order.
            return new RestBlockedNumbersCompletion(
                    in.readLong(),		// accountId
                    in.readLong(), // factoryId
                    in.readLong(), // mailboxId
                    in.readLong(), // requestId
                    in.readInt(), // result
                    in.readInt() != 0);	// wasDataUpdated
        }

        public RestBlockedNumbersCompletion[] newArray(int size) {
            return new RestBlockedNumbersCompletion[size];
        }
    };

    private long accountId;
    private long factoryId;
    private long mailboxId;
    private long requestId;
    private int result;
    private boolean wasDataUpdated;

    /**
     * Package-private, with no getters, so outside this package the values are only seen through
     * toString.
     */
    RestBlockedNumbersCompletion(long accountId, long factoryId, long mailboxId,
                               long requestId, int result,
                               boolean wasDataUpdated) {
        this.accountId = accountId;
        this.factoryId = factoryId;
        this.mailboxId = mailboxId;
        this.requestId = requestId;
        this.result = result;
        this.wasDataUpdated = wasDataUpdated;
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
        // Writes 1 for true and 0 for false.
        dest.writeInt(wasDataUpdated ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuffer sbTemp;

        sbTemp = new StringBuffer("RestBlockedNumbersCompletion: ").
                append("  accountId:").append(accountId).
                append(";  factoryId:").append(factoryId).
                append(";  mailboxId:").append(mailboxId).
                append(";  requestId:").append(requestId).
                append(";  wasDataUpdated:").append(wasDataUpdated).
                append(";  result:").append(RestApiErrorCodes.getMsg(result));
        return sbTemp.toString();
    }
}
