/*
 * Reuses PrivacyPolicy's screen and back handling, changing only the two resource ids its onCreate
 * reads through getTextId and getTitleId.
 */
package com.ixlevan.android.settings;

import com.ringcentralapp.android.R;

/**
 * Shows the licences of the libraries the app uses, the way PrivacyPolicy shows its text.
 */
public class LicenseActivity extends PrivacyPolicy {

    @Override
    protected int getTextId() {
        return R.string.licenses_text;
    }

    @Override
    protected int getTitleId() {
        return R.string.licenses_title;
    }
}
