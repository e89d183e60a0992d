/*
 * Stores and reads language data per mailbox through the app's content provider. It keeps the list
 * of offered languages in language_list, and the ids of the user's interface and greeting
 * languages as text in service_extension_info. Every call looks up the app context and the current
 * mailbox id afresh, so it acts on whichever mailbox is current at that moment. Lookups by id read
 * the whole list and scan it.
 */
package com.ixlevan.android.datastore.i18n;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.model.extensioninfo.ExtensionLanguage;
import com.ixlevan.android.model.i18n.LanguageRecord;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The languages the server offers (language_list) and the languages the signed-in user has set
 * on the server for the user interface and for greetings (kept by id in service_extension_info).
 */
public class LanguageDataStore {

    private static Context context() {
        return IxleVanApp.getContextRC();
    }

    private static long mailboxId() {
        return CurrentUserSettings.getSettings(context()).getCurrentMailboxId();
    }

    /** Replaces the stored language list of the current mailbox. */
    public static void storeLanguages(Collection<LanguageRecord> languages) {
        // Deleting first makes this a full replace, so an empty collection clears the list; the
        // booleans are stored as 1 or 0.
        Uri uri = UriHelper.getUri("language_list", mailboxId());
        context().getContentResolver().delete(uri, null, null);
        for (LanguageRecord language : languages) {
            ContentValues values = new ContentValues();
            values.put("LANGUAGE_ID", language.getId());
            values.put("NAME", language.getName());
            values.put("LOCALE_CODE", language.getLocaleCode());
            values.put("IS_UI", language.isUi() ? 1 : 0);
            values.put("IS_GREETING", language.isGreeting() ? 1 : 0);
            context().getContentResolver().insert(uri, values);
        }
    }

    public static ArrayList<LanguageRecord> getAllItemsFromDb() {
        ArrayList<LanguageRecord> result = new ArrayList<LanguageRecord>();
        Cursor c = context().getContentResolver().query(UriHelper.getUri("language_list", mailboxId()),
                new String[] {"LANGUAGE_ID", "NAME", "LOCALE_CODE", "IS_UI", "IS_GREETING"}, null, null, "_id");
        if (c != null) {
            while (c.moveToNext()) {
                result.add(new LanguageRecord(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3) != 0, c.getInt(4) != 0));
            }
            c.close();
        }
        return result;
    }

    /** The language of the list with this id, or null. */
    public static ExtensionLanguage getExtensionLanguageById(int id) {
        // Reads the full list from the database on every call and returns the first match, so an
        // id missing from the list gives null.
        for (LanguageRecord record : getAllItemsFromDb()) {
            if (record.getId() == id) {
                return new ExtensionLanguage(record.getId(), record.getName(), record.getLocaleCode());
            }
        }
        return null;
    }

    /** The user interface language set on the server, or null when unknown. */
    public static ExtensionLanguage getExtensionUserServerLanguage() {
        return getExtensionLanguageById(getUserServerLanguage());
    }

    /** Id of the user interface language set on the server; 0 when unknown. */
    public static int getUserServerLanguage() {
        return languageId("EXTENSION_INFO_LANGUAGE_ID");
    }

    /** Id of the greeting language set on the server; 0 when unknown. */
    public static int getUserGreetingLanguage() {
        return languageId("EXTENSION_INFO_GREETING_LANGUAGE_ID");
    }

    private static int languageId(String column) {
        String id = RCMProviderHelper.simpleQueryWithMailboxId(context(), "service_extension_info", column);
        // An empty stored value maps to 0; any other text must be a decimal integer, or parseInt
        // throws NumberFormatException.
        return id.length() == 0 ? 0 : Integer.parseInt(id);
    }

    /** Keeps the user interface language chosen here, as the server now has it. */
    public static void setUserServerLanguageInLocalDB(int id) {
        // Stores the id as decimal text, the form languageId parses back; only the interface
        // language has a setter here.
        RCMProviderHelper.updateOrInsertSingleValueWithMailboxId(context(), "service_extension_info",
                "EXTENSION_INFO_LANGUAGE_ID", String.valueOf(id));
    }
}
