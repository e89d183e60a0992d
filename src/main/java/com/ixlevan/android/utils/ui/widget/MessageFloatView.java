/*
 * Builds an in-app pop-up for a new message, showing a type icon, the sender and a content line.
 * The numeric msgType picks the icon and the text. Clicking the pop-up logs an analytics event and
 * opens either the message detail screen (for fax or voicemail) or the text conversation, chosen
 * by the string type on the MessageInfo. It then casts the context to the application class and
 * asks it to remove the pop-up, so the context passed in must be that application.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.messages.MessageDetailActivity;
import com.ixlevan.android.messages.TextMessages;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ringcentralapp.android.R;

public class MessageFloatView extends RelativeLayout  implements View.OnClickListener{
	private Context mContext;
	private ImageView mTypeView;
	private TextView mSenderText;
	private TextView mContentText;		
	
	public MessageFloatView(Context context, MessageInfo info, int msgType) {
		super(context);
		mContext = context;
		inflate(context, R.layout.float_message_layout, this);
		mTypeView = (ImageView) findViewById(R.id.iv_type_view);
		mSenderText = (TextView) findViewById(R.id.tv_sender);
		mContentText = (TextView) findViewById(R.id.tv_content);
		mTypeView.setBackgroundResource(getTypeDrawable(msgType));
		// Falls back to the phone number when the sender has no name.
		mSenderText.setText(info.from.name == null ? info.from.phoneNumber : info.from.name);
		mContentText.setText(getContent(msgType, info));
		// The message is stored as the tag, and onClick reads it back from the clicked view.
		setTag(info);
		setOnClickListener(this);
	}
	
	/**
	 * Type 1 gives the voicemail icon, 2 the fax icon, and any other value the SMS icon.
	 */
	public int getTypeDrawable(int msgType) {
		int drawable = R.drawable.launch_bar_btn_sms_normal;
		switch (msgType) {
		case 1:
			drawable = R.drawable.btn_send_voicemail_normal;
			break;
		case 2:
			drawable = R.drawable.launch_bar_btn_fax_normal;
			break;
		}
		return drawable;
	}
	
	/**
	 * Types 1 and 2 show fixed hint strings instead of the message; every other type, listed or
	 * not, shows info.subject.
	 */
	public String getContent(int msgType, MessageInfo info) {
		String content = null;
		switch (msgType) {
		case 10:
		case 20:
		case 9999:
			content = info.subject;
			break;
		case 1:
			content = mContext.getString(R.string.notification_vm_hint);
			break;
		case 2:
			content = mContext.getString(R.string.notification_fax_hint);
			break;
		default:
			content = info.subject;
			break;
		}
		
		return content;
	}

	@Override
	public void onClick(View v) {
		MessageInfo info = (MessageInfo) v.getTag();
		triggerEvent(info.type);
		// Routing uses the case-insensitive string type, not the numeric msgType used for the icon
		// and text.
		if("Fax".equalsIgnoreCase(info.type) || "VoiceMail".equalsIgnoreCase(info.type)){
			Intent messageDetail = new Intent(mContext, MessageDetailActivity.class);
	        messageDetail.putExtra("com.ringcentralapp.android.intent.extra.MESSAGE_ID", info.id);
	        // NEW_TASK lets the activity be started from a context that is not an activity.
	        messageDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mContext.startActivity(messageDetail);
		}else{
			Intent intent = new Intent(mContext, TextMessages.class);            		            		
    		intent.putExtra("com.ringcentralapp.android.messages.SMS_CONVERSATION_ID", info.conversationId);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		mContext.startActivity(intent);    		
		}
		((IxleVanApp)mContext).removeMessageFloatView();
	}
	
	
	/**
	 * Fax and voicemail get their own event labels, and every other type is logged as "VoIP
	 * Unavailable".
	 */
	private void triggerEvent(String type){
		if("Fax".equalsIgnoreCase(type)){
			FlurryTypes.onEvent("Interact With In-App Notification", "Notification Type", "New Fax");
    	}else if("VoiceMail".equalsIgnoreCase(type)){
    		FlurryTypes.onEvent("Interact With In-App Notification", "Notification Type", "New Voicemail");
    	}else{
    		FlurryTypes.onEvent("Interact With In-App Notification", "Notification Type", "VoIP Unavailable");
    	}
	}

}
