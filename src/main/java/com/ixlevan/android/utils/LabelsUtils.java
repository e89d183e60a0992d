package com.ixlevan.android.utils;

import android.text.format.Time;

import com.ixlevan.android.IxleVanApp;
import com.ringcentralapp.android.R;

import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Formatting helpers for durations, relative dates and hex dumps; labels are read from the app
 * resources through IxleVanApp.getContextRC().
 */
public class LabelsUtils {
    /**
     * Fallback pattern for getDateLabel, used only when the platform's locale date format throws
     * IllegalArgumentException.
     */
    private static String mDateFormatString = "MM/dd/yyyy";

    /**
     * Ordered Sunday first so that Date.getDay(), which returns 0 for Sunday through 6 for
     * Saturday, indexes it directly.
     */
    private static int[] weekArray = new int[]{
            R.string.Sunday,
            R.string.Monday,
            R.string.Tuesday,
            R.string.Wednesday,
            R.string.Thursday,
            R.string.Friday,
            R.string.Saturday};

    /**
     * String转成unicode
     *
     * @param str
     * @return
     */
    public static String string2Unicode(String str) {
        // A null input is treated as empty, so the result is then an empty string rather than an
        // exception.
        str = (str == null ? "" : str);
        StringBuffer sb = new StringBuffer(1000);
        sb.setLength(0);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            sb.append("\\u");
            int j = c >>> 8; // 取出高8位
            String tmp = Integer.toHexString(j);
            if (tmp.length() == 1)
                sb.append("0");
            sb.append(tmp);
            j = c & 0xFF; // 取出低8位
            tmp = Integer.toHexString(j);
            if (tmp.length() == 1)
                sb.append("0");
            sb.append(tmp);

        }
        return (new String(sb));
    }

    /**
     * 字节数据转十六进制字符串
     *
     * @param src 要转换的字节数组
     * @return
     */
    public static String bytesToHexString(byte[] src) {
        // Stays null for a null or zero-length array, so callers get null, not an empty string, in
        // that case.
        String stmp = null;

        StringBuilder stringBuilder = new StringBuilder();
        if (src != null && src.length > 0) {

            for (int i = 0; i < src.length; i++) {
                // Masking with 0xFF turns a negative byte into 0..255 before conversion, so -1
                // becomes "ff" instead of a sign-extended "ffffffff".
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                // Pads single-digit values, so 10 prints as "0a" and every byte takes two
                // characters.
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            stmp = stringBuilder.toString();
        }

        return stmp;
    }

    /**
     * format voice mail length, ex: 1:15 0:07
     *
     * @param length
     * @return
     */
    public static String getLengthLabel(float length) {
        // Negative lengths clamp to 0 and fractions are dropped, so 75.9 becomes 75 and prints
        // "1:15", 7 prints "0:07"; minutes are neither padded nor capped, so 3600 prints "60:00".
        int seconds_ini = (int) Math.floor(length < 0 ? 0 : length);

        return String.valueOf(seconds_ini / 60) + ":"
                + ((seconds_ini % 60 < 10) ? "0" : "")
                + String.valueOf(seconds_ini % 60);
    }

    /**
     * Picks one of five labels: a full date for future instants, the clock time for instants since
     * local midnight today, "yesterday" within one day before that midnight, a weekday name within
     * six days, and a full date beyond that.
     */
    public static String getRelativeDateLabel(long dateMilliseconds) {

        long curTime = System.currentTimeMillis();
        long startTimeOfToday = getStartTimeOfDay(curTime);
        // Distance is measured from today's midnight, not from now, so an event at 22:00 yesterday
        // is 2 hours away and is labelled yesterday whatever the current hour.
        long duration = Math.abs(startTimeOfToday - dateMilliseconds);

        Date happenedDay = new Date(dateMilliseconds);

        String dateLabel = null;
        if (dateMilliseconds > curTime) {
            dateLabel = getDateLabel(happenedDay);
        } else if (dateMilliseconds > startTimeOfToday) {
            dateLabel = getTimeLabel(dateMilliseconds);
        } else if (duration <= 1 * android.text.format.DateUtils.DAY_IN_MILLIS) {
            dateLabel = IxleVanApp.getContextRC().getResources().getString(R.string.yesterday);
        } else if (duration <= 6 * android.text.format.DateUtils.DAY_IN_MILLIS){
            // Weekday of the event in the default time zone, used as the index into weekArray; an
            // event on a Thursday gives 4.
            int delta = happenedDay.getDay();
            dateLabel = IxleVanApp.getContextRC().getResources().getString(weekArray[delta]);
        } else {
            dateLabel = getDateLabel(happenedDay);
        }
        return dateLabel;
    }

    /**
     * Builds a fresh Time with only year, month and day copied, leaving hour, minute and second at
     * zero, so toMillis returns local midnight of that day; passing true makes toMillis ignore the
     * DST flag.
     */
    private static long getStartTimeOfDay(long timeInLong) {
        Time time = new Time();
        time.set(timeInLong);
        Time dayStartTime = new Time();
        dayStartTime.year = time.year;
        dayStartTime.month = time.month;
        dayStartTime.monthDay = time.monthDay;

        return dayStartTime.toMillis(true);
    }

    /** for pull-to-refresh */
    public static String getPullToRefreshDateLabel(long dateMilliseconds) {

        // Today's instants always get a relative phrase; other days get one only when in the past
        // and no more than 24 hours ago, so 23:30 yesterday seen at 08:00 gives an hours-ago
        // label, and everything else gets the date and time joined by two spaces.
        long curTime = System.currentTimeMillis();
        long duration = Math.abs(curTime - dateMilliseconds);

        String dateLabel = null;

        boolean today = android.text.format.DateUtils.isToday(dateMilliseconds);

        if (today) {
            dateLabel = getRelativeTimeLabel(duration);
        } else {
            Date happenedDay = new Date(dateMilliseconds);

            if (dateMilliseconds > curTime) {
                dateLabel = getDateLabel(happenedDay) + "  " + getTimeLabel(happenedDay);
            } else if (duration <= 24 * 60 * 60 * 1000) { /** under 24 hours */
                dateLabel = getRelativeTimeLabel(duration);
            } else {
                dateLabel = getDateLabel(happenedDay) + "  " + getTimeLabel(happenedDay);
            }
        }
        return dateLabel;
    }

    /**
     * Thresholds are inclusive and counts are floored: 60000 ms or less is "just now", 150000 ms
     * gives 2 minutes with the plural resource, 5400000 ms (90 minutes) gives 1 hour with the
     * singular resource, and exactly one hour gives 60 minutes.
     */
    private static String getRelativeTimeLabel(long duration) {
        String timeLabel = null;
        if (duration <= 60 * 1000) { /** under 1 min */
            timeLabel = IxleVanApp.getContextRC().getResources().getString(R.string.just_now);
        } else if (duration <= 60 * 60 * 1000) { /** under 1 hour */
            long minutes = duration / (60 * 1000);
            if (minutes == 1) {
                timeLabel = String.format(
                        IxleVanApp.getContextRC().getResources().getString(R.string.time_label_min_ago), minutes);
            } else {
                timeLabel = String.format(
                        IxleVanApp.getContextRC().getResources().getString(R.string.time_label_mins_ago), minutes);
            }
        } else {
            long hours = duration / (60 * 60 * 1000);
            if (hours == 1) {
                timeLabel = String.format(IxleVanApp.getContextRC().getResources()
                        .getString(R.string.time_label_hour_ago), hours);
            } else {
                timeLabel = String.format(
                        IxleVanApp.getContextRC().getResources().getString(R.string.time_label_hours_ago), hours);
            }
        }
        return timeLabel;
    }

    public static String getTimeLabel(long milliseconds) {
        // Uses the pattern returned by SettingsFormatUtils.getTimeFormat(), formatted in the
        // default time zone.
        return FastDateFormat.getInstance(SettingsFormatUtils.getTimeFormat()).format(milliseconds);
    }

    public static String getTimeLabel(Date date) {
        return FastDateFormat.getInstance(SettingsFormatUtils.getTimeFormat()).format(date);
    }

    public static String getDateLabel(long milliseconds) {
        String formatDate = null;

        try {
            // Follows the device's locale and date-order settings through the app context.
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(IxleVanApp.getContextRC());
            formatDate = df.format(new Date(milliseconds));
        } catch (IllegalArgumentException e) {
            formatDate = FastDateFormat.getInstance(mDateFormatString).format(milliseconds);
        }

        return formatDate;
    }

    public static String getDateLabel(Date date) {
        // Dereferences date, so a null Date throws NullPointerException.
        return getDateLabel(date.getTime());
    }

    /**
     * @param milliseconds
     * @param formatString format like "HH:mm:ss.SSS" or other
     */
    public static String getFormatTimeLabel(long milliseconds, String formatString) {
        // Pattern letters follow SimpleDateFormat and the time zone is the JVM default.
        return FastDateFormat.getInstance(formatString).format(milliseconds);
    }
}
