/*
 * Builds the message filter bar with four tabs (all, voice, fax, text), numbered 1 to 4 in state
 * and the switch statements. When the account's tier service type is 4, the bar is hidden and
 * nothing is inflated, so the tab fields stay null. The count and filter setters check getMode for
 * this reason. Otherwise, tabs whose feature is off are hidden, and the whole bar is hidden when
 * two or more of the three feature tabs are. A tab click changes state, unchecks the other tabs
 * and forwards the choice to the registered callback.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.UserInfo;
import com.ringcentralapp.android.R;

public class MessagesFilterBar extends LinearLayout implements View.OnClickListener {

	/**
	 * 1 means the bar is hidden and not inflated; 2 means the tabs exist.
	 */
	private int mode = 2;
	private MessagesFilterCallback mfc = null;
	/**
	 * The selected tab: 1 all, 2 voice, 3 fax, 4 text.
	 */
	private int state = 1;
	private Context mContext = null;

    private MessagesBarControl all = null;
    private MessagesBarControl voice = null;
    private MessagesBarControl fax = null;
    private MessagesBarControl text = null;
	
	public interface MessagesFilterCallback {
		void onAllClicked();
		void onVoiceClicked();
		void onFaxClicked();
		void onTextClicked();
	}

	public MessagesFilterBar(Context context) {
		super(context);
	}

	public MessagesFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		MktLog.i("[RC]MessagesFilterBar", "initialize...");
        mContext = context;
		// Inflates only in mode 2, so in mode 1 every tab field stays null.
		if (verifyVisibility()) {
	        View myView = inflate(context, R.layout.messages_bar, this);
            
            all   =  (MessagesBarControl) myView.findViewById(R.id.messages_bar_all_btn);
			voice =  (MessagesBarControl) myView.findViewById(R.id.messages_bar_voice_btn);
            fax =  (MessagesBarControl) myView.findViewById(R.id.messages_bar_fax_btn);
            text =  (MessagesBarControl) myView.findViewById(R.id.messages_bar_text_btn);

			all.setOnClickListener(this);
			voice.setOnClickListener(this);
			fax.setOnClickListener(this);
			text.setOnClickListener(this);
			
			setClickable(true);
			setFocusable(true);
	        // setFiltered(1) checks the all tab, but the four setUnchecked calls after it clear it
	        // again, so the bar starts with no tab checked while state is still 1.
	        setFiltered(1);
            all.setUnchecked();
            voice.setUnchecked();
            fax.setUnchecked();
            text.setUnchecked();

            int hideCounter = 0;
            
            if (!verifyVoiceVisibility()) {
            	setVoiceVisibility(false);
            	hideCounter++;
            }
            if (!verifyTextVisibility()) {
            	setTextVisibility(false);
            	hideCounter++;
            }
            if (!verifyFaxVisibility()) {
            	setFaxVisibility(false);
            	hideCounter++;
            }           
            
            // If two or more of the three feature tabs are hidden, at most voice, fax or text plus
            // all would remain, and the whole bar is hidden.
            if (hideCounter == 3 || hideCounter == 2) {
            	//we have to hide the MessageFilterBar        	
            	setVisibility(View.GONE);
        	}
		}
    }
	/**
	 * Uses the same feature checks and the same two-or-more rule as init, without touching any
	 * view.
	 */
	public boolean isNeedToHideMessageFilterBar() {
		boolean isHide = false;
		int hideCounter = 0;
		if (!verifyVoiceVisibility()) hideCounter++;
        if (!verifyTextVisibility()) hideCounter++;
        if (!verifyFaxVisibility()) hideCounter++;
        if (hideCounter == 3 || hideCounter == 2) {
        	isHide = true;
    	}    	
        return isHide;
	}
	private boolean verifyVisibility() {
      	boolean res = true;
        // A tier service type of 4 gives mode 1, which hides the bar; any other value gives mode
        // 2.
        mode = (UserInfo.getTierServiceType(getContext()) == 4)?1:2;
                    
        switch(mode)
        {
        case 1:
            setVisibility(View.GONE);
            res = false;
            break;
        case 2:
            setVisibility(View.VISIBLE);
            break;
        default:
            res = false;
        }
        
        return res;
	}
	
	private boolean verifyTextVisibility() {
        return TextPermissionControl.getInstance().isAccountHasShowTextPermission(getContext());        
    }
	private boolean verifyVoiceVisibility() {
		return RCMProviderHelper.isVoicemailFeatureEnabled(getContext(), CurrentUserSettings.getSettings(getContext()).getCurrentMailboxId());
    }
	
	private boolean verifyFaxVisibility() {
		return RCMProviderHelper.isFaxReceivingFeatureEnabled(getContext(), CurrentUserSettings.getSettings(getContext()).getCurrentMailboxId());		
    }
	
	public boolean isTextVisible() {
		// Reports true when the tabs were never inflated, as well as when the text tab is visible.
		return (text == null || android.view.View.VISIBLE == text.getVisibility());
	}
	
	public void setTextVisibility(boolean cond) {
        if (cond)
            text.setVisibility(android.view.View.VISIBLE);
        else
            text.setVisibility(android.view.View.GONE);

		requestLayout();
	}
	
	public void setVoiceVisibility(boolean cond) {
        if (cond)
            voice.setVisibility(android.view.View.VISIBLE);
        else
            voice.setVisibility(android.view.View.GONE);

		requestLayout();
	}
	
	public void setFaxVisibility(boolean cond) {
        if (cond)
            fax.setVisibility(android.view.View.VISIBLE);
        else
            fax.setVisibility(android.view.View.GONE);

		requestLayout();
	}

	public void setMessagesCallback(MessagesFilterCallback _mfc){
		mfc = _mfc;
	}
	
	/**
	 * Acts only when the state changes, then unchecks the other three tabs; the chosen tab was
	 * already checked by its own click. Example: state 1, voice clicked, state becomes 2, and all,
	 * fax and text are unchecked.
	 */
	public void verifyState(int _state) {
		if (_state != state) {
			state = _state;
            
            switch (state)
            {
            case 1: voice.setUnchecked(); fax.setUnchecked(); text.setUnchecked(); break;
            case 2: all.setUnchecked();   fax.setUnchecked(); text.setUnchecked(); break;
            case 3: all.setUnchecked();   voice.setUnchecked(); text.setUnchecked(); break;
            case 4: all.setUnchecked();   voice.setUnchecked();fax.setUnchecked();break;
            }
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
        // Drops the callback so a detached bar holds no reference to its owner.
        mfc = null;
	}

	@Override
	public void onClick(View v) {
		// The view is the MessagesBarControl, passed by its own onClick, so its layout id picks
		// the tab.
		switch (v.getId()) {
            case R.id.messages_bar_all_btn: {
                verifyState(1);
                if (mfc != null)
                    mfc.onAllClicked();
                break;
            }
            case R.id.messages_bar_voice_btn: {
                verifyState(2);
                if (mfc != null)
                    mfc.onVoiceClicked();
                break;
            }
            case R.id.messages_bar_fax_btn: {
                verifyState(3);
                if (mfc != null)
                    mfc.onFaxClicked();
                break;
            }
            case R.id.messages_bar_text_btn:{
                verifyState(4);
                if (mfc != null)
                    mfc.onTextClicked();
                break;                
            }
            // Any other id is treated as a click on all.
            default: {
                // Initialize filter with all incoming state
                verifyState(1);
                if (mfc != null)
                    mfc.onAllClicked();
                break;               
            }
		}
	}

	/**
	 * Checks the tab for the given number without changing state or unchecking the others; a
	 * number outside 1 to 4 does nothing.
	 */
	public synchronized void setFiltered(int _filterItem) {
		if (1 != getMode())
        {
            switch (_filterItem)
            {
            case 1:
                all.setChecked();
                break;
            case 2:
                voice.setChecked();
                break;
            case 3:
                fax.setChecked();
                break;
            case 4:
                text.setChecked();
                break;                
            }
        }
	}

	public int getState() {
		return state;
	}
	
	public void setCountVoice(int count) {
		// The mode check avoids touching tab fields that are null when the bar was never inflated.
		if (1 != getMode())
			voice.setIndicationValue(count);
	}
	public void setCountText(int count) {
		if (1 != getMode())
			text.setIndicationValue(count);
	}
	
	public void setCountFax(int count) {
		if (1 != getMode())
			fax.setIndicationValue(count);
	}

    public void setFaxRead() {
        if (1 != getMode())
            fax.setIndicationValue(0);
    }	

    public void setReadVoice() {
        if (1 != getMode())
            voice.setIndicationValue(0);
    }	
	
	protected int getMode() {
        return mode;
    }
	
	/**
	 * True when no tab is active, as right after init.
	 */
	public boolean isCheckedState() {
		return !(all.isActive() ||
				fax.isActive() ||
				voice.isActive() ||
                text.isActive());

	}
	
	/**
	 * True only when all four tabs are checked at once.
	 */
	public boolean isAllChecked() {
		return all.isActive() &&
				fax.isActive() &&
				voice.isActive() &&
                text.isActive();
	}
	
	public void setAllChecked() {
		fax.setUnchecked();
		voice.setUnchecked();
        text.setUnchecked();
		all.setChecked();
	}

    /**
     * Uses the same unchecking table as verifyState, but always runs and leaves state as it was.
     */
    public void setFilterOnCheckedState(int state)
    {
        switch (state)
        {
               case 1: voice.setUnchecked();  fax.setUnchecked(); text.setUnchecked(); break;
               case 2: all.setUnchecked();    fax.setUnchecked(); text.setUnchecked(); break;
               case 3: all.setUnchecked();    voice.setUnchecked(); text.setUnchecked(); break;
               case 4: all.setUnchecked();    voice.setUnchecked();fax.setUnchecked();break;
        }
    }
}
