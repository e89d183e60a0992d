/*
 * Provides a dial keypad layout whose twelve buttons each type a digit, send DTMF to active calls
 * and play a local tone. KeypressHandler maps each button id to its DTMF tone, key code and the
 * character sent over the call. The typed digits live in a static field, so they are shared by
 * every instance and survive detach and reattach. showDialpad creates the tone generator and
 * hideDialpad releases it, so local tones play only between those two calls.
 */
package com.ixlevan.android.voip;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixlevan.android.utils.ToneGeneratorUtils;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ringcentralapp.android.R;

public class CallDialpad extends LinearLayout implements
		View.OnClickListener {

	/**
	 * Each key press plays its local tone for 100 ms.
	 */
	private static final int TONE_LENGTH_MS = 100;
	/**
	 * Passed to ToneGeneratorUtils along with the voice-call stream.
	 */
	private static final int TONE_RELATIVE_VOLUME = 50;

	private EditText mTxtDigits;
	private ToneGeneratorUtils mToneGenerator;
	/**
	 * Null means cleared by clearDialpad, and an empty string means nothing typed yet.
	 */
	private static String mDigits;

	/**
	 * One row of the keypad table: the button view id, the ToneGenerator DTMF tone, the KeyEvent
	 * code fed to the digits field, and the character passed to sendDtmf.
	 */
	private static class KeypressHandler {
		int viewId;
		int keycodeId;
		String connectTone;
		int toneId;

		KeypressHandler(int viewId, int toneId, int keycodeId, String connectTone) {
			this.viewId = viewId;
			this.toneId = toneId;
			this.keycodeId = keycodeId;
			this.connectTone = connectTone;
		}

		static final KeypressHandler[] HANDLERS = {
				new KeypressHandler(R.id.one, ToneGenerator.TONE_DTMF_1, KeyEvent.KEYCODE_1, "1"),
				new KeypressHandler(R.id.two, ToneGenerator.TONE_DTMF_2, KeyEvent.KEYCODE_2, "2"),
				new KeypressHandler(R.id.three, ToneGenerator.TONE_DTMF_3, KeyEvent.KEYCODE_3, "3"),
				new KeypressHandler(R.id.four, ToneGenerator.TONE_DTMF_4, KeyEvent.KEYCODE_4, "4"),
				new KeypressHandler(R.id.five, ToneGenerator.TONE_DTMF_5, KeyEvent.KEYCODE_5, "5"),
				new KeypressHandler(R.id.six, ToneGenerator.TONE_DTMF_6, KeyEvent.KEYCODE_6, "6"),
				new KeypressHandler(R.id.seven, ToneGenerator.TONE_DTMF_7, KeyEvent.KEYCODE_7, "7"),
				new KeypressHandler(R.id.eight, ToneGenerator.TONE_DTMF_8, KeyEvent.KEYCODE_8, "8"),
				new KeypressHandler(R.id.nine, ToneGenerator.TONE_DTMF_9, KeyEvent.KEYCODE_9, "9"),
				new KeypressHandler(R.id.star, ToneGenerator.TONE_DTMF_S, KeyEvent.KEYCODE_STAR, "*"),
				new KeypressHandler(R.id.zero, ToneGenerator.TONE_DTMF_0, KeyEvent.KEYCODE_0, "0"),
				new KeypressHandler(R.id.pound, ToneGenerator.TONE_DTMF_P, KeyEvent.KEYCODE_POUND, "#") };

		/**
		 * Does a linear scan and returns the first entry with a matching view id, or null if the
		 * id belongs to none of the twelve buttons.
		 */
		static KeypressHandler getHandler(int viewId) {
			for (KeypressHandler h : HANDLERS) {
				if (h.viewId == viewId) {
					return h;
				}
			}
			return null;
		}
	}

	public CallDialpad(Context context) {
		super(context);
	}

	public CallDialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Every button in the table must exist in this layout at attach time, because findViewById
		// is not null-checked here.
		for (KeypressHandler h : KeypressHandler.HANDLERS) {
			findViewById(h.viewId).setOnClickListener(this);
		}
		
		mTxtDigits = ((EditText) findViewById(R.id.dialpadDigits));
		if (mTxtDigits != null) {
			mTxtDigits.setVisibility(View.VISIBLE);
			// Restores saved digits after reattach. When the digits are null or empty, it resets
			// them to "" so the next detach saves again. For example, after clearDialpad the value
			// is null, the field starts empty here, and saving resumes from then on.
			if (!TextUtils.isEmpty(mDigits)) {
				mTxtDigits.getText().append(mDigits);
			} else {
				mDigits = "";
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Saving is skipped while the digits are null, so a clearDialpad before detach keeps them
		// cleared.
		if (mDigits != null) {
			mDigits = mTxtDigits.getText().toString();
		}
		mTxtDigits = null;
		
		// Hides the pad and releases the tone generator whenever the view leaves the window.
		hideDialpad();

		// This loop null-checks each button before clearing its listener, unlike the attach loop.
		for (KeypressHandler h : KeypressHandler.HANDLERS) {
			View dialButton = findViewById(h.viewId);
			if (dialButton != null) {
				dialButton.setOnClickListener(null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		KeypressHandler h = KeypressHandler.getHandler(v.getId());
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

		// Lets the field's own key listener handle the digit as a typed key, instead of appending
		// text directly.
		if (mTxtDigits != null) {
			mTxtDigits.getKeyListener().onKeyDown(mTxtDigits,
					mTxtDigits.getEditableText(), h.keycodeId,
					new KeyEvent(KeyEvent.ACTION_DOWN, h.keycodeId));
		}

		// DTMF goes to each call that is in TALK and not on hold. For example, with two talking
		// calls where one is held, only the other receives "5".
		for (TelephonyCall call : PhoneManager.calls()) {
			if (call.state() == CallState.TALK
					&& !call.getMedia().isHold()) {
				call.getMedia().sendDtmf(h.connectTone);
			}
		}
			
		// A local tone plays only while a generator exists, between showDialpad and hideDialpad.
		if (mToneGenerator != null) {
			mToneGenerator.playTone(h.toneId, TONE_LENGTH_MS);
		}
	}
	
	

	/**
	 * Makes the pad visible and creates a tone generator on the voice-call stream at relative
	 * volume 50.
	 */
	public void showDialpad() {
		setVisibility(VISIBLE);
		mToneGenerator = new ToneGeneratorUtils(getContext(),
				AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME);
	}

	/**
	 * Destroys and nulls the generator, so later clicks skip the local tone.
	 */
	public void hideDialpad() {
		setVisibility(GONE);
		if (mToneGenerator != null) {
			mToneGenerator.destroy();
			mToneGenerator = null;
		}
	}

	/**
	 * Nulling, rather than emptying, stops the next detach from saving and makes the next attach
	 * start empty.
	 */
	public void clearDialpad() {
		mDigits = null;
	}

}
