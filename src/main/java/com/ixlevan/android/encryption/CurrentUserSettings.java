/*
 * Reads and writes per-user settings through the database-backed store of AbstractDbSettings,
 * addressed by a URI built from the user id that GeneralSettings reports at construction. Each
 * setting is a key constant with a getter and setter over byte arrays, strings, booleans or longs.
 * Two values live elsewhere: an account info map kept in a SharedPreferences file named per user,
 * and the current mailbox id, mirrored in static fields. The static migration copies values from
 * legacy per-user SharedPreferences files into the database store, and removeOldSettings deletes
 * those files, so it must run after the migration.
 */
package com.ixlevan.android.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The settings that depend on the current user, stored in the database.
 */
public class CurrentUserSettings extends AbstractDbSettings {
    private Context mContext;
    /**
     * Fixed at construction, so an instance made before a user switch keeps addressing the
     * previous user's settings; the migration overwrites it to target each legacy file's user.
     */
    private long mCurrentUserId;

    /**
     * Uses the application context from IxleVanApp, for callers that have no Context of their own.
     */
    public static CurrentUserSettings getSettings() {
        return new CurrentUserSettings(IxleVanApp.getContextRC());
    }

    private static String TAG = "CurrentUserSettings";

    /**
     * Getter for settings
     *
     * @param context context that is used for opening settings
     * @return settings instance
     */
    public static CurrentUserSettings getSettings(Context context) {
        return new CurrentUserSettings(context);
    }
    
    /**
     * A non-positive user id is only logged; the instance is still built and getUri uses that id
     * as is.
     */
    private CurrentUserSettings(Context context) {
        mContext = context;
        mCurrentUserId = GeneralSettings.getSettings(context).getCurrentUserId();
        if (mCurrentUserId <= 0) {
            MktLog.w(TAG, "current user is null");
        }
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    protected Uri getUri() {
        return UriHelper.getSettingsUri("user_settings", mCurrentUserId);
    }

    private static final String KEY_ENCRYPTED_MAGIC_BYTES = "encrypted_magic_bytes";

    /**
     * Returns the same fixed bytes on every call, encoded with the platform default charset;
     * nothing is read from storage, unlike the encrypted counterpart below.
     */
    public byte[] getMagicBytes() {
        return "Some value".getBytes();
    }

    /**
     * @return The encrypted magic bytes.
     */
    public byte[] getEncryptedMagicBytes() {
        return getBytes(KEY_ENCRYPTED_MAGIC_BYTES);
    }

    public void setEncryptedMagicBytes(byte[] encryptedMagicBytes) {
        setBytes(KEY_ENCRYPTED_MAGIC_BYTES, encryptedMagicBytes);
    }

    private static final String KEY_MK_ENCRYPTED_BY_SK = "mk_encrypted_by_sk";

    /**
     * @return Get the encrypted mk by sk.
     */
    public byte[] getMkEncryptedBySk() {
        return getBytes(KEY_MK_ENCRYPTED_BY_SK);
    }

    public void setMkEncryptedBySk(byte[] mkEncryptedBySk) {
        setBytes(KEY_MK_ENCRYPTED_BY_SK, mkEncryptedBySk);
    }

    private static String KEY_ENCRYPTED_SERVER_KEY = "Server_key";

    public void setEncryptedServerKey(byte[] serverKey) {
        setBytes(KEY_ENCRYPTED_SERVER_KEY, serverKey);
    }

    public byte[] getEncryptedServerKey() {
        return getBytes(KEY_ENCRYPTED_SERVER_KEY);
    }

    private static String SETTING_REFRESH_TOKEN = "user_rest_refresh_token";

    public String getRefreshToken() {
        MktLog.d(TAG, "get refresh token");
        // Returns null when the token was never stored or has been cleared.
        return getString(SETTING_REFRESH_TOKEN, null);
    }

    public void setRefreshToken(String token) {
        MktLog.d(TAG, "set refresh token");

        setString(SETTING_REFRESH_TOKEN, token);

        // Only a non-empty token clears the lost flag; storing null or an empty string leaves that
        // flag as it was, unlike clearRefreshToken.
        if (StringUtils.isNotEmpty(token)) {
            GeneralSettings.getSettings().setRefreshTokenLost(false);
        }
    }

    public void clearRefreshToken(){
        MktLog.d(TAG, "clear refresh token");
        setString(SETTING_REFRESH_TOKEN, null);
        // Marks the token lost in general settings, so a later setRefreshToken with a non-empty
        // value is needed to reset the flag.
        GeneralSettings.getSettings().setRefreshTokenLost(true);
    }
    
    private static final String REFRESH_TOKEN_CREATE_TIME = "refresh_token_create_time";

    public void setRefreshTokenCreateTime(long time) {
        MktLog.d(TAG, "set refresh token create time:" + time);
        setLong(REFRESH_TOKEN_CREATE_TIME, time);
    }

    public long getRefreshTokenCreateTime () {
        // Returns 0 when no creation time was ever stored.
        return getLong(REFRESH_TOKEN_CREATE_TIME, 0);
    }

    private static final String SETTINGS_KEY_ENCRYPTED = "user_encrypted";
    
    /**
     * By default is NOT_ENCRYPTED
     *
     * @param value isEncrypted value
     */
    public void setEncrypted(boolean value) {
        MktLog.i(TAG, "Set encrypted: " + value + " mailboxId: " + mCurrentUserId);
        setBoolean(SETTINGS_KEY_ENCRYPTED, value);
    }

    /**
     * @return is encrypted value
     */
    public boolean isEncrypted() {
        getBoolean(SETTINGS_KEY_ENCRYPTED, false);
        return getBoolean(SETTINGS_KEY_ENCRYPTED, false);
    }

    // Flag telling whether the stored password is encrypted.
    private static final String KEY_PASSWORD_ENCRYPTED = "password_encrypted";
    
    public boolean isPasswordEncrypted() {
        return getBoolean(KEY_PASSWORD_ENCRYPTED, false);
    }

    /**
     * set password encrypted
     */
    public void setPasswordEncrypted() {
         // Only writes true; the migration's copy from a legacy file is the only path here that
         // can store false.
         setBoolean(KEY_PASSWORD_ENCRYPTED, true);
    }
    
    private static final String KEY_HIDE_OPEN_ENCRYPTED_FILES = "hide_open_encrypted_files";


    /**
     * @return get hide open encrypted files value
     */
    public boolean getHideOpenEncryptedFiles() {
        return getBoolean(KEY_HIDE_OPEN_ENCRYPTED_FILES, false);
    }

    /**
     * @param value set hide open encrypted files value
     */
    public void setHideOpenEncryptedFiles(boolean value){
        setBoolean(KEY_HIDE_OPEN_ENCRYPTED_FILES, value);
    }


    private static final String KEY_EXPRESS_SETUP_KEY = "express_setup_key";
    
    /**
     * @return get express setup key value
     */
    public boolean getExpressSetupKey() {
        return getBoolean(KEY_EXPRESS_SETUP_KEY, false);
    }

    /**
     * @param value set setup key value
     */
    public void setExpressSetupKey(boolean value){
        setBoolean(KEY_EXPRESS_SETUP_KEY, value);
    }


    private static final String SSO_TRIAL_UPGRADE_NOW_KEY = "sso_trial_upgrade_now";
    
    public boolean getSSOTrialUpgradeNow() {
        return getBoolean(SSO_TRIAL_UPGRADE_NOW_KEY, false);
    }
    public void setSSOTrialUpgradeNow(boolean value){
        setBoolean(SSO_TRIAL_UPGRADE_NOW_KEY, value);
    }

    private static final String SSO_EXPRESS_SETUP_NOW_KEY = "sso_express_setup_now";
    
    public boolean getSSOExpressSetupNow() {
        return getBoolean(SSO_EXPRESS_SETUP_NOW_KEY, false);
    }
    public void setSSOExpressSetupNow(boolean value) {
        setBoolean(SSO_EXPRESS_SETUP_NOW_KEY, value);
    }

    private static final String INSTALLATION_USER_ID = "installation_user_id";

    /**
     * @return installation user id
     */
    public String getInstallationId() {
        // Defaults to an empty string, not null, when no id is stored.
        return getString(INSTALLATION_USER_ID, "");
    }
    public void setInstallationId(String id) {
        setString(INSTALLATION_USER_ID, id);
    }

    
    private static final String FLURRY_DATA = "flurry_data";


    /**
     * For user 42 the name is the FLURRY_DATA text followed by _42. The id is read fresh from
     * GeneralSettings rather than taken from mCurrentUserId, so after a user switch this instance
     * names the new user's file while getUri still names the old one.
     */
    private String flurryDataSettingsName() {
        return FLURRY_DATA + '_' + GeneralSettings.getSettings(mContext).getCurrentUserId();
    }

    // save flurry log data to shared preference.
    public void saveFlurryData() {
        // A fresh map is filled by addAccountRelatedFlurry, then the device OS and model entries,
        // which replace any entries with the same keys.
        Map<String, String> flurryAccountInfo = new HashMap<String, String>();

        FlurryTypes.addAccountRelatedFlurry(flurryAccountInfo);
        flurryAccountInfo.put("Device OS", DeviceUtils.getAndroidVersion(Build.VERSION.SDK_INT));
        flurryAccountInfo.put("Device Model", DeviceUtils.getDeviceName());

        CurrentUserSettings.getSettings(mContext).setFlurryData(flurryAccountInfo);
    }

    private void setFlurryData(Map<String, String> flurryAccountInfo) {
        // Existing entries whose keys are absent from the map stay in the file, since the editor
        // is not cleared first; commit writes synchronously.
        SharedPreferences settings = mContext.getSharedPreferences(flurryDataSettingsName(), Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();

        Set<Map.Entry<String, String>> entrySet = flurryAccountInfo.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            MktLog.d(TAG, "saving flurry " + entry.getKey() + " ||| " + entry.getValue());
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    // pull flurry log data from shared preference
    public Map<String, String> getFlurryData() {
        SharedPreferences settings = mContext.getSharedPreferences(flurryDataSettingsName(), Context.MODE_MULTI_PROCESS);

        // The cast is unchecked; setFlurryData writes only string values to this file. An empty
        // map comes back when nothing was saved.
        return (Map<String, String>) settings.getAll();
    }

    public void clearFlurryData() {
        SharedPreferences settings = mContext.getSharedPreferences(flurryDataSettingsName(), Context.MODE_MULTI_PROCESS);

        // Removes every entry from the current user's file and commits synchronously.
        settings.edit().clear().commit();
    }
    
    
    private static final String CURRENT_MAILBOX_ID = "current_mailbox_id";
    /**
     * -2 marks "not cached yet"; any other value, including 0 or -1, is served from memory without
     * reading the database while the user it was cached for is still current.
     */
    private static long sCurrentMailboxId = -2L;
    /**
     * User id that sCurrentMailboxId was cached for; defaults to 0.
     */
    private static long sCurrentMailboxUserId;

    /**
     * Updates the static cache first, so any instance for the same user sees the new id, then
     * persists it to the database.
     */
    public void setCurrentMailboxId(long mailboxId) {
        sCurrentMailboxId = mailboxId;
        sCurrentMailboxUserId = mCurrentUserId;
        setLong(CURRENT_MAILBOX_ID, mailboxId);
    }

    /**
     * For example, after setCurrentMailboxId(7) on an instance for user 42, every instance for
     * user 42 returns 7 from memory, while an instance for user 43 reads the database and gets 0
     * when nothing is stored.
     */
    public long getCurrentMailboxId() {
        // The cache is static, so it is shared by all instances, but it is only used for the user
        // it was set for.
        return (sCurrentMailboxId != -2L && sCurrentMailboxUserId == mCurrentUserId)
                ? sCurrentMailboxId : getLong(CURRENT_MAILBOX_ID, 0);
    }

    private final static String KEY_IS_FORCE_CHANGE_LANGUAGE_SHOW_BEFORE = "is_force_change_language_show_before";

    public void setKeyIsForceChangeLangaugeShowBefore(Boolean show) {
        MktLog.d(TAG, "set is force change langauge show before " + show);
        setBoolean(KEY_IS_FORCE_CHANGE_LANGUAGE_SHOW_BEFORE, show);
    }
    
    public Boolean getKeyIsForceChangeLanguageShowBefore() {
        return getBoolean(KEY_IS_FORCE_CHANGE_LANGUAGE_SHOW_BEFORE, false);
    }
    
    
    /**
     * VMT configuration
     */
    private static final String KEY_VMT_FEATURE_ENABLED = "key.vmt_feature_enabled";

    public void setVmtFeatureEnabled(boolean value) {
        setBoolean(KEY_VMT_FEATURE_ENABLED, value);
    }

    public boolean isVmtFeatureEnabled() {
        return getBoolean(KEY_VMT_FEATURE_ENABLED, false);
    }


    
    
    /**
     * Migrating old settings to new schema.
     *
     * @param ctx context
     */
    public static void migrationToNewSettingsSchema(Context ctx) throws NumberFormatException {
        // The shared_prefs directory is looked up as a sibling of the app's files directory;
        // without it there is nothing to migrate.
        String fileDir = ctx.getFilesDir().getParentFile().getAbsolutePath();
        File sharedPrefDir = new File(fileDir + File.separator + "shared_prefs");

        if (!sharedPrefDir.exists() || !sharedPrefDir.isDirectory()) {
            return;
        }

        ArrayList<File> filesForMigrating = new ArrayList<File>();


        for (File file : sharedPrefDir.listFiles()) {
            if (file.getName().endsWith("_user_settings.xml")) {
                filesForMigrating.add(file);
            }
        }

        if (filesForMigrating.isEmpty()) {
            return;
        }

        for (File file : filesForMigrating) {
            // A file named 42_user_settings.xml yields 42. A non-numeric prefix makes parseLong
            // throw NumberFormatException out of this method, after earlier files were already
            // copied.
            String mailboxId = file.getName().replace("_user_settings.xml", "");

            // Passing the name without .xml opens the same legacy file through SharedPreferences.
            SharedPreferences prefs = ctx.getSharedPreferences(mailboxId + "_user_settings", Context.MODE_MULTI_PROCESS);

            CurrentUserSettings dbPref = new CurrentUserSettings(ctx);
            // The constructor set the current user's id; overwriting it makes getUri address the
            // legacy file's user instead.
            dbPref.mCurrentUserId = Long.parseLong(mailboxId);

            // Only keys present in the legacy file are copied, so database values for absent keys
            // stay untouched. Byte-array settings and the server key are copied with setString,
            // since they are read as strings from the legacy file.
            if (prefs.contains(KEY_ENCRYPTED_MAGIC_BYTES)) {
                dbPref.setString(KEY_ENCRYPTED_MAGIC_BYTES, prefs.getString(KEY_ENCRYPTED_MAGIC_BYTES, null));
            }
            if (prefs.contains(KEY_MK_ENCRYPTED_BY_SK)) {
                dbPref.setString(KEY_MK_ENCRYPTED_BY_SK, prefs.getString(KEY_MK_ENCRYPTED_BY_SK, null));
            }
            if (prefs.contains(SETTING_REFRESH_TOKEN)) {
                dbPref.setString(SETTING_REFRESH_TOKEN, prefs.getString(SETTING_REFRESH_TOKEN, null));
            }
            // The access token has no key constant or accessor in this class; it is copied under
            // its literal name.
            if (prefs.contains("user_rest_access_token")) {
                dbPref.setString("user_rest_access_token", prefs.getString("user_rest_access_token", null));
            }
            if (prefs.contains(SETTINGS_KEY_ENCRYPTED)) {
                dbPref.setBoolean(SETTINGS_KEY_ENCRYPTED, prefs.getBoolean(SETTINGS_KEY_ENCRYPTED, false));
            }
            if (prefs.contains(KEY_PASSWORD_ENCRYPTED)) {
                dbPref.setBoolean(KEY_PASSWORD_ENCRYPTED, prefs.getBoolean(KEY_PASSWORD_ENCRYPTED, false));
            }
            if (prefs.contains(KEY_HIDE_OPEN_ENCRYPTED_FILES)) {
                dbPref.setBoolean(KEY_HIDE_OPEN_ENCRYPTED_FILES, prefs.getBoolean(KEY_HIDE_OPEN_ENCRYPTED_FILES, false));
            }
            if (prefs.contains(KEY_ENCRYPTED_SERVER_KEY)) {
                dbPref.setString(KEY_ENCRYPTED_SERVER_KEY, prefs.getString(KEY_ENCRYPTED_SERVER_KEY, null));
            }
            if (prefs.contains(KEY_EXPRESS_SETUP_KEY)) {
                dbPref.setBoolean(KEY_EXPRESS_SETUP_KEY, prefs.getBoolean(KEY_EXPRESS_SETUP_KEY, false));
            }
            if (prefs.contains(KEY_IS_FORCE_CHANGE_LANGUAGE_SHOW_BEFORE)) {
                dbPref.setBoolean(KEY_IS_FORCE_CHANGE_LANGUAGE_SHOW_BEFORE, prefs.getBoolean(KEY_IS_FORCE_CHANGE_LANGUAGE_SHOW_BEFORE, false));
            }
        }
    }


    /**
     * Deletes every legacy *_user_settings.xml file, ignoring whether each delete succeeds; call
     * it only after migrationToNewSettingsSchema, or values not yet migrated are lost.
     */
    public static void removeOldSettings(Context context) {
        String fileDir = context.getFilesDir().getParentFile().getAbsolutePath();
        File sharedPrefDir = new File(fileDir + File.separator + "shared_prefs");

        if (!sharedPrefDir.exists() || !sharedPrefDir.isDirectory()) {
            return;
        }

        for (File file : sharedPrefDir.listFiles()) {
            if (file.getName().endsWith("_user_settings.xml")) { 
                file.delete();
            }
        }
    }




}
