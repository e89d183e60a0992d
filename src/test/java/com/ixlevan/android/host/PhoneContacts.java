/*
 * An in-memory SQLite database stands in for the phone's contacts provider. onCreate builds two
 * tables and two views over them, and the add methods fill the tables. query maps a content URI's
 * path to one of the views, then narrows the rows by mimetype and by a trailing numeric id.
 * install must run before any rows are added, because it registers the provider and triggers
 * onCreate, which creates the database.
 */
package com.ixlevan.android.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * The phone's contacts as the app reads them through ContactsContract (Robolectric has no contacts
 * provider): contacts, and their phone and e-mail rows, in an in-memory database. Paths it doesn't keep
 * (lookups, groups, photos) answer with no rows.
 */
public final class PhoneContacts extends ContentProvider {

    /**
     * Created in onCreate; passing a null path to SQLiteDatabase.create gives a database that
     * lives only in memory, so its rows exist only for this provider instance.
     */
    private SQLiteDatabase db;

    /** Registers the provider under the contacts authority and returns it, for the test to add rows. */
    public static PhoneContacts install() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // people holds one row per contact; rows holds each phone or e-mail entry, with the value
        // in data1 and its type in data2.
        db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER DEFAULT 0, lookup TEXT)");
        db.execSQL("CREATE TABLE rows (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                + " data2 INTEGER, data3 TEXT, data4 TEXT, is_super_primary INTEGER DEFAULT 0)");
        // has_phone_number is computed on every read: it is 1 when at least one phone-mimetype row
        // points at the contact and 0 otherwise, so a contact with only e-mail rows reads 0.
        db.execSQL("CREATE VIEW contacts AS SELECT p.*, EXISTS (SELECT 1 FROM rows r WHERE r.contact_id = p._id AND"
                + " r.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM people p");
        // There is no raw-contact table, so raw_contact_id simply repeats contact_id; the inner
        // join drops any row whose contact_id has no matching people row.
        db.execSQL("CREATE VIEW data AS SELECT r.*, r.contact_id AS raw_contact_id, c.display_name, c.photo_id, c.lookup,"
                + " c.has_phone_number FROM rows r JOIN contacts c ON c._id = r.contact_id");
        return true;
    }

    /** Adds a contact and returns its id. */
    public long addContact(String name) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        // The lookup key is derived from the name, so "Ann" gets "lookup-Ann" and two contacts
        // with the same name share a key.
        v.put("lookup", "lookup-" + name);
        return db.insert("people", null, v);
    }

    /** Adds a number of a type (Phone.TYPE_MOBILE ...) to the contact and returns the number's id. */
    public long addPhone(long contact, int type, String number) {
        return addRow(contact, Phone.CONTENT_ITEM_TYPE, number, type);
    }

    /** Adds an e-mail address of a type (Email.TYPE_WORK ...) to the contact. */
    public void addEmail(long contact, int type, String address) {
        addRow(contact, Email.CONTENT_ITEM_TYPE, address, type);
    }

    /**
     * Returns the new row's id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    private long addRow(long contact, String mimetype, String data, int type) {
        ContentValues v = new ContentValues();
        v.put("contact_id", contact);
        v.put("mimetype", mimetype);
        v.put("data1", data);
        v.put("data2", type);
        return db.insert("rows", null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        // The mimetype filter is chosen by path prefix: "/data/phones..." selects phone rows,
        // "/data/emails..." selects e-mail rows, and any other path gets no mimetype filter.
        String kind = path.startsWith("/data/phones") ? Phone.CONTENT_ITEM_TYPE
                : path.startsWith("/data/emails") ? Email.CONTENT_ITEM_TYPE : null;
        // Any "/data" path reads the joined data view and "/contacts..." reads the contacts view.
        // For example, "/data/phones/3" reads data with "mimetype = ? AND _id = ?" bound to the
        // phone type and "3"; an unmatched path falls through to null.
        String table = kind != null || path.startsWith("/data") ? "data" : path.startsWith("/contacts") ? "contacts" : null;
        if (table == null) {
            // An unmatched path gets an empty cursor with the requested columns, or just _id when
            // no projection was given, so callers that read column indexes still get a valid
            // cursor.
            return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
        }
        if (kind != null) {
            // concatenateWhere ANDs the new clause onto the caller's selection, and
            // appendSelectionArgs adds its value after the caller's args, so the placeholders stay
            // in order: caller's args, then kind, then id.
            selection = DatabaseUtils.concatenateWhere(selection, "mimetype = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[] {kind});
        }
        String last = uri.getLastPathSegment();
        // Only an all-digit last segment counts as an id; for "/data/phones" the segment is
        // "phones" and nothing is added. The id matches the data row's _id, or the contact's _id
        // on the contacts view.
        if (last != null && last.matches("\\d+")) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[] {last});
        }
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Provider inserts always throw; rows enter only through the add methods.
        throw new UnsupportedOperationException("the test adds contacts through addContact");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Nothing can be deleted here, and every call reports zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Nothing can be updated here, and every call reports zero rows.
        return 0;
    }
}
