/*
 * Shows the members of one group message conversation, each with call, text and view buttons,
 * under a header with the time of the newest message. onCreate reads the conversation id from the
 * intent. It loads the member lists through ContactGroupHelper into mContacts and the newest
 * message from the messages provider into mMessageItem, and finishes at once if either step fails.
 * The layout is built only after both succeed, because it reads mMessageItem. Two content
 * observers repeat those same loads when the contact_group or messages data changes. They refresh
 * the list or the time label, or finish the activity when the data can no longer be read.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.widget.ContactPhotoView;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ringcentralapp.android.R;

public class MessageViewRecipientsActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    /**
     * Conversation id from the intent; it keys the group lookup, the message query and the sync in
     * onResume. It is -1 if the extra exists but does not hold a long.
     */
    private long mConversationId;
    /**
     * Passed unchanged, with mFlurryFrom, to the detail screen opened from a row.
     */
    private boolean mFromText;
    private String mFlurryFrom;
    private RingOutAgent mRingOutAgent;
    /**
     * Read again on every onResume; getView shows the text button only when this is true.
     */
    private boolean mHasTextPermission;
    private TextView mTvTime = null;
    private ListView mListView = null;
    private ContactPhotoView mPhotoView = null;
    private TextView mTvName = null;
    private MessageRecipientsAdapter mAdapter = null;

    /**
     * Newest message of the conversation, replaced each time readMessage succeeds; buildLayout and
     * the message observer read its dateTime.
     */
    private MessageItem mMessageItem = null;
    /**
     * One entry per member, rebuilt by refreshData; the adapter reads this field directly, so it
     * stays null, and the list empty, until the first successful load.
     */
    private Cont.Acts.ContactBinding[] mContacts = null;
    private MessageRecipientsObserver mGroupObserver = null;
    private MessageContentObserver mMessageObserver = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // processIntent has to succeed first, because buildLayout reads mMessageItem; on failure
        // neither the layout nor the observers are set up.
        if(!processIntent(getIntent())) {
            finish();
        } else {
            buildLayout();
            initObserver();
            // Used by the call buttons in the list rows.
            mRingOutAgent = new RingOutAgent(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a sync of this conversation on each resume; changes written to the provider then
        // reach the observers registered in initObserver.
        MessagesSync.syncConversation(this, mConversationId);
        mHasTextPermission = TextPermissionControl.getInstance().isAccountHasTextPermission(this);
        // Rows are redrawn so that the text button follows the permission value just read.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both observers are unregistered so the resolver stops calling back into a destroyed
        // activity. The fields are nulled so the checks skip a second unregister.
        if(mGroupObserver != null) {
            getContentResolver().unregisterContentObserver(mGroupObserver);
            mGroupObserver = null;
        }
        if(mMessageObserver != null) {
            getContentResolver().unregisterContentObserver(mMessageObserver);
            mMessageObserver = null;
        }
    }

    @Override
    public void onRightButtonClicked() {

    }

    @Override
    public void onLeftButtonClicked() {
        // Header back and hardware back both log a dismissal before closing; they differ only in
        // the action type recorded.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finish();
    }

    @Override
    public void onBackPressed() {
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    public void onMenuButtonClicked() {
    }

    /**
     * Needs mMessageItem to be non-null, so it may run only after readMessage has succeeded.
     */
    private void buildLayout() {
        setContentView(R.layout.message_view_recipients);
        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        header.setButtonsClickCallback(this);

        mAdapter = new MessageRecipientsAdapter(this);
        mListView = (ListView)findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);

        mPhotoView = (ContactPhotoView)findViewById(R.id.top_photo_view);//contact icon
        mPhotoView.setImageResource(R.drawable.ic_event_group_default);

        ((ImageButton) findViewById(R.id.favoritebtn)).setVisibility(View.INVISIBLE);

        mTvName = (TextView)findViewById(R.id.name);
        mTvName.setText(getResources().getString(R.string.title_group_message));

        mTvTime  = (TextView) findViewById(R.id.time);
        mTvTime.setVisibility(View.VISIBLE);
        // The label is "last message" text, a space, the date label, two spaces and the time
        // label; the message observer builds the same string when the newest message changes.
        mTvTime.setText(getResources().getString(R.string.last_message) + " " + LabelsUtils.getDateLabel(mMessageItem.dateTime) + "  " + LabelsUtils.getTimeLabel(mMessageItem.dateTime));
        View presenceView = findViewById(R.id.presence_imageview);
        if(presenceView != null){
            presenceView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the group id extra is present and both loads succeed. The && runs
     * readMessage only after refreshData returns true.
     */
    private boolean processIntent(Intent intent) {

        boolean ret = false;

        if(intent != null && intent.hasExtra("com.ringcentralapp.android.intent.extra.MESSAGE_GROUP_ID")) {
            mConversationId = intent.getLongExtra("com.ringcentralapp.android.intent.extra.MESSAGE_GROUP_ID", -1);

            mFlurryFrom = intent.getStringExtra("com.ringcentralapp.android.intent.extra.event_detail_from");
            mFromText = intent.getBooleanExtra("com.ringcentralapp.android.intent.extra.event_detail_filter_from", false);
            if(refreshData() && readMessage()) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Returns false when the group info is null, when any of the three lists is empty, or when
     * building a member throws. Callers finish the activity on false.
     */
    private boolean refreshData() {
        boolean ret = false;
        ContactGroupHelper.ContactGroupInfo groupInfo = ContactGroupHelper.getRelatedGroupInfo(this, mConversationId);
        if(groupInfo == null) {
            MktLog.e("[RC]MessageViewRecipientsActivity", "refreshData() group info is null" + mConversationId);
        } else {
            if(TextUtils.isEmpty(groupInfo.memberIds) || TextUtils.isEmpty(groupInfo.memberNumbers)
                    || TextUtils.isEmpty(groupInfo.memberDisplayNames)) {
                return ret;
            }
            try {
                // split without a limit drops trailing empty entries from ids and numbers, so
                // "5;7;" gives two ids.
                String[] ids = groupInfo.memberIds.split(";");
                String[] numbers = groupInfo.memberNumbers.split(";");
                String[] names = groupInfo.memberDisplayNames.split(";", -1);
                // The array is sized by the numbers list, and ids and names are read at the same
                // index. The three ';' lists must line up one to one. If ids or names has fewer
                // entries, the index throws, the catch below returns false, and the activity
                // finishes. Names keep trailing empty entries, so "Ann;;" gives three names.
                mContacts = new Cont.Acts.ContactBinding[numbers.length];
                for(int i = 0 ; i < numbers.length ; i ++) {
                    Cont.Acts.ContactBinding contact = new Cont.Acts.ContactBinding();
                    // A non-numeric id throws NumberFormatException here, which the catch below
                    // turns into a false result.
                    contact.contact_id = Long.parseLong(ids[i]);
                    contact.extNumber = numbers[i];
                    contact.displayName = names[i];

                    // An id of zero or less marks a member with no contact. Its name gets the
                    // inactive suffix, or the no-name text plus the suffix when the name is empty.
                    // The suffix is not added again if the name already contains it, so "Ann"
                    // becomes "Ann" plus suffix exactly once.
                    if(contact.contact_id <= 0) {
                        contact.hasContact = false;
                        String strInactive = getString(R.string.message_extension_inactive);
                        if(TextUtils.isEmpty(contact.displayName)) {
                            contact.displayName = getResources().getString(R.string.contact_no_name) + strInactive;
                        } else if (!contact.displayName.contains(strInactive)){
                            contact.displayName += strInactive;
                        }
                    }
                    mContacts[i] = contact;
                }
                ret = true;
            } catch (Throwable t) {
                if(BUILD.TRACES_TO_LOGCAT_ENABLED) {
                    MktLog.e("[RC]MessageViewRecipientsActivity",
                            "refreshData() error - groupInfo.memberIds: " + groupInfo.memberIds + " groupInfo.memberNumbers: " + groupInfo.memberNumbers + " groupInfo.memberDisplayNames: " + groupInfo.memberDisplayNames);
                    MktLog.e("[RC]MessageViewRecipientsActivity",
                            "refreshData() error : ", t);
                }
            }

        }
        return ret;
    }

    /**
     * Queries the current mailbox's messages for this conversation, sorted by CreateDate DESC so
     * the first row is the newest. Returns false when there are no rows or the query throws, since
     * the exception is swallowed. The cursor is closed in finally on every path.
     */
    private boolean readMessage() {
        boolean ret = false;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId()), MessagesProjection.SUMMARY_PROJECTION, "REST_conversationId=?", new String[]{String.valueOf(mConversationId)}, "CreateDate DESC");

            if (cursor != null && cursor.moveToFirst()) {
                mMessageItem = MessagesQuery.readMessageItem(this,cursor);
                ret = true;
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Both observers watch descendant URIs as well (true). Each Handler is created on the thread
     * running onCreate, so onChange runs there and may touch views directly.
     */
    private void initObserver() {
        Uri uri = UriHelper.getUri("contact_group", CurrentUserSettings.getSettings().getCurrentMailboxId());
        mGroupObserver = new MessageRecipientsObserver(new Handler());
        getContentResolver().registerContentObserver(uri, true, mGroupObserver);

        uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings().getCurrentMailboxId());
        mMessageObserver = new MessageContentObserver(new Handler());
        getContentResolver().registerContentObserver(uri, true, mMessageObserver);
    }
    private class MessageRecipientsObserver extends ContentObserver {
        public MessageRecipientsObserver(Handler h) {
            super(h);
        }
        /**
         * Rebuilds the member list from the group data; a failed rebuild finishes the activity
         * instead of leaving a stale list on screen.
         */
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(!refreshData()) {
                finish();
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    private class MessageContentObserver extends ContentObserver {
        public MessageContentObserver(Handler h) {
            super(h);
        }
        /**
         * Re-reads the newest message and refreshes only the time label; if the conversation no
         * longer has any messages, the activity finishes.
         */
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(!readMessage()) {
                finish();
            } else {
                mTvTime.setText(getResources().getString(R.string.last_message) + " " + LabelsUtils.getDateLabel(mMessageItem.dateTime) + "  " + LabelsUtils.getTimeLabel(mMessageItem.dateTime));
            }
        }
    }


    /**
     * Reads mContacts from the activity on every call, so replacing that array and calling
     * notifyDataSetChanged is enough to show new members.
     */
    protected class MessageRecipientsAdapter extends BaseAdapter {
        private LayoutInflater myInflater = null;
        public MessageRecipientsAdapter(Context context) {
            myInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mContacts == null ? 0 : mContacts.length;
        }
        public Object getItem(int position) {
            // Out-of-range positions give null here and -1 from getItemId instead of an exception.
            return mContacts == null || position >= mContacts.length ? null : mContacts[position];
        }
        public long getItemId(int position) {
            return mContacts == null || position >= mContacts.length ? -1 : mContacts[position].contact_id;
        }

        /**
         * Rows cannot be selected as a whole; members are reached only through the row buttons.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            // A new row is inflated only when there is no recycled view. Its child lookups are
            // stored in the tag so reused rows skip findViewById.
            if(convertView == null) {
                convertView = myInflater.inflate(R.layout.message_recipients_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView)convertView.findViewById(R.id.name);
                holder.btnCall = (ImageView)convertView.findViewById(R.id.btn_call);
                holder.btnSendMessage = (ImageView)convertView.findViewById(R.id.btn_send_message);
                holder.btnView = (ImageView) convertView.findViewById(R.id.btn_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            final Cont.Acts.ContactBinding contactInfo = mContacts[position];
            holder.nameView.setText(contactInfo.displayName);
            // The call button appears only with call permission. Its click does nothing when the
            // tier service type is 4; otherwise it rings the member's extNumber with the display
            // name.
            if (UserInfo.hasCallPermission(MessageViewRecipientsActivity.this)) {
                holder.btnCall.setVisibility(View.VISIBLE);
                holder.btnCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isFaxTier = false;
                        if (4 == UserInfo.getTierServiceType(MessageViewRecipientsActivity.this)) {
                            isFaxTier = true;
                        }

                        if (!isFaxTier) {
                            mRingOutAgent.setActivityFrom("Tap Call Button in Contact Info of Group");
                            mRingOutAgent.call(contactInfo.extNumber, contactInfo.displayName);
                        }
                    }
                });
            } else {
                holder.btnCall.setVisibility(View.GONE);
            }
            // Visibility follows the value cached in onResume. The click checks isSendTextIconShow
            // again: if it returns false, an error dialog is shown; otherwise a new message is
            // started, but only when the member has a non-empty extNumber.
            if (mHasTextPermission) {
                holder.btnSendMessage.setVisibility(View.VISIBLE);
                holder.btnSendMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextPermissionControl.getInstance().isSendTextIconShow(MessageViewRecipientsActivity.this)) {
                            RcAlertDialog.getBuilder(MessageViewRecipientsActivity.this).setTitle(R.string.sms_error_title_sms_error).setMessage(R.string.sms_no_permissions)
                                    .setIcon(R.drawable.symbol_exclamation).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } else {
                            CreateNewMessageAgent newMsgAgent = new CreateNewMessageAgent(MessageViewRecipientsActivity.this);
                            if (!TextUtils.isEmpty(contactInfo.extNumber)) {
                                newMsgAgent.createNewMessage(contactInfo.extNumber, contactInfo.displayName, "Tap Send Text Button in Contact Info of Group");
                            }
                        }
                    }
                });
            } else {
                holder.btnSendMessage.setVisibility(View.GONE);
            }

            // Members with an id of zero or less get all three buttons hidden, overriding the
            // checks above. Every path sets each button's visibility, so a recycled row never
            // keeps a previous member's state.
            if(contactInfo.contact_id <= 0) {
                holder.btnCall.setVisibility(View.GONE);
                holder.btnSendMessage.setVisibility(View.GONE);
                holder.btnView.setVisibility(View.GONE);
            } else {
                holder.btnView.setVisibility(View.VISIBLE);
            }

            // Set on every row, but it can only fire for members with an id above zero, because
            // inactive rows hide the button.
            holder.btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEventDetail(contactInfo);
                }
            });
            return convertView;
        }
    }

    /**
     * Opens the detail screen for the member's contact id and passes on where this screen was
     * opened from. The event_detail_from extra is written twice; the later putExtra with
     * mFlurryFrom replaces the earlier true.
     */
    private void openEventDetail(Cont.Acts.ContactBinding contactInfo) {
        Intent intent = new Intent(this, CommonEventDetailActivity.class);
        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_from", true);
        intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_TYPE", 1);
        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID", contactInfo.contact_id);
        intent.putExtra("com.ringcentralapp.android.intent.extra.EVENT_DETAIL_COMPANY_TYPE_FROM", "company_contact_from_message_list");

        intent.putExtra("Tap Send Text Button in Contact Info of Contacts", "company_contact_from_message_list");
        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_from", mFlurryFrom);
        intent.putExtra("com.ringcentralapp.android.intent.extra.event_detail_filter_from", mFromText);

        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_EVENT_FROM_MESSAGE_VIEW_CONTACT", true);
        intent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_COMPANY_CONTACT_NEED_LIGHT_BLUE", true);
        startActivity(intent);
    }
    //3 buttons -- call, text, view
    static class ViewHolder {
        ImageView btnCall;
        ImageView btnSendMessage;
        ImageView btnView;
        TextView nameView;
    }
}
