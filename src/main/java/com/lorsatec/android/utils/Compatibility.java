/*
 * Static checks of the running platform's API level, plus two helpers that depend on it.
 */
package com.lorsatec.android.utils;

import android.media.AudioManager;
import android.os.Build;
import android.widget.ListView;

import com.lorsatec.android.logging.MktLog;

/**
 * What the platform the app runs on offers.
 */
public class Compatibility {

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isCompatibleWith(int apiLevel) {
        // True when the device is at the given level or above, so a level 10 device asked about 9
        // gives true.
        return getApiLevel() >= apiLevel;
    }

    /** The audio stream of a call in progress. */
    public static int getInCallStream() {
        return AudioManager.STREAM_VOICE_CALL;
    }

    /** Removes the glow that some platforms draw under the last row when a list is pulled. */
    public static void setOverscrollFooterToListView(ListView listView, String tag) {
        // setOverscrollFooter does not exist below GINGERBREAD, so older platforms return here
        // without calling it, as does a null list.
        if (listView == null || !isCompatibleWith(Build.VERSION_CODES.GINGERBREAD)) {
            return;
        }
        try {
            listView.setOverscrollFooter(null);
        } catch (RuntimeException e) {
            // The failure is logged under the caller's tag and not rethrown, so the list keeps
            // working.
            MktLog.w(tag, "setOverscrollFooter failed: " + e);
        }
    }
}
