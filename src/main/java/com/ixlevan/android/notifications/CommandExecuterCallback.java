/*
 * Receives each Message delivered to the command executer's thread handler.
 */
package com.ixlevan.android.notifications;

import android.os.Message;

public interface CommandExecuterCallback {
    public void onCommandCallBack(Message msg);
}
