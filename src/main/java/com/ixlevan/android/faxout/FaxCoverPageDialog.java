/*
 * Single-choice list dialog over the cover-page names. The names are read once at construction, in
 * config index order. The adapter shows each name with a radio button, checked only for the index
 * last passed to show(). Clicking a row reports its position through the item listener, which the
 * activity uses as the new cover-page index.
 */
package com.ixlevan.android.faxout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlevan.android.contacts.RcAlertDialog;
import com.ringcentralapp.android.R;

public class FaxCoverPageDialog implements DialogInterface.OnClickListener,DialogInterface.OnDismissListener {	
	
	public interface OnClickItemListener {
		public void onClickItem(int position);
	}
	
	private OnClickItemListener mOnClickItemListener;
	/**
	 * Used to read names and to inflate rows, so it must be set before initData runs.
	 */
	private Context mContext;//no static
	private AlertDialog mDialog;
	private String[] mDatas;
	private CoverPageAdapter mAdapter;

	/**
	 * Row drawn as checked; set by show before the dialog appears.
	 */
	private int mCurrentIndex;
	private CoverPageConfig mCoverPageConfig;
	
	public FaxCoverPageDialog(Context context, CoverPageConfig coverPageConfig){
		mContext = context;
		mAdapter = new CoverPageAdapter();
		mCoverPageConfig = coverPageConfig;
		initData();
		// Registering this class as the adapter's click listener routes row taps to onClick with
		// which equal to the row position.
		AlertDialog.Builder builder = RcAlertDialog.getBuilder(context)
				.setAdapter(mAdapter, this)
				.setIcon(null)
				.setTitle(R.string.cover_page_select_hint)
				.setCancelable(true);
		mDialog = builder.create();
	}
	
	public void setOnClickItemListener(OnClickItemListener listener){
		mOnClickItemListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mContext = null;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(mOnClickItemListener != null){
			mOnClickItemListener.onClickItem(which);
		}
	}
	
	public void show(int selectedItem){
		mCurrentIndex = selectedItem;
		// Redraws the rows so the radio button for the new index is the one checked.
		mAdapter.notifyDataSetChanged();
		mDialog.show();
	}
	
	public void dismiss(){
		mDialog.dismiss();
	}
	
	private void initData(){
		mDatas = new String[mCoverPageConfig.getCount()];
		for(int i = 0; i < mDatas.length;i++){
			mDatas[i] = mCoverPageConfig.getName(mContext, i);
		}
	}

	private class CoverPageAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mDatas.length;
		}

		@Override
		public Object getItem(int position) {
			return mDatas[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_list_item_cover_page, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.NameView = (TextView) convertView.findViewById(R.id.textview1);
				viewHolder.SelectionView =  (RadioButton)convertView.findViewById(R.id.btnSelect);
				convertView.setTag(viewHolder);
			}
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.NameView.setText(mDatas[position]);
			
			// Recycled rows always get their checked state reset, so a reused view does not keep a
			// stale check.
			if(mCurrentIndex == position){
				viewHolder.SelectionView.setChecked(true);
			}
			else{
				viewHolder.SelectionView.setChecked(false);
			}
			
            return convertView;
		}
		
	}
	private class ViewHolder {  
        private TextView NameView;  
        private RadioButton SelectionView;  
    }
}
