/*
 * Holds the app's environment settings (an environment name and a set of service URLs) in static
 * fields, backed by a multi-process SharedPreferences file. Each getter fills its field once from
 * preferences. If nothing is stored, it calls the matching setter with a built-in default, which
 * both caches and saves it. Setters write only when the value is non-null and differs from the
 * cached one. migrateToSharedPreferences copies values once from an older provider table,
 * including a revision number. checkConfigRevision compares that stored revision with the built-in
 * revision 5 and resets every value to its default when the stored one is lower.
 */
package com.ixlevan.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.RCClientInfoCollector;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ringcentralapp.android.R;

public final class RCMConfig {
    /**
     * Per-process cache; null means not yet read from preferences, and getters only reread a
     * non-null field when given fromDb.
     */
    private static String cfg_ENV_NAME;
    private static String cfg_JEDI_URL;
    private static String cfg_REST_URL;
    private static String cfg_MSGSYNC_URL;
    private static String cfg_SIGNUP_URL;
    private static String cfg_SETUP_URL;
    /**
     * Boxed so that null can mark the unloaded state; stored in preferences as "1" or "0".
     */
    private static Boolean cfg_SETUP_URL_OVERRIDING_ENABLED;
    private static String cfg_SETUP_SIGNUP_SETTINGS_URL;
    private static String cfg_WEB_SETTINGS_BASE_URL;
    private static String cfg_WEB_SETTINGS_BASE_ENHANCE_URL;
    private static String cfg_FETCH_APP_VERSION_URL;
    private static String cfg_HTTPREG_URL;

    /**
     * OR of four single bits, giving 0b1111, that is 15.
     */
    public static final long VOIP_DEFAULT_SETTINGS  = 0b0010 | 0b0001 | 0b0100 | 0b1000;

    /**
     * For example, with no "env_name" stored, the string resource becomes both the cached and the
     * saved value, so later calls skip preferences entirely.
     */
    public static String get_ENV_NAME(Context context) {
        if (cfg_ENV_NAME == null) {
            String s = getValue(context, "env_name");
            if (TextUtils.isEmpty(s)) {
                set_ENV_NAME(context, context.getResources().getString(R.string.default_envirnment_name));
            } else {
                cfg_ENV_NAME = s;
            }
        }
        return cfg_ENV_NAME;
    }

    /**
     * Returns true only when the value changed and the commit succeeded; null or an unchanged
     * value writes nothing and returns false. The cache is updated before the commit, so it keeps
     * the new value even if the commit fails.
     */
    public static boolean set_ENV_NAME(Context context, String value) {
        boolean ret = false;
        if (value != null && !value.equals(cfg_ENV_NAME)) {
            cfg_ENV_NAME = value;
            ret = saveValue(context, "env_name", value);
        }
        return ret;
    }


    public static String get_JEDI_URL(Context context) {
        if (cfg_JEDI_URL == null) {
            String s = getValue(context, "env_jedi_url");
            if (TextUtils.isEmpty(s)) {
                set_JEDI_URL(context, "https://ws.provider.example/service/API/");
            } else {
                cfg_JEDI_URL = s;
            }
        }
        return cfg_JEDI_URL;
    }

    public static boolean set_JEDI_URL(Context context, String value) {
        boolean ret = false;
        if (value != null && !value.equals(cfg_JEDI_URL)) {
            cfg_JEDI_URL = value;
            ret = saveValue(context, "env_jedi_url", value);
        }
        return ret;
    }

    public static String get_REST_URL(Context context) {
        if (cfg_REST_URL == null) {
            String s = getValue(context, "env_rest_url");
            if (TextUtils.isEmpty(s)) {
                set_REST_URL(context, "https://api.provider-uk.example");
            } else {
                cfg_REST_URL = s;
            }
        }
        return cfg_REST_URL;
    }

    public static boolean set_REST_URL(Context context, String value) {
        boolean ret = false;
        if (value != null && !value.equals(cfg_REST_URL)) {
            cfg_REST_URL = value;
            ret = saveValue(context, "env_rest_url", value);
        }
        return ret;
    }

    public static String get_MSGSYNC_URL(Context context) {
        if (cfg_MSGSYNC_URL == null) {
            String s = getValue(context, "env_msgsync_url");
            if (TextUtils.isEmpty(s)) {
                set_MSGSYNC_URL(context, "https://sync.provider.example/localstorage/msgmanager.dll");
            } else {
                cfg_MSGSYNC_URL = s;
            }
        }
        return cfg_MSGSYNC_URL;
    }

    public static boolean set_MSGSYNC_URL(Context context, String value) {
        boolean ret = false;
        if (value != null && !value.equals(cfg_MSGSYNC_URL)) {
            cfg_MSGSYNC_URL = value;
            ret = saveValue(context, "env_msgsync_url", value);
        }
        return ret;
    }

    /**
     * With append, the parsed base gains BMID=ANDROID_APP and an ol parameter holding the
     * collector's encrypted phone data, both encoded by Uri.Builder. Without it, the stored URL is
     * returned as parsed.
     */
    public static Uri get_SIGNUP_URL(Context context, boolean append) {
        if (cfg_SIGNUP_URL == null) {
            String s = getValue(context, "env_signup_url");
            if (TextUtils.isEmpty(s)) {
                set_SIGNUP_URL(context, "http://m.provider-uk.example/");
            } else {
                cfg_SIGNUP_URL = s;
            }
        }
        Uri ret = Uri.parse(cfg_SIGNUP_URL);
        if (append) {
            ret = ret.buildUpon()
                    .appendQueryParameter("BMID", "ANDROID_APP")
                    .appendQueryParameter("ol", RCClientInfoCollector.getEncryptedPhoneData(context))
                    .build();
        }
        return ret;
    }

    public static boolean set_SIGNUP_URL(Context context, String value) {
        boolean ret = false;
        if (value != null && !value.equals(cfg_SIGNUP_URL)) {
            cfg_SIGNUP_URL = value;
            ret = saveValue(context, "env_signup_url", value);
        }
        return ret;
    }

    public static Uri get_SETUP_URL(Context context, boolean append) {
        if (cfg_SETUP_URL == null) {
            String s = getValue(context, "env_setup_url");
            if (TextUtils.isEmpty(s)) {
                set_SETUP_URL(context, "https://secure.provider-uk.example/app-setup/mobile/");
            } else {
                cfg_SETUP_URL = s;
            }
        }
        Uri ret = Uri.parse(cfg_SETUP_URL);
        if (append) {
            // Appends the login hash first and then ol, so they appear in that order in the query.
            Uri.Builder uri_builder = ret.buildUpon()
                    .appendQueryParameter("hash", RCMProviderHelper.getLoginHash(context));
            uri_builder.appendQueryParameter("ol", RCClientInfoCollector.getEncryptedPhoneData(context));
            ret = uri_builder.build();
        }
        return ret;
    }

    public static boolean set_SETUP_URL(Context context, String value) {
        boolean ret = false;
        if (value != null && !value.equals(cfg_SETUP_URL)) {
            cfg_SETUP_URL = value;
            ret = saveValue(context, "env_setup_url", value);
        }
        return ret;
    }

    public static boolean is_SETUP_URL_OVERRIDING_ENABLED(Context context) {
        if (cfg_SETUP_URL_OVERRIDING_ENABLED == null) {
            String s = getValue(context, "env_setup_url_overriding_enabled");
            if (TextUtils.isEmpty(s)) {
                set_SETUP_URL_OVERRIDING_ENABLED(context, true);
            } else {
                // A stored "1" gives true and "0" gives false; text that is not a number makes
                // Integer.valueOf throw NumberFormatException.
                cfg_SETUP_URL_OVERRIDING_ENABLED = Integer.valueOf(s) > 0;
            }
        }
        return cfg_SETUP_URL_OVERRIDING_ENABLED;
    }

    public static boolean set_SETUP_URL_OVERRIDING_ENABLED(Context context, boolean value) {
        boolean ret = false;
        // Comparing against the boxed cache means the first call after start, while the cache is
        // null, always writes.
        if (!Boolean.valueOf(value).equals(cfg_SETUP_URL_OVERRIDING_ENABLED)) {
            cfg_SETUP_URL_OVERRIDING_ENABLED = value;
            ret = saveValue(context, "env_setup_url_overriding_enabled", String.valueOf(value ? 1:0));
        }
        return ret;
    }

    public static String get_SETUP_SIGNUP_SETTINGS_URL(Context context) {
        if (cfg_SETUP_SIGNUP_SETTINGS_URL == null) {
            String s = getValue(context, "env_setup_signup_settings_url");
            if (TextUtils.isEmpty(s)) {
                set_SETUP_SIGNUP_SETTINGS_URL(context, "https://secure.provider-uk.example/app-setup/mobile/");
            } else {
                cfg_SETUP_SIGNUP_SETTINGS_URL = s;
            }
        }
        return cfg_SETUP_SIGNUP_SETTINGS_URL;
    }

    public static boolean set_SETUP_SIGNUP_SETTINGS_URL(Context context, String value) {
        boolean ret = false;
        if (value != null && !value.equals(cfg_SETUP_SIGNUP_SETTINGS_URL)) {
            cfg_SETUP_SIGNUP_SETTINGS_URL = value;
            ret = saveValue(context, "env_setup_signup_settings_url", value);
        }
        return ret;
    }

    public static String get_WEB_SETTINGS_BASE_URL(Context context) {
        if (cfg_WEB_SETTINGS_BASE_URL == null) {
            String s = getValue(context, "env_web_settings_base_url");
            if (TextUtils.isEmpty(s)) {
                set_WEB_SETTINGS_BASE_URL(context, "https://service.provider-uk.example/mobileweb/app.html");
            } else {
                cfg_WEB_SETTINGS_BASE_URL = s;
            }
        }
        return cfg_WEB_SETTINGS_BASE_URL;
    }

    public static String get_WEB_SETTINGS_BASE_ENHANCE_URL(Context context) {
        if (cfg_WEB_SETTINGS_BASE_ENHANCE_URL == null) {
            String s = getValue(context, "env_web_settings_base_enhance_url");
            if (TextUtils.isEmpty(s)) {
                set_WEB_SETTINGS_BASE_ENHANCE_URL(context, "https://service.provider-uk.example");
            } else {
                cfg_WEB_SETTINGS_BASE_ENHANCE_URL = s;
            }
        }
        return cfg_WEB_SETTINGS_BASE_ENHANCE_URL;
    }

    public static boolean set_WEB_SETTINGS_BASE_URL(Context context, String value) {
        boolean ret = false;
        if (value != null && !value.equals(cfg_WEB_SETTINGS_BASE_URL)) {
            cfg_WEB_SETTINGS_BASE_URL = value;
            ret = saveValue(context, "env_web_settings_base_url", value);
        }
        return ret;
    }

    public static boolean set_WEB_SETTINGS_BASE_ENHANCE_URL(Context context, String value) {
        boolean ret = false;
        if (value != null && !value.equals(cfg_WEB_SETTINGS_BASE_ENHANCE_URL)) {
            cfg_WEB_SETTINGS_BASE_ENHANCE_URL = value;
            ret = saveValue(context, "env_web_settings_base_enhance_url", value);
        }
        return ret;
    }

    public static String get_WEB_SETTINGS_UPGRADE_URL(Context context) {
        // The parameters follow "#billing/upgrade?", so they sit in the URL fragment rather than
        // in its real query.
        return get_WEB_SETTINGS_BASE_URL(context) + "#billing/upgrade?" +
                getUrlParameters(context);
    }

    /**
     * Takes the hash query parameter from the provider's billing string and pairs it with a fixed
     * scheme value. That value is the same one getAppUrlSchemeParameter returns for false. If the
     * billing string has no hash, getQueryParameter gives null and the formatted text reads
     * hash=null.
     */
    private static String getUrlParameters(Context context) {
        String url = RCMProviderHelper.getMobileWebBillingStr(context);
        Uri uri = Uri.parse(url);
        String hash = uri.getQueryParameter("hash");

        return String.format("appUrlScheme=%s&hash=%s",
                "ringcentralapp", hash);
    }

    public static String getAppUrlSchemeParameter(boolean isNewApiUsed) {
        if (isNewApiUsed) {
            return "appUrlScheme=rcuk";
        } else {
            return "appUrlScheme=ringcentralapp";
        }
    }

    /**
     * fromDb forces a reread from preferences even when cached, picking up writes made by another
     * process. The default keeps a %s slot that this method leaves unfilled.
     */
    public static String get_fetch_app_version_URL(Context context, boolean fromDb) {
        if (cfg_FETCH_APP_VERSION_URL == null || fromDb) {
            String s = getValue(context, "get_app_version");
            if (TextUtils.isEmpty(s)) {
                set_Get_APP_VERSION_URL(context, "http://info.providermobile.example/%s/upgrade.json");
            } else {
                cfg_FETCH_APP_VERSION_URL = s;
            }
        }
        return cfg_FETCH_APP_VERSION_URL;
    }

    public static boolean set_Get_APP_VERSION_URL(Context context, String value) {
        boolean ret = false;
        if (value != null && !value.equals(cfg_FETCH_APP_VERSION_URL)) {
            cfg_FETCH_APP_VERSION_URL = value;
            ret = saveValue(context, "get_app_version", value);
        }
        return ret;
    }

    /**
     * Same reread rule as get_fetch_app_version_URL: fromDb bypasses the cached value.
     */
    public static String get_HTTPREG_URL(Context context, boolean fromDb) {
        if (cfg_HTTPREG_URL == null || fromDb) {
            String s = getValue(context, "env_httpreg_url");
            if (TextUtils.isEmpty(s)) {
                set_HTTPREG_URL(context, "http://agentconnect.provider.example/httpreg/httpreg.dll?Register");
            } else {
                cfg_HTTPREG_URL = s;
            }
        }
        return cfg_HTTPREG_URL;
    }

    public static boolean set_HTTPREG_URL(Context context, String value) {
        boolean ret = false;
        if (value != null && !value.equals(cfg_HTTPREG_URL)) {
            cfg_HTTPREG_URL = value;
            ret = saveValue(context, "env_httpreg_url", value);
        }
        return ret;
    }

    private static SharedPreferences getPref(Context ctx) {
        // MODE_MULTI_PROCESS has the platform reload the file when it is fetched again after
        // another process changed it. The static fields above are not refreshed by this.
        return ctx.getSharedPreferences("com.ringcentralapp.android.env_config", Context.MODE_MULTI_PROCESS);
    }

    private static boolean saveValue(Context ctx, String key, String value) {
        // commit() writes synchronously and reports success, which the setters pass back to their
        // callers.
        return getPref(ctx).edit().putString(key, value).commit();
    }

    private static String getValue(Context ctx, String key) {
        // Null when the key is absent; getters treat null and "" alike through TextUtils.isEmpty.
        return getPref(ctx).getString(key, null);
    }

    /**
     * Runs once per install, guarded by is_env_migrated. A missing old column yields null, which
     * every string setter ignores, so that setting stays unstored and its getter later supplies
     * the default. The fetch-app-version URL is not copied.
     */
    public static void migrateToSharedPreferences(Context context) {
        SharedPreferences pref = getPref(context);
        boolean hasMigrated = pref.getBoolean("is_env_migrated", false);
        if (!hasMigrated) {
            String value = migratedValue(context, "env_name");
            set_ENV_NAME(context, value);

            value = migratedValue(context, "url_jedi");
            set_JEDI_URL(context, value);

            value = migratedValue(context, "url_rest");
            set_REST_URL(context, value);

            value = migratedValue(context, "url_msgsync");
            set_MSGSYNC_URL(context, value);
            
            value = migratedValue(context, "url_signup");
            set_SIGNUP_URL(context, value);

            value = migratedValue(context, "url_setup");
            set_SETUP_URL(context, value);

            // Missing means enabled, matching the getter's default; a non-numeric value throws
            // before the migration flag is set, so the migration would run again next time.
            value = migratedValue(context, "is_setup_overload_enabled");
            if (TextUtils.isEmpty(value)) {
                set_SETUP_URL_OVERRIDING_ENABLED(context, true);
            } else {
                set_SETUP_URL_OVERRIDING_ENABLED(context, Integer.valueOf(value) > 0);
            }

            value = migratedValue(context, "url_setup_signup");
            set_SETUP_SIGNUP_SETTINGS_URL(context, value);

            value = migratedValue(context, "url_websettings_base");
            set_WEB_SETTINGS_BASE_URL(context, value);

            value = migratedValue(context, "url_websettings_base_enhance");
            set_WEB_SETTINGS_BASE_ENHANCE_URL(context, value);

            value = migratedValue(context, "url_httpreg");
            set_HTTPREG_URL(context, value);

            String revision = migratedValue(context, "config_revision");
            // For example, a missing revision is stored as "-1", which later makes
            // checkConfigRevision reset all values because 5 > -1.
            int rvs = TextUtils.isEmpty(revision) ? -1 : Integer.valueOf(revision);
            pref.edit().putString("env_config_revision", String.valueOf(rvs)).commit();
            // The flag is committed last, so an exception in any earlier step leaves it false and
            // the whole migration repeats on the next call.
            pref.edit().putBoolean("is_env_migrated", true).commit();
        }
    }

    /** The old row's value, or null where it is missing (simpleQuery gives "" then). */
    private static String migratedValue(Context context, String column) {
        String value = RCMProviderHelper.simpleQuery(context, "app_config", column);
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * Each setter skips values equal to its cache, so only settings that differ are written. The
     * defaults are the same ones the getters fall back to.
     */
    public static final void setDefaultConfiguration(Context context) {
        set_ENV_NAME(context, context.getResources().getString(R.string.default_envirnment_name));
        set_JEDI_URL(context, "https://ws.provider.example/service/API/");
        set_REST_URL(context, "https://api.provider-uk.example");
        set_MSGSYNC_URL(context, "https://sync.provider.example/localstorage/msgmanager.dll");
        set_SIGNUP_URL(context, "http://m.provider-uk.example/");
        set_SETUP_URL(context, "https://secure.provider-uk.example/app-setup/mobile/");
        set_SETUP_URL_OVERRIDING_ENABLED(context, true);
        set_SETUP_SIGNUP_SETTINGS_URL(context, "https://secure.provider-uk.example/app-setup/mobile/");
        set_WEB_SETTINGS_BASE_URL(context, "https://service.provider-uk.example/mobileweb/app.html");
        set_HTTPREG_URL(context, "http://agentconnect.provider.example/httpreg/httpreg.dll?Register");
        set_Get_APP_VERSION_URL(context, "http://info.providermobile.example/%s/upgrade.json");
        set_WEB_SETTINGS_BASE_ENHANCE_URL(context, "https://service.provider-uk.example");
    }

    /**
     * Reads the revision that migrateToSharedPreferences stores, so migration must come first for
     * a copied revision to count. For example, a stored "3" saves "5", resets all defaults and
     * returns true, while "5" or higher returns false. Text that is not a number throws
     * NumberFormatException.
     */
    public static boolean checkConfigRevision(Context context) {
        boolean ret = false;
        String revision = getValue(context, "env_config_revision");
        int rvs = TextUtils.isEmpty(revision) ? -1 : Integer.valueOf(revision);
        MktLog.d("[RC]RCMConfig", "Current revision : " + 5 + ", DB revision : " + rvs);
        // a stored revision older than the built-in one resets all values to their defaults
        if (5 > rvs) {
            // Saved before the reset, so the revision is already 5 even if a later setter's commit
            // fails.
            saveValue(context, "env_config_revision", String.valueOf(5));
            setDefaultConfiguration(context);
            ret = true;
        }
        return ret;
    }
}
