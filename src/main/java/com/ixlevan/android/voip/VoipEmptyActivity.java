/*
 * Activity that shows nothing: after RCMActivity's onCreate runs, it finishes immediately.
 */
package com.ixlevan.android.voip;

import android.os.Bundle;

import com.lorsatec.android.activity.RCMActivity;

public class VoipEmptyActivity extends RCMActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
