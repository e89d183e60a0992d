/*
 * Holds one log entry: message, tag, timestamp, process flag, level, type and a size estimate. It
 * is Parcelable and can be printed in two text formats. LogLevel and LogType are fixed sets of
 * shared instances whose int codes are what gets parcelled. getLevel and getType map codes back,
 * using INFORMATION or ENGINEERING for unknown codes.
 */
package com.lorsatec.android.logging;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogItem implements Parcelable {

    private static final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    public String msg = null;
    public String tag = null;
    public long timestamp;
    /**
     * Chooses APP or SIP in toString2; it is parcelled as 1 or 0.
     */
    public boolean appproc;
    /**
     * Byte length of msg plus tag plus 14, cast to short, so entries past 32767 bytes wrap.
     * Example: tag "UI" and msg "hello" give 2 + 5 + 14 = 21.
     */
    public short size;
    public LogLevel level;
    public LogType type;

    public static class LogLevel {
        /**
         * The codes are parcel identifiers, not a severity order: INFORMATION is 0 and VERBOSE is
         * 1.
         */
        public static final LogLevel INFORMATION = new LogLevel("I", 0);
        public static final LogLevel VERBOSE = new LogLevel("V", 1);
        public static final LogLevel DEBUG = new LogLevel("D", 2);
        public static final LogLevel WARNING = new LogLevel("W", 3);
        public static final LogLevel ERROR = new LogLevel("E", 4);

        public final int i;
        public String tag;

        protected LogLevel(String n, int id) {
            i = id;
            tag = n;
        }

        public String toString() {
            return tag;
        }

        public static LogLevel getLevel(int id) {
            LogLevel level;
            switch(id) {
                case 0:
                    level =LogLevel.INFORMATION;
                    break;
                case 1:
                    level =LogLevel.VERBOSE;
                    break;
                case 2:
                    level =LogLevel.DEBUG;
                    break;
                case 3:
                    level =LogLevel.WARNING;
                    break;
                case 4:
                    level = LogLevel.ERROR;
                    break;
                default:
                    level = LogLevel.INFORMATION;
            }
            return level;
        }
    }

    public static final class LogType {
        public static final LogType ENGINEERING = new LogType("ENG", 0);
        /**
         * The trailing space pads QA to three characters, like ENG and MKT, so formatted lines
         * line up.
         */
        public static final LogType QA = new LogType("QA ", 1);
        public static final LogType MARKET = new LogType("MKT", 2);

        public int i;
        public String tag;

        protected LogType(String name, int code) {
            tag = name;
            i = code;
        }

        public String toString() {
            return tag;
        }

        /**
         * Depends only on i, like equals, so equal types hash alike.
         */
        public int hashCode() {
            return 31 + i;
        }

        public boolean equals(Object obj) {
            try {
                if (obj == null || !(obj instanceof LogType)) {
                    return false;
                }

                if (obj == this) {
                    return true;
                }
                LogType rhs = (LogType) obj;
                // Equality is by code alone, so two distinct instances with the same i compare
                // equal.
                return (i == rhs.i);
            } catch (Throwable err) {
                return false;
            }
        }

        public static LogType getType(int id) {
            LogType type;
            switch (id) {
            case 0:
                type = LogType.ENGINEERING;
                break;
            case 1:
                type = LogType.QA;
                break;
            case 2:
                type = LogType.MARKET;
                break;
            default:
                type = LogType.ENGINEERING;
            }
            return type;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msg);
        dest.writeString(tag);
        dest.writeLong(timestamp);
        dest.writeInt(appproc ? 1 : 0);
        // level and type must be set before parcelling, since their codes are read here.
        dest.writeInt(level.i);
        dest.writeInt(type.i);
        // Written as an int and cast back to short on read; the field order must match
        // readFromParcel exactly.
        dest.writeInt(size);
    }

    public void readFromParcel(Parcel in) {
        msg = in.readString();
        tag = in.readString();
        timestamp = in.readLong();
        appproc = in.readInt() != 0 ? true : false;
        // A code outside 0 to 4 comes back as INFORMATION rather than failing.
        level = LogLevel.getLevel(in.readInt());
        type = LogType.getType(in.readInt());
        size = (short)in.readInt();
    }

    public static final Parcelable.Creator<LogItem> CREATOR
                                    = new Parcelable.Creator<LogItem>() {
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };

    public LogItem(Parcel in) {
        readFromParcel(in);
    }

    public LogItem(String itag, final String imsg, final LogLevel ilevel, final LogType itype) {
        // Null inputs become empty strings, so the size calculation and both toString forms never
        // meet null.
        msg = imsg == null ? "" : imsg;
        tag = itag == null ? "" : itag;

        // getBytes uses the platform default charset, so a non-ASCII character counts as several
        // bytes.
        size = (short)(msg.getBytes().length + tag.getBytes().length + 14);
        level = ilevel;
        type = itype;
        timestamp = System.currentTimeMillis();
    }

    public String toString() {
        // Produces month-day time to milliseconds, then type, level and tag:msg, with a space
        // before the newline.
        return formatter.format(new Date(timestamp)) + " " + type + " " + level + " " + tag + ":" + msg + " \n";
    }

    public String toString2() {
        // Same layout as toString, but APP or SIP takes the place of the type.
        return formatter.format(new Date(timestamp)) + " " + (appproc ? "APP" : "SIP") + " " + level + " " + tag + ":" + msg + " \n";
    }

}
