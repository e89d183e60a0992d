// Stand-in for the Box client's transport error (not served; see README, stubs/).
package com.box.restclientv2.exceptions;

public class BoxRestException extends Exception {
    public BoxRestException(String message) {
        super(message);
    }
}
