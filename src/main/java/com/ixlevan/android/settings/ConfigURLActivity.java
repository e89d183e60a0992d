/*
 * onCreate finds the nine fields and fills them from RCMConfig through showValues. Save writes
 * every field back, shows a toast and closes the screen. Reset restores RCMConfig's defaults at
 * once and refills the fields, but leaves the screen open. Values are stored trimmed, with no
 * check that they form a URL.
 */
package com.ixlevan.android.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.RCMConfig;
import com.ringcentralapp.android.R;

/**
 * The hidden screen that sets the addresses of the service's servers that RCMConfig keeps (the
 * environment name, the JEDI, REST, message sync and HTTP registration servers, the app version
 * check and the sign-up, setup and web settings pages).
 */
public class ConfigURLActivity extends SwipeBackActivity {
    private static final String TAG = "[RC]ConfigURLActivity";

    private EditText mEnvName;
    private EditText mJediUrl;
    private EditText mRestUrl;
    private EditText mMsgSyncUrl;
    private EditText mHttpRegUrl;
    private EditText mAppVersionUrl;
    private EditText mSignupUrl;
    private EditText mSetupUrl;
    private EditText mWebSettingsUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_url_activity);
        mEnvName = (EditText) findViewById(R.id.config_url_env_name);
        mJediUrl = (EditText) findViewById(R.id.config_url_jedi);
        mRestUrl = (EditText) findViewById(R.id.config_url_rest);
        mMsgSyncUrl = (EditText) findViewById(R.id.config_url_msgsync);
        mHttpRegUrl = (EditText) findViewById(R.id.config_url_httpreg);
        mAppVersionUrl = (EditText) findViewById(R.id.config_url_app_version);
        mSignupUrl = (EditText) findViewById(R.id.config_url_signup);
        mSetupUrl = (EditText) findViewById(R.id.config_url_setup);
        mWebSettingsUrl = (EditText) findViewById(R.id.config_url_web_settings);
        // Must follow the view lookups, because showValues writes into those fields.
        showValues();
        findViewById(R.id.config_url_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are stored before the toast and finish, so they are saved even though
                // the screen then closes.
                save();
                Toast.makeText(ConfigURLActivity.this, R.string.config_url_saved, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        findViewById(R.id.config_url_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The defaults are written at once, not on Save, and any unsaved edits are
                // replaced when the fields are refilled.
                RCMConfig.setDefaultConfiguration(ConfigURLActivity.this);
                showValues();
            }
        });
    }

    private void showValues() {
        mEnvName.setText(RCMConfig.get_ENV_NAME(this));
        mJediUrl.setText(RCMConfig.get_JEDI_URL(this));
        mRestUrl.setText(RCMConfig.get_REST_URL(this));
        mMsgSyncUrl.setText(RCMConfig.get_MSGSYNC_URL(this));
        mHttpRegUrl.setText(RCMConfig.get_HTTPREG_URL(this, false));
        mAppVersionUrl.setText(RCMConfig.get_fetch_app_version_URL(this, false));
        // String.valueOf turns whatever these two getters return into the field's text.
        mSignupUrl.setText(String.valueOf(RCMConfig.get_SIGNUP_URL(this, false)));
        mSetupUrl.setText(String.valueOf(RCMConfig.get_SETUP_URL(this, false)));
        mWebSettingsUrl.setText(RCMConfig.get_WEB_SETTINGS_BASE_URL(this));
    }

    /** Stores each field; RCMConfig leaves unchanged values as they are. */
    private void save() {
        RCMConfig.set_ENV_NAME(this, text(mEnvName));
        RCMConfig.set_JEDI_URL(this, text(mJediUrl));
        RCMConfig.set_REST_URL(this, text(mRestUrl));
        RCMConfig.set_MSGSYNC_URL(this, text(mMsgSyncUrl));
        RCMConfig.set_HTTPREG_URL(this, text(mHttpRegUrl));
        RCMConfig.set_Get_APP_VERSION_URL(this, text(mAppVersionUrl));
        RCMConfig.set_SIGNUP_URL(this, text(mSignupUrl));
        RCMConfig.set_SETUP_URL(this, text(mSetupUrl));
        RCMConfig.set_WEB_SETTINGS_BASE_URL(this, text(mWebSettingsUrl));
        // The environment name is read back from RCMConfig, so the log shows what was stored.
        MktLog.i(TAG, "server addresses saved for environment " + RCMConfig.get_ENV_NAME(this));
    }

    private static String text(EditText field) {
        // Only the surrounding spaces are removed; an empty field passes "" to its setter.
        return field.getText().toString().trim();
    }
}
