/*
 * Lets content providers swap the SQLite database they share at runtime: either a temp database, a
 * per-user database that may be encrypted, or an older database in the default databases
 * directory. The static dbHelper holds the open connection. The connection is opened lazily by
 * openDatabaseConnectionIfNeeded or replaced through a broadcast handshake. In that handshake,
 * startProviders, startProvidersWithTempDb and stopProviders send a START or STOP action, the
 * receivers each provider registers in onCreate swap dbHelper, and the callers get STARTED or
 * STOPPED back. storeTempDatabase chains stop, copy, optional encrypt and start, and uses a latch
 * so worker threads wait for it before opening a connection.
 */
package com.ixlevan.android.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.crittercism.app.Crittercism;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.DatabaseEncryptor;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.keysManagement.InvalidRcKeyException;
import com.ixlevan.android.encryption.keysManagement.MasterKeyErrorHandler;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils;
import com.ixlevan.android.utils.crittercism.InternalErrorException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.crypto.SecretKey;

/**
 * All database state is static, so every provider instance and every caller of the static methods
 * works on the same dbHelper.
 */
public abstract class RCMProviderBase extends ContentProvider {
    /**
     * Called once, after the first STARTED broadcast arrives; the listening receiver then
     * unregisters itself.
     */
    public interface IStartProvidersCallback {
        void onProvidersStarted();
    }

    public interface IStopProvidersCallback {
        void onProvidersStopped();
    }

    /**
     * Exactly one of these runs per storeTempDatabase call, either after the providers restart or
     * after the copy throws IOException.
     */
    public interface IStoreTempDatabaseCallback{
        void onDatabaseStored();
        void onDatabaseStoringError(Exception e);
    }

    /**
     * The active connection; null means nothing is open yet or the providers were stopped.
     */
    private static RCMDbHelper dbHelper;

    /**
     * Created anew by each storeTempDatabase call and counted down when it finishes; worker
     * threads entering openDatabaseConnectionIfNeeded block on it until then.
     */
    private static CountDownLatch temDbOperationsLatch;
    /**
     * Unencrypted fallback at the temp path, used by getDbHelper only while dbHelper is null;
     * clear and the receivers never close it.
     */
    private static RCMDbHelper tempDbHelper;
    /**
     * Serialises the check-and-open of dbHelper in openDatabaseConnectionIfNeeded so that only one
     * thread opens it.
     */
    private static Object sLocker = new Object();
    /**
     * Held while the application is initialised after the open, so other threads that ask to wait
     * block until that initialisation finishes.
     */
    private static Object sAppInitLocker = new Object();

    /**
     * Shared by both receiver kinds across all instances; the action runs on every second delivery
     * and the count is then reset to 0.
     */
    private static int sCounter = 0;

    /**
     * Never returns null: when no connection is active, it lazily builds the temp-path helper with
     * no encryption and an empty key and keeps reusing it.
     */
    protected RCMDbHelper getDbHelper() {
        if (dbHelper != null) {
            return dbHelper;
        } else {
            if (tempDbHelper == null) {
                tempDbHelper = new RCMDbHelper(getContext(), FileUtils.getTempDBPath(getContext()), false, "");
            }

            return tempDbHelper;
        }
    }

    /**
     * Handles the START action: it closes any current connection, then opens either a fresh temp
     * database or the path and key carried in the intent, and replies with STARTED.
     */
    private class ProviderStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each registered instance receives the same broadcast, so the counter ticks once per
            // receiver, for example 1 then 2 with two providers, and only the second delivery does
            // the work.
            sCounter++;

            MktLog.d("[RC]RCMProviderBase", "provider start on receive " + sCounter);
            if (sCounter == 2) {
                MktLog.d("[RC]RCMProviderBase", " ProviderStartReceiver ");
                // The old connection is closed before the new helper is assigned, so two helpers
                // never stay open at once through this field.
                if (dbHelper != null) {
                    dbHelper.close();
                    dbHelper = null;
                }

                // A temp start ignores any path or key extras and recreates the temp database
                // empty.
                boolean startWithTempDb = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.ACTION_START_TEMP_DB", false);
                if (startWithTempDb) {
                    runNonMigratedTempDatabase(context);
                    getContext().sendBroadcast(new Intent("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_STARTED").setPackage(getContext().getPackageName()));
                    sCounter = 0;
                    return;
                }


                // When startProviders was given a null key, the encrypted extra defaults to false
                // and the key string is null.
                String path = intent.getStringExtra("com.ringcentralapp.android.intent.extra.ACTION_PROVIDER_START_DB_PATH");
                boolean encrypted = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.ACTION_PROVIDER_START_ENCRYPTED", false);
                String key = intent.getStringExtra("com.ringcentralapp.android.intent.extra.ACTION_PROVIDER_START_KEY");
                dbHelper = new RCMDbHelper(getContext(), path, encrypted, key);
                getContext().sendBroadcast(new Intent("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_STARTED").setPackage(getContext().getPackageName()));
                sCounter = 0;
            }
        }
    }

    /**
     * Handles the STOP action by closing and clearing dbHelper, then replying with STOPPED so the
     * waiting caller can touch the database files.
     */
    private class ProviderStopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            sCounter++;

            // Uses the same shared counter as the start receiver, so it also acts on the second
            // delivery.
            if (sCounter == 2) {
                if (dbHelper != null) {
                    dbHelper.close();
                    dbHelper = null;
                }
                getContext().sendBroadcast(new Intent("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_STOPPED").setPackage(getContext().getPackageName()));
                sCounter = 0;
            }
        }
    }

    @Override
    public boolean onCreate() {
        // From Android 13, dynamically registered receivers must declare whether they are
        // exported; here they are limited to broadcasts from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(new ProviderStartReceiver(), new IntentFilter("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_START"), Context.RECEIVER_NOT_EXPORTED);
            getContext().registerReceiver(new ProviderStopReceiver(), new IntentFilter("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_STOP"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(new ProviderStartReceiver(), new IntentFilter("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_START"));
            getContext().registerReceiver(new ProviderStopReceiver(), new IntentFilter("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_STOP"));
        }
        // Runs on every provider creation, but the migration body is skipped once the encryption
        // flag is marked as migrated.
        startSettingsMigration();
        return true;
    }

    /**
     * Moves the encryption flags and user settings to the new schema and then removes the old
     * settings, recording START, SUCCESSFUL or FAILED for the step.
     */
    private void startSettingsMigration() {
        Context context = getContext();
        GeneralSettings generalSettings = GeneralSettings.getSettings(context);
        if (!generalSettings.isEncryptionFlagMigrated()) {
            try {
                CrittercismTransactionUtils.settingsMigrationInDbProvider(CrittercismTransactionUtils.Status.START);
                GeneralSettings.migrateEncryptionFlags(context);
                CurrentUserSettings.migrationToNewSettingsSchema(context);

                CurrentUserSettings.removeOldSettings(context);
                CrittercismTransactionUtils.settingsMigrationInDbProvider(CrittercismTransactionUtils.Status.SUCCESSFUL);
            } catch (Throwable thr) {
                MktLog.e("[RC]RCMProviderBase", "Try migrate encryption flag and user settings.", thr);
                CrittercismTransactionUtils.settingsMigrationInDbProvider(CrittercismTransactionUtils.Status.FAILED);
                Crittercism.logHandledException(new InternalErrorException("Can't migrate encryption flag and user settings.", thr));
                GeneralSettings.getSettings(context).setInternalApplicationError();
            }
        }
    }

    /**
     * True when rcm.db exists in the default databases directory and the active helper is not the
     * temp one; it is also true when no helper is open.
     */
    public static boolean oldDatabaseUsed(Context context) {
        boolean oldDatabaseExist = context.getDatabasePath("rcm.db").exists();
        return oldDatabaseExist && !isTempDataBaseUsed(context);
    }

    /**
     * Opens rcm.db in the current user's directory. If that database is encrypted, it needs the
     * master key first, and it falls back to a fresh temp database when the key is invalid or
     * null.
     */
    private static void runMigratedDatabase(Context context) {
        MktLog.d("[RC]RCMProviderBase", " runMigratedDatabase ");
        File dbDir = new File(FileUtils.getDbDirForCurrentUser(context));
        File dbFile = new File(dbDir, "rcm.db");
        String path = dbFile.getAbsolutePath();

        // The flag comes from the current user's settings and is not read from the file itself.
        if (CurrentUserSettings.getSettings(context).isEncrypted()) {
            MktLog.d("[RC]RCMProviderBase", " encrypted");
            SecretKey key;
            MasterKeyProvider masterKeyProvider = new MasterKeyProvider(context);
            try {
                CrittercismTransactionUtils.tryGetMasterKeyForEncryptedDb(CrittercismTransactionUtils.Status.START);
                // May throw InvalidRcKeyException; the handler passed in receives the error
                // callbacks that getMasterKey reports.
                key = masterKeyProvider.getMasterKey(new MasterKeyErrorHandler(context));
            } catch (InvalidRcKeyException e) {
                CrittercismTransactionUtils.tryGetMasterKeyForEncryptedDb(CrittercismTransactionUtils.Status.FAILED);
                Crittercism.logHandledException(new InternalErrorException("Can't open encrypted DB. Invalid key.", e));
                GeneralSettings.getSettings(context).setInternalApplicationError();
                MktLog.e("[RC]RCMProviderBase", " invalid key!!!!", e);
                runNonMigratedTempDatabase(context);
                return;
            }
            // A null key without an exception still logs FAILED and falls back to the temp
            // database, but unlike the invalid-key case it does not flag an internal error.
            if (key == null) {
                MktLog.w("[RC]RCMProviderBase", "unable to get server key");
                CrittercismTransactionUtils.tryGetMasterKeyForEncryptedDb(CrittercismTransactionUtils.Status.FAILED);

                //Try to run temp database
                runNonMigratedTempDatabase(context);
            } else {
                CrittercismTransactionUtils.tryGetMasterKeyForEncryptedDb(CrittercismTransactionUtils.Status.SUCCESSFUL);
                // Runs before the helper is built, so a missing user database is first filled from
                // the temp copy.
                checkTempDatabaseStored(path, context);
                // Base64 flags 0 is DEFAULT, the same encoding convertSecretKeToStr produces for
                // the broadcast path.
                dbHelper = new RCMDbHelper(context, path, true, Base64.encodeToString(key.getEncoded(), 0));
            }

        } else {
            MktLog.d("[RC]RCMProviderBase", " NOT encrypted");
            checkTempDatabaseStored(path, context);
            dbHelper = new RCMDbHelper(context, path, false, "");
        }
    }

    /**
     * make sure that temp data base is saved.
     *
     * @param userDbPath db path to check.
     * @param context    context to operate files.
     */
    private static void checkTempDatabaseStored(String userDbPath, Context context) {
        File storedDb = new File(userDbPath);
        // Does nothing when the user database already exists; an existing file is never
        // overwritten here.
        if (!storedDb.exists()) {
            Crittercism.leaveBreadcrumb("storing temp database");
            MktLog.w("[RC]RCMProviderBase", "Temp DB not stored.");

            File tempDb = new File(FileUtils.getTempDBPath(context));
            File userDb = new File(userDbPath);
            try {
                // If the temp file is missing or the copy fails, only an error is recorded, and
                // the caller still opens a helper on the user path.
                if (tempDb.exists()) {
                    com.ixlevan.android.encryption.FileUtils.copyFile(tempDb, userDb);
                } else {
                    Crittercism.logHandledException(new InternalErrorException("checkTempDatabaseStored. Temp DB not exists"));
                    GeneralSettings.getSettings(context).setInternalApplicationError();
                    MktLog.e("[RC]RCMProviderBase", "checkTempDatabaseStored. Temp DB not exists "+FileUtils.getTempDBPath(context)+" mailboxId "+GeneralSettings.getSettings(context).getCurrentUserId());
                }
            } catch (IOException e) {
                Crittercism.logHandledException(new InternalErrorException("Can't store temp DB.", e));
                GeneralSettings.getSettings(context).setInternalApplicationError();
                MktLog.e("[RC]RCMProviderBase", "checkTempDatabaseStored. Error copy temp DB.");
            }
        }

    }

    /**
     * Uses the database in the default databases directory, always unencrypted.
     */
    private static void runNonMigratedDatabase(Context context) {
        MktLog.d("[RC]RCMProviderBase", "runNonMigratedDatabase()");
        String path = context.getDatabasePath("rcm.db").getAbsolutePath();
        dbHelper = new RCMDbHelper(context, path, false, "");
    }

    /**
     * Deletes any existing temp file first, so every call starts with an empty temp database and
     * discards earlier temp data.
     */
    private static void runNonMigratedTempDatabase(Context context) {
        MktLog.d("[RC]RCMProviderBase", "runNonMigratedTempDatabase()");
        File dbFile = new File(FileUtils.getTempDBPath(context));
        if (dbFile.exists()) {
            dbFile.delete();
        }
        dbHelper = new RCMDbHelper(context, FileUtils.getTempDBPath(context), false, "");
        // Forces the helper to create and open the file now, rather than waiting for the first
        // query.
        dbHelper.getReadableDatabase();
    }

    /**
     * The STOPPED receiver is registered before STOP is sent, so a reply that arrives right away
     * is not missed; the receiver removes itself after the first reply.
     */
    public static void stopProviders(Context context, final IStopProvidersCallback callback) {
        MktLog.d("[RC]RCMProviderBase", "stopProviders");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MktLog.d("[RC]RCMProviderBase", "ProvidersStopped");
                context.unregisterReceiver(this);
                callback.onProvidersStopped();
            }
        }, new IntentFilter("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_STOPPED"));

        context.sendBroadcast(new Intent("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_STOP").setPackage(context.getPackageName()));
    }

    /**
     * Works like startProviders but sets only the temp-database extra, so the receivers recreate
     * an empty temp database.
     */
    public static void startProvidersWithTempDb(Context context, final IStartProvidersCallback callback) {
        MktLog.d("[RC]RCMProviderBase", "start providers with tempDb");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MktLog.d("[RC]RCMProviderBase", "ProviderStarted");
                context.unregisterReceiver(this);
                callback.onProvidersStarted();
            }
        }, new IntentFilter("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_STARTED"));

        Intent startProviderIntent = new Intent("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_START");
        startProviderIntent.setPackage(context.getPackageName());
        startProviderIntent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_START_TEMP_DB", true);
        context.sendBroadcast(startProviderIntent);
    }

    /**
     * The caller's callback runs on the thread that delivers the STARTED broadcast, after the
     * providers have assigned the new helper.
     */
    public static void startProviders(Context context, final String path, final SecretKey key, final IStartProvidersCallback callback) {
        MktLog.d("[RC]RCMProviderBase", "start providers");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MktLog.d("[RC]RCMProviderBase", "ProviderStarted");
                context.unregisterReceiver(this);
                callback.onProvidersStarted();
            }
        }, new IntentFilter("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_STARTED"));

        Intent startProviderIntent = new Intent("com.ringcentralapp.androidintent.action.ACTION_PROVIDER_START");
        startProviderIntent.setPackage(context.getPackageName());
        startProviderIntent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_PROVIDER_START_DB_PATH", path);

        // With a null key, no encrypted or key extras are added, and the receiver then opens the
        // path unencrypted.
        if (key != null) {
            startProviderIntent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_PROVIDER_START_ENCRYPTED", true);
            startProviderIntent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_PROVIDER_START_KEY", convertSecretKeToStr(key));
        }

        context.sendBroadcast(startProviderIntent);
    }

    private static String convertSecretKeToStr(SecretKey key) {
        return Base64.encodeToString(key.getEncoded(), 0);
    }

    /**
     * The sequence runs in this order: stop providers, copy the temp database over path, encrypt
     * the copy in place when a key is given, mark the user as encrypted, then start the providers
     * on path.
     */
    public static void storeTempDatabase(final Context context, final String path, final SecretKey key, final IStoreTempDatabaseCallback callback) {
        // The latch is set before the stop is sent, so a worker thread calling
        // openDatabaseConnectionIfNeeded meanwhile blocks until this sequence ends.
        temDbOperationsLatch = new CountDownLatch(1);
        final boolean encrypted = key != null;
        MktLog.d("[RC]RCMProviderBase", "storeTempDatabase " + path + " |||" + " " + encrypted);
        stopProviders(context, new IStopProvidersCallback() {
            @Override
            public void onProvidersStopped() {
                // This runs only after every provider has closed its connection, so the files are
                // not in use during the copy.
                File tempDb = new File(FileUtils.getTempDBPath(context));
                File oldDb = new File(path);
                try {
                    // A missing temp file is only logged, and the providers still start on
                    // whatever already exists at path.
                    if (tempDb.exists()) {
                        com.ixlevan.android.encryption.FileUtils.copyFile(tempDb, oldDb);
                        // The encrypted flag is set only after encryptDatabase returns, so a throw
                        // leaves the setting unchanged.
                        if (encrypted) {
                            DatabaseEncryptor.encryptDatabase(convertSecretKeToStr(key), path);
                            CurrentUserSettings.getSettings(context).setEncrypted(true);
                        }
                    } else {
                        MktLog.e("[RC]RCMProviderBase", "Error store temp DB " + FileUtils.getTempDBPath(context)+" mailboxId "+ GeneralSettings.getSettings(context).getCurrentUserId());
                    }

                    startProviders(context, path, key, new IStartProvidersCallback() {
                        @Override
                        public void onProvidersStarted() {
                            GeneralSettings.getSettings().resetMigrationState();
                            // The latch is released before the caller's callback runs, so waiting
                            // threads can open the new connection even while the callback is still
                            // running.
                            temDbOperationsLatch.countDown();
                            callback.onDatabaseStored();
                        }
                    });

                } catch (IOException e) {
                    // On IOException the providers are not restarted, so dbHelper stays null until
                    // something reopens it.
                    Crittercism.logHandledException(new InternalErrorException("Can't store temp DB.", e));
                    GeneralSettings.getSettings(context).setInternalApplicationError();
                    temDbOperationsLatch.countDown();
                    callback.onDatabaseStoringError(e);
                }
            }
        });
    }

    /**
     * Same as the one-argument form, without waiting for another thread's application
     * initialisation.
     */
    public static void openDatabaseConnectionIfNeeded(){
        openDatabaseConnectionIfNeeded(false);
    }

    public static void openDatabaseConnectionIfNeeded(boolean waitAppInitFinished) {
        // Only non-main threads block on a pending temp-database store; the main thread goes on,
        // since it delivers the broadcasts that finish the store.
        if (temDbOperationsLatch != null && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                temDbOperationsLatch.await();
            } catch (InterruptedException e) {
                MktLog.e("[RC]RCMProviderBase", "error await tmp db operations", e);
                return;
            }
        }

        Context context = IxleVanApp.getContextRC();
        // The main thread never opens the database; it returns and leaves dbHelper null.
        if (dbHelper == null && Looper.myLooper() == Looper.getMainLooper()) {
            MktLog.w("[RC]RCMProviderBase", "working with db from main thread when dbHelper is null");
            return;
        }

        boolean initApp = false;
        synchronized (sLocker) {
            if (dbHelper == null) {
                MktLog.d("[RC]RCMProviderBase", "dbHelper null. Trying to open database");
                initApp = true;
                boolean dbExists = context.getDatabasePath("rcm.db").exists();
                boolean currentUserAvailable = GeneralSettings.getSettings(context).isCurrentUserAvailable();
                MktLog.d("[RC]RCMProviderBase", "db open flags: old db exists: " + dbExists + " ||| current user available: " + currentUserAvailable);
                // Chooses the source like this: a user but no old rcm.db gives the per-user
                // database, an existing old rcm.db gives it, and otherwise a new temp database is
                // used.
                if (!dbExists && currentUserAvailable) {
                    runMigratedDatabase(context);
                } else if (dbExists) {
                    runNonMigratedDatabase(context);
                } else {
                    runNonMigratedTempDatabase(context);
                }
            }
        }

        // A thread that only passed waitAppInitFinished enters the lock just to wait until another
        // thread's initialisation has finished.
        if (initApp || waitAppInitFinished) {
            //make sure yourself that 'if' for init is passed only once.
            synchronized (sAppInitLocker) {
                // Only the thread that actually opened the connection runs initialisation, so each
                // open triggers it once.
                if (initApp) {
                    MktLog.d("[RC]RCMProviderBase", "init application");
                    ((IxleVanApp) context).initAfterCurrentUsersDBOpened();
                }
            }
        }
    }

    /**
     * Picks the database the same way as openDatabaseConnectionIfNeeded, but without the latch,
     * the lock, the temp-copy check or application initialisation.
     */
    public static void openDatabaseConnectionForSettingsMigration(Context context) {
        MktLog.d("[RC]RCMProviderBase", "openDatabaseConnectionForSettingsMigration start");
        File dbFile;
        boolean dbExists = context.getDatabasePath("rcm.db").exists();
        boolean currentUserAvailable = GeneralSettings.getSettings(context).isCurrentUserAvailable();
        if (!dbExists && currentUserAvailable) {
            MktLog.d("[RC]RCMProviderBase", "openDatabaseConnectionForSettingsMigration use migrated database");
            File dbDir = new File(FileUtils.getDbDirForCurrentUser(context));
            dbFile = new File(dbDir, "rcm.db");
            String path = dbFile.getAbsolutePath();

            if (CurrentUserSettings.getSettings(context).isEncrypted()) {
                MktLog.d("[RC]RCMProviderBase", "openDatabaseConnectionForSettingsMigration encrypted");
                SecretKey key;
                try {
                    CrittercismTransactionUtils.tryOpenDBForSettingsMigration(CrittercismTransactionUtils.Status.START);
                    MasterKeyProvider masterKeyProvider = new MasterKeyProvider(context);
                    // Uses only the key saved on the device and does not pass an error handler,
                    // unlike the main open path.
                    key = masterKeyProvider.getLocallySavedMasterKey();
                    CrittercismTransactionUtils.tryOpenDBForSettingsMigration(CrittercismTransactionUtils.Status.SUCCESSFUL);
                } catch (InvalidRcKeyException e) {
                    CrittercismTransactionUtils.tryOpenDBForSettingsMigration(CrittercismTransactionUtils.Status.FAILED);
                    Crittercism.logHandledException(new InternalErrorException("Can't open DB for settings migration. Invalid key.", e));
                    GeneralSettings.getSettings(context).setInternalApplicationError();
                    MktLog.e("[RC]RCMProviderBase", "openDatabaseConnectionForSettingsMigration invalid key!!!!", e);
                    //Try to run temp database
                    runNonMigratedTempDatabase(context);
                    return;
                }
                // The key is encoded with Base64 DEFAULT, the same as in the other open paths.
                dbHelper = new RCMDbHelper(context, path, true, Base64.encodeToString(key.getEncoded(), 0));
            } else {
                MktLog.d("[RC]RCMProviderBase", "openDatabaseConnectionForSettingsMigration  NOT encrypted");
                dbHelper = new RCMDbHelper(context, path, false, "");
            }
        } else {
            if (dbExists) {
                MktLog.d("[RC]RCMProviderBase", "openDatabaseConnectionForSettingsMigration use NON migrated database");
                runNonMigratedDatabase(context);
            } else {
                MktLog.d("[RC]RCMProviderBase", "openDatabaseConnectionForSettingsMigration use Temp database");
                runNonMigratedTempDatabase(context);
            }
        }
    }

    public static boolean isDatabaseConnected() {
        return dbHelper != null;
    }

    /**
     * True only when a helper is open and the name it reports matches the temp path string.
     */
    public static boolean isTempDataBaseUsed(Context context) {
        return dbHelper != null && dbHelper.getDatabaseName().equals(FileUtils.getTempDBPath(context));
    }

    public static boolean isUsersDatabaseConnected(Context context) {
        return isDatabaseConnected() && !isTempDataBaseUsed(context);
    }

    /**
     * Closes and forgets only the main connection; the lazily built temp helper in getDbHelper is
     * left untouched.
     */
    public static void clear() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Returns a cursor holding only result flags: key_success always, plus key_net_error or
     * key_auth_error when the key lookup reports them. Synchronized on the class, so concurrent
     * reconnects run one at a time.
     */
    public static synchronized Cursor tryReconnectForEncryptedDb(final Context context) {
        MktLog.d("[RC]RCMProviderBase", "tryReconnectForEncryptedSync");
        final ExtrasCursor ret = new ExtrasCursor();
        // A connection to the user database is already open, so it reports success without
        // fetching a key.
        if (isDatabaseConnected() && !isTempDataBaseUsed(context)) {
            ret.putBoolean("key_success", true);
            return ret;
        }

        try {
            MktLog.d("[RC]RCMProviderBase", "tryReconnectForEncryptedSync reconnecting from temp database");
            final MasterKeyProvider keyProvider = new MasterKeyProvider(context);
            // The overridden callbacks write into the same cursor that is returned, so a caller
            // sees why a null key came back.
            SecretKey key = keyProvider.getMasterKey(new MasterKeyErrorHandler(context) {
                @Override
                public void networkError() {
                    MktLog.d("[RC]RCMProviderBase", "tryReconnectForEncryptedSync. No network");
                    ret.putBoolean("key_net_error", true);
                }

                @Override
                public void initAuthError() {
                    MktLog.d("[RC]RCMProviderBase", "Init auth failed");
                    ret.putBoolean("key_auth_error", true);
                }
            });

            if (key == null) {
                MktLog.w("[RC]RCMProviderBase", "tryReconnectForEncryptedSync. Master key is null");
                ret.putBoolean("key_success", false);
                return ret;
            } else {
                MktLog.d("[RC]RCMProviderBase", "trying to get master key and connect to encrypted DB");
                File dbDir = new File(FileUtils.getDbDirForCurrentUser(context));
                File dbFile = new File(dbDir, "rcm.db");
                // Reconnecting needs the user database file to exist already; this path never
                // copies the temp database.
                if (dbFile.exists()){
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    RCMProviderBase.startProviders(context, dbFile.getAbsolutePath(), key, new RCMProviderBase.IStartProvidersCallback() {
                        @Override
                        public void onProvidersStarted() {
                            MktLog.d("[RC]RCMProviderBase", "providers started");
                            countDownLatch.countDown();
                        }
                    });
                    // Blocks the calling thread until the providers send STARTED.
                    try {
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        MktLog.e("cant await count down latch", e);
                    }
                }else {
                    throw new IllegalStateException("dbFile cant be empty");
                }

            }
        } catch (InvalidRcKeyException e) {
            MktLog.e("[RC]RCMProviderBase", "switchDBForOldUser error", e);
            ret.putBoolean("key_success", false);
            return ret;
        }

        // Reached after the providers have restarted on the user database.
        ret.putBoolean("key_success", true);
        return ret;
    }
}
