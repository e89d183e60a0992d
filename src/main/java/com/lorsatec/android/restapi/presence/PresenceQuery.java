/*
 * Column projection for the presence table, used by updateUserStatus to look up the user's own
 * row.
 */
package com.lorsatec.android.restapi.presence;

public class PresenceQuery {

    public static final String[] PROJECTION = { "_id", "EXT_PIN",
            "EXT_MAILBOXID",
            "PRESENCE_STATUS",
            "TELEPHONY_STATUS",
            "DND_STATUS",
            "USER_STATUS",
            "CUSTOM_MESSAGE"
    };

}
