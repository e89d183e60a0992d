// Small working replacement for the Box Android client (not served; see README, stubs/): its
// managers serve the folder of this machine named by the system property "cloud.storage.root".
package com.box.boxandroidlibv2;

import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.resourcemanagers.BoxFilesManager;
import com.box.boxjavalibv2.resourcemanagers.BoxFoldersManager;
import com.box.boxjavalibv2.resourcemanagers.BoxOAuthManager;
import com.box.boxjavalibv2.resourcemanagers.BoxUsersManager;
import com.box.boxjavalibv2.resourcemanagers.LocalBoxFolder;

public class BoxAndroidClient {
    private BoxOAuthToken mToken;

    /**
     * Ignores the client id, secret and the other arguments, which the Box library's client keeps
     * for its OAuth calls.
     */
    public BoxAndroidClient(String clientId, String clientSecret, Object resourceHub, Object parser) {
    }

    public void authenticate(BoxOAuthToken token) {
        mToken = token;
    }

    /**
     * Empty here, while the Box library's client applies this timeout to its HTTP connections.
     */
    public void setConnectionTimeOut(int millis) {
    }

    public BoxOAuthToken getAuthData() throws AuthFatalFailureException {
        if (mToken == null) {
            throw new AuthFatalFailureException("not signed in");
        }
        return mToken;
    }

    public BoxFilesManager getFilesManager() {
        return new BoxFilesManager(folder());
    }

    public BoxFoldersManager getFoldersManager() {
        return new BoxFoldersManager(folder());
    }

    public BoxUsersManager getUsersManager() {
        return new BoxUsersManager(folder());
    }

    public BoxOAuthManager getOAuthManager() {
        return new BoxOAuthManager();
    }

    private LocalBoxFolder folder() {
        return new LocalBoxFolder(mToken == null ? null : mToken.getAccessToken());
    }
}
