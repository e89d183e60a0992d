/*
 * Builds message-only checked exceptions that describe server errors for handled-exception
 * reporting. The constructor is private, so instances come only from the getException factories.
 * Each factory falls back to "unknown error. Http code: N" when it is given no error detail.
 */
package com.ixlevan.android.utils.crittercism;

import com.lorsatec.android.restapi.RestErrorResponse;

import org.apache.commons.lang.StringUtils;

public class InternalServerErrorException extends Exception {

    private InternalServerErrorException(String message) {
        super(message);
    }


    /**
     * A null response yields the unknown-error text; for example, 502 with null gives "unknown
     * error. Http code: 502". Otherwise errorCode and message are read from the response and
     * embedded after the HTTP code.
     */
    public static InternalServerErrorException getException(int htppCode, RestErrorResponse response) {
        InternalServerErrorException exception = response == null ? new InternalServerErrorException("unknown error. Http code: " + htppCode) :
                new InternalServerErrorException("httpCode: " + htppCode + " code: " + response.errorCode +
                        " message: " + response.message);
        return exception;
    }

    /**
     * Falls back only when both strings are null or empty. If just one is set, the other is
     * printed as-is: error "timeout" with a null description gives "httpCode: N error: timeout
     * desription: null".
     */
    public static InternalServerErrorException getException(int htppCode, String error, String description) {
        InternalServerErrorException exception = (StringUtils.isEmpty(error) && StringUtils.isEmpty(description)) ?
                new InternalServerErrorException("unknown error. Http code: " + htppCode) :
                new InternalServerErrorException("httpCode: " + htppCode + " error: " + error + " desription: " + description);
        return exception;
    }

    /**
     * A null or empty message gives the unknown-error text; otherwise the result is "httpCode: N
     * error: " followed by the message.
     */
    public static InternalServerErrorException getException(int htppCode, String message) {
        InternalServerErrorException exception = (StringUtils.isEmpty(message) && StringUtils.isEmpty(message)) ?
                new InternalServerErrorException("unknown error. Http code: " + htppCode) :
                new InternalServerErrorException("httpCode: " + htppCode + " error: " + message);
        return exception;
    }
}
