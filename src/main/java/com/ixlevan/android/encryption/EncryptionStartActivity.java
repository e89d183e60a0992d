/*
 * Gate screen shown before the stored data is encrypted or decrypted. On creation it stops the SIP
 * stack and, when online, asks for the key once. In decrypt mode the master key comes from memory
 * or MasterKeyProvider on a worker thread. In encrypt mode new keys are generated and uploaded. A
 * successful key step logs the application out. That sets mLoggedOut and posts checkConditions to
 * the UI thread, which enables Start only when battery, storage and connectivity pass and logout
 * is done. Start sets the migration flags and hands the key to EncryptionProgressActivity.
 * Battery, network and login receivers live only between onResume and onPause. Each of them
 * re-runs the checks or retries the key request.
 */
package com.ixlevan.android.encryption;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.encryption.SetServerKeyRequest;
import com.ixlevan.android.GeneralErrorActivity;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.keysManagement.InvalidRcKeyException;
import com.ixlevan.android.encryption.keysManagement.MasterKeyErrorHandler;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ixlevan.android.encryption.keysManagement.RcKeysGenerator;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils;
import com.ixlevan.android.utils.crittercism.InternalErrorException;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;
import com.ixlevan.wtl.WtlInstance;
import com.ringcentralapp.android.R;

import javax.crypto.SecretKey;

/**
 * Activity, which presented before encryption/decryption process starts.
 * Waits for all conditions to be satisfied:
 *  - there is enough battery;
 *  - there is enough storage;
 *  - there is network connectivity;
 *  - user is logged out;
 * and starts {@link EncryptionProgressActivity}
 */
public class EncryptionStartActivity extends Activity {

    private static final String LOG_TAG = "[RC]EncryptionStartActivity";

    /**
     * Whether an instance of this activity is currently alive.
     */
    private static boolean sIsAlive;

    /**
     * Shown while the key is being obtained; dismissed by the posted runnable in logoutApplication
     * or on the missing-key path.
     */
    private ProgressDialog mWaitDialog;

    /**
     * UI thread handler, used to run {@link EncryptionStartActivity#checkConditions()} on the UI thread
     */
    private Handler mUiHandler;
    /**
     * Written from the key worker thread or the key generator callback, and read on the UI thread,
     * hence volatile. The Start button stays disabled until this is true.
     */
    private volatile boolean mLoggedOut;
    /**
     * Guard that makes requestKey run its body at most once, even though the network receiver, the
     * login receiver and onCreate can all call it.
     */
    private volatile boolean mKeyRequested;

    private TextView mConditionBattery;
    private TextView mConditionStorage;
    private TextView mConditionConnectivity;

    private Button mStartButton;

    /**
     * Starts at 100 so the battery check passes until the first battery broadcast arrives; that
     * broadcast is sticky, so registering in onResume delivers it at once.
     */
    private int mBatteryLevel = 100;

    private boolean mDecrypt;
    private SecretKey mKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.disableLandscapeIfPhone(this);

        // Cleared again in finish and onDestroy; read through isAlive.
        sIsAlive = true;
        setContentView(R.layout.encryption_start_activity);
        MktLog.d(LOG_TAG, "onCreate()");
        // Runs before any key work so the SIP stack is torn down first; only an initialized WTL
        // instance that isn't already disposing is disposed.
        stopSipStack();

        mUiHandler = new Handler();

        // When the current user's data is already encrypted, this screen prepares decryption
        // instead.
        mDecrypt = CurrentUserSettings.getSettings().isEncrypted();
        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d(LOG_TAG, "onCreate();" + (mDecrypt ? " Decrypt mode" : "Encrypt mode"));
        }

        if (mDecrypt) {
            TextView description = (TextView) findViewById(R.id.txtDescription);
            description.setText(R.string.decryption_start_text1);
        }

        mConditionBattery = (TextView) findViewById(R.id.txtConditionBattery);
        mConditionStorage = (TextView) findViewById(R.id.txtConditionStorage);
        mConditionConnectivity = (TextView) findViewById(R.id.txtConditionConnectivity);

        mStartButton = (Button) findViewById(R.id.btnStart);
        // Records the transaction start and finishes this screen first, so isAlive is false before
        // the progress screen exists. It then marks the migration as in progress, with the
        // encryption flag set to the opposite of mDecrypt, and passes the key along.
        mStartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDecrypt) {
                    CrittercismTransactionUtils.decryptionProcess(CrittercismTransactionUtils.Status.START);
                } else {
                    CrittercismTransactionUtils.encryptionProcess(CrittercismTransactionUtils.Status.START);
                }
                MktLog.d(LOG_TAG, "Start button clicked.");
                EncryptionStartActivity.this.finish();
                GeneralSettings.getSettings().setMigrationInProgress(true);
                GeneralSettings.getSettings().setMigrationInProgressEncryption(!mDecrypt);
                Intent intent = new Intent(EncryptionStartActivity.this, EncryptionProgressActivity.class);

                if (mDecrypt) {
                    intent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_MIGRATION_DECRYPT", true);
                }
                intent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_MIGRATION_KEY", mKey);
                startActivity(intent);
            }
        });

        setHeader();

        // Must exist before requestKey runs, since requestKey shows it.
        mWaitDialog = new ProgressDialog(this);
        mWaitDialog.setMessage(getResources().getString(R.string.please_wait_unencryption));

        // Offline at creation: the key request waits for mNetworkStateReceiver to see
        // connectivity.
        if (hasConnectivity(this)) {
            requestKey();
        }
    }

    /**
     * Hides every child of the header container, then shows the container and the title, so the
     * header carries only the title here.
     */
    private void setHeader() {
        View head = findViewById(R.id.header);
        ViewGroup container = (ViewGroup) head.findViewById(R.id.container);
        View tvTitle = head.findViewById(R.id.title);
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setVisibility(View.GONE);
        }
        container.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Synchronized together with mKeyRequested, so the first caller starts the work and later
     * calls do nothing. Decrypt work runs on a new thread because key retrieval may block; encrypt
     * work is handed to RcKeysGenerator.
     */
    private synchronized void requestKey() {
        if (!mKeyRequested) {
            mKeyRequested = true;
            mWaitDialog.show();
            if (mDecrypt) {
                MktLog.d(LOG_TAG, "requestKey() decrypt");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CrittercismTransactionUtils.encryptionKeyRetrieve(CrittercismTransactionUtils.Status.START);
                            MasterKeyProvider keyRetriever = new MasterKeyProvider(EncryptionStartActivity.this);
                            // A master key already held in memory is used directly; otherwise
                            // MasterKeyProvider fetches it, with MasterKeyErrorHandler receiving
                            // its errors.
                            if (MasterKeyProvider.isLocalMasterKeyAvaliable()) {
                                mKey = MasterKeyProvider.getMasterKeyFromMemory();
                                CrittercismTransactionUtils.encryptionKeyRetrieve(CrittercismTransactionUtils.Status.SUCCESSFUL);
                            } else {
                                mKey = keyRetriever.getMasterKey(new MasterKeyErrorHandler(EncryptionStartActivity.this));
                                // No key: this screen flags that migration should start, opens the
                                // login screen and returns before logoutApplication.
                                if (mKey == null) {
                                    CrittercismTransactionUtils.encryptionKeyRetrieve(CrittercismTransactionUtils.Status.FAILED);

                                    MktLog.d(LOG_TAG, "requestKey() can't get master key to decrypt. go to login screen");
                                    GeneralSettings.getSettings().setMigrationShouldStart(true);
                                    mWaitDialog.dismiss();
                                    startActivity(new Intent(getApplicationContext(), LoginScreen.class));
                                    EncryptionStartActivity.this.finish();
                                    return;
                                } else {
                                    CrittercismTransactionUtils.encryptionKeyRetrieve(CrittercismTransactionUtils.Status.SUCCESSFUL);
                                }
                            }
                        } catch (InvalidRcKeyException e) {
                            // The key is rejected: the migration flags are cleared and the
                            // internal error flag is set. The error screen must be started on the
                            // UI thread.
                            CrittercismTransactionUtils.encryptionKeyRetrieve(CrittercismTransactionUtils.Status.FAILED);
                            Crittercism.logHandledException(new InternalErrorException("Can't retrieve encryption key for decryption.", e));
                            GeneralSettings.getSettings().setMigrationShouldStart(false);
                            GeneralSettings.getSettings().setMigrationInProgress(false);
                            GeneralSettings.getSettings().setInternalApplicationError();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorScreen();
                                }
                            });
                        }
                        // Reached after a key was found and also after the caught exception; only
                        // the null-key path returns before this.
                        logoutApplication();
                    }
                }).start();
            } else {
                MktLog.d(LOG_TAG, "requestKey() encrypt");
                regenerateKeysAndSendToServer();
            }
        }
    }

    private void stopSipStack() {
        MktLog.e(LOG_TAG, "stopSipStack");
        HttpRegistrationManager.getInstance().cancel();
        if (WtlInstance.isInitialized() && !WtlInstance.isDisposingState()) {
            WtlInstance.dispose();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MktLog.d(LOG_TAG, "onResume()");
        // Status bar colouring is only available from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.bgStatusBar));
        }
        // Receivers are registered here and unregistered in onPause, so they fire only while this
        // screen is in the foreground; checkConditions then refreshes the screen right away.
        registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mLoginReceiver, new IntentFilter("com.ringcentralapp.android.intent.action.LOGIN_FINISHED"));
        checkConditions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MktLog.d(LOG_TAG, "onPause()");
        unregisterReceiver(mBatteryInfoReceiver);
        unregisterReceiver(mNetworkStateReceiver);
        unregisterReceiver(mLoginReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MktLog.d(LOG_TAG, "onDestroy()");
        sIsAlive = false;
    }

    @Override
    public void finish() {
        sIsAlive = false;
        super.finish();
    }

    /**
     * Back press is swallowed, so the screen is left only through Start, the login screen, the
     * error screen or the application restart.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * The header text follows the stored migration-encryption flag rather than mDecrypt.
     */
    private void showErrorScreen() {
        MktLog.d(LOG_TAG, "showErrorScreen()");
        Intent intent = new Intent(this, GeneralErrorActivity.class);
        intent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_TEXT", getString(R.string.encryption_error_text));
        intent.putExtra("com.ringcentralapp.android.intent.extra.ACTION_GENERAL_ERROR_HEADER", GeneralSettings.getSettings().getMigrationInProgressEncryption() ? getString(R.string.encryption_header) : getString(R.string.decryption_header));
        startActivity(intent);
        finish();
    }

    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            MktLog.d(LOG_TAG, "Battery level changed.");
            // A missing extra reads as 0, which fails the battery check.
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            checkConditions();
        }
    };

    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            MktLog.d(LOG_TAG, "Network state changed.");
            // Regaining the network starts the key request once; after that it re-checks the
            // conditions.
            if (hasConnectivity(EncryptionStartActivity.this) && !mKeyRequested) {
                requestKey();
            } else {
                checkConditions();
            }
        }
    };

    private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            MktLog.d(LOG_TAG, "Login finished received");
            // Login completion retries the key request; this does nothing if the key was already
            // requested.
            requestKey();
        }
    };

    /**
     * Re-evaluates every condition from scratch on each call. Each failing condition shows its own
     * message. Start is enabled only if none fail and logout has finished. For example, a battery
     * level of 4 shows the battery message and keeps Start disabled even when everything else
     * passes.
     */
    private void checkConditions() {
        MktLog.d(LOG_TAG, "checkConditions(); Start");

        clearErrors();
        boolean hasCurrentError = false;

        if (!isEnoughBattery(mBatteryLevel)) {
            MktLog.d(LOG_TAG, "checkConditions(); Not enough battery");
            mConditionBattery.setVisibility(View.VISIBLE);
            hasCurrentError = true;
        }

        // Passes the total external memory size, not the free space, to FileUtils.isEnoughStorage;
        // the message shows the needed size through formatSize.
        long externalDeviceSize = FileUtils.getTotalExternalMemorySize();
        if (!FileUtils.isEnoughStorage(externalDeviceSize)) {
            MktLog.d(LOG_TAG, "checkConditions(); Not enough storage");
            mConditionStorage.setText(getString(R.string.encryption_start_condition_storage, formatSize(FileUtils.getStorageSizeNeeded())));
            mConditionStorage.setVisibility(View.VISIBLE);
            hasCurrentError = true;
        }

        if (!hasConnectivity(this)) {
            MktLog.d(LOG_TAG, "checkConditions(); No internet connection");
            mConditionConnectivity.setVisibility(View.VISIBLE);
            hasCurrentError = true;
        }

        if (!hasCurrentError && mLoggedOut) {
            MktLog.d(LOG_TAG, "checkConditions(); No Error. Enable buttons");
            enableStartButton();
        } else {
            mStartButton.setEnabled(false);
        }
        MktLog.d(LOG_TAG, "checkConditions(); End");
    }

    /**
     * Generate new keys and send them to server.
     * Show fatal error screen in case of server error, otherwise restart the application UI.
     */
    private void regenerateKeysAndSendToServer() {
        // Success stores the new master key and logs out. A SERVER upload error opens the fatal
        // error screen. Any other upload error restarts the application UI with the stored login
        // number, extension and password, then closes this screen.
        RcKeysGenerator.getInstance().generateAndSaveKeys(new RcKeysGenerator.GenerateKeysCallback() {
            @Override
            public void success(SecretKey masterKey) {
                mKey = masterKey;
                logoutApplication();
            }

            @Override
            public void onUploadKeyError(SetServerKeyRequest.ErrorCode errorCode) {
                if (errorCode == SetServerKeyRequest.ErrorCode.SERVER) {
                    // Server error -> show fatal error
                    showErrorScreen();
                } else {
                    // Any other error -> application restart needed
                    MktLog.i(LOG_TAG, "starting login screen");
                    String phone = RCMProviderHelper.getLoginNumber(EncryptionStartActivity.this);
                    String ext = RCMProviderHelper.getLoginExt(EncryptionStartActivity.this);
                    String password = new PasswordOperator(EncryptionStartActivity.this).getLoginPassword();
                    IxleVanApp.restartApplicationUi(false, phone, ext, password, true, true, EncryptionStartActivity.this);
                    finish();
                }
            }
        });
    }

    /**
     * May run on the decrypt worker thread or in the key generator callback. mLoggedOut is set
     * before the UI runnable is posted, so the checkConditions it triggers already sees logout as
     * done.
     */
    private void logoutApplication() {
        MktLog.d(LOG_TAG, "logoutApplication(); start");
        IxleVanApp.logoutApplication(false, this);
        mLoggedOut = true;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                MktLog.d(LOG_TAG, "logoutApplication(); checkConditions");
                // The screen may have been closed while the key was being obtained; touching the
                // dialog and views then is skipped.
                if (isFinishing()) {
                    MktLog.i(LOG_TAG, "activity was closed during request of encryption keys");
                    return;
                }
                mWaitDialog.dismiss();
                checkConditions();
            }
        });
    }

    private void enableStartButton() {
        MktLog.d(LOG_TAG, "enableStartButton();");
        mStartButton.setEnabled(true);
    }

    private void clearErrors() {
        mConditionBattery.setVisibility(View.GONE);
        mConditionStorage.setVisibility(View.GONE);
        mConditionConnectivity.setVisibility(View.GONE);
    }

    /**
     * Threshold is inclusive: a level of 5 passes and 4 fails.
     */
    private static boolean isEnoughBattery(int batteryLevel) {
        return (batteryLevel >= 5);
    }

    /**
     * Reports connected when the connectivity service can't be obtained, so that case never blocks
     * Start; otherwise it checks only the mobile and Wi-Fi networks.
     */
    static private boolean hasConnectivity(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            MktLog.d(LOG_TAG, "hasConnectivity(); Can't retrieve Connectivity Service");
            return true;
        }

        NetworkInfo info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null && info.isConnected()) {
            MktLog.d(LOG_TAG, "hasConnectivity(); Mobile network connected");
            return true;
        }
        info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.isConnected()) {
            MktLog.d(LOG_TAG, "hasConnectivity(); WiFi network connected");
            return true;
        }
        MktLog.d(LOG_TAG, "hasConnectivity(); No internet connection.");
        return false;
    }

    /**
     * Formats the size for presentation on the screen.
     */
    private static String formatSize(long size) {
        // Divides by 1024 at most twice with integer division, so the largest unit is MB and
        // fractions are dropped: 5,000,000 gives 4882 KB, then "4 MB". Values under 1024 get no
        // suffix, for example "500".
        String suffix = null;

        if (size >= 1024) {
            suffix = " KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = " MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts a comma every three digits from the right: 1,500,000,000 becomes 1430 MB after
        // the two divisions, and the single pass at index 1 gives "1,430 MB".
        for (int i = resultBuffer.length() - 3; i > 0; i -= 3) {
            resultBuffer.insert(i, ',');
        }
        if (suffix != null) {
            resultBuffer.append(suffix);
        }
        return resultBuffer.toString();
    }

    /**
     * Reports whether an instance is between onCreate and finish or onDestroy.
     */
    public static boolean isAlive() {
        return sIsAlive;
    }
}
