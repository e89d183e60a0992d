/*
 * Reads message rows from a cursor into MessageItem objects and builds content-provider queries
 * for the message lists. readMessageItem(Cursor) fills the core fields by fixed column position.
 * readMessageItem(Context, Cursor) adds subject, location, name and transcription fields on top of
 * that, and for direction-0 rows parses a conference dial-in list from the subject using localized
 * string arrays. The query methods choose a URI from listMode and take their selection and
 * arguments from SearchContentAnalyzer, which turns each search word into a parenthesized clause
 * joined with AND. Every fixed column index must match the order of the projection the cursor was
 * queried with.
 */
package com.ixlevan.android.messages;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.config.BUILD;
import com.lorsatec.android.i18n.I18nResources;
import com.lorsatec.android.i18n.Language;
import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMDataStore;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ringcentralapp.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Query utility class to handle query for message list and message details
 */
public class MessagesQuery {

    private static final String TAG = "[RC]MessagesQuery";
    /**
     * Resource string arrays that hold the heading which precedes the dial-in numbers.
     * conferenceMatch tries them in this order and stops at the first array with an entry found in
     * the subject.
     */
    private static final int[] CONFERENCE_DIAL_IN_NAME_ARRAYS = {
            R.array.text_message_dial_in_number_array,
            R.array.text_message_dial_in_number_other_array,
            R.array.text_message_dial_in_number_conference_array,
            R.array.text_message_dial_in_number_conference_other_array};
    /**
     * Arrays holding the heading of the access-code section. Its position in the subject ends the
     * block of dial-in numbers.
     */
    private static final int[] CONFERENCE_PARTICIPANT_NAME_ARRAYS = {
            R.array.text_message_participant_access_array,
            R.array.text_message_participant_code_array};

    /**
     * Column 17 holds -1 when validity is not yet known, 0 for invalid and a positive value for
     * valid. The -1 case is resolved from the displayed number and written back through
     * updateValidBind, keyed by the row id in column 0, so later reads skip the parse. An invalid
     * row returns a binding with only isValid set to false.
     */
    public static Cont.Acts.ContactBinding readSyncBind(final Context context, final Cursor c) {
        Cont.Acts.ContactBinding cb = new Cont.Acts.ContactBinding();
        long isValidBind = c.getLong(17);
        String originalNumber = c.getString(18);

        // validity not yet known: compute it and store it back
        if(isValidBind == -1) {
            String displayPhoneNumber = MessageUtils.getDisplayPhoneNumber(c);
            ContactPhoneNumber cpn = new ContactPhoneNumber(displayPhoneNumber);
            boolean isValid = (cpn != null && cpn.isValid);
            originalNumber = displayPhoneNumber;
            MessageUtils.updateValidBind(context, c.getLong(0),isValid, originalNumber);
            // Maps the computed result onto the stored encoding of 1 or 0, so the branch below
            // treats it like a row read from storage.
            isValidBind = isValid?1:0;
        }

        if(isValidBind == 0) {
            cb.isValid = false;
        } else {
            cb.originalNumber = originalNumber;
            // The number is parsed again even when the stored flag is positive, so cb.isValid
            // follows the current parse result rather than the stored flag.
            cb.cpn = new ContactPhoneNumber(originalNumber);
            cb.isValid = cb.cpn.isValid;
            if(cb.isValid) {
                // Contact fields are read from columns 20 to 23 and 41 only when column 19 is
                // positive. Otherwise they keep the binding's defaults.
                cb.hasContact = (c.getLong(19) > 0);
                if(cb.hasContact) {
                    cb.phoneId = c.getLong(21);
                    cb.displayName = c.getString(22);
                    cb.isPersonalContact = (c.getLong(20) > 0);
                    cb.phoneNumber = c.getString(23);
                    cb.phoneNumberTag = c.getString(41);
                }
            }
        }
        return cb;
    }

    /**
     * Builds on the base reader and overlays the extra columns. Most text fields are copied only
     * when non-empty, so a null or empty column leaves whatever value MessageItem already holds.
     */
    public static final MessageItem readMessageItem(Context context, Cursor c) {
        MessageItem messageItem = readMessageItem(c);

        // extract conference info from the subject
        String subject = c.getString(28);
        // A null or empty subject leaves both subject and isConference untouched.
        if(!TextUtils.isEmpty(subject)) {
            messageItem.subject = subject;

            // Because && short-circuits, isConference runs only for direction 0. It also fills
            // conferenceList and the code fields on the item as a side effect.
            if(messageItem.direction == 0
                    && isConference(context, subject, messageItem)) {
                messageItem.isConference = true;
            } else {
                messageItem.isConference = false;
            }
        }

        String smsDeliveryErrorCode = c
                .getString(33);
        if (!TextUtils.isEmpty(smsDeliveryErrorCode)) {
            messageItem.deliveryErrorCode = smsDeliveryErrorCode;
        }

        String avgFromLocation = c.getString(31);
        if (!TextUtils.isEmpty(avgFromLocation)) {
            messageItem.fromLocation = avgFromLocation;
        }

        String avgtoLocation = c.getString(32);
        if (!TextUtils.isEmpty(avgtoLocation)) {
            messageItem.toLocation = avgtoLocation;
        }

        String messageStatus = c.getString(37);
        if (!TextUtils.isEmpty(messageStatus)) {
            messageItem.messageStatus = messageStatus;
        }
        // Unlike the base reader, this assignment is unconditional, so a null column replaces any
        // value set earlier.
        messageItem.toPhone = c.getString(10);
        //to number's name
        String toName = c.getString(11);
        if (!TextUtils.isEmpty(toName)) {
            messageItem.toName = toName;
        }
        //from number's name
        String fromName = c.getString(9);
        if (!TextUtils.isEmpty(fromName)) {
            messageItem.fromName = fromName;
        }
        messageItem.draftToPhone = c.getString(34);
        messageItem.draftFromPhone = c.getString(35);

        messageItem.syncStatus = c.getInt(13);

        messageItem.oriNumber = c.getString(23);
        messageItem.duration = c.getInt(38);
        // A zero in column 38 falls back to column 6. For example, values 0 and 45 give a duration
        // of 45, while any nonzero value in column 38 is kept.
        if(messageItem.duration == 0) {
            messageItem.duration = c.getInt(6);
        }
        // When the context is a Messages instance and the type is SMS or PAGER, the cursor must
        // contain a column named readStatus. In every other case position 12 is used.
        if(context instanceof Messages &&
                (MessagePOJO.MessageType.SMS.equals(messageItem.messageType)
                || MessagePOJO.MessageType.PAGER.equals(messageItem.messageType))) {
            // read status is looked up by column name "readStatus"
            messageItem.readStatus = c.getInt(c.getColumnIndex("readStatus"));
        } else {
            messageItem.readStatus = c.getInt(12);
        }

        messageItem.locallyDeleted = c.getInt(15);

        messageItem.fileExtension = c.getString(5);

        messageItem.availability = c.getInt(24);
        messageItem.restErrorCode = c.getInt(36);

        messageItem.transcriptionText = c.getString(43);
        messageItem.transcriptionSyncStatus =
                c.getInt(44);
        String transcriptionStatus =
                c.getString(46);
        // Enum.valueOf throws IllegalArgumentException for a name with no matching constant and
        // NullPointerException for null, so column 46 must hold an exact constant name.
        messageItem.transcriptionStatus =
                RCMDataStore.TranscriptionStatusEnum.valueOf(transcriptionStatus);

        return messageItem;
    }

    /**
     * Finds a dial-in heading and a participant heading in the subject and fails if either is
     * missing or if they are out of order. Each line between them yields at most one number and
     * one location word, and only numbers of 7 or more digits are kept. The result is true only
     * when that list is non-empty and an access code of 1 to 20 digits follows the participant
     * heading.
     */
    private static boolean isConference(Context context, String subject, MessageItem item) {
        boolean result = true;
        ConferenceMatchResult dialInNumberMatchResult = conferenceMatch(context, subject,
                CONFERENCE_DIAL_IN_NAME_ARRAYS);
        ConferenceMatchResult participantMatchResult = conferenceMatch(context, subject,
                CONFERENCE_PARTICIPANT_NAME_ARRAYS);
        if(dialInNumberMatchResult == null || participantMatchResult == null) {
            return false;
        }
        // Numbers start right after the heading text. For example, a heading found at index 10
        // with length 15 gives a start of 25.
        int dialInNumberStartIndex = dialInNumberMatchResult.startIndex
                + dialInNumberMatchResult.title.length();
        int participantStartIndex = participantMatchResult.startIndex;
        // The list is created before the order check, so a rejected item can still carry an empty
        // conferenceList.
        item.conferenceList = new ArrayList<String>();
        if (dialInNumberStartIndex > participantStartIndex) {
            return false;
        }

        // extract dial-in numbers and their locations
        String numberSubject = subject.substring(dialInNumberStartIndex, participantStartIndex);
        // Drops leading characters up to the first ASCII letter or digit. A result of -1, meaning
        // none was found, keeps the whole block.
        int index = getFristIndex(numberSubject);
        numberSubject = numberSubject.substring((index == -1 ? 0 : index));
        String[] items = numberSubject.split("\n");
        String number = null;
        String location = null;
        for (int i = 0, length = items.length; i < length; i++) {
            // Takes the first run of digits joined by spaces, hyphens or parentheses. For example,
            // "(650) 555-1234" matches "650) 555-1234", and stripping the separators leaves
            // "6505551234".
            Matcher n = Pattern.compile("(\\d+(\\) | \\(|\\)| |-|\\(|\\d)?)+")
                    .matcher(items[i]);
            number = null;
            location = null;
            if (n.find()) {
                number = n.group().replaceAll("(\\)|\\(| |-)", "");
                if(BUILD.TRACES_TO_LOGCAT_ENABLED){
                    MktLog.e(TAG, "number:" + number);
                }
            }
            // The language is read for each line. In French the location pattern also accepts dots
            // and hyphens between letters, so "Saint-Denis" stays whole, while other languages
            // keep only the first word, "Saint".
            Language currentLanguage = I18nResources.getResources().getCurrentLanguage();
            String currentLanguageName = currentLanguage.getLocale().getLanguage();
            String frenchLanguage = Locale.FRENCH.getLanguage();
            boolean isFrench = frenchLanguage.equals(currentLanguageName);
            Matcher nl = Pattern.compile(
                    isFrench
                            ? "([A-Za-z]+[.-]*)+"
                            : "[A-Za-z]+")
                    .matcher(items[i]);
            if (nl.find()) {
                // The French replacement does not strip hyphens, so hyphenated place names keep
                // them.
                location = nl.group().replaceAll(
                        isFrench
                                ? "(\\)|\\(| |)"
                                : "(\\)|\\(| |-)",
                        "");
                if(BUILD.TRACES_TO_LOGCAT_ENABLED){
                    MktLog.e(TAG, "number:" + location);
                }
            }
            // Lines with fewer than 7 digits are skipped, so "555-12", which strips to "55512",
            // adds nothing. A kept entry is the location, two spaces, then the parser's
            // localCanonical form, or just the number when no location was found.
            if (!TextUtils.isEmpty(number) && number.length() >= 7) {
                if (!TextUtils.isEmpty(location)) {
                    item.conferenceList.add(location + "  "
                            + PhoneUtils.getParser().parse(number.trim()).localCanonical);
                } else {
                    item.conferenceList.add(PhoneUtils.getParser().parse(number.trim()).localCanonical);
                }
            }

        }
        if (item.conferenceList.size() == 0) {
            result = false;
        } else {
            // extract the access code
            String accessSubject = subject.substring(participantStartIndex);
            // This pattern uses * instead of ?, so a run may continue through several separator
            // tokens. The display form keeps those separators, while conferenceCode removes them.
            Matcher n = Pattern
                    .compile("(\\d+(\\) | \\(|\\)| |-|\\(|\\d)*)+")
                    .matcher(accessSubject);
            String displayAccess = null;
            String access = null;
            if (n.find()) {
                displayAccess = n.group();
                access = displayAccess.replaceAll("(\\)|\\(| |-)", "");
                if(BUILD.TRACES_TO_LOGCAT_ENABLED){
                    MktLog.e(TAG, "displayAccess:" + displayAccess + "; access:" + access);
                }
            }
            // A missing code, or one longer than 20 digits, makes the whole result false even
            // though conferenceList has already been filled.
            if(access == null || access.length() < 1 || access.length() > 20) {
                result = false;
            } else {
                item.conferenceDisplayCode = displayAccess;
                item.conferenceCode = access;
            }
        }
        return result;
    }

    /**
     * Returns the match from the first array in matchSource that yields one, or null when none do.
     */
    private static ConferenceMatchResult conferenceMatch(Context context, String subject, int[] matchSource) {
        ConferenceMatchResult result = null;
        for(int i = 0; i < matchSource.length; i++) {
            result = matchInAllSupportedLanguages(context, subject, matchSource[i]);
            if(result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first array entry, in array order, that occurs in the subject as a
     * case-sensitive substring, together with the index of its first occurrence. It returns null
     * for an empty array or when nothing matches.
     */
    private static ConferenceMatchResult matchInAllSupportedLanguages(Context context, String subject, int strArrayId) {
        ConferenceMatchResult result = null;
        String[] constantStrArray = context.getResources().getStringArray(strArrayId);
        if(constantStrArray == null || constantStrArray.length <= 0) {
            return result;
        }
        for (int m = 0; m < constantStrArray.length; m++) {
            if (subject.contains(constantStrArray[m])) {
                result = new ConferenceMatchResult();
                result.title = constantStrArray[m];
                result.isMatch = true;
                result.startIndex = subject.indexOf(constantStrArray[m]);
                break;
            }
        }
        return result;
    }

    /**
     * startIndex is where title begins in the subject. Callers add title.length() to it to find
     * the text that follows the heading.
     */
    private static class ConferenceMatchResult{
        boolean isMatch;
        int startIndex;
        String title;
    }
    /**
     * Returns the index of the first ASCII letter or digit in the text, or -1 when it has none.
     */
    private static int getFristIndex(String number) {
        Pattern p = Pattern.compile("[a-zA-Z0-9]");
        Matcher m = p.matcher(number);
        if (m.find()) {
            return number.indexOf(m.group());
        }
        return -1;
    }

    /**
     * Fills the identity, type, addressing and status fields from fixed columns. conversationId is
     * set only when column 29 is not -1, and optional text fields only when non-empty, so absent
     * values keep MessageItem defaults.
     */
    public static final MessageItem readMessageItem(Cursor c) {
        final MessageItem item = new MessageItem();
        item._id = c.getLong(0);

        item.msgId = c.getLong(2);
        // Column 3 holds the ordinal that findByOrdinal maps back to a MessageType.
        item.messageType = MessagePOJO.MessageType
                .findByOrdinal(c.getInt(3));
        item.displayName = c.getString(22);

        String messageStatus = c.getString(37);
        if (!TextUtils.isEmpty(messageStatus)) {
            item.messageStatus = messageStatus;
        }
        long convId = c.getLong(29);
        if (convId != -1) {
            item.conversationId = convId;
        }

        String fromPhoneNorNumber = c.getString(18);
        if (!TextUtils.isEmpty(fromPhoneNorNumber)) {
            item.fromPhoneNormalizedNumber = fromPhoneNorNumber;
        }
        item.readStatus = c.getInt(12);
        item.timeInMillis = c.getLong(7);
        // dateTime wraps the same millisecond value that timeInMillis holds.
        item.dateTime = new Date(item.timeInMillis);
        String toPhone = c.getString(10);
        if(toPhone != null && !TextUtils.isEmpty(toPhone))
            item.toPhone = toPhone;
        String fromPhone = c.getString(8);
        if (!TextUtils.isEmpty(fromPhone)) {
            item.fromPhone = fromPhone;
        }
        item.pagerToDepartment = c
                .getInt(30) > 0;
        String fromExtPhone = c
                .getString(26);
        if (!TextUtils.isEmpty(fromExtPhone)) {
            item.fromExtPhone = fromExtPhone;
        }
        String toExtPhone = c.getString(27);
        if (!TextUtils.isEmpty(toExtPhone)) {
            item.toExtPhone = toExtPhone;
        }
        item.direction = c.getInt(25);
        item.sendStatus = c.getInt(40);

        // Only a positive flag counts as valid. The -1 value that readSyncBind later resolves
        // reads as false here.
        item.isValidNumber = c.getLong(17) > 0 ;
        item.groupType = c.getInt(42);
        return item;
    }

    /**
     * Start an asynchronous query for list of messages
     */
    public static void startAsyncMsgListQuery(final AsyncQueryHandler handler, final int token,
            final int listMode) {
    	
        // Any not-yet-started operation with the same token is cancelled first, so a quick change
        // of mode leaves only the latest query running for that token.
        MktLog.i(TAG, "startAsyncMsgListQuery(AsyncQueryHandler, int, int): listMode = " + listMode);

        // cancel previous operation
        handler.cancelOperation(token);

        // start query accordingly
        String query_selection = null;
        String query_sort_order = null;
        Uri uri = null;

        // Modes 11, 12 and any other value query a named message URI with no selection and no sort
        // order. Modes 13 and 14 query the current mailbox's messages table for MsgType 1 or 2
        // respectively, newest first.
        switch (listMode) {
            case 11:
                uri = UriHelper.getMessageUri("query_all_message");
                break;
            case 12:
                uri = UriHelper.getMessageUri("query_text_messages");
                break;
            case 13:
                uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings()
                        .getCurrentMailboxId());
                // A row passes when locally_deleted is 0 with RCM_REST_API at 0, or when
                // REST_availability is 0 with RCM_REST_API nonzero.
                query_selection = "MsgType=1 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
                query_sort_order = "CreateDate DESC";

                break;
            case 14:
                uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings()
                        .getCurrentMailboxId());
                query_selection = "MsgType=2 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
                query_sort_order = "CreateDate DESC";

                break;

            default:
                uri = UriHelper.getMessageUri("query_all_message");
                break;
        }

        if (uri != null) {
            handler.startQuery(token, null, uri,
                    MessagesProjection.SUMMARY_PROJECTION,
                    query_selection, null, query_sort_order);
        }
    }

    /**
     * Start an asynchronous query for search content
     */
    static void startAsyncMsgListQuery(final AsyncQueryHandler handler, final int token,
            final int listMode, final String searchContent) {
        // Unlike the overload above, this one does not cancel an earlier operation with the same
        // token before starting.
        MktLog.i(TAG, "startMsgListQuery(AsyncQueryHandler, int, int, String): listMode = "
                + listMode);

        // includeSnippet is true here, which changes the mode 11 clauses built by the analyzer.
        SearchContentAnalyzer analyzer = new SearchContentAnalyzer(searchContent, listMode, true);

        // start query accordingly
        String query_selection = analyzer.getSelection();
        String[] selectionArgs = analyzer.getSelectionArgs();
        String query_sort_order = null;
        Uri uri = null;

        // Every mode except 12 queries the current mailbox's messages table. Type and deletion
        // filtering come entirely from the analyzer's selection.
        switch (listMode) {
            case 11:
                uri = UriHelper.getUri("messages",
                        CurrentUserSettings.getSettings().getCurrentMailboxId());
                break;
            case 12:
                uri = UriHelper.getMessageUri("query_text_messages");
                break;
            case 13:
                uri = UriHelper.getUri("messages",
                        CurrentUserSettings.getSettings().getCurrentMailboxId());
                break;
            case 14:
                uri = UriHelper.getUri("messages",
                        CurrentUserSettings.getSettings().getCurrentMailboxId());
                break;

            default:
                uri = UriHelper.getUri("messages",
                        CurrentUserSettings.getSettings().getCurrentMailboxId());
                break;
        }
        query_sort_order = "CreateDate DESC";

        handler.startQuery(token, null, uri,
                MessagesProjection.SUMMARY_PROJECTION,
                query_selection, selectionArgs, query_sort_order);

    }

    /**
     * Start querying for list of messages
     */
    public static Cursor startMsgListQuery(final Context context, final int listMode,
            final String searchContent) {
        // Synchronous counterpart that builds its selection with includeSnippet set to false.
        MktLog.i(TAG, "startMsgListQuery(): listMode = " + listMode);

        SearchContentAnalyzer analyzer = new SearchContentAnalyzer(searchContent, listMode, false);

        // start query accordingly
        String query_selection = analyzer.getSelection();
        String[] selectionArgs = analyzer.getSelectionArgs();
        Uri uri = null;

        // The URI mapping matches the first async overload, but the selection comes from the
        // analyzer and the sort is always CreateDate DESC.
        switch (listMode) {
            case 11:
                uri = UriHelper.getMessageUri("query_all_message");
                break;

            case 12:
                uri = UriHelper.getMessageUri("query_text_messages");
                break;

            case 13:
                uri = UriHelper.getUri("messages",
                        CurrentUserSettings.getSettings().getCurrentMailboxId());
                break;
            case 14:
                uri = UriHelper.getUri("messages",
                        CurrentUserSettings.getSettings().getCurrentMailboxId());
                break;
            default:
                uri = UriHelper.getMessageUri("query_all_message");
                break;
        }

        // Blocks until the content resolver answers. The caller owns the returned cursor and must
        // close it.
        return context.getContentResolver().query(uri,
                MessagesProjection.SUMMARY_PROJECTION,
                query_selection, selectionArgs, "CreateDate DESC");

    }

    /**
     * Selects rows of the current mailbox where either sync_status or
     * REST_transcription_sync_status equals 1, newest first, returning only the message id and the
     * transcription content URI.
     */
    public static Cursor getLoadingMessages(final Context context) {
        String query_selection = "( sync_status = ? OR REST_transcription_sync_status = ?)";
        String[] selectionArgs = {String.valueOf(1),String.valueOf(1)};
        Uri uri = UriHelper.getUri("messages", CurrentUserSettings.getSettings()
                .getCurrentMailboxId());
        return context.getContentResolver().query(uri,
                new String[] {"MsgID", "REST_transcription_content_uri"},
                query_selection, selectionArgs, "CreateDate DESC");
    }

    /**
     * Helper class that builds the selection and its arguments from the search
     * content, based on listMode. "unknown" and "blocked" search for messages
     * without a number.
     */
    static class SearchContentAnalyzer {
        /**
         * Decides which clause templates are used. Values other than 11 to 14 match no case in
         * either builder.
         */
        private int listMode;
        private String mSelection = null;
        private String[] mSelectionArgs = null;

        /**
         * Both fields are filled by the time construction ends. Empty input, or input made only of
         * separators, goes to processEmptySearchContent, and anything else goes through
         * analyzeSearchContents.
         */
        SearchContentAnalyzer(String searchContent, int listMode, boolean includeSnippet) {
            this.listMode = listMode;

            if (TextUtils.isEmpty(searchContent)) {
                processEmptySearchContent(includeSnippet);
            } else {
                String[] searchCont = splitSearchContent(searchContent);
                // Pattern.split drops trailing empty strings, so input such as ", " splits to an
                // empty array and is treated like an empty search.
                if (searchCont == null || searchCont.length == 0) {
                    processEmptySearchContent(includeSnippet);
                } else {
                    analyzeSearchContents(searchCont, includeSnippet);
                }
            }
        }

        /**
         * Splits on runs of punctuation, marks, separators, symbols and control characters. For
         * example, "john smith" gives ["john", "smith"]. A leading separator yields an empty first
         * word, whose LIKE clauses match any non-null value.
         */
        String[] splitSearchContent(String searchContent) {
            String[] searchCont = null;
            if (TextUtils.isEmpty(searchContent)) {
                return searchCont;
            }
            // punctuation, marks, separators, symbols and control characters
            String regEx = "[\\p{P}\\p{M}\\p{Z}\\p{S}\\p{C}]+";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(searchContent);
            // Without any separator the whole input is kept as a single word.
            if (!m.find()) {
                searchCont = new String[1];
                searchCont[0] = searchContent;
            } else {
                // split search content that contains several words
                searchCont = p.split(searchContent);
            }

            return searchCont;
        }

        /**
         * Each word becomes one parenthesized clause, and the clauses are joined with AND, so
         * every word must match. appendArgsCount must equal the number of ? in the chosen clause.
         * For example, "john 650" in mode 14 gives two two-placeholder clauses with arguments
         * [john, john, 650, 650].
         */
        void analyzeSearchContents(String[] searchContents, boolean includeSnippet) {
            int appendArgsCount = 0; // number of selection args for each word

            StringBuilder selection = new StringBuilder();
            ArrayList<String> selectionArgsList = new ArrayList<String>();
            String split_selection = null;
            for (int i = 0; i < searchContents.length; i++) {
                String search = searchContents[i];

                // The words "unknown" and "blocked" switch to a clause that selects rows whose
                // normalized number is null or empty. That clause takes no arguments.
                boolean isunknow = isUnknown(search);

                split_selection = null;
                switch (listMode) {
                    case 11:
                        // With includeSnippet, both forms are limited to types 1 and 2 when
                        // matching a word, and the availability filter is appended to both forms.
                        if (includeSnippet) {
                            appendArgsCount = isunknow ? 0 : 3;
                            split_selection = isunknow ? "(FromPhone_normalizedNumber IS NULL OR FromPhone_normalizedNumber='') AND MsgType IN (1,2) AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))"
                                    : "(display_name LIKE '%' || ? || '%' OR REST_transcription_text LIKE '%' || ? || '%' OR FromPhone_normalizedNumber LIKE '%' || ? || '%' ) AND MsgType IN (1,2)";
                            split_selection = split_selection
                                    + " AND ((RCM_REST_API=0 AND locally_deleted=0) OR (RCM_REST_API=1 AND REST_availability=0))";
                        } else {
                            // Without includeSnippet, the four LIKE tests are OR'ed and only the
                            // subject test is limited by MsgType. The word form also carries no
                            // deletion filter.
                            appendArgsCount = isunknow ? 0 : 4;
                            split_selection = isunknow ? "(FromPhone_normalizedNumber IS NULL OR FromPhone_normalizedNumber='') AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))"
                                    : "display_name LIKE '%' || ? || '%' OR REST_transcription_text LIKE '%' || ? || '%' OR FromPhone_normalizedNumber LIKE '%' || ? || '%' OR (REST_subject LIKE '%' || ? || '%' AND MsgType IN (10,20,1))";
                        }

                        break;
                    case 12:
                        appendArgsCount = isunknow ? 0 : 3;
                        // Mode 12 matches name, number and subject with no type filter in the word
                        // form. The unknown form requires types 10 or 20 and REST_availability of
                        // 0.
                        split_selection = isunknow ? "(FromPhone_normalizedNumber IS NULL OR FromPhone_normalizedNumber='') AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 )) AND MsgType IN (10,20) AND REST_availability=0"
                                : "display_name LIKE '%' || ? || '%' OR FromPhone_normalizedNumber LIKE '%' || ? || '%' OR REST_subject LIKE '%' || ? || '%'";
                        break;
                    case 13:
                        appendArgsCount = isunknow ? 0 : 3;
                        // Mode 13 matches name, transcription and number, always limited to
                        // MsgType 1 and non-deleted rows.
                        split_selection = isunknow ? "(FromPhone_normalizedNumber IS NULL OR FromPhone_normalizedNumber='') AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 )) AND MsgType=1"
                                : "(display_name LIKE '%' || ? || '%' OR REST_transcription_text LIKE '%' || ? || '%' OR FromPhone_normalizedNumber LIKE '%' || ? || '%' ) AND MsgType=1 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
                        break;
                    case 14:
                        appendArgsCount = isunknow ? 0 : 2;
                        // Mode 14 matches only name and number, limited to MsgType 2 and
                        // non-deleted rows.
                        split_selection = isunknow ? "(FromPhone_normalizedNumber IS NULL OR FromPhone_normalizedNumber='') AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 )) AND MsgType=2"
                                : "(display_name LIKE '%' || ? || '%' OR FromPhone_normalizedNumber LIKE '%' || ? || '%' ) AND MsgType=2 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
                        break;
                }

                // The outer parentheses keep each word's OR terms from binding across the AND
                // join.
                split_selection = "(" + split_selection + ")";

                selection.append(split_selection); // append the split selection

                for (int j = 0; j < appendArgsCount; j++) {
                    selectionArgsList.add(search);
                }

                // if have more search String[], need to add "AND" keyword at
                // the end of selection String.
                if (i < searchContents.length - 1) {
                    selection.append(" AND ");
                }
            }
            mSelection = selection.toString();
            // Copies the collected arguments in placeholder order, so they line up with the ?
            // marks in mSelection.
            mSelectionArgs = new String[selectionArgsList.size()];
            mSelectionArgs = selectionArgsList.toArray(mSelectionArgs);

        }

        /**
         * Selection arguments stay null in every case. Mode 11 with includeSnippet filters to
         * types 1 and 2, while mode 11 without it and mode 12 leave the selection null, so every
         * row of the URI is returned. Modes 13 and 14 filter to a single type.
         */
        void processEmptySearchContent(boolean includeSnippet) {
            switch (listMode) {
                case 11:
                    if (includeSnippet) {
                        mSelection = "(MsgType=1 OR MsgType=2) AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
                    } else {
                        // selection stays null
                    }

                    break;
                case 12:
                    // selection stays null
                    break;
                case 13:
                    mSelection = "MsgType=1 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
                    break;
                case 14:
                    mSelection = "MsgType=2 AND ((locally_deleted=0 AND RCM_REST_API= 0 ) OR (REST_availability=0 AND RCM_REST_API <> 0 ))";
                    break;

            }
        }

        /**
         * Compares the whole word, ignoring case, so "Unknown" matches but "unknowns" does not.
         */
        private boolean isUnknown(String search) {
            return search.equalsIgnoreCase("unknown") || search.equalsIgnoreCase("blocked");
        }

        /**
         * Returns null when processEmptySearchContent set no selection.
         */
        public String getSelection() {
            return mSelection;
        }

        /**
         * Returns null for an empty search, and an array, possibly empty, after
         * analyzeSearchContents.
         */
        public String[] getSelectionArgs() {
            return mSelectionArgs;
        }

    }
}
