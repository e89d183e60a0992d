/*
 * Implements the contact proxy on the legacy android.provider.Contacts API, reading People,
 * Phones, ContactMethods and Photos through the ContentResolver. Each lookup builds a content URI,
 * queries with one of the fixed projections below and reads columns by position, so a projection's
 * order and its readers must change together. Failures are logged and turned into an empty list,
 * null or the passed-in object instead of propagating. Phone-type codes go through
 * getPhoneNumberTag and isCustomTagPhoneNumber, so a custom type shows its stored LABEL.
 * syncPersonalBind re-reads the Phones row that bindPersonalContact bound, and falls back to
 * Acts.bindContactByNumber when that row no longer matches.
 */
package com.ixlevan.android.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.provider.Contacts.Photos;

import com.lorsatec.android.logging.EngLog;
import com.lorsatec.android.logging.QaLog;
import com.ixlevan.android.contacts.Cont.Acts;
import com.ixlevan.android.contacts.Cont.Acts.BindSync;
import com.ixlevan.android.contacts.Cont.Acts.ContactBinding;
import com.ixlevan.android.contacts.Cont.Acts.EmailContact;
import com.ixlevan.android.contacts.Cont.Acts.PhoneContact;
import com.ixlevan.android.contacts.Cont.Acts.TaggedContactPhoneNumber;
import com.ixlevan.android.search.ContactsSearchAgent;
import com.ixlevan.android.search.ContactsSearchAgent1x;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.List;

public class ContactProxy1x extends ContactProxy {

    private static final String TAG = "[RC] ContactProxy1x";

    private static final String[] PROJECTION1 = new String[] {
            Phones.PERSON_ID
    };

    private static final String[] PROJECTION2 = new String[] {
            Phones.PERSON_ID, Phones.NUMBER, Phones.TYPE, Phones.DISPLAY_NAME, Phones.LABEL
    };

    private static final String[] PROJECTION3 = new String[] {
            BaseColumns._ID
    };

    private static final String[] PROJECTION4 = new String[] {
            Contacts.PeopleColumns.DISPLAY_NAME
    };

    /**
     * syncPersonalBind and bindPersonalContact read these columns as 0 _ID, 1 DISPLAY_NAME, 2
     * TYPE, 3 LABEL, 4 ISPRIMARY, 5 NUMBER. Reordering them breaks their index-based reads.
     */
    private static final String[] PROJECTION5 = new String[] {
            Phones._ID, Phones.DISPLAY_NAME, Phones.TYPE, Phones.LABEL, Phones.ISPRIMARY,
            Phones.NUMBER
    };

    /**
     * lookUpPhoneContactById reads these columns as 0 PERSON_ID, 1 NUMBER, 2 TYPE, 3 DISPLAY_NAME,
     * 4 LABEL.
     */
    private static final String[] PROJECTION6 = new String[] {
            Phones.PERSON_ID, Phones.NUMBER, Phones.TYPE, Phones.DISPLAY_NAME, Phones.LABEL
    };

    /**
     * Only the photo row id, which becomes PhoneContact.photoId.
     */
    private static final String[] PROJECTION7 = new String[] {
            Photos._ID
    };

    /**
     * Only the phone row id, which lookUpPhoneContactByNumber hands to lookUpPhoneContactById.
     */
    private static final String[] PROJECTION8 = new String[] {
            Phones._ID
    };

    /**
     * getPersonalContactPhoneNumbers reads these columns as 0 TYPE, 1 NUMBER, 2 ISPRIMARY, 3
     * LABEL, 4 _ID.
     */
    private static final String[] PROJECTION9 = new String[] {
            Contacts.Phones.TYPE, Contacts.Phones.NUMBER, Contacts.Phones.ISPRIMARY,
            Contacts.Phones.LABEL, Contacts.Phones._ID
    };

    /**
     * Email rows for getEmailAddresses: 0 NAME is used as the display name and 1 DATA as the
     * address.
     */
    private static final String[] PROJECTION10 = new String[] {
            ContactMethods.NAME, Contacts.ContactMethodsColumns.DATA
    };

    /**
     * Second-pass columns for one email address: 0 type code, 1 custom label, 2 display name used
     * as a fallback.
     */
    private static final String[] PROJECTION11 = new String[] {
            ContactMethods.TYPE, ContactMethods.LABEL, ContactMethods.DISPLAY_NAME
    };

    @Override
    public Uri getPeopleUri() {
        return People.CONTENT_URI;
    }

    @Override
    public Intent getCreateNewContactIntent(Context context, String contactName, String contactNumber) {
        // Opens the insert screen for a new person, pre-filled with the given name and phone
        // number.
        Intent i = new Intent(Intent.ACTION_INSERT, People.CONTENT_URI);
        i.putExtra(Contacts.Intents.Insert.NAME, contactName);
        i.putExtra(Contacts.Intents.Insert.PHONE, contactNumber);
        return i;
    }

    @Override
    public Intent getAddToContactIntent(Context context, String number) {
        // INSERT_OR_EDIT with the person item type lets the user pick an existing contact or
        // create one. The flag clears this activity from the task when the task is reset.
        Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        i.setType(People.CONTENT_ITEM_TYPE);
        i.putExtra(Contacts.Intents.Insert.PHONE, number);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return i;
    }

    @Override
    public List<EmailContact> getEmailAddresses(Context context, long id) {
        ArrayList<EmailContact> result = new ArrayList<EmailContact>();

        // A negative id returns the empty list without querying.
        if (id < 0) {
            QaLog.w(TAG, "getEmailAddresses error: id is invalid");
            return result;
        }

        Cursor c = null;

        try {
            // Returns one row per email address stored for the person, with the id bound as a
            // string selection argument.
            c = context.getContentResolver()
                            .query(ContactMethods.CONTENT_EMAIL_URI, PROJECTION10, "person = ?",
                                    new String[] {
                                        String.valueOf(id)
                                    }, null);

            if (c != null) {
                // Rewinds before the loop so the first moveToNext lands on row 0.
                c.moveToPosition(-1);

                while (c.moveToNext()) {
                    // A failure on one row is logged and only that address is skipped; the rest
                    // are still returned.
                    try {
                        EmailContact contact = new EmailContact();

                        contact.displayName = c.getString(0);
                        contact.contactId = id;
                        contact.emailAddress = c.getString(1);
                        // The tag stays empty when the type lookup finds no row or returns a type
                        // code not handled below.
                        contact.emailTag = "";

                        Cursor emailTypeCursor = null;
                        Resources res = context.getResources();

                        try {
                            // A second query per address finds the matching ContactMethods row by
                            // person and DATA to read its type, label and name.
                            emailTypeCursor = context.getContentResolver().query(
                                    ContactMethods.CONTENT_URI, PROJECTION11,
                                    "person = ? AND " + ContactMethods.DATA + " = ?",
                                    new String[] {
                                            String.valueOf(id),
                                            contact.emailAddress
                                    }, null);

                            if (emailTypeCursor != null) {

                                if (emailTypeCursor.moveToFirst()) {
                                    int emailTypeCode = emailTypeCursor.getInt(0);

                                    // A custom type shows the user's own label, and home, work and
                                    // other map to localized strings. For example, a TYPE_WORK row
                                    // gets email_tag_work.
                                    if (emailTypeCode == ContactMethods.TYPE_CUSTOM) {
                                        contact.emailTag = emailTypeCursor.getString(1);
                                    } else if (emailTypeCode == ContactMethods.TYPE_HOME) {
                                        contact.emailTag = res.getString(R.string.email_tag_home);
                                    } else if (emailTypeCode == ContactMethods.TYPE_WORK) {
                                        contact.emailTag = res.getString(R.string.email_tag_work);
                                    } else if (emailTypeCode == ContactMethods.TYPE_OTHER) {
                                        contact.emailTag = res.getString(R.string.email_tag_other);
                                    }

                                    // The NAME column can be null or blank, so the display name
                                    // from the type row is used instead.
                                    if (contact.displayName == null
                                            || contact.displayName.trim().length() < 1) {
                                        contact.displayName = emailTypeCursor.getString(2);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            QaLog.e(TAG,
                                    "getEmailAddressesType - read error: " + e.getMessage());

                            // If the type lookup throws, the address is still kept, tagged as
                            // other.
                            contact.emailTag = res.getString(R.string.email_tag_other);
                        } finally {

                            if (emailTypeCursor != null)
                                emailTypeCursor.close();
                        }

                        result.add(contact);
                    } catch (Throwable e) {
                        QaLog.e(TAG, "getEmailAddresses - read error: " + e.getMessage());
                    }
                }
            }
        } catch (Throwable e) {
            QaLog.e(TAG, "getEmailAddresses: " + e.getMessage());
        } finally {

            if (c != null)
                c.close();
        }

        return result;
    }

    @Override
    public BindSync syncPersonalBind(Context context, long mailboxId, BindSync bindSync) {
        Cursor c = null;
        String displayName = null;
        String number = null;
        String numberLabel = null;
        boolean numberChanged = false;
        boolean contactSynced = false;
        boolean wasSyncSuccessful = false;

        try {
            // The stored phoneId addresses the exact Phones row this contact was bound to.
            Uri uri = ContentUris.withAppendedId(Phones.CONTENT_URI, bindSync.bind.phoneId);

            c = context.getContentResolver().query(uri, PROJECTION5, null, null, null);

            // If the row is missing, wasSyncSuccessful stays false and control drops through to
            // the rebind path below.
            if (c != null && c.moveToFirst()) {
                displayName = c.getString(1);
                number = c.getString(5);
                int numberTag = c.getInt(2);
                numberLabel = getPhoneNumberTag(context, numberTag);

                // For a custom type, the row's LABEL replaces the generic tag text when the label
                // is present.
                if (isCustomTagPhoneNumber(context, numberTag)) {
                    String label = c.getString(3);

                    if (label != null)
                        numberLabel = label;
                }

                bindSync.bind.isPhoneNumberFavorite = PersonalFavorites.isFavorite(
                        bindSync.bind.phoneId, context);

                // ISPRIMARY above zero marks the default number: 1 gives true and 0 gives false.
                bindSync.bind.isDefaultPhoneNumber = c.getLong(4) > 0;
                wasSyncSuccessful = true;
            }

            if (wasSyncSuccessful) {
                // An unchanged number goes on to the name and tag checks. A changed number whose
                // getNumRaw form equals the bound cpn's form returns early as UPDATED. An invalid
                // or different number falls through to rebinding.
                numberChanged = !Acts.compareStrings(number, bindSync.bind.phoneNumber);

                if (!numberChanged) {
                    contactSynced = true;
                } else {
                    ContactPhoneNumber cpnNew = new ContactPhoneNumber(number);

                    if (!cpnNew.isValid) {
                        contactSynced = false;
                    } else if (Acts.compareStrings(bindSync.bind.cpn.getNumRaw(),
                            cpnNew.getNumRaw())) {
                        // This early return refreshes the name and number but not the phone tag or
                        // favorite flag's comparison.
                        bindSync.bind.displayName = displayName;
                        bindSync.bind.phoneNumber = number;
                        bindSync.syncState = BindSync.State.UPDATED;

                        return bindSync;
                    } else {
                        contactSynced = false;
                    }
                }

                // Name and tag are compared independently so that both can be refreshed in one
                // pass; any change leaves the state UPDATED.
                if (contactSynced) {
                    contactSynced = Acts.compareStrings(displayName, bindSync.bind.displayName);

                    if (!contactSynced) {
                        bindSync.bind.displayName = displayName;
                        bindSync.syncState = BindSync.State.UPDATED;
                        contactSynced = false;
                    }

                    if (!Acts.compareStrings(numberLabel, bindSync.bind.phoneNumberTag)) {
                        bindSync.bind.phoneNumberTag = numberLabel;
                        bindSync.syncState = BindSync.State.UPDATED;
                        contactSynced = false;
                    }

                    // contactSynced is still true only when the name and the tag both matched, so
                    // the state is NOT_CHANGED.
                    if (contactSynced == true) {
                        bindSync.syncState = BindSync.State.NOT_CHANGED;
                    }
                    return bindSync;
                }
            }
        } catch (Throwable e) {
            // Exceptions are logged, and the method continues with the rebind path below instead
            // of returning.
            QaLog.e(TAG, "syncPersonalBind: " + e.getMessage());
        } finally {

            if (c != null)
                c.close();
        }

        // Reached on a missing row, an invalid or different number, or any exception; a found
        // contact becomes REBIND, otherwise GONE.
        ContactBinding bind = Acts.bindContactByNumber(context, mailboxId,
                bindSync.bind.originalNumber);

        // A fresh match by the original number replaces the old binding.
        if (bind.isValid == true && bind.hasContact == true) {
            bindSync.bind = bind;
            bindSync.syncState = BindSync.State.REBIND;
        } else {
            // The fallback binding keeps the original number, its parsed cpn and its validity, and
            // phoneId -1 records that there is no phone row.
            ContactBinding cbDef = new ContactBinding();
            cbDef.hasContact = false;
            cbDef.phoneId = -1;
            cbDef.isValid = bindSync.bind.isValid;
            cbDef.cpn = bindSync.bind.cpn;
            cbDef.originalNumber = bindSync.bind.originalNumber;

            bindSync.syncState = BindSync.State.GONE;
            bindSync.bind = cbDef;
        }

        return bindSync;
    }

    @Override
    ContactBinding bindPersonalContact(Context context, long mailboxId, ContactBinding cb) {
        Cursor c = null;

        try {
            // Looks up the raw form of the number through the Phones filter URI, with Uri.encode
            // escaping it so it stays one path segment.
            Uri uri = Uri.withAppendedPath(Phones.CONTENT_FILTER_URL,
                    Uri.encode(cb.cpn.getNumRaw()));

            c = context.getContentResolver().query(uri, PROJECTION5, null, null, null);

            if (c != null) {

                // Only the first matching row is bound. With no match, cb comes back with these
                // fields unchanged.
                if (c.moveToFirst()) {
                    cb.displayName = c.getString(1);
                    // Column 0 is the Phones _ID, kept as phoneId so syncPersonalBind can later
                    // re-read this exact row.
                    cb.phoneId = c.getLong(0);
                    cb.hasContact = true;
                    cb.isPersonalContact = true;

                    int numberTagType = c.getInt(2);
                    cb.phoneNumberTag = getPhoneNumberTag(context, numberTagType);

                    if (isCustomTagPhoneNumber(context, numberTagType)) {
                        String label = c.getString(3);

                        if (label != null) {
                            cb.phoneNumberTag = label;
                        }
                    }

                    cb.isPhoneNumberFavorite = PersonalFavorites.isFavorite(cb.phoneId, context);

                    cb.phoneNumber = c.getString(5);
                    cb.isDefaultPhoneNumber = c.getLong(4) > 0;
                }
            }
        } catch (Throwable e) {
            // Fields set before a failure stay set on the returned binding.
            QaLog.e(TAG, "Contact binding: " + e.getMessage());
        } finally {

            if (c != null)
                c.close();
        }

        return cb;
    }

    @Override
    public boolean isCustomTagPhoneNumber(Context context, long type) {
        // Only TYPE_CUSTOM matches; callers then replace the generic tag with the row's LABEL.
        return Contacts.Phones.TYPE_CUSTOM == type;
    }

    @Override
    public String getPhoneNumberTag(Context context, long type) {
        String numberTag;

        // The long is narrowed to int for the switch, and unknown codes fall to the other tag. For
        // example, TYPE_FAX_HOME gives phone_tag_fax_home.
        switch ((int) type) {

            case Contacts.PhonesColumns.TYPE_HOME:
                numberTag = context.getString(R.string.phone_tag_home);
                break;

            case Contacts.PhonesColumns.TYPE_MOBILE:
                numberTag = context.getString(R.string.phone_tag_mobile);
                break;

            case Contacts.PhonesColumns.TYPE_FAX_WORK:
                numberTag = context.getString(R.string.phone_tag_fax_work);
                break;

            case Contacts.PhonesColumns.TYPE_FAX_HOME:
                numberTag = context.getString(R.string.phone_tag_fax_home);
                break;

            case Contacts.PhonesColumns.TYPE_PAGER:
                numberTag = context.getString(R.string.phone_tag_pager);
                break;

            case Contacts.PhonesColumns.TYPE_OTHER:
                numberTag = context.getString(R.string.phone_tag_other);
                break;

            case Contacts.PhonesColumns.TYPE_CUSTOM:
                numberTag = context.getString(R.string.phone_tag_custom);
                break;

            case Contacts.PhonesColumns.TYPE_WORK:
                numberTag = context.getString(R.string.phone_tag_work);
                break;

            default:
                numberTag = context.getString(R.string.phone_tag_other);
                break;
        }

        return numberTag;
    }

    @Override
    public ContactsSearchAgent getContactsSearchAgent() {
        // Pairs this proxy with the search agent class built on the same legacy API, obtained
        // through its getInstance.
        return ContactsSearchAgent1x.getInstance();
    }

    @Override
    public Bitmap getContactPhoto(Context context, long contactId, BitmapFactory.Options options) {

        // A negative id returns null without querying.
        if (contactId < 0) {
            EngLog.w(TAG, "Photo retrieving failed. Id is invalid.");
            return null;
        }

        Cursor c = null;

        try {
            // The id is appended to the Photos table URI, so it addresses a photo row.
            Uri uri = ContentUris.withAppendedId(Contacts.Photos.CONTENT_URI, contactId);

            c = context.getContentResolver().query(uri, new String[] {
                Contacts.Photos.DATA
            }, null, null, null);

            if (c != null) {

                // A missing row and a NULL DATA blob both lead to the null return at the end.
                if (c.moveToFirst() && !c.isNull(0)) {
                    byte[] photo = c.getBlob(0);

                    // An options object passed by the caller is modified in place.
                    if (options == null) {
                        options = new BitmapFactory.Options();
                    }

                    // Uses a 16 KB scratch buffer for decoding. inSampleSize 2 halves each side,
                    // so a 96x96 photo decodes as 48x48, a quarter of the pixels.
                    options.inTempStorage = new byte[16 * 1024];
                    options.inSampleSize = 2;

                    return BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
                }
            }
        } catch (Throwable e) {
            QaLog.w(TAG, "Photo retrieving failed (id = " + contactId + "): "
                    + e.getMessage());
        } finally {

            if (c != null)
                c.close();
        }

        return null;
    }

    @Override
    public List<TaggedContactPhoneNumber> getPersonalContactPhoneNumbers(Context context,
                                                                         long contactId,
                                                                         boolean onlyValid) {
        ArrayList<TaggedContactPhoneNumber> ret = new ArrayList<TaggedContactPhoneNumber>();

        // A negative id returns the empty list without querying.
        if (contactId < 0) {
            QaLog.w(TAG, "Get personal contacts numbers error: id is invalid");
            return ret;
        }

        Cursor c = null;

        try {
            Uri uri1 = ContentUris.withAppendedId(People.CONTENT_URI, contactId);
            // Builds the people/<id>/phones path to list every number of that person.
            Uri uri2 = Uri.withAppendedPath(uri1, Contacts.People.Phones.CONTENT_DIRECTORY);

            c = context.getContentResolver().query(uri2, PROJECTION9, null, null, null);

            if (c != null) {
                c.moveToPosition(-1);

                while (c.moveToNext()) {
                    try {
                        TaggedContactPhoneNumber contactNumber = new TaggedContactPhoneNumber();

                        contactNumber.cpn = new ContactPhoneNumber(c.getString(1));

                        // Numbers that fail to parse are always dropped. With onlyValid set,
                        // numbers that are valid but not full-valid are dropped too.
                        if (contactNumber.cpn.isValid) {

                            if (!onlyValid || contactNumber.cpn.isFullValid()) {
                                int type = c.getInt(0);
                                contactNumber.numberTag = getPhoneNumberTag(context, type);

                                if (isCustomTagPhoneNumber(context, type)) {
                                    String label = c.getString(3);

                                    if (label != null) {
                                        contactNumber.numberTag = label;
                                    }
                                }

                                // Any nonzero ISPRIMARY marks the default number.
                                if (c.getInt(2) != 0) {
                                    contactNumber.isDefault = true;
                                }

                                contactNumber.id = c.getLong(4);

                                ret.add(contactNumber);
                            }
                        }
                    } catch (Throwable e) {
                        // A bad row is logged and skipped, and the rows already added stay in the
                        // list.
                        QaLog.e(TAG,
                                "Get personal contacts numbers read error: " + e.getMessage());
                    }
                }
            }
        } catch (Throwable e) {
            QaLog.e(TAG,
                    "Get personal contacts numbers error failed: " + e.getMessage());
        } finally {

            if (c != null)
                c.close();
        }

        return ret;
    }

    @Override
    public PhoneContact lookUpPhoneContactById(Context context, long phoneId) {
        PhoneContact ret = new PhoneContact();
        Cursor c = null;
        Cursor c2 = null;

        try {
            // Reads one Phones row by its id.
            Uri uri = ContentUris.withAppendedId(Phones.CONTENT_URI, phoneId);

            c = context.getContentResolver().query(uri, PROJECTION6, null, null, null);

            if (c != null && c.moveToFirst()) {
                ret.phoneId = phoneId;
                ret.contactId = c.getLong(0);
                ret.number = c.getString(1);
                ret.type = c.getInt(2);
                ret.displayName = c.getString(3);
                ret.label = c.getString(4);

                // When a person id is present, the person's photo sub-directory is queried for a
                // photo row id. If that query finds no row, photoId keeps its default.
                if (ret.contactId != -1) {
                    Uri uri2 = ContentUris.withAppendedId(People.CONTENT_URI, ret.contactId);
                    uri2 = Uri.withAppendedPath(uri2, Contacts.Photos.CONTENT_DIRECTORY);

                    c2 = context.getContentResolver().query(uri2, PROJECTION7, null, null, null);

                    if (c2 != null && c2.moveToFirst()) {
                        ret.photoId = c2.getLong(0);
                    }
                } else {
                    ret.photoId = -1;
                }

                return ret;
            }
        } catch (Exception e) {
            // Only Exception is caught here. A failure returns null, the same result as a missing
            // row.
            QaLog.e(TAG, "lookUpPhoneContactById() failed: " + e.getMessage());
            return null;
        } finally {

            if (c != null)
                c.close();

            if (c2 != null)
                c2.close();
        }

        return null;
    }

    @Override
    public PhoneContact lookUpPhoneContactByNumber(Context context, String number) {
        Cursor c = null;

        try {
            // Escapes the number into the filter path, and only the first matching phone id is
            // used.
            Uri uri = Uri.withAppendedPath(Phones.CONTENT_FILTER_URL, Uri.encode(number));

            c = context.getContentResolver().query(uri, PROJECTION8, null, null, null);

            if (c != null && c.moveToFirst()) {
                // Delegates so that both lookups return the same fully populated PhoneContact.
                // Cursor c stays open until that call returns and the finally block runs.
                return lookUpPhoneContactById(context, c.getLong(0));
            }
        } catch (Throwable e) {
            QaLog.e(TAG, "lookUpPhoneContactByNumber() failed: " + e.getMessage());
        } finally {

            if (c != null)
                c.close();
        }

        return null;
    }
}
