/*
 * Keeps one ongoing status-bar notification for VoIP calls and records statistics for each call. A
 * broadcast receiver turns call-count, incoming-call and stop-incoming broadcasts into calls on
 * the singleton. updateCallsCount or notifyIncomingCall rebuilds the shared Notification's text
 * and tap target, then show posts it or cancel removes it, both under one fixed id. Whenever the
 * total call count changes, a map keyed by call id is synced with PhoneManager's call list, and
 * each entry is sent as an analytics event once its call ends or no live call remains.
 * setNetWorkState and updateCellularTime track the last network type so cellular talk time can be
 * added up.
 */
package com.ixlevan.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ringcentralapp.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Status notification for outgoing calls and incoming calls.
 */
public class RcmStatusNotification {

    /**
     * Fixed id shared by show and cancel, so each post replaces the same status-bar entry and
     * cancel removes exactly that entry.
     */
    private static final int STATUS_NOTIFICATION_ID = 1432;
    // the call the notification currently refers to.
    private long currentCallId = -1;
    // the previously active call.
    private long preActiveCallId = -1;
    /**
     * Written by setNetWorkState and updateCellularTime; addSingalCallFlurry reads it to decide
     * whether the open stretch of a call still counts as cellular.
     */
    public int mPreviousNetWork = 1; // 1 means wifi 0 means cellular.

    /**
     * Created lazily by getInstance and replaced by onAppContextChanged; the receiver always
     * reaches the notification through getInstance.
     */
    private static RcmStatusNotification sInstance;
    /**
     * Captured at construction; checkContext compares it with the app's current context, and
     * destroy sets it to null.
     */
    private Context mAppContext = null;

    /**
     * One Notification object is reused for every update: updateCallsCount and notifyIncomingCall
     * overwrite its icon and content, and show posts it.
     */
    private Notification mNotification;
    private final String mContentTitle;
    private Intent mNotificationIntentCalls;
    private Intent mNotificationIntentIncomingCall;
    /**
     * True while a ringing incoming call owns the notification. It makes updateCallsCount target
     * the incoming-call screen and skip the call-type extras. The incoming-call broadcast sets it;
     * the stop broadcast or a zero hold count clears it.
     */
    private boolean mIsIncomingCallNotification;

    /**
     * Last counts from the call-count broadcast, kept so the stop-incoming branch can replay them;
     * mPreviousCallsTotal lets updateCallsCount resync the statistics map only when the total
     * changes.
     */
    private int mCallsTotal;
    private int mPreviousCallsTotal;
    private int mCallsOnHold;

    /**
     * Statistics for each call, keyed by call id; mainTainCallMap fills it, and
     * addSingalCallFlurry and flushAllCallToFlurry drain it.
     */
    private HashMap<Long, FlurryCallInfo> mCallInfoMap;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized RcmStatusNotification getInstance() {
        if (sInstance == null) {
            sInstance = new RcmStatusNotification();
        }
        return sInstance;
    }

    /**
     * Tears down the old instance, which cancels its notification, and builds a fresh one bound to
     * the current app context.
     */
    public static synchronized void onAppContextChanged() {
        if (null != sInstance) {
            sInstance.destroy();
        }
        sInstance = new RcmStatusNotification();
    }

    /**
     * Builds the reusable notification and two launch intents, one for the call-status screen and
     * one for the incoming-call screen. FLAG_ACTIVITY_NEW_TASK is needed because they are started
     * from a notification, outside any activity.
     */
    private RcmStatusNotification() {
        MktLog.d("[RC]RcmStatusNotification", "RcmStatusNotification(): constructor"); //$NON-NLS-1$

        mAppContext = IxleVanApp.getContextRC();
        mNotification = new Notification();
        // FLAG_ONGOING_EVENT stops the user from clearing the notification while calls are
        // running.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        mContentTitle = mAppContext.getString(com.ixlevan.wtl.R.string.app_name);
        mNotificationIntentCalls = new Intent(mAppContext, VoipCallStatusActivity.class);
        mNotificationIntentCalls.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mNotificationIntentIncomingCall = new Intent(mAppContext, VoipInCall.class);
        mNotificationIntentIncomingCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        mIsIncomingCallNotification = false;
        mCallsTotal = 0;
        mPreviousCallsTotal = 0;
        mCallsOnHold = 0;

        mCallInfoMap = new HashMap<Long, FlurryCallInfo>();

    }

    public void show() {
        MktLog.d("[RC]RcmStatusNotification", "show()...");

        // A stale context makes checkContext destroy this instance, so nothing is posted from then
        // on.
        if (!checkContext()) {
            MktLog.w("[RC]RcmStatusNotification", "show(): Application context changed; return"); //$NON-NLS-1$
            return;
        }

        // Posts only while a mailbox is selected; any exception from the notification manager is
        // logged, not thrown.
        if (isMailboxValid()) {
            try {
                ((NotificationManager) mAppContext
                        .getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                        STATUS_NOTIFICATION_ID, mNotification);
            } catch (Exception e) {
                MktLog.e("[RC]RcmStatusNotification", "show e:" + e);
            }
        }

    }

    public void cancel(boolean needResetCallId) {
        MktLog.d("[RC]RcmStatusNotification", "cancel()...");
        try {
            ((NotificationManager) mAppContext
                    .getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(STATUS_NOTIFICATION_ID);
            // Resetting goes through setCurrentCallId, so a still-live current call is first
            // recorded as preActiveCallId.
            if (needResetCallId) {
                setCurrentCallId(-1);
            }
        } catch (Exception e) {
            MktLog.e("[RC]RcmStatusNotification", "cancel e:" + e);
        }
    }

    public void setCurrentCallId(long callId) {
        // The outgoing current call becomes preActiveCallId only if it is found and is not
        // INITIAL, TERMINATED or FINISHED, so a ringing or ended call never becomes the previous
        // active call.
        TelephonyCall c = PhoneManager.getTelephonyCallById(currentCallId);
        if (null != c && c.state() != CallState.INITIAL && c.state() != CallState.TERMINATED
                && c.state() != CallState.FINISHED) {
            this.preActiveCallId = this.currentCallId;
        }
        this.currentCallId = callId;
        Logger.d("set up notification call id: #" + callId + " previous call id: #"
                + preActiveCallId);
    }

    public long getCurrentCallId() {
        return currentCallId;
    }

    public void setNetWorkState(long callId, NetworkUtils.NetworkState state) {
        // For a tracked call, WIFI is stored as "WiFi" and MOBILE as NetworkUtils' network class
        // string. Any state other than WIFI sets mPreviousNetWork to 0, even for an id that is not
        // tracked.
        FlurryCallInfo info = mCallInfoMap.get(callId);
        if (null != info) {
            String netState = "WiFi";
            if (state == NetworkUtils.NetworkState.MOBILE) {
                netState = NetworkUtils.getNetworkClass(mAppContext);
            }
            info.initNetWork = netState;
        }

        if (state.equals(NetworkUtils.NetworkState.WIFI)) {
            this.mPreviousNetWork = 1;
        } else {
            this.mPreviousNetWork = 0;
        }
        MktLog.e("[RC]RcmStatusNotification", "setNetWorkState call id: #" + callId + "=="
                + "info.initNetWork: #" + (null != info ? info.initNetWork : null) + "==" + "mPreviousNetWork:"
                + this.mPreviousNetWork);
    }

    public void updateCellularTime(int netType) {
        // Runs only on an actual change of network type. Each tracked call's switch count goes up
        // and switchTime moves to now. When moving to wifi, the time since the last switch is
        // first added as cellular time: switchTime 10000 ms and now 25000 ms adds 15000 ms.
        if (netType != this.mPreviousNetWork) {
            this.mPreviousNetWork = netType;
            long currentTime = SystemClock.elapsedRealtime();
            if (netType == 1) {
                for (Map.Entry<Long, FlurryCallInfo> entry : mCallInfoMap.entrySet()) {
                    FlurryCallInfo info = entry.getValue();
                    // An entry with no start time yet takes it from PhoneManager, so the interval
                    // is measured from call start; calls PhoneManager no longer knows are skipped.
                    if (info.callStartTime == 0) {
                        TelephonyCall call = PhoneManager.getTelephonyCallById(info.callId);
                        if (null == call) {
                            continue;
                        }
                        info.callStartTime = call.getCallStartTime();
                        info.switchTime = call.getCallStartTime();
                    }
                    info.cellularLenght += (currentTime - info.switchTime);
                    info.switches++;
                    info.switchTime = currentTime;
                }
            } else if (netType == 0) {
                for (Map.Entry<Long, FlurryCallInfo> entry : mCallInfoMap.entrySet()) {
                    FlurryCallInfo info = entry.getValue();
                    // The same start-time fill as the wifi branch, but no time is added, because
                    // the stretch that just ended was on wifi.
                    if (info.callStartTime == 0) {
                        TelephonyCall call = PhoneManager.getTelephonyCallById(info.callId);
                        if (null == call) {
                            continue;
                        }
                        info.callStartTime = call.getCallStartTime();
                        info.switchTime = call.getCallStartTime();
                    }
                    info.switches++;
                    info.switchTime = currentTime;
                }
            }
        }
    }

    public void updateStartTime() {
        long callId = getCurrentCallId();
        // Fills in the current call's start time if it was zero when the entry was added, and
        // resets switchTime so cellular time counts from call start.
        FlurryCallInfo info = mCallInfoMap.get(callId);
        if (info != null) {
            TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
            if (info.callStartTime == 0 && null != call) {
                info.callStartTime = call.getCallStartTime();
                info.switchTime = info.callStartTime;
            }
        }
    }

    public long getPreActiveCallId() {
        return preActiveCallId;
    }

    /**
     * callsTotal includes callsOnHold and callsOnHold cannot be greater than callsTotal
     */
    private synchronized void updateCallsCount(int callsTotal, int callsOnHold) {
        MktLog.i("[RC]RcmStatusNotification", "updateCallsCount(callsTotal=" + callsTotal
                + ", callsOnHold=" + callsOnHold + "); mIsIncomingCall="
                + mIsIncomingCallNotification);

        // Counts are stored before any other step, so the stop-incoming broadcast can replay them
        // later even when nothing is rebuilt here.
        mCallsTotal = callsTotal;
        mCallsOnHold = callsOnHold;

        // With no calls and no incoming call, the notification content is left as it is and the
        // receiver cancels it.
        if ((mIsIncomingCallNotification) || (callsTotal > 0)) {
            Intent notification_intent;
            if (mIsIncomingCallNotification) {
                notification_intent = mNotificationIntentIncomingCall;
            } else {
                notification_intent = mNotificationIntentCalls;
            }

            TelephonyCall call = null;
            // Picks the call the tap target refers to: the current call if it is still live,
            // otherwise the last live, non-INITIAL call in PhoneManager's order.
            for (TelephonyCall c : PhoneManager.calls()) {
                if (c.getId() == getCurrentCallId() && c.state() != CallState.TERMINATED
                        && c.state() != CallState.FINISHED) {
                    call = c;
                }
            }

            if (null == call) {
                for (TelephonyCall c : PhoneManager.calls()) {
                    if (c.state() != CallState.INITIAL && c.state() != CallState.TERMINATED
                            && c.state() != CallState.FINISHED) {
                        call = c;
                    }
                }
            }

            // No live call means the counts are stale. Stats for every tracked call are sent, the
            // map is emptied, the previous total is reset so the next change resyncs, and the
            // notification is removed with the call id reset.
            if (call == null) {
                flushAllCallToFlurry();
                mPreviousCallsTotal = 0;
                getInstance().cancel(true);
                return;
            } else {
                // The call-status intent carries the call id and a type extra: 2 with the
                // incoming-call id extra, 1 with the outgoing-call id extra. The incoming-call
                // intent keeps the extras set by notifyIncomingCall.
                if (!mIsIncomingCallNotification) {
                    if (call.callInfo().isIncoming()) {
                        notification_intent.putExtra(
                                WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, call.getId());
                        notification_intent.putExtra(
                                "com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE",
                                2);
                    } else {
                        notification_intent.putExtra(
                                "com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE",
                                1);
                        notification_intent.putExtra(
                                "com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID", call.getId());
                    }
                }
            }

            // Resyncs only on a change of total: going from 1 to 2 adds the new call, and going
            // from 2 to 1 reports and drops the ended one.
            if (mCallsTotal != mPreviousCallsTotal) {
                mainTainCallMap();
                mPreviousCallsTotal = mCallsTotal;
            }

            mNotification.icon = R.drawable.ic_stat_notify_call;
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing pending
            // intent for the same screen, so a tap opens the latest call.
            mNotification.setLatestEventInfo(mAppContext, mContentTitle,
                    getContentText(callsTotal, callsOnHold), PendingIntent.getActivity(
                            mAppContext, 0, notification_intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    // a new call has add into ,it has in two situation:outgoing call and
    // progressing incoming call
    // a exist call has been removed.
    private void mainTainCallMap() {
        // When PhoneManager holds at least as many calls as the map, new live calls are added and
        // tracked calls that have ended are reported and removed. Otherwise, every tracked id that
        // PhoneManager no longer returns is reported, and the map entry for removeId, the last
        // such id in iteration order, is removed.
        int callSize = PhoneManager.calls().size();
        int mapSize = mCallInfoMap.size();
        if (callSize >= mapSize) {
            for (TelephonyCall c : PhoneManager.calls()) {
                if (c.state() != CallState.FINISHED && c.state() != CallState.TERMINATED) {
                    if (!mCallInfoMap.containsKey(c.getId())) {
                        FlurryCallInfo callInfo = new FlurryCallInfo();
                        callInfo.callId = c.getId();
                        callInfo.callStartTime = c.getCallStartTime();
                        callInfo.switchTime = c.getCallStartTime();
                        callInfo.isIncoming = c.callInfo().isIncoming();
                        mCallInfoMap.put(c.getId(), callInfo);
                        MktLog.e("[RC]RcmStatusNotification", "mainTainCallMap add call id:"
                                + c.getId() + "==call info:" + callInfo.toString());
                        // Runs after the put, because setNetWorkState records the starting network
                        // only for an entry already in the map.
                        setNetWorkState(c.getId(), NetworkUtils.getNetworkState(mAppContext));
                    }
                } else {
                    if (mCallInfoMap.containsKey(c.getId())) {
                        MktLog.e("[RC]RcmStatusNotification", "mainTainCallMap move call:"
                                + c.getId());
                        addSingalCallFlurry(true, c.getId());
                    }

                }

            }
        } else {
            long removeId = 0;
            for (Map.Entry<Long, FlurryCallInfo> entry : mCallInfoMap.entrySet()) {
                long callId = entry.getKey();
                TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
                if (null == call) {
                    addSingalCallFlurry(false, callId);
                    removeId = callId;
                }

            }

            mCallInfoMap.remove(removeId);
        }
    }

    /**
     * Mutable statistics for one call. Times are compared with SystemClock.elapsedRealtime, and 0
     * in callStartTime means the start is not known yet.
     */
    private class FlurryCallInfo {

        public long callId;
        public long callStartTime;
        public long switchTime;
        public boolean isIncoming;
        public String initNetWork;
        public int switches;
        public long callLength;
        /**
         * Cellular milliseconds, added when the network switches to wifi and again when the call
         * is reported while still on cellular.
         */
        public long cellularLenght;

        @Override
        public String toString() {
            return "callId:" + callId + "==" + "callStartTime:" + callStartTime + "=="
                    + "switchTime:" + switchTime + "==" + "isIncoming:" + isIncoming + "=="
                    + "initNetWork:" + initNetWork + "==" + "switches" + switches + "=="
                    + "callLength:" + callLength + "==" + "cellularLenght:" + cellularLenght;
        }

    }

    /**
     * Reports every entry without removing it inside the loop, which would change the map during
     * iteration, then clears the map in one step.
     */
    private void flushAllCallToFlurry() {
        for (Map.Entry<Long, FlurryCallInfo> entry : mCallInfoMap.entrySet()) {
            addSingalCallFlurry(false, entry.getKey());
        }
        mCallInfoMap.clear();

    }

    private void addSingalCallFlurry(boolean needRemove, long callId) {
        // Ids of -1, an empty map or an id that is not tracked send nothing; needRemove still
        // drops the id afterwards.
        if (callId == -1 || null == mCallInfoMap || mCallInfoMap.size() <= 0) {
            return;
        }

        FlurryCallInfo info = mCallInfoMap.get(callId);
        if (null != info) {

            HashMap<String, String> map = new HashMap<String, String>();
            // The event carries direction, starting network, switch count, call length in seconds
            // with its minute bucket, and cellular length with its bucket.
            map.put("Type", info.isIncoming == true ? "Inbound" : "Outbound");
            map.put("Network", info.initNetWork);
            map.put("Switches", String.valueOf(info.switches));
            if (info.callStartTime == 0) {
                TelephonyCall call = PhoneManager.getTelephonyCallById(info.callId);
                if (null != call) {
                    info.callStartTime = call.getCallStartTime();
                }

            }
            // A start time that is still unknown reports length 0 instead of the time since boot;
            // a call started 95000 ms ago gives 95 s and bucket "1-2".
            long callSeconds = info.callStartTime == 0 ? 0
                    : (SystemClock.elapsedRealtime() - info.callStartTime) / 1000;
            map.put("Call Length", String.valueOf(callSeconds));
            map.put("Call Length Bucket", getBucket(callSeconds));
            // If the device is still on cellular, the open stretch since the last switch is added
            // before the total is converted to seconds.
            if (mPreviousNetWork == 0) {
                info.cellularLenght += SystemClock.elapsedRealtime() - info.switchTime;
            }
            long cellularSeconds = info.cellularLenght / 1000;
            map.put("Cellular Call Length", String.valueOf(cellularSeconds));
            map.put("Cellular Call Length Bucket", getBucket(cellularSeconds));
            FlurryTypes.onEventUseMap("Active VoIP Call", map);
        }

        if (needRemove) {
            mCallInfoMap.remove(callId);
        }
    }

    private String getBucket(long seconds) {
        String bucket = "";
        // Labels a whole-minute range in which an exact minute closes the range below it: 0 and 59
        // give "0-1", 60 gives "0-1", 61 gives "1-2", and 120 gives "1-2".
        long minute = seconds / 60;
        long leftSecond = (seconds % 60);
        if (minute != 0 && leftSecond == 0) {
            bucket = (minute - 1) + "-" + minute;
        } else {
            bucket = minute + "-" + (minute + 1);
        }

        return bucket;
    }

    private synchronized void notifyIncomingCall(TelephonyCall callInfo, int callsNumber) {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED)
            MktLog.i("[RC]RcmStatusNotification",
                    "notifyIncomingCall(callsNumber=" + callsNumber + ")"); //$NON-NLS-1$

        // filter in the first called incoming call
        long incomingCallId = callInfo.getId();
        // The first ringing incoming call in PhoneManager's order replaces the broadcast's call
        // and becomes the current call; if there is none, the given id is used and the current id
        // is left unchanged.
        for (TelephonyCall c : PhoneManager.calls()) {
            if (c.callInfo().isIncoming() && c.state() == CallState.INITIAL) {
                incomingCallId = c.getId();
                setCurrentCallId(incomingCallId);
                break;
            }
        }
        mNotificationIntentIncomingCall.putExtra(
                WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, incomingCallId);
        mNotificationIntentIncomingCall.putExtra(
                "com.ringcentralapp.android.intent.extra.VOIP_INCOMING_CALL_INFO_CALL_COUNT", callsNumber);

        PendingIntent.getActivity(mAppContext, 0, mNotificationIntentIncomingCall,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String result;
        // A count above 1 uses the multi-call string with the number; 1 or less uses the
        // single-call string.
        if (callsNumber > 1) {
            result = mAppContext.getString(R.string.status_notification_multiple_active_calls,
                    callsNumber);
        } else {
            result = mAppContext.getString(R.string.status_notification_one_active_call);
        }

        mNotification.icon = R.drawable.ic_stat_notify_call;
        mNotification.setLatestEventInfo(mAppContext, mContentTitle, result,
                PendingIntent.getActivity(mAppContext, 0, mNotificationIntentIncomingCall,
                        PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private String getContentText(int callsTotal, int callsOnHold) {
        MktLog.i("[RC]RcmStatusNotification", "getContentText(callsTotal=" + callsTotal
                + ", callsOnHold=" + callsOnHold + ")");
        String s;
        // Both counts at zero or below give an empty text.
        if ((callsTotal <= 0) && (callsOnHold <= 0)) {
            s = "";
        } else {
            String active_calls_label = null;
            String calls_on_hold_label = null;
            // Active calls are the total minus those on hold. With 3 total and 1 on hold, the
            // two-active label and the one-on-hold label are joined through
            // status_notification_calls_all.
            int active_calls = callsTotal - callsOnHold;
            if (active_calls == 1) {
                active_calls_label = mAppContext
                        .getString(R.string.status_notification_one_active_call);
            } else if (active_calls > 1) {
                active_calls_label = mAppContext.getString(
                        R.string.status_notification_multiple_active_calls, active_calls);
            }

            if (callsOnHold == 1) {
                calls_on_hold_label = mAppContext
                        .getString(R.string.status_notification_one_call_on_hold);
            } else if (callsOnHold > 1) {
                calls_on_hold_label = mAppContext.getString(
                        R.string.status_notification_multiple_calls_on_hold, callsOnHold);
            }

            if ((active_calls > 0) && (callsOnHold > 0)) {
                s = mAppContext.getString(R.string.status_notification_calls_all, active_calls_label,
                        calls_on_hold_label);
            } else if (active_calls > 0) {
                s = active_calls_label;
            } else if (callsOnHold > 0) {
                s = calls_on_hold_label;
            } else {
                // Reached when neither active nor held calls are positive although the first check
                // passed, for example a hold count larger than the total.
                s = null;
            }
        }
        return s;
    }

    /*
     * The notification is only shown while a mailbox is selected.
     */
    private boolean isMailboxValid() {
        boolean isValid = false;
        try {
            // A mailbox id of 0 counts as none; any exception while reading the settings also
            // yields false, so show posts nothing.
            isValid = (0 != CurrentUserSettings.getSettings(mAppContext).getCurrentMailboxId());
        } catch (Exception e) {
            MktLog.e("[RC]RcmStatusNotification", "isMailboxValid e:" + e);
        }

        return isValid;
    }

    private synchronized boolean checkContext() {
        // Valid only if the captured context is the same object IxleVanApp currently returns.
        // Otherwise destroy cancels the notification and drops the references, so every later show
        // on this instance returns early until onAppContextChanged replaces it.
        if ((null != mAppContext) && (mAppContext == IxleVanApp.getContextRC())) {
            // Application context is valid
            return true;
        }

        // Application context has been changed
        MktLog.e("[RC]RcmStatusNotification", "checkContext(): context is invalid"); //$NON-NLS-1$
        destroy();
        return false;
    }

    private void destroy() {
        try {
            MktLog.d("[RC]RcmStatusNotification", "destroy...");

            // cancel runs before mAppContext is cleared, because it needs the context to reach the
            // notification manager.
            cancel(true);
            mAppContext = null;

            mNotification = null;
            mNotificationIntentCalls = null;
            mNotificationIntentIncomingCall = null;
        } catch (Exception e) {
            MktLog.e("[RC]RcmStatusNotification", "destroy e:" + e);
        }

    }

    /**
     * Turns VoIP broadcasts into calls on the singleton; each branch goes through getInstance, so
     * it follows any replacement made by onAppContextChanged.
     */
    public static class NotificationBroadcastReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            MktLog.d("[RC]RcmStatusNotification", "onReceive(): action: " + action);

            if (WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED.equals(action)) {
                int calls_total = intent.getIntExtra(
                        WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, -1);
                int calls_on_hold = intent.getIntExtra(
                        WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, -1);

                MktLog.i("[RC]RcmStatusNotification", "onReceive(): calls_total=" + calls_total
                        + ", calls_on_hold=" + calls_on_hold);

                // A missing extra defaults to -1, so a broadcast lacking either count is ignored.
                if ((calls_total < 0) || (calls_on_hold < 0))
                    return;

                // A zero hold count ends incoming-call mode, so the rebuilt notification opens the
                // call-status screen.
                if (calls_on_hold == 0)
                    getInstance().mIsIncomingCallNotification = false;

                getInstance().updateCallsCount(calls_total, calls_on_hold);

                if ((calls_total > 0) || (calls_on_hold > 0)) {
                    getInstance().show();
                } else {
                    getInstance().cancel(true);
                }
            } else if (WtlInstance.ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED.equals(action)) {
                // After all calls end, the VoIP instance is disposed if a delayed dispose is
                // pending, or if it is initialized while VoIP is on for outgoing but not incoming
                // calls.
                boolean checked_sip = RCMProviderHelper.isVoipSwitchedOn_UserVoip(IxleVanApp
                        .getContextRC());
                boolean checked_sip_incoming = RCMProviderHelper
                        .isVoipSwitchedOn_UserIncomingCalls(IxleVanApp.getContextRC());

                boolean sipOnlyOutgoing = checked_sip && !checked_sip_incoming;

                if (WtlInstance.isDelayingDispose() || (sipOnlyOutgoing && WtlInstance.isInitialized())) {
                    WtlInstance.dispose();
                }
            } else if (WtlInstance.ACTION_VOIP_NOTIFY_INCOMING_CALL.equals(action)) {
                long id = intent.getLongExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1);
                TelephonyCall call = PhoneManager.getTelephonyCallById(id);
                // Counts calls that are neither finished nor terminated; the count starts at 0, so
                // only a missing call stops the notification.
                int callsCount = 0;
                for (TelephonyCall c : PhoneManager.calls()) {
                    if (c.state() != CallState.FINISHED && c.state() != CallState.TERMINATED) {
                        callsCount++;
                    }
                }

                MktLog.i("[RC]RcmStatusNotification", "onReceive(): calls_number=" + callsCount
                        + ((call == null) ? "; call==null!!!" : ""));

                if ((null != call) && (callsCount >= 0)) {
                    getInstance().mIsIncomingCallNotification = true;
                    getInstance().notifyIncomingCall(call, callsCount);
                    getInstance().show();
                }
            } else if (WtlInstance.ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL.equals(action)) {
                MktLog.i("[RC]RcmStatusNotification",
                        "onReceive(): ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL");
                getInstance().mIsIncomingCallNotification = false;

                // Once ringing stops, a positive stored total rebuilds the text from the stored
                // counts; otherwise the notification is removed but the current call id is kept.
                if (getInstance().mCallsTotal <= 0) {
                    getInstance().cancel(false);
                } else {
                    getInstance().updateCallsCount(getInstance().mCallsTotal,
                            getInstance().mCallsOnHold);
                    getInstance().show();
                }
            }
        }
    }
}
