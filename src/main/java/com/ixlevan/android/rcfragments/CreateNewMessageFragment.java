/*
 * Builds the screen for composing a new text message: a recipient field with live contact
 * suggestions, a 160-character message box and a picker for the sending number. Typed or passed-in
 * recipients are looked up on background threads against the contact search provider. The results
 * come back through mEditContactHandler, after which onRecipientsChanged decides whether the
 * recipients form a group message and updates the title, hint and tip dialog. On open the screen
 * takes recipients and text from the launching intent and, unless launched by a scheme, restores
 * the saved new-message draft. When the fragment is destroyed, exitScreen writes the draft back
 * unless a send or a cancelled waiting dialog has cleared isNeedToSave. Sending either hands a
 * special number to an external SMS app, or saves group or per-recipient drafts and opens the
 * conversation or queues the drafts for sending.
 */
package com.ixlevan.android.rcfragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewConfigurationCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.dialog.RcTipDialog;
import com.lorsatec.android.fragment.RCListFragment;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.account.PhoneNumbers;
import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.messages.DidNumberDialog;
import com.ixlevan.android.messages.MessageDraftUtils;
import com.ixlevan.android.messages.MessageItem;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.messages.MessagesProjection;
import com.ixlevan.android.messages.MessagesQuery;
import com.ixlevan.android.messages.MsgRunnable;
import com.ixlevan.android.messages.TextMessageUtils;
import com.ixlevan.android.messages.TextMessages;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCacheList;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.RCMPackageUtils;
import com.ixlevan.android.utils.RCMThreadPoolUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ixlevan.android.utils.ui.widget.InputMethodImageView;
import com.ixlevan.android.utils.ui.widget.SMSEditText;
import com.ringcentralapp.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as the title bar's click callback and as the recipient control's listener for next, delete,
 * edit click, back key and show-all events. Key and focus events from the control therefore reach
 * the same helpers that the hardware keys use.
 */
public class CreateNewMessageFragment extends RCListFragment implements
        LorsaTecTitleBar.HeaderClickListener, ExpandableEditText.OnAfterShowAllItemsListener,
        ExpandableEditText.OnBeforeHideAllItemsListener, ExpandableEditText.OnClickNextListener,
        ExpandableEditText.OnContactEditClickListener, ExpandableEditText.OnDeleteContactListener,
        ExpandableEditText.OnDispatchKeyBackListener {

	private static final String TAG = "[RC]CreateNewMessageFragment";

	/**
	 * Dialog ids passed to mActivity.showDialog and resolved in onCreateDialog; both dialogs are
	 * stored in mTipDialog.
	 */
	private final int TIP_DIALOG = 10;
	private final int WAITING_DIALOG = 11;

	/**
	 * While true, onDestroy saves the draft through exitScreen. A successful send or a cancelled
	 * waiting dialog clears it, so the sent or abandoned content is not written back as a draft.
	 */
	private boolean isNeedToSave = true;
	/**
	 * Set by the Cancel button. It makes getRecipients return an empty list and is passed to the
	 * draft save as its clear flag.
	 */
	private boolean mIsClearData = false;
	/**
	 * Twice the input padding dimension, in pixels, computed in onCreate.
	 */
	private int mTextMessageInputPadding = 0;
	private int mFootbarHeight = 0;

	private View mSearchResultLayout, msgInputArea;
	private View mPaddingTopView;
	private InputMethodManager mInputMethodManager;
	private ImageButton sendMessageButton;
	private ExpandableEditText mEditContactArea;
	private SMSEditText smsInfoEditText;
	private TextView mCharCounterView;
	private RelativeLayout fromInfoLayout;
	private TextView smsFromNumberText;
	/**
	 * Entry-point label sent to analytics and forwarded to the conversation screen;
	 * processContactsFromIntent overwrites it from the intent extra.
	 */
	private String mActivityFrom = "Tap Send Text Button in Tool Bar";
	private boolean mIsFromScheme = false;
	/**
	 * Runs on the main thread and receives the results of background work. Code 1 comes from
	 * VerifyContactRunnable with one exact-search result, code 2 from the suggestion adapter with
	 * a fuzzy-search cursor, and code 3 from VerifyContactListRunnable with a fully built
	 * recipient list.
	 */
	protected Handler mEditContactHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				MessageStruct msgStruct = (MessageStruct) msg.obj;
				ExpandableEditTextContact contact = null;
				// An exact match in the contact search takes priority; getContactFromCursor also
				// closes that cursor.
				if (msgStruct.mSearchCursor != null
						&& msgStruct.mSearchCursor.moveToFirst()) {
					contact = getContactFromCursor(msgStruct.mSearchCursor);
				} else {
					// With no match the typed text itself becomes the recipient. It is shown in
					// local canonical form when it validates as a number, and otherwise kept as
					// typed and flagged invalid.
					String contactText = msgStruct.mTextValue;

					int validateResult = MessageValidator.validateToNumber(
							mActivity, contactText, false);
					if (MessageValidator.isValid(validateResult)) {
						ContactPhoneNumber cpn = new ContactPhoneNumber(
								contactText);
						contact = new ExpandableEditTextContact(mActivity,
								cpn.getLocalCanonical(), contactText, true);
					} else {
						contact = new ExpandableEditTextContact(mActivity,
								contactText, contactText, false);
					}
				}
				addContactToControl(contact);
			}
				break;
			case 2: {
				Cursor cursor = (Cursor) msg.obj;
				// An empty or closed cursor hides the suggestion list and restores the from and
				// input rows instead of swapping the cursor into the adapter.
				if (cursor == null || cursor.isClosed()
						|| cursor.getCount() <= 0) {
					setListViewVisibility(false);
				} else {
					setListViewVisibility(true);
					mAdapter.changeCursor(cursor);
				}
			}
				break;
			case 3:
				// The waiting dialog was shown before the list lookup started. A failure to
				// dismiss it is only logged, so the recipients are still added.
				try {
					mActivity.dismissDialog(WAITING_DIALOG);
				} catch (Throwable e) {
					MktLog.d(TAG, "onDismiss waiting dialog error occured "
							+ e.toString());
				}
				@SuppressWarnings("unchecked")
				ArrayList<ExpandableEditTextContact> contactList = (ArrayList<ExpandableEditTextContact>) msg.obj;
				// Contacts are added one at a time, and the group check runs once after the whole
				// batch.
				for (ExpandableEditTextContact contact : contactList) {
					mEditContactArea.setContact(contact);
				}
				onRecipientsChanged();
				break;
			default:
				break;
			}
		}
	};
	private InputMethodImageView transparent;
	/**
	 * Tracks the keyboard as 0 for hidden and 1 for shown. It is set by showKeyboard,
	 * hideKeyboard, onContactEditClick and the layout callback on the transparent view.
	 */
	private int mIsKeyBoardShow = 0;
	/**
	 * Numbers the account may send texts from; the from row is shown only when there is more than
	 * one.
	 */
	private Collection<PhoneNumbers.PhoneNumberInfo> sms_senders;
	/**
	 * True when the restored draft had no from number. exitScreen then saves a from number only if
	 * the number dialog asks for it.
	 */
	private boolean isFromPhoneEmpty = true;
	private Dialog mTipDialog;
	private ViewGroup mHintContainer;
	private Toast mToast;
	private ContactSelectAdapter mAdapter;
	/**
	 * Lets the user pick the sending number and writes the choice into smsFromNumberText.
	 */
	private DidNumberDialog mContactDialog;
	/**
	 * Uri of the single new-message draft; it is read on open and written on exit and on send.
	 */
	private Uri draft_uri;
	/**
	 * Posts the delayed character-counter refresh; onDestroy removes its callbacks and nulls it.
	 */
	private Handler hideKeyboardHandler = new Handler();
	private long mSpendTime = 0L;
	/**
	 * Set at the end of onViewCreated, so onResume refreshes the counter only on the first resume
	 * after the view is built.
	 */
	private boolean mFromCreate = false;
	private ScrollView mToScrollView;
	private View mItemContiner;
	/**
	 * Intent used to leave the screen after sending.
	 */
	private Intent turnToIntent;
	/**
	 * Result of the last onRecipientsChanged. It decides between group and per-recipient sending
	 * and whether the multi-recipient hint may show.
	 */
	private boolean mIsGroupMessage = false;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		MktLog.i(TAG, "onAttach()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MktLog.i(TAG, "onAttach()");
		// Every new instance starts out saving its draft on destroy.
		isNeedToSave = true;
		mTextMessageInputPadding = getResources().getDimensionPixelSize(
				R.dimen.text_message_input_padding) * 2;
		mFootbarHeight = getResources().getDimensionPixelSize(
				R.dimen.footbar_height);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MktLog.i(TAG, "onCreateView()");
		return inflater.inflate(R.layout.create_new_message_fragment,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MktLog.i(TAG, "onViewCreated()");
		// The send button starts disabled; the text watchers enable it only when both the
		// recipient area and the message text are non-empty.
		mSearchResultLayout = view.findViewById(R.id.searchResult);
		mPaddingTopView = view.findViewById(R.id.paddingHead);
		sendMessageButton = (ImageButton) view.findViewById(R.id.send_sms_btn);
		sendMessageButton.setEnabled(false);
		smsInfoEditText = (SMSEditText) view
				.findViewById(R.id.message_edittext);
		mCharCounterView = (TextView) view
				.findViewById(R.id.char_counter_text_view);
		fromInfoLayout = (RelativeLayout) view
				.findViewById(R.id.from_info_layout);
		smsFromNumberText = (TextView) view.findViewById(R.id.from_number_info);
		transparent = (InputMethodImageView) view.findViewById(R.id.transparent);
		// The sender list is loaded before the default number is applied. With an empty list the
		// from text stays blank and the row stays hidden.
		sms_senders = PhoneNumbers.getInstance().getSmsSenders(mActivity);
		mContactDialog = new DidNumberDialog(mActivity, smsFromNumberText,
				false);
		mContactDialog.setCanceledOnTouchOutSide();
		fromInfoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContactDialog.show();
			}
		});
		mHintContainer = (ViewGroup) view.findViewById(R.id.hint_container);
		mToast = Toast.makeText(mActivity, R.string.toast_of_more_char,
				Toast.LENGTH_SHORT);
		if (!sms_senders.isEmpty()) {
			if (sms_senders.size() > 1) {
				fromInfoLayout.setVisibility(View.VISIBLE);
			}
			String defualtTextDID = RCMProviderHelper
					.getDefaultTextDID(mActivity);
			// The tag holds the raw sending number used for drafts and sends, while the text shows
			// its local canonical form.
			smsFromNumberText.setTag(defualtTextDID);
			smsFromNumberText.setText(PhoneUtils.getParser()
					.parse(defualtTextDID).localCanonical);
		}
		mEditContactArea = (ExpandableEditText) view
				.findViewById(R.id.edit_contact_area);
		mEditContactArea.setOnClickNextListener(this);
		mEditContactArea.setOnDeleteContactListener(this);
		mEditContactArea.setOnContactEditClickListener(this);
		mEditContactArea.setOnDispatchKeyBackListener(this);
		mEditContactArea.setEditTextImeOptionsNext();
		mEditContactArea.setOnAfterShowAllItemsListener(this);
		// The control accepts at most 50 recipients.
		mEditContactArea.setMaxRecipientsCount(50);
		mAdapter = new ContactSelectAdapter(mActivity);
		setListAdapter(mAdapter);
		Compatibility.setOverscrollFooterToListView(getListView(), TAG);
		mRCTitleBar = (RCMainTitleBar) view
				.findViewById(R.id.create_new_message_top);
		mRCTitleBar.setButtonsClickCallback(this);
		mRCTitleBar.setLeftText(R.string.messages_header_cancel);
		mRCTitleBar.hideProfile();
		mRCTitleBar.setCurrentScreenName("New Text");
		msgInputArea = view.findViewById(R.id.text_message_input_layout);
		mInputMethodManager = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		listenerButton();
		// The draft uri must be known before the intent is processed and the draft is restored
		// below.
		draft_uri = MessageDraftUtils.getInstance().getNewMsgDraftUri(mActivity);
		Intent intent = null;
		// A launching intent passed as a fragment argument takes precedence over the activity's
		// own intent.
		Bundle bundle = getArguments();
		if (bundle != null) {
			intent = bundle.getParcelable("FRAGMENT_ARGUMENT_INTENT");
		}
		if (intent == null)
			intent = mActivity.getIntent();
		// This call must come before the draft check below, because it sets mIsFromScheme from the
		// intent.
		processContactsFromIntent(intent);
		mEditContactArea.requestEditFocus();
		String fromNumber = intent
				.getStringExtra("com.ringcentralapp.android.intent.extra.MESSAGES_FROM_NUMBER");
		// mode 2 means the user wants to change the "from" number
		if (intent.getIntExtra("com.ringcentralapp.android.intent.extra.MESSAGES_MODE",
				0) == 2) {
			fromInfoLayout.performClick();
		} else if (!TextUtils.isEmpty(fromNumber)) {
			// An explicit from number overrides the default and is flagged so exitScreen saves it
			// with the draft.
			smsFromNumberText.setTag(fromNumber);
			smsFromNumberText.setText(PhoneUtils.getParser()
					.parse(fromNumber).localCanonical);
			mContactDialog.setNeedSaveToDraft(true);
		}
		// Scheme launches keep only what the intent supplied. Other launches restore the saved
		// draft and record whether it had a from number.
		if (!mIsFromScheme) {
			isFromPhoneEmpty = getDraftToNewMessageScreen(mActivity, draft_uri,
					mEditContactArea, smsInfoEditText, smsFromNumberText);
		}
		// Starting with suggestions hidden also shows the from row when there are several senders.
		setListViewVisibility(false);
		mToScrollView = (ScrollView) view.findViewById(R.id.itemsScrollView);
		mItemContiner = view.findViewById(R.id.itemContiner);
		mFromCreate = true;
	}
	
	@Override
	public void onProcessUriScheme(boolean isTurnByScheme, Intent intent){
		super.onProcessUriScheme(isTurnByScheme, intent);
		// On re-entry through a URI scheme, the screen is cleared before the new intent's
		// recipients and text are applied, so earlier input is not merged with them.
		if(isTurnByScheme){
			displayDefaultData();
			processContactsFromIntent(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The counter is refreshed 100 ms after the first resume, once only.
		if (mFromCreate) {
			mFromCreate = false;
			hideKeyboardHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setCharCounterView();
				}
			}, 100);
		}
		// The keyboard is raised after 400 ms, and only while the recipient field has focus and
		// neither a popup menu nor the dialog held in mTipDialog is showing.
		if (mEditContactArea != null && mEditContactArea.isEditFocus()
				&& !isPopMenuShowing() && (mTipDialog == null || !mTipDialog.isShowing())) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showKeyboard();
				}
			}, 400);
		}
	}
	
	/**
	 * Clears recipients and text and refocuses the recipient field; the hint is hidden because no
	 * recipients remain.
	 */
	private void displayDefaultData(){
		smsInfoEditText.setText("");
		smsInfoEditText.clearFocus();
		mEditContactArea.setText("");
		mEditContactArea.deleteAllItems();
		mEditContactArea.requestEditFocus();
		mHintContainer.setVisibility(View.GONE);
	}

	private void processContactsFromIntent(Intent intent) {
		// An intent without extras changes nothing: the label, scheme flag, recipients and text
		// all come from extras.
		if (intent.getExtras() != null) {
			mActivityFrom = intent.getStringExtra("com.ringcentralapp.android.intent.extra.create_new_message_from");
			mIsFromScheme = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_CREATE_NEW_MESSAGE_FROM_SCHEME", false);
			String toNumber = intent.getStringExtra("com.ringcentralapp.android.intent.extra.MESSAGES_TO_NUMBER");
			if (!TextUtils.isEmpty(toNumber)) {
				// Recipients arrive as one string separated by semicolons; for example "A;B" gives
				// two numbers. Both are resolved on a background thread while the waiting dialog
				// blocks the screen, and handler code 3 later dismisses it.
				String[] toNumbers = toNumber.split(";");
				if (toNumbers != null && toNumbers.length > 0) {
					mActivity.showDialog(WAITING_DIALOG);
					Thread verifyThread = new Thread(
							new VerifyContactListRunnable(toNumbers),
							"VerifyContactList");
					verifyThread.start();
				}
			}
			String content = intent.getStringExtra("com.ringcentralapp.android.intent.extra.SEND_CONTENT");
			// Content from a scheme launch is capped before it is placed in the message box, with
			// the caret at its end.
			content = handleContent(content);
			if (!TextUtils.isEmpty(content)) {
				smsInfoEditText.setText(content);
				smsInfoEditText.setSelection(content.length());
			}
		}
	}
	
	private String handleContent(String content){
		// Only scheme content is capped: 200 characters become the first 160 with a toast, while
		// content from other launches is returned unchanged.
		if(mIsFromScheme && !TextUtils.isEmpty(content) && content.length()>160){
			Toast.makeText(mActivity, R.string.sms_truncate_message, Toast.LENGTH_LONG).show();
			content = content.substring(0, 160);
		}
		return content;
	}

	private void showKeyboard() {
		// toggleSoftInput would close a keyboard that is already open, so it is called only when
		// the tracked state is not shown.
		if (mIsKeyBoardShow != 1 && mInputMethodManager != null) {
			mIsKeyBoardShow = 1;
			mEditContactArea.setKeyboardVisible(true);
			mInputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private android.util.DisplayMetrics getMetrics() {
		// Returns the full display size; the keyboard callback compares it with the visible window
		// frame.
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
		display.getMetrics(dm);
		return dm;
	}

	private boolean isSamsungNote3() {
		// Reads Build.MANUFACTURER and Build.MODEL by reflection and matches a Samsung maker whose
		// model contains SM-N900, ignoring case. Any failure is logged and reported as false.
		String manuf = null;
		String model = null;
		try {
			Class execClass = Class.forName("android.os.Build");
			if (execClass != null) {
				java.lang.reflect.Field mField = execClass
						.getField("MANUFACTURER");
				if (mField != null) {
					manuf = (String) mField.get(null);
				}

				mField = execClass.getField("MODEL");
				if (mField != null) {
					model = (String) mField.get(null);
				}
			}

			if (!TextUtils.isEmpty(manuf) && !TextUtils.isEmpty(model)) {
				if (manuf.compareToIgnoreCase("Samsung") == 0 
						&& model.toLowerCase().contains("SM-N900".toLowerCase())) {
					return true;
				}
			}
		} catch (Exception e) {
			MktLog.e(TAG, " get deveice information error: " + e.toString());
		}

		return false;
	}

	/**
	 * @return return true if you performed all needed operations on this key
	 *         and want to consume it.
	 */
	@Override
	public boolean fragmentDispatchKeyEvent(KeyEvent event) {
		// Back and Enter are acted on only for key-down; key-up events and other keys fall through
		// to the parent.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return onBackPressed();
			}
			break;
		case KeyEvent.KEYCODE_ENTER:
			// Enter is consumed only when processNextOrEnter handled it, that is, when the
			// recipient field had focus.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& processNextOrEnter()) {
				return true;
			}
			break;
		default:
			break;
		}
		return super.fragmentDispatchKeyEvent(event);
	}

	private void setCharCounterView() {
		// The counter appears only once the message wraps past one line, and then shows the
		// current length.
		if (smsInfoEditText.getLineCount() > 1) {
			mCharCounterView.setVisibility(View.VISIBLE);
			mCharCounterView.setText(getString(R.string.count_of_character,
					smsInfoEditText.getText().length()));
		} else {
			mCharCounterView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Checks run in order. An open suggestion list is closed first, then an open keyboard,
		// then a showing tip. Only when none of these apply and no popup is open does it save the
		// draft and move the task to the background. Only the keyboard case reports the key as
		// consumed.
		boolean value = false;
		if (getListView().getVisibility() == View.VISIBLE
				&& getListView().getCount() > 0) {
			setListViewVisibility(false);
			mEditContactArea.showAllItems();
		} else if (mIsKeyBoardShow == 1) {
			hideKeyboard();
			value = true;
		} else if (mActivity.isTipShowing()) {
			value = false;
		} else if (!isPopMenuShowing()) {
			exitScreen();
			// If the task cannot be moved to the background, the activity is finished instead.
			if (!mActivity.moveTaskToBack(true)) {
				MktLog.e(TAG,
						"onBackPressed :moveTaskToBack() false");
				mActivity.finish();
			}
		}
		return value;
	}

	@Override
	public void onRightButtonClicked() {
	}

	@Override
	public void onLeftButtonClicked() {
		// Hides the keyboard and marks the content for clearing, so the destroy-time save stores
		// no recipients. It then returns to the tab saved under previous_state, which defaults to
		// Messages.
		if (mIsKeyBoardShow == 1) {
			hideKeyboard();
		}
		mIsClearData = true;
		isNeedToSave = true;
		SharedPreferences preferences = mActivity.getSharedPreferences(
				"com.ringcentralapp.android.main_menu_state",
				IxleVanMain.MODE_PRIVATE);
		int tab = preferences.getInt("previous_state",
				IxleVanMain.MainActivities.Messages.ordinal());
		mRCMainInterface.openFragment(tab, null);
	}

	/**
	 * Wires every input listener; onViewCreated calls it once, after all the views it touches have
	 * been found.
	 */
	private void listenerButton() {
		sendMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTextMessages();
			}
		});

		mEditContactArea.setAddButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the contact selector; its result returns to onActivityResult with request
				// code 0.
				Intent intent = new Intent(
						"com.ringcentralapp.android.intent.action.LIST_EXTENSIONS");
				intent.setClass(mActivity, ContactSelectorActivity.class);
				intent.putExtra(
						"com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE",
						1);
				startActivityForResult(intent, 0);
			}
		});

		// Enforces the 160-character limit and keeps the send button state in step with the
		// message text.
		smsInfoEditText.addTextChangedListener(new TextWatcher() {
			private int selectionStart;
			private int selectionEnd;
			private CharSequence temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				setCharCounterView();
				selectionStart = smsInfoEditText.getSelectionStart();
				selectionEnd = smsInfoEditText.getSelectionEnd();
				// a text message is limited to 160 characters
				if (temp.length() > 160) {
					// Removes the characters over the limit just before the selection end, which
					// drops the characters just typed when nothing is selected. If the caret is
					// too near the start, the excess is removed from the end instead.
					int excess = s.length() - 160;
					// For example, 163 characters with the caret at 50 give an excess of 3, so
					// positions 47 to 50 are deleted. With the caret at 2, positions 160 to 163
					// are removed instead.
					int deleteEnd = selectionEnd >= excess ? selectionEnd : s.length();
					int deleteStart = deleteEnd - excess;
					s.delete(deleteStart, deleteEnd);
					int tempSelection = deleteStart;
					// Setting the text again moves the caret, so the caret is put back where the
					// removed run began.
					smsInfoEditText.setText(s);
					smsInfoEditText.setSelection(tempSelection);
					// The toast is skipped once when the edit text flags it, and the flag is reset
					// afterwards. Below API level 14 the previous toast is cancelled before it is
					// shown again.
					if (!smsInfoEditText.isShowToast()) {
						if (Compatibility.getApiLevel() < 14) {
							mToast.cancel();
						}
						mToast.show();
					}
					smsInfoEditText.setIsShowToast(false);
				}
				sendMessageButton.setEnabled(isContactAreaAndSMSInfoEditTextNotEmpty());
			}
		});

		mEditContactArea.setTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					// Each change to the recipient text re-filters the suggestions and jumps the
					// list to its first row.
					mAdapter.getFilter().filter(s);
					mAdapter.notifyDataSetChanged();
					if(mAdapter.getCount()>0){
						getListView().setSelection(0);
					}
				}
				sendMessageButton.setEnabled(isContactAreaAndSMSInfoEditTextNotEmpty());
			}
		});

		mEditContactArea.setFocusChangedListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus with text re-runs the suggestion filter. Losing focus with text
				// commits that text as a recipient through a background exact search.
				if (hasFocus
						&& !TextUtils.isEmpty(mEditContactArea.getText())) {
					mAdapter.getFilter().filter(mEditContactArea.getText());
					mAdapter.notifyDataSetChanged();
				}
				if (!hasFocus
						&& !TextUtils.isEmpty(mEditContactArea.getText())) {
					FlurryTypes.onEvent(
							"Add Text Message Recipients",
							"Methods",
							"Add by Input Recipient Directly");
					Thread verifyThread = new Thread(
							new VerifyContactRunnable(mEditContactArea
									.getText()), "VerifyContact");
					verifyThread.start();
				}
			}
		});

		getListView().setOnTouchListener(new ListViewOnTouchListener(mActivity));

		transparent.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {
			@Override
			public void onInputMethodUIChange(int paddingBottom) {
				// The keyboard counts as hidden when the visible window frame reaches the bottom
				// of the display, and as shown otherwise.
				DisplayMetrics dm = getMetrics();
				Rect rect = new Rect();
				mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				if(rect.bottom == dm.heightPixels){
					mIsKeyBoardShow = 0;
                    mEditContactArea.setKeyboardVisible(false);
                }else{
                	mIsKeyBoardShow = 1;
                	mEditContactArea.setKeyboardVisible(true);
                }
			}
		});
	}

	private boolean sendSmsToSpecialNumber(String smsBody) {
		// Sends the message through an external SMS app addressed to the cached special number. It
		// returns true only when some app accepts the intent. An empty number returns false; a
		// missing handler also returns false and shows an error dialog naming the number.
		String number = SpecialNumberCacheList.getSmsEnabledNumber();
		boolean isSended = false;
		if (StringUtils.isEmpty(number)) {
			MktLog.e(TAG, "sms number is empty");
		} else {
			Intent smsIntent = MessageUtils.createSmsIntent(mActivity, number,
					smsBody);
			if (smsIntent != null
					&& RCMPackageUtils.isIntentHandled(mActivity, smsIntent)) {
				startActivity(smsIntent);
				isSended = true;
			} else {
				MessageValidator.onCreateDialog(mActivity,
						getString(R.string.send_sms_e911_error_message_title),
						getString(R.string.send_sms_to_special_number_message,
								number, number),
						mEditContactArea).show();
			}
		}
		return isSended;
	}

	private void sendTextMessages() {
		// Passing true also turns any text still typed in the recipient field into a contact and
		// adds it to the control.
		ArrayList<ExpandableEditTextContact> contactList = getRecipients(true);
		if (contactList == null || contactList.size() == 0) {
			MktLog.w(
					TAG,
					"Sending message when recipients is empty");
			return;
		}
		String content = smsInfoEditText.getText().toString();
		ExpandableEditTextContact specialNumberContact = MessageValidator
				.getSpecialNumberContact(contactList);
		if (specialNumberContact != null) {
			if (sendSmsToSpecialNumber(content)) {
				// A sole special recipient ends the screen without saving a draft. Otherwise only
				// that recipient is removed, and the rest stay for a normal send.
				if (contactList.size() == 1) {
					isNeedToSave = false;
					mRCMainInterface.openFragment(
							IxleVanMain.MainActivities.Messages.ordinal(),
							null);
				} else {
					mEditContactArea.deleteItem(specialNumberContact);
					onRecipientsChanged();
					mEditContactArea.updateSingleLineTextIfVisible();
				}
			}
		} else {
			int contact_size = contactList.size();
			// Nothing is sent unless the recipients pass validation and the message text is
			// non-empty.
			if (MessageValidator.isSendAvailable(mActivity, contactList,
					mEditContactArea)
					&& !MessageValidator.isMessageTextEmpty(mActivity, content)) {
				// The from number comes from the tag, not the displayed text, and is empty when no
				// tag was set.
				String smsFromNumber = "";
				if (smsFromNumberText != null
						&& smsFromNumberText.getTag() != null) {
					smsFromNumber = smsFromNumberText.getTag().toString();
				}
				// number type 1 is a department number
				if (mIsGroupMessage && removeSelf(contactList)){
					if (contactList.size() > 1
							|| contactList.get(0).number_type == 1) {
						mIsGroupMessage = true;
					} else {
						mIsGroupMessage = false;
					}
					contact_size = contactList.size();
				}
				if (mIsGroupMessage && removeSelf(contactList)){
					if (contactList.size() > 1
							|| contactList.get(0).number_type == 1) {
						mIsGroupMessage = true;
					} else {
						mIsGroupMessage = false;
					}
					contact_size = contactList.size();
				}
				// A group message is saved as one draft, keyed by the sorted recipient phone ids
				// and using conversation id 0. The conversation screen then opens on draft_uri.
				if (mIsGroupMessage) {
					String sortedValue = ContactGroupHelper.getSortedValue(getIdList(contactList));
					long coversationId = 0;
					MessageDraftUtils.getInstance().saveGroupMsgDraft(mActivity, draft_uri,
							content, contactList, smsFromNumber, coversationId,
							sortedValue);
					turnToIntent = new Intent(mActivity, TextMessages.class);
					turnToIntent.setData(draft_uri);
					turnToIntent.putExtra(
							"com.ringcentralapp.android.intent.extra.TextMessaes_from",
							14);
					turnToIntent.putExtra("com.ringcentralapp.android.intent.extra.create_new_message_from", mActivityFrom);
					turnToIntent.putExtra("com.ringcentralapp.android.messages.is_from_create_new_message", true);
					processFlurryData(contactList, content, true);
					startActivity(turnToIntent);
				} else {
					// Saves one draft per recipient; the returned map pairs each draft uri with
					// the value handed to MsgRunnable.
					final HashMap<Uri, Long> draftUris = MessageDraftUtils.getInstance().saveMsgDraft(mActivity, draft_uri,
							content, contactList, smsFromNumber);

					// With several recipients the app switches to the Messages tab, and after 1000
					// ms each draft is sent on the thread pool. A single recipient opens its
					// conversation on draft_uri instead.
					if (contact_size > 1) {
						((IxleVanApp) mActivity.getApplication())
								.setIsForceSwitchToMessageAll(true);
						turnToIntent = new Intent(
								"com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED");
						turnToIntent
								.putExtra(
										"TAB_TAG",
										IxleVanMain.MainActivities.Messages
												.toString());
						mActivity
								.sendBroadcast(new Intent(turnToIntent));
						processFlurryData(contactList, content, false);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								for (Map.Entry<Uri, Long> draftUri : draftUris.entrySet()) {
									MsgRunnable r = new MsgRunnable(draftUri.getKey(), draftUri.getValue());
									RCMThreadPoolUtils.execute(r);
								}
							}
						}, 1000);
					} else {
						turnToIntent = new Intent(mActivity, TextMessages.class);
						turnToIntent.setData(draft_uri);
						turnToIntent.putExtra("com.ringcentralapp.android.intent.extra.TextMessaes_from", 14);
						turnToIntent.putExtra("com.ringcentralapp.android.intent.extra.create_new_message_from", mActivityFrom);
						turnToIntent.putExtra("com.ringcentralapp.android.messages.is_from_create_new_message", true);
						startActivity(turnToIntent);
					}
				}
				// Cleared before leaving, so onDestroy does not save the sent content back as a
				// draft.
				isNeedToSave = false;
				finishFragment();
			}
		}
	}

	private void processFlurryData(
			ArrayList<ExpandableEditTextContact> contactList, String content, boolean isGroup) {
		int long_number_count = 0;
		int department_number_count = 0;
		int personal_numer_count = 0;
		for (ExpandableEditTextContact contact : contactList) {
			switch (contact.number_type) {
			case 1:
				department_number_count++;
				break;
			case 2:
				personal_numer_count++;
				break;
			case 3:
				long_number_count++;
				break;
			}
		}
		HashMap<String, String> map = new HashMap<String, String>();
		int recipient_count = contactList.size();
		map.put("Entries", mActivityFrom);
		map.put("Recipients Count",
				String.valueOf(recipient_count));
		map.put("Length",
				String.valueOf(content.length()));
		map.put("Length Bucket",
				TextMessageUtils
						.getFlurryTextLengthSection(content.length()));
		if (isGroup) {
			map.put("SMS Count", String.valueOf(0));
			map.put("Department Pager", String.valueOf(0));
			map.put("Personal Pager", String.valueOf(0));
		} else {
			map.put("SMS Count", String.valueOf(long_number_count));
			map.put("Department Pager", String.valueOf(department_number_count));
			map.put("Personal Pager", String.valueOf(personal_numer_count));
		}
		FlurryTypes.onEventUseMap(
				"Send Text Message", map);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Picking a suggestion resets the list to its top for the next search, hides the list and
		// adds the contact. The keyboard is toggled open only when the tracked state says it is
		// hidden.
		if(getListView().getFirstVisiblePosition() > 0){
			getListView().setSelection(0);
		}
		setListViewVisibility(false);
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		ExpandableEditTextContact contact = getContactFromCursor(cursor);
		addContactToControl(contact);
		FlurryTypes.onEvent(
				"Add Text Message Recipients", "Methods",
				"Add from Suggest List");
		if (mIsKeyBoardShow == 0 && mInputMethodManager != null) {
			mInputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the contact selector launched with request code 0. The contact is built and
		// validated from the extras, but added only for result codes 0 and 1. Afterwards the
		// keyboard is toggled if the recipient field still has focus.
		if (requestCode == 0 && data != null) {
			long contactId = data.getLongExtra(
					"com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID", -1L);
			long phoneId = data.getLongExtra(
					"com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_PHONE_ID",
					-1L);
			String name = data
					.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME");
			String number = data
					.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER");
			String lookupKey = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");
			int validateResult = MessageValidator.validateToNumber(mActivity,
					number, false);
			ExpandableEditTextContact contact = new ExpandableEditTextContact(
					mActivity, name, number,
					MessageValidator.isValid(validateResult));
			contact.setContactIDs(phoneId, contactId, lookupKey);
			if (resultCode == 0
					|| resultCode == 1) {
				FlurryTypes
						.onEvent(
								"Add Text Message Recipients",
								"Methods", "Add by Taping Add Recipient Button");
				addContactToControl(contact);
			}
		}
		if (mEditContactArea != null && mEditContactArea.isEditFocus()
				&& mInputMethodManager != null) {
			mInputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private boolean isContactAreaAndSMSInfoEditTextNotEmpty() {
		// True only when the recipient control is not empty and the message text is non-empty;
		// this drives the send button.
		return !(mEditContactArea.isEmpty() || TextUtils.isEmpty(smsInfoEditText
				.getText()));
	}

	private void exitScreen() {
		// Saves the current recipients, text and, when allowed, the from number to draft_uri. Save
		// failures are swallowed, so they do not interrupt leaving the screen.
		String fromNumber = "";
		// The from number is kept only when the user picked or passed one, or the restored draft
		// already had one; otherwise an empty string is saved.
		if (((mContactDialog != null && mContactDialog.isNeedSaveToDraft()) || !isFromPhoneEmpty)
				&& smsFromNumberText.getTag() != null) {
			fromNumber = smsFromNumberText.getTag().toString();
		}
		try {
			MessageDraftUtils.getInstance().saveDraftFromNewMessageScreen(
					IxleVanApp.getContextRC(),
					getRecipients(false), fromNumber,
					smsInfoEditText, draft_uri, mIsClearData);
		} catch (Exception e) {
		}
		// On that device model only, the title bar is laid out again, toggled selected, given
		// focus and redrawn.
		if (mRCTitleBar != null && isSamsungNote3()) {
			mRCTitleBar.requestLayout();
			mRCTitleBar.setSelected(true);
			mRCTitleBar.setSelected(false);
			mRCTitleBar.requestFocus();
			mRCTitleBar.invalidate();
		}
	}

	private ArrayList<ExpandableEditTextContact> getRecipients(boolean needSetContact) {
		// Returns a new list holding the control's contacts plus, when text is still typed, either
		// the exact-search match for that text or a contact built from the raw text. After a
		// cancel it returns an empty list. sendTextMessages passes true to add the typed contact
		// to the control as well, while exitScreen passes false.
		ArrayList<ExpandableEditTextContact> recipients = null;
		if (mIsClearData) {
			recipients = new ArrayList<ExpandableEditTextContact>();
		} else {
			ArrayList<ExpandableEditTextContact> contactList = mEditContactArea
					.getContact();
			recipients = new ArrayList<ExpandableEditTextContact>();
			if (contactList != null && !contactList.isEmpty()) {
				for (ExpandableEditTextContact contact : contactList) {
					recipients.add(contact);
				}
			}
			mEditContactArea.cancelSelected();
			String text = mEditContactArea.getText();
			if (!TextUtils.isEmpty(text)) {
				// The exact search runs on the calling thread; both callers call from the main
				// thread.
				Cursor cursor = mActivity.getContentResolver()
						.query(UriHelper.getSearchUri("exact_search_all"), null,
								mEditContactArea.getText(), null, null);
				ExpandableEditTextContact contact = null;
				if (cursor != null && cursor.moveToFirst()) {
					contact = getContactFromCursor(cursor);
				} else {
					String contactText = mEditContactArea.getText();
					int validateResult = MessageValidator.validateToNumber(
							mActivity, contactText, false);
					if (MessageValidator.isValid(validateResult)) {
						ContactPhoneNumber cpn = new ContactPhoneNumber(
								contactText);
						contact = new ExpandableEditTextContact(mActivity,
								cpn.getLocalCanonical(), contactText, true);
					} else {
						contact = new ExpandableEditTextContact(mActivity,
								contactText, contactText, false);
					}
				}
				recipients.add(contact);
				if(needSetContact){
					addContactToControl(contact);
				}
			}
		}
		return recipients;
	}

	private void setListViewVisibility(boolean isVisible) {
		if (isVisible) {
			mSearchResultLayout.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = mPaddingTopView.getLayoutParams();
			// The padding view takes the recipient control's measured height, so the list starts
			// below the control.
			lp.height = mEditContactArea.getMeasuredHeight();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mPaddingTopView.setLayoutParams(lp);
			getListView().setVisibility(View.VISIBLE);
			mHintContainer.setVisibility(View.GONE);
			if (fromInfoLayout.getVisibility() == View.VISIBLE) {
				fromInfoLayout.setVisibility(View.GONE);
			}
			if (msgInputArea.getVisibility() == View.VISIBLE) {
				msgInputArea.setVisibility(View.GONE);
			}
		} else {
			mSearchResultLayout.setVisibility(View.GONE);
			// Once the tip dialog has been seen, hiding the list brings back the multi-recipient
			// hint for non-group messages.
			if(!mIsGroupMessage && mEditContactArea.getContact() != null && mEditContactArea.getContact().size() > 1){
				boolean isNotFirstShow = RCMProviderHelper.isCreateNewTipDialogShowed(mActivity);
				if(isNotFirstShow){
					mHintContainer.setVisibility(View.VISIBLE);
				}
			}
			getListView().setVisibility(View.GONE);
			if (fromInfoLayout.getVisibility() != View.VISIBLE
					&& sms_senders.size() > 1) {
				fromInfoLayout.setVisibility(View.VISIBLE);
			}
			if (msgInputArea.getVisibility() != View.VISIBLE) {
				msgInputArea.setVisibility(View.VISIBLE);
			}
		}
	}

	private ExpandableEditTextContact getContactFromCursor(Cursor cursor) {
		// Reads the name, number, lookup key, phone id and contact id from fixed columns of the
		// current row and validates the number. It always closes the cursor, so callers must not
		// use the cursor afterwards. On a read error it logs and returns null.
		ExpandableEditTextContact contact = null;
		try {
			String contactName = cursor.getString(1);
			String contactNumber = cursor.getString(2);
			String lookup_key = cursor.getString(7);
			long phone_id = cursor.getLong(5);
			long contact_id = cursor.getLong(6);
			int validateResult = MessageValidator.validateToNumber(mActivity,
					contactNumber, false);
			contact = new ExpandableEditTextContact(mActivity, contactName,
					contactNumber, MessageValidator.isValid(validateResult));
			contact.setContactIDs(phone_id, contact_id, lookup_key);
		} catch (Exception e) {
			MktLog.e(TAG, "Error in getContactFromCursor: " + e.toString());
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				MktLog.e(TAG, "Error in clos cursor: " + e.toString());
			}
		}
		return contact;
	}


	private boolean processNextOrEnter(){
		// Acts only while the recipient field has focus. With typed text it resolves that text as
		// a recipient; otherwise focus moves to the message box. The return value tells whether it
		// acted, so Enter is consumed only then.
		boolean isProcessed = false;
		if (mEditContactArea.isEditFocus()) {
			isProcessed = true;
			setListViewVisibility(false);
			FlurryTypes
					.onEvent(
							"Add Text Message Recipients",
							"Methods", "Add by Input Recipient Directly");
			// On Android 4.4 the text must also pass isEditTextVerf, and the lookup runs on a new
			// thread. On other versions run() is called directly, so the query executes on the
			// current thread before this method returns.
			if (DeviceUtils.isAndroidOS4_4()) {
				if (!TextUtils.isEmpty(mEditContactArea.getText())&& mEditContactArea.isEditTextVerf()) {
					Thread verifyThread = new Thread(new VerifyContactRunnable(mEditContactArea.getText()), "VerifyContact");
					verifyThread.start();
				}else{
					smsInfoEditText.requestFocus();
				}
			} else {
				if (!TextUtils.isEmpty(mEditContactArea.getText())) {
					Thread verifyThread = new Thread(new VerifyContactRunnable(mEditContactArea.getText()), "VerifyContact");
					verifyThread.run();
				}else{
					smsInfoEditText.requestFocus();
				}
			}
		} 
		return isProcessed;
	}
	private void hideKeyboard() {
		// Hiding needs a focused view's window token. Without a focused view the tracked state is
		// left as it was, but the control is still told the keyboard is hidden.
		if (mInputMethodManager != null && mActivity.getCurrentFocus() != null) {
			mInputMethodManager.hideSoftInputFromWindow(mActivity
					.getCurrentFocus().getWindowToken(), 0);
			mIsKeyBoardShow = 0;
		}
		mEditContactArea.setKeyboardVisible(false);
	}

	@Override
	public void onStop() {
		// The keyboard is hidden before the fragment stops, so it does not stay open over the next
		// screen.
		hideKeyboard();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the draft unless a send or cancel has already cleared isNeedToSave. Pending
		// handler messages are then removed and both handlers nulled; the verify runnables check
		// mEditContactHandler for null before posting.
		if (isNeedToSave) {
			exitScreen();
			isNeedToSave = false;
		}
		if (mEditContactHandler != null) {
			try {
				mEditContactHandler.removeCallbacksAndMessages(null);
			} catch (Throwable e) {
				MktLog.e(TAG, 
						"EditContactHandler removeCallbacksAndMessages", e);
			}
			mEditContactHandler = null;
		}
		if (hideKeyboardHandler != null) {
			try {
				hideKeyboardHandler.removeCallbacksAndMessages(null);
			} catch (Throwable e) {
				MktLog.e(TAG, 
						"HideKeyboardHandler removeCallbacksAndMessages", e);
			}
			hideKeyboardHandler = null;
		}
	}

	/**
	 * Carries an exact-search cursor together with the searched text from VerifyContactRunnable to
	 * handler code 1.
	 */
	private class MessageStruct {
		Cursor mSearchCursor;
		String mTextValue;

		public MessageStruct(Cursor cursor, String textValue) {
			mSearchCursor = cursor;
			mTextValue = textValue;
		}
	}

	/**
	 * Suggestion adapter over the fuzzy contact search; it holds no cursor until the first filter
	 * runs.
	 */
	class ContactSelectAdapter extends ResourceCursorAdapter {
		public ContactSelectAdapter(Context context) {
			super(context, R.layout.quick_search_contact_item, null);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Runs on the filter's worker thread and queries with the recipient control's current
			// text. The cursor is also posted as handler code 2, so the list is shown or hidden on
			// the main thread.
			Cursor cursor = mActivity.getContentResolver()
					.query(UriHelper.getSearchUri("fuzzy_search_all"), null, mEditContactArea.getText(),
							null, null);
			Message msg = mEditContactHandler.obtainMessage(2, cursor);
			mEditContactHandler.sendMessage(msg);
			return cursor;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(
					R.layout.quick_search_contact_item, parent, false);
			// Each row's views are cached in its tag, so bindView avoids repeated lookups.
			ContactSelectItemCache cache = new ContactSelectItemCache();
			cache.nameView = (TextView) view.findViewById(R.id.contac_namet);
			cache.typeView = (TextView) view.findViewById(R.id.phone_type);
			cache.numberView = (TextView) view.findViewById(R.id.phone_number);
			view.setTag(cache);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ContactSelectItemCache cache = (ContactSelectItemCache) view
					.getTag();
			// A valid number that is not a short number is shown in local canonical form. The
			// phone type is trimmed and loses one trailing colon; for example "Mobile: " becomes
			// "Mobile".
			String number = cursor.getString(2);
			if (!TextUtils.isEmpty(number)){
				ContactPhoneNumber cpn = new ContactPhoneNumber (number);
				if(cpn.isValid && !cpn.isShortNumber()){
					number = cpn.getLocalCanonical();
				}
			}
			cache.nameView.setText(cursor
					.getString(1));
			String phoneType = cursor.getString(3);
			phoneType = phoneType.trim();
			if (phoneType.endsWith(":")) {
				phoneType = phoneType.substring(0, phoneType.length() - 1);
			}
			cache.typeView.setText(phoneType);
			cache.numberView.setText(number);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
		}
	}

	class ContactSelectItemCache {
		public TextView nameView;
		public TextView typeView;
		public TextView numberView;
	}

	@Override
	public void onClickNext() {
		processNextOrEnter();
	}

	@Override
	public void onAfterShowAllItems() {
		// After all items are shown, scrolls the recipient scroll view down to the bottom of its
		// item container.
		mToScrollView.setSmoothScrollingEnabled(true);
		mToScrollView.smoothScrollTo(0, mItemContiner.getMeasuredHeight());
	}

	@Override
	public void onBeforeHideAllItem() {
	}

	@Override
	public void onContactEditClick() {
		// A tap on the recipient field marks the keyboard as shown and refreshes the suggestions
		// for any text already typed.
		mIsKeyBoardShow = 1;
		if (!TextUtils.isEmpty(mEditContactArea.getText())) {
			mAdapter.getFilter().filter(mEditContactArea.getText());
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void finishFragment(){
		// Hides the keyboard if it is open and opens the Messages tab; used after sending and when
		// the waiting dialog is cancelled.
		if(mIsKeyBoardShow == 1){
			hideKeyboard();
		}
		mRCMainInterface.openFragment(IxleVanMain.MainActivities.Messages.ordinal(), null);
	}

	@Override
	public boolean onDispatchKeyBack() {
		return onBackPressed();
	}

	/**
	 * Hides the keyboard when the suggestion list is dragged vertically further than the paging
	 * touch slop.
	 */
	class ListViewOnTouchListener implements View.OnTouchListener {

		private float mMotionY = 0.0f;
		private int mTouchSlop;

		public ListViewOnTouchListener(Context context) {
			final ViewConfiguration configuration = ViewConfiguration
					.get(context);
			mTouchSlop = ViewConfigurationCompat
					.getScaledPagingTouchSlop(configuration);
		}

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			// Masking strips the pointer index, so multitouch events match their base action.
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;

			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				mMotionY = ev.getY();
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// For example, with a slop of 16 px, a touch down at y 200 that moves to y 220
				// hides the keyboard. onTouch returns false, so the list still scrolls.
				if (Math.abs(mMotionY - ev.getY()) > mTouchSlop) {
					hideKeyboard();
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			default:
				break;
			}

			return false;
		}
	}

	@Override
	public void onDeleteContact() {
		// Deleting a recipient refreshes the send button and reruns the group check.
		sendMessageButton.setEnabled(isContactAreaAndSMSInfoEditTextNotEmpty());
		onRecipientsChanged();
	}

	private long[] getIdList(ArrayList<ExpandableEditTextContact> contactList) {
		// Collects phone ids for the group key; it returns null unless there are at least two
		// contacts.
		long[] idArray = null;
		if (contactList != null && contactList.size() > 1) {
			idArray = new long[contactList.size()];
			for (int i = 0; i < contactList.size(); i++) {
				ExpandableEditTextContact contact = contactList.get(i);
				idArray[i] = contact.phone_id;
			}
		}
		return idArray;
	}
	
	private void addContactToControl(ExpandableEditTextContact newContact){
		// Adds one recipient and reruns the group check.
		mEditContactArea.setContact(newContact);
		onRecipientsChanged();
	}
	
	private void onRecipientsChanged(){
		// Decides whether the current recipients form a group message, removes duplicate company
		// entries and updates the title, hint and tip dialog. An empty or missing list resets to a
		// normal message.
		ArrayList<ExpandableEditTextContact> contactList = mEditContactArea
				.getContact();
		if(contactList != null && contactList.size() > 0){
			// A message is a group only if every recipient is a company contact. Any personal
			// entry, or a contact_id of 0 or less, makes it a normal message. Distinct phone ids
			// are collected along the way.
			boolean isGroupMessage = true;
			ArrayList<Long> processedCompanyContacts = new ArrayList<Long>();
			ExpandableEditTextContact contact = null;
			for(int i=0;i<contactList.size();i++){
				contact = contactList.get(i);
				if(contact.isPersonal || contact.contact_id<=0){
					isGroupMessage = false;
					break;
				}else{
					if(!processedCompanyContacts.contains(contact.phone_id)){
						processedCompanyContacts.add(contact.phone_id);
					}
				}
			}
			// number types: 1 department, 2 personal, 3 long number
			if(isGroupMessage && processedCompanyContacts.size()<= 1){
				// With at most one distinct phone id, contact is the last entry. The message stays
				// a group only when that entry is the single recipient and a department number, so
				// two entries sharing one phone id never form a group.
				if(contact.number_type == 1){
					if(contactList.size() > 1){
						isGroupMessage = false;
					}else{
						isGroupMessage = true;
					}
				}else{
					isGroupMessage = false;
				}
			}
			// With several company contacts, duplicates are removed. Long-number entries whose
			// phone id already appears as a department or personal entry are deleted. The rest are
			// rewritten to their extension and typed 1 or 2 depending on whether it is a
			// department extension.
			if(isGroupMessage && processedCompanyContacts.size()>1){
				processedCompanyContacts.clear();
				ArrayList<ExpandableEditText.InnerTextView> deleteItems = new ArrayList<ExpandableEditText.InnerTextView>();
				for(int i=0;i<contactList.size();i++){
					contact = contactList.get(i);
					if(contact.number_type == 2 || contact.number_type == 1){
						processedCompanyContacts.add(contact.phone_id);
					}
				}
				for(int i=0;i<contactList.size();i++){
					ExpandableEditTextContact contact1 = contactList.get(i);
					if(contact1.number_type == 3){
						if(processedCompanyContacts.contains(contact1.phone_id)){
							// The item is taken from the control at the same position as the
							// contact in the list.
							deleteItems.add(mEditContactArea.getTextItem(i));
						}else{
							String pin = ContactGroupHelper.getExtensionNumber(mActivity, contact1.phone_id);
							contact1.number = pin;
							if(RCMProviderHelper.isDeptExtension(mActivity, pin)){
								contact1.number_type = 1;
							}else{
								contact1.number_type = 2;
							}
							processedCompanyContacts.add(contact1.phone_id);
						}
					}
				}
				mEditContactArea.deleteItems(deleteItems);
			}
			mIsGroupMessage = isGroupMessage;
			setTitleAndHint(isGroupMessage);
			// Several non-group recipients show the tip dialog the first time; after that only the
			// inline hint is shown. One recipient or none hides the hint.
			if(!isGroupMessage && contactList.size() > 1){
				boolean isNotFirstShow = RCMProviderHelper.isCreateNewTipDialogShowed(mActivity);
				if(!isNotFirstShow){
					mActivity.showDialog(TIP_DIALOG);
				}else{
					mHintContainer.setVisibility(View.VISIBLE);
				}
			}else{
				if(contactList.size() <=1 ){
					mHintContainer.setVisibility(View.GONE);
				}
			}
		}else{
			mIsGroupMessage = false;
			setTitleAndHint(false);
		}
	}

	private boolean removeSelf(ArrayList<ExpandableEditTextContact> contactList) {
		// Removes at most one entry, the first whose number equals the account pin, and only when
		// the list has more than one entry. The list is changed in place, and the return value
		// tells whether an entry was removed.
		if(contactList.size()>1){
			String accountPin = RCMProviderHelper.getAccountPin(mActivity);
			for(int i=0;i<contactList.size();i++){
				if(TextUtils.equals(contactList.get(i).number, accountPin)){
					contactList.remove(i);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case TIP_DIALOG:{
			// Closing or cancelling the tip dialog records that it was shown, so later
			// multi-recipient changes only show the inline hint.
			mTipDialog = new RcTipDialog(
					mActivity,
					getString(R.string.create_messages_tip_dialog_title),
					getString(R.string.create_messages_tip_dialog_content),
					(int)(getResources().getDimension(R.dimen.header_hight)*1.5), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
								mActivity.dismissDialog(TIP_DIALOG);
								RCMProviderHelper.setCreateNewTipDialogShown(mActivity, true);
							} catch (Throwable e) {
								MktLog.d(TAG, "onDismissDialog "+TIP_DIALOG+" error occured " + e.toString());
							}
							if(mHintContainer != null){
								mHintContainer.setVisibility(View.VISIBLE);
								return;
							}
						}
					});
			mTipDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						RCMProviderHelper.setCreateNewTipDialogShown(mActivity, true);
					} catch (Throwable e) {
						MktLog.d(TAG, "onCancel "+TIP_DIALOG+" error occured " + e.toString());
					}
					if(mHintContainer != null){
						mHintContainer.setVisibility(View.VISIBLE);
					}
				}
			});
		}break;
		case WAITING_DIALOG:{
			// Cancelling the waiting dialog abandons the screen without saving a draft.
			ProgressDialog progressDialog = new ProgressDialog(mActivity);
			progressDialog.setMessage(getString(R.string.clear_call_log_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					isNeedToSave = false;
					finishFragment();
				}
			});
			mTipDialog = progressDialog;
		}break;
		}
		return mTipDialog;
	}

	/**
	 * Exact-searches one text off the main thread and posts the cursor with the text as handler
	 * code 1, where the contact is built. Nothing is posted once the handler is gone.
	 */
	private class VerifyContactRunnable implements Runnable {
		private String mTextValue;

		public VerifyContactRunnable(String textValue) {
			mTextValue = textValue;
		}

		@Override
		public void run() {
			Cursor cursor = mActivity
					.getContentResolver()
					.query(UriHelper
							.getSearchUri("exact_search_all"), null,
							mTextValue, null, null);
			MessageStruct msgStuct = new MessageStruct(cursor, mTextValue);
			if (mEditContactHandler != null) {
				Message msg = mEditContactHandler.obtainMessage(1, msgStuct);
				mEditContactHandler.sendMessage(msg);
			}
		}
	}
	
	private void setTitleAndHint(boolean isGrouped){
		// A group message uses the group title and hint and hides the multi-recipient hint.
		if(isGrouped){
			mRCTitleBar.setText(R.string.create_new_group_message);
			smsInfoEditText.setHint(R.string.tap_to_enter_group_message);
			mHintContainer.setVisibility(View.GONE);
		}else{
			mRCTitleBar.setText(R.string.create_new_message);
			smsInfoEditText.setHint(R.string.tap_to_enter_message);
		}
	}
	
	/**
	 * Resolves each number by exact search, or else by validating the raw number, and posts the
	 * finished list as handler code 3. It stops without posting if the activity is finishing
	 * before, between or after the lookups. A number whose lookup throws is skipped.
	 */
	private class VerifyContactListRunnable implements Runnable {
		String[] mNumbers;

		public VerifyContactListRunnable(String[] numbers) {
			mNumbers = numbers;
		}

		@Override
		public void run() {
			if (mActivity != null && mActivity.isFinishing())
				return;
			Cursor cursor = null;
			ArrayList<ExpandableEditTextContact> contactList = new ArrayList<ExpandableEditTextContact>();
			for (String number : mNumbers) {
				if (mActivity != null && mActivity.isFinishing())
					return;
				try {
					cursor = mActivity
							.getContentResolver()
							.query(UriHelper
									.getSearchUri("exact_search_all"),
									null, number, null,
									null);
					ExpandableEditTextContact contact = null;
					if (cursor != null && cursor.moveToFirst()) {
						contact = getContactFromCursor(cursor);
					} else {
						int validateResult = MessageValidator.validateToNumber(
								mActivity, number, false);
						if (MessageValidator.isValid(validateResult)) {
							ContactPhoneNumber cpn = new ContactPhoneNumber(
									number);
							contact = new ExpandableEditTextContact(mActivity,
									cpn.getLocalCanonical(), number, true);
						} else {
							contact = new ExpandableEditTextContact(mActivity,
									number, number, false);
						}
					}
					contactList.add(contact);
				} catch (Exception e) {
				} finally {
					// The cursor is closed here unless getContactFromCursor has already closed it.
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
			if (mActivity != null && mActivity.isFinishing())
				return;
			// onDestroy sets the handler to null, so a result that arrives after teardown is
			// dropped.
			Handler handler = mEditContactHandler;
			if (handler != null) {
				Message msg = handler.obtainMessage(3, contactList);
				handler.sendMessage(msg);
			}
		}
	}
	
	private boolean getDraftToNewMessageScreen(Context context, Uri uri,
			ExpandableEditText editContactArea, EditText smsInfoEditText,
			TextView smsFromNumberText){
		boolean isFromPhoneEmpty;
		Cursor c = context.getContentResolver().query(uri,
				MessagesProjection.SUMMARY_PROJECTION, null, null, null);
		if (c != null && c.moveToFirst()) {
			MessageItem mMessageItem = MessagesQuery
					.readMessageItem(context, c);
			isFromPhoneEmpty = TextUtils
					.isEmpty(mMessageItem.draftFromPhone);
			// A draft that is not of MULTIPLE type carries one recipient, which is resolved in the
			// background. A MULTIPLE draft loads its recipients from the message recipients table
			// while the waiting dialog shows.
			if(!MessagePOJO.MessageType.MULTIPLE.equals(mMessageItem.messageType)){
				if (!TextUtils.isEmpty(mMessageItem.toName)
						|| !TextUtils.isEmpty(mMessageItem.draftToPhone)) {
					new Thread(new VerifyContactRunnable(mMessageItem.draftToPhone), "VerifyContact").start();
				}
			}else{
				mActivity.showDialog(WAITING_DIALOG);
				Cursor mr_c = null;
				String numbers[] = null;
				try {
					mr_c = mActivity.getContentResolver().query(
							UriHelper.getUri("message_recipients",
									CurrentUserSettings.getSettings()
											.getCurrentMailboxId()),
							new String[] { "REST_PHONE_NUMBER",
									"REST_NAME", "RCM_NUMBER_IS_VALID" },
							"RCM_REST_MSG_TYPE = ?",
							new String[] { String.valueOf(6) }, null);
					if(mr_c != null) {
						if (mr_c.moveToNext()) {
							// The array is sized by the cursor's row count before the rows are
							// copied.
							numbers = new String[mr_c.getCount()];
							int index = 0;
							// at most 50 recipients are restored
							do {
								numbers[index++] = mr_c.getString(0);
							} while (mr_c.moveToNext()&&index<50);
						}
					}
				} catch (Exception e){
				} finally {
					try {
						if (mr_c != null && !mr_c.isClosed()) {
							mr_c.close();
						}
					} catch (Exception e) {

					}
				}
				if(numbers != null && numbers.length > 0){
					new Thread(
							new VerifyContactListRunnable(numbers),
							"VerifyContactList")
							.start();
				}
			}
			editContactArea.requestFocus();
			// The message text is restored from the draft's subject.
			if (!TextUtils.isEmpty(mMessageItem.subject)
					&& smsInfoEditText != null) {
				smsInfoEditText.setText(mMessageItem.subject);
			}
			if (!isFromPhoneEmpty && smsFromNumberText != null) {
				// A saved from number is reused only while it is still a sending number.
				if (PhoneNumbers.getInstance().isSmsSender(context,
						mMessageItem.draftFromPhone)) {
					PhoneNumber phoneNumber = PhoneUtils.getParser()
							.parse(mMessageItem.draftFromPhone);
					smsFromNumberText.setText(phoneNumber.localCanonical);
					smsFromNumberText.setTag(mMessageItem.draftFromPhone);
				} else {
					Collection<PhoneNumbers.PhoneNumberInfo> sms_senders = PhoneNumbers
							.getInstance().getSmsSenders(context);
					// Otherwise, with several senders, the first sender is used when the account
					// and login numbers match. Failing that, the login number is used if it can
					// send, and else the first sender. With one sender or none, the from text is
					// left as set earlier.
					if (sms_senders.size() > 1) {
						String loginNumber = RCMProviderHelper.getLoginNumber(context);
						if (RCMProviderHelper.getAccountNumber(context).equals(loginNumber)) {
							PhoneNumbers.PhoneNumberInfo phoneNumberInfo = sms_senders
									.iterator().next();
							smsFromNumberText
									.setTag(phoneNumberInfo.phoneNumber);
							smsFromNumberText.setText(
									PhoneUtils.getParser().parse(
											phoneNumberInfo.phoneNumber).localCanonical);
						} else if (PhoneNumbers.getInstance().isSmsSender(context, loginNumber)) {
							smsFromNumberText.setTag(loginNumber);
							smsFromNumberText.setText(PhoneUtils.getParser().parse(loginNumber)
									.localCanonical);
						} else {
							PhoneNumbers.PhoneNumberInfo phoneNumberInfo = sms_senders
									.iterator().next();
							smsFromNumberText
									.setTag(phoneNumberInfo.phoneNumber);
							smsFromNumberText.setText(PhoneUtils.getParser().parse(phoneNumberInfo.phoneNumber)
									.localCanonical);
						}
					}
				}
			}
		}else{
			isFromPhoneEmpty = true;
		}
		// The draft cursor is closed on every path, including when no draft row exists.
		if (c != null) {
			c.close();
		}
		return isFromPhoneEmpty;
	}
    
}
