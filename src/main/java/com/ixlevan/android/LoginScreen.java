/*
 * Runs the sign-in screen. It shows a splash while the provider database opens on a background
 * thread, then shows the credential form and walks through the terms, 911 and forced-update
 * dialogs. After that it either logs in automatically with stored credentials or a token, or waits
 * for the sign-in button. Work that needs the database is queued in mDelayedUiTasks and posted to
 * the UI handler when the database thread ends; lifecycle callbacks add to that queue while it is
 * non-empty, so they run after initialization. A login goes through login, which either authorizes
 * a fresh session and switches to a per-user database or hands the credentials to a
 * LoginLifeCycle; RestNotificationReceiver turns the resulting broadcasts into one of four failure
 * types or into the checkAccountNotification steps. The static Launcher sends a logged-in user to
 * the tabs, a message, a conversation, the outbox or a call, using static import and scheme state
 * shared with this activity.
 */
package com.ixlevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.activity.UKForceUpdateProvider;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.i18n.I18nHelper;
import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.LoggingManager;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.restapi.CommonHttpRequest;
import com.lorsatec.android.restapi.EncryptionFlagSyncProvider;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.RestSessionStateChange;
import com.lorsatec.android.restapi.encryption.SetServerKeyRequest;
import com.lorsatec.android.utils.AppUpgradeUtil;
import com.ixlevan.android.api.RequestInfoStorage;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.EncryptionStartActivity;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.PasswordOperator;
import com.ixlevan.android.encryption.Utils;
import com.ixlevan.android.encryption.keysManagement.InvalidRcKeyException;
import com.ixlevan.android.encryption.keysManagement.MasterKeyErrorHandler;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ixlevan.android.encryption.keysManagement.RcKeysGenerator;
import com.ixlevan.android.faxout.FaxOutAlertDialog;
import com.ixlevan.android.messages.MessageDetailActivity;
import com.ixlevan.android.messages.Messages;
import com.ixlevan.android.messages.MessagesHandler;
import com.ixlevan.android.messages.TextMessages;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.service.LoginWorkFlowListener;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.extensioninfo.UpdateExtensionInfoService;
import com.ixlevan.android.settings.ConfigSettingsActivity;
import com.ixlevan.android.settings.ForgetPasswordActivity;
import com.ixlevan.android.settings.SSOLoginActivity;
import com.ixlevan.android.settings.ToS911Dialog;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.ChromeHelper;
import com.ixlevan.android.utils.DateUtils;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.LoginInfo;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.RCMMimeTypeMap;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.crittercism.CrittercismTransactionUtils;
import com.ixlevan.android.utils.crittercism.InternalErrorException;
import com.ixlevan.android.utils.crittercism.UnableDecryptStringBaseException;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.LoginCredentialsEditor;
import com.ixlevan.android.utils.ui.widget.ForcedRestartAlertDialog;
import com.ixlevan.android.utils.ui.widget.LoginErrorDialog;
import com.ixlevan.android.utils.ui.widget.LoginWaitingDialog;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.android.whatsnew.WhatsNewActivity;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ringcentralapp.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;

import org.apache.commons.lang.StringUtils;

public class LoginScreen extends RCMActivity implements TextWatcher,
		View.OnFocusChangeListener, LoginWorkFlowListener {

	private static final String TAG = "[RC]LoginScreen";

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog. DIALOG_EMPTY
	 * has no case there; getTrialDialogType returns it to mean that no trial dialog is needed, and
	 * checkAccountNotification then moves on.
	 */
	private static final int DIALOG_DEFAULT_WAITING = 1;
	private static final int DIALOG_ERROR = 2;
	private static final int DIALOG_TROUBLE_LOGIN = 3;
	private static final int DIALOG_TRIAL_ADMIN_EXPIRED = 4;
	private static final int DIALOG_TRIAL_EXPIRING_ADMIN = 5;
	private static final int DIALOG_TRIAL_USER_EXPIRED = 6;
	private static final int DIALOG_EMPTY = 7;
	private static final int TOS_EULA_DIALOG = 8;
	private static final int TOS_EVACUATION_DIALOG = 9;
	private static final int DIALOG_WHATS_NEW = 10;
	private static final int DIALOG_FORCED_RESTART_REPORT = 11;
	private static final int UK_FORCE_UPDATE_DIALOG = 12;

	/**
	 * Request codes for startActivityForResult. The What's New branch of onActivityResult needs
	 * this code together with UPDATE_APP_VERSION_RESULT_CODE; a What's New result with any other
	 * code falls to the else branch and restarts preLoginChecks.
	 */
	private static final int ID_WHATSNEW_REQUEST = 2;
	private static final int ID_ENCRYPTION_MIGRATION_REQUEST = 3;
	private static final int UPDATE_APP_VERSION_RESULT_CODE = 1;

	/**
	 * Stage values for preLoginChecks, where each value is the gate it runs next: 1 the terms
	 * (EULA), 2 the 911 terms, 3 the forced-update dialog, and 4 the final launch or login.
	 */
	private static final int PRE_LOGIN_EULA_CHECK_DONE = 1;
	private static final int PRE_LOGIN_911_CHECK_DONE = 2;
	private static final int PRE_LOGIN_LOGIN_DONE = 3;
	private static final int PRE_LOGIN_COMPLETE = 4;

	/**
	 * Failure categories passed to loginFailure. Each one selects an error dialog, and
	 * ERROR_TYPE_NET can instead switch to the no-internet screen.
	 */
	private static final int ERROR_TYPE_NET = 1;
	private static final int ERROR_TYPE_AUTH = 2;
	private static final int ERROR_TYPE_TOKEN = 3;
	private static final int ERROR_TYPE_OTHER = 4;

	/**
	 * Values of the result_flag extra in login result broadcasts. A missing extra counts as
	 * LOGIN_RESULT_OK, and any value other than these two is handled as a network failure.
	 */
	private static final int LOGIN_RESULT_OK = 0;
	private static final int LOGIN_RESULT_OTHER_ERROR = 2;

	/**
	 * Minimum splash time in milliseconds, applied only when initDatabase found no connected
	 * database.
	 */
	private static final long SPLASH_SCREEN_DELAY = 2000L;

	/**
	 * Import and scheme state is static so that the static Launcher can read it. It is set from
	 * VIEW intents carrying file or content data, cleared once launchTabs or launchSchemeTabs uses
	 * it, and also cleared when autoLogin rejects an import from a signed-out user.
	 */
	private static boolean isFromImporting = false;
	private static Uri mImportingUri = null;
	private static Uri mSchemeUri = null;
	/**
	 * Message applied to the generic DIALOG_ERROR dialog in onPrepareDialog.
	 */
	private Message mHandlerMessage = null;
	/**
	 * Three alternative root views: start_activity is the splash, login_main_view the credential
	 * form and no_internet_screen the offline screen. Every place that changes them sets all
	 * three, leaving one visible.
	 */
	private ScrollView login_main_view;
	private Button mLoginBtn;
	private TextView mSignupBtn;
	private EditText phoneField;
	private EditText mExtField;
	private EditText mPasswordField;
	private LinearLayout mMain_layout;
	private View start_activity;
	private View no_internet_screen;
	/**
	 * Error dialogs are kept as fields for two reasons. closeAllDialogs can dismiss the other
	 * kinds before one is shown, and a dialog of the same kind that is already showing is not
	 * created a second time.
	 */
	private LoginErrorDialog mNetworkErrorDialog;
	private LoginErrorDialog mInvalidTokeDialog;
	private LoginErrorDialog mOtherErrorDialog;
	private LoginErrorDialog mInvalidPasswordDialog;
	private LoginCredentialsEditor mCredentialsEditor;

	/**
	 * File extension of an imported attachment. It is looked up from the intent MIME type, first
	 * in the platform map and then in RCMMimeTypeMap, passed to the main screen with the import,
	 * and reset to empty afterwards.
	 */
	private static String FILE_EXT = "";

	private RestNotificationReceiver mRestNotificationReceiver;

	private NetworkChangeReceiver mNetworkChangeReceiver;

	/**
	 * Registered only while dbNotConnectedDbFlow waits for authorization, and cleared once the
	 * session is authorized. onDestroy unregisters all three receivers.
	 */
	private BroadcastReceiver mEncryptionNotificationReceiver;

	/**
	 * Credentials and flags parsed from the launch intent in initLoginScreen. Its autofill,
	 * autologin and restart flags steer showLoginScreen, autoLogin and preLoginChecks.
	 */
	private LoginInfo mLoginInfo;

	/**
	 * Each flag is set when its dialog is shown and cleared by that dialog's buttons or dismiss
	 * listener. The EULA, 911 and What's New flags are written into the saved instance state and
	 * read back in initLoginScreen.
	 */
	private boolean mIsTos911DialogActive = false;
	private boolean mIsTosEulaDialogActive = false;
	/**
	 * Created only on the normal branch of onCreate, on the main thread. Background threads post
	 * their UI work through it.
	 */
	private Handler mUiHandler;
	private boolean mIsWhatsNewDialogActive = false;
	private boolean mIsUKForceUpdateDialogActive = false;

	/**
	 * The current login attempt. doLogin and loginAsSSO create it, loginFailure destroys and
	 * clears it, and RestNotificationReceiver drives it through the authorized and login-result
	 * steps.
	 */
	private LoginLifeCycle mLoginLifeCycle;
	private boolean mFromLogout = false;
	/**
	 * Read from the from_audio_wizard extra of a new intent. When it is set, autoLogin completes
	 * the existing life cycle instead of starting a new login.
	 */
	private boolean mFromAudioSetup = false;
	/**
	 * Reused by touchOnView so that each touch event does not allocate a new Rect.
	 */
	private Rect mTouchRect;
	/**
	 * Thread running a reconnect. initDatabase and checkReconnectConditions check whether it is
	 * alive before starting another reconnect.
	 */
	private Thread mReconnectThread;
	private UiTransformer mUiTransformer;

	int mLoginFailType = 0;

	/**
	 * Work waiting for the database thread in initDatabase. While the list is non-empty, onStart,
	 * onResume and onNewIntent add to it instead of posting, so their work runs after
	 * initLoginScreen. The thread posts the tasks in insertion order and then empties the list.
	 */
	private List<Runnable> mDelayedUiTasks = new ArrayList<Runnable>();
	/**
	 * Thread pool handed to LoginLifeCycle.extendedLogin for the post-login steps.
	 */
	private final ExecutorService mExecutorService = Executors
			.newCachedThreadPool();
	/**
	 * Set by loginAsSSO. RestNotificationReceiver ignores SSO-flagged broadcasts while this is
	 * false, and clears it when a login result arrives.
	 */
	private boolean mSingleSigOnAutoLogin;

	/**
	 * Root view installed by setContentView. leakCleanUpRootView uses it to strip drawables from
	 * the tree when the view is replaced or the activity is destroyed.
	 */
	private ViewGroup mLeakContentView = null;

	/**
	 * Runs the pre-login gates in order, starting at the given stage; a gate that is not needed
	 * falls through to the next one. A gate that shows a dialog returns at once, and that dialog's
	 * callback calls back in with the next stage. Example: terms accepted but the 911 terms not
	 * yet executed, so a call with 1 moves to 2, shows TOS_EVACUATION_DIALOG and returns;
	 * dismissing that dialog later calls preLoginChecks(3).
	 */
	private void preLoginChecks(int perform) {
		if (perform == 1) {
			// If the EULA dialog is already marked active, this gate is not shown again and the
			// flow moves on to stage 2.
			if (!GeneralSettings.getSettings().isTosAccepted()
					&& !mIsTosEulaDialogActive) {
				mIsTosEulaDialogActive = true;
				safeShowDialog(TOS_EULA_DIALOG);
				return;
			} else
				perform = 2;
		}

		if (perform == 2) {
			if (!GeneralSettings.getSettings().isTos911Executed()
					&& !mIsTos911DialogActive) {
				mIsTos911DialogActive = true;
				safeShowDialog(TOS_EVACUATION_DIALOG);
				return;
			} else
				perform = 3;
		}
		if (perform == 3) {
			// The forced-update dialog appears only when no current user is available, so a
			// logged-in user goes straight on to stage 4.
			if (UKForceUpdateProvider
					.isNeedShowDialog(this)
					&& !mIsUKForceUpdateDialogActive
					&& !GeneralSettings.getSettings().isCurrentUserAvailable()) {
				mIsUKForceUpdateDialogActive = true;
				safeShowDialog(UK_FORCE_UPDATE_DIALOG);
				return;
			} else
				perform = 4;
		}
		if (perform == 4) {
			// removeDialog drops the managed dialog instances, so onCreateDialog builds fresh ones
			// if these ids are shown again.
			removeDialog(UK_FORCE_UPDATE_DIALOG);
			removeDialog(TOS_EVACUATION_DIALOG);

			// When the main screen is running and this is not a restart, Launcher routes the
			// intent and finishes this activity. Otherwise the login info drives autoLogin.
			if (IxleVanMain.isAlive() && !mLoginInfo.restart) {
				Launcher.launch(this, getIntent());
			} else {
				autoLogin(mLoginInfo);
			}
		}
	}

	/**
	 * Takes one of five paths: handle the general error, finish during a migration that has a
	 * local master key, finish while the encryption start screen is alive, hand off to the
	 * migration checks, or build the login UI. In the last case it shows the splash and registers
	 * the receivers. It then builds the screen now if the user database is connected, or defers
	 * that to initDatabase.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MktLog.i(TAG, "onCreate()");

		if (GeneralSettings.getSettings().getInternalApplicationError()) {
			checkGeneralError();
		} else if (GeneralSettings.getSettings().getMigrationInProgress()
				&& MasterKeyProvider.isLocalMasterKeyAvaliable()) {
			this.finish();
		} else if (EncryptionStartActivity.isAlive()) {
			MktLog.d(TAG, "start encryption start activity");
			this.finish();
		} else if (shouldDismissActivity()) {
			Utils.checkMigrationConditions(this);
			return;
		} else {
			mUiHandler = new Handler();
			setContentView(R.layout.mainlogin);

			login_main_view = (ScrollView) findViewById(R.id.login_main_view);
			start_activity = findViewById(R.id.start_activity);
			no_internet_screen = findViewById(R.id.no_internet);
			mMain_layout = (LinearLayout) findViewById(R.id.main_layout);
			mLoginBtn = (Button) findViewById(R.id.btnSignIn);
			mSignupBtn = (TextView) findViewById(R.id.txtSignup);
			phoneField = (EditText) findViewById(R.id.phone);
			mExtField = (EditText) findViewById(R.id.extension);
			mPasswordField = (EditText) findViewById(R.id.password);

			// Only the splash is visible until initLoginScreen chooses between the form and an
			// automatic login.
			start_activity.setVisibility(View.VISIBLE);
			login_main_view.setVisibility(View.GONE);
			no_internet_screen.setVisibility(View.GONE);

			// Register intent filter to receive response broadcasts for various
			// responses from the backend

			MktLog.i(TAG, "LoginScreen register broadcast ");

			// This receiver handles session state changes, login results and finish requests for
			// the life of the screen.
			mRestNotificationReceiver = new RestNotificationReceiver();
			IntentFilter restIntentFilterPhoneState = new IntentFilter();
			restIntentFilterPhoneState
					.addAction("com.ringcentralapp.android.intent.action.ACTION_FINISH_LOGIN_SCREEN");
			restIntentFilterPhoneState
					.addAction("com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
			restIntentFilterPhoneState
					.addAction("com.ringcentralapp.android.intent.action.ACTION_FOR_LOGIN_REQUEST_RESULT");
			// The permission argument means only broadcasters that hold the app's internal
			// permission reach this receiver.
			registerReceiver(mRestNotificationReceiver,
					restIntentFilterPhoneState,
					"com.ringcentralapp.android.INTERNAL_PERMISSION", null);

			// Network broadcasts let the offline screen retry as soon as a connection returns.
			mNetworkChangeReceiver = new NetworkChangeReceiver();
			registerReceiver(mNetworkChangeReceiver, new IntentFilter(
					"com.ringcentralapp.android.intent.action.NETWORK_STATE_CHANGED"));

			HttpRegistrationManager.destroy();

			// A connected, non-temporary database lets the screen be built at once. Otherwise
			// initDatabase opens the database on a background thread and runs initLoginScreen
			// afterwards.
			if (RCMProviderBase.isDatabaseConnected()
					&& !RCMProviderBase.isTempDataBaseUsed(LoginScreen.this)) {
				initLoginScreen(savedInstanceState);

				RCMProviderBase.openDatabaseConnectionIfNeeded(true);
			} else {
				initDatabase(savedInstanceState);
			}

			checkIfNeedGetAccessToken();
		}
	}

	/**
	 * Refetches the client-info URL, stored as the reset-password URL, when none was ever fetched
	 * (time 0) or the last fetch is more than a week old. 86400000 ms is one day, so oneWeek is
	 * 604800000 ms.
	 */
	private void checkIfNeedGetAccessToken() {
		long oneWeek = 86400000L * 7;
		long time = GeneralSettings.getSettings().getResetPasswordTime();
		long currentTime = System.currentTimeMillis();
		// if there is no reset password url yet, or it is older than a week,
		// then let's reget it.
		if (time == 0 || currentTime - time > oneWeek) {
			new getAccessTokenTask().execute();
		}
	}

	/**
	 * Queues initLoginScreen and opens the database on a new thread so the splash stays
	 * responsive. For an encrypted user while the temporary database is in use, the thread runs
	 * the encrypted reconnect instead and records itself in mReconnectThread. At the end it posts
	 * every queued task to the UI thread, unless the activity is finishing.
	 */
	private void initDatabase(final Bundle savedInstanceState) {// First open
																// provider db
																// connection,
		// then run the delayed UI tasks
		MktLog.i(TAG, "initDatabase()");
		mDelayedUiTasks.add(new Runnable() {
			@Override
			public void run() {
				initLoginScreen(savedInstanceState);
			}
		});

		final long startSplashTime = System.currentTimeMillis();
		new Thread(new Runnable() {
			public void run() {
				MktLog.i(TAG, "initDatabase thread "
						+ RCMProviderBase.isTempDataBaseUsed(LoginScreen.this));
				// The splash is held for the minimum time only when the database was not connected
				// when this method was entered.
				boolean forceDisplaySplash = false;
				if (!RCMProviderBase.isDatabaseConnected()) {
					forceDisplaySplash = true;
				}

				if (!RCMProviderBase.isTempDataBaseUsed(LoginScreen.this)) {
					MktLog.d(TAG, "init database. openDatabaseConnectionIfNeeded");
					RCMProviderBase.openDatabaseConnectionIfNeeded();
				} else {
					if (CurrentUserSettings.getSettings().isEncrypted()) {
						MktLog.d(TAG, "init database. Trying reconnect");
						if (mReconnectThread == null
								|| !mReconnectThread.isAlive()) {
							mReconnectThread = Thread.currentThread();
							tryReconnectForEncryptedSync();
						}
					}
				}
				// Once the users database is connected, an encrypted account pushes the stored
				// login and password into its REST session.
				if (CurrentUserSettings.getSettings().isEncrypted()
						&& RCMProviderBase.isUsersDatabaseConnected(LoginScreen.this)) {
					tryUpdateRestSessionWithLoginAndPass();
				}

				MktLog.d(TAG, "Provider started");

				// Example: if opening took 500 ms, the thread sleeps another 1500 ms, so the
				// splash shows for SPLASH_SCREEN_DELAY in total. When no splash is forced, no
				// sleep happens.
				long showDbTime = System.currentTimeMillis() - startSplashTime;
				if (forceDisplaySplash && showDbTime < SPLASH_SCREEN_DELAY) {
					try {
						Thread.sleep(SPLASH_SCREEN_DELAY - showDbTime);
					} catch (Exception ignored) {
					}
				}

				// While the activity is finishing, the queued tasks are not posted at all.
				if(!isFinishing()) {
					// The lock is the activity, the same monitor the lifecycle callbacks
					// synchronize on.
					synchronized (LoginScreen.this) {
						for (Runnable task : mDelayedUiTasks) {
							mUiHandler.post(task);
						}
						mDelayedUiTasks.clear();
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Copies the stored login number, extension and password into the current user's REST session.
	 * It does nothing when no password is stored or when no session exists for the current user
	 * id.
	 */
	private void tryUpdateRestSessionWithLoginAndPass() {
		String password = new PasswordOperator(LoginScreen.this).getLoginPassword();
		if(StringUtils.isNotEmpty(password)) {
			RestSession restSession = RestSession.get(GeneralSettings.getSettings().getCurrentUserId());
			if (restSession != null) {
				restSession.updateLoginPassCredentials(RCMProviderHelper
						.getLoginNumber(this), RCMProviderHelper.getLoginExt(this), password);
			}
		}
	}

	/**
	 * Collects the calls from PhoneManager that are neither finished nor terminated. An empty list
	 * means there is no live call.
	 */
	private List<TelephonyCall> getOtherCalls() {
		List<TelephonyCall> calls = new ArrayList<TelephonyCall>();
		for (TelephonyCall c : PhoneManager.calls()) {
			if (c.state() != CallState.FINISHED
					&& c.state() != CallState.TERMINATED) {
				calls.add(c);
			}
		}
		return calls;
	}

	/**
	 * Builds the login screen once the database is ready. A live call comes first: unless the
	 * intent asks to open a scheme link, the activity forwards to the call screen and finishes.
	 * Otherwise it restores the dialog flags and records import or scheme data, parses LoginInfo,
	 * shows the form and starts preLoginChecks, then stores the screen metrics in RCMConstants.
	 */
	private void initLoginScreen(Bundle savedInstanceState) {
		MktLog.d(TAG, "Init login screen");
		// This can run as a posted task after the activity has begun finishing, so it returns
		// early in that case.
		if (isFinishing()) {
			MktLog.d(TAG, "Init login screen. Finishing");
			return;
		}
		checkGeneralError();

		IxleVanApp rcApp = (IxleVanApp) getApplication();
		// Fetching call from WTL
		if (!LaunchHelper.isNeedOpenByScheme(getIntent()) && rcApp != null
				&& getOtherCalls().size() > 0) {

			// Prefers the call that the status notification reports as current, and falls back to
			// the first live call when none matches.
			long callId = RcmStatusNotification.getInstance()
					.getCurrentCallId();
			TelephonyCall call = null;
			for (TelephonyCall c : getOtherCalls()) {
				if (callId == c.getId()) {
					call = c;
				}
			}
			if (call == null) {
				call = getOtherCalls().get(0);
			}

			Intent voipCallIntent;
			// An incoming call still in INITIAL state opens the incoming-call screen along with
			// the live call count. Any other call opens the call-status screen, with type 2 for
			// incoming and 1 for outgoing.
			if (call.callInfo().isIncoming()
					&& call.state() == CallState.INITIAL) {
				voipCallIntent = new Intent(this, VoipInCall.class);
				voipCallIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO,
						call.getId());
				voipCallIntent.putExtra(
						"com.ringcentralapp.android.intent.extra.VOIP_INCOMING_CALL_INFO_CALL_COUNT",
						getOtherCalls().size());
			} else {
				voipCallIntent = new Intent(this, VoipCallStatusActivity.class);
				if (call.callInfo().isIncoming()) {
					voipCallIntent.putExtra(
							"com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE",
							2);
					voipCallIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO,
							call.getId());
				} else {
					voipCallIntent.putExtra(
							"com.ringcentralapp.android.intent.extra.VOIP_CALL_TYPE",
							1);
					voipCallIntent.putExtra(
							"com.ringcentralapp.android.intent.extra.VOIP_OUTGOING_CALL_ID",
							call.getId());
				}
			}
			Intent intent = getIntent();
			if (intent != null) {
				final int flags = intent.getFlags();
				// A fresh file or content VIEW intent marks the application as importing a file
				// before control leaves for the call screen.
				if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
						&& intent.getAction() != null
						&& Intent.ACTION_VIEW.equals(intent.getAction())
						&& ("file".equals(intent.getScheme()) || ContentResolver.SCHEME_CONTENT
								.equals(intent.getScheme()))) {
					rcApp.setIsImportingFile(true);
				}
			}
			voipCallIntent.setFlags(276824064);
			startActivity(voipCallIntent);
			finish();
			return;
		}

		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			EngLog.d(TAG, "onCreate() called with intent : " + getIntent());
		}
		// Restores the flags that onSaveInstanceState stored when the activity is recreated.
		if (savedInstanceState != null) {
			mIsTosEulaDialogActive = savedInstanceState
					.getBoolean("isEULAActive");
			mIsTos911DialogActive = savedInstanceState.getBoolean("is911Active");
			mIsWhatsNewDialogActive = savedInstanceState
					.getBoolean("isWhatsNewDialogActive");
			mShowSplash = savedInstanceState.getBoolean("isKilledBySystem");
			mIsUKForceUpdateDialogActive = savedInstanceState
					.getBoolean("is_uk_force_update_active");
		}

		Intent intent = getIntent();
		int flags = intent.getFlags();
		// Only a VIEW intent with file or content data that was not relaunched from history counts
		// as an import. The read-permission flag is added to the intent before it is forwarded.
		if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
				&& intent.getAction() != null
				&& Intent.ACTION_VIEW.equals(intent.getAction())
				&& ("file".equals(intent.getScheme()) || ContentResolver.SCHEME_CONTENT
						.equals(intent.getScheme()))) {
			String i_type = getIntent().getType();
			FILE_EXT = MimeTypeMap.getSingleton()
					.getExtensionFromMimeType(i_type);
			if (TextUtils.isEmpty(FILE_EXT)) {
				FILE_EXT = RCMMimeTypeMap.getSingleton()
						.getExtensionFromMimeType(i_type);
			}
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			isFromImporting = true;
			mImportingUri = intent.getData();
		}
		if (LaunchHelper.isNeedOpenByScheme(intent)) {
			mSchemeUri = intent.getData();
		}

		mFromLogout = getIntent().getBooleanExtra("from_logout", false);
		// If the stored password cannot be decrypted, the failure is recorded as an internal
		// application error and the general error flow takes over; nothing else on the screen is
		// set up.
		try {
			mLoginInfo = LoginInfo.fillLoginInfo(this, getIntent());
		} catch (UnableDecryptStringBaseException e) {
			Crittercism.logHandledException(e);
			MktLog.e(TAG, "Unable to decrypt the password");
			GeneralSettings.getSettings().setInternalApplicationError();
			checkGeneralError();
			return;
		}

		showLoginScreen(mLoginInfo.phone, mLoginInfo.ext, mLoginInfo.password);
		preLoginChecks(PRE_LOGIN_EULA_CHECK_DONE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		RCMConstants.screenWidth = dm.widthPixels;
		RCMConstants.screenHeight = dm.heightPixels;
		RCMConstants.density = dm.density;
	}

	/**
	 * Required by LoginWorkFlowListener; this screen takes no action on it.
	 */
	@Override
	public void onActionRequire(int action, boolean isRestSuccess) {
	}

	private void initLoginLifeCycle() {
		MktLog.d(TAG, "init LoginLifeCircle");
		mLoginLifeCycle = new LoginLifeCycle(LoginScreen.this);
	}

	/**
	 * Ends the current attempt: destroys the life cycle and closes the waiting dialog. It then
	 * either switches to the no-internet screen or shows the dialog for failedType along with the
	 * credential form. The offline screen is chosen only for a network failure by a known user (id
	 * above zero) who still holds a refresh token, unless that user is encrypted with the real
	 * database connected. From the offline screen, onResume and network broadcasts retry through
	 * tryReConnect.
	 */
	private void loginFailure(int failedType) {
		MktLog.i(TAG, "login failed");
		if (mLoginLifeCycle != null) {
			mLoginLifeCycle.destroy();
			mLoginLifeCycle = null;
		}

		MktLog.d(TAG, "Dismiss waiting dialog");
		safeDismissDialog(DIALOG_DEFAULT_WAITING);

		MktLog.i(TAG, "Show error dialog");

		MktLog.d(TAG, "login failed " + (failedType != ERROR_TYPE_AUTH) + "  " + failedType + " ||| "
				+ GeneralSettings.getSettings().getCurrentUserId() + " ||| " + CurrentUserSettings.getSettings().isEncrypted() +
				" ||| " + !StringUtils.isEmpty(CurrentUserSettings.getSettings().getRefreshToken()) + " ||| " + RCMProviderBase.isTempDataBaseUsed(this) +
				" ||| " + RCMProviderBase.isDatabaseConnected());
		// Network failure with a stored refresh token: show the no internet screen
		if (failedType == ERROR_TYPE_NET && GeneralSettings.getSettings().getCurrentUserId() > 0L &&
				!StringUtils.isEmpty(CurrentUserSettings.getSettings().getRefreshToken()) &&
				(!CurrentUserSettings.getSettings().isEncrypted() ||
				 RCMProviderBase.isTempDataBaseUsed(this) || !RCMProviderBase.isDatabaseConnected())) {

			start_activity.setVisibility(View.GONE);
			login_main_view.setVisibility(View.GONE);
			no_internet_screen.setVisibility(View.VISIBLE);

		} else {
			if (failedType == ERROR_TYPE_AUTH) {
				showAuthErrorDialog();

			} else if (failedType == ERROR_TYPE_TOKEN) {
				// A token failure during a manual login closes the manual-login transaction as
				// failed and resets the flag before the dialog is shown.
				if (isManualLogin) {
					CrittercismTransactionUtils.manualLoginTransaction(CrittercismTransactionUtils.Status.FAILED);
					isManualLogin = false;
				}
				GeneralSettings.getSettings().setRefreshTokenLost(false);
				MktLog.i(TAG, "loginFailure showInvalidTokenDialog");
				showInvalidTokenDialog();

			} else if (failedType == ERROR_TYPE_OTHER) {
				showOtherErrorDialog();
			} else {
				showNetworkErrorDialog();
			}
			displayEnterCredentialsUI();
		}
	}

	/**
	 * Each show method first closes the other error dialogs. It then creates a fresh dialog only
	 * if its own is not already showing, so repeated failures of one kind keep a single dialog on
	 * screen.
	 */
	private void showNetworkErrorDialog() {
		if (!isFinishing()) {
			closeAllDialogs(mNetworkErrorDialog);
			if (null == mNetworkErrorDialog || !mNetworkErrorDialog.isShowing()) {
				mNetworkErrorDialog = new LoginErrorDialog(this, getString(R.string.network_not_available));
				mNetworkErrorDialog.setTitle(getString(R.string.error_code_alert_no_connection_title));
				mNetworkErrorDialog.setMessage(getString(R.string.send_message_error_network));
				mNetworkErrorDialog.show();
			}
		}
	}

	/**
	 * Same pattern as showNetworkErrorDialog and shares its field, but with SSO-specific title and
	 * text; used when the SSO link is tapped without a network.
	 */
	private void showSSONetworkErrorDialog() {
		if (!isFinishing()) {
			closeAllDialogs(mNetworkErrorDialog);
			if (null == mNetworkErrorDialog || !mNetworkErrorDialog.isShowing()) {
				mNetworkErrorDialog = new LoginErrorDialog(this, getString(R.string.network_not_available));
				mNetworkErrorDialog.setTitle(getString(R.string.sso_no_network_title));
				mNetworkErrorDialog.setMessage(getString(R.string.sso_no_network_content));
				mNetworkErrorDialog.show();
			}
		}
	}

	private void showAuthErrorDialog() {
		if (!isFinishing()) {
			closeAllDialogs(mInvalidPasswordDialog);
			if (null == mInvalidPasswordDialog || !mInvalidPasswordDialog.isShowing()) {
				mInvalidPasswordDialog = new LoginErrorDialog(this, getString(R.string.network_not_available));
				mInvalidPasswordDialog.setTitle(getString(R.string.error_code_alert_title));
				mInvalidPasswordDialog.setMessage(getString(R.string.invalid_credentials));
				mInvalidPasswordDialog.show();
			}
		}
	}

	private void showOtherErrorDialog() {
		if (!isFinishing()) {
			closeAllDialogs(mOtherErrorDialog);
			if (null == mOtherErrorDialog || !mOtherErrorDialog.isShowing()) {
				mOtherErrorDialog = new LoginErrorDialog(this, getString(R.string.other_error_text));
				mOtherErrorDialog.setTitle(getString(R.string.other_error_header));
				mOtherErrorDialog.show();
			}
		}
	}

	private void showInvalidTokenDialog() {
		if (!isFinishing()) {
			closeAllDialogs(mInvalidTokeDialog);
			if (null == mInvalidTokeDialog || !mInvalidTokeDialog.isShowing()) {
				mInvalidTokeDialog = new LoginErrorDialog(this, getString(R.string.invalid_token));
				mInvalidTokeDialog.setTitle(getString(R.string.error_code_alert_invalid_token));
				mInvalidTokeDialog.show();
			}
		}
	}

	/**
	 * Dismisses every error dialog except dialogToOmit, comparing by identity; passing null
	 * dismisses all of them.
	 */
	private void closeAllDialogs(LoginErrorDialog dialogToOmit) {
		closeDialog(mInvalidPasswordDialog, dialogToOmit);
		closeDialog(mInvalidTokeDialog, dialogToOmit);
		closeDialog(mNetworkErrorDialog, dialogToOmit);
		closeDialog(mOtherErrorDialog, dialogToOmit);
	}

	private void closeDialog(LoginErrorDialog dialog, LoginErrorDialog dialogToOmit) {
		if ((dialog != null) && (dialog != dialogToOmit))
			dialog.dismiss();
	}

	/**
	 * Defers handling until the database thread has finished, the same way onStart and onResume
	 * do. Nothing happens while an internal application error is flagged.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		MktLog.i(TAG, "onNewIntent()");
		if (!GeneralSettings.getSettings().getInternalApplicationError()){
			synchronized (this) {
				if (mDelayedUiTasks.size() != 0) {
					mDelayedUiTasks.add(getTaskNewIntentRunnable(intent));
				} else {
					mUiHandler.post(getTaskNewIntentRunnable(intent));
				}
			}
		}
	}

	/**
	 * Handles a new intent on the UI thread. For an SSO user, a proceed-with-setup data string
	 * reopens SSOLoginActivity with callback 2, and a settings-completed string reopens it with
	 * callback 3. Otherwise the runnable records import or scheme data and rebuilds LoginInfo from
	 * the intent. If the intent has no phone or password, it takes what is typed in the form. It
	 * then redisplays the form and, unless a terms dialog is open, retries autoLogin.
	 */
	private Runnable getTaskNewIntentRunnable(final Intent intent) {
		return new Runnable() {
			public void run() {
				if (shouldDismissActivity()) {
					return;
				}
				if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
					EngLog.d(TAG,
							"onNewIntent() called with intent : " + intent);
				}
				final String str = intent.getDataString();
				MktLog.i(TAG,
						"LoginScreen getTaskNewIntentRunnable intent data str="
								+ str);

				if (!TextUtils.isEmpty(str)) {
					// Setting the express-setup key makes isSetupWizardEnabled return false for
					// this user from then on.
					if (str.contains("proceed-with-setup")) {
						MktLog.i(TAG, "express setup complete");
						CurrentUserSettings.getSettings(LoginScreen.this)
								.setExpressSetupKey(true);
						CurrentUserSettings.getSettings()
								.setSSOExpressSetupNow(false);
						if (GeneralSettings.getSettings().isSSOLogin()) {
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("SSO_DATA_CALLBACK", 2);
							intent.setClass(LoginScreen.this,
									SSOLoginActivity.class);
							startActivity(intent);
							return;
						}
					}

					if (str.contains("settings-completed")) {
						CurrentUserSettings.getSettings().setSSOTrialUpgradeNow(
								false);
						if (GeneralSettings.getSettings().isSSOLogin()) {
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("SSO_DATA_CALLBACK", 3);
							intent.setClass(LoginScreen.this,
									SSOLoginActivity.class);
							startActivity(intent);
							return;
						}
					}
				}
				if (intent.getAction() != null
						&& Intent.ACTION_VIEW.equals(intent.getAction())
						&& ("file".equals(intent.getScheme()) || ContentResolver.SCHEME_CONTENT
								.equals(intent.getScheme()))) {
					// Reads the MIME type from the new intent.
					String i_type = intent.getType();
					FILE_EXT = MimeTypeMap.getSingleton()
							.getExtensionFromMimeType(i_type);
					if (TextUtils.isEmpty(FILE_EXT)) {
						FILE_EXT = RCMMimeTypeMap.getSingleton()
								.getExtensionFromMimeType(i_type);
					}
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					isFromImporting = true;
					mImportingUri = intent.getData();
				}
				if (LaunchHelper.isNeedOpenByScheme(intent)) {
					mSchemeUri = intent.getData();
				}
				mFromAudioSetup = intent.getBooleanExtra("from_audio_wizard",
						false);
				LoginInfo loginInfo = LoginInfo.fillLoginInfo(LoginScreen.this,
						intent);
				if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
					EngLog.d(TAG, "onNewIntent : " + loginInfo);
				}
				// Here we don't have login info
				if (TextUtils.isEmpty(loginInfo.phone)
						&& TextUtils.isEmpty(loginInfo.password)) {
					// The null check covers a layout that was never set up. The typed text is used
					// unless the phone field holds a developer, debug or send-log code, in which
					// case the login info stays empty.
					if(phoneField != null && mPasswordField != null && mExtField != null) {
						String phone = phoneField.getText().toString();
						if (ConfigSettingsActivity.isEnabledDevMode(phone)
								|| ConfigSettingsActivity.isEnabledDebugMode(phone)
								|| ConfigSettingsActivity.isEnabledSendLogMode(phone)) {
						} else {
							String ext = mExtField.getText().toString();
							String pass = mPasswordField.getText().toString();
	
							loginInfo.phone = phone;
							loginInfo.ext = ext;
							loginInfo.password = pass;
						}
					}
				}
	
				showLoginScreen(loginInfo.phone, loginInfo.ext, loginInfo.password);
	
				// A What's New dialog that is marked active is dismissed before the login is
				// retried.
				if (!mIsTosEulaDialogActive && !mIsTos911DialogActive) {
					if (mIsWhatsNewDialogActive) {
						mIsWhatsNewDialogActive = false;
						safeDismissDialog(DIALOG_WHATS_NEW);
					}
					autoLogin(loginInfo);
				}
			}
		};	
	}

	/**
	 * When What's New reports the app update, the current version is stored and the flow resumes
	 * at the login step. After encryption migration it resumes at the audio-wizard step, which
	 * checks What's New before logging in. Any other result restarts the pre-login checks from the
	 * terms.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MktLog.d(TAG, "Activity for result " + requestCode);
		if (requestCode == ID_WHATSNEW_REQUEST && resultCode == UPDATE_APP_VERSION_RESULT_CODE) {
			GeneralSettings.getSettings().setAppVersion(AppUpgradeUtil.getVersion());
			MktLog.i(TAG, "onActivity result requestCode == ID_WHATSNEW_REQUEST");
			checkAccountNotification(LoginScreen.this, NOTIFICATION_LOGIN);
			mIsWhatsNewDialogActive = false;
		} else if(requestCode == ID_ENCRYPTION_MIGRATION_REQUEST) {
			MktLog.i(TAG, "onActivity result requestCode == ID_ENCRYPTION_MIGRATION_REQUEST");
			checkAccountNotification(LoginScreen.this, NOTIFICATION_AUDIO_WIZARD);
		} else {
			MktLog.i(TAG, "onActivity result requestCode == " + requestCode);
			MktLog.i(TAG, "onActivity result resultCode == " + resultCode);
			preLoginChecks(PRE_LOGIN_EULA_CHECK_DONE);
		}
	}

	/**
	 * Chooses how to continue once the pre-login checks pass. An SSO account logs in with its
	 * token unless checkLoginCredentialsInvalidated has already sent the user to the form. With
	 * the autologin flag, a return from audio setup completes the existing life cycle; otherwise
	 * the splash is shown and login runs. Without the flag, an import from a signed-out user is
	 * dropped with a message, and the form is shown unless the offline screen is up.
	 */
	private void autoLogin(LoginInfo loginInfo) {
		MktLog.d(TAG, "autoLogin()");
		if (GeneralSettings.getSettings().isSSOLogin()) {
			if (!checkLoginCredentialsInvalidated()) {
				loginAsSSO();
			} else {
				MktLog.d(TAG, "autoLogin(). Invalidated tokens. No password available.");
			}
		} else if (loginInfo.autologin) {
			MktLog.d(TAG, "autoLogin(): Show waiting dialog");
			if (mFromAudioSetup) {
				if (mLoginLifeCycle != null) {
					mLoginLifeCycle.completeLogin(getIntent(), this);
				}
			} else {
				start_activity.setVisibility(View.VISIBLE);
				login_main_view.setVisibility(View.GONE);
				no_internet_screen.setVisibility(View.GONE);
				FlurryTypes.onEvent("Re-Login");
				login(loginInfo.phone, loginInfo.ext, loginInfo.password);
			}
		} else {
			if (isFromImporting && !GeneralSettings.getSettings().isCurrentUserAvailable()) {
				isFromImporting = false;
				mImportingUri = null;
				FILE_EXT = "";
				FaxOutAlertDialog.showNotLoginToImportAttachmentDialog(LoginScreen.this);
			}

			if (no_internet_screen.getVisibility() != View.VISIBLE) {
				displayEnterCredentialsUI();
			}
		}
	}

	/**
	 * Returns true, after showing the credential form, when no password is stored and either the
	 * refresh token was marked lost (which also shows the invalid-token dialog) or no refresh
	 * token exists. In every other case it clears the lost marker and returns false, so either a
	 * stored password or a stored refresh token lets the flow continue.
	 */
	private boolean checkLoginCredentialsInvalidated() {
		boolean invalidated = true;

		String password = new PasswordOperator(this).getLoginPassword();

		if (StringUtils.isEmpty(password)) {
			if (GeneralSettings.getSettings().isRefreshTokenLost()) {
				GeneralSettings.getSettings().setRefreshTokenLost(false);
				MktLog.d(TAG, "autoLogin() refresh token lost, displayEnterCredentialsUI");
				showInvalidTokenDialog();
				displayEnterCredentialsUI();
				FlurryTypes.onEvent("Refresh Token Invalid and Logout", "Cause",
						"SSO Login");
				return invalidated;
			} else if (TextUtils.isEmpty(CurrentUserSettings.getSettings().getRefreshToken())) {
				MktLog.d(TAG, "autoLogin() refresh token empty, displaying enter credentials UI");
				displayEnterCredentialsUI();
				return invalidated;
			}
		}
		
		GeneralSettings.getSettings().setRefreshTokenLost(false);

		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each receiver is unregistered in its own try block, so one failure does not stop the
		// others. Unregistering a receiver that was never registered throws, for example.
		try {
			MktLog.i(TAG, "destroy unregister receive");
			if (mRestNotificationReceiver != null) {
				unregisterReceiver(mRestNotificationReceiver);
			}
		} catch (Throwable t) {
			MktLog.w(TAG, "error unregister receiver", t);
		}
		mRestNotificationReceiver = null;

		try {
			MktLog.i(TAG, "destroy unregister mEncryptionNotificationReceiver");
			if (mEncryptionNotificationReceiver != null) {
				unregisterReceiver(mEncryptionNotificationReceiver);
			}
		} catch (Throwable t) {
			MktLog.w(TAG, "error unregister receiver", t);
		}
		mEncryptionNotificationReceiver = null;

		try {
			MktLog.i(TAG, "destroy unregister mNetworkChangedReceiver");
			if (mNetworkChangeReceiver != null) {
				unregisterReceiver(mNetworkChangeReceiver);
			}
		} catch (Throwable t) {
			MktLog.w(TAG, "error unregister receiver", t);
		}
		mNetworkChangeReceiver = null;
		// View cleanup and life cycle teardown are skipped when shouldDismissActivity holds, which
		// mirrors the onCreate branch that returns without building the screen.
		if (!shouldDismissActivity()) {
			leakCleanUpRootView();

			if (mLoginLifeCycle != null) {
				mLoginLifeCycle.destroy();
			}
		}
	}

	/**
	 * Skips the refresh on the error and migration paths. Otherwise it refreshes analytics and the
	 * sign-in button state, either through the handler right away or after the queued database
	 * work.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (GeneralSettings.getSettings().getInternalApplicationError()) {
			return;
		}
		if (shouldDismissActivity() || (GeneralSettings.getSettings().getMigrationInProgress() &&
                                        MasterKeyProvider.isLocalMasterKeyAvaliable())) {
			return;
		}
		EngLog.d(TAG, "onStart()...");

		synchronized (this) {
			if (mDelayedUiTasks.size() != 0) {
				mDelayedUiTasks.add(new Runnable() {
					@Override
					public void run() {
						if(isFinishing()) {
							MktLog.d(TAG, "onStart(). Finishing");
							return;
						}
						onStartFlurry();
						setEditFieldTypeAndLoginButton();
					}
				});
			} else {
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if(isFinishing()) {
							MktLog.d(TAG, "onStart(). Finishing");
							return;
						}
						onStartFlurry();
						setEditFieldTypeAndLoginButton();
					}
				});
			}
		}
	}

	/**
	 * Finishes instead of resuming when the activity should be dismissed or a migration with a
	 * local master key is running. Otherwise it runs I18nHelper.changeLanguageOnMWAction in the
	 * same deferred way and checks whether the offline screen should retry.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		EngLog.d(TAG, "onResume()...");
		if (shouldDismissActivity()
				|| (GeneralSettings.getSettings().getMigrationInProgress() && MasterKeyProvider
						.isLocalMasterKeyAvaliable())) {
			finish();
			return;
		}

		synchronized (this) {
			if (mDelayedUiTasks.size() != 0) {
				mDelayedUiTasks.add(new Runnable() {
					@Override
					public void run() {
						if(isFinishing()) {
							MktLog.d(TAG, "onResume(). Finishing");
							return;
						}
						I18nHelper.changeLanguageOnMWAction(LoginScreen.this);
					}
				});
			} else {
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if(isFinishing()) {
							MktLog.d(TAG, "onResume(). Finishing");
							return;
						}
						I18nHelper.changeLanguageOnMWAction(LoginScreen.this);
					}
				});
			}
		}

		checkReconnectConditions();
	}

	/**
	 * Retries only while the no-internet screen is visible and no reconnect thread is alive. It is
	 * called from onResume and when the network comes back.
	 */
	private void checkReconnectConditions() {
		MktLog.i(TAG, "checkReconnectConditions");
		if (no_internet_screen.getVisibility() == View.VISIBLE)
			if (mReconnectThread == null || !mReconnectThread.isAlive()) {
				tryReConnect();
			}
	}

	/**
	 * Shows the waiting dialog and retries on a new thread. An encrypted account first reconnects
	 * its encrypted database and stops if that fails. Then an SSO account logs in with its token,
	 * and any other account logs in again with the stored number, extension and password.
	 */
	private void tryReConnect() {

		if (checkLoginCredentialsInvalidated()) {
			MktLog.d(TAG, "tryReConnect. Tokens invalidated");
			return;
		}

		safeShowDialog(DIALOG_DEFAULT_WAITING);

		mReconnectThread = new Thread(new Runnable() {
			public void run() {
				if (CurrentUserSettings.getSettings().isEncrypted()) {
					if (!tryReconnectForEncryptedSync()) {
						return;
					}
				}

				boolean isSSOLogin = GeneralSettings.getSettings().isSSOLogin();
				if (isSSOLogin) {
					MktLog.i(TAG, "tryReConnect as sso");
					loginAsSSO();
				} else {
					MktLog.i(TAG, "tryReConnect as normal user");
					String loginPass = new PasswordOperator(LoginScreen.this).getLoginPassword();
					doLogin(RCMProviderHelper.getLoginNumber(LoginScreen.this), RCMProviderHelper
							.getLoginExt(LoginScreen.this), loginPass);
				}
			}
		}, "tryReConnect");
		mReconnectThread.start();
	}

	/**
	 * Runs the encrypted-database reconnect on the calling background thread and reads three flags
	 * from the result bundle. A network error posts a network failure, an auth error posts a
	 * switch to the credential form, and success pushes the stored credentials into the REST
	 * session. If both error flags are set, both posts run. The success flag is returned.
	 */
	private boolean tryReconnectForEncryptedSync() {
		Bundle reconnectRes = RCMProviderBase.tryReconnectForEncryptedDb(this).getExtras();
		checkGeneralErrorNotUiThread();
		if (reconnectRes.getBoolean("key_net_error")) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					loginFailure(ERROR_TYPE_NET);
				}
			});
		}
		if (reconnectRes.getBoolean("key_auth_error")) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					safeDismissDialog(DIALOG_DEFAULT_WAITING);
					displayEnterCredentialsUI();
				}
			});
		}
		boolean reconnected = reconnectRes.getBoolean("key_success");
		if (reconnected) {
			tryUpdateRestSessionWithLoginAndPass();
		}
		return reconnected;
	}

	/**
	 * Lets background threads report the internal application error by posting checkGeneralError
	 * to the UI thread.
	 */
	private void checkGeneralErrorNotUiThread() {
		if (GeneralSettings.getSettings().getInternalApplicationError()) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					checkGeneralError();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		EngLog.d(TAG, "onPause()...");
	}

	@Override
	protected void onStop() {
		super.onStop();
		EngLog.d(TAG, "onStop()...");
	}

	/**
	 * Writes the keys that initLoginScreen reads back; isKilledBySystem carries mShowSplash.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isEULAActive", mIsTosEulaDialogActive);
		outState.putBoolean("is911Active", mIsTos911DialogActive);
		outState.putBoolean("isKilledBySystem", mShowSplash);
		outState.putBoolean("isWhatsNewDialogActive", mIsWhatsNewDialogActive);
	}

	/**
	 * Reapplies the tablet margins and splash image after a change to landscape or portrait, which
	 * this activity receives without being recreated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutCorrection();
		}
	}

	/**
	 * Only tablets are adjusted, and only after showLoginScreen has created mUiTransformer.
	 */
	private void layoutCorrection() {
		if (ActivityUtils.isTablet() && mUiTransformer != null) {
			mUiTransformer.setTopMargin(R.id.rc_logo, R.dimen.login_logo_top_padding);
			mUiTransformer.setBottomMargin(R.id.rc_logo, R.dimen.login_logo_bottom_padding);
			mUiTransformer.setImageBitmap(R.id.start_logo, R.drawable.splash_screen);
		}
	}

	/**
	 * Returning false means no search UI is started from this screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Used while the temporary or old database is in use. It authorizes a new REST session created
	 * with Long.MIN_VALUE and registers a one-shot receiver. When the session is authorized, the
	 * receiver unregisters itself. With the old database it logs in directly; otherwise, on
	 * another thread, it opens the user's existing database or creates one with the server's
	 * encryption flag, then logs in.
	 */
	private void dbNotConnectedDbFlow(final String number,
			final String extension, final String password) {
		MktLog.d(TAG, "start dbNotConnectedDbFlow");
		RestSession session = RestSession
				.createSession(Long.MIN_VALUE);
		// A receiver left from an earlier attempt is unregistered first, so only one is registered
		// at a time.
		final BroadcastReceiver localErrorsReceiver = mEncryptionNotificationReceiver;
		if (localErrorsReceiver != null) {
			unregisterReceiver(localErrorsReceiver);
		}
		mEncryptionNotificationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context contextReceiver, Intent intentReceiver) {
				if (contextReceiver != null && intentReceiver != null
						&& intentReceiver.getAction().equals(
								"com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
					RestSessionStateChange restSessionStateChange = intentReceiver
							.getParcelableExtra("com.ringcentralapp.android.restapi.REST_SESSION_STATE_TAG");
					RestSessionState state = restSessionStateChange.getState();
					MktLog.d(TAG, "encryption receiver " + state);

					if (isFinishing()) {
						return;
					}
					if (state == RestSessionState.AUTHORIZED) {
						final long mailboxId = GeneralSettings.getSettings().getCurrentUserId();
						MktLog.d(TAG, "dbNotConnectedDbFlow AUTHORIZED. MailboxId: " + mailboxId);
						unregisterReceiver(mEncryptionNotificationReceiver);
						mEncryptionNotificationReceiver = null;
						if (RCMProviderBase.oldDatabaseUsed(LoginScreen.this)) {
							MktLog.d(TAG, "dbNotConnectedDbFlow oldDatabaseUsed");
							doLogin(number, extension, password);
							return;
						}
						// The database switch runs on its own thread, because the broadcast is
						// delivered on the main thread.
						Thread th = new Thread(new Runnable() {
							@Override
							public void run() {
								if (FileUtils.isDbDirForCurrentUserExist(LoginScreen.this)) {
									MktLog.d(TAG, "dbNotConnectedDbFlow connecting to existing database");
									switchDBForOldUserAndLogin(number, extension, password);
								} else {
									MktLog.d(TAG, "dbNotConnectedDbFlow new user");
									switchToLocalDBForNewUser(number, extension, password,
											EncryptionFlagSyncProvider.getEncryptionFlagSync(LoginScreen.this, mailboxId));
								}
							}
						}, "run_db_after_auth");
						th.start();
					} else if (state == RestSessionState.AUTHORIZATION_FAILED) {
					}
				}
			}
		};
		IntentFilter restIntentFilterPhoneState = new IntentFilter();
		restIntentFilterPhoneState
				.addAction("com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
			registerReceiver(
					mEncryptionNotificationReceiver,
					restIntentFilterPhoneState,
					"com.ringcentralapp.android.INTERNAL_PERMISSION",
					null);
		// The state is read before and after authorize so that the failure check below can tell
		// how the attempt ended.
		RestSessionState state = session.getState();
		boolean res = session.authorize(
				new ContactPhoneNumber(number).getNumRaw(), extension,
				password, false);
		RestSessionState afterState = session.getState();

		MktLog.d(TAG, "restAuthorization()- sesion state: " + state
				+ ", afterState:" + afterState);

		if (!res) {
			// Reports a network failure unless authorize itself moved the session into
			// AUTHORIZATION_FAILED. Example: state AUTHORIZED before, false result,
			// AUTHORIZATION_FAILED after; the condition is false, so nothing is shown here.
			if (state == RestSessionState.AUTHORIZATION_FAILED
					|| afterState != RestSessionState.AUTHORIZATION_FAILED) {
				MktLog.d(TAG, "AUTHORIZATION_FAILED NO CONNECTION");
				loginFailure(ERROR_TYPE_NET);
			}
		}
	}

	/**
	 * Set by manualLogin. While it is set, a token failure reports the manual-login transaction as
	 * failed and clears the flag, and the login step reports it as successful.
	 */
	private boolean isManualLogin;

	/**
	 * Entry point for the sign-in button; it clears the SSO flag first. It logs in directly when
	 * the temporary or old database is in use or the credentials belong to the current account.
	 * For another account it first restarts the providers on a temporary database and logs in from
	 * the callback.
	 */
	private void manualLogin(final String number, final String extension,
			final String password) {
		MktLog.d(TAG, "openTempDB");
		isManualLogin = true;
		CrittercismTransactionUtils.manualLoginTransaction(CrittercismTransactionUtils.Status.START);
		GeneralSettings.getSettings().setIsSSOLogin(false);
		// copy db to temp location and login or switch to existing local db and
		// sync
		if (RCMProviderBase.isTempDataBaseUsed(this)) {
			MktLog.d(TAG, "manualLogin, temp DB used");
			login(number, extension, password);
		} else if (RCMProviderBase.oldDatabaseUsed(this)) {
			MktLog.d(TAG, "manualLogin, old DB used");
			login(number, extension, password);
		} else if (RCMProviderHelper.isCurrentAccountCredentials(
				LoginScreen.this, number, extension)) {
			MktLog.d(TAG, "manualLogin, login with users DB");
			login(number, extension, password);
		} else {
			MktLog.d(TAG, "manualLogin, switching to temp DB");
			RCMProviderBase
					.startProvidersWithTempDb(
							getApplicationContext(),
							new RCMProviderBase.IStartProvidersCallback() {
								@Override
								public void onProvidersStarted() {
									MktLog.d(
											TAG,
											"temp file exists 16033: "
													+ new File(
															FileUtils
																	.getTempDBPath(LoginScreen.this))
															.exists()
													+ " ||| "
													+ new File(
															FileUtils
																	.getTempDBPath(LoginScreen.this))
															.getAbsolutePath());
									login(number, extension, password);
								}
							});
		}
	}

	/**
	 * Throws IllegalStateException when the number or password is empty; the button handler checks
	 * both before calling. With a temporary or old database, REST authorization and the database
	 * switch come first. In every other case it goes straight to doLogin, and the killed-app
	 * branch only adds a log line.
	 */
	private void login(final String number, final String extension, final String password) {
		MktLog.d(TAG, "login");

		if (StringUtils.isEmpty(number)) {
			throw new IllegalStateException("login with empty number");
		}
		if (StringUtils.isEmpty(password)) {
			throw new IllegalStateException("login with empty password");
		}

		// if first entrance - init DB, if oldDB used -> user don't using E@R and
		// DB switch is needed
		if (RCMProviderBase.isTempDataBaseUsed(LoginScreen.this) || RCMProviderBase.oldDatabaseUsed(LoginScreen.this)) {
			dbNotConnectedDbFlow(number, extension, password);
		} else if (IxleVanApp.getRestartKilledApp()) {
			MktLog.d(TAG, "RestartKilledApp");
			doLogin(number, extension, password);
		} else {
			doLogin(number, extension, password);
		}
	}

	/**
	 * Sets polling status 1 through RCMProviderHelper, creates a new LoginLifeCycle and passes it
	 * the number as returned by ContactPhoneNumber.getNumRaw.
	 */
	private void doLogin(final String number, final String extension, final String password) {
		MktLog.d(TAG, "Login initiating...");

		RCMProviderHelper.setCurrentPollingStatus(LoginScreen.this, 1);
		initLoginLifeCycle();
		mLoginLifeCycle
				.login(new ContactPhoneNumber(number).getNumRaw(), extension, password);

	}

	/**
	 * Starts a token login. The flag makes RestNotificationReceiver accept the broadcasts this
	 * login produces.
	 */
	private void loginAsSSO() {
		mSingleSigOnAutoLogin = true;
		mLoginLifeCycle = new LoginLifeCycle(LoginScreen.this);
		mLoginLifeCycle.loginWithToken();
	}

	/**
	 * An encrypted account needs its master key before the existing database can be opened. If no
	 * key comes back, or the key is invalid, only the general-error check runs. An unencrypted
	 * account opens the database without a key.
	 */
	private void switchDBForOldUserAndLogin(final String number, final String extension, final String password) {
		if (CurrentUserSettings.getSettings().isEncrypted()) {
			try {
				MasterKeyProvider provider = new MasterKeyProvider(LoginScreen.this);
				SecretKey masterKey = provider.getMasterKey(new MasterKeyErrorHandler(this));
				checkGeneralErrorNotUiThread();
				if (masterKey != null) {
					switchToLocalDBAndLogin(number, extension, password, masterKey, false);
				}

			} catch (InvalidRcKeyException e) {
				checkGeneralErrorNotUiThread();
				MktLog.e(TAG, "switchDBForOldUser error", e);
			}
		} else {
			switchToLocalDBAndLogin(number, extension, password, null, false);
		}
	}

	/**
	 * Resets the migration state, then branches on encryption. With encryption on, it generates
	 * and uploads new keys and stores the temporary database under the new master key. An
	 * authorization error during upload becomes a token failure, and a server error becomes an
	 * internal application error. With encryption off, the user is marked unencrypted and the
	 * temporary database is stored without a key.
	 */
	private void switchToLocalDBForNewUser(final String number, final String extension, final String password, boolean encryptionOn) {

		MktLog.d(TAG, "switchToLocalDBForNewUser");
		MktLog.d(
				TAG,
				"temp file exists 16033: "
						+ new File(
								FileUtils.getTempDBPath(LoginScreen.this))
								.exists()
						+ " ||| "
						+ new File(
								FileUtils.getTempDBPath(LoginScreen.this))
								.getAbsolutePath());
		GeneralSettings.getSettings().resetMigrationState();

		if (encryptionOn) {
			RcKeysGenerator.getInstance().generateAndSaveKeys(new RcKeysGenerator.GenerateKeysCallback() {

				@Override
				public void success(SecretKey masterKey) {
					switchToLocalDBAndLogin(number, extension, password, masterKey, true);
				}

				@Override
				public void onUploadKeyError(SetServerKeyRequest.ErrorCode errorCode) {
					if (errorCode == SetServerKeyRequest.ErrorCode.AUTHORIZATION) {
						loginFailure(ERROR_TYPE_TOKEN);
					} else if (errorCode == SetServerKeyRequest.ErrorCode.SERVER) {
						Crittercism.logHandledException(new InternalErrorException("Can't upload encryption key to server, due to server error."));
						GeneralSettings.getSettings(LoginScreen.this).setInternalApplicationError();
						checkGeneralErrorNotUiThread();
					}
				}
			});
		} else {
			CurrentUserSettings.getSettings().setEncrypted(false);
			switchToLocalDBAndLogin(number, extension, password, null, true);
		}
	}

	/**
	 * The target is rcm.db inside the current user's database directory, which is created if it is
	 * missing. A new user has the temporary database stored there, and the access token is expired
	 * when a master key was used. An existing user has the providers started on that file with the
	 * given key. Both callbacks finish with doLogin.
	 */
	private void switchToLocalDBAndLogin(final String number, final String extension,
	                                     final String password, final SecretKey masterKey, final boolean isNewUser) {
		MktLog.d(TAG, "switch to local database and login");

		File dbFile = new File(FileUtils.getDbDirForCurrentUser(this), "rcm.db");
		File dbDir = new File(FileUtils.getDbDirForCurrentUser(this));
		if (!dbDir.exists()) {
			dbDir.mkdir();
		}

		if (isNewUser) {
			RCMProviderBase.storeTempDatabase(getApplicationContext(), dbFile.getAbsolutePath(),
			                                  masterKey, new RCMProviderBase.IStoreTempDatabaseCallback() {
				@Override public void onDatabaseStored() {
					if (masterKey != null && isNewUser) {
						RestSession.get(GeneralSettings.getSettings().getCurrentUserId()).expireAccessToken();
					}
					doLogin(number, extension, password);
				}

				@Override
				public void onDatabaseStoringError(Exception e) {
					checkGeneralErrorNotUiThread();
					MktLog.e(TAG, "Storing database error ", e);
				}
			});
		} else {
			MktLog.d(TAG, "switch to existing database and login");
			RCMProviderBase.startProviders(getApplicationContext(), dbFile.getAbsolutePath(), masterKey, new RCMProviderBase.IStartProvidersCallback() {
				@Override public void onProvidersStarted() {
					MktLog.d(TAG, "providers started");
					doLogin(number, extension, password);
				}
			});
		}
	}

	/**
	 * Written as isKilledBySystem in the saved state and read back on recreation.
	 */
	private boolean mShowSplash = false;
	/**
	 * When set, checkAccountNotification stops at the audio-wizard step and never reaches
	 * extendedLogin.
	 */
	boolean mIsShowCallIntercept = false;

	/**
	 * Wires up the form: keyboard-aware scrolling, the clear icon in the phone field, the Done/Go
	 * action, field listeners, autofill, and the sign-in, sign-up, SSO and password recovery
	 * links. A pending forced restart is reported once, because its stored status is reset to 0
	 * before the dialog is shown.
	 */
	private void showLoginScreen(String phone, String ext, String password) {
		final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// When the content view is more than 100 pixels shorter than the root view, as
				// happens when the soft keyboard takes space, a focused credential field is
				// scrolled into view after 100 ms.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > 100) {
					final View currentFocusView = LoginScreen.this.getWindow().getCurrentFocus();
					if (currentFocusView != null) {
						switch (currentFocusView.getId()) {
							case R.id.phone:
							case R.id.extension:
							case R.id.password:
								mUiHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										login_main_view.smoothScrollTo(0, currentFocusView.getBottom());
									}
								}, 100);
								break;
						}
					}
				}
			}
		});

		mUiTransformer = new UiTransformer(activityRootView, this);
		layoutCorrection();
		boolean forcedRestartOccured = false;
		if (RCMProviderHelper.getForcedRestartStatus(this) != 0) {
			MktLog.i(TAG, "showLoginScreen(): FORCED RESTART; display alert");
			forcedRestartOccured = true;
			RCMProviderHelper.setForcedRestartStatus(this, 0);
		}
		if (forcedRestartOccured) {
			safeShowDialog(DIALOG_FORCED_RESTART_REPORT);
		}
		// A touch released over the right compound drawable counts as a tap on the clear icon.
		// Example: right edge 600, margin 16, padding 8 and a 40-pixel icon give leftMargin 536,
		// so a release at x 536 or more clears the text. Returning false lets normal editing
		// handle the touch as well.
		phoneField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    Drawable[] compoundDrawables = phoneField.getCompoundDrawables();
                    if (compoundDrawables != null) {
                        Drawable image = compoundDrawables[2];
                        if (image != null) {
                            int margin = (int)getResources().getDimension(R.dimen.login_view_margin_left_right);
                            int leftMargin = phoneField.getRight() - margin - phoneField.getPaddingRight() - image.getBounds().width();
                            if (event.getX() >= leftMargin) {
                                if(phoneField != null && phoneField.getEditableText() != null) {
                                    phoneField.getEditableText().clear();
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });
		// Shows the clear icon only while the phone field has text.
		phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (s.length() > 0) {
                    phoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.search_bar_close_btn, 0);
                } else {
                    phoneField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

		// Listener to trigger actual login when Done or Go is pressed on
		// Password field
		mPasswordField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					// Done or Go presses the sign-in button only when phone and password are both
					// filled. Returning false keeps the default keyboard handling.
					public boolean onEditorAction(TextView textField,
							int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_ACTION_GO) {
							if (phoneField.length() > 0
									&& mPasswordField.length() > 0) {
								mLoginBtn.performClick();
							}
						}
						return false;
					}
				});
		mPasswordField.setTypeface(Typeface.DEFAULT);

		// Add listeners to perform validation and enable / disable login button
		phoneField.addTextChangedListener(this);
		mExtField.addTextChangedListener(this);
		mPasswordField.addTextChangedListener(this);

		phoneField.setOnFocusChangeListener(this);
		mExtField.setOnFocusChangeListener(this);
		mPasswordField.setOnFocusChangeListener(this);

		// Fill in the credential fields
		mCredentialsEditor = new LoginCredentialsEditor(
				phoneField, mExtField, mPasswordField);
		// Fields are prefilled from the intent only when LoginInfo allows autofill; otherwise they
		// start empty.
		if (mLoginInfo.autofill) {
			mCredentialsEditor.init(phone, ext, password);
		} else {
			mCredentialsEditor.init("", "", "");
		}

		// add click listener
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				QaLog.d(TAG, "User: Login button");
				hideSoftInputFromWindow();
				IxleVanApp.setRestartKilledApp(false);

				String phone = phoneField.getText().toString();
				if (LoggingManager.itIsLoggerCase(phone)) {
					QaLog.d(TAG, "User: Logging feature");
					startActivity(new Intent(getApplicationContext(),
							LoggingScreen.class));
				} else if (ConfigSettingsActivity.isEnabledDevMode(phone)) {
					QaLog.d(TAG, "Configuration feature");
					startActivity(new Intent(
							"start_dev_mode", null,
							LoginScreen.this, ConfigSettingsActivity.class));
				} else if (ConfigSettingsActivity.isEnabledDebugMode(phone)) {
					QaLog.d(TAG, "Configuration debug mode feature");
					startActivity(new Intent(
							"start_debuglog_mode", null,
							LoginScreen.this, ConfigSettingsActivity.class));
				} else if (ConfigSettingsActivity.isEnabledSendLogMode(phone)) {
					QaLog.d(TAG, "Configuration send log feature");
					startActivity(new Intent(
							"start_sendlog_mode", null,
							LoginScreen.this, ConfigSettingsActivity.class));
				} else {
					String password = mPasswordField.getText().toString();
					String ext = mExtField.getText().toString();

					if (phone.length() == 0 || password.length() == 0) {
						MktLog.d(TAG, "Phone number or password empty - warning dialog.");
						Toast.makeText(
								LoginScreen.this,
								getString(R.string.relogin_msg_nodata),
								Toast.LENGTH_LONG).show();
					} else {
						try {
							if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
								MktLog.i(TAG, "User entered: number " + phone
										+ ", ext " + ext);
							}
						} catch (Throwable th) {
						}

						// Show dialog to indicate progress while server is
						// dispatching Login command.
						QaLog.i(TAG, "Show waiting dialog...");
						safeShowDialog(DIALOG_DEFAULT_WAITING);

						FlurryTypes.onEventWithNoAccountInfo("Login");

						SharedPreferences preferences = getSharedPreferences(
								"com.ringcentralapp.android.main_menu_state", Context.MODE_PRIVATE);
						preferences.edit().putString("state", null).apply();

						GeneralSettings.getSettings().resetMigrationState();
						manualLogin(phone, ext, password);
					}
				}

			}
		});

		initSignUpBtn();

		View ssoLoginLink = findViewById(R.id.sso_login);

		// The SSO link stays visible only when brand equals 1 and SSO is enabled in the settings.
		int brand = 2;
		if (brand != 1 || !GeneralSettings.getSettings(LoginScreen.this).isSSOEnabled()) {
			ssoLoginLink.setVisibility(View.GONE);
		}

		ssoLoginLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MktLog.d(TAG, "User: sso login");
				if (!NetworkUtils.isRCAvaliable(LoginScreen.this)) {
					showSSONetworkErrorDialog();
				} else {
					FlurryTypes.onEventWithNoAccountInfo("Start SSO");
					Intent i = new Intent(LoginScreen.this,
							SSOLoginActivity.class);
					startActivity(i);
				}

			}
		});

		View passwordRecoveryLink = findViewById(R.id.passwordRecoveryLink);
		passwordRecoveryLink.setVisibility(View.VISIBLE);
		passwordRecoveryLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MktLog.d(TAG, "User: Forgot password");
				FlurryTypes.onEvent("Forget Password Link Click");
				launchPasswordRecovery(LoginScreen.this);
			}
		});
	}

	/**
	 * Builds each managed dialog the first time its id is shown; ids without a case, DIALOG_EMPTY
	 * among them, return null. The terms, 911 and forced-update dialogs switch to the credential
	 * form when they appear. They continue preLoginChecks from their buttons or dismiss listener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_DEFAULT_WAITING:
			LoginWaitingDialog waitingDialog = new LoginWaitingDialog(this);
			result = waitingDialog;
			// The user cannot cancel the waiting dialog; it is closed through safeDismissDialog.
			waitingDialog.setCancelable(false);
			break;
		case DIALOG_ERROR:
			result = new LoginErrorDialog(this);
			break;
		// Prompt for an incomplete setup. Yes starts the setup wizard. Later stores the current
		// time, so isSetupWizardEnabled waits a day before asking again, and continues at the
		// audio-wizard step. No marks the setup Completed through UpdateExtensionInfoService and
		// continues the same way.
		case DIALOG_TROUBLE_LOGIN:
			result = RcAlertDialog
					.getBuilder(this)
					.setTitle(R.string.loginscreen_setup_dialog_title)
					.setMessage(
							R.string.loginscreen_setup_dialog_msg)
					.setCancelable(false)
					.setPositiveButton(
							R.string.loginscreen_setup_dialog_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int buttonId) {
									MktLog.d(TAG,
											"SETUP_INCOMPLETE_DIALOG, User : Yes");
									startSetupWizard(LoginScreen.this);
								}
							})
					.setNeutralButton(
							R.string.loginscreen_setup_dialog_later,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int buttonId) {
									MktLog.d(
											TAG,
											"SETUP_INCOMPLETE_DIALOG, User : Later : "
													+ System.currentTimeMillis());
									RCMProviderHelper.saveLastCompleteSetupRequest(
											LoginScreen.this,
											System.currentTimeMillis());
									safeShowDialog(DIALOG_DEFAULT_WAITING);
									checkAccountNotification(
											LoginScreen.this,
											NOTIFICATION_AUDIO_WIZARD);
								}
							})
					.setNegativeButton(
							R.string.loginscreen_setup_dialog_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int buttonId) {
									MktLog.d(TAG,
											"SETUP_INCOMPLETE_DIALOG, User : No");
									UpdateExtensionInfoService service = (UpdateExtensionInfoService) ServiceFactory
											.getInstance()
											.getService(
													UpdateExtensionInfoService.class
															.getName());
									service.updateData(LoginScreen.this,
											"Completed");
									safeShowDialog(DIALOG_DEFAULT_WAITING);
									checkAccountNotification(
											LoginScreen.this,
											NOTIFICATION_AUDIO_WIZARD);
								}
							}).create();
			break;
		// Cancel returns to the credential form and Upgrade opens the web upgrade page; neither
		// button continues the login.
		case DIALOG_TRIAL_ADMIN_EXPIRED:
			result = RcAlertDialog
					.getBuilder(this)
					.setTitle(R.string.loginscreen_trial_dlg_title)
					.setMessage(
							R.string.loginscreen_trial_dlg_msg_admin_expired)
					.setCancelable(false)
					.setNegativeButton(
							R.string.loginscreen_trial_dlg_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int buttonId) {
									MktLog.d(TAG,
											"TRIAL_ADMIN_EXPIRED_DIALOG, User : Cancel");
									dialogInterface.dismiss();
									displayEnterCredentialsUI();
								}
							})
					.setPositiveButton(
							R.string.loginscreen_trial_dlg_upgrade,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int buttonId) {
									MktLog.d(
											TAG,
											"TRIAL_ADMIN_EXPIRED_DIALOG, User : startUpdateWizard");
									startUpdadeWizard(LoginScreen.this);
								}
							}).create();
			break;
		// Both buttons store the reminder time, so getTrialDialogType waits 24 hours before
		// showing this again. Cancel continues at the setup-wizard step, and Upgrade opens the
		// upgrade page.
		case DIALOG_TRIAL_EXPIRING_ADMIN:
			result = RcAlertDialog
					.getBuilder(this)
					.setTitle(R.string.loginscreen_trial_dlg_title)
					.setMessage(getExpiringMessage(this))
					.setCancelable(false)
					.setNegativeButton(
							R.string.loginscreen_trial_dlg_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int buttonId) {
									MktLog.d(TAG,
											"TRIAL_ADMIN_EXPIRING_DIALOG, User : Cancel");
									RCMProviderHelper.saveLastExpirationReminder(
											LoginScreen.this,
											System.currentTimeMillis());
									checkAccountNotification(
											LoginScreen.this, NOTIFICATION_ALIVE);
								}
							})
					.setPositiveButton(
							R.string.loginscreen_trial_dlg_upgrade,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int buttonId) {
									MktLog.d(
											TAG,
											"TRIAL_ADMIN_EXPIRING_DIALOG, User : startUpdateWizard");
									RCMProviderHelper.saveLastExpirationReminder(
											LoginScreen.this,
											System.currentTimeMillis());
									startUpdadeWizard(LoginScreen.this);
								}
							}).create();
			break;
		case DIALOG_TRIAL_USER_EXPIRED:
			result = RcAlertDialog
					.getBuilder(this)
					.setTitle(R.string.loginscreen_trial_dlg_title)
					.setMessage(
							R.string.loginscreen_trial_dlg_msg_user_expired)
					.setCancelable(false)
					.setPositiveButton(
							R.string.loginscreen_trial_dlg_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int buttonId) {
									MktLog.d(TAG,
											"TRIAL_USER_EXPIRED_DIALOG, User : ok");
									dialogInterface.dismiss();
								}
							}).create();
			break;
		case TOS_EULA_DIALOG:
			View messageView = LayoutInflater.from(this).inflate(
					R.layout.eula_pop_up_window, null);
			final ListView eulaInfoList = (ListView) messageView
					.findViewById(R.id.eula_lv);

			final ArrayList<String> mDataList = new ArrayList<String>();
			mDataList.add(getString(R.string.tos_text1));
			final EulaAdapter mAdapter = new EulaAdapter(this,
					R.layout.eula_item, mDataList);
			eulaInfoList.setAdapter(mAdapter);

			setListViewParams(eulaInfoList);

			eulaInfoList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The second part of the terms is added on the first scroll state change, and
					// only if that string is not empty. The size check stops it from being added
					// twice.
					if (mDataList.size() == 1
							&& !TextUtils.isEmpty(getString(R.string.tos_text2))) {
						mDataList.add(getString(R.string.tos_text2));
						mAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});

			AlertDialog eulaDialog = RcAlertDialog
					.getBuilder(this)
					.setTitle(R.string.tos_title)
					.setView(messageView)
					.setIcon(R.drawable.symbol_exclamation)
					.setCancelable(false)
					.setPositiveButton(
							R.string.tos_accept_button_title,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Accept acts only while the flag is set: it records
									// acceptance and moves on to the 911 stage. Decline records
									// refusal and finishes the activity.
									if (mIsTosEulaDialogActive) {
										GeneralSettings.getSettings().setTosAccepted(true);
										mIsTosEulaDialogActive = false;
										preLoginChecks(PRE_LOGIN_911_CHECK_DONE);
									}
								}
							})
					.setNegativeButton(
							R.string.tos_decline_button_title,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									GeneralSettings.getSettings().setTosAccepted(false);
									mIsTosEulaDialogActive = false;
									MktLog.w(TAG, "TOS: The user selected Decline");
									finish();
								}
							}).create();
			eulaDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					displayEnterCredentialsUI();
				}
			});
			result = eulaDialog;
			break;
		case TOS_EVACUATION_DIALOG:
			result = ToS911Dialog.getDialog(this);
			// The dismiss listener continues at stage 3 no matter which button closed the dialog.
			result.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					mIsTos911DialogActive = false;
					preLoginChecks(PRE_LOGIN_LOGIN_DONE);
				}
			});
			result.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					displayEnterCredentialsUI();
				}
			});
			break;
		case DIALOG_WHATS_NEW:
			// What's New marks its flag and logs the visit, then shares the forced-restart dialog
			// builder.
			mIsWhatsNewDialogActive = true;
			FlurryTypes.onEvent("What's New visited");
			// falls through
		case DIALOG_FORCED_RESTART_REPORT:
			result = ForcedRestartAlertDialog.createDialog(LoginScreen.this,
					false);
			break;
		case UK_FORCE_UPDATE_DIALOG:
			Dialog ukForceUpdateDialog = UKForceUpdateProvider.createDialog(this, new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					displayEnterCredentialsUI();
				}
			});
			// Dismissal clears the flag and moves straight to stage 4.
			ukForceUpdateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					mIsUKForceUpdateDialogActive = false;
					preLoginChecks(PRE_LOGIN_COMPLETE);
				}
			});
			result = ukForceUpdateDialog;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Shows only the credential form, hiding the splash and the offline screen.
	 */
	private void displayEnterCredentialsUI() {
		no_internet_screen.setVisibility(View.GONE);
		start_activity.setVisibility(View.GONE);
		login_main_view.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs before every showing of a managed dialog. It resets the waiting dialog, gives the error
	 * dialog the current mHandlerMessage, and recomputes the expiring-trial text from the current
	 * day count.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_DEFAULT_WAITING:
			((LoginWaitingDialog) dialog).prepare();
			break;

		case DIALOG_ERROR:
			((LoginErrorDialog) dialog).setMessage(this, mHandlerMessage);
			break;

		case DIALOG_TRIAL_EXPIRING_ADMIN:
			((AlertDialog) dialog).setMessage(getExpiringMessage(this));
			break;
		default:
			break;
		}
	}

	/**
	 * Stores mode 2 in the documents preferences; Launcher calls it after switching to the
	 * documents tab.
	 */
	private static void saveOutBoxState(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"com.ringcentralapp.android.contacts.documents", Context.MODE_PRIVATE);
		preferences.edit().putInt("mode", 2).apply();
	}

	/**
	 * Launches the signup page in the browser.
	 */
	private void launchSignup(Context ctx) {
		Uri uri = RCMConfig.get_SIGNUP_URL(ctx, true);
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.d(TAG, "Launching signup: " + uri.toString());
		}
		ChromeHelper.startActiviyByChromeIfExists(this, new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Opens the forgot password screen.
	 */
	private void launchPasswordRecovery(Context ctx) {
		Intent i = new Intent(this, ForgetPasswordActivity.class);
		startActivity(i);

	}

	/**
	 * dismissDialog throws for an id that was never shown. Catching here lets callers close the
	 * waiting dialog without tracking whether it is open.
	 */
	private void safeDismissDialog(int dialog) {
		try {
			dismissDialog(dialog);
		} catch (Throwable th) {
			MktLog.d(TAG, "onDismissDialog " + dialog + " error occured "
					+ th.toString());
		}
	}

	/**
	 * Steps of checkAccountNotification in the order they run. A call that starts at one step
	 * falls through to the later ones.
	 */
	private final static int NOTIFICATION_MASTER = 1;
	private final static int NOTIFICATION_ALIVE = 2;
	private final static int NOTIFICATION_AUDIO_WIZARD = 3;
	private final static int NOTIFICATION_LOGIN = 5;

	/**
	 * Runs the post-login checks from step onward: trial dialog, setup wizard, What's New, then
	 * LoginLifeCycle.extendedLogin. It returns true when it opened a dialog or screen that
	 * continues the flow later. Example: a type 1 user in state ExpiredInXDays with 3 days left
	 * and no reminder in the last day gets DIALOG_TRIAL_EXPIRING_ADMIN and true. That dialog's
	 * Cancel then resumes at NOTIFICATION_ALIVE.
	 */
	private boolean checkAccountNotification(final Context context, int step) {
		MktLog.i(TAG, "checkAccountNotification, step :" + step);

		if (step == NOTIFICATION_MASTER) {
			int type = getTrialDialogType(context);
			if (type != DIALOG_EMPTY) {
				MktLog.d(TAG, "checkAccountNotification(): trial dialog type = " + type);
				safeDismissDialog(DIALOG_DEFAULT_WAITING);
				safeShowDialog(type);
				return true;
			}
			step = NOTIFICATION_ALIVE;
		}

		if (step == NOTIFICATION_ALIVE) {
			boolean alive = isSetupWizardEnabled(context);
			MktLog.i(TAG, "checkAccountNotification(): Setup Wizard status : " + alive);
			if (alive) {
				String setupWizardState = RCMProviderHelper.getSetupWizardState(context);
				MktLog.i(TAG, "checkAccountNotification(): setup_wizard_state = " + setupWizardState);
				if ("NotStarted".equals(setupWizardState)) {
					safeDismissDialog(DIALOG_DEFAULT_WAITING);
					startSetupWizard(context);
					return true;
				} else if ("Incomplete".equals(setupWizardState)) {
					safeDismissDialog(DIALOG_DEFAULT_WAITING);
					safeShowDialog(DIALOG_TROUBLE_LOGIN);
					return true;
				}
				return false;
			}
			step = NOTIFICATION_AUDIO_WIZARD;
		}

		if (step == NOTIFICATION_AUDIO_WIZARD) {
			boolean voipWhatsNewDialogShown = AppUpgradeUtil.isNeedShowWhatIsNewDialog();

			if (voipWhatsNewDialogShown) {
				IxleVanApp.sIsUpgrading = true;
			}

			if (voipWhatsNewDialogShown) {
				safeDismissDialog(DIALOG_DEFAULT_WAITING);
				MktLog.i(TAG, "checkAccountNotification voipWhatsNewDialogShown=true");
				// A stored app version of 0 selects the intro screens. Otherwise the What's New
				// screens are shown if Utils.shouldShowNewWhatsNewDialog allows it; if not, the
				// current version is stored and the login step runs directly.
				if (GeneralSettings.getSettings().getAppVersion() == 0) {
					int screensArray = UserInfo.isCanadaAccount(this) ? R.array.intro_screens_canada : R.array.intro_screens;
					showWhatsNewDialog(screensArray);
					return true;
				}
				if(com.ixlevan.android.api.Utils.shouldShowNewWhatsNewDialog(this)) {
					int screensArray = UserInfo.isCanadaAccount(this) ? R.array.whats_new_screens_canada : R.array.whats_new_screens;
					showWhatsNewDialog(screensArray);
					return true;
				} else {
					GeneralSettings.getSettings().setAppVersion(AppUpgradeUtil.getVersion());
					MktLog.i(TAG, "checkAccountNotification(LoginScreen.this, NOTIFICATION_AUDIO_WIZARD)");
					checkAccountNotification(LoginScreen.this, NOTIFICATION_LOGIN);
					mIsWhatsNewDialogActive = false;
				}
				return false;
			}

			if (mIsShowCallIntercept) {
				MktLog.i(TAG, "checkAccountNotification mIsShowCallIntercept=true");
				return false;
			}
			step = NOTIFICATION_LOGIN;
		}

		if (step == NOTIFICATION_LOGIN) {
			MktLog.d(TAG, "checkAccountNotification(): proceed with login step == NOTIFICATION_LOGIN");
			// Without a life cycle, for example after loginFailure cleared it, the login step does
			// nothing.
			if(mLoginLifeCycle != null) {
				if (isManualLogin) {
					CrittercismTransactionUtils.manualLoginTransaction(CrittercismTransactionUtils.Status.SUCCESSFUL);
				}
				mLoginLifeCycle.extendedLogin(mExecutorService, getIntent(), LoginScreen.this);
			}

			return false;
		}

		return false;
	}

	/**
	 * Shows What's New screen
	 * @param screensArrayResId - array resource with the screens to show
	 */
	private void showWhatsNewDialog(int screensArrayResId) {
		MktLog.d(TAG, "show whats new dialog");
		mIsWhatsNewDialogActive = true;
		Intent intent = new Intent(this, WhatsNewActivity.class);
		intent.putExtra("screens", screensArrayResId);
		intent.putExtra("go_to_background_on_back", true);
		intent.putExtra("should_check_voip_calls", true);
		intent.putExtra("should_save_state", true);
		startActivityForResult(intent, ID_WHATSNEW_REQUEST);

		if (isFromImporting) {
			Toast.makeText(this, R.string.whats_new_activity_import_toast, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Maps the trial state to a dialog id. Expired gives the admin or user expired dialog
	 * depending on user type. ExpiredInXDays gives the expiring dialog only for user type 1 with
	 * at most 7 days left and no reminder in the last 24 hours. Anything else gives DIALOG_EMPTY;
	 * for example, 8 days left yields DIALOG_EMPTY.
	 */
	private int getTrialDialogType(final Context context) {
		int dialogType = DIALOG_EMPTY;
		int userType = UserInfo.getUserType(context);

		final int trialDaysLeft = RCMProviderHelper.getTrialDaysLeft(context);
		final String trialExpirationState = RCMProviderHelper
				.getTrialState(context);
		MktLog.i(TAG, "login get trial state=" + trialExpirationState + "trialDaysLeft="
				+ trialDaysLeft);
		if ("Expired".equals(trialExpirationState)) {
			// expired
			if (userType == 1) {
				dialogType = DIALOG_TRIAL_ADMIN_EXPIRED;
			} else {
				dialogType = DIALOG_TRIAL_USER_EXPIRED;
			}
		} else if ("ExpiredInXDays"
				.equals(trialExpirationState)) {
			if (userType == 1
					&& trialDaysLeft <= 7
					&& System.currentTimeMillis()
							- RCMProviderHelper
									.getLastExpirationReminder(context) > 1000 * 60 * 60 * 24) {
				dialogType = DIALOG_TRIAL_EXPIRING_ADMIN;
			}
		}

		return dialogType;
	}

	private void startUpdadeWizard(Context context) {
		final Uri uri = Uri.parse(RCMConfig
				.get_WEB_SETTINGS_UPGRADE_URL(context));
		MktLog.i(TAG, "URI: Upgrade Url: " + uri.toString());
		ChromeHelper.startActiviyByChromeIfExists(this, new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Picks the text by days left. 1 and 0 each have their own string, more than 1 formats the
	 * count into a string, and a negative count gives an empty message.
	 */
	private String getExpiringMessage(final Context context) {
		final int daysLeft = RCMProviderHelper.getTrialDaysLeft(this);
		if (daysLeft == 1) {
			return context
					.getString(R.string.loginscreen_trial_dlg_msg_admin_expirein1day);
		} else if (daysLeft == 0) {
			return context
					.getString(R.string.loginscreen_trial_dlg_msg_admin_expiretoday);
		} else if (daysLeft > 1) {
			return context
					.getString(
							R.string.loginscreen_trial_dlg_msg_admin_expireinxdays,
							daysLeft);
		} else {
			return "";
		}
	}

	/**
	 * Enabled only for a system extension without the express-setup key whose wizard state is
	 * NotStarted, or Incomplete with the last Later press more than a day ago. Example: Incomplete
	 * with Later pressed 20 hours ago gives a timeDelta of 72000000 ms, below 86400000, so the
	 * result is false.
	 */
	private boolean isSetupWizardEnabled(final Context context) {
		boolean systemExtension = RCMProviderHelper
				.isSystemExtension(context);
		String setupWizardState = RCMProviderHelper
				.getSetupWizardState(context);

		long lastCompleteSetupRequest = RCMProviderHelper.getLastCompleteSetupRequest(context);
		long dayMillis = 24 * 60 * 60 * 1000;
		long timeDelta = System.currentTimeMillis() - lastCompleteSetupRequest;

		boolean expressSetupKey = CurrentUserSettings.getSettings(context).getExpressSetupKey();
		boolean value = (!expressSetupKey && systemExtension && ("NotStarted"
				.equals(setupWizardState) || ("Incomplete".equals(setupWizardState)) &&
									 timeDelta > dayMillis)) ? true : false;
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.i(TAG,
					"SetupWizard : serviceVersion : "
							+ RCMProviderHelper.getServiceVersion(context)
							+ " SystemExtension : " + systemExtension
							+ " SetupWizardState : " + setupWizardState
							+ " isEnabled : " + value
							+ " timeDelta : " + timeDelta);
		}

		return value;
	}

	/**
	 * Clears the message body loader task, opens express setup through ClientInfoService, then
	 * clears the request hash and the sync status table; it always returns true.
	 */
	private boolean startSetupWizard(final Context context) {
		MktLog.d(TAG, "Starting SetupWizard, clearing DB");
		MessagesHandler.clearBodyLoaderTask();

		goToChromeWithUrlOfExpressSetup();

		RequestInfoStorage.clearRequestHash();
		RCMProviderHelper.clearSyncStatusTable(context);
		return true;
	}

	/**
	 * Renders each terms string as HTML into text1 of the eula_item layout, reusing convertView
	 * when one is given. It holds the same list the scroll listener appends to, so
	 * notifyDataSetChanged shows the new part.
	 */
	private class EulaAdapter extends ArrayAdapter<String> {
		private LayoutInflater layoutInflater;
		private ArrayList<String> listValue;

		public EulaAdapter(Context context, int textViewResourceId,
				ArrayList<String> objects) {
			super(context, textViewResourceId, objects);
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listValue = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = layoutInflater.inflate(R.layout.eula_item, null);
			}
			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			tv.setText(Html.fromHtml(listValue.get(position)));
			return v;
		}
	}

	/**
	 * Does nothing once the activity is finishing.
	 */
	private void safeShowDialog(final int dialogId) {
		if (!isFinishing()) {
			showDialog(dialogId);
		}
	}

	/**
	 * Inflates the layout and caches its root view so that it can be cleaned
	 * up in onDestroy(), which should eliminate most of leaks.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Inflate the root view
		ViewGroup wrapper = (ViewGroup) LayoutInflater.from(this).inflate(
				layoutResID, null);
		// Install it
		setContentView(wrapper);
	}

	/**
	 * Caches main content view
	 */
	@Override
	public void setContentView(View view) {
		// The previous root view, if any, is stripped before the new one is remembered, so only
		// the current tree is cleaned later.
		super.setContentView(view);
		leakCleanUpRootView();
		// Memorize new root view for later clean up
		mLeakContentView = (ViewGroup) view;
	}
	
	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		leakCleanUpRootView();
		// Memorize new root view for later clean up
		mLeakContentView = (ViewGroup) view;
	}

	/**
	 * Sends an intent to its destination and finishes the calling activity. Extras count only for
	 * intents not relaunched from history, and they are checked in this order: phone number
	 * (RingOut call), TAB, message id, SMS conversation, FaxOut, VoIP unavailable. Without any of
	 * them, it restores or launches the tabs, or opens a pending scheme link.
	 */
	public static class Launcher {

		public static void launch(Activity baseActivity, Intent launcher) {
			boolean tabsAlive = IxleVanMain.isAlive();
			if (hasExtra(launcher, "PhoneNumber")) {
				String phoneNumber = launcher.getStringExtra("PhoneNumber");
				RingOutAgent agent = new RingOutAgent(baseActivity);
				agent.call(phoneNumber, null, null, true);
			} else if (hasExtra(launcher, "TAB")
					&& tabsAlive) {
				// A TAB request switches to Messages unless the device number is empty while a
				// local dialer is present.
				if (TextUtils.isEmpty(DeviceUtils
						.getDeviceNumber(baseActivity))
						&& NetworkUtils.HasLocalDialer(baseActivity)) {
					MktLog.d(TAG,
							"device number is empty. canceling switch to Messages");
				} else {
					launchMessageAllFilter(baseActivity, launcher);
				}
			} else if (hasExtra(launcher, "com.ringcentralapp.android.intent.extra.MESSAGE_ID")) {
				// From a background notification, the message list is opened before the detail
				// screen.
				if (launcher.getBooleanExtra(
						"com.ringcentralapp.android.intent.extra.IS_FROM_BACKGROUND_NOTIFICATION", false)) {
					launchMessageAllFilter(baseActivity, launcher);
				}
				Intent intent = new Intent(baseActivity,
						MessageDetailActivity.class);
				intent.putExtra("com.ringcentralapp.android.intent.extra.MESSAGE_ID",
						launcher.getLongExtra("com.ringcentralapp.android.intent.extra.MESSAGE_ID", -1));

				baseActivity.startActivity(intent);
			} else if (hasExtra(launcher, "com.ringcentralapp.android.messages.SMS_CONVERSATION_ID")) {
				if (launcher.getBooleanExtra(
						"com.ringcentralapp.android.intent.extra.IS_FROM_BACKGROUND_NOTIFICATION", false)) {
					launchMessageAllFilter(baseActivity, launcher);
				}
				Intent intent = new Intent(baseActivity, TextMessages.class);
				intent.putExtra("com.ringcentralapp.android.messages.SMS_CONVERSATION_ID",
						launcher.getLongExtra("com.ringcentralapp.android.messages.SMS_CONVERSATION_ID", -1));

				baseActivity.startActivity(intent);
			} else if (hasExtra(launcher, "FaxOut")) {
				launchOutBox(baseActivity, launcher);
			} else if (hasExtra(launcher, "com.ringcentralapp.android.intent.extra.EXTRA_VOIP_UNAVAILABLE")) {
				launchMessageAllFilter(baseActivity, launcher);
			} else if (tabsAlive && !isFromImporting) {
				if (mSchemeUri != null && !mSchemeUri.equals("")) {
					launchSchemeTabs(baseActivity, launcher);
				} else {
					restoreTabs(baseActivity, launcher);
				}
			} else if (mSchemeUri != null && !mSchemeUri.equals("")) {
				launchSchemeTabs(baseActivity, launcher);
			} else {
				launchTabs(baseActivity, launcher);
			}
			MktLog.d(TAG, "Launcher finish");

			baseActivity.finish();
		}

		/**
		 * Relaunches LoginScreen as a launcher MAIN intent flagged as launched from history, which
		 * makes hasExtra and the import checks ignore its extras.
		 */
		public static void restoreTabs(Context context, Intent launcher) {
			Intent intent = new Intent(context, LoginScreen.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setAction(Intent.ACTION_MAIN);
			context.startActivity(intent);
		}

		/**
		 * Starts the main screen with CLEAR_TOP. A pending import is attached as the data, the
		 * action and the extension extra, and the static import state is then reset so the import
		 * is delivered once.
		 */
		public static void launchTabs(Context context, Intent launcher) {
			Intent intent = new Intent(context, IxleVanMain.class);
			MktLog.i(TAG, "LoginScreen launchTabs");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (isFromImporting) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setAction("com.ringcentralapp.android.intent.action.ACTION_IMPORTING_FILE_TO_APP");
				intent.setData(mImportingUri);
				intent.putExtra(
						"com.ringcentralapp.android.intent.extra.EXTRA_FAX_OUT_IMPORT_EXT",
						FILE_EXT);
				mImportingUri = null;
				isFromImporting = false;
				FILE_EXT = "";
			}

			// Extras of the launcher are passed on only when it was not
			// launched from history.
			if ((launcher.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
				intent.putExtras(launcher);
			}
			IxleVanMain.setRestart(false);
			context.startActivity(intent);
		}

		/**
		 * Reuses the launcher intent itself, aimed at the main screen with the stored scheme URI
		 * as data. The URI is cleared after starting, so it is used once.
		 */
		public static void launchSchemeTabs(Context context, Intent launcher) {
			launcher.setClass(context, IxleVanMain.class);
			MktLog.i(TAG, "launchSchemeTabs()");
			launcher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launcher.setData(mSchemeUri);
			IxleVanMain.setRestart(false);
			context.startActivity(launcher);
			mSchemeUri = null;
		}

		/**
		 * An extra counts only on a non-null intent that was not launched from history.
		 */
		private static boolean hasExtra(Intent launcher, String extra) {
			return launcher != null
					&& (launcher.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
					&& launcher.hasExtra(extra);
		}

		/**
		 * Opens the tabs, switches to the Messages tab, fires a message tab switch with 11 and
		 * saves the same value as the messages state.
		 */
		private static void launchMessageAllFilter(Context context, Intent launcher) {
			launchTabs(context, launcher);
			IxleVanMain.fireSwitchTabEvent(context, IxleVanMain.MainActivities.Messages.ordinal());
			Messages.fireSwitchMessageTabEvent(context, 11);
			SharedPreferences preferences = context.getSharedPreferences(
					"com.ringcentralapp.android.messages", Context.MODE_PRIVATE);
			preferences.edit()
					.putInt("state", 11).apply();
		}

		/**
		 * From a background notification, the switch to the documents tab runs after 200 ms using
		 * the application context; otherwise it switches at once. Both paths save the outbox
		 * state.
		 */
		private static void launchOutBox(final Context context, Intent launcher) {
			launchTabs(context, launcher);

			if (launcher.getBooleanExtra(
					"com.ringcentralapp.android.intent.extra.IS_FROM_BACKGROUND_NOTIFICATION", false)) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						IxleVanMain.fireSwitchTabEventToOutbox(
								IxleVanApp.getContextRC(),
								IxleVanMain.MainActivities.RCDocuments
										.ordinal());

						LoginScreen.saveOutBoxState(context);
					}
				}, 200);
			} else {
				IxleVanMain.fireSwitchTabEventToOutbox(context,
						IxleVanMain.MainActivities.RCDocuments.ordinal());
				LoginScreen.saveOutBoxState(context);
			}
		}
	}

	/**
	 * Builds the sign-up text from two strings with separate colours. The first span covers 0 up
	 * to the first part's length and the second covers the rest; for example, parts of 12 and 7
	 * characters give spans 0–12 and 12–19.
	 */
	private void initSignUpBtn() {
		String signUpFirstPart = getString(R.string.signup_text_first_text_part);
		String signUpSecondPart = getString(R.string.signup_text_second_text_part);

		Resources r = getResources();
		ForegroundColorSpan signUpFirstPartColor = new ForegroundColorSpan(r.getColor(R.color.loginscreen_sign_up_first_text_part));
		ForegroundColorSpan signUpSecondPartColor = new ForegroundColorSpan(r.getColor(R.color.loginscreen_sign_up_second_text_part));

		SpannableStringBuilder builder = new SpannableStringBuilder();

		builder.append(signUpFirstPart);
		builder.append(signUpSecondPart);
		builder.setSpan(signUpFirstPartColor, 0, signUpFirstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(signUpSecondPartColor, signUpFirstPart.length(), builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mSignupBtn.setText(builder);

		mSignupBtn.setVisibility(View.VISIBLE);
		mSignupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MktLog.d(TAG, "User: I'm a new user");
				launchSignup(LoginScreen.this);
			}
		});
	}

	// Memory leaks-fixing stuff

	private int mStackRecursions;

	/**
	 * Detaches drawables from every view under the remembered root, then requests a garbage
	 * collection. The field is cleared first, so a second call does nothing.
	 */
	private void leakCleanUpRootView() {
		if (mLeakContentView != null) {
			ViewGroup v = mLeakContentView;
			mLeakContentView = null;
			mStackRecursions = 0;
			leakCleanUpChildsDrawables(v);
			System.gc();
		}
	}

	/**
	 * Depth-first: a view's children are cleared before the view itself. mStackRecursions tracks
	 * the current depth and stops descending at 256 levels. A view that is not a ViewGroup throws
	 * ClassCastException, which is swallowed, so leaf views go straight to leakCleanUpDrawables.
	 */
	private void leakCleanUpChildsDrawables(View v) {
		if (v != null) {
			try {
				ViewGroup group = (ViewGroup) v;
				final int childs = group.getChildCount();
				for (int i = 0; i < childs
						&& 256 > mStackRecursions; i++) {
					mStackRecursions++;
					leakCleanUpChildsDrawables(group.getChildAt(i));
					mStackRecursions--;
				}
			} catch (Throwable th) {
			}
			leakCleanUpDrawables(v);
		}
	}

	/**
	 * Clears the background of any view, and the image of an ImageView as well. The cast failure
	 * for other views is swallowed.
	 */
	private void leakCleanUpDrawables(View v) {
		if (v != null) {
			try {
				v.setBackgroundDrawable(null);
			} catch (Throwable th) {
			}
			try {
				ImageView imageView = (ImageView) v;
				imageView.setImageDrawable(null);
				imageView.setBackgroundDrawable(null);
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * Enables sign-in only when phone and password are non-empty; the extension is optional. A
	 * disabled button's background is dimmed to alpha 100 out of 255.
	 */
	private void setEditFieldTypeAndLoginButton() {
		// reset button background Alpha
		Drawable btnBackground = mLoginBtn.getBackground();

		// Enable login button in login screen
		if (this.phoneField.length() > 0 && this.mPasswordField.length() > 0) {
			mLoginBtn.setEnabled(true);
			if (btnBackground != null)
				btnBackground.setAlpha(255);
		} else {
			mLoginBtn.setEnabled(false);
			if (btnBackground != null)
				btnBackground.setAlpha(100);
		}
	}

	/**
	 * Registered on all three fields, so every edit re-evaluates the button.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		setEditFieldTypeAndLoginButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Scrolls the focused field's bottom into view 100 ms after it gains focus.
	 */
	@Override
	public void onFocusChange(final View v, boolean hasFocus) {
		if (hasFocus) {
			mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					login_main_view.smoothScrollTo(0, v.getBottom());
				}
			}, 100);
		}
	}

	/**
	 * Hides the keyboard for the currently focused view, if there is one; always returns false.
	 */
	private boolean hideSoftInputFromWindow() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		return false;

	}

	/**
	 * With only one child in the main layout, touches are passed on unchanged. Otherwise, a touch
	 * outside the root layout, the recovery link, the sign-in button and the sign-up text hides
	 * the keyboard. A view that cannot be found counts as touched and prevents hiding. The event
	 * is always dispatched normally.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mMain_layout.getChildCount() == 1) {
            return super.dispatchTouchEvent(event);
        }

        if (touchOnView(R.id.layout_root, event) && touchOnView(R.id.passwordRecoveryLink, event)
                && touchOnView(R.id.btnSignIn, event) && touchOnView(R.id.txtSignup, event)) {
            hideSoftInputFromWindow();
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns true only when the view exists and the raw screen point lies outside its global
     * visible rectangle.
     */
    private boolean touchOnView(int id, MotionEvent event) {
        if (mTouchRect == null) {
            mTouchRect = new Rect();
        }

        boolean res = false;
        View v = findViewById(id);
        if (v != null) {
            v.getGlobalVisibleRect(mTouchRect);
            if (!withinRange((int) event.getRawX(), (int) event.getRawY(), v, mTouchRect)) {
                res = true;
            }
        }

        return res;
    }

    /**
     * On tablets, when a second terms part exists, sets the list height to
     * tablet_dialog_max_height.
     */
    private void setListViewParams(ListView listView) {
        if (ActivityUtils.isTablet()) {
            if (!TextUtils.isEmpty(getString(R.string.tos_text2))) {
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.tablet_dialog_max_height);
                listView.setLayoutParams(params);
            }
        }
    }

    /**
     * Inclusive bounds test: a point on an edge counts as inside, and a null view never contains
     * the point.
     */
    private boolean withinRange(int x, int y, View v, Rect rect) {
        return v == null ? false : !(x < rect.left || x > rect.right
                || y < rect.top || y > rect.bottom);
    }

	/**
	 * Delegates to ClientInfoService, passing 36, to open the express setup page.
	 */
	private void goToChromeWithUrlOfExpressSetup() {
		ClientInfoService clientInfoService = (ClientInfoService) ServiceFactory
				.getInstance().getService(ClientInfoService.class.getName());
		clientInfoService.openChromeWithAccordingUrl(
				36,
				this);
	}

	/**
	 * On every network broadcast whose state is not NONE, checks again whether the offline screen
	 * should retry the login.
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver {
		private NetworkUtils.NetworkState mLastNetwork;

		@Override
		public void onReceive(Context context, Intent intent) {
			mLastNetwork = NetworkUtils.getNetworkState(context);
			if (mLastNetwork != NetworkUtils.NetworkState.NONE) {
				checkReconnectConditions();
			}
		}
	}

	//
	// Notification receiver to receive GUI notifications from the service
	// (success or failure)
	//
	private class RestNotificationReceiver extends BroadcastReceiver {

		/**
		 * Handles three actions. For session state changes, AUTHORIZED lets the life cycle run its
		 * post-login requests, and AUTHORIZATION_FAILED is mapped to a failure type. invalid_grant
		 * or invalid_client is an auth failure, TokenInvalid or TokenExpired a token failure, any
		 * other HTTP error the generic failure, and anything else a network failure. Login results
		 * continue the account checks or fail, and finish requests close the screen.
		 */
		@Override
		public void onReceive(final Context m_context, Intent intent) {
			if ((m_context != null) && (intent != null)) {
				if (intent
						.getAction()
						.equals("com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
					final long mailboxId = CurrentUserSettings
							.getSettings(m_context)
							.getCurrentMailboxId();
					RestSessionStateChange restSessionStateChange = intent
							.getParcelableExtra("com.ringcentralapp.android.restapi.REST_SESSION_STATE_TAG");
					RestSessionState mState = restSessionStateChange.getState();

					boolean isStartSSOLogin = GeneralSettings.getSettings().isStartSSOLogin();

					MktLog.i(TAG, "RestNotificationReceiver mailboxId="
							+ mailboxId + "mState=" + mState
							+ " isStartSSOLogin=" + isStartSSOLogin);

					// A finishing screen tears down its life cycle and ignores the state change.
					if (isFinishing()) {
						MktLog.i(TAG, "LoginScreen be finishing");
						if (mLoginLifeCycle != null) {
							mLoginLifeCycle.destroy();
						}
						return;
					}

					if (isStartSSOLogin && !mSingleSigOnAutoLogin) {
						return;
					}

					if (mState == RestSessionState.AUTHORIZED) {
						if (mLoginLifeCycle != null) {
							MktLog.d(TAG,
									"mLoginLifeCircle execute post login");
							mLoginLifeCycle.executeLoginRelatedRequest();
						} else {
							MktLog.d(TAG, "mLoginLifeCircle is null");
						}
					} else if (mState == RestSessionState.AUTHORIZATION_FAILED) {
						String errorCode = restSessionStateChange
								.getError_type();
						MktLog.i(TAG, "login errorCode " + errorCode);
						if ("invalid_grant".equals(errorCode)
								|| "invalid_client".equals(errorCode)) {
							MktLog.i(TAG, "login errortype=invalid grant");
							// A recorded creation time means the refresh token had been issued.
							// The invalidation is logged once with its cause, and the time is then
							// reset to 0 so it is not logged again.
							if (CurrentUserSettings.getSettings()
									.getRefreshTokenCreateTime() > 0) {
								FlurryTypes.onEvent("Refresh Token Invalid", "Duration",
										String.valueOf(
												DateUtils.getExpireTime()));
								if (CurrentUserSettings.getSettings().isEncrypted()) {
									FlurryTypes.onEvent(
											"Refresh Token Invalid and Logout",
											"Cause", "E@R enabled");
								} else if (GeneralSettings.getSettings()
										.isSSOLogin()) {
									FlurryTypes.onEvent(
											"Refresh Token Invalid and Logout",
											"Cause", "SSO Login");
								} else {
									FlurryTypes.onEvent(
											"Refresh Token Invalid and Logout",
											"Cause", "Others");
								}
								CurrentUserSettings.getSettings()
										.setRefreshTokenCreateTime(0);
							}
							loginFailure(ERROR_TYPE_AUTH);
						} else if ("TokenInvalid".equals(errorCode)
								|| "TokenExpired".equals(errorCode)) {
							MktLog.i(TAG, "login errortype=invalid token");
							loginFailure(ERROR_TYPE_TOKEN);
						} else {
							if (restSessionStateChange.getStatusCode() == RestApiErrorCodes.HTTP_ERROR) {
								loginFailure(ERROR_TYPE_OTHER);
							} else {
								loginFailure(ERROR_TYPE_NET);
							}
						}
					}
				} else if ("com.ringcentralapp.android.intent.action.ACTION_FOR_LOGIN_REQUEST_RESULT"
						.equals(intent.getAction())) {
					int flag = intent.getIntExtra("result_flag",
							LOGIN_RESULT_OK);
					MktLog.i(TAG,
							"RestNotificationReceiver ACTION_FOR_LOGIN_REQUEST_RESULT flag="
									+ flag);
					if (GeneralSettings.getSettings(LoginScreen.this)
							.isSSOLogin()
							&& !mSingleSigOnAutoLogin) {
						return;
					}
					// Cleared so that later SSO broadcasts are ignored again until the next
					// loginAsSSO.
					mSingleSigOnAutoLogin = false;
					switch (flag) {
					case LOGIN_RESULT_OK:
						I18nHelper.onLogin(LoginScreen.this);
						// When the account checks open a dialog while the offline screen is up,
						// the credential form is shown behind it.
						if (checkAccountNotification(LoginScreen.this,
								NOTIFICATION_MASTER)
								&& no_internet_screen.getVisibility() == View.VISIBLE) {
							displayEnterCredentialsUI();
						}
						break;
					case LOGIN_RESULT_OTHER_ERROR:
						loginFailure(ERROR_TYPE_OTHER);
						break;
					default:
						loginFailure(ERROR_TYPE_NET);
						break;
					}

				} else if ("com.ringcentralapp.android.intent.action.ACTION_FINISH_LOGIN_SCREEN"
						.equals(intent.getAction())) {
					MktLog.i(TAG, "LoginScreen finish");
					finish();
				}
			}
		}
	}

	/**
	 * Fetches the client-info URL off the UI thread and stores it, with the current time, as the
	 * reset-password URL. An empty result resets the time to 0, so the next onCreate fetches
	 * again.
	 */
	public class getAccessTokenTask extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			MktLog.d(TAG, "getAccessTokenTask()");
			String url = CommonHttpRequest.getClientInfoUrl();
			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
				GeneralSettings.getSettings().setResetPasswordTime(System.currentTimeMillis());
				GeneralSettings.getSettings().setResetPasswordUrl(result);
			} else {
				GeneralSettings.getSettings().setResetPasswordTime(0);
			}
		}

	}
}
