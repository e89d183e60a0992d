/*
 * Declares one accessor through which an implementing object reports its XML tag name.
 */
package com.ixlevan.android.api;

public interface IXmlParsingObject {
    public String getTagName();
}
