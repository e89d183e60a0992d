/*
 * Base for SAX handlers that keep one object of type T, which subclasses set and read through
 * setPOJO and getPOJO.
 */
package com.ixlevan.android.api.parsers;

import com.ixlevan.android.api.pojo.BasePOJO;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that fills one object of type T; getData gives what it parsed.
 */
public abstract class Handler<T extends BasePOJO> extends DefaultHandler {
    private T mPOJO;

    public abstract Object getData();

    protected T getPOJO() {
        return mPOJO;
    }

    protected void setPOJO(T pojo) {
        mPOJO = pojo;
    }
}
