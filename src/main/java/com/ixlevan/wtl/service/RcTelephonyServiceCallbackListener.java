/*
 * Receives each command result the helper relays, keyed by request id.
 */
package com.ixlevan.wtl.service;

import android.content.Intent;
import android.os.Bundle;

public interface RcTelephonyServiceCallbackListener {
    public void onServiceCallback(int requestId, Intent callbackIntent, int resultCode, Bundle resultData);
}
