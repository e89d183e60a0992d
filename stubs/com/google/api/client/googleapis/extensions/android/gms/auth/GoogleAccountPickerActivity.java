// Plain stand-in for Google Play services' account picker (see README, stubs/): it shows nothing
// and at once picks the account of the local Drive replacement.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleAccountPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, LocalDriveServer.ACCOUNT));
        finish();
    }
}
