package com.ixlevan.android.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.utils.AppInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.api.Utils;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.ChromeHelper;
import com.ixlevan.android.utils.EmailSender;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.whatsnew.WhatsNewActivity;
import com.ringcentralapp.android.R;

import java.util.Calendar;

public class About extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {
    private TextView mCopyrightView;
    /**
     * Holds the tab state from the starting intent until finish() stores it; it is null if the
     * intent carried no such extra.
     */
    private String mPreTab = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        HeaderViewBase header = (HeaderViewBase)findViewById(R.id.header);
        header.setButtonsClickCallback(this);

        header.setNameText(getResources().getString(R.string.settings_header_about_title), this);

        // getStringExtra returns null when the extra is absent, which replaces the "" default, so
        // finish() can store null.
        mPreTab = getIntent().getStringExtra("action_trans_tab_state");

        // Every row shares the same child ids (name, label, layout or item_layout, imgright), so
        // each lookup goes through the row id first to reach that row's own child.
        TextView name = (TextView)findViewById(R.id.about_privacy_policy).findViewById(R.id.name);
        name.setText(R.string.settings_item_legal);

        findViewById(R.id.about_privacy_policy).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.about_privacy_policy).findViewById(R.id.layout).setBackgroundDrawable(null);

        findViewById(R.id.about_privacy_policy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MktLog.d("[RC]About", "User: Privacy Policy");
                Intent intent = new Intent();
                // Only the tablet path uses startActivityForResult, so only it can trigger the
                // request-code-31 check in onActivityResult.
                if (ActivityUtils.isTablet()) {
                    intent.setClass(About.this, LegalForTablet.class);
                    startActivityForResult(intent, 31);
                } else {
                    intent.setClass(About.this, Legal.class);
                    startActivity(intent);
                }
            }

        });

        TextView version = (TextView)findViewById(R.id.about_version).findViewById(R.id.name);
        version.setText(R.string.settings_item_version_title);
        TextView versionNumber = (TextView)findViewById(R.id.about_version).findViewById(R.id.label);
        versionNumber.setText(getBuildVersion());
        findViewById(R.id.about_version).findViewById(R.id.item_layout).setBackgroundResource(R.drawable.bg_list_item_selector);

        // The same shouldShowNewWhatsNewMenuItem check is repeated for the intro row below, so
        // both rows follow one rule.
        findViewById(R.id.about_whats_new).setVisibility(Utils.shouldShowNewWhatsNewMenuItem(this) ? View.VISIBLE : View.GONE);
        TextView whatsNew = (TextView)findViewById(R.id.about_whats_new).findViewById(R.id.name);
        whatsNew.setText(R.string.settings_item_whats_new_title);
        findViewById(R.id.about_whats_new).findViewById(R.id.item_layout).setBackgroundDrawable(null);
        findViewById(R.id.about_whats_new).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.about_whats_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryTypes.onEvent("What's New visited");
                Intent intent = new Intent(About.this, WhatsNewActivity.class);
                // The extra holds the array resource id, not its contents; Canada accounts get a
                // separate array.
                intent.putExtra("screens", UserInfo.isCanadaAccount(About.this) ? R.array.whats_new_screens_canada : R.array.whats_new_screens);
                intent.putExtra("go_to_background_on_back", false);
                intent.putExtra("should_check_voip_calls", false);
                intent.putExtra("should_save_state", false);
                startActivity(intent);
            }
        });

        // The intro row's item_layout background is removed only when the What's New row is
        // hidden.
        if (!Utils.shouldShowNewWhatsNewMenuItem(this)) {
            findViewById(R.id.about_new_user_intro).findViewById(R.id.item_layout).setBackgroundDrawable(null);
        }
        findViewById(R.id.about_new_user_intro).setVisibility(View.VISIBLE);
        TextView introView = (TextView)findViewById(R.id.about_new_user_intro).findViewById(R.id.name);
        introView.setText(R.string.settings_item_new_user_intro);
        findViewById(R.id.about_new_user_intro).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.about_new_user_intro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(About.this, WhatsNewActivity.class);
                intent.putExtra("screens", UserInfo.isCanadaAccount(About.this) ? R.array.intro_screens_canada : R.array.intro_screens);
                intent.putExtra("go_to_background_on_back", false);
                intent.putExtra("should_check_voip_calls", false);
                intent.putExtra("should_save_state", false);
                startActivity(intent);
            }
        });

        TextView send_feedback = (TextView)findViewById(R.id.about_send_feedback).findViewById(R.id.name);
        send_feedback.setText(R.string.settings_item_send_feedback_title);

        findViewById(R.id.about_send_feedback).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.about_send_feedback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MktLog.d("[RC]About", "User: Send Feedback");

                FlurryTypes.onEvent("Feedback Email");

                final String appVersion = AppInfo.getTrunctionVersionName() + ".2";
                String mailto = About.this.getString(R.string.settings_about_feedback_email);
                String app = About.this.getString(com.ixlevan.wtl.R.string.app_name);
                // The login number goes through the phone parser, and the subject uses its
                // canonical form rather than the stored string.
                String number = PhoneUtils.getParser().parse(RCMProviderHelper.getLoginNumber(About.this)).canonical;
                StringBuilder deviceBuild = new StringBuilder(Build.MANUFACTURER)
                .append(" ").append(Build.MODEL);

                String androidVersion = Build.VERSION.RELEASE;

                // The five arguments are passed in the order app, version, number, device, Android
                // release, so the format string must have placeholders in that order.
                String subject = getResources().getString(R.string.settings_feedback_subject_value, app,
                                appVersion, number, deviceBuild.toString(), androidVersion);

                EmailSender emailSender = new EmailSender(About.this);
                emailSender.sendEmail(new String[] {mailto}, subject, "", null);
            }

        });

        findViewById(R.id.about_rate_app).setVisibility(View.VISIBLE);
        TextView rate_app = (TextView)findViewById(R.id.about_rate_app).findViewById(R.id.name);
        rate_app.setText(R.string.settings_about_rate_app_title);
        findViewById(R.id.about_rate_app).findViewById(R.id.item_layout).setBackgroundDrawable(null);
        ImageView rightView = (ImageView)findViewById(R.id.about_rate_app).findViewById(R.id.imgright);
        rightView.setImageResource(R.drawable.ic_star_normal);
        findViewById(R.id.about_rate_app).findViewById(R.id.label).setVisibility(View.GONE);
        findViewById(R.id.about_rate_app).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MktLog.d("[RC]About", "User: Rate app");

                FlurryTypes.onEvent("Feedback Rate App");

                String myPackage = "com.ringcentralapp.android";
                // The package name is a fixed string, not read from the context.
                ChromeHelper.startGoogleStoreOrBrowser(About.this, myPackage);
            }

        });

        mCopyrightView = (TextView)findViewById(R.id.copyright);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or any result but RESULT_CANCELED, leaves this screen open.
        if (requestCode == 31 && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The Handler is created in onStart on the UI thread, so the runnable runs on that thread
        // 500 ms later; a new one is posted on every onStart.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
                notificationIntent.putExtra(Intent.EXTRA_TEMPLATE, true);
                IxleVanApp.getContextRC().sendBroadcast(notificationIntent);
            }
        }, 500L);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The year is kept at 2014 or later, so a device clock set to 2010 still shows 2014.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        if (currentYear < 2014) {
            currentYear = 2014;
        }
        String copyrightText = getString(R.string.about_copyright, currentYear);
        mCopyrightView.setText(copyrightText);
        mCopyrightView.setVisibility(View.VISIBLE);
        mCopyrightView.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        super.finish();
        // Every path that ends in finish(), including the header back button, saves the tab state;
        // apply() writes it in the background.
        SharedPreferences sharedPrefs = getSharedPreferences("com.ringcentralapp.android.main_menu_state", MODE_PRIVATE);
        sharedPrefs.edit().putString("state", mPreTab).apply();
    }

    private String getBuildVersion() {
        String versionName = AppInfo.getTrunctionVersionName() + ".2";
        String build = "8";
        // build is the constant "8", so the check always passes and "8" is always appended.
        if (!TextUtils.isEmpty(build) && !"null".equals(build)) {
            versionName += "." + build;
        }
        return versionName;
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before the screen closes so a caller that started this screen for a
        // result sees OK rather than cancelled.
        setResult(RESULT_OK);
        // The dismissal is logged as HARDWARE_BACK here and as BACK from the header button.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    public void onLeftButtonClicked() {
        setResult(RESULT_OK);
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finish();
    }

    /**
     * The right and menu header buttons do nothing on this screen.
     */
    @Override
    public void onRightButtonClicked() {
    }

    @Override
    public void onMenuButtonClicked() {
    }
}
