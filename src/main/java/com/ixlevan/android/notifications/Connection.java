/*
 * Tracks one subscription connection: its type, an attached subscribe request, an error code, a
 * state, and the creation time that also serves as its id.
 */
package com.ixlevan.android.notifications;

import com.lorsatec.android.restapi.notification.PlfSubscribeBaseRequest;

public class Connection {

    private PlfSubscribeBaseRequest mRequest = null;

    private int mErrorCode;

    private int mConnType;

    private int mConnState;

    private long mCreateTime;

    /**
     * Starts with error code 4 and state 1; the early assignments of -1 and 0 are overwritten by
     * the parameter and by the current clock.
     */
    public Connection(int connType) {
        mErrorCode = 4;
        mConnType = -1;
        mConnState = 1;
        mCreateTime = 0;
        mConnType = connType;
        mCreateTime = System.currentTimeMillis();
    }

    public int getRequestType() {
        return mConnType;
    }

    public void setRequest(PlfSubscribeBaseRequest request) {
        mRequest = request;
    }

    public PlfSubscribeBaseRequest getRequest() {
        return mRequest;
    }

    public void setErrorCode(int error) {
        mErrorCode = error;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setState(int state) {
        mConnState = state;
    }

    /**
     * The id is the creation time in milliseconds, so connections created in the same millisecond
     * share an id.
     */
    public long getId() {
        return mCreateTime;
    }

    /**
     * The builder grows past its initial capacity of 20 as needed. Output looks like "connection
     * type:2, connection state:1, created time:…"; the request and the error code are left out.
     */
    public String toString() {
        StringBuilder strMaker = new StringBuilder(20);
        strMaker.append("connection type:").append(mConnType)
                .append(", connection state:").append(mConnState)
                .append(", created time:").append(mCreateTime);
        return strMaker.toString();
    }

}
