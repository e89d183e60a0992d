/*
 * Carries one session state change from RestSession.setState to broadcast receivers as an Intent
 * extra. The sender builds it with the mailbox id, state, status code and both error types.
 * Receivers read it back through CREATOR, which must consume the fields in the same order
 * writeToParcel wrote them. Instances are immutable, and both error strings may be null.
 */
package com.lorsatec.android.restapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sent with REST_SESSION_STATE_CHANGE_NOTIFICATION (extra REST_SESSION_STATE_TAG) each time a
 * session changes state. error_type is the error of the failure that set the state (an OAuth error
 * such as invalid_grant, or a REST code such as TokenExpired); originalErrorType is the error that
 * started the failing sign-in, which differs when a rejected refresh token was followed by a
 * password sign-in that failed too.
 */
public class RestSessionStateChange implements Parcelable {

    /**
     * The action of the broadcast Intent that setState sends for every change.
     */
    public static final String ACTION = "com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION";
    /**
     * The Intent extra key under which the change object is stored.
     */
    public static final String EXTRA = "com.ringcentralapp.android.restapi.REST_SESSION_STATE_TAG";

    private final long mMailboxId;
    private final RestSessionState mState;
    private final int mStatusCode;
    /**
     * The error of the reply that set the state. It is null for non-failure states.
     */
    private final String mErrorType;
    private final String mOriginalErrorType;

    public RestSessionStateChange(long mailboxId, RestSessionState state, int statusCode,
                                  String errorType, String originalErrorType) {
        mMailboxId = mailboxId;
        mState = state;
        mStatusCode = statusCode;
        mErrorType = errorType;
        mOriginalErrorType = originalErrorType;
    }

    public RestSessionState getState() {
        return mState;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getError_type() {
        return mErrorType;
    }

    public String getOriginalErrorType() {
        return mOriginalErrorType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mMailboxId);
        // Stored as its ordinal, since Parcel has no enum writer. The reader maps it back with
        // values(), so both ends need the same constant order.
        dest.writeInt(mState.ordinal());
        dest.writeInt(mStatusCode);
        // writeString accepts null, and readString returns it as null.
        dest.writeString(mErrorType);
        dest.writeString(mOriginalErrorType);
    }

    public static final Creator<RestSessionStateChange> CREATOR = new Creator<RestSessionStateChange>() {
        @Override
        public RestSessionStateChange createFromParcel(Parcel in) {
            // Arguments are read in write order: mailbox id, state, code, then the two error
            // strings. Changing either side alone shifts every later field.
            return new RestSessionStateChange(in.readLong(), RestSessionState.values()[in.readInt()],
                    in.readInt(), in.readString(), in.readString());
        }

        @Override
        public RestSessionStateChange[] newArray(int size) {
            return new RestSessionStateChange[size];
        }
    };

    @Override
    public String toString() {
        // The status is shown as the message of RestApiErrorCodes, not as the raw number.
        return "RestSessionStateChange{mailboxId=" + mMailboxId + ", state=" + mState + ", status="
                + RestApiErrorCodes.getMsg(mStatusCode) + ", error_type=" + mErrorType
                + ", originalErrorType=" + mOriginalErrorType + "}";
    }
}
