/*
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
package com.lorsatec.android.restapi.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the REST parsers.
 */
public final class RestUtils {

    private RestUtils() {
    }

    /**
     * Milliseconds since the epoch of an ISO 8601 time as the server writes it, such as
     * "2014-03-05T10:20:30Z", "2014-03-05T10:20:30.123Z" or "2014-03-05T10:20:30+04:00".
     * Returns 0 for null, empty or unreadable text.
     */
    public static long iso8601TimeToMilliseconds(String time) {
        if (time == null) {
            return 0;
        }
        String text = time.trim();
        // The shortest accepted form, yyyy-MM-ddTHH:mm:ss, has 19 characters, so shorter text
        // cannot hold a full date and time.
        if (text.length() < 19) {
            return 0;
        }
        String zone;
        if (text.endsWith("Z") || text.endsWith("z")) {
            zone = "+0000";
            text = text.substring(0, text.length() - 1);
        } else {
            // The last plus or minus sign after index 18 starts the offset; the date's dashes sit
            // before that index and never count. For example "2014-03-05T10:20:30+04:00" gives
            // sign 19 and zone "+0400".
            int sign = Math.max(text.lastIndexOf('+'), text.lastIndexOf('-'));
            if (sign > 18) {
                zone = text.substring(sign).replace(":", "");
                text = text.substring(0, sign);
            } else {
                // With neither Z nor an offset, the time is read as UTC.
                zone = "+0000";
            }
        }
        int millis = 0;
        int dot = text.indexOf('.');
        if (dot > 0) {
            // The fraction is padded or cut to three digits, so ".12" gives 120 ms and ".123456"
            // gives 123 ms.
            String fraction = (text.substring(dot + 1) + "000").substring(0, 3);
            try {
                millis = Integer.parseInt(fraction);
            } catch (NumberFormatException e) {
                return 0;
            }
            text = text.substring(0, dot);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
        // the next year.
        format.setLenient(false);
        try {
            Date date = format.parse(text + zone);
            // The milliseconds are added after parsing because the pattern has no fraction field.
            return date.getTime() + millis;
        } catch (ParseException e) {
            return 0;
        }
    }
}
