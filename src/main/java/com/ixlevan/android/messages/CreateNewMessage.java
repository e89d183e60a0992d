/*
 * Runs the screen for composing a new text message: the user picks recipients as chips in an
 * expandable contact field, types up to 160 characters, chooses a sender number and sends.
 * Recipients come from typed text, from fuzzy search suggestions, from a contact picker, from
 * intent extras or from a saved draft. Contact lookups run on worker threads and post results to
 * mEditContactHandler, which turns them into chips on the UI thread. Each change to the chips
 * reruns onRecipientsChanged, which decides between a group and a per-recipient send, and that
 * decision picks the path sendTextMessages takes. A draft is saved in onDestroy unless the message
 * was sent or the screen was cancelled.
 */
package com.ixlevan.android.messages;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.lorsatec.android.activity.SwipeBackListActivity;
import com.lorsatec.android.dialog.RcTipDialog;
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
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCacheList;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.PhoneUtils;
import com.ixlevan.android.utils.RCMPackageUtils;
import com.ixlevan.android.utils.RCMThreadPoolUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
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
 * Screen for entering recipients and message text; it listens to the expandable contact field's
 * callbacks and handles the header buttons.
 */
public class CreateNewMessage extends SwipeBackListActivity implements ExpandableEditText.OnAfterShowAllItemsListener, ExpandableEditText.OnBeforeHideAllItemsListener,
        ExpandableEditText.OnClickNextListener, ExpandableEditText.OnContactEditClickListener, ExpandableEditText.OnDeleteContactListener, ExpandableEditText.OnDispatchKeyBackListener,
        HeaderViewBase.HeaderButtons {
    /**
     * Dialog id passed to showDialog and onCreateDialog for the one-time tip shown when a message
     * has several recipients and is not a group message.
     */
    private final int TIP_DIALOG = 1;
    /**
     * Dialog id for the progress dialog shown while a list of recipients is resolved in the
     * background; cancelling it closes the screen.
     */
    private final int WAITING_DIALOG = 2;
    private HeaderViewBase header;
    /**
     * Draft row for a new message; it is set in onCreate and used to load, save and open the
     * draft.
     */
    private Uri draft_uri;
    private ExpandableEditText mEditContactArea;
    private ContactSelectAdapter mAdapter;
    private SMSEditText smsInfoEditText;
    private ImageButton sendMessageButton;
    private Intent turnToIntent;
    /**
     * When true, onDestroy saves the current text as a draft. It is cleared after a send, after a
     * send-only-to-special-number finish and when the waiting dialog is cancelled.
     */
    private boolean isNeedToSave = true;
    private ViewGroup mHintContainer;

    private View mSearchResultLayout, mPaddingTopView;
    private Toast mToast;
    private TextView mCharCounterView;

    private ScrollView mToScrollView;
    private View mItemContiner;
    /**
     * Numbers the account may send texts from; more than one makes the sender row visible.
     */
    private Collection<PhoneNumbers.PhoneNumberInfo> sms_senders;
    private TextView smsFromNumberText;

    /**
     * Dialog for picking the sender number; it writes the choice into smsFromNumberText and
     * records whether that choice must go into the draft.
     */
    private DidNumberDialog mContactDialog;
    private InputMethodManager mInputMethodManager;
    private InputMethodImageView transparent;
    private View msgInputArea;
    private RelativeLayout fromInfoLayout;

    private int mTextMessageInputPadding = 0, mFootbarHeight = 0;

    /**
     * Entry label sent with the analytics send event; it is replaced by the intent extra whenever
     * the intent carries extras, and that extra may be null.
     */
    private String mActivityFrom = "Tap Send Text Button in Tool Bar";
    /**
     * Set from an intent extra; when true, onCreate loads the saved draft and the handler does not
     * clear the message field after loading recipients.
     */
    private boolean isFromMenu = false;
    /**
     * Set from an intent extra; when true, incoming text is cut to 160 characters and the handler
     * does not clear the message field after loading recipients.
     */
    private boolean isNeedClearData = false;

    /**
     * Created during construction, so it runs on the main thread; worker threads post results
     * here. It is set to null in onDestroy, and the workers check for null before posting.
     */
    protected Handler mEditContactHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 comes from VerifyContactRunnable, what 2 from the adapter's background query
            // and what 3 from VerifyContactListRunnable.
            switch (msg.what) {
                case 1:
                    MessageStruct msgStruct = (MessageStruct) msg.obj;
                    ExpandableEditTextContact contact = null;
                    // No contact matched the exact search, so a chip is built from the raw text,
                    // marked valid only if MessageValidator accepts it.
                    if (msgStruct.mSearchCursor == null || !msgStruct.mSearchCursor.moveToFirst()) {
                        String contactText = msgStruct.mTextValue;
                        // Use Message Validator to check whether
                        // it is valid email, number, or ringout number
                        int validateResult = MessageValidator.validateToNumber(CreateNewMessage.this, contactText, false);
                        // A valid number is displayed in local canonical form while the raw text
                        // is kept as the number.
                        if (MessageValidator.isValid(validateResult)) {
                            ContactPhoneNumber cpn = new ContactPhoneNumber(contactText);
                            contact = new ExpandableEditTextContact(CreateNewMessage.this, cpn.getLocalCanonical(), contactText, true);
                        } else {
                            contact = new ExpandableEditTextContact(CreateNewMessage.this, contactText, contactText, false);
                        }
                    } else {
                        // getContactFromCursor closes the search cursor after reading it.
                        contact = getContactFromCursor(msgStruct.mSearchCursor);
                    }
                    addContactToControl(contact);
                    break;

                // The suggestion list is shown only when the search returned at least one row; an
                // empty or closed cursor hides it.
                case 2:
                    Cursor cursor = (Cursor) msg.obj;
                    if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                        setListViewVisibility(true);
                        mAdapter.changeCursor(cursor);
                    } else {
                        setListViewVisibility(false);
                    }
                    break;

                // Results for a list of numbers; the waiting dialog may already be gone, for
                // example after a configuration change, so a dismiss failure is only logged.
                case 3:
                    try {
                        dismissDialog(WAITING_DIALOG);
                    } catch (Throwable t) {
                        MktLog.d("[RC]CreateNewMessage", "onDismiss waiting dialog error occured " + t.toString());
                    }
                    // Every chip is added first and group status is worked out once at the end,
                    // instead of after each addContact call.
                    ArrayList<ExpandableEditTextContact> contactList = (ArrayList<ExpandableEditTextContact>) msg.obj;
                    for (ExpandableEditTextContact contact2 : contactList) {
                        mEditContactArea.setContact(contact2);
                    }
                    onRecipientsChanged();
                    // After recipients arrive from a plain intent, focus moves to the message
                    // field and its text is cleared. Menu and scheme launches keep their text.
                    if (!isFromMenu && !isNeedClearData) {
                        smsInfoEditText.requestFocus();
                        smsInfoEditText.setText("");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Wires the views and listeners, then reads the launch intent. processContactsFromIntent must
     * run before the isFromMenu check, because it is what sets isFromMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_new_message);

        // The send button starts disabled; the text watchers enable it once both recipients and
        // text exist.
        isNeedToSave = true;
        onlySwipeLeftEdgeFeature();

        mTextMessageInputPadding = getResources().getDimensionPixelSize(R.dimen.text_message_input_padding) * 2;
        mFootbarHeight = getResources().getDimensionPixelSize(R.dimen.footbar_height);
        mSearchResultLayout = findViewById(R.id.searchResult);
        mPaddingTopView = findViewById(R.id.paddingHead);
        sendMessageButton = (ImageButton) findViewById(R.id.send_sms_btn);
        sendMessageButton.setEnabled(false);
        smsInfoEditText = (SMSEditText) findViewById(R.id.message_edittext);
        mCharCounterView = (TextView) findViewById(R.id.char_counter_text_view);
        fromInfoLayout = (RelativeLayout) findViewById(R.id.from_info_layout);
        smsFromNumberText = (TextView) findViewById(R.id.from_number_info);
        transparent = (InputMethodImageView) findViewById(R.id.transparent);

        // The sender row is shown only when there is more than one sender. With one or more
        // senders, the default text number is preselected: the tag holds the raw number and the
        // label shows the parsed local form.
        sms_senders = PhoneNumbers.getInstance().getSmsSenders(this);

        // When the sender is chosen in this dialog, the choice is written back into
        // smsFromNumberText.
        mContactDialog = new DidNumberDialog(CreateNewMessage.this, smsFromNumberText, false);
        mContactDialog.setCanceledOnTouchOutSide();
        fromInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContactDialog.show();
            }
        });

        mHintContainer = (ViewGroup) findViewById(R.id.hint_container);
        mToast = Toast.makeText(this, R.string.toast_of_more_char, Toast.LENGTH_SHORT);

        // With no SMS senders, smsFromNumberText keeps no tag, and the send path then uses an
        // empty sender string.
        if (!sms_senders.isEmpty()) {
            if (sms_senders.size() > 1) {
                fromInfoLayout.setVisibility(View.VISIBLE);
            }
            String defualtTextDID = RCMProviderHelper.getDefaultTextDID(CreateNewMessage.this);
            smsFromNumberText.setTag(defualtTextDID);
            smsFromNumberText.setText(PhoneUtils.getParser().parse(defualtTextDID).localCanonical);
        }

        mEditContactArea = (ExpandableEditText) findViewById(R.id.edit_contact_area);

        mEditContactArea.setOnClickNextListener(this);
        mEditContactArea.setOnDeleteContactListener(this);
        mEditContactArea.setOnContactEditClickListener(this);
        mEditContactArea.setOnDispatchKeyBackListener(this);
        mEditContactArea.setEditTextImeOptionsNext();
        mEditContactArea.setOnAfterShowAllItemsListener(this);
        // The recipient field accepts at most 50 chips; the draft loader also caps recipients at
        // 50.
        mEditContactArea.setMaxRecipientsCount(50);

        mAdapter = new ContactSelectAdapter(this);
        setListAdapter(mAdapter);
        Compatibility.setOverscrollFooterToListView(getListView(), "[RC]CreateNewMessage");
        header = (HeaderViewBase) findViewById(R.id.create_new_message_top);
        header.setButtonsClickCallback(this);

        msgInputArea = findViewById(R.id.text_message_input_layout);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        listenerButton();
        // The draft URI must exist before the intent and draft are processed, because both read or
        // write it.
        draft_uri = MessageDraftUtils.getInstance().getNewMsgDraftUri(CreateNewMessage.this);

        Intent intent = getIntent();
        // This may start VerifyContactListRunnable and show the waiting dialog before the layout
        // finishes.
        processContactsFromIntent(intent);
        String fromNumber = intent.getStringExtra("com.ringcentralapp.android.intent.extra.MESSAGES_FROM_NUMBER");
        int smsFrom = intent.getIntExtra("com.ringcentralapp.android.intent.extra.MESSAGES_MODE", 0);
        // Mode 2 opens the sender picker at once; otherwise an explicit from-number overrides the
        // default sender and is flagged to be kept in the draft.
        if (smsFrom == 2) {
            fromInfoLayout.performClick();
        } else if (!TextUtils.isEmpty(fromNumber)) {
            smsFromNumberText.setTag(fromNumber);
            smsFromNumberText.setText(PhoneUtils.getParser().parse(fromNumber).localCanonical);
            mContactDialog.setNeedSaveToDraft(true);
        }

        // The draft may also fill in the sender. Its result decides whether exitScreen later saves
        // the sender with the draft.
        if (isFromMenu) {
            isFromPhoneEmpty = getDraftToNewMessageScreen(CreateNewMessage.this,
                    draft_uri, mEditContactArea, smsInfoEditText, smsFromNumberText);
        }

        // The suggestion list starts hidden, which also brings back the sender row and the message
        // input area.
        setListViewVisibility(false);

        mToScrollView = (ScrollView) findViewById(R.id.itemsScrollView);
        mItemContiner = findViewById(R.id.itemContiner);

        // Tells onResume that this is the first resume after creation.
        mFromCreate = true;
    }

    /**
     * True only between onCreate and the first onResume, so the setup in onResume runs once per
     * instance.
     */
    private boolean mFromCreate = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The counter is refreshed 100 ms later; a delay like this lets the layout settle, and
        // getLineCount can report 0 before layout.
        if (mFromCreate) {
            mFromCreate = false;

            hideKeyboardHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setCharCounterView();
                }
            }, 100);

            // With recipients present and no text yet, focus leaves the contact field and the
            // message field can take it. In every other case the contact field gets focus.
            if (TextUtils.isEmpty(smsInfoEditText.getText()) && !mEditContactArea.isEmpty()) {
                mEditContactArea.clearContactEditTextFocus();
            } else {
                mEditContactArea.requestEditFocus();
            }
        }
    }

    /**
     * Reads the launch extras: entry label, menu and scheme flags, semicolon-separated recipients
     * and prefilled text. Nothing is read when the intent has no extras.
     */
    private void processContactsFromIntent(Intent intent) {

        if (intent.getExtras() != null) {
            mActivityFrom = intent.getStringExtra("com.ringcentralapp.android.intent.extra.create_new_message_from");
            isFromMenu = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_CREATE_NEW_MESSAGE_FROM_MENU", false);
            isNeedClearData = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_CREATE_NEW_MESSAGE_FROM_SCHEME", false);
            String toNumber = intent.getStringExtra("com.ringcentralapp.android.intent.extra.MESSAGES_TO_NUMBER");
            if (!TextUtils.isEmpty(toNumber)) {
                // For example "123;456" becomes two numbers; each is looked up on a worker thread
                // while the waiting dialog blocks input.
                String[] toNumbers = toNumber.split(";");
                if (toNumbers != null && toNumbers.length > 0) {
                    showDialog(WAITING_DIALOG);
                    Thread verifyThread = new Thread(new VerifyContactListRunnable(toNumbers), "VerifyContactList");
                    verifyThread.start();
                }
            }

            // The prefilled text is placed with the cursor at its end. Under the scheme flag it is
            // first cut to 160 characters.
            String content = intent.getStringExtra("com.ringcentralapp.android.intent.extra.SEND_CONTENT");
            content = handleContent(content);
            if (!TextUtils.isEmpty(content)) {
                smsInfoEditText.setText(content);
                smsInfoEditText.setSelection(content.length());
            }
        }
    }

    /**
     * Worker that resolves many numbers into chips and hands them to the handler as one list under
     * what 3.
     */
    private class VerifyContactListRunnable implements Runnable {
        String[] mNumbers;

        public VerifyContactListRunnable(String[] numbers) {
            mNumbers = numbers;
        }

        /**
         * Stops as soon as the activity is finishing, before or between lookups, so no chips reach
         * a closing screen.
         */
        @Override
        public void run() {
            // An early return leaves the waiting dialog to be closed by the finishing activity.
            if (isFinishing())
                return;

            ArrayList<ExpandableEditTextContact> contactList = new ArrayList<ExpandableEditTextContact>();
            for (String number : mNumbers) {
                if (isFinishing())
                    return;

                Cursor cursor = null;
                try {
                    // Each number gets its own exact search. Any exception drops only that number,
                    // and the finally block closes the cursor.
                    cursor = getContentResolver().query(UriHelper.getSearchUri("exact_search_all"), null, number, null, null);
                    ExpandableEditTextContact contact = null;
                    // This is the same fallback as handler case 1: without a match, the chip comes
                    // from the raw number and its validity.
                    if (cursor == null || !cursor.moveToFirst()) {
                        // Use Message Validator to check
                        // whether it is valid email, number, or ringout number
                        int validateResult = MessageValidator.validateToNumber(CreateNewMessage.this, number, false);
                        if (MessageValidator.isValid(validateResult)) {
                            ContactPhoneNumber cpn = new ContactPhoneNumber(number);
                            contact = new ExpandableEditTextContact(CreateNewMessage.this, cpn.getLocalCanonical(), number, true);
                        } else {
                            contact = new ExpandableEditTextContact(CreateNewMessage.this, number, number, false);
                        }
                    } else {
                        // getContactFromCursor closes the cursor already; the finally block checks
                        // isClosed so it does not close it twice.
                        contact = getContactFromCursor(cursor);
                    }
                    contactList.add(contact);
                } catch (Exception e) {/* Empty */} finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }

            // The handler is copied to a local because onDestroy sets the field to null from the
            // main thread.
            Handler handler = mEditContactHandler;
            if (!isFinishing() && handler != null) {
                Message msg = handler.obtainMessage(3, contactList);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Only text launched through the scheme is cut: 200 characters become the first 160 and a long
     * toast is shown. Other text is returned unchanged.
     */
    private String handleContent(String content) {
        if (isNeedClearData && !TextUtils.isEmpty(content) && content.length() > 160) {
            Toast.makeText(this, R.string.sms_truncate_message, Toast.LENGTH_LONG).show();
            content = content.substring(0, 160);
        }
        return content;
    }

    /**
     * Full display metrics; the keyboard check compares their heightPixels with the bottom of the
     * visible window frame.
     */
    private DisplayMetrics getMetrics() {
        Display localDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics localDisplayMatrics = new DisplayMetrics();
        localDisplay.getMetrics(localDisplayMatrics);
        return localDisplayMatrics;
    }

    /**
     * Checks whether the device is a Samsung Note 3 (model SM-N900).
     */
    private boolean isSamsungNote3() {
        // Build fields are read through reflection; any failure is logged and treated as no match.
        try {
            String manuf = null;
            String model = null;
            Class<?> execClass = Class.forName("android.os.Build");
            if (execClass != null) {
                Field manufacturerF = execClass.getField("MANUFACTURER");
                if (manufacturerF != null) {
                    manuf = (String) manufacturerF.get(null);
                }

                Field modelF = execClass.getField("MODEL");//Get model information
                if (modelF != null) {
                    model = (String) modelF.get(null);
                }
            }
            // If either value is empty, the answer is no match.
            if (TextUtils.isEmpty(manuf) || TextUtils.isEmpty(model))
                return false;
            // The manufacturer must equal the fixed name ignoring case, and the lowercased model
            // must contain the fixed model code.
            if ((manuf.compareToIgnoreCase("Samsung") == 0) && model.toLowerCase().contains("SM-N900".toLowerCase())) {
                return true;
            }
        } catch (Exception e) {
            MktLog.e("[RC]CreateNewMessage", " get deveice information error: " + e.toString());
        }
        return false;
    }

    /**
     * Back on key-down is consumed and routed to onBackPressed, so the back key-up passes through
     * to super with no effect here. Enter on key-down is consumed only when processNextOrEnter
     * handled it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // This handles the key-down only; the key-up falls through to super.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    onBackPressed();
                    return true;
                }
                break;
            // Enter acts like Next only while the contact field is focused; otherwise the event
            // reaches the focused view.
            case KeyEvent.KEYCODE_ENTER:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (processNextOrEnter()) {
                        return true;
                    }
                }
                break;
            default:
                return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * This method sets visibility of character counter
     */
    private void setCharCounterView() {
        // The counter appears only once the message wraps past one line and shows the total
        // character count; a single line hides it.
        if (smsInfoEditText.getLineCount() > 1) {
            mCharCounterView.setVisibility(View.VISIBLE);
            mCharCounterView.setText(getString(R.string.count_of_character, smsInfoEditText.getText().length()));
        } else {
            mCharCounterView.setVisibility(View.GONE);
        }
    }

    /**
     * Back undoes one layer at a time: first the visible suggestion list, which also re-expands
     * all chips, then the soft keyboard as tracked by mIsKeyBoardShow, and only then the screen
     * itself.
     */
    @Override
    public void onBackPressed() {
        if (getListView().getVisibility() == View.VISIBLE && getListView().getCount() > 0) {
            setListViewVisibility(false);
            mEditContactArea.showAllItems();
        } else if (mIsKeyBoardShow == 1) {
            hideKeyboard();
        } else {
            addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
            finishActivity();
        }
    }

    @Override
    public void onRightButtonClicked() {
        // Nothing

    }

    /**
     * The header's left button leaves the screen like back, but logs a different dismiss action.
     */
    @Override
    public void onLeftButtonClicked() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finishActivity();
    }

    /**
     * Attaches every listener for the send button, the add-recipient button, both text fields,
     * list touches and keyboard layout changes.
     */
    private void listenerButton() {
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendTextMessages();
            }
        });
        mEditContactArea.setAddButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to Message Select Contact activity
                Intent intent = new Intent("com.ringcentralapp.android.intent.action.LIST_CONTACTS");
                intent.setClass(CreateNewMessage.this, ContactSelectorActivity.class);
                intent.putExtra("com.ringcentralapp.android.intent.extra.CONTACT_SELECTOR_TYPE", 1);
                startActivityForResult(intent, 0);
            }
        });

        // Watches the message field to enforce the 160-character limit, refresh the counter and
        // update the send button.
        smsInfoEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;  //Text as passed to beforeTextChanged.
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            // The counter is updated before any trimming, so it can briefly show the count that
            // includes the extra character.
            @Override
            public void afterTextChanged(Editable s) {
                setCharCounterView();
                selectionStart = smsInfoEditText.getSelectionStart();
                selectionEnd = smsInfoEditText.getSelectionEnd();
                // Over the limit, one character just before the cursor is deleted. The text is set
                // again and the cursor is put back at its old start position.
                if (temp.length() > 160) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart;
                    smsInfoEditText.setText(s);
                    smsInfoEditText.setSelection(tempSelection);
                    // The toast is shown unless SMSEditText has flagged it to be skipped, and the
                    // flag is then reset. Below API 14 the earlier toast is cancelled first.
                    if (!smsInfoEditText.isShowToast()) {
                        if (Compatibility.getApiLevel() < 14) {
                            mToast.cancel();
                        }
                        mToast.show();
                    }
                    smsInfoEditText.setIsShowToast(false);
                }
                // Send needs at least one chip and non-empty text.
                sendMessageButton.setEnabled(isContactAreaAndSMSInfoEditTextNotEmpty());
            }
        });
        // Each edit in the contact field restarts the fuzzy-search filter; the adapter's
        // background query shows or hides the list through handler message 2.
        mEditContactArea.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // This jumps back to the top of the suggestions so the best match stays visible.
            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    mAdapter.getFilter().filter(s);
                    mAdapter.notifyDataSetChanged();
                    if (mAdapter.getCount() > 0) {
                        getListView().setSelection(0);
                    }
                }
                sendMessageButton.setEnabled(isContactAreaAndSMSInfoEditTextNotEmpty());

            }
        });
        // Focus changes drive the suggestions and the commit of typed text as a chip.
        mEditContactArea.setFocusChangedListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Regaining focus with leftover text runs the search again.
                if (hasFocus && !TextUtils.isEmpty(mEditContactArea.getText())) {
                    mAdapter.getFilter().filter(mEditContactArea.getText());
                    mAdapter.notifyDataSetChanged();
                }

                // Losing focus with pending text turns that text into a chip through a background
                // exact search, and logs it as direct input.
                if (!hasFocus && !TextUtils.isEmpty(mEditContactArea.getText())) {
                    FlurryTypes.onEvent("Add Text Message Recipients", "Methods", "Add by Input Recipient Directly");
                    Thread verifyThread = new Thread(new VerifyContactRunnable(mEditContactArea.getText()), "VerifyContact");
                    verifyThread.start();
                }
            }
        });

        getListView().setOnTouchListener(new ListViewOnTouchListener(this));

        // Called when the keyboard or navigation UI changes; it records whether the keyboard is
        // up.
        transparent.setOnInputMethodUIChangeListener(new InputMethodImageView.InputMethodUIChangeListener() {
            @Override
            public void onInputMethodUIChange(int navigationMode) {
                DisplayMetrics dm = getMetrics();
                Rect rect = new Rect();
                CreateNewMessage.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                // The keyboard counts as hidden when the visible frame reaches the full display
                // height. For example, a frame bottom of 1100 on a 1920-pixel display means it is
                // shown.
                if (rect.bottom == dm.heightPixels) {
                    mIsKeyBoardShow = 0;
                    mEditContactArea.setKeyboardVisible(false);
                } else {
                    mIsKeyBoardShow = 1;
                    mEditContactArea.setKeyboardVisible(true);
                }
            }
        });

    }

    /**
     * Hides the keyboard once the finger has moved vertically past the paging touch slop while
     * scrolling the suggestions.
     */
    class ListViewOnTouchListener implements View.OnTouchListener {
        private float mMotionY = 0;
        private int mTouchSlop;

        public ListViewOnTouchListener(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // ACTION_MASK removes the pointer index, so secondary-pointer events are compared as
            // plain actions.
            final int action = ev.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mMotionY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // For example, with a slop of 16 px, a drag from y=100 to y=120 hides the
                    // keyboard and a drag to y=110 does not. The start point stays fixed until the
                    // next down event.
                    if (Math.abs(mMotionY - ev.getY()) > mTouchSlop) {
                        hideKeyboard();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    break;
            }
            // Returning false lets the list go on scrolling and handling clicks.
            return false;
        }
    }

    /**
     * Hands the message body to an external SMS app for the special number. It returns true only
     * if such an app was launched; otherwise it logs or shows an error dialog.
     */
    private boolean sendSmsToSpecialNumber(String smsBody) {
        boolean smsLaunched = false;
        String number = SpecialNumberCacheList.getSmsEnabledNumber();
        if (StringUtils.isEmpty(number)) {
            MktLog.e("[RC]CreateNewMessage", "sms number is empty");
        } else {
            Intent smsIntent = MessageUtils.createSmsIntent(this, number, smsBody);
            // The intent is started only if some installed activity resolves it; otherwise a
            // dialog tells the user to text the number manually.
            if (smsIntent != null && RCMPackageUtils.isIntentHandled(this, smsIntent)) {
                startActivity(smsIntent);
                smsLaunched = true;
            } else {
                // The number is passed twice because the message format uses it in two places.
                MessageValidator.onCreateDialog(this, getString(R.string.send_sms_e911_error_message_title), getString(R.string.send_sms_to_special_number_message, number, number), mEditContactArea).show();
            }
        }
        return smsLaunched;
    }

    /**
     * Commits pending typed text as a chip, then takes one of three paths: the special-number
     * hand-off, a group message, or one draft per recipient. It finishes the screen without saving
     * a draft on every path that sends.
     */
    private void sendTextMessages() {
        // Passing true also adds any pending typed text to the contact field as a chip.
        ArrayList<ExpandableEditTextContact> contactList = getRecipients(true);

        if (contactList == null || contactList.size() == 0) {
            MktLog.w("[RC]CreateNewMessage", "Sending message when recipients is empty");
            return;
        }

        String content = smsInfoEditText.getText().toString();
        ExpandableEditTextContact specialNumberContact = MessageValidator.getSpecialNumberContact(contactList);
        // When the special number is among the recipients, no normal send happens here. A sole
        // recipient closes the screen; otherwise only that chip is removed and the user can send
        // to the rest.
        if (specialNumberContact != null) {
            if (sendSmsToSpecialNumber(content)) {
                // The screen closes only when the external app launched; if it did not, everything
                // stays as it was.
                if (contactList.size() == 1) {
                    isNeedToSave = false;
                    finish();
                } else {
                    mEditContactArea.deleteItem(specialNumberContact);
                    onRecipientsChanged();
                    mEditContactArea.updateSingleLineTextIfVisible();
                }
            }
            return;
        }
        // The size is taken before any self-removal below; it is updated when the account's own
        // number is dropped.
        int contact_size = contactList.size();

        // Check validity of tos
        if (!MessageValidator.isSendAvailable(CreateNewMessage.this, contactList, mEditContactArea)
                || MessageValidator.isMessageTextEmpty(CreateNewMessage.this, content)) {
            return;
        }

        // The sender comes from the tag holding the raw number, not from the displayed label; with
        // no tag it stays empty.
        String smsFromNumber = "";
        if (smsFromNumberText != null && smsFromNumberText.getTag() != null) {
            smsFromNumber = smsFromNumberText.getTag().toString();
        }

        //remove the pin who equals the account pin
        if (mIsGroupMessage && removeSelf(contactList)) {
            if (contactList.size() <= 1 && contactList.get(0).number_type != 1) {
                mIsGroupMessage = false;
            }
            contact_size = contactList.size();
        }
        
        //remove the pin who equals the account pin
        if (mIsGroupMessage && removeSelf(contactList)) {
            if (contactList.size() <= 1 && contactList.get(0).number_type != 1) {
                mIsGroupMessage = false;
            }
            contact_size = contactList.size();
        }

        // A group message is saved as a single draft keyed by the sorted id list, with
        // conversation id 0, and then opened in the conversation screen.
        if (mIsGroupMessage) {
            // getIdList returns null for fewer than two recipients; by this point a group has at
            // least two.
            String sortedValue = ContactGroupHelper.getSortedValue(getIdList(contactList));
            long coversationId = 0;
            MessageDraftUtils.getInstance().saveGroupMsgDraft(CreateNewMessage.this, draft_uri, content, contactList, smsFromNumber, coversationId, sortedValue);
            turnToIntent = new Intent(CreateNewMessage.this, TextMessages.class);
            turnToIntent.setData(draft_uri);
            turnToIntent.putExtra("com.ringcentralapp.android.intent.extra.TextMessaes_from", 3);
            turnToIntent.putExtra("com.ringcentralapp.android.intent.extra.create_new_message_from", mActivityFrom);
            turnToIntent.putExtra("com.ringcentralapp.android.messages.is_from_create_new_message", true);

            processFlurryData(contactList, content, true); // true for group messages
            startActivity(turnToIntent);
        } else {
            // One draft is saved per recipient. The map links each draft URI to a long value that
            // is later passed to MsgRunnable.
            final HashMap<Uri, Long> draftUris = MessageDraftUtils.getInstance().saveMsgDraft(CreateNewMessage.this, draft_uri, content, contactList, smsFromNumber);
            // With several recipients, the main screen is switched to the Messages tab and each
            // draft is sent on the thread pool after 1000 ms. With one recipient, its conversation
            // opens instead.
            if (contact_size > 1) {
                ((IxleVanApp) getApplication()).setIsForceSwitchToMessageAll(true);
                turnToIntent = new Intent("com.ringcentralapp.android.intent.action.CURRENT_TAB_CHANGED");
                turnToIntent.putExtra("TAB_TAG", IxleVanMain.MainActivities.Messages.toString());
                sendBroadcast(new Intent(turnToIntent));
                processFlurryData(contactList, content, false);

                // This Handler belongs to the main thread, so the delayed task runs there and only
                // queues the sending work.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (Map.Entry<Uri, Long> draftUri : draftUris.entrySet()) {
                            MsgRunnable r = new MsgRunnable(draftUri.getKey(), draftUri.getValue());
                            RCMThreadPoolUtils.execute(r);
                        }
                    }
                }, 1000);

            } else {
                // A single recipient opens the conversation for this draft URI, tagged with the
                // same extras as the group path.
                turnToIntent = new Intent(CreateNewMessage.this, TextMessages.class);
                turnToIntent.setData(draft_uri);
                turnToIntent.putExtra("com.ringcentralapp.android.intent.extra.TextMessaes_from", 3);
                turnToIntent.putExtra("com.ringcentralapp.android.intent.extra.create_new_message_from", mActivityFrom);
                turnToIntent.putExtra("com.ringcentralapp.android.messages.is_from_create_new_message", true);
                startActivity(turnToIntent);
            }
        }

        // The draft has been sent or handed off, so onDestroy must not save it again; the dismiss
        // is logged as ignored.
        isNeedToSave = false;
        mDismissLog.setActionType(ActivityDismissLog.ActionType.IGNORE);
        finishActivity();
    }

    /**
     * Builds one analytics event for a send. It counts recipients by number_type, where types 1, 2
     * and 3 each have their own counter and other types are not counted.
     */
    private void processFlurryData(ArrayList<ExpandableEditTextContact> contactList, String content, boolean isGroup) {
        int department_number_count = 0;
        int personal_numer_count = 0;
        int long_number_count = 0;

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
                default:
                    break;
            }
        }

        HashMap<String, String> map = new HashMap<String, String>();

        int recipient_count = contactList.size();
        map.put("Entries", mActivityFrom);
        map.put("Recipients Count", String.valueOf(recipient_count));
        map.put("Length", String.valueOf(content.length()));
        map.put("Length Bucket", TextMessageUtils.getFlurryTextLengthSection(content.length()));
        // For a group send, the three per-type counts are reported as "0" whatever the recipients
        // are.
        if (isGroup) {
            map.put("SMS Count", "0");
            map.put("Department Pager", "0");
            map.put("Personal Pager", "0");
        } else {
            map.put("SMS Count", String.valueOf(long_number_count));
            map.put("Department Pager", String.valueOf(department_number_count));
            map.put("Personal Pager", String.valueOf(personal_numer_count));
        }

        FlurryTypes.onEventUseMap("Send Text Message", map);
    }

    /**
     * Turns a tapped suggestion into a chip, hides the list and logs where the recipient came
     * from.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // The list is scrolled back to the top before it is hidden, so the next search starts at
        // the first row.
        if (getListView().getFirstVisiblePosition() > 0) {
            getListView().setSelection(0);
        }
        setListViewVisibility(false);
        // getItem returns the adapter's cursor moved to this row, and getContactFromCursor closes
        // that cursor after reading.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        ExpandableEditTextContact contact = getContactFromCursor(cursor);
        addContactToControl(contact);
        FlurryTypes.onEvent("Add Text Message Recipients", "Methods", "Add from Suggest List");
        // The flag is 0 here even though the user was typing, so the soft input is toggled;
        // HIDE_NOT_ALWAYS keeps a keyboard the user opened explicitly.
        if (mIsKeyBoardShow == 0 && mInputMethodManager != null) {
            mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Request code 0 is the contact picker started by the add button. The chip is added only for
     * result codes 0 or 1, and the keyboard is toggled if the contact field still has focus.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing id extra defaults to -1, which onRecipientsChanged treats as a personal-style
        // contact, not a group member.
        if (requestCode == 0 && data != null) {
            // Get contact data
            long contactId = data.getLongExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID", -1);
            long phoneId = data.getLongExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_PHONE_ID", -1);
            String name = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME");
            String number = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER");
            String lookupKey = data.getStringExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY");

            // Use Message Validator to check whether
            // it is valid email, number, or ringout number
            int validateResult = MessageValidator.validateToNumber(CreateNewMessage.this, number, false);
            ExpandableEditTextContact contact = new ExpandableEditTextContact(CreateNewMessage.this, name, number, MessageValidator.isValid(validateResult));
            contact.setContactIDs(phoneId, contactId, lookupKey);

            // Any other result code drops the picked contact; the keyboard handling below still
            // runs.
            if (resultCode == 0 || resultCode == 1) {
                FlurryTypes.onEvent("Add Text Message Recipients", "Methods", "Add by Taping Add Recipient Button");
                addContactToControl(contact);
            }
        }

        // When returning with focus in the contact field, the soft input is toggled.
        if (mEditContactArea != null && mEditContactArea.isEditFocus()) {
            if (mInputMethodManager != null) {
                mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Decides whether the send button is enabled, from the chips and the message field's text
     * together.
     */
    private boolean isContactAreaAndSMSInfoEditTextNotEmpty() {
        // if contact area and sms edit text both not empty, enable send message button
        return !mEditContactArea.isEmpty() && !TextUtils.isEmpty(smsInfoEditText.getText());
    }

    /**
     * Saves the message text as the new-message draft when the screen is destroyed without
     * sending. It passes an empty recipient list and includes the sender only if it was chosen
     * explicitly or came from the draft.
     */
    private void exitScreen() {
        String fromNumber = "";
        // Without an explicit choice or a sender stored in the draft, an empty sender is saved, so
        // a default sender is not kept in the draft.
        if ((mContactDialog != null && mContactDialog.isNeedSaveToDraft()) || !isFromPhoneEmpty) {
            if (smsFromNumberText.getTag() != null) {
                fromNumber = smsFromNumberText.getTag().toString();
            }
        }
        // Save errors are ignored so that onDestroy always completes.
        try {
            MessageDraftUtils.getInstance().saveDraftFromNewMessageScreen(IxleVanApp.getContextRC(), new ArrayList<ExpandableEditTextContact>(), fromNumber, smsInfoEditText, draft_uri, true);
        } catch (Exception e) {/* Empty */}
        if (header != null) {
            // On the matched device the header is forced through relayout, selection, focus and
            // invalidate.
            if (isSamsungNote3()) {
                header.requestLayout();
                header.setSelected(true);
                header.setSelected(false);
                header.requestFocus();
                header.invalidate();
            }
        }
    }

    /**
     * Returns the chips plus any pending typed text resolved as a contact. With needSetContact
     * true, that pending contact is also added to the field as a chip.
     */
    private ArrayList<ExpandableEditTextContact> getRecipients(boolean needSetContact) {
        ArrayList<ExpandableEditTextContact> contactList = mEditContactArea.getContact();
        ArrayList<ExpandableEditTextContact> recipients = new ArrayList<ExpandableEditTextContact>();
        if (contactList != null && !contactList.isEmpty()) {
            MktLog.d("[RC]CreateNewMessage", "getRecipients(). Contact list not empty");
            for (ExpandableEditTextContact contact : contactList) {
                recipients.add(contact);
            }
        }
        // Any selected chip is deselected before the pending text is read.
        mEditContactArea.cancelSelected();

        String text = mEditContactArea.getText();
        MktLog.d("[RC]CreateNewMessage", "getRecipients(). text isEmpty=" + TextUtils.isEmpty(text));
        // Typed text is resolved the same way as in handler case 1, but on the calling thread: an
        // exact search first, then a chip built from the raw text and its validity.
        if (!TextUtils.isEmpty(text)) {
            Cursor cursor = getContentResolver().query(UriHelper.getSearchUri("exact_search_all"), null, mEditContactArea.getText(), null, null);
            ExpandableEditTextContact contact = null;
            // getContactFromCursor closes the cursor only on the match branch.
            if (cursor == null || !cursor.moveToFirst()) {
                String contactText = mEditContactArea.getText();
                // Use Message Validator to check whether it is valid email, number, or ringout number
                int validateResult = MessageValidator.validateToNumber(CreateNewMessage.this, contactText, false);
                if (MessageValidator.isValid(validateResult)) {
                    MktLog.d("[RC]CreateNewMessage", "getRecipients(). Valid contact");
                    ContactPhoneNumber cpn = new ContactPhoneNumber(contactText);
                    contact = new ExpandableEditTextContact(CreateNewMessage.this, cpn.getLocalCanonical(), contactText, true);
                } else {
                    MktLog.d("[RC]CreateNewMessage", "getRecipients(). Not valid contact");
                    contact = new ExpandableEditTextContact(CreateNewMessage.this, contactText, contactText, false);
                }
            } else {
                MktLog.d("[RC]CreateNewMessage", "getRecipients find contacts on search. Try get contact from cursor.");
                contact = getContactFromCursor(cursor);
            }
            recipients.add(contact);
            // Adding the chip also reruns onRecipientsChanged, which may change group status
            // before the caller reads mIsGroupMessage.
            if (needSetContact) {
                addContactToControl(contact);
            }
        }
        return recipients;
    }

    /**
     * Switches between suggestion mode and compose mode. Suggestion mode hides the hint, sender
     * row and input area; compose mode brings them back.
     */
    private void setListViewVisibility(boolean isVisible) {
        if (isVisible) {
            mSearchResultLayout.setVisibility(View.VISIBLE);
            // The spacer takes the contact field's measured height so the suggestions begin just
            // below the chips.
            ViewGroup.LayoutParams lp = mPaddingTopView.getLayoutParams();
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
            // The multi-recipient hint returns only for a non-group message with more than one
            // chip, and only after the tip dialog has been shown once.
            if (!mIsGroupMessage && mEditContactArea.getContact() != null && mEditContactArea.getContact().size() > 1) {
                boolean isNotFirstShow = RCMProviderHelper.isCreateNewTipDialogShowed(this);
                if (isNotFirstShow) {
                    mHintContainer.setVisibility(View.VISIBLE);
                }
            }
            getListView().setVisibility(View.GONE);
            // The sender row returns only if there is a choice, meaning more than one sender.
            if (fromInfoLayout.getVisibility() != View.VISIBLE && sms_senders.size() > 1) {
                fromInfoLayout.setVisibility(View.VISIBLE);
            }
            if (msgInputArea.getVisibility() != View.VISIBLE) {
                msgInputArea.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a chip from the current row. The code reads name from column 1, number from 2, phone
     * id from 5, contact id from 6 and lookup key from 7. Read errors return null, and the cursor
     * is always closed.
     */
    private ExpandableEditTextContact getContactFromCursor(Cursor cursor) {
        ExpandableEditTextContact contact = null;
        try {
            String contactName = cursor.getString(1);
            String contactNumber = cursor.getString(2);
            String lookup_key = cursor.getString(7);
            long phone_id = cursor.getLong(5);
            long contact_id = cursor.getLong(6);
            // Use Message Validator to check whether it is valid email, number, or ringout number
            int validateResult = MessageValidator.validateToNumber(CreateNewMessage.this, contactNumber, false);
            contact = new ExpandableEditTextContact(CreateNewMessage.this, contactName, contactNumber, MessageValidator.isValid(validateResult));
            contact.setContactIDs(phone_id, contact_id, lookup_key);
        } catch (Exception e) {
            MktLog.e("[RC]CreateNewMessage", "Error in getContactFromCursor: " + e.toString());
        } finally {
            try {
                // The close is in finally, so the caller's cursor is unusable afterwards even when
                // reading failed.
                cursor.close();
            } catch (Exception e) {
                MktLog.e("[RC]CreateNewMessage", "Error in clos cursor: " + e.toString());
            }
        }
        return contact;
    }

    /**
     * Runs when Next or Enter is pressed in the contact field. It commits typed text as a chip, or
     * moves focus to the message when there is none. It returns true only when the contact field
     * had focus.
     */
    private boolean processNextOrEnter() {
        boolean isProcessed = false;
        // Without focus in the contact field, nothing happens and the key goes on to normal
        // handling.
        if (mEditContactArea.isEditFocus()) {
            isProcessed = true;
            setListViewVisibility(false);
            FlurryTypes.onEvent("Add Text Message Recipients", "Methods", "Add by Input Recipient Directly");
            // On this OS version the text is verified only when isEditTextVerf allows it;
            // otherwise focus moves on even if text remains.
            if (DeviceUtils.isAndroidOS4_4()) {
                if (!TextUtils.isEmpty(mEditContactArea.getText()) && mEditContactArea.isEditTextVerf()) {
                    Thread verifyThread = new Thread(new VerifyContactRunnable(mEditContactArea.getText()), "VerifyContact");
                    verifyThread.start();
                } else {
                    smsInfoEditText.requestFocus();
                }

            } else {
                // On other versions, calling run() performs the exact search on the current
                // thread, and the chip is still added later through the handler.
                if (!TextUtils.isEmpty(mEditContactArea.getText())) {
                    Thread verifyThread = new Thread(new VerifyContactRunnable(mEditContactArea.getText()), "VerifyContact");
                    verifyThread.run();
                } else {
                    smsInfoEditText.requestFocus();
                }
            }
        }

        return isProcessed;
    }

    /**
     * Keyboard state as this screen tracks it: 0 hidden, 1 shown. It is updated by layout changes,
     * contact field clicks and hideKeyboard.
     */
    private int mIsKeyBoardShow = 0; //0:gone, 1:visible

    /**
     * The system keyboard is hidden only when some view has focus, but the contact field is always
     * told that it is hidden.
     */
    private void hideKeyboard() {
        if (mInputMethodManager != null && getCurrentFocus() != null) {
            mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            mIsKeyBoardShow = 0;
        }
        mEditContactArea.setKeyboardVisible(false);
    }

    /**
     * Saves the draft once if nothing was sent, then clears and nulls both handlers so worker
     * threads drop their results.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flag is reset so the draft is not saved a second time.
        if (isNeedToSave) {
            exitScreen();
            isNeedToSave = false;
        }
        // Pending lookup results and counter updates are removed. Setting the field to null is
        // what the worker runnables check for.
        if (mEditContactHandler != null) {
            try {
                mEditContactHandler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                MktLog.e("[RC]CreateNewMessage", "EditContactHandler removeCallbacksAndMessages", t);
            }
            mEditContactHandler = null;
        }
        if (hideKeyboardHandler != null) {
            try {
                hideKeyboardHandler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
                MktLog.e("[RC]CreateNewMessage", "HideKeyboardHandler removeCallbacksAndMessages", t);
            }
            hideKeyboardHandler = null;
        }
    }

    @Override
    public void onClickNext() {
        processNextOrEnter();
    }

    @Override
    public void onAfterShowAllItems() {
        mToScrollView.setSmoothScrollingEnabled(true);
        mToScrollView.smoothScrollTo(0, mItemContiner.getMeasuredHeight());
    }

    @Override
    public void onBeforeHideAllItem() {
    }

    /**
     * Tapping the contact field is taken to show the keyboard, and existing text gets fresh
     * suggestions.
     */
    @Override
    public void onContactEditClick() {
        mIsKeyBoardShow = 1;
        if (!TextUtils.isEmpty(mEditContactArea.getText())) {
            mAdapter.getFilter().filter(mEditContactArea.getText());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finish current activity.
     */
    public void finishActivity() {
        // Finishing is delayed 150 ms after hiding the keyboard, giving the keyboard time to close
        // first.
        if (mIsKeyBoardShow == 1) {
            hideKeyboard();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * The contact field forwards its back key here, and it is always reported as consumed.
     */
    @Override
    public boolean onDispatchKeyBack() {
        onBackPressed();
        return true;
    }

    /**
     * True unless the loaded draft had a sender number; exitScreen uses it to decide whether to
     * keep the sender.
     */
    private boolean isFromPhoneEmpty = true;

    /**
     * Runs after a chip is deleted and updates both the send button and the group status.
     */
    @Override
    public void onDeleteContact() {

        sendMessageButton.setEnabled(isContactAreaAndSMSInfoEditTextNotEmpty());
        onRecipientsChanged();
    }

    @Override
    public void onMenuButtonClicked() {
    }

    /**
     * Worker that runs an exact search for one typed value and posts the cursor with the text
     * under what 1. The handler builds the chip.
     */
    private class VerifyContactRunnable implements Runnable {
        private String mTextValue;

        public VerifyContactRunnable(String textValue) {
            mTextValue = textValue;
        }

        @Override
        public void run() {
            // The cursor is handed over open; the handler closes it through getContactFromCursor
            // when there is a match.
            Cursor cursor = getContentResolver().query(UriHelper.getSearchUri("exact_search_all"), null, mTextValue, null, null);
            MessageStruct msgStuct = new MessageStruct(cursor, mTextValue);
            Handler handler = mEditContactHandler;
            // The screen is already destroyed, so the cursor is closed here and the result is
            // dropped.
            if (handler == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            Message msg = handler.obtainMessage(1, msgStuct);
            handler.sendMessage(msg);
        }
    }

    /**
     * Suggestion adapter over the fuzzy contact search, showing name, phone type and number for
     * each row.
     */
    class ContactSelectAdapter extends ResourceCursorAdapter {
        public ContactSelectAdapter(Context context) {
            super(context, R.layout.quick_search_contact_item, null);
        }

        /**
         * Runs on the filter's worker thread and reads the contact field's current text, not the
         * given constraint.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // The same cursor is also posted as what 2, so the handler can show or hide the list
            // depending on whether it has rows.
            Cursor cursor = getContentResolver().query(UriHelper.getSearchUri("fuzzy_search_all"), null, mEditContactArea.getText(), null, null);
            Handler handler = mEditContactHandler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(2, cursor));
            }
            return cursor;
        }

        /**
         * Each row caches its three text views in the tag so bindView can skip findViewById.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.quick_search_contact_item, parent, false);

            ContactSelectItemCache cache = new ContactSelectItemCache();
            cache.nameView = (TextView) view.findViewById(R.id.contac_namet);
            cache.typeView = (TextView) view.findViewById(R.id.phone_type);
            cache.numberView = (TextView) view.findViewById(R.id.phone_number);
            view.setTag(cache);

            return view;
        }

        /**
         * Column 1 is the name, 2 the number and 3 the phone type label.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactSelectItemCache cache = (ContactSelectItemCache) view.getTag();

            // Show valid, non-short numbers in local canonical form
            String number = cursor.getString(2);
            // A number is shown in local canonical form only if it parses as valid and is not a
            // short number; otherwise the raw value is shown.
            if (!TextUtils.isEmpty(number)) {
                ContactPhoneNumber cpn = new ContactPhoneNumber(number);
                if (cpn.isValid && !cpn.isShortNumber()) {
                    number = cpn.getLocalCanonical();
                }
            }

            cache.nameView.setText(cursor.getString(1));
            // The label is trimmed and one trailing colon is removed, so "Mobile: " becomes
            // "Mobile".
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

    /**
     * Holder for a suggestion row's views, kept in the row view's tag.
     */
    class ContactSelectItemCache {
        public TextView nameView;
        public TextView typeView;
        public TextView numberView;
    }

    /**
     * Every route that adds a single chip goes through here, so group status and the hint are
     * recomputed each time.
     */
    private void addContactToControl(ExpandableEditTextContact newContact) {
        mEditContactArea.setContact(newContact);
        onRecipientsChanged();
    }

    /**
     * Result of the last onRecipientsChanged; it decides the group path in sendTextMessages and
     * whether the hint is shown.
     */
    private boolean mIsGroupMessage = false;

    /**
     * Reclassifies the recipients after any change. A group needs every chip to be a non-personal
     * contact with a positive id and at least two distinct phone ids. A sole type-1 chip also
     * counts as a group.
     */
    private void onRecipientsChanged() {
        ArrayList<ExpandableEditTextContact> contactList = mEditContactArea.getContact();
        // With no chips, the title and hint go back to the plain message form.
        if (contactList == null || contactList.size() <= 0) {
            mIsGroupMessage = false;
            setTitleAndHint(false);
            return;
        }

        // The loop stops at the first personal contact or contact without an id, since one such
        // chip makes this not a group. The distinct phone ids are collected along the way.
        boolean isGroupMessage = true;
        //is group message or not.
        ArrayList<Long> processedCompanyContacts = new ArrayList<Long>();
        ExpandableEditTextContact contact = null;
        int i;
        for (i = 0; i < contactList.size(); i++) {
            contact = contactList.get(i);
            if (contact.isPersonal
                    || contact.contact_id <= 0) {
                isGroupMessage = false;
                break;
            }

            if (!processedCompanyContacts.contains(contact.phone_id)) {
                processedCompanyContacts.add(contact.phone_id);
            }
        }

        // With a single distinct phone id, the last chip checked decides. One type-1 chip is a
        // group; two chips with the same id are not.
        if (isGroupMessage && processedCompanyContacts.size() <= 1) {
            if (contact.number_type == 1) {
                if (contactList.size() > 1) {
                    isGroupMessage = false;
                } else {
                    isGroupMessage = true;
                }
            } else {
                isGroupMessage = false;
            }
        }

        // For a multi-member group, type-3 chips are rewritten to extension numbers or removed
        // when their phone id is already present.
        if (isGroupMessage && processedCompanyContacts.size() > 1) {
            processedCompanyContacts.clear();
            ArrayList<ExpandableEditText.InnerTextView> deleteItems = new ArrayList<ExpandableEditText.InnerTextView>();

            for (i = 0; i < contactList.size(); i++) {
                contact = contactList.get(i);
                if (contact.number_type == 2 || contact.number_type == 1) {
                    processedCompanyContacts.add(contact.phone_id);
                }
            }

            // For example, with A (type 2, id 10), B (type 3, id 10) and C (type 3, id 20), B is
            // deleted. C gets its extension and becomes type 1 or 2.
            for (i = 0; i < contactList.size(); i++) {
                ExpandableEditTextContact pinContact = contactList.get(i);
                if (pinContact.number_type == 3) {
                    if (!processedCompanyContacts.contains(pinContact.phone_id)) {
                        String pin = ContactGroupHelper.getExtensionNumber(this, pinContact.phone_id);
                        pinContact.number = pin;
                        if (RCMProviderHelper.isDeptExtension(this, pin)) {
                            pinContact.number_type = 1;
                        } else {
                            pinContact.number_type = 2;
                        }
                        processedCompanyContacts.add(pinContact.phone_id);
                    } else {
                        // Chips are found by list index, so this needs the field's item order to
                        // match getContact.
                        deleteItems.add(mEditContactArea.getTextItem(i));
                    }
                }
            }
            // All duplicates are deleted after the loop so the indexes stay stable while it runs.
            mEditContactArea.deleteItems(deleteItems);
        }

        mIsGroupMessage = isGroupMessage;
        setTitleAndHint(isGroupMessage);

        // A non-group message with several recipients shows the tip dialog the first time and the
        // inline hint after that. One recipient or none hides the hint.
        if (!isGroupMessage && contactList.size() > 1) {
            boolean isNotFirstShow = RCMProviderHelper.isCreateNewTipDialogShowed(this);
            if (!isNotFirstShow) {
                showDialog(TIP_DIALOG);
            } else {
                mHintContainer.setVisibility(View.VISIBLE);
            }
        } else if (contactList.size() <= 1) {
            mHintContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the first chip whose number equals the account pin, but only when there are at least
     * two chips. It returns whether a chip was removed.
     */
    private boolean removeSelf(ArrayList<ExpandableEditTextContact> contactList) {
        if (contactList.size() > 1) {
            String accountPin = RCMProviderHelper.getAccountPin(this);
            for (int i = 0; i < contactList.size(); i++) {
                // TextUtils.equals accepts null on either side, so a null pin matches only a null
                // number.
                if (TextUtils.equals(contactList.get(i).number, accountPin)) {
                    contactList.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the two managed dialogs by id; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            // Closing the tip with its button or by cancelling marks it as shown and reveals the
            // inline hint. The button also removes the dialog so it is rebuilt next time.
            case TIP_DIALOG:
                dlg = new RcTipDialog(this, getString(R.string.create_messages_tip_dialog_title),
                        getString(R.string.create_messages_tip_dialog_content),
                        (int) (getResources().getDimension(R.dimen.header_hight) * 1.5),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                try {
                                    removeDialog(TIP_DIALOG);
                                    RCMProviderHelper.setCreateNewTipDialogShown(CreateNewMessage.this, true);
                                } catch (Throwable e) {
                                    MktLog.d("[RC]CreateNewMessage", "onDismissDialog " + TIP_DIALOG + " error occured " + e.toString());
                                }
                                if (mHintContainer != null) {
                                    mHintContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        try {
                            RCMProviderHelper.setCreateNewTipDialogShown(CreateNewMessage.this, true);
                        } catch (Throwable e) {
                            MktLog.d("[RC]CreateNewMessage", "onCancel " + TIP_DIALOG + " error occured " + e.toString());
                        }
                        if (mHintContainer != null) {
                            mHintContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            // The ProgressDialog has no percentage. Touching outside does nothing, while back
            // cancels it.
            case WAITING_DIALOG:
                // Shown while recipients are being verified; cancelling closes the screen.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.clear_call_log_wait));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(true);
                // Cancelling drops the whole screen without saving a draft; any background lookup
                // then stops once isFinishing is true.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        isNeedToSave = false;
                        mDismissLog.setActionType(ActivityDismissLog.ActionType.IGNORE);
                        finishActivity();
                    }
                });
                dlg = progressDialog;
                break;
        }
        return dlg;
    }

    /**
     * Switches the header title and message hint between group and single wording. Group mode also
     * hides the multi-recipient hint.
     */
    private void setTitleAndHint(boolean isGrouped) {
        if (isGrouped) {
            header.setText(R.string.create_new_group_message);
            smsInfoEditText.setHint(R.string.tap_to_enter_group_message);
            mHintContainer.setVisibility(View.GONE);
        } else {
            header.setText(R.string.create_new_message);
            smsInfoEditText.setHint(R.string.tap_to_enter_message);
        }
    }

    /**
     * Posts the delayed character-counter refresh; it is nulled in onDestroy.
     */
    private Handler hideKeyboardHandler = new Handler();

    /**
     * Returns the phone ids in chip order for the group draft key, or null when there are fewer
     * than two chips.
     */
    private long[] getIdList(ArrayList<ExpandableEditTextContact> contactList) {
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

    /**
     * Fills the screen from the saved draft: recipients through background lookups, the text, and
     * a sender that is still allowed. It returns true when the draft has no sender or there is no
     * draft.
     */
    private boolean getDraftToNewMessageScreen(Context context, Uri uri,
                                               ExpandableEditText editContactArea,
                                               EditText smsInfoEditText,
                                               TextView smsFromNumberText) {
        boolean isFromPhoneEmpty;
        Cursor c = context.getContentResolver().query(
                uri,
                MessagesProjection.SUMMARY_PROJECTION,
                null, null, null);
        // Without a draft row, the cursor is closed and true is returned, so exitScreen will not
        // keep the default sender.
        if (c != null && c.moveToFirst()) {
            MktLog.d("[RC]CreateNewMessage", "getDraftToNewMessageScreen(). Read message from cursor.");
            MessageItem mMessageItem = MessagesQuery.readMessageItem(context, c);
            isFromPhoneEmpty = TextUtils.isEmpty(mMessageItem.draftFromPhone);

            // A non-multiple draft has at most one recipient and verifies it alone. A multiple
            // draft loads its recipient list behind the waiting dialog.
            if (!MessagePOJO.MessageType.MULTIPLE.equals(mMessageItem.messageType)) {
                if (!TextUtils.isEmpty(mMessageItem.toName)
                        || !TextUtils.isEmpty(mMessageItem.draftToPhone)) {
                    MktLog.d("[RC]CreateNewMessage", "getDraftToNewMessageScreen(). toName empty="
                            + TextUtils.isEmpty(mMessageItem.toName)
                            + "; draftToPhone empty="
                            + TextUtils.isEmpty(mMessageItem.draftToPhone));
                    new Thread(new VerifyContactRunnable(mMessageItem.draftToPhone), "VerifyContact").start();
                }
            } else {
                // The dialog stays until VerifyContactListRunnable posts what 3; the handler
                // dismisses it there.
                showDialog(WAITING_DIALOG);

                Cursor mr_c = null;
                String[] numbers = null;
                try {
                    mr_c = getContentResolver().query(
                            UriHelper.getUri("message_recipients", CurrentUserSettings.getSettings().getCurrentMailboxId()),
                            new String[]{"REST_PHONE_NUMBER",
                                    "REST_NAME",
                                    "RCM_NUMBER_IS_VALID"},
                            "RCM_REST_MSG_TYPE = ?",
                            new String[]{String.valueOf(6)}, null);
                    // Numbers are read from the recipients table rows matching selection value 6.
                    // The array is sized to the row count, but no more than 50 are stored,
                    // matching the chip limit.
                    if (mr_c != null && mr_c.moveToNext()) {
                        numbers = new String[mr_c.getCount()];
                        int index = 0;
                        do {
                            String number = mr_c.getString(0);
                            numbers[index++] = number;

                            // The index counts stored numbers, so the loop stops after the 50th.
                            if (index >= 50) {
                                break;
                            }
                        } while (mr_c.moveToNext());
                    }
                } catch (Exception e) {

                } finally {
                    try {
                        if (mr_c != null && !mr_c.isClosed()) {
                            mr_c.close();
                        }
                    } catch (Exception e) {

                    }
                }
                if (numbers != null && numbers.length > 0) {
                    new Thread(new VerifyContactListRunnable(numbers), "VerifyContactList").start();
                }
            }

            editContactArea.requestFocus();
            if (!TextUtils.isEmpty(mMessageItem.subject)) {
                if (smsInfoEditText != null) {
                    smsInfoEditText.setText(mMessageItem.subject);
                }
            }

            // A draft sender that can still send SMS is restored. If there are several senders,
            // the login number is preferred when it differs from the account number and can send;
            // otherwise the first sender in the collection is used.
            if (!isFromPhoneEmpty && smsFromNumberText != null) {
                if (PhoneNumbers.getInstance().isSmsSender(context, mMessageItem.draftFromPhone)) {
                    PhoneNumber phoneNumber = PhoneUtils.getParser().parse(mMessageItem.draftFromPhone);
                    smsFromNumberText.setText(phoneNumber.localCanonical);
                    smsFromNumberText.setTag(mMessageItem.draftFromPhone);

                } else {
                    Collection<PhoneNumbers.PhoneNumberInfo> sms_senders = PhoneNumbers.getInstance().getSmsSenders(context);
                    // With one sender or none, the value set in onCreate is left as it is.
                    if (sms_senders.size() > 1) {
                        String loginNumber = RCMProviderHelper.getLoginNumber(context);
                        if (!RCMProviderHelper.getAccountNumber(context).equals(loginNumber) && PhoneNumbers.getInstance().isSmsSender(context, loginNumber)) {
                            smsFromNumberText.setTag(loginNumber);
                            smsFromNumberText.setText(PhoneUtils.getParser().parse(loginNumber).localCanonical);
                        } else {
                            PhoneNumbers.PhoneNumberInfo phoneNumberInfo = sms_senders.iterator().next();
                            smsFromNumberText.setTag(phoneNumberInfo.phoneNumber);
                            smsFromNumberText.setText(PhoneUtils.getParser().parse(phoneNumberInfo.phoneNumber).localCanonical);
                        }
                    }
                }
            }
            if (c != null) {
                c.close();
            }

        } else {
            if (c != null) {
                c.close();
            }
            isFromPhoneEmpty = true;
        }
        return isFromPhoneEmpty;
    }

    /**
     * Carries the search cursor and the typed text from VerifyContactRunnable to the handler,
     * which needs the text when no contact matches.
     */
    private class MessageStruct {
        Cursor mSearchCursor;
        String mTextValue;

        public MessageStruct(Cursor cursor, String textValue) {
            mSearchCursor = cursor;
            mTextValue = textValue;
        }
    }
}
