/*
 * Keeps process-wide static request state: a list of RequestInfo entries and a fixed map from
 * numeric request ids to server names. The map is filled once by the instance initializer of an
 * anonymous HashMap subclass. clearRequestHash empties the list while holding the class lock.
 */
package com.ixlevan.android.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestInfoStorage {

    private static List<RequestInfo> list = new ArrayList<RequestInfo>();
    // request id -> server name
    private static HashMap<Integer, String> urls = new HashMap<Integer, String>() {
        {
            put(10, "Authenticator");
            put(11, "Authenticator");
            put(12, "Authenticator");
            put(30, "iPhone");
            put(31, "iPhone");
            put(32, "iPhone");
            put(33, "iPhone");
            put(40, "iPhone");
            put(45, "iPhone");
            put(50, "Account");
            put(90, "iPhone");
            put(110, "RingOut");
            put(120, "RingOut");
            put(130, "RingOut");
            put(140, "iPhone");
            put(150, "iPhone");
            put(160, "RingOut");
            put(170, "Account");
            put(301, "iPhone");
        }
    };

    public static synchronized void clearRequestHash() {
        // The emptiness check only skips a needless clear; the result is the same either way.
        if (!list.isEmpty()) {
            list.clear();
        }
    }
}
