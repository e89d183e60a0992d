// Stand-in for the Dropbox client's exception of the same name (not served; see README, stubs/).
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
