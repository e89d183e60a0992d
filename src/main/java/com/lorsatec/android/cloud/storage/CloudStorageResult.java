/*
 * Status codes returned by cloud storage calls and passed to their listeners, made Parcelable so
 * they can be written into a Parcel.
 */
package com.lorsatec.android.cloud.storage;

import android.os.Parcel;
import android.os.Parcelable;

public enum CloudStorageResult implements Parcelable {
	OK, 
	IN_PROGRESS,
	CANCELED,
	FOUND, 
	NOT_FOUND,
	BROWSER_NOT_AVAILABLE, 
	NOT_LINKED,
	ALREADY_LINKED_ERROR,
	NETWORK_NOT_AVAILABLE,
	NETWORK_NOT_AVAILABLE_AIRPLANE_ON, 
	NETWORK_CONNECTION_ERROR, 
	NO_PERMISSIONS, 
	PROVIDER_ERROR,
	SERVICE_UNAVAILABLE, 
	UNAUTHORIZED, 
	APPLICATION_DISABLED, 
	
	LOCAL_STORAGE_ERROR,
	INVALID_STATE_ERROR,
	INTERNAL_ERROR,
	FINISH_BY_USER
	;
	
	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is written, and createFromParcel uses it as an index into values(), so
		// the order of the constants is part of the parcel format. An out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		dest.writeInt(this.ordinal());
	}

	public static final Parcelable.Creator<CloudStorageResult> CREATOR = new Parcelable.Creator<CloudStorageResult>() {
		/** {@inheritDoc} */
		@Override
		public CloudStorageResult createFromParcel(Parcel source) {
			return values()[source.readInt()];
		}

		/** {@inheritDoc} */
		@Override
		public CloudStorageResult[] newArray(int size) {
			return new CloudStorageResult[size];
		}
	};
};
