package com.ixlevan.android.messages;

public class TextMessagesEditItem {
	
	public long _id;
	public String subject;
	/**
	 * The adapter checks this field to choose the row layout.
	 */
	public int textType;          //0: inbound, 1: outbound, otherwise time label
	public int errorCode;         //1 or 2: delivery error shown
	public long timeDate;
	public String textContent;
	public long messageId;

	public int groupType;
	public boolean isDepartment;
	public String departmentName;
}
