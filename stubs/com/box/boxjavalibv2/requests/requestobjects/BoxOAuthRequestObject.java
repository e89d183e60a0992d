// Stand-in for the Box client's token revoke request (not served; see README, stubs/).
package com.box.boxjavalibv2.requests.requestobjects;

public class BoxOAuthRequestObject extends BoxDefaultRequestObject {
    private final String mToken;

    private BoxOAuthRequestObject(String token) {
        mToken = token;
    }

    /**
     * This stub drops clientId and clientSecret and keeps only the token, while the Box client's
     * revoke request also carries the client id and secret.
     */
    public static BoxOAuthRequestObject revokeOAuthRequestObject(String token, String clientId, String clientSecret) {
        return new BoxOAuthRequestObject(token);
    }

    public String getToken() {
        return mToken;
    }
}
