// Stand-in for the Box client's folder listing request: a page of 'limit' items from 'offset'
// (not served; see README, stubs/).
package com.box.boxjavalibv2.requests.requestobjects;

public class BoxFolderRequestObject extends BoxDefaultRequestObject {
    private final int mLimit;
    private final int mOffset;

    private BoxFolderRequestObject(int limit, int offset) {
        mLimit = limit;
        mOffset = offset;
    }

    public static BoxFolderRequestObject getFolderItemsRequestObject(int limit, int offset) {
        return new BoxFolderRequestObject(limit, offset);
    }

    public int getLimit() {
        return mLimit;
    }

    public int getOffset() {
        return mOffset;
    }
}
