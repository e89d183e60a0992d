// Plain stand-in for the Box client's sign-in screen (not served; see README, stubs/): it shows
// nothing and at once returns a new local token, as if the user had approved.
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OAuthActivity extends Activity {
    /**
     * Ignores the client id, secret and redirect flag, which the Box library's intent carries to
     * its sign-in screen.
     */
    public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret,
            boolean allowShowRedirect) {
        return new Intent(context, OAuthActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("access_token", UUID.randomUUID().toString());
        fields.put("refresh_token", UUID.randomUUID().toString());
        fields.put("token_type", "bearer");
        fields.put("expires_in", "3600");
        setResult(RESULT_OK, new Intent().putExtra("boxAndroidClient_oauth", new BoxAndroidOAuthData(fields)));
        finish();
    }
}
