// Stand-in for the Box client's Android Folder item (not served; see README, stubs/).
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxItem;

/**
 * Extends BoxItem directly, whereas the Box library's BoxAndroidFolder extends BoxFolder and is
 * Parcelable.
 */
public class BoxAndroidFolder extends BoxItem {
    public BoxAndroidFolder(String id, String name, Double size, String modifiedAt) {
        super(id, name, size, modifiedAt);
    }
}
