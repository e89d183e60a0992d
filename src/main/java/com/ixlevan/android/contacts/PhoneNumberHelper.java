/*
 * Keeps the extension_name column of phone-number rows, addressed by the
 * phone_numbers_without_mailbox_id URI, in step with extension display names. It also looks up an
 * extension name by phone number and deletes the rows of removed extensions. Rows are matched by
 * mailboxId, and every method works through the content resolver.
 */
package com.ixlevan.android.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.model.contact.Contact;
import com.ixlevan.android.provider.UriHelper;

import java.util.Collection;

public class PhoneNumberHelper {
	
    /**
     * Fills in missing names: for each row whose extension_name is NULL, it looks up the extension
     * with the same ext_mailboxId in the current mailbox's extensions. The first match's
     * display_name is copied to all rows with that mailboxId. Rows with no matching extension stay
     * NULL.
     */
    public static void synExtensionName(Context mContext) {
        Cursor adapter= mContext.getContentResolver().query(UriHelper.getUri("phone_numbers_without_mailbox_id"), new String[]{"mailboxId","extension_name"},
                "extension_name"+" IS NULL " ,  null,
                null);
        // The outer cursor was read before any update, so a mailbox with several NULL rows is
        // looked up and updated once per row.
        if(adapter!=null && adapter.moveToFirst()){
            do{
                long mailboxId = adapter.getLong(adapter.getColumnIndex("mailboxId"));
                Cursor cursor = mContext.getContentResolver().query(UriHelper.getUri("extensions", CurrentUserSettings.getSettings(mContext).getCurrentMailboxId()), new String[]{"ext_mailboxId", "display_name"},
                        "ext_mailboxId"+" = ? " ,  new String[] {""+mailboxId},null);

                if(cursor!=null && cursor.moveToFirst()){
                    ContentValues values = new ContentValues();
                    values.put("extension_name",cursor.getString(cursor.getColumnIndex("display_name")));

                    mContext.getContentResolver().update(UriHelper.getUri("phone_numbers_without_mailbox_id"), values,"mailboxId" + " = ?" , new String[] { String.valueOf(mailboxId) });
                }
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        // Ignore.
                    }
                }
            }while (adapter.moveToNext());
        }
        if (adapter != null) {
            try {
                adapter.close();
            } catch (Exception e) {
                // Ignore.
            }
        }
    }

	/**
	 * Overwrites extension_name for each contact's rows, matching mailboxId to contact.getId(),
	 * which is appended into the selection text rather than passed as an argument.
	 */
	public static void syncExtensionName(Context mContext,Collection<Contact> newExtensionList){
        int count =0;
        Uri uri = UriHelper.getUri("phone_numbers_without_mailbox_id");
        for (Contact contact : newExtensionList) {
			ContentValues values = new ContentValues();
	        values.put("extension_name",contact.getName());

	        count += mContext.getContentResolver().update(uri, values,"mailboxId" + " = " + contact.getId(), null);
		}
	}


    /**
     * Returns "" when nothing matches. The raw number must match exactly, and the first
     * matching row wins.
     */
    public static String getExtensionNameByPhoneNumber(final String originNumber) {
        final Context mContext = IxleVanApp.getContextRC();
        String extName = "";
        // The lookup compares REST_phoneNumber with the raw form produced by ContactPhoneNumber,
        // not with the number as passed in.
        String normalizedNumber = new ContactPhoneNumber(originNumber).getNumRaw();
        Cursor cursor = mContext.getContentResolver().query(
                UriHelper.getUri("phone_numbers_without_mailbox_id"),
                new String[]{"extension_name"},
                "REST_phoneNumber" + " = ?",
                new String[] {
                        normalizedNumber
                },
                null);

        if(cursor!=null && cursor.moveToFirst())
            extName =  cursor.getString(cursor.getColumnIndex("extension_name"));
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                // Ignore.
            }
        }
        return extName;
    }
	
	/**
	 * Deletes, in a single call, all phone-number rows whose mailboxId is one of the removed
	 * contacts' ids.
	 */
	public static void removePhoneNumberWhenExtRemoved(Collection<Contact> deletedContactList, Context context) {
		final String COMMA = ", ";
		final ContentResolver contentResolver = context.getContentResolver();
        
		StringBuilder condition = new StringBuilder(" IN (");
		for(Contact contact : deletedContactList) {
			condition.append("'").append(contact.getId()).append("', ");
		}
		
		// drop the trailing comma
		int len = condition.length() - COMMA.length();
		// Removes only the last comma and keeps its space. For ids 1 and 2 the builder holds " IN
		// ('1', '2', " and len points at the final comma, so after ")" the clause is "mailboxId IN
		// ('1', '2' )".
		condition.delete(len, condition.length() - COMMA.length() + 1);
		condition.append(")");
		
		final String where = "mailboxId" + condition.toString();
		final Uri phoneNumberUri = UriHelper.getUri("phone_numbers_without_mailbox_id");
		int mRemoved = contentResolver.delete(phoneNumberUri, where, null);
	}

}
