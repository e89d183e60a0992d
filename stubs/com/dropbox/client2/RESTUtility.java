// Stand-in for the Dropbox client's date helper (not served; see README, stubs/).
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RESTUtility {
    /** The form of the 'modified' field of an entry, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
    static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
