// Stand-in for the Box client's file or folder item (not served; see README, stubs/).
package com.box.boxjavalibv2.dao;

public class BoxItem extends BoxTypedObject {
    private final String mName;
    private final Double mSize;
    private final String mModifiedAt;

    public BoxItem(String id, String name, Double size, String modifiedAt) {
        super(id);
        mName = name;
        mSize = size;
        mModifiedAt = modifiedAt;
    }

    public String getName() {
        return mName;
    }

    public Double getSize() {
        return mSize;
    }

    public String getModifiedAt() {
        return mModifiedAt;
    }
}
