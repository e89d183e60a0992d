// Stand-in for the Box client's request options (not served; see README, stubs/).
package com.box.boxjavalibv2.requests.requestobjects;

import java.util.ArrayList;
import java.util.List;

public class BoxDefaultRequestObject {
    final List<String> mFields = new ArrayList<String>();

    public BoxDefaultRequestObject addFields(List<String> fields) {
        mFields.addAll(fields);
        return this;
    }
}
