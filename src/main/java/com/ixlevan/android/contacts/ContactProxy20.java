/*
 * Adapts the app's contact operations to the Android ContactsContract provider. It builds insert
 * and edit intents, reads a contact's email and phone rows, maps provider phone-type codes to
 * display tags, binds a number to a personal contact and re-checks that binding later, decodes
 * contact photos, and adds a phone row to the app's favorites table. Number lookups follow one
 * path: the PhoneLookup filter URI gives a contact id, getPhoneIdFromLookUp turns it into a Phone
 * data row id, and that id is used to read details from the Phone table. Reading code takes
 * columns by index from the fixed projection arrays, so reordering an array means changing every
 * getter that reads it. Most errors are logged and swallowed, and callers get an empty list, -1,
 * null or a partly filled object.
 */
package com.ixlevan.android.contacts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.contacts.Cont.Acts;
import com.ixlevan.android.contacts.Cont.Acts.BindSync;
import com.ixlevan.android.contacts.Cont.Acts.ContactBinding;
import com.ixlevan.android.contacts.Cont.Acts.EmailContact;
import com.ixlevan.android.contacts.Cont.Acts.PhoneContact;
import com.ixlevan.android.contacts.Cont.Acts.TaggedContactPhoneNumber;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.search.ContactsSearchAgent;
import com.ixlevan.android.search.ContactsSearchAgent20;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

public class ContactProxy20 extends ContactProxy
{
    /**
     * Log tag passed to QaLog and MktLog in this class.
     */
    private static final String TAG = "[RC] ContactProxy20";

    /**
     * Email columns read by getEmailAddresses by index: 0 type, 1 display name, 2 label, 3
     * address.
     */
    private static final String[] PROJECTION10 =
    { ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Email.LABEL, ContactsContract.CommonDataKinds.Email.DATA };

    private static final String[] PROJECTION1 =
    { ContactsContract.CommonDataKinds.Phone.CONTACT_ID };

    /**
     * Phone columns read by addTabletPersonalFavorites by index: 0 contact id, 1 number, 2 type, 3
     * display name, 4 photo id, 5 label.
     */
    private static final String[] PROJECTION2 =
    { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY };

    private static final String[] PROJECTION3 =
    { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };

    /**
     * Phone columns read by syncPersonalBind and bindPersonalContact by index: 0 number, 1 type, 2
     * display name, 3 label, 4 super-primary flag, 5 contact id, 6 lookup key.
     */
    private static final String[] PROJECTION8 =
    { ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY };

    /**
     * _ID comes first because getPhoneIdFromLookUp reads index 0 as the Phone data row id.
     */
    private static final String[] PROJECTION9 =
    { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.CONTACT_ID };

    /**
     * PhoneLookup columns: 0 is the contact's _ID (not a data row id), 1 name, 2 type, 3 label, 4
     * stored number text.
     */
    private static final String[] PROJECTION4 =
    { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.TYPE,
            ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.NUMBER };

    /**
     * Phone columns read by getPersonalContactPhoneNumbers: 0 type, 1 number, 2 super-primary
     * flag, 3 label, 4 data row _ID, 5 contact id, 6 lookup key.
     */
    private static final String[] PROJECTION7 =
    { ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY };

    /**
     * Phone columns read by lookUpPhoneContactById: 0 contact id, 1 number, 2 type, 3 display
     * name, 4 photo id, 5 label.
     */
    private static final String[] PROJECTION5 =
    { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.LABEL };

    /*
     * (non-Javadoc)
     * 
     * @see com.ixlevan.android.contacts.ContactProxy#getPeopleUri()
     */
    @Override
    public Uri getPeopleUri()
    {
        // Aggregated contacts table, not the per-number Phone data table.
        return ContactsContract.Contacts.CONTENT_URI;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixlevan.android.contacts.ContactProxy#getCreateNewContactIntent(android.content.Context,
     * java.lang.String, java.lang.String)
     */
    @Override
    public Intent getCreateNewContactIntent(Context context, String contactName, String contactNumber)
    {
        // ACTION_INSERT with the contacts directory MIME type opens the contacts app's new-contact
        // editor, and the NAME and PHONE extras prefill its fields.
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType(ContactsContract.Contacts.CONTENT_TYPE);
        i.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
        i.putExtra(ContactsContract.Intents.Insert.PHONE, contactNumber);

        return i;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixlevan.android.contacts.ContactProxy#getCreateNewContactWithEmailIntent(android.content.Context,
     * java.lang.String, java.lang.String)
     */
    @Override
    public Intent getCreateNewContactWithEmailIntent(Context context, String contactName, String email)
    {
        // Same editor as getCreateNewContactIntent, prefilled with an email address instead of a
        // phone number.
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType(ContactsContract.Contacts.CONTENT_TYPE);
        i.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
        i.putExtra(ContactsContract.Intents.Insert.EMAIL, email);

        return i;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixlevan.android.contacts.ContactProxy#getAddToContactIntent(android.content.Context,
     * java.lang.String)
     */
    @Override
    public Intent getAddToContactIntent(Context context, String contactNumber)
    {
        // ACTION_INSERT_OR_EDIT with the item MIME type lets the user pick an existing contact or
        // create one, and the phone extra is added to whichever they choose.
        Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        i.putExtra(ContactsContract.Intents.Insert.PHONE, contactNumber);
        // setFlags replaces any flags already set, and this flag clears the editor from the task
        // when the task is reset, so returning to the app later does not land in a half-finished
        // edit.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        return i;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixlevan.android.contacts.ContactProxy#getAddEmailToContactIntent(android.content.Context,
     * java.lang.String)
     */
    @Override
    public Intent getAddEmailToContactIntent(Context context, String email)
    {
        Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        i.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        // Same flag as in getAddToContactIntent, for the same reason.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        return i;
    }

    @Override
    public List<EmailContact> getEmailAddresses(Context context, long contactId)
    {
        // The list is returned in all cases and stays empty on a negative id, a null cursor or a
        // failed query.
        List<EmailContact> result = new ArrayList<EmailContact>();

        // Only negative ids are rejected here; zero goes on to the query.
        if (contactId < 0)
        {
            QaLog.w(TAG, "getEmailAddresses error: id is invalid");
            return result;
        }

        Cursor cursor = null;
        try
        {
            // Selects only email data rows whose contact id equals the bound argument, in provider
            // order.
            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    PROJECTION10,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]
                    { String.valueOf(contactId) }, null);
            if (null != cursor)
            {
                // Rewinds before the moveToNext loop so the first row is not skipped.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext())
                {
                    // The per-row try means one unreadable row is logged and dropped while the
                    // other rows are still added.
                    try
                    {
                        EmailContact contact = new EmailContact();
                        contact.displayName = cursor.getString(1);
                        contact.contactId = contactId;
                        contact.emailAddress = cursor.getString(3);
                        int type = cursor.getInt(0);
                        Resources r = context.getResources();
                        // Custom types use the stored label text, and known types use localized
                        // resource strings.
                        if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM)
                        {
                            contact.emailTag = cursor.getString(2);
                        }
                        else if (type == ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                        {
                            contact.emailTag = r.getString(R.string.email_tag_home);
                        }
                        else if (type == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE)
                        {
                            contact.emailTag = r.getString(R.string.email_tag_mobile);
                        }
                        else if (type == ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        {
                            contact.emailTag = r.getString(R.string.email_tag_work);
                        }
                        else if (type == ContactsContract.CommonDataKinds.Email.TYPE_OTHER)
                        {
                            contact.emailTag = r.getString(R.string.email_tag_other);
                        }

                        // Fallback for a custom label that is null or only spaces (for example "
                        // " trims to length 0), and for any type none of the branches above set.
                        if (null == contact.emailTag || contact.emailTag.trim().length() < 1)
                        {
                            contact.emailTag = r.getString(R.string.email_tag_other);
                        }

                        result.add(contact);
                    }
                    catch (Throwable th)
                    {
                        MktLog.e(TAG, "getEmailAddresses - read error: " + th.getMessage());
                    }
                }
            }
        }
        catch (Throwable th)
        {
            MktLog.e(TAG, "getEmailAddresses: " + th.getMessage());
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixlevan.android.contacts.ContactProxy#syncPersonalBind(android.content.Context, long,
     * com.ixlevan.android.contacts.Cont.Acts.BindSync)
     */
    @Override
    public BindSync syncPersonalBind(Context context, long mailboxId, BindSync bindSync)
    {
        // Re-reads the bound phone row and sets bindSync.syncState to UPDATED, NOT_CHANGED, REBIND
        // or GONE, changing the bind fields to match.
        String displayName = null;
        String number = null;
        String numberTag = null;
        boolean isValidPersonalNumber = false;
        Cursor cursor = null;
        try
        {
            // read the bound phone entry by its id
            Uri uri = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    bindSync.bind.phoneId);
            // Looks up the single Phone row by the stored phoneId; if that row was deleted, the
            // cursor is empty and isValidPersonalNumber stays false.
            cursor = context.getContentResolver().query(uri, PROJECTION8, null, null, null);
            if (null != cursor && cursor.moveToFirst())
            {
                displayName = cursor.getString(2);
                number = cursor.getString(0);

                int type = cursor.getInt(1);
                numberTag = getPhoneNumberTag(context, type);
                // For custom types the stored label replaces the generic custom tag, but only when
                // the label is non-null.
                if (isCustomTagPhoneNumber(context, type))
                {
                    String label = cursor.getString(3);
                    if (null != label)
                    {
                        numberTag = label;
                    }
                }

                // These fields are refreshed on the existing bind before the comparisons, so they
                // are already overwritten when the method later rebinds or returns UPDATED.
                bindSync.bind.isPhoneNumberFavorite = PersonalFavorites.isFavorite(bindSync.bind.phoneId, context);
                bindSync.bind.isDefaultPhoneNumber = (cursor.getLong(4) > 0);
                bindSync.bind.lookup_key = cursor.getString(6);
                bindSync.bind.contact_id = cursor.getLong(5);
                isValidPersonalNumber = true;
            }

            if (isValidPersonalNumber)
            {
                boolean notChangedInfo = true;

                // The number text differs from the bound one, possibly only in formatting.
                if (!Acts.compareStrings(number, bindSync.bind.phoneNumber))
                {
                    ContactPhoneNumber cpn = new ContactPhoneNumber(number);

                    // A new text is treated as the same number only if it parses as valid and its
                    // raw form equals the raw form of the bound cpn. In that case name and number
                    // text are updated and the method returns early without checking the tag.
                    if (cpn.isValid)
                    {
                        String sourceNumberInternal = bindSync.bind.cpn.getNumRaw();
                        String currentNumerInternal = cpn.getNumRaw();
                        if (Acts.compareStrings(sourceNumberInternal, currentNumerInternal))
                        {
                            bindSync.bind.displayName = displayName;
                            bindSync.bind.phoneNumber = number;
                            bindSync.syncState = BindSync.State.UPDATED;
                            return bindSync;
                        }
                    }

                    // Any other number change, whether invalid or a different raw number, skips
                    // the name and tag checks and falls through to the rebinding code after the
                    // try block.
                    notChangedInfo = false;
                }

                // The number is unchanged, so name and tag are compared separately and each
                // difference updates its field and marks the bind UPDATED.
                if (notChangedInfo)
                {
                    if (!Acts.compareStrings(displayName, bindSync.bind.displayName))
                    {
                        bindSync.bind.displayName = displayName;
                        bindSync.syncState = BindSync.State.UPDATED;
                        notChangedInfo = false;
                    }

                    if (!Acts.compareStrings(numberTag, bindSync.bind.phoneNumberTag))
                    {
                        bindSync.bind.phoneNumberTag = numberTag;
                        bindSync.syncState = BindSync.State.UPDATED;
                        notChangedInfo = false;
                    }

                    // No field differed, so the state becomes NOT_CHANGED; otherwise the state set
                    // above (UPDATED) is returned.
                    if (notChangedInfo)
                    {
                        bindSync.syncState = BindSync.State.NOT_CHANGED;
                        return bindSync;
                    }

                    return bindSync;
                }
            }
        }
        catch (Throwable th)
        {
            // An exception while reading also falls through to rebinding.
            MktLog.e(TAG, "SyncBind: " + th.getMessage());
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        // Reached when the row is gone, the number changed to a different raw number, or reading
        // failed. It binds again from the original number through Acts.
        ContactBinding b = Acts.bindContactByNumber(context, mailboxId, bindSync.bind.originalNumber);

        // No contact matches now, so the bind is replaced by an empty one with phoneId -1. It
        // keeps the old validity, cpn and original number so the caller can still show the number,
        // and the state is GONE.
        if (!b.isValid || !b.hasContact)
        {
            ContactBinding b1 = new ContactBinding();
            b1.hasContact = false;
            b1.phoneId = -1;
            b1.isValid = bindSync.bind.isValid;
            b1.cpn = bindSync.bind.cpn;
            b1.originalNumber = bindSync.bind.originalNumber;
            bindSync.syncState = BindSync.State.GONE;
            bindSync.bind = b1;
        }
        else
        {
            // A contact was found for the original number, so the new binding replaces the old one
            // and the state is REBIND.
            bindSync.bind = b;
            bindSync.syncState = BindSync.State.REBIND;
        }

        return bindSync;
    }

    /**
     * Returns the _ID of the first Phone data row whose number text, contact id and type all match
     * exactly, or -1 when none matches or the query fails.
     */
    private long getPhoneIdFromLookUp(Context context, long lookUpId, String number, long type)
    {
        // -1 is the not-found value that callers check.
        long phoneId = -1;
        Cursor cur = null;
        try
        {
            // All three values are bound as selection arguments, and the number is compared as
            // exact text against the stored NUMBER column.
            cur = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION9,
                    "((" + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?) AND ("
                            + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ) AND ("
                            + ContactsContract.CommonDataKinds.Phone.TYPE + " = ? "
                            + "))",
                    new String[]
                    { number, String.valueOf(lookUpId), String.valueOf(type) }, null);

            if (null != cur && cur.moveToFirst())
            {
                phoneId = cur.getLong(0);
            }
        }
        catch (Throwable th2)
        {
            QaLog.e(TAG, "getPhoneIdFromLookUp: " + th2.getMessage());
        }
        finally
        {
            if (null != cur)
            {
                cur.close();
            }
        }

        return phoneId;
    }

    /**
     * Fills the given binding in place from the first PhoneLookup match for its original number
     * and returns the same object.
     */
    @Override
    ContactBinding bindPersonalContact(Context context, long mailboxId, ContactBinding b)
    {
        Cursor cursor = null;
        try
        {
            // Uri.encode escapes characters such as '+' and '#' so the number survives as one path
            // segment of the filter URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(b.cpn.getOriginalNumber()));

            cursor = context.getContentResolver().query(
                    uri,
                    PROJECTION4,
                    null,
                    null,
                    null);

            // Only the first matching contact is used when several share the number.
            if (null != cursor && cursor.moveToFirst())
            {
                b.phoneNumber = cursor.getString(4);
                b.displayName = cursor.getString(1);

                int type = cursor.getInt(2);
                // PhoneLookup gives a contact id rather than a data row id, so the exact Phone row
                // is found by matching number text, contact id and type.
                b.phoneId = getPhoneIdFromLookUp(context, cursor.getLong(0), b.phoneNumber, type);
                // Without a data row id the binding is marked as having no contact, although
                // phoneNumber and displayName were already overwritten above.
                if (b.phoneId == -1)
                {
                    if (BUILD.TRACES_TO_LOGCAT_ENABLED)
                        QaLog.e(TAG, "bindPersonalContact, phoneId is not defined for lookup " + cursor.getLong(0));
                    b.hasContact = false;

                    return b;
                }

                b.hasContact = true;
                b.isPersonalContact = true;
                b.phoneNumberTag = getPhoneNumberTag(context, type);
                if (isCustomTagPhoneNumber(context, type))
                {
                    String label = cursor.getString(3);

                    if (null != label)
                    {
                        b.phoneNumberTag = label;
                    }
                }

                // Favorite status is keyed by the Phone data row id, so it must follow the phoneId
                // lookup.
                b.isPhoneNumberFavorite = PersonalFavorites.isFavorite(b.phoneId, context);

                // The first cursor is closed and cleared before the variable is reused, so it is
                // not leaked and the outer finally does not close it twice.
                cursor.close();
                cursor = null;

                // A failure in this second query is only logged. The binding keeps hasContact true
                // with its tag and favorite flag, but without the default flag, contact id and
                // lookup key.
                try
                {
                    uri = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, b.phoneId);
                    cursor = context.getContentResolver().query(uri, PROJECTION8, null, null, null);

                    if (null != cursor && cursor.moveToFirst())
                    {
                        // A positive IS_SUPER_PRIMARY value marks this number as the contact's
                        // default.
                        b.isDefaultPhoneNumber = cursor.getLong(4) > 0;
                        b.contact_id = cursor.getLong(5);
                        b.lookup_key = cursor.getString(6);
                    }
                }
                catch (Throwable th2)
                {
                    QaLog.e(TAG, "SyncBind2: " + th2.getMessage());
                }
                finally
                {
                    if (null != cursor)
                    {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }
        catch (Throwable th)
        {
            // Any failure before hasContact is set leaves b as it was passed in, apart from fields
            // already assigned.
            QaLog.e(TAG, "Contact binding: " + th.getMessage());
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
                cursor = null;
            }
        }
        return b;
    }

    @Override
    public boolean isCustomTagPhoneNumber(Context context, long numberType)
    {
        // Compares the long argument against the provider's int constant, so any type code can be
        // passed unchanged.
        return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM == numberType;
    }

    @Override
    public String getPhoneNumberTag(Context context, long numberType)
    {
        String str = null;
        // Provider type codes are small ints, so the cast keeps their values. Any code not listed,
        // including unknown future types, maps to the "other" tag.
        switch ((int) numberType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                str = context.getString(R.string.phone_tag2_assistant);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                str = context.getString(R.string.phone_tag2_callback);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                str = context.getString(R.string.phone_tag2_car);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                str = context.getString(R.string.phone_tag2_company_main);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                // Gives only the generic custom tag; callers swap in the stored label when
                // isCustomTagPhoneNumber is true.
                str = context.getString(R.string.phone_tag_custom);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                str = context.getString(R.string.phone_tag_fax_home);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                str = context.getString(R.string.phone_tag_fax_work);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                str = context.getString(R.string.phone_tag_home);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                str = context.getString(R.string.phone_tag2_isdn);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                str = context.getString(R.string.phone_tag2_main);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                str = context.getString(R.string.phone_tag2_mms);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                str = context.getString(R.string.phone_tag_mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                str = context.getString(R.string.phone_tag_other);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                str = context.getString(R.string.phone_tag2_other_fax);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                str = context.getString(R.string.phone_tag_pager);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                str = context.getString(R.string.phone_tag2_radio);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                str = context.getString(R.string.phone_tag2_telex);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                str = context.getString(R.string.phone_tag2_tty_tdd);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                str = context.getString(R.string.phone_tag_work);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                str = context.getString(R.string.phone_tag2_work_mobile);
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                str = context.getString(R.string.phone_tag2_work_pager);
                break;
            default:
                str = context.getString(R.string.phone_tag_other);
                break;
        }

        return str;
    }

    @Override
    public ContactsSearchAgent getContactsSearchAgent()
    {
        // Returns the shared ContactsSearchAgent20 instance instead of creating a new one.
        return ContactsSearchAgent20.getInstance();
    }

    @Override
    public Bitmap getContactPhoto(Context context, long id, Options opt)
    {
        // The id is a ContactsContract.Data row id, such as a contact's photo id; negative ids
        // return null without a query.
        if (id < 0)
            return null;

        Bitmap r = null;
        Cursor c = null;
        try
        {
            Uri u = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);

            c = context.getContentResolver().query(u, new String[]
            { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
            // Decodes only when a row exists and its photo blob is not SQL NULL; otherwise null is
            // returned.
            if (null != c && c.moveToFirst() && !c.isNull(0))
            {
                byte[] bytes = c.getBlob(0);
                // A caller-supplied Options object is changed in place: its temp storage and
                // sample size are overwritten below.
                if (null == opt)
                {
                    opt = new BitmapFactory.Options();
                }

                opt.inTempStorage = new byte[16 * 1024];
                // A sample size of 2 halves each dimension, so a 96x96 photo decodes to 48x48 at a
                // quarter of the memory.
                opt.inSampleSize = 2;

                // decodeByteArray returns null for bytes it cannot decode, and that null is
                // returned as is.
                r = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
            }
        }
        catch (Throwable th)
        {
            QaLog.w(TAG, "Photo retrieving failed (id = " + id + "): " + th.getMessage());
        }
        finally
        {
            if (null != c)
            {
                c.close();
            }
        }

        return r;
    }

    @Override
    public List<TaggedContactPhoneNumber> getPersonalContactPhoneNumbers(Context context, long contactId,
            boolean onlyFullValidNumbers)
    {
        // Returns an empty list on a negative id or a failed query, and otherwise one entry for
        // each phone row that passes the filters below.
        List<TaggedContactPhoneNumber> result = new ArrayList<TaggedContactPhoneNumber>();
        if (contactId < 0)
        {
            MktLog.w(TAG, "Get personal contacts numbers error: id is invalid");
            return result;
        }

        Cursor cursor = null;
        try
        {
            String[] selectArgs = new String[]
            { String.valueOf(contactId) };

            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PROJECTION7,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    selectArgs,
                    null);

            if (null != cursor)
            {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext())
                {
                    try
                    {
                        String number = cursor.getString(1);
                        // Rows without number text are skipped before parsing.
                        if (TextUtils.isEmpty(number))
                        {
                            continue;
                        }

                        TaggedContactPhoneNumber tag = new TaggedContactPhoneNumber();
                        tag.cpn = new ContactPhoneNumber(number);
                        // Numbers that ContactPhoneNumber marks invalid are dropped in every case.
                        // The next check also drops those that are not full-valid when the caller
                        // asks for that.
                        if (!tag.cpn.isValid)
                        {
                            continue;
                        }

                        if (onlyFullValidNumbers && !tag.cpn.isFullValid())
                        {
                            continue;
                        }

                        int type = cursor.getInt(0);
                        tag.numberTag = getPhoneNumberTag(context, type);
                        if (isCustomTagPhoneNumber(context, type))
                        {
                            String label = cursor.getString(3);
                            if (null != label)
                            {
                                tag.numberTag = label;
                            }
                        }

                        // Any nonzero IS_SUPER_PRIMARY marks the contact's default number.
                        if (0 != cursor.getInt(2))
                        {
                            tag.isDefault = true;
                        }
                        tag.id = cursor.getLong(4);
                        tag.contact_id = cursor.getLong(5);
                        tag.lookup_key = cursor.getString(6);
                        // id and phone_id both hold the Phone data row _ID.
                        tag.phone_id = tag.id;

                        result.add(tag);
                    }
                    catch (Throwable th2)
                    {
                        // A failure on one row drops only that row.
                        QaLog.e(TAG, "Get personal contacts numbers read error: " + th2.getMessage());
                    }
                }
            }
        }
        catch (Throwable th)
        {
            QaLog.e(TAG, "Get personal contacts numbers error failed: " + th.getMessage());
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public PhoneContact lookUpPhoneContactById(Context context, long phoneId)
    {
        // Returns null when no row has this id or the query throws, and otherwise the filled
        // contact.
        PhoneContact phoneContact = new PhoneContact();
        Cursor cursor = null;
        try
        {
            Uri uri = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneId);
            cursor = context.getContentResolver().query(uri, PROJECTION5, null, null, null);
            // Returning inside try still runs the finally block, so the cursor is closed on this
            // path too.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            } else {
                phoneContact.phoneId = phoneId;
                phoneContact.contactId = cursor.getLong(0);
                phoneContact.number = cursor.getString(1);
                phoneContact.type = cursor.getInt(2);
                phoneContact.label = cursor.getString(5);
                phoneContact.displayName = cursor.getString(3);
                phoneContact.photoId = cursor.getLong(4);
            }
        } catch (Exception e) {
            QaLog.e(TAG, "lookUpPhoneContactById() failed: " + e.getMessage());
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return phoneContact;
    }

    @Override
    public PhoneContact lookUpPhoneContactByNumber(Context context, String number)
    {
        Cursor cursor = null;
        try
        {
            Uri uri = Uri
                    .withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(number));

            cursor = context.getContentResolver().query(
                    uri,
                    PROJECTION4,
                    null,
                    null,
                    null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            } else {
                String phoneNumber = cursor.getString(4);
                int type = cursor.getInt(2);
                // Takes the first PhoneLookup match and resolves its exact data row, then reads
                // full details by that id. A -1 from the lookup is passed on unchanged.
                long phoneId = getPhoneIdFromLookUp(context, cursor.getLong(0), phoneNumber, type);
                return lookUpPhoneContactById(context, phoneId);
            }
        } catch (Throwable th) {
            QaLog.e(TAG, "lookUpPhoneContactByNumber() failed: " + th.getMessage());
        } finally {
            // The isClosed check keeps this close from running on a cursor that is already closed.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return null;
    }

    @Override
    public int addTabletPersonalFavorites(long phoneId, String originalNumber, String internalNumber, Context context)
    {
        // Returns 0 when the number is already a favorite or was inserted. It returns 1 when the
        // phone row is not found or its changed number is invalid.
        int result = 0;

        // An existing favorite is left untouched and counts as success.
        if (PersonalFavorites.isFavorite(phoneId, context))
        {
            return 0;
        }

        long contactId = -1;
        String phoneNumber = null;
        long type = 0;
        long photoId = -1;
        String displayName = null;
        String label = null;
        Cursor cursor = null;

        try
        {
            Uri uri = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneId);
            cursor = context.getContentResolver().query(uri, PROJECTION2, null, null, null);
            if (null != cursor && cursor.moveToFirst())
            {
                contactId = cursor.getLong(0);
                phoneNumber = cursor.getString(1);
                type = cursor.getLong(2);
                displayName = cursor.getString(3);
                photoId = cursor.getLong(4);
                label = cursor.getString(5);
            }
        }
        catch (Exception ex)
        {
            MktLog.e(TAG, "addToPersonalFavorites() failed: " + ex.getMessage());
        }

        // Closed after the catch rather than in finally, so a throw from getLong or getString is
        // caught first and the cursor is still closed.
        if (null != cursor)
        {
            cursor.close();
        }

        // The row counts as found only if the contact id was read and the number is non-null; a
        // failed query leaves the -1 and null defaults.
        if (contactId != -1 && phoneNumber != null)
        {
            // The stored number may differ from the number the caller saw. In that case the
            // normalized number is taken from the current text, and an invalid current number
            // stops the insert with result 1.
            if (!phoneNumber.equals(originalNumber))
            {
                ContactPhoneNumber cpn = new ContactPhoneNumber(phoneNumber);
                if (!cpn.isValid)
                {
                    MktLog.w("IxleVan", "Add to favorites: number changed and is not valid.");
                    return 1;
                }
                internalNumber = cpn.getNumRaw();
            }

            // Each favorite is scoped to the current user's mailbox.
            long mailBoxID = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
            ContentValues values = new ContentValues();

            values.put("mailboxId", mailBoxID);
            values.put("display_name", displayName);
            values.put("original_number", phoneNumber);
            values.put("normalized_number", internalNumber);
            values.put("type", type);
            // A label is stored only for custom types, because other types are shown through
            // getPhoneNumberTag.
            if (isCustomTagPhoneNumber(context, type))
                values.put("label", label);
            else
                values.put("label", (String) null);

            values.put("contact_id", contactId);
            values.put("phone_id", phoneId);
            // Appends after the last favorite: if the current maximum position is 4, the new row
            // gets sort 5.
            values.put("sort", RCMProviderHelper.getPersonalFavoritesMaxPosition(context) + 1);

            // photo_id is omitted only when the row was never read and photoId keeps its -1
            // default.
            if (-1 != photoId)
            {
                values.put("photo_id", photoId);
            }

            Uri favoritesUri = UriHelper.getUri("favorites");
            // The insert's returned URI is not checked, so result stays 0 once this point is
            // reached.
            context.getContentResolver().insert(favoritesUri, values);
        }
        else
        {
            MktLog.w("IxleVan", "Add to favorites: contact not found.");
            result = 1;
        }

        return result;
    }
}
