package com.ixlevan.android.wtl.support;

import com.lorsatec.android.sip.service.AccountInfo;

/**
 * HTTP registration backend. Outcomes reach the listener set through setCallback().
 */
public interface IHttpRegister {

    /**
     * The callbacks for receiving events about HTTP registration
     */
    public interface OnHttpRegisterListener {
        /**
         * Called on success
         * @param account the account for the current user, or null if none was obtained
         */
        public void onCompleted(AccountInfo account);

        /**
         * Called on HTTP Registration error
         */
        public void onFailed();
    }

    /**
     * Configure the callbacks that will be notified on HTTP Registration events.
     * @param callback the callbacks object
     */
    public void setCallback(OnHttpRegisterListener callback);

    /**
     * Starts HTTP registration
     */
    public void startHttpRegister();

    /**
     * Checks whether HTTP registration is in progress
     * @return true if the http registration is in progress, false otherwise
     */
    public boolean isInProgress();

    /**
     * Cancels HTTP Registration process
     */
    public void cancelHttpRegister();

    /**
     * Disposes internal resources
     */
    public void destroy();

}
