// Stand-in for the Box client's page of folder items (not served; see README, stubs/).
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxTypedObject;

import java.util.ArrayList;
import java.util.List;

public class BoxAndroidCollection {
    private final List<BoxTypedObject> mEntries;
    private final int mTotalCount;

    public BoxAndroidCollection(List<BoxTypedObject> entries, int totalCount) {
        mEntries = new ArrayList<BoxTypedObject>(entries);
        mTotalCount = totalCount;
    }

    public List<BoxTypedObject> getEntries() {
        return mEntries;
    }

    public Integer getTotalCount() {
        return mTotalCount;
    }
}
