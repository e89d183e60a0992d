package com.ixlevan.android.api.pojo;

/**
 * Base of the objects that the legacy XML API's handlers fill.
 */
public class BasePOJO {
}
