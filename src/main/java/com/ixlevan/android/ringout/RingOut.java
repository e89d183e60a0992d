/*
 * Dial-pad screen that builds a phone number from on-screen keys, reformats it as it grows and
 * starts a call through RingOutAgent with a chosen caller ID. Every dial-pad press, including call
 * and delete, becomes a synthetic key event routed through the inner RingOutKeyListener, which
 * edits and reformats the digits field or starts the call; afterTextChanged then refreshes which
 * buttons are enabled. Broadcast receivers rebuild the layout on orientation changes, refresh the
 * VoIP indicator or close the screen, and a content observer on the caller-ID list keeps the
 * caller-ID bar current. Selector activities started with request code 100 report back through
 * onActivityResult, which clears mCallActive and may finish the screen.
 */
package com.ixlevan.android.ringout;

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
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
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
import com.ixlevan.android.phoneparser.PhoneNumberFormatter;
import com.ixlevan.android.phoneparser.PhoneNumberUKFormatter;
import com.ixlevan.android.phoneparser.PhoneNumberUSFormatter;
import com.ixlevan.android.phoneparser.impl.PhoneNumberParserImpl;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.settings.CallerIDDialog;
import com.ixlevan.android.settings.ConfigSettingsActivity;
import com.ixlevan.android.statistics.FlurryTypes;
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
 * Serves as its own text watcher, click and long-click listener and header button callback, so the
 * handlers below all share the fields declared here.
 */
public class RingOut extends SwipeBackActivity implements TextWatcher,
		View.OnClickListener, View.OnLongClickListener, RingOutHeaderViewBase.RingOutHeaderButtons {

	private static final String TAG = "[RC]RingOut";

	/**
	 * The only characters RingOutKeyListener accepts as input; the backspace handler also scans
	 * for them to tell real dial characters from formatting characters that mFormatter inserts.
	 */
	private static final char[] DIAL_CHARS = new char[] { '+', '0', '1', '2',
			'3', '4', '5', '6', '7', '8', '9', '*', '#' };

	/**
	 * The number field; its text is formatted, so code that needs a bare number strips spaces or
	 * non-number symbols first.
	 */
	private EditText mDigits;
	/**
	 * Orientation the current layout was built for; onRestart and configurationChanged compare
	 * against it to decide whether buildLayout must run again.
	 */
	private int mDisplayOrientation;

	private RingOutAgent mRingOutAgent;

	private ToneGeneratorUtils mToneGenerator;

	private PhoneNumberFormatter mFormatter;

	/**
	 * Set from the result of mRingOutAgent.call and cleared in onActivityResult for request 100;
	 * while true, further call keys are ignored.
	 */
	private boolean mCallActive;

	private RingOutHeaderViewBase mRoHeader;

	private ClipboardManager mClipboardManager;

	private View mBtnBackspace, mBtnCall;

	private ImageButton mBtnUser, mVoipIndicator;
	private ImageButton mBackButton;

	private Toast mToast;

	/**
	 * Last called number from the provider, reloaded on resume and after a failed call; it keeps
	 * the call button enabled while the field is empty.
	 */
	private String mLastSuccessNumber;

	private BroadcastReceiver mBroadcastReceiver;

	/**
	 * Status code read in setVoipIndicator; onVoipIndicatorClicked picks its message from the same
	 * value.
	 */
	private int mVoipStatus;

	private boolean mKeyTonesEnabled;
	private RestartAppIntentReceiver restartReceiver;

	private UiTransformer mUiTransformer;

	/**
	 * Refreshed in buildLayout and by CallerIDObserver; decides whether the caller-ID bar is shown
	 * and which expired-caller-ID message is used.
	 */
	private boolean isContainMultipleCallerIDs = false;
	private RelativeLayout callerIdLayout;
	/**
	 * Set only by setChooseNumberBar and never cleared; while null, callers fall back to the
	 * provider's caller ID, otherwise they read the raw value stored in its tag.
	 */
	private TextView currentCallerId;
	private ImageButton chooseCallerId;
	private Cursor mCursor;
	private CallerIDObserver mCallerIDContentObserver;
	/**
	 * Static, so it is shared by every instance: set true on pause and false on destroy, and it
	 * keeps onResume from overwriting a caller ID the user picked unless that ID has expired.
	 */
	private static boolean isNeedShowBeforeSelected = false;
	/**
	 * Origin extra from the starting intent, passed to the agent before each call when not empty.
	 */
	private String mActivityFrom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCallActive = false;
		// The layout must exist before anything else here, because setDialNumber below writes into
		// mDigits.
		buildLayout(DeviceUtils.getDisplayOrientation(this));

		mBroadcastReceiver = new RingoutBroadcastReceiver();

		// Configuration changes arrive with a new Configuration extra; all the other actions only
		// make the receiver refresh the VoIP indicator.
		IntentFilter intentFilter = new IntentFilter(
				"com.ringcentralapp.android.intent.action.ACTION_CONFIGURATION_CHANGED");
		intentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_VOIP_REGISTER");
		intentFilter.addAction("com.ringcentralapp.android.intent.action.ACTION_SIP_REGISTER");
		intentFilter.addAction("com.ringcentralapp.android.intent.action.VoIPCallingChange");
		intentFilter.addAction("com.ringcentralapp.android.intent.action.VOIP_CONFIGURATION_CHANGED");
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mBroadcastReceiver, intentFilter);
		mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		// Country code "44" selects the UK formatter; any other code falls back to the US
		// formatter.
		final PhoneNumberParserImpl parser = (PhoneNumberParserImpl) PhoneUtils.getParser();
		final String countryCode = parser.getCurCountrySettings().getCode();
		if ("44".equals(countryCode)) {
			mFormatter = new PhoneNumberUKFormatter();
		} else {
			mFormatter = new PhoneNumberUSFormatter();
		}

		mRingOutAgent = new RingOutAgent(RingOut.this);

		restartReceiver = RestartAppIntentReceiver.registerRestartEvent(this);
		mFinishRingout = new FinishRingOutActivityReceiver();
		// Any CLOSE_RINGOUT_SCREEN broadcast finishes this screen; the receiver is unregistered in
		// onDestroy.
		registerReceiver(mFinishRingout, new IntentFilter(
				"com.ringcentralapp.android.intent.action.CLOSE_RINGOUT_SCREEN"));
		mUiTransformer = new UiTransformer(getWindow().getDecorView()
				.findViewById(android.R.id.content), this);

		// Prefills the field when the starter passes a "PhoneNumber" extra; an empty or null extra
		// leaves it as it is.
		Intent intent = getIntent();
		if (intent != null) {
			String number = intent.getStringExtra("PhoneNumber");
			setDialNumber(number);
			mActivityFrom = intent.getStringExtra("com.ringcentralapp.android.intent.extra.make_a_call_from");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so the call button stays enabled, even with an empty field,
		// when a previous number is known.
		mLastSuccessNumber = RCMProviderHelper.getLastCallNumber(this);
		mBtnCall.setEnabled(isCallBtnClickable());
		// Key tones follow the system DTMF setting, treated as on when the setting is missing; the
		// tone generator is created here and released in onPause, so playTone is silent between
		// pause and resume.
		mKeyTonesEnabled = Settings.System.getInt(getContentResolver(),
				Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0;
		if (mKeyTonesEnabled)
			mToneGenerator = new ToneGeneratorUtils(this,
					AudioManager.STREAM_SYSTEM, 30);

		String mCallerID = getScreenCallerID();
		// Refreshes the displayed caller ID on the first resume after creation, or later only when
		// the caller ID shown on screen has expired, so a caller ID chosen before pausing is kept.
		if ((currentCallerId != null)
				&& (!isNeedShowBeforeSelected || RCMProviderHelper
						.checkIsCallerIDExpired(this, mCallerID))) {
			showCallerID();
		}

		// The observer and cursor are made on the first resume and released in onDestroy.
		if (mCursor == null) {
			mCallerIDContentObserver = new CallerIDObserver();
			mCursor = RCMProviderHelper.getCallerIDListCursor(this);
			if (mCursor != null && mCallerIDContentObserver != null) {
				mCursor.registerContentObserver(mCallerIDContentObserver);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mToneGenerator != null) {
			mToneGenerator.destroy();
			mToneGenerator = null;
		}
		// Marks that the screen has been shown once, so later resumes keep the user's caller-ID
		// choice.
		isNeedShowBeforeSelected = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The screen can be rebuilt while stopped, so the orientation is checked again on restart;
		// buildLayout keeps the typed digits.
		int orientation = DeviceUtils.getDisplayOrientation(this);
		if (orientation != mDisplayOrientation) {
			MktLog.i(TAG, "onRestart(): orientation changed: " + orientation);
			buildLayout(orientation);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		mBroadcastReceiver = null;

		if (mFinishRingout != null) {
			unregisterReceiver(mFinishRingout);
			mFinishRingout = null;
		}

		if (restartReceiver != null) {
			restartReceiver.destroy();
			restartReceiver = null;
		}

		// Both the observer and the cursor are released together, and any failure is only logged
		// so the rest of destruction still completes.
		if (mCursor != null && mCallerIDContentObserver != null) {
			try {
				mCursor.unregisterContentObserver(mCallerIDContentObserver);
				mCursor.close();
			} catch (Throwable t) {
				MktLog.e(TAG, "onDestroy(): unregisterContentObserver() failed: ", t);
			}
			mCallerIDContentObserver = null;
		}
		// Resets the shared flag so the next instance loads the caller ID again on its first
		// resume.
		isNeedShowBeforeSelected = false;
	}

	protected void onStart() {
		super.onStart();

		// The Handler is bound to the main thread, so the broadcast is sent from there 500 after
		// start, once the view has been loaded.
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
	 * Empty or null numbers are ignored; otherwise the text is formatted and the cursor put at the
	 * end.
	 */
	private void setDialNumber(String number) {
		MktLog.i(TAG, "setDialNumber number:" + number);
		if (!TextUtils.isEmpty(number)) {
			mDigits.setText(mFormatter.getFormatted(number));
			mDigits.setSelection(mDigits.length());
		}
	}

	/**
	 * Appends only the number characters from the clipboard to the current text, then formats the
	 * whole result again; for example text "555" plus clipboard "(123)" gives "555123" before
	 * formatting.
	 */
	private void pasteItemClicked() {
		MktLog.i(TAG, "User pressed Paste context menu");
		FlurryTypes.onEvent("Paste to Keypad");
		Editable number = mDigits.getEditableText();
		number.append(PhoneNumberFormatter.trimNonNumberSymbols(mClipboardManager.getText().toString()));
		mDigits.setText(mFormatter.getFormatted(number.toString()));
		mDigits.setSelection(mDigits.length());
	}

	/**
	 * Only tablets adjust the layout here; phones get their orientation changes through
	 * configurationChanged instead.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (ActivityUtils.isTablet()) {
			mUiTransformer.updateConfiguration(newConfig);
			int orientation = newConfig.orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				initPortrait();
			} else {
				initLandscape();
			}
		}
		MktLog.i(TAG, "onConfigurationChanged(): orientation = " + newConfig.orientation);
	}

	/**
	 * Portrait and landscape do the same work: margins and images are re-read from resources so
	 * the values for the new configuration take effect.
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
	 * Rows 0 to 2 get a bottom margin and the first two keys of each row a right margin, so the
	 * third column needs none.
	 */
	private void reInitMargins() {
		mUiTransformer.setBottomMargin(R.id.tableRow0, R.dimen.dialpad_row_vertical_margin);
		mUiTransformer.setBottomMargin(R.id.tableRow1, R.dimen.dialpad_row_vertical_margin);
		mUiTransformer.setBottomMargin(R.id.tableRow2, R.dimen.dialpad_row_vertical_margin);

		mUiTransformer.setRightMargin(R.id.one, R.dimen.dialpad_row_horizontal_margin);
		mUiTransformer.setRightMargin(R.id.two, R.dimen.dialpad_row_horizontal_margin);
		mUiTransformer.setRightMargin(R.id.four, R.dimen.dialpad_row_horizontal_margin);
		mUiTransformer.setRightMargin(R.id.five, R.dimen.dialpad_row_horizontal_margin);
		mUiTransformer.setRightMargin(R.id.seven, R.dimen.dialpad_row_horizontal_margin);
		mUiTransformer.setRightMargin(R.id.eight, R.dimen.dialpad_row_horizontal_margin);
		mUiTransformer.setRightMargin(R.id.star, R.dimen.dialpad_row_horizontal_margin);
		mUiTransformer.setRightMargin(R.id.zero, R.dimen.dialpad_row_horizontal_margin);

		mUiTransformer.setBottomMargin(R.id.bottom_panel,
				R.dimen.default_button_large_margin_top_bottom);
	}

	/**
	 * Each key gets its image, a square size from dialpad_btn_side and the round background again,
	 * because these resources can differ between configurations.
	 */
	private void reinitDialpadImages() {
		mUiTransformer.setImageResource(R.id.one, R.drawable.dial_num_1_selector);
		mUiTransformer.setSize(R.id.one, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.one, R.drawable.bg_round_btn_selector);

		mUiTransformer.setImageResource(R.id.two, R.drawable.dial_num_2_selector);
		mUiTransformer.setSize(R.id.two, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.two, R.drawable.bg_round_btn_selector);

		mUiTransformer.setImageResource(R.id.three, R.drawable.dial_num_3_selector);
		mUiTransformer.setSize(R.id.three, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.three, R.drawable.bg_round_btn_selector);

		mUiTransformer.setImageResource(R.id.four, R.drawable.dial_num_4_selector);
		mUiTransformer.setSize(R.id.four, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.four, R.drawable.bg_round_btn_selector);

		mUiTransformer.setImageResource(R.id.five, R.drawable.dial_num_5_selector);
		mUiTransformer.setSize(R.id.five, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.five, R.drawable.bg_round_btn_selector);

		mUiTransformer.setImageResource(R.id.six, R.drawable.dial_num_6_selector);
		mUiTransformer.setSize(R.id.six, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.six, R.drawable.bg_round_btn_selector);

		mUiTransformer.setImageResource(R.id.seven, R.drawable.dial_num_7_selector);
		mUiTransformer.setSize(R.id.seven, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.seven, R.drawable.bg_round_btn_selector);

		mUiTransformer.setImageResource(R.id.eight, R.drawable.dial_num_8_selector);
		mUiTransformer.setSize(R.id.eight, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.eight, R.drawable.bg_round_btn_selector);

		mUiTransformer.setImageResource(R.id.nine, R.drawable.dial_num_9_selector);
		mUiTransformer.setSize(R.id.nine, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.nine, R.drawable.bg_round_btn_selector);

		mUiTransformer.setImageResource(R.id.zero, R.drawable.dial_num_0_selector);
		mUiTransformer.setSize(R.id.zero, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.zero, R.drawable.bg_round_btn_selector);

		mUiTransformer.setImageResource(R.id.star, R.drawable.dial_num_star_selector);
		mUiTransformer.setSize(R.id.star, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.star, R.drawable.bg_round_btn_selector);

		mUiTransformer.setImageResource(R.id.pound, R.drawable.dial_num_pound_selector);
		mUiTransformer.setSize(R.id.pound, R.dimen.dialpad_btn_side,
				R.dimen.dialpad_btn_side);
		mUiTransformer.setBackground(R.id.pound, R.drawable.bg_round_btn_selector);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		MktLog.i(TAG, "onActivityResult(requestCode=" + requestCode
				+ ", resultCode=" + resultCode + ",...)");
		super.onActivityResult(requestCode, resultCode, intent);

		// Only request code 100 is handled; for any other code the screen stays open.
		boolean finishRingOutActivity = false;

		switch (requestCode) {
		case 100:
			mCallActive = false;
			// Any result code other than 2 or 0 clears the field, reloads the last called number
			// and closes the screen.
			if (resultCode != 2
					&& resultCode != 0) {
				MktLog.i(TAG, "onActivityResult():  Call Failed");
				mLastSuccessNumber = RCMProviderHelper.getLastCallNumber(this);
				mDigits.getText().clear();
				finishRingOutActivity = true;
			}
			// Code 4 also closes the screen.
			if (resultCode == 4) {
				finishRingOutActivity = true;
			}
			break;
		}

		// When the VoIP auto turn-on flag is set, it is cleared and dialog 8888 shown instead;
		// that dialog's dismiss listener finishes the activity, so the screen closes either way.
		if (finishRingOutActivity) {
			if (RCBehaviorHelper.isVoIPAutoTurnOn()) {
				RCBehaviorHelper.setVoIPAutoTurnOn(false);
				showDialog(8888);
			} else {
				finish();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		switch (id) {

		// Created once by the managed-dialog mechanism; dismissing it finishes the activity.
		case 8888:
			dlg = RCDialogHelper.createVoIPAutoTurnOnDialog(this);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		// Each digit key gives haptic feedback, plays its DTMF tone when allowed and injects the
		// matching key code, so typing follows the same path as a hardware key.
		case R.id.one:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_1, 100);
			injectKeyEvent(KeyEvent.KEYCODE_1);
			break;
		case R.id.two:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_2, 100);
			injectKeyEvent(KeyEvent.KEYCODE_2);
			break;
		case R.id.three:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_3, 100);
			injectKeyEvent(KeyEvent.KEYCODE_3);
			break;
		case R.id.four:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_4, 100);
			injectKeyEvent(KeyEvent.KEYCODE_4);
			break;
		case R.id.five:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_5, 100);
			injectKeyEvent(KeyEvent.KEYCODE_5);
			break;
		case R.id.six:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_6, 100);
			injectKeyEvent(KeyEvent.KEYCODE_6);
			break;
		case R.id.seven:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_7, 100);
			injectKeyEvent(KeyEvent.KEYCODE_7);
			break;
		case R.id.eight:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_8, 100);
			injectKeyEvent(KeyEvent.KEYCODE_8);
			break;
		case R.id.nine:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_9, 100);
			injectKeyEvent(KeyEvent.KEYCODE_9);
			break;
		case R.id.star:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_S, 100);
			injectKeyEvent(KeyEvent.KEYCODE_STAR);
			break;
		case R.id.zero:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_0, 100);
			injectKeyEvent(KeyEvent.KEYCODE_0);
			break;
		case R.id.pound:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			playTone(view, ToneGenerator.TONE_DTMF_P, 100);
			injectKeyEvent(KeyEvent.KEYCODE_POUND);
			break;
		case R.id.btnTopLeft:
			finish();
			break;
		case R.id.btnCall:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

			// Spaces are removed only for matching the service codes below; the call itself later
			// uses the formatted text in mDigits.
			final String phone = mDigits.getText().toString()
					.replaceAll(" ", "");

			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.i(TAG, "User pressed Call soft btn; phone num: "
						+ phone);
			}

			// Service codes are checked in order and each opens a screen instead of dialling; the
			// dev, debug and send-log codes also close this screen.
			if (LoggingManager.itIsLoggerCase(phone)) {
				startActivity(new Intent(this, LoggingScreen.class));
				break;
			} else if (ConfigSettingsActivity.isEnabledDevMode(phone)) {
				QaLog.d(TAG, "Configuration feature");
				startActivity(new Intent
						("start_dev_mode",
								null,
								this,ConfigSettingsActivity.class));
				finish();
				break;
			} else if (ConfigSettingsActivity.isEnabledDebugMode(phone)) {
				QaLog.d(TAG, "Configuration debug mode feature");
				startActivity(new Intent
						("start_debuglog_mode",
								null,
								this,ConfigSettingsActivity.class));
				finish();
				break;
			} else if (ConfigSettingsActivity.isEnabledSendLogMode(phone)) {
				QaLog.d(TAG, "Configuration send log feature");
				startActivity(new Intent
						("start_sendlog_mode",
								null,
								this,ConfigSettingsActivity.class));
				finish();
				break;
			} else if (!TextUtils.isEmpty(phone)) {
				boolean isDSCPKey = true;
				boolean enableDSCP = false;
				// *33284372766# enables DSCP
				if (phone.equals("*33284372766#")) {
					enableDSCP = true;
				} else if (phone.equals("*332843727633#")) {
					// *332843727633# disables DSCP
					enableDSCP = false;
				} else {
					isDSCPKey = false;
				}

				// A DSCP code never dials: the setting is written and announced only when it
				// differs from the stored value, and the method returns either way.
				if (isDSCPKey) {
					if (enableDSCP != RCMProviderHelper.isDSCPEnabled(this)) {
						RCMProviderHelper.setDSCPEnabled(this, enableDSCP);
						showToast(
								"DSCP has been "
										+ (enableDSCP ? " enabled."
												: "disabled"),
								Toast.LENGTH_LONG);

						try {
							Intent iDSCPChanged = new Intent(
									"com.ringcentralapp.android.intent.action.VOIP_DSCP_STATE_CHANGED");
							// The broadcast is limited to holders of the internal permission; a
							// failure is logged and does not undo the stored setting.
							sendBroadcast(
									iDSCPChanged,
									"com.ringcentralapp.android.INTERNAL_PERMISSION");
						} catch (Throwable error) {
							MktLog.e(TAG, "ACTION_VOIP_DSCP_STATE_CHANGED sending failed : error: "
									+ error.toString(), error);
						}
					}
					return;
				}
			}

			// Anything else, including an empty field, goes to the key listener as a call key;
			// with an empty field it fills in the last called number instead of calling.
			injectKeyEvent(KeyEvent.KEYCODE_CALL);
			break;
		case R.id.add_to_contact:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.i(TAG, "User pressed User soft btn; phone num: "
						+ mDigits.getText().toString());
			}
			try {
				onUserButtonPress();
			} catch (Throwable error) {
				MktLog.e(TAG, "onUserButtonPress() error: " + error.getMessage(), error);
			}
			break;
		case R.id.backspace:
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			injectKeyEvent(KeyEvent.KEYCODE_DEL);
			break;
		}
	}

	/**
	 * Builds an "add number" dialog for the typed number, stopping early with a log when the
	 * number or its contact binding is invalid or the number is special, and with a toast when it
	 * is already both a contact and a favorite.
	 */
	private void onUserButtonPress() {
		final String number = mDigits.getText().toString();

		final ContactPhoneNumber cpn = new ContactPhoneNumber(number);
		if (!cpn.isValid) {
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.w(TAG, "onUserButtonPress(): invalid number: " + number);
			}
			return;
		}

		// The contact lookup is made for the current mailbox, and the same mailbox is used when
		// marking a company favorite below.
		final long mailboxId = CurrentUserSettings.getSettings(this).getCurrentMailboxId();
		final Cont.Acts.ContactBinding cb = Cont.Acts.bindContactByNumber(
				this, mailboxId, cpn.getNumRaw());
		if (!cb.isValid) {
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.w(TAG, "onUserButtonPress(): invalid binding: " + number);
			}
			return;
		}

		if (SpecialNumberCacheList.checkIsSpecialNumber(number, cb.cpn)) {
			MktLog.w(TAG, "onUserButtonPress(): special number: " + number);
			return;
		}

		if (cb.hasContact && cb.isPhoneNumberFavorite) {
			if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
				MktLog.w(TAG, "onUserButtonPress(): number is in contacts and favorites: "
								+ number);
			}
			String tipStr = getResources().getString(
					R.string.ringout_alert_number_contact_and_favorite);
			showToast(tipStr, Toast.LENGTH_SHORT);
			return;
		}

		final AlertDialog.Builder builder = RcAlertDialog.getBuilder(this);
		final View dialogAddView = LayoutInflater.from(this).inflate(
				R.layout.dialog_dial_add_user, null);
		builder.setView(dialogAddView);
		builder.setCancelable(true);

		// The title shows the contact's name only when the number is bound to a contact.
		if (cb.hasContact) {
			builder.setTitle(cb.displayName + ": " + cb.cpn.getLocalCanonical());
		} else {
			builder.setTitle(cb.cpn.getLocalCanonical());
		}

		final AlertDialog alert = builder.create();

		Button mCreateButton = (Button) dialogAddView.findViewById(R.id.createbutton);
		// Each button checks cb.hasContact again even though it is also disabled by setButton
		// below; create and add-to-existing act only for unknown numbers.
		mCreateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MktLog.i(TAG, "User pressed 'Create New Contact'");
				if (cb.hasContact) {
					MktLog.w(TAG, "Create New Contact: Contact exists; do nothing");
				} else {
					FlurryTypes.onEventWithOneParam("Create New Contact", "Entries",
							"Create New Contact in Dial Pad");
					try {
						final Intent it = Cont.acts().getCreateNewContactIntent(
								RingOut.this, cb.cpn.getLocalCanonical(), cb.cpn.getNumRaw());
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						MktLog.e(TAG, "create new contact start activity error: " + e.toString());
					}
					dismissDialog(alert);
				}
			}
		});

		Button mAddToExistingButton = (Button) dialogAddView.findViewById(R.id.addtoexistingbutton);
		mAddToExistingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MktLog.i(TAG, "User pressed 'Add To Existing Contact'");
				if (cb.hasContact) {
					MktLog.w(TAG, "Add To Existing Contact: number already binded; do nothing");
				} else {
					FlurryTypes.onEventWithOneParam("Add to Existing Contact", "Entries",
							"Add to Existing Contact in Dial Pad");
					try {
						final Intent it = Cont.acts().getAddToContactIntent(
								RingOut.this, cb.cpn.getNumRaw());
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						MktLog.e(TAG, "add to existing contact start activity error: "
								+ e.toString());
					}
					dismissDialog(alert);
				}
			}
		});

		Button mAddToFavoritesButton = (Button) dialogAddView.findViewById(R.id.addtofavoritesbutton);
		// Favorites only applies to a known contact whose number is not yet a favorite; personal
		// contacts and company contacts use different stores.
		mAddToFavoritesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MktLog.i(TAG, "User pressed 'Add To Favorites'");
				if (!cb.hasContact) {
					MktLog.w(TAG, "Add To Favorites: number not binded; do nothing");
				} else {
					FlurryTypes.onEventWithOneParam("Add Favorites", "Entries",
							"Add Favorites in Dial Pad");
					if (cb.isPhoneNumberFavorite) {
						MktLog.w(TAG, "Add To Favorites: number already in Favorites; do nothing");
					} else {
						if (cb.isPersonalContact) {
							Cont.acts().addTabletPersonalFavorites(cb.phoneId,
									cb.cpn.getNumRaw(), cb.cpn.getNumRaw(), RingOut.this);
						} else {
							CompanyFavorites.setAsFavorite(RingOut.this, mailboxId, cb.phoneId);
						}
						dismissDialog(alert);
					}
				}
			}
		});

		// Unknown numbers can be created or added to a contact; known numbers can only be made
		// favorites. For example a new number enables the first two buttons and disables the
		// third.
		if (cb.hasContact) {
			setButton(mCreateButton, false);
			setButton(mAddToExistingButton, false);
			setButton(mAddToFavoritesButton, true);
		} else {
			setButton(mCreateButton, true);
			setButton(mAddToExistingButton, true);
			setButton(mAddToFavoritesButton, false);
		}

		// Window attributes are read and set after show(); tablets get a fixed dialog width,
		// phones the full width.
		alert.show();
		WindowManager.LayoutParams lp = alert.getWindow().getAttributes();
		if (ActivityUtils.isTablet()) {
			lp.width = getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width);
		} else {
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
		}
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		alert.getWindow().setAttributes(lp);
	}

	/**
	 * Clickable, focusable and enabled are always set together so a disabled button cannot be
	 * reached by touch or focus.
	 */
	private void setButton(Button btn, boolean state) {
		btn.setClickable(state);
		btn.setFocusable(state);
		btn.setEnabled(state);
	}

	/**
	 * Dismiss errors are caught and only logged, so a button click never fails on them.
	 */
	private void dismissDialog(AlertDialog alert) {
		if (alert != null) {
			try {
				alert.dismiss();
			} catch (Throwable error) {
				MktLog.e(TAG, "NumberActionSelectionListAdapter() dismiss error: ", error);
			}
		}
	}

	@Override
	public boolean onLongClick(View view) {
		boolean handled = true;
		switch (view.getId()) {
		// A long press on zero inserts "+" with a longer tone; returning true means the normal
		// click, which would insert "0", does not follow.
		case R.id.zero:
			playTone(view, ToneGenerator.TONE_DTMF_0, 300);
			injectKeyEvent(KeyEvent.KEYCODE_PLUS);
			break;

		case R.id.backspace:
			// A long press on backspace clears the whole number at once.
			mDigits.getEditableText().clear();
			mBtnBackspace.setPressed(false);
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void afterTextChanged(Editable input) {
		mBtnCall.setEnabled(isCallBtnClickable());
		mBtnUser.setClickable(mDigits.length() == 0 ? false : true);
		mBtnUser.setEnabled(mDigits.length() > 0 ? true : false);
		setBtnBackspace();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence input, int start, int before, int config) {
	}

	private void buildLayout(int orientation) {
		setContentView(R.layout.ringoutview);
		mDisplayOrientation = orientation;

		// The old field is read before findViewById replaces it, so typed digits survive a layout
		// rebuild.
		String old_number = "";
		if (mDigits != null) {
			old_number = mDigits.getText().toString();
		}
		mDigits = (EditText) findViewById(R.id.digits);
		mDigits.getEditableText().append(old_number);
		Selection.setSelection(mDigits.getEditableText(), mDigits.length());
		mDigits.setKeyListener(new RingOutKeyListener());
		// The field cannot take focus, so input only arrives through injectKeyEvent and the key
		// listener.
		mDigits.setFocusable(false);
		mDigits.addTextChangedListener(this);
		mDigits.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The copy and cut entries appear only when the field has text; paste appears only
				// when the clipboard holds at least one number character, so an empty list shows
				// no dialog.
				List<Map<String, Object>> mList = RingOut.this.buildListForSimpleAdapter(mDigits
						.length() == 0 ? false : true);

				if (mList.size() != 0) {
					SimpleAdapter sAdapter = new SimpleAdapter(RingOut.this, mList,
							R.layout.ringout_choice_list_item, new String[] { "choice_item" },
							new int[] { R.id.choice_item });
					final AlertDialog.Builder dialogBuilder = RcAlertDialog.getBuilder(RingOut.this)
							.setAdapter(sAdapter, RingOut.this.onDialogClickListener)
							.setIcon(null).setTitle(R.string.ringout_context_menu_title);
					dialogBuilder.show();
				}

				return true;
			}
		});

		callerIdLayout = (RelativeLayout) findViewById(R.id.caller_id_layout);
		isContainMultipleCallerIDs = RCMProviderHelper.isContainMultipleCallerIDs(this);
		// The caller-ID bar is shown only with several caller IDs and VoIP calling allowed;
		// otherwise the stub view takes its place.
		if (isContainMultipleCallerIDs && UserInfo.isVoipCallingAllowed(this)) {
			if (callerIdLayout.getVisibility() != View.VISIBLE) {
				callerIdLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.caller_id_stub).setVisibility(View.GONE);
			}
			setChooseNumberBar();
		} else if (callerIdLayout.getVisibility() != View.GONE) {
			findViewById(R.id.caller_id_stub).setVisibility(View.VISIBLE);
			callerIdLayout.setVisibility(View.GONE);
		}

		// Backspace is disabled and not long-clickable on an empty field; setBtnBackspace repeats
		// these rules after each edit.
		mBtnBackspace = findViewById(R.id.backspace);
		mBtnBackspace.setClickable(mDigits.length() == 0 ? false : true);
		mBtnBackspace.setOnLongClickListener(this);
		mBtnBackspace.setLongClickable(mDigits.length() == 0 ? false : true);
		mBtnBackspace.setEnabled(mDigits.length() > 0 ? true : false);

		mRoHeader = (RingOutHeaderViewBase) findViewById(R.id.dial_title);
		mRoHeader.setButtonsClickCallback(this);

		mBtnCall = findViewById(R.id.btnCall);
		mBtnUser = (ImageButton) findViewById(R.id.add_to_contact);
		mBtnUser.setClickable(mDigits.length() == 0 ? false : true);
		mBtnUser.setEnabled(mDigits.length() > 0 ? true : false);

		mBackButton = (ImageButton) findViewById(R.id.btnTopLeft);
		mBackButton.setVisibility(View.VISIBLE);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});

		mVoipIndicator = (ImageButton) findViewById(R.id.btnVoipImage);
		setVoipIndicator();

		View view = findViewById(R.id.zero);
		view.setOnLongClickListener(this);
	}

	/**
	 * Builds the rows for the long-press menu in the order copy, cut, paste; onDialogClickListener
	 * relies on this order to map the clicked index.
	 */
	private List<Map<String, Object>> buildListForSimpleAdapter(boolean hasCopy) {
		List<Map<String, Object>> sList = new ArrayList<Map<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();

		if (hasCopy) {
			map.put("choice_item", getString(R.string.copy));
			sList.add(map);
			HashMap<String, Object> map1 = new HashMap<String, Object>();

			map1.put("choice_item", getString(R.string.cut));
			sList.add(map1);
		}

		HashMap<String, Object> map1 = new HashMap<String, Object>();

		if (mClipboardManager.hasText()
				&& PhoneNumberFormatter.trimNonNumberSymbols(mClipboardManager.getText().toString()).length() != 0) {
			map1.put("choice_item", getString(R.string.paste));
			sList.add(map1);
		}

		return sList;
	}

	/**
	 * Handles the app's own configuration broadcast: an undefined orientation is worked out from
	 * the display, and the layout is rebuilt only when it differs from mDisplayOrientation.
	 */
	private void configurationChanged(Configuration newConfig) {
		int orientation = newConfig.orientation;
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			orientation = DeviceUtils.calcDisplayOrientation(this);
			MktLog.w(TAG, "configurationChanged(): ORIENTATION_UNDEFINED; calculated orientation = "
					+ orientation);
		}

		if (orientation != mDisplayOrientation) {
			MktLog.i(TAG, "configurationChanged(): orientation changed; rebuild");
			buildLayout(orientation);
		} else {
			MktLog.i(TAG, "configurationChanged(): orientation not changed");
		}
	}

	private void setBtnBackspace() {
		mBtnBackspace.setClickable(mDigits.length() == 0 ? false : true);
		mBtnBackspace.setEnabled(mDigits.length() > 0 ? true : false);
		mBtnBackspace.setLongClickable(mDigits.length() == 0 ? false : true);
	}

	/**
	 * Status from VoipUnavailableHelper, forced to 3 when the service is not reachable; values
	 * other than 0 to 3 leave the visibility unchanged.
	 */
	private void setVoipIndicator() {
		mVoipStatus = VoipUnavailableHelper.getCurrentVoipState(this);
		if (!NetworkUtils.isRCAvaliable(this)) {
			mVoipStatus = 3;
		}

		// 0 and 3 hide the indicator, 1 and 2 show it
		if (mVoipStatus == 3 || mVoipStatus == 0) {
			mVoipIndicator.setVisibility(View.GONE);
		} else if (mVoipStatus == 1 || mVoipStatus == 2) {
			mVoipIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Enabled when there is text to call, or when the field is empty but a last number exists to
	 * fill in.
	 */
	private boolean isCallBtnClickable() {
		return (mDigits.length() != 0
				|| !TextUtils.isEmpty(mLastSuccessNumber)) ? true : false;
	}

	/**
	 * Sends a key-down straight to the field's key listener, so on-screen keys share
	 * RingOutKeyListener.onKeyDown with hardware keys.
	 */
	private void injectKeyEvent(int keyCode) {
		mDigits.getKeyListener().onKeyDown(
				mDigits,
				mDigits.getEditableText(),
				keyCode,
				new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/**
	 * Plays nothing when key tones are off, the generator was released on pause, or the ringer is
	 * silent or on vibrate.
	 */
	private void playTone(View view, int tone, int duration) {
		if (!mKeyTonesEnabled || mToneGenerator == null) {
			return;
		}

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
				|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}
		mToneGenerator.playTone(tone, duration);
	}

	/**
	 * Opens the contact selector with type 3 and the current caller ID, from the bar's tag when
	 * the bar exists, otherwise from the provider; its result returns as request 100.
	 */
	private void selectContactCall() {
		Intent intent = new Intent("com.ringcentralapp.android.intent.action.LIST_CONTACTS");
		intent.putExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", 3);
		String callerID;
		if (currentCallerId != null) {
			callerID = currentCallerId.getTag().toString();
		} else {
			callerID = RCMProviderHelper.getCallerID(this);
		}
		intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", callerID);
		intent.setClass(this, ContactSelectorActivity.class);
		startActivityForResult(intent, 100);
	}

	public void onVoipIndicatorClicked() {
		int messageId;
		// Status 1 has its own message; any other status shows the blocking message, with a
		// separate text for tablets without a local dialer.
		if (mVoipStatus == 1) {
			messageId = R.string.voip_unavailable_content;
		} else {
			if (ActivityUtils.isTablet() && !NetworkUtils.HasLocalDialer(this)) {
				messageId = R.string.voip_unavailable_content_blocking_tablet;
			} else {
				messageId = R.string.voip_unavailable_content_blocking;
			}
		}

		RcAlertDialog.getBuilder(this)
				.setTitle(R.string.voip_unavailable_title)
				.setMessage(messageId)
				.setIcon(R.drawable.symbol_exclamation)
				.setPositiveButton(R.string.dialog_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						})
				.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Like the contact selector, the favorites and recent-calls selectors receive the current
	 * caller ID and report back with request code 100.
	 */
	public void onFavoriteButtonClicked() {
		Intent intent = new Intent("com.ringcentralapp.android.intent.action.LIST_FAVORITES");
		String callerID;
		if (currentCallerId != null) {
			callerID = currentCallerId.getTag().toString();
		} else {
			callerID = RCMProviderHelper.getCallerID(this);
		}
		intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", callerID);
		intent.setClass(this, FavoritesSelectorActivity.class);
		startActivityForResult(intent, 100);
	}

	public void onRecentButtonClicked() {
		Intent intent = new Intent();
		String callerID;
		if (currentCallerId != null) {
			callerID = currentCallerId.getTag().toString();
		} else {
			callerID = RCMProviderHelper.getCallerID(this);
		}
		intent.putExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", callerID);
		intent.setClass(this, CallLogSelectorActivity.class);
		startActivityForResult(intent, 100);
	}

	public void onContactButtonClicked() {
		// Haptic feedback, then the selector start; any error is logged so a failed start leaves
		// the screen usable.
		mRoHeader.performHapticFeedback(300);
		MktLog.i(TAG, "User pressed select contact btn");
		try {
			selectContactCall();
		} catch (Throwable error) {
			MktLog.e(TAG, "selectContactCall() error: " + error.getMessage(), error);
		}
	}

	private DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// With an empty field the list holds only Paste, so any row pastes; otherwise index 0
			// copies, 1 cuts and 2 pastes, following buildListForSimpleAdapter.
			if (mDigits.length() == 0) {
				pasteItemClicked();
			} else {
				switch (which) {

				case 0:
					MktLog.i(TAG, "User pressed Copy context menu");
					// Only the number characters are copied, so formatting never reaches the
					// clipboard.
					mClipboardManager.setText(PhoneNumberFormatter.trimNonNumberSymbols(mDigits.getText().toString()));
					break;

				case 1:
					MktLog.i(TAG, "User pressed Cut context menu");
					mClipboardManager.setText(PhoneNumberFormatter.trimNonNumberSymbols(mDigits.getText().toString()));
					mDigits.getEditableText().clear();
					break;

				case 2:
					pasteItemClicked();
					break;
				}
			}
			dialog.dismiss();
		}
	};

	/**
	 * One Toast is reused and updated so a new message replaces the old one; below API level 14
	 * the old one is cancelled before showing again.
	 */
	private void showToast(String message, int duration) {
		if (mToast == null) {
			mToast = Toast.makeText(this, message, duration);
		} else {
			mToast.setText(message);
			mToast.setDuration(duration);
		}
		if (Compatibility.getApiLevel() < 14) {
			mToast.cancel();
		}
		mToast.show();
	}

	private class RingoutBroadcastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			MktLog.e(TAG, "mBroadcastReceiver.onReceive: action " + action);
			// Only the configuration action is told apart; every other registered action, VoIP or
			// SIP registration, calling changes, VoIP configuration or connectivity, just
			// refreshes the VoIP indicator.
			if (action.equals("com.ringcentralapp.android.intent.action.ACTION_CONFIGURATION_CHANGED")) {
				MktLog.i(TAG, "mBroadcastReceiver.onReceive(ACTION_CONFIGURATION_CHANGED)...");
				final Configuration config = intent.getParcelableExtra(
						"com.ringcentralapp.android.intent.extra.NEW_CONFIG");
				configurationChanged(config);
			} else {
				setVoipIndicator();
			}
		}
	}

	private class RingOutKeyListener extends NumberKeyListener {
		private RingOutKeyListener() {
			super();
		}

		/**
		 * 0 is InputType.TYPE_NULL, so no soft keyboard type is requested for the field.
		 */
		public int getInputType() {
			return 0;
		}

		protected char[] getAcceptedChars() {
			return DIAL_CHARS;
		}

		/**
		 * Always returns true, so every key is treated as handled here.
		 */
		public boolean onKeyDown(View viewIn, Editable content, int keyCode,
				KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_CALL:
				FlurryTypes.onEvent("Show Keypad", "Entries",
						"Tap Call Icon in Tool Bar");
				// Ignored while a call is active; a non-empty field is dialled, an empty one is
				// filled with the last called number.
				if (!mCallActive) {
					if (mDigits.length() != 0) {
						String number = mDigits.getText().toString();
						if (BUILD.TRACES_TO_LOGCAT_ENABLED) {
							MktLog.i(TAG, "Start RO Agent: " + number);
						}
						String callerID;
						if (currentCallerId != null) {
							callerID = currentCallerId.getTag().toString();
						} else {
							callerID = RCMProviderHelper.getCallerID(RingOut.this);
						}
						// An expired caller ID stops the call and shows an alert whose message
						// depends on how many caller IDs exist; pressing OK refreshes the phone
						// numbers when the REST API is enabled.
						if (RCMProviderHelper.checkIsCallerIDExpired(
								RingOut.this, callerID)) {
							RcAlertDialog.getBuilder(RingOut.this)
									.setTitle(
											R.string.ringout_alert_title_invalid_callerID)
									.setMessage(
											isContainMultipleCallerIDs ? R.string.ringout_alert_msg_invalid_callerID_multiple
													: R.string.ringout_alert_msg_invalid_callerID_one)
									.setIcon(R.drawable.symbol_exclamation)
									.setPositiveButton(
											R.string.contact_custom_label_ok_btn,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
													if (UserInfo.isRestApiEnabled(RingOut.this))
														PhoneNumbers.refreshPhoneNumbers(RingOut.this);
												}
											}).show();
							break;
						}
						if (!TextUtils.isEmpty(mActivityFrom)) {
							mRingOutAgent.setActivityFrom(mActivityFrom);
						}
						// The agent's return value becomes mCallActive, so a call that did not
						// start leaves the call key usable.
						mCallActive = mRingOutAgent.call(number, null,
								callerID);
					} else {
						mLastSuccessNumber = RCMProviderHelper.getLastCallNumber(RingOut.this);
						mDigits.setText(mLastSuccessNumber);
						mDigits.setSelection(mDigits.length());
					}
				}

				break;
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;

			case KeyEvent.KEYCODE_DEL: {
				Editable text = mDigits.getEditableText();
				int i;
				// remove the last dial character together with any formatting after it
				search:
				for (i = text.length() - 1; i >= 0; i--) {
					for (char ch : DIAL_CHARS) {
						if (text.charAt(i) == ch) {
							text.delete(i, text.length());
							break search;
						}
					}
				}

				// No dial character found means only formatting remained, so the field is cleared.
				if (i < 0) {
					text.clear();
				} else {
					mDigits.setText(mFormatter.getFormatted(text.toString()));
					mDigits.setSelection(mDigits.length());
				}
				break;
			}
			default:
				// The parent listener inserts the key's character when it is in DIAL_CHARS, then
				// the whole text is formatted again and the cursor moved to the end.
				super.onKeyDown(viewIn, content, keyCode, event);
				mDigits.setText(mFormatter.getFormatted(mDigits.getText().toString()));
				mDigits.setSelection(mDigits.length());
				break;
			}
			return true;
		}

	}

	/**
	 * The tag always holds the raw caller ID used for calls; the text shows the blocked label for
	 * "anonymous" and the locally formatted number otherwise.
	 */
	private void showCallerID() {
		final String currentCallerID = RCMProviderHelper.getCallerID(this);
		if (TextUtils.equals(currentCallerID, "anonymous")) {
			currentCallerId.setTag(currentCallerID);
			currentCallerId.setText(getResources().getString(
					R.string.caller_id_blocked_text));
		} else {
			currentCallerId.setTag(currentCallerID);
			currentCallerId.setText(new ContactPhoneNumber(currentCallerID)
					.getLocalCanonical());
		}
	}

	/**
	 * Created with a Handler on the main thread, so onChange may touch the views directly.
	 */
	private class CallerIDObserver extends ContentObserver {
		public CallerIDObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Bar visibility is recomputed with the same rule as buildLayout whenever the
			// caller-ID list changes.
			isContainMultipleCallerIDs = RCMProviderHelper
					.isContainMultipleCallerIDs(RingOut.this);
			if (isContainMultipleCallerIDs
					&& UserInfo.isVoipCallingAllowed(RingOut.this)) {
				callerIdLayout.setVisibility(View.VISIBLE);
			} else
				callerIdLayout.setVisibility(View.GONE);

			MktLog.e(TAG, "CallerIDObserver() the data changed. ");
			String mCallerID = getScreenCallerID();
			// The displayed caller ID is refreshed only when the one on screen has expired; the
			// bar views are looked up first if they were never set up.
			if (RCMProviderHelper.checkIsCallerIDExpired(RingOut.this,
					mCallerID)) {
				if (currentCallerId == null) {
					setChooseNumberBar();
				}
				MktLog.e(TAG, "CallerIDObserver() the selected caller id changed. ");
				showCallerID();
			}
		}
	}

	private FinishRingOutActivityReceiver mFinishRingout;

	private class FinishRingOutActivityReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}

	/**
	 * Returns the raw caller ID from the bar's tag only when the bar exists and shows text;
	 * otherwise, or on any error, returns null.
	 */
	private String getScreenCallerID() {
		String mCallerID = null;
		try {
			if (currentCallerId != null
					&& !TextUtils.isEmpty(currentCallerId.getText())) {
				mCallerID = currentCallerId.getTag().toString();
			}
		} catch (Exception e) {
			MktLog.e(TAG, "getScreenCallerID(): Error opening", e);
		}
		return mCallerID;
	}

	/**
	 * Lets other code set the shared flag that onResume reads before reloading the caller ID.
	 */
	public static void setIsNeedShowBeforeSelected(boolean isNeed) {
		isNeedShowBeforeSelected = isNeed;
	}

	/**
	 * Looks up the caller-ID views and makes the whole bar open CallerIDDialog, which receives the
	 * text view showing the current caller ID.
	 */
	private void setChooseNumberBar() {
		currentCallerId = (TextView) findViewById(R.id.caller_id_content);
		chooseCallerId = (ImageButton) findViewById(R.id.choose_caller_id);

		RelativeLayout caller_id_layout = (RelativeLayout) findViewById(R.id.caller_id_layout);
		caller_id_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final CallerIDDialog dialog = new CallerIDDialog(RingOut.this,
						true, false, currentCallerId);
				// The dismiss listener only forwards to the dialog's own onDismiss.
				dialog.setOnDismiss(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						dialog.onDismiss(arg0);
					}
				});

				dialog.setCanceledOnTouchOutSide();
				dialog.show();
			}
		});
	}

}
