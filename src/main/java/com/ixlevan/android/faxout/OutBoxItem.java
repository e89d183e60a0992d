/*
 * One outbox entry: its id, creation time, and recipients, left null when there are none.
 */
package com.ixlevan.android.faxout;

import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;

import java.util.ArrayList;

public class OutBoxItem
{
	public String outBoxId;
	public long createTime;
	public ArrayList<ExpandableEditTextContact> contactList;
}
