/*
 * Row of four image buttons, a VoIP indicator plus favorites, recent and contacts shortcuts, each
 * forwarding its click to one RingOutHeaderButtons callback. The three shortcut clicks are also
 * logged as analytics events before the callback runs.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixlevan.android.statistics.FlurryTypes;
import com.ringcentralapp.android.R;

public class RingOutHeaderViewBase extends LinearLayout implements
		View.OnClickListener {
	private ImageButton mVoipIndicator;
	private ImageButton mFavoriteBtn;
	private ImageButton mRecentBtn;
	private ImageButton mContactBtn;
	View mView = null;
	private RingOutHeaderButtons mRhbc;

	public RingOutHeaderViewBase(Context c) {
		super(c);
		init(c);
	}

	public RingOutHeaderViewBase(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c);
	}

	/**
	 * An override must still set mView and inflate a layout containing the four button ids that
	 * init looks up.
	 */
	protected void initInflate(Context c) {
		mView = View.inflate(c, R.layout.ring_out_header, this);
	}

	private void init(Context c) {
		initInflate(c);
		mVoipIndicator = (ImageButton) mView.findViewById(R.id.btnVoipImage);
		mFavoriteBtn = (ImageButton) mView.findViewById(R.id.btnFavoriteImage);
		mRecentBtn = (ImageButton) mView.findViewById(R.id.btnRecentImage);
		mContactBtn = (ImageButton) mView.findViewById(R.id.btnContactImage);
		mVoipIndicator.setOnClickListener(this);
		mFavoriteBtn.setOnClickListener(this);
		mRecentBtn.setOnClickListener(this);
		mContactBtn.setOnClickListener(this);
	}
	
	public void setButtonsClickCallback(RingOutHeaderButtons _hbc) {
		mRhbc = _hbc;
	}

	/**
	 * Codes 100, 200 and 300 pick the favorites, recent and contacts button for a long-press
	 * haptic; any other value does nothing.
	 */
	public void setPerformHapticFeedback(int flag){
		switch(flag){
			case 100:
				mFavoriteBtn.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				break;
			case 200:
				mRecentBtn.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				break;
			case 300:
				mContactBtn.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// mRhbc is called without a null check, so setButtonsClickCallback must run before the
		// buttons can be clicked. The VoIP indicator click is forwarded without an analytics
		// event.
		switch (v.getId()) {
		case R.id.btnVoipImage:
			mRhbc.onVoipIndicatorClicked();
			break;
		case R.id.btnFavoriteImage:
			FlurryTypes.onEvent("Shortcut Button in Keypad",
					"Buttons",
					"Favorites Button");
			mRhbc.onFavoriteButtonClicked();
			break;
		case R.id.btnRecentImage:
			FlurryTypes.onEvent("Shortcut Button in Keypad",
					"Buttons",
					"Call Log Button");
			mRhbc.onRecentButtonClicked();
			break;
		case R.id.btnContactImage:
			FlurryTypes.onEvent("Shortcut Button in Keypad",
					"Buttons",
					"Contacts Button");
			mRhbc.onContactButtonClicked();
			break;
		}
	}
	
	public interface RingOutHeaderButtons {
		public void onVoipIndicatorClicked();
		public void onFavoriteButtonClicked();
		public void onRecentButtonClicked();
		public void onContactButtonClicked();
	}
}
