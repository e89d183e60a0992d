/*
 * Callback telling a service's caller whether its request succeeded or failed with an error code.
 */
package com.ixlevan.android.service;

public interface RestRequestListener {
    void onRequestSuccess();
    void onRequestFailure(int errorCode);
}
