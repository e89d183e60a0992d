/*
 * Loads the conversation rows from the messages provider into mRows, which both the plain adapter
 * and the edit adapter show. The rows are reloaded whenever the mailbox's messages URI changes or
 * a send-done broadcast arrives. A reply is first saved as a draft, marked as sending, and handed
 * to a pool thread. Unsent input is saved as a draft on pause. The observer and receiver
 * registered in onCreate are released in onDestroy.
 */
package com.ixlevan.android.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.RCMThreadPoolUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text (SMS or pager) conversation: its messages in time order, with links on the numbers,
 * addresses and web links they hold, and a box to reply. Opening it marks the conversation read;
 * the title bar's right button switches to an edit mode where messages are picked and deleted.
 * It is opened on a message (intent data) or on a conversation id.
 */
public class TextMessages extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    private static final String TAG = "[RC]TextMessages";
    /**
     * Read as a long; when it is missing or not positive, there is no conversation to open.
     */
    static final String EXTRA_CONVERSATION_ID = "com.ringcentralapp.android.messages.SMS_CONVERSATION_ID";
    /** How many of the newest messages the conversation shows. */
    static final int HISTORY_LIMIT = 200;

    private MessageItem mItem;
    private HeaderViewBase mHeader;
    private ListView mList;
    private EditText mInput;
    private View mEditControls;
    /**
     * One list shared by both adapters, so a reload is seen by whichever of them is on the list.
     */
    private final ArrayList<TextMessagesEditItem> mRows = new ArrayList<TextMessagesEditItem>();
    private final ConversationAdapter mAdapter = new ConversationAdapter();
    private TextMessagesEditAdapter mEditAdapter;
    private boolean mContextMenuShown = false;
    private ContentObserver mObserver;
    private BroadcastReceiver mSendDoneReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_messages);
        mHeader = (HeaderViewBase) findViewById(R.id.text_messages_header);
        mHeader.setButtonsClickCallback(this);
        mList = (ListView) findViewById(R.id.text_messages_conversation);
        mInput = (EditText) findViewById(R.id.text_messages_input);
        mEditControls = findViewById(R.id.text_messages_edit_controls);
        registerForContextMenu(mList);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap toggles the row's check box, except on rows whose textType is
                // 2, which the plain adapter draws as day labels.
                if (mEditAdapter != null && mRows.get(position).textType != 2) {
                    mEditAdapter.setCheckBox(view, position);
                }
            }
        });
        ((Button) findViewById(R.id.text_messages_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(mInput.getText().toString());
            }
        });
        findViewById(R.id.text_messages_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });

        // Resolved before anything is registered, so an early finish leaves nothing registered;
        // onDestroy's null checks cover that path.
        mItem = resolveConversation(getIntent());
        if (mItem == null) {
            MktLog.w(TAG, "onCreate(): no conversation to show");
            finish();
            return;
        }
        ((TextView) findViewById(R.id.text_messages_party)).setText(TextUtils.isEmpty(mItem.displayName)
                ? TextMessageUtils.getSendPhoneNumber(mItem) : mItem.displayName);
        // The Handler belongs to the thread running onCreate, so onChange and reload run there.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                reload();
            }
        };
        // With descendants included, a change to any single message under the mailbox URI also
        // triggers a reload.
        getContentResolver().registerContentObserver(
                UriHelper.getUri("messages", CurrentUserSettings.getSettings(this).getCurrentMailboxId()), true,
                mObserver);
        mSendDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reload();
            }
        };
        registerReceiver(mSendDoneReceiver,
                new IntentFilter("com.ringcentralapp.android.intent.action.ACTION_SEND_MESSAGE_DONE"));
        reload();
        // Marked read after the first load, so the rows are already on screen.
        TextMessageUtils.changeMessagesReadStatus(this, mItem);
    }

    /**
     * The newest message of the conversation that the intent names: the message of its data, or
     * the newest one with the conversation id of its extra. Null when there is none.
     */
    MessageItem resolveConversation(Intent intent) {
        Uri data = intent.getData();
        // A data URI whose message cannot be found falls back to the conversation id extra.
        if (data != null) {
            MessageItem item = TextMessagesQuery.getTextMessage(this, data);
            if (item != null) {
                return item;
            }
        }
        long conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1);
        if (conversationId <= 0) {
            return null;
        }
        Cursor c = null;
        try {
            // Newest first, with RCM_SEND_STATUS 1 excluded, so the first row is the newest
            // remaining message.
            c = getContentResolver().query(
                    UriHelper.getUri("messages", CurrentUserSettings.getSettings(this).getCurrentMailboxId()),
                    MessagesProjection.SUMMARY_PROJECTION, "REST_conversationId = ? AND RCM_SEND_STATUS <> 1",
                    new String[] {String.valueOf(conversationId)}, "CreateDate DESC");
            return c != null && c.moveToFirst() ? MessagesQuery.readMessageItem(c) : null;
        } finally {
            // The cursor is closed on every path, including when reading the item throws.
            if (c != null) {
                c.close();
            }
        }
    }

    /** Reads the conversation again, with a time row before each message of another day. */
    void reload() {
        // At most HISTORY_LIMIT rows are read. A null cursor leaves the list empty.
        Cursor c = TextMessagesQuery.getHistoryItemCursor(this, mItem, HISTORY_LIMIT, null);
        mRows.clear();
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    SparseBooleanArray timeRows = new SparseBooleanArray();
                    String lastDay = null;
                    // A day label is compared against the previous row's, using column 7
                    // (CreateDate). Example: rows dated day A, day A and day B mark positions 0
                    // and 2 for a time row.
                    for (int i = 0; c.moveToPosition(i); i++) {
                        String day = LabelsUtils.getDateLabel(c.getLong(7));
                        if (!day.equals(lastDay)) {
                            timeRows.put(i, true);
                            lastDay = day;
                        }
                    }
                    mRows.addAll(TextMessageUtils.getEditTextMessagesList(this, c, timeRows));
                }
            } finally {
                c.close();
            }
        }
        // Any reload, such as one caused by a message arriving, leaves edit mode and drops the
        // current selection.
        if (mEditAdapter != null) {
            setEditMode(false);
        }
        mAdapter.notifyDataSetChanged();
        // Scrolls to the last row, which is the newest.
        mList.setSelection(mRows.size() - 1);
    }

    /**
     * Sends a reply to the other side of the conversation, from the number the conversation was
     * held on. Empty text is refused.
     */
    boolean send(String text) {
        if (MessageValidator.isMessageTextEmpty(this, text)) {
            return false;
        }
        MessageDraftUtils drafts = MessageDraftUtils.getInstance();
        // The draft is kept per conversation; the same URI is used when saving unsent input on
        // pause.
        Uri draft = drafts.getConversationDraftUri(this, mItem.conversationId);
        Boolean saved = drafts.saveMsgDraft(this, draft, text, TextMessageUtils.getSendPhoneNumber(mItem),
                mItem.displayName, TextMessageUtils.getFromPhoneNumber(mItem, this), mItem.pagerToDepartment,
                mItem.conversationId);
        // When saving fails, the input is left as typed so nothing is lost.
        if (saved == null || !saved) {
            MktLog.w(TAG, "send(): the draft could not be saved");
            return false;
        }
        // The draft is marked as sending before the pool thread starts, so the reload below
        // already shows it in that state.
        drafts.setTextMessageInSendingStatus(this, draft);
        RCMThreadPoolUtils.execute(new MsgRunnable(draft, mItem.conversationId));
        mInput.setText("");
        reload();
        return true;
    }

    void setEditMode(boolean edit) {
        // A new edit adapter is made each time, so every entry into edit mode starts with nothing
        // checked.
        mEditAdapter = edit ? new TextMessagesEditAdapter(this, mRows) : null;
        mList.setAdapter(edit ? mEditAdapter : mAdapter);
        mEditControls.setVisibility(edit ? View.VISIBLE : View.GONE);
        findViewById(R.id.text_messages_reply).setVisibility(edit ? View.GONE : View.VISIBLE);
    }

    private void deleteSelected() {
        if (mEditAdapter == null) {
            return;
        }
        ArrayList<Long> delivered = new ArrayList<Long>();
        ArrayList<Long> notDelivered = new ArrayList<Long>();
        for (TextMessagesEditItem item : mEditAdapter.reSelectedTextMessagesList()) {
            // Rows with an error code or no server id are deleted by their local _id; the others
            // are deleted by message id.
            if (item.errorCode != 0 || item.messageId <= 0) {
                notDelivered.add(item._id);
            } else {
                delivered.add(item.messageId);
            }
        }
        // When nothing is selected, nothing is deleted, but edit mode is still left.
        if (!delivered.isEmpty() || !notDelivered.isEmpty()) {
            TextMessageUtils.deleteTextMessages(this, delivered, notDelivered);
        }
        setEditMode(false);
    }

    /** Whether a context menu of the screen is open; the link spans then ignore taps. */
    public boolean isContextMenuShown() {
        return mContextMenuShown;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Set while a context menu is open and cleared when it closes, so link spans can tell
        // whether to ignore a tap.
        mContextMenuShown = true;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        mContextMenuShown = false;
    }

    /** The message text with a link span on each e-mail address, phone number and web link. */
    CharSequence linkify(String text) {
        // Null text becomes an empty string, so the matchers always get a value.
        SpannableString s = new SpannableString(text == null ? "" : text);
        // The order matters: addresses first, then web links, then phone numbers. A later match
        // that overlaps an existing span is skipped, so digits inside a web link do not become a
        // phone link.
        addSpans(s, Patterns.EMAIL_ADDRESS, MessageBundleSpan.LinkType.EMAIL);
        addSpans(s, Patterns.WEB_URL, MessageBundleSpan.LinkType.HYPERLINK);
        for (PhoneParser.PhoneData phone : PhoneParser.findNumbersInString(s.toString())) {
            if (s.getSpans(phone.startIndex, phone.endIndex, MessageBundleSpan.class).length == 0) {
                s.setSpan(new MessageBundleSpan(this, MessageBundleSpan.LinkType.PHONE, phone.data),
                        phone.startIndex, phone.endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return s;
    }

    private void addSpans(SpannableString s, Pattern pattern, MessageBundleSpan.LinkType type) {
        Matcher m = pattern.matcher(s);
        while (m.find()) {
            if (s.getSpans(m.start(), m.end(), MessageBundleSpan.class).length == 0) {
                s.setSpan(new MessageBundleSpan(this, type, m.group()), m.start(), m.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A draft is saved only when the box holds text, so an empty box never overwrites a saved
        // draft.
        if (mItem != null && !TextUtils.isEmpty(mInput.getText())) {
            MessageDraftUtils drafts = MessageDraftUtils.getInstance();
            drafts.saveDraftFromTextThreadScreen(this, drafts.getConversationDraftUri(this, mItem.conversationId),
                    mItem, mInput.getText().toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both may be null when onCreate finished early.
        if (mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
        }
        if (mSendDoneReceiver != null) {
            unregisterReceiver(mSendDoneReceiver);
        }
    }

    @Override
    public void onLeftButtonClicked() {
        finish();
    }

    @Override
    public void onRightButtonClicked() {
        // Each press switches between edit mode and normal mode.
        setEditMode(mEditAdapter == null);
    }

    @Override
    public void onMenuButtonClicked() {
    }

    /** One row a message (inbound on the left, outbound on the right) or a day's time label. */
    private final class ConversationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public TextMessagesEditItem getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mRows.get(position)._id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only TextView rows are reused; any other recycled view is replaced by a newly
            // inflated one.
            TextView view = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) getLayoutInflater().inflate(R.layout.text_messages_item, parent, false);
            TextMessagesEditItem item = mRows.get(position);
            // textType 0 is drawn on the left and 1 on the right; any other type is a time row
            // showing the date and time of timeDate.
            if (item.textType == 0 || item.textType == 1) {
                view.setGravity(item.textType == 0 ? Gravity.LEFT : Gravity.RIGHT);
                view.setText(linkify(item.textContent));
                view.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                view.setGravity(Gravity.CENTER_HORIZONTAL);
                view.setText(LabelsUtils.getDateLabel(item.timeDate) + "  " + LabelsUtils.getTimeLabel(item.timeDate));
                // The movement method is cleared because a recycled view may still carry the link
                // handling of a message row.
                view.setMovementMethod(null);
            }
            return view;
        }
    }
}
