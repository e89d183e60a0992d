/*
 * Inflates a menu row with an icon, a name, a counter badge, a divider and a toggle, filled in
 * from XML attributes. Only the attribute constructor inflates and binds the children, which the
 * other methods then use directly. The counter stays hidden until a positive value is set. The
 * toggle's click listener and checked state are exposed to the owner.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ringcentralapp.android.R;

public class MenuListItemLayout extends RelativeLayout {
	private TextView mItemCounter;
	private TextView mItemTypeName;
	private ImageView mItemTypeIcon;
	private View mItemDivider;
	private ToggleButton mToggle;
	
	private Drawable typeIcon;
	private String name;
	private Boolean showDivider;
	private Boolean showToggle;
	private int counterValue;

	/**
	 * Static, so one lock is shared by every instance's setIndicationValue.
	 */
	private static final Object sync = new Object();

	public MenuListItemLayout(Context context) {
		super(context);
	}
	
	public MenuListItemLayout(Context context, AttributeSet attrs){
        super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.menu_list_item_layout, this);
		mItemTypeIcon = (ImageView) findViewById(R.id.menu_list_type_icon);
		mItemTypeName = (TextView) findViewById(R.id.menu_list_type_name);
		mItemCounter = (TextView) findViewById(R.id.menu_list_indicator_counter);
		mItemDivider = findViewById(R.id.menu_list_divider);
		mToggle = (ToggleButton) findViewById(R.id.menu_list_toggle);
		
		// The counter badge starts hidden and appears only when setIndicationValue gets a positive
		// value.
		if (mItemCounter != null)
			mItemCounter.setVisibility(View.GONE);
		
		// Attributes are read by index: 0 icon, 1 name, 3 divider flag, 4 toggle flag.
		TypedArray a = getContext().obtainStyledAttributes( attrs, com.ixlevan.android.R.styleable.MenuListItem );
		name = a.getString(1);
		typeIcon = a.getDrawable(0);
		showDivider = a.getBoolean(3, false);
		showToggle = a.getBoolean(4, false);

		a.recycle();
        
		if (name != null && mItemTypeName != null) {
			mItemTypeName.setText(name);
		}
		
		if (typeIcon != null && mItemTypeIcon != null) {
			mItemTypeIcon.setImageDrawable(typeIcon);
		}
		
		// Both flags default to false, so the divider and toggle are hidden unless the XML sets
		// them to true.
		if (showDivider != null && !showDivider) {
			mItemDivider.setVisibility(View.GONE);
		}
		
		if (showToggle != null && !showToggle) {
			mToggle.setVisibility(View.GONE);
		}
	}
	
	public void setIndicationValue(int _value) {
		synchronized (sync) {
            counterValue = _value;
			
			// Zero or negative hides the badge; 42 shows "42"; 150 shows the menu_more_than_99
			// string.
			if (counterValue > 0) {
				mItemCounter.setText(
						((_value <= 99)?String.valueOf(counterValue):getContext().getString(R.string.menu_more_than_99)));
				mItemCounter.setVisibility(View.VISIBLE);
			} else
				mItemCounter.setVisibility(View.GONE);
			}
	}
	
	public void setToggleSwitchListener(OnClickListener listener) {
		mToggle.setOnClickListener(listener);
		// Tags the toggle with this row so a shared listener can find the row from the clicked
		// view.
		mToggle.setTag(this);
	}
	
	public void changeToggleStatus(boolean isEnable) {
		mToggle.setEnabled(isEnable);
	}
	public void setState(boolean state) {
		mToggle.setChecked(state);
	}

	public boolean getState() {
		return mToggle.isChecked();
	}
	
	/**
	 * Flips the toggle and returns the state after the flip.
	 */
	public boolean toggleOnOffState() {
		mToggle.toggle();
		return mToggle.isChecked();
	}
	
	public void showDivider(boolean flag) {
		mItemDivider.setVisibility((flag) ? View.VISIBLE : View.GONE);
	}

}
