/*
 * onCreate finds the eight boxes and ticks them from RCMProviderHelper's stored flags. Only then
 * does it attach one shared listener, so filling them writes nothing back. Each later tick goes
 * through apply, which stores that flag at once; there is no save step. The boxes are read only in
 * onCreate, so coming back from the dump or audio processing screen does not refresh them.
 */
package com.ixlevan.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ringcentralapp.android.R;

/**
 * The hidden VoIP configuration screen: the flags that decide whether VoIP calls are allowed (by
 * the environment, the account and the HTTP registration) and the user's VoIP switches, each
 * shown and changed in place, and the way to the VoIP dump and audio processing screens.
 */
public class ConfigVOIPActivity extends SwipeBackActivity {

    private CheckBox mEnv;
    private CheckBox mAcc;
    private CheckBox mSipFlag;
    private CheckBox mUserVoip;
    private CheckBox mUserWifi;
    private CheckBox mUser3g4g;
    private CheckBox mUserIncoming;
    private CheckBox mUserHd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_voip_activity);
        mEnv = (CheckBox) findViewById(R.id.config_voip_env);
        mAcc = (CheckBox) findViewById(R.id.config_voip_account);
        mSipFlag = (CheckBox) findViewById(R.id.config_voip_sip_flag);
        mUserVoip = (CheckBox) findViewById(R.id.config_voip_user_voip);
        mUserWifi = (CheckBox) findViewById(R.id.config_voip_user_wifi);
        mUser3g4g = (CheckBox) findViewById(R.id.config_voip_user_3g4g);
        mUserIncoming = (CheckBox) findViewById(R.id.config_voip_user_incoming);
        mUserHd = (CheckBox) findViewById(R.id.config_voip_user_hd);
        // Must come before the listeners are attached: setChecked fires onCheckedChanged, which
        // would write back each value just read.
        showValues();

        // One listener serves all boxes; apply tells them apart by object identity.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                apply(view, checked);
            }
        };
        for (CheckBox box : new CheckBox[] {mEnv, mAcc, mSipFlag, mUserVoip, mUserWifi, mUser3g4g, mUserIncoming, mUserHd}) {
            box.setOnCheckedChangeListener(listener);
        }
        findViewById(R.id.config_voip_dump).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the VoIP dump screen; the boxes here stay as they are.
                startActivity(new Intent(ConfigVOIPActivity.this, ConfigVOIPdumpActivity.class));
            }
        });
        findViewById(R.id.config_voip_audio_processing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfigVOIPActivity.this, ConfigWebRTCAudioProcessing.class));
            }
        });
    }

    private void showValues() {
        mEnv.setChecked(RCMProviderHelper.isVoipEnabled_Env(this));
        mAcc.setChecked(RCMProviderHelper.isVoipEnabled_Acc(this));
        mSipFlag.setChecked(RCMProviderHelper.isVoipEnabled_SipFlagHttpReg(this));
        mUserVoip.setChecked(RCMProviderHelper.isVoipSwitchedOn_UserVoip(this));
        mUserWifi.setChecked(RCMProviderHelper.isVoipSwitchedOn_UserWiFi(this));
        mUser3g4g.setChecked(RCMProviderHelper.isVoipSwitchedOn_User3g4g(this));
        mUserIncoming.setChecked(RCMProviderHelper.isVoipSwitchedOn_UserIncomingCalls(this));
        mUserHd.setChecked(RCMProviderHelper.isVoipSwitchedOn_HDVoice(this));
    }

    private void apply(CompoundButton view, boolean checked) {
        if (view == mEnv || view == mAcc) {
            // Env and account are stored together from both boxes' current states, so a tick on
            // one also sends the other's unchanged value. Example: env ticked and account not
            // gives (true, false, true).
            RCMProviderHelper.setVoipEnabled_Env_Acc(this, mEnv.isChecked(), mAcc.isChecked(), true);
        } else if (view == mSipFlag) {
            // The other flags are each stored on their own, with the box's new state.
            RCMProviderHelper.setVoipEnabled_SipFlagHttpReg(this, checked);
        } else if (view == mUserVoip) {
            RCMProviderHelper.setVoipSwitchedOn_UserVoip(this, checked);
        } else if (view == mUserWifi) {
            RCMProviderHelper.setVoipSwitchedOn_UserWifi(this, checked);
        } else if (view == mUser3g4g) {
            RCMProviderHelper.setVoipSwitchedOn_User3g4g(this, checked);
        } else if (view == mUserIncoming) {
            RCMProviderHelper.setVoipSwitchedOn_UserIncomingCalls(this, checked);
        } else if (view == mUserHd) {
            RCMProviderHelper.setVoipSwitchedOn_UserHDVoice(this, checked);
        }
    }
}
