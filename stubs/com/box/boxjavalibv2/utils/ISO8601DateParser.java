// Stand-in for the Box client's date parser (not served; see README, stubs/).
package com.box.boxjavalibv2.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ISO8601DateParser {
    /** Box dates look like "2013-05-02T17:02:52-07:00". */
    static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public static Date parse(String date) throws ParseException {
        return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
    }

    public static String toString(Date date) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }
}
