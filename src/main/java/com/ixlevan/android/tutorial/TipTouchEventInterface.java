/*
 * Declares a callback receiving a tip's event name on click.
 */
package com.ixlevan.android.tutorial;

public interface TipTouchEventInterface {

    public void onTipClickEvent(String eventName);
}
