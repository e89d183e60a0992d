/*
 * Starts view intents, preferring Chrome when it is installed and can handle them. Store pages go
 * first to a market: link, then to the web page through that same Chrome-first path.
 */
package com.ixlevan.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in Chrome when it is installed, and app pages in the store app or, without it, in
 * the browser.
 */
public class ChromeHelper {
    static final String CHROME_PACKAGE = "com.android.chrome";

    /** Throws ActivityNotFoundException when no app at all can open the intent. */
    public static void startActiviyByChromeIfExists(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity needs a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (RCMPackageUtils.isAppInstalled(context, CHROME_PACKAGE)) {
            // A copy is aimed at Chrome, so the caller's intent keeps no package and can still
            // serve as the fallback.
            Intent chrome = new Intent(intent);
            chrome.setPackage(CHROME_PACKAGE);
            // If RCMPackageUtils reports that Chrome cannot take this copy, the plain intent below
            // is used instead.
            if (RCMPackageUtils.isIntentHandled(context, chrome)) {
                context.startActivity(chrome);
                return;
            }
        }
        // Goes to whatever app the system picks; this may throw ActivityNotFoundException.
        context.startActivity(intent);
    }

    public static void startGoogleStoreOrBrowser(Context context, String packageName) {
        // The market: scheme is answered by a store app when one is installed.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof android.app.Activity)) {
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            // Without a store app, the web page of the same package opens, still preferring
            // Chrome.
            startActiviyByChromeIfExists(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
