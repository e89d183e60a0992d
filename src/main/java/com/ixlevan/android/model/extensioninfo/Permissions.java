/*
 * Bundles an Admin flag holder and an InternationalCalling flag holder; getters return exactly
 * what the setters stored, null until set, so check before reading enabled.
 */
package com.ixlevan.android.model.extensioninfo;

public class Permissions {
    Admin admin;
    InternationalCalling internationalCalling;

    public Admin getAdmin() {
        return admin;
    }

    public void setAdmin(Admin admin) {
        this.admin = admin;
    }

    public InternationalCalling getInternationalCalling() {
        return internationalCalling;
    }

    public void setInternationalCalling(InternationalCalling internationalCalling) {
        this.internationalCalling = internationalCalling;
    }
}
