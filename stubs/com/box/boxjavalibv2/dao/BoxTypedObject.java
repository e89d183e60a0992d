// Stand-in for the Box client's base item (not served; see README, stubs/).
package com.box.boxjavalibv2.dao;

public class BoxTypedObject {
    private final String mId;

    public BoxTypedObject(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
