/*
 * Backs an edit-mode list that shows either fax drafts or stored documents, as chosen once by the
 * constructor flag, with a checkbox on each row. Selection is kept by position in the isSelected
 * map along with a running count. setCheckBox and setAllCheckBox change both, and the reSelected
 * methods turn them back into item lists. In document mode, each row's edit icon opens a rename
 * dialog. A text watcher enables or disables that dialog's OK button. A successful rename reloads
 * the documents, clears every selection and redraws the list.
 */
package com.ixlevan.android.faxout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.LabelsUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FaxOutDocumentsEditAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context mContext;
	private int mCheckedNumber;
	private ArrayList<DocumentItem> mDocumentEditList;
	private ArrayList<DocumentItem> mSelectedDocumentList;
	private ArrayList<OutBoxItem> mDraftEditList;
	private ArrayList<OutBoxItem> mSelectedDraftList;
	/**
	 * Keyed by row position. init fills it with false for every row of the current list. It is
	 * static, so all instances of this adapter share it.
	 */
	public static Map<Integer, Boolean> isSelected;
	private boolean mIsDraft;
	
	private AlertDialog mRenameDialog;
	private EditText mRenameEditText;
	private Button mRenameBtnOk;
	/**
	 * Holds the byte length of the extension plus one for the dot, and is set when the rename
	 * dialog opens. For a "pdf" extension it is 4, so the watcher allows names of up to 251 bytes.
	 */
	private int mExtensionByteLength = 0;
	private Toast mToast;
     private TextWatcher renameWatcher = new TextWatcher() {

        @Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			if (mRenameDialog == null || mRenameEditText == null)
				return;

			String nameStr = mRenameEditText.getText().toString();
			// getBytes uses the platform default charset, so a multibyte character counts more
			// than once toward the limit.
			int byteLength = nameStr.getBytes().length;
			// full file name (name + "." + extension) must fit in 255 bytes
			if ((mExtensionByteLength + byteLength) > 255) {
				((Button) mRenameDialog.findViewById(R.id.okBtn)).setEnabled(false);
			} else if (TextUtils.isEmpty(nameStr)) {
				((Button) mRenameDialog.findViewById(R.id.okBtn)).setEnabled(false);
            } else {
                ((Button) mRenameDialog.findViewById(R.id.okBtn)).setEnabled(true);
			}
		 }
	};

    /**
     * Both lists are stored by reference. mIsDraft decides which one getCount, getItem and getView
     * read, and it is only set here.
     */
    public FaxOutDocumentsEditAdapter(Context context, ArrayList<DocumentItem> documentList, ArrayList<OutBoxItem> draftList, boolean isDraft) {
		this.mContext = context;
		mDocumentEditList = documentList;
		mSelectedDocumentList = new ArrayList<DocumentItem>();
		mDraftEditList = draftList;
		mSelectedDraftList = new ArrayList<OutBoxItem>();
		this.mIsDraft = isDraft;
		inflater = LayoutInflater.from(mContext);
		init();
	}
	
	/**
	 * Resets the count to zero and replaces the selection map, so it must run after the active
	 * list is in place. getCount is read again on each loop pass.
	 */
	private void init() {
		mCheckedNumber = 0;
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < getCount(); i++) {
			isSelected.put(i, false);
		}
	}
	
	public int reCheckedNum() {
		return mCheckedNumber;
	}

	@Override
	public int getCount() {
		int result = mIsDraft ? mDraftEditList.size() : mDocumentEditList.size();
		return result;
	}

	@Override
	public Object getItem(int position) {
		Object result = mIsDraft ? mDraftEditList.get(position) : mDocumentEditList.get(position);
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// New rows inflate the layout for the current mode. Since mIsDraft never changes after
		// construction, a recycled view always carries a holder built for the same layout.
		if (convertView == null) {
			if (mIsDraft) {
				convertView = inflater.inflate(R.layout.fax_out_drafts_edit_item, null);
			} else {
				convertView = inflater.inflate(R.layout.fax_out_documents_edit_item, null);
			}
			
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.document_name);
			holder.typeView = (ImageView) convertView.findViewById(R.id.document_type);
			holder.createTimeView = (TextView) convertView.findViewById(R.id.document_date);
			holder.leftCheckBox = (CheckBox) convertView.findViewById(R.id.rc_documents_delete_checkbox);
			
			// The size and edit views are looked up only in document mode, so in draft mode those
			// holder fields stay null and are never touched.
			if (!mIsDraft) {
				holder.sizeView = (TextView) convertView.findViewById(R.id.document_size);
                holder.editButton = convertView.findViewById(R.id.rc_document_edit_icon);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (mIsDraft) {
			OutBoxItem draftItem = mDraftEditList.get(position);
			String names = "";
			ArrayList<ExpandableEditTextContact> contactList = draftItem.contactList;
			// Joins recipient names as "name, " and then cuts at the last comma. For A and B the
			// text is "A, B, ", the last comma is at index 4, and the label becomes "A, B".
			if (contactList != null && contactList.size() > 0) {
				StringBuilder templateNames = new StringBuilder();
				for (ExpandableEditTextContact contact : contactList) {
					templateNames.append(contact.name + ", ");
					names += contact.name + ", ";
				}
				int lastIndex = names.lastIndexOf(",");
				names = templateNames.toString().substring(0, lastIndex);
			} else {
				names = mContext.getResources().getString(R.string.no_recipient);
			}
			holder.nameView.setText(names);

			holder.typeView.setImageResource(R.drawable.icon_fax_file_draft);
			holder.createTimeView.setText(LabelsUtils.getRelativeDateLabel(draftItem.createTime));

			holder.leftCheckBox.setVisibility(View.VISIBLE);
			holder.leftCheckBox.setChecked(isSelected.get(position));
		} else {
			final DocumentItem item = mDocumentEditList.get(position);
			holder.nameView.setText(item.documentFullName);

			// A document type with no entry falls back to the default file icon.
			int resId = FaxOutDocumentType.FILE_DRAWABLE.get(item.documentType, R.drawable.icon_fax_file_default);
			holder.typeView.setImageResource(resId);
			
			holder.sizeView.setText(FaxOutUtils.getDocumentSize(mContext, item.documentSize));
			holder.sizeView.setVisibility(View.VISIBLE);
			holder.createTimeView.setText(LabelsUtils.getRelativeDateLabel(item.createTime));

			holder.leftCheckBox.setVisibility(View.VISIBLE);
			holder.leftCheckBox.setChecked(isSelected.get(position));

			// The listener is set on every bind, so a recycled row renames the item it now shows
			// rather than the one it was built for.
			holder.editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showReNameDialog(item);
					FlurryTypes.onEvent("Documents Rename");
				}
			});
		}

		return convertView;
	}

    static class ViewHolder {
		TextView nameView;
		ImageView typeView;
		TextView sizeView;
		TextView createTimeView;
		CheckBox leftCheckBox;
         View editButton;
	}
	
	/**
	 * Flips the row's checkbox, its map entry and the checked count together, so the count keeps
	 * matching the number of true entries. The view must be a row inflated by this adapter.
	 */
	public void setCheckBox(View convertView, int position) {
		CheckBox leftCheckBox = (CheckBox) convertView.findViewById(R.id.rc_documents_delete_checkbox);
		leftCheckBox.setChecked(!isSelected.get(position));
		
		if (isSelected.get(position)) {
			mCheckedNumber--;
			isSelected.put(position, false);
		} else {
			mCheckedNumber++;
			isSelected.put(position, true);
		}
	}
	
	/**
	 * Clears and refills the same list object on each call, so a list returned earlier changes
	 * too. The loop bound comes from getCount, so this reads the documents only when the adapter
	 * is not in draft mode.
	 */
	public ArrayList<DocumentItem> reSelectedRCDocumentList() {
		int length = getCount();
		
		if (mSelectedDocumentList != null) {
			mSelectedDocumentList.clear();
		}
		
        for (int i = 0; i < length; i++) {
        	if (isSelected.get(i)) {
        		mSelectedDocumentList.add(mDocumentEditList.get(i));
        	}
        }
        return mSelectedDocumentList;
	}
	
	/**
	 * Does the same rebuild as the document version, but over the draft list, and applies in draft
	 * mode.
	 */
	public ArrayList<OutBoxItem> reSelectedDraftList() {
		int length = getCount();
		
		if (mSelectedDraftList != null) {
			mSelectedDraftList.clear();
		}
		
        for (int i = 0; i < length; i++) {
        	if (isSelected.get(i)) {
        		mSelectedDraftList.add(mDraftEditList.get(i));
        	}
        }
        return mSelectedDraftList;

	}
	
	/**
	 * Drops the item lists and resets the count. getCount and getView read those lists, so the
	 * adapter must not be shown or queried after this call.
	 */
	public void destroyRCDocumentEdit() {
		if (mSelectedDocumentList != null) {
			mSelectedDocumentList = null;
		}

		if (mDocumentEditList != null) {
			mDocumentEditList = null;
		}
		
		if (mSelectedDraftList != null) {
			mSelectedDraftList = null;
		}

		if (mDraftEditList != null) {
			mDraftEditList = null;
		}
		
		mCheckedNumber = 0;
	}
	
	/**
	 * Marks every row, sets the count to the row total, and then redraws so the checkboxes pick up
	 * the new state.
	 */
	public void setAllCheckBox() {
		for (int i = 0; i < getCount(); i++) {
			isSelected.put(i, true);
		}
		mCheckedNumber = getCount();
		this.notifyDataSetChanged();
	}

    private void showReNameDialog(final DocumentItem item) {
		String extensionName = FaxOutDocumentType.getExtensionName(item.documentFullName);
		// Stored before the watcher is attached, so the watcher's first check already uses this
		// document's extension length.
		mExtensionByteLength = (extensionName.getBytes().length + 1);
		
		View renameView = inflater.inflate(R.layout.alert_dialog_rc_document_rename, null);

		mRenameDialog = RcAlertDialog.getBuilder(mContext)
                .setTitle(R.string.faxout_document_rename)
                .setView(renameView)
				.create();
		mRenameDialog.show();

		WindowManager.LayoutParams lp = mRenameDialog.getWindow().getAttributes();
		if (ActivityUtils.isTablet())
			lp.width = mContext.getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width);
		else
			lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mRenameDialog.getWindow().setAttributes(lp);

		mRenameEditText = (EditText) mRenameDialog.findViewById(R.id.rc_document_edit);
		// The watcher is attached before setText so the prefilled name is checked at once and OK
		// starts in the right enabled state.
		mRenameEditText.addTextChangedListener(renameWatcher);
		mRenameEditText.setText(FaxOutUtils.getName(item.documentFullName));
		mRenameEditText.setSelectAllOnFocus(true);
		mRenameEditText.requestFocus();

		mRenameBtnOk = (Button) mRenameDialog.findViewById(R.id.okBtn);
		mRenameBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				if (mRenameDialog == null) {
					return;
				}
				
				// For empty, existing and invalid names, only a toast is shown and the dialog
				// stays open for editing. The unknown-failure code also closes the dialog, and any
				// other code is handled as success.
				int result =  FaxOutUtils.reNameRCDocument(mContext, mRenameEditText.getText().toString(), item);
				if (result == FaxOutDAO.ERROR_CODE.RENAME_FAILED_EMPTY.getCode()) {
					showToast(R.string.faxout_document_rename_failed_empty);
				} else if (result == FaxOutDAO.ERROR_CODE.RENAME_FAILED_EXIST.getCode()) {
					showToast(R.string.faxout_document_rename_failed_exist);
				} else if (result == FaxOutDAO.ERROR_CODE.RENAME_FAILED_UNKNOWN.getCode()) {
					showToast(R.string.faxout_document_rename_failed_empty);	
					mRenameDialog.dismiss();
				} else if (result == FaxOutDAO.ERROR_CODE.RENAME_FAILED_INVALID.getCode()) {
				    showToast(R.string.faxout_document_rename_invalid_name);
				} else {
					EngLog.d("[RC]FaxOutDocumentsEditAdapter", "Rename success");
					
					// Reloads the documents, after which init rebuilds the selection map with
					// every row unchecked and the count at zero before the list redraws.
					mDocumentEditList = FaxOutUtils.getDocumentArrayList(mContext);
					init();
					notifyDataSetChanged();
					mRenameDialog.dismiss();
					mRenameDialog = null;
				}
			}
		});
		
		((Button) mRenameDialog.findViewById(R.id.cancelBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				mRenameDialog.dismiss();
				// Clearing the field makes any later OK click return early.
				mRenameDialog = null;
			}
		});

		mRenameDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				boolean result = false;
				// Enter acts as the OK button. The Search key is consumed so it does nothing while
				// the dialog is open.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (mRenameBtnOk != null && mRenameDialog != null) {
						mRenameBtnOk.performClick();
					}
					result = true;
				} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					result = true;
				}
				return result;
			}
		});
		
		// Shows the keyboard for the name field after 500 ms, running from the timer's background
		// thread.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mRenameEditText, 0);
			}
		}, 500);
    }

    /**
     * Reuses one Toast and changes its text rather than making a new one for each message. Below
     * API 14 it is cancelled before show so the new text appears.
     */
    private void showToast(int textResId) {
        if (mToast == null) {
            mToast = Toast.makeText(mContext, textResId, Toast.LENGTH_LONG);
        } else {
            mToast.setText(textResId);
            mToast.setDuration(Toast.LENGTH_LONG);
        }

        if (Compatibility.getApiLevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mToast.cancel(); // refresh the toast
        }

        mToast.show();
    }
}
