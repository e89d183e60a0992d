package com.ixlevan.android.utils;

import android.content.Context;

import com.ringcentralapp.android.R;

/**
 * Maps message sending error codes to the text shown to the user and whether a resend is offered.
 */
public class ErrorCasesHolder {
    /**
     * Generic failure with no code; resend is not offered.
     */
    public static ErrorTextHolder getErrorCases(Context context) {
        ErrorTextHolder errorHolder = new ErrorTextHolder();
        errorHolder.errorText = context.getString(R.string.message_cannot_be_delivered); //"Message cannot be now delivered";
        errorHolder.isCanSendAgain = false;
        return errorHolder;
    }

    public static ErrorTextHolder getErrorCases(Context context, int errorCode) {
        ErrorTextHolder errorHolder = new ErrorTextHolder();
        if(errorCode==-407){
            // rejected by recipient
            errorHolder.errorText=context.getString(R.string.message_error_rejected_by_recipient); //"Message could not be delivered, because the recipient rejected it";
            errorHolder.isCanSendAgain=false;
        }else if(errorCode==-402){
            // international Prohibited
            errorHolder.errorText=context.getString(R.string.message_error_international_prohibited); //"Message cannot be sent internationally";
            errorHolder.isCanSendAgain = false;
        }else if(errorCode==-403){
            // contract is overdue
            errorHolder.errorText=context.getString(R.string.message_error_insufficient_funds); //"Message not delivered due to insufficient funds on your account";
            // Resend is offered because the funds on the account may be added later.
            errorHolder.isCanSendAgain = true;
        }else if(errorCode==-405){
            // not provisioned
            errorHolder.errorText=context.getString(R.string.message_error_feature_not_available); //"Message could not be sent, because SMS functionality is not available"
            errorHolder.isCanSendAgain=true;
        }else if(errorCode==-404||errorCode==-406){
            // Internal Error || Network Error
            errorHolder.errorText=context.getString(R.string.message_not_delivered); //"Message could not be delivered, please try again";
            errorHolder.isCanSendAgain=true;
        }else if (errorCode==-401){
            // Invalid parameter recipient
            errorHolder.errorText=context.getString(R.string.message_invalid_parameter_recipient); //"Recipient not found";
            errorHolder.isCanSendAgain = false;
        }else if(errorCode==-410){
            // out-of-thread reply message draft can not be sent(ex. Toll-free)
            errorHolder.errorText=context.getString(R.string.message_out_of_thread_reply); //"Message cannot be sent in a different thread";
            errorHolder.isCanSendAgain = false;
        }else{
            errorHolder.errorText=context.getString(R.string.message_resend_message); //"Please resend message";
            errorHolder.isCanSendAgain=true;
        }

        return errorHolder;
    }

    /**
     * Result pair; errorText is always set from a string resource by the methods above.
     */
    public static class ErrorTextHolder{

        public String errorText;
        public boolean isCanSendAgain;

        public ErrorTextHolder() {
        }
    }
}
