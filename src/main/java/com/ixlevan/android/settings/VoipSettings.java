/*
 * Shows a screen of VoIP toggles (outgoing calling, cellular data, incoming calls, HD voice),
 * loads their stored values on resume and writes back only what changed when the screen pauses or
 * its configuration changes. onResume reads the stored flags into the checked_* fields, then
 * buildLayout binds the toggle buttons to those values and registers a receiver for VoIP-calling
 * changes. The checked_* fields are the baseline that saveSettings compares each button against,
 * so they must be loaded before the layout is built and before any save. The outgoing toggle gates
 * the other toggles, and turning it on requires 911 terms acceptance through dialog id 1.
 */
package com.ixlevan.android.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.wtl.support.CodecHelper;
import com.ringcentralapp.android.R;

import java.util.HashMap;
import java.util.Map;

public class VoipSettings extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    public VoipSettings() {
        super();
    }

    /**
     * Re-reads the stored outgoing switch and 911 acceptance when the change broadcast arrives. It
     * updates the checked_sip baseline too, so a change made elsewhere is not later treated as a
     * user edit by saveSettings. turnVoipSettings then reapplies the value to the buttons and
     * writes it back to storage.
     */
    private class VoIPCallingChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            checked_sip = RCMProviderHelper.isVoipSwitchedOn_UserVoip(VoipSettings.this);
            tos_911_accepted = GeneralSettings.getSettings(VoipSettings.this).isTos911Accepted();
            turnVoipSettings(checked_sip);
        }
    }

    private VoIPCallingChangeReceiver voIPCallingChangeReceiver;

    private ToggleButton mb_outgoingCalls = null;
    private ToggleButton mb_3G4G = null;
    private ToggleButton mb_incomingCalls = null;
    private ToggleButton mb_HDVoice = null;

    /**
     * Stored values as read by getSettings; saveSettings treats a button that differs from its
     * field as changed by the user.
     */
    private boolean checked_sip = false;

    private boolean checked_sip_incoming = false;

    private boolean checked_sip_WiFi = false;

    private boolean checked_sip_WiFi_3G = false;

    private boolean is_hd_voice_available = false;

    private boolean checked_hd_voice = false;

    protected static final String TAG = "[RC]VoipSettings";

    /**
     * Overwritten by getSettings on every resume; it is the baseline for detecting a 911
     * acceptance made while this screen is open.
     */
    private boolean tos_911_accepted = true;

    /**
     * Must run before buildLayout, which checks the buttons from these fields.
     */
    private void getSettings() {
        MktLog.d(TAG, " getSettings ");

        checked_sip = RCMProviderHelper.isVoipSwitchedOn_UserVoip(this);
        tos_911_accepted = GeneralSettings.getSettings(this).isTos911Accepted();
        checked_sip_incoming = RCMProviderHelper.isVoipSwitchedOn_UserIncomingCalls(this);
        checked_sip_WiFi = RCMProviderHelper.isVoipSwitchedOn_UserWiFi(this);
        checked_sip_WiFi_3G = RCMProviderHelper.isVoipSwitchedOn_User3g4g(this);
        is_hd_voice_available = RCMProviderHelper.isAccountHasHDVoice(this);
        checked_hd_voice = RCMProviderHelper.isVoipSwitchedOn_HDVoice(this);

        traceSettings();
    }

    private final View.OnClickListener buttonOutgoingCallsListener = new View.OnClickListener() {
        public void onClick(View v) {
            MktLog.i(TAG, "buttonOutgoingCallsListener()... it should be clicked!");

            // A newly checked toggle without accepted terms stays visually checked until the
            // dialog's dismiss listener sets it from the actual acceptance.
            if (mb_outgoingCalls.isChecked()
                    && !GeneralSettings.getSettings(VoipSettings.this).isTos911Accepted()) {
                // 911 terms must be accepted before VoIP can be turned on
                showDialog(1);

            } else {
                FlurryTypes.onEvent("VoIP toggled ON/OFF", "Entries",
                        "Tap VoIP Calling Button in My Mobile App Settings");

                // The outgoing switch is persisted immediately here, not only in saveSettings; the
                // baseline is untouched, so saveSettings still reports the change with flag 1.
                turnVoipSettings(mb_outgoingCalls.isChecked());
                RCMActivity.updateVOIPStatus(VoipSettings.this);
            }
        }
    };

    /**
     * Keeps the outgoing button, the enabled state of its dependent toggles and the stored switch
     * in step. Only the HD voice button is null-checked; the cellular and incoming buttons must
     * already be bound by buildLayout.
     */
    private void turnVoipSettings(boolean turnOn) {
        MktLog.i(TAG, "turnVoipSettings() is on=" + turnOn);
        mb_outgoingCalls.setChecked(turnOn);
        mb_3G4G.setEnabled(turnOn);
        mb_incomingCalls.setEnabled(turnOn);
        RCMProviderHelper.setVoipSwitchedOn_UserVoip2(this, turnOn);

        if (mb_HDVoice != null)
            mb_HDVoice.setEnabled(turnOn);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_voip);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters: the fields must be loaded before buildLayout reads them.
        getSettings();
        buildLayout();

        // A new receiver is registered on each resume and unregistered in onPause, so at most one
        // is active.
        voIPCallingChangeReceiver = new VoIPCallingChangeReceiver();
        IntentFilter intentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.VoIPCallingChange");
        registerReceiver(voIPCallingChangeReceiver, intentFilter);

        HeaderViewBase header_base = (HeaderViewBase) findViewById(R.id.header);
        header_base.setButtonsClickCallback(this);
    }

    private void buildLayout() {
        MktLog.i(TAG, "buildLayout() ");
        View tmp = findViewById(R.id.voip_calls_on_off);
        if (tmp != null) {

            TextView settingsVoIPToggleItemHeader = (TextView)tmp.findViewById(R.id.settings_voip_toggle_item_header);
            // Both branches set the same title; only the visibility of the cellular row depends on
            // whether the device has a mobile module.
            if (!NetworkUtils.hasMobileModule(this)){
                findViewById(R.id.voip_over_3G_4G_on_off).setVisibility(View.GONE);
                settingsVoIPToggleItemHeader.setText(getString(R.string.settings_voip_calls_on_off_title));
            }else{
                settingsVoIPToggleItemHeader.setText(getString(R.string.settings_voip_calls_on_off_title));
                findViewById(R.id.voip_over_3G_4G_on_off).setVisibility(View.VISIBLE);
            }

            mb_outgoingCalls = (ToggleButton) tmp.findViewById(R.id.settings_voip_toggle_button);
            mb_outgoingCalls.setOnClickListener(buttonOutgoingCallsListener);
            // On only when the stored switch is on and the terms are accepted. Example: stored on
            // with terms not accepted shows off, so saveSettings sees false against checked_sip
            // true, stores false and sets flag 1.
            mb_outgoingCalls.setChecked(tos_911_accepted && checked_sip);
        }

        tmp = findViewById(R.id.voip_over_3G_4G_on_off);
        if (tmp != null) {
            TextView textView = (TextView) tmp.findViewById(R.id.settings_voip_toggle_item_header);
            textView.setText(getString(R.string.settings_voip_item_3G_4G));

            mb_3G4G = (ToggleButton) tmp.findViewById(R.id.settings_voip_toggle_button);
            mb_3G4G.setChecked(checked_sip_WiFi_3G);
            // Relies on mb_outgoingCalls having been bound in the block above.
            mb_3G4G.setEnabled(mb_outgoingCalls.isChecked());
        }

        tmp = findViewById(R.id.voip_incomming_calls_on_off);
        if (tmp != null) {
            TextView textView = (TextView) tmp.findViewById(R.id.settings_toggle_item_header);
            textView.setText(getString(R.string.settings_voip_incoming_calls_on_off_title));

            mb_incomingCalls = (ToggleButton) tmp.findViewById(R.id.settings_toggle_button);
            mb_incomingCalls.setChecked(checked_sip_incoming);
            mb_incomingCalls.setEnabled(mb_outgoingCalls.isChecked());

            TextView desription = (TextView)tmp.findViewById(R.id.settings_toggle_item_description);
            desription.setText(R.string.settings_voip_incoming_calls_on_off_label);
            desription.setVisibility(View.VISIBLE);
        }

        tmp = findViewById(R.id.voip_hd_voice_on_off);
        if (tmp != null) {
            TextView hd_voice_name = (TextView) tmp.findViewById(R.id.settings_toggle_item_header);
            hd_voice_name.setText(getString(R.string.settings_voip_hd_voice_on_off_title));

            mb_HDVoice = (ToggleButton) tmp.findViewById(R.id.settings_toggle_button);
            mb_HDVoice.setChecked(checked_hd_voice);
            mb_HDVoice.setEnabled(mb_outgoingCalls.isChecked());

            TextView desription = (TextView) tmp.findViewById(R.id.settings_toggle_item_description);
            desription.setText(R.string.settings_voip_hd_voice_on_off_label);
            desription.setVisibility(View.VISIBLE);

            // The HD row is hidden when the account lacks HD voice, but its button is still bound
            // and checked, so saveSettings can read it.
            if (is_hd_voice_available)
                tmp.setVisibility(View.VISIBLE);
            else
                tmp.setVisibility(View.GONE);
        }
    }

    /**
     * Compares each button with its loaded baseline, stores only differences, logs analytics
     * events for them and sends one change notification carrying the combined flags.
     */
    private void saveSettings() {
        MktLog.d(TAG, "saveSettings() begin");

        // bit flags: 1 = user settings, 4 = cellular config, 8 = incoming config
        long changingFlag = 0;

        if (mb_outgoingCalls.isChecked() != checked_sip) {
            RCMProviderHelper.setVoipSwitchedOn_UserVoip2(getApplicationContext(),
                    mb_outgoingCalls.isChecked());
            changingFlag |= 1L;
        }
        else if(tos_911_accepted != GeneralSettings.getSettings(this).isTos911Accepted()){
            changingFlag |= 1L;
        }

        if (mb_3G4G.isChecked() != checked_sip_WiFi_3G) {
            RCMProviderHelper.setVoipSwitchedOn_User3g4g(this, mb_3G4G.isChecked());

            Map<String, String> eventMap = new HashMap<String, String>();
            // The labels derive from the old value: a baseline of true gives "On to Off" with
            // status "Off".
            eventMap.put("Action", checked_sip_WiFi_3G ? "On to Off" : "Off to On");
            eventMap.put("Status", checked_sip_WiFi_3G ? "Off" : "On");
            FlurryTypes.onEventUseMap("Toggle VoIP over Cellular Network", eventMap);
        }

        if (mb_incomingCalls.isChecked() != checked_sip_incoming) {
            RCMProviderHelper.setVoipSwitchedOn_UserIncomingCalls(getApplicationContext(),
                    mb_incomingCalls.isChecked());

            FlurryTypes.onEvent("Incoming VoIP ON/OFF", "Toggle",
                    mb_incomingCalls.isChecked() ? "On" : "Off");
        }

        // Bits 4 and 8 are set only while outgoing calling is on. Example: outgoing toggled on and
        // cellular toggled gives 1 | 4 = 5; with outgoing off, cellular and incoming changes are
        // stored but add no bits.
        if (mb_outgoingCalls.isChecked()) {
            MktLog.d(TAG, "saveSettings() if (mb_outgoingCalls.isChecked())= true");
            // The Wi-Fi switch is forced on whenever outgoing calling is on; it is never switched
            // off here.
            RCMProviderHelper.setVoipSwitchedOn_UserWifi(getApplicationContext(), true);

            if (mb_3G4G.isChecked() != checked_sip_WiFi_3G)
                changingFlag |= 4L;
            if (mb_incomingCalls.isChecked() != checked_sip_incoming)
                changingFlag |= 8L;
        } 

        if (mb_HDVoice.isChecked() != checked_hd_voice) {
            RCMProviderHelper.setVoipSwitchedOn_UserHDVoice(getApplicationContext(),
                    mb_HDVoice.isChecked());
            // The codec list is rebuilt after the HD voice preference is stored.
            CodecHelper.updateCodecList(getApplicationContext());

            FlurryTypes.onEvent("HD Voice Toggle", "Toggle", mb_HDVoice.isChecked() ? "On" : "Off");
        }

        // No notification is sent when nothing relevant changed (flag 0).
        if (changingFlag > 0)
            RCMProviderHelper.voipSettingsChangedNotification(getApplicationContext(), changingFlag);

        MktLog.d(TAG, "saveSettings() end");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Settings are saved before the superclass handles the change.
        saveSettings();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves first, then unregisters the receiver and clears the field so a later resume
        // registers afresh.
        saveSettings();

        if (voIPCallingChangeReceiver != null) {
            unregisterReceiver(voIPCallingChangeReceiver);
            voIPCallingChangeReceiver = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sends the view-loaded broadcast 500 ms after each start, with EXTRA_TEMPLATE set to
        // true.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
                notificationIntent.putExtra(Intent.EXTRA_TEMPLATE, true);
                IxleVanApp.getContextRC().sendBroadcast(notificationIntent);
            }
        }, 500);

    }

    /**
     * Only id 1 produces a dialog: the 911 terms dialog; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 1:
                dialog = ToS911Dialog.getDialog(VoipSettings.this);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        boolean tos911Accepted = GeneralSettings.getSettings(VoipSettings.this)
                                .isTos911Accepted();
                        turnVoipSettings(tos911Accepted);
                        RCMActivity.updateVOIPStatus(VoipSettings.this);
                    }
                });
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Logs the loaded values only when logcat traces are enabled in the build; the two "enabled"
     * parts are fixed text.
     */
    private void traceSettings() {
        if (BUILD.TRACES_TO_LOGCAT_ENABLED)
            MktLog.i(
                    TAG,
                    "getSettings :   sip "
                            + checked_sip
                            + " incoming "
                            + checked_sip_incoming
                            + " WiFi "
                            + checked_sip_WiFi
                            + " WiFi3G "
                            + checked_sip_WiFi_3G
                            + " 3G/4G enabled (cond.comp.) true"
                            + " Incoming enabled (cond.comp.) true"
                            + " HDVoice available "
                            + is_hd_voice_available
                            + " check "
                            + checked_hd_voice
            );
    }

    @Override
    public void onLeftButtonClicked() {
        // Same result as the hardware back key, except for the action type recorded in the dismiss
        // event.
        setResult(Activity.RESULT_OK);
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finish();
    }

    /**
     * Intentionally empty; the header callback interface requires these methods.
     */
    @Override
    public void onRightButtonClicked() {
    }

    @Override
    public void onMenuButtonClicked() {
    }

    @Override
    public void onBackPressed() {
        // Result and event are set before the superclass finishes the activity.
        setResult(Activity.RESULT_OK);
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);

        super.onBackPressed();
    }
}
