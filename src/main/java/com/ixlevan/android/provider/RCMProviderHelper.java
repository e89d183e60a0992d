/*
 * Static helpers that read and write single settings values through the app's content provider,
 * mostly one column at a time, either with no mailbox, for the current mailbox, or for a mailbox
 * id the caller passes in. Most getters funnel into the private simpleQuery, which turns a null
 * cursor, a missing row or a null cell into an empty string; typed wrappers then map that empty
 * string to a per-call default. Writers go through updateSingleValue, and the per-mailbox writers
 * insert a row tagged with mailboxId when their update changed no rows. VoIP state is one packed
 * bit mask in the VOIP_SETTINGS column of account_info: isVoipSettingEnabled reads it,
 * setVoipSettings changes it, and changes can be announced with a permission-guarded broadcast.
 * Three static caches sit in front of the provider: the current mailbox id, the service API
 * version and the service version.
 */
package com.ixlevan.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.account.PhoneNumbers;
import com.ixlevan.android.api.pojo.CallLogPOJO;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.Projections;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.utils.DateUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.wtl.client.media.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Has no instance state. Every member is static, so the static fields below are caches shared by
 * every caller in the process.
 */
public class RCMProviderHelper {
    private static final String TAG = "[RC]RCMProviderHelper";
    /**
     * Gates the extra log lines that print caller IDs, phone numbers and counters.
     */
    private static final boolean DEBUG = BUILD.TRACES_TO_LOGCAT_ENABLED;

    /**
     * Appended to TAG for the poll-time log lines, so those entries carry TAG followed by "poll".
     */
    private static final String POLL_DEBUG = "poll";

    /**
     * The column order is part of the contract: getCodec and getLocalCodec read indexes 0 to 3 as
     * iLBC, PCMU, PCMA and OPUS. setPriorityForCodec writes to these same column names.
     */
    private static final String[] GET_WIDEBAND_CODEC_PROJECTION = new String[] {
            "wb_ilbc_prio", "wb_pcmu_prio", "wb_pcma_prio", "wb_opus_prio"
    };

    /**
     * Narrowband counterpart of the wideband projection, in the same iLBC, PCMU, PCMA, OPUS order
     * that the index-based reads depend on.
     */
    private static final String[] GET_NARROWBAND_CODEC_PROJECTION = new String[] {
            "nb_ilbc_prio", "nb_pcmu_prio", "nb_pcma_prio", "nb_opus_prio"
    };

    /**
     * getAccountUserName reads index 0 as the first name and index 1 as the last name.
     */
    private static final String[] PROJECTION_GET_ACCOUNT_USER_NAME = {
            "FIRST_NAME", "LAST_NAME"
    };

    /**
     * Starts true. While it is false, getMsgModCounter returns 1, getMsgModCounterTemp returns 2
     * and getLastLoadedMsgId returns 0, and none of them query the provider.
     */
    private static boolean sMsgCounterEnabled = true;

    /**
     * Cache for getCurrentMailboxId. -1 means never loaded. 0 means a reload is in progress or no
     * mailbox row was found. Only values other than -1 and 0 are served from the cache.
     */
    private static long CURRENT_MAILBOX_ID = -1;
    /**
     * Cache for getServiceApiVersion. Null or empty means the next read goes to the provider, and
     * saveServiceApiVersion resets it to null when the version changes.
     */
    private static String SERVICE_API_VERSION = null;
    /**
     * Cache for getServiceVersion. -1 means the next read goes to the provider, and
     * saveServiceVersion resets it to -1 when the version changes.
     */
    private static int SERVICE_VERSION = -1;
    /**
     * Guards CURRENT_MAILBOX_ID. getCurrentMailboxId takes it only with tryLock, so callers never
     * block on it.
     */
    private static ReentrantReadWriteLock RWL = new ReentrantReadWriteLock();

    public static void setCurrentPollingStatus(Context app, int status) {
        // Reading first means a repeated call with the same status neither logs nor writes.
        int current_status = getCurrentPollingStatus(app);
        if (current_status != status) {
            MktLog.i(TAG, "setPollingStatus(): " + status);
            // The update has no where clause, so it changes the POLLING_STATUS of every row in
            // mailbox_current.
            updateSingleValue(app, "mailbox_current", "POLLING_STATUS", String.valueOf(status), null);
        }
    }

    /**
     * Returns 0 without touching the cache while RCMProviderBase reports no database connection.
     * Otherwise a positive cached id is returned at once, and any other id triggers a reload from
     * the first mailbox_current row. When that table is empty the result is 0, and the next call
     * tries again.
     */
    public static long getCurrentMailboxId(Context ctx) {
        long result = 0;
        if (!RCMProviderBase.isDatabaseConnected()) {
            return 0;
        }

        // tryLock returns at once whether or not it got the read lock, which is why every later
        // unlock is wrapped in an empty catch. Unlocking a lock that is not held throws
        // IllegalMonitorStateException.
        RWL.readLock().tryLock();

        // Both -1 (never loaded) and 0 (nothing found) fall through to the reload below.
        if (CURRENT_MAILBOX_ID != -1 && CURRENT_MAILBOX_ID != 0) {
            try {
                result = CURRENT_MAILBOX_ID;
            } finally {
                try {
                    RWL.readLock().unlock();
                } catch (Exception e) {
                }
            }
            return result;
        }

        // The read lock is released before the write lock is attempted. ReentrantReadWriteLock
        // does not upgrade a held read lock, so a write tryLock by the same thread would fail.
        try {
            RWL.readLock().unlock();
        } catch (Exception e) {
        }

        try {
            RWL.writeLock().tryLock();
        } catch (Exception e) {
        }

        // Reset to 0 before the query. If mailbox_current has no row, the cache is left at 0 and
        // the next call reloads instead of serving a stale id.
        CURRENT_MAILBOX_ID = 0;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(UriHelper.getUri("mailbox_current"), new String[] {
                "mailboxId"
            }, null, null, null);
            if (null != c && c.moveToNext()) {
                CURRENT_MAILBOX_ID = c.getLong(0);
            }
            MktLog.i(TAG, "CURRENT_MAILBOX_ID : " + CURRENT_MAILBOX_ID);
        } finally {
            try {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
            }
            try {
                // isWriteLocked reports whether any thread holds the write lock. The surrounding
                // catch absorbs the exception raised when this thread is not the holder.
                if (RWL.isWriteLocked()) {
                    RWL.writeLock().unlock();
                }
            } catch (Exception e) {
            }
        }
        result = CURRENT_MAILBOX_ID;
        return result;
    }

    /**
     * Reads HTTP_COOKIE from the first mailbox_current row. It returns "" when there is no row,
     * but unlike simpleQuery it passes a null cell through as null.
     */
    public static String getHttpCookie(Context ctx) {
        String result = "";
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(UriHelper.getUri("mailbox_current"), new String[] {
                "HTTP_COOKIE"
            }, null, null, null);
            if (null != c && c.moveToNext()) {
                result = c.getString(0);
            }
        } finally {
            try {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    public static void setHttpCookie(Context ctx, String http_cookie) {
        // There is no where clause, so every mailbox_current row receives the cookie.
        updateSingleValue(ctx, "mailbox_current", "HTTP_COOKIE", http_cookie, null);
    }

    public static int getCurrentPollingStatus(Context ctx) {
        String res = simpleQuery(ctx, "mailbox_current", "POLLING_STATUS");
        // An absent value yields 1. Text that is not a number makes Integer.valueOf throw
        // NumberFormatException.
        return TextUtils.isEmpty(res) ? 1 : Integer.valueOf(res);
    }

    public static void clearUserCredentialsTable(Context ctx) {
        QaLog.i(TAG, "clearUserCredentialsTable()");
        // Deletes all rows, then inserts one row with only a null _id. Later credential writers
        // use updateSingleValue without a where clause, and they store nothing unless such a row
        // exists.
        clearTableAndInsertEmptyRow(ctx, "user_credentials");
    }

    public static void clearSyncStatusTable(Context ctx) {
        QaLog.i(TAG, "clearSyncStatusTable()");
        // Same reset as for user_credentials: empty the table, then leave one blank row for later
        // unconditional updates.
        clearTableAndInsertEmptyRow(ctx, "sync_status");
    }

    /**
     * Counts the account_info rows for the current mailbox. A null cursor counts as no data, and
     * the cursor is closed before returning.
     */
    public static boolean isAccountInfoHasData(Context ctx) {
        final ContentResolver cr = ctx.getContentResolver();
        final Cursor cursor = cr.query(UriHelper.getUri("account_info", CurrentUserSettings.getSettings(ctx)
                        .getCurrentMailboxId()),
                null, null, null, null);
        final boolean hasData = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return hasData;
    }

    /**
     * Same row-existence check as isAccountInfoHasData, against service_extension_info for the
     * current mailbox.
     */
    public static boolean isServiceInfoTableHasData(Context ctx) {
        final ContentResolver cr = ctx.getContentResolver();
        final Cursor cursor = cr.query(UriHelper.getUri("service_extension_info", CurrentUserSettings.getSettings(ctx)
                        .getCurrentMailboxId()),
                null, null, null, null);
        final boolean hasData = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return hasData;
    }

    public static String getTierServiceType(Context ctx) {
        // Returns "" when there is no current mailbox or no value.
        String result = simpleQueryWithMailboxId(ctx, "account_info", "TIER_SERVICE_TYPE");
        return result;
    }

    public static String getExtensionType(Context ctx) {
        String result = simpleQueryWithMailboxId(ctx, "account_info", "EXTENSION_TYPE");
        return result;
    }

    /**
     * Compares the account_info USER_ID with the service_extension_info EXTENSION_INFO_ID of the
     * current mailbox. Both lookups return "" rather than null, so equals cannot fail on null, and
     * two missing values compare equal and give true.
     */
    public static boolean isSystemExtension(Context ctx) {
        String mainNumber = getAccountInfoUserId(ctx);
        String extensionNumber = getExtensionId(ctx, CurrentUserSettings.getSettings(ctx).getCurrentMailboxId());
        boolean result;
        if (mainNumber.equals(extensionNumber)) {
            MktLog.i(TAG, "is system extension");
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Looks up the extensions row of the current mailbox whose pin matches ext. It is true only
     * when that row's rest_type is exactly "Department". An empty or null ext returns false
     * without a query.
     */
    public static boolean isDeptExtension(Context ctx, String ext) {
        boolean result;
        if (TextUtils.isEmpty(ext)) {
            result = false;
        } else {
            Cursor c = null;
            try {
                Uri uri = UriHelper.getUri("extensions", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId());
                c = ctx.getContentResolver().query(uri, new String[] {
                    "rest_type"
                }, "pin = ? ", new String[] {
                    ext
                }, null);
                if (null != c && c.moveToFirst()) {
                    // Returning from inside the try still runs the finally block, so the cursor is
                    // closed on this path too.
                    return "Department".equals(c.getString(0));
                }
            } finally {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            }
            result = false;
        }
        return result;
    }

    public static int getServiceVersion(Context ctx) {
        // Uses the cached value when one is present.
        return getServiceVersion(ctx, false);
    }

    /**
     * Reads SERVICE_VERSION only when the cache is -1 or the caller forces it with isCheckNeeded.
     * An absent value becomes 1, and the long is cast to int.
     */
    public static int getServiceVersion(Context ctx, boolean isCheckNeeded) {
        if (SERVICE_VERSION == -1 || isCheckNeeded) {
            SERVICE_VERSION = (int) simpleQueryWithMailboxIdLong(ctx, "account_info", "SERVICE_VERSION", 1);
        }
        return SERVICE_VERSION;
    }

    public static void saveServiceVersion(Context ctx, int service_version) {
        // Compares against the cached or freshly loaded version, so a save of an unchanged value
        // writes nothing.
        int service_version_current = getServiceVersion(ctx);
        if (service_version_current != service_version) {
            // The cache is cleared rather than set to the new value, so the next getServiceVersion
            // re-reads what the provider actually stored.
            SERVICE_VERSION = -1;
            updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "SERVICE_VERSION", String.valueOf(service_version));
        }
    }

    public static String getAccountFree(Context ctx) {
        String result = simpleQueryWithMailboxId(ctx, "account_info", "FREE");
        return result;
    }

    // Static synch methods
    // Store to DB global modification counter value which we got last time.
    public static void saveExtModCounter(Context ctx, long extModCounter) {
        // Stores the global extension modification counter as a decimal string in ext_mod_counter
        // for the current mailbox, inserting a row if none exists.
        if (DEBUG) {
            MktLog.i(TAG, "saveExtModCounter(): " + extModCounter);
        }
        updateOrInsertSingleValueWithMailboxId(ctx, "ext_mod_counter", "GLOBAL_EXT_MOD_COUNTER", String.valueOf(extModCounter));
    }

    public static long getExtModCounter(Context ctx) {
        // Returns -1 when no counter has been stored for the current mailbox, or when there is no
        // current mailbox.
        return simpleQueryWithMailboxIdLong(ctx, "ext_mod_counter", "GLOBAL_EXT_MOD_COUNTER", -1);
    }

    public static long getExtModCounterTemp(Context ctx) {
        // The temporary counter lives in account_info, not in ext_mod_counter, and also defaults
        // to -1.
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "GLOBAL_EXT_MOD_COUNTER_TEMP", -1);
    }

    // Store the modification counter
    public static void saveMsgModCounter(Context ctx, long counter) {
        // Writes MSG_MOD_COUNTER to msg_mod_counter for the current mailbox. This writer is not
        // affected by sMsgCounterEnabled.
        MktLog.i(TAG, "saveMsgModCounter(): " + counter);
        updateOrInsertSingleValueWithMailboxId(ctx, "msg_mod_counter", "MSG_MOD_COUNTER", String.valueOf(counter));
    }

    public static long getMsgModCounter(Context ctx) {
        if (!sMsgCounterEnabled) return 1;
        // Defaults to -1 when nothing is stored.
        return simpleQueryWithMailboxIdLong(ctx, "msg_mod_counter", "MSG_MOD_COUNTER", -1);
    }

    public static long getMsgModCounterTemp(Context ctx) {
        if (!sMsgCounterEnabled) return 2;
        // The temporary message counter is kept in account_info and defaults to -1.
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "MSG_MOD_COUNTER_TEMP", -1);
    }

    // Store last receive message ID
    public static void saveLastLoadedMsgId(Context ctx, long id) {
        // Stores the id as a decimal string in account_info for the current mailbox.
        if (DEBUG) {
            EngLog.i(TAG, "saveLastLoadedMsgId(): " + id);
        }
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "LAST_LOADED_MSG_ID", String.valueOf(id));
    }

    public static long getLastLoadedMsgId(Context ctx) {
        // Returns 0 both when nothing is stored and when sMsgCounterEnabled is false.
        return sMsgCounterEnabled ? simpleQueryWithMailboxIdLong(ctx, "account_info", "LAST_LOADED_MSG_ID", 0) : 0;
    }

    // Last time app downloaded CompleteSetup
    public static void saveLastCompleteSetupRequest(Context ctx, long time) {
        if (DEBUG) {
            EngLog.i(TAG, "saveLastCompleteSetupRequest(): " + time);
        }
        // Stores the timestamp as a decimal string in account_info for the current mailbox.
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "LAST_COMPLETE_SETUP_REQUEST", String.valueOf(time));
    }

    public static long getLastCompleteSetupRequest(Context ctx) {
        // 0 means no request has been recorded.
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "LAST_COMPLETE_SETUP_REQUEST", 0);
    }

    // Last time app showed the expiration reminder
    public static void saveLastExpirationReminder(Context ctx, long time) {
        if (DEBUG) {
            EngLog.i(TAG, "saveLastExpirationReminder(): " + time);
        }
        // Written to the LAST_EXPIRED_REQUEST column. getLastExpirationReminder reads the same
        // column and returns 0 when it is empty.
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "LAST_EXPIRED_REQUEST", String.valueOf(time));
    }

    public static long getLastExpirationReminder(Context ctx) {
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "LAST_EXPIRED_REQUEST", 0);
    }

    public static void saveCustomPhoneNumber(Context ctx, String number) {
        if (DEBUG) {
            MktLog.i(TAG, "saveCustomPhoneNumber(): " + (number == null ? "null" : number));
        }
        // A null number is passed through to ContentValues and stored as a null cell. A later read
        // then returns "".
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "CUSTOM_NUMBER", number);
    }

    public static String getCustomPhoneNumber(Context ctx) {
        return simpleQueryWithMailboxId(ctx, "account_info", "CUSTOM_NUMBER");
    }

    // Settings.
    public static boolean isUiLaunchedAfterBoot(Context ctx) {
        // Defaults to true when device_attrib has no value. Any stored number other than 0 also
        // reads as true.
        boolean returnValue = true;
        String value_str = simpleQuery(ctx, "device_attrib", "ui_launched_after_boot");
        if (!TextUtils.isEmpty(value_str)) {
            returnValue = Integer.valueOf(value_str) == 0 ? false : true;
        }
        MktLog.i(TAG, "isUiLaunchedAfterBoot(): " + returnValue);
        return returnValue;
    }

    public static void setUiLaunchedAfterBoot(Context ctx, boolean isLaunched) {
        MktLog.i(TAG, "setUiLaunchedAfterBoot(): " + isLaunched);
        // Stored as "1" or "0", which isUiLaunchedAfterBoot parses back with Integer.valueOf.
        String isLaunched_str = isLaunched ? "1" : "0";
        updateSingleValue(ctx, "device_attrib", "ui_launched_after_boot", String.valueOf(isLaunched_str), null);
    }

    public static int getForcedRestartStatus(Context ctx) {
        int returnValue;
        String value_str = simpleQuery(ctx, "device_attrib", "forced_restart");
        // An absent value yields 0.
        returnValue = TextUtils.isEmpty(value_str) ? 0 : Integer.valueOf(value_str);
        MktLog.i(TAG, "getForcedRestartStatus(): " + returnValue);
        return returnValue;
    }

    public static void setForcedRestartStatus(Context ctx, int status) {
        MktLog.i(TAG, "setForcedRestartStatus(" + status + ")...");
        // Written without a where clause, so every device_attrib row receives the status.
        updateSingleValue(ctx, "device_attrib", "forced_restart", Integer.toString(status), null);
    }

    public static int getDeviceInternalSpeakerDelay(Context ctx) {
        // 1024 * 2.5
        final int default_val = 2560;
        // A stored value overrides the 2560 default. Non-numeric text makes Integer.valueOf throw.
        final String result_str = simpleQuery(ctx, "device_attrib", "device_echo_value_earpiece");
        return TextUtils.isEmpty(result_str) ? default_val : Integer.valueOf(result_str);
    }

    public static int getDeviceExternalSpeakerDelay(Context ctx) {
        // 1024 * 2.5
        final int default_val = 2560;
        // Speaker counterpart of the earpiece delay, with the same 2560 default and parsing.
        final String result_str = simpleQuery(ctx, "device_attrib", "device_echo_value_speaker");
        return TextUtils.isEmpty(result_str) ? default_val : Integer.valueOf(result_str);
    }

    // CallerID related

    public static void saveCallerID(Context ctx, String caller) {
        // Stores CALLER_ID for the current mailbox. getCallerID and updateDefaultCallerDID both
        // call this to persist a recomputed caller ID.
        if (DEBUG) {
            MktLog.i(TAG, "saveCallerID(): " + (caller == null ? "null" : caller));
        }
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "CALLER_ID", caller);
    }

    /**
     * Returns the stored caller ID unless it is empty or checkIsCallerIDExpired reports it
     * expired. In that case a replacement is chosen, saved and returned.
     */
    public static String getCallerID(Context ctx) {
        String currentDefaultCallerID = simpleQueryWithMailboxId(ctx, "account_info", "CALLER_ID");

        // With the REST API enabled, the account number replaces the stored value only when it is
        // itself not expired; otherwise the old value is kept and written back unchanged. Without
        // REST the main number from caller_ids is used.
        if (TextUtils.isEmpty(currentDefaultCallerID) || checkIsCallerIDExpired(ctx, currentDefaultCallerID)) {
            String accountNumber = getAccountNumber(ctx);
            if (UserInfo.isRestApiEnabled(ctx)) {
                if (!PhoneNumbers.isExpiredCallerID(ctx, accountNumber)) {
                    currentDefaultCallerID = accountNumber;
                }
            } else {
                currentDefaultCallerID = getMainNumber(ctx);
            }

            saveCallerID(ctx, currentDefaultCallerID);
        }

        return currentDefaultCallerID;
    }

    public static void updateDefaultCallerDID(Context ctx) {
        // The stored value is read directly rather than through getCallerID, so the replacement
        // rules here stay separate from getCallerID's.
        String current_default_caller_id = simpleQueryWithMailboxId(ctx, "account_info", "CALLER_ID");

        if (!TextUtils.isEmpty(current_default_caller_id) && !checkIsCallerIDExpired(ctx, current_default_caller_id)) {
            return;
        }

        // Preference order: the login number if it is a DirectNumber, else the first DirectNumber
        // by _id, else the account number.
        String default_did = getLoginNumber(ctx);

        if (!isDidNumber(ctx, default_did)) {
            // The sort string " _id limit 1 " orders by _id and appends a LIMIT, so at most one
            // direct number comes back.
            Cursor c = ctx.getContentResolver()
                .query(UriHelper.getUri("phone_numbers", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId()), new String[] {
                        "_id", "REST_phoneNumber"
                    }, "REST_usageType = ?", new String[] {
                        "DirectNumber"
                    },
                            " _id limit 1 ");

            if (null != c && c.moveToNext()) {
                final int phoneNumberIndex = c.getColumnIndex("REST_phoneNumber");
                default_did = c.getString(phoneNumberIndex);
                c.close();
            } else {
                // no direct number found, fall back to the account number
                default_did = getAccountNumber(ctx);
            }
        }

        saveCallerID(ctx, default_did);
    }

    /**
     * Looks at the first phone_numbers row of the current mailbox holding this number. It is true
     * only when that row's REST_usageType equals "DirectNumber", and false when no row matches.
     */
    public static boolean isDidNumber(Context ctx, String phone) {
        boolean flag = false;
        Cursor c = ctx.getContentResolver()
            .query(UriHelper.getUri("phone_numbers", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId()), new String[] {
                    "_id", "REST_usageType"
            }, "REST_phoneNumber = ?", new String[] {
                phone
            }, null);

        if (null != c && c.moveToNext()) {
            final int phoneUsageTypeIndex = c.getColumnIndex("REST_usageType");
            if (c.getString(phoneUsageTypeIndex).equals("DirectNumber")) {
                flag = true;
            }
            c.close();
        }
        return flag;
    }

    /**
     * Decides whether a caller ID may still be used. Empty counts as expired, "anonymous" never
     * expires, and other values are checked against the REST phone numbers or the legacy
     * caller_ids table.
     */
    public static boolean checkIsCallerIDExpired(Context ctx, String caller_id) {
        if (DEBUG) {
            QaLog.d(TAG, "checkIsCallerIDExpired(" + caller_id + ")...");
        }

        if (TextUtils.isEmpty(caller_id)) {
            MktLog.e(TAG, "checkIsCallerIDExpired(): empty number; return true");
            // we 'expire' not set caller id
            return true;
        }

        if (TextUtils.equals(caller_id, "anonymous")) {
            MktLog.w(TAG, "checkIsCallerIDExpired(): set blocked; return true");
            // blocked callerId is never expired
            return false;
        }

        // expired unless found
        boolean result = true;

        // On the REST path the answer comes from PhoneNumbers. On the legacy path a number is
        // valid only if it appears in caller_ids.
        if (UserInfo.isRestApiEnabled(ctx)) {
            result = PhoneNumbers.isExpiredCallerID(ctx, caller_id);
        } else if (isNumberInCallerIds(ctx, caller_id)) {
            result = false;
        }

        if (DEBUG) {
            MktLog.d(TAG, "checkIsCallerIDExpired(" + caller_id + "): return " + result);
        }
        return result;
    }

    /**
     * Returns an open cursor that the caller must close. The REST path lists phone_numbers rows
     * flagged with REST_features_CallerId = "1"; the legacy path lists caller_ids with the shared
     * summary projection.
     */
    public static Cursor getCallerIDListCursor(Context ctx) {
        Cursor cursor = null;
        if (UserInfo.isRestApiEnabled(ctx)) {
            cursor = ctx.getContentResolver()
                .query(UriHelper.getUri("phone_numbers", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId()),
                        new String[] {
                "_id", "REST_phoneNumber", "REST_usageType"
            }, "REST_features_CallerId = ?", new String[] {
                "1"
            }, null);
        } else {
            Uri uri = UriHelper.getUri("caller_ids", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId());
            cursor = ctx
                .getContentResolver()
                .query(uri, Projections.CallerID.SUMMARY_PROJECTION, null,
                        null, null);
        }
        return cursor;
    }

    public static Cursor getRestCallerIDListCursor(Context ctx) {
        // Same caller-ID filter as the REST branch above, but it queries a URI without a mailbox
        // segment and passes the current mailbox id as a selection argument. The caller closes the
        // cursor.
        Cursor c = ctx.getContentResolver().query(UriHelper.getUri("phone_numbers_without_mailbox_id"), new String[] {
            "REST_phoneNumber",
            "REST_paymentType",
            "REST_usageType"},
                "REST_features_CallerId = ? AND mailboxId = ?",
                new String[] {
                    "1", String.valueOf(CurrentUserSettings.getSettings(ctx).getCurrentMailboxId())
                }, null);
        return c;
    }

    // ================================= caller_ids ============================

    public static boolean isContainMultipleCallerIDs(Context ctx) {
        // The result is true when at least one caller-ID row exists: a count of 1 already gives
        // true. A null cursor or missing count row leaves it false.
        boolean haveCallerIDs = false;
        Cursor c = null;
        try {
            if (UserInfo.isRestApiEnabled(ctx)) {
                // A "COUNT (_id)" projection makes the provider return one row whose first column
                // is the count.
                c = ctx.getContentResolver().query(UriHelper.getUri("phone_numbers_without_mailbox_id"), new String[] {
                    "COUNT (_id)"
                }, "REST_features_CallerId = ? AND mailboxId = ?",
                        new String[] {
                            "1", String.valueOf(CurrentUserSettings.getSettings(ctx).getCurrentMailboxId())
                        }, null);
            } else {
                Uri uri = UriHelper.getUri("caller_ids", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId());
                c = ctx.getContentResolver().query(uri, new String[] {
                    "COUNT (_id)"
                }, null, null, null);
            }
            if (null != c && c.moveToNext()) {
                if (c.getInt(0) > 0) {
                    haveCallerIDs = true;
                } else {
                    haveCallerIDs = false;
                }
            }
        } finally {
            try {
                if (null != c && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }

        return haveCallerIDs;
    }

    public static String getMainNumber(Context ctx) {
        // Returns the number of the first caller_ids row whose usageType matches 'MainNumber', or
        // "" when none does.
        return simpleSelectionQueryWithMailboxId(ctx, "caller_ids", "number", "usageType LIKE 'MainNumber'");
    }

    public static boolean isNumberInCallerIds(Context ctx, String number) {
        // The number is embedded as a SQL string literal, so single quotes are doubled to keep it
        // inside the literal: 12'3 becomes '12''3'. String.valueOf turns a null number into the
        // text "null".
        String result = simpleSelectionQueryWithMailboxId(ctx, "caller_ids", "number",
                "number LIKE '" + String.valueOf(number).replace("'", "''") + "'");

        return !TextUtils.isEmpty(result);
    }

    public static String getAccountNumber(Context ctx) {
        // Returns "" when no current mailbox is set or the column is empty.
        return simpleQueryWithMailboxId(ctx, "account_info", "ACCOUNT_NUMBER");
    }

    public static String getAccountPin(Context ctx) {
        return simpleQueryWithMailboxId(ctx, "account_info", "PIN");
    }

    // Login number stored in the table.
    public static void saveLoginNumber(Context ctx, String name) {
        if (DEBUG) {
            MktLog.i(TAG, "saveLoginNumber(): " + (name == null ? "null" : name));
        }
        // There is no where clause and no insert fallback, so the value is stored only if
        // user_credentials already has a row, such as the one clearUserCredentialsTable creates.
        updateSingleValue(ctx, "user_credentials", "login_number", name, null);
    }

    public static String getLoginNumber(Context ctx) {
        // user_credentials is read without a mailbox segment, unlike the account_info getters.
        return simpleQuery(ctx, "user_credentials", "login_number");
    }

    public static void saveLoginExt(Context ctx, String name) {
        if (DEBUG) {
            MktLog.i(TAG, "saveLoginExt(): " + (name == null ? "null" : name));
        }
        // Same storage rule as the login number: it updates existing user_credentials rows and
        // inserts none.
        updateSingleValue(ctx, "user_credentials", "login_ext", name, null);
    }

    public static String getLoginExt(Context ctx) {
        return simpleQuery(ctx, "user_credentials", "login_ext");
    }

    // Login password, stored encrypted.
    public static void saveEncryptedLoginPassword(Context ctx, String name) {
        // Stores the string exactly as passed; this method does no transformation of it.
        updateSingleValue(ctx, "user_credentials", "password", name, null);
    }

    public static String getEncryptedLoginPassword(Context ctx) {
        return simpleQuery(ctx, "user_credentials", "password");
    }

    // SIP password.
    public static void saveSipPassword(Context ctx, String password) {
        // Like the other credential writers, this updates existing user_credentials rows only.
        updateSingleValue(ctx, "user_credentials", "sip_password", password, null);
    }

    public static String getSipPassword(Context ctx) {
        return simpleQuery(ctx, "user_credentials", "sip_password");
    }

    public static void removePasswordFromAccountInfo(Context ctx) {
        // There is no where clause, so PASSWORD is blanked in every account_info row, whatever its
        // mailbox.
        updateSingleValue(ctx, "account_info", "PASSWORD", "", null);
    }

    public static String getLoginIPAddress(Context ctx) {
        return simpleQuery(ctx, "user_credentials", "login_ip_address");
    }

    public static String getLoginRequestID(Context ctx) {
        return simpleQuery(ctx, "user_credentials", "login_request_id");
    }

    public static String getLoginStartTime(Context ctx) {
        return simpleQuery(ctx, "user_credentials", "login_start_time");
    }

    public static String getLoginHash(Context ctx) {
        return simpleQuery(ctx, "user_credentials", "login_hash");
    }

    public static String getTierId(Context ctx) {
        return simpleQuery(ctx, "user_credentials", "tier_id");
    }

    // ================================= service_info ============================

    public static void saveServiceApiVersion(Context ctx, String service_api_version) {
        // getServiceApiVersion never returns null, since the simpleQuery paths yield "" for
        // missing data, so equals here cannot throw. An unchanged version writes nothing.
        String service_api_version_current = getServiceApiVersion(ctx);
        if (!service_api_version_current.equals(service_api_version)) {
            // Clears the cache so the next read picks up the stored value from the provider.
            SERVICE_API_VERSION = null;
            updateOrInsertSingleValueWithMailboxId(ctx, "service_info", "REST_SERVER_VERSION", service_api_version);
        }
    }

    public static String getServiceApiVersion(Context ctx) {
        // An empty cached value counts as not loaded, so a missing version is re-queried on every
        // call.
        if (TextUtils.isEmpty(SERVICE_API_VERSION)) {
            SERVICE_API_VERSION = simpleQueryWithMailboxId(ctx, "service_info", "REST_SERVER_VERSION");
        }
        return SERVICE_API_VERSION;
    }

    // ================================= user_credentials ============================

    public static String getUserId(Context ctx) {
        // Reads userId from user_credentials, which has no mailbox segment.
        return simpleQuery(ctx, "user_credentials", "userId");
    }

    public static String getAccountInfoUserId(Context ctx) {
        // This account_info USER_ID is what isSystemExtension compares with the extension id.
        return simpleQueryWithMailboxId(ctx, "account_info", "USER_ID");
    }

    public static boolean isAgent(Context ctx) {
        boolean isAgent = false;
        String result_str = simpleQueryWithMailboxId(ctx, "account_info", "AGENT");
        if (!TextUtils.isEmpty(result_str)) {
            // Only a stored value of exactly 1 means agent. For example "2" gives false, and an
            // empty value gives false without parsing.
            isAgent = Integer.valueOf(result_str) == 1 ? true : false;
        }
        return isAgent;
    }

    public static void saveRingoutAnotherPhone(Context ctx, String phoneNumber) {
        if (DEBUG) {
            MktLog.i(TAG, "saveRingoutAnotherPhone(): " + (phoneNumber == null ? "null" : phoneNumber));
        }
        // Stored for the current mailbox, inserting the row if the update matched none.
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RINGOUT_ANOTHER_PHONE", phoneNumber);
    }

    public static String getRingoutAnotherPhone(Context ctx) {
        return simpleQueryWithMailboxId(ctx, "account_info", "RINGOUT_ANOTHER_PHONE");
    }

    public static String getRingoutCustomPhone(Context ctx) {
        // Reads the same CUSTOM_NUMBER column as getCustomPhoneNumber.
        return simpleQueryWithMailboxId(ctx, "account_info", "CUSTOM_NUMBER");
    }

    public static void saveLastCallNumber(Context ctx, String name) {
        if (DEBUG) {
            MktLog.i(TAG, "saveLastCallNumber(): " + (name == null ? "null" : name));
        }
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "LAST_CALL_NUMBER", name);
    }

    public static String getLastCallNumber(Context ctx) {
        // The stored number is passed through ContactPhoneNumber, and its local canonical form is
        // returned rather than the raw stored text.
        String lastCallNumber = simpleQueryWithMailboxId(ctx, "account_info", "LAST_CALL_NUMBER");
        final ContactPhoneNumber formatNumber = new ContactPhoneNumber(lastCallNumber);
        return formatNumber.getLocalCanonical();
    }

    public static void setConfirmConnection(Context ctx, boolean value) {
        MktLog.i(TAG, "setConfirmConnection(): " + value);
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "CONFIRM_CONNECTION", value ? "1" : "0");
    }

    public static boolean isConfirmConnection(Context ctx) {
        String result_str = simpleQueryWithMailboxId(ctx, "account_info", "CONFIRM_CONNECTION");
        // An absent value means enabled. A stored "0" disables it, and any other number enables
        // it.
        final boolean isEnable = TextUtils.isEmpty(result_str) || (Integer.valueOf(result_str) != 0);
        return isEnable;
    }

    public static void setRingoutMode(Context ctx, int int_value) {
        MktLog.i(TAG, "setRingoutMode(): " + int_value);
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RINGOUT_MODE", String.valueOf(int_value));
    }

    public static int getRingoutMode(Context ctx) {
        String ringoutMode = simpleQueryWithMailboxId(ctx, "account_info", "RINGOUT_MODE");
        // Defaults to 0 when nothing is stored.
        final int intValue = TextUtils.isEmpty(ringoutMode) ? 0 : Integer.valueOf(ringoutMode);
        return intValue;
    }

    public static String getSetupWizardState(Context ctx) {
        return simpleQueryWithMailboxId(ctx, "account_info", "SETUP_WIZARD_STATE");
    }

    public static String getBrandId(Context ctx) {
        String brandId = simpleQueryWithMailboxId(ctx, "account_info", "BRAND_ID");
        // Logs the brand id on every call before returning it.
        MktLog.d(TAG, "getBrandId(): return " + brandId);
        return brandId;
    }

    public static String getBrandName(Context ctx) {
        return simpleQueryWithMailboxId(ctx, "account_info", "BRAND_NAME");
    }

    // Checks the given VoIP settings flag and, if it is set, each of the additional flags.
    // internal method
    private static boolean isVoipSettingEnabled(Context ctx, long func, long[] orFuncs) {
        // Tests bit func of the stored VOIP_SETTINGS mask, or of RCMConfig.VOIP_DEFAULT_SETTINGS
        // when nothing is stored. Each positive entry of orFuncs must also be set: despite the
        // name, the checks are combined with AND. Example: stored 112 (16+32+64), func 16, orFuncs
        // {1, 32, 64}: 112&16 is set, then 112&1 is 0, so the loop stops and returns false. Stored
        // 113 passes every bit.
        String result_str = simpleQueryWithMailboxId(ctx, "account_info", "VOIP_SETTINGS");
        EngLog.d(TAG, "isVoipSettingEnabled(): VoIP settings:" + result_str);

        boolean booleanValue = true;
        if (TextUtils.isEmpty(result_str)) {
            booleanValue = (RCMConfig.VOIP_DEFAULT_SETTINGS & func) != 0;
        } else {
            booleanValue = (Long.valueOf(result_str) & func) != 0;
        }
        // The extra bits are checked only when func itself passed. Entries of zero or less are
        // skipped, and the loop stops at the first bit that is clear.
        if (booleanValue && orFuncs != null) {
            for (int i = 0; i < orFuncs.length; i++) {
                long orFunc = orFuncs[i];
                if (orFunc > 0) {
                    // booleanValue is true on every pass that reaches this line, so the branch
                    // depends only on whether a stored value exists.
                    if (TextUtils.isEmpty(result_str) & booleanValue) {
                        booleanValue = (RCMConfig.VOIP_DEFAULT_SETTINGS & orFunc) != 0;
                    } else {
                        booleanValue = (Long.valueOf(result_str) & orFunc) != 0;
                    }
                }
                if (!booleanValue) {
                    break;
                }
            }
        }
        EngLog.d(TAG, "isVoipSettingEnabled(): Function:" + func + " Result:" + booleanValue);

        return booleanValue;
    }

    public static boolean isVoipEnabled_Env_Acc_SipFlagHttpReg_ToS_UserVoIP(Context ctx) {
        boolean result;
        // The 911 terms acceptance comes from GeneralSettings, not from VOIP_SETTINGS. Without it
        // the result is false and the bit mask is not read.
        boolean tos = GeneralSettings.getSettings(ctx).isTos911Accepted();
        if (!tos) {
            MktLog.e(TAG, "Tos 911 does not accept, VoIP not enabled.");
            result = false;
        } else {
            // Together with func 16, these require bits 16, 1, 32 and 64 all to be set.
            long[] flags = {
                    1L,
                    32L,
                    64L
            };
            result = isVoipSettingEnabled(ctx, 16L, flags);
        }

        return result;
    }

    public static boolean isVoipEnabled_Env_Acc_SipFlagHttpReg_ToS(Context ctx) {
        boolean result;
        boolean tos = GeneralSettings.getSettings(ctx).isTos911Accepted();
        if (!tos) {
            result = false;
        } else {
            // Requires bits 16, 32 and 64, plus the terms acceptance checked above.
            long[] flags = {
                32L,
                64L
            };
            result = isVoipSettingEnabled(ctx, 16L, flags);
        }

        return result;
    }

    public static boolean isVoipEnabled_Env_Acc_SipFlagHttpReg(Context ctx) {
        // Same bits as the terms-gated variant (16, 32 and 64), but without the terms check.
        long[] flags = {
            32L,
            64L
        };
        MktLog.d(TAG, "isVoipEnabled_Env_Acc_SipFlagHttpReg() -> isVoipSettingEnabled()");
        return isVoipSettingEnabled(ctx, 16L, flags);
    }

    public static boolean isVoipEnabled_Env_Acc(Context ctx) {
        // Requires bits 64 and 32.
        long[] flags = {
            32L
        };
        return isVoipSettingEnabled(ctx, 64L, flags);
    }

    public static boolean isVoipEnabled_Env_Acc_ToS(Context ctx) {
        boolean result;
        boolean tos = GeneralSettings.getSettings(ctx).isTos911Accepted();
        if (!tos) {
            result = false;
        } else {
            // Requires bits 64 and 32, and only after the terms acceptance check passes.
            long[] flags = {
                32L
            };
            result = isVoipSettingEnabled(ctx, 64L, flags);
        }

        return result;
    }

    public static boolean isVoipEnabled_SipFlagHttpReg(Context ctx) {
        // The single-bit checks from here pass a null orFuncs, so each tests exactly one bit: 16
        // here, then 32, 64, 1, 2, 4, 8 and 128.
        return isVoipSettingEnabled(ctx, 16L, null);
    }

    public static boolean isVoipEnabled_Env(Context ctx) {
        return isVoipSettingEnabled(ctx, 32L, null);
    }

    public static boolean isVoipEnabled_Acc(Context ctx) {
        return isVoipSettingEnabled(ctx, 64L, null);
    }

    public static boolean isVoipEnabled_Tos(Context ctx) {
        // Reads only the terms acceptance flag, not the VOIP_SETTINGS mask.
        boolean terms = GeneralSettings.getSettings(ctx).isTos911Accepted();
        return terms;
    }

    public static boolean isVoipSwitchedOn_UserVoip(Context ctx) {
        return isVoipSettingEnabled(ctx, 1L, null);
    }

    public static boolean isVoipSwitchedOn_UserWiFi(Context ctx) {
        return isVoipSettingEnabled(ctx, 2L, null);
    }

    public static boolean isVoipSwitchedOn_User3g4g(Context ctx) {
        return isVoipSettingEnabled(ctx, 4L, null);
    }

    // Todo: introduce variable for storage result of the method instead of compute every time
    public static boolean isVoipEnable(Context ctx) {
        // Requires bits 32, 64, 16 and 1 plus terms acceptance. The && chain stops at the first
        // false, so VOIP_SETTINGS may be read up to four times per call.
        return isVoipEnabled_Env(ctx) && isVoipEnabled_Acc(ctx)
                && isVoipEnabled_SipFlagHttpReg(ctx) && isVoipEnabled_Tos(ctx) && isVoipSwitchedOn_UserVoip(ctx);
    }

    public static boolean isVoipSwitchedOn_UserIncomingCalls(Context ctx) {
        return isVoipSettingEnabled(ctx, 8L, null);
    }

    public static boolean isVoipSwitchedOn_HDVoice(Context ctx) {
        return isVoipSettingEnabled(ctx, 128L, null);
    }

    // Sets or clears the given VoIP settings flag
    // internal method
    private static void setVoipSettings(Context ctx, boolean value, long func) {
        // With no stored VOIP_SETTINGS nothing is written: no default mask is applied and no row
        // is inserted. Otherwise the bit is set or cleared and the new mask is stored.
        String result_str = simpleQueryWithMailboxId(ctx, "account_info", "VOIP_SETTINGS");
        if (TextUtils.isEmpty(result_str)) {
            EngLog.d(TAG, "setVoipSettings(): query returns empty string");
        } else {
            MktLog.d(TAG, "setVoipSettings(): VoIP settings:" + result_str + " Function:" + func + " Value:" + value);

            long settings = Long.valueOf(result_str);
            if (value) {
                settings |= func;
            } else {
                // XOR with all ones gives the complement of func, so only that bit is cleared.
                // Example: 119 (1+2+4+16+32+64) with func 4 becomes 115.
                settings &= (0xffffffffffffffffL ^ func);
            }

            result_str = Long.toString(settings);
            updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "VOIP_SETTINGS", result_str);

            // The trace re-reads VOIP_SETTINGS from the provider, so it shows what was actually
            // stored.
            MktLog.d(TAG, "setVoipSettings: VoIP settings:" + result_str + " details:" + voipGetCurrentVoipSettingsStatesTrace(ctx));
        }
    }

    public static void setVoipSwitchedOn_UserVoip(Context ctx, boolean value) {
        MktLog.d(TAG, "setVoipSwitchedOn_UserVoip(" + value + ")...");

        // The broadcast below carries isVoipOn and is sent after this call, whether or not
        // setVoipSettings stored anything.
        setVoipSettings(ctx, value, 1L);

        Intent intentOn = new Intent("com.ringcentralapp.android.intent.action.VoIPCallingChange");
        intentOn.putExtra("isVoipOn", value);
        ctx.sendBroadcast(intentOn);
    }

    /**
     * Sends a VoIP configuration change notification for the user VoIP, 3G/4G and incoming calls flags
     * without storing the setting.
     * @param value - configuration status
     */
    public static void setEnableSipVoIPSetting(Context ctx, boolean value) {
        // Builds a change mask without storing anything. Bit 1 is set when the stored user VoIP
        // flag differs from value, and bits 4 and 8 whenever the 3G/4G or incoming-calls flags are
        // currently on. Example: user VoIP off, value true, 3G/4G on, incoming off gives mask 5
        // (1|4).
        long voipConfigurationStateChanged = 0;
        if (isVoipSwitchedOn_UserVoip(ctx) != value) {
            voipConfigurationStateChanged |= 1L;
        }
        if (isVoipSwitchedOn_User3g4g(ctx)) {
            voipConfigurationStateChanged |= 4L;
        }
        if (isVoipSwitchedOn_UserIncomingCalls(ctx)) {
            voipConfigurationStateChanged |= 8L;
        }
        // An empty mask sends no notification.
        if (voipConfigurationStateChanged > 0) {
            voipSettingsChangedNotification(ctx, voipConfigurationStateChanged);
        }
    }

    /**
     * The only difference from setVoipSwitchedOn_UserVoip is no automatic sending of notification to application.<br/>
     * All notifications should be sent manually. 
     * @param value - configuration status
     */
    public static void setVoipSwitchedOn_UserVoip2(Context ctx, boolean value) {
        // Stores bit 1 only. Callers send any notification themselves, for example through
        // voipSettingsChangedNotification.
        MktLog.d(TAG, "setVoipSwitchedOn_UserVoip2(" + value + ")...");
        setVoipSettings(ctx, value, 1L);
    }

    public static void setVoipSwitchedOn_UserWifi(Context ctx, boolean value) {
        MktLog.d(TAG, "setVoipSwitchedOn_UserWifi(" + value + ")...");

        // Stores bit 2 and sends no notification.
        setVoipSettings(ctx, value, 2L);
    }

    // Special methods
    public static void setVoipSwitchedOn_User3g4g(Context ctx, boolean value, boolean notifyNeeded) {
        // Always stores bit 4. When notifyNeeded is set it notifies with mask 4, even if the
        // stored value did not change.
        MktLog.d(TAG, "setVoipSwitchedOn_User3g4g(" + value + ")...");

        setVoipSettings(ctx, value, 4L);

        long voipConfigurationStateChanged = 4L;
        if (notifyNeeded) {
            MktLog.w(TAG, "setVoipSwitchedOn_User3g4g: User3g4g flags changed notification sent");
            voipSettingsChangedNotification(ctx, voipConfigurationStateChanged);
        }
    }

    public static void setVoipSwitchedOn_User3g4g(Context ctx, boolean value) {
        // Delegates with notifyNeeded false, so it never notifies.
        setVoipSwitchedOn_User3g4g(ctx, value, false);
    }

    public static void setVoipSwitchedOn_UserIncomingCalls(Context ctx, boolean value) {
        MktLog.d(TAG, "setVoipSwitchedOn_UserIncomingCalls(" + value + ")...");

        // Stores bit 8 and sends no notification.
        setVoipSettings(ctx, value, 8L);
    }

    public static void setVoipSwitchedOn_UserHDVoice(Context ctx, boolean value) {
        MktLog.d(TAG, "setVoipSwitchedOn_UserHDVoice(" + value + ")...");

        // Stores bit 128, the user HD voice flag that checkIsHDVoiceEnabled consults.
        setVoipSettings(ctx, value, 128L);
    }

    // Stores the Environment and Account flags; notifies only when a flag changed and notifyNeeded is set.
    public static void setVoipEnabled_Env_Acc(
            Context ctx,
            boolean isEnvEnable,
            boolean isAccountEnable,
            boolean notifyNeeded) {

        // Each desired flag is compared with the stored bit, so nothing is written or logged when
        // both already match.
        boolean isEnvChanged = (isEnvEnable != isVoipEnabled_Env(ctx));
        boolean isAccChanged = (isAccountEnable != isVoipEnabled_Acc(ctx));

        if (isEnvChanged || isAccChanged) {
            MktLog.i(TAG, "setVoipEnabled_Env_Acc: Env(" + isEnvEnable + ") Acc(" + isAccountEnable
                    + ") notify(" + notifyNeeded + ")");

            // Collects only the bits that changed. For example, a changed Env with an unchanged
            // Acc gives mask 32.
            long voipConfigurationStateChanged = 0;

            if (isEnvChanged) {
                MktLog.w(TAG, "setVoipEnabled_Env_Acc: Env flag changed (" + isEnvEnable + ")");

                setVoipSettings(ctx, isEnvEnable, 32L);

                voipConfigurationStateChanged |= 32L;
            }

            if (isAccChanged) {
                MktLog.w(TAG, "setVoipEnabled_Env_Acc: Acc flag changed (" + isAccountEnable + ")");

                // setVoipSettings re-reads the mask each time, so this write builds on the Env
                // change stored just above.
                setVoipSettings(ctx, isAccountEnable, 64L);

                voipConfigurationStateChanged |= 64L;
            }

            if (notifyNeeded) {
                MktLog.w(TAG, "setVoipEnabled_Env_Acc: Env/Acc flags changed notification sent");
                voipSettingsChangedNotification(ctx, voipConfigurationStateChanged);
            }
        }
    }

    public static void setVoipEnabled_SipFlagHttpReg(Context ctx, boolean isEnable) {
        QaLog.i(TAG, "setVoipEnabled_SipFlagHttpReg(" + isEnable + ")...");

        // Stores bit 16 and sends no notification.
        setVoipSettings(ctx, isEnable, 16L);
    }

    public static final String voipGetCurrentVoipSettingsStatesTrace(Context ctx) {
        // Falls back to RCMConfig.VOIP_DEFAULT_SETTINGS when nothing is stored, or when the read
        // or parse throws, since the Throwable is caught and logged.
        long currentVoipSettings = RCMConfig.VOIP_DEFAULT_SETTINGS;
        try {
            String result_str = simpleQueryWithMailboxId(ctx, "account_info", "VOIP_SETTINGS");
            if (!TextUtils.isEmpty(result_str)) {
                currentVoipSettings = Long.valueOf(result_str);
            }
        } catch (Throwable t) {
            MktLog.e(TAG, "voipGetCurrentVoipSettingsStatesTrace error: " + t.toString());
        }

        // The text lists seven bits in fixed order with (1) or (0), for example
        // "CurrentVoIPSettings: Env(1) Acc(1) SipFlagHttpReg(0) ...". Bit 128 is not included.
        StringBuffer sb = new StringBuffer("CurrentVoIPSettings:");

        sb.append(" Env");
        sb.append(getFlagStateAsString(currentVoipSettings, 32L));

        sb.append(" Acc");
        sb.append(getFlagStateAsString(currentVoipSettings, 64L));

        sb.append(" SipFlagHttpReg");
        sb.append(getFlagStateAsString(currentVoipSettings, 16L));

        sb.append(" UserVoIP");
        sb.append(getFlagStateAsString(currentVoipSettings, 1L));

        sb.append(" UserWiFi");
        sb.append(getFlagStateAsString(currentVoipSettings, 2L));

        sb.append(" User3g4g");
        sb.append(getFlagStateAsString(currentVoipSettings, 4L));

        sb.append(" UserIncoming");
        sb.append(getFlagStateAsString(currentVoipSettings, 8L));

        return sb.toString();
    }

    private static final String getFlagStateAsString(long currentVoipSettings, long flag) {
        // For example, settings 48 and flag 32 give "(1)"; settings 48 and flag 64 give "(0)".
        return ((currentVoipSettings & flag) != 0) ? "(1)" : "(0)";
    }

    /**
     * Broadcasts the changed VoIP configuration flags.
     * @param flags - bit flags which defines what fields were changed in the configuration
     */
    public static void voipSettingsChangedNotification(Context ctx, long flags) {
        // The bit names are built only for the log line. The broadcast carries the raw mask as a
        // long extra. Bit 128 has no name in the list but is still passed in the extra.
        StringBuffer sb = new StringBuffer("ChangedVoIPFlags:");
        if ((flags & 32L) != 0) {
            sb.append(" Env");
        }
        if ((flags & 64L) != 0) {
            sb.append(" Acc");
        }
        if ((flags & 16L) != 0) {
            sb.append(" SipFlagHttpReg");
        }
        if ((flags & 1L) != 0) {
            sb.append(" UserVoIP");
        }
        if ((flags & 2L) != 0) {
            sb.append(" UserWiFi");
        }
        if ((flags & 4L) != 0) {
            sb.append(" User3g4g");
        }
        if ((flags & 8L) != 0) {
            sb.append(" UserIncoming");
        }
        
        MktLog.i(TAG, "voipSettingsChangedNotification(" + flags + ": " + sb.toString() + "; " + voipGetCurrentVoipSettingsStatesTrace(ctx));

        try {
            Intent iVoipConfigurationChanged = new Intent("com.ringcentralapp.android.intent.action.VOIP_CONFIGURATION_CHANGED");
            iVoipConfigurationChanged.putExtra("com.ringcentralapp.android.intent.extra.VOIP_CONF_STATE_CHANGED", flags);
            // Sent with a permission argument, so only receivers holding that permission get it.
            // Any Throwable from building or sending it is logged, not rethrown.
            ctx.sendBroadcast(iVoipConfigurationChanged, "com.ringcentralapp.android.INTERNAL_PERMISSION");
        } catch (Throwable t) {
            MktLog.e(TAG, "voipSettingsChangedNotification error: " + t.toString(), t);
        }
    }

    public static boolean getPollingState(Context ctx) {
        // An absent value defaults to 1, so polling reads as on until "0" is stored.
        return 1 == simpleQueryWithMailboxIdInt(ctx, "account_info", "RCM_POLLING_STATE", 1);
    }

    public static void setPollingState(Context ctx, boolean pollingState) {
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RCM_POLLING_STATE", pollingState ? "1" : "0");
    }

    public static void setLastMessageSentTime(Context ctx, long interval) {
        // Despite the parameter name, the value is stored verbatim as a decimal string in
        // account_info for the current mailbox. The matching getter returns 0 when it is absent.
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RCM_LAST_MESSAGE_SENT", String.valueOf(interval));
    }

    public static long getLastMessageSentTime(Context ctx) {
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "RCM_LAST_MESSAGE_SENT", 0);
    }

    public static void setLastPollTime(Context ctx, long interval) {
        // The poll-time setters from here to setLastApiVersionPollTime share this pattern: update
        // the current mailbox's row, or insert one when none matched.
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RCM_LAST_POLL_TIME", String.valueOf(interval));
    }

    public static long getLastPollTime(Context ctx) {
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "RCM_LAST_POLL_TIME", 0);
    }

    public static long getCallLogLastPollTime(Context ctx) {
        // The poll-time getters here return 0 when nothing is stored or no current mailbox is set.
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "RCM_LAST_CALL_LOG_POLL_TIME", 0);
    }

    public static long getAdminCallLogLastPollTime(Context ctx) {
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "RCM_LAST_REST_ADMIN_CALL_LOG_POLL_TIME", 0);
    }

    public static void setCallLogLastPollTime(Context ctx, long interval) {
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RCM_LAST_CALL_LOG_POLL_TIME", String.valueOf(interval));
    }

    public static void setAdminCallLogLastPollTime(Context ctx, long interval) {
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RCM_LAST_REST_ADMIN_CALL_LOG_POLL_TIME", String.valueOf(interval));
    }

    public static void setLastAccountPollTime(Context ctx, long interval) {
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RCM_LAST_ACCOUNT_POLL_TIME", String.valueOf(interval));
    }

    public static void setLastAccountAPIPollTime(Context ctx, long interval) {
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RCM_LAST_ACCOUNT_API_POLL_TIME", String.valueOf(interval));
    }

    public static void setLastConferencePollTime(Context ctx, long interval) {
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RCM_LAST_CONFERENCE_POLL_TIME", String.valueOf(interval));
    }

    public static void setLastApiVersionPollTime(Context ctx, long interval) {
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RCM_LAST_API_VERSION_POLL_TIME", String.valueOf(interval));
    }

    public static long getLastAccountPollTime(Context ctx) {
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "RCM_LAST_ACCOUNT_POLL_TIME", 0);
    }

    public static long getLastAccountAPIPollTime(Context ctx) {
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "RCM_LAST_ACCOUNT_API_POLL_TIME", 0);
    }

    public static long getLastConferencePollTime(Context ctx) {
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "RCM_LAST_CONFERENCE_POLL_TIME", 0);
    }

    public static long getLastApiVersionTime(Context ctx) {
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "RCM_LAST_API_VERSION_POLL_TIME", 0);
    }

    /**
     * Unlike the setters above, the REST poll-time setters target the mailboxId argument rather
     * than the current mailbox. They log the value with a readable time label from DateUtils.
     */
    public static void setLastRestServiceInfoPollTime(
    		Context ctx,
    		long interval,
    		long mailboxId) {
        MktLog.d(TAG + POLL_DEBUG,
        		"setLastRestServiceInfoPollTime: "
			            + interval
			            + " (" + DateUtils.getTimeLabel(interval)+ ")");
        updateOrInsertSingleValueByMailboxId(ctx, mailboxId, "account_info", "RCM_LAST_REST_SERVICE_INFO_POLL_TIME", String.valueOf(interval));
    }

    public static long getLastRestServiceInfoPollTime(Context ctx, long mailboxId) {
        // Reads for the given mailboxId and defaults to 0. There is no mailbox-0 guard, unlike the
        // current-mailbox getters.
        return simpleQueryLong(ctx, "account_info", "RCM_LAST_REST_SERVICE_INFO_POLL_TIME", mailboxId, 0);
    }

    public static void setLastRestPhoneNumbersPollTime(
    		Context ctx,
    		long interval,
    		long mailboxId) {
    	MktLog.d(TAG + POLL_DEBUG,
    			"setLastRestPhoneNumbersPollTime: "
			            + interval
			            + " (" + DateUtils.getTimeLabel(interval)+ ")");
        // Update-or-insert for the explicit mailbox.
        updateOrInsertSingleValueByMailboxId(ctx, mailboxId, "account_info", "RCM_LAST_REST_PHONE_NUMBERS_POLL_TIME", String.valueOf(interval));
    }

    public static long getLastRestPhoneNumbersPollTime(Context ctx,long mailboxId) {
        // Returns 0 when nothing has been stored for that mailbox.
        return simpleQueryLong(ctx, "account_info", "RCM_LAST_REST_PHONE_NUMBERS_POLL_TIME", mailboxId, 0);
    }

    public static void setLastRestSpecialNumbersPollTime(
    		Context ctx,
    		long interval,
    		long mailboxId) {
    	MktLog.d(TAG + POLL_DEBUG,
    			"setLastRestPhoneNumbersPollTime: "
			            + interval
			            + " (" + DateUtils.getTimeLabel(interval)+ ")");
        // Stored in its own column, RCM_LAST_REST_SPECIAL_NUMBERS_POLL_TIME, for the given
        // mailbox.
        updateOrInsertSingleValueByMailboxId(ctx, mailboxId, "account_info", "RCM_LAST_REST_SPECIAL_NUMBERS_POLL_TIME", String.valueOf(interval));
    }

    public static long getLastRestSpecialNumbersPollTime(Context ctx,long mailboxId) {
        // Returns 0 when nothing has been stored for that mailbox.
        return simpleQueryLong(ctx, "account_info", "RCM_LAST_REST_SPECIAL_NUMBERS_POLL_TIME", mailboxId, 0);
    }

    public static void setLastRestExtensionListPollTime(
    		Context ctx,
    		long interval,
    		long mailboxId) {
    	MktLog.d(TAG + POLL_DEBUG,
    			"setLastRestExtensionListPollTime: "
			            + interval
			            + " (" + DateUtils.getTimeLabel(interval)+ ")");
        // Update-or-insert for the explicit mailbox.
        updateOrInsertSingleValueByMailboxId(ctx, mailboxId, "account_info", "RCM_LAST_REST_EXTENSION_LIST_POLL_TIME", String.valueOf(interval));
    }

    public static long getLastRestExtensionListPollTime(Context ctx, long mailboxId) {
        // Returns 0 when nothing has been stored for that mailbox.
        return simpleQueryLong(ctx, "account_info", "RCM_LAST_REST_EXTENSION_LIST_POLL_TIME", mailboxId, 0);
    }

    /**
     * Counts special_number rows for the given mailbox. A null cursor yields false, and the cursor
     * is closed once counted.
     */
    public static boolean hasSpecialNumbers(Context ctx, long mailboxId) {
        boolean result = false;
        ContentResolver resolver = ctx.getContentResolver();
        String[] projection = {
                "_id",
                "mailboxId"
        };
        Cursor cur = resolver.query(
                UriHelper.getUri("special_number", mailboxId),
                projection, null, null, null);
        if (cur != null) {
            final int count = cur.getCount();
            MktLog.v(TAG, ".SpecialNumberTable: mailboxId:" + mailboxId + "; count:" + count);
            cur.close();
            result = count > 0;
        }
        return result;
    }

    public static void setLastRestBlockedNumbersPollTime(
    		Context ctx,
    		long interval,
    		long mailboxId) {
    	MktLog.d(TAG + POLL_DEBUG,
    			"setLastRestBlockedNumbersPollTime: "
			            + interval
			            + " (" + DateUtils.getTimeLabel(interval)+ ")");
        // Update-or-insert for the explicit mailbox.
        updateOrInsertSingleValueByMailboxId(ctx, mailboxId, "account_info", "RCM_LAST_REST_BLOCKED_NUMBERS_POLL_TIME", String.valueOf(interval));
    }

    public static long getLastRestBlockedNumbersPollTime(Context ctx, long mailboxId) {
        // Returns 0 when nothing has been stored for that mailbox.
        return simpleQueryLong(ctx, "account_info", "RCM_LAST_REST_BLOCKED_NUMBERS_POLL_TIME", mailboxId, 0);
    }

    public static void setLastRestCallFlipPollTime(
    		Context ctx,
    		long interval,
    		long mailboxId) {
    	MktLog.d(TAG + POLL_DEBUG,
    			"setLastRestCallFlipPollTime: "
			            + interval
			            + " (" + DateUtils.getTimeLabel(interval)+ ")");
        // Update-or-insert for the explicit mailbox.
        updateOrInsertSingleValueByMailboxId(ctx, mailboxId, "account_info", "RCM_LAST_REST_CALL_FLIP_POLL_TIME", String.valueOf(interval));
    }

    public static long getLastRestCallFlipPollTime(Context ctx,long mailboxId) {
        // Returns 0 when nothing has been stored for that mailbox.
        return simpleQueryLong(ctx, "account_info", "RCM_LAST_REST_CALL_FLIP_POLL_TIME", mailboxId, 0);
    }

    // SIP public ID
    public synchronized static String getUriSipProvider(Context ctx) {
        // The synchronized SIP getters and setters lock on the class object, so they are
        // serialized against one another but not against the unsynchronized helpers they call.
        return simpleQueryWithMailboxId(ctx, "account_info", "URI_SIP_PROVIDER");
    }

    public synchronized static void setUriSipProvider(Context ctx, String val) {
        // Null or blank input is ignored, so the stored value is kept. Accepted values are stored
        // trimmed.
        if (val != null && val.trim().length() != 0) {
            updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "URI_SIP_PROVIDER", val.trim());
        }
    }

    // SIP outbound proxy
    public synchronized static String getUriSipOutboundProxy(Context ctx) {
        return simpleQueryWithMailboxId(ctx, "account_info", "URI_SIP_OUT_BOUND_PROXY");
    }

    public synchronized static void setUriSipOutboundProxy(Context ctx, String val) {
        // Same rule as the provider URI: blank input is ignored and values are trimmed.
        if (val != null && val.trim().length() != 0) {
            updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "URI_SIP_OUT_BOUND_PROXY", val.trim());
        }
    }

    // SIP transport type
    public synchronized static String getSipTransportType(Context ctx) {
        return simpleQueryWithMailboxId(ctx, "account_info", "TRANSPORT_TYPE");
    }

    public synchronized static void setSipTransportType(Context ctx, String val) {
        // Same rule: blank input is ignored and values are trimmed.
        if (val != null && val.trim().length() != 0) {
            updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "TRANSPORT_TYPE", val.trim());
        }
    }

    // ================================= codec ============================
    
    public static boolean isAccountHasHDVoice(Context ctx) {
        // Asks only whether the account feature is on for the current mailbox; the user's HD voice
        // bit is not consulted.
        long mailbox_id = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        boolean value = isHDVoiceFeatureEnabled(ctx, mailbox_id);
        return value;
    }

    /**
     * Prepends G722 only when both the account HD voice feature and user bit 128 are on; otherwise
     * the input array is returned unchanged. Example: [PCMU, OPUS] becomes [G722, PCMU, OPUS].
     */
    private static Codec[] checkIsHDVoiceEnabled(Context ctx, Codec[] codec) {
        long mailbox_id = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        boolean isAccountHasHDVoice = isHDVoiceFeatureEnabled(ctx, mailbox_id);
        boolean isHDVoipEnabled = isVoipSwitchedOn_HDVoice(ctx);
        Codec[] codecs = codec;
        if (isAccountHasHDVoice && isHDVoipEnabled) {
            // G722 goes first, followed by the given codecs
            codecs = Arrays.copyOf(codec, codec.length + 1);
            codecs[0] = Codec.G722;
            for (int i = 1; i < codecs.length; i++) {
                codecs[i] = codec[i - 1];
            }
        }
        return codecs;
    }

    /**
     * Reads the four priorities from the first device_attrib row and keeps only codecs with a
     * non-zero priority, then sorts them with CodecInfoComparator. When no row is found or
     * anything throws, the band's defaults are returned instead. Wideband results may then gain
     * G722 in front.
     */
    public static Codec[] getCodec(Context ctx, boolean isWideBand) {
        Codec[] codec = new Codec[6];

        String[] projection =
                isWideBand ? GET_WIDEBAND_CODEC_PROJECTION : GET_NARROWBAND_CODEC_PROJECTION;
        int idx = 0;
        Cursor c = null;
        boolean success = false;
        try {
            c = ctx.getContentResolver()
                    .query(UriHelper.getUri("device_attrib"),
                            projection, null,
                            null, null);
            if (null != c && c.moveToFirst()) {
                int priority;
                // setCurrentPriority is called on the shared Codec constants, so the priority set
                // here is seen by every other holder of the same constant.
                if (0 != (priority = c.getInt(0))) {
                    codec[idx++] = Codec.iLBC;
                    codec[idx - 1].setCurrentPriority(priority);
                }
                if (0 != c.getInt(1)) {
                    codec[idx++] = Codec.PCMU;
                    codec[idx - 1].setCurrentPriority(c.getInt(1));
                }
                if (0 != c.getInt(2)) {
                    codec[idx++] = Codec.PCMA;
                    codec[idx - 1].setCurrentPriority(c.getInt(2));
                }
                if (0 != c.getInt(3)) {
                    codec[idx++] = Codec.OPUS;
                    codec[idx - 1].setCurrentPriority(c.getInt(3));
                }
                // Trims the array to the codecs actually added. Example: priorities iLBC 0, PCMU
                // 2, PCMA 0, OPUS 1 leave [PCMU, OPUS] before sorting.
                codec = Arrays.copyOf(codec, idx);
                success = true;
            }
        } catch (Throwable t) {
            MktLog.e(TAG, "getCodec() failed: " + t.getMessage());
        }
        // Closed outside the try, so the cursor is also released when reading it threw.
        if (c != null) {
            c.close();
        }
        if (success) {
            Arrays.sort(codec, new Codec.CodecInfoComparator());
        } else {
            MktLog.e(TAG, "getCodec() failed: return defaults");
            codec = isWideBand ? Codec.getDefaultsForWideBand() : Codec.getDefaultsForNarrowBand();
        }
        if (isWideBand) {
            codec = checkIsHDVoiceEnabled(ctx, codec);
        }
        return codec;
    }

    // Returns codecs without G722.
    public static Codec[] getLocalCodec(Context ctx, boolean isWideBand) {
        // Unlike getCodec, all four codecs are kept even when a priority is 0, and G722 is never
        // added.
        Codec[] codec = new Codec[4]; // iLBC, PCMU, PCMA, OPUS

        String[] projection =
                isWideBand ? GET_WIDEBAND_CODEC_PROJECTION : GET_NARROWBAND_CODEC_PROJECTION;
        Cursor c = null;
        boolean success = false;
        try {
            c = ctx.getContentResolver()
                    .query(UriHelper.getUri("device_attrib"),
                            projection, null,
                            null, null);
            if (null != c && c.moveToFirst()) {
                codec[0] = Codec.iLBC;
                codec[0].setCurrentPriority(c.getInt(0));
                codec[1] = Codec.PCMU;
                codec[1].setCurrentPriority(c.getInt(1));
                codec[2] = Codec.PCMA;
                codec[2].setCurrentPriority(c.getInt(2));
                codec[3] = Codec.OPUS;
                codec[3].setCurrentPriority(c.getInt(3));
                // All four slots are filled only after a row was read, so success guarantees that
                // the sort sees no null entries.
                success = true;
            }
        } catch (Throwable t) {
            MktLog.e(TAG, "getCodec() failed: " + t.getMessage());
        }
        if (c != null) {
            c.close();
        }
        if (success) {
            Arrays.sort(codec, new Codec.CodecInfoComparator());
        } else {
            MktLog.e(TAG, "getCodec() failed: return defaults");
            codec = isWideBand ? Codec.getDefaultsForWideBand() : Codec.getDefaultsForNarrowBand();
        }
        return codec;
    }

    public static void setPriorityForCodec(Context ctx, Codec codec, boolean isWideband) {

        if (codec == null || codec == null) {
            MktLog.w(TAG, "setPriorityForCodec:null");
            return;
        }

        MktLog.d(TAG, "setPriorityForCodec codec:"
                + codec.getTitle()
                + ", prio:"
                + codec.getCurrentPriority()
                + " for "
                + (isWideband ? "wide-band" : "narrow-band"));

        String codecPrioField_str = null;
        // Only iLBC, PCMU, PCMA and OPUS map to a column. Any other codec, such as G722, is logged
        // and ignored.
        if (codec.equals(Codec.iLBC)) {
            codecPrioField_str = isWideband ? "wb_ilbc_prio" : "nb_ilbc_prio";
        } else if (codec.equals(Codec.PCMU)) {
            codecPrioField_str = isWideband ? "wb_pcmu_prio" : "nb_pcmu_prio";
        } else if (codec.equals(Codec.PCMA)) {
            codecPrioField_str = isWideband ? "wb_pcma_prio" : "nb_pcma_prio";
        } else if (codec.equals(Codec.OPUS)) {
            codecPrioField_str = isWideband ? "wb_opus_prio" : "nb_opus_prio";
        } else {
            MktLog.w(TAG, "setPriorityForCodec : no codec to be set");
            return;
        }

        // Written without a where clause, so every device_attrib row gets the new priority.
        updateSingleValue(ctx, "device_attrib", codecPrioField_str, String.valueOf(codec.getCurrentPriority()), null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isNeedToIncludeEDGEintoMobVoIP(Context ctx) {
        // Disabled when nothing is stored. Any non-zero number enables it.
        String value_str = simpleQuery(ctx, "device_attrib", "edge_incl_mob_voip");
        boolean value = false; // disabled by default
        if (!TextUtils.isEmpty(value_str)) {
            value = Integer.valueOf(value_str) == 0 ? false : true;
        }

        return value;
    }

    public static void includeEDGEintoMobVoIP(Context ctx, boolean value) {
        MktLog.d(TAG, "includeEDGEintoMobVoIP(): " + value);
        final String enabled = value ? "1" : "0";
        updateSingleValue(ctx, "device_attrib", "edge_incl_mob_voip", String.valueOf(enabled), null);
    }

    public static boolean isAlwaysCPULockForSIPstack(Context ctx) {
        // Disabled when nothing is stored. Any non-zero number enables it.
        String value_str = simpleQuery(ctx, "device_attrib", "always_partial_lock_for_stack");
        boolean value = false; // disabled by default
        if (!TextUtils.isEmpty(value_str)) {
            value = Integer.valueOf(value_str) == 0 ? false : true;
        }

        return value;
    }

    public static void setAlwaysCPULockForSIPstack(Context ctx, boolean value) {
        MktLog.d(TAG, "setAlwaysCPULockForSIPstack(): " + value);
        final String enabled = value ? "1" : "0";
        updateSingleValue(ctx, "device_attrib", "always_partial_lock_for_stack", String.valueOf(enabled), null);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static List<CallLogPOJO> getCallLogs(Context ctx, long mailbox_id, int type) {
        // Loads the call log rows of one mailbox and folder, newest first by REST_CSYNC_START,
        // skipping rows with HAS_MORE_RECORD_ITEM set. Each row becomes a CallLogPOJO marked KEEP.
        // The result is an empty list, never null, when the cursor is null or empty.
        ContentResolver resolver = ctx.getContentResolver();

        String[] projection = {
                "_id",
                "mailboxId",
                "RCM_FOLDER",

                "REST_CSYNC_DURATION",
                "REST_CSYNC_DIRECTION",
                "REST_CSYNC_ACTION",
                "REST_CSYNC_FROM_NAME",
                "REST_CSYNC_FROM_PHONE",
                "CSYNC_LOCATION",
                "CSYNC_PIN",
                "CSYNC_RECORD_ID",
                "REST_CSYNC_START",
                "REST_CSYNC_RESULT",
                "REST_CSYNC_TO_NAME",
                "REST_CSYNC_TO_PHONE"
        };

        
        // type is an int, so concatenating it can only add a number to the clause.
        String where = "(RCM_FOLDER=" + type + ")"
        + " AND " + "(HAS_MORE_RECORD_ITEM = 0)";

        Cursor cursor = resolver.query(
                UriHelper.getUri("call_log", mailbox_id),
                projection,
                where,
                null,
                "REST_CSYNC_START DESC");

        ArrayList<CallLogPOJO> call_log = new ArrayList<CallLogPOJO>();

        if (null != cursor) {
            if (cursor.moveToFirst()) {
                do {
                    CallLogPOJO pojo_i = new CallLogPOJO();
                    // Column indexes are looked up by name on every row, so the projection order
                    // does not matter here.
                    pojo_i.recordDbId = cursor.getLong(cursor.getColumnIndex("_id"));

                    pojo_i.setCallDirection(cursor.getInt(cursor.getColumnIndex("REST_CSYNC_DIRECTION")));
                    pojo_i.setCallAction(cursor.getInt(cursor.getColumnIndex("REST_CSYNC_ACTION")));
                    pojo_i.setFromName(cursor.getString(cursor.getColumnIndex("REST_CSYNC_FROM_NAME")));
                    pojo_i.setFromPhone(cursor.getString(cursor.getColumnIndex("REST_CSYNC_FROM_PHONE")));
                    
                    pojo_i.setLength(cursor.getFloat(cursor.getColumnIndex("REST_CSYNC_DURATION")));
                    pojo_i.setLocation(cursor.getString(cursor.getColumnIndex("CSYNC_LOCATION")));
                    pojo_i.setPin(cursor.getString(cursor.getColumnIndex("CSYNC_PIN")));
                    pojo_i.setRecordId(cursor.getLong(cursor.getColumnIndex("CSYNC_RECORD_ID")));
                    pojo_i.setStart(cursor.getLong(cursor.getColumnIndex("REST_CSYNC_START")));
                    pojo_i.setStatus(cursor.getInt(cursor.getColumnIndex("REST_CSYNC_RESULT")));
                    pojo_i.setToName(cursor.getString(cursor.getColumnIndex("REST_CSYNC_TO_NAME")));
                    pojo_i.setToPhone(cursor.getString(cursor.getColumnIndex("REST_CSYNC_TO_PHONE")));

                    pojo_i.recordStatus = CallLogPOJO.Status.KEEP;

                    call_log.add(pojo_i);
                }while (cursor.moveToNext());
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return call_log;
    }

    public static int getRequestStatus(Context ctx, String requestedParam) {
        // requestedParam is used as the column name in sync_status. An absent value yields 0.
        String res = simpleQuery(ctx, "sync_status", requestedParam);
        return TextUtils.isEmpty(res) ? 0 : Integer.valueOf(res);
    }

    // First name of application user.
    public static String getAccountUserFirstName(Context ctx) {
        // Returns "" when no current mailbox is set or the name is empty.
        return simpleQueryWithMailboxId(ctx, "account_info", "FIRST_NAME");
    }

    // Last name of application user.
    public static String getAccountUserLastName(Context ctx) {
        return simpleQueryWithMailboxId(ctx, "account_info", "LAST_NAME");
    }

    public static String getAccountUserName(Context ctx, long mailboxId, boolean isNeededToCheckNull) {
        // Joins the trimmed first and last names with one space. Example: "  Ann " and "Lee" give
        // "Ann Lee"; null and "Lee" give "Lee" after the final trim. Any exception leaves the name
        // null. With isNeededToCheckNull, a null or empty result throws IllegalStateException.
        final Uri uri = UriHelper.getUri("account_info", mailboxId);
        String finalName = null;
        Cursor cursor = null;

        try {
            cursor = ctx.getContentResolver().query(uri, PROJECTION_GET_ACCOUNT_USER_NAME, null, null, null);

            if (null != cursor && cursor.moveToFirst()) {
                final String firstName = cursor.getString(0);
                final String lastName = cursor.getString(1);

                final StringBuffer sb = new StringBuffer();
                if (firstName != null) {
                    sb.append(firstName.trim());
                }
                // The space is added only when a last name exists. The trim below then removes it
                // again when there was no first name.
                if (lastName != null) {
                    sb.append(' ');
                    sb.append(lastName.trim());
                }
                finalName = sb.toString().trim();
            }
        } catch (Throwable t) {
            // do nothing
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (isNeededToCheckNull && (finalName == null || finalName.length() < 1)) {
            throw new IllegalStateException("No user name");
        }
        return finalName;
    }

    // Produce count of caller_ids for the current mailbox
    public static int getCallerIDsCount(Context ctx) {
        return getRecordsCount(ctx, "caller_ids", null);
    }

    public static int getFwNumbersCount(Context ctx) {
        // Counts rows by fetching their _id values for the current mailbox.
        return getRecordsCount(ctx, "fw_numbers", null);
    }

    public static int getExtensionsCount(Context ctx) {
        return getRecordsCount(ctx, "extensions", null);
    }

    public static int getCompanyFavoritesCount(Context ctx) {
        // Counts only the starred extension rows.
        return getRecordsCount(ctx, "extensions", "starred=1");
    }

    public static int getCompanyFavoritesMaxPosition(Context ctx) {
        // Asks the provider for MAX(sort) over the starred extension rows. It returns 0 when no
        // row comes back.
        return getMaxPosition(ctx, "extensions", new String[] {
                "MAX(sort)"
        }, "starred=1");
    }

    /**
     * ==============================================================================
     * Personal contacts favorites
     */
    public static int getPersonalFavoritesMaxPosition(Context ctx) {
        // Same MAX(sort) lookup over all personal favorites, with no filter.
        return getMaxPosition(ctx, "favorites",
                new String[] {
                    "MAX(sort)"
                },
                null);
    }

    public static int getPersonalFavoritesCount(Context ctx) {
        return getRecordsCount(ctx, "favorites", null);
    }

    // ================================= call_log ============================
    public static int getCallLogAllCount(Context context) {
        // Folder 0 and folder 1 counts below use the same HAS_MORE_RECORD_ITEM filter as
        // getCallLogs.
        return getRecordsCount(context, "call_log", "(RCM_FOLDER=0) AND (HAS_MORE_RECORD_ITEM=0)");
    }

    public static int getCallLogMissedCount(Context context) {
        return getRecordsCount(context, "call_log", "(RCM_FOLDER=1) AND (HAS_MORE_RECORD_ITEM=0)");
    }

    // ================================= messages ============================
    public static int getMessagesCount(Context ctx) {
        return getRecordsCount(ctx, "messages", null);
    }

    public static int getMessagesReadCount(Context ctx) {
        // Status 1 is counted as read and Status 0 as unread. The sync_status counts below use 2,
        // 1 and 0.
        return getRecordsCount(ctx, "messages", "Status=1");
    }

    public static int getMessagesUnreadCount(Context ctx) {
        return getRecordsCount(ctx, "messages", "Status=0");
    }

    public static int getMessagesLocallyDeletedCount(Context ctx) {
        return getRecordsCount(ctx, "messages", "locally_deleted=1");
    }

    public static int getMessagesLoadedCount(Context ctx) {
        return getRecordsCount(ctx, "messages", "sync_status=2");
    }

    public static int getMessagesLoadingCount(Context ctx) {
        return getRecordsCount(ctx, "messages", "sync_status=1");
    }

    public static int getMessagesNotLoadedCount(Context ctx) {
        return getRecordsCount(ctx, "messages", "sync_status=0");
    }

    // Save Instance ID for using during registration to HTTP push channel.
    public static void saveHttpRegInstanceId(Context ctx, String instanceId) {
        // Kept in SharedPreferences rather than the provider. Mode 0 is MODE_PRIVATE, and apply()
        // writes to disk asynchronously.
        if (DEBUG) {
            MktLog.i(TAG, "saveHttpRegInstanceId(" + instanceId + ")");
        }

        SharedPreferences preferences = ctx.getSharedPreferences("com.ringcentralapp.android.shared_preferences_instance_id_editor",
                0);
        preferences.edit().putString("com.ringcentralapp.android.shared_preferences_instance_id", instanceId).apply();
    }

    public static String getHttpRegInstanceId(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("com.ringcentralapp.android.shared_preferences_instance_id_editor",
                0);
        // Returns "" when no instance id has been saved.
        return preferences.getString("com.ringcentralapp.android.shared_preferences_instance_id", "");
    }

    public static long getHttpRegSipFlags(Context ctx) {
        // Defaults to 0 when no flags are stored.
        return simpleQueryWithMailboxIdLong(ctx, "account_info", "HTTP_REG_SIP_FLAGS", 0);
    }

    public static void setHttpRegSipFlags(Context ctx, long sipFlags) {
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "HTTP_REG_SIP_FLAGS", String.valueOf(sipFlags));
    }
    
    public static void setVoipUnavailable(Context ctx, boolean value) {
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "VOIP_UNAVAILABLE", String.valueOf((value) ? 1 : 0));
    }
    
    public static boolean getVoipUnavailable(Context ctx) {
        // Values above 0 mean true; zero, negative and absent mean false. Integer.parseInt throws
        // on non-numeric text.
        String r = simpleQueryWithMailboxId(ctx, "account_info", "VOIP_UNAVAILABLE");
        boolean booleanValue = false;
        if (!TextUtils.isEmpty(r)) {
            int i = Integer.parseInt(r);
            if (i>0) {
                booleanValue = true;
            } else {
                booleanValue = false;
            }
        }
        return booleanValue;
    }

    public static void setVoipCountryBlocking(Context ctx, boolean value) {
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "VOIP_COUNTRY_BLOCKING", String.valueOf((value) ? 1 : 0));
    }
    
    public static boolean getVoipCountryBlocking(Context ctx) {
        // Same parsing as getVoipUnavailable: only values above 0 read as true.
        String r = simpleQueryWithMailboxId(ctx, "account_info", "VOIP_COUNTRY_BLOCKING");
        boolean booleanValue = false;
        if (!TextUtils.isEmpty(r)) {
            int i = Integer.parseInt(r);
            if (i>0) {
                booleanValue = true;
            } else {
                booleanValue = false;
            }
        }
        return booleanValue;
    }

    // ============================ Internal methods ============================
    public static String simpleQueryWithMailboxId(Context ctx,
            String uri_path,
            String column) {

            // With no current mailbox (id 0) it returns "" without any query. The id comes from
            // CurrentUserSettings, not from the CURRENT_MAILBOX_ID cache.
            long mailbox_id = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
            if (mailbox_id == 0) {
                MktLog.d(TAG, "simpleQueryWithMailboxId(); mailboxId none.");
                return "";
            }

            Uri uri = UriHelper.getUri(uri_path, mailbox_id);
            return simpleQuery(ctx, uri, column, null);
    }

    public static String simpleQueryByMailboxId(Context ctx,
            long mailboxId,
            String uri_path,
            String column) {

            // Queries whatever mailboxId is given, including 0.
            Uri uri = UriHelper.getUri(uri_path, mailboxId);
            return simpleQuery(ctx, uri, column, null);
    }

    public static String simpleQuery(Context ctx, String uri_path, String column) {

        // Builds a URI without a mailbox segment.
        Uri uri = UriHelper.getUri(uri_path);
            return simpleQuery(ctx, uri, column, null);
    }

    /**
     * Returns the first row's column as a string. It returns "" for a null context, a null cursor,
     * no rows or a null cell, so it never returns null. Exceptions from the query propagate, and
     * the finally block closes the cursor on every path, including the early returns.
     */
    private static String simpleQuery(Context ctx, Uri uri, String column, String where) {
        if (ctx == null) {
            return "";
        }

        if (column != null && column.indexOf("password") >= 0) {
        }

        String result = null;

        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(
                    uri,
                    new String[] {column},
                    where,
                    null,
                    null);

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                    if (result == null) {
                        result = "";
                    }
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    private static long simpleQueryLong(
            Context ctx,
            String uriPath,
            String column,
            long mailbox_id,
            long defaultVal) {
        Uri uri = UriHelper.getUri(uriPath, mailbox_id);
        String res = simpleQuery(ctx, uri, column, null);
        // Long.valueOf throws NumberFormatException when the stored text is not a number.
        return TextUtils.isEmpty(res) ? defaultVal: Long.valueOf(res);
    }

    private static long simpleQueryWithMailboxIdLong(
            Context ctx,
            String uriPath,
            String column,
            long defaultVal) {
        String res = simpleQueryWithMailboxId(ctx, uriPath, column);
        // An empty result, including the no-current-mailbox case, maps to defaultVal.
        return TextUtils.isEmpty(res) ? defaultVal: Long.valueOf(res);
    }

    private static int simpleQueryWithMailboxIdInt(
            Context ctx,
            String uriPath,
            String column,
            int defaultVal) {
        String res = simpleQueryWithMailboxId(ctx, uriPath, column);
        // Integer.valueOf throws for non-numeric text or values outside the int range.
        return TextUtils.isEmpty(res) ? defaultVal: Integer.valueOf(res);
    }

    private static String simpleSelectionQueryWithMailboxId(
            Context ctx,
            String uriPath,
            String column,
            String selection) {
        // Unlike simpleQueryWithMailboxId, a current mailbox id of 0 is still queried.
        long mailbox_id = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        Uri uri = UriHelper.getUri(uriPath, mailbox_id);
        return simpleQuery(ctx, uri, column, selection);
    }

    public static void tryReconnectDatabaseIfNeeded(Context ctx) {
        Uri uri = UriHelper.getUri("control_reconnect_db_if_needed");
        // The returned value is discarded; only the provider's handling of a query on this control
        // URI matters.
        RCMProviderHelper.simpleQuery(ctx, uri, "not_used_stab_value", null);
    }

    public static int updateSingleValue(final Context ctx, final String uri_path, final String column,
            final String value, final String where_clause) {
        Uri uri = UriHelper.getUri(uri_path);
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Returns the number of rows changed. A null where_clause applies the value to every row
        // behind the URI.
        return ctx.getContentResolver().update(uri, values, where_clause, null);
    }

    public static int updateSingleValueWithMailboxId(Context ctx, String uri_path, String column, String value, String where_clause) {
        long mailbox_id = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        // The mailbox filter is placed first, and any caller clause is joined with AND. Example:
        // mailbox 7 and "x=1" give "mailboxId=7 AND x=1".
        String where_where = "mailboxId=" + mailbox_id;
        if (!TextUtils.isEmpty(where_clause)) {
            where_where += " AND " + where_clause;
        }

        return updateSingleValue(ctx, uri_path, column, value, where_where);
    }

    public static void updateOrInsertSingleValueWithMailboxId(
            Context ctx,
            String uri_path,
            String column,
            String value) {
        // Updates the current mailbox's row, and inserts a new row carrying mailboxId and the
        // value when the update changed no rows. Example: a first save for mailbox 7 finds no row,
        // so it inserts {mailboxId: 7, column: value}.
        long mailbox_id = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        String where_where = "mailboxId=" + mailbox_id;
        int rows_affected = updateSingleValue(ctx, uri_path, column, value, where_where);
        if (rows_affected <= 0) {
            insertSingleValueWithMailboxId(ctx, mailbox_id, uri_path, column, value);
        }
    }

    /**
     * The update targets the given mailboxId. The insert fallback tags the new row with the
     * mailboxId argument as well.
     */
    public static void updateOrInsertSingleValueByMailboxId(
            Context ctx,
            long mailboxId,
            String uriPath,
            String column,
            String value) {
        // Used by the REST poll-time setters and the service_extension_info feature setters, so
        // those values are keyed to the mailbox passed in.
        String where = "mailboxId=" + mailboxId;
        int rows_affected = updateSingleValue(ctx, uriPath, column, value, where);
        if (rows_affected <= 0) {
            insertSingleValueWithMailboxId(ctx, mailboxId, uriPath, column, value);
        }
    }

    // Insert key/value pair into the table with mailbox_id.
    private static void insertSingleValueWithMailboxId(Context ctx, long mailbox_id, String uri_path, String column, String value) {
        // Inserts through the URI without a mailbox segment; the owning mailbox is carried in the
        // mailboxId column.
        ContentValues values = new ContentValues();
        values.put("mailboxId", mailbox_id);
        values.put(column, value);
        ctx.getContentResolver().insert(UriHelper.getUri(uri_path), values);
    }
    
    private static void clearTableAndInsertEmptyRow(Context ctx, String uri_path) {
        ContentResolver resolver = ctx.getContentResolver();
        resolver.delete(UriHelper.getUri(uri_path), null, null);
        final ContentValues val = new ContentValues(1);
        val.putNull("_id");
        resolver.insert(UriHelper.getUri(uri_path), val);
    }

    /**
     * Counts by fetching the matching _id rows of the current mailbox. A null cursor gives 0.
     */
    private static int getRecordsCount(Context ctx, String uri_path, String where) {
        int count = 0;
        Cursor c = ctx.getContentResolver()
        .query(UriHelper.getUri(uri_path, CurrentUserSettings.getSettings(ctx).getCurrentMailboxId()), new String[] {
            "_id"
        }, where, null, null);

        if (null != c) {
            count = c.getCount();
        }
        
        if (c != null) 
        	c.close();

        return count;
    }

    private static int getMaxPosition(Context ctx, String uri_path, String[] columnName, String where) {
        Cursor c = ctx.getContentResolver()
                .query(UriHelper.getUri(uri_path, CurrentUserSettings.getSettings(ctx).getCurrentMailboxId()), columnName, where,
                        null, null);

        int result = 0;
        if (null != c && c.moveToFirst()) {
            // Reads the first column of the first row as an int.
            result = c.getInt(0);
            c.close();
        }

        return result;
    }

    // Message sync Status related section
    // Current messages loading status

    public static long getMessagesLastSync(Context ctx) {
        // An empty stored value makes Long.valueOf throw NumberFormatException, which is caught,
        // so missing and malformed values both return 0.
        long result = 0;
        final String state = simpleQueryWithMailboxId(ctx, "account_info", "RCM_MESSAGES_LAST_UPDATED_TIMESTAMP");
        try {
            if (state != null) {
                result = Long.valueOf(state);
            }
        } catch (NumberFormatException e) {
            MktLog.e(TAG, "getMessagesLastSync ");
        }

        return result;
    }

    public static void setMessagesLastSync(Context ctx, long value) {
        // We should initialize it first if there's no time before
        final String syncTime_str = String.valueOf(0 == value ? System.currentTimeMillis() : value);
        updateSingleValue(ctx, "account_info",
                "RCM_MESSAGES_LAST_UPDATED_TIMESTAMP",
                syncTime_str,
                null);
    }
    
    public static long getConversationLastSync(Context ctx, long conversationID) {
        long result = 0;
        // The conversation id is a long, so the built selection holds only a number. An empty or
        // malformed value returns 0.
        final String state = simpleSelectionQueryWithMailboxId(ctx, 
                "message_conversations", 
                "REST_local_syncTime",
                "RCM_conversationId=" + conversationID);
        try {
            if (!TextUtils.isEmpty(state)) {
                result = Long.valueOf(state);
            }
        } catch (NumberFormatException e) {
            MktLog.e(TAG, "getConversationLastSync " + e.toString());
        }

        return result;
    }

    public static long getMaxMsgCreateDateInLastSync(Context ctx) {
        long result = 0;
        // As in getMessagesLastSync, an empty value fails to parse and 0 is returned.
        final String state = simpleQueryWithMailboxId(ctx, "account_info", "RCM_TEXT_MESSAGES_MAX_ID_IN_LIST_SYNC");
        try {
            if (state != null) {
                result = Long.valueOf(state);
            }
        } catch (NumberFormatException e) {
            MktLog.e(TAG, "getMessagesLastSync ");
        }

        return result;
    }
    
    public static void setMaxMsgCreateDateInLastSync(Context ctx, long value) {
        // Updates every account_info row and inserts none.
        updateSingleValue(ctx, "account_info", "RCM_TEXT_MESSAGES_MAX_ID_IN_LIST_SYNC", String.valueOf(value), null);
    }

    public static int getMessagesVoiceUnreadCount(Context ctx) {
        // Types 1 and 2 are counted with the voicemail/fax clause, and 30 with the text/pager
        // clause.
        return getRecordsCount(ctx, "messages", getMessagesUnreadCountWhere(ctx, 1));
    }
    
    public static int getMessagesFaxUnreadCount(Context ctx) {
        return getRecordsCount(ctx, "messages", getMessagesUnreadCountWhere(ctx, 2));
    }

    public static int getMessagesTextUnreadCount(Context ctx) {
        return getRecordsCount(ctx, "messages", getMessagesUnreadCountWhere(ctx, 30));
    }
    
    /**
     * For type 1: "Status = 0 AND MsgType = 1 AND ( ( locally_deleted = 0 AND RCM_REST_API = 0 )
     * OR ( REST_availability = 0 AND RCM_REST_API = 1 ) )". Type 30 gives "Status = 0 AND MsgType
     * IN ( 10, 20) AND REST_availability = 0". Every other type throws IllegalArgumentException.
     */
    private static String getMessagesUnreadCountWhere(Context ctx, int msgType) {
        final StringBuilder sql = new StringBuilder();
        switch (msgType) {
            case 1:
            case 2: {                                                    // Voice mail or Fax
                return
                    sql.append("Status").append(" = ").append(0).append(" AND ")
                       .append("MsgType").append(" = ").append(msgType).append(" AND ")
                       .append("( ")
                           .append("( ").append("locally_deleted").append(" = ").append(0).append(" AND ")
                           .append("RCM_REST_API").append(" = 0 ")
                           .append(")").append(" OR ")
                           .append("( ")
                               .append("REST_availability").append(" = ").append(0)
                               .append(" AND ")
                               .append("RCM_REST_API").append(" = 1 ")
                           .append(")")
                       .append(")")
                       .toString();
                       
            }
            case 30: {                                              // SMS or Pager
                return
                    sql.append("Status").append(" = ").append(0).append(" AND ")
                       .append("MsgType").append(" IN ( ").append(10).append(", ")
                                                          .append(20).append(")").append(" AND ")
                       .append("REST_availability").append(" = ").append(0)
                       .toString();
            }
        }
        
        throw new IllegalArgumentException("Wrong Messages Type: " + msgType);
    }

    // Call log sync related section
    // Current call log loading status
    public static long getCallLogLastSync(Context ctx) {
        long result = 0;
        // As with the message timestamp, an empty or malformed value is caught and returns 0.
        final String state = simpleQueryWithMailboxId(ctx, "account_info", "RCM_CALL_LOG_LAST_UPDATED_TIMESTAMP");
        try {
            if (state != null) {
                result = Long.valueOf(state);
            }
        } catch (NumberFormatException e) {
            MktLog.e(TAG, "getCallLogLastSync " );
        }

        return result;
    }

    public static long getAdminCallLogLastSync(Context ctx) {
        long result = 0;
        // Same parsing and 0 fallback for the admin call log timestamp.
        final String state = simpleQueryWithMailboxId(ctx, "account_info", "RCM_ADMIN_CALL_LOG_LAST_UPDATED_TIMESTAMP");
        try {
            if (state != null) {
                result = Long.valueOf(state);
            }
        } catch (NumberFormatException e) {
            MktLog.e(TAG, "getAdminCallLogLastSync ");
        }

        return result;
    }

    public static void setCallLogLastSync(Context ctx, long value) {
        // We should initialize it first if there's no time before
        final String syncTime_str = String.valueOf(0 == value ? System.currentTimeMillis() : value);
        updateSingleValue(ctx, "account_info", "RCM_CALL_LOG_LAST_UPDATED_TIMESTAMP", syncTime_str, null);
    }

    public static void setAdminCallLogLastSync(Context ctx, long value) {
        // We should initialize it first if there's no time before
        final String syncTime_str = String.valueOf(0 == value ? System.currentTimeMillis() : value);
        updateSingleValue(ctx, "account_info", "RCM_ADMIN_CALL_LOG_LAST_UPDATED_TIMESTAMP", syncTime_str, null);
    }

    // Set of functions to get/set features attributes

    private static boolean isFeatureEnabled(Context ctx, long mailbox_id, String field_str) {
        // Reads a flag from service_extension_info for the given mailbox. Empty means false, and
        // any non-zero number means true.
        boolean isEnabled = false;
        String result_str = simpleQueryByMailboxId(
                ctx,
                mailbox_id,
                "service_extension_info",
                field_str);

        if (!TextUtils.isEmpty(result_str)) {
            isEnabled = Integer.valueOf(result_str) == 0 ? false : true;
        }
        return isEnabled;
    }

    private static void setFeatureEnabled(Context ctx, long mailbox_id, String field_str, boolean value) {
        // Stored as "1" or "0" for the given mailbox, inserting a row when none exists.
        updateOrInsertSingleValueByMailboxId(
                ctx,
                mailbox_id,
                "service_extension_info",
                field_str,
                value ? "1" : "0");
    }

    /**
     * Uses the same parsing as isFeatureEnabled on REST_IS_ADMIN, so a missing value means not an
     * admin.
     */
    public static boolean isAdminUser(Context ctx, long mailbox_id) {
        boolean isEnabled = false;
        final String field_str = "REST_IS_ADMIN";
        String result_str = simpleQueryByMailboxId(
                ctx,
                mailbox_id,
                "service_extension_info",
                field_str);

        if (!TextUtils.isEmpty(result_str)) {
            isEnabled = Integer.valueOf(result_str) == 0 ? false : true;
        }
        return isEnabled;
    }

    /**
     * Returns "" when the mailbox has no extension id stored.
     */
    public static String getExtensionId(Context ctx, long mailbox_id) {
        String result = simpleQueryByMailboxId(
                ctx,
                mailbox_id,
                "service_extension_info",
                "EXTENSION_INFO_ID");
        return result;
    }

    /**
     * Each is/set pair from here to the HD voice pair maps one feature to one
     * service_extension_info column through isFeatureEnabled and setFeatureEnabled.
     */
    public static boolean isSMSFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "SMS_ENABLED");
    }

    public static void setSMSFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "SMS_ENABLED", value);
    }

    public static boolean isSMSReceivingFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_SMSRECEIVING_ENABLED");
    }

    public static void setSMSReceivingFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_SMSRECEIVING_ENABLED", value);
    }

    public static boolean isPagerFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "PAGER_ENABLED");
    }

    public static void setPagerFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "PAGER_ENABLED", value);
    }

    public static boolean isPagerReceivingFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_PAGERRECEIVING_ENABLED");
    }

    public static void setPagerReceivingFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_PAGERRECEIVING_ENABLED", value);
    }

    public static boolean isSalesForceFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_SALES_FORCE_ENABLED");
    }

    public static void setSalesForceFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_SALES_FORCE_ENABLED", value);
    }

    public static boolean isIntercomFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_INTERCOM_ENABLED");
    }

    public static void setIntercomFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_INTERCOM_ENABLED", value);
    }

    public static boolean isPagingFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_PAGING_ENABLED");
    }

    public static void setPagingFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_PAGING_ENABLED", value);
    }

    public static boolean isPresenceFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "PRESENCE_ENABLED");
    }

    public static void setPresenceFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "PRESENCE_ENABLED", value);
    }

    public static boolean isRingOutFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "RINGOUT_ENABLED");
    }

    public static void setRingOutFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "RINGOUT_ENABLED", value);
    }

    public static boolean isInternationalCallingFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "INTERNATIONAL_CALLING_ENABLED");
    }

    public static void setInternationalCallingFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "INTERNATIONAL_CALLING_ENABLED", value);
    }

    public static boolean isDNDFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "DND_ENABLED");
    }

    public static void setDNDFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "DND_ENABLED", value);
    }

    public static boolean isFaxFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "FAX_ENABLED");
    }

    public static void setFaxFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "FAX_ENABLED", value);
    }

    public static boolean isFaxReceivingFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_FAXRECEIVING_ENABLED");
    }

    public static void setFaxReceivingFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_FAXRECEIVING_ENABLED", value);
    }

    public static boolean isVoicemailFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "VOICEMAIL_ENABLED");
    }

    public static void setVoicemailFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "VOICEMAIL_ENABLED", value);
    }

    public static boolean isVoipCallingFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "VOIPCALLING_ENABLED");
    }

    public static void setVoipCallingFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "VOIPCALLING_ENABLED", value);
    }

    public static boolean isConferencingFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "CONFERENCING_ENABLED");
    }

    public static void setConferencingFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "CONFERENCING_ENABLED", value);
    }

    public static boolean isVideoFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_VIDEO_ENABLED");
    }

    public static void setVideoFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_VIDEO_ENABLED", value);
    }

    public static boolean isFreeSoftPhoneLinesFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_FREESOFTPHONELINES_ENABLED");
    }

    public static void setFreeSoftPhoneLinesFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_FREESOFTPHONELINES_ENABLED", value);
    }

    public static boolean isHipaaComplianceFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_HIPAACOMPLIANCE_ENABLED");
    }

    public static void setHipaaComplianceFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_HIPAACOMPLIANCE_ENABLED", value);
    }

    public static boolean isCallParkFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_CALL_PARK_ENABLED");
    }

    public static void setCallParkFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_CALL_PARK_ENABLED", value);
    }

    public static boolean isCallRecordingFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_CALL_RECORDING_ENABLED");
    }

    public static void setCallRecordingFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_CALL_RECORDING_ENABLED", value);
    }

    public static boolean isCallForwardingFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_CALL_FORWARDING_ENABLED");
    }

    public static void setCallForwardingFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_CALL_FORWARDING_ENABLED", value);
    }

    public static boolean isReportFeatureEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "REST_REPORT_ENABLED");
    }

    public static void setReportFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_REPORT_ENABLED", value);
    }

    public static boolean isSingleExtensionModeEnabled(Context ctx, long mailbox_id) {
        return isFeatureEnabled(ctx, mailbox_id, "SINGLE_EXTENSION_MODE");
    }

    public static void setSingleExtensionModeEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "SINGLE_EXTENSION_MODE", value);
    }

    public static boolean isHDVoiceFeatureEnabled(Context ctx, long mailbox_id) {
        // Read together with user bit 128 by checkIsHDVoiceEnabled to decide whether G722 is
        // offered.
        return isFeatureEnabled(ctx, mailbox_id, "REST_HDVOICE_ENABLED");
    }

    public static void setHDVoiceFeatureEnabled(Context ctx, long mailbox_id, boolean value) {
        setFeatureEnabled(ctx, mailbox_id, "REST_HDVOICE_ENABLED", value);
    }

    public static void setDSCPEnabled(Context ctx, boolean value) {
        // Written without a mailbox filter, to every device_attrib row.
        updateSingleValue(ctx, "device_attrib", "dscp_enabled", value ? "1" : "0", null);
    }

    public static boolean isDSCPEnabled(Context ctx) {
        // Read through the mailbox-scoped path, so with no current mailbox (id 0) it returns false
        // without a query. Any non-zero stored value means enabled.
        String result_str = simpleQueryWithMailboxId(
                ctx,
                "device_attrib",
                "dscp_enabled");

        boolean isEnabled = !TextUtils.isEmpty(result_str) && Integer.valueOf(result_str) != 0;

        return isEnabled;
    }

    public static void setSIPTLSCert(Context ctx, String certName) {
        // Written to every device_attrib row.
        updateSingleValue(ctx, "device_attrib", "sip_tls_cert", certName, null);
    }

    public static String getSIPTLSCert(Context ctx) {
        // Returns "" when no current mailbox is set or nothing is stored.
        String result_str = simpleQueryWithMailboxId(
                ctx,
                "device_attrib",
                "sip_tls_cert");
        return result_str;
    }

    public static void setSIPTLSCertVert(Context ctx, int certVersion) {
        // Stored as a decimal string in every device_attrib row.
        updateSingleValue(ctx, "device_attrib", "sip_tls_cert_ver", Integer.toString(certVersion), null);
    }

    public static int getSIPTLSCertVer(Context ctx) {
        String result_str = simpleQueryWithMailboxId(
                ctx,
                "device_attrib",
                "sip_tls_cert_ver");
        // Empty means version 0. The null test never fires, since the helper returns "" rather
        // than null.
        return (result_str == null || result_str.isEmpty()) ? 0 : Integer.valueOf(result_str);
    }

    // ================================= ext_groups_type ============================

    public static int getExtensionGroupsType(Context ctx) {
        // Defaults to 3 when nothing is stored for the current mailbox.
        final int value = simpleQueryWithMailboxIdInt(
                ctx,
                "ext_groups_type",
                "EXTENSION_GROUPS_TYPE",
                3);
        
        return value;
    }

    public static void saveExtensionGroupsType(Context ctx, int extensionGroupsType) {
        MktLog.i(TAG, "saveExtensionGroupsType(): " + extensionGroupsType);
        // Update-or-insert for the current mailbox.
        updateOrInsertSingleValueWithMailboxId(
                ctx,
                "ext_groups_type",
                        "EXTENSION_GROUPS_TYPE",
                String.valueOf(extensionGroupsType));
    }

    // ================================= Create Message Tip Dialog ============================
    
    public static boolean isCreateNewTipDialogShowed(Context ctx) {
        boolean showed = false;
        final String resStr = simpleQueryWithMailboxId(ctx, "account_info", "CREATE_MESSAGE_TIP_DIALOG");
        if (!TextUtils.isEmpty(resStr)) {
            // Only the exact string "1" counts as shown.
            showed = resStr.equals("1") ? true : false;
        }
        return showed;
    }

    public static void setCreateNewTipDialogShown(Context ctx, boolean isShown) {
        // Stored as "1" or "0" for the current mailbox.
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "CREATE_MESSAGE_TIP_DIALOG",
                isShown ? "1" : "0");
    }

    public static void setLanguageConflictUpgradeState(Context ctx, boolean isShown) {
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "LANGUAGE_CONFLICT_UPGRADE_STATE",
                isShown ? "1" : "0");
    }

    public static boolean getLanguageConflictUpgradeState(Context ctx) {
        // Defaults to 1, so it reads true until "0" is stored.
        int state =  simpleQueryWithMailboxIdInt(ctx, "account_info", "LANGUAGE_CONFLICT_UPGRADE_STATE", 1);
        return (1 == state) ? true : false;
    }

    public static int getAllStatus(Context ctx) {
        // Reads GROUP_STATUS of the GROUP_ID -100 row for the current mailbox. It returns 100 when
        // there is no row or when the query throws.
        int result = 100;
        final String[] projection = {"GROUP_STATUS"};
        final String selection = "GROUP_ID=-100 AND mailboxId=" + CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        Cursor cur = null; 
        try {
            cur = ctx.getContentResolver().query(
                    UriHelper.getUri("contact_personal_group"),
                    projection,
                    selection,
                    null,
                    null);
            if (null != cur && cur.moveToFirst()) {
                result = cur.getInt(0);
            }
        } catch (Throwable t) {
            MktLog.e(TAG, "getAllStatus() error: " + t.getMessage());
        } finally {
            if (null != cur && !cur.isClosed()) {
                cur.close();
            }
        }
        return result;
    }
    
    public static Cursor getOtherGroupField(Context ctx) {
        // Returns an open cursor over the groups with GROUP_STATUS 1 for the current mailbox. The
        // caller closes it.
        final String newSelection = "GROUP_STATUS=1" +
                " AND mailboxId=" + CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        final String[] projectionAll = {
                "GROUP_TYPE",
                "GROUP_ACCOUNT",
                "GROUP_ID"
        };
        return ctx.getContentResolver().query(
                UriHelper.getUri("contact_personal_group"),
                projectionAll,
                newSelection,
                null,
                null);
    }
    
    public static Cursor getGroupAccount(Context ctx) {
        // Returns an open cursor over the GROUP_ID -300 row of the current mailbox. The caller
        // closes it.
        final String newSelection = "GROUP_ID=-300 AND mailboxId=" + CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        final String[] projectionAll = {"GROUP_TYPE", "GROUP_ACCOUNT"};
        return ctx.getContentResolver().query(
                UriHelper.getUri("contact_personal_group"),
                projectionAll,
                newSelection,
                null,
                null);
    }
    
    // ================================= Default Text Did ============================
    public static String getDefaultTextDID(Context ctx) {
        // A stored value that PhoneNumbers no longer lists as an SMS sender is dropped. Then, if
        // senders exist, the login number is picked when it differs from the account number and is
        // a sender; otherwise the first sender is picked, and the choice is saved. With no senders
        // it returns "".
        String defaultTextDID = simpleQueryWithMailboxId(ctx, "account_info", "DEFAULT_TEXT_DID");
        if (!TextUtils.isEmpty(defaultTextDID) && !PhoneNumbers.getInstance().isSmsSender(ctx, defaultTextDID)) {
            defaultTextDID = "";
        }
        if (TextUtils.isEmpty(defaultTextDID)) {
            final Collection<PhoneNumbers.PhoneNumberInfo> phoneNumberList = PhoneNumbers.getInstance().getSmsSenders(ctx);
            final String loginNumber = RCMProviderHelper.getLoginNumber(ctx);
            if (!phoneNumberList.isEmpty()) {
                if (!getAccountNumber(ctx).equals(loginNumber)
                        && PhoneNumbers.getInstance().isSmsSender(ctx, loginNumber)) {
                    defaultTextDID = loginNumber;
                } else {
                    // The collection's iteration order decides which sender is taken as first.
                    final PhoneNumbers.PhoneNumberInfo first = phoneNumberList.iterator().next();
                    defaultTextDID = first.phoneNumber;
                }
                saveDefaultTextDID(ctx, defaultTextDID);
            }
        }
        return defaultTextDID;
    }    
    
    public static void saveDefaultTextDID(Context ctx, String defaultTextDID) {
        if (DEBUG) {
            MktLog.i(TAG, "saveDefaultTextDID(): " + (defaultTextDID == null ? "null" : defaultTextDID));
        }
        // Update-or-insert for the current mailbox.
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "DEFAULT_TEXT_DID", defaultTextDID);
    }
    
    //=============================== DefaultCallLogType ==================================
    
    public static int getDefaultCallLogType(Context ctx) {
        final String resStr = simpleQueryWithMailboxId(ctx, "account_info", "DEFAULT_CALL_LOG_TYPE");        
        // Defaults to -1 when nothing is stored.
        return TextUtils.isEmpty(resStr) ? -1 : Integer.valueOf(resStr);
    }

    public static void saveDefaultCallLogType(Context ctx, int defaultCallLogType) {
        MktLog.i(TAG, "saveDefaultCallLogType(): " + defaultCallLogType);
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", 
                "DEFAULT_CALL_LOG_TYPE", String.valueOf(defaultCallLogType));
    }
    
    //================================ FirstRecording =======================================
    
    public static boolean isFirstTapRecording(Context ctx) {
        // True until a value other than 0 is stored. setNotFirstTapRecording stores 1.
        final int isFirst = simpleQueryWithMailboxIdInt(ctx, "account_info", "RCM_FIRST_RECORDING", 0);
        return 0 == isFirst; 
    }
    
    public static void setNotFirstTapRecording(Context ctx) {
        MktLog.i(TAG, "setFirstTapRecording()");
        // Stores 1, so every later isFirstTapRecording call returns false.
        updateOrInsertSingleValueWithMailboxId(ctx, "account_info", "RCM_FIRST_RECORDING", String.valueOf(1));
    }

    // ============================ Unread counters =========================================

    public static int getUnreadMessagesCounters(final Context ctx) {
        // Counts, in one query, unread voicemail and fax (types 1 and 2) plus unread text and
        // pager messages (types 10 and 20), using the same conditions as
        // getMessagesUnreadCountWhere. The ten arguments below bind the placeholders in order. Any
        // exception yields 0.
        final StringBuilder selection = new StringBuilder(100);

        selection.append("Status").append(" = ? AND ")
                 .append("(")
                     .append("(")
                         .append("MsgType").append(" IN (?, ?) ")
                         .append(" AND ")
                         .append("( ")
                             .append("( ")
                                  .append("RCM_REST_API").append(" = ? AND ").append("locally_deleted").append(" = ?")
                             .append(" ) OR ( ")
                                  .append("RCM_REST_API").append(" = ? AND ").append("REST_availability").append(" = ?")
                             .append(" ) ")
                         .append(")")
                     .append(")")
                         .append(" OR ")
                     .append("(")
                        .append("MsgType").append(" IN (?, ?)").append(" AND ").append("REST_availability").append(" = ?")
                     .append(")")
                 .append(") ");

        int unread_count = 0;
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(
                    UriHelper.getUri("messages", CurrentUserSettings.getSettings(ctx).getCurrentMailboxId()),
                    new String[] {
                        "COUNT (_id)"
                    },
                    selection.toString(),
                    new String[] {
                            // Status
                            String.valueOf(0),
                            // Message type - VM or FAX
                            String.valueOf(1),
                            String.valueOf(2),

                            // Old VM API condition
                            "0",
                            String.valueOf(0),

                            // New VM REST API condition
                            "1",
                            String.valueOf(0),

                            // Message type - Text or Pager
                            String.valueOf(10),
                            String.valueOf(20),

                            //New Text REST API condition
                            String.valueOf(0),
                    },
                    null);

            // The COUNT projection returns a single row whose first column is the total.
            if (cursor != null && cursor.moveToNext()) {
                unread_count = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return unread_count;
    }

     //=============================== Call logs  ===================================

    public static void deleteCallLogsByTypeFromDb(Context context, long mailboxId, int callLogType) {
        // Deletes every call_log row of the given mailbox whose RCM_LOG_TYPE equals callLogType,
        // bound as a selection argument.
        MktLog.d(TAG, "Stareted call log list deletion from database");
        context.getContentResolver().delete(
            UriHelper.getUri("call_log", mailboxId),
            "RCM_LOG_TYPE=?",
            new String[] { String.valueOf(callLogType) });
     }

     //=============================== Server Version ===================================

     public static void setServerVersion(Context ctx, String serverVersion) {
         // Stored in VersionControlTable for the current mailbox, inserting the row if none
         // exists.
         updateOrInsertSingleValueWithMailboxId(ctx, "VersionControlTable", "version_from_server", serverVersion);
     }

     public static String getServerVersion(Context ctx) {
         return simpleQueryWithMailboxId(ctx, "VersionControlTable", "version_from_server");
     }

     public static void setSkipState(Context ctx, boolean skipped) {
         // Stored as "1" or "0"; getSkipState defaults to 0.
         updateOrInsertSingleValueWithMailboxId(
                 ctx,
                 "VersionControlTable",
                 "skip",
                 skipped ? String.valueOf(1) : String.valueOf(0));
     }

     public static int getSkipState(Context ctx) {
         return simpleQueryWithMailboxIdInt(ctx, "VersionControlTable", "skip", 0);
     }
     
     public static void setRemindMeState(Context ctx, boolean is_remind_me) {
         // Stored as "1" or "0"; getRemindMeState defaults to 0.
         updateOrInsertSingleValueWithMailboxId(
                 ctx,
                 "VersionControlTable",
                 "remind_me",
                 is_remind_me ? String.valueOf(1) : String.valueOf(0));
     }
     
     public static int getRemindMeState(Context ctx) {
         return simpleQueryWithMailboxIdInt(ctx, "VersionControlTable", "remind_me", 0);
     }
     
     public static void setLastRemindMePopUpTime(Context ctx, long lastTime) {
         updateOrInsertSingleValueWithMailboxId(
                 ctx,
                 "VersionControlTable",
                 "lastShowRemind_meDialogTime",
                 String.valueOf(lastTime));
     }
     
     public static long getLastRemindMePopUpTime(Context ctx) {
         // Returns 0 when no pop-up time has been stored.
         return simpleQueryWithMailboxIdLong(ctx, "VersionControlTable",
             "lastShowRemind_meDialogTime", 0);
     }

     // ============================RCM PollService ===================================
     public static int updateMobileWebReportInfo(Context ctx, String report, long expirationTime) {
         // Update only: it returns the number of rows changed and inserts nothing when the current
         // mailbox has no client_info_table row. storeMobileWebReportInfo does the insert.
         long mailbox_id = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
         
         String where_where = "mailboxId=" + mailbox_id;
         ContentValues values = new ContentValues();
         values.put("MOBILE_WEB_REPORTING", report);
         values.put("EXPIRE_TIME", expirationTime);
         int updateCount = ctx.getContentResolver().update(UriHelper.getUri("client_info_table"), values, where_where, null);
         return updateCount;
     }
     
     public static void storeMobileWebReportInfo(Context ctx, String report, long expirationTime) {
         // Always inserts a new row tagged with the current mailbox id, with no prior update.
         long mailbox_id = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
         ContentValues values = new ContentValues();
         values.put("mailboxId", mailbox_id);
         values.put("MOBILE_WEB_REPORTING", report);
         values.put("EXPIRE_TIME", expirationTime);
         ctx.getContentResolver().insert(UriHelper.getUri("client_info_table"), values);
     }
     
     public static long getExpireTime(Context ctx) {
         // Read through the int helper, then widened to long, so the stored value must fit in an
         // int.
         return simpleQueryWithMailboxIdInt(ctx, "client_info_table", "EXPIRE_TIME", 0);
     }
     
     public static String getMobileWebReportStr(Context ctx) {
         // Returns "" when nothing is stored or no current mailbox is set.
         return simpleQueryWithMailboxId(ctx, "client_info_table", "MOBILE_WEB_REPORTING");
     }
     
     public static void setLastGetClientPollTime(Context ctx, long timestamp) {
         // Update-or-insert in account_info for the current mailbox.
         updateOrInsertSingleValueWithMailboxId(
                 ctx,
                 "account_info",
                 "RCM_LAST_GET_CLIENT_INFO_TIME",
                 String.valueOf(timestamp));
     }
     
     public static long getLastGetClientPollTime(Context ctx) {
         return RCMProviderHelper.simpleQueryWithMailboxIdLong(ctx, "account_info", "RCM_LAST_GET_CLIENT_INFO_TIME", 0);
     }
     
     public static void setResetPasswordUrl(Context ctx, String url) {
         // Update-or-insert in client_info_table for the current mailbox.
         updateOrInsertSingleValueWithMailboxId(ctx, "client_info_table", "mobileWebResetPassword", url);
     }
     
     public static String getResetPasswordUrl(Context ctx) {
         return simpleQueryWithMailboxId(ctx, "client_info_table", "mobileWebResetPassword");
     }

     // ============================Trial state ===================================
     
     public static String getTrialState(Context ctx) {
         // Logs the state, which may be "", before returning it.
         String state = simpleQueryWithMailboxId(ctx, "client_info_table", "TRIAL_STATE");         
         MktLog.i(TAG, "getTrialState state=" + state);
         return state;
     }
     
     public static int getTrialDaysLeft(Context ctx) {
         // Converts seconds to days, rounding any remainder up. Example: 90000 seconds is 1 day
         // with 3600 left over, giving 2. Zero gives 0, and a negative value is not rounded up.
         int result = simpleQueryWithMailboxIdInt(ctx, "client_info_table", "TRIAL_EXPIRETIME", 0);
         final int daySeconds = 24 * 60 * 60;
         int days = result/daySeconds;
         int mod = result%daySeconds;
         if(mod>0) {
         	days++;
         }         
         MktLog.i(TAG, "getTrialDaysLeft days=" + days);
         return days;    
     }
     
     public static int updateTrialStateInfo(Context ctx, String state, long periodLeft) {
         // Update only: no row is inserted when the current mailbox has none. The return value is
         // the number of rows changed.
         long mailbox_id = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
         
         String where_where = "mailboxId=" + mailbox_id;
         ContentValues values = new ContentValues();         
         values.put("TRIAL_STATE", state);
         values.put("TRIAL_EXPIRETIME", periodLeft);
         int updateCount = ctx.getContentResolver().update(UriHelper.getUri("client_info_table"), values, where_where, null);
         return updateCount;
     }

     // ============================Web Url ===================================            
     public static void storeWebUris(Context ctx, String expressSetupMobile,
                                     String mobileWebBilling,
                                     String mobileWebPhoneSystem,
                                     String mobileWebUserSettings,
                                     String mobileWebTellAFriend,
                                     String mobileWebInternationalCalling,
                                     String mobileWebCallHandling) {

         // Update only: all seven URLs are written to the current mailbox's client_info_table row,
         // and nothing is stored when that row is missing. The count is only logged.
         final long mailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
         String whereWhere = "mailboxId=" + mailboxId;
         ContentValues values = new ContentValues();
         values.put("expressSetupMobile", expressSetupMobile);
         values.put("mobileWebBilling", mobileWebBilling);
         values.put("mobileWebPhoneSystem", mobileWebPhoneSystem);
         values.put("mobileWebUserSettings", mobileWebUserSettings);
         values.put("mobileWebTellAFriend", mobileWebTellAFriend);
         values.put("mobileWebInternationalCalling", mobileWebInternationalCalling);
         values.put("mobileWebCallHandling", mobileWebCallHandling);
         final int updateCount = ctx.getContentResolver().update(UriHelper.getUri("client_info_table"), values, whereWhere, null);
         MktLog.i(TAG, "store WebUri updateCount=" + updateCount);
     }
          
     public static String getExpressSetupMobileStr(Context ctx) {
     	// Each web URL getter reads one column for the current mailbox and returns "" when it is
     	// missing.
     	return simpleQueryWithMailboxId(ctx, "client_info_table", "expressSetupMobile");	
     }
     
     public static String getMobileWebBillingStr(Context ctx) {
     	return simpleQueryWithMailboxId(ctx, "client_info_table", "mobileWebBilling");	
     }
     
     public static String getMobileWebPhoneSystemStr(Context ctx) {
     	return simpleQueryWithMailboxId(ctx, "client_info_table", "mobileWebPhoneSystem");	
     }
     
     public static String getMobileWebUserSettingsStr(Context ctx) {
     	return simpleQueryWithMailboxId(ctx, "client_info_table", "mobileWebUserSettings");	
     }
     
     public static String getMobileWebTellAFriendStr(Context ctx) {
     	return simpleQueryWithMailboxId(ctx, "client_info_table", "mobileWebTellAFriend");	
     }
     
     public static String getMobileWebInternationalCallingStr(Context ctx) {
     	return simpleQueryWithMailboxId(ctx, "client_info_table", "mobileWebInternationalCalling");	
     }
     
     /**
      * True only when the candidate parses as a phone number equal to the parsed login number and
      * the extensions match. TextUtils.equals treats two nulls as equal. A candidate that is not a
      * phone number returns false without reading the login data.
      */
     public static boolean isCurrentAccountCredentials(Context ctx, String textPhoneCandidate, String extCandidate) {
         boolean result = false;
         if (PhoneNumber.isPhoneNumber(textPhoneCandidate)) {
             PhoneNumber candidateNumber = PhoneUtils.getPhoneNumber(textPhoneCandidate, new PhoneNumber());
             PhoneNumber currentAccountNumber = PhoneUtils.getPhoneNumber(RCMProviderHelper.getLoginNumber(ctx), new PhoneNumber());
             String ext = RCMProviderHelper.getLoginExt(ctx);
             if (candidateNumber != null && currentAccountNumber != null && candidateNumber.equals(currentAccountNumber)
                     && TextUtils.equals(ext, extCandidate)) {
                 result = true;
             }
         }
         return result;
     }
}
