// Stand-in for the Dropbox client's base exception (not served; see README, stubs/).
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
