/*
 * Downloads the current mailbox's extension list page by page into mExtensions. Once the last page
 * arrives, it hands the whole list to store and records the poll time. store reconciles the
 * mailbox's extensions table: it marks every row, writes the listed ones as processed, deletes
 * whatever stays unmarked, and then updates the phone number records to match. The mailbox id is
 * read once at the start and used for every page and for all the writes.
 */
package com.ixlevan.android.service.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.contacts.PhoneNumberHelper;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.model.contact.Contact;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.AbstractService;
import com.ixlevan.android.service.IRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.request.RestPageRequest;
import com.ixlevan.android.service.response.RestPageResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Syncs the company directory: reads every page of the extension list, then writes the extensions
 * of the current mailbox (added, changed, and removed when the server no longer lists them) and
 * brings the extension names of the company phone numbers up to date.
 */
public class ExtensionService extends AbstractService {
    private static final int PER_PAGE = 100;

    /**
     * Collects records across pages. It is cleared at the start of each updateExtension, and store
     * reads it only after the last page.
     */
    private final List<Contact> mExtensions = new ArrayList<Contact>();

    public ExtensionService(IRequestFactory factory) {
        super(factory);
    }

    public void updateExtension(final Context context) {
        mExtensions.clear();
        // Captured once, so later pages and the stored rows belong to this mailbox even if the
        // current mailbox changes in the meantime.
        final long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        RcRestRequest<RestPageResponse<Contact>> request = mRequestFactory.createExtensionRequest(PER_PAGE);
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestPageResponse<Contact>>() {
            @Override
            public void onSuccess(RcRestRequest<RestPageResponse<Contact>> request, RestPageResponse<Contact> page) {
                if (page.getRecords() != null) {
                    Collections.addAll(mExtensions, page.getRecords());
                }
                RestPageRequest<RestPageResponse<Contact>> pageRequest = (RestPageRequest<RestPageResponse<Contact>>) request;
                // If more pages remain, the next one is fetched with the same mailbox and the
                // method returns, so storing and the success callback run only after the final
                // page.
                if (pageRequest.hasMore()) {
                    pageRequest.createNextPageRequest().executeRequestWithMailboxId(context, mailboxId);
                    return;
                }
                store(context, mailboxId, mExtensions);
                RCMProviderHelper.setLastRestExtensionListPollTime(context, System.currentTimeMillis(), mailboxId);
                if (mListener != null) {
                    mListener.onRequestSuccess();
                }
            }

            @Override
            public void onFail(RcRestRequest<RestPageResponse<Contact>> request, int errorCode) {
                // A failure on any page stores nothing; the pages read so far stay in mExtensions
                // until the next run clears them.
                MktLog.e(TAG, "extension list failed: " + errorCode);
                if (mListener != null) {
                    mListener.onRequestFailure(errorCode);
                }
            }

            @Override
            public void onComplete(RcRestRequest<RestPageResponse<Contact>> request) {
            }
        });
        request.executeRequestWithMailboxId(context, mailboxId);
    }

    /**
     * Marks the mailbox's extensions unprocessed, writes each listed one (updating the row of its
     * ext_mailboxId or adding one) and deletes those left unprocessed.
     */
    static void store(Context context, long mailboxId, List<Contact> extensions) {
        Uri uri = UriHelper.getUri("extensions", mailboxId);
        ContentValues mark = new ContentValues(1);
        mark.put("REST_processed", 0);
        // There is no selection, so every row under the mailbox URI is marked; rows not written
        // again below will be deleted.
        context.getContentResolver().update(uri, mark, null, null);

        for (int i = 0; i < extensions.size(); i++) {
            Contact contact = extensions.get(i);
            ContentValues values = new ContentValues();
            values.put("ext_mailboxId", contact.getId());
            values.put("pin", contact.getExtensionNumber());
            values.put("display_name", contact.getName());
            values.put("firstName", contact.getFirstName());
            values.put("lastName", contact.getLastName());
            values.put("email", contact.getEmail());
            values.put("phonenumber", contact.getBusinessPhone());
            values.put("mobilenumber", contact.getMobilePhone());
            values.put("REST_type", contact.getType());
            // The list index, which keeps the order the server returned across pages.
            values.put("sort", i);
            values.put("REST_processed", 1);
            String[] id = {String.valueOf(contact.getId())};
            // Updates by server id first, and inserts only when no row has that id.
            if (context.getContentResolver().update(uri, values, "ext_mailboxId = ?", id) == 0) {
                context.getContentResolver().insert(uri, values);
            }
        }

        List<Contact> removed = new ArrayList<Contact>();
        // Read before the delete, because the removed ids are needed afterwards to clean up their
        // phone numbers. Example: with rows 1, 2, 3 and a server list of 1, 3, 4, rows 1 and 3 are
        // updated, 4 is inserted, and 2 is collected here.
        Cursor cursor = context.getContentResolver().query(uri, new String[] {"ext_mailboxId"}, "REST_processed = 0",
                null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                removed.add(new Contact(cursor.getLong(0)));
            }
            cursor.close();
        }
        // An empty list leaves every row unprocessed, so all of the mailbox's extensions are
        // deleted.
        context.getContentResolver().delete(uri, "REST_processed = 0", null);

        PhoneNumberHelper.syncExtensionName(context, extensions);
        if (!removed.isEmpty()) {
            PhoneNumberHelper.removePhoneNumberWhenExtRemoved(removed, context);
        }
    }
}
