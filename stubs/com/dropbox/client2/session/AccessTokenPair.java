// Stand-in for the Dropbox client's AccessTokenPair (not served; see README, stubs/).
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
