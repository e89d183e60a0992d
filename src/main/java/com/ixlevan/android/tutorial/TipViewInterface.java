/*
 * Declares showing, hiding, removing a tip view and querying visibility.
 */
package com.ixlevan.android.tutorial;

public interface TipViewInterface {

    public void show();

    public void hide();

    public void remove();

    public boolean isShowing();
}
