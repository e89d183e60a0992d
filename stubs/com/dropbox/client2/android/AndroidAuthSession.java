// Plain stand-in for the Dropbox client's Android sign-in session (not served; see README, stubs/):
// no browser or Dropbox app is involved; startAuthentication counts as the user's approval and
// finishAuthentication hands out a local token pair.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
    private final AppKeyPair mAppKeys;
    private AccessTokenPair mAccessTokens;
    private boolean mAuthenticated;

    public AndroidAuthSession(AppKeyPair appKeys, AccessType type) {
        this(appKeys, type, null);
    }

    public AndroidAuthSession(AppKeyPair appKeys, AccessType type, AccessTokenPair accessTokens) {
        mAppKeys = appKeys;
        mAccessTokens = accessTokens;
    }

    public void startAuthentication(Context context) {
        if (mAppKeys == null) {
            throw new IllegalStateException("no app keys");
        }
        mAuthenticated = true;
    }

    public boolean authenticationSuccessful() {
        return mAuthenticated;
    }

    /**
     * Returns the new token key here, while the Dropbox client returns the signed-in user's uid.
     */
    public String finishAuthentication() throws IllegalStateException {
        if (!mAuthenticated) {
            throw new IllegalStateException("authentication was not started or not approved");
        }
        mAccessTokens = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        return mAccessTokens.key;
    }

    @Override
    public AccessTokenPair getAccessTokenPair() {
        return mAccessTokens;
    }

    @Override
    public boolean isLinked() {
        return mAccessTokens != null && mAccessTokens.key != null && mAccessTokens.secret != null;
    }

    @Override
    public void unlink() {
        mAccessTokens = null;
        mAuthenticated = false;
    }
}
