// Plain stand-in for Google Play services' token source (not served; see README, stubs/): any
// named account gets a new local token; the local Drive replacement needs no real one.
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil {
    /**
     * Only an empty account name fails here; Play services can also throw
     * UserRecoverableAuthException when the user must approve the scope.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("no account");
        }
        return "local-" + UUID.randomUUID();
    }
}
