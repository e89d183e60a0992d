// Stand-in for the Box client's signed-in user (not served; see README, stubs/).
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxTypedObject;

public class BoxAndroidUser extends BoxTypedObject {
    private final String mLogin;
    private final String mStatus;

    public BoxAndroidUser(String id, String login, String status) {
        super(id);
        mLogin = login;
        mStatus = status;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getStatus() {
        return mStatus;
    }
}
