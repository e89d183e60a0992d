/*
 * Backs a message list shown in a multi-select edit mode. Each row is built from a MessageItem: a
 * checkbox restored from a position-keyed selection map, a name, a status or preview label, a
 * relative date, and an icon and name colour picked from sync state, read state and message type.
 * setCheckBox toggles one row and keeps the selection map, the list of checked items and the
 * checked counter in step. Callers read the selection back through reCheckedNum and
 * reCheckedMsgIdList. The map and the checked list are static, so they are shared by every
 * instance and are reset whenever a new adapter is constructed.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.ui.widget.NameTextView;
import com.ringcentralapp.android.R;

import java.util.ArrayList;

public class MessagesEditAdapter extends BaseAdapter {
    /**
     * Keyed by list position, not by message id. A position never put into the map reads as false
     * through SparseBooleanArray.get, so rows past the size seen at construction start unchecked.
     */
    public static SparseBooleanArray isSelected;
    /**
     * Holds the checked MessageItem objects in the order they were checked; setCheckBox adds and
     * removes entries together with isSelected.
     */
    public static ArrayList<MessageItem> mCheckedMsgId;
    private ArrayList<MessageItem> mMessageItemList;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Changed only by setCheckBox (plus or minus one per toggle) and reset to zero in
     * initGlobalParams.
     */
    private int mCheckedNumber;
    /**
     * Reassigned on every getView call, so it refers only to the checkbox of the most recently
     * built row.
     */
    private CheckBox checkbox;

    public MessagesEditAdapter(Context context,
            ArrayList<MessageItem> list) {
        super();
        mContext = context;
        mMessageItemList = list;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run after mMessageItemList is assigned, because initGlobalParams calls getCount,
        // which reads the list.
        initGlobalParams();
    }

    private void initGlobalParams() {
        mCheckedNumber = 0;
        mCheckedMsgId = new ArrayList<MessageItem>();
        isSelected = new SparseBooleanArray();
        // For a list of three items this stores keys 0, 1 and 2, all false, so nothing starts
        // selected.
        for (int i = 0; i < getCount(); i++) {
            isSelected.put(i, false);
        }
    }

    public int reCheckedNum() {
        return mCheckedNumber;
    }

    public ArrayList<MessageItem> reCheckedMsgIdList() {
        return mCheckedMsgId;
    }

    public ArrayList<MessageItem> getTotalList() {
        return mMessageItemList;
    }

    @Override
    public int getCount() {
        return mMessageItemList.size();
    }

    @Override
    public MessageItem getItem(int position) {
        return mMessageItemList.get(position);
    }

    /**
     * The id is the position itself, so an id points to a different message once the list is
     * reordered or shrunk.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so each row starts from
        // the layout defaults and only the fields set below change.
        convertView = (RelativeLayout) inflater
                .inflate(R.layout.message_edit_list_item, null);
        checkbox = (CheckBox) convertView
                .findViewById(R.id.messages_delete_checkbox);
        // Restores the row's tick from the shared map, so a toggle done through setCheckBox
        // survives when the row is rebuilt.
        checkbox.setChecked(isSelected.get(position));

        final MessageItem messageitem = mMessageItemList.get(position);
        NameTextView name = (NameTextView) convertView.findViewById(R.id.name);
        TextView labelView = (TextView) convertView.findViewById(R.id.label);
        TextView date = (TextView) convertView.findViewById(R.id.date);
        ImageView presenceView = (ImageView) convertView.findViewById(R.id.presence);
        setDisplayName(messageitem, name);
        // The first matching case wins. Voice shows its length and fax shows a page count. Failed
        // statuses come next, then SMS or pager still sending, then an SMS or pager error code,
        // and finally the SMS or pager subject. Any other type keeps the layout's default label.
        if (messageitem.messageType.equals(MessagePOJO.MessageType.VOICE)) {
            String durationString = LabelsUtils.getLengthLabel(messageitem.duration);
            labelView.setText(durationString);
        }else if(messageitem.messageType.equals(MessagePOJO.MessageType.FAX)){
            // duration holds the page count here: 3 gives the plural fax_pages string with 3,
            // while 1 or 0 gives the singular fax_page string.
            labelView.setText(messageitem.duration > 1 ? mContext
                    .getResources().getString(R.string.fax_pages,
                            messageitem.duration)
                            : mContext.getResources().getString(
                                    R.string.fax_page, messageitem.duration));
        } else if (messageitem.messageStatus != null && 
                (messageitem.messageStatus.equals("DeliveryFailed") 
                || messageitem.messageStatus.equals("SendingFailed"))){
            // Tested before the sending case, so a failed delivery or send status shows as a
            // failure even when sendStatus is 2.
            labelView.setText(R.string.message_send_failure);
        }  else if ((messageitem.messageType
                .equals(MessagePOJO.MessageType.SMS)
                || messageitem.messageType
                        .equals(MessagePOJO.MessageType.PAGER))
                && messageitem.sendStatus == 2
                && messageitem.direction == 1) {
            // Needs all three conditions: SMS or pager, sendStatus 2 and direction 1. Any other
            // combination falls through to the error-code and subject checks.
            labelView.setText(R.string.message_sending);
        } else if (messageitem.restErrorCode != 0
                && (messageitem.messageType
                        .equals(MessagePOJO.MessageType.SMS) || messageitem.messageType
                        .equals(MessagePOJO.MessageType.PAGER))) {
            labelView.setText(R.string.message_send_failure);
        }else if(messageitem.messageType.equals(MessagePOJO.MessageType.SMS) || messageitem.messageType.equals(MessagePOJO.MessageType.PAGER)){
            // Reached only for SMS or pager rows with no failure, sending or error state; the
            // subject serves as the preview text.
            labelView.setText(messageitem.subject);
        }
        date.setText(LabelsUtils
                .getRelativeDateLabel(messageitem.timeInMillis));
        // The icon is always made visible because the layout default may hide it, and every row is
        // freshly inflated.
        presenceView.setVisibility(View.VISIBLE);
        // syncStatus 2 uses the regular icons, any other status the queued ones
        if (messageitem.syncStatus == 2) {
            // readStatus 0 means unread
            if (messageitem.readStatus == 0) {
                if(messageitem.messageType.equals(MessagePOJO.MessageType.VOICE)){
                    presenceView.setImageResource(R.drawable.ic_voicemail_unopened);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.FAX)){
                    presenceView.setImageResource(R.drawable.ic_fax_unopened);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.SMS)){
                    presenceView.setImageResource(R.drawable.ic_text_unopened);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.PAGER)){
                    // Pager messages sent to a department or with groupType 1 use the group icon;
                    // other pager messages use the text icon.
                    if(messageitem.pagerToDepartment || messageitem.groupType == 1){
                        presenceView.setImageResource(R.drawable.ic_group_unopened);
                    }else{
                        presenceView.setImageResource(R.drawable.ic_text_unopened);
                    }
                }
                // The name colour follows read state alone; sync status changes only the icon.
                name.setTextColor(mContext.getResources().getColor(R.color.messages_name_not_read));
            } else {
                if(messageitem.messageType.equals(MessagePOJO.MessageType.VOICE)){
                    presenceView.setImageResource(R.drawable.ic_voicemail_opened);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.FAX)){
                    presenceView.setImageResource(R.drawable.ic_fax_opened);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.SMS)){
                    presenceView.setImageResource(R.drawable.ic_text_opened);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.PAGER)){
                    if(messageitem.pagerToDepartment || messageitem.groupType == 1){
                        presenceView.setImageResource(R.drawable.ic_group_opened);
                    }else{
                        presenceView.setImageResource(R.drawable.ic_text_opened);
                    }
                }
                name.setTextColor(mContext.getResources().getColor(R.color.messages_name_read));
            }
        } else {
            // In this branch only voice and fax switch to the in-queue icons. SMS and pager reuse
            // the same icons as the synced branch.
            if (messageitem.readStatus == 0) {
                if(messageitem.messageType.equals(MessagePOJO.MessageType.VOICE)){
                    presenceView.setImageResource(R.drawable.ic_voice_unopened_in_queue);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.FAX)){
                    presenceView.setImageResource(R.drawable.ic_fax_unopened_in_queue);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.SMS)){
                    presenceView.setImageResource(R.drawable.ic_text_unopened);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.PAGER)){
                    if(messageitem.pagerToDepartment || messageitem.groupType == 1){
                        presenceView.setImageResource(R.drawable.ic_group_unopened);
                    }else{
                        presenceView.setImageResource(R.drawable.ic_text_unopened);
                    }
                }
                name.setTextColor(mContext.getResources().getColor(R.color.messages_name_not_read));
            } else {
                if(messageitem.messageType.equals(MessagePOJO.MessageType.VOICE)){
                    presenceView.setImageResource(R.drawable.ic_voice_opened_in_queue);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.FAX)){
                    presenceView.setImageResource(R.drawable.ic_fax_opened_in_queue);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.SMS)){
                    presenceView.setImageResource(R.drawable.ic_text_opened);
                }else if(messageitem.messageType.equals(MessagePOJO.MessageType.PAGER)){
                    if(messageitem.pagerToDepartment || messageitem.groupType == 1){
                        presenceView.setImageResource(R.drawable.ic_group_opened);
                    }else{
                        presenceView.setImageResource(R.drawable.ic_text_opened);
                    }
                }
                name.setTextColor(mContext.getResources().getColor(R.color.messages_name_read));
            }
        }
        return convertView;
    }
    
    private void setDisplayName(MessageItem mi, NameTextView name) {
        name.setText(mi.displayName);
    }

    /**
     * v must be the row view holding the checkbox; its tick is flipped directly rather than
     * through a rebuild. Toggling position 2 twice from nothing selected takes the count from 0 to
     * 1 and back to 0, adding and then removing that item.
     */
    public void setCheckBox(View v, int position) {
        CheckBox ctv = (CheckBox) v
                .findViewById(R.id.messages_delete_checkbox);
        if (isSelected.get(position)) {
            ctv.setChecked(false);
            isSelected
                    .put(position, false);
            // Removes only the first entry whose msgId matches the item at this position, then
            // stops.
            for (int i = 0; i < mCheckedMsgId.size(); i++) {
                if (mCheckedMsgId.get(i).msgId == mMessageItemList
                        .get(position).msgId) {
                    mCheckedMsgId.remove(i);
                    break;
                }
            }
            // Decremented whether or not the loop found a matching entry, so the counter tracks
            // isSelected toggles rather than the list's size.
            mCheckedNumber--;
        } else {
            ctv.setChecked(true);
            isSelected
                    .put(position, true);
            mCheckedMsgId.add(mMessageItemList.get(
                    position));
            mCheckedNumber++;
        }
    }

}
