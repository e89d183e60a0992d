/*
 * Builds a configuration screen whose visible rows depend on the launching intent's action.
 * Developer mode shows every row, debug-log mode keeps the log sender plus the logcat and
 * delete-logs controls, and send-log mode keeps only the log sender. Most rows share one item
 * layout, so each child is found through its row id; a click either opens another settings
 * activity or writes to GeneralSettings. onCreate fills all rows first and then calls
 * setActivityMode, which hides rows. A receiver registered in onCreate finishes the screen on the
 * restart-application broadcast and is unregistered in onDestroy.
 */
package com.ixlevan.android.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.LoggingManager;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.utils.AppInfo;
import com.ixlevan.android.LoggingScreen;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

import org.apache.commons.lang.StringUtils;

public class ConfigSettingsActivity extends SwipeBackActivity {
    /**
     * Last logcat value the toggle handler acted on; a click that leaves the toggle equal to it
     * changes nothing.
     */
    private boolean debugLogsEnabled;
    /**
     * Intent action that launched the screen. It is also read later by the send-log click.
     */
    private String mActivityMode;
    /**
     * Kept so that onDestroy can unregister it; it stays null if onCreate ends before the
     * registration.
     */
    private RestartApplicationReceiver restartApplicationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_activity_main);

        ((TextView) findViewById(R.id.config_screen_url_settings).findViewById(R.id.name)).setText(R.string.config_menu_configure_URL_label);
        ((ImageView) findViewById(R.id.config_screen_url_settings).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_screen_url_settings).findViewById(R.id.label).setVisibility(View.GONE);
        // Each link row hides its label and opens a separate settings activity. The URL and VOIP
        // rows use this activity as the context, and the WebRTC and route rows use the application
        // context.
        findViewById(R.id.config_screen_url_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfigSettingsActivity.this, com.ixlevan.android.settings.ConfigURLActivity.class));
            }
        });

        ((TextView) findViewById(R.id.config_screen_voip_settings).findViewById(R.id.name)).setText(R.string.config_menu_configure_VOIP_label);
        ((ImageView) findViewById(R.id.config_screen_voip_settings).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_screen_voip_settings).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.config_screen_voip_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfigSettingsActivity.this, ConfigVOIPActivity.class));
            }
        });

        // These two rows are hidden in every mode, before setActivityMode runs.
        findViewById(R.id.config_screen_encryption).setVisibility(View.GONE);
        findViewById(R.id.config_screen_more_frequent_ext_info).setVisibility(View.GONE);

        // sso
        ((TextView) findViewById(R.id.config_screen_sso_enable_info).findViewById(R.id.toggle_name))
                .setText(R.string.config_menu_sso_enable_label);
        ((ToggleButton) findViewById(R.id.config_screen_sso_enable_info).findViewById(R.id.toggle))
                .setChecked(GeneralSettings.getSettings(this).isSSOEnabled());
        // The initial state is read from GeneralSettings, and each click saves the new SSO flag at
        // once, with no confirm step.
        findViewById(R.id.config_screen_sso_enable_info).findViewById(R.id.toggle)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean isChecked = ((ToggleButton) findViewById(R.id.config_screen_sso_enable_info)
                                .findViewById(R.id.toggle)).isChecked();
                        GeneralSettings.getSettings().setIsSSOEnabled(isChecked);
                    }
                });

        // send log
        ((TextView) findViewById(R.id.config_screen_send_log).findViewById(R.id.name)).setText(R.string.config_menu_configure_send_log_label);
        ((ImageView) findViewById(R.id.config_screen_send_log).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_screen_send_log).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.config_screen_send_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the logs view is only offered in developer mode
                Intent intent = new Intent(getApplicationContext(), LoggingScreen.class);
                // The mode is read at click time, so it holds the action stored near the end of
                // onCreate. For example, start_debuglog_mode gives an extra of true.
                intent.putExtra("disable_logs_view", !"start_dev_mode".equals(mActivityMode));
                startActivity(intent);
            }
        });

        // delete logs
        ((TextView) findViewById(R.id.config_screen_delete_logs_item).findViewById(R.id.name)).setText(R.string.configuration_delete_logs_item);
        ((ImageView) findViewById(R.id.config_screen_delete_logs_item).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_screen_delete_logs_item).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.config_screen_delete_logs_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs are deleted only when OK is pressed in this confirm dialog. Cancel just
                // dismisses it.
                RcAlertDialog.getBuilder(ConfigSettingsActivity.this)
                        .setTitle(R.string.delete_logs_dialog_title)
                        .setMessage(R.string.delete_logs_dialog_message)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Any Exception from the cleanup is caught, logged, and shown
                                    // in a second dialog instead of leaving the click handler.
                                    LoggingManager.cleanupAllLogs();
                                } catch (Exception e) {
                                    MktLog.w("[RC]ConfigSettingsActivity", "Unable to clean logs", e);
                                    showRCAlertDialog(ConfigSettingsActivity.this, getResources().getString(R.string.check_sd_card), getResources().getString(R.string.unable_remove_logs));
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        // webrtc
        ((TextView) findViewById(R.id.config_webrtc_audio_processing).findViewById(R.id.name)).setText(R.string.config_menu_configure_webrtc_label);
        ((ImageView) findViewById(R.id.config_webrtc_audio_processing).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_webrtc_audio_processing).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.config_webrtc_audio_processing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ConfigWebRTCAudioProcessing.class));
            }
        });

        //webtl phone number
        ((TextView) findViewById(R.id.config_route_phone_number).findViewById(R.id.name)).setText(R.string.config_menu_configure_route_label);
        ((ImageView) findViewById(R.id.config_route_phone_number).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_route_phone_number).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.config_route_phone_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ConfigRoutePhoneNumberActivity.class));
            }
        });

        // create null pointer exception for critercism test
        ((TextView) findViewById(R.id.config_screen_create_crash_item).findViewById(R.id.name)).setText(R.string.configuration_create_crash_item);
        findViewById(R.id.config_screen_create_crash_item).findViewById(R.id.imgright).setVisibility(View.GONE);
        findViewById(R.id.config_screen_create_crash_item).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.config_screen_create_crash_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish is requested first. The unchecked exception below is not caught here and
                // escapes the click handler.
                finish();
                //noinspection all
                throw new NullPointerException("crittercism:test crash");
            }
        });

        // The mailbox lines are added only when a current user exists; otherwise the version line
        // shows just the build version. With a user, the text reads "Version : <build>", then
        // "MailboxId: <id>", then "Encryption state: Encrypted" or "Not Encrypted" on new lines.
        StringBuilder mailboxInfoSb = new StringBuilder();
        if (GeneralSettings.getSettings().isCurrentUserAvailable()) {
            mailboxInfoSb.append("\n")
                .append("MailboxId: ")
                .append(GeneralSettings.getSettings().getCurrentUserId())
                .append("\n")
                .append("Encryption state: ").append(CurrentUserSettings.getSettings().isEncrypted() ? "Encrypted" : "Not Encrypted");
        }

        ((TextView) findViewById(R.id.config_version_info)).setText(getResources().getString(R.string.config_menu_configure_version) + " : " + AppInfo.getBuildVersionForAbout(this) + mailboxInfoSb.toString());

        // Once registered, any broadcast with this action finishes the screen until onDestroy
        // unregisters the receiver.
        restartApplicationReceiver = new RestartApplicationReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_RESTART_APPLICATION");
        registerReceiver(restartApplicationReceiver, intentFilter);

        // Must run after setContentView, because it looks up the logcat row.
        prepareDebugLoggingToggle();

        // The action must be start_dev_mode, start_debuglog_mode or start_sendlog_mode. For a
        // null, empty or other action, setActivityMode throws out of onCreate.
        mActivityMode = getIntent().getAction();
        setActivityMode(mActivityMode);

        HeaderViewBase fixedTopBar = (HeaderViewBase) findViewById(R.id.header);
        // The left button records a plain BACK dismissal before finishing. In the non-developer
        // modes this callback is replaced later.
        fixedTopBar.setButtonsClickCallback(new HeaderViewBase.HeaderButtons() {

            @Override
            public void onRightButtonClicked() {
            }

            @Override
            public void onMenuButtonClicked() {

            }

            @Override
            public void onLeftButtonClicked() {
                mDismissLog.setActionType(ActivityDismissLog.ActionType.BACK);
                finish();
            }
        });
    }

    /**
     * Static, so it takes the context explicitly. The dialog has a title, a warning icon, a
     * message, and an OK button that only dismisses it.
     */
    private static void showRCAlertDialog(Context context, String title, String message) {
        RcAlertDialog.getBuilder(context)
                .setTitle(title)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Loads the saved logcat flag into both the toggle and debugLogsEnabled. On a real change, it
     * updates the global trace switch, saves the flag, and broadcasts the change.
     */
    private void prepareDebugLoggingToggle() {
        debugLogsEnabled = GeneralSettings.getSettings(this).isLogcatEnabled();
        ((TextView) findViewById(R.id.config_screen_log_setting_logcat_item).findViewById(R.id.toggle_name)).setText(R.string.config_screen_configure_logging_logcat_item_label);
        ((ToggleButton) findViewById(R.id.config_screen_log_setting_logcat_item).findViewById(R.id.toggle)).setChecked(debugLogsEnabled);
        findViewById(R.id.config_screen_log_setting_logcat_item).findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((ToggleButton) findViewById(R.id.config_screen_log_setting_logcat_item).findViewById(R.id.toggle)).isChecked();
                if (isChecked != debugLogsEnabled) {
                    debugLogsEnabled = isChecked;
                    // The disable note is logged before the switch is cleared and the enable note
                    // after it is set, so each note is written while TRACES_TO_LOGCAT_ENABLED is
                    // true.
                    if (!debugLogsEnabled) {
                        MktLog.d("[RC]ConfigSettingsActivity", "LogCat Disabled");
                    }

                    BUILD.TRACES_TO_LOGCAT_ENABLED = debugLogsEnabled;

                    if (debugLogsEnabled) {
                        MktLog.d("[RC]ConfigSettingsActivity", "LogCat Enabled");
                    }

                    // write changes to the settings
                    GeneralSettings.getSettings(ConfigSettingsActivity.this).setLogcatEnabled(debugLogsEnabled);

                    // send notification about logcat flag has changed
                    try {
                        // Only receivers that hold INTERNAL_PERMISSION get this broadcast. Any
                        // Throwable from sending is logged, and the saved setting keeps its new
                        // value.
                        sendBroadcast(new Intent("com.ringcentralapp.android.RCM_LOGCAT_FLAG_CHANGED_NOTIFICATION"), "com.ringcentralapp.android.INTERNAL_PERMISSION");
                    } catch (Throwable t) {
                        MktLog.e("[RC]ConfigSettingsActivity", "broadcast sending failed: " + t.toString());
                    }
                }
            }
        });
    }

    /**
     * Both non-developer modes hide the version, URL, VOIP, SSO, encryption, frequent-ext, crash,
     * WebRTC and route rows. Send-log mode also hides the logcat and delete-logs rows.
     */
    private void setActivityMode(String mode) {
        // A null or empty mode throws IllegalArgumentException. A non-empty unknown mode falls
        // through to the RuntimeException at the end.
        if (StringUtils.isEmpty(mode)) {
            throw new IllegalArgumentException("mode");
        }

        if (mode.equals("start_dev_mode")) {
            // developer mode keeps every item visible
        } else if (mode.equals("start_debuglog_mode") || mode.equals("start_sendlog_mode")) {
            findViewById(R.id.config_version_info).setVisibility(View.GONE);
            findViewById(R.id.config_screen_url_settings).setVisibility(View.GONE);
            findViewById(R.id.config_screen_voip_settings).setVisibility(View.GONE);
            findViewById(R.id.config_screen_sso_enable_info).setVisibility(View.GONE);
            findViewById(R.id.config_screen_encryption).setVisibility(View.GONE);
            findViewById(R.id.config_screen_more_frequent_ext_info).setVisibility(View.GONE);

            if (mode.equals("start_debuglog_mode")) {
                // user should be able to control debug settings
            } else {
                findViewById(R.id.config_screen_log_setting_logcat_item).setVisibility(View.GONE);
                findViewById(R.id.config_screen_delete_logs_item).setVisibility(View.GONE);
            }

            findViewById(R.id.config_screen_create_crash_item).setVisibility(View.GONE);
            HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
            header.setText(R.string.configuration_logs_header);
            // Replaces the callback set in onCreate, so in these modes the left button finishes
            // without setting the BACK action type.
            header.setButtonsClickCallback(new HeaderViewBase.HeaderButtons() {
                @Override
                public void onRightButtonClicked() {

                }

                @Override
                public void onMenuButtonClicked() {

                }

                @Override
                public void onLeftButtonClicked() {
                    finish();
                }
            });
            findViewById(R.id.config_webrtc_audio_processing).setVisibility(View.GONE);
            findViewById(R.id.config_route_phone_number).setVisibility(View.GONE);

        } else {
            throw new RuntimeException("invalid config settings activity mode " + mode);
        }
    }

    /**
     * Only an exact string match counts. A null number returns false, because equals is called on
     * the literal.
     */
    public static boolean isEnabledDevMode(String number) {
        return "*3328433284#".equals(number);
    }

    public static boolean isEnabledDebugMode(String number) {
        // Same exact-match rule as isEnabledDevMode, checked against its own fixed code.
        return "*33284564#".equals(number);
    }

    public static boolean isEnabledSendLogMode(String number) {
        // Same exact-match rule, checked against a third fixed code.
        return "*7363564#".equals(number);
    }

    @Override
    public void onBackPressed() {
        // Records the dismissal as a hardware back press before the default back handling runs.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips unregistering when onCreate stopped before the receiver was created.
        if (restartApplicationReceiver != null) {
            unregisterReceiver(restartApplicationReceiver);
        }
    }

    /**
     * Ignores the broadcast's contents and finishes the activity passed in when it was
     * constructed.
     */
    private class RestartApplicationReceiver extends BroadcastReceiver {
        private ConfigSettingsActivity configSettingsActivity;

        public RestartApplicationReceiver(ConfigSettingsActivity configSettingsActivity) {
            this.configSettingsActivity = configSettingsActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            configSettingsActivity.finish();
        }
    }
}
