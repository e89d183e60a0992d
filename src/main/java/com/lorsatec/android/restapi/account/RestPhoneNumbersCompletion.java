/*
 * Carries the outcome of a phone-numbers request as a Parcelable, so it can ride inside an Intent
 * extra. It holds the account, factory, mailbox and request ids, a result code and a flag saying
 * whether data changed. The CREATOR and writeToParcel must use the same layout: four longs, the
 * result int, then the flag as an int. toString turns the result code into text through
 * RestApiErrorCodes for logging.
 */
package com.lorsatec.android.restapi.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.restapi.RestApiErrorCodes;

public class RestPhoneNumbersCompletion implements Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; moving a read on either side
     * shifts every later value into the wrong field.
     */
    public static final Parcelable.Creator<RestPhoneNumbersCompletion> CREATOR = new Parcelable.Creator<RestPhoneNumbersCompletion>() {
        public RestPhoneNumbersCompletion createFromParcel(Parcel in) {
            return new RestPhoneNumbersCompletion(
                    in.readLong(),		// accountId
                    in.readLong(), // factoryId
                    in.readLong(), // mailboxId
                    in.readLong(), // requestId
                    in.readInt(), // result
                    in.readInt() != 0);	// wasDataUpdated
        }

        public RestPhoneNumbersCompletion[] newArray(int size) {
            return new RestPhoneNumbersCompletion[size];
        }
    };

    private long accountId;
    private long factoryId;
    private long mailboxId;
    private long requestId;
    private int result;
    private boolean wasDataUpdated;

    /**
     * Package-private, so only classes in this package create instances. No field has a getter, so
     * after unparcelling the values are seen only through toString.
     */
    RestPhoneNumbersCompletion(long accountId, long factoryId, long mailboxId,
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
        // true is written as 1 and false as 0, matching the non-zero test in createFromParcel.
        dest.writeInt(wasDataUpdated ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuffer sbTemp;

        sbTemp = new StringBuffer("RestPhoneNumbersCompletion: ").
                append("  accountId:").append(accountId).
                append(";  factoryId:").append(factoryId).
                append(";  mailboxId:").append(mailboxId).
                append(";  requestId:").append(requestId).
                append(";  wasDataUpdated:").append(wasDataUpdated).
                append(";  result:").append(RestApiErrorCodes.getMsg(result));
        return sbTemp.toString();
    }
}
