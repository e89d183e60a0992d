/*
 * Reads and writes presence data in the app's content provider and maps presence status strings to
 * drawable resources. getPresenceInfo builds a PresenceInfo from the first matching presence row
 * of the current user's data, and the three drawable methods turn a status into an icon id,
 * returning -1 when the status is not one of the three known strings.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.presence.PresenceQuery;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ringcentralapp.android.R;

public class PresenceIndicatorHelper {

    /**
     * Writes the status into the USER_STATUS column of the presence table through
     * RCMProviderHelper.
     */
    public static void updatePresenceStatus(Context context, String status){
        RCMProviderHelper.updateSingleValueWithMailboxId(context, "presence", 
        		"USER_STATUS", status, null);
    }

    public static PresenceInfo getPresenceInfo(Context context, long mailboxId) {
        PresenceInfo presenceInfo = null;
        Cursor pcursor = null;
        try {
            long cuserId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
            // The URI is scoped to the current user's mailbox id, while the selection picks the
            // row for the mailbox id passed in.
            pcursor = context.getContentResolver().query(
                    UriHelper.getUri("presence", cuserId), 
                    PresenceQuery.PROJECTION,
                    "EXT_MAILBOXID=" + mailboxId, null, null);

            if (pcursor != null) {
                // Only the first matching row is read; no row, a null cursor or any exception
                // leaves the result null.
                if (pcursor.moveToFirst()) {
                    presenceInfo = new PresenceInfo();
                    // Columns are read by position, so these indexes must follow the order of
                    // PresenceQuery.PROJECTION.
                    presenceInfo.userStatus = pcursor.getString(6);
                    presenceInfo.dndStatus = pcursor.getString(5);
                    presenceInfo.customMessage = pcursor.getString(7);
                }
            }
        } catch (Throwable e) {
            MktLog.e("[RC]PresenceIndicatorHelper", "updateOwnPresenceStatus: error: " + e.getMessage(), e);
        } finally {
            try{
                if (pcursor != null) {
                    pcursor.close();
                }
            }catch(Throwable t){
                MktLog.e("[RC]PresenceIndicatorHelper", "updateOwnPresenceStatus: close cursor error: " + t.getMessage());
            }
        }
        return presenceInfo;
    }
    
    /**
     * TextUtils.equals accepts null, so a null status returns -1 like any unknown one.
     */
    public static int getUserDrawable(String status){
        if(TextUtils.equals(status, "Available")){
            return R.drawable.icon_online;
        }
        if(TextUtils.equals(status, "Busy")){
            return R.drawable.icon_busy;
        }
        if(TextUtils.equals(status, "Offline")){
            return R.drawable.icon_offline;
        }
        return -1;
    }

    /**
     * Chooses by userStatus; presence must not be null. Busy with telephonyStatus OnHold gets the
     * on-hold icon.
     */
    public static int getDrawableForHeaderBar(PresenceInfo presence) {
        if(TextUtils.equals(presence.userStatus, "Available")){
            return R.drawable.icon_for_headerbar_online;
        }
        if(TextUtils.equals(presence.userStatus, "Busy")){
            return TextUtils.equals(presence.telephonyStatus, "OnHold")?
            		R.drawable.icon_for_headerbar_on_hold : R.drawable.icon_for_headerbar_busy;
        }
        if(TextUtils.equals(presence.userStatus, "Offline")){
            return R.drawable.icon_for_headerbar_offline;
        }
        return -1;
    }
    
    /**
     * Same mapping for list icons, but keyed on presenceStatus instead of userStatus.
     */
    public static int getPresenceDrawable(PresenceInfo presence) {
        if(TextUtils.equals(presence.presenceStatus, "Available")){
            return R.drawable.icon_online;
        }
        if(TextUtils.equals(presence.presenceStatus, "Busy")){
            return TextUtils.equals(presence.telephonyStatus, "OnHold")?
            		R.drawable.icon_on_hold : R.drawable.icon_busy;
        }
        if(TextUtils.equals(presence.presenceStatus, "Offline")){
            return R.drawable.icon_offline;
        }
        return -1;
    }
    

    
}
