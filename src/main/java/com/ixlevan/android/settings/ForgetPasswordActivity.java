/*
 * Shows the password-reset web page in a WebView and swaps between a status panel (loading, no
 * connection, data error) and the page, driven by the four-value State. onCreate binds the views
 * and sets up the WebView. loadUrl then resolves the address, computes the state and starts the
 * load only in the Loading state. Page progress moves the state to ShowWebView, or to GetDataError
 * if a load error was recorded. A connectivity receiver forces NoInternet when the network drops.
 * Each state change is followed by updateStateView so the views match mState, and finish() writes
 * the launching tab extra back to shared preferences.
 */
package com.ixlevan.android.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

public class ForgetPasswordActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

	/**
	 * Each value selects one branch of updateStateView.
	 */
	private enum State {
		Loading, NoInternet, GetDataError, ShowWebView
	}

	private WebView mWebView;
	private FetchDataRegister mFetchDataRegister;
	/**
	 * Resolved reset address with the language applied; when it is empty and no request is flagged
	 * as in flight, updateState picks GetDataError.
	 */
	private String mLoadUrl;
	private State mState;
	private boolean mSendingRequest = false;
	/**
	 * Set by onReceivedError and cleared only in onCreate, so after one failed load every later
	 * progress report of 80 or more shows GetDataError.
	 */
	private boolean isLoadingError = false;
	private ProgressBar mProgressBar;
	private RelativeLayout mLoadingLayout;
	private ImageView mNoInternetImageView;
	private HeaderViewBase mHeader;
	private TextView mPrompt;
	/**
	 * Tab-state extra from the launching intent, stored back in finish(); it is null when the
	 * extra is absent.
	 */
	private String mPreTab = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreTab = getIntent().getStringExtra("action_trans_tab_state");
		setContentView(R.layout.forget_password_layout);
		// initView must run before loadUrl, because loadUrl calls updateStateView, which uses the
		// views found here.
		initView();
		isLoadingError = false;
		mSendingRequest = false;
		MktLog.d("[RC]ForgetPasswordActivity", "enter reportActivity");
		loadUrl();
		IntentFilter filterFetchData = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		filterFetchData
				.addAction("com.ringcentralapp.android.restapi.account.RestClientAPICompletion_NOTIFICATION");
		mFetchDataRegister = new FetchDataRegister();
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mFetchDataRegister, filterFetchData);
	}

	/**
	 * Picks the first non-empty URL from the provider, then the general settings, then the
	 * client-info default. For example, an empty provider value and a settings URL give the
	 * settings URL, and the default is never queried.
	 */
	private void loadUrl() {
		String url = RCMProviderHelper.getResetPasswordUrl(this);
		if (TextUtils.isEmpty(url)) {
			url = GeneralSettings.getSettings().getResetPasswordUrl();
		}
		if (TextUtils.isEmpty(url)) {// fall back to the default url
			ClientInfoService clientInfoService = (ClientInfoService) ServiceFactory.getInstance()
					.getService(ClientInfoService.class.getName());
			url = clientInfoService.getDefaultResetPasswordUrl(this);
		}
		// concat current language to url;
		url = ClientInfoService.setLanguageInUrl(this, url);
		mLoadUrl = url;
		if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
			MktLog.d("[RC]ForgetPasswordActivity", "enter ResetPassword mLoadUrl="
					+ mLoadUrl);
		}
		// With false, updateState can only return NoInternet, GetDataError or Loading, so offline
		// or with no URL the panel is shown and no request is made.
		updateState(false);
		updateStateView();
		if (mState == State.Loading) {
			if (mWebView != null)
				mWebView.loadUrl(mLoadUrl);
		}
	}

	/**
	 * The header is visible in the three panel states and hidden once the page is shown. In
	 * ShowWebView the prompt, image and progress bar are left as they were, because their whole
	 * layout is hidden.
	 */
	private void updateStateView() {
		if (mState == State.NoInternet) {
			mWebView.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);
			mPrompt.setText(R.string.report_no_connection);
			mNoInternetImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mHeader.setVisibility(View.VISIBLE);
		} else if (mState == State.GetDataError) {
			mWebView.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);
			mPrompt.setText(R.string.report_get_data_error);
			mNoInternetImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mHeader.setVisibility(View.VISIBLE);
		} else if (mState == State.Loading) {
			mWebView.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);
			mPrompt.setText(R.string.report_loading);
			mNoInternetImageView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHeader.setVisibility(View.VISIBLE);
		} else if (mState == State.ShowWebView) {
			mWebView.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			mHeader.setVisibility(View.GONE);
		}
	}

	/**
	 * Precedence: a loaded page wins even offline, then the network check, then the empty-URL
	 * check. Example: false, network up, mLoadUrl empty, mSendingRequest false gives GetDataError.
	 * The same inputs with a non-empty URL give Loading.
	 */
	private void updateState(boolean isLoadedWebView) {
		if (isLoadedWebView) {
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
		// WebView history is checked first; the activity finishes only when there is none.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Handler is created in onStart on the main thread and posts to that thread's looper.
		// It sends the view-loaded broadcast 500 ms after each start, so every return to the
		// foreground sends one more.
		Handler waitHandle = new Handler();
		waitHandle.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent notficationIntent = new Intent(
						"com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
				IxleVanApp.getContextRC().sendBroadcast(notficationIntent);
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mFetchDataRegister != null)
			unregisterReceiver(mFetchDataRegister);
	}

	private void initView() {
		mWebView = (WebView) findViewById(R.id.load_webView);
		mProgressBar = (ProgressBar) findViewById(R.id.load_progressBar);
		mLoadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		mPrompt = (TextView) findViewById(R.id.prompt);
		mHeader = ((HeaderViewBase) findViewById(R.id.header));
		mHeader.setRestPasswordTitleTextSize();
		mNoInternetImageView = (ImageView) findViewById(R.id.no_internet_img);
		mHeader.setButtonsClickCallback(this);
		// WebView Setting
		WebSettings webSettings = mWebView.getSettings();
		// A cached copy is used whenever one exists, even if stale, and the network is used
		// otherwise.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);

		mWebView.requestFocus();
		initWebViewListener();
	}

	private void initWebViewListener() {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL containing the completion path closes the screen. Returning false still
				// lets the WebView load that URL itself.
				if (url.contains("app/settings-completed")) {
					finish();
				}
				return false;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load, so the page never appears and the
				// progress callback decides what is shown.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only records the failure; the state switch happens in onProgressChanged.
				isLoadingError = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The page is revealed before it finishes loading. Progress 85 without an error
				// gives ShowWebView, while 85 after an error gives GetDataError. Each later report
				// of 80 or more repeats the same update.
				if (newProgress >= 80) {
					updateState(true);
					if (isLoadingError) {
						mState = State.GetDataError;
					}
					updateStateView();
				}
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Every exit path (hardware back, header back, completion URL) passes through here, so the
		// previous tab state is always saved under "state". apply() writes in the background.
		SharedPreferences preferences = getSharedPreferences(
				"com.ringcentralapp.android.main_menu_state", Context.MODE_PRIVATE);
		preferences.edit().putString("state",
				mPreTab).apply();
	}

	@Override
	public void onRightButtonClicked() {

	}

	@Override
	public void onLeftButtonClicked() {
		addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
		finish();
	}

	@Override
	public void onMenuButtonClicked() {

	}

	private class FetchDataRegister extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only losing the network changes the screen here, even over a visible page. Regaining
			// it leaves the state as it is and does not reload.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (!NetworkUtils.isRCAvaliable(context)) {
					mState = State.NoInternet;
					updateStateView();
				}
			}
		}
	}
}
