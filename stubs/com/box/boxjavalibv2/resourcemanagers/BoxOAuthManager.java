// Stand-in for the Box client's token manager (not served; see README, stubs/): revoking a token
// of the local replacement needs no server.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxjavalibv2.requests.requestobjects.BoxOAuthRequestObject;

public class BoxOAuthManager {
    /**
     * Nothing is sent in this stub, while the Box client sends the revoke request to the Box
     * server.
     */
    public void revokeOAuth(BoxOAuthRequestObject request) {
        if (request.getToken() == null) {
            throw new NullPointerException("no token to revoke");
        }
    }
}
