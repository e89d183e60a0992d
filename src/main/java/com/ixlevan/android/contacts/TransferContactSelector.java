/*
 * Lets the user choose a transfer target for the current call and returns it to the launching
 * activity with result code 102 and contact extras. The constructor registers a receiver for the
 * current-call-finished broadcast. It finishes the activity when the ended call's id matches
 * mCallerId, and onDestroy unregisters it. Company clicks are validated and always confirmed in a
 * dialog. A personal contact with one number is also confirmed, but a number picked from the
 * multi-number dialog returns at once. mResultIntent and mNeedConfirm are set before the confirm
 * dialog or onPhoneSelectedAction reads them.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.voip.TransferNumberValidation;
import com.ringcentralapp.android.R;

import java.util.HashMap;
import java.util.List;

public class TransferContactSelector extends ContactSelector{
    private CurrentCallEndedReceiver mCallEndedReceiver;
    private String mContactName;
    /**
     * This defaults to 0 when the launching intent has no caller id, so a broadcast carrying id 0
     * would also close the screen.
     */
    private long mCallerId;
    private Intent mResultIntent;
    private String mCallType;
    private boolean mNeedConfirm;
    private class CurrentCallEndedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The hasExtra check keeps the default of 0 from matching an unset mCallerId.
            if (intent != null
                    && intent
                            .hasExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID")) {
                long id = intent.getLongExtra(
                        "com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", 0);
                if (mCallerId == id) {
                    // The current call has ended, so transfer is no longer
                    // possible.
                    getActivity().finish();
                }
            }
        }
    }
    
    public TransferContactSelector(Activity activity, Intent intent) {
        super(activity);
        onIntent(intent);
        init();
    }
    
    public void onIntent(Intent intent) {
        mCallerId = intent.getLongExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID", 0);
        // This may be null. It is still put into the analytics map, and HashMap accepts null
        // values.
        mCallType = intent.getStringExtra("call_type");
    }
    
    /**
     * Each call registers a new receiver and overwrites the reference, so call it only once. The
     * constructor already does this.
     */
    public void init(){
        mCallEndedReceiver = new CurrentCallEndedReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "com.ringcentralapp.android.intent.action.ACTION_CURRENT_CALL_FINISHED");
        getActivity().registerReceiver(mCallEndedReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        mResultIntent = null;

        // The null check and reset make a second onDestroy harmless and avoid unregistering a
        // receiver twice.
        if (null != mCallEndedReceiver){
            getActivity().unregisterReceiver(mCallEndedReceiver);
            mCallEndedReceiver = null;
        }
    }
    
    @Override
    public void onCompanyContactClicked(Cursor cursor) {
        mContactName = cursor.getString(2);

        // Column 4 is used as stored, without the dialable conversion applied on the personal
        // path. No phone-id or lookup-key extras are added here.
        String phoneNumber = cursor.getString(4);
        if (TransferNumberValidation.validateNumber(getActivity(), phoneNumber)) {

            // The result is prepared before confirmation. The positive button hands it back, while
            // Cancel leaves it for the next click to overwrite.
            mResultIntent = new Intent();
            mResultIntent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME", mContactName);
            mResultIntent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER", phoneNumber);
            mResultIntent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID", cursor.getString(0));
            
            showTransferConfirmDialog(mContactName, phoneNumber, "Company");
        }
    }

    @Override
    public void onPersonalContactClicked(Cursor cursor,
            List<Cont.Acts.TaggedContactPhoneNumber> phones) {
        // phones must be non-null because isEmpty is called on it directly. An empty list only
        // shows a toast and leaves mContactName unchanged.
        if (phones.isEmpty()) {
            Toast.makeText(getActivity(),
                    R.string.contacts_no_valid_phone_numbers, Toast.LENGTH_SHORT)
                    .show();
        } else {
            mContactName = cursor.getString(1);
            
            if (phones.size() == 1){
                // The flag must be set before onPhoneSelectedAction, which reads it to choose
                // between confirming and returning.
                mNeedConfirm = true;
                onPhoneSelectedAction(getActivity(), phones.get(0));
            } else {
                PhoneSelectionDialog.OnItemClickListener onItemClickListener = new PhoneSelectionDialog.OnItemClickListener() {
                    @Override
                    public void onPhoneNumberSelected(Activity activity, Cont.Acts.TaggedContactPhoneNumber tagged) {
                        // A number chosen from the dialog counts as the user's confirmation, so no
                        // second dialog appears.
                        mNeedConfirm = false;
                        onPhoneSelectedAction(activity, tagged);                     
                    }
                };
                PhoneSelectionDialog psd = new PhoneSelectionDialog(getActivity(), phones, onItemClickListener);
                psd.show();
            }
        }        
    }
    
    private void addFlurry(final String Contact_Type) {
        // add flurry.
        HashMap<String, String> params = new HashMap<String, String>();
        // Each event records the call type from the launching intent together with which path
        // chose the contact.
        params.put("Call Type", mCallType);
        params.put("Contact Type", Contact_Type);
        FlurryTypes.onEventUseMap("Transfer Choose Contact", params);
    }

    private void showTransferConfirmDialog(final String contactName, final String phoneNumber, final String contactType){
        ContactPhoneNumber cpn = new ContactPhoneNumber(phoneNumber);
        String displayNumber = phoneNumber;
        // Short numbers are shown exactly as given, while longer ones are shown in local canonical
        // form.
        if (!cpn.isShortNumber()){
            displayNumber = cpn.getLocalCanonical();
        }
        String msg;
        // An empty name drops the "name: " prefix, so the message shows only the number.
        if (TextUtils.isEmpty(contactName)){
            msg = getActivity().getResources().getString(R.string.transfer_confirm_dialog_message, 
                    "", displayNumber);
        } else {
            msg = getActivity().getResources().getString(R.string.transfer_confirm_dialog_message, 
                    contactName + ": ", displayNumber);
        }
        
        RcAlertDialog.getBuilder(getActivity())
                .setTitle(R.string.transfer_confirm_dialog_title)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(msg)
                .setPositiveButton(R.string.transfer, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // add flurry.
                        addFlurry(contactType);
                        // Setting the result before finish is required, or the caller receives no
                        // extras.
                        getActivity().setResult(102, mResultIntent);
                        getActivity().finish();        
                    }})
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }})
                .create().show();
    }
    
    protected void onPhoneSelectedAction(Activity activity, Cont.Acts.TaggedContactPhoneNumber tagged){
        // The number is reduced to its dialable form before validation, and that same form is the
        // one returned.
        String phoneNumber = new ContactPhoneNumber(tagged.cpn.getOriginalNumber()).getDialable();
        if (TransferNumberValidation.validateNumber(getActivity(), phoneNumber)) {
            
            mResultIntent = new Intent();
            mResultIntent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NAME", mContactName);
            mResultIntent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_NUMBER", phoneNumber);
            mResultIntent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_PHONE_ID", tagged.id);
            mResultIntent.putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_ID",
                    tagged.contact_id);
            mResultIntent
                    .putExtra("com.ringcentralapp.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY", tagged.lookup_key);
            // A true value came from the single-number path and a false value from the picker
            // dialog. Note that mNeedConfirm keeps its last value between clicks.
            if (mNeedConfirm){
                showTransferConfirmDialog(mContactName, phoneNumber, "Personal");
            } else {
                // add flurry.
                addFlurry("Personal");
                getActivity().setResult(102,
                        mResultIntent);
                getActivity().finish();
            }
        }
    }
}
