// Part of the small working replacement for the Box client (not served; see README, stubs/): the
// signed-in user is the owner of the local storage folder.
package com.box.boxjavalibv2.resourcemanagers;

import com.box.boxandroidlibv2.dao.BoxAndroidUser;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.File;

public class BoxUsersManager {
    private final LocalBoxFolder mFolder;

    public BoxUsersManager(LocalBoxFolder folder) {
        mFolder = folder;
    }

    /**
     * The user is made from the storage folder, not fetched from the Box server as the Box client
     * does.
     */
    public BoxAndroidUser getCurrentUser(BoxDefaultRequestObject request)
            throws BoxRestException, AuthFatalFailureException {
        File root = mFolder.root();
        return new BoxAndroidUser(String.valueOf(root.getAbsolutePath().hashCode() & 0x7fffffffL),
                root.getName(), "active");
    }
}
