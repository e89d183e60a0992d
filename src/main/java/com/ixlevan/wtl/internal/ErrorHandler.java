package com.ixlevan.wtl.internal;

import android.widget.Toast;

import com.ixlevan.wtl.WtlInstance;

/**
 * Shows error messages to the user as a short toast.
 *
 *
 */
public class ErrorHandler {

    /**
     * Must run where a Toast can be shown, normally the main thread with a valid context.
     */
    public static void error(String error) {

	Toast.makeText(WtlInstance.getContext(), error, Toast.LENGTH_SHORT).show();
    }
}
