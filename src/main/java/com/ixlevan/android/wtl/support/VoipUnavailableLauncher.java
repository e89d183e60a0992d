/*
 * Forwards to LoginScreen with the VoIP-unavailable extra set to true and then finishes at once.
 * It sets no content of its own and does not stay in the back stack.
 */
package com.ixlevan.android.wtl.support;

import android.content.Intent;
import android.os.Bundle;

import com.lorsatec.android.activity.RCMActivity;
import com.ixlevan.android.LoginScreen;

/**
 * Opened from the VoIP unavailable / available notification: hands on to the sign-in screen, whose
 * launcher opens the main screen on the messages tab, and closes.
 */
public class VoipUnavailableLauncher extends RCMActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LoginScreen.class);
        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_VOIP_UNAVAILABLE", true);
        startActivity(intent);
        finish();
    }
}
