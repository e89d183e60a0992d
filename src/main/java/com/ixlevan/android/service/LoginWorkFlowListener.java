/*
 * Callback through which a login flow reports an action id and a boolean result.
 */
package com.ixlevan.android.service;

public interface LoginWorkFlowListener {
    void onActionRequire(int actionId, boolean resultCode);
}
