/*
 * Routes deep-link URIs to app screens and actions. isNeedOpenByScheme decides whether an incoming
 * intent carries a supported "rcuk" URI, and startActivityByScheme then hands the URI to
 * launchByUri, which dispatches on its host to one handler. Most handlers check the account tier
 * and permissions, record an analytics event, and then either preselect a tab by writing to that
 * screen's SharedPreferences file or add extras to the passed intent. They return a MainActivities
 * ordinal to the caller. The other handlers start an activity, place a call or show a dialog
 * themselves and yield -1.
 */
package com.ixlevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanMain.MainActivities;
import com.ixlevan.android.account.FaxOutPermissionControl;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.settings.ReportActivity;
import com.ixlevan.android.settings.SettingsLauncher;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcherPermission;
import com.ringcentralapp.android.R;

public class LaunchHelper
{
	private static final String TAG = "[RC]LaunchHelper";

	/**
	 * Returns the MainActivities ordinal chosen by the handler for the URI host, or -1 when the
	 * host is unknown, the handler refused, or the handler already acted itself. The reports,
	 * settings and call handlers return nothing, so those hosts always yield -1. The host strings
	 * here must stay in step with isHostValid, which decides whether this method is reached at
	 * all.
	 */
	public static int launchByUri(Activity activity, Intent intent, Uri data)
	{
		String host = data.getHost();
		int result = -1;
		MktLog.w(TAG, "launchByUri host:" + host);
		if ("messages".equals(host))
		{
			result = handleMessage(activity, intent, data);
		}
		else if ("calllog".equals(host))
		{
			result = handleCalllog(activity, intent, data);
		}
		else if ("contacts".equals(host))
		{
			result = handleContacts(activity, intent, data);
		}
		else if ("favorites".equals(host))
		{
			result = handleFavorites(activity, intent, data);
		}
		else if ("documents".equals(host))
		{
			result = handleDocument(activity, intent, data);
		}
		else if ("reports".equals(host))
		{
			handleReport(activity, intent, data);
		}
		else if ("settings".equals(host))
		{
			handleSettings(activity, intent, data);
		}
		else if ("dialer".equals(host))
		{
			return handleDialer(activity, intent, data);
		}
		else if ("call".equals(host))
		{
			handleCall(activity, intent, data);
		}
		else if ("sms".equals(host))
		{
			return handleSms(activity, intent, data);
		}
		else if ("fax".equals(host))
		{
			return handleFax(activity, intent, data);
		}
		else if ("fcccall".equals(host))
		{
			return handleFcccall(activity, intent, data);
		}

		return result;
	}

	/**
	 * Always returns the Messages ordinal, even when the requested tab is unavailable, so the
	 * screen still opens with its previously stored tab. For example, type=voicemail with
	 * voicemail disabled sets tab to -1, nothing is written, and the last saved "state" stays in
	 * effect.
	 */
	private static int handleMessage(Activity activity, Intent intent, Uri data)
	{
		String type = data.getQueryParameter("type");

		// messages tab index: 11 default, 12 text, 13 voicemail, 14 fax
		int tab = 11;
		int tierService = UserInfo.getTierServiceType(activity);
		// For tier type 4 the type parameter is ignored entirely, so the default 11 is always
		// written.
		boolean isNotFaxTier = 4 != tierService;
		if (isNotFaxTier)
		{
			// A missing type means no tab is forced. An unrecognized type such as "foo" matches no
			// branch, keeps 11 and logs no event.
			if (type == null)
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Open Messages - Home");
				tab = -1;
			}
			else if (type.equals("all"))
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Open Messages \u2013 All");
			}
			else if (type.equals("voicemail"))
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Open Messages \u2013 VM");
				boolean isVoicemailFeatureEnabled = RCMProviderHelper.isVoicemailFeatureEnabled(activity, CurrentUserSettings.getSettings().getCurrentMailboxId());
				if (isVoicemailFeatureEnabled)
				{
					tab = 13;
				}
				else
				{
					tab = -1;
				}
			}
			else if (type.equals("fax"))
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Open Messages \u2013 Fax");
				boolean isFaxReceivingFeatureEnabled = RCMProviderHelper.isFaxReceivingFeatureEnabled(activity, CurrentUserSettings.getSettings().getCurrentMailboxId());
				if (isFaxReceivingFeatureEnabled)
				{
					tab = 14;
				}
				else
				{
					tab = -1;
				}
			}
			else if (type.equals("text"))
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Open Messages \u2013 Text");
				boolean showText = TextPermissionControl.getInstance().isAccountHasShowTextPermission(activity);
				if (showText)
				{
					tab = 12;
				}
				else
				{
					tab = -1;
				}
			}
		}

		MktLog.w(TAG, "handleMessage type:" + type + "-->tab:" + tab);
		if (tab != -1)
		{
			SharedPreferences preferences = activity.getSharedPreferences("com.ringcentralapp.android.messages", 0);
			preferences.edit().putInt("state", tab).apply();
		}
		return MainActivities.Messages.ordinal();
	}

	/**
	 * A missing type writes nothing, "missed" stores mode 1, and any other value, including
	 * unknown ones, stores mode 0. The Calllog ordinal is returned in every case.
	 */
	private static int handleCalllog(Activity activity, Intent intent, Uri data)
	{
		String type = data.getQueryParameter("type");
		int tab = -1;
		if (type == null)
		{
			FlurryTypes.onEvent("URI Scheme", "Action", "Open Call Log \u2013 Home");
			tab = -1;
		}
		else if (type.equals("missed"))
		{
			FlurryTypes.onEvent("URI Scheme", "Action", "Open Call Log \u2013 Missed");
			tab = 1;
		}
		else
		{
			FlurryTypes.onEvent("URI Scheme", "Action", "Open Call Log \u2013 All");
			tab = 0;
		}
		MktLog.w(TAG, "handleCalllog type:" + type + "-->tab:" + tab);
		if (tab != -1)
		{
			SharedPreferences preferences = activity.getSharedPreferences("com.ringcentralapp.android.call_logs", 0);
			preferences.edit().putInt("mode", tab).apply();
		}
		return MainActivities.Calllog.ordinal();
	}

	/**
	 * Only "companydir" stores isCompany true. A missing type writes nothing, and any other
	 * non-favorites type stores false. The "favorites" type skips the preference write and routes
	 * to the Favorites screen instead.
	 */
	private static int handleContacts(Activity activity, Intent intent, Uri data)
	{
		String type = data.getQueryParameter("type");
		// company directory tab
		int tab = -2147483645;
		if (type == null)
		{
			FlurryTypes.onEvent("URI Scheme", "Action", "Open Contacts \u2013 Home");
			tab = -1;
		}
		else if (type.equals("companydir"))
		{
			FlurryTypes.onEvent("URI Scheme", "Action", "Open Contacts \u2013 Company Directory");
			tab = -2147483645;
		}
		else if (type.equals("favorites"))
		{
			FlurryTypes.onEvent("URI Scheme", "Action", "Open Contacts \u2013 Favorites");
			return launchFavorite(activity, intent, tab);
		}
		else
		{
			FlurryTypes.onEvent("URI Scheme", "Action", "Open Contacts \u2013 Personal");
			tab = 0;
		}
		MktLog.w(TAG, "handleContacts type:" + type + "-->tab:" + tab);
		if (tab != -1)
		{
			SharedPreferences preferences = activity.getSharedPreferences("com.ringcentralapp.android.contacts.list", 0);
			preferences.edit().putBoolean("isCompany", tab == -2147483645).apply();
		}
		return MainActivities.Contacts.ordinal();
	}

	/**
	 * No analytics event is sent here. A missing type writes nothing, "missed" stores true under
	 * "isCompany", and any other type stores false. The Favorites ordinal is always returned.
	 */
	private static int handleFavorites(Activity activity, Intent intent, Uri data)
	{
		String type = data.getQueryParameter("type");
		// favorites list tab by default, -2147483644 is the missed tab
		int tab = 1073741826;
		if (type == null)
		{
			tab = -1;
		}
		else if (type.equals("missed"))
		{
			tab = -2147483644;
		}
		MktLog.w(TAG, "handleFavorites type:" + type + "-->tab:" + tab);
		if (tab != -1)
		{
			SharedPreferences preferences = activity.getSharedPreferences("com.ringcentralapp.android.contacts.favorites", 0);
			preferences.edit().putBoolean("isCompany", tab == -2147483644).apply();
		}
		return MainActivities.Favorites.ordinal();
	}

	private static int handleDocument(Activity activity, Intent intent, Uri data)
	{
		int result = -1;
		boolean isAllFaxPermissionOpen = RCMListSwitcherPermission.getInstance().getFaxOutPermission(activity);

		// Both the list-switcher fax-out flag and the account fax-out setting must hold. Otherwise
		// a dialog is shown and -1 is returned.
		boolean isRCDocumentsVisible = isAllFaxPermissionOpen && UserInfo.isFaxOutAllowed(activity);
		if (isRCDocumentsVisible)
		{
			String type = data.getQueryParameter("type");
			int tab = -1;
			// Maps null to no write, "draft" to 1, "outbox" to 2, and anything else to 0.
			if (type == null)
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Open Documents \u2013 Home");
				tab = -1;
			}
			else if (type.equals("draft"))
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Open Documents \u2013 Draft");
				tab = 1;
			}
			else if (type.equals("outbox"))
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Open Documents \u2013 Outbox");
				tab = 2;
			}
			else
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Open Documents \u2013 Documents");
				tab = 0;
			}
			MktLog.w(TAG, "handleDocument type:" + type + "-->tab:" + tab);
			if (tab != -1)
			{
				SharedPreferences preferences = activity.getSharedPreferences("com.ringcentralapp.android.contacts.documents", 0);
				preferences.edit().putInt("mode", tab).apply();
			}
			result = MainActivities.RCDocuments.ordinal();
		}
		else
		{
			FlurryTypes.onEvent("URI Scheme", "Action", "Open Documents No Permission");
			createNoPermissionDialog(activity, intent, R.string.scheme_no_fax_permission, R.string.document_no_permission_message).show();
		}
		return result;
	}

	/**
	 * Reuses the incoming intent, retargeting it to ReportActivity, so its data and existing
	 * extras travel along with the added tab-state extra.
	 */
	private static void handleReport(Activity activity, Intent intent, Uri data)
	{
		MktLog.w(TAG, "handleReport()");
		FlurryTypes.onEvent("URI Scheme", "Action", "Open Reports");
		boolean isReportFeatureEnabled = RCMProviderHelper.isReportFeatureEnabled(activity, CurrentUserSettings.getSettings().getCurrentMailboxId());
		if (isReportFeatureEnabled)
		{
			// Passes the Messages tab name as the state for the report screen.
			intent.putExtra("action_trans_tab_state", MainActivities.Messages.toString());
			intent.setClass(activity, ReportActivity.class);
			activity.startActivity(intent);
		}
		else
		{
			createNoPermissionDialog(activity, intent, R.string.report_error_title, R.string.report_error_message).show();
		}
	}

	/**
	 * The intent and URI are not read; settings always open with the Messages tab name as context.
	 */
	public static void handleSettings(Activity activity, Intent intent, Uri data)
	{
		MktLog.w(TAG, "handleSettings()");
		FlurryTypes.onEvent("URI Scheme", "Action", "Open Settings");
		SettingsLauncher.launch(activity, MainActivities.Messages.toString());
	}

	/**
	 * Opens the dial pad by returning the Ringout ordinal, with extras added to the caller's
	 * intent. An empty or missing number opens the pad without the "PhoneNumber" extra. Tier type
	 * 4 gets a dialog and -1.
	 */
	private static int handleDialer(Activity activity, Intent intent, Uri data)
	{
		int tierService = UserInfo.getTierServiceType(activity);
		boolean isFaxTier = 4 == tierService ? true : false;
		MktLog.w(TAG, "handleDialer() isFaxTier" + isFaxTier);
		int result = -1;
		if (isFaxTier)
		{
			createNoPermissionDialog(activity, intent, R.string.scheme_no_fax_permission, R.string.fcc_no_permission_message).show();
			result = -1;
		}
		else
		{
			intent.putExtra("com.ringcentralapp.android.intent.extra.make_a_call_from", "Make a call from URI Scheme");
			String number = data.getQueryParameter("number");
			if (!TextUtils.isEmpty(number))
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Open Dialpad with Number");
				intent.putExtra("PhoneNumber", number);
			}
			else
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Open Dialpad");
			}
			result = MainActivities.Ringout.ordinal();
		}
		return result;
	}

	/**
	 * Applies three gates in order: tier type 4, call permission, then a non-empty number. Only
	 * when all three pass is a RingOut call placed directly. Each failure shows its own dialog.
	 */
	private static void handleCall(Activity activity, Intent intent, Uri data)
	{
		int tierService = UserInfo.getTierServiceType(activity);
		boolean isFaxTier = 4 == tierService ? true : false;
		MktLog.w(TAG, "handleCall() isFaxTier" + isFaxTier);
		if (isFaxTier)
		{
			createNoPermissionDialog(activity, intent, R.string.scheme_no_fax_permission, R.string.fcc_no_permission_message).show();
		}
		else
		{
			boolean isCallAllow = UserInfo.hasCallPermission(activity);
			MktLog.w(TAG, "handleCall() isCallAllow:" + isCallAllow);
			if (!isCallAllow)
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Place Call No Permission");
				createNoPermissionDialog(activity, intent, R.string.call_error_title_no_permissions, R.string.no_permissions).show();
			}
			else
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Place Call");
				String number = data.getQueryParameter("number");
				if (!TextUtils.isEmpty(number))
				{
					RingOutAgent roAgent = new RingOutAgent(activity);
					roAgent.setActivityFrom("Make a call from URI Scheme");
					roAgent.call(number, null, null, true);
				}
				else
				{
					createNoPermissionDialog(activity, intent, R.string.call_no_dial_number_title, R.string.call_no_dial_number_message).show();
				}
			}
		}
	}

	/**
	 * Decision order: tier type 4 and no call permission each end in a dialog. With no type, the
	 * host screen opens, with the join extra false. When both number and code are invalid, the
	 * conferencing screen opens with the join extra true. When both are valid, the conference is
	 * joined directly. When exactly one is invalid, a missing number shows a dialog, and a present
	 * number with a bad code places a plain call. The conference permission is required only for
	 * opening the screen.
	 */
	private static int handleFcccall(Activity activity, Intent intent, Uri data)
	{
		int result = -1;

		int tierService = UserInfo.getTierServiceType(activity);
		boolean isFaxTier = 4 == tierService ? true : false;
		MktLog.w(TAG, "handleFcccall() isFaxTier" + isFaxTier);
		if (isFaxTier)
		{
			createNoPermissionDialog(activity, intent, R.string.scheme_no_fax_permission, R.string.fcc_no_permission_message).show();
			result = -1;
		}
		else
		{
			boolean isCallAllow = UserInfo.hasCallPermission(activity);
			MktLog.w(TAG, "handleFcccall() isCallAllow:" + isCallAllow);
			if (!isCallAllow)
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "Host FCC No Permission");
				createNoPermissionDialog(activity, intent, R.string.call_error_title_no_permissions, R.string.no_permissions).show();
			}
			else
			{
				String type = data.getQueryParameter("type");
				String number = data.getQueryParameter("number");
				String code = data.getQueryParameter("accessCode");
				boolean invalidNumber = TextUtils.isEmpty(number);
				// A code counts as invalid when it is empty or contains a non-digit, so "1234" is
				// accepted but "12 34" or "12a4" are not.
				boolean invalidCode = TextUtils.isEmpty(code) || !TextUtils.isDigitsOnly(code);

				if (TextUtils.isEmpty(type))
				{
					if (RCMListSwitcherPermission.getInstance().getConferencePermission(activity))
					{
						FlurryTypes.onEvent("URI Scheme", "Action", "Host FCC");
						intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_JOIN_FCC_FROM_SCHEME", false);
						result = MainActivities.Conferencing.ordinal();
					}
					else
					{
						FlurryTypes.onEvent("URI Scheme", "Action", "Host FCC No Permission");
						createNoPermissionDialog(activity, intent, R.string.report_error_title, R.string.fcc_host_error_message).show();
						result = -1;
					}
				}
				else if (invalidNumber && invalidCode)
				{
					FlurryTypes.onEvent("URI Scheme", "Action", "Host FCC");
					if (RCMListSwitcherPermission.getInstance().getConferencePermission(activity))
					{
						intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_JOIN_FCC_FROM_SCHEME", true);
						result = MainActivities.Conferencing.ordinal();
					}
					else
					{
						FlurryTypes.onEvent("URI Scheme", "Action", "Host FCC No Permission");
						createNoPermissionDialog(activity, intent, R.string.report_error_title, R.string.fcc_host_error_message).show();
						result = -1;
					}
				}
				else if (!invalidNumber && !invalidCode)
				{
					// Joining calls out immediately, so result stays -1 and no screen is selected.
					joinConference(activity, number, code);
				}
				else
				{
					if (invalidNumber)
					{
						createNoPermissionDialog(activity, intent, R.string.fcc_no_dial_number_title, R.string.fcc_no_dial_number_message).show();
					}

					if (invalidCode)
					{
						FlurryTypes.onEvent("URI Scheme", "Action", "Join FCC");
						RingOutAgent roAgent = new RingOutAgent(activity);
						roAgent.call(number, null, null, true);
					}
				}
			}
		}
		return result;
	}

	/**
	 * After the tier and send-text checks, number and content are each attached independently when
	 * non-empty. The new-message flag and source extra are always set, so an empty URI still opens
	 * a blank composer through the Text ordinal.
	 */
	private static int handleSms(Activity activity, Intent intent, Uri data)
	{
		int result = -1;
		int tierService = UserInfo.getTierServiceType(activity);
		boolean isFaxTier = 4 == tierService ? true : false;
		MktLog.w(TAG, "handleDialer() isFaxTier" + isFaxTier);
		if (isFaxTier)
		{
			createNoPermissionDialog(activity, intent, R.string.scheme_no_fax_permission, R.string.text_no_permission_message).show();
			result = -1;
		}
		else if (TextPermissionControl.getInstance().isSendTextIconShow(activity))
		{
			String number = data.getQueryParameter("number");
			String content = data.getQueryParameter("content");
			boolean isNumberInvalid = TextUtils.isEmpty(number);
			boolean isContentInvalid = TextUtils.isEmpty(content);
			MktLog.w(TAG, "handleSms() numberInValid:" + isNumberInvalid + "-->contentInValid:" + isContentInvalid);
			if (isNumberInvalid && isContentInvalid)
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "New Text Composer");
			}
			else
			{
				if (!isNumberInvalid && isContentInvalid)
				{
					FlurryTypes.onEvent("URI Scheme", "Action", "New Text Composer - Person");
				}

				if (!isNumberInvalid && !isContentInvalid)
				{
					FlurryTypes.onEvent("URI Scheme", "Action", "New Text Composer - Person & Content");
				}

				if (!isNumberInvalid)
				{
					intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGES_TO_NUMBER", number);
				}

				if (!isContentInvalid)
				{
					FlurryTypes.onEvent("URI Scheme", "Action", "New Text Composer - Person");
					intent.putExtra("com.ringcentralapp.android.intent.extra.SEND_CONTENT", content);
				}
			}
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CREATE_NEW_MESSAGE_FROM_SCHEME", true);
			intent.putExtra("com.ringcentralapp.android.intent.extra.create_new_message_from", "Send text message from URI Scheme");
			result = MainActivities.Text.ordinal();
		}
		else
		{
			createNoPermissionDialog(activity, intent, R.string.sms_error_title_sms_error, R.string.sms_no_permissions).show();
			result = -1;
		}
		return result;
	}

	/**
	 * Needs the account fax-out permission and the fax-out setting. A missing number still opens
	 * the Fax composer, just without a preset recipient. A refusal shows the shared fax-out alert
	 * and returns -1.
	 */
	private static int handleFax(Activity activity, Intent intent, Uri data)
	{
		MktLog.w(TAG, "handleFax()");
		int result = -1;
		boolean isFaxOutPermissionOpen = FaxOutPermissionControl.getInstance().isAccountHasFaxOutPermission(activity);
		if (isFaxOutPermissionOpen && UserInfo.isFaxOutAllowed(activity))
		{
			String number = data.getQueryParameter("number");
			if (!TextUtils.isEmpty(number))
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "New Fax Composer");
				intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER", number);
			}
			else
			{
				FlurryTypes.onEvent("URI Scheme", "Action", "New Fax Composer - Person");
			}
			intent.putExtra("com.ringcentralapp.android.intent.extra.FAX_OUT_ENTRIES", "Send a fax from URI Scheme");
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_FROM_SCHEME", true);
			result = MainActivities.Fax.ordinal();
		}
		else
		{
			FaxOutAlertDialog.showNotAllowedFaxOutAlertDialog(activity);
			result = -1;
		}
		return result;
	}

	/**
	 * Ignores all of its arguments and always yields the Favorites ordinal.
	 */
	private static int launchFavorite(Context context, Intent launcher, int tab)
	{
		return MainActivities.Favorites.ordinal();
	}

	/**
	 * Retargets the given intent to LoginScreen, so its data and extras are carried over. The
	 * current activity is finished after the new one is started.
	 */
	public static void startLoginActivity(Activity activity, Intent i)
	{
		i.setClass(activity, LoginScreen.class);
		activity.startActivity(i);
		activity.finish();
	}

	public static boolean isNeedOpenByScheme(Intent intent)
	{
		boolean needOpen = false;
		Uri data = intent.getData();
		if (data != null)
		{
			String scheme = data.getScheme();
			if (scheme != null && "rcuk".equals(scheme))
			{
				String host = data.getHost();
				if (!TextUtils.isEmpty(host))
				{
					if (!"open".equals(host))
					{
						needOpen = isHostValid(host);
					}
				}
				if (needOpen)
				{
					MktLog.w(TAG, "isNeedOpenByScheme: true");
				}
				else
				{
					MktLog.w(TAG, "isNeedOpenByScheme: false");
				}
			}
		}
		return needOpen;
	}

	/**
	 * Whitelist of the hosts launchByUri dispatches on. Any host added there must also be added
	 * here, or it will never be opened.
	 */
	private static boolean isHostValid(String host)
	{
		boolean valid = false;
		if ("messages".equals(host) || "calllog".equals(host) || "contacts".equals(host) || "favorites".equals(host)
				|| "documents".equals(host) || "reports".equals(host) || "settings".equals(host) || "dialer".equals(host)
				|| "call".equals(host) || "sms".equals(host) || "fax".equals(host) || "fcccall".equals(host))
		{
			MktLog.w(TAG, "isHostValid: true");
			valid = true;
		}
		return valid;
	}

	/**
	 * Passes intent.getData() straight to launchByUri, which calls getHost on it. The intent must
	 * therefore carry a URI, as isNeedOpenByScheme confirms beforehand.
	 */
	public static int startActivityByScheme(Intent intent, Activity activity)
	{
		Uri data = intent.getData();
		return launchByUri(activity, intent, data);
	}

	/**
	 * Stores the conference state in InMemoryPreferences before placing the call, so the state is
	 * in place once RingOutAgent takes over. The dialed number uses the parser's original text,
	 * while the stored number uses numRaw.
	 */
	public static void joinConference(Activity activity, String number, String code)
	{
		MktLog.w(TAG, "joinConference()");
		FlurryTypes.onEvent("URI Scheme", "Action", "Join FCC with Access Code");
		PhoneNumber n = PhoneUtils.getParser().parse(number);
		InMemoryPreferences spf = new InMemoryPreferences(activity);
		spf.setConferenceKey(true);
		spf.setConferenceFromFlag(1);
		spf.setConferenceNumber(n.numRaw);
		// The dialed code has its spaces removed while the display code keeps them. For example,
		// "123 456" is stored as "123456" and shown as "123 456".
		spf.setConferenceCode(code.replace(" ", ""));
		spf.setConferenceDisplayCode(code);
		RingOutAgent roAgent = new RingOutAgent(activity);
		roAgent.setActivityFrom("Conference");
		roAgent.call(n.original, null, null, true, true);
	}

	/**
	 * Builds the dialog but does not show it; callers chain show(). The dialog cannot be
	 * cancelled, so the OK button, which dismisses it, is the only way out.
	 */
	public static Dialog createNoPermissionDialog(final Activity activity, final Intent intent, int title, int message)
	{
		AlertDialog.Builder noPermissionDialogBuilder = new AlertDialog.Builder(activity);
		noPermissionDialogBuilder.setCancelable(false);
		noPermissionDialogBuilder.setTitle(title);
		noPermissionDialogBuilder.setMessage(message);
		noPermissionDialogBuilder.setIcon(R.drawable.symbol_exclamation);
		noPermissionDialogBuilder.setPositiveButton(activity.getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		Dialog dialog = noPermissionDialogBuilder.create();
		return dialog;
	}

	/**
	 * Compares the given tab with the tab stored in the main menu state. A missing or empty stored
	 * value counts as being on top, so the method returns true before any tab has been saved.
	 */
	public static boolean isCurrentTabInTop(String currentTab)
	{
		Context context = IxleVanApp.getContextRC();
		SharedPreferences preferences = context.getSharedPreferences("com.ringcentralapp.android.main_menu_state", 0);
		String menuTab = preferences.getString("state", "");
		MktLog.e(TAG, "isCurrentTabInTop menu tab:" + menuTab + "-->currentTab:" + currentTab);
		return TextUtils.isEmpty(menuTab) || menuTab.equals(currentTab);
	}
}
