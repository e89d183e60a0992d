/*
 * Serves contact search results as a read-only content provider. A caller queries one of four
 * paths under the search authority and passes the typed text as the selection. `query` maps the
 * path to either a fuzzy (prefix) search or an exact search, with or without extension pins. The
 * search helpers add `SearchItem`s to one shared sorted set. The helpers read company extensions,
 * direct numbers and the platform contacts phone table. `processParam` derives a
 * country-code-adjusted form of the input used for phone number comparisons. `query` then copies
 * the set into a `MatrixCursor`, numbering rows from zero in sorted order.
 */
package com.ixlevan.android.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.PhoneNumberType;
import com.ixlevan.android.contacts.PhoneNumberUsageType;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.phoneparser.PhoneNumber;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ringcentralapp.android.R;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Only `query` returns data. The other provider operations are no-ops, and `query` is synchronized
 * because every search writes into the single `mResultsSet` instance.
 */
public class SearchProvider extends ContentProvider {

    private static final String TAG = "[RC]SearchProvider";

    /**
     * Uses the same authority that `sUriMatcher` registers, so callers append one of the four
     * registered path segments to this base to pick a search mode.
     */
    public static final Uri SEARCH_URI = Uri
            .parse("content://com.ringcentralapp.android.search.searchprovider");

    /**
     * Obtained once in `onCreate`. It performs the fuzzy search over personal contacts and writes
     * its matches straight into `mResultsSet`.
     */
    private ContactsSearchAgent mContactsSearchAgent;

    /**
     * Holds the results of the current query only. Being a `TreeSet`, it orders items by
     * `SearchItem.ItemComparator`. Any item that the comparator reports as equal to one already
     * present is dropped, so the first source to add such an item wins.
     */
    private TreeSet<SearchItem> mResultsSet;

    /**
     * Maps the four path segments to codes 1 to 4, which the switch in `query` relies on. Any
     * other URI yields `NO_MATCH` (-1), which `query` rejects.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {

        // AS user input, fuzzy search a contact
        sUriMatcher.addURI("com.ringcentralapp.android.search.searchprovider",
                "fuzzy_search_all",
                1);
        // Code 2 differs from code 1 only in leaving extension pins out of both the SQL filter and
        // the results.
        sUriMatcher.addURI("com.ringcentralapp.android.search.searchprovider",
                "fuzzy_search_no_ext",
                2);
        // when user click enter key, precisely search a contact
        sUriMatcher.addURI("com.ringcentralapp.android.search.searchprovider",
                "exact_search_all",
                3);
        // Code 4 is the exact-match counterpart of code 2, omitting extension pins.
        sUriMatcher.addURI("com.ringcentralapp.android.search.searchprovider",
                "exact_search_no_ext",
                4);
    }


    @Override
    public boolean onCreate() {
        // The search agent and the comparator-backed set are created here. `query` assumes both
        // are non-null, so `query` must not run before `onCreate`.
        mContactsSearchAgent = Cont.acts().getContactsSearchAgent();
        mResultsSet = new TreeSet<SearchItem>(new SearchItem.ItemComparator());
        return true;
    }


    @Override
    public synchronized Cursor query(Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {

        Cursor cursor = null;
        // An empty or null selection skips the search entirely, and the method returns a null
        // cursor rather than an empty one.
        if (!TextUtils.isEmpty(selection)) {
            int code = sUriMatcher.match(uri);
            // -1 is `UriMatcher.NO_MATCH`. An unknown path is a caller error and is thrown rather
            // than answered with an empty result.
            if (code == -1) {
                MktLog.e(TAG, "query(): Wrong URI");
                throw new IllegalArgumentException("Wrong URI: " + uri);
            }

            // The result set is a shared field that is cleared on every call, so queries on this
            // provider are serialized to keep their results apart.
            mResultsSet.clear();

            // No default branch is needed because the matcher can only return 1 to 4 once -1 has
            // been rejected.
            switch (code) {
            case 1:
                // fuzzy search all, includes Extension, Direct Number and Personal
                fuzzySearch(selection, true);
                break;
            case 2:
                // fuzzy search without extension pins
                fuzzySearch(selection, false);
                break;
            case 3:
                // exact search all, includes Extension, Direct Number and
                // Personal
                exactSearch(selection, true);
                break;
            case 4:
                // exact search without extension pins
                exactSearch(selection, false);
                break;
            }

            // Rows are emitted in the comparator's order. The id written into each item is its
            // position in that order, so with three results the ids are 0, 1 and 2 regardless of
            // which source produced each item.
            cursor = new MatrixCursor(SearchItem.COLUMN_NAMES);
            int id = 0;
            Iterator<SearchItem> iterator = mResultsSet.iterator();
            while (iterator.hasNext()) {
                SearchItem item = iterator.next();
                item.setID(id++);
                ((MatrixCursor) cursor).addRow(item.getColumns());
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // This provider declares no MIME types and supports no writes; `insert` returns null and
        // `update` and `delete` report zero rows affected.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    // ================================================================================
    // Fuzzy Search
    // ================================================================================
    private void fuzzySearch(String param, boolean searchExtension) {
        // The three sources run unconditionally and all add to the same set. Their call order
        // matters only for items the comparator treats as equal, where the earlier one is kept.
        String processedParam = processParam(param);
        // search in extensions
        searchCompanyContact(param, processedParam, searchExtension);
        // search in direct number
        searchAndStoreDID(param, processedParam);
        // search in personal
        mContactsSearchAgent.searchAndStorePersonalContacts(getContext(),
                param, processedParam, mResultsSet);
    }

    // ================================================================================
    // Exact Search
    // ================================================================================
    private void exactSearch(String param, boolean searchExtension) {
        // The sources are tried in priority order: extensions, then direct numbers, then personal
        // contacts. Each later one runs only if nothing has been found so far. Each exact helper
        // adds at most one item, so an exact search returns zero or one row.
        String processedParam = processParam(param);

        // search in extensions
        searchCompanyContactExactly(param, processedParam, searchExtension);

        // search in company global number
        if (mResultsSet.size() == 0) {
            searchDIDExactly(param, processedParam);
        }

        // search personal
        if (mResultsSet.size() == 0) {
            searchPersonalContactExactly(param, processedParam);
        }

    }

    // ================================================================================
    // Fuzzy Search Direct Number
    // ================================================================================
    private void searchAndStoreDID(String param, String processedParam) {
        // Prefix-matches direct numbers of the current account by extension name or by number. The
        // number is compared both as typed and in its country-code-adjusted form.
        Context context = getContext();
        Cursor cursor = null;
        try {
            // Each `LIKE ? || '%'` clause turns the bound argument into a prefix pattern. The five
            // arguments bind in order to the name, the number twice, the usage type and the
            // account number.
            cursor = context.getContentResolver().query(
                    UriHelper.getUri("phone_numbers_without_mailbox_id"),
                    DIDQuery.DID_PROJECTION,
                    "(extension_name LIKE ? || '%'"
                            + " OR REST_phoneNumber LIKE ? || '%'"
                            + " OR REST_phoneNumber LIKE ? || '%'"
                            + ") AND REST_usageType = ?"
                            + " AND account_number = ? ",
                    new String[] {
                            param, param, processedParam,
                            PhoneNumberUsageType.DirectNumber.name(),
                            RCMProviderHelper.getAccountNumber(IxleVanApp.getContextRC())
                    },
                    null
                    );

            // SQL `LIKE` also treats `%` and `_` in the input as wildcards. The literal
            // `startsWith` checks below keep only rows whose name (case-insensitively) or number
            // really begins with the typed or processed text.
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    long extMailBoxId = cursor.getLong(DIDQuery.REST_EXT_MAILBOX_ID);
                    String display_name = cursor.getString(DIDQuery.DISPLAY_NAME);
                    String phonenumber = cursor.getString(DIDQuery.REST_PHONE_NUMBER);
                    String type = cursor.getString(DIDQuery.REST_PHONE_TYPE);
                    String usage = cursor.getString(DIDQuery.REST_USAGE_TYPE);

                    // The query already restricts usage to `DirectNumber`, so the label is
                    // normally either direct fax or direct number. It stays empty only if the
                    // stored usage differs in more than case.
                    String label = "";
                    if (PhoneNumberUsageType.DirectNumber.name().equalsIgnoreCase(usage)) {
                        if (PhoneNumberType.FaxOnly.name().equalsIgnoreCase(type)) {
                            label = context.getResources().getString(R.string.direct_fax);
                        } else {
                            label = context.getResources().getString(R.string.direct_number);
                        }
                    }

                    if (!TextUtils.isEmpty(display_name)
                            && display_name.toLowerCase().startsWith(param.toLowerCase())) {
                        // Direct number items pass -1 for both type fields and use the mailbox id
                        // for both id fields.
                        mResultsSet.add(new SearchItem(
                                -1,
                                display_name, phonenumber,
                                -1, label + ": ",
                                extMailBoxId, extMailBoxId,
                                null));
                    } else if (!TextUtils.isEmpty(phonenumber)
                            && (phonenumber.startsWith(param) || phonenumber
                                    .startsWith(processedParam))) {
                        mResultsSet.add(new SearchItem(
                                -1,
                                display_name, phonenumber,
                                -1, label + ": ",
                                extMailBoxId, extMailBoxId,
                                null));
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, including one thrown by a resource or settings lookup, is logged and
            // swallowed. Items added before the failure remain in the results.
            MktLog.e(TAG, "searchAndStoreDID() failed : ", e);
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    // ================================================================================
    // Fuzzy Search Company Phone Numbers
    // ================================================================================
    private void searchCompanyContact(String param, String processedParam, boolean searchExtension) {
        Context context = getContext();
        Cursor cursor = null;

        // The placeholders in `where` and the entries in `args` must stay in step. With extensions
        // there are seven of each and without there are six; the `processedParam` entry must stay
        // at the position of the `REPLACE` clause.
        String where, args[];

        if (searchExtension) {
            where = "firstName LIKE ? || '%' OR "
                    + "lastName LIKE ? || '%' OR "
                    + "middleName LIKE ? || '%' OR "
                    + "display_name LIKE ? || '%' OR "
                    + "mobilenumber LIKE ? || '%' OR "
                    + "REPLACE(mobilenumber, \"+\", \"\") LIKE ? || '%' OR "
                    + "pin LIKE ? || '%'";
        } else {
            where = "firstName LIKE ? || '%' OR "
                    + "lastName LIKE ? || '%' OR "
                    + "middleName LIKE ? || '%' OR "
                    + "display_name LIKE ? || '%' OR "
                    + "mobilenumber LIKE ? || '%' OR "
                    + "REPLACE(mobilenumber, \"+\", \"\") LIKE ? || '%'";
        }

        // `processedParam` is compared only against the mobile number with `+` removed. The other
        // placeholders get the text as typed, and the pin clause exists only when extensions are
        // included.
        if (searchExtension) {
            args = new String[] {
                    param,
                    param,
                    param,
                    param,
                    param,
                    processedParam,
                    param
            };
        } else {
            args = new String[] {
                    param,
                    param,
                    param,
                    param,
                    param,
                    processedParam
            };
        }
        try {
            // Searches the extensions visible to the current mailbox, whose id is read from the
            // current user settings at query time.
            cursor = context.getContentResolver().query(
                    UriHelper.getUri(
                            "extensions",
                            CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                    ExtensionPhones.EXT_PHONE_PROJECTION,
                    where,
                    args,
                    null);
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(ExtensionPhones.EXT_ID);
                    long extMailboxId = cursor.getLong(ExtensionPhones.EXT_MAILBOX_ID);
                    String name = cursor.getString(ExtensionPhones.EXT_CONT_NAME);
                    String pin = cursor.getString(ExtensionPhones.EXT_CONT_PIN);
                    String mobilenumber = cursor.getString(ExtensionPhones.EXT_CONT_MOBILE);
                    String firstName = cursor.getString(ExtensionPhones.EXT_FIRST_NAME);
                    String lastName = cursor.getString(ExtensionPhones.EXT_LAST_NAME);
                    String middleName = cursor.getString(ExtensionPhones.EXT_MIDDLE_NAME);

                    // A name match on any of the four name fields adds the extension entry (when
                    // allowed) and the mobile entry if the row has one, even if the number itself
                    // does not match. For example, input "jo" on a row named "John" with pin "101"
                    // and a mobile number yields two items.
                    if (nameStartsWith(name, param) || nameStartsWith(firstName, param)
                            || nameStartsWith(lastName, param) || nameStartsWith(middleName, param)) {
                        if (searchExtension) {
                            mResultsSet.add(new SearchItem(
                                    -1,
                                    name, pin,
                                    -2, context.getString(R.string.phone_tag_extension) + ": ",
                                    extMailboxId, id,
                                    null));
                        }
                        if (!TextUtils.isEmpty(mobilenumber)) {
                            // Extension mobile entries use phone type 2 and the matching tag text.
                            // Pin entries use -2 with the extension label. Both carry the mailbox
                            // id and the extension row id.
                            mResultsSet.add(new SearchItem(
                                    -1,
                                    name, mobilenumber,
                                    2, Cont.acts().getPhoneNumberTag(context, 2L) + ": ",
                                    extMailboxId, id,
                                    null));
                        }
                    } else {
                        // Without a name match, the pin entry and the mobile entry are each added
                        // only if that value itself starts with the input. The mobile number may
                        // match as stored or, with `+` stripped, against the processed input.
                        if (!TextUtils.isEmpty(pin)
                                && pin.startsWith(param)
                                && searchExtension) {
                            mResultsSet.add(new SearchItem(
                                    -1,
                                    name, pin,
                                    -2, context.getString(R.string.phone_tag_extension) + ": ",
                                    extMailboxId, id,
                                    null));
                        }
                        if (!TextUtils.isEmpty(mobilenumber)
                                && (mobilenumber.startsWith(param) || mobilenumber.replace("+", "").startsWith(
                                        processedParam))) {
                            mResultsSet.add(new SearchItem(
                                    -1,
                                    name, mobilenumber,
                                    2, Cont.acts().getPhoneNumberTag(context, 2L) + ": ",
                                    extMailboxId, id,
                                    null));
                        }
                    }
                }

            }
        } catch (Throwable e) {
            // A failure here is logged and swallowed, so the other sources still run during a
            // fuzzy search.
            MktLog.e(TAG, "Search In Extension precisely failed : ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

    }

    // ================================================================================
    // Exact Search Company Phone Numbers
    // ================================================================================

    private void searchCompanyContactExactly(String param, String processedParam, boolean searchExtension) {
        Context context = getContext();
        Cursor cursor = null;

        String where, args[];

        // Exact matching uses SQL equality. The same alignment rule between placeholders and
        // `args` applies: four entries with extensions and three without.
        if (searchExtension) {
            where = "display_name = ? "
                    + " OR mobilenumber = ? "
                    + " OR REPLACE(mobilenumber, \"+\", \"\") = ? "
                    + " OR pin = ? ";
        } else {
            where = "display_name = ? "
                    + " OR mobilenumber = ? "
                    + " OR REPLACE(mobilenumber, \"+\", \"\") = ? ";
        }

        if (searchExtension) {
            args = new String[] {
                    param, param, processedParam, param
            };
        } else {
            args = new String[] {
                    param, param, processedParam
            };
        }

        try {
            cursor = context.getContentResolver().query(
                    UriHelper.getUri(
                            "extensions",
                            CurrentUserSettings.getSettings(context).getCurrentMailboxId()),
                    ExtensionPhones.EXT_PHONE_PROJECTION,
                    where,
                    args,
                    null);

            if (cursor != null) {
                // Only the first matching row is examined. Its values are copied out and the
                // cursor is closed straight away, so every path below works on local variables.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    long id = cursor.getLong(ExtensionPhones.EXT_ID);
                    long extMailboxId = cursor.getLong(ExtensionPhones.EXT_MAILBOX_ID);
                    String pin = cursor.getString(ExtensionPhones.EXT_CONT_PIN);
                    String name = cursor.getString(ExtensionPhones.EXT_CONT_NAME);
                    String mobilenumber = cursor.getString(ExtensionPhones.EXT_CONT_MOBILE);

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    // The checks form one if/else chain, so exactly one or no item is added. A
                    // case-insensitive name match takes precedence over a pin match, which takes
                    // precedence over a mobile number match.
                    if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase(param)) {
                        // On a name match with extensions, only the pin entry is added. Without
                        // extensions, the mobile entry is added instead, if there is one.
                        if (searchExtension) {
                            mResultsSet.add(new SearchItem(
                                    -1,
                                    name, pin,
                                    -2, context.getString(R.string.phone_tag_extension) + ": ",
                                    extMailboxId, id,
                                    null));
                        } else if (!TextUtils.isEmpty(mobilenumber)) {
                            mResultsSet.add(new SearchItem(
                                    -1,
                                    name, mobilenumber,
                                    2, Cont.acts().getPhoneNumberTag(context, 2L) + ": ",
                                    extMailboxId, id,
                                    null));
                        }
                    } else if (!TextUtils.isEmpty(pin)
                            && pin.equals(param)
                            && searchExtension) {
                        mResultsSet.add(new SearchItem(
                                -1,
                                name, pin,
                                -2, context.getString(R.string.phone_tag_extension) + ": ",
                                extMailboxId, id,
                                null));
                    } else if (!TextUtils.isEmpty(mobilenumber)
                            && (mobilenumber.equals(param) || mobilenumber.replace("+", "")
                                    .equals(processedParam))) {
                        mResultsSet.add(new SearchItem(
                                -1,
                                name, mobilenumber,
                                2, Cont.acts().getPhoneNumberTag(context, 2L) + ": ",
                                extMailboxId, id,
                                null));
                    }
                } else {
                    // Reached when the query returned no rows. This method has no finally block,
                    // so each path closes the cursor itself, including the catch block below.
                    cursor.close();
                }
            }

        } catch (Throwable e) {
            MktLog.e(TAG, "Search In Extension precisely failed : ", e);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // ================================================================================
    // Exact Search Direct Number
    // ================================================================================
    private void searchDIDExactly(String param, String processedParam) {
        Context context = getContext();
        Cursor cursor = null;
        try {
            // Same account and usage filter as the fuzzy direct number search, but with equality.
            // The SQL result needs no further check in Java.
            cursor = context.getContentResolver().query(UriHelper.getUri(
                    "phone_numbers_without_mailbox_id"), DIDQuery.DID_PROJECTION,
                    "(extension_name = ?"
                    + " OR REST_phoneNumber = ?"
                    + " OR REST_phoneNumber = ?" + ")"
                    + " AND REST_usageType = ?"
                    + " AND account_number = ? ",
                    new String[] {
                            param, param, processedParam,
                            PhoneNumberUsageType.DirectNumber.name(),
                            RCMProviderHelper.getAccountNumber(IxleVanApp.getContextRC())
                    }, null
                    );

            if (cursor == null) {
                return;
            }

            // An empty result closes the cursor and returns early. The finally block only closes a
            // cursor that is still open.
            if (cursor.getCount() <= 0) {
                cursor.close();
                return;
            }

            // Only the first matching row becomes an item, with the same label rules and id layout
            // as in `searchAndStoreDID`.
            if (cursor.moveToNext()) {
                long extMailBoxId = cursor.getLong(DIDQuery.REST_EXT_MAILBOX_ID);
                String display_name = cursor.getString(DIDQuery.DISPLAY_NAME);
                String phonenumber = cursor.getString(DIDQuery.REST_PHONE_NUMBER);
                String type = cursor.getString(DIDQuery.REST_PHONE_TYPE);
                String usage = cursor.getString(DIDQuery.REST_USAGE_TYPE);

                String label = "";
                if (PhoneNumberUsageType.DirectNumber.name().equalsIgnoreCase(usage)) {
                    if (PhoneNumberType.FaxOnly.name().equalsIgnoreCase(type)) {
                        label = context.getResources().getString(R.string.direct_fax);
                    } else {
                        label = context.getResources().getString(R.string.direct_number);
                    }
                }

                mResultsSet.add(new SearchItem(
                        -1,
                        display_name, phonenumber,
                        -1, label + ": ",
                        extMailBoxId, extMailBoxId,
                        null));
            }

        } catch (Throwable e) {
            MktLog.e(TAG, "Search In Personal precisely failed : " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // ================================================================================
    // Exact Search Personal Phone Numbers
    // ================================================================================
    private void searchPersonalContactExactly(String param, String processedParam) {
        Context context = getContext();
        Cursor cursor = null;
        try {
            // Queries the platform contacts phone table for an exact display name, or a number
            // equal to either the typed or the processed input.
            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    PersonalPhones.PERSONAL_PHONE_PROJECTION,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "= ? OR "
                            + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? OR "
                            + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? ",
                    new String[] {
                            param, param, processedParam
                    },
                    null);

            if (cursor == null) {
                return;
            }

            // Only the first row is used. An empty cursor, or one that cannot be positioned, ends
            // the search with nothing added.
            if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                cursor.close();
                return;
            }

            long id = cursor.getLong(PersonalPhones.PHONE_ID);
            long contact_id = cursor.getLong(PersonalPhones.PHONE_CONTACT_ID);
            String lookup_key = cursor.getString(PersonalPhones.PHONE_LOOKUP_KEY);
            int type = cursor.getInt(PersonalPhones.PHONE_TYPE);
            String phonenumber = cursor.getString(PersonalPhones.PHONE_NN);

            // Unlike every other item built in this class, which passes -1, this one passes 1 as
            // the first argument. It carries the platform phone type and its tag, the phone row
            // id, the contact id and the lookup key.
            mResultsSet.add(new SearchItem(
                    1,
                    cursor.getString(PersonalPhones.PHONE_CONTACT_NAME),
                    phonenumber,
                    type, Cont.acts().getPhoneNumberTag(context, type) + ": ",
                    id, contact_id,
                    lookup_key));

        } catch (Throwable e) {
            MktLog.e(TAG, "Search In Personal precisely failed : ", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // ================================================================================
    // Common Methods
    // ================================================================================

    private static boolean nameStartsWith(String value, String param) {
        // Case-insensitive prefix test that is false for a null or empty value. `param` must not
        // be null, which holds here because `query` only searches with a non-empty selection.
        return !TextUtils.isEmpty(value) && value.toLowerCase().startsWith(param.toLowerCase());
    }

    /**
     * Derives a form of the input meant to be compared against stored numbers that include the
     * country code. The country code is taken from the parsed login number. Only codes "1" and
     * "44" get special handling; for any other code the input is returned unchanged.
     */
    private String processParam(String param) {
        Context context = getContext();
        String loginNumber = RCMProviderHelper.getLoginNumber(context);
        PhoneNumber phoneNumber = PhoneUtils.getParser().parse(loginNumber);
        String countryCode = phoneNumber.countryCode;

        String processedParam = param;

        if (countryCode.equals("1")) {
            // A leading `+` is dropped along with every other `+` in the text, so "+1650" becomes
            // "1650". A lone "+" is kept as is.
            if (param.startsWith("+")) {
                if (param.length() > 1) {
                    processedParam = param.replace("+", "");
                }
            } else if (!param.startsWith(countryCode) && !countryCode.startsWith(param)) {
                processedParam = countryCode + param;
            }
        } else if (countryCode.equals("44")) {
            if (param.startsWith("+")) {
                if (param.length() > 1) {
                    processedParam = param.replace("+", "");
                }
            } else if (param.startsWith("0")) {
                processedParam = countryCode + param.substring(1, param.length());
            } else if (!param.startsWith(countryCode) && !countryCode.startsWith(param)) {
                processedParam = countryCode + param;
            }
        }

        return processedParam;
    }

    /**
     * Column indices into `EXT_PHONE_PROJECTION`. Each index must equal its column's position in
     * the array; for example, mobile is 4 because "phonenumber" sits at 3 and has no constant
     * here.
     */
    public static final class ExtensionPhones {

        static final String[] EXT_PHONE_PROJECTION = {
                "_id",
                "display_name",
                "pin",
                "phonenumber",
                "mobilenumber",
                "ext_mailboxId",
                "firstName",
                "lastName",
                "middleName"
        };

        static final int EXT_ID = 0;
        static final int EXT_CONT_NAME = 1;
        static final int EXT_CONT_PIN = 2;
        static final int EXT_CONT_MOBILE = 4;
        static final int EXT_MAILBOX_ID = 5;
        static final int EXT_FIRST_NAME = 6;
        static final int EXT_LAST_NAME = 7;
        static final int EXT_MIDDLE_NAME = 8;

        private ExtensionPhones() {
        }
    }

    public static final class PersonalPhones {

        /**
         * Projection over the platform phone table. The indices below must follow this array
         * order; for example, the display name at 2 is read as the contact name.
         */
        static final String[] PERSONAL_PHONE_PROJECTION = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
        };

        static final int PHONE_ID = 0;
        static final int PHONE_CONTACT_ID = 1;
        static final int PHONE_CONTACT_NAME = 2;
        static final int PHONE_TYPE = 3;
        static final int PHONE_NN = 4;
        static final int PHONE_LOOKUP_KEY = 5;

        private PersonalPhones() {
        }

    }

    /**
     * Projection for direct number rows. The indices must track this order, and the trailing "_id"
     * column has no constant and is never read.
     */
    public static final class DIDQuery {

        static final String[] DID_PROJECTION = {
                "mailboxId",
                "REST_phoneNumber",
                "extension_name",
                "REST_type",
                "REST_usageType",
                "_id"
        };

        static final int REST_EXT_MAILBOX_ID = 0;
        static final int REST_PHONE_NUMBER = 1;
        static final int DISPLAY_NAME = 2;
        static final int REST_PHONE_TYPE = 3;
        static final int REST_USAGE_TYPE = 4;

        private DIDQuery() {
        }
    }
}
