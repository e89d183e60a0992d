/*
 * Turns content change notifications into message 0 on the given handler; super(handler) makes
 * onChange run on that handler's thread, so the handler sees each change there.
 */
package com.ixlevan.android;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the account data that the text and fax permissions come from, and sends an empty
 * message to the handler on each change, so that the screen shows or hides what the permissions
 * allow.
 */
public class TextPermissionObserver extends ContentObserver {
    private final Handler mHandler;

    public TextPermissionObserver(Handler handler) {
        super(handler);
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // The constructor accepts a null handler, and changes are then ignored.
        if (mHandler != null) {
            mHandler.sendEmptyMessage(0);
        }
    }
}
