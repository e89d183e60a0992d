/*
 * Wraps Crittercism transactions so each named step of encryption, migration, sync and login work
 * can be started, failed or ended with one call carrying a Status. Every public tracker passes its
 * own fixed key to logTransactions. logTransactions logs the pair, then maps START to
 * beginTransaction, FAILED to failTransaction and SUCCESSFUL to endTransaction. A transaction
 * opened with START is closed by a later FAILED or SUCCESSFUL call through the same tracker, so
 * the key strings match. leaveBreadcrumb is a plain pass-through to Crittercism.
 */
package com.ixlevan.android.utils.crittercism;

import com.crittercism.app.Crittercism;
import com.lorsatec.android.logging.MktLog;

public final class CrittercismTransactionUtils {
    private CrittercismTransactionUtils() {
    }

    public static void encryptionKeysGenerator(Status status) {
        logTransactions(status, "encryption_key_generator");
    }

    public static void encryptionKeyRetrieve(Status status) {
        logTransactions(status, "encryption_key_retrieve");
    }

    public static void encryptionFileMigration(Status status) {
        logTransactions(status, "encryption_file_migration");
    }

    public static void encryptionDbSplit(Status status) {
        logTransactions(status, "encryption_db_split");
    }

    public static void encryptionDbMigration(Status status) {
        logTransactions(status, "encryption_db_migration");
    }

    public static void encryptionMigrationCommit(Status status) {
        logTransactions(status, "encryption_migration_commit");
    }

    public static void encryptionProcess(Status status) {
        logTransactions(status, "encryption_process");
    }

    public static void decryptionProcess(Status status) {
        logTransactions(status, "decryption_process");
    }

    public static void settingsMigration(Status status) {
        logTransactions(status, "settings_migration");
    }

    public static void serverKeyMigration(Status status) {
        logTransactions(status, "server_key_migration");
    }

    public static void tryOpenDBForSettingsMigration(Status status) {
        logTransactions(status, "try_open_db_for_settings_migration");
    }

    public static void tryGetMasterKeyForEncryptedDb(Status status) {
        logTransactions(status, "try_get_master_key_for_encrypted_db");
    }

    public static void settingsMigrationInDbProvider(Status status) {
        logTransactions(status, "settings_migration_in_db_provider");
    }

    public static void setMessagesSyncManualOnDownRefresh(Status status) {
        logTransactions(status, "messages_sync_manual_on_down_refresh");
    }

    /**
     * The refresh flag chooses the key: false records the password-credentials token request and
     * true records the refresh-token request. The START call and its closing call must pass the
     * same flag, or they address different transactions.
     */
    public static void crittercismRecordOAuth(boolean refresh, Status status) {
        if (!refresh) {
            logTransactions(status, "Authentication_get_access_token_using_password_credentials");
        } else {
            logTransactions(status, "Authentication_get_access_token_using_refresh_token");
        }
    }

    public static void manualLoginTransaction(Status status) {
        logTransactions(status, "manual_login_transaction");
    }

    /**
     * Forwards the text unchanged to Crittercism and, unlike the transaction helpers, writes
     * nothing to MktLog.
     */
    public static void leaveBreadcrumb(String breadcrumb) {
        Crittercism.leaveBreadcrumb(breadcrumb);
    }

    /**
     * Logs before dispatching, so the debug trail shows every status even though only Crittercism
     * tracks the transaction. A null status throws NullPointerException at the switch, after the
     * log line has been written.
     */
    private static void logTransactions(Status status, String key) {
        MktLog.d("[RC] CrittercismTransactionUtils", "logTransactions(status = " + status + "; key: " + key);
        switch (status) {
            case START:
                Crittercism.beginTransaction(key);
                break;
            case FAILED:
                Crittercism.failTransaction(key);
                break;
            case SUCCESSFUL:
                Crittercism.endTransaction(key);
                break;
        }
    }

    /**
     * Lifecycle step of a transaction; logTransactions has a case for each of the three values.
     */
    public enum Status {
        START, FAILED, SUCCESSFUL
    }
}
