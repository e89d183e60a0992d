/*
 * Backs a list of text-message rows in a selectable edit mode. Each TextMessagesEditItem becomes
 * an inbound bubble, an outbound bubble with an optional delivery error marker, or a date-and-time
 * label. Selection is kept in two places: the static isSelected map, keyed by list position and
 * filled with false by init for every position present at construction, and a running checked
 * count. Callers toggle a row through setCheckBox with its row view and position, then read the
 * count with reCheckedNum and the chosen items with reSelectedTextMessagesList. getView reads the
 * same map, so recycled rows show the current checked state.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlevan.android.utils.LabelsUtils;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TextMessagesEditAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<TextMessagesEditItem> mTextMessageList;
	private ArrayList<TextMessagesEditItem> mSelectedList;
	private Context mContext;

	private int mCheckedNumber;
    /**
     * Static, so every adapter instance shares it and each new construction replaces it. Keys are
     * list positions, not message ids, so it matches the rows only while the list order and size
     * match what init saw.
     */
    public static Map<Integer, Boolean> isSelected;

	static class ViewHolder {
		TextView sendOutText, inComeText, timeText;
		ImageView errorButton;
		TextView errorText;
		TextView displayName;
		CheckBox leftCheckBox;
		RelativeLayout outboundLayout;
	}

	public TextMessagesEditAdapter(Context context,
			ArrayList<TextMessagesEditItem> textMessageList) {
		mTextMessageList = textMessageList;
		mSelectedList = new ArrayList<TextMessagesEditItem>();

		this.inflater = LayoutInflater.from(context);
		mContext = context;
		init();
	}

	/**
	 * Resets selection to a zero count and one false entry per current position; for example, a
	 * list of 4 items gives keys 0 to 3. Every position later read by getView, setCheckBox or
	 * reSelectedTextMessagesList must have an entry here, because their Boolean lookups are
	 * unboxed.
	 */
	private void init() {
		mCheckedNumber = 0;
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < getCount(); i++) {
			isSelected.put(i, false);
		}
	}

	/* number of checked items */
	public int reCheckedNum() {
		// Counts only toggles made through setCheckBox since the last init; getView never changes
		// it.
		return mCheckedNumber;
	}

	@Override
	public int getCount() {
		return mTextMessageList.size();
	}

	@Override
	public TextMessagesEditItem getItem(int position) {
		return mTextMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// View-holder recycling: a fresh row is inflated once and its child views are cached in
		// the tag, and later calls reuse them.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.text_message_edit_item, null);
			holder = new ViewHolder();
			holder.inComeText = (TextView) convertView
					.findViewById(R.id.text_income);
			holder.sendOutText = (TextView) convertView
					.findViewById(R.id.text_send_out);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.time_text_view);
			holder.leftCheckBox = (CheckBox) convertView
					.findViewById(R.id.messages_delete_left_checkbox);

			holder.errorButton = (ImageView) convertView
					.findViewById(R.id.text_send_error_button);
			holder.errorText = (TextView) convertView
					.findViewById(R.id.text_send_error_tips);
			holder.outboundLayout = (RelativeLayout) convertView
					.findViewById(R.id.outbound_layout);

            holder.displayName = (TextView) convertView
                    .findViewById(R.id.department_display_name);

            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // A recycled row may still show the name or error views of the item it last displayed, so
        // they are hidden first and each branch below turns on only what it needs.
        holder.displayName.setVisibility(View.GONE);
        holder.errorText.setVisibility(View.GONE);
        holder.errorButton.setVisibility(View.GONE);


		TextMessagesEditItem item = mTextMessageList.get(position);
		// textType 0 is an inbound message, 1 is an outbound one, and any other value is a time
		// separator row that has no checkbox.
		if (item.textType == 0) {
			holder.outboundLayout.setVisibility(View.GONE);
            holder.leftCheckBox.setVisibility(View.VISIBLE);
            // The checked state comes from isSelected rather than from the recycled CheckBox, so
            // scrolling does not carry a tick to another row.
            holder.leftCheckBox.setChecked(isSelected.get(position));
            holder.timeText.setVisibility(View.GONE);
			holder.inComeText.setVisibility(View.VISIBLE);
			holder.sendOutText.setVisibility(View.GONE);
			holder.inComeText.setText(item.textContent);

            // The sender name shows only for inbound items that are department messages or have
            // groupType 1.
            if (item.isDepartment || item.groupType == 1) {
                holder.displayName.setVisibility(View.VISIBLE);
                holder.displayName.setText(item.departmentName);
            }

        }
        else if (item.textType == 1){
			holder.outboundLayout.setVisibility(View.VISIBLE);
            holder.leftCheckBox.setVisibility(View.VISIBLE);
            holder.leftCheckBox.setChecked(isSelected.get(position));
            holder.timeText.setVisibility(View.GONE);
			holder.inComeText.setVisibility(View.GONE);
			holder.sendOutText.setVisibility(View.VISIBLE);
			holder.sendOutText.setText(item.textContent);

			//set error button status
			if (item.errorCode == 1) {
                // errorCode 1 and 2 both show a disabled error button and the error text, but
                // differ in icon and text color; any other code hides both.
                holder.errorButton.setVisibility(View.VISIBLE);
                holder.errorButton.setImageResource(R.drawable.ic_error_message);
                holder.errorButton.setEnabled(false);
				holder.errorText.setTextColor(mContext.getResources().getColor(R.color.error_text_color));
                holder.errorText.setVisibility(View.VISIBLE);
			} else if (item.errorCode == 2) {
                holder.errorButton.setVisibility(View.VISIBLE);
                holder.errorButton.setImageResource(R.drawable.ic_not_delivered);
                holder.errorButton.setEnabled(false);
                holder.errorText.setTextColor(mContext.getResources().getColor(R.color.error_text_color_light));
                holder.errorText.setVisibility(View.VISIBLE);
            } else {
                holder.errorButton.setVisibility(View.GONE);
                holder.errorText.setVisibility(View.GONE);
			}
		} else {// set time
			// Time row: only the time view is visible, and its text is the date label and time
			// label of timeDate joined by two spaces.
			holder.outboundLayout.setVisibility(View.GONE);
            holder.leftCheckBox.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.VISIBLE);
			holder.inComeText.setVisibility(View.GONE);
			holder.sendOutText.setVisibility(View.GONE);
			holder.timeText.setText(LabelsUtils.getDateLabel(item.timeDate)
					+ "  " + LabelsUtils.getTimeLabel(item.timeDate));
		}

		return convertView;
	}

	// toggle check box selection
	public void setCheckBox(View convertView, int position) {
        // Flips both the given row's CheckBox and the map entry, and moves the count by one. For
        // example, with a count of 2, an unchecked position becomes checked and the count becomes
        // 3. The view must be the row currently showing that position, or another row's box
        // changes instead.
        CheckBox leftCheckBox = (CheckBox) convertView
                .findViewById(R.id.messages_delete_left_checkbox);
		if (isSelected.get(position)) {
			leftCheckBox.setChecked(false);
			isSelected.put(position, false);
			mCheckedNumber--;
		} else {
			leftCheckBox.setChecked(true);
			isSelected.put(position, true);
			mCheckedNumber++;
		}
	}

	// return selected text messages list
	public ArrayList<TextMessagesEditItem> reSelectedTextMessagesList() {
		int count = getCount();
		if (mSelectedList != null) {
			// The same list object is cleared and refilled on each call, so a list returned
			// earlier changes too.
			mSelectedList.clear();
		}
		for (int i = 0; i < count; i++) {
			// Items come back in list position order.
			if (isSelected.get(i)) {
				mSelectedList.add(mTextMessageList.get(i));
			}

		}
		return mSelectedList;
	}
}
