/*
 * Decides which UI language the app uses when the user's language stored on the server differs
 * from the app's, showing alert dialogs and applying the outcome. checkLanguage is the entry
 * point: it reads the server-side user language, sends unsupported locales to an upgrade prompt,
 * then tries the single-language flow, the conflict flow and device-language detection in that
 * order, stopping at the first that reports it handled the check. Each shown dialog is wrapped in
 * a LanguageCheckDialog and registered with LanguageConflictResolveLifeCycle before show() so it
 * can be dismissed from elsewhere. A mobile-web language choice is handled in two calls:
 * setLanguageFromMobileWeb stores it in the RC_LANGUAGE_SETTINGS preferences, and
 * changeLanguageOnMWAction later reads, clears and applies it.
 */
package com.lorsatec.android.i18n;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.activity.ForceUpgradeDialogHelper;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.datastore.i18n.LanguageDataStore;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.model.extensioninfo.ExtensionLanguage;
import com.ixlevan.android.model.i18n.LanguageRecord;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.service.RestRequestListener;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.i18n.LanguageSyncService;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.ChromeHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class I18nHelper{

	/**
	 * Holds the conflict dialog, the in-progress LanguageSetting, or both; the fields are filled
	 * directly by the flows in the outer class, and the lifecycle singleton keeps the instance to
	 * query or dismiss it.
	 */
	public static class LanguageCheckDialog{
		protected LanguageSetting langSetting;
		protected Dialog langConflictDialog;
		/**
		 * Returns false when there is no langSetting, even if langConflictDialog is still on
		 * screen; only a language sync started from the fresh-install dialog makes this report
		 * true.
		 */
		public boolean isStillNeedShowing(){
			return langSetting != null && langSetting.isStillSettingLanguage();
		}
		/**
		 * Dismisses the setting's dialog before the conflict dialog. Any exception from either
		 * step is swallowed and the conflict dialog reference is dropped, so the caller never sees
		 * the failure.
		 */
		public void safeDismissDialog(){
			try {
				if (langSetting != null) {
					langSetting.dismissDialog();
				}
				if (langConflictDialog!=null && langConflictDialog.isShowing()) {
					langConflictDialog.dismiss();
				}
			} catch (Exception e) {
				langConflictDialog = null;
			}
		}
	}

	/**
	 * The listener is set on the shared service before the sync starts so that the request's
	 * outcome can reach it; the sync uses the application context from IxleVanApp rather than a
	 * caller's context.
	 */
	public static void syncUserLanguageToServer(int langId, RestRequestListener listener){
		LanguageSyncService service = (LanguageSyncService) ServiceFactory.getInstance().getService(LanguageSyncService.class.getName());
		service.setListener(listener);
		service.syncUpUserLanguage(IxleVanApp.getContextRC(), langId);
	}

	/**
	 * Each create...Builder method returns a configured builder that is not yet shown; callers add
	 * buttons and cancelability, then create and show the dialog. Only this retry builder is
	 * cancelable by default.
	 */
	public static AlertDialog.Builder createLanguageUpdateSWRetryBuilder(Context act){
		AlertDialog.Builder langConflictBuilder =
			new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT)
			.setIcon(R.drawable.symbol_exclamation)
			.setTitle(R.string.lang_unable_to_update_title)
			.setMessage(R.string.lang_unable_to_update_message)
			.setCancelable(true);
		return langConflictBuilder;
	}

	// lang 1: user settings in SW
	// lang 2: current language in app.
	public static AlertDialog.Builder createLanguageConflictResolvingBuilder(Context act, Language userLang, Language appLanguage){
		AlertDialog.Builder langConflictBuilder =
			new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT)
			.setIcon(R.drawable.symbol_exclamation)
			.setTitle(R.string.lang_conflict_resolving_title)
			.setMessage(R.string.lang_conflict_resolving_message);
		return langConflictBuilder;
	}

	/**
	 * The server language's display name, resolved with the given context, fills the placeholder
	 * of the polling message resource.
	 */
	public static AlertDialog.Builder createPollingLanguageChangedBuilder(Context act, Language serverLang){
		AlertDialog.Builder langConflictBuilder =
			new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT)
			.setIcon(R.drawable.symbol_exclamation)
			.setTitle(R.string.lang_conflict_resolving_title)
			.setMessage(String.format(act.getString(R.string.lang_conflict_resolving_polling_message),
					serverLang.getDisplayName(act)));
		return langConflictBuilder;
	}

	public static AlertDialog.Builder createNewLanguageInServerWithNewVersionBuilder(Context act, String langName){
		AlertDialog.Builder langConflictBuilder =
			new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT)
			.setIcon(R.drawable.symbol_exclamation)
			.setTitle(R.string.lang_conflict_resolving_title)
			.setMessage(String.format(act.getString(R.string.lang_conflict_new_language_in_server_with_new_version_message),
					langName));
		return langConflictBuilder;
	}

	public static AlertDialog.Builder createNewLanguageInServerWithoutNewVersionBuilder(Context act, String langName){
		AlertDialog.Builder langConflictBuilder =
			new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT)
			.setIcon(R.drawable.symbol_exclamation)
			.setTitle(R.string.lang_conflict_resolving_title)
			.setMessage(String.format(act.getString(R.string.lang_conflict_new_language_in_server_without_new_version_message),
					langName));
		return langConflictBuilder;
	}



	public static AlertDialog.Builder createNewLanguageSupportedBuilder(Context act, String langName){
			AlertDialog.Builder langConflictBuilder =
				new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT)
				.setIcon(R.drawable.symbol_exclamation)
				.setTitle(R.string.lang_conflict_resolving_title)
				.setMessage(String.format(act.getString(R.string.lang_support_new_content),
						langName));
			return langConflictBuilder;
		}

	public static AlertDialog.Builder createFaxCoverPageNotSupportedBuilder(Context act, Language lang){
		AlertDialog.Builder langConflictBuilder =
			new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT)
			.setIcon(R.drawable.symbol_exclamation)
			.setTitle(R.string.cover_page_conflict_resolving_title)
			.setMessage(String.format(act.getString(R.string.cover_page_conflict_resolving_message),
					lang.getDisplayName(act)));
		return langConflictBuilder;
	}


	/**
	 * The same display name is passed twice so the message format can name the language in two
	 * places.
	 */
	public static AlertDialog.Builder createOnlyOneLanguageSupportedBuilder(Context act, Language lang){
		AlertDialog.Builder langConflictBuilder =
			new AlertDialog.Builder(act, AlertDialog.THEME_HOLO_LIGHT)
			.setIcon(R.drawable.symbol_exclamation)
			.setTitle(R.string.lang_conflict_resolving_title)
			.setMessage(String.format(act.getString(R.string.lang_only_one_language_support_message),
					lang.getDisplayName(act),lang.getDisplayName(act)));
		return langConflictBuilder;
	}

	/**
	 * Scans every language record from the local database, skipping null entries, and takes the
	 * first whose id matches. Returns a new Language built from that record's locale code, or null
	 * when no record has the id, e.g. an id of 7 with no record 7 gives null.
	 */
	public static Language findLanguageById(int langId){
		LanguageRecord lr = null;
		ArrayList<LanguageRecord> languages = LanguageDataStore.getAllItemsFromDb();
		for (LanguageRecord lang : languages) {
			if(lang!=null){
				if(langId == lang.getId()){
					lr = lang;
					break;
				}
			}
		}
		if(lr!=null){
			return new Language(lr.getLocaleCode(), false);
		}
		return null;
	}

	/**
	 * isFromPolling true means the server language changed during polling: device-language
	 * detection is then skipped and the conflict flow shows the polling dialog instead of the
	 * switch-account or fresh-install handling.
	 */
	public static void checkLanguage(final Context act, boolean isFromPolling){
		final ExtensionLanguage extensionSerLang = LanguageDataStore.getExtensionUserServerLanguage();
		// No server-side user language means there is nothing to compare against, so the whole
		// check stops.
		if(extensionSerLang == null){
			I18nResources.dLog("[RC]I18nHelper", "Check language process: User language in SW is empty.");
			return;
		}
		// An unsupported server locale is routed to the upgrade flow before the provider upgrade
		// flag is set below, so this path leaves that flag as earlier calls left it.
		if(!I18nResources.getResources().isLanguageSupports(extensionSerLang.getLocaleCode())){
			I18nResources.dLog("[RC]I18nHelper", "Check language process: Current App can not support user language in SW: " + extensionSerLang.getLocaleCode());
			languageForceUpgradeFlow(act, extensionSerLang);
			return;
		}

		// mark process is in language check process.
		RCMProviderHelper.setLanguageConflictUpgradeState(act, true);

		// process only one language supports.
		if(onlyOneLanguageSupportConflictResolvingFlow(act, extensionSerLang)){
			I18nResources.dLog("[RC]I18nHelper", "Check language process: process is done by force change language to server lang.");
			return;
		}

		// setting current flag.
		if(!CurrentUserSettings.getSettings().getKeyIsForceChangeLanguageShowBefore()){
			CurrentUserSettings.getSettings().setKeyIsForceChangeLangaugeShowBefore(true);
		}

		// The conflict flow returns false on its early paths (unknown server language, equal
		// languages, unmapped app language, matching stored local language, no network on fresh
		// install), letting a non-polling check fall through to device detection.
		if(languageConflictResolvingFlow(act, isFromPolling, extensionSerLang)){
			I18nResources.dLog("[RC]I18nHelper", "Check language process: process is done by language conflict resolving flow.");
			return;
		}

		if(!isFromPolling){
			if((new DeviceLanguageDetectFlow(act).startFlow())){
				I18nResources.dLog("[RC]I18nHelper", "Check language process: processing in device language detecting flow.");
				return;
			}
		}
	}

	/**
	 * Chooses by upgrade state: NOT_NEED_UPGRADE shows nothing, CAN_NOT_UPGRADE shows an
	 * information dialog with OK only, and any other state offers Upgrade now or Remind me. Both
	 * dialogs are non-cancelable, so the user must press a button.
	 */
	private static void languageForceUpgradeFlow(final Context act, ExtensionLanguage extensionLanguage){
		final Language userLanguage = new Language(extensionLanguage.getLocaleCode(), false);
		ForceUpgradeDialogHelper.UpgradeState state = ForceUpgradeDialogHelper.getIntance().checkIfNeedUgrade();
		if(ForceUpgradeDialogHelper.UpgradeState.NOT_NEED_UPGRADE == state){
			return;
		}
		AlertDialog.Builder langConflictBuilder = null;
		if(ForceUpgradeDialogHelper.UpgradeState.CAN_NOT_UPGRADE == state){
			// The cannot-upgrade notice is shown only while the provider flag is set; its OK
			// button clears the flag, so later checks in this branch return without a dialog until
			// something sets it again.
			if(!RCMProviderHelper.getLanguageConflictUpgradeState(act)){
				return;
			}
			langConflictBuilder = createNewLanguageInServerWithoutNewVersionBuilder(act, userLanguage.getDisplayName(act));
			langConflictBuilder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					RCMProviderHelper.setLanguageConflictUpgradeState(act, false);
				}
			}).setCancelable(false);
		}else{
			// Without network the upgrade offer is skipped entirely, including the analytics event
			// logged after show().
			if(!NetworkUtils.isRCAvaliable(act)){
				return;
			}
			langConflictBuilder = createNewLanguageInServerWithNewVersionBuilder(act, userLanguage.getDisplayName(act));
			langConflictBuilder.setPositiveButton(R.string.upgrade_dialog_button_upgrade_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Map<String, String> params = new HashMap<String, String>();
					  		params.put("User Language", userLanguage.getIsoLocale());
					  		params.put("Current Language", I18nResources.getResources().getCurrentLanguage().getIsoLocale());
					  		FlurryTypes.onEventUseMap("Update New Language in SW/MW", params);
							// Opens the app's store listing by package name through ChromeHelper
							// after dismissing the dialog and logging the choice.
							ChromeHelper.startGoogleStoreOrBrowser(act, "com.ringcentralapp.android");
						}
					}).setNegativeButton(R.string.remind_me, new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int which) {
							  dialog.dismiss();
							  Map<String, String> params = new HashMap<String, String>();
					  	  		params.put("User Language", userLanguage.getIsoLocale());
					  	  		params.put("Current Language", I18nResources.getResources().getCurrentLanguage().getIsoLocale());
					  	  		FlurryTypes.onEventUseMap("Keep Current Language", params);
							  // Declining records the user-cancel flag on the lifecycle singleton,
							  // after the dialog is dismissed and the choice logged.
							  LanguageConflictResolveLifeCycle.getInstance().setUserCancelFlag(true);
						  }
					  }).setCancelable(false);
		}

		// Registering with the lifecycle before show() lets other code dismiss this dialog through
		// safeDismissDialog.
		LanguageCheckDialog checkDialog = new LanguageCheckDialog();
		checkDialog.langConflictDialog = langConflictBuilder.create();
		LanguageConflictResolveLifeCycle.getInstance().setCurrentDialog(checkDialog);
		checkDialog.langConflictDialog.show();
		Map<String, String> params = new HashMap<String, String>();
  		params.put("User Language", userLanguage.getIsoLocale());
  		params.put("Current Language", I18nResources.getResources().getCurrentLanguage().getIsoLocale());
  		FlurryTypes.onEventUseMap("New Language in SW/MW", params);
	}

	/**
	 * Runs only while the force-change flag is unset, the app language has no brand id (-1), the
	 * server language id is found in the database and a most similar supported language exists for
	 * the app locale. Then it shows a dialog whose OK switches to the server language and sets the
	 * flag, and returns true; otherwise it returns false without side effects.
	 */
	private static boolean onlyOneLanguageSupportConflictResolvingFlow(Context act, ExtensionLanguage extensionSerLang){
		boolean isProcessed = false;
		if(!CurrentUserSettings.getSettings().getKeyIsForceChangeLanguageShowBefore()){
			final Language serLang = findLanguageById(extensionSerLang.getId());
			Language appLang = I18nResources.getResources().getCurrentLanguage();
			final int appLangId = appLang.getLanguageId();
			if(-1 == appLangId && serLang != null){
				// app language can not map to a brand language, but a similar
				// supported language exists.
				Language mLanguage = I18nResources.getResources().getMostSimilarLanguage(appLang.getIsoLocale());
				// No similar supported language means this flow does not apply; returning false
				// lets checkLanguage continue to the conflict flow.
				if(mLanguage == null){
					return isProcessed;
				}
				// Final copies are needed because the anonymous click listener captures them.
				final Language language = serLang;
				final Context finalAct = act;
				AlertDialog.Builder langConflictBuilder =
					createOnlyOneLanguageSupportedBuilder(act, serLang);
				langConflictBuilder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Map<String, String> params = new HashMap<String, String>();
				  		params.put("User Language", language.getIsoLocale());
				  		params.put("Current Language", I18nResources.getResources().getCurrentLanguage().getIsoLocale());
				  		FlurryTypes.onEventUseMap("Sync Language Settings from SW", params);
				  		I18nResources.getResources().changeActivityLanguage(finalAct, language, true);
				  		CurrentUserSettings.getSettings().setKeyIsForceChangeLangaugeShowBefore(true);
					}
				}).setCancelable(false);
				if(langConflictBuilder!=null){
					LanguageCheckDialog checkDialog = new LanguageCheckDialog();
					checkDialog.langConflictDialog = langConflictBuilder.create();
					LanguageConflictResolveLifeCycle.getInstance().setCurrentDialog(checkDialog);
					checkDialog.langConflictDialog.show();
				}
				isProcessed = true;
			}
		}
		return isProcessed;
	}

	// 1 server language has changed in polling;
	// 2 server language has changed when switch user and the server's language is different with local app language.
	// 3 first installed.
	private static boolean languageConflictResolvingFlow(Context act, boolean isFromPolling, ExtensionLanguage extensionSerLang){
		boolean isProcessed = false;
		final LanguageCheckDialog checkDialog = new LanguageCheckDialog();
		final Context context = act;
		// convert server language object to Language object
		final Language serLang = findLanguageById(extensionSerLang.getId());
		AlertDialog.Builder langConflictBuilder = null;
		// A server language id with no local record cannot be offered, so the app falls back to
		// the brand default language without asking.
		if(serLang == null){
			I18nResources.dLog("[RC]I18nHelper", "languageConflictResolvingFlow: User language in SW can not be generated to Language object.");
			Language userDefaultLanguage = I18nResources.getResources().getBrandDefaultLanguage();
			I18nResources.getResources().changeActivityLanguage(act, userDefaultLanguage, true);
			return isProcessed;
		}
		Language appLang = I18nResources.getResources().getCurrentLanguage();
		// Equal languages need no dialog; the app language is stored as the user's local language,
		// which later runs of the switch-account branch compare against.
		if(appLang.equals(serLang)){
			I18nResources.dLog("[RC]I18nHelper", "languageConflictResolvingFlow: App language = server language.");
			I18nResources.getResources().setUserLocalLanguage(act, appLang);
			return isProcessed;
		}
		final int appLangId = appLang.getLanguageId();
		// An app language without a brand id is replaced by the stored user local language instead
		// of prompting.
		if(-1 == appLangId){
			I18nResources.dLog("[RC]I18nHelper", "languageConflictResolvingFlow: App language can not be generated to brand language. Reset the app language to user language that stored before");
			Language userLocalLang = I18nResources.getResources().getUserLocalLanguage(act);
			I18nResources.getResources().changeActivityLanguage(act, userLocalLang, true);
			return isProcessed;
		}
		final Language language = serLang;
		// if process in polling.
		if(isFromPolling){
			I18nResources.dLog("[RC]I18nHelper", "languageConflictResolvingFlow: process in polling flow.");
			langConflictBuilder = createPollingLanguageChangedBuilder(act, serLang);
			langConflictBuilder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Map<String, String> params = new HashMap<String, String>();
			  		params.put("User Language", language.getIsoLocale());
			  		params.put("Current Language", I18nResources.getResources().getCurrentLanguage().getIsoLocale());
			  		FlurryTypes.onEventUseMap("Sync Language Settings from SW", params);
			  		I18nResources.getResources().changeActivityLanguage(context, language, true);
				}
			}).setCancelable(false);
		}else{
			// check if process in switch user account flow.
			Language userLocalLang = I18nResources.getResources().getUserLocalLanguage(act);
			// A stored user local language marks a previous session on this install, taken as a
			// switch of account; none stored is treated as a fresh install.
			if(userLocalLang!=null){
				I18nResources.dLog("[RC]I18nHelper", "languageConflictResolvingFlow: process in switch account flow.");
				// When the stored local language already equals the server language, the app is
				// moved to it silently (only if it differs from the current app language) and no
				// dialog is shown.
				if(userLocalLang.equals(serLang)){
					if(!userLocalLang.equals(appLang)){
						Map<String, String> params = new HashMap<String, String>();
				        params.put("Local App Language", userLocalLang.getIsoLocale());
				        params.put("App Language", appLang.getIsoLocale());
				  		FlurryTypes.onEventUseMap("Change Language When Switch Account", params);
						I18nResources.getResources().changeActivityLanguage(act, userLocalLang, true);
					}
					return isProcessed;
				}
				// Otherwise the same dialog as polling is used, offering only OK to adopt the
				// server language.
				langConflictBuilder = createPollingLanguageChangedBuilder(act, serLang);
				langConflictBuilder.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Map<String, String> params = new HashMap<String, String>();
				  		params.put("User Language", language.getIsoLocale());
				  		params.put("Current Language", I18nResources.getResources().getCurrentLanguage().getIsoLocale());
				  		FlurryTypes.onEventUseMap("Sync Language Settings from SW", params);
				  		I18nResources.getResources().changeActivityLanguage(context, language, true);
					}
				}).setCancelable(false);
			} else{
				// first install, installed for the first time.
				I18nResources.dLog("[RC]I18nHelper", "languageConflictResolvingFlow: process in fresh install flow.");
				// if network is not available, do not show the dialog.
				if(!NetworkUtils.isRCAvaliable(act)){
					I18nResources.dLog("[RC]I18nHelper", "languageConflictResolvingFlow, fresh install flow, no network.");
					return isProcessed;
				}

				// Both buttons are labelled with language display names: the negative one with the
				// server language, the positive one with the current app language.
				langConflictBuilder = createLanguageConflictResolvingBuilder(act, serLang, appLang);

				langConflictBuilder.setNegativeButton(
						serLang.getDisplayName(act),
						new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                  	  I18nResources.dLog("[RC]I18nHelper", "languageConflictResolvingFlow, fresh install flow, app change language.");
		                  	  dialog.dismiss();
		                  	  	Map<String, String> params = new HashMap<String, String>();
							  	  		params.put("User Language", serLang.getIsoLocale());
							  	  		params.put("Current Language", I18nResources.getResources().getCurrentLanguage().getIsoLocale());
							  	  		params.put("Selected Language", serLang.getIsoLocale());
							  	  		FlurryTypes.onEventUseMap("Sync User Language For Fresh Install", params);
		                        	  // Choosing the server language only switches the app;
		                        	  // nothing is sent to the server.
		                        	  I18nResources.getResources().changeActivityLanguage(context, serLang, true);
		                    }
		                  })
		                  .setPositiveButton(
		                		  appLang.getDisplayName(act),
		                		  new DialogInterface.OnClickListener() {
		  		                    public void onClick(DialogInterface dialog, int id) {
		  		                  	  I18nResources.dLog("[RC]I18nHelper", "languageConflictResolvingFlow, fresh install flow, sync language to sw.");
		  		                  	  dialog.dismiss();
		  		                  	  Map<String, String> params = new HashMap<String, String>();
								  	  		params.put("User Language", serLang.getIsoLocale());
								  	  		params.put("Current Language", I18nResources.getResources().getCurrentLanguage().getIsoLocale());
								  	  		params.put("Selected Language", I18nResources.getResources().getCurrentLanguage().getIsoLocale());
								  	  		FlurryTypes.onEventUseMap("Sync User Language For Fresh Install", params);
		                    	  		// The server locale, not the chosen app locale, is
		                    	  		// recorded as already shown.
		                    	  		GeneralSettings.getSettings().setLanguageOrReminderShowedBefore(serLang.getIsoLocale());
		  		                  	  // Keeping the app language starts a LanguageConflictSetting
		  		                  	  // that syncs the app language id to the server; storing it
		  		                  	  // in checkDialog makes isStillNeedShowing report true while
		  		                  	  // that setting is still in progress.
		  		                  	  checkDialog.langSetting = new LanguageConflictSetting(context, appLangId);
		  		                  	  checkDialog.langSetting.syncUserLanguage(appLangId);
		  		                    }
		  		                  })
		                  .setCancelable(false);
			}
		}

		// Every path reaching here has set a builder, so a dialog is shown and the method reports
		// true.
		if(langConflictBuilder!=null){
			checkDialog.langConflictDialog = langConflictBuilder.create();
			LanguageConflictResolveLifeCycle.getInstance().setCurrentDialog(checkDialog);
			checkDialog.langConflictDialog.show();
		}
		isProcessed = true;
		return isProcessed;
	}

	/**
	 * Reads the localeId and languageId query parameters; if either is missing or empty nothing is
	 * stored. A non-numeric languageId makes Integer.parseInt throw NumberFormatException, which
	 * this method does not catch.
	 */
	public static void setLanguageFromMobileWeb(Context context, Uri uri){
		I18nResources.dLog("[RC]I18nHelper", "setLanguageFromMobileWeb");
		String localeCode = uri.getQueryParameter("localeId");
		String strLanguageId = uri.getQueryParameter("languageId");
		if(TextUtils.isEmpty(strLanguageId)||TextUtils.isEmpty(localeCode)){
			I18nResources.dLog("[RC]I18nHelper", "setLanguageFromMobileWeb, strLanguageId is empty or localeCode is Empty, uri: " + uri.toString());
			return;
		}
		int languageId = Integer.parseInt(strLanguageId);
		// save it to settings.
		SharedPreferences spLanguages = context.getSharedPreferences(
                "RC_LANGUAGE_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor  spLanguagesEditor = spLanguages.edit();
		// The id, locale and a valid flag are committed together, e.g. languageId=42 and
		// localeId=fr-FR store 42, "fr-FR" and true; commit() writes synchronously before the
		// analytics event is logged.
		spLanguagesEditor.putInt("RC_LANGUAGE_ID_FROM_MW", languageId);
		spLanguagesEditor.putString("RC_LANGUAGE_LOCALE_FROM_MW", localeCode);
		spLanguagesEditor.putBoolean("RC_LANGUAGE_FROM_MW_VALID", true);
		spLanguagesEditor.commit();
		Map<String, String> params = new HashMap<String, String>();
  		params.put("User Language", localeCode);
  		params.put("Current Language", I18nResources.getResources().getCurrentLanguage().getIsoLocale());
  		FlurryTypes.onEventUseMap("Change MW User Language", params);
	}

	/**
	 * Consumes the choice saved by setLanguageFromMobileWeb: nothing happens unless the valid flag
	 * is set, with a missing id defaulting to -1 and a missing locale to an empty string.
	 */
	public static void changeLanguageOnMWAction(Context context){
		SharedPreferences spLanguages = context.getSharedPreferences(
                "RC_LANGUAGE_SETTINGS", Context.MODE_PRIVATE);
		boolean isValid = spLanguages.getBoolean("RC_LANGUAGE_FROM_MW_VALID", false);
		if(isValid){
			int languageId = spLanguages.getInt("RC_LANGUAGE_ID_FROM_MW", -1);
			String localeCode = spLanguages.getString("RC_LANGUAGE_LOCALE_FROM_MW", "");
			// The valid flag is cleared before acting, so a stored choice is applied at most once
			// even if a later step throws.
			spLanguages.edit().putBoolean("RC_LANGUAGE_FROM_MW_VALID", false).commit();
		    // find extension language by id.
		    ExtensionLanguage extLanguage = LanguageDataStore.getExtensionLanguageById(languageId);
			// check if new language is supported.
			boolean isSupportedLanguage = (I18nResources.getResources().isLanguageSupports(localeCode) && extLanguage!=null);
			I18nResources.dLog("[RC]I18nHelper", "setLanguageFromMobileWeb, is supported=" + isSupportedLanguage);
			if(isSupportedLanguage){
				// check if the current web language equals to server language.
				ExtensionLanguage currentLanguage = LanguageDataStore.getExtensionUserServerLanguage();
				// A choice equal to the current server language id changes nothing; otherwise,
				// e.g. current id 5 and stored id 42, the local server-language record is set to
				// 42 and the app switches to the stored locale.
				if(currentLanguage == null || languageId != currentLanguage.getId()){
					// sync language from MW.
					LanguageDataStore.setUserServerLanguageInLocalDB(languageId);
					I18nResources.getResources().changeActivityLanguage(context, new Language(localeCode, false), true);
				}
			}else{
				MobileWebLanguageUnsupportedFlow flow = new MobileWebLanguageUnsupportedFlow();
				flow.startFlow(languageId);
			}
		}
	}

	/**
	 * Records the current app locale as already shown and raises the RC_LANGUAGE_JUST_LOGIN flag
	 * in the same preferences file used for mobile-web choices; commit() writes it synchronously.
	 */
	public static void onLogin(Context context){
		Language language = I18nResources.getResources().getCurrentLanguage();
		GeneralSettings.getSettings().setLanguageOrReminderShowedBefore( language.getIsoLocale());
		SharedPreferences deviceLocale = context.getSharedPreferences(
			    "RC_LANGUAGE_SETTINGS", Context.MODE_PRIVATE);
		deviceLocale.edit().putBoolean("RC_LANGUAGE_JUST_LOGIN", true).commit();
	}
	
}
