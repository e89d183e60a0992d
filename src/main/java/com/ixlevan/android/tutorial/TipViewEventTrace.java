/*
 * Declares callbacks for tip show, hide, tap and close events.
 */
package com.ixlevan.android.tutorial;

public interface TipViewEventTrace {
    public void onEventShow();

    public void onEventHide();

    public void onEventTapTip();

    public void onEventTapClose();
}
