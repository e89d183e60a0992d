package com.ixlevan.wtl;

/**
 * Simple mock for access to R file class resourse
 */
public final class R {

    public static final class string {
        public static final int app_name = 2131492901;
        public static final int ticket_text = 2131494190;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837854;
        public static final int ic_stat_notify_call = 2130837875;
    }

}
