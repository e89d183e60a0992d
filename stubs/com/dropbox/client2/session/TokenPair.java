// Stand-in for the Dropbox client's key/secret pair (not served; see README, stubs/).
package com.dropbox.client2.session;

public class TokenPair {
    public final String key;
    public final String secret;

    public TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
