/*
 * Routes a launch URI either to a language change or to the login flow, then closes itself. For
 * the "rcuk" scheme, host "changelanguage" applies the language carried in the URI and any other
 * host starts login. An empty or "open" host also sends a launch analytics event. The second
 * scheme routes the same way but sends no event.
 */
package com.ixlevan.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.i18n.I18nHelper;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.statistics.FlurryTypes;

/**
 * Handles app launches through custom URI schemes.
 *
 */
public class SchemeDispatchActivity extends RCMActivity {
    private static String LOG = "[RC]SchemeDispatchActivity"; //$NON-NLS-1$

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MktLog.i(LOG, "onCreate"); //$NON-NLS-1$

            Intent i = getIntent();
            // With no intent there is nothing to route, so the activity closes at once.
            if (i == null) {
                finish();
            } else {
                Uri data = i.getData();
                if (data != null && "rcuk".equals(data.getScheme())) { //$NON-NLS-1$
                    String host = data.getHost();
                    if (!TextUtils.isEmpty(host) && "changelanguage".equals(host)) { //$NON-NLS-1$
                        MktLog.w(LOG, "handle language data"); //$NON-NLS-1$
                        I18nHelper.setLanguageFromMobileWeb(this, data);
                    } else {
                        MktLog.w(LOG, "launchByUri startLoginActivity"); //$NON-NLS-1$
                        // The launch event is counted only for a bare or "open" host; other hosts
                        // still go to login without it.
                        if (TextUtils.isEmpty(host) || "open".equals(host)) { //$NON-NLS-1$
                            FlurryTypes.onEvent("URI Scheme", "Action",
                                    "Launch App");
                        }
                        LaunchHelper.startLoginActivity(this, i);
                    }
                    finish();
                } else if ("ringcentralapp".equals(data.getScheme())) { //$NON-NLS-1$
                    String host = data.getHost();
                    if (!TextUtils.isEmpty(host) && "changelanguage".equals(host)) { //$NON-NLS-1$
                        MktLog.w(LOG, "handle language data"); //$NON-NLS-1$
                        I18nHelper.setLanguageFromMobileWeb(this, data);
                    } else {
                        LaunchHelper.startLoginActivity(this, i);
                    }
                    finish();
                }
            }
        } catch (Throwable e) {
            // Any throwable raised while routing is logged and the activity is closed, so it does
            // not stay on screen.
            MktLog.e(LOG, e.toString());
            finish();
        }
    }
}
