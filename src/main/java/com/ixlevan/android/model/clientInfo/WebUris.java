/*
 * Read-only set of web page addresses, each returned unchanged by its getter, plus one expiry that
 * covers all of them. The fields have no setters and default to null when never filled, so a
 * caller must handle a null address. Because a single expiresIn serves the whole set, a caller
 * that caches these pages refreshes them together.
 */
package com.ixlevan.android.model.clientInfo;

/**
 * The web pages of the client info reply, valid for expiresIn seconds.
 */
public class WebUris {
    String mobileWebResetPassword;
    String mobileWebReporting;
    String expressSetupMobile;
    String mobileWebBilling;
    String mobileWebPhoneSystem;
    String mobileWebUserSettings;
    String mobileWebTellAFriend;
    String mobileWebInternationalCalling;
    String mobileWebCallHandling;
    String mobileWebNotifications;
    String appDownload;
    /**
     * Seconds the addresses stay valid; 0 when it was never set.
     */
    long expiresIn;

    public String getMobileWebResetPassword() {
        return mobileWebResetPassword;
    }

    public String getMobileWebReporting() {
        return mobileWebReporting;
    }

    public String getExpressSetupMobile() {
        return expressSetupMobile;
    }

    public String getMobileWebBilling() {
        return mobileWebBilling;
    }

    public String getMobileWebPhoneSystem() {
        return mobileWebPhoneSystem;
    }

    public String getMobileWebUserSettings() {
        return mobileWebUserSettings;
    }

    public String getMobileWebTellAFriend() {
        return mobileWebTellAFriend;
    }

    public String getMobileWebInternationalCalling() {
        return mobileWebInternationalCalling;
    }

    public String getMobileWebCallHandling() {
        return mobileWebCallHandling;
    }

    public String getMobileWebNotifications() {
        return mobileWebNotifications;
    }

    public String getAppDownload() {
        return appDownload;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
