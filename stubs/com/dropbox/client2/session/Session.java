// Stand-in for the Dropbox client's session type (not served; see README, stubs/).
package com.dropbox.client2.session;

public interface Session {
    enum AccessType { DROPBOX, APP_FOLDER }

    AccessTokenPair getAccessTokenPair();

    boolean isLinked();

    void unlink();
}
