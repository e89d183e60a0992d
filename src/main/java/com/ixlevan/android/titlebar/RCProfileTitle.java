/*
 * Adds nothing to RCMainTitleBar: it passes the context and attributes on, so the photo stays
 * shown by default.
 */
package com.ixlevan.android.titlebar;

import android.content.Context;
import android.util.AttributeSet;

/** The keypad's title bar: the user's photo (layout_photo, which the screen makes tappable). */
public class RCProfileTitle extends RCMainTitleBar {

    public RCProfileTitle(Context c, AttributeSet a) {
        super(c, a);
    }
}
