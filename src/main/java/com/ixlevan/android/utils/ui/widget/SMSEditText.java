/*
 * EditText for SMS text that checks clipboard pastes against a 160-character limit and shows a
 * toast when a paste reaches or passes it. It also moves the cursor to the end whenever it gains
 * focus.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import com.lorsatec.android.utils.Compatibility;
import com.ringcentralapp.android.R;

public class SMSEditText extends EditText {
	private Context mContext;
	private boolean isShowToast;

	private Toast mToast;

	public SMSEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		mToast = Toast.makeText(mContext, R.string.toast_of_paste,
				Toast.LENGTH_SHORT);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// isShowToast is cleared on every paste and set only when the paste overflows, so callers
		// can read it just afterwards. At exactly 160 characters the paste is refused. At 150 with
		// a 20-character clip the total is 170: the toast shows and the paste still goes through.
		if (id == android.R.id.paste) {
			isShowToast = false;
			ClipboardManager cm = (ClipboardManager) mContext
					.getSystemService(Context.CLIPBOARD_SERVICE);

			CharSequence sequence = cm.getText();
			// An empty clipboard ends the paste with false.
			if(sequence == null)
				return false;
			String pasteString = sequence.toString();

			int total = getText().length() + pasteString.length();
			if (getText().length() == 160) {
				showToast();

				return false;
			}

			if (total > 160) {
				showToast();
				isShowToast = true;
			}
		}

		return super.onTextContextMenuItem(id);
	}

	public boolean isShowToast() {
		return isShowToast;
	}

	public void setIsShowToast(boolean isShowToast) {
		this.isShowToast = isShowToast;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			setSelection(getText().length());
		}
	}

	private void showToast() {
		// Below API level 14 the shared toast is cancelled before show; from 14 on it is shown
		// directly.
		if (Compatibility.getApiLevel() < 14) {
			mToast.cancel();
		}
		mToast.show();
	}
}
