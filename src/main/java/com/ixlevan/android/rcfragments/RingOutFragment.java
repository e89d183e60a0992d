/*
 * Implements the dial-pad screen. On-screen keys send key events into a non-focusable digits
 * field, and its custom key listener inserts, deletes or dials, then reformats the whole field
 * after each key. The call key passes the number and the chosen caller ID to a RingOutAgent.
 * Contact, favorites and call-log pickers all use request code 100, so onFragmentActivityResult
 * handles every call they start. onCreate registers a receiver and picks a formatter, onResume
 * seeds the number, tones and a caller-ID cursor observer, and onPause and onDestroy release them;
 * a static flag shared by all instances decides whether onResume redraws the caller ID.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.LoggingManager;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.lorsatec.android.utils.Compatibility;
import com.lorsatec.android.utils.RCBehaviorHelper;
import com.lorsatec.android.utils.RCDialogHelper;
import com.ixlevan.android.LoggingScreen;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.PhoneNumbers;
import com.ixlevan.android.contacts.CallLogSelectorActivity;
import com.ixlevan.android.contacts.CompanyFavorites;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.FavoritesSelectorActivity;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.phoneparser.PhoneNumberFormatter;
import com.ixlevan.android.phoneparser.PhoneNumberUKFormatter;
import com.ixlevan.android.phoneparser.PhoneNumberUSFormatter;
import com.ixlevan.android.phoneparser.impl.PhoneNumberParserImpl;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.profile.MeScreenActivityForTablet;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.ringout.SpecialNumberCacheList;
import com.ixlevan.android.settings.CallerIDDialog;
import com.ixlevan.android.settings.ConfigSettingsActivity;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.titlebar.RCProfileTitle;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.RestartAppIntentReceiver;
import com.ixlevan.android.utils.ToneGeneratorUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.RingOutHeaderViewBase;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.android.voip.VoipUnavailableHelper;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own text watcher, click listener, long-click listener and header-button
 * callback. Every dial-pad view therefore routes into the view-id switches in onClick and
 * onLongClick, and every edit of the digits field comes back through afterTextChanged.
 */
public class RingOutFragment extends RCFragment implements TextWatcher,
                                                           View.OnClickListener,
                                                           View.OnLongClickListener,
                                                           RingOutHeaderViewBase.RingOutHeaderButtons {
    
    /**
     * The set of characters the key listener accepts and the backspace scan treats as dialable.
     * Only membership is tested, never order. Any other character in the field, such as a space
     * the formatter adds, is passed over when backspace searches for the last character to delete.
     */
    private static final char[] DIAL_CHARS =
    { '+', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' };
    
    private static final String TAG = "[RC]RingOutFragment";
    
    private View mRootView;
    
    /**
     * The orientation the layout was last built for. buildLayout stores it, and onFragmentRestart
     * and configurationChanged compare against it so the views are rebuilt only when the
     * orientation really changes.
     */
    private int mDisplayOrientation;
    
    private RingoutBroadcastReceiver mBroadcastReceiver;
    
    private RestartAppIntentReceiver restartReceiver;
    
    private RingOutAgent mRingOutAgent;
    
    /**
     * The number field. It is never focusable, so its text changes only through
     * RingOutKeyListener, setText calls in this class, and the copy/cut/paste menu.
     */
    private EditText mDigits;
    
    /**
     * The formatter is chosen once in onCreate from the current country code and applied after
     * every insert, delete and paste. The field therefore always holds formatted text, and code
     * that needs plain digits strips it again.
     */
    private PhoneNumberFormatter mFormatter;
    
    private View mBtnBackspace;
    
    private ImageButton mBtnUser;
    
    private View mBtnCall;
    
    /**
     * Holds the intent whose PhoneNumber extra seeds the field on resume. It comes from the
     * fragment arguments in onCreate, or from a URI-scheme turn in onProcessUriScheme, which
     * replaces it.
     */
    private Intent mIntent;
    
    private String mActivityFrom;
    
    /**
     * Set from the return value of RingOutAgent.call. While it is true, the call and enter keys do
     * nothing. It is cleared in onCreate and whenever any request-code-100 result arrives.
     */
    private boolean mCallActive;
    
    private LayoutInflater mLayoutInflater;
    
    /**
     * When the field is empty, pressing call fills the field with this number instead of dialing.
     * While it is non-empty, isCallBtnClickable keeps the call button enabled even with no digits
     * typed.
     */
    private String mLastSuccessNumber;
    
    /**
     * This object exists only between onResume, when key tones are enabled, and onPause, which
     * destroys it. playTone checks for null so that key presses outside that window stay silent.
     */
    private ToneGeneratorUtils mToneGenerator;
    
    private boolean mKeyTonesEnabled;
    
    private ClipboardManager mClipboardManager;
    
    private UiTransformer mUiTransformer;
    
    /**
     * Shows the caller ID. Its tag holds the raw ID and its text holds the display form. It stays
     * null until setChooseNumberBar runs, so every reader falls back to
     * RCMProviderHelper.getCallerID when it is missing.
     */
    private TextView mCurrentCallerId;
    
    private RelativeLayout mCallerIdLayout;
    
    /**
     * Refreshed in buildLayout and on every change of the caller-ID cursor. It decides whether the
     * caller-ID bar is shown and which message the expired-caller-ID alert uses.
     */
    private boolean isContainMultipleCallerIDs = false;
    /**
     * This flag is static, so all instances share it. onPause sets it, and onDestroy or result
     * code 205 clears it. While it is false, onResume always redraws the caller ID. While it is
     * true, onResume redraws it only when the shown ID has expired.
     */
    private static boolean isNeedShowBeforeSelected = false;
    private CallerIDObserver mCallerIDContentObserver;
    
    /**
     * Cursor over the caller-ID list, opened on the first resume. Its content observer keeps the
     * caller-ID bar in step with provider changes until onDestroy closes it.
     */
    private Cursor mCursor;
    
    private ImageView mVoipIndicator;
    
    /**
     * The last state computed by setVoipIndicator. onVoipIndicatorClicked reads it again to pick
     * the message, so the dialog reflects the state from the most recent refresh.
     */
    private int mVoipStatus;
    
    /**
     * A single toast reused by showToast, so a new message replaces the text of the previous one
     * instead of stacking a second toast.
     */
    private Toast mToast;
    
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallActive = false;
        Bundle args = getArguments();
        if (args != null) {
            // The intent passed under FRAGMENT_ARGUMENT_INTENT; onResume later reads its
            // PhoneNumber and call-source extras. With no arguments, mIntent stays null and
            // onResume falls back to the stored settings number.
            mIntent = (Intent)args.getParcelable("FRAGMENT_ARGUMENT_INTENT");
        }
        // The receiver is registered here and only unregistered in onDestroy, so it stays live
        // while the fragment is stopped. The configuration action triggers a layout rebuild; every
        // other action in the filter refreshes the VoIP indicator.
        mBroadcastReceiver = new RingoutBroadcastReceiver();
        final IntentFilter intentFilter = new IntentFilter(
                                                           "com.ringcentralapp.android.intent.action.ACTION_CONFIGURATION_CHANGED");
        intentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_VOIP_REGISTER");
        intentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_SIP_REGISTER");
        intentFilter.addAction("com.ringcentralapp.android.intent.action.VoIPCallingChange");
        intentFilter.addAction("com.ringcentralapp.android.intent.action.VOIP_CONFIGURATION_CHANGED");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        
        mActivity.registerReceiver(mBroadcastReceiver, intentFilter);
        mClipboardManager = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The cast requires PhoneUtils.getParser to return a PhoneNumberParserImpl, or a
        // ClassCastException is thrown. Only the current country settings code is used here.
        PhoneNumberParserImpl parser = (PhoneNumberParserImpl)PhoneUtils.getParser();
        String code = parser.getCurCountrySettings().getCode();
        // UK country code selects the UK formatter
        if ("44".equals(code)) {
            mFormatter = new PhoneNumberUKFormatter();
        } else {
            // Every other code falls through to the US formatter. That includes a null code, since
            // equals on the literal returns false for null.
            mFormatter = new PhoneNumberUSFormatter();
        }
        mRingOutAgent = new RingOutAgent(mActivity);
        // The restart receiver is kept so that onDestroy can call destroy on it.
        restartReceiver = RestartAppIntentReceiver.registerRestartEvent(mActivity);
        // The inflater is cached from the activity. onCreateView and the add-contact dialog use it
        // in place of the inflater passed to onCreateView.
        mLayoutInflater = LayoutInflater.from(mActivity);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment manager, not
        // by this call.
        return mLayoutInflater.inflate(R.layout.ringoutview_fragment, container,
                                       false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The root is kept so later rebuilds from the configuration broadcast, onFragmentRestart
        // and the caller-ID observer can look the views up again. buildLayout must run before
        // onResume, which touches mBtnCall and mDigits.
        mRootView = view;
        buildLayout(DeviceUtils.getDisplayOrientation(mActivity), view);
        // The transformer wraps the activity's content view. It is used only by the tablet path of
        // onConfigurationChanged to re-apply margins, sizes and images.
        mUiTransformer =
        new UiTransformer(mActivity.getWindow().getDecorView()
                          .findViewById(android.R.id.content), mActivity);
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onProcessUriScheme(boolean isTurnByScheme, Intent intent) {
        super.onProcessUriScheme(isTurnByScheme, intent);
        // Only a scheme-driven turn replaces mIntent. The next onResume then puts its PhoneNumber
        // extra in the field.
        if (isTurnByScheme)
            mIntent = intent;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (mIntent != null) {
            // The extra is removed after use, so a later resume with the same intent leaves the
            // field as the user edited it. setDialNumber ignores null or empty numbers, so an
            // intent without the extra changes nothing.
            String phoneNumber = mIntent.getStringExtra("PhoneNumber");
            setDialNumber(phoneNumber);
            mIntent.removeExtra("PhoneNumber");
            mActivityFrom = mIntent.getStringExtra("com.ringcentralapp.android.intent.extra.make_a_call_from");
            
        } else {
            // With no intent, the number comes from general settings. An empty stored value again
            // leaves the current text in place.
            String phoneNumber = GeneralSettings.getSettings().getKeyPhoneNumberValue();
            setDialNumber(phoneNumber);
        }
        
        // The last-call number is refreshed before the call button is enabled, because
        // isCallBtnClickable reads it. Example: empty field and no last call gives a disabled
        // button; empty field with a last call gives an enabled one.
        mLastSuccessNumber = RCMProviderHelper.getLastCallNumber(mActivity);
        mBtnCall.setEnabled(isCallBtnClickable());
        
        // DTMF_TONE_WHEN_DIALING defaults to 1 when the setting is missing, so tones are on unless
        // the system value is 0. The generator is created on each resume because onPause destroys
        // it.
        mKeyTonesEnabled = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0;
        if (mKeyTonesEnabled)
            mToneGenerator = new ToneGeneratorUtils(mActivity, AudioManager.STREAM_SYSTEM, 30);
        
        // getScreenCallerID returns null until the bar shows text. The caller ID is only redrawn
        // when the bar was set up in buildLayout. On a first resume the static flag is false and
        // the ID is always drawn; after a pause it is redrawn only if the shown ID has expired.
        String mCallerID = getScreenCallerID();
        if (mCurrentCallerId != null) {
            if (!isNeedShowBeforeSelected
                || RCMProviderHelper.checkIsCallerIDExpired(mActivity, mCallerID))
                showCallerID();
        }
        // The observer and cursor are made on the first resume and released in onDestroy.
        if (mCursor == null) {
            mCallerIDContentObserver = new CallerIDObserver();
            mCursor = RCMProviderHelper.getCallerIDListCursor(mActivity);
            // If the provider returns no cursor, mCursor stays null. The next resume then creates
            // a fresh observer and tries again.
            if (mCursor != null && mCallerIDContentObserver != null) {
                mCursor.registerContentObserver(mCallerIDContentObserver);
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The generator is released on every pause. playTone stays silent until onResume creates a
        // new one.
        if (mToneGenerator != null) {
            mToneGenerator.destroy();
            mToneGenerator = null;
        }
        // Marks that this screen has been shown before. The next onResume redraws the caller ID
        // only when it has expired.
        isNeedShowBeforeSelected = true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (restartReceiver != null) {
            restartReceiver.destroy();
            restartReceiver = null;
        }
        // Unregistering and closing share one try, so a failure in either is only logged. The
        // observer reference is dropped in both cases.
        if (mCursor != null && mCallerIDContentObserver != null) {
            try {
                mCursor.unregisterContentObserver(mCallerIDContentObserver);
                mCursor.close();
            } catch (Throwable e) {
                MktLog.e(TAG,
                         "onDestroy(): unregisterContentObserver() failed: ",
                         e);
            }
            mCallerIDContentObserver = null;
        }
        // The shared flag is reset so the next instance draws the caller ID on its first resume.
        isNeedShowBeforeSelected = false;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The handler is created on the thread that runs onStart. The tab-loaded broadcast goes
        // out 500 ms after each start through the application context, and nothing here cancels it
        // if the fragment stops first.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                Intent notificationIntent = new Intent(
                                                       "com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
                IxleVanApp.getContextRC().sendBroadcast(notificationIntent);
            }
        }, 500);
        
    }
    
    /**
     * Formats the number and moves the caret to the end. Null or empty input leaves the current
     * text untouched instead of clearing it.
     */
    private void setDialNumber(String phoneNumber) {
        MktLog.i(TAG, "setDialNumber number:" + phoneNumber);
        if (!TextUtils.isEmpty(phoneNumber)) {
            mDigits.setText(mFormatter.getFormatted(phoneNumber));
            mDigits.setSelection(mDigits.length());
        }
    }
    
    /**
     * Appends only the number symbols from the clipboard text to what is already typed, then
     * reformats the whole field. The menu offers Paste only when the clipboard has text that still
     * holds symbols after trimming, so getText is non-null here.
     */
    private void pasteItemClicked() {
        MktLog.i(TAG, "User pressed Paste context menu");
        FlurryTypes.onEvent("Paste to Keypad");
        Editable editable = mDigits.getEditableText();
        editable.append(PhoneNumberFormatter.trimNonNumberSymbols(mClipboardManager.getText()
                                                                  .toString()));
        mDigits.setText(mFormatter.getFormatted(editable.toString()));
        mDigits.setSelection(mDigits.length());
    }

    private void clearNumber() {
        // Clearing fires afterTextChanged, which disables or hides the buttons that depend on
        // there being text.
        mDigits.getEditableText().clear();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets restyle the dial pad here. On other devices this method only logs. Full
        // rebuilds happen through configurationChanged, driven by the broadcast, or through
        // onFragmentRestart.
        if (ActivityUtils.isTablet()) {
            mUiTransformer.updateConfiguration(newConfig);
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                initPortrait();
            } else {
                initLandscape();
            }
        }
        MktLog.i(TAG, "onConfigurationChanged(): orientation = "
                 + newConfig.orientation);
    }
    
    /**
     * Runs the same two steps as initLandscape. Both re-apply margins and then images for the new
     * configuration.
     */
    private void initPortrait() {
                reInitMargins();
        reinitDialpadImages();
    }
    
    private void initLandscape() {
                reInitMargins();
        reinitDialpadImages();
    }
    
    /**
     * Re-applies margin dimensions by view id. Rows 0 to 2 get the row gap, row 3 gets the
     * call-button gap, and the one, two, four, five, seven, eight, star, zero, add-contact and
     * call buttons get the horizontal gap. Three, six, nine, pound and backspace get no right
     * margin here.
     */
    private void reInitMargins() {
        mUiTransformer.setBottomMargin(R.id.tableRow0,
                                       R.dimen.dialpad_row_vertical_margin);
        mUiTransformer.setBottomMargin(R.id.tableRow1,
                                       R.dimen.dialpad_row_vertical_margin);
        mUiTransformer.setBottomMargin(R.id.tableRow2,
                                       R.dimen.dialpad_row_vertical_margin);
        mUiTransformer.setBottomMargin(R.id.tableRow3,
                                       R.dimen.dialpad_row_call_button_margin);
        mUiTransformer.setRightMargin(R.id.one,
                                      R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.two,
                                      R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.four,
                                      R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.five,
                                      R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.seven,
                                      R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.eight,
                                      R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.star,
                                      R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.zero,
                                      R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.add_to_contact,
                                      R.dimen.dialpad_row_horizontal_margin);
        mUiTransformer.setRightMargin(R.id.btnCall,
                                      R.dimen.dialpad_row_horizontal_margin);
    }
    
    /**
     * Each key gets its selector image, a square size from dialpad_btn_side, and the round
     * background. add_to_contact and backspace get no background in this pass, and btnCall gets
     * its own background selector instead of the round one.
     */
    private void reinitDialpadImages() {
        mUiTransformer.setImageResource(R.id.one,
                                        R.drawable.dial_num_1_selector);
        mUiTransformer.setSize(R.id.one, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.one,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.two,
                                        R.drawable.dial_num_2_selector);
        mUiTransformer.setSize(R.id.two, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.two,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.three,
                                        R.drawable.dial_num_3_selector);
        mUiTransformer.setSize(R.id.three, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.three,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.four,
                                        R.drawable.dial_num_4_selector);
        mUiTransformer.setSize(R.id.four, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.four,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.five,
                                        R.drawable.dial_num_5_selector);
        mUiTransformer.setSize(R.id.five, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.five,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.six,
                                        R.drawable.dial_num_6_selector);
        mUiTransformer.setSize(R.id.six, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.six,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.seven,
                                        R.drawable.dial_num_7_selector);
        mUiTransformer.setSize(R.id.seven, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.seven,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.eight,
                                        R.drawable.dial_num_8_selector);
        mUiTransformer.setSize(R.id.eight, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.eight,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.nine,
                                        R.drawable.dial_num_9_selector);
        mUiTransformer.setSize(R.id.nine, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.nine,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.zero,
                                        R.drawable.dial_num_0_selector);
        mUiTransformer.setSize(R.id.zero, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.zero,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.star,
                                        R.drawable.dial_num_star_selector);
        mUiTransformer.setSize(R.id.star, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.star,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.pound,
                                        R.drawable.dial_num_pound_selector);
        mUiTransformer.setSize(R.id.pound, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.pound,
                                     R.drawable.bg_round_btn_selector);
        mUiTransformer.setImageResource(R.id.add_to_contact,
                                        R.drawable.icon_dial_add_contact);
        mUiTransformer.setSize(R.id.add_to_contact, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setImageResource(R.id.btnCall,
                                        R.drawable.btn_call_in_dialpad_selector);
        mUiTransformer.setSize(R.id.btnCall, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
        mUiTransformer.setBackground(R.id.btnCall,
                                     R.drawable.btn_call_in_bg_dialpad_selector);
        mUiTransformer.setImageResource(R.id.backspace,
                                        R.drawable.icon_dial_delete);
        mUiTransformer.setSize(R.id.backspace, R.dimen.dialpad_btn_side,
                               R.dimen.dialpad_btn_side);
    }
    
    @Override
    public void onFragmentRestart() {
        super.onFragmentRestart();
        
        // The view is rebuilt on restart only when the display orientation differs from the one
        // buildLayout last used. Otherwise the existing views and typed text stay as they are.
        final int orientation = DeviceUtils.getDisplayOrientation(mActivity);
        if (orientation != mDisplayOrientation) {
            MktLog.i(TAG,
                     "onFragmentRestart(): orientation changed: "
                     + orientation);
            buildLayout(orientation, mRootView);
        }
    }
    @Override
    public void onFragmentActivityResult(int requestCode, int resultCode,
                                         Intent data) {
        MktLog.i(TAG, "onActivityResult(requestCode=" + requestCode
                 + ", resultCode=" + resultCode + ",...)");
        super.onFragmentActivityResult(requestCode, resultCode, data);
        // Armed by call outcomes below. The VoIP auto-turn-on dialog is shown only if this is true
        // and the behavior flag is still on.
        boolean showVoipAlert = false;
        switch (requestCode) {
            // Request code 100 is used by every picker this fragment starts, so its result ends
            // the current call attempt and lets the call key work again.
            case 100:
                mCallActive = false;
                // Result codes 0 and 2 leave the field as it is. Any other code refreshes the last
                // number, arms the VoIP alert and clears the field. Example: code 1 clears the
                // digits; code 2 keeps them for a retry.
                if (resultCode == 2 || resultCode == 0) {
                    
                } else {
                    MktLog.i(TAG, "onActivityResult():  Call success");
                    mLastSuccessNumber = RCMProviderHelper.getLastCallNumber(mActivity);
                    showVoipAlert = true;
                    clearNumber();
                }
                
                switch (resultCode) {
                    // Code 4 arms the alert as well.
                    case 4:
                        showVoipAlert = true;
                        break;
                }
                break;
        } // switch (requestCode)
        // This check runs for any request code. Result 205 clears the shared flag, so the next
        // resume redraws the caller ID unconditionally.
        if (resultCode == 205) {
            isNeedShowBeforeSelected = false;
        }
        // The auto-turn-on flag is switched off before the dialog is requested, so a second
        // successful call does not show it again.
        if (showVoipAlert && RCBehaviorHelper.isVoIPAutoTurnOn()) {
            RCBehaviorHelper.setVoIPAutoTurnOn(false);
            mActivity.showDialog(8888);
        }
    }
    
    @Override
    public Dialog onCreateDialog(final int id) {
        Dialog dlg;
        switch (id) {
            case 8888: {
                dlg = RCDialogHelper.createVoIPAutoTurnOnDialog(mActivity);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                    }
                });
            } break;
                
            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            // Every digit key follows the same three steps: haptic feedback, a 100 ms DTMF tone
            // when tones are allowed, and a key event sent through the field's key listener. That
            // way insertion and formatting stay in one path.
            case R.id.one: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_1, 100);
                injectKeyEvent(KeyEvent.KEYCODE_1);
            }
                break;
                
            case R.id.two: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_2, 100);
                injectKeyEvent(KeyEvent.KEYCODE_2);
            }
                break;
                
            case R.id.three: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_3, 100);
                injectKeyEvent(KeyEvent.KEYCODE_3);
            }
                break;
                
            case R.id.four: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_4, 100);
                injectKeyEvent(KeyEvent.KEYCODE_4);
            }
                break;
                
            case R.id.five: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_5, 100);
                injectKeyEvent(KeyEvent.KEYCODE_5);
            }
                break;
                
            case R.id.six: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_6, 100);
                injectKeyEvent(KeyEvent.KEYCODE_6);
            }
                break;
                
            case R.id.seven: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_7, 100);
                injectKeyEvent(KeyEvent.KEYCODE_7);
            }
                break;
                
            case R.id.eight: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_8, 100);
                injectKeyEvent(KeyEvent.KEYCODE_8);
            }
                break;
                
            case R.id.nine: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_9, 100);
                injectKeyEvent(KeyEvent.KEYCODE_9);
            }
                break;
                
            case R.id.star: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_S, 100);
                injectKeyEvent(KeyEvent.KEYCODE_STAR);
            }
                break;
                
            case R.id.zero: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_0, 100);
                injectKeyEvent(KeyEvent.KEYCODE_0);
            }
                break;
                
            case R.id.pound: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                playTone(view, ToneGenerator.TONE_DTMF_P, 100);
                injectKeyEvent(KeyEvent.KEYCODE_POUND);
            }
                break;
                
            case R.id.btnCall: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // Spaces are stripped before matching the special codes, so formatted text still
                // matches a code typed on the keypad.
                final String phoneNum = mDigits.getText().toString().replaceAll(" ", "");
                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.i(TAG, "User pressed Call soft btn; phone num: "
                             + phoneNum);
                }
                
                // The special codes are tested in this order. The first match clears the field and
                // opens a logging or configuration screen instead of dialing.
                if (LoggingManager.itIsLoggerCase(phoneNum)) {
                    clearNumber();
                    startActivity(new Intent(mActivity, LoggingScreen.class));
                } else if (ConfigSettingsActivity.isEnabledDevMode(phoneNum)) {
                    QaLog.d(TAG, "Configuration feature");
                    clearNumber();
                    startActivity(new Intent("start_dev_mode", null, mActivity,
                                             ConfigSettingsActivity.class));
                } else if (ConfigSettingsActivity.isEnabledDebugMode(phoneNum)) {
                    QaLog.d(TAG, "Configuration debug mode feature");
                    clearNumber();
                    startActivity(new Intent("start_debuglog_mode", null,
                                             mActivity,
                                             ConfigSettingsActivity.class));
                } else if (ConfigSettingsActivity.isEnabledSendLogMode(phoneNum)) {
                    QaLog.d(TAG, "Configuration send log feature");
                    clearNumber();
                    startActivity(new Intent("start_sendlog_mode", null,
                                             mActivity,
                                             ConfigSettingsActivity.class));
                } else {
                    if (!TextUtils.isEmpty(phoneNum)) {
                        // Two fixed codes turn the DSCP setting on or off instead of dialing. The
                        // setting is written and the broadcast sent only when the requested state
                        // differs from the stored one. The break that follows skips dialing even
                        // when nothing changed.
                        final boolean isEnableMask = phoneNum.equals("*33284372766#");
                        boolean isDisableMask = phoneNum.equals("*332843727633#");
                        if (isEnableMask || isDisableMask) {
                            if (isEnableMask
                                != RCMProviderHelper.isDSCPEnabled(mActivity)) {
                                RCMProviderHelper.setDSCPEnabled(mActivity,
                                                                  isEnableMask);
                                showToast("DSCP has been "
                                          + (isEnableMask ? " enabled."
                                             : "disabled"), Toast.LENGTH_LONG);
                                try {
                                    final Intent iDSCPChanged = new Intent(
                                                                           "com.ringcentralapp.android.intent.action.VOIP_DSCP_STATE_CHANGED");
                                    // The state-change broadcast reaches only receivers that hold
                                    // the internal permission. A failure to send is logged, and
                                    // the toast has already been shown.
                                    mActivity.sendBroadcast(iDSCPChanged,
                                                            "com.ringcentralapp.android.INTERNAL_PERMISSION");
                                    
                                } catch (final Throwable t) {
                                    MktLog.e(TAG,
                                             "ACTION_VOIP_DSCP_STATE_CHANGED sending failed : error: "
                                             + t.toString(), t);
                                }
                            }
                            break;
                        }
                    }
                    
                    // Dialing goes through the key listener's CALL branch. That branch checks
                    // mCallActive and caller-ID expiry, and recalls the last number when the field
                    // is empty.
                    injectKeyEvent(KeyEvent.KEYCODE_CALL);
                }
            }
                break;
                
            case R.id.add_to_contact: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.i(TAG, "User pressed User soft btn; phone num: "
                             + mDigits.getText().toString());
                }
                try {
                    // Any error from the add-contact flow is logged rather than passed on, so the
                    // key press never crashes the screen.
                    onUserButtonPress();
                } catch (final Throwable er) {
                    MktLog.e(TAG,
                             "onUserButtonPress() error: " + er.getMessage(),
                             er);
                }
            }
                break;
                
            case R.id.backspace: {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                injectKeyEvent(KeyEvent.KEYCODE_DEL);
                break;
            }
            case R.id.layout_photo:
                // Opens the tablet or phone profile screen. The avatar tap is recorded as an
                // analytics event.
                Intent i = new Intent();
                if (ActivityUtils.isTablet())
                    i.setClass(mActivity, MeScreenActivityForTablet.class);
                else
                    i.setClass(mActivity, MeScreenActivity.class);
                mActivity.startActivityForResult(i, 203);
                FlurryTypes.onEvent("Tap Avatar Icon",
                                    "Screen",
                                    "Dial Pad");
                break;
        } // switch (view.getId())
    }
    
    /**
     * Stops silently on an unparsable number, a failed contact lookup in the current mailbox, or a
     * special number. A number already in contacts and favorites gets a toast. Otherwise a dialog
     * offers create, add-to-existing and add-to-favorites, and only the choices that fit the
     * lookup are enabled.
     */
    private void onUserButtonPress() {
        final String phoneNum = mDigits.getText().toString();
        final ContactPhoneNumber cpn = new ContactPhoneNumber(phoneNum);
        
        if (!cpn.isValid) {
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.w(TAG, "onUserButtonPress(): invalid number: "
                         + phoneNum);
            }
            return;
        }
        
        final Context ctx = mActivity;
        final long mailboxId = CurrentUserSettings.getSettings(ctx).getCurrentMailboxId();
        // The lookup uses the raw form of the parsed number within the current mailbox. The
        // binding it returns supplies the contact flags, display name, phone id and canonical
        // number used below.
        final Cont.Acts.ContactBinding cb = Cont.Acts.bindContactByNumber(ctx,
                                                                mailboxId,
                                                                cpn.getNumRaw());
        if (!cb.isValid) {
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.w(TAG, "onUserButtonPress(): invalid binding: "
                         + phoneNum);
            }
            return;
        }
        // The special-number check gets both the typed text and the bound number object.
        if (SpecialNumberCacheList.checkIsSpecialNumber(phoneNum, cb.cpn)) {
            MktLog.w(TAG, "onUserButtonPress(): special number: " + phoneNum);
            return;
        }
        
        if (cb.hasContact && cb.isPhoneNumberFavorite) {
            if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                MktLog.w(TAG,
                         "onUserButtonPress(): number is in contacts and favorites: "
                         + phoneNum);
            }
            showToast(ctx.getResources().getString(
                                                   R.string.ringout_alert_number_contact_and_favorite),
                      Toast.LENGTH_SHORT);
        } else {
            AlertDialog.Builder builder = RcAlertDialog.getBuilder(ctx);
            View dialogAddView = mLayoutInflater.inflate(
                                                         R.layout.dialog_dial_add_user,
                                                         null);
            builder.setView(dialogAddView);
            builder.setCancelable(true);
            
            // The title shows the contact name before the local canonical number when a contact
            // exists, and only the number otherwise.
            if (cb.hasContact) {
                builder.setTitle(cb.displayName + ": "
                                 + cb.cpn.getLocalCanonical());
            } else {
                builder.setTitle(cb.cpn.getLocalCanonical());
            }
            
            final AlertDialog alert = builder.create();
            
            Button mCreateButton = (Button)dialogAddView.findViewById(R.id.createbutton);
            
            // Does nothing when a contact already exists. Otherwise it opens the create-contact
            // screen prefilled with the canonical and raw number, logs a missing handler, and then
            // closes the dialog.
            mCreateButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(final View v) {
                    MktLog.i(TAG,
                             "User pressed 'Create New Contact'");
                    if (cb.hasContact) {
                        MktLog.w(TAG,
                                 "Create New Contact: Contact exists; do nothing");
                    } else {
                        FlurryTypes.onEventWithOneParam("Create New Contact",
                                                        "Entries",
                                                        "Create New Contact in Dial Pad");
                        
                        try {
                            startActivity(Cont.acts()
                                          .getCreateNewContactIntent(mActivity,
                                                                     cb.cpn.getLocalCanonical(),
                                                                     cb.cpn.getNumRaw()));
                        } catch (final ActivityNotFoundException error) {
                            MktLog.e(TAG,
                                     "create new contact start activity error: "
                                     + error.toString());
                        }
                        dismissDialog(alert);
                    }
                }
            });
            Button mAddToExistingButton = (Button)dialogAddView.findViewById(R.id.addtoexistingbutton);
            
            // Mirrors the create handler. With no bound contact it opens the
            // add-to-existing-contact screen with the raw number and closes the dialog; with a
            // contact it only logs.
            mAddToExistingButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(final View v) {
                    MktLog.i(TAG,
                             "User pressed 'Add To Existing Contact'");
                    if (cb.hasContact) {
                        MktLog.w(TAG,
                                 "Add To Existing Contact: number already binded; do nothing");
                    } else {
                        
                        FlurryTypes.onEventWithOneParam("Add to Existing Contact",
                                                        "Entries",
                                                        "Add to Existing Contact in Dial Pad");
                        
                        try {
                            startActivity(Cont.acts()
                                          .getAddToContactIntent(mActivity,
                                                                 cb.cpn.getNumRaw()));
                        } catch (final ActivityNotFoundException error) {
                            MktLog.e(TAG,
                                     "add to existing contact start activity error: "
                                     + error.toString());
                        }
                        dismissDialog(alert);
                    }
                }
            });
            
            Button mAddToFavoritesButton = (Button)dialogAddView.findViewById(R.id.addtofavoritesbutton);
            
            // Works only for a bound contact whose number is not yet a favorite. The branch below
            // picks the personal or company favorites store. The dialog closes only after a
            // favorite is added; in other cases it stays open.
            mAddToFavoritesButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(final View v) {
                    MktLog.i(TAG,
                             "User pressed 'Add To Favorites'");
                    if (!cb.hasContact) {
                        MktLog.w(TAG,
                                 "Add To Favorites: number not binded; do nothing");
                    } else {
                        
                        FlurryTypes.onEventWithOneParam("Add Favorites",
                                                        "Entries",
                                                        "Add Favorites in Dial Pad");
                        
                        if (cb.isPhoneNumberFavorite) {
                            MktLog.w(TAG,
                                     "Add To Favorites: number already in Favorites; do nothing");
                        } else {
                            // Personal contacts are added to personal favorites, keyed by phone id
                            // and passing the raw number twice. Company contacts are marked
                            // favorite per mailbox and phone id.
                            if (cb.isPersonalContact) {
                                Cont.acts()
                                .addTabletPersonalFavorites(cb.phoneId,
                                                            cb.cpn.getNumRaw(),
                                                            cb.cpn.getNumRaw(),
                                                            mActivity);
                            } else {
                                CompanyFavorites.setAsFavorite(mActivity,
                                                               mailboxId,
                                                               cb.phoneId);
                            }
                            dismissDialog(alert);
                        }
                    }
                }
            });
            
            // The enabled buttons match the handlers: with a contact only add-to-favorites works,
            // and without one only the two contact actions work.
            if (cb.hasContact) {
                setButton(mCreateButton, false);
                setButton(mAddToExistingButton, false);
                setButton(mAddToFavoritesButton, true);
            } else {
                setButton(mCreateButton, true);
                setButton(mAddToExistingButton, true);
                setButton(mAddToFavoritesButton, false);
            }
            
            alert.show();
            // The window width is set after show. Tablets get a fixed dialog width, other devices
            // fill the parent, and the height always wraps the content.
            WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
            if (ActivityUtils.isTablet())
                lp.width = getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width);
            else
                lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            
            alert.getWindow().setAttributes(lp);
        }
    }
    
    /**
     * Sets clickable, focusable and enabled together, so a disabled choice can be neither tapped
     * nor reached by focus.
     */
    private void setButton(Button btn, boolean state) {
        btn.setClickable(state);
        btn.setFocusable(state);
        btn.setEnabled(state);
    }
    
    /**
     * Accepts null. A dismiss failure, for example when the window is already gone, is logged
     * instead of thrown.
     */
    private void dismissDialog(final AlertDialog alert) {
        if (alert != null) {
            try {
                alert.dismiss();
            } catch (final Throwable error) {
                MktLog.e(TAG,
                         "NumberActionSelectionListAdapter() dismiss error: ",
                         error);
            }
        }
    }
    
    // implements View.OnLongClickListener
    @Override
    public boolean onLongClick(final View view) {
        // A long press on zero inserts a plus with a longer 300 ms tone, and a long press on
        // backspace clears the field. Returning true consumes the press, so no click follows.
        // Other views return false.
        boolean handled = true;
        
        switch (view.getId()) {
            case R.id.zero: {
                playTone(view, ToneGenerator.TONE_DTMF_0, 300);
                
                injectKeyEvent(KeyEvent.KEYCODE_PLUS);
            }
                break;
            
            case R.id.backspace:{ 
                // Clearing hides the backspace button through afterTextChanged, so its pressed
                // state is reset here by hand.
                mDigits.getEditableText().clear();
                mBtnBackspace.setPressed(false);
            }
                break;
                
            default:
                handled = false;
                break;
        }
        return handled;
    }
    
    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    
    @Override
    public void afterTextChanged(final Editable input) {
        // Runs after every edit, including the formatter's setText. The call button is enabled
        // with text or a last number; add-contact and backspace are shown and clickable only with
        // text; the title bar is hidden while digits are present.
        mBtnCall.setEnabled(isCallBtnClickable());
        mBtnUser.setClickable(mDigits.length() != 0);
        mBtnUser.setVisibility(mDigits.length() > 0?View.VISIBLE:View.INVISIBLE);
        mRCTitleBar.setVisibility(mDigits.length() > 0?View.GONE:View.VISIBLE);
        setBtnBackspace();
    }
    
    @Override
    public void beforeTextChanged(final CharSequence s, final int start,
                                  final int count, final int after) {
    }
    
    @Override
    public void onTextChanged(final CharSequence s, final int start,
                              final int before, final int count) {
    }
    
    /**
     * Rebinds every view from the given root and carries over the typed text, because a rebuild
     * may find a new field. It also stores the orientation that later comparisons use.
     */
    private void buildLayout(int orientation, View view) {
        mDisplayOrientation = orientation;
        
        String old_number;
        if (mDigits != null)
            old_number = mDigits.getText().toString();
        else
            old_number = "";
        
        mRCTitleBar = (RCProfileTitle)view.findViewById(R.id.dial_title);
        mRCTitleBar.setTitleVisibility(View.GONE);
        mRCTitleBar.setCurrentScreenName(getString(R.string.menu_list_dialpad));
        mRCTitleBar.findViewById(R.id.layout_photo).setOnClickListener(this);
        
        mDigits = (EditText)view.findViewById(R.id.digits);
        // The old text is appended unformatted and the caret is put at the end. The text watcher
        // is attached after this append.
        mDigits.getEditableText().append(old_number);
        Selection.setSelection(mDigits.getEditableText(), mDigits.length());
        // All key input goes through RingOutKeyListener. The field is not focusable and the
        // listener reports TYPE_NULL, so text arrives only from the on-screen keys that send key
        // events.
        mDigits.setKeyListener(new RingOutKeyListener());
        mDigits.setFocusable(false);
        mDigits.addTextChangedListener(this);
        
        if(TextUtils.isEmpty(mDigits.getText())){
            mRCTitleBar.setVisibility(View.VISIBLE);
        }else{
            mRCTitleBar.setVisibility(View.GONE);
        }
        
        mDigits.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(final View v) {
                // Copy and Cut are offered only when there is text, and Paste only when the
                // clipboard holds number symbols. When neither applies the list is empty and no
                // dialog appears.
                List<Map<String, Object>> mList = buildListForSimpleAdapter(mDigits.length() != 0);
                
                if (mList.size() != 0) {
                    SimpleAdapter sAdapter = new SimpleAdapter(mActivity,
                                                               mList,
                                                               R.layout.ringout_choice_list_item,
                                                               new String[] { "choice_item" },
                                                               new int[] { R.id.choice_item });
                    final AlertDialog.Builder dialogBuilder = RcAlertDialog.getBuilder(mActivity)
                    .setAdapter(sAdapter, onDialogClickListener)
                    .setIcon(null)
                    .setTitle(R.string.ringout_context_menu_title);
                    dialogBuilder.show();
                }
                
                return true;
            }
        });
        
        mCallerIdLayout = (RelativeLayout)view.findViewById(R.id.caller_id_layout);
        // The caller-ID bar is shown only when several caller IDs exist and VoIP calling is
        // allowed. Only in that case does setChooseNumberBar bind mCurrentCallerId.
        isContainMultipleCallerIDs = RCMProviderHelper.isContainMultipleCallerIDs(mActivity);
        if (isContainMultipleCallerIDs && UserInfo.isVoipCallingAllowed(mActivity)) {
            if (mCallerIdLayout.getVisibility() != View.VISIBLE) {
                mCallerIdLayout.setVisibility(View.VISIBLE);
            }
            setChooseNumberBar(view);
            
        } else {
            if (mCallerIdLayout.getVisibility() != View.GONE) {
                mCallerIdLayout.setVisibility(View.GONE);
            }
        }
        
        mBtnBackspace = view.findViewById(R.id.backspace);
        
        // Backspace starts clickable, long-clickable and visible only when there is text.
        // setBtnBackspace keeps this in step after every edit.
        mBtnBackspace.setClickable(mDigits.length() != 0);
        mBtnBackspace.setOnLongClickListener(this);
        mBtnBackspace.setLongClickable(mDigits.length() != 0);
        mBtnBackspace.setVisibility(mDigits.length()>0?View.VISIBLE:View.INVISIBLE);
        
        mBtnCall = view.findViewById(R.id.btnCall);
        mBtnUser = (ImageButton)view.findViewById(R.id.add_to_contact);
        mBtnUser.setClickable(mDigits.length() != 0);
        mBtnUser.setVisibility(mDigits.length() > 0?View.VISIBLE:View.INVISIBLE);
        
        mVoipIndicator = (ImageView)view.findViewById(R.id.btnVoipImage);
        
        // Only small devices change the indicator here. Other devices leave it as the layout
        // defines it.
        setVoipIndicator();
        
        // Zero gets both a long-click handler, which inserts plus, and the shared click handler
        // below, which inserts zero.
        final View zeroView = view.findViewById(R.id.zero);
        
        zeroView.setOnLongClickListener(this);
        
        view.findViewById(R.id.zero).setOnClickListener(this);
        view.findViewById(R.id.one).setOnClickListener(this);
        view.findViewById(R.id.two).setOnClickListener(this);
        view.findViewById(R.id.three).setOnClickListener(this);
        view.findViewById(R.id.four).setOnClickListener(this);
        view.findViewById(R.id.five).setOnClickListener(this);
        view.findViewById(R.id.six).setOnClickListener(this);
        view.findViewById(R.id.seven).setOnClickListener(this);
        view.findViewById(R.id.eight).setOnClickListener(this);
        view.findViewById(R.id.nine).setOnClickListener(this);
        view.findViewById(R.id.star).setOnClickListener(this);
        view.findViewById(R.id.pound).setOnClickListener(this);
        view.findViewById(R.id.add_to_contact).setOnClickListener(this);
        view.findViewById(R.id.btnCall).setOnClickListener(this);
        view.findViewById(R.id.backspace).setOnClickListener(this);
        
    }
    
    /**
     * With hasCopy the list is Copy, Cut and optionally Paste; without it, at most Paste. The
     * positions matter because onDialogClickListener maps 0, 1 and 2 back to copy, cut and paste.
     * Example: text typed and a clipboard with no number symbols gives only Copy and Cut.
     */
    private List<Map<String, Object>> buildListForSimpleAdapter(
                                                                final boolean hasCopy) {
        List<Map<String, Object>> sList = new ArrayList<Map<String, Object>>();
        HashMap<String, Object> map;
        HashMap<String, Object> map1;
        
        if (hasCopy) {
            map = new HashMap<String, Object>();
            map.put("choice_item", getString(R.string.copy));
            sList.add(map);
            map1 = new HashMap<String, Object>();
            map1.put("choice_item", getString(R.string.cut));
            sList.add(map1);
        }
        
        map1 = new HashMap<String, Object>();
        if (mClipboardManager.hasText()
            && (PhoneNumberFormatter.trimNonNumberSymbols(mClipboardManager.getText()
                                                          .toString())).length() != 0) {
            map1.put("choice_item", getString(R.string.paste));
            sList.add(map1);
        }
        
        return sList;
    }
    
    /**
     * Uses the same rule as the list builder. An empty field means the only item was Paste, so any
     * click pastes. With text, the position chooses copy, cut or paste.
     */
    private final DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (mDigits.length() == 0) {
                pasteItemClicked();
            } else {
                switch (which) {
                    case 0:
                        MktLog.i(TAG, "User pressed Copy context menu");
                        // Copy and cut put only the number symbols on the clipboard, not the
                        // formatted text. Cut then clears the field, which updates the buttons.
                        mClipboardManager.setText(PhoneNumberFormatter.trimNonNumberSymbols(mDigits.getText()
                                                                                            .toString()));
                        break;
                        
                    case 1:
                        MktLog.i(TAG, "User pressed Cut context menu");
                        mClipboardManager.setText(PhoneNumberFormatter.trimNonNumberSymbols(mDigits.getText()
                                                                                            .toString()));
                        mDigits.getEditableText().clear();
                        break;
                        
                    case 2:
                        pasteItemClicked();
                        break;
                        
                    default:
                        break;
                }
            }
            dialog.dismiss();
        }
        
    };
    
    /**
     * An undefined orientation is computed from the display. The layout is rebuilt only when the
     * result differs from the orientation last built.
     */
    private void configurationChanged(final Configuration newConfig) {
        int orientation = newConfig.orientation;
        
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            orientation = DeviceUtils.calcDisplayOrientation(mActivity);
            MktLog.w(TAG,
                     "configurationChanged(): ORIENTATION_UNDEFINED; calculated orientation = "
                     + orientation);
        }
        
        if (orientation != mDisplayOrientation) {
            MktLog.i(TAG,
                     "configurationChanged(): orientation changed; rebuild");
            buildLayout(orientation, mRootView);
        } else {
            MktLog.i(TAG, "configurationChanged(): orientation not changed");
        }
    }
    
    /**
     * Called from afterTextChanged. It keeps backspace clickable, long-clickable and visible only
     * while the field has text.
     */
    private void setBtnBackspace() {
        
        mBtnBackspace.setClickable(mDigits.length() != 0);
        mBtnBackspace.setVisibility(mDigits.length()>0?View.VISIBLE:View.INVISIBLE);
        mBtnBackspace.setLongClickable(mDigits.length() != 0);
    }
    
    /**
     * Runs only on small devices. With IxleVan unreachable the state is forced to 3, which
     * hides the indicator.
     */
    private void setVoipIndicator() {
        if (mIsSmallDevice) {
            
            // Network unavailability overrides whatever state the helper reports.
            mVoipStatus = VoipUnavailableHelper.getCurrentVoipState(mActivity);
            if (!NetworkUtils.isRCAvaliable(mActivity)) {
                mVoipStatus = 3;
            }
            // states 0 and 3 hide the indicator, states 1 and 2 show it
            if (mVoipStatus != 3
                && mVoipStatus != 0) {
                // Only states 1 and 2 make the indicator visible. Any other value that is neither
                // 0 nor 3 leaves its visibility unchanged.
                if (mVoipStatus == 1
                    || mVoipStatus == 2) {
                    mVoipIndicator.setVisibility(View.VISIBLE);
                }
                
            } else {
                mVoipIndicator.setVisibility(View.GONE);
                
            }
        }
    }
    
    /**
     * True when there is text to dial or a last number to recall. Example: empty field and no last
     * call gives false, so the button is disabled.
     */
    private boolean isCallBtnClickable() {
        return mDigits.length() != 0
        || !TextUtils.isEmpty(mLastSuccessNumber);
    }
    
    /**
     * Sends a synthetic key-down straight to the field's key listener, bypassing focus, so
     * on-screen keys reach RingOutKeyListener.onKeyDown even though the field cannot be focused.
     * No key-up is sent.
     */
    private void injectKeyEvent(final int keyCode) {
        mDigits.getKeyListener().onKeyDown(mDigits,
                                           mDigits.getEditableText(),
                                           keyCode,
                                           new KeyEvent(KeyEvent.ACTION_DOWN,
                                                        keyCode));
    }
    
    /**
     * Plays a tone only when key tones are on, a generator exists from onResume, and the ringer is
     * neither silent nor vibrate-only.
     */
    private void playTone(final View view, final int tone, final int durationMs) {
        if (mKeyTonesEnabled && (mToneGenerator != null)) {
            int ringerMode = ((AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            if ((ringerMode != AudioManager.RINGER_MODE_SILENT)
                && (ringerMode != AudioManager.RINGER_MODE_VIBRATE)) {
                mToneGenerator.playTone(tone, durationMs);
            }
        }
    }
    
    /**
     * Opens the contact selector with selector type 3 and the current caller ID, taken from the
     * bar's tag or else from the provider. Request code 100 means its result is handled like a
     * call outcome.
     */
    private void selectContactCall() {
        final Intent intent = new Intent(
                                         "com.ringcentralapp.android.intent.action.LIST_CONTACTS");
        intent.putExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE",
                        3);
        String callerID = "";
        if (mCurrentCallerId != null)
            callerID = mCurrentCallerId.getTag().toString();
        else
            callerID = RCMProviderHelper.getCallerID(mActivity);
        intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", callerID);
        
        intent.setClass(mActivity, ContactSelectorActivity.class);
        startActivityForResult(intent,
                               100);
    }
    
    @Override
    public void onVoipIndicatorClicked() {
        int messageId;
        if (mVoipStatus == 1) {
            messageId = R.string.voip_unavailable_content;
        } else {
            
            if (ActivityUtils.isTablet()) {
                if (!NetworkUtils.HasLocalDialer(mActivity))
                    messageId = R.string.voip_unavailable_content_blocking_tablet;
                else
                    messageId = R.string.voip_unavailable_content_blocking;
            } else
                messageId = R.string.voip_unavailable_content_blocking;
        }
        RcAlertDialog.getBuilder(mActivity).setTitle(R.string.voip_unavailable_title)
        .setMessage(messageId).setIcon(R.drawable.symbol_exclamation)
        .setPositiveButton(R.string.dialog_btn_ok,
                           new DialogInterface.OnClickListener() {
                               
                               @Override
                               public void onClick(
                                                   final DialogInterface dialog,
                                                   final int whichButton) {
                                   dialog.dismiss();
                               }
                           }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                               
                               @Override
                               public void onCancel(
                                                    final DialogInterface dialog) {
                                   dialog.dismiss();
                               }
                           }).create()
        .show();
    }
    
    @Override
    public void onFavoriteButtonClicked() {
        final Intent intent = new Intent(
                                         "com.ringcentralapp.android.intent.action.LIST_FAVORITES");
        
        String callerID = "";
        if (mCurrentCallerId != null)
            callerID = mCurrentCallerId.getTag().toString();
        else
            callerID = RCMProviderHelper.getCallerID(mActivity);
        intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", callerID);
        intent.setClass(mActivity, FavoritesSelectorActivity.class);
        
        startActivityForResult(intent,
                               100);
    }
    
    @Override
    public void onRecentButtonClicked() {
        final Intent intent = new Intent();
        String callerID = "";
        if (mCurrentCallerId != null)
            callerID = mCurrentCallerId.getTag().toString();
        else
            callerID = RCMProviderHelper.getCallerID(mActivity);
        intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", callerID);
        intent.setClass(mActivity, CallLogSelectorActivity.class);
        startActivityForResult(intent,
                               100);
        
    }
    
    @Override
    public void onContactButtonClicked() {
        MktLog.i(TAG, "User pressed select contact btn");
        // Errors from starting the selector are logged, so a missing activity does not crash the
        // screen.
        try {
            selectContactCall();
        } catch (final Throwable er) {
            MktLog.e(TAG,
                     "selectContactCall() error: " + er.getMessage(),
                     er);
        }
    }
    
    /**
     * Handles the actions registered in onCreate. The configuration action carries the new
     * Configuration in an extra and leads to a rebuild check. Every other action, including
     * connectivity changes, refreshes the VoIP indicator.
     */
    private class RingoutBroadcastReceiver extends BroadcastReceiver {
        
        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            MktLog.e(TAG, "mBroadcastReceiver.onReceive: action " + action);
            if (action.equals("com.ringcentralapp.android.intent.action.ACTION_CONFIGURATION_CHANGED")) {
                MktLog.i(TAG,
                         "mBroadcastReceiver.onReceive(ACTION_CONFIGURATION_CHANGED)...");

                configurationChanged((Configuration)intent.getParcelableExtra("com.ringcentralapp.android.intent.extra.NEW_CONFIG"));

            } else {
                setVoipIndicator();
            }
        }
    }
    
    /**
     * Reuses one toast, changing its text and duration. On API levels below 14 the toast is
     * cancelled before show is called again.
     */
    private void showToast(String info, int duration) {
        if (mToast == null)
            mToast = Toast.makeText(mActivity, info, duration);
        else {
            mToast.setText(info);
            mToast.setDuration(duration);
        }
        
        if (Compatibility.getApiLevel() < 14) {
            mToast.cancel();
        }
        mToast.show();
    }
    
    /**
     * Returns the raw ID from the tag only when the bar exists and shows text, and null otherwise.
     * Any exception while reading it is logged and also gives null.
     */
    private String getScreenCallerID() {
        String callerID = null;
        try {
            if (mCurrentCallerId != null
                && !TextUtils.isEmpty(mCurrentCallerId.getText()))
                callerID = mCurrentCallerId.getTag().toString();
        } catch (Exception e) {
            MktLog.e(TAG, "getScreenCallerID(): Error opening", e);
        }
        return callerID;
    }
    
    /**
     * Binds the caller-ID text view and opens a CallerIDDialog when the bar is tapped. The dialog
     * receives that text view, and its own onDismiss runs when it is dismissed.
     */
    private void setChooseNumberBar(View view) {
        mCurrentCallerId = (TextView)view.findViewById(R.id.caller_id_content);
        RelativeLayout caller_id_layout = (RelativeLayout)view.findViewById(R.id.caller_id_layout);
        caller_id_layout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                final CallerIDDialog dialog = new CallerIDDialog(mActivity,
                                                                 true,
                                                                 false,
                                                                 mCurrentCallerId);
                dialog.setOnDismiss(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialog.onDismiss(dialogInterface);
                    }
                });
                dialog.setCanceledOnTouchOutSide();
                dialog.show();
            }
        });
        
    }
    
    /**
     * The tag always gets the raw provider value. The text shows a blocked label for the anonymous
     * ID and the local canonical form of the number otherwise.
     */
    private void showCallerID() {
        
        String currentCallerID = RCMProviderHelper.getCallerID(mActivity);
        
        if (TextUtils.equals(currentCallerID, "anonymous")) {
            mCurrentCallerId.setTag(currentCallerID);
            mCurrentCallerId.setText(getResources().getString(R.string.caller_id_blocked_text));
        } else {
            mCurrentCallerId.setTag(currentCallerID);
            mCurrentCallerId.setText(new ContactPhoneNumber(currentCallerID).getLocalCanonical());
        }
        
    }
    
    /**
     * The handler is made when the observer is constructed in onResume, on the UI thread. Its
     * callbacks update views on that thread.
     */
    private class CallerIDObserver extends ContentObserver {
        public CallerIDObserver() {
            super(new Handler());
        }
        
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // When the value change.
            isContainMultipleCallerIDs = RCMProviderHelper.isContainMultipleCallerIDs(mActivity);
            
            // The bar's visibility is set again on every change, using the same rule as
            // buildLayout.
            if (isContainMultipleCallerIDs
                && UserInfo.isVoipCallingAllowed(mActivity)) {
                mCallerIdLayout.setVisibility(View.VISIBLE);
            } else {
                mCallerIdLayout.setVisibility(View.GONE);
            }
            MktLog.e(TAG,
                     "CallerIDObserver() the data changed. ");
            // If selected id changed.
            if (RCMProviderHelper.checkIsCallerIDExpired(mActivity,
                                                          getScreenCallerID())) {
                if (mCurrentCallerId == null) {
                    setChooseNumberBar(mRootView);
                }
                MktLog.e(TAG,
                         "CallerIDObserver() the selected caller id changed. ");
                showCallerID();
            }
        }
        
    }
    
    /**
     * Input type TYPE_NULL keeps the soft keyboard from appearing. onKeyDown is overridden so
     * every key either edits the field and reformats it, dials, or finishes the activity.
     */
    private class RingOutKeyListener extends NumberKeyListener {
        
        @Override
        public int getInputType() {
            return InputType.TYPE_NULL;
        }
        
        @Override
        protected char[] getAcceptedChars() {
            return DIAL_CHARS;
        }
        
        @Override
        public boolean onKeyDown(final View view, final Editable content,
                                 final int keyCode, final KeyEvent event) {
            switch (keyCode) {
                // Scans from the end for the last dialable character and deletes it with
                // everything after it, so trailing formatting goes too, then reformats. Example:
                // "555 12" has '2' at index 5, so delete(5, 6) leaves "555 1". If nothing dialable
                // remains, the field is cleared.
                case KeyEvent.KEYCODE_DEL: {
                    final Editable text = mDigits.getEditableText();
                    int i = text.length() - 1;
                    
                    for (; i >= 0; --i) {
                        boolean hasDigit = false;
                        for (final char ch : DIAL_CHARS) {
                            if (text.charAt(i) == ch) {
                                hasDigit = true;
                                text.delete(i, text.length());
                                break;
                            }
                        }
                        if (hasDigit) {
                            break;
                        }
                    }
                    if (i < 0) {
                        text.clear();
                    } else {
                        mDigits.setText(mFormatter.getFormatted(text.toString()));
                        mDigits.setSelection(mDigits.length());
                    }
                }
                    break;
                    
                // Enter and Call behave the same. The analytics event is logged on every press,
                // including presses ignored while a call is active.
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_CALL:
                    FlurryTypes.onEvent("Show Keypad",
                                        "Entries",
                                        "Tap Call Icon in Tool Bar");
                    if (mCallActive) {
                        break;
                    }
                    // An empty field recalls the last call number into the field instead of
                    // dialing. The user must press call again to dial it.
                    final int count = mDigits.length();
                    if (count != 0) {
                        final String number = mDigits.getText().toString();
                        if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
                            MktLog.i(TAG, "Start RO Agent: " + number);
                        }
                        // The caller ID comes from the bar's tag, or from the provider when the
                        // bar was never bound.
                        String callerID = "";
                        if (mCurrentCallerId != null)
                            callerID = mCurrentCallerId.getTag().toString();
                        else
                            callerID = RCMProviderHelper.getCallerID(mActivity);
                        
                        // if callerID is expired.
                        if (RCMProviderHelper.checkIsCallerIDExpired(mActivity,
                                                                      callerID)) {
                            RcAlertDialog.getBuilder(mActivity)
                            .setTitle(R.string.ringout_alert_title_invalid_callerID)
                            .setMessage(isContainMultipleCallerIDs ? R.string.ringout_alert_msg_invalid_callerID_multiple
                                        : R.string.ringout_alert_msg_invalid_callerID_one)
                            .setIcon(R.drawable.symbol_exclamation)
                            .setPositiveButton(R.string.contact_custom_label_ok_btn,
                                               new DialogInterface.OnClickListener() {
                                                   
                                                   @Override
                                                   public void onClick(
                                                                       final DialogInterface dialog,
                                                                       final int whichButton) {
                                                       dialog.dismiss();
                                                       if (UserInfo.isRestApiEnabled(mActivity)) {
                                                           PhoneNumbers.refreshPhoneNumbers(mActivity);
                                                       }
                                                       
                                                       
                                                   }
                                               }).show();
                            break;
                        }
                        
                        if (!TextUtils.isEmpty(mActivityFrom)) {
                            mRingOutAgent.setActivityFrom(mActivityFrom);
                        }
                        // The number goes to the agent as shown, formatting included. The agent's
                        // return value decides whether later call presses are ignored.
                        mCallActive = mRingOutAgent.call(number,
                                                         null,
                                                         callerID);
                    } else {
                        mLastSuccessNumber = RCMProviderHelper.getLastCallNumber(mActivity);
                        mDigits.setText(mLastSuccessNumber);
                        mDigits.setSelection(mDigits.length());
                    }
                    break;
                    
                // Back finishes the whole activity, not just this fragment.
                case KeyEvent.KEYCODE_BACK:
                    mActivity.finish();
                    break;
                    
                default: {
                    // The superclass inserts the key's character if it is in DIAL_CHARS. The whole
                    // field is then reformatted and the caret moved to the end, so every insert
                    // lands at the end.
                    super.onKeyDown(view, content, keyCode, event);
                    
                    mDigits.setText(mFormatter.getFormatted(mDigits.getText()
                                                            .toString()));
                    mDigits.setSelection(mDigits.length());
                }
                    break;
            }
            // Returns true for every key, including ignored ones, so the event counts as handled.
            return true;
        }
    }
}
