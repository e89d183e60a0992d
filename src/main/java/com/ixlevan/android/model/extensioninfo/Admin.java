/*
 * Single public boolean flag, false until it is set.
 */
package com.ixlevan.android.model.extensioninfo;

public class Admin {
    public boolean enabled;
}
