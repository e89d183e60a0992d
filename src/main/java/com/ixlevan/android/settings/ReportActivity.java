/*
 * Shows a report page in a WebView and fetches the page URL through the client info service when
 * no URL is stored or the stored one has expired. loadUrl decides whether to fetch. updateState
 * picks one of four screen states from the URL, the pending-request flag and network availability,
 * and updateStateView shows the matching views. A broadcast receiver reacts to loss of
 * connectivity and to completion of the client info request, then rereads the URL and state.
 * WebView callbacks switch to the page once loading is far enough along, and closing the activity
 * stores the tab name it was opened with.
 */
package com.ixlevan.android.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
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
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DateUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

import java.util.List;

public class ReportActivity extends SwipeBackActivity implements
        HeaderViewBase.HeaderButtons {
    /**
     * Current screen state, written by updateState, by the receiver and by the progress callback,
     * then rendered by updateStateView.
     */
    private State mState;
    private WebView mWebView;
    /**
     * Report URL read from the provider; it is set to null while a client info refresh is pending,
     * so updateState falls back on mSendingRequest.
     */
    private String mLoadUrl;

    private FetchDataRegister mFetchDataRegister;
    /**
     * True from the moment the client info service is asked to update until its completion
     * broadcast arrives; while true, the state stays Loading even without a URL.
     */
    private boolean mSendingRequest = false;

    private ProgressBar mProgressBar;
    private RelativeLayout mLoadingLayout;
    private TextView mPrompt;
    private ImageView mNoInternetImageView;

    private HeaderViewBase mHeader;

    /**
     * Set by onReceivedError and checked once progress reaches 80, which turns a finished load
     * into GetDataError; cleared in onCreate and on refresh.
     */
    private boolean isLoadingError = false;

    private static final String TAG = "[RC]ReportActivity";

    private static enum State {
        Loading, NoInternet, GetDataError, ShowWebView
    }

    /**
     * Tab name passed in by the caller and written to the main menu preferences in finish.
     */
    private String mPreTab = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mPreTab = intent.getStringExtra("action_trans_tab_state");

        setContentView(R.layout.report_layout);

        initView();

        // Both flags are reset before loadUrl, which reads them through updateState.
        isLoadingError = false;
        mSendingRequest = false;

        MktLog.d(TAG, "enter reportActivity");
        loadUrl();

        // Registered after the first loadUrl call; it listens for connectivity changes and for the
        // completion notice of the client info request.
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter
                .addAction("com.ringcentralapp.android.restapi.account.RestClientAPICompletion_NOTIFICATION");
        mFetchDataRegister = new FetchDataRegister();
        registerReceiver(mFetchDataRegister, intentFilter);

    }

    /**
     * Reads the stored URL and requests new client info when the URL is missing or expired. It
     * then shows the resulting state and starts loading the page only in the Loading state. When a
     * request was started, mLoadUrl is null here, and the receiver loads the fresh URL once the
     * request completes.
     */
    private void loadUrl() {
        mLoadUrl = RCMProviderHelper.getMobileWebReportStr(this);

        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
            MktLog.d(TAG, "enter reportActivity mLoadUrl=" + mLoadUrl);
        }

        if (mLoadUrl == null) {
            mSendingRequest = true;

            // No report URL is stored yet, so request the client info
            ClientInfoService clientInfoService = (ClientInfoService) ServiceFactory
                    .getInstance().getService(
                            ClientInfoService.class.getName());
            clientInfoService.updateClientInfo();
        } else {
            // If entering reports activity, will check time interval, if hash
            // is expired, then will not get data from cache file
            checkIfHashIsExpired();
        }

        // Passing false means no page has loaded yet, so the state comes from the network, the URL
        // and any pending request.
        updateState(false);
        updateStateView();
        if (mState == State.Loading) {
            if (mWebView != null) {
                mWebView.loadUrl(mLoadUrl);
            }
        }
    }

    /**
     * The expiry time is stored in seconds and the last poll time in milliseconds. Example: an
     * expiry of 3600 and a last poll 4,000,000 ms ago give 4,000,000 > 3,600,000, so a refresh
     * starts and mLoadUrl is cleared. A current time earlier than the last poll, as after the
     * clock is set back, also forces a refresh.
     */
    private void checkIfHashIsExpired() {
        long currentTime = System.currentTimeMillis();
        long clientInfoExpireTime = RCMProviderHelper.getExpireTime(this);
        MktLog.d(TAG, "enter reportActivity clientInfoExpireTime="
                + clientInfoExpireTime);
        // A stored expiry of zero counts as no usable expiry, so the client info is always
        // refreshed.
        if (clientInfoExpireTime != 0) {
            long lastClientInfoPollingTime = RCMProviderHelper
                    .getLastGetClientPollTime(this);
            if (currentTime - lastClientInfoPollingTime > (clientInfoExpireTime * 1000)
                    || currentTime < lastClientInfoPollingTime) {
                MktLog.d(
                        TAG,
                        "Refresh ClientInfo : next "
                                + DateUtils
                                        .getLabelForEventInTime(clientInfoExpireTime));
                mSendingRequest = true;
                ClientInfoService clientInfoService = (ClientInfoService) ServiceFactory
                        .getInstance().getService(
                                ClientInfoService.class.getName());
                clientInfoService.updateClientInfo();
                // Clearing the URL makes updateState rely on mSendingRequest, which keeps the
                // state at Loading until the new URL arrives.
                mLoadUrl = null;
            }
        } else {
            ClientInfoService clientInfoService = (ClientInfoService) ServiceFactory
                    .getInstance().getService(ClientInfoService.class.getName());
            clientInfoService.updateClientInfo();
            mSendingRequest = true;
            mLoadUrl = null;
        }
    }

    /**
     * Only Loading passes false to setLeftImageEnabled for the header's left button, whose click
     * handler reloads; the other states pass true. ShowWebView leaves the prompt and image
     * untouched because their layout is hidden.
     */
    private void updateStateView() {
        if (mState == State.NoInternet) {
            mWebView.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);
            mPrompt.setText(R.string.report_no_connection);
            mNoInternetImageView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mHeader.setLeftImageEnabled(true);
        } else if (mState == State.GetDataError) {
            mWebView.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);
            mPrompt.setText(R.string.report_get_data_error);
            mNoInternetImageView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mHeader.setLeftImageEnabled(true);
        } else if (mState == State.Loading) {
            mWebView.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);
            mPrompt.setText("");
            mNoInternetImageView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mHeader.setLeftImageEnabled(false);
        } else if (mState == State.ShowWebView) {
            mWebView.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            mHeader.setLeftImageEnabled(true);
        }
    }

    /**
     * The checks run in order: a successful load wins, then missing network, then a URL or a
     * pending request means Loading, and otherwise the state is GetDataError. Example: with the
     * network up, mLoadUrl empty and no request pending, the result is GetDataError; the same with
     * mSendingRequest true gives Loading.
     */
    private void updateState(boolean isLoadSuc) {
        if (isLoadSuc) {
            mState = State.ShowWebView;
        } else {
            if (!NetworkUtils.isRCAvaliable(this)) {
                mState = State.NoInternet;
            } else {
                if (!TextUtils.isEmpty(mLoadUrl) || mSendingRequest) {
                    mState = State.Loading;
                } else {
                    mState = State.GetDataError;
                }
            }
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

        // Each start broadcasts the tab-changed-view-loaded action after 500 ms through the
        // application context. The Handler is created on the thread that calls onStart.
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent(
                        "com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
                IxleVanApp.getContextRC().sendBroadcast(notificationIntent);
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
        // The receiver is registered at the end of onCreate, so it is unregistered only if that
        // point was reached.
        if (mFetchDataRegister != null) {
            unregisterReceiver(mFetchDataRegister);
        }
    }

    private void initView() {
        mWebView = (WebView) findViewById(R.id.load_webView);
        mProgressBar = (ProgressBar) findViewById(R.id.load_progressBar);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        mPrompt = (TextView) findViewById(R.id.prompt);
        mHeader = (HeaderViewBase) findViewById(R.id.header);
        mHeader.setLeftImageResScaleType();
        mNoInternetImageView = (ImageView) findViewById(R.id.no_internet_img);

        mHeader.setButtonsClickCallback(this);

        // LOAD_CACHE_ELSE_NETWORK uses cached resources even when they are stale and goes to the
        // network only when no cached copy exists.
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setBuiltInZoomControls(true);
        mWebView.requestFocus();

        initWebViewListener();

    }

    private void initWebViewListener() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The prefixes come from string resources. The first two are loaded in this
                // WebView, the third is handed to a SENDTO intent, and any other URL returns false
                // so the WebView handles it itself.
                if (url.startsWith(getString(R.string.url_start_chars1))
                        || url.startsWith(getString(R.string.url_start_chars2))) {
                    view.loadUrl(url);
                } else if (url
                        .startsWith(getString(R.string.url_start_chars3))) {

                    Uri uri = Uri.parse(url);
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);

                    // The intent is started only when some activity resolves it, and a failure to
                    // start is only logged. True is returned either way, so the WebView does not
                    // load this URL.
                    List<ResolveInfo> availableSoft = getPackageManager()
                            .queryIntentActivities(emailIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    int size = availableSoft.size();
                    if (size > 0) {
                        try {
                            startActivity(emailIntent);
                        } catch (Exception e) {
                            MktLog.d(TAG,
                                    "initWebViewListener(): open email app failed");
                        }
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // Any certificate error stops the request rather than letting the page load with
                // the error passed over.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // Only records the failure; the state switches when progress reaches the 80
                // threshold.
                isLoadingError = true;

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress at or above 80 counts as loaded, so the state becomes ShowWebView
                // unless an error was recorded, in which case it becomes GetDataError. This runs
                // again for each later progress report of the same load.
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

        // mPreTab is saved under the key "state". If the extra was absent it is null, and
        // putString with a null value removes the key.
        SharedPreferences sp = getSharedPreferences(
                "com.ringcentralapp.android.main_menu_state", Context.MODE_PRIVATE);
        sp.edit().putString("state", mPreTab).apply();
    }

    @Override
    public void onRightButtonClicked() {
        finish();
    }

    @Override
    public void onLeftButtonClicked() {
        // Clears the error flag before loadUrl so that a new load can reach ShowWebView.
        FlurryTypes.onEvent("Refresh Reports");
        isLoadingError = false;
        loadUrl();
    }

    @Override
    public void onMenuButtonClicked() {
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update views
     * directly.
     */
    private class FetchDataRegister extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Only a loss of connectivity changes the state, to NoInternet; regaining it
                // leaves the state as it is until the left button reloads.
                if (!NetworkUtils.isRCAvaliable(context)) {
                    mState = State.NoInternet;
                    updateStateView();
                }
            } else if ("com.ringcentralapp.android.restapi.account.RestClientAPICompletion_NOTIFICATION"
                    .equals(intent.getAction())) {
                // The request is over whether it succeeded or not. On success the URL is reread
                // and loaded only if updateState chooses Loading, which now needs network and a
                // non-empty URL because the pending flag is cleared.
                mSendingRequest = false;
                boolean isFetchDataSuc = intent.getBooleanExtra(
                        "CLIENT_API_FETCH_DATA_IS_SUCCESS", false);
                if (isFetchDataSuc) {
                    mLoadUrl = RCMProviderHelper
                            .getMobileWebReportStr(ReportActivity.this);

                    updateState(false);
                    updateStateView();
                    if (mState == State.Loading) {
                        mWebView.loadUrl(mLoadUrl);
                    }
                } else {
                    // On failure, the state separates a missing network from a failed fetch.
                    if (!NetworkUtils.isRCAvaliable(ReportActivity.this)) {
                        mState = State.NoInternet;
                    } else {
                        mState = State.GetDataError;
                    }
                    updateStateView();
                }
            }
        }
    }
}
