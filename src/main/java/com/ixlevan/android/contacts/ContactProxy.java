/*
 * Declares the contact-access operations the app calls (people URI, add-contact intents, email and
 * phone lookups, binding and syncing a number to a personal contact, tag text, photos and
 * favorites), and every body here throws IllegalStateException. Callers hold a ContactProxy
 * reference, and a subclass supplies the working bodies. Any method a subclass leaves alone fails
 * loudly instead of quietly returning an empty result.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ixlevan.android.contacts.Cont.Acts.BindSync;
import com.ixlevan.android.contacts.Cont.Acts.ContactBinding;
import com.ixlevan.android.contacts.Cont.Acts.EmailContact;
import com.ixlevan.android.contacts.Cont.Acts.PhoneContact;
import com.ixlevan.android.contacts.Cont.Acts.TaggedContactPhoneNumber;
import com.ixlevan.android.search.ContactsSearchAgent;

import java.util.List;

// Base stub: every method throws unless overridden, e.g. by ContactProxy1x
public class ContactProxy {

    public Uri getPeopleUri() {
        throw new IllegalStateException("ContactProxy access");
    }

    public List<EmailContact> getEmailAddresses(Context context, long contactId) {
        throw new IllegalStateException("ContactProxy access");
    }

    public Intent getCreateNewContactIntent(Context context, String contactName, String contactNumber) {
        throw new IllegalStateException("ContactProxy access");
    }

    /**
     * ContactProxy1x does not override this method, so calling it through that subclass still
     * throws.
     */
    public Intent getCreateNewContactWithEmailIntent(Context context, String contactName,
                                                     String email) {
        throw new IllegalStateException("ContactProxy access");
    }

    public Intent getAddToContactIntent(Context context, String contactNumber) {
        throw new IllegalStateException("ContactProxy access");
    }

    /**
     * ContactProxy1x does not override this method either, so adding an email through it throws.
     */
    public Intent getAddEmailToContactIntent(Context context, String email) {
        throw new IllegalStateException("ContactProxy access");
    }

    /**
     * Package-private, so only code in this package can request a binding. ContactProxy1x fills in
     * the binding it is given and returns that same object.
     */
    ContactBinding bindPersonalContact(Context context, long mailboxId, ContactBinding binding) {
        throw new IllegalStateException("ContactProxy access");
    }

    /**
     * In ContactProxy1x the passed BindSync is updated in place, and its syncState reports the
     * outcome.
     */
    public BindSync syncPersonalBind(Context context, long mailboxId, BindSync bind) {
        throw new IllegalStateException("ContactProxy access");
    }

    /**
     * Turns a provider phone-type code into display text. isCustomTagPhoneNumber tells callers
     * when to show the row's own label instead.
     */
    public String getPhoneNumberTag(Context context, long tag) {
        throw new IllegalStateException("ContactProxy access");
    }

    public boolean isCustomTagPhoneNumber(Context context, long tag) {
        throw new IllegalStateException("ContactProxy access");
    }

    public ContactsSearchAgent getContactsSearchAgent() {
        throw new IllegalStateException("ContactProxy access");
    }

    public Bitmap getContactPhoto(Context context, long photoId, BitmapFactory.Options options) {
        throw new IllegalStateException("ContactProxy access");
    }

    public PhoneContact lookUpPhoneContactById(Context context, long phoneId) {
        throw new IllegalStateException("ContactProxy access");
    }

    public List<TaggedContactPhoneNumber> getPersonalContactPhoneNumbers(Context context,
                                                                         long contactId,
                                                                         boolean onlyFullValidNumbers) {
        throw new IllegalStateException("ContactProxy access");
    }

    public PhoneContact lookUpPhoneContactByNumber(Context context, String number) {
        throw new IllegalStateException("ContactProxy access");
    }

    /**
     * ContactProxy1x does not override this method, so it throws there as well. Unlike the other
     * methods, Context is the last parameter here.
     */
    public int addTabletPersonalFavorites(long phoneId,
                                          String originalNumber,
                                          String normalizedNumber,
                                          Context context) {
        throw new IllegalStateException("ContactProxy access");
    }
}
