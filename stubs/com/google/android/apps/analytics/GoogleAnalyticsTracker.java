/*
 * Stand-in for the old Google Analytics tracker (com.google.android.apps.analytics), which no
 * package registry serves: a plain stand-in that sends nothing.
 */
package com.google.android.apps.analytics;

public class GoogleAnalyticsTracker {
    private static GoogleAnalyticsTracker sInstance;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    public void stop() {
    }
}
