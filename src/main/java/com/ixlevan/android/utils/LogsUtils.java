/*
 * Produces the text and icons for call-log rows: a duration string, a localized label for a
 * numeric result code, and one of eight drawables chosen from a call's direction, status and
 * action codes. An instance loads all eight drawables once from its Context and hands the same
 * objects back on every call. Icon choice runs getIconType, which uses isCallIcont to split fax
 * from call and isEventMissedOrFailed to switch to the missed icon, then getCallIcon maps the
 * resulting type to a drawable. The setters return that type so a list row can pass it back on the
 * next bind and skip resetting an unchanged image.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ringcentralapp.android.R;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class LogsUtils {
    /**
     * UTC is used so that a Date built from a duration since the epoch formats back to that
     * duration without a local offset added to the hour or minute fields.
     */
    private static TimeZone timeZone = TimeZone.getTimeZone("UTC");

    /**
     * Call Log icons
     */
    private Drawable mCallLogMissedDrawable;
    private Drawable mCallLogCallInDrawable;
    private Drawable mCallLogCallOutDrawable;
    private Drawable mCallLogFaxXDrawable;
    private Drawable mCallLogFaxInDrawable;
    private Drawable mCallLogFaxOutDrawable;
    private Drawable mIntercomInDrawable;
    private Drawable mIntercomOutDrawable;
    /**
     * Kept for resolving the status-label strings in getStatusText.
     */
    private Context mContext;

     /*
     * icon types of Call Log icons
     */

    private static final int CALL_ICONTYPE_CALLIN = 2;
    /**
     * These values are what getIconType and the setters return and what callers hand back as
     * previousIconType, so each must stay distinct; getCallIcon has cases for 1 to 6 only.
     */
    private static final int CALL_ICONTYPE_CALLOUT = 3;
    private static final int CALL_ICONTYPE_CALLMISSED = 1;
    private static final int CALL_ICONTYPE_FAXIN = 5;
    private static final int CALL_ICONTYPE_FAXOUT = 6;
    private static final int CALL_ICONTYPE_FAXMISSED = 4;
    private static final int CALL_ICONTYPE_INTERCOM_IN = 7;
    private static final int CALL_ICONTYPE_INTERCOM_OUT = 8;

    /**
     * Resolves every drawable eagerly, so each instance holds one Drawable per icon and returns
     * that same object for every row that uses it.
     */
    public LogsUtils(Context context) {

        mContext = context;
        Resources res = context.getResources();
        /**
         * create drawables of all possible icons
         */
        mCallLogMissedDrawable = res.getDrawable(R.drawable.ic_call_log_call_missed);
        mCallLogCallInDrawable = res.getDrawable(R.drawable.ic_call_log_call_in);
        mCallLogCallOutDrawable = res.getDrawable(R.drawable.ic_call_log_call_out);
        mCallLogFaxXDrawable = res.getDrawable(R.drawable.ic_call_log_fax_x);
        mCallLogFaxInDrawable = res.getDrawable(R.drawable.ic_call_log_fax_in);
        mCallLogFaxOutDrawable = res.getDrawable(R.drawable.ic_call_log_fax_out);
        mIntercomInDrawable = res.getDrawable(R.drawable.ic_intercom_in);
        mIntercomOutDrawable = res.getDrawable(R.drawable.ic_intercom_out);
    }

    /**
     * Unlike LabelsUtils.getLengthLabel, which takes seconds, d is read as minutes with a
     * fraction: 1.25 gives 1 minute and round(0.25*60)=15 seconds, 75 in total, formatted "mm:ss"
     * as 01:15; 0.5 gives 30 seconds and "0:ss", whose 0 and colon are literal, as 0:30; 75.5
     * gives 4530 seconds and "HH:mm:ss" as 01:15:30. Negative input clamps to 0.
     */
    public static String getLengthLabel(float d) {
        d = (d < 0 ? 0 : d);

        String length_format = "0:ss";
        int minutes = (int) Math.floor(d);
        int seconds = Math.round((d - minutes) * 60F);
        int totalSeconds = minutes * 60 + seconds;
        if (minutes > 0) {
            length_format = "mm:ss";
            if (minutes >= 60) {
                length_format = "HH:mm:ss";
            }
        }
        // Multiplying by 1000L keeps the product in long arithmetic.
        Date time = new Date(totalSeconds * 1000L);
        return FastDateFormat.getInstance(length_format, timeZone).format(time);
    }

    /**
     * Maps a numeric result code to its localized string resource through mContext; a code with no
     * case, such as 181, returns an empty string rather than null.
     */
    public String getStatusText(int status) {
        String result;
        switch (status) {
            case 175:
                result = mContext.getString(R.string.calllog_label_175_unknown);
                break;

            case 176:
                result = mContext.getString(R.string.calllog_label_176_in_progress);
                break;

            case 177:
                result = mContext.getString(R.string.calllog_label_177_missed);
                break;

            case 178:
                result = mContext.getString(R.string.calllog_label_178_accept_call);
                break;

            case 179:
                result = mContext.getString(R.string.calllog_label_179_voicemail);
                break;

            case 180:
                result = mContext.getString(R.string.calllog_label_180_reject);
                break;

            case 182:
                result = mContext.getString(R.string.calllog_label_182_reply);
                break;

            case 183:
                result = mContext.getString(R.string.calllog_label_183_fax_received);
                break;

            case 184:
                result = mContext.getString(R.string.calllog_label_184_fax_receive_error);
                break;

            case 185:
                result = mContext.getString(R.string.calllog_label_185_fax_on_demand);
                break;

            case 186:
                result = mContext.getString(R.string.calllog_label_186_fax_partial_receive);
                break;

            case 187:
                result = mContext.getString(R.string.calllog_label_187_blocked);
                break;

            case 188:
                result = mContext.getString(R.string.calllog_label_188_connected);
                break;

            case 189:
                result = mContext.getString(R.string.calllog_label_189_no_answer);
                break;

            case 190:
                result = mContext.getString(R.string.calllog_label_190_international_disabled);
                break;

            case 191:
                result = mContext.getString(R.string.calllog_label_191_busy);
                break;

            case 192:
                result = mContext.getString(R.string.calllog_label_192_fax_send_error);
                break;

            case 193:
                result = mContext.getString(R.string.calllog_label_193_fax_sent);
                break;

            case 194:
                result = mContext.getString(R.string.calllog_label_194_no_fax_machine);
                break;

            case 203:
                result = mContext.getString(R.string.calllog_label_203_suspended_account);
                break;

            case 204:
                result = mContext.getString(R.string.calllog_label_204_call_failed);
                break;

            case 205:
                result = mContext.getString(R.string.calllog_label_205_call_failure);
                break;

            case 206:
                result = mContext.getString(R.string.calllog_label_206_internal_error);
                break;

            case 207:
                result = mContext.getString(R.string.calllog_label_207_ip_phone_offline);
                break;

            case 208:
                result = mContext.getString(R.string.calllog_label_208_no_calling_credit);
                break;

            case 209:
                result = mContext.getString(R.string.calllog_label_209_restricted_number);
                break;

            case 210:
                result = mContext.getString(R.string.calllog_label_210_wrong_number);
                break;

            case 211:
                result = mContext.getString(R.string.calllog_label_211_answered_not_accepted);
                break;

            case 237:
                result = mContext.getString(R.string.calllog_label_237_force_stopped);
                break;

            case 239:
                result = mContext.getString(R.string.calllog_label_239_hang_up);
                break;

            case 242:
                result = mContext.getString(R.string.calllog_label_242_poor_line_quality);
                break;

            case 244:
                result = mContext.getString(R.string.calllog_label_244_partially_sent);
                break;

            case 250:
                result = mContext.getString(R.string.calllog_label_250_international_restriction);
                break;

            case 252:
                result = mContext.getString(R.string.calllog_label_252_abandoned);
                break;

            case 253:
                result = mContext.getString(R.string.calllog_label_253_declined);
                break;

            case 267:
                result = mContext.getString(R.string.calllog_label_267_fax_receipt_error);
                break;

            case 269:
                result = mContext.getString(R.string.calllog_label_269_fax_send_error);
                break;

            default:
                result = "";
        }
        return result;
    }

    /**
     * Always resolves the icon, but calls setImageDrawable only when the type differs from
     * previousIconType, so a recycled row showing the same type is not reset; the caller stores
     * the returned type for the next bind.
     */
    public int setCallLogListIconDrawable(int direction, int status, int action, ImageView iconView, int previousIconType) {
        int iconType = getIconType(direction, status, action);
        Drawable icon = getCallIcon(iconType);
        if (previousIconType != iconType) {
            iconView.setImageDrawable(icon);
        }
        return iconType;
    }

    /**
     * Direction 1 selects the intercom-in type 7 and any other value type 8; the image is set only
     * when the type changes, as in setCallLogListIconDrawable, with the drawable taken from
     * getInterComIcon.
     */
    public int setCallLogListIterComDrawable(ImageView iconView, int previousIconType , int direction) {
        int iconType ;
        if (direction == 1) {
            iconType = CALL_ICONTYPE_INTERCOM_IN;
        } else {
            iconType = CALL_ICONTYPE_INTERCOM_OUT;
        }
        if (previousIconType != iconType) {
            iconView.setImageDrawable(getInterComIcon(direction));
        }
        return iconType;

    }

    /**
     * Uses the same direction test as the setter: only 1 picks the inbound drawable.
     */
    public Drawable getInterComIcon(int direction) {
        Drawable icon;
        if (direction == 1) {
            icon = mIntercomInDrawable;
        } else {
            icon = mIntercomOutDrawable;
        }
        return icon;
    }

    /**
     * Covers the six call and fax types; any other value, including the intercom types 7 and 8,
     * falls through to the call-in drawable, so intercom drawables come only from getInterComIcon.
     */
    public Drawable getCallIcon(int iconType) {
        switch (iconType) {
            case CALL_ICONTYPE_CALLMISSED: {
                return mCallLogMissedDrawable;

            }
            case CALL_ICONTYPE_CALLIN: {
                return mCallLogCallInDrawable;
            }
            case CALL_ICONTYPE_CALLOUT: {
                return mCallLogCallOutDrawable;
            }
            case CALL_ICONTYPE_FAXMISSED: {
                return mCallLogFaxXDrawable;
            }
            case CALL_ICONTYPE_FAXIN: {
                return mCallLogFaxInDrawable;
            }
            case CALL_ICONTYPE_FAXOUT: {
                return mCallLogFaxOutDrawable;
            }
        }
        return mCallLogCallInDrawable;
    }

    /**
     * Status picks fax or call, direction 1 picks the inbound variant and anything else outbound,
     * and a missed-or-failed action then overrides both with the missed type of that family.
     * Example: direction 1, status 162, action 184 gives FAXIN (5), then 184 is a failure code so
     * the result is FAXMISSED (4); direction 2, status 160, action 188 gives CALLOUT (3).
     */
    public int getIconType(int direction, int status, int action) {
        int iconType;
        // Only a result of 0 selects the fax branch; 1 and 2 both lead to the call branch.
        if (isCallIcont(status) == 0) {
            iconType = direction == 1 ?
                    CALL_ICONTYPE_FAXIN : CALL_ICONTYPE_FAXOUT;
            if (isEventMissedOrFailed(action)) {
                iconType = CALL_ICONTYPE_FAXMISSED;  // Missing Fax
            }
        } else {
            iconType = direction == 1 ?
                    CALL_ICONTYPE_CALLIN : CALL_ICONTYPE_CALLOUT;
            if (isEventMissedOrFailed(action)) {
                iconType = CALL_ICONTYPE_CALLMISSED; // Missing Phone Call
            }
        }
        return iconType;
    }

    /**
     * Returns 0 for statuses 162 and 166, 1 for the listed group, and 2 for 159 and every unlisted
     * status; since getIconType only tests for 0, an unknown status is treated as a call.
     */
    private int  isCallIcont(int status) {
        int result;
        switch (status) {

            case 162:
            case 166:
                result = 0;
                break;

            case 159:
                result = 2;
                break;
            
           case 160:
           case 161:
           case 163:
           case 164:
           case 165:
           case 167:
           case 168:
           case 169:
           case 170:
           case 171:
           case 172:
           case 173:
           case 174:
           case 265:
               result = 1;
                break;

            default:
                result = 2;
        }

        return result;
    }

    /**
     * Only the eleven codes in the second group return true; every other code, whether in the
     * first group or unlisted, returns false. The same numbers appear as result codes in
     * getStatusText, for example 177 and 191.
     */
    public static boolean isEventMissedOrFailed(int action) {
        boolean result;
        switch (action) {
            case 237:
            case 175:
            case 176:
            case 178:
            case 180:
            case 182:
            case 183:
            case 185:
            case 187:
            case 188:
            case 190:
            case 193:
            case 203:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 252:
            case 253:
                result = false;
                break;

            //Missed and Failed
            case 177:
            case 179:
            case 184:
            case 186:
            case 189:
            case 191:
            case 192:
            case 194:
            case 204:
            case 205:
            case 269:
                result = true;
                break;

            default:
                result = false;
        }
        return result;

    }

}
