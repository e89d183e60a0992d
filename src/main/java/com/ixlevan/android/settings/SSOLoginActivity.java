/*
 * Runs a single sign-on login screen: a WebView loads the server's OAuth authorize page, catches
 * the rcmobile redirect that carries an authorization code, checks its state value and passes the
 * code into a login flow. Before LoginLifeCycle.login runs, that flow makes sure a user database
 * is connected. When only a temporary or old database is in use, a REST session is first
 * authorized with the code; after the AUTHORIZED broadcast, the per-user database is opened or
 * created, with a master key when encryption is on. Broadcast receivers turn REST session changes
 * and login results into the next step or into one of six error dialogs. After success,
 * checkAccountNotification walks through trial, setup-wizard and what's-new prompts before
 * extendedLogin ends the flow. The State enum, updateState and updateStateView choose between the
 * page, a spinner and an error view.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.i18n.I18nHelper;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.CommonHttpRequest;
import com.lorsatec.android.restapi.EncryptionFlagSyncProvider;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.RestSessionStateChange;
import com.lorsatec.android.restapi.encryption.SetServerKeyRequest;
import com.lorsatec.android.utils.AppUpgradeUtil;
import com.ixlevan.android.LoginLifeCycle;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.RequestInfoStorage;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.keysManagement.InvalidRcKeyException;
import com.ixlevan.android.encryption.keysManagement.MasterKeyErrorHandler;
import com.ixlevan.android.encryption.keysManagement.MasterKeyProvider;
import com.ixlevan.android.encryption.keysManagement.RcKeysGenerator;
import com.ixlevan.android.messages.MessagesHandler;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.service.LoginWorkFlowListener;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.extensioninfo.UpdateExtensionInfoService;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.ChromeHelper;
import com.ixlevan.android.utils.DateUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.crittercism.InternalErrorException;
import com.ixlevan.android.utils.ui.widget.ForcedRestartAlertDialog;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.ui.widget.LoginErrorDialog;
import com.ixlevan.android.utils.ui.widget.LoginWaitingDialog;
import com.ixlevan.android.utils.ui.widget.SSOErrorDialog;
import com.ixlevan.android.whatsnew.WhatsNewActivity;
import com.ringcentralapp.android.R;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;

public class SSOLoginActivity extends RCMActivity implements
		LoginWorkFlowListener, HeaderViewBase.HeaderButtons {

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the screen. A session that becomes AUTHORIZED starts the post-login requests, a failed
	 * authorization picks a dialog by its error, and the login-result broadcast's result_flag
	 * chooses between the account prompts and an error dialog.
	 */
	private class FetchDataRegister extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent
					.getAction()
					.equals("com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {

				// The mailbox id is read only for the log line below.
				long mailboxId = CurrentUserSettings.getSettings(context)
						.getCurrentMailboxId();
				RestSessionStateChange restSessionStateChange = intent
						.getParcelableExtra("com.ringcentralapp.android.restapi.REST_SESSION_STATE_TAG");
				RestSessionState mState = restSessionStateChange.getState();
				MktLog.i(SSOLoginActivity.TAG,
						"SSOLoginScreen RestNotificationReceiver mailboxId="
								+ mailboxId + "mState=" + mState
								+ "mLoginLifeCycle=" + mLoginLifeCycle);
				// Only the follow-up requests of mLoginLifeCycle are started here; this receiver
				// does not wait for their outcome.
				if (mState == RestSessionState.AUTHORIZED) {
					if (mLoginLifeCycle != null) {
						MktLog.d(TAG,
								"mLoginLifeCircle execute post login");
						mLoginLifeCycle.executeLoginRelatedRequest();
					} else {
						MktLog.d(TAG, "mLoginLifeCircle is null");
					}
				} else if (mState == RestSessionState.AUTHORIZATION_FAILED) {
					// invalid_grant means the server refused the grant itself, so the
					// token-expired dialog is shown instead of a generic failure. When a
					// refresh-token creation time was stored, two analytics events are sent and
					// the time is reset to 0, so they are sent once for each stored token.
					if (restSessionStateChange != null
							&& "invalid_grant"
									.equals(restSessionStateChange
											.getError_type())) {
						MktLog.d(TAG,
								"FetchDataRegister showTokenExpiredDialog");
						showTokenExpiredDialog();
						if (CurrentUserSettings.getSettings()
								.getRefreshTokenCreateTime() > 0) {
							FlurryTypes
									.onEvent("Refresh Token Invalid",
											"Duration", String
													.valueOf(DateUtils
															.getExpireTime()));
							FlurryTypes
									.onEvent(
											"Refresh Token Invalid and Logout",
											"Cause", "SSO Login");
							CurrentUserSettings.getSettings()
									.setRefreshTokenCreateTime(0);
						}
					} else if (restSessionStateChange != null
							&& restSessionStateChange.getStatusCode() == RestApiErrorCodes.HTTP_ERROR) {
						showRestRequestFailedDialog(1);
					} else {
						MktLog.d(TAG,
								"FetchDataRegister showRestRequestFailedDialog");
						showRestRequestFailedDialog();
					}
				}
			} else if ("com.ringcentralapp.android.intent.action.ACTION_FOR_LOGIN_REQUEST_RESULT"
					.equals(intent.getAction())) {
				// A missing result_flag defaults to 0, which counts as success. Value 0 applies
				// locale handling and starts the account checks at step 1. Value 2 is treated like
				// an HTTP error. Any other value shows the OAuth or no-connection dialog.
				int flag = intent.getIntExtra("result_flag", 0);
				MktLog.i(SSOLoginActivity.TAG,
						"RestNotificationReceiver ACTION_FOR_LOGIN_REQUEST_RESULT flag="
								+ flag);
				switch (flag) {
				case 2:
					showRestRequestFailedDialog(1);
					break;

				case 0:

					I18nHelper.onLogin(SSOLoginActivity.this);

					checkAccountNotification(SSOLoginActivity.this, 1);
					break;

				default:
					showRestRequestFailedDialog();
					break;
				}
			}
		}
	};

	private static final String TAG = "[RC]SSOLoginActivity";

	private WebView mWebView;
	private ProgressBar mProgressBar;
	/**
	 * Read by updateState: while false, an empty mLoadUrl counts as a data error rather than as
	 * loading.
	 */
	private boolean mSendingRequest = false;
	/**
	 * Set by onReceivedError for codes -8 and -2; onProgressChanged then shows GetDataError
	 * instead of the page.
	 */
	private boolean isLoadingError = false;
	/**
	 * Set by onReceivedError for code -5; it turns the loaded page into the NoInternet view unless
	 * isLoadingError is also set, which takes precedence.
	 */
	private boolean isNoNetwork = false;

	private RelativeLayout mLoadingLayout;
	private TextView mPrompt;
	private Handler mUiHandler;
	private ImageView mNoInternetImageView;

	/**
	 * Names the four views updateStateView can show. updateState sets it, and onProgressChanged
	 * and doLogin also assign it directly.
	 */
	private enum State {
		Loading, NoInternet, GetDataError, ShowWebView
	}

	private State mState;
	private HeaderViewBase mHeader;
	/**
	 * Built by loadUrl; while it is null or empty, updateState treats the page as unavailable.
	 */
	private String mLoadUrl;
	// A fresh unguessable state for each sign-in request; the redirect must carry it back.
	private String mOAuthState;
	private String mPreTab = "";
	/**
	 * Set once an authorization code has been caught. After that, progress callbacks still set
	 * mState but no longer redraw, so the spinner shown by doLogin stays visible.
	 */
	private boolean mFetchToken = false;

	/**
	 * Each error dialog is kept in a field so that a repeated request leaves a visible one in
	 * place, and closeAllDialogs can dismiss the others.
	 */
	private SSOErrorDialog mNetworkErrorDialog;
	private SSOErrorDialog mOauthErrorDialog;
	private SSOErrorDialog mTokenExpiredErrorDialog;
	private SSOErrorDialog mNoConnectionDialog;
	private SSOErrorDialog mLogoutDialog;
	private SSOErrorDialog mOtherErrorDialog;
	
	/**
	 * Created for each authorization attempt in dbNotConnectedDbFlow. It is unregistered on
	 * AUTHORIZED, before the next attempt, or in onDestroy; null means none is registered.
	 */
	private BroadcastReceiver mEncryptionNotificationReceiver;
	
	protected static final int DIALOG_WHATS_NEW = 10;
	private static final int DIALOG_FORCED_RESET = 11;

	private boolean mIsWhatsNewDialogActive = false;

	/**
	 * Cached pool passed to extendedLogin in step 5 of checkAccountNotification.
	 */
	private final ExecutorService mExecutorService = Executors
			.newCachedThreadPool();

	private LoginLifeCycle mLoginLifeCycle;

	private FetchDataRegister mFetchDataRegister;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPreTab = getIntent().getStringExtra("action_trans_tab_state");

		setContentView(R.layout.sso_login_layout);
		initView();
		mUiHandler = new Handler();

		isLoadingError = false;
		mSendingRequest = false;
		mFetchToken = false;

		MktLog.d(TAG, "enter SSOLoginActivity");
		// Callback types 2 and 3 skip the web page and log in with an existing token. They hide
		// the header's right button, which also blocks back. Any other value, including the
		// default 0, loads the authorize page.
		int callBackType = getIntent()
				.getIntExtra("SSO_DATA_CALLBACK", 0);
		MktLog.i(TAG, "sso data  call back type=" + callBackType);
		initLoginLifeCycle();

		// The receiver is registered before either login path starts, so no broadcast from an
		// immediate token login is missed.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ringcentralapp.android.restapi.account.RestClientAPICompletion_NOTIFICATION");
		filter.addAction(
				"com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
		filter.addAction("com.ringcentralapp.android.intent.action.ACTION_FOR_LOGIN_REQUEST_RESULT");
		mFetchDataRegister = new FetchDataRegister();
		// Passing the permission limits delivery to senders that hold it.
		registerReceiver(mFetchDataRegister, filter,
				"com.ringcentralapp.android.INTERNAL_PERMISSION", null);
		if (callBackType == 2
				|| callBackType == 3) {
			mLoginLifeCycle.loginWithToken();
			mState = State.Loading;
			updateStateView();
			mHeader.setRightVisibility(View.GONE);
		} else {
			loadUrl();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The trial-upgrade and express-setup actions set these flags before opening the browser.
		// On return the flag is cleared and the screen closes. Both checks run on every resume, so
		// finish can be called twice when both flags are set.
		if (CurrentUserSettings.getSettings().getSSOTrialUpgradeNow()) {
			MktLog.i(TAG,
					"SSOLoginScreen onResume getSSOTrialUpgradeNow = true ,finish this activity");
			CurrentUserSettings.getSettings().setSSOTrialUpgradeNow(false);
			finish();
		}
		if (CurrentUserSettings.getSettings().getSSOExpressSetupNow()) {
			MktLog.i(TAG,
					"SSOLoginScreen onResume getSSOExpressSetupNow = true ,finish this activity");
			CurrentUserSettings.getSettings().setSSOExpressSetupNow(false);
			finish();
		}
	}

	private void initLoginLifeCycle() {
		MktLog.d(TAG, "init LoginLifeCircle");
		mLoginLifeCycle = new LoginLifeCycle(this);
	}

	/**
	 * Builds the authorize URL with a fresh random state on each call, so a redirect left from an
	 * earlier load no longer matches. The URL was just built and is never empty, so
	 * updateState(false) yields only NoInternet or Loading, and the page is loaded only in the
	 * Loading case.
	 */
	private void loadUrl() {
		int brandId = CommonHttpRequest
				.getBrandIdForResetPassword(SSOLoginActivity.this);
		mOAuthState = UUID.randomUUID().toString();
		mLoadUrl = RCMConfig.get_REST_URL(this)
				+ "/restapi/oauth/authorize?client_id=YOUR_CLIENT_ID&state=" + mOAuthState + "&brand_id="
				+ brandId
				+ "&response_type=code&redirect_uri=rcmobile%3A%2F%2Foauthredirect&display=touch&prompt=sso";

		// The full URL is logged only in builds with trace logging enabled.
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.d(TAG, "enter reportActivity mLoadUrl=" + mLoadUrl);
		}
		updateState(false);
		updateStateView();
		if (mState == State.Loading && mWebView != null) {
			mWebView.loadUrl(mLoadUrl);
		}
	}

	/**
	 * Maps mState onto the widgets. Both error states also call their dialog method, which does
	 * nothing when that dialog is already showing. Loading hides the prompt text the error states
	 * set. ShowWebView only swaps the two containers and leaves the children of the loading layout
	 * as they were.
	 */
	private void updateStateView() {
		if (mState == State.NoInternet) {
			mWebView.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);
			mPrompt.setText(R.string.report_no_connection);
			mNoInternetImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			showNoConnectionDialog();
		} else if (mState == State.GetDataError) {
			mWebView.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);
			mPrompt.setText(R.string.report_get_data_error);
			mNoInternetImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			showSSOTimeoutErrorDialog();
		} else if (mState == State.Loading) {
			mWebView.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);
			mPrompt.setVisibility(View.GONE);
			mNoInternetImageView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else if (mState == State.ShowWebView) {
			mWebView.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
		}
	}

	// / the state transition rule is
	// / 1. show webView : when loading process near the end
	// / 2. show No Internet : when internet is not ok
	// / 3. show data error : when there is no url and no request is being sent
	// / 4. show loading : otherwise
	private void updateState(boolean webViewLoaded) {
		// The order of the checks matters: a loaded page wins even when the network is down, and
		// the network check comes before the URL check. Example: with webViewLoaded false, the
		// network up and mLoadUrl set, the state is Loading.
		if (webViewLoaded) {
			mState = State.ShowWebView;
		} else if (!NetworkUtils.isRCAvaliable(this)) {
			mState = State.NoInternet;
		} else if (TextUtils.isEmpty(mLoadUrl) && !mSendingRequest) {
			mState = State.GetDataError;
		} else {
			mState = State.Loading;
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves the screen only while the header's right button is visible. It is hidden
		// once a code is caught or a token login starts, so the user cannot back out in the middle
		// of a login.
		if (mHeader.isRightVisible()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both receivers are null-checked because unregistering one that is not registered throws
		// IllegalArgumentException. The encryption receiver sets its field to null after it
		// unregisters itself.
		if (mFetchDataRegister != null) {
			unregisterReceiver(mFetchDataRegister);
		}
		if (mEncryptionNotificationReceiver != null) {
			unregisterReceiver(mEncryptionNotificationReceiver);
		}
	}

	private void initView() {
		mWebView = (WebView) findViewById(R.id.load_webView);
		mProgressBar = (ProgressBar) findViewById(R.id.load_progressBar);
		mLoadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		mPrompt = (TextView) findViewById(R.id.prompt);
		mHeader = (HeaderViewBase) findViewById(R.id.header);
		mNoInternetImageView = (ImageView) findViewById(R.id.no_internet_img);
		mHeader.setButtonsClickCallback(this);
		WebSettings webSettings = mWebView.getSettings();
		// Clearing the cache, including disk files, makes the authorize page load anew rather than
		// from earlier storage.
		mWebView.clearCache(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		mWebView.requestFocus();
		// Listeners are attached before loadUrl runs, so the first page load already reports
		// progress and errors.
		initWebViewListener();
	}

	private void initWebViewListener() {
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isNetworkAvailable = NetworkUtils
						.isRCAvaliable(IxleVanApp.getContextRC());
				// Without a network every navigation is blocked, the redirect included, and the
				// no-connection dialog appears instead.
				if (!isNetworkAvailable) {
					showNoConnectionDialog();
					return true;
				}
				MktLog.i(TAG, "shouldOverrideUrlLoading url=" + url);
				if (url.contains("rcmobile://oauthredirect?code=")) {
					Uri uri = Uri.parse(url);
					// A code without this request's state was not asked for here.
					if (mOAuthState == null || !mOAuthState.equals(uri.getQueryParameter("state"))) {
						showOauthErrorDialog();
						return true;
					}
					mHeader.setRightVisibility(View.GONE);
					mFetchToken = true;
					String code = uri.getQueryParameter("code");
					// Both settings are recorded before login starts, so the steps that follow see
					// an SSO login with a fresh migration state.
					GeneralSettings.getSettings().setIsStartSSOLogin(true);
					GeneralSettings.getSettings().resetMigrationState();
					manualLogin(code);
					return true;
				} else if (url.contains("rcmobile://oauthredirect?error=invalid_request")) {
					showOauthErrorDialog();
					return true;
				} else if (url.contains("error=user_cancelled")) {
					finish();
				}
				return false;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Every SSL error cancels the request; the page is never loaded past a certificate
				// problem.
				handler.cancel();

			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				MktLog.i(TAG, "onReceiveError errorCode=" + errorCode);
				// Only flags are recorded here. onProgressChanged reads them when it decides which
				// view to show.
				if (errorCode == -8 || errorCode == -2) {
					isLoadingError = true;
				}
				if (errorCode == -5) {
					isNoNetwork = true;
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 80 percent the page counts as loaded and mState becomes ShowWebView. Recorded
				// errors then override it, with the loading error checked first; for example, both
				// flags set gives GetDataError. Once mFetchToken is set, the view is left alone.
				if (newProgress >= 80) {
					updateState(true);
					if (!mFetchToken) {
						if (isLoadingError || isNoNetwork) {
							if (isLoadingError) {
								mState = State.GetDataError;
							} else {
								mState = State.NoInternet;
							}
						}
						updateStateView();
					}

				}
			}
		});
	}

	/**
	 * Makes sure content providers are running before login. With a temporary or old database
	 * already in use, login proceeds at once. Otherwise providers are started on a temporary
	 * database and login runs from the callback. Every branch passes manualLogin as true.
	 */
	private void manualLogin(final String code) {
		if (RCMProviderBase.isTempDataBaseUsed(this)) {
			MktLog.d(TAG, "manualLogin, temp DB used");
			login(code, true);
		} else if (RCMProviderBase.oldDatabaseUsed(this)) {
			MktLog.d(TAG, "manualLogin, old DB used");
			login(code, true);
		} else {
			RCMProviderBase.startProvidersWithTempDb(
					getApplicationContext(),
					new RCMProviderBase.IStartProvidersCallback() {

						@Override
						public void onProvidersStarted() {
							login(code, true);
						}
					});
		}
	}

	/**
	 * Null-safe; the excluded dialog is left open because it is the one about to be shown.
	 */
	private void closeDialog(SSOErrorDialog dialog, SSOErrorDialog excludeDlg) {
		if (dialog != null) {
			if (dialog != excludeDlg) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Each show method passes its own dialog, so afterwards at most one of the six error dialogs
	 * stays visible.
	 */
	private void closeAllDialogs(SSOErrorDialog excludeDlg) {
		closeDialog(mNetworkErrorDialog, excludeDlg);
		closeDialog(mOauthErrorDialog, excludeDlg);
		closeDialog(mTokenExpiredErrorDialog, excludeDlg);
		closeDialog(mNoConnectionDialog, excludeDlg);
		closeDialog(mLogoutDialog, excludeDlg);
		closeDialog(mOtherErrorDialog, excludeDlg);
	}

	private void showSSOTimeoutErrorDialog() {
		// A finishing activity cannot host a new dialog window, so nothing is shown once finish
		// has begun.
		if (isFinishing()) {
			return;
		}
		closeAllDialogs(mNetworkErrorDialog);
		// A visible instance is kept; otherwise a new dialog is built, so the title and message
		// are set afresh each time.
		if (mNetworkErrorDialog == null || !mNetworkErrorDialog.isShowing()) {
			mNetworkErrorDialog = new SSOErrorDialog(this,
					getString(R.string.network_not_available));
			mNetworkErrorDialog.setTitle(getString(R.string.sso_timeout_title));
			mNetworkErrorDialog
					.setMessage(getString(R.string.sso_timeout_content));
			mNetworkErrorDialog.show();
		}
	}

	private void showNoConnectionDialog() {
		if (isFinishing()) {
			return;
		}
		closeAllDialogs(mNoConnectionDialog);
		if (mNoConnectionDialog == null || !mNoConnectionDialog.isShowing()) {
			mNoConnectionDialog = new SSOErrorDialog(this,
					getString(R.string.network_not_available));
			mNoConnectionDialog
					.setTitle(getString(R.string.sso_no_network_title));
			mNoConnectionDialog
					.setMessage(getString(R.string.sso_no_network_content));
			mNoConnectionDialog.show();
		}
	}

	/**
	 * Unlike the other error dialogs, this one sets only a title and its text argument, with no
	 * separate message.
	 */
	private void showOtherErroDialog() {
		if (isFinishing()) {
			return;
		}
		closeAllDialogs(mOtherErrorDialog);
		if (mOtherErrorDialog == null || !mOtherErrorDialog.isShowing()) {
			mOtherErrorDialog = new SSOErrorDialog(this,
					getString(R.string.other_error_text));
			mOtherErrorDialog
					.setTitle(getString(R.string.other_error_header));
			mOtherErrorDialog.show();
		}
	}

	private void showRestRequestFailedDialog() {
		showRestRequestFailedDialog(0);
	}

	/**
	 * Without a network the no-connection dialog is shown whatever the reason. With a network,
	 * reason 1 gives the other-error dialog and any other reason gives the OAuth dialog.
	 */
	private void showRestRequestFailedDialog(int reason) {
		boolean isNetWorkAvailable = NetworkUtils.isRCAvaliable(this);
		if (isNetWorkAvailable) {
			if (reason == 1) {
				showOtherErroDialog();
			}else{
				showOauthErrorDialog();
			}
		} else {
			showNoConnectionDialog();

		}
	}

	private void showOauthErrorDialog() {

		// The SSO-start flag is cleared before the finishing check, so it is reset even when no
		// dialog can be shown.
		GeneralSettings.getSettings(IxleVanApp.getContextRC())
				.setIsStartSSOLogin(false);
		MktLog.i(
				TAG,
				"showOauthErrorDialog system Service is temporarily unavailable");
		if (isFinishing()) {
			return;
		}
		closeAllDialogs(mOauthErrorDialog);
		if (mOauthErrorDialog == null || !mOauthErrorDialog.isShowing()) {
			mOauthErrorDialog = new SSOErrorDialog(this,
					getString(R.string.network_not_available));
			mOauthErrorDialog.setTitle(getString(R.string.sso_oauth_error_title));
			mOauthErrorDialog.setMessage(getString(R.string.sso_oauth_error_content));
			mOauthErrorDialog.show();
		}
	}

	private void showTokenExpiredDialog() {
		// As in showOauthErrorDialog, the flag is cleared before the finishing check.
		GeneralSettings.getSettings(IxleVanApp.getContextRC())
				.setIsStartSSOLogin(false);
		if (isFinishing()) {
			return;
		}
		closeAllDialogs(mTokenExpiredErrorDialog);
		if (mTokenExpiredErrorDialog == null
				|| !mTokenExpiredErrorDialog.isShowing()) {
			mTokenExpiredErrorDialog = new SSOErrorDialog(this,
					getString(R.string.network_not_available));
			mTokenExpiredErrorDialog
					.setTitle(getString(R.string.sso_token_expired_title));
			mTokenExpiredErrorDialog
					.setMessage(getString(R.string.sso_token_expired_content));
			mTokenExpiredErrorDialog.show();
		}
	}

	/**
	 * Routes by database state. When a temporary or old database is in use, the code first
	 * authorizes a REST session and the user database is connected afterwards; otherwise login
	 * runs directly.
	 */
	private void login(final String code, boolean manualLogin) {
		MktLog.d(TAG, "login");
		if (RCMProviderBase.isTempDataBaseUsed(this)
				|| RCMProviderBase.oldDatabaseUsed(this)) {
			dbNotConnectedDbFlow(code, manualLogin);
		} else {
			doLogin(code);
		}
	}

	/**
	 * Authorizes a new REST session with the code and lets a receiver carry the flow on. On
	 * AUTHORIZED, it either logs in on the old database or connects the per-user database on a
	 * background thread. On failure, it shows a dialog.
	 */
	private void dbNotConnectedDbFlow(final String code,
			final boolean manualLogin) {
		MktLog.d(TAG, "start dbNotConnectedDbFlow");

		long requestId = Long.MIN_VALUE;
		RestSession session = RestSession.createSession(requestId);

		// The receiver from an earlier attempt is removed first, so a second caught code does not
		// leave two receivers acting on the same broadcast.
		if (mEncryptionNotificationReceiver != null) {
			unregisterReceiver(mEncryptionNotificationReceiver);
		}

		mEncryptionNotificationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (context == null || intent == null) {
					return;
				}
				if (intent
						.getAction()
						.equals("com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
					RestSessionStateChange restSessionStateChange = intent
							.getParcelableExtra("com.ringcentralapp.android.restapi.REST_SESSION_STATE_TAG");
					RestSessionState state = restSessionStateChange.getState();
					MktLog.d(TAG, "encryption receiver " + state);

					if (state == RestSessionState.AUTHORIZED) {
						// For a manual login, the upgrade and express-setup flags are cleared so
						// that onResume does not finish the screen during the new login.
						if (manualLogin) {
							CurrentUserSettings.getSettings()
									.setSSOTrialUpgradeNow(false);
							CurrentUserSettings.getSettings()
									.setSSOExpressSetupNow(false);
						}
						final long mailboxId = GeneralSettings.getSettings()
								.getCurrentUserId();
						MktLog.d(TAG,
								"dbNotConnectedDbFlow AUTHORIZED. MailboxId: "
										+ mailboxId);
						// The receiver removes itself and clears the field, so later broadcasts
						// are ignored and onDestroy does not unregister it a second time.
						unregisterReceiver(mEncryptionNotificationReceiver);
						mEncryptionNotificationReceiver = null;
						if (RCMProviderBase
								.oldDatabaseUsed(SSOLoginActivity.this)) {
							MktLog.d(TAG,
									"dbNotConnectedDbFlow oldDatabaseUsed");
							doLogin(code);
						} else {
							// Database and key work runs on a thread named run_db_after_auth
							// rather than in the receiver. Errors that need the UI reach it
							// through checkGeneralErrorNotUiThread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									// An existing database directory for the user means a
									// returning user. Otherwise the user is new, and the
									// encryption flag synced for the mailbox decides whether a
									// master key is generated.
									if (FileUtils
											.isDbDirForCurrentUserExist(SSOLoginActivity.this)) {
										MktLog.d(
												TAG,
												"dbNotConnectedDbFlow connecting to existing database");
										switchDBForOldUserAndLogin(code);
									} else {
										MktLog.d(TAG,
												"dbNotConnectedDbFlow new user");
										switchToLocalDBForNewUser(
												code,
												EncryptionFlagSyncProvider
														.getEncryptionFlagSync(
																SSOLoginActivity.this,
																mailboxId));
									}
								}
							}, "run_db_after_auth").start();
						}
					} else if (state == RestSessionState.AUTHORIZATION_FAILED) {
						// invalid_grant gives the token-expired dialog. Every other failure goes
						// through reason 0, which shows the OAuth or no-connection dialog.
						if (restSessionStateChange != null
								&& "invalid_grant"
										.equals(restSessionStateChange
												.getError_type())) {
							MktLog.d(TAG,
									"mEncryptionNotificationReceiver showTokenExpiredDialog");
							showTokenExpiredDialog();
						} else {
							MktLog.d(TAG,
									"mEncryptionNotificationReceiver showRestRequestFailedDialog");
							showRestRequestFailedDialog();
						}
					}
				}
			}
		};
		IntentFilter restIntentFilterPhoneState = new IntentFilter();
		restIntentFilterPhoneState
				.addAction("com.ringcentralapp.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
		registerReceiver(mEncryptionNotificationReceiver,
				restIntentFilterPhoneState,
				"com.ringcentralapp.android.INTERNAL_PERMISSION",
				null);
		/*
		 * if the authorization request was not sent, show the dialog about
		 * the appropriate state
		 */
		RestSessionState state = session.getState();
		boolean requestSent = session.authorize(code);
		RestSessionState afterState = session.getState();
		MktLog.d(TAG, "restAuthorization()- sesion state: " + state
				+ ", afterState:" + afterState);
		// A false return from authorize means no request went out. A dialog is then shown if the
		// session had already failed before the call, or if it did not end in failure. Example:
		// before AUTHORIZATION_FAILED with nothing sent gives a dialog; before some other state
		// and after AUTHORIZATION_FAILED gives none here. When a request was sent, the receiver
		// handles the outcome.
		if (!requestSent
				&& (state == RestSessionState.AUTHORIZATION_FAILED || afterState != RestSessionState.AUTHORIZATION_FAILED)) {
			MktLog.d(TAG, "AUTHORIZATION_FAILED NO CONNECTION");
			MktLog.i(
					TAG,
					"dbNotConnectedDbFlow AUTHORIZATION_FAILED NO CONNECTION showOauthErrorDialog");
			showRestRequestFailedDialog();
		}
	}

	private void switchToLocalDBForNewUser(final String code,
			boolean encryptionOn) {
		MktLog.d(TAG, "switchToLocalDBForNewUser");
		// if encryption is on - create new master key
		GeneralSettings.getSettings().resetMigrationState();
		// Key generation reports back through a callback. Success moves to a new-user database
		// opened with the new key. An upload error of AUTHORIZATION shows the failure dialog.
		// SERVER logs a handled exception, sets the internal error flag and posts
		// checkGeneralError to the UI thread.
		if (encryptionOn) {
			RcKeysGenerator.getInstance().generateAndSaveKeys(
					new RcKeysGenerator.GenerateKeysCallback() {

						@Override
						public void success(SecretKey masterKey) {
							switchToLocalDBAndLogin(code, masterKey, true);
						}

						@Override
						public void onUploadKeyError(
								SetServerKeyRequest.ErrorCode errorCode) {
							if (errorCode == SetServerKeyRequest.ErrorCode.AUTHORIZATION) {
								MktLog.i(
										TAG,
										"switchToLocalDBForNewUser showOauthErrorDialog");
								showRestRequestFailedDialog();
							} else if (errorCode == SetServerKeyRequest.ErrorCode.SERVER) {
								Crittercism
										.logHandledException(new InternalErrorException(
												"Can't upload encryption key to server, due to server error."));
								GeneralSettings.getSettings(
										SSOLoginActivity.this).setInternalApplicationError();
								checkGeneralErrorNotUiThread();
							}
						}
					});
		} else {
			// With encryption off, the user is marked as not encrypted and the database is created
			// without a key.
			CurrentUserSettings.getSettings().setEncrypted(false);
			switchToLocalDBAndLogin(code, null, true);
		}
	}

	private void switchDBForOldUserAndLogin(String code) {
		// Runs on the background thread started after AUTHORIZED. For an encrypted user, the
		// master key is loaded first. The general-error check is posted in every case, and login
		// continues only when a key came back. An invalid key gets the same check plus an error
		// log.
		if (CurrentUserSettings.getSettings().isEncrypted()) {
			try {
				MasterKeyProvider masterKeyProvider = new MasterKeyProvider(
						this);
				SecretKey masterKey = masterKeyProvider
						.getMasterKey(new MasterKeyErrorHandler(this));
				checkGeneralErrorNotUiThread();
				if (masterKey != null)
					switchToLocalDBAndLogin(code, masterKey, false);
			} catch (InvalidRcKeyException e) {

				checkGeneralErrorNotUiThread();

				MktLog.e(TAG, "switchDBForOldUser error", e);
			}
		} else {
			switchToLocalDBAndLogin(code, null, false);
		}
	}

	private void switchToLocalDBAndLogin(final String code,
			SecretKey masterKey, boolean isNewUser) {
		MktLog.d(TAG, "switch to local database and login");
		// The database file is rcm.db inside the current user's database directory. mkdir creates
		// only that last level, so its parent must already exist.
		File database = new File(FileUtils.getDbDirForCurrentUser(this),
				"rcm.db");
		File dbDirectory = new File(FileUtils.getDbDirForCurrentUser(this));
		if (!dbDirectory.exists()) {
			dbDirectory.mkdir();
		}

		// A new user gets the temporary database stored into this file and keyed with masterKey,
		// then login follows. A returning user has providers started directly on the existing
		// file. Either way doLogin runs only from the callback.
		if (isNewUser) {
			RCMProviderBase.storeTempDatabase(getApplicationContext(),
					database.getAbsolutePath(), masterKey,
					new RCMProviderBase.IStoreTempDatabaseCallback() {

						@Override
						public void onDatabaseStored() {
							GeneralSettings.getSettings().resetMigrationState();
							doLogin(code);
						}

						@Override
						public void onDatabaseStoringError(Exception e) {
							checkGeneralErrorNotUiThread();
							MktLog.e(TAG, "Storing database error ", e);
						}
					});
		} else {
			MktLog.d(TAG, "switch to existing database and login");
			RCMProviderBase.startProviders(getApplicationContext(),
					database.getAbsolutePath(), masterKey,
					new RCMProviderBase.IStartProvidersCallback() {

						@Override
						public void onProvidersStarted() {
							MktLog.d(TAG, "providers started");
							doLogin(code);
						}
					});
		}
	}

	private void checkGeneralErrorNotUiThread() {
		// Posts to mUiHandler, created on the main thread in onCreate, so checkGeneralError runs
		// on the UI thread. Nothing is posted unless the internal error flag is set.
		if (GeneralSettings.getSettings().getInternalApplicationError()) {
			mUiHandler.post(new Runnable() {

				@Override
				public void run() {
					checkGeneralError();
				}
			});
		}
	}

	private void doLogin(String code) {
		// Starts the login and shows the spinner; the outcome arrives later as broadcasts handled
		// by FetchDataRegister.
		MktLog.d(TAG, "Login initiating...");
		mLoginLifeCycle.login(code);
		mState = State.Loading;
		updateStateView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MktLog.d(TAG, "Activity for result " + requestCode);
		// Request 2 is the WhatsNewActivity launch in showWhatsNewDialog. Result 1 records the
		// current app version, so the same screens are not shown again, and jumps to step 5 of the
		// account checks.
		if (requestCode == 2
				&& resultCode == 1) {
			GeneralSettings.getSettings().setAppVersion(
					AppUpgradeUtil.getVersion());
			MktLog.i(TAG,
					"onActivity result requestCode == ID_WHATSNEW_REQUEST");
			checkAccountNotification(this, 5);
			mIsWhatsNewDialogActive = false;
		}
	}

	private void safeShowDialog(int id) {
		if (!isFinishing()) {
			showDialog(id);
		}
	}

	private void safeDismissDialog(int id) {
		// dismissDialog throws when the id was never shown through showDialog. Callers dismiss id
		// 1 without knowing whether it is up, so the error is only logged.
		try {
			dismissDialog(id);
		} catch (Throwable t) {
			MktLog.d(TAG, "onDismissDialog " + id + " error occured "
					+ t.toString());
		}
	}

	/**
	 * A chain of post-login prompts that starts at the given step. Step 1 covers trial, 2 the
	 * setup wizard, 3 what's new, and 5 finishing the login. It returns true when a prompt was
	 * shown and the chain paused; dialog buttons and onActivityResult later re-enter at steps 2, 3
	 * or 5.
	 */
	private boolean checkAccountNotification(final Context context, int step) {
		MktLog.i(TAG, "checkAccountNotification, step :" + step);

		if (step == 1) {
			// 7 is the value getTrialDialogType returns when no trial prompt applies. Any other
			// value is a dialog id that onCreateDialog builds.
			int dialogType = getTrialDialogType(context);
			if ((dialogType != 7)) {
				MktLog.d(TAG,
						"checkAccountNotification(): trial dialog type = "
								+ dialogType);
				safeDismissDialog(1);
				safeShowDialog(dialogType);
				return true;
			} else {
				step = 2;
			}
		}

		if (step == 2) {
			boolean isEnabled = isSetupWizardEnabled(context);
			MktLog.i(TAG, "checkAccountNotification(): Setup Wizard status : "
					+ isEnabled);
			// With the wizard enabled, NotStarted opens the setup page in the browser and
			// Incomplete shows dialog 3. Any other state stops the chain with false and never
			// reaches what's new or step 5.
			if (isEnabled) {
				String state = RCMProviderHelper.getSetupWizardState(context);
				MktLog.i(TAG,
						"checkAccountNotification(): setup_wizard_state = "
								+ state);
				if ("NotStarted".equals(state)) {
					safeDismissDialog(1);
					startSetupWizard(context);
					return true;
				}
				if ("Incomplete".equals(state)) {
					safeDismissDialog(1);
					safeShowDialog(3);
					return true;
				}
				return false;
			}
			step = 3;
		}

		if (step == 3) {
			boolean isVoipWhatsNewDialogShown = AppUpgradeUtil
					.isNeedShowWhatIsNewDialog();

			if (isVoipWhatsNewDialogShown) {
				// The upgrade marker is set before deciding which screens to show.
				IxleVanApp.sIsUpgrading = true;
			}

			if (isVoipWhatsNewDialogShown) {
				MktLog.i(TAG,
						"checkAccountNotification voipWhatsNewDialogShown=true");

				// An app version of 0 gets the intro screens. Otherwise the new what's-new screens
				// appear only if Utils says so; else the version is recorded and the chain moves
				// straight on to step 5. Canada accounts use their own screen arrays.
				if (GeneralSettings.getSettings().getAppVersion() == 0) {
					showWhatsNewDialog(UserInfo.isCanadaAccount(this) ? R.array.intro_screens_canada
							: R.array.intro_screens);

				} else {
					if (Utils.shouldShowNewWhatsNewDialog(this)) {
						showWhatsNewDialog(UserInfo.isCanadaAccount(this) ? R.array.whats_new_screens_canada
								: R.array.whats_new_screens);

					} else {
						GeneralSettings.getSettings().setAppVersion(
								AppUpgradeUtil.getVersion());
						MktLog.i(TAG,
								"checkAccountNotification(LoginScreen.this, NOTIFICATION_AUDIO_WIZARD)");
						checkAccountNotification(this, 5);
						mIsWhatsNewDialogActive = false;
						return false;
					}

				}
				return true;
			} else {
				step = 5;
			}
		}

		if (step == 5) {
			MktLog.d(TAG,
					"checkAccountNotification(): proceed with login step == NOTIFICATION_LOGIN");
			// Step 5 broadcasts that the login screen may finish, then hands the rest of the login
			// to extendedLogin on the cached thread pool.
			if (mLoginLifeCycle != null) {
				sendBroadcast(new Intent(
						"com.ringcentralapp.android.intent.action.ACTION_FINISH_LOGIN_SCREEN"));
				mLoginLifeCycle.extendedLogin(mExecutorService, getIntent(),
						this);
			}
		}
		return false;
	}

	/**
	 * The request code 2 ties this launch to the branch in onActivityResult that continues the
	 * chain.
	 */
	private void showWhatsNewDialog(int arrayId) {
		MktLog.d(TAG, "show whats new dialog");

		mIsWhatsNewDialogActive = true;
		Intent intent = new Intent(this, WhatsNewActivity.class);
		intent.putExtra("screens", arrayId);
		intent.putExtra("go_to_background_on_back", true);
		intent.putExtra("should_check_voip_calls", true);
		intent.putExtra("should_save_state", true);
		startActivityForResult(intent, 2);
	}

	/**
	 * Picks a trial dialog id from the trial state. Example: state ExpiredInXDays, account type 1,
	 * 3 days left and the last reminder 30 hours ago gives 5. The same case with a reminder 2
	 * hours ago gives 7, meaning no dialog. Expired gives 4 for account type 1 and 6 for any other
	 * type.
	 */
	private int getTrialDialogType(Context context) {
		int accountType = UserInfo.getUserType(context);
		int remainingDays = RCMProviderHelper.getTrialDaysLeft(context);
		String state = RCMProviderHelper.getTrialState(context);
		MktLog.i(TAG, "login get trial state=" + state + "trialDaysLeft="
				+ remainingDays);

		int result;
		if ("Expired".equals(state)) {
			if (accountType == 1) {
				result = 4;
			} else {
				result = 6;
			}
		} else if ("ExpiredInXDays".equals(state)
				&& (accountType == 1) && (remainingDays <= 7)) {
			long lastReminderTime = RCMProviderHelper
					.getLastExpirationReminder(context);

			// 86400000 ms is 24 hours, so the expiring reminder appears at most once a day.
			if ((System.currentTimeMillis() - lastReminderTime) > 86400000L) {
				result = 5;
			} else {
				result = 7;
			}
		} else {
			result = 7;
		}
		return result;
	}

	/**
	 * Opens the upgrade URL through ChromeHelper, which starts the view intent in Chrome when it
	 * exists.
	 */
	private void startUpdadeWizard(Context context) {
		String url = RCMConfig.get_WEB_SETTINGS_UPGRADE_URL(context);
		Uri uri = Uri.parse(url);
		MktLog.i(TAG, "URI: Upgrade Url: " + uri.toString());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ChromeHelper.startActiviyByChromeIfExists(this, intent);
	}

	/**
	 * Chooses the text by days left: 1 and 0 have their own strings, more than 1 is formatted with
	 * the count, and a negative count gives an empty message.
	 */
	private String getExpiringMessage(Context context) {
		String result;
		int remainingDays = RCMProviderHelper.getTrialDaysLeft(this);

		if (remainingDays == 1) {
			result = context
					.getString(R.string.loginscreen_trial_dlg_msg_admin_expirein1day);
		} else if (remainingDays == 0) {
			result = context
					.getString(R.string.loginscreen_trial_dlg_msg_admin_expiretoday);
		} else if (remainingDays > 1) {
			result = context.getString(
					R.string.loginscreen_trial_dlg_msg_admin_expireinxdays,
					remainingDays);
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * && binds tighter than ||, so NotStarted qualifies at any time, while Incomplete also needs
	 * more than 24 hours since the last setup request. Example: Incomplete with a request saved 2
	 * hours ago gives false. Both cases also need a system extension and an express-setup key that
	 * is false.
	 */
	private boolean isSetupWizardEnabled(Context context) {
		boolean result = false;
		boolean systemExtension = RCMProviderHelper.isSystemExtension(context);
		String wizardState = RCMProviderHelper.getSetupWizardState(context);
		long timeDelta = System.currentTimeMillis()
				- RCMProviderHelper.getLastCompleteSetupRequest(context);
		boolean passedTheEightSettings = CurrentUserSettings.getSettings(
				context).getExpressSetupKey();
		if (!passedTheEightSettings
				&& systemExtension
				&& ("NotStarted"
						.equals(wizardState) || "Incomplete"
						.equals(wizardState)
						&& timeDelta > 86400000L)) {
			result = true;
		}
		// The service version is read only for this trace log.
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.i(TAG, "SetupWizard : serviceVersion : "
					+ RCMProviderHelper.getServiceVersion(context)
					+ " SystemExtension : " + systemExtension
					+ " SetupWizardState : " + wizardState + " isEnabled : "
					+ result + " timeDelta : " + timeDelta);
		}
		return result;
	}

	@Override
	public void onRightButtonClicked() {
		finish();
	}

	@Override
	public void onLeftButtonClicked() {
		finish();
	}

	@Override
	public void onMenuButtonClicked() {

	}

	@Override
	public void onActionRequire(int action, boolean isRestSuccess) {

	}

	private void goToChromeWithUrlOfExpressSetup() {
		// ClientInfoService is looked up from ServiceFactory and opens the express setup page in
		// the browser.
		ClientInfoService clientInfoService = (ClientInfoService) ServiceFactory
				.getInstance().getService(ClientInfoService.class.getName());
		clientInfoService.openChromeWithAccordingUrl(
				36, this);
	}

	/**
	 * Clears pending message-body loading, stored request hashes and the sync status table, then
	 * opens the setup page. It always returns true.
	 */
	private boolean startSetupWizard(final Context context) {
		MktLog.d(TAG, "Starting SetupWizard, clearing DB");
		MessagesHandler.clearBodyLoaderTask();
		goToChromeWithUrlOfExpressSetup();
		RequestInfoStorage.clearRequestHash();
		RCMProviderHelper.clearSyncStatusTable(context);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 2:
			dialog = new LoginErrorDialog(this);
			break;
		case 1:
			// The waiting dialog cannot be cancelled by the user; it goes away only through
			// safeDismissDialog(1).
			dialog = new LoginWaitingDialog(this);
			dialog.setCancelable(false);
			break;
		case DIALOG_WHATS_NEW:
			// Id 10 is marked active and logged before falling into the same forced-restart dialog
			// as id 11.
			mIsWhatsNewDialogActive = true;
			FlurryTypes.onEvent("What's New visited");
			// falls through
		case DIALOG_FORCED_RESET:
			dialog = ForcedRestartAlertDialog.createDialog(this, false);
			break;
		case 3:
			dialog = RcAlertDialog
					.getBuilder(this)
					.setTitle(R.string.loginscreen_setup_dialog_title)
					.setMessage(R.string.loginscreen_setup_dialog_msg)
					.setCancelable(false)
					.setPositiveButton(R.string.loginscreen_setup_dialog_yes,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									MktLog.i(TAG, "Complete express setup");
									// The flag makes onResume finish this screen when the user
									// comes back from setup.
									CurrentUserSettings.getSettings()
											.setSSOExpressSetupNow(true);
									startSetupWizard(SSOLoginActivity.this);
								}
							})
					.setNeutralButton(
							R.string.loginscreen_setup_dialog_later,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									MktLog.i(TAG, "express setup decide later");
									// Saving the time keeps isSetupWizardEnabled false for an
									// Incomplete wizard over the next 24 hours; the chain then
									// moves on to what's new.
									RCMProviderHelper
											.saveLastCompleteSetupRequest(
													SSOLoginActivity.this,
													System.currentTimeMillis());
									checkAccountNotification(
											SSOLoginActivity.this,
											3);
								}
							})
					.setNegativeButton(R.string.loginscreen_setup_dialog_no,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									MktLog.i(TAG, "express setup skip setup");
									// The extension is marked Completed on the server side, then
									// the chain continues at step 3.
									UpdateExtensionInfoService updateExtensionInfoService = (UpdateExtensionInfoService) ServiceFactory
											.getInstance()
											.getService(
													UpdateExtensionInfoService.class
															.getName());
									updateExtensionInfoService.updateData(
											SSOLoginActivity.this,
											"Completed");
									checkAccountNotification(
											SSOLoginActivity.this,
											3);
								}
							}).create();
			break;
		case 4:
			dialog = RcAlertDialog
					.getBuilder(this)
					.setTitle(R.string.loginscreen_trial_dlg_title)
					.setMessage(R.string.loginscreen_trial_dlg_msg_admin_expired)
					.setCancelable(false)
					.setNegativeButton(R.string.loginscreen_trial_dlg_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MktLog.d(TAG,
											"TRIAL_ADMIN_EXPIRED_DIALOG, User : Cancel");
									dialog.dismiss();
									finish();
								}
							})
					.setPositiveButton(R.string.loginscreen_trial_dlg_upgrade,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MktLog.d(TAG,
											"TRIAL_ADMIN_EXPIRED_DIALOG, User : startUpdateWizard");
									// The flag makes onResume close this screen after the upgrade
									// page is left.
									CurrentUserSettings.getSettings()
									.setSSOTrialUpgradeNow(true);
									startUpdadeWizard(SSOLoginActivity.this);
								}
							}).create();
			break;
		case 6:
			dialog = RcAlertDialog
					.getBuilder(this)
					.setTitle(R.string.loginscreen_trial_dlg_title)
					.setMessage(
							R.string.loginscreen_trial_dlg_msg_user_expired)
					.setCancelable(false)
					.setPositiveButton(R.string.loginscreen_trial_dlg_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MktLog.d(TAG,
											"TRIAL_USER_EXPIRED_DIALOG, User : ok");
									dialog.dismiss();
									finish();
								}
							}).create();
			break;
		case 5:
			dialog = RcAlertDialog
					.getBuilder(this)
					.setTitle(R.string.loginscreen_trial_dlg_title)
					.setMessage(getExpiringMessage(this))
					.setCancelable(false)
					.setNegativeButton(R.string.loginscreen_trial_dlg_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MktLog.d(TAG,
											"TRIAL_ADMIN_EXPIRING_DIALOG, User : Cancel");
									// Saving the reminder time suppresses dialog 5 for 24 hours;
									// the chain resumes at the setup wizard step.
									RCMProviderHelper
											.saveLastExpirationReminder(
													SSOLoginActivity.this,
													System.currentTimeMillis());
									checkAccountNotification(
											SSOLoginActivity.this,
											2);
								}
							})
					.setPositiveButton(R.string.loginscreen_trial_dlg_upgrade,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MktLog.d(TAG,
											"TRIAL_ADMIN_EXPIRING_DIALOG, User : startUpdateWizard");
									RCMProviderHelper
											.saveLastExpirationReminder(
													SSOLoginActivity.this,
													System.currentTimeMillis());
									// Same as the expired-admin upgrade: the flag closes this
									// screen on return from the browser.
									CurrentUserSettings.getSettings()
									.setSSOTrialUpgradeNow(true);
									startUpdadeWizard(SSOLoginActivity.this);
								}
							}).create();
			break;
		}
		return dialog;
	}

}
