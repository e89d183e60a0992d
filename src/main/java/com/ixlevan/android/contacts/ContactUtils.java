/*
 * Turns one company extension's cursor row into sectioned detail entries, then renders them as
 * rows of a contact detail screen with call, text, email, map, copy and favorite actions.
 * buildEntries fills a SparseArray keyed by EntryType ordinal, with one list per section.
 * countEntries and getEntry treat those lists as one flat sequence in enum order, and
 * initCompanyField walks that sequence to inflate one row per entry. The first flattened row gets
 * the favorite button through initCompanyPhoneField, later number rows get call and text buttons,
 * and email and address rows get tap actions. The extension cursor is shared: buildEntries and the
 * favorite toggle both requery it and read fixed column indexes from its first row.
 */
package com.ixlevan.android.contacts;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.account.TextPermissionControl;
import com.ixlevan.android.contacts.ExtensionEntryAdapter.Entry;
import com.ixlevan.android.datastore.phonenumber.PhoneNumberDataStore;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.eventdetail.EventDetailUtils;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryTypes;
import com.ixlevan.android.utils.ChromeHelper;
import com.ixlevan.android.utils.EmailSender;
import com.ixlevan.android.utils.UserInfo;
import com.ixlevan.android.utils.ui.widget.RCMCopyPopupWindow;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless helpers: every member is static and the only field is the log tag.
 */
public class ContactUtils {
    
    private static final String TAG = "[RC]ContactUtils";

    /**
     * Section order of the flattened list. Ordinals are the SparseArray keys, so reordering
     * constants reorders rows on screen. buildEntries never fills the ContactPhoneNumber section,
     * so flattening skips it.
     */
    public static enum EntryType {
        Phone, DID, MobilePhoneNumber, ContactPhoneNumber, Email, Postal,
    }

    /**
     * Creates a fresh one-element list holding the given entry and stores it under the section's
     * ordinal, replacing any list already there. Each call therefore leaves exactly one entry in
     * that section.
     */
    private static void addEntries(
            SparseArray<ArrayList<Entry>> sections,
            Entry separator,
            EntryType entriesEnum) {
        ArrayList<Entry> entries = new ArrayList<Entry>();

        entries.add(separator);
        sections.put(entriesEnum.ordinal(), entries);
    }

    /**
     * Rebuilds sections from the first row of the extension cursor, requerying it first so the
     * values are current. Sections are cleared before filling, so on an empty cursor the map stays
     * empty and initCompanyField shows nothing. Columns read: 0 id, 3 extension, 5 email, 6 to 11
     * address parts, 13 mobile, and 14, which is passed to PhoneNumberDataStore.
     */
    public static final void buildEntries(Context context,
            Cursor cursor,
            SparseArray<ArrayList<Entry>> sections) {
        if (sections == null) {
            return;
        }
        
        cursor.requery();
        
        sections.clear();
        if (cursor != null && cursor.moveToFirst()) {

            long id = cursor.getLong(0);
            long mailbox_id = CurrentUserSettings.getSettings(context)
                            .getCurrentMailboxId();
            
            // Every entry except the address shares this extension URI and id.
            Uri uri = UriHelper.getUri("extensions"
                    , mailbox_id, id);
            
            Entry entry;
            /**
             * Entries has to be added through addEntries() to provide separator
             * information in ExtensionEntryAdapter
             */
            
            // Extension
            entry = new Entry();
            entry.label =  context.getString(R.string.ExtView_itemExtension);
            entry.data = cursor.getString(3);
            entry.id = id;
            entry.uri = uri;
            // Kind codes drive rendering later: 1 extension, 2 direct number, 16 mobile, 3 email,
            // 4 address. initCompanyField treats every kind except 3 and 4 as a dialable number.
            entry.kind = 1;
            addEntries(sections, entry, EntryType.Phone);
            
            // Only records whose usage type matches DirectNumber, ignoring case, and whose number
            // is non-empty become rows.
            List<PhoneNumberDataStore.PhoneNumberRecord> phoneNumbers = PhoneNumberDataStore.getPhoneNumbersFromDB(context, cursor.getLong(14));
            ArrayList<Entry> entries = new ArrayList<Entry>();
            
            for (PhoneNumberDataStore.PhoneNumberRecord pnr : phoneNumbers) {
                if (!StringUtils.isEmpty(pnr.phoneNumber)
                        && PhoneNumberUsageType.DirectNumber.name().equalsIgnoreCase(pnr.usageType)) {
                    Entry did = new Entry();
                    // Voice and voice-fax numbers get the direct number label and fax-only numbers
                    // get the direct fax label; any other type keeps the Entry's default label.
                    if (PhoneNumberType.VoiceFax.name().equalsIgnoreCase(pnr.type)
                            || PhoneNumberType.VoiceOnly.name().equalsIgnoreCase(pnr.type)) {
                        did.label =  context.getResources().getString(R.string.direct_number);
                    } else if (PhoneNumberType.FaxOnly.name().equalsIgnoreCase(pnr.type)) {
                        did.label =  context.getResources().getString(R.string.direct_fax);
                    }
                    did.data = pnr.phoneNumber;
                    did.id = id;
                    did.uri = uri;
                    did.kind = 2;
                    // Each addEntries call here replaces the DID section with a one-element list.
                    // The put after the loop overwrites it with the full list, so the section ends
                    // up holding every direct number in database order.
                    addEntries(sections, did, EntryType.DID);
                    entries.add(did);
                }
            }
            // Runs even when no direct number matched, which leaves an empty DID list that counts
            // as zero rows.
            sections.put(EntryType.DID.ordinal(), entries);
                    
            String mobilePhone = cursor.getString(13);
            // A null, empty or whitespace-only mobile value adds no section.
            if (mobilePhone != null && mobilePhone.trim().length() > 0) {
                
                // A leading plus and all spaces are stripped before ContactPhoneNumber parses the
                // value, so "+1 650 555 0100" becomes "16505550100".
                if (mobilePhone.startsWith("+")) {
                    mobilePhone = mobilePhone.substring(1, mobilePhone.length());
                }
                mobilePhone = mobilePhone.replaceAll(" ", "");
                ContactPhoneNumber dn = new ContactPhoneNumber(mobilePhone);
                // setCommonEntry stores the number's raw form as data and allows ten lines; the
                // label and kind are added here.
                entry = setCommonEntry(id, uri, dn);

                entry.label = context.getString(R.string.listSeparatorMobilePhone);
                entry.kind = 16;

                addEntries(sections, entry, EntryType.MobilePhoneNumber);
            }

            // Email
            String email = cursor.getString(5);
            // The email section is added only when column 5 has non-blank text. Ten lines let long
            // addresses wrap.
            if (email != null && email.trim().length() > 0) {

                entry = new Entry();
                entry.id = id;
                entry.uri = uri;
                entry.maxLines = 10;
                entry.kind = 3;
                entry.label = context.getString(R.string.ExtView_itemEmail);
                entry.data = email;

                addEntries(sections, entry, EntryType.Email);
            }

            // Address
            ArrayList<String> addressItemArray = new ArrayList<String>();

            // Address parts are collected in column order 6, 7, 8, 10, 11, 9, so column 9 comes
            // last. concatPost trims each part and drops blank ones.
            concatPost(cursor.getString(6), addressItemArray);
            concatPost(cursor.getString(7), addressItemArray);
            concatPost(cursor.getString(8), addressItemArray);
            concatPost(cursor.getString(10), addressItemArray);
            concatPost(cursor.getString(11), addressItemArray);
            concatPost(cursor.getString(9), addressItemArray);

            int addressItemCount = addressItemArray.size();

            // Parts are joined with comma-space and no trailing separator, so "1 Main St",
            // "Springfield", "IL" gives "1 Main St, Springfield, IL". A single part is used as is.
            if (addressItemCount > 0) {
                    StringBuffer addrValue = new StringBuffer();

                    if (addressItemCount == 1) {
                        addrValue.append(addressItemArray.get(0));
                    } else {
                        for (int i = 0; i < addressItemCount - 1; i++) {
                            addrValue.append(addressItemArray.get(i));
                            addrValue.append(", ");
                        }

                        addrValue.append(addressItemArray
                                .get(addressItemCount - 1));
                    }

                    // Unlike the other entries, the address entry gets no id or uri.
                    entry = new Entry();
                    entry.label = context.getString(R.string.ExtView_itemAddress);
                    entry.data =  addrValue.toString();
                    entry.maxLines = 10;
                    entry.kind = 4;

                    addEntries(sections, entry, EntryType.Postal);
            }
        }
   
    }


    /**
     * Appends the trimmed text only when it is non-null and still non-empty after trimming. Null
     * or whitespace-only parts are ignored.
     */
    private static final void concatPost(String address,
            ArrayList<String> addressItemArray) {
        if (address != null) {
            String temp = address.trim();

            if (temp.length() > 0) {
                addressItemArray.add(temp);
            }
        }
    }
    
    /**
     * Builds a number entry with id, uri, ten max lines and the raw number from
     * ContactPhoneNumber. Callers set the label and kind.
     */
    private static Entry setCommonEntry(long id, Uri uri, ContactPhoneNumber dn) {

        Entry entry = new Entry();
        entry.id = id;
        entry.uri = uri;
        entry.maxLines = 10;      
        entry.data = dn.getNumRaw();
        return entry;
    }
    
    /**
     * Fills the first detail row's label and value and drives the favorite button from column 4 of
     * the extension cursor, where 1 means favorite. The button only ever adds a favorite: it is
     * disabled when the row is already starred at setup, and again right after a click stars it.
     */
    private static void initCompanyPhoneField(final Context context, 
            ImageButton ic_favoritebtn, TextView typeView, TextView valueView,
            final Entry entry, final Cursor cursor, final Uri mUri,
            final int mEventDetailType, final ImageView fav_phonenumber) {

        typeView.setText(entry.label);
        valueView.setText(entry.data);
      
        // Any exception while reading the flag is logged at debug level and leaves the button's
        // icon and marker as inflated.
        try {
                boolean isFav = cursor.getInt(4) == 1;
                
                if (isFav) {
                    ic_favoritebtn.setImageResource(R.drawable.contact_detail_fav_yes_selector);
                    fav_phonenumber.setVisibility(View.VISIBLE);
                    ic_favoritebtn.setEnabled(false);
                }
                else {
                    fav_phonenumber.setVisibility(View.GONE);
                    ic_favoritebtn.setImageResource(R.drawable.contact_detail_fav_no_selector);                
                }

        } 
        catch (Exception e) {
            MktLog.d(TAG, e.toString());
        }
        
        ic_favoritebtn.setOnClickListener(new OnClickListener() {
            
	        @Override
            public void onClick(View view) {
            	try {
                    QaLog.d(TAG, "User: Toggle favorite");
                    // Requery first so the toggle reads the current starred state, not the value
                    // seen when the row was built.
                    cursor.requery();
	                if (cursor.moveToFirst()) {
	                    final int oldStarredState = cursor.getInt(4);
	                    final ContentValues v = new ContentValues(1);
	                   
	                    // The new starred value is 1 unless the old value was 1.
	                    v.put("starred", oldStarredState != 1 ? 1 : 0);
	                    if (0 == oldStarredState) {
	                        // A newly starred extension goes after all existing company favorites:
	                        // if the highest sort position is 4, it gets 5.
	                        v.put("sort", RCMProviderHelper.getCompanyFavoritesMaxPosition(context) + 1);
	                        ((ImageButton) view).setImageResource(R.drawable.contact_detail_fav_yes_selector);
	                        addFavoriteFlurry(mEventDetailType);
	                        fav_phonenumber.setVisibility(View.VISIBLE);
	                        ic_favoritebtn.setEnabled(false);
	                    }
	                    // Written to the extension URI through the content resolver after the UI
	                    // changes above; any Throwable is logged and not rethrown.
	                    context.getContentResolver().update(
	                            mUri, v, null, null);
	                }
                    
      
            	}
            	catch(Throwable e) {
            		MktLog.e(TAG, "onClick(view) set favorite failed: ", e);
            	}
            }
        });
    }

    /**
     * Maps the detail type code to an analytics label: 1 messages, 2 call log, 3 outbox, 6
     * favorites, and 4 or any other code contacts.
     */
    private static void addFavoriteFlurry(int detailType) {
        String _detailType;

        switch (detailType) {
            case 4:
                _detailType = "Add Favorites in Contact Info of Contacts";
                break;

            case 1:
                _detailType = "Add Favorites in Contact Info of Messages";
                break;

            case 2:
                _detailType = "Add Favorites in Contact Info of Call Log";
                break;

            case 3:
                _detailType = "Add Favorites in Contact Info of Outbox";
                break;
            case 6:
                _detailType = "Add Favorites in Contact Info of Favorites";
                break;
            default:
                _detailType = "Add Favorites in Contact Info of Contacts";
                break;
        }

        String title = "Add Favorites";

        FlurryTypes.onEventWithOneParam(title, "Entries", _detailType);
    }

    /**
     * Maps a flat row position to an entry by walking sections in EntryType order and subtracting
     * each present list's size. Example: Phone holds 1 entry and DID holds 2; position 2 is not
     * below 1, so it becomes 1 and returns DID's second entry. Positions past the total return
     * null.
     */
    static ExtensionEntryAdapter.Entry getEntry(
            SparseArray<ArrayList<ExtensionEntryAdapter.Entry>> sections,
            int position) {

        for (int i = 0; i < EntryType.values().length; ++i) {

            ArrayList<ExtensionEntryAdapter.Entry> entries = sections.get(i,
                    null);
            if (null != entries) {

                if (position < entries.size()) {
                    return entries.get(position);
                } else {
                    position -= entries.size();
                }
            }
        }

        return null;
    }
    
    /**
     * Totals the sizes of all section lists present, which matches the positions getEntry accepts.
     */
    static int countEntries(
            SparseArray<ArrayList<ExtensionEntryAdapter.Entry>> sections) {

        int totalEntries = 0;
        for (int i = 0; i < EntryType.values().length; ++i) {

            ArrayList<ExtensionEntryAdapter.Entry> entries = sections.get(i,
                    null);

            if (null != entries) {

                totalEntries += sections.get(i).size();
            }
        }

        return totalEntries;
    }
    
    /**
     * Rebuilds mPhoneLayout with one row per flattened entry and returns whether any number row
     * after the first was added, which includes direct numbers and the mobile number. When the
     * sections come from buildEntries, the first row is the extension, so it takes the favorite
     * wiring. A separator leads the rows, and each email and address row gets its own separator
     * above it.
     */
    public static boolean initCompanyField(
            final Context context,
            final EventDetailUtils.EventDetailContactInfo mContactInfo,
            TextView mTvDisplayName,
			ViewGroup mPhoneLayout,
			LayoutInflater mInflater,
			final RingOutAgent mRingOutAgent,
			boolean isNeedBoldFirstNumber,
			int mEventDetailType,
			ImageButton mFavoriteBtn,
			final String mSendTextFrom) {
    	final SparseArray<ArrayList<Entry>> mSections = mContactInfo.sections;
    	final Cursor cursor = mContactInfo.extCursor;
    	final Uri mUri = mContactInfo.extUri;
    	final String phone_number = mContactInfo.phoneNumber;
    	
    	final int count = countEntries(mSections);
        final String displayName = (String)mTvDisplayName.getText();
        boolean isHasDirectNumber = false;
        
        mPhoneLayout.removeAllViews();
        
        // An empty section map hides the whole block; otherwise a top separator comes before the
        // rows.
        if (0 == count) {
            mPhoneLayout.setVisibility(View.GONE);
        }
        else {
            mPhoneLayout.setVisibility(View.VISIBLE);
            
            View separator = mInflater.inflate(R.layout.contacts_detail_separator,
                    mPhoneLayout, false);
            mPhoneLayout.addView(separator);
        }
        
        for (int rowNumber = 0; rowNumber < count; ++rowNumber) {
            final Entry entry = getEntry(mSections, rowNumber);
            // Every kind except email (3) and address (4) counts as a number row.
            boolean isNumber = entry.kind != 3
                    && entry.kind != 4;
            final TextView newValueView;
            
            ViewGroup detail_layout, detailItem;
            
            if (rowNumber == 0) {
                detailItem = (ViewGroup) mInflater.inflate(
                        R.layout.view_personal_contact_phone_item, null);
                detail_layout = (ViewGroup) detailItem
                        .findViewById(R.id.detail_layout);
                
                ImageView fav_phonenumber = (ImageView ) detailItem
                        .findViewById(R.id.fav_phonenumber);

                TextView typeView = (TextView) detailItem
                        .findViewById(R.id.type);
                TextView valueView = (TextView) detailItem
                        .findViewById(R.id.value);
                
                boolean isBoldNumber = false;
                // The highlight applies only when the caller asks for it and the event's number
                // equals this entry's number in raw form.
                if (phone_number != null) {
                    isBoldNumber = compareStr(phone_number, entry.data);
                }

                if (isNeedBoldFirstNumber && isBoldNumber) {
                    ColorStateList colorStateList = context
                            .getResources()
                            .getColorStateList(
                                    R.color.contact_detail_phone_related_color);
                    typeView.setTextColor(context
                            .getResources()
                            .getColor(
                                    R.color.contact_detail_phone_related_color_nor));

                    valueView.setTextColor(colorStateList);
                }
                ImageView btn_send_message = (ImageView) detailItem
                        .findViewById(R.id.btn_send_message);

                // Accounts without text permission lose the message button; the call button stays.
                boolean hasTextPermission = TextPermissionControl.getInstance().isAccountHasTextPermission(context);
                if (!hasTextPermission) {
                    btn_send_message.setVisibility(View.GONE);
                }
                ImageView btn_call = (ImageView) detailItem
                        .findViewById(R.id.btn_call);
                
                btn_send_message.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phoneNumber = entry.data;
                        // The context is cast to CommonEventDetailActivity, so this method must be
                        // given such an activity.
                        final CreateNewMessageAgent newMsgAgent = new CreateNewMessageAgent((CommonEventDetailActivity)context);
                        newMsgAgent.createNewMessage(phoneNumber, mContactInfo.displayName, mSendTextFrom);
                    }
                });
                btn_call.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        makeCall(context, mRingOutAgent, displayName,
                                entry.data);
                    }
                });
                
                // The first row shows the raw entry data; later number rows show the local
                // canonical form instead.
                initCompanyPhoneField(context, mFavoriteBtn, typeView, valueView,
                        entry, cursor, mUri, mEventDetailType, fav_phonenumber);
                
                newValueView = valueView;
            } else if (isNumber) {
                // Set by any later number row, so an extension whose only extra number is a mobile
                // also returns true.
                isHasDirectNumber = true;
                detailItem = (ViewGroup) mInflater.inflate(
                        R.layout.view_personal_contact_phone_item, null);
                detail_layout = (ViewGroup) detailItem
                        .findViewById(R.id.detail_layout);
                TextView typeView = (TextView) detailItem
                        .findViewById(R.id.type);
                typeView.setText(entry.label);
                TextView valueView = (TextView) detailItem
                        .findViewById(R.id.value);
                
                newValueView = valueView;
                
                boolean isBoldNumber = false;
                
                if (phone_number != null) {
                    isBoldNumber = compareStr(phone_number, entry.data);
                }

                if (isNeedBoldFirstNumber && isBoldNumber) {
                    if (entry.kind == 3
                            || entry.kind == 4) {
                    }
                    else {
                        ColorStateList colorStateList = context
                                .getResources()
                                .getColorStateList(
                                        R.color.contact_detail_phone_related_color);
                        valueView.setTextColor(colorStateList);
                        typeView.setTextColor(context
                                .getResources()
                                .getColor(
                                        R.color.contact_detail_phone_related_color_nor));
                    }

                }
                // The display uses ContactPhoneNumber's local canonical form, while the call and
                // message actions still use the stored data.
                valueView.setText(new ContactPhoneNumber(entry.data).getLocalCanonical());
                
                ImageView btn_send_message = (ImageView) detailItem
                        .findViewById(R.id.btn_send_message);

                boolean hasTextPermission = TextPermissionControl.getInstance().isAccountHasTextPermission(context);
                if (!hasTextPermission) {
                    btn_send_message.setVisibility(View.GONE);
                }
                ImageView btn_call = (ImageView) detailItem
                        .findViewById(R.id.btn_call);
                
                btn_send_message.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phoneNumber = entry.data;
                        final CreateNewMessageAgent newMsgAgent = new CreateNewMessageAgent((CommonEventDetailActivity)context);
                        newMsgAgent.createNewMessage(phoneNumber, mContactInfo.displayName, mSendTextFrom);
                    }
                });
                btn_call.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        makeCall(context, mRingOutAgent, displayName,
                                entry.data);
                    }
                });
            } else {
                // Email and address rows use the non-phone item layout, whose root is the
                // clickable area.
                View separator = mInflater.inflate(
                        R.layout.contacts_detail_separator, mPhoneLayout,
                        false);
                mPhoneLayout.addView(separator);
               
                detailItem = (ViewGroup) mInflater.inflate(
                        R.layout.contacts_detail_info_item_nor, null);
                detail_layout = detailItem;
                
                TextView typeView_for_address = (TextView) detailItem
                        .findViewById(R.id.type);
                TextView valueView = (TextView) detailItem
                        .findViewById(R.id.value);
                newValueView = valueView;
                typeView_for_address.setText(entry.label);
                if (entry.kind == 3) {
                    valueView.setText(entry.data);               
                } else if (entry.kind == 4) {
                    valueView.setText(entry.data);
                }
            }

            mPhoneLayout.addView(detailItem);
            // Listener checks for the correct kind of data.
            if (entry != null
                    && (entry.kind != 1
                            && entry.kind != 15
                            && entry.kind != 16
                            && entry.kind != 2)) {
                detail_layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (entry != null) {
                            if (entry.kind == 3) {
                                EmailSender emailSender = new EmailSender(context);
                                String email = entry.data;
                                // Opens a compose flow with one recipient and an empty subject and
                                // body.
                                String[] to = { email };
                                emailSender.sendEmail(to, "", "", null);
                            } else if (entry.kind == 4) {
                                try {
                                    // The address text is sent as a geo query around 0,0, so a
                                    // maps handler searches for it. A missing handler is logged,
                                    // not raised.
                                    Uri uri = Uri.parse("geo:0,0?q="
                                            + entry.data);
                                    Intent it = new Intent(
                                            Intent.ACTION_VIEW, uri);
                                    ChromeHelper.startActiviyByChromeIfExists(
                                            context, it);
                                } catch (ActivityNotFoundException ex) {
                                    QaLog.d(TAG,
                                            "can't find any activity to handle this ex="
                                                    + ex);
                                }
                            }
                        }
                    }
                });
            }
            // A long press on any row offers to copy the value text. Returning false reports the
            // long click as not consumed.
            detail_layout.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    handleTapEvent(context, newValueView);
                    return false;
                }
            });
        }
        return isHasDirectNumber;
    }
    
    /**
     * Dials through RingOut when the user has call permission, passing the name, or null when it
     * is empty. Without permission, a notice dialog appears only if UserInfo says it should;
     * otherwise nothing happens.
     */
    private static void makeCall(Context c, RingOutAgent ringOutAgent, String text, String number) {
        // check call permission
        if (UserInfo.hasCallPermission(c)) {
            ringOutAgent.call(number,
                    TextUtils.isEmpty(text) ? null : text);
        } else {
            // if the dialog should pop up, then pop up the dialog
            if (UserInfo.IsOtherTypeShouldPopUpNotHasCallPermissionDialog(c)) {
                new AlertDialog.Builder(c)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setTitle(
                                c.getResources()
                                        .getString(
                                                R.string.text_message_conference_dialog_no_permission_title))
                        .setMessage(
                                c.getResources()
                                        .getString(
                                                R.string.text_message_conference_dialog_no_permission))
                        .setPositiveButton(R.string.dialog_btn_ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        }
    }

    /**
     * Shows the copy popup anchored to the text view, using that view's current text colors.
     */
    public static void handleTapEvent(Context context, TextView tv) {
        RCMCopyPopupWindow popupWindow = new RCMCopyPopupWindow(context);
        
        popupWindow.showPopupWindow(tv, tv.getTextColors());
    }
    
    /**
     * Returns true only when the raw forms of both numbers from ContactPhoneNumber match exactly
     * as strings.
     */
    private static boolean compareStr(String number, String numberStr) {

        boolean isBoldNumber = false;
        final ContactPhoneNumber numberCpn1 = new ContactPhoneNumber(number);
        final ContactPhoneNumber numberCpn2 = new ContactPhoneNumber(numberStr);
        if (numberCpn1 != null && numberCpn2 != null) {
            isBoldNumber = numberCpn1.getNumRaw().equals(numberCpn2.getNumRaw());
        }
        return isBoldNumber;
    }
}
