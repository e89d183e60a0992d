/*
 * Shows and edits the stored RingOut mode settings: the choice between the device's own number
 * (mode 0) and another phone (mode 1), the list of candidate numbers for the other phone, a stored
 * custom number and a confirm-connection toggle. Each user action is written straight to
 * RCMProviderHelper, and the screen is redrawn from the stored values. buildLayout rebuilds the
 * candidate list, and showCurrentPhoneNumber refreshes the two mode rows. buildLayout must run
 * before showCurrentPhoneNumber, because it assigns the mChangeMyAndroidNumber button that
 * showCurrentPhoneNumber shows or hides. Two dialogs let the user enter the device number and add,
 * change or delete the custom number, and a successful save rebuilds the list. On a first-launch
 * intent, or when the SIM check fails or no device number is stored, the device-number dialog
 * opens on its own.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.utils.Compatibility;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.RcAlertDialog;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.android.phoneparser.PhoneNumberFormatter;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.statistics.GAnalyticsHandler;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.voip.RuntimeAppInstallChecking;
import com.ringcentralapp.android.R;

/**
 * Implements the header callback so that the header's left button acts as back; the right and menu
 * buttons do nothing.
 */
public class RingOutMode extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    private static final String TAG = "[RC]RingOutMode";
    
    /**
     * Created by showToast on first use and reused for every later empty-number warning.
     */
    private Toast mEmptyToast = null;
    /**
     * Created by showToast on first use and reused for every later invalid-number warning.
     */
    private Toast mInvalidToast = null;
    /**
     * Set only when buildLayout starts the analytics tracker, so onDestroy stops the tracker only
     * if this instance started it.
     */
    private boolean mInitTracker = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The extra defaults to true, so only an explicit false selects the settings-embedded
        // layout; both layouts must supply every view id looked up below.
        final boolean isFillScreen = getIntent().getBooleanExtra("EXTRA_RINGOUT_MODE_FILL_SCREEN",
                true);
        if (isFillScreen) {
            setContentView(R.layout.ringout_mode);
        } else {
            setContentView(R.layout.ringout_mode_for_settings);
        }
        // Must run before setMode, because buildLayout assigns mChangeMyAndroidNumber, which
        // showCurrentPhoneNumber dereferences; the argument 0 is a rebuild reason, not a mode.
        buildLayout(0); // initial layout
        // Re-applies the stored mode; setMode writes it only when it differs, so here it just
        // redraws the rows.
        setMode(RCMProviderHelper.getRingoutMode(this));
        ((HeaderViewBase) findViewById(R.id.header)).setButtonsClickCallback(this);
    }
    
    /**
     * Serves managed dialogs requested through showDialog. Id 1 is the only one built here, shown
     * when RingOutCall reports the forbidden case for the device number; other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 1: // forbidden direct RingOut warning
                dialog = new AlertDialog.Builder(this, 3)
                .setTitle(R.string.dialog_title_warning)
                .setMessage(R.string.ringout_mode_alert_login_using_direct_number)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {

                            // The OK button only has to close the dialog, which the builder's
                            // button does after this empty callback.
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                            }

                        })
                .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Writes the formatted device number and another-phone number into the two mode rows, then
     * mirrors the given mode in the radios. Mode 0 selects the device row, collapses the
     * another-phone section and shows the change-number button. Any other value counts as
     * another-phone and does the opposite. Reads mChangeMyAndroidNumber, so buildLayout must have
     * run first.
     */
    private void showCurrentPhoneNumber(int mode) {
    	// device phone number
        final TextView deviceNumberView = (TextView) findViewById(R.id.my_android_row)
                .findViewById(R.id.label);
        // Shows the stored device number, which is the value set through the device-number dialog,
        // in local canonical form.
        deviceNumberView.setText(new ContactPhoneNumber(DeviceUtils.getDeviceNumber(this)).getLocalCanonical());

        // another phone mode - number
        final TextView anotherPhoneNumberView = (TextView) findViewById(R.id.another_phone_row)
                .findViewById(R.id.label);
        anotherPhoneNumberView.setText(new ContactPhoneNumber(RCMProviderHelper
                .getRingoutAnotherPhone(this)).getLocalCanonical());

        if (mode == 0) {
            ((RadioButton) (findViewById(R.id.my_android_row)).findViewById(R.id.radiobox))
                    .setChecked(true);
            ((RadioButton) (findViewById(R.id.another_phone_row)).findViewById(R.id.radiobox))
                    .setChecked(false);
            // While the section is collapsed, the another-phone header row takes the divider
            // selector background; when expanded it takes the plain list item selector.
            findViewById(R.id.another_phone_layout).setVisibility(View.GONE);

            final View radioBoxRow = (findViewById(R.id.another_phone_row))
                    .findViewById(R.id.radiobox_header);
            radioBoxRow.setBackgroundResource(R.drawable.bg_list_item_divider_selector);
            mChangeMyAndroidNumber.setVisibility(View.VISIBLE);
        } else {
            ((RadioButton) (findViewById(R.id.my_android_row)).findViewById(R.id.radiobox))
                    .setChecked(false);
            ((RadioButton) (findViewById(R.id.another_phone_row)).findViewById(R.id.radiobox))
                    .setChecked(true);
            findViewById(R.id.another_phone_layout).setVisibility(View.VISIBLE);

            final View radioBoxRow = (findViewById(R.id.another_phone_row))
                    .findViewById(R.id.radiobox_header);
            radioBoxRow.setBackgroundResource(R.drawable.bg_list_item_selector);
            mChangeMyAndroidNumber.setVisibility(View.GONE);
        }
    }

    /**
     * Assigned by buildLayout and visible only in mode 0; it opens the cancelable device-number
     * dialog.
     */
    private Button mChangeMyAndroidNumber;

    /**
     * Persists the mode only when it differs from the stored one and always redraws, so calling it
     * with the current mode is a pure refresh.
     */
    private void setMode(final int mode) {
        if (RCMProviderHelper.getRingoutMode(this) != mode) {
            RCMProviderHelper.setRingoutMode(this, mode);
        }

        showCurrentPhoneNumber(mode);
    }
    
    /**
     * Shared click handler for every candidate row. It clears all radios in the list, stores the
     * row's tag (the raw, unformatted number) as the another-phone number and checks the clicked
     * row. The stored mode is left unchanged and only the labels and radios are redrawn.
     */
    private View.OnClickListener anotherPhoneNumberListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	LinearLayout another_phone_numbers_view = (LinearLayout) findViewById(R.id.another_phone_numbers_view);
        	// Each radio sits in its own inflated row, so clearing every row first is what keeps
        	// at most one candidate checked.
        	for (int i = 0; i < another_phone_numbers_view.getChildCount(); i++) {
                ((RadioButton) (another_phone_numbers_view.getChildAt(i).findViewById(R.id.radiobox))).setChecked(false);
        	}
        	RCMProviderHelper.saveRingoutAnotherPhone(RingOutMode.this, (String) v.getTag());
            ((RadioButton) v.findViewById(R.id.radiobox)).setChecked(true);
            showCurrentPhoneNumber(RCMProviderHelper.getRingoutMode(RingOutMode.this));
        }
    };
    
    /**
     * Reports whether the last row's radio is checked. buildLayout appends the custom row last
     * when a valid custom number is stored; otherwise the last row is the device row. The list
     * must hold at least one row, which buildLayout always adds.
     */
    private boolean isCheckOnCustom() {
        
    	LinearLayout another_phone_numbers_view = (LinearLayout) findViewById(R.id.another_phone_numbers_view);
        return ((RadioButton) (another_phone_numbers_view.getChildAt(another_phone_numbers_view.getChildCount() - 1)
                .findViewById(R.id.radiobox))).isChecked();
    }

    /**
     * Rebuilds the screen from stored settings: the add/edit label, click handlers, the candidate
     * list (forwarding numbers, then the device number, then the custom number if valid) and the
     * toggle. The argument is the reason for the rebuild, not the stored mode: 0 on creation and
     * after a device-number save, 1 after a custom number is saved, 2 after it is deleted. It may
     * store the device or custom number as the another-phone number when that row ends up
     * selected.
     */
    private void buildLayout(int mode) {

        ((Button) findViewById(R.id.another_phone_add_button)).setText(RCMProviderHelper
                .getCustomPhoneNumber(this) == null
                || !PhoneNumberFormatter.isValidAsMobilePhoneNumber(RCMProviderHelper
                        .getCustomPhoneNumber(this)) ? R.string.another_phone_add_number
                : R.string.another_phone_edit_number);
        ((TextView) findViewById(R.id.another_phone_requires_you_to_enter_1)
                .findViewById(R.id.toggle_name)).setText(R.string.confirm_connection);
        ((TextView) findViewById(R.id.my_android_row).findViewById(R.id.name))
                .setText(R.string.my_android);

        // Reassigned on every rebuild; showCurrentPhoneNumber depends on this reference.
        mChangeMyAndroidNumber = (Button) findViewById(R.id.change_my_android_number);
        mChangeMyAndroidNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Cancelable, and a save does not finish the screen.
                showEnterDeviceNumberDialog(false, true);
            }
        });
        findViewById(R.id.my_android_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                MktLog.d(TAG, "User: My Android");
                // Persists mode 0 and redraws.
                setMode(0);
                FlurryTypes.onEvent("RingOut Settings. Mode Changed");

                mChangeMyAndroidNumber.setVisibility(View.VISIBLE);
                // In the forbidden case the warning is shown, and the another-phone row's click
                // handler runs. That handler stores mode 1 and hides the change button again, so
                // the mode ends as another-phone.
                if (RingOutCall.isForbiddenDirectROtoTollFreeServerNumberCase(RingOutMode.this)){
                    MktLog.w(TAG, "DirectRO to toll-free server number is forbidden.");
                    showDialog(1);
                        
                        // switch to Another phone
                        findViewById(R.id.another_phone_row).performClick();       
                }
            }
        });

        ((TextView) findViewById(R.id.another_phone_row).findViewById(R.id.name))
                .setText(R.string.another_phone);
        findViewById(R.id.another_phone_row).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                MktLog.d(TAG, "User: Another phone");
                // Only the mode changes; the selected candidate number stays as stored.
                setMode(1);
                FlurryTypes.onEvent("RingOut Settings. Mode Changed");

                mChangeMyAndroidNumber.setVisibility(View.GONE);
            }
        });
  
        // Queries the forwarding numbers of the current mailbox; a null cursor just yields no
        // forwarding rows.
        Cursor cursorForwardingNumbers = getContentResolver()
                .query(UriHelper
                     .getUri("forwarding_number", CurrentUserSettings
                             .getSettings().getCurrentMailboxId()), null, null, null, null);
        
        LinearLayout another_phone_numbers_view = (LinearLayout) findViewById(R.id.another_phone_numbers_view);
        // Clearing first makes every rebuild start from an empty container, so rows are never
        // duplicated.
        another_phone_numbers_view.removeAllViewsInLayout();
        
        // isForwardNumberChecked becomes true once a forwarding row matches the stored
        // another-phone number; isAnotherNumberChecked is set only when that match also carries
        // the label home, mobile, work or other.
        boolean isAnotherNumberChecked = false;
        boolean isForwardNumberChecked = false;
        View new_row = null;
        String deviceNumber = DeviceUtils.getDeviceNumber(this);
        // Read once. Later saves in this method do not change these locals, so every decision
        // below uses the values from the start of the rebuild.
        String anotherNumber = RCMProviderHelper.getRingoutAnotherPhone(this);
        String customNumber = RCMProviderHelper.getCustomPhoneNumber(this);
        
        if (cursorForwardingNumbers != null) {
            // Rewinds to before the first row so that the loop visits every row from the start.
            cursorForwardingNumbers.moveToPosition(-1);
            while (cursorForwardingNumbers.moveToNext()) {
                new_row = View.inflate(this,
                        R.layout.list_row_btn_radiobox, null);
                // Rows display the formatted number but are tagged with the raw REST_NUMBER, which
                // the click handler stores unchanged.
                String number  = cursorForwardingNumbers.getString(cursorForwardingNumbers.getColumnIndex("REST_NUMBER"));
                ((TextView) new_row.findViewById(R.id.name)).setText(
                		new ContactPhoneNumber(number).getLocalCanonical());
                String tagName = cursorForwardingNumbers.getString(cursorForwardingNumbers.getColumnIndex("REST_LABEL"));
                ((TextView) new_row.findViewById(R.id.label)).setText(tagName);
                new_row.setTag(number);

                // Only the first forwarding row equal to the stored another-phone number, ignoring
                // case, is checked; the flag keeps later duplicates unchecked.
                if (!isForwardNumberChecked && anotherNumber.equalsIgnoreCase(number)) {
                	if ("home".equalsIgnoreCase(tagName)
                        		|| "mobile".equalsIgnoreCase(tagName)
                        		|| "work".equalsIgnoreCase(tagName)
                        		|| "other".equalsIgnoreCase(tagName)) {
                            isAnotherNumberChecked = true;
                    }
                    ((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(true);
                    isForwardNumberChecked = true; // Forward number selected
                }
                new_row.setOnClickListener(anotherPhoneNumberListener);
                
                another_phone_numbers_view.addView(new_row);
            }        
            // Closed inside the null check, after every row has been read.
            cursorForwardingNumbers.close();
        }
        // True once the device row holds the selection; it then keeps the custom row from being
        // checked or saved below.
        Boolean IsPhoneChecked = false;
        // A custom number counts only if it is stored and passes the mobile-number check;
        // otherwise no custom row is built.
        Boolean IsCustomNumberValid = customNumber != null
        		&&  PhoneNumberFormatter.isValidAsMobilePhoneNumber(customNumber);
        
        // Computed only for a valid custom number: whether the stored custom RingOut phone equals
        // it, ignoring case.
        Boolean IsCustomRingOutNumEqualsCustomPhoneNumber = false;
        if (IsCustomNumberValid) {
        	IsCustomRingOutNumEqualsCustomPhoneNumber = RCMProviderHelper.getRingoutCustomPhone(this).equalsIgnoreCase(customNumber); 
        }
        
            // Device number row->
 		new_row = View.inflate(this,
                        R.layout.list_row_btn_radiobox, null);
    	((TextView) new_row.findViewById(R.id.name)).setText(
    			new ContactPhoneNumber(deviceNumber).getLocalCanonical());
    	((TextView) new_row.findViewById(R.id.label)).setText(R.string.my_android_phone_number);
    	// Tagged with the raw device number, so picking this row stores it as the another-phone
    	// number.
    	new_row.setTag(deviceNumber);
    	new_row.setOnClickListener(anotherPhoneNumberListener);
        // When the stored another-phone number already is the device number, the row is checked
        // and the value re-saved. Otherwise the rebuild reason decides: 1 leaves it unchecked, 2
        // checks it only if no forwarding row matched, and 0 goes through the custom-number check.
        if (anotherNumber.equalsIgnoreCase(deviceNumber)) {
        	RCMProviderHelper.saveRingoutAnotherPhone(this, deviceNumber);
            ((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(true);
            IsPhoneChecked = true;
        } else {
        	if (mode == 1) {  
                ((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(false);
            } else if (mode == 2) {
            	// After a delete the device number becomes the fallback selection, unless a
            	// forwarding row already holds it.
            	if (!isForwardNumberChecked) {
            		RCMProviderHelper.saveRingoutAnotherPhone(this, deviceNumber);
                    ((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(true);
                    IsPhoneChecked = true;
            	} else {
            		((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(false);
            	}
            } else { //Mode 0, check isAnotherNumberChecked, check IsCustomRingOutNumEqualsCustomPhoneNumber
            		// Example: no forwarding match, custom number C valid, stored another-phone C.
            		// isCheckedCustom is true and the device row stays unchecked. The custom row
            		// is checked later because no forwarding row and no device row hold the
            		// selection.
            		Boolean isCheckedCustom = false;

    				// A matched forwarding row with a standard label marks the selection as taken
    				// without checking the device radio; this also blocks the custom row below.
    				if (isAnotherNumberChecked) { 
    					IsPhoneChecked = true;
    				} else {
                		// The custom row keeps the selection when it equals the stored
                		// another-phone number and, in addition, either equals the stored custom
                		// RingOut phone or no forwarding row matched.
                		isCheckedCustom = IsCustomNumberValid && customNumber.equalsIgnoreCase(anotherNumber)
                				&& (IsCustomRingOutNumEqualsCustomPhoneNumber || !isForwardNumberChecked);

    					if (isCheckedCustom) {
                    		((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(false);
                    	} else if (!isForwardNumberChecked) {
                    		// Neither a forwarding row nor the custom number holds the selection,
                    		// so the device number becomes the stored another-phone number.
                    		RCMProviderHelper.saveRingoutAnotherPhone(this, deviceNumber);
                 			((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(true);
            	            IsPhoneChecked = true;
                    	} else {
                    		((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(false);
                    	}
    				}
            }
                
        }
        // The device row is always added, so the list has at least one row after every rebuild.
        another_phone_numbers_view.addView(new_row);
        // Device number row<-
        
        if (IsCustomNumberValid) {
        	// Custom number row->
        	new_row = View.inflate(this, R.layout.list_row_btn_radiobox, null);
        	((TextView) new_row.findViewById(R.id.name)).setText(
        			new ContactPhoneNumber(customNumber).getLocalCanonical());
        	((TextView) new_row.findViewById(R.id.label)).setText(R.string.another_phone_custom_number);
        	// Tagged with the raw custom number for the shared click handler.
        	new_row.setTag(customNumber);
        	new_row.setOnClickListener(anotherPhoneNumberListener);
        	// On reason 0 the custom row is checked only if no forwarding row is checked and the
        	// device row does not hold the selection.
        	if (mode == 0) {
    			boolean isChecked = false;
            	// The custom row is not added yet, so childCount - 1 stops before the device row
            	// and the scan covers only forwarding rows, stopping at the first checked one.
            	for (int i = 0; i < another_phone_numbers_view.getChildCount() - 1; i++) {
                    isChecked = ((RadioButton) (another_phone_numbers_view.getChildAt(i).findViewById(R.id.radiobox))).isChecked();
                    if (isChecked) {
                    	break;
                    }
            	}

    			if (isChecked) {
                	((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(false);
    			} else if (!IsPhoneChecked) {
    				((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(true);
    			}
    			
    			// In this branch mode is always 0, so this clears the custom radio whenever the
    			// device row holds the selection.
    			if (IsPhoneChecked && mode != 1) {
    				((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(false);
    			}
        	} else { 
           		 ((RadioButton) new_row.findViewById(R.id.radiobox))
           		 	.setChecked(IsCustomRingOutNumEqualsCustomPhoneNumber || !isForwardNumberChecked);
           		 // For reasons 1 and 2 the custom row was just checked if it equals the stored
           		 // custom RingOut phone or no forwarding row matched; on reason 2 a device
           		 // selection overrides that.
           		 if (IsPhoneChecked && mode != 1) {
           			 ((RadioButton) new_row.findViewById(R.id.radiobox)).setChecked(false);
           		 }
	        }
        	
        	// After a custom-number save the device row must not block it, so the flag is reset
        	// before deciding whether to store the custom number.
        	if (mode == 1) {
        		IsPhoneChecked = false;
        	}
        	
        	// Stores the custom number as the another-phone number under the same condition used
        	// to check its row on reasons 1 and 2, unless the device row holds the selection.
        	if ((RCMProviderHelper.getRingoutCustomPhone(this).equalsIgnoreCase(customNumber) || !isForwardNumberChecked)
        			&& !IsPhoneChecked) {
        		RCMProviderHelper.saveRingoutAnotherPhone(this, customNumber);
        	}
        	
        	// Added last, which isCheckOnCustom and the loops bounded by childCount - 1 rely on.
        	another_phone_numbers_view.addView(new_row);
            // Custom number row<-
        }
        
        // After a custom-number save every row except the last is unchecked; the last row is the
        // custom row, since reason 1 follows only a valid save.
        if (mode == 1) {
        	for (int i = 0; i < another_phone_numbers_view.getChildCount() - 1; i++) {
                ((RadioButton) (another_phone_numbers_view.getChildAt(i).findViewById(R.id.radiobox))).setChecked(false);
        	}
        }
        
        findViewById(R.id.another_phone_add_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        MktLog.d(TAG, "User: Add Custom Number");
                        // Passes the stored custom number so that the dialog opens prefilled for
                        // editing.
                        showAddCustomNumberDialog(RCMProviderHelper
                                .getCustomPhoneNumber(RingOutMode.this));
                    }
                });
        ((ToggleButton) findViewById(R.id.another_phone_requires_you_to_enter_1)
                .findViewById(R.id.toggle)).setChecked(RCMProviderHelper.isConfirmConnection(this));
        // A ToggleButton has already flipped when onClick runs, so isChecked is the new value that
        // is logged and stored.
        findViewById(R.id.another_phone_requires_you_to_enter_1).findViewById(R.id.toggle)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        MktLog.d(TAG, "User: Confirm Connection");
                        FlurryTypes
                                .onEvent(
                                        "RingOut Settings. Confirm Connection Changed",
                                        ((ToggleButton) v.findViewById(R.id.toggle)).isChecked() ? "ON"
                                                : "OFF");
                        RCMProviderHelper.setConfirmConnection(RingOutMode.this,
                                ((ToggleButton) v.findViewById(R.id.toggle)).isChecked());
                    }
                });

        // first launch
        if (getIntent().getBooleanExtra("com.ringcentralapp.android.intent.extra.EXTRA_SHOW_DEVICE_NUMBER_DIALOG_AND_FINISH",
                false)) {
        	
        	// This check sits in buildLayout, so it runs on every rebuild while the launching
        	// intent carries the extra, not only in onCreate.
        	MktLog.d(TAG, "First launch; show Device Number dialog");
           
            // With a local dialer, the dialog is non-cancelable and finishes the screen after a
            // valid save; without one, the dialog is skipped and the screen finishes at once.
            if (NetworkUtils.HasLocalDialer(RingOutMode.this)) {
                showEnterDeviceNumberDialog(true, false); 
            } else {
                finish(); //there no local dialer -> dialog not need
            }
        } 
            
        else if (!DeviceUtils.checkDeviceIMSI(this) || TextUtils.isEmpty(DeviceUtils.getDeviceNumber(this))) { 
        	/* if active sim changed or my_android number empty 
        	 * ask user to enter actual phone number */
        	MktLog.d(TAG, "SIM card changed or no device number in DB; show Device Number dialog");
            // Started here, and mInitTracker records that so onDestroy can stop it.
            GAnalyticsHandler.initTracker(this);
            mInitTracker = true;
            if (NetworkUtils.HasLocalDialer(RingOutMode.this)) {
                // Non-cancelable but keeps the screen open; a save rebuilds the list with reason
                // 0.
                showEnterDeviceNumberDialog(false, false);
            }
        }
    }

    /**
     * Stops the tracker only if this instance started it, and dismisses the device-number dialog
     * if it is still showing so that it is not left on a destroyed activity's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInitTracker) {
            GAnalyticsHandler.stopTracker();
        }
        if (deviceNumberDialog != null) {
            if (deviceNumberDialog.isShowing()) {
                deviceNumberDialog.dismiss();
            }
        }
    }

    /**
     * Opens a non-cancelable dialog to add, change or delete the custom number, prefilled with
     * phoneNumber when it is non-null. The dialog closes on Cancel, on Delete, or on Save with a
     * valid number.
     */
    private void showAddCustomNumberDialog(final String phoneNumber) {
        // The event is chosen before any edit: Added when no valid custom number is stored,
        // Changed otherwise, even if the user then cancels.
        FlurryTypes.onEvent(RCMProviderHelper.getCustomPhoneNumber(RingOutMode.this) == null
                || !PhoneNumberFormatter.isValidAsMobilePhoneNumber(RCMProviderHelper
                        .getCustomPhoneNumber(RingOutMode.this)) ? "RingOut Settings. Custom Phone Added"
                : "RingOut Settings. Custom Phone Changed");
        final View textEntryView = LayoutInflater.from(this).inflate(
                R.layout.add_custom_number_dialog, null);

        final TextView txt = (TextView) textEntryView.findViewById(R.id.username_edit);

        if (phoneNumber != null) {
            txt.setText(phoneNumber);
        }

        final AlertDialog dialog = RcAlertDialog.getBuilder(this).setTitle(R.string.add_new_phone)
                .setView(textEntryView).setCancelable(false).create();

        textEntryView.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                MktLog.d(TAG, "User: Add Custom Number: Cancel");
                dialog.dismiss();
            }
        });

        textEntryView.findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                MktLog.d(TAG, "User: Add Custom Number: Delete");
                // If the custom row is the selected candidate, the selection falls back to the
                // device number before the custom number is cleared.
                if (isCheckOnCustom()) {
                    RCMProviderHelper.saveRingoutAnotherPhone(RingOutMode.this,
                            DeviceUtils.getDeviceNumber(RingOutMode.this));
                }
                RCMProviderHelper.saveCustomPhoneNumber(RingOutMode.this, "");
                // Reason 2 lets the device row take the selection unless a forwarding row matches.
                buildLayout(2);
                // Redraws the mode rows, whose labels may now show a different another-phone
                // number.
                showCurrentPhoneNumber(RCMProviderHelper.getRingoutMode(RingOutMode.this));
                dialog.dismiss();
            }
        });

        textEntryView.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                MktLog.d(TAG, "User: Add Custom Number: Save");
                // Trimmed before both validity checks and before being stored.
                String customNumber = txt.getText().toString();
                if (customNumber != null) {
                	customNumber = customNumber.trim();
                }
                ContactPhoneNumber cpn = new ContactPhoneNumber(customNumber);
                // The parsed number's own validity and the mobile-number check must both pass;
                // otherwise a toast is shown and the dialog stays open.
                if (cpn == null || !cpn.isValid
                		|| 	!PhoneNumberFormatter.isValidAsMobilePhoneNumber(customNumber.trim())) {
                	MktLog.i(TAG,
                            "showAddCustomNumberDialog:warning (empty|invalid) number");
                    // The toast tells an empty field apart from an invalid entry.
                    showToast(TextUtils.isEmpty(customNumber));
                } else {
                	// Saving the unchanged number skips the rebuild and only closes the dialog.
                	if (!customNumber.equals(RCMProviderHelper.getCustomPhoneNumber(RingOutMode.this))) {
                		RCMProviderHelper.saveCustomPhoneNumber(RingOutMode.this, customNumber);
                		// Reason 1 makes the new custom number the selected candidate, under the
                		// conditions in buildLayout, and clears the other rows.
                		buildLayout(1);
                		showCurrentPhoneNumber(RCMProviderHelper.getRingoutMode(RingOutMode.this));
                	}
                	dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Prompts for the device's own number. finishActivityOnExit closes the screen after a valid
     * save, as on first launch. isCancelable adds a Cancel button, prefills the stored number and
     * allows dismissal with back. The dialog is kept in deviceNumberDialog for the listeners and
     * for onDestroy.
     */
    protected void showEnterDeviceNumberDialog(boolean finishActivityOnExit, boolean isCancelable) {
        final View textEntryView = LayoutInflater.from(this).inflate(
                R.layout.alert_dialog_device_number, null);
        final TextView phoneNumber = (TextView) textEntryView.findViewById(R.id.username_edit);
        final Button cancelButton = (Button) textEntryView.findViewById(R.id.cancelBtn);
        final Button saveButton = (Button) textEntryView.findViewById(R.id.saveBtn);

        // Prefills the number reported for the SIM line and moves focus to Save so that the user
        // can confirm directly.
        if (DeviceUtils.getLine1Number(this) != null) {
            phoneNumber.setText(DeviceUtils.getLine1Number(this));
            saveButton.requestFocus();
            saveButton.requestFocusFromTouch();
        }

        // The cancelable change flow overrides that prefill with the stored device number and
        // focuses the field instead.
        if (isCancelable) {
            phoneNumber.setText(DeviceUtils.getDeviceNumber(this));
            phoneNumber.requestFocus();
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
            textEntryView.findViewById(R.id.postCancelBtnDivider).setVisibility(View.GONE);
        }

        // Icon resource 0 leaves the cancelable dialog without an icon; the non-cancelable variant
        // shows a warning symbol and the not-found title.
        deviceNumberDialog = RcAlertDialog.getBuilder(this)
                .setTitle(
                        isCancelable ? R.string.change_my_android_number_title
                                : R.string.phone_number_not_found)
                .setMessage(R.string.enter_phone_number).setView(textEntryView)
                .setIcon(isCancelable ? 0 : R.drawable.symbol_exclamation)
                .setCancelable(isCancelable ? true : false).create();

        // Asks for the soft keyboard to be visible when the dialog opens.
        deviceNumberDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                try {
                    final TextView txt = (TextView) textEntryView.findViewById(R.id.username_edit);
                    String deviceNumber = txt.getText().toString().trim();
                    String anotherNumber = RCMProviderHelper.getRingoutAnotherPhone(RingOutMode.this);
                    // Captured before saving, to tell whether the another-phone number pointed at
                    // the old device number.
                    String beforeDeviceNumber = DeviceUtils.getDeviceNumber(RingOutMode.this);
                    if (deviceNumber.length() > 0
                            && PhoneNumberFormatter.isValidAsMobilePhoneNumber(deviceNumber)) {
                        DeviceUtils.setDeviceNumber(RingOutMode.this, deviceNumber);
                        // When the another-phone selection was the old device number, it moves to
                        // the new one; this step is skipped on first launch.
                        if (!finishActivityOnExit && anotherNumber.equals(beforeDeviceNumber)) {
                        	RCMProviderHelper.saveRingoutAnotherPhone(RingOutMode.this, deviceNumber);
                        }
                        showCurrentPhoneNumber(RCMProviderHelper
                                .getRingoutMode(RingOutMode.this));

                        deviceNumberDialog.dismiss();
                        
                        if (finishActivityOnExit) {
                            // Before finishing, another app may be offered through the
                            // call-intercept prompt. finish then waits for that prompt's
                            // dismissal, and happens at once when no package is returned or the
                            // prompt is not shown.
                            String appPkgName = RuntimeAppInstallChecking.checkIsNeedPopupListAppsIsInstall(RingOutMode.this);
                            if(appPkgName != null){
                                DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                                    
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                }; 
                                if(!RuntimeAppInstallChecking.showCallIntercept(RingOutMode.this, appPkgName, listener)){
                                    finish();
                                }
                            }else{
                                finish();
                            }
                        } else {
                            // Rebuilds the candidate list so that the device row shows the new
                            // number.
                            buildLayout(0);
                        }
                    } else {
                        MktLog.i(TAG,
                                "showEnterDeviceNumberDialog:warning (empty|invalid) number");
                        // The dialog stays open so that the user can correct the entry.
                        showToast(TextUtils.isEmpty(deviceNumber));
                    }

                } catch (Exception e) {
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                deviceNumberDialog.dismiss();
            }
        });

        // Enter acts as Save and the search key is consumed with no effect; every other key
        // returns false and goes to the dialog's default handling.
        deviceNumberDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(final DialogInterface dialogInterface, final int keyCode,
                    final KeyEvent keyEvent) {
                boolean handled = true;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        deviceNumberDialog.findViewById(R.id.saveBtn).performClick();
                        break;
                    case KeyEvent.KEYCODE_SEARCH:
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });

        deviceNumberDialog.show();
    }

    /**
     * Replaced on each call to showEnterDeviceNumberDialog; null until the first call.
     */
    private AlertDialog deviceNumberDialog;

    /**
     * Shows the empty or invalid number warning and reuses one Toast per message; below API level
     * 14 the existing toast is cancelled before it is shown again.
     */
    private void showToast(boolean isEmpty) {
        if (isEmpty) {
            if (mEmptyToast == null) {
                mEmptyToast = Toast.makeText(this, getText(R.string.phone_number_empty),
                        Toast.LENGTH_LONG);
            } else if (Compatibility.getApiLevel() < 14) {
                mEmptyToast.cancel();
            }
            mEmptyToast.show();
        } else {
            if (mInvalidToast == null) {
                mInvalidToast = Toast.makeText(this, getText(R.string.phone_number_invalid),
                        Toast.LENGTH_LONG);
            } else if (Compatibility.getApiLevel() < 14) {
                mInvalidToast.cancel();
            }
            mInvalidToast.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK however the screen is left, since each setting is already stored as it
        // changes.
        setResult(RESULT_OK);
        // Passes the hardware back key as the dismissal type before the superclass finishes the
        // activity.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
        super.onBackPressed();
    }
    
    @Override
    public void onLeftButtonClicked() {
        // The header back button mirrors onBackPressed but records BACK as the action type and
        // finishes directly.
        setResult(RESULT_OK);
        addFinishFlurryEvent(ActivityDismissLog.ActionType.BACK);
        finish();
    }

    @Override
    public void onRightButtonClicked() {
        // right button is not used here
    }

    @Override
    public void onMenuButtonClicked() {
        // menu button is not used here
    }
}
