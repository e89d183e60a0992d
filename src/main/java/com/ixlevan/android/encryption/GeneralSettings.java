/*
 * Typed getters and setters over a key-value settings store identified by
 * UriHelper.getSettingsUri("general_settings"), using the read and write methods inherited from
 * AbstractDbSettings. Each accessor maps to a fixed string key and default. The current user id is
 * also cached in a static field shared by every instance, so all instances returned by getSettings
 * see the same cached value. Static helpers copy values from the older general_settings
 * SharedPreferences into this store, falling back to the provider's device_attrib table where the
 * helper queries it.
 */
package com.ixlevan.android.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.crittercism.app.Crittercism;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;

public class GeneralSettings extends AbstractDbSettings {
    private final Context mContext;
    /**
     * Static cache of the current user id. -2 means not yet loaded from the store, which keeps it
     * distinct from -1, the stored default for no user.
     */
    private static long sCurrentMailboxId = -2;


    /**
     * Returns a new instance on every call, bound to the context from IxleVanApp.getContextRC().
     */
    public static GeneralSettings getSettings() {
        return new GeneralSettings(IxleVanApp.getContextRC());
    }

    public static GeneralSettings getSettings(Context context) {
        return new GeneralSettings(context);
    }

    private GeneralSettings(Context context) {
        if (context == null) throw new IllegalArgumentException("context");
        // Keeps the application context rather than the one passed in, so an instance does not
        // hold on to a shorter-lived context such as an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    protected Uri getUri() {
        return UriHelper.getSettingsUri("general_settings");
    }

    public boolean isSSOLogin() {
        return getBoolean("is_sso_login", false);
    }

    public void setIsSSOLogin(boolean isSSOLogin) {
        setBoolean("is_sso_login", isSSOLogin);
    }

    public void setIsSSOEnabled(boolean isSSOLogin) {
        setBoolean("is_sso_enabled", isSSOLogin);
    }

    public boolean isSSOEnabled() {
        // Defaults to true, unlike the other flags here, so a missing row reads as enabled.
        return getBoolean("is_sso_enabled", true);
    }

    public boolean isStartSSOLogin() {
        return getBoolean("start_sso_login", false);
    }

    public boolean getIsLogoutStart() {
        return getBoolean("is_logout_start", false);
    }

    public void setIsLogoutStart(boolean value) {
        setBoolean("is_logout_start", value);
    }
    public boolean isAcceptQueueCallsOn() {
        return getBoolean("is_accept_queue_calls_on", false);
    }

    public void setAcceptQueueCallsOn(boolean value) {
        setBoolean("is_accept_queue_calls_on", value);
    }
    public void setIsStartSSOLogin(boolean isSSOLogin) {
        setBoolean("start_sso_login", isSSOLogin);
    }

    public long getCurrentUserId() {
        // Reads the store only on first use. After that the static value is returned, even if the
        // row is changed by anything other than setCurrentUser.
        if (sCurrentMailboxId == -2) {
            sCurrentMailboxId = getLong("current_user", -1);
        }
        
        return sCurrentMailboxId;
    }


    public boolean isCurrentUserAvailable() {
        // Ids of 0 and below, including the -1 default, count as no user.
        return getCurrentUserId() > 0;
    }

    public void setCurrentUser(long mailboxId) {
        MktLog.d(TAG, "setCurrentUser: " + mailboxId);
        // Compares against the old value before the cache is overwritten; getCurrentUserId may
        // load that value from the store first.
        boolean changed = mailboxId != getCurrentUserId();
        sCurrentMailboxId = mailboxId;

        setLong("current_user", mailboxId);

        // Crittercism receives the id only when it changed and is positive. Going from 5 to 7
        // passes "7", while setting 5 again or setting -1 passes nothing.
        if (changed && isCurrentUserAvailable()) {
            MktLog.d(TAG, "set crittercism CurrentUser: " + mailboxId);
            Crittercism.setUsername(String.valueOf(mailboxId));
        }
    }


    /**
     * Returns the flags to their idle state: nothing pending or running, and the migration marked
     * confirmed, which matches the confirmed default of true.
     */
    public void resetMigrationState() {
        setMigrationShouldStart(false);
        setMigrationInProgress(false);
        setMigrationInProgressEncryption(false);
        setMigrationConfirmed(true);
    }

    public boolean shouldMigrationStart() {
        return getBoolean("migration_should_start", false);
    }

    public void setMigrationShouldStart(boolean value) {
        setBoolean("migration_should_start", value);
    }

    public boolean getMigrationInProgress() {
        return getBoolean("migration_in_progress", false);
    }

    public void setMigrationInProgress(boolean value) {
        setBoolean("migration_in_progress", value);
    }

    public boolean getMigrationInProgressEncryption() {
        return getBoolean("migration_in_progress_encryption", false);
    }

    public void setMigrationInProgressEncryption(boolean value) {
        setBoolean("migration_in_progress_encryption", value);
    }

    public boolean getMigrationConfirmed() {
        return getBoolean("migration_confirmed", true);
    }

    public void setMigrationConfirmed(boolean value) {
        setBoolean("migration_confirmed", value);
    }

    public boolean getMigrationError() {
        return getBoolean("migration_error", false);
    }

    public void setMigrationError(boolean value) {
        setBoolean("migration_error", value);
    }

    public boolean isTosAccepted() {
        String isTosAccepted = getString("is_tos_accepted", null);
        // Only the exact string "1" counts as accepted; a missing row or "0" reads as false.
        return !TextUtils.isEmpty(isTosAccepted) && isTosAccepted.equals("1");
    }

    public void setTosAccepted(boolean accepted) {
        setString("is_tos_accepted", accepted ? String.valueOf(1) : "0");
    }

    public int getTos911State() {
        String value = getString("is_tos911_accepted", null);

        // A missing or empty row gives 0. Integer.parseInt throws NumberFormatException for text
        // that is not a number.
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    public void setTos911Accepted(boolean accepted) {
        // Writes "1" for accepted and "2" for declined, so either choice makes getTos911State
        // non-zero.
        setString("is_tos911_accepted", accepted ? "1" : "2");
    }

    public boolean isTos911Accepted() {
        int result = getTos911State();
        return result == 1;
    }

    public boolean isTos911Executed() {
        // True once either choice has been recorded, that is, state 1 or 2.
        return getTos911State() != 0;
    }

    public int getAppVersion() {
        return getInt("app_version", 0);
    }

    public boolean isAppNeverRun_7_0_OR_Above() {
        return getBoolean("app_never_run_7_0_or_above", true);
    }

    public void setAppNeverRun_7_0_OR_Above(boolean isNeverRun) {
        setBoolean("app_never_run_7_0_or_above", isNeverRun);
    }
    
    public boolean isAppUpgradedFromUnder_7_0_Version() {
        return getBoolean("app_upgraded_from_under_7_0_version", false);
    }

    public void setAppUpgradedFromUnder_7_0_Version(boolean isUpgrade) {
        setBoolean("app_upgraded_from_under_7_0_version", isUpgrade);
    }

    public void setAppVersion(int version) {
        setInt("app_version", version);
    }

    public String getDeviceNumber() {
        return getString("device_number", "");
    }

    public void setDeviceNumber(String number) {
        setString("device_number", number);
    }

    public String getDeviceIMSI() {
        return getString("device_imsi", "");
    }

    public void setDeviceIMSI(String imsi) {
        setString("device_imsi", imsi);
    }

    public boolean isLogcatEnabled() {
        return getBoolean("debug_logs_enabled", false);
    }

    public void setLogcatEnabled(boolean value) {
        setBoolean("debug_logs_enabled", value);
    }

    public void setIsSettingsMigrated(boolean isSettingsMigrated) {
        setBoolean("is_migration_to_new_settings_schema_needed", isSettingsMigrated);
    }

    public boolean isEncryptionFlagMigrated() {
        return getBoolean("is_encryption_flag_migrated", false);
    }

    public void setIsEncryptionFlagMigrated(boolean migrated) {
        setBoolean("is_encryption_flag_migrated", migrated);
    }

    public boolean getInternalApplicationError() {
        return getBoolean("internal_error", false);
    }

    public boolean isNativeEmergencyCallEnabled() {
        //phoneSevice 2 is native, 0 is native.
        int phoneSevice = getInt("rcm_phone_service_state", 0);
        // With the default of 0, a missing row also counts as enabled.
        return (2 == phoneSevice) || (phoneSevice == 0);
    }

    public void setResetPasswordUrl(String url) {
        setString("reset_password_url", url);
    }

    public String getResetPasswordUrl() {
        return getString("reset_password_url", "");
    }

    public void setResetPasswordTime(long time) {
        setLong("reset_password_url_time", time);
    }

    public Long getResetPasswordTime() {
        return getLong("reset_password_url_time", 0);
    }

    public void setInternalApplicationError() {
        MktLog.e(TAG, "Internal application error");
        setBoolean("internal_error", true);
    }

    public boolean isMoreFrequentExtInfoCheck() {
        return false;
    }

    public void setCookieNames(String names) {
        setString("rcm_cookie_names", names);
    }

    public String getCookieNames() {
        return getString("rcm_cookie_names", null);
    }

    /**
     * Stores each cookie under rcm_cookie_<name>. The comma-separated name list that clearCookies
     * reads is kept separately through setCookieNames, so a name must be recorded there for its
     * cookie to be cleared.
     */
    public void addCookie(String name, String value) {
        setString("rcm_cookie_" + name, value);
    }

    public void clearCookies() {
        String storedCookieNames = getString("rcm_cookie_names", null);
        // Does nothing when no name list is stored. Otherwise it removes each listed cookie row
        // and resets the list to an empty string; for example, "a,b" removes rcm_cookie_a and
        // rcm_cookie_b.
        if (!TextUtils.isEmpty(storedCookieNames)) {
            String[] cookieNames = TextUtils.split(storedCookieNames, ",");
            for (String name : cookieNames) {
                removeCookie(name);
            }

            setCookieNames("");
        }
    }

    public String getCookie(String name) {
        return getString("rcm_cookie_" + name, null);
    }

    public boolean removeCookie(String name) {
        // Returns the result of removeRow for the single cookie row.
        return removeRow("rcm_cookie_" + name);
    }

    public void setRefreshTokenLost(boolean value) {
        setBoolean("user_rest_refresh_token_lost", value);
    }

    public void setAndroidId(String value) {
        setString("android_Id", value);
    }

    public String getAndroidId() {
        return getString("android_Id", null);
    }

    public boolean isRefreshTokenLost() {
        return getBoolean("user_rest_refresh_token_lost", false);
    }

    public long getUKForceUpdateFirstSeenTime() {
        return getLong("uk_force_update_first_seen_time", 0l);
    }

    public void setUKForceUpdateFirstSeenTime(long firstSeenTime) {
        setLong("uk_force_update_first_seen_time", firstSeenTime);
    }

    public long getUKForceUpdateLatestSeenTime() {
        return getLong("uk_force_update_latest_seen_time", 0l);
    }

    public void setUKForceUpdateLatestSeenTime(long latestSeenTime) {
        setLong("uk_force_update_latest_seen_time", latestSeenTime);
    }

    public static void migrateEncryptionFlags(Context context) {
        // Copies the current user and the migration flags from the old SharedPreferences, but only
        // for keys present there, so a missing old key leaves this store's row unchanged.
        // setCurrentUser also refreshes the static cache.
        GeneralSettings generalSettings = getSettings(context);


        SharedPreferences oldGeneralSettings = context.getSharedPreferences("general_settings",
                Context.MODE_MULTI_PROCESS);
        if(oldGeneralSettings.contains("current_user"))
            generalSettings.setCurrentUser(oldGeneralSettings.getLong("current_user", -1));
        if(oldGeneralSettings.contains("migration_should_start"))
            generalSettings.setMigrationShouldStart(oldGeneralSettings.getBoolean("migration_should_start", false));
        if(oldGeneralSettings.contains("migration_in_progress"))
            generalSettings.setMigrationInProgress(oldGeneralSettings.getBoolean("migration_in_progress", false));
        if(oldGeneralSettings.contains("migration_in_progress_encryption"))
            generalSettings.setMigrationInProgressEncryption(oldGeneralSettings.getBoolean("migration_in_progress_encryption", false));
        if(oldGeneralSettings.contains("migration_confirmed"))
            generalSettings.setMigrationConfirmed(oldGeneralSettings.getBoolean("migration_confirmed", true));
        if(oldGeneralSettings.contains("migration_error"))
            generalSettings.setMigrationError(oldGeneralSettings.getBoolean("migration_error", false));

    }
    
    public static boolean isAppUpgradeFrom6_5_1Version(){
        // Returns true when the old general_settings SharedPreferences hold an app_version greater
        // than 0; an absent key or a value of 0 gives false.
        final Context context = IxleVanApp.getContextRC();

        getSettings(context);

        SharedPreferences oldGeneralSettings = context.getSharedPreferences("general_settings",
                Context.MODE_MULTI_PROCESS);
        
        int appVersion = 0;
        if (oldGeneralSettings.contains("app_version")) {
            appVersion = oldGeneralSettings.getInt("app_version", 0);
        }
        
        return appVersion > 0;
    }


    public static void migrationToNewSettingsSchema(Context context) {
                                                                                              
        // Moves each value into this store. It prefers the old general_settings SharedPreferences
        // and falls back to RCMProviderHelper lookups in device_attrib when a key is absent there.
        GeneralSettings generalSettings = getSettings(context);

        SharedPreferences oldGeneralSettings = context.getSharedPreferences("general_settings",
                Context.MODE_MULTI_PROCESS);


        //get current user
        long currentUserId;
        if (oldGeneralSettings.contains("current_user")) {
            currentUserId = oldGeneralSettings.getLong("current_user", -1);
        } else {
            // When the old preferences lack the key, the user id comes from the provider's current
            // mailbox id instead.
            currentUserId = RCMProviderHelper.getCurrentMailboxId(context);
        }
        generalSettings.setCurrentUser(currentUserId);
        //migration current user to user settings 
        CurrentUserSettings.getSettings().setCurrentMailboxId(currentUserId);
        
        
        //get device imsi
        String imsi;
        if (oldGeneralSettings.contains("device_imsi")) {
            imsi = oldGeneralSettings.getString("device_imsi", "");
        } else {
            imsi = RCMProviderHelper.simpleQuery(context, "device_attrib",
                    "device_IMSI");
        }
        generalSettings.setDeviceIMSI(imsi);


        //get is tos accepted
        boolean isTosAccepted;
        if (oldGeneralSettings.contains("is_tos_accepted")) {
            String result = oldGeneralSettings.getString(
                    "is_tos_accepted", null);
            // Uses the same rule as isTosAccepted: only "1" is true, and the same rule is applied
            // to the provider fallback.
            isTosAccepted = !TextUtils.isEmpty(result) && result.equals("1");
        } else {
            String result = RCMProviderHelper.simpleQuery(context, "device_attrib",
                    "TOS_accepted");
            isTosAccepted = !TextUtils.isEmpty(result) && result.equals("1");
        }
        generalSettings.setTosAccepted(isTosAccepted);

        //get is tos 911 accepted
        int state;
        if (oldGeneralSettings.contains("is_tos911_accepted")) {
            String value = oldGeneralSettings.getString("is_tos911_accepted", null);
            state = TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
        } else {
            String value = RCMProviderHelper.simpleQuery(context, "device_attrib",
                    "TOS911_accepted");
            state = TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
        }

        // State 0 means no choice was recorded, so nothing is written and isTos911Executed stays
        // false. State 1 is written as accepted; any other non-zero state is written as declined,
        // "2".
        if (state != 0) {
            generalSettings.setTos911Accepted(state == 1);
        }


        //get device number
        String deviceNumber;
        if (oldGeneralSettings.contains("device_number")) {
            deviceNumber = oldGeneralSettings.getString("device_number", null);
        } else {
            deviceNumber = RCMProviderHelper.simpleQuery(context, "device_attrib",
                    "device_phone_number");
        }
        generalSettings.setDeviceNumber(deviceNumber);

        //get app version
        int appVersion;
        if (oldGeneralSettings.contains("app_version")) {
            appVersion = oldGeneralSettings.getInt("app_version", 0);
        } else {
            String appVersionString = RCMProviderHelper.simpleQuery(context,
                    "device_attrib",
                    "app_version");
            // An empty or missing version string becomes 0, while a non-numeric one throws
            // NumberFormatException.
            appVersion = !TextUtils.isEmpty(appVersionString) ?
                    Integer.parseInt(appVersionString) : 0;               
        }
        generalSettings.setAppVersion(appVersion);
        
        //query log cat flag 
        boolean isLogCatEnabled = false;
        // Tracks whether either source held a value, so the logcat flag is written only when one
        // did.
        boolean shouldUpdateLogCatEnable = false;
        if (oldGeneralSettings.contains("debug_logs_enabled")) {
            isLogCatEnabled = oldGeneralSettings.getBoolean("debug_logs_enabled",
                    false);
            shouldUpdateLogCatEnable = true;
        } else {
                // query device table 
            String isLogCatEnabledStr = RCMProviderHelper.simpleQuery(context,
                        "device_attrib",
                        "device_logcat_enabled");

            if(!TextUtils.isEmpty(isLogCatEnabledStr)) {
                // Any non-zero number enables logging, e.g. "1" or "2", while "0" disables it;
                // non-numeric text throws NumberFormatException.
                isLogCatEnabled = Integer.valueOf(isLogCatEnabledStr) != 0;
                shouldUpdateLogCatEnable = true;
            }
        }

        if (shouldUpdateLogCatEnable) {
            generalSettings.setLogcatEnabled(isLogCatEnabled);
        }
    }

    public boolean isLanguageOrReminderShowedBefore(String localeCode) {
        // The locale code itself is the row key. Only the value "1" means shown, and "0" is the
        // default.
        return TextUtils.equals(getString(localeCode, "0"), "1");
    }

    public void setLanguageOrReminderShowedBefore(String localeCode) {
        // Skips the write when the row already reads "1".
        if (!isLanguageOrReminderShowedBefore(localeCode)) {
            setString(localeCode, "1");
        }
    }

    public String getKeyPhoneNumberValue() {
        String res = getString("phone_number_value", "");
        return res;
    }

    public void setKeyPhoneNumberValue(String number) {
        setString("phone_number_value", number);
    }
}
