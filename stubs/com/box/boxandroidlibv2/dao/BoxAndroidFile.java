// Stand-in for the Box client's Android File item (not served; see README, stubs/).
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxFile;

/**
 * Unlike the Box library's BoxAndroidFile, which is Parcelable, this stub cannot be written to a
 * Parcel.
 */
public class BoxAndroidFile extends BoxFile {
    public BoxAndroidFile(String id, String name, Double size, String modifiedAt) {
        super(id, name, size, modifiedAt);
    }
}
