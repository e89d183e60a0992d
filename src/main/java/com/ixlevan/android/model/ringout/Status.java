/*
 * Records three string statuses, one for the call as a whole, one for the caller and one for the
 * callee, through plain getters and setters. Values are stored exactly as given, with no
 * validation, and stay null until set.
 */
package com.ixlevan.android.model.ringout;

import com.ixlevan.android.model.AbstractModel;

public class Status extends AbstractModel {

    private String callStatus;

    private String callerStatus;

    private String calleeStatus;

    public String getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public String getCallerStatus() {
        return callerStatus;
    }

    public void setCallerStatus(String callerStatus) {
        this.callerStatus = callerStatus;
    }

    public String getCalleeStatus() {
        return calleeStatus;
    }

    public void setCalleeStatus(String calleeStatus) {
        this.calleeStatus = calleeStatus;
    }


}
