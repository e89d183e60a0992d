/*
 * List adapter that shows fax documents as rows with a type icon and full name and, in edit mode,
 * a checkbox per row for choosing documents to delete. Chosen items live in a separate list that
 * mirrors the checkboxes; each change reports the new count to the
 * DocumentSelectedForDeleteListener, plus a flag when the selection first becomes non-empty or
 * becomes empty again. The listener must be set through setDocumentsSelectionListener before any
 * checkbox changes or clearDocumentsForDelete runs, since notifications call it directly.
 */
package com.ixlevan.android.faxout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ringcentralapp.android.R;

import java.util.ArrayList;

public class FaxOutDocumentsAdapter extends BaseAdapter {

	private ArrayList<DocumentItem> mDocumentItemList = null;
	/**
	 * Items checked for deletion, tested with contains and remove, so DocumentItem equality
	 * decides duplicates; it starts empty and is replaced whenever the data source changes.
	 */
	private ArrayList<DocumentItem> mDocumentItemsToRemove = null;
	private LayoutInflater inflater;
	/**
	 * Fixed at construction: it decides the row layout when a view is first inflated and whether
	 * selection listeners are attached.
	 */
	private boolean mIsEdit = false;
	private DocumentSelectedForDeleteListener mSelectListener;
    /**
     * itemList is held, not copied, and must be non-null because its size presizes the delete
     * list.
     */
    public FaxOutDocumentsAdapter(Context context, boolean isEdit, ArrayList<DocumentItem> itemList) {
        super();
        mIsEdit = isEdit;
        mDocumentItemList = itemList;
        mDocumentItemsToRemove = new ArrayList<DocumentItem>(mDocumentItemList.size());
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        return mDocumentItemList.size();
    }

    @Override
    public DocumentItem getItem(int position) {
        return mDocumentItemList.get(position);
    }

    /**
     * The position doubles as the ID, so IDs follow positions rather than items when the list
     * changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Edit-mode layout tweaks run only when a row is first inflated; recycled rows keep them,
        // which holds because mIsEdit never changes after construction.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fax_out_item_layout, null);
            holder = new ViewHolder();
            holder.editCheckBox = (CheckBox) convertView.findViewById(R.id.fax_out_edit_icon_checkbox);
            holder.documentNameView = (TextView)convertView.findViewById(R.id.fax_out_document_name_view);
            holder.documentTypeView = (ImageView)convertView.findViewById(R.id.fax_out_document_type_view);
            
            if (mIsEdit) {
            	convertView.findViewById(R.id.edit_checkbox_wraper).setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams params = holder.documentTypeView.getLayoutParams();
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				holder.documentTypeView.setLayoutParams(params);
				holder.documentTypeView.requestLayout();
				holder.documentTypeView.setBackgroundColor(
						holder.documentTypeView.getResources().getColor(android.R.color.transparent));
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) holder.documentNameView.getLayoutParams();
				p.leftMargin = holder.documentNameView.getResources()
						.getDimensionPixelSize(R.dimen.messages_edit_list_view_text_margin_left);
				holder.documentNameView.requestLayout();
            } else {
            	convertView.findViewById(R.id.edit_checkbox_wraper).setVisibility(View.GONE);
				ViewGroup.LayoutParams params = holder.documentTypeView.getLayoutParams();
				params.width = holder.documentTypeView.getResources()
						.getDimensionPixelSize(R.dimen.messages_list_view_text_margin_left) ;
				holder.documentTypeView.setLayoutParams(params);
				holder.documentTypeView.requestLayout();
				holder.documentTypeView.setBackgroundResource(R.drawable.white_line_divider);
				ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) holder.documentNameView.getLayoutParams();
				p.leftMargin = holder.documentNameView.getResources()
						.getDimensionPixelSize(R.dimen.messages_list_view_text_margin_left);
				holder.documentNameView.requestLayout();
            }
            
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
        final DocumentItem item = mDocumentItemList.get(position);
        holder.documentNameView.setText(item.documentFullName);
        // An unknown document type code falls back to the default icon through SparseIntArray's
        // default value.
        int resId = FaxOutDocumentType.FILE_DRAWABLE.get(item.documentType, R.drawable.icon_fax_file_default);
        holder.documentTypeView.setImageResource(resId);
        if (mIsEdit) {
        	// Click and checkbox listeners are reattached on each bind so a recycled row acts on
        	// its current item; the listener is set before setChecked, so the restore below may
        	// fire it, but the contains checks then leave the selection unchanged.
        	final ViewHolder holder1 = holder;
        	convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        holder1.editCheckBox.setChecked(!holder1.editCheckBox.isChecked());
				}
        	});
            holder.editCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Adding the first item signals someDocumentsSelected(true) and removing the
                    // last signals false; every real change then reports the new count, e.g.
                    // checking two rows signals true once and reports counts 1 and 2.
                    if (isChecked && !mDocumentItemsToRemove.contains(item)) {
                        mDocumentItemsToRemove.add(item);
                        if(mDocumentItemsToRemove.size() == 1){
                        	mSelectListener.someDocumentsSelected(true);
                        }
                        fireCountChangedEvent();
                    }
                    if (!isChecked && mDocumentItemsToRemove.contains(item)) {
                        mDocumentItemsToRemove.remove(item);
                        if(mDocumentItemsToRemove.size() == 0){
                        	mSelectListener.someDocumentsSelected(false);
                        }
                        fireCountChangedEvent();                            
                    }
                }
                
            });

            holder.editCheckBox.setChecked(mDocumentItemsToRemove.contains(item));
        }
        return convertView;
    }
    
    private class ViewHolder {
        ImageView documentTypeView;
        TextView documentNameView;
        CheckBox editCheckBox;
     }
    
    /**
     * Replaces the data and starts a new empty selection but neither notifies the listener nor
     * refreshes the view, so the listener's count stays at its last value until the next change.
     */
    public void setDataSource(ArrayList<DocumentItem> documentList){
    	mDocumentItemList = documentList;
    	mDocumentItemsToRemove = new ArrayList<DocumentItem>(mDocumentItemList.size());
    }
    
    /**
     * Returns the live list, not a copy, so changes by the caller alter the adapter's selection
     * without any event.
     */
    public ArrayList<DocumentItem> getDocumentsForDelete(){
    	return mDocumentItemsToRemove;
    }
    
    /**
     * Empties the selection, then reports count 0 and someDocumentsSelected(false) even if nothing
     * was selected.
     */
    public void clearDocumentsForDelete() {
    	mDocumentItemsToRemove.clear();
    	fireCountChangedEvent();
    	mSelectListener.someDocumentsSelected(false);
    }
    
    private void fireCountChangedEvent() {
    	mSelectListener.selectedDocumentsCount(mDocumentItemsToRemove.size());
    }
    /**
     * Reports the current count at once, so the new listener starts in step with the selection.
     */
    public void setDocumentsSelectionListener(DocumentSelectedForDeleteListener listener) {
    	mSelectListener = listener;
    	fireCountChangedEvent();
    }
	public interface DocumentSelectedForDeleteListener{
		void selectedDocumentsCount(int num);
		void someDocumentsSelected(boolean someSelected);	
	}
}
