/*
 * Holds one directory extension, with a nested Details record for the person behind it. The flat
 * getters for name parts, email and phones reach into that record and return null when it is
 * absent, so callers need no check of their own. The one-argument constructor sets only the id and
 * leaves every other field null.
 */
package com.ixlevan.android.model.contact;

/**
 * An extension of the company directory, as the extension list gives it.
 */
public class Contact {
    long id;
    String extensionNumber;
    String name;
    String type;
    String status;
    /**
     * May be null, for example on an extension made by Contact(long); the person getters below
     * allow for that.
     */
    Details contact;

    public Contact() {
    }

    /** An extension known only by its id, such as one the server no longer lists. */
    public Contact(long id) {
        this.id = id;
    }

    /** The person behind the extension. */
    public static class Details {
        String firstName;
        String lastName;
        String email;
        String businessPhone;
        String mobilePhone;
    }

    public long getId() {
        return id;
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Null when contact is null; the same rule holds for the four getters that follow.
     */
    public String getFirstName() {
        return contact == null ? null : contact.firstName;
    }

    public String getLastName() {
        return contact == null ? null : contact.lastName;
    }

    public String getEmail() {
        return contact == null ? null : contact.email;
    }

    public String getBusinessPhone() {
        return contact == null ? null : contact.businessPhone;
    }

    public String getMobilePhone() {
        return contact == null ? null : contact.mobilePhone;
    }
}
