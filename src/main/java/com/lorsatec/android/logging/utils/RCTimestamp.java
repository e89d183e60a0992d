package com.lorsatec.android.logging.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is a utility class which allows to get a timestamp.
 */
public class RCTimestamp {


    /**
     * The output looks like "03-07-24.14.05.09.123". It is month, day, two-digit year, then time
     * down to milliseconds, with no slashes or colons so it fits in a file name. It uses the
     * default time zone.
     */
    public static String getCurrentTimestamp() {
        String result = null;
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy.HH.mm.ss.SSS");
        Date date = new Date(System.currentTimeMillis());
        result = sdf.format(date);
        return result;
    }
}
