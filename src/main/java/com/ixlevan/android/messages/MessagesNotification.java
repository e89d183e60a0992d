package com.ixlevan.android.messages;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.common.RestUtils;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The new-message notification: works out which messages of a sync are new and unread, shows or
 * clears the notification, and, as an activity, is what a tap on it (or on a fax-out failure
 * notification) opens: it hands the tap's extras to the sign-in screen's launcher, which opens the
 * message, the conversation, the outbox or the messages tab once the user is signed in.
 */
public class MessagesNotification extends Activity {

    private static final String TAG = "[RC]MessagesNotification";
    private static final String CHANNEL_ID = "messages";
    private static final String PREFS = "messages_notification";
    private static final String KEY_MAX_CREATE_DATE = "max_create_date_";
    /** The id of the one new-message notification. */
    static final int NOTIFICATION_ID = 0x4d5347;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launcher = new Intent(this, LoginScreen.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            launcher.putExtras(extras);
        }
        launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launcher);
        finish();
    }

    /**
     * The ids of the messages in a sync answer that are unread, inbound and alive, newer than the
     * newest message seen before, and not yet in the database. Must run before the answer is
     * written to the database.
     */
    public static ArrayList<Long> getNewUnreadMessages(Context context, List<MessageInfo> messages,
            int listType) {
        ArrayList<Long> result = new ArrayList<Long>();
        if (messages == null || messages.isEmpty()) {
            return result;
        }
        long maxCreateDate = getMaxCreateDate(context);
        for (MessageInfo info : messages) {
            if (info == null || info.id == null || !isUnreadInbound(info)) {
                continue;
            }
            if (maxCreateDate > 0 && getCreateDate(info) <= maxCreateDate) {
                continue;
            }
            if (!isInDatabase(context, info.id)) {
                result.add(info.id);
            }
        }
        MktLog.d(TAG, "getNewUnreadMessages(): type " + listType + ", new " + result.size());
        return result;
    }

    static boolean isUnreadInbound(MessageInfo info) {
        return "Unread".equalsIgnoreCase(info.readStatus)
                && !"Outbound".equalsIgnoreCase(info.direction)
                && (info.availability == null || "Alive".equalsIgnoreCase(info.availability));
    }

    private static long getCreateDate(MessageInfo info) {
        return TextUtils.isEmpty(info.creationTime) ? 0
                : RestUtils.iso8601TimeToMilliseconds(info.creationTime);
    }

    private static boolean isInDatabase(Context context, long msgId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                    new String[] {"_id"}, "MsgID = ?", new String[] {String.valueOf(msgId)}, null);
            return c != null && c.getCount() > 0;
        } catch (Throwable t) {
            MktLog.e(TAG, "isInDatabase(): " + t.getMessage());
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String maxCreateDateKey(Context context) {
        return KEY_MAX_CREATE_DATE + CurrentUserSettings.getSettings(context).getCurrentMailboxId();
    }

    static long getMaxCreateDate(Context context) {
        return prefs(context).getLong(maxCreateDateKey(context), 0);
    }

    /** Remembers the creation time of the newest message of a sync answer. */
    public static void updateMessageMaxCreateDate(Context context, List<MessageInfo> messages) {
        if (messages == null) {
            return;
        }
        long max = getMaxCreateDate(context);
        for (MessageInfo info : messages) {
            if (info != null) {
                max = Math.max(max, getCreateDate(info));
            }
        }
        prefs(context).edit().putLong(maxCreateDateKey(context), max).apply();
    }

    /**
     * Shows the notification of new messages of a REST sync; info is the first message of the
     * answer. One message opens that message (or its conversation, for a text), several open the
     * messages tab.
     */
    public static void updateNotification(Context context, ArrayList<Long> newUnreadRecords,
            MessageInfo info, int listType) {
        if (newUnreadRecords == null || newUnreadRecords.isEmpty()) {
            return;
        }
        Intent tap = new Intent(context, MessagesNotification.class);
        tap.putExtra("com.ringcentralapp.android.intent.extra.IS_FROM_BACKGROUND_NOTIFICATION", true);
        String text;
        if (newUnreadRecords.size() == 1 && info != null) {
            String from = info.from == null ? null
                    : (!TextUtils.isEmpty(info.from.name) ? info.from.name
                    : (!TextUtils.isEmpty(info.from.phoneNumber) ? info.from.phoneNumber
                    : info.from.extensionNumber));
            text = context.getString(R.string.messages_notification_new_one,
                    from == null ? "" : from);
            boolean isText = "SMS".equalsIgnoreCase(info.type) || "Pager".equalsIgnoreCase(info.type);
            if (isText && info.conversationId != null) {
                tap.putExtra("com.ringcentralapp.android.messages.SMS_CONVERSATION_ID",
                        info.conversationId.longValue());
            } else {
                tap.putExtra("com.ringcentralapp.android.intent.extra.MESSAGE_ID",
                        newUnreadRecords.get(0).longValue());
            }
        } else {
            text = context.getString(R.string.messages_notification_new_many, newUnreadRecords.size());
            tap.putExtra("TAB", "Messages");
        }
        show(context, text, tap);
    }

    /**
     * Shows (or clears) the notification from the unread voicemails and faxes in the database,
     * after a sync through the legacy message service (which holds no texts).
     */
    public static void updateNotification(Context context) {
        int unread = countUnread(context);
        if (unread <= 0) {
            cancelAll(context);
            return;
        }
        Intent tap = new Intent(context, MessagesNotification.class);
        tap.putExtra("com.ringcentralapp.android.intent.extra.IS_FROM_BACKGROUND_NOTIFICATION", true);
        tap.putExtra("TAB", "Messages");
        show(context, context.getString(R.string.messages_notification_new_many, unread), tap);
    }

    static int countUnread(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    UriHelper.getUri("messages", CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                    new String[] {"_id"},
                    "Status = ? AND locally_deleted = ? AND MsgType IN (1,2)",
                    new String[] {"0", "0"}, null);
            return c == null ? 0 : c.getCount();
        } catch (Throwable t) {
            MktLog.e(TAG, "countUnread(): " + t.getMessage());
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static void show(Context context, String text, Intent tap) {
        tap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.messages_notification_ticker),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setTicker(context.getString(R.string.messages_notification_ticker))
                .setSmallIcon(R.drawable.ic_stat_notify_message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /** Clears the new-message notification (the user looks at the messages, or signs out). */
    public static void cancelAll(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }
}
