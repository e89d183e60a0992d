/*
 * Schedules call log polls from numbered events through a single wakeup alarm, whose receiver
 * feeds EVENT_TIMER back into handleEvent. An event is dropped when polling is off, when the
 * context is null, when there is no current mailbox (logout excepted) or when the network is down.
 * The last two cases also cancel the alarm. Boot and timer events poll at once and re-arm the
 * alarm ten minutes ahead. End-call and switch events arm a five-second alarm, and logout cancels
 * it.
 */
package com.ixlevan.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;

public class CallLogPollPolicy {
    private static final String TAG = "[RC]CallLogPollPolicy";
    /**
     * Delays in milliseconds: 30 s minimum spacing for switch-triggered polls, 5 s before a
     * triggered poll, and 10 min between repeating timer polls.
     */
    private static final long TIME_POLL_MIN_INTERVAL = 30000L;
    private static final long TIME_BEFORE_POLL_UPDATE = 5000L;
    private static final long TIME_BEFORE_POLL_TIMER_EVENT = 600000L;

    private static CallLogPollPolicy sInstance = null;
    /**
     * Call log type read by the latest handleEvent, where -1 means not yet read. performUpdate
     * reuses it to pick which last-poll time to stamp.
     */
    private int callLogType = -1;

    private CallLogPollPolicy() {
    }

    /**
     * The context argument is not used here; the one instance keeps callLogType across events.
     */
    public static synchronized CallLogPollPolicy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CallLogPollPolicy();
        }

        return sInstance;
    }

    public void handleEvent(Context context, int eventId) {
        if (RCMProviderHelper.getCurrentPollingStatus(context) == 0) {
            MktLog.e(TAG, "Polling has been switched off");
            return;
        }

        final String eventName = getEventTag(eventId);
        if (context == null) {
            MktLog.e(TAG, "handleEvent : " + eventName + " : error: context is null.");
            return;
        }
        // With no current mailbox, polling stops until a later event re-arms it. Logout is exempt
        // so that it can still reach its cancel branch.
        if (eventId != EVENT_LOGOUT && CurrentUserSettings.getSettings(context).getCurrentMailboxId() == 0) {
            MktLog.e(TAG, "handleEvent : " + eventName + " : invalid mailboxId : stop polling");
            cancelTimer(context);
            return;
        }

        final boolean isNetAvailable = NetworkUtils.isRCAvaliable(context);
        long tlastpoll = 0;

        // The type is re-read on every event, so a log-type switch changes which last-poll time is
        // compared below.
        callLogType = RCMProviderHelper.getDefaultCallLogType(context);
        // call log type 1 is the admin call log
        if (callLogType == 1) {
            tlastpoll = RCMProviderHelper.getAdminCallLogLastPollTime(context);
        } else {
            tlastpoll = RCMProviderHelper.getCallLogLastPollTime(context);
        }

        final long tc = System.currentTimeMillis();

        MktLog.i(TAG, "onEvent(), received : " + eventName +
                " : last-poll:" + tlastpoll +
                "; current:" + tc +
                "; delta:" + (tc - tlastpoll) +
                "; net:" + isNetAvailable);

        // Going offline cancels any pending alarm. Because timer events come only from that alarm,
        // polling resumes only after a boot, end-call or switch event.
        if (!isNetAvailable) {
            MktLog.i(TAG, "handleEvent : network not available : cancel timer if required.");
            cancelTimer(context);
            return;
        }

        switch (eventId) {
            case EVENT_TIMER:
            // Polls now and re-arms 600000 ms ahead. Each firing repeats this, giving a poll about
            // every ten minutes while online.
            case EVENT_BOOT: {
                performUpdate(context);
                scheduleTimer(context, TIME_BEFORE_POLL_TIMER_EVENT);
                break;
            }
            case EVENT_END_CALL: {
                // Defers the poll by 5 s. When that alarm fires, the timer case performs the
                // update and starts the ten-minute cycle.
                scheduleTimer(context, TIME_BEFORE_POLL_UPDATE);
                break;
            }
            case EVENT_SWITCH_FILTER: {
                // Example: with the last poll at 100000 ms and the event at 120000, the delta is
                // 20000 < 30000, so nothing is scheduled. At 140000 the delta is 40000, which arms
                // a 5 s alarm.
                if (tc - tlastpoll >= TIME_POLL_MIN_INTERVAL) {
                    scheduleTimer(context, TIME_BEFORE_POLL_UPDATE);
                } else {
                    MktLog.e(TAG, "handleEvent : " + eventName + " within 30 seconds.");
                }
                break;
            }
            case EVENT_SWITCH_LOG_TYPE: {
                MktLog.e(TAG, "handleEvent  : " + callLogType);
                if (tc - tlastpoll >= TIME_POLL_MIN_INTERVAL) {
                    scheduleTimer(context, TIME_BEFORE_POLL_UPDATE);
                } else {
                    MktLog.e(TAG, "handleEvent  :  " + eventName + " within 30 seconds.");
                }
                break;
            }
            case EVENT_LOGOUT: {
                cancelTimer(context);
                break;
            }
        }

    }

    /**
     * Stamps the last-poll time for the active type before asking RCMService to update, and does
     * nothing without a current mailbox.
     */
    private void performUpdate(Context context) {
        MktLog.d(TAG, "performUpdate()..." + DateUtils.currentTimeLabel());
        if (CurrentUserSettings.getSettings(context).getCurrentMailboxId() != 0) {
            if (callLogType == -1) {
                callLogType = RCMProviderHelper.getDefaultCallLogType(context);
            }
            if (callLogType == 1) {
                RCMProviderHelper.setAdminCallLogLastPollTime(context, System.currentTimeMillis());
            } else {
                RCMProviderHelper.setCallLogLastPollTime(context, System.currentTimeMillis());
            }
            RCMService.scheduleCallLogUpdate(context, RCMService.class, callLogType);
        }
    }

    /**
     * The same component intent with request code 0 yields a matching PendingIntent, so cancel
     * removes any pending alarm first and at most one stays armed. Elapsed realtime with wakeup
     * counts sleep time and wakes the device.
     */
    private static synchronized void scheduleTimer(Context context, long timeout) {
        long NPT = SystemClock.elapsedRealtime() + timeout;
        MktLog.d(TAG, ".schedulePollTimer(): next " + DateUtils.getLabelForEventInTime(timeout));
        Intent alarmIntent = new Intent(context, CallLogRepeatingAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, NPT, pendingIntent);
    }

    /**
     * Builds the same PendingIntent as scheduleTimer, so this cancel matches the alarm it set.
     */
    private static synchronized void cancelTimer(Context context) {
        MktLog.d(TAG, "cancelTimer().");
        Intent alarmIntent = new Intent(context, CallLogRepeatingAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
    }

    /**
     * Maps event ids to names for log lines only; ids not listed give EVENT_UNKNOWN.
     */
    private static final String getEventTag(int eventID) {
        switch (eventID) {
            case EVENT_BOOT:
                return "EVENT_BOOT";
            case EVENT_END_CALL:
                return "EVENT_END_CALL";
            case EVENT_SWITCH_FILTER:
                return "EVENT_SWITCH_FILTER";
            case EVENT_TIMER:
                return "EVENT_TIMER";
            case EVENT_LOGOUT:
                return "EVENT_LOGOUT";
            case EVENT_SWITCH_LOG_TYPE:
                return "EVENT_SWITCH_LOG_TYPE";
            default:
                return "EVENT_UNKNOWN";
        }
    }

    public static final int EVENT_BOOT = 1;
    public static final int EVENT_END_CALL = 2;
    public static final int EVENT_SWITCH_FILTER = 3;
    public static final int EVENT_TIMER = 4;
    public static final int EVENT_LOGOUT = 5;
    public static final int EVENT_SWITCH_LOG_TYPE = 6;

}
