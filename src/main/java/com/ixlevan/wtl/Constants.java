/*
 * Holds fixed intent action strings for enabling and disabling WTL, plus an internal permission
 * name, as shared constants.
 */
package com.ixlevan.wtl;

public class Constants {

    public static final String ACTION_SET_WTL_DISABLE = "com.ixlevan.android.intent.action.ACTION_SET_WTL_DISABLE";
    public static final String ACTION_SET_WTL_ENABLE = "com.ixlevan.android.intent.action.ACTION_SET_WTL_ENABLE";
    public static final String INTERNAL_PERMISSION_NAME = "com.ixlevan.android.INTERNAL_PERMISSION";

}
