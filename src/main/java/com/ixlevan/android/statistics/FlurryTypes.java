/*
 * Wraps the Flurry analytics agent for session start and end, plain and parameterized events, and
 * a timed event that measures how long the screen stays in one orientation. The event methods add
 * mailbox, brand and tier parameters through addAccountRelatedFlurry, except those marked
 * NoAccountInfo and the timed-event end. Most calls catch every Throwable so an agent failure does
 * not reach the caller, and they warn through checkFlurryLoggingSpeed when a call takes a second
 * or more. The orientation timer is guarded by a flag in RCBehaviorHelper: onStartSession opens
 * it, onEventScreenRotate closes and reopens it on each change, and onEndSession closes it when
 * the app is left.
 */
package com.ixlevan.android.statistics;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;

import com.flurry.android.FlurryAgent;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.RCBehaviorHelper;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.tieridparser.LoadTierData;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ringcentralapp.android.R;

import java.util.HashMap;
import java.util.Map;

public class FlurryTypes
{
	public static final void onStartSession(final Activity act)
	{
		try
		{
			FlurryAgent.setUseHttps(true);
			FlurryAgent.setCaptureUncaughtExceptions(false);
			FlurryAgent.onStartSession(act, "YOUR_FLURRY_API_KEY");
			FlurryAgent.setLogEvents(true);

			// The flag check inside keeps a repeated session start from opening a second
			// orientation timer, so the first duration runs from the first session start.
			onStartAppScreenRotation(act);
		}
		catch (final Throwable ignored)
		{
		}
	}

	public static final void onEndSession(final Activity act, final boolean isLeaveApp)
	{
		try
		{
			// The orientation timer is closed only when the whole app is left, so moving between
			// activities keeps one duration running.
			if (isLeaveApp)
				onEndAppScreenRotation();

			final long before = CurrentUserSettings.getSettings().getCurrentMailboxId();
			// A mailbox id of zero or below is reported as "0".
			if (before > 0)// always set, if get login, it should not be 0
				FlurryAgent.setUserId(before + "");
			else
			{
				FlurryAgent.setUserId("0");
			}

			FlurryAgent.onEndSession(act);
		}
		catch (final Throwable ignored)
		{
		}
	}

	/**
	 * Unlike onEndSession, this sends a zero or negative mailbox id unchanged and does not catch
	 * exceptions.
	 */
	public final static void setUserId()
	{
		final long userId = CurrentUserSettings.getSettings().getCurrentMailboxId();
		FlurryAgent.setUserId(userId + "");
	}

	/**
	 * The timing check still runs when the agent call throws, because the catch sits before it.
	 */
	public static final void onEventWithNoAccountInfo(final String eventId)
	{
		final long time = SystemClock.elapsedRealtime();
		try
		{
			FlurryAgent.onEvent(eventId);
		}
		catch (final Throwable ignored)
		{
		}
		checkFlurryLoggingSpeed(time);
	}

	public static final void onEvent(final String eventId)
	{
		final long time = SystemClock.elapsedRealtime();
		try
		{
			// The fresh map ends up holding only MailboxID, Brand and Tier.
			Map<String, String> map = new HashMap<String, String>();
			addAccountRelatedFlurry(map);
			FlurryAgent.onEvent(eventId, map);
		}
		catch (final Throwable ignored)
		{
		}
		checkFlurryLoggingSpeed(time);
	}

	/**
	 * Falls back to the display size when the configuration reports undefined, e.g. 480 by 800
	 * gives portrait, 800 by 480 landscape, equal sides square. Stays undefined if the
	 * configuration or display is null.
	 */
	public static int getScreenOrientation(Activity act)
	{
		int retOrient = Configuration.ORIENTATION_UNDEFINED;
		Configuration cfg = act.getResources().getConfiguration();
		if (cfg != null)
		{
			int tmpOrient = cfg.orientation;
			if (tmpOrient == Configuration.ORIENTATION_UNDEFINED)
			{
				Display display = act.getWindowManager().getDefaultDisplay();
				if (display != null)
				{
					if ((display.getWidth() == display.getHeight()))
						tmpOrient = Configuration.ORIENTATION_SQUARE;
					else if ((display.getWidth() < display.getHeight()))
						tmpOrient = Configuration.ORIENTATION_PORTRAIT;
					else
						tmpOrient = Configuration.ORIENTATION_LANDSCAPE;
				}
			}
			retOrient = tmpOrient;
		}
		return retOrient;
	}

	/**
	 * For undefined it measures with getScreenOrientation(act) and recurses only with a defined
	 * result, so the recursion is at most one level deep; a constant with no case stays
	 * "undefined".
	 */
	private static String getScreenOrientation(Activity act, int orientation)
	{
		String result = "undefined";
		switch (orientation)
		{
		case Configuration.ORIENTATION_UNDEFINED:
			int tmpOrient = getScreenOrientation(act);
			if (tmpOrient != Configuration.ORIENTATION_UNDEFINED)
				result = getScreenOrientation(act, tmpOrient);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			result = "Portrait";
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			result = "Landscape";
			break;
		case Configuration.ORIENTATION_SQUARE:
			result = "Square";
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Start and end both take the id from here, so the timed event is ended under the name it was
	 * started with as long as the tablet check gives the same answer.
	 */
	private final static String getAppScreenRotationEventId()
	{
		final boolean isTablet = ActivityUtils.isTablet();
		final String eventId;
		if (isTablet)
			eventId = "Tablet Rotate Screen Duration";
		else
			eventId = "Smartphone Rotate Screen Duration";
		return eventId;
	}

	private final static void onStartAppScreenRotation(Activity act)
	{
		// The flag is set before logging, so a repeated call finds it set and does not start a
		// second timer.
		if (isNeedToLogFlurry() && RCBehaviorHelper.isStartAppRotationLog() == false)
		{
			RCBehaviorHelper.setAppRotationLog(true);
			final String eventId = getAppScreenRotationEventId();
			final int orient = getScreenOrientation(act);
			final String rotation = getScreenOrientation(act, orient);
			Map<String, String> map = new HashMap<String, String>();
			map.put("Orientation", rotation);
			onEventUseMapNeedCalculateTimeStart(eventId, map);
		}
	}

	/**
	 * No mailbox check here, so a timer opened while logged in can still be ended after the id
	 * drops to zero.
	 */
	private final static void onEndAppScreenRotation()
	{
		if (RCBehaviorHelper.isStartAppRotationLog())
		{
			RCBehaviorHelper.setAppRotationLog(false);
			final String eventId = getAppScreenRotationEventId();
			onEventNeedCalculateTimeEnd(eventId);
		}
	}

	private final static boolean isNeedToLogFlurry()
	{
		final long userId = CurrentUserSettings.getSettings().getCurrentMailboxId();
		// Zero or negative suppresses rotation logging.
		return userId > 0;
	}

	/**
	 * Returns the value the caller should keep as preOrientation for the next call. E.g. previous
	 * portrait, new landscape: one rotate event with Orientation "Landscape" and the activity's
	 * simple class name, then the duration timer is restarted.
	 */
	public static final int onEventScreenRotate(Activity act, int newOrientation, int preOrientation)
	{
		if (newOrientation == Configuration.ORIENTATION_UNDEFINED)
			newOrientation = getScreenOrientation(act);
		if (newOrientation != preOrientation)
		{
			if (isNeedToLogFlurry())
			{
				final long time = SystemClock.elapsedRealtime();
				final boolean isTablet = ActivityUtils.isTablet();
				final String eventId;
				if (isTablet)
					eventId = "Tablet Rotate Screen";
				else
					eventId = "Smartphone Rotate Screen";

				try
				{
					final Map<String, String> map = new HashMap<String, String>();
					final String value = getScreenOrientation(act, newOrientation);
					map.put("Orientation", value);
					map.put("Screen", act.getClass().getSimpleName());
					addAccountRelatedFlurry(map);
					FlurryAgent.onEvent(eventId, map);
					// reset time
					onEndAppScreenRotation();
					onStartAppScreenRotation(act);
				}
				catch (final Throwable ignored)
				{
				}

				checkFlurryLoggingSpeed(time);
			}
		}
		return newOrientation;
	}

	public static final void onEventWithOneParam(final String eventId, final String paramName, final String paramValue)
	{
		final long time = SystemClock.elapsedRealtime();
		try
		{
			Map<String, String> map = new HashMap<String, String>();
			// A paramName of MailboxID, Brand or Tier is overwritten because the account values
			// are put afterwards.
			map.put(paramName, paramValue);
			addAccountRelatedFlurry(map);
			FlurryAgent.onEvent(eventId, map);
		}
		catch (final Throwable ignored)
		{
		}
		checkFlurryLoggingSpeed(time);
	}

	public static final void onEventUseMap(final String eventId, final Map<String, String> map)
	{
		final long time = SystemClock.elapsedRealtime();
		try
		{
			// The caller's map is changed in place: account keys are added and same-named entries
			// replaced.
			addAccountRelatedFlurry(map);
			FlurryAgent.onEvent(eventId, map);
		}
		catch (final Throwable ignored)
		{
		}
		checkFlurryLoggingSpeed(time);
	}

	public static final void onEventUseMapNoAccountInfo(final String eventId, final Map<String, String> map)
	{
		final long time = SystemClock.elapsedRealtime();
		try
		{
			// The caller's map goes to the agent as given.
			FlurryAgent.onEvent(eventId, map);
		}
		catch (final Throwable ignored)
		{
		}
		checkFlurryLoggingSpeed(time);
	}

	public static final void onEventUseMapNeedCalculateTimeStart(final String eventId, final Map<String, String> map)
	{
		final long time = SystemClock.elapsedRealtime();
		try
		{
			addAccountRelatedFlurry(map);
			// The event stays open until onEventNeedCalculateTimeEnd is called with the same id.
			FlurryAgent.logEvent(eventId, map, true);// calculate duration
		}
		catch (final Throwable ignored)
		{
		}
		checkFlurryLoggingSpeed(time);
	}

	public static final void onEventNeedCalculateTimeEnd(final String eventId)
	{
		final long time = SystemClock.elapsedRealtime();
		try
		{
			FlurryAgent.endTimedEvent(eventId);
		}
		catch (final Throwable ignored)
		{
		}
		checkFlurryLoggingSpeed(time);
	}

	public static final void onEvent(final String eventId, final String paramValue)
	{
		final long time = SystemClock.elapsedRealtime();
		try
		{
			HashMap<String, String> map = new HashMap<String, String>();
			// The event id doubles as the parameter key, e.g. ("Call", "Outgoing") sends
			// Call=Outgoing plus the account keys.
			map.put(eventId, paramValue);
			addAccountRelatedFlurry(map);
			FlurryAgent.onEvent(eventId, map);
		}
		catch (final Throwable ignored)
		{
		}
		checkFlurryLoggingSpeed(time);
	}

	public static final void onEvent(final String eventId, final String paramName, final String paramValue)
	{
		final long time = SystemClock.elapsedRealtime();
		try
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(paramName, paramValue);
			addAccountRelatedFlurry(map);
			FlurryAgent.onEvent(eventId, map);
		}
		catch (final Throwable ignored)
		{
		}
		checkFlurryLoggingSpeed(time);
	}

	private static void checkFlurryLoggingSpeed(final long time)
	{
		// elapsedRealtime keeps counting through deep sleep; e.g. start 5000 and now 6200 gives
		// 1200 ms, which is logged.
		final long consumingTime = SystemClock.elapsedRealtime() - time;
		if (consumingTime >= 1000L)
			MktLog.w("[RC]FlurryTypes", "onEvent takes too much time: " + consumingTime + " ms");
	}

	/**
	 * Adds MailboxID, Brand and Tier in "id_name" form; a missing name becomes the
	 * unknown_tier_name string, e.g. "1210_IxleVan". The caller's map is modified.
	 */
	public static void addAccountRelatedFlurry(final Map<String, String> map)
	{
		map.put("MailboxID", String.valueOf(CurrentUserSettings.getSettings().getCurrentMailboxId()));
		final String brandId = RCMProviderHelper.getBrandId(IxleVanApp.getContextRC());
		final String brandName;
		// The provider's brand name is used only when the static table is null or empty.
		if (LoadTierData.getBrandData() != null && !LoadTierData.getBrandData().isEmpty())
			brandName = LoadTierData.getBrandData().get(brandId);
		else
			brandName = RCMProviderHelper.getBrandName(IxleVanApp.getContextRC());

		// An id missing from the table gives a null name and so falls through to the unknown name.
		if (TextUtils.isEmpty(brandName))
			map.put("Brand", brandId + "_" + IxleVanApp.getContextRC().getResources().getString(R.string.unknown_tier_name));
		else
			map.put("Brand", brandId + "_" + brandName);
		final String tierId = RCMProviderHelper.getTierId(IxleVanApp.getContextRC());
		String tierName;
		// Null tier data means loading failed; it is logged as an error.
		if (LoadTierData.getData() == null)
		{
			MktLog.e("[RC]FlurryTypes", "LoadTierData.getData() == null");
			tierName = IxleVanApp.getContextRC().getResources().getString(R.string.unknown_tier_name);
		}
		else
		{
			tierName = LoadTierData.getData().get(tierId);
			if (TextUtils.isEmpty(tierName))
				tierName = IxleVanApp.getContextRC().getResources().getString(R.string.unknown_tier_name);
		}
		map.put("Tier", tierId + "_" + tierName);
	}
}
