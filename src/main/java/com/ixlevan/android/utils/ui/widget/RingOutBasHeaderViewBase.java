/*
 * Header bar with a title, optional left and right buttons in text or image form, and an optional
 * menu button, all set up from layout attributes and routed to one HeaderButtons callback. It can
 * also swap the title for a send-progress strip. newSendingCustomMessage starts a Timer whose
 * tasks post what=1 messages to timeHandler, which advances mCount on the handler's thread. The
 * count is held at 95 until endSendingMessage swaps in a faster timer, and once it passes 100
 * finishSendingMessage restores the title and notifies OnFinishSendListener. mCount, isEndSending
 * and mTimer are the state these calls share.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.utils.DensityUtils;
import com.ringcentralapp.android.R;

import java.util.Timer;

public class RingOutBasHeaderViewBase extends LinearLayout implements
		View.OnClickListener {
	private String leftButton = null;
	private String rightButton = null;
	private boolean isShowMenuButton = false;
	private Button btnRight = null;
	private ImageButton btnLeft = null;
	private ImageButton btnRightImg = null;
	private ImageButton btnLeftImg = null;
	private TopMenuButton topMenuButton = null;
	private TextView hdr = null;
	private String header = "";
	private HeaderButtons hbc = null;
	private Drawable rightButtonDrawable = null;
	private Drawable leftButtonDrawable = null;
	View mView = null;
	private ProgressBar progressBar;
	private Timer mTimer;
	private int mCount;
	private RelativeLayout progressLayout;
	private boolean isEndSending;

	/**
	 * Created without a Looper, so it runs on the thread that constructs the view, and mCount and
	 * the bar are only changed there. Each what=1 adds 5: from 0 the count reaches 95 after 19
	 * ticks (about 1.9 s at 100 ms) and is held at 95 until isEndSending is set. It then goes 95
	 * to 100 to 105, and 105 > 100 triggers the finish.
	 */
	Handler timeHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mCount += 5;
				if (mCount >= 95 && !isEndSending) {
					mCount = 95;
				}
				if (mCount > 100) { // 处理完成
					finishSendingMessage();
				}
				// After a finish, finishSendingMessage has already reset mCount to 0, so the bar
				// is left empty rather than at 105.
				progressBar.setProgress(mCount);
				break;
			case 0:
				mCount = 0;
				progressBar.setProgress(mCount);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private OnFinishSendListener onFinishSendListener;

	/**
	 * Sets mView. init calls this first and inflates the header itself only if mView is still null
	 * afterwards.
	 */
	protected void initInflate(Context context) {
		mView = View.inflate(context, R.layout.header, this);
	}

	public RingOutBasHeaderViewBase(Context c) {
		super(c);
	}

	public RingOutBasHeaderViewBase(Context c, AttributeSet attrs) {
		super(c, attrs);
		init(c, attrs);
	}

	private void init(Context c, AttributeSet attrs) {
		initInflate(c);
		if (null == mView) {
			mView = View.inflate(c, R.layout.header, this);
		}
		btnLeft = (ImageButton) mView.findViewById(R.id.btnTopLeft);
		btnRight = (Button) mView.findViewById(R.id.btnTopRight);
		topMenuButton = (TopMenuButton) mView.findViewById(R.id.menu_button);
		hdr = (TextView) mView.findViewById(R.id.title);
		progressLayout = (RelativeLayout) mView
				.findViewById(R.id.text_message_send_title);
		progressBar = (ProgressBar) mView.findViewById(R.id.send_progressBar);

		btnRightImg = (ImageButton) mView.findViewById(R.id.btnTopRightImage);
		btnLeftImg = (ImageButton) mView.findViewById(R.id.btnTopLeftImage);

		// The code reads these HeaderBar indices: 0 title, 1 right text, 2 left (checked only for
		// presence), 3 left drawable, 4 right drawable, 5 menu flag.
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				com.ixlevan.android.R.styleable.HeaderBar);
		header = a.getString(0);
		leftButton = a.getString(2);
		rightButton = a.getString(1);
		isShowMenuButton = a.getBoolean(5, false);
		rightButtonDrawable = a.getDrawable(4);
		leftButtonDrawable = a.getDrawable(3);
		a.recycle();

		if (rightButton != null) {
			btnRight.setText(rightButton);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setOnClickListener(this);
		}
		if (leftButton != null) {
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setOnClickListener(this);
		}

		if (header != null) {
			hdr.setText(header);
		}
		// This runs after the text checks, so a drawable wins: the text button is hidden and the
		// image button takes the clicks.
		if (rightButtonDrawable != null) {
			btnRight.setVisibility(View.GONE);
			btnRightImg.setVisibility(View.VISIBLE);
			btnRightImg.setImageDrawable(rightButtonDrawable);
			btnRightImg.setOnClickListener(this);
		}
		if (leftButtonDrawable != null) {
			btnLeft.setVisibility(View.GONE);
			btnLeftImg.setVisibility(View.VISIBLE);
			btnLeftImg.setImageDrawable(leftButtonDrawable);
			btnLeftImg.setOnClickListener(this);
		}

		// The menu flag overrides both left variants, hiding them whatever the earlier steps
		// showed.
		if (isShowMenuButton) {
			btnLeft.setVisibility(View.GONE);
			btnLeftImg.setVisibility(View.GONE);
			topMenuButton.setVisibility(View.VISIBLE);
			topMenuButton
					.setOnClickListener(new TopMenuButton.OnTopMenuButtonClickCallBack() {
						@Override
						public void onClick() {
							if (hbc != null)
								hbc.onMenuButtonClicked();
						}
					});
		}
	}

	/**
	 * Acts only on a real change, so redundant calls cause no redraw.
	 */
	public void setRightEnabled(boolean isEnabled) {
		if (btnRight.isEnabled() != isEnabled) {
			btnRight.setEnabled(isEnabled);
			titleInvalidate();
		}
	}

	public void setRightImageBtnEnabled(boolean isEnabled) {
		if (btnRightImg.isEnabled() != isEnabled) {
			btnRightImg.setEnabled(isEnabled);
		}
	}

	public void setTitleMinWidth(Activity activity) {
		// 将标题文字设置完整显示，即将左右按钮的压住的宽度也用上
		btnRight.setVisibility(View.GONE);
		btnRightImg.setVisibility(View.GONE);
		// Reserves room for two header buttons. With a 1080 px screen and a 150 px button
		// dimension, the title's minimum width is 1080 - 300 = 780 px.
		float headerBtnDimen = activity.getResources().getDimension(
				R.dimen.header_btn_width);
		int headerBtnWidth = (int) headerBtnDimen;

		DisplayMetrics matric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(matric);
		int screen_width = matric.widthPixels;
		hdr.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT));
		hdr.setMinWidth(screen_width - headerBtnWidth * 2);
	}

	/**
	 * The click listener follows the visibility: it is attached only when the button ends up
	 * VISIBLE and cleared for INVISIBLE or GONE, so a hidden button cannot fire a callback. The
	 * image and left setters below work the same way.
	 */
	public void setRightVisibility(int visibility) {
		btnRight.setVisibility(visibility);
		if (btnRight.getVisibility() == View.VISIBLE) {
			btnRight.setOnClickListener(this);
		} else {
			btnRight.setOnClickListener(null);
		}
	}

	public void setRightImageVisibility(int visibility) {
		btnRightImg.setVisibility(visibility);
		if (btnRightImg.getVisibility() == View.VISIBLE) {
			btnRightImg.setOnClickListener(this);
		} else {
			btnRightImg.setOnClickListener(null);
		}
	}

	public void setRightImageRes(int resId) {
		btnRightImg.setImageDrawable(getContext().getResources().getDrawable(
				resId));
	}

	public void setLeftEnabled(boolean isEnabled) {
		if (btnLeft.isEnabled() != isEnabled) {
			btnLeft.setEnabled(isEnabled);
			titleInvalidate();
		}
	}

	public void setLeftVisibility(int visibility) {
		btnLeft.setVisibility(visibility);
		if (btnLeft.getVisibility() == View.VISIBLE) {
			btnLeft.setOnClickListener(this);
		} else {
			btnLeft.setOnClickListener(null);
		}
	}

	/**
	 * Installs the menu callback when the button is made visible, but leaves it in place when
	 * hidden. The callback reads hbc at click time, so a later setButtonsClickCallback still takes
	 * effect.
	 */
	public void setMenuButtonVisibility(int visibility) {
		topMenuButton.setVisibility(visibility);
		if (topMenuButton.getVisibility() == View.VISIBLE) {
			topMenuButton
					.setOnClickListener(new TopMenuButton.OnTopMenuButtonClickCallBack() {
						@Override
						public void onClick() {
							if (hbc != null)
								hbc.onMenuButtonClicked();
						}
					});
		}
	}

	public void setButtonsClickCallback(HeaderButtons _hbc) {
		hbc = _hbc;
	}

	/**
	 * Text and image variants of each side share one callback, and clicks are dropped while no
	 * HeaderButtons is set. The menu button does not come through here; it uses its own callback.
	 */
	public void onClick(View v) {
		if (hbc != null)
			switch (v.getId()) {
			case R.id.btnTopLeft:
			case R.id.btnTopLeftImage:
				hbc.onLeftButtonClicked();
				break;
			case R.id.btnTopRight:
			case R.id.btnTopRightImage:
				hbc.onRightButtonClicked();
				break;
			}
	}

	public void setText(int resId) {
		hdr.setText(resId);
	}

	public void setNameText(String name) {
		hdr.setText(name);
	}

	public void setLeftText(int resId) {
	}

	public void setRightText(int resId) {
		btnRight.setText(resId);
	}

	public interface HeaderButtons {
		public void onLeftButtonClicked();

		public void onRightButtonClicked();

		public void onMenuButtonClicked();
	}

	/**
	 * Resets mCount and isEndSending before notifying the listener, so the listener sees an idle
	 * header and can start another send.
	 */
	private void finishSendingMessage() {
		cancelTimer();
		// 对控件清零，复原控件的正确位置
		hdr.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.GONE);
		mCount = 0;
		isEndSending = false;
		onFinishSendListener.onFinishSend();
	}

	public void setOnFinishSendListener(OnFinishSendListener listener) {
		onFinishSendListener = listener;
	}

	public interface OnFinishSendListener {
		public void onFinishSend();
	}

	/**
	 * Redraws the title only when Compatibility.isCompatibleWith(14) is true; otherwise enabling
	 * or disabling a button causes no extra redraw.
	 */
	private void titleInvalidate() {
		if (hdr != null && Compatibility.isCompatibleWith(14)) {
			hdr.invalidate();
		}
	}

	/**
	 * Hands the reply to the incoming call screen, which sends it, and shows the send-progress strip
	 * in place of the title from zero; it climbs to 95 and waits there until endSendingMessage.
	 */
	public void newSendingCustomMessage(Context context, String message) {
		context.sendBroadcast(new Intent("com.android.action.ACTION_SEND_REPLY_MESSAGE")
				.setPackage(context.getPackageName())
				.putExtra("voip_reply_message_content", message));
		// Cancelling first makes a repeated send restart from 0 instead of running two timers that
		// each add 5.
		cancelTimer();
		mCount = 0;
		isEndSending = false;
		progressBar.setProgress(0);
		hdr.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);
		mTimer = new Timer();
		mTimer.schedule(new ProgressTimerTask(this), 0, 100);
	}

	/**
	 * Lets the progress run on past 95, faster, so that it finishes and onFinishSend is called.
	 */
	public void endSendingMessage() {
		isEndSending = true;
		// With no timer running, only the flag is set, and the next newSendingCustomMessage clears
		// it. Otherwise the 100 ms timer is replaced by a 20 ms one, so the last two steps (95 to
		// 100 to 105) arrive about 20 ms apart.
		if (mTimer != null) {
			cancelTimer();
			mTimer = new Timer();
			mTimer.schedule(new SecondProgressTimerTask(this), 0, 20);
		}
	}

	public boolean isEndSending() {
		return isEndSending;
	}

	/** Stops the progress and shows the title again, without calling onFinishSend. */
	public void hideProgress() {
		cancelTimer();
		mCount = 0;
		isEndSending = false;
		progressLayout.setVisibility(View.GONE);
		hdr.setVisibility(View.VISIBLE);
	}

	/**
	 * mTimer is nulled after cancelling because endSendingMessage takes null to mean no send is in
	 * progress.
	 */
	public void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
}
