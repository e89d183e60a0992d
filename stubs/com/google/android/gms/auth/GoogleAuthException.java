// Stand-in for Google Play services' sign-in error (not served; see README, stubs/).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
