/*
 * Builds one filter tab: a label taken from XML, a ToggleButton and a counter badge. The view's
 * own setOnClickListener is overridden to store the listener. The inner button calls that listener
 * with this control as the view, so the owner can tell tabs apart by the control's id. A click
 * never leaves the button unchecked.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ringcentralapp.android.R;

public class MessagesBarControl extends RelativeLayout implements View.OnClickListener {

	private TextView counterIndicator;
	private int counterValue = 0;
	private ToggleButton btn;
	private OnClickListener ocl;

	private static final Object sync = new Object();
	
	public MessagesBarControl(Context context) {
        super(context);
    }

    public MessagesBarControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public MessagesBarControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet at) {
        View mainView = inflate(context, R.layout.messages_bar_control, this);

		TypedArray a = getContext().obtainStyledAttributes(at,
				com.ixlevan.android.R.styleable.MessagesBar);

		// The label is read from index 1 of the MessagesBar attributes.
		String textValue = a.getString(1);

		a.recycle();

		TextView name = (TextView) mainView.findViewById(R.id.text_tab_name);
		name.setText(textValue);
        btn = (ToggleButton) mainView.findViewById(R.id.mbc_button);
		btn.setOnClickListener(this);

		//Indicator
		counterIndicator = (TextView) mainView
				.findViewById(R.id.mbc_indicator_counter);

		mainView.setClickable(true);
		mainView.setFocusable(true);
    }
    
	public void setIndicationValue(int _value) {
		synchronized (sync) {
			counterValue = _value;
			// Zero or less hides the badge; 500 shows "500"; 1000 shows the
			// filter_messages_a_lot_of_messages string.
			if (counterValue > 0) {
				counterIndicator
						.setText(((_value <= 999) ? String
								.valueOf(counterValue) : getContext()
								.getString(R.string.filter_messages_a_lot_of_messages)));
				counterIndicator.setVisibility(View.VISIBLE);
			} else
				counterIndicator.setVisibility(View.GONE);
		}
	}

    public void setUnchecked() {
	    btn.setChecked(false);
    }

    public void setDisabled() {
        btn.setClickable(false);
    }

    public void setEnabled() {
        btn.setClickable(true);
    }

	@Override
	public void onClick(View v) {		
		switch (v.getId()){
		case R.id.mbc_button:
            // ToggleButton flips itself before onClick runs, so an unchecked tab becomes checked
            // and notifies, while a click on the checked tab flips it off, sends no call and is
            // set back on.
            if (btn.isChecked())
                ocl.onClick(this);
            btn.setChecked(true);
			break;
		}
	}

    /**
     * Only stores the listener for onClick to call, instead of attaching it to this view.
     */
    @Override
    public void setOnClickListener(OnClickListener l)
    {
	    ocl = l;
    }

    public void setChecked()
    {
        btn.setChecked(true);
    }

    public boolean isActive() {
        return btn.isChecked();
    }

    /**
     * Sends the background to the inner button, so the button, not this container, shows it.
     */
    @Override
	public void setBackgroundResource(int resid) {
		btn.setBackgroundResource(resid);
	}

}
