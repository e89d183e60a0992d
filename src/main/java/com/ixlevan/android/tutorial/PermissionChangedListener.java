/*
 * Declares a no-argument callback for being told permissions changed.
 */
package com.ixlevan.android.tutorial;

public interface PermissionChangedListener {

    void onPermissionChanged();

}
