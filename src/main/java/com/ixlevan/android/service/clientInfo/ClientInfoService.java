/*
 * Fetches the account's client info in the background. On success it writes the web pages and
 * hints through ClientInfoDataStore and records the fetch time, which isHashExpired later compares
 * against the stored expiry. openChromeWithAccordingUrl reads one stored page by its URL_ code,
 * adds the current language through setLanguageInUrl, and opens it. Results go to mListener, which
 * unRegisterListener clears, so every callback checks it for null.
 */
package com.ixlevan.android.service.clientInfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.i18n.I18nResources;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.datastore.clientinfo.ClientInfoDataStore;
import com.ixlevan.android.model.clientInfo.Hints;
import com.ixlevan.android.model.clientInfo.WebUris;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.ClientInfoResponse;
import com.ixlevan.android.utils.ChromeHelper;

/**
 * Fetches the client info (the web pages of the account and the upgrade and trial hints), stores
 * it (ClientInfoDataStore) and opens those pages. The pages stay valid for the expiry the reply
 * gives, counted from the last fetch.
 */
public class ClientInfoService extends AbstractService {
    /** Pages openChromeWithAccordingUrl opens. */
    public static final int URL_CALL_HANDLING = 30;
    public static final int URL_PHONE_SYSTEM = 31;
    public static final int URL_INTERNATIONAL_CALLING = 32;
    public static final int URL_BILLING = 33;
    public static final int URL_USER_SETTINGS = 34;
    public static final int URL_TELL_A_FRIEND = 35;
    public static final int URL_EXPRESS_SETUP = 36;

    public ClientInfoService(IRequestFactory factory) {
        super(factory);
    }

    public void unRegisterListener() {
        mListener = null;
    }

    public void updateClientInfo() {
        final Context context = IxleVanApp.getContextRC();
        RcRestRequest<ClientInfoResponse> request = mRequestFactory.createClientInfoRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<ClientInfoResponse>() {
            @Override
            public void onSuccess(RcRestRequest<ClientInfoResponse> request, ClientInfoResponse response) {
                // Without a provisioning part, nulls are passed to every store call below.
                WebUris webUris = null;
                Hints hints = null;
                if (response.getProvisioning() != null) {
                    webUris = response.getProvisioning().getWebUris();
                    hints = response.getProvisioning().getHints();
                }
                ClientInfoDataStore.storeReportData(webUris);
                ClientInfoDataStore.storeWebUrisData(webUris);
                ClientInfoDataStore.storeClientInfoData(hints, webUris);
                ClientInfoDataStore.storeTrialStateData(hints);
                // Set only after all the stores, so isHashExpired counts from when the data was
                // written; a failed fetch leaves the old time in place.
                RCMProviderHelper.setLastGetClientPollTime(context, System.currentTimeMillis());
                if (mListener != null) {
                    mListener.onRequestSuccess();
                }
            }

            @Override
            public void onFail(RcRestRequest<ClientInfoResponse> request, int errorCode) {
                MktLog.e(TAG, "client info failed: " + errorCode);
                if (mListener != null) {
                    mListener.onRequestFailure(errorCode);
                }
            }

            @Override
            public void onComplete(RcRestRequest<ClientInfoResponse> request) {
            }
        });
        // Runs asynchronously; the result arrives through the listener above, not from this
        // method.
        request.executeRequest(context);
    }

    /**
     * True when the stored pages have expired: no expiry known, the expiry (seconds) passed since
     * the last fetch, or a clock set before that fetch.
     */
    public boolean isHashExpired(Context context) {
        long expireTime = RCMProviderHelper.getExpireTime(context);
        // Zero means no expiry is stored, so the pages are treated as expired.
        if (expireTime == 0) {
            return true;
        }
        long lastPoll = RCMProviderHelper.getLastGetClientPollTime(context);
        long now = System.currentTimeMillis();
        // expireTime is in seconds and the poll time in milliseconds, hence the * 1000. Example:
        // with an expiry of 3600, a fetch at T and now at T + 3,600,001, 3,600,001 > 3,600,000, so
        // the pages have expired. A clock turned back before T also counts as expired.
        return now - lastPoll > expireTime * 1000 || now < lastPoll;
    }

    /** Opens the stored page of the given kind (URL_...) in the browser. */
    public void openChromeWithAccordingUrl(int type, Context context) {
        String url;
        switch (type) {
            case URL_CALL_HANDLING:
                // This page is read straight from its client_info_table column rather than through
                // a named getter.
                url = RCMProviderHelper.simpleQueryWithMailboxId(context, "client_info_table", "mobileWebCallHandling");
                break;
            case URL_PHONE_SYSTEM:
                url = RCMProviderHelper.getMobileWebPhoneSystemStr(context);
                break;
            case URL_INTERNATIONAL_CALLING:
                url = RCMProviderHelper.getMobileWebInternationalCallingStr(context);
                break;
            case URL_BILLING:
                url = RCMProviderHelper.getMobileWebBillingStr(context);
                break;
            case URL_USER_SETTINGS:
                url = RCMProviderHelper.getMobileWebUserSettingsStr(context);
                break;
            case URL_TELL_A_FRIEND:
                url = RCMProviderHelper.getMobileWebTellAFriendStr(context);
                break;
            case URL_EXPRESS_SETUP:
                url = RCMProviderHelper.getExpressSetupMobileStr(context);
                break;
            default:
                // An unknown code leaves no URL, so it is logged and nothing opens.
                url = null;
        }
        if (TextUtils.isEmpty(url)) {
            MktLog.w(TAG, "no page for " + type);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(setLanguageInUrl(context, url)));
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ChromeHelper.startActiviyByChromeIfExists(context, intent);
    }

    /** The reset password page the reply named, with a scheme when it came without one. */
    public String getResetPasswordUrl(String url) {
        if (!TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
            return "https://" + url;
        }
        return url;
    }

    /** The web settings site, where the password is reset when no page for it is known. */
    public String getDefaultResetPasswordUrl(Context context) {
        return RCMConfig.get_WEB_SETTINGS_BASE_URL(context);
    }

    /** The url with the app's current language added as its lang parameter. */
    public static String setLanguageInUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String language = I18nResources.getResources().getCurrentLanguage().getIsoLocale();
        return url + (url.indexOf('?') < 0 ? '?' : '&') + "lang=" + Uri.encode(language);
    }
}
