/*
 * Lets the user edit a phone number that is kept in the default shared preferences under
 * EXTRA_WTL_ROUTE_PHONE_NUMBER. The number is saved on every text change rather than when the
 * screen is left.
 */
package com.ixlevan.android.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ringcentralapp.android.R;

public class ConfigRoutePhoneNumberActivity extends SwipeBackActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_route_phone_number_activity);

        EditText textEditor = (EditText) findViewById(R.id.config_route_phone_number_edit);
        // When nothing has been saved yet, the field shows "+123456". Because setText runs before
        // the watcher is added, that default is not written to preferences until the user edits
        // the field.
        textEditor.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("EXTRA_WTL_ROUTE_PHONE_NUMBER", "+123456"));
        textEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // commit writes synchronously on each keystroke, so the stored value follows the
                // field exactly, including an empty string when the field is cleared.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ConfigRoutePhoneNumberActivity.this).edit();
                editor.putString("EXTRA_WTL_ROUTE_PHONE_NUMBER", charSequence.toString());
                editor.commit();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }
}
