/*
 * Resolves a phone number or id from a call event into an EventDetailContactInfo: a display name
 * plus an ordered list of ContactField rows (extension, phones, emails) for a detail screen.
 * Company data comes from content-provider queries on the extensions and phone-number tables, and
 * personal data comes through Cont.acts(). bindContactByNumber is the number-based entry point: it
 * strips an intercom prefix and picks which source to try first, then falls back to the other.
 * Every builder marks a field bold when its value equals the looked-up number. Each method opens
 * and closes its own cursors, and no state is kept between calls.
 */
package com.ixlevan.android.eventdetail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.contacts.ExtensionEntryAdapter;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.PhoneNumberUsageType;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Only static lookups and the plain data holders they fill; nothing here keeps state between
 * calls.
 */
public class EventDetailUtils {


    /**
     * Bind the ext contact information for the phone number. This method use the data from the extension table.
     *
     * @param number    The phone number.
     * @param extID     The extension id or extension mailbox id to look up.
     */
    public final static EventDetailContactInfo bindCompanyContact(Context context, long extID, String number) {
        // The current user's mailbox id picks which account's extensions table is queried; extID
        // is only used as a filter value.
        long accountId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        Cursor c = null;
        try {
            Uri extUri = UriHelper.getUri("extensions",
                    accountId);
            // The same id is bound to both placeholders, so extID may be either an extension row
            // id or an extension mailbox id; only the first returned row is used.
            c = context.getContentResolver().query(extUri,
                    CompanyContactQuery.PROJECTION,
                    "_id = ? OR ext_mailboxId = ?",
                    new String[]{
                            String.valueOf(extID),
                            String.valueOf(extID)
                    }, null);

            // A null cursor or empty result skips the block and ends at the final return null.
            if (c != null && c.moveToFirst()) {
                EventDetailContactInfo info = new EventDetailContactInfo();
                // Column indices follow CompanyContactQuery.PROJECTION: 0 _id, 1 display_name, 2
                // pin, 3 starred, 4 phonenumber, 5 mobilenumber, 6 email. Reordering that array
                // shifts every read here.
                info.displayName = c.getString(1);
                info.phoneNumber = c.getString(2);
                // A company contact has no separate phone row, so both contactID and phoneID take
                // the extension row _id, and every field below copies that phoneID.
                info.contactID = c.getLong(0);
                info.phoneID = c.getLong(0);
                info.isPersonal = false;

                boolean numberMatched = false; // whether the number matches one of the fields added so far
                info.contactFields = new ArrayList<ContactField>();

                // The extension field is always first in the list and is the only company field
                // that can be added to favorites.
                ContactField extFieldInfo = new ContactField();
                extFieldInfo.fieldTag = context.getString(R.string.phone_tag_extension);
                extFieldInfo.fieldOriginalValue = info.phoneNumber;
                extFieldInfo.fieldDisplayValue = new ContactPhoneNumber(info.phoneNumber).getLocalCanonical();
                extFieldInfo.fieldType = 1;
                extFieldInfo.isBold = false;
                extFieldInfo.phoneID = info.phoneID;
                extFieldInfo.canAddToFavorite = true;
                // A non-zero starred column means the extension is already a favorite.
                extFieldInfo.addedToFavorite = c.getInt(3) != 0;

                // The pin is compared with the number exactly as passed in, while work and mobile
                // compare normalized raw forms. A null pin throws here and goes to the catch,
                // which returns null.
                if (extFieldInfo.fieldOriginalValue.equals(number)) {
                    extFieldInfo.isBold = true;
                    numberMatched = true;
                }

                info.contactFields.add(extFieldInfo);

                // The target is normalized once so the work and mobile comparisons both use
                // getNumRaw on each side.
                ContactPhoneNumber targetCPN = new ContactPhoneNumber(number);

                String work = c.getString(4);
                if (!TextUtils.isEmpty(work)) {
                    ContactPhoneNumber cpn = new ContactPhoneNumber(work);
                    ContactField workInfo = new ContactField();
                    // The label comes from Cont.acts() for tag type 3, the same type given to
                    // work-column fields elsewhere in this class; mobile uses type 2.
                    workInfo.fieldTag = Cont.acts().getPhoneNumberTag(context, 3L);
                    workInfo.fieldOriginalValue = cpn.getNumRaw();
                    workInfo.fieldDisplayValue = cpn.getLocalCanonical();
                    workInfo.fieldType = 1;
                    workInfo.isBold = false;
                    workInfo.canAddToFavorite = false;
                    workInfo.addedToFavorite = false;
                    workInfo.phoneID = info.phoneID;

                    if (workInfo.fieldOriginalValue.equals(targetCPN.getNumRaw())) {
                        workInfo.isBold = true;
                        numberMatched = true;
                    }

                    info.contactFields.add(workInfo);
                }

                String mobile = c.getString(5);
                if (!TextUtils.isEmpty(mobile)) {
                    ContactPhoneNumber cpn = new ContactPhoneNumber(mobile);
                    ContactField mobileInfo = new ContactField();
                    mobileInfo.fieldTag = Cont.acts().getPhoneNumberTag(context, 2L);
                    mobileInfo.fieldOriginalValue = cpn.getNumRaw();
                    mobileInfo.fieldDisplayValue = cpn.getLocalCanonical();
                    mobileInfo.isBold = false;
                    mobileInfo.fieldType = 1;
                    mobileInfo.canAddToFavorite = false;
                    mobileInfo.addedToFavorite = false;
                    mobileInfo.phoneID = info.phoneID;

                    if (mobileInfo.fieldOriginalValue.equals(targetCPN.getNumRaw())) {
                        mobileInfo.isBold = true;
                        numberMatched = true;
                    }

                    info.contactFields.add(mobileInfo);
                }

                // Email fields are type 2 and are never compared with the number, so they never
                // set numberMatched.
                String email = c.getString(6);
                if (!TextUtils.isEmpty(email)) {
                    ContactField emailInfo = new ContactField();
                    emailInfo.fieldTag = context.getString(R.string.ExtView_itemEmail);
                    emailInfo.fieldOriginalValue = email;
                    emailInfo.fieldDisplayValue = email;
                    emailInfo.fieldType = 2;
                    emailInfo.isBold = false;
                    emailInfo.canAddToFavorite = false;
                    emailInfo.addedToFavorite = false;
                    emailInfo.phoneID = info.phoneID;
                    info.contactFields.add(emailInfo);
                }

                // If the extension row was found but none of its pin, work or mobile values
                // matched, the result survives only when one of the extension's direct numbers
                // matches. Otherwise the whole lookup returns null.
                if (!numberMatched)  // try to match one of the extension's direct numbers.
                {
                    // extID is used as the mailboxId filter there, and a match appends one more
                    // field to info.contactFields.
                    if (bindContactByDID(context, extID, number, info)) {
                        return info;
                    }
                    return null;
                }

                return info;
            }
        } catch (Throwable p) {
            MktLog.e("[RC]EventDetailUtils", "bindContactByNumber error: " + p.getMessage());
        } finally {
            // The finally block runs before each of the early returns above, so the cursor is
            // closed on every path.
            if (c != null) {
                c.close();
            }
        }
        return null;
    }


    /**
     * return null if the phoneID is invalid
     */
    public final static EventDetailContactInfo bindPersonalContact(Context context, long phoneID, String origNumber) {
        // Non-positive ids are rejected before any contact lookup.
        if (phoneID <= 0) return null;

        // The lookup is by phone row id; the emails and phones below are then read for the whole
        // contact that row belongs to.
        Cont.Acts.PhoneContact phoneContact = Cont.acts().lookUpPhoneContactById(context, phoneID);

        if (phoneContact == null) return null;
        List<Cont.Acts.EmailContact> emails =
                Cont.acts().getEmailAddresses(context, phoneContact.contactId);
        List<Cont.Acts.TaggedContactPhoneNumber> phoneList =
                Cont.acts().getPersonalContactPhoneNumbers(context, phoneContact.contactId, false);

        EventDetailContactInfo info = new EventDetailContactInfo();
        info.displayName = phoneContact.displayName;
        info.phoneNumber = phoneContact.number;
        info.contactID = phoneContact.contactId;
        info.phoneID = phoneContact.phoneId;
        info.isPersonal = true;
        info.contactFields = new ArrayList<ContactField>();

        // origNumber is normalized so it compares against each stored number's raw form.
        ContactPhoneNumber targetNumber = new ContactPhoneNumber(origNumber);

        // Phone entries with a null number object or an empty raw number are skipped.
        for (Cont.Acts.TaggedContactPhoneNumber contact : phoneList) {
            if (contact.cpn != null && !TextUtils.isEmpty(contact.cpn.getNumRaw())) {
                ContactField contactField = new ContactField();
                contactField.fieldTag = contact.numberTag;
                contactField.fieldOriginalValue = contact.cpn.getNumRaw();
                contactField.fieldDisplayValue = contact.cpn.getLocalCanonical();
                contactField.fieldType = 1;
                contactField.phoneID = contact.id;
                contactField.canAddToFavorite = true;
                // Favorite state is checked per phone row id, so each number of a contact is
                // tracked separately.
                contactField.addedToFavorite = PersonalFavorites.isFavorite(contact.id, context);
                // A matching number is inserted at index 0 and its lookup key kept. With stored
                // numbers A, B and C where B and C match, the list grows [A], then [B, A], then
                // [C, B, A]; the last match ends up first and its key wins.
                if (contact.cpn.getNumRaw().equals(targetNumber.getNumRaw())) {
                    contactField.isBold = true;
                    info.lookupKey = contact.lookup_key;
                    info.contactFields.add(0, contactField);
                } else {
                    contactField.isBold = false;
                    info.contactFields.add(contactField);
                }
            }
        }

        // Emails are appended after all phones. phoneID is -1 because an email has no phone row,
        // and emails cannot be favorites.
        for (Cont.Acts.EmailContact contact : emails) {
            if (!TextUtils.isEmpty(contact.emailAddress)) {
                ContactField contactField = new ContactField();
                contactField.fieldTag = contact.emailTag;
                contactField.fieldOriginalValue = contact.emailAddress;
                contactField.fieldDisplayValue = contact.emailAddress;
                contactField.fieldType = 2;
                contactField.phoneID = -1;
                contactField.isBold = false;
                contactField.canAddToFavorite = false;
                contactField.addedToFavorite = false;
                info.contactFields.add(contactField);
            }
        }
        return info;
    }

    /**
     * One labelled value on the detail screen. fieldOriginalValue is the form compared against the
     * looked-up number, and fieldDisplayValue is the formatted form shown.
     */
    public final static class ContactField {
        public String fieldTag;
        public String fieldOriginalValue;
        public String fieldDisplayValue;
        /**
         * Set when this field's value equals the number being looked up.
         */
        public boolean isBold;
        public boolean canAddToFavorite;
        public boolean addedToFavorite;
        /**
         * For personal phone fields this is the phone row id. Company fields carry the extension
         * row id, and personal emails carry -1.
         */
        public long phoneID;
        public int fieldType;   // 1 = phone, 2 = email
    }

    /**
     * Result of every bind method. isPersonal tells whether contactID is a personal contact id or
     * an extension row id.
     */
    public final static class EventDetailContactInfo {
        public String displayName;
        public String phoneNumber;
        public long contactID;
        public long phoneID;
        public boolean isPersonal;
        public List<ContactField> contactFields;
        /**
         * Only the personal binders set this, and only when one of the contact's numbers matches.
         */
        public String lookupKey;

        /**
         * extension management
         */
        public boolean isIterCom = false;
        public boolean isRawContentId;
        public boolean isDeptExtension;
        public SparseArray<ArrayList<ExtensionEntryAdapter.Entry>> sections;
        public Cursor extCursor;
        public Uri extUri;
    }

    /**
     * The order of this projection fixes the column indices read by both bindCompanyContact
     * overloads.
     */
    private final static class CompanyContactQuery {
        static final String[] PROJECTION = new String[]
                {
                        "_id",
                        "display_name",
                        "pin",
                        "starred",
                        "phonenumber",
                        "mobilenumber",
                        "email",
                };
    }

    /**
     * Only columns 0 (mailboxId) and 1 (REST_phoneNumber) are read by index in this class.
     */
    public static final class DIDQuery {
        /**
         * A private constructor keeps the holder from being instantiated.
         */
        private DIDQuery() {
        }

        static final String[] DID_PROJECTION = new String[]
                {
                        "mailboxId",
                        "REST_phoneNumber",
                        "extension_name",
                        "REST_type",
                        "REST_usageType",
                        "_id"
                };
    }


    /**
     * Adds the direct number of the given extension mailbox that matches the number to the contact info.
     *
     * @return true if a matching direct number was found
     */
    private final static boolean bindContactByDID(Context context, long accountID, String number, EventDetailContactInfo outContactInfo) {
        // Scans every phone number of one mailbox and appends the first that matches as a phone
        // field. It returns true if such a number was found.
        Cursor extMatched = null;
        try {
            Uri uri = UriHelper.getUri("phone_numbers_without_mailbox_id");

            // The accountID parameter holds the extension mailbox id passed by bindCompanyContact,
            // not the user's account.
            extMatched = context.getContentResolver().query(uri,
                    DIDQuery.DID_PROJECTION,
                    "mailboxId = ? ",
                    new String[]{
                            String.valueOf(accountID)
                    }, null);

            if (extMatched != null && extMatched.moveToFirst()) {
                do {
                    String phoneNumber = extMatched.getString(1);

                    ContactPhoneNumber cpn = new ContactPhoneNumber(phoneNumber);

                    // The stored number is normalized, but the caller's number is compared as
                    // given. The loop returns on the first match, so later rows are not examined.
                    if (cpn.getNumRaw().equals(number)) {
                        ContactPhoneNumber workCPN = new ContactPhoneNumber(phoneNumber);
                        ContactField workInfo = new ContactField();
                        workInfo.fieldTag = context.getString(R.string.ExtView_itemEmail);
                        workInfo.fieldOriginalValue = workCPN.getNumRaw();
                        workInfo.fieldDisplayValue = workCPN.getLocalCanonical();
                        workInfo.fieldType = 1;
                        workInfo.isBold = false;
                        workInfo.canAddToFavorite = false;
                        workInfo.addedToFavorite = false;
                        // Copying the info's phoneID keeps every field of a company contact on the
                        // same extension row id.
                        workInfo.phoneID = outContactInfo.phoneID;

                        outContactInfo.contactFields.add(workInfo);

                        return true;
                    }

                } while (extMatched.moveToNext());
            }
        } catch (Throwable p) {
            // Failures are logged and the method returns false, so the caller then returns null.
            MktLog.e("[RC]EventDetailUtils", "Search In Personal precisely failed : " + p.getMessage());
        } finally {
            // The cursor is closed in finally, including after the early return true.
            if (extMatched != null && !extMatched.isClosed()) {
                extMatched.close();
            }
        }

        return false;
    }

    /**
     * The number with prefix *85, is intercom number; a leading "*85*" is removed before the lookup.
     * <p/>
     * Short numbers and intercom numbers are looked up in the company contacts first,
     * other numbers in the personal contacts first.
     */
    public static final EventDetailContactInfo bindContactByNumber(Context context, String originalNumber) {
        // The current user's mailbox id is passed as the account id to both the company and the
        // personal lookup.
        long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        boolean bInterCom = false;
        String number = originalNumber;
        // Any "*85" prefix marks an intercom number, but only the "*85*" form is stripped.
        // StringUtils.remove drops every occurrence, so "*85*101" becomes "101", while "*85101" is
        // kept whole yet still treated as intercom.
        if (!TextUtils.isEmpty(originalNumber) && originalNumber.startsWith("*85")) {
            bInterCom = true;
            if (originalNumber.startsWith("*85*")) {
                number = StringUtils.remove(originalNumber, "*85*");
            }
        }

        // The binding is built locally, and its validity comes from the ContactPhoneNumber parse.
        Cont.Acts.ContactBinding bind = new Cont.Acts.ContactBinding();
        bind.originalNumber = number;
        bind.cpn = new ContactPhoneNumber(number);
        bind.isValid = bind.cpn.isValid;

        EventDetailContactInfo contactInfo;

        // Valid short or intercom numbers try company first. Valid other numbers try personal,
        // then company. Invalid numbers try personal, then company, but the company overload
        // rejects invalid bindings on its first line, so only a personal match can succeed.
        if (bind.isValid) {
            if (bind.cpn.isShortNumber() || bInterCom) {
                // check company contact first.

                contactInfo = bindCompanyContact(context, mailboxId, bind);
                // Intercom numbers never fall back to personal contacts.
                if (contactInfo == null && !bInterCom) {
                    contactInfo = bindPersonalContact(context, mailboxId, bind);
                }

            } else {
                // check personal contact first.
                contactInfo = bindPersonalContact(context, mailboxId, bind);
                if (contactInfo == null) {
                    contactInfo = bindCompanyContact(context, mailboxId, bind);
                }
            }
        } else {
            contactInfo = bindPersonalContact(context, mailboxId, bind);
            if (contactInfo == null) {
                contactInfo = bindCompanyContact(context, mailboxId, bind);
            }
        }
        return contactInfo;
    }


    /**
     * find the extension id using the phone number.
     */
    static EventDetailContactInfo bindCompanyContact(Context context, long accountID, Cont.Acts.ContactBinding bind) {
        // An invalid binding returns null before any query.
        if (!bind.isValid) return null;

        EventDetailContactInfo contactInfo = null;
        Cursor phbCursor = null;

        // The normalized number is used for the pin/mobile query and for every bold check below.
        String pinToCheck = bind.cpn.getNumRaw();
        Cursor extMatched = null;
        try {
            boolean foundInDIDSearch = false;

            Uri uri = UriHelper.getUri("extensions",
                    accountID);

            // Direct numbers are searched first. The stored number must equal the caller's number
            // textually, have the DirectNumber usage type and belong to this app's account number.
            // The normalized forms are then compared again in the loop.
            extMatched = context.getContentResolver().query(UriHelper.getUri("phone_numbers_without_mailbox_id"), DIDQuery.DID_PROJECTION,
                    "REST_phoneNumber = ? AND REST_usageType = ? AND account_number = ? ",
                    new String[]{
                            bind.originalNumber,
                            PhoneNumberUsageType.DirectNumber.name(),
                            RCMProviderHelper.getAccountNumber(IxleVanApp.getContextRC())
                    }, null);
            if (extMatched != null && extMatched.moveToFirst()) {
                do {
                    String phoneNumber = extMatched.getString(1);

                    ContactPhoneNumber cpn = new ContactPhoneNumber(phoneNumber);

                    // The first normalized match wins, and its mailboxId column selects the
                    // extension row through ext_mailboxId.
                    if (cpn.getNumRaw().equals(bind.cpn.getNumRaw())) {

                        foundInDIDSearch = true;
                        long extension = extMatched.getLong(0);

                        phbCursor = context.getContentResolver().query(uri,
                                CompanyContactQuery.PROJECTION,
                                "ext_mailboxId = ? ",
                                new String[]{
                                        String.valueOf(extension)
                                }, null);
                        // The break leaves extMatched on the matching row, which is read again
                        // further down to build the direct-number field.
                        break;
                    }

                } while (extMatched.moveToNext());
            }
            // With no direct-number match, the normalized number is matched against either the pin
            // or the mobile column; only the first row is used.
            if (!foundInDIDSearch) {
                // fall back to matching the pin or the mobile number.

                phbCursor = context.getContentResolver().query(uri,
                        CompanyContactQuery.PROJECTION,
                        "pin = ? OR mobilenumber = ? ",
                        new String[]{
                                pinToCheck,
                                pinToCheck
                        }, null);
            }

            // If no extension row is found, contactInfo stays null and null is returned.
            if (phbCursor != null && phbCursor.moveToFirst()) {
                contactInfo = new EventDetailContactInfo();
                contactInfo.displayName = phbCursor.getString(1);
                contactInfo.phoneNumber = phbCursor.getString(2);
                contactInfo.contactID = phbCursor.getLong(0);
                contactInfo.phoneID = phbCursor.getLong(0);
                contactInfo.isPersonal = false;
                contactInfo.contactFields = new ArrayList<ContactField>();

                ContactField extFieldInfo = new ContactField();
                extFieldInfo.fieldTag = context.getString(R.string.phone_tag_extension);
                extFieldInfo.fieldOriginalValue = phbCursor.getString(2);
                // Unlike the other overload, the extension field shows the raw pin rather than its
                // local canonical form.
                extFieldInfo.fieldDisplayValue = extFieldInfo.fieldOriginalValue;
                extFieldInfo.fieldType = 1;
                extFieldInfo.phoneID = contactInfo.phoneID;
                extFieldInfo.canAddToFavorite = true;
                extFieldInfo.addedToFavorite = phbCursor.getInt(3) != 0;

                // If this check fails, isBold keeps its default of false.
                if (extFieldInfo.fieldOriginalValue.equals(pinToCheck)) {
                    extFieldInfo.isBold = true;
                }

                contactInfo.contactFields.add(extFieldInfo);

                // The direct-number field goes right after the extension field and before work,
                // mobile and email. It is bold when its normalized form equals pinToCheck.
                if (foundInDIDSearch) {
                    // the DID cursor is still on the matching direct number

                    String didNumber = extMatched.getString(1);

                    ContactPhoneNumber workCPN = new ContactPhoneNumber(didNumber);
                    ContactField workInfo = new ContactField();
                    workInfo.fieldTag = Cont.acts().getPhoneNumberTag(context, 3L);
                    workInfo.fieldOriginalValue = workCPN.getNumRaw();
                    workInfo.fieldDisplayValue = workCPN.getLocalCanonical();
                    workInfo.fieldType = 1;
                    workInfo.canAddToFavorite = false;
                    workInfo.addedToFavorite = false;
                    workInfo.phoneID = contactInfo.phoneID;

                    if (workCPN.getNumRaw().equals(pinToCheck)) {
                        workInfo.isBold = true;
                    }

                    contactInfo.contactFields.add(workInfo);
                }

                // The work-column field here is never marked bold.
                String work = phbCursor.getString(4);
                if (!TextUtils.isEmpty(work)) {
                    ContactPhoneNumber cpn = new ContactPhoneNumber(work);
                    ContactField workInfo = new ContactField();
                    workInfo.fieldTag = Cont.acts().getPhoneNumberTag(context, 3L);
                    workInfo.fieldOriginalValue = cpn.getNumRaw();
                    workInfo.fieldDisplayValue = cpn.getLocalCanonical();
                    workInfo.fieldType = 1;
                    workInfo.canAddToFavorite = false;
                    workInfo.addedToFavorite = false;
                    workInfo.phoneID = contactInfo.phoneID;
                    contactInfo.contactFields.add(workInfo);
                }

                String mobile = phbCursor.getString(5);
                if (!TextUtils.isEmpty(mobile)) {
                    ContactPhoneNumber cpn = new ContactPhoneNumber(mobile);
                    ContactField mobileInfo = new ContactField();
                    mobileInfo.fieldTag = Cont.acts().getPhoneNumberTag(context, 2L);
                    mobileInfo.fieldOriginalValue = cpn.getNumRaw();
                    mobileInfo.fieldDisplayValue = cpn.getLocalCanonical();
                    mobileInfo.fieldType = 1;
                    mobileInfo.canAddToFavorite = false;
                    mobileInfo.addedToFavorite = false;
                    mobileInfo.phoneID = contactInfo.phoneID;

                    // Bold here means the number was found through the mobilenumber branch of the
                    // fallback query.
                    if (mobileInfo.fieldOriginalValue.equals(pinToCheck)) {
                        mobileInfo.isBold = true;
                    }

                    contactInfo.contactFields.add(mobileInfo);
                }

                String email = phbCursor.getString(6);
                if (!TextUtils.isEmpty(email)) {
                    ContactField emailInfo = new ContactField();
                    emailInfo.fieldTag = context.getString(R.string.ExtView_itemEmail);
                    emailInfo.fieldOriginalValue = email;
                    emailInfo.fieldDisplayValue = email;
                    emailInfo.fieldType = 2;
                    emailInfo.isBold = false;
                    emailInfo.canAddToFavorite = false;
                    emailInfo.addedToFavorite = false;
                    emailInfo.phoneID = contactInfo.phoneID;
                    contactInfo.contactFields.add(emailInfo);
                }
            }
        } catch (Throwable p) {
            // Any failure returns null, discarding a partly built result.
            MktLog.e("[RC]EventDetailUtils", "bindContactByNumber error: " + p.getMessage());
            return null;
        } finally {
            // phbCursor may come from either query branch. Both cursors are closed in finally,
            // including on the error return.
            if (phbCursor != null) {
                phbCursor.close();
            }
            if (extMatched != null && !extMatched.isClosed()) {
                extMatched.close();
            }
        }
        return contactInfo;
    }

    static EventDetailContactInfo bindPersonalContact(Context context, long accountID, Cont.Acts.ContactBinding bind) {
        // This method also receives invalid bindings from bindContactByNumber; only a null raw
        // number stops it here.
        if (bind.cpn.getNumRaw() == null) return null;

        // The match itself is delegated to Cont.Acts. Only contact_id and displayName are taken
        // from its result.
        Cont.Acts.ContactBinding newBind = Cont.Acts.bindContactByNumber(context, accountID, bind.cpn.getNumRaw());

        // A non-positive contact id means no personal contact matched.
        if (newBind.contact_id <= 0) return null;

        List<Cont.Acts.EmailContact> emails =
                Cont.acts().getEmailAddresses(context, newBind.contact_id);

        List<Cont.Acts.TaggedContactPhoneNumber> phoneList =
                Cont.acts().getPersonalContactPhoneNumbers(context, newBind.contact_id, false);

        EventDetailContactInfo info = new EventDetailContactInfo();
        info.displayName = newBind.displayName;
        // phoneNumber is the caller's number after any "*85*" stripping, not a stored value, and
        // phoneID keeps its default of 0.
        info.phoneNumber = bind.originalNumber;
        info.contactID = newBind.contact_id;
        info.isPersonal = true;
        info.contactFields = new ArrayList<ContactField>();

        for (Cont.Acts.TaggedContactPhoneNumber contact : phoneList) {
            if (contact.cpn != null && !TextUtils.isEmpty(contact.cpn.getNumRaw())) {
                ContactField contactField = new ContactField();
                contactField.fieldTag = contact.numberTag;
                contactField.fieldOriginalValue = contact.cpn.getNumRaw();
                contactField.fieldDisplayValue = contact.cpn.getLocalCanonical();
                contactField.fieldType = 1;
                contactField.phoneID = contact.id;
                contactField.canAddToFavorite = true;
                contactField.addedToFavorite = PersonalFavorites.isFavorite(contact.id, context);
                // This uses the same front-insertion rule as the phone-id overload: the last
                // matching number processed ends up at index 0 and supplies lookupKey.
                if (contact.cpn.getNumRaw().equals(bind.cpn.getNumRaw())) {
                    contactField.isBold = true;
                    info.lookupKey = contact.lookup_key;
                    info.contactFields.add(0, contactField);
                } else {
                    contactField.isBold = false;
                    info.contactFields.add(contactField);
                }

            }
        }

        // Emails follow all phone fields and carry phoneID -1, as in the phone-id overload.
        for (Cont.Acts.EmailContact contact : emails) {
            if (!TextUtils.isEmpty(contact.emailAddress)) {
                ContactField contactField = new ContactField();
                contactField.fieldTag = contact.emailTag;
                contactField.fieldOriginalValue = contact.emailAddress;
                contactField.fieldDisplayValue = contact.emailAddress;
                contactField.fieldType = 2;
                contactField.phoneID = -1;
                contactField.isBold = false;
                contactField.canAddToFavorite = false;
                contactField.addedToFavorite = false;
                info.contactFields.add(contactField);
            }
        }

        return info;
    }
}
