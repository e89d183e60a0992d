/*
 * Unchecked exception carrying a detail message and the Exception that caused it, so callers need
 * not declare it.
 */
package com.ixlevan.android.utils.crittercism;

public class UnableDecryptStringBaseException extends RuntimeException {
    public UnableDecryptStringBaseException(String detailMessage, Exception e) {
        super(detailMessage, e);
    }
}
