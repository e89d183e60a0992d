// Plain stand-in for the Radaee PDF library's set-up calls (a renderer; not served; see README,
// stubs/): this stand-in needs no licence, fonts or temporary files.
package com.radaee.pdf;

import android.content.Context;

public class Global {
    public static boolean Init(Context context) {
        // Any non-null context is enough here; nothing is loaded or checked.
        return context != null;
    }

    public static void RemoveTmp() {
    }
}
