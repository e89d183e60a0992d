/*
 * Plain holder for one outgoing fax's inputs: note, recipients, documents, cover page id and two
 * save-mode flags.
 */
package com.ixlevan.android.faxout;

import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;

import java.util.ArrayList;

public class FaxoutArgs
{
	public String pageNote;
	public ArrayList<ExpandableEditTextContact> contactList;
	public ArrayList<DocumentItem> documentList;
	public int coverPageID;
	public boolean isSaveAsTemp = false;
	public boolean isOnlySave = false;
	
	public FaxoutArgs()
	{
		
	}
}
