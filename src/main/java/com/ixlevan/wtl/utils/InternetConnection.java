/*
 * Answers whether the active network, as ConnectivityManager returns it, exists and is connected.
 * It uses the context held by WtlInstance rather than one passed in. Any missing link in that
 * chain, from the context to the network info, yields false instead of an exception.
 */
package com.ixlevan.wtl.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixlevan.wtl.WtlInstance;

/**
 * Whether the device has a connected network right now, as the connectivity service sees it.
 */
public final class InternetConnection {

    private InternetConnection() {
    }

    /**
     * False when WTL has no context yet or the connectivity service is missing.
     */
    public static boolean isConnected() {
        Context context = WtlInstance.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }
}
