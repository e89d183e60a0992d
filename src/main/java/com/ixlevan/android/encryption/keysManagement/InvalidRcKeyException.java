/*
 * Checked exception for a key that cannot be decrypted or verified, with an optional message.
 */
package com.ixlevan.android.encryption.keysManagement;

public class InvalidRcKeyException extends Exception {

    public InvalidRcKeyException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidRcKeyException() {
        super();
    }

}
