/*
 * Places a RingOut call to a number picked from a contact, passing on the caller id that came with
 * the launching intent. A company contact always shows a number-selection dialog. A personal
 * contact is dialled at once when it has exactly one number, and otherwise also goes through the
 * dialog. Both click handlers store mCallerName before a number is chosen, and
 * onPhoneSelectedAction reads it later, so a click must come before the call.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.ixlevan.android.ringout.RingOutAgent;

import java.util.List;

public class RingOutContactSelector extends ContactSelector{
    private String mCallerId;
    private String mCallerName;
    
    /**
     * The intent must be non-null, because onIntent reads an extra from it straight away.
     */
    public RingOutContactSelector(Activity activity, Intent intent) {
        super(activity);
        onIntent(intent);
    }
    
    public void onIntent(Intent intent) {
        // This is null when the intent has no such extra. The value is passed unchanged to
        // RingOutAgent.call.
        mCallerId = intent.getStringExtra("com.ringcentralapp.android.intent.extra.CALL_CALLER_ID");
    }

    @Override
    public void onCompanyContactClicked(Cursor cursor) {
        // Company rows keep the display name in column 2, while personal rows use column 1.
        mCallerName = cursor.getString(2);
        PhoneSelectionDialog.OnItemClickListener onItemClickListener = new PhoneSelectionDialog.OnItemClickListener() {
            @Override
            public void onPhoneNumberSelected(Activity activity, Cont.Acts.TaggedContactPhoneNumber tagged) {
                onPhoneSelectedAction(activity, tagged);            
            }
        };
        // The selection dialog is shown even when this list holds a single entry, so company
        // numbers always need an explicit pick.
        List<Cont.Acts.TaggedContactPhoneNumber> extensionList = PhoneSelectHelper.getExtensionPhoneList(
                getActivity(), cursor, 1);
        PhoneSelectionDialog psd = new PhoneSelectionDialog(getActivity(), extensionList, onItemClickListener);
        psd.show();
    }

    
    @Override
    public void onPersonalContactClicked(Cursor cursor, List<Cont.Acts.TaggedContactPhoneNumber> phones) {
        // A null list does nothing at all. An empty non-null list falls to the dialog branch.
        if (null != phones){
            mCallerName = cursor.getString(1);
            if (phones.size() == 1){
                onPhoneSelectedAction(getActivity(), phones.get(0));
            } else {
                PhoneSelectionDialog.OnItemClickListener onItemClickListener = new PhoneSelectionDialog.OnItemClickListener() {
                    @Override
                    public void onPhoneNumberSelected(Activity activity, Cont.Acts.TaggedContactPhoneNumber tagged) {
                        onPhoneSelectedAction(activity, tagged);                     
                    }
                };
                PhoneSelectionDialog psd = new PhoneSelectionDialog(getActivity(), phones, onItemClickListener);
                psd.show();
            }
        }
    }

    protected void onPhoneSelectedAction(Activity activity, Cont.Acts.TaggedContactPhoneNumber tagged){
        // The original, unconverted number is dialled. An empty or null number ends the method
        // quietly, with no call and no message.
        String number = tagged.cpn.getOriginalNumber();
        if (!TextUtils.isEmpty(number)){
            RingOutAgent ringout = new RingOutAgent(getActivity());
            ringout.setActivityFrom("Tap Call Button in Dial Pad");
            ringout.call(number, mCallerName, mCallerId);
        }
    }

}
