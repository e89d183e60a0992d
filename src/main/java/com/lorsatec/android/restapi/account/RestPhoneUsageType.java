/*
 * Lists the ways a phone number can be used and parcels each constant as its ordinal. Adding or
 * reordering constants therefore changes what previously parcelled ints decode to.
 */
package com.lorsatec.android.restapi.account;

import android.os.Parcel;
import android.os.Parcelable;

public enum RestPhoneUsageType implements Parcelable
{
    CompanyNumber,
    DirectNumber,
    CompanyFaxNumber,
    ForwardedNumber;
    
    public static final Creator<RestPhoneUsageType> CREATOR = new Creator<RestPhoneUsageType>() {
        public RestPhoneUsageType createFromParcel(Parcel in) {
            // Rebuilds the constant from its ordinal; an int outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        public RestPhoneUsageType[] newArray(int size) {
            return new RestPhoneUsageType[size];
        }
    };

    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
