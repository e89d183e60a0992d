/*
 * Stores client-info settings from web URI and hint data through RCMProviderHelper and the
 * application object. storeReportData and storeTrialStateData each try an update first and check
 * the returned row count. storeClientInfoData installs a fresh ForceUpgradeObject on the
 * application and fills its upgrade flags from the app-version hint. storeWebUrisData passes the
 * set of web URLs to the helper. Null inputs lead to empty or default values being stored, or to
 * nothing being stored at all.
 */
package com.ixlevan.android.datastore.clientinfo;

import android.text.TextUtils;

import com.lorsatec.android.activity.ForceUpgradeDialogHelper;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.model.clientInfo.ForceUpgradeObject;
import com.ixlevan.android.model.clientInfo.HintNode;
import com.ixlevan.android.model.clientInfo.Hints;
import com.ixlevan.android.model.clientInfo.WebUris;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.ui.ActivityUtils;

public class ClientInfoDataStore {

    private static final String TAG = "[RC]ClientInfoDataStore";

    public static void storeReportData(WebUris webUri) {
        String mobileWebReporting = "";
        long mExpireTime = 0;
        if (webUri != null) {
            mobileWebReporting = webUri.getMobileWebReporting();
            mExpireTime = webUri.getExpiresIn();
        }
        // deviceType is appended with an ampersand after the existing text, so on a tablet the URL
        // gains the suffix &deviceType=tablet; an empty URL gets no suffix.
        if (!TextUtils.isEmpty(mobileWebReporting)) {
            String deviceType = "phone";
            if (ActivityUtils.isTablet()) {
                deviceType = "tablet";
            }
            mobileWebReporting += "&" + "deviceType" + "=" + deviceType;
        }
        if (!TextUtils.isEmpty(mobileWebReporting) && (!mobileWebReporting.startsWith("http://")
                && !mobileWebReporting.startsWith("https://"))) {
            mobileWebReporting = "http://" + mobileWebReporting;
        }
        int count = RCMProviderHelper.updateMobileWebReportInfo(
                IxleVanApp.getContextRC(),
                mobileWebReporting,
                mExpireTime
        );
        MktLog.i(TAG, "storeReportData count=" + count + "mExpireTime=" + mExpireTime);
        // A count of 0 means no row was updated, so the values are stored as a new entry instead.
        if (count == 0) {
            RCMProviderHelper.storeMobileWebReportInfo(IxleVanApp.getContextRC(),
                    mobileWebReporting, mExpireTime
            );
        }

    }

    public static void storeClientInfoData(Hints hints, WebUris webUri) {

        IxleVanApp ixleVanApp =
                (IxleVanApp) IxleVanApp.getContextRC().getApplicationContext();
        // The object is set on the application before its fields are filled, and the later setters
        // act on that same instance. Each call replaces any earlier object, so with null hints
        // only the download URI is set.
        ForceUpgradeObject forceUpgradeObject = new ForceUpgradeObject();
        ixleVanApp.setForceUpgradeObject(forceUpgradeObject);
        if (webUri != null) {
            forceUpgradeObject.setAppDownloadUri(webUri.getAppDownload());
        }
        if (hints != null) {

            HintNode appVersionUpgrade = hints.getAppVersionUpgrade();
            if (appVersionUpgrade != null) {
                forceUpgradeObject.setOptionalUpgrade(true);
                MktLog.i(TAG, "storeClientInfoData optional upgrade true");
                // A required action marks the upgrade as forced on top of the optional flag
                // already set above.
                if (appVersionUpgrade.isActionRequired()) {
                    MktLog.i(TAG, "storeClientInfoData force upgrade true");
                    forceUpgradeObject.setForceUpgrade(true);
                }
                // The server version request is started only when an app-version hint is present.
                ForceUpgradeDialogHelper.getIntance()
                        .sendHttpRequestToGetServerVersionAndSupportOs();
            } else {
                MktLog.i(TAG, "storeClientInfoData not upgrade");

            }
        }
    }

    public static void storeTrialStateData(Hints hints) {
        String trialState = "";
        long time = 0;
        // Null hints leave the state empty with time 0, and a missing trial hint gives NotExpired
        // with time 0. Otherwise the hint's expiry is kept, with the state Expired when action is
        // required and ExpiredInXDays when not.
        if (hints != null) {
            HintNode trialNode = hints.getTrialState();
            if (trialNode != null) {
                if (trialNode.isActionRequired()) {
                    trialState = "Expired";
                    time = trialNode.getExpiresIn();
                } else {
                    trialState = "ExpiredInXDays";
                    time = trialNode.getExpiresIn();
                }
            } else {
                trialState = "NotExpired";
            }
        }
        int count = RCMProviderHelper
                .updateTrialStateInfo(IxleVanApp.getContextRC(), trialState, time);
        MktLog.i(
                TAG, "store trial state trialState=" + trialState + "time=" + time
                + "count=" + count
        );
        if (count == 0) {
            RCMProviderHelper
                    .updateTrialStateInfo(IxleVanApp.getContextRC(), trialState, time);
        }
    }

    public static void storeWebUrisData(WebUris webUri) {
        // With null webUri nothing is written; the reset-password URL goes through its own helper
        // call before the other URLs.
        if (webUri != null) {

            String expressSetupUrl = webUri.getExpressSetupMobile();
            String billingUrl = webUri.getMobileWebBilling();
            String phoneSystemUrl = webUri.getMobileWebPhoneSystem();
            String userSettingsUrl = webUri.getMobileWebUserSettings();
            String tellFriendUrl = webUri.getMobileWebTellAFriend();
            String idd = webUri.getMobileWebInternationalCalling();

            String callHandlingUrl = webUri.getMobileWebCallHandling();
            webUri.getMobileWebNotifications();
            String resetPasswordUrl = webUri.getMobileWebResetPassword();

            RCMProviderHelper
                    .setResetPasswordUrl(IxleVanApp.getContextRC(), resetPasswordUrl);
            RCMProviderHelper
                    .storeWebUris(IxleVanApp.getContextRC(), expressSetupUrl, billingUrl,
                            phoneSystemUrl, userSettingsUrl, tellFriendUrl, idd, callHandlingUrl
                    );
        }
    }
}
