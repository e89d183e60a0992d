/*
 * Its fields are public, so screens read and set them directly. The constructor derives
 * number_type once and setContactIDs adds the device contact's ids later, so changing number
 * afterwards leaves the type unchanged.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.text.TextUtils;

import com.ixlevan.android.provider.RCMProviderHelper;

/**
 * One recipient of a new text or fax, as an ExpandableEditText shows it. The number decides its
 * type: a valid number of at most five digits is an extension of the account, a department
 * (number_type 1) or a user (2); any other valid number is a phone number (3); an invalid entry
 * has no type (0). A recipient from the phone's own contacts (it has a lookup key) is personal.
 */
public class ExpandableEditTextContact {

    public static final int NUMBER_TYPE_NONE = 0;
    public static final int NUMBER_TYPE_DEPARTMENT = 1;
    public static final int NUMBER_TYPE_EXTENSION = 2;
    public static final int NUMBER_TYPE_PHONE = 3;

    private static final int MAX_EXTENSION_LENGTH = 5;

    public String name;
    public String number;
    public boolean isValid;
    public int number_type = NUMBER_TYPE_NONE;
    public long phone_id;
    public long contact_id;
    public String lookup_key;
    public boolean isPersonal;

    /** An empty recipient: a fax sent with no one to send it to yet. */
    public ExpandableEditTextContact() {
    }

    public ExpandableEditTextContact(Context context, String name, String number, boolean isValid) {
        // An empty name falls back to the number, which is then the chip text.
        this.name = TextUtils.isEmpty(name) ? number : name;
        this.number = number;
        this.isValid = isValid;
        // Invalid or empty numbers keep NUMBER_TYPE_NONE. The department check in
        // RCMProviderHelper runs only for short digit strings.
        if (isValid && !TextUtils.isEmpty(number)) {
            if (isExtensionNumber(number)) {
                number_type = RCMProviderHelper.isDeptExtension(context, number)
                        ? NUMBER_TYPE_DEPARTMENT : NUMBER_TYPE_EXTENSION;
            } else {
                number_type = NUMBER_TYPE_PHONE;
            }
        }
    }

    static boolean isExtensionNumber(String number) {
        // "101" is an extension; "123456" is too long and "+1234" has a non-digit, so both become
        // phone numbers. number must not be null.
        return number.length() <= MAX_EXTENSION_LENGTH && TextUtils.isDigitsOnly(number);
    }

    public void setContactIDs(long phoneId, long contactId, String lookupKey) {
        phone_id = phoneId;
        contact_id = contactId;
        lookup_key = lookupKey;
        // A null or empty lookup key marks the recipient as not personal.
        isPersonal = !TextUtils.isEmpty(lookupKey);
    }

    @Override
    public String toString() {
        return name;
    }
}
