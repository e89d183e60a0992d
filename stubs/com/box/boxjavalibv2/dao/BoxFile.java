// Stand-in for the Box client's file (not served; see README, stubs/).
package com.box.boxjavalibv2.dao;

public class BoxFile extends BoxItem {
    public BoxFile(String id, String name, Double size, String modifiedAt) {
        super(id, name, size, modifiedAt);
    }
}
