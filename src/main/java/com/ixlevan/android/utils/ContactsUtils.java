package com.ixlevan.android.utils;

import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Addresses of the device's contacts.
 */
public class ContactsUtils {
    /** A person of the device's contacts, by the id appended to it. */
    public static final Uri Uri_People = ContactsContract.Contacts.CONTENT_URI;
}
