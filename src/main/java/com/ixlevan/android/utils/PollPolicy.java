/*
 * Decides when the app next polls the server and keeps one wakeup alarm set for that moment.
 * Callers report events to handleEvent, which checks the polling status, the mailbox id and the
 * network, then either starts an update through performUpdate, reschedules the alarm with
 * scheduleTimer, or cancels it. getNextDelta picks the delay from the last-sent and last-poll
 * times stored through RCMProviderHelper, the messaging features and the screen state. getInstance
 * registers EventReceiver, which feeds screen-on and connectivity broadcasts back into handleEvent
 * on one background thread, so it must run once before those broadcasts are handled. Every alarm
 * uses the same PendingIntent to RepeatingAlarmReceiver, so scheduling replaces the pending alarm
 * rather than adding one.
 */
package com.ixlevan.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.ServiceFeatures;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RCMProviderHelper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The PollPolicy class determines the next polling time. It reacts to
 * boot, sent messages, screen on, data network on, timer, logout, start
 * and login events.
 */
public class PollPolicy {

	// Polling delays in milliseconds.
	private static final long BACKGROUND_DELTA = 10 * 60 * 1000;
	/**
	 * Used for every poll while the stored polling state is false, whatever the messaging or
	 * screen state.
	 */
	private static final long POLLING_OFF_DELTA = 20 * 60 * 1000;

	/**
	 * Serves both as the poll delay right after a send and as the window in which repeated
	 * EVENT_MESSAGE_SENT events are ignored.
	 */
	private static final long MESSAGE_SENT_DELTA = 20 * 1000;
	
	/**
	 * Chosen only when messaging is enabled, no message went out in the last 5 minutes and the
	 * screen is on.
	 */
	private static final long SCREEN_DELTA = 2 * 60 * 1000;

	// Event types.
	public static final int EVENT_BOOT = 0x1;
	public static final int EVENT_MESSAGE_SENT = 0x2;
	public static final int EVENT_BACKLIGHT_ON = 0x3;
	public static final int EVENT_DATA_NETWORK_ON = 0x4;
	public static final int EVENT_TIMER = 0x5;
	public static final int EVENT_LOGOUT = 0x6;
	public static final int EVENT_START = 0x7;
	/**
	 * An id outside 1..8 gets through the early checks but matches no case in handleEvent, so it
	 * is only logged as EVENT_UNKNOWN.
	 */
	public static final int EVENT_LOGIN = 0x8;

	/**
	 * Created and registered together with the singleton inside getInstance.
	 */
	private static EventReceiver eventHandler;
	
	// Singleton instance.
	private static PollPolicy sInstance;

	/**
	 * Default constructor for PollPolicy.
	 */
	private PollPolicy() {};

	/**
	 * Returns the PollPolicy instance (singleton).
	 */
	public synchronized static PollPolicy getInstance() {
		// getInstance is synchronized, so concurrent first calls create one instance and register
		// the receiver once; a second registration would deliver each broadcast twice.
		if (sInstance == null) {
			sInstance = new PollPolicy();
      		eventHandler = new EventReceiver();
			eventHandler.register();
		}
		return sInstance;
	}

	/**
	 * Handle the given event. 
	 * 
	 * @param eventID id of the occurred event.
	 */
	public void handleEvent(Context context, int eventID) {
	  
		// A polling status of 0 ends handling before anything else, for every event id, and leaves
		// any alarm already set in place.
		if (RCMProviderHelper.getCurrentPollingStatus(context) == 0) {
			MktLog.e("[RC]UpdatePolicy-poll", "Polling has been switched off");
			return;
		}
		
		String eventName;

		eventName = getEventTag(eventID);

		// Don't do anything if the context arg is null.
		if (context == null) {
			MktLog.e("[RC]UpdatePolicy-poll", "handleEvent : " + eventName + " : error: context is null.");
			return;
		}
		
		// A mailbox id of 0 cancels the alarm, so no RepeatingAlarmReceiver wakeup keeps polling
		// for a user who is not there.
		if (CurrentUserSettings.getSettings(context).getCurrentMailboxId() == 0) {
			// Stop polling if the user is logged out or 
			// if the mailbox id is invalid for some reason.
			MktLog.e("[RC]UpdatePolicy-poll", "handleEvent : " + eventName + ""
					+ " : invalid mailboxId : stop polling");
			cancelTimer(context);
			return;
		}

		// Get network state.
		boolean isOnline = NetworkUtils.isRCAvaliable(context);

		// Both stored times and tc are wall-clock milliseconds; tlastpoll is written by
		// performUpdate when a poll is requested.
		long tms = RCMProviderHelper.getLastMessageSentTime(context);
		long tlastpoll = RCMProviderHelper.getLastPollTime(context);
		long tc = System.currentTimeMillis();

		MktLog.i("[RC]UpdatePolicy-poll", "onEvent(), received : "
				+ eventName + " : last-poll:" + tlastpoll + "; current:" + tc
				+ "; delta:" + (tc - tlastpoll) + "; last sent:" + tms + "; delta:" + (tc - tms)
				+ "; net:" + isOnline);

		// While offline the alarm is cancelled; the receiver forwards connectivity changes only
		// when the network is reachable, and that EVENT_DATA_NETWORK_ON starts polling again.
		if (!isOnline) {
			MktLog.i("[RC]UpdatePolicy-poll", "handleEvent : network not available"
					+ " : cancel timer if required.");
			cancelTimer(context);

			// A send is recorded even offline, with the same 20 s window, so getNextDelta sees it
			// once the network returns.
			if (eventID == PollPolicy.EVENT_MESSAGE_SENT
					&& (tc - tms) >= PollPolicy.MESSAGE_SENT_DELTA) {
				// This block keeps track of the "good" last-sent Message time.
				MktLog.i("[RC]UpdatePolicy-poll", "handleEvent : EVENT_MESSAGE_SENT : storing time.");
				RCMProviderHelper.setLastMessageSentTime(context, tc);
			}
			return;
		}

		long delta;
		switch (eventID) {
		case EVENT_START:
			// Skips the poll when the last one is recent, e.g. next delta 10 min and last poll 4
			// min ago keeps the current alarm; tc >= tlastpoll makes a last-poll time in the
			// future force a poll.
			if (tc >= tlastpoll && (tc - tlastpoll) <= getNextDelta(context)) {
				// Polled recently enough, keep the current timer.
				break;
			}
			performUpdate(context);
			scheduleTimer(context, getNextDelta(context));
			break;

		// Login always polls at once and rearms the alarm, with no recent-poll check.
		case EVENT_LOGIN:
			MktLog.i("[RC]UpdatePolicy", "EVENT_LOGIN");
			performUpdate(context);
			scheduleTimer(context, getNextDelta(context));
			break;

		case EVENT_MESSAGE_SENT:
			// A send less than 20 s after the stored send time neither updates that time nor
			// reschedules; a send does not poll, it only shortens the next alarm.
			if ((tc - tms) < MESSAGE_SENT_DELTA) {
				break;
			}

			// Must be stored before getNextDelta on the next line, which reads it back; with
			// messaging enabled the new alarm is then 20 s away.
			RCMProviderHelper.setLastMessageSentTime(context, tc);
			scheduleTimer(context, getNextDelta(context));
			break;

		case EVENT_BACKLIGHT_ON:
			// Screen on always polls; the follow-up delay is then usually 2 min because
			// getNextDelta sees the screen on.
			performUpdate(context);
			// reschedule the timer
			delta = getNextDelta(context);
			scheduleTimer(context, delta);
			break;

		case EVENT_DATA_NETWORK_ON:
			delta = getNextDelta(context);
			// Polls when the clock is at or behind the last poll time, or when a full delta has
			// passed since it.
			if ((tc <= tlastpoll) || ((tc - tlastpoll) >= delta)) {
				performUpdate(context);
				scheduleTimer(context, getNextDelta(context));
			} else {
				// Otherwise waits out the remainder, e.g. delta 10 min and last poll 9 min 50 s
				// ago gives 10 s, raised to the 20 s floor.
				long sdelta = delta - (tc - tlastpoll);
				// make sure you do not schedule too early. atleast give 20sec
				if (sdelta < 20 * 1000) {
					sdelta = 20 * 1000;
				}

				MktLog
						.i("[RC]UpdatePolicy-poll",
								"handleEvent : EVENT_DATA_NETWORK_ON : reschedule timer for : " + sdelta);
				scheduleTimer(context, sdelta);
			}
			break;
		case EVENT_TIMER:
			performUpdate(context);
			scheduleTimer(context, getNextDelta(context));
			break;
		case EVENT_BOOT:
			// Boot only arms a fixed 2-minute alarm without polling, and does not consult
			// getNextDelta.
			scheduleTimer(context, 2 * 60 * 1000);
			break;
		case EVENT_LOGOUT:
			cancelTimer(context);
			break;
		}
	}

	/**
	 * Get the delta to the next poll, based on current settings and date.
	 * 
	 * @param context
	 * @return the delta to the next poll
	 */

	private long getNextDelta(Context context) {
		// A false polling state skips all messaging and screen checks and yields 20 minutes.
		boolean poStatus = RCMProviderHelper.getPollingState(context);

		// This 10-minute default stays when messaging (pager or SMS) is disabled.
		long delta = BACKGROUND_DELTA;
		if(poStatus){
			boolean smsEnabled = ServiceFeatures.getInstance().pagerEnabled(context) ||
					ServiceFeatures.getInstance().smsEnabled(context);
			long lastSent = RCMProviderHelper.getLastMessageSentTime(context);
			long curTime = System.currentTimeMillis();
			boolean screenOn = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
			if (smsEnabled) {
				// Tiers by time since the last send: up to 2 min gives 20 s, up to 5 min gives 30
				// s, otherwise 2 min with the screen on or 10 min with it off; e.g. a send 3 min
				// ago gives 30 s.
				if ((curTime - lastSent) <= (2 * 60 * 1000)) {
					delta = MESSAGE_SENT_DELTA;
				} else if( (curTime - lastSent) <= (5 * 60 * 1000)) {
					delta = 30 * 1000;
				}
				else if (screenOn) {
					delta = SCREEN_DELTA;
				}
				else {
					delta = BACKGROUND_DELTA;
				}
			}
			MktLog.d("[RC]UpdatePolicy-poll", " Next delta : " + delta + " ("
					+ DateUtils.getLabelForEventInTime(delta)
					+ ") Messaging enabled : " + smsEnabled
					+ " Last Message sent : " + lastSent + " Current time : "
					+ curTime + " Screen on : " + screenOn + " polling state = true");
		}
		else {
			delta = POLLING_OFF_DELTA;
			MktLog.d("[RC]UpdatePolicy-poll", " Next delta : " + delta + " polling state = false");
		}
		
		return delta;
	}

	/**
	 * Stores the poll time and schedules an update through RCMService.
	 * 
	 * @param context the context
	 */
	private void performUpdate(Context context) {
		MktLog.d("[RC]UpdatePolicy-poll", "performUpdate().");

		// Without a valid REST session nothing is polled and the last poll time stays unchanged;
		// callers still rearm the alarm afterwards.
		if (!RestSession.validateSession(context)) {
			MktLog.e("[RC]UpdatePolicy", "performUpdate(). APP have not login in");
			return;
		}

		if (CurrentUserSettings.getSettings(context).getCurrentMailboxId() == 0) {
			// Skip (no valid mailboxId)
			return;
		}
		
		// Stored before the update is queued, so it marks when a poll was requested, not when it
		// finished; EVENT_START and EVENT_DATA_NETWORK_ON measure from it.
		RCMProviderHelper.setLastPollTime(context, System.currentTimeMillis());

		// The fetch itself is handed to RCMService; this class only decides timing.
		RCMService.scheduleUpdate(context, RCMService.class);
	}

    private static class EventReceiver extends BroadcastReceiver {
    
        /**
         * One shared worker thread runs the broadcasts' handleEvent calls one at a time, in
         * arrival order, off the thread that delivers broadcasts.
         */
        private static Executor sExecutor = Executors.newSingleThreadExecutor();

        @Override
        public void onReceive(final Context context, final Intent intent) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The database is opened before handleEvent reads provider values on this
                    // worker thread.
                    RCMProviderBase.openDatabaseConnectionIfNeeded();
                    // Screen-on always maps to EVENT_BACKLIGHT_ON; a connectivity change maps to
                    // EVENT_DATA_NETWORK_ON only when the network is reachable, so losing the
                    // network is not forwarded here.
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        getInstance().handleEvent(context, EVENT_BACKLIGHT_ON);
                    } else if (intent.getAction().equals(
                            ConnectivityManager.CONNECTIVITY_ACTION)
                            && NetworkUtils.isRCAvaliable(context)) {
                        MktLog
                                .e("[RC]PollPolicy.EventReceiver",
                                        "EventReceiver : onReceive : CONNECTIVITY_ACTION ");
                        getInstance().handleEvent(context, EVENT_DATA_NETWORK_ON);
                    }
                }
            });

        }
    
        private void register(){
            // Both actions go in one filter so a single receiver instance handles them.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the context returned by IxleVanApp.getContextRC(); screen-on
            // broadcasts reach only receivers registered in code like this.
            IxleVanApp.getContextRC().registerReceiver(this, filter);
        }
    
    }

	/**
	 * Get the label tag corresponding to the given event id.
	 * 
	 * @param eventID given event id.
	 * @return the tag
	 */
	private final static String getEventTag(int eventID) {
		String eventName;
		// The tag is used only in log messages.
		switch (eventID) {
		case EVENT_BOOT:
			eventName = "EVENT_BOOT";
			break;
		case EVENT_BACKLIGHT_ON:
			eventName = "EVENT_BACKLIGHT_ON";
			break;
		case EVENT_DATA_NETWORK_ON:
			eventName = "EVENT_DATA_NETWORK_ON";
			break;
		case EVENT_MESSAGE_SENT:
			eventName = "EVENT_MESSAGE_SENT";
			break;
		case EVENT_START:
			eventName = "EVENT_START";
			break;
		case EVENT_TIMER:
			eventName = "EVENT_TIMER";
			break;
		case EVENT_LOGOUT:
			eventName = "EVENT_LOGOUT";
			break;
		case EVENT_LOGIN:
			eventName = "EVENT_LOGIN";
			break;
		default:
			eventName = "EVENT_UNKNOWN";
			break;
		}
		return eventName;
	}

	/**
	 * Schedules a new timer. 
	 * 
	 * @param context the context
	 * @param delta the delta to schedule the timer. 
	 */
	private synchronized static void scheduleTimer(Context context, long delta) {
		long schedulePollTime;

		// The target time uses elapsedRealtime to match ELAPSED_REALTIME_WAKEUP, so wall-clock
		// changes do not move the alarm and it wakes the device.
		schedulePollTime = SystemClock.elapsedRealtime() + delta;

		MktLog.d("[RC]UpdatePolicy-poll", ".schedulePollTimer(): next "
				+ DateUtils.getLabelForEventInTime(delta));

		Intent intent = new Intent(context, RepeatingAlarmReceiver.class);
		// The same intent and request code 0 give a matching PendingIntent on every call, which is
		// why cancel followed by set keeps exactly one alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, schedulePollTime, sender);
	}
	
	/**
	 * Same as the private overload, but the delay comes from getNextDelta; calling getInstance
	 * here also registers the receiver if that has not happened yet.
	 */
	public synchronized static void scheduleTimer(Context context) {
		long delta = 0;
		long schedulePollTime;

		delta = PollPolicy.getInstance().getNextDelta(context);
		
		schedulePollTime = SystemClock.elapsedRealtime() + delta;

		MktLog.d("[RC]UpdatePolicy-poll", ".schedulePollTimer(): next "
				+ DateUtils.getLabelForEventInTime(delta));

		Intent intent = new Intent(context, RepeatingAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, schedulePollTime, sender);
	}

	/**
	 * Schedules the poll timer to fire after the given delay.
	 * 
	 * @param timeDelta the delay in milliseconds
	 */
	public synchronized static void onPolling(Context context, long timeDelta) {
		scheduleTimer(context, timeDelta);
	}
	
	public synchronized static void changePollingState(Context context, 
			boolean newState, boolean scheduleNow, long delta){
		// The stored state is written only when it actually changes.
		boolean status = RCMProviderHelper.getPollingState(context);
		if(newState  && !status){
			RCMProviderHelper.setPollingState(context, true);
		}
		else if( !newState  && status){
			RCMProviderHelper.setPollingState(context, false);
		}
		// With scheduleNow the caller's delta is used; otherwise delta is ignored and getNextDelta
		// runs under the new state, e.g. switching polling off gives a 20-minute alarm.
		if( scheduleNow){
			onPolling(context, delta);
		}
		else
			scheduleTimer(context);
	}

	/**
	 * Cancels a timer.
	 * 
	 * @param context the context
	 */
	public synchronized static void cancelTimer(Context context) {
		MktLog.d("[RC]UpdatePolicy-poll", "cancelTimer().");
		
		// Must build the same intent as scheduleTimer, or the cancel would not match the pending
		// alarm.
		Intent intent = new Intent(context, RepeatingAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
}
