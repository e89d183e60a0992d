// Stand-in for the Box client's sign-in failure (not served; see README, stubs/).
package com.box.boxjavalibv2.exceptions;

public class AuthFatalFailureException extends Exception {
    public AuthFatalFailureException(String message) {
        super(message);
    }
}
