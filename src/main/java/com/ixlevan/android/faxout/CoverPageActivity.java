/*
 * Screen for choosing a fax cover page and writing a note, which are returned to the caller.
 * onCreate builds the views and reads the starting index and note from the intent, then creates
 * the picker dialog. That order matters because getIntentData loads mCoverPageConfig, which the
 * dialog reads. Tapping the cover-page panel opens the dialog with the current index checked. A
 * pick updates the name and image, and index 0 hides the preview and note. The right header button
 * validates and returns the index and note. The left button and hardware back cancel.
 */
package com.ixlevan.android.faxout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

public class CoverPageActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons{

	/**
	 * Loaded in getIntentData and passed to the dialog, so both use the same row order.
	 */
	private CoverPageConfig mCoverPageConfig;
	/**
	 * Row index into the config; it stays 0, meaning no cover page, when the intent lacks the
	 * index extra.
	 */
	private int mCoverPageIndex;

	private ViewGroup mCoverPagePanel;
	private TextView mTxtPageName;
	private ImageView mImageView;
	private FaxCoverPageDialog mDialog;

	private ViewGroup mPreviewPanel;
	private EditText mEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildLayout();
		getIntentData(getIntent());
		// Must run after getIntentData because the dialog reads names from mCoverPageConfig.
		initDialog();
	}
	
	@Override
	public  void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
		super.onBackPressed();
	}

	private void buildLayout() {
		setContentView(R.layout.fax_cover_page_content);
		HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
		header.setButtonsClickCallback(this);
		mCoverPagePanel = (ViewGroup) findViewById(R.id.cover_page_panel);
		mCoverPagePanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyboard();
				mDialog.show(mCoverPageIndex);
			}

		});
		mPreviewPanel = (ViewGroup) findViewById(R.id.preview_panel);
		mPreviewPanel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideKeyboard();
				}
				// Returning false lets the touch continue to normal handling after the keyboard is
				// hidden.
				return false;
			}

		});
		mImageView = (ImageView) findViewById(R.id.imageview_cover_page);
		mTxtPageName = (TextView) findViewById(R.id.txt_cover_page_name);
		mEditText = (EditText) findViewById(R.id.edittext_note);

		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard();
				}
			}

		});
		mEditText.addTextChangedListener(new TextWatcher() {
			// Set only when the text was empty before an edit, so only the first character typed
			// into an empty field is capitalized.
			boolean needCapitalize;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (TextUtils.isEmpty(s)) {
					needCapitalize = true;
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !TextUtils.isEmpty(s.toString())
						&& needCapitalize) {
					char first = s.charAt(0);
					if (Character.isLowerCase(first)) {
						char upper = Character.toUpperCase(first);
						// Typing "h" into an empty field yields "H". The setText call re-enters
						// this watcher, but the first character is no longer lowercase, so it does
						// not loop. The selection is moved to the end because setText resets it.
						mEditText.setText(s.replace(0, 1,String.valueOf(upper)));
						Selection.setSelection(mEditText.getText(), mEditText.getText().length());
					}
					// Cleared even when the first character is not lowercase, such as a digit, so
					// later edits are left alone.
					needCapitalize = false;
				}
			}

		});
	}

	private void getIntentData(Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		mCoverPageConfig = CoverPageConfig.getCoverPageConfig(this);
		if (intent
				.hasExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX")) {
			mCoverPageIndex = intent
					.getIntExtra(
							"com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX",
							mCoverPageConfig
									.getDefaultPage());
		}
		if (intent
				.hasExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE")) {
			mEditText
					.setText(intent
							.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE"));
		}
		// An index past the end falls back to the default page; for example, 20 against the 14
		// English rows becomes 7.
		if (mCoverPageIndex >= mCoverPageConfig.getCount()) {
			mCoverPageIndex = mCoverPageConfig.getDefaultPage();
		}
		
		// Only index 0 hides these views; any other index leaves them as laid out.
		if (mCoverPageIndex == 0) {
			mPreviewPanel.setVisibility(View.GONE);
			mEditText.setVisibility(View.GONE);
		}
	
		mTxtPageName.setText(mCoverPageConfig.getName(this, mCoverPageIndex));
		mImageView.setImageDrawable(mCoverPageConfig.getDrawable(this,
				mCoverPageIndex));
	}

	private void initDialog() {
		mDialog = new FaxCoverPageDialog(this, mCoverPageConfig);
		mDialog.setOnClickItemListener(new FaxCoverPageDialog.OnClickItemListener() {

			@Override
			public void onClickItem(int coverPageIndex) {
				// The dialog reports the list position, which equals the config row index.
				mCoverPageIndex = coverPageIndex;
				mTxtPageName.setText(mCoverPageConfig.getName(
								CoverPageActivity.this, mCoverPageIndex));
				mImageView.setImageDrawable(mCoverPageConfig.getDrawable(
						CoverPageActivity.this, mCoverPageIndex));
				if (coverPageIndex == 0) {
					mPreviewPanel.setVisibility(View.GONE);
					mEditText.setVisibility(View.GONE);
				} else {
					mPreviewPanel.setVisibility(View.VISIBLE);
					mEditText.setVisibility(View.VISIBLE);
				}
				mDialog.dismiss();
			}

		});
	}

	private void cancel() {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	private void save() {
		// Despite its name, invalidateSave returns true when the note is acceptable.
		if (invalidateSave()) {
			Intent intent = new Intent();
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_INDEX",
					mCoverPageIndex);
			intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_FAX_COVER_PAGE_NOTE",
					mEditText.getText().toString());
			// The caller receives RESULT_FIRST_USER, not RESULT_OK, for a saved selection.
			setResult(RESULT_FIRST_USER, intent);
			finish();
		}
	}

	/**
	 * Check edittext is validate or not
	 * 
	 * @return true, it is validate
	 */
	private boolean invalidateSave() {
		Editable editable = mEditText.getText();
		// An empty note always passes.
		if (!TextUtils.isEmpty(editable)) {
			if (mCoverPageIndex == 0) {
				// With no cover page, any note is cleared, so an empty note is returned.
				mEditText.setText("");
			} else {
				// A note of 1025 characters is rejected; a note of exactly 1024 passes.
				if (editable.length() > 1024) {
					showAlertDialog(R.string.cover_page_length_limit_title,
							R.string.cover_page_length_limit_content);
					return false;
				}

				for (int i = 0; i < editable.length(); i++) {
					char ch = editable.charAt(i);
					// Any character at 127 or above, such as 'é' (233), shows the alert and blocks
					// saving.
					if (ch >= 127 || ch < 0) {
						showAlertDialog(R.string.cover_page_invalid_char_title,
								R.string.cover_page_invalid_char_content);
						return false;
					}
				}
			}
		}
		return true;
	}

	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (inputMethodManager != null && getCurrentFocus() != null) {
			try{
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), 0);
				mEditText.clearFocus();
			}catch (Throwable e) {
				// Keyboard-hiding failures are only logged.
				MktLog.e("[RC]CoverPageActivity", "hideKeyboard() : " + e.toString());
			}
		}
		
	}

	private void showAlertDialog(int titleStringID, int contentStringID) {
		AlertDialog.Builder builder = RcAlertDialog.getBuilder(this);
		builder.setTitle(titleStringID)
				.setIcon(R.drawable.symbol_exclamation)
				.setMessage(contentStringID)
				.setPositiveButton(R.string.dialog_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRightButtonClicked() {
		save();
		
	}

	@Override
	public void onLeftButtonClicked() {
		// Records the dismissal as a header back action; hardware back records HARDWARE_BACK in
		// onBackPressed.
		addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
		cancel();
		
	}

	@Override
	public void onMenuButtonClicked() {
		
	}
}
