// Stand-in for the Dropbox client's AppKeyPair (not served; see README, stubs/).
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
