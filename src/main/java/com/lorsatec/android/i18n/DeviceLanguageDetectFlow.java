/*
 * Decides whether to offer switching the app to the device's language, and builds and shows that
 * dialog. startFlow returns false and shows nothing when the device locale is not shipped, already
 * matches the app's language, was offered before, or the service is unreachable. Otherwise it
 * marks the language as offered before showing the dialog, so the question is not repeated even if
 * it is never answered.
 */
package com.lorsatec.android.i18n;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.NetworkUtils;
import com.ringcentralapp.android.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * When the device's language is one that the app ships but not the one it shows, offers once per
 * device language to switch the app (and the user's setting on the service) to it.
 */
public class DeviceLanguageDetectFlow {
    private final Context mContext;

    public DeviceLanguageDetectFlow(Context context) {
        mContext = context;
    }

    /** True when the offer is shown. */
    public boolean startFlow() {
        Locale device = Locale.getDefault();
        // Builds a code such as en_US from the default locale. When the locale has no country, the
        // code ends in an underscore.
        String deviceCode = device.getLanguage() + "_" + device.getCountry();
        I18nResources resources = I18nResources.getResources();
        if (!resources.isLanguageSupports(deviceCode)) {
            I18nResources.dLog("[RC]DeviceLanguageDetectFlow", "device language not shipped: " + deviceCode);
            return false;
        }
        // isLanguageSupports has just found an exact match, so this returns that shipped entry
        // rather than a fallback.
        final Language deviceLanguage = resources.getMostSimilarLanguage(deviceCode);
        final Language appLanguage = resources.getCurrentLanguage();
        GeneralSettings settings = GeneralSettings.getSettings();
        if (deviceLanguage.equals(appLanguage) || settings.isLanguageOrReminderShowedBefore(deviceLanguage.getIsoLocale())
                || !NetworkUtils.isRCAvaliable(mContext)) {
            return false;
        }
        // Marked before the dialog is built, so the offer counts as shown even if the user leaves
        // without choosing.
        settings.setLanguageOrReminderShowedBefore(deviceLanguage.getIsoLocale());
        final I18nHelper.LanguageCheckDialog checkDialog = new I18nHelper.LanguageCheckDialog();
        // The negative button carries the device language. Choosing it logs the switch, pushes the
        // language id to the user's service setting unless the id is -1, and switches the app,
        // recreating the activity. The positive button only closes the dialog.
        AlertDialog.Builder builder = I18nHelper.createLanguageConflictResolvingBuilder(mContext, deviceLanguage, appLanguage)
                .setNegativeButton(deviceLanguage.getDisplayName(mContext), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Device Language", deviceLanguage.getIsoLocale());
                        params.put("Current Language", appLanguage.getIsoLocale());
                        FlurryTypes.onEventUseMap("Change Language to Device Language", params);
                        int langId = deviceLanguage.getLanguageId();
                        if (langId != -1) {
                            checkDialog.langSetting = new LanguageConflictSetting(mContext, langId);
                            checkDialog.langSetting.syncUserLanguage(langId);
                        }
                        I18nResources.getResources().changeActivityLanguage(mContext, deviceLanguage, true);
                    }
                })
                .setPositiveButton(appLanguage.getDisplayName(mContext), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        // Because of setCancelable(false), back cannot dismiss the dialog, so one of the two
        // buttons must be chosen.
        checkDialog.langConflictDialog = builder.create();
        LanguageConflictResolveLifeCycle.getInstance().setCurrentDialog(checkDialog);
        checkDialog.langConflictDialog.show();
        return true;
    }
}
