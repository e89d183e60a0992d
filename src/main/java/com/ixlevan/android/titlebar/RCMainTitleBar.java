/*
 * Makes the main screens' title bars show the user's photo by default, by answering true to the
 * base bar's showsProfileByDefault.
 */
package com.ixlevan.android.titlebar;

import android.content.Context;
import android.util.AttributeSet;

/** The title bar of the main screens: the user's photo shows on its left unless set otherwise. */
public class RCMainTitleBar extends LorsaTecTitleBar {

    public RCMainTitleBar(Context c, AttributeSet a) {
        super(c, a);
    }

    @Override
    protected boolean showsProfileByDefault() {
        return true;
    }
}
