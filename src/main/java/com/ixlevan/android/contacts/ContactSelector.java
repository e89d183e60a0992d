/*
 * Abstract handler for contact selection that holds the owning Activity until onDestroy clears it.
 * Subclasses decide what happens on company-contact clicks, on personal-contact clicks with their
 * phone lists, and on a chosen number.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.database.Cursor;

import java.util.List;

public abstract class ContactSelector {

    private Activity mActivity = null;

    public ContactSelector(Activity activity) {
        mActivity = activity;
    }

    public void onDestroy() {
        mActivity = null;
    }

    public abstract void onCompanyContactClicked(Cursor cursor);

    public abstract void onPersonalContactClicked(Cursor c, List<Cont.Acts.TaggedContactPhoneNumber> contactNumberList);

    /**
     * Returns null once onDestroy has run.
     */
    protected Activity getActivity() {
        return mActivity;
    }

    protected abstract void onPhoneSelectedAction(Activity activity, Cont.Acts.TaggedContactPhoneNumber phoneNumber);
}
