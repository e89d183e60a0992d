/*
 * A one-method callback for a pick in the title bar's drop-down.
 */
package com.ixlevan.android.titlebar;

/** Told which entry of the title bar's drop-down filter was picked (its filter index). */
public interface DropDownMenuClicked {
    void onDropDownMenuClicked(int index);
}
