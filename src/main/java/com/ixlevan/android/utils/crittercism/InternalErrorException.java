/*
 * Checked exception with the four standard Exception constructors, each passing its message and
 * cause straight to the superclass.
 */
package com.ixlevan.android.utils.crittercism;

public class InternalErrorException extends Exception {

    public InternalErrorException() {
        super();
    }

    public InternalErrorException(String message) {
        super(message);
    }

    public InternalErrorException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public InternalErrorException(Throwable throwable) {
        super(throwable);
    }
}
