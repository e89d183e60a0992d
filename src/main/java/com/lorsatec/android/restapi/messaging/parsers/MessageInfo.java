/*
 * Parses one message object from a JsonReader into public fields and turns those fields into
 * ContentValues rows for local storage. parse fills the fields, using nested CallerInfo objects
 * for sender and recipients and MessageAttachmentInfo objects for attachments.
 * fillMessageContentValues then maps the string attributes to stored ints, converts ISO 8601 times
 * to milliseconds and resolves the recipients and a display name. Inside it, processRecipients
 * must run before setDisplayName, because it sets isGroup and processedTo, and setDisplayName
 * reads phone and extension values already placed in the ContentValues.
 * fillRecipientsContentValues and getTranscriptionContentValue build separate rows: one per
 * recipient, and one holding only the transcription state.
 */
package com.lorsatec.android.restapi.messaging.parsers;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.CallerInfo;
import com.lorsatec.android.restapi.common.RestUtils;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.Cont;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.provider.RCMDataStore;
import com.ixlevan.android.provider.RCMProviderHelper;
import com.ixlevan.android.utils.PhoneUtils;
import com.ringcentralapp.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * A message record of {@link com.lorsatec.android.restapi.messaging.parsers.MessageSyncResponse}.
 *
 * Only the json attributes listed below are parsed, all others are skipped.
 */
public class MessageInfo {

    /**
     * Message id. fillRecipientsContentValues adds no rows while it is null, because each row
     * links back to it.
     */
    public Long id = null;
    public String uri = null;

    public String type = null;// Stored as int

    public String direction = null;// Stored as int

    public String messageStatus = null;

    public String readStatus = null;// Stored as int

    public String availability = null;// Stored as int

    public List<CallerInfo> to = null;
    public CallerInfo from = null;

    public String creationTime = null; // original ISO8601 string. calculated long timestamp is stored
    public String lastModifiedTime = null; // original ISO8601 string. calculated long timestamp is stored

    /**
     * Null until an "attachments" array is read. The array may hold any number of attachments of
     * either type.
     */
    public List<MessageAttachmentInfo> attachments = null;

    // if not specified, id do not store those attributes

    public Long conversationId = null;

    public String deliveryErrorCode = null;

    public Integer faxPageCount = null;

    public String faxResolution = null;

    public String priority = null;

    public String smsDeliveryTime = null;

    // number of sending attempts
    public Integer smsSendingAttemptsCount=0;

    public String subject = null;

    public Boolean pgToDepartment = null; // paging group specific
    public Boolean isGroup = false;// set when the message is stored as a group message
    /**
     * Stays NotAvailable when "vmTranscriptionStatus" is missing, empty or not an enum constant
     * name. Its name() is always written to REST_transcription_status.
     */
    public RCMDataStore.TranscriptionStatusEnum vmtStatus = RCMDataStore.TranscriptionStatusEnum.NotAvailable;
    /**
     * Copy of to, rebuilt by processRecipients on each fillMessageContentValues call: reordered,
     * with the current account and duplicate extensions removed. The to list itself is left
     * unchanged.
     */
    public ArrayList<CallerInfo> processedTo = null;

    /**
     * Expects the reader to be positioned at the start of a message object and consumes through
     * its closing brace, so a caller looping over an array can read the next element straight
     * after. Unknown names are passed to skipValue, so nested values of unlisted attributes don't
     * break the loop. A repeated "to" or "attachments" replaces the earlier list rather than
     * appending to it.
     */
    public MessageInfo parse(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                id = reader.nextLong();
            } else if (name.equals("uri")) {
                uri = reader.nextString();
            } else if (name.equals("type")) {
                type = reader.nextString();
            } else if (name.equals("direction")) {
                direction = reader.nextString();
            } else if (name.equals("from")) {
                from = new CallerInfo().parse(reader);
            } else if (name.equals("to")) {
                to = new ArrayList<CallerInfo>();
                reader.beginArray();
                while (reader.hasNext()) {
                    to.add(new CallerInfo().parse(reader));
                }
                reader.endArray();
            } else if (name.equals("creationTime")) {
                creationTime = reader.nextString();
            } else if (name.equals("lastModifiedTime")) {
                lastModifiedTime = reader.nextString();
            } else if (name.equals("messageStatus")) {
                messageStatus = reader.nextString();
            } else if (name.equals("readStatus")) {
                readStatus = reader.nextString();
            } else if (name.equals("availability")) {
                availability = reader.nextString();
            } else if (name.equals("attachments")) {
                attachments = new ArrayList<MessageAttachmentInfo>();
                reader.beginArray();
                while (reader.hasNext()) {
                    attachments.add(new MessageAttachmentInfo().parse(reader));
                }
                reader.endArray();
            } else if (name.equals("conversationId")) {
                conversationId = reader.nextLong();
            } else if (name.equals("deliveryErrorCode")) {
                deliveryErrorCode = reader.nextString();
            } else if (name.equals("faxPageCount")) {
                faxPageCount = reader.nextInt();
            } else if (name.equals("faxResolution")) {
                faxResolution = reader.nextString();
            } else if (name.equals("priority")) {
                priority = reader.nextString();
            } else if (name.equals("smsDeliveryTime")) {
                smsDeliveryTime = reader.nextString();
            } else if (name.equals("smsSendingAttemptsCount")) {
                smsSendingAttemptsCount = reader.nextInt();
            } else if (name.equals("subject")) {
                subject = reader.nextString();
            } else if (name.equals("pgToDepartment")) {
                pgToDepartment = reader.nextBoolean();
            } else if (name.equals("vmTranscriptionStatus")) {
                String status = reader.nextString();
                // An empty status keeps the default. valueOf needs an exact constant name; any
                // other string throws IllegalArgumentException, which is logged and leaves
                // vmtStatus unchanged.
                if (!TextUtils.isEmpty(status)){
                    try {
                        vmtStatus = RCMDataStore.TranscriptionStatusEnum.valueOf(status);
                    } catch (IllegalArgumentException e){
                        MktLog.e("[RC]MessageInfo", "Wrong vmTranscriptionStatus value. Value: " + status ,e);
                    }
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return this;
    }

    /**
     * Builds the message row. Each attribute is added only when set, so an absent json attribute
     * leaves its column out rather than writing null. Recipient handling runs before the display
     * name step because setDisplayName reads FromPhone, ToPhone and the extension columns already
     * put here, and it is skipped according to the isGroup flag that processRecipients sets.
     */
    public ContentValues fillMessageContentValues() {
        ContentValues cvc = new ContentValues();
        // always associate message with REST api data marker
        cvc.put("RCM_REST_API", 1);
        // Every row is tagged with the mailbox that is current at call time, not with a value read
        // from the json.
        cvc.put("mailboxId", CurrentUserSettings.getSettings().getCurrentMailboxId());

        if (this.id != null)
            cvc.put("MsgID", this.id);
        if (this.uri != null)
            cvc.put("REST_uri", this.uri);// uri to message
        // int type
        if (this.type != null) {
            cvc.put("MsgType", type2int(this.type));
        }
        // int direction
        if (this.direction != null) {
            cvc.put("REST_direction",direction2int(this.direction));
        }

        if (this.from != null) {
            if (this.from.phoneNumber != null) {
                // Stores the numRaw value produced by the PhoneUtils parser, not the string as
                // received.
                cvc.put("FromPhone",PhoneUtils.getParser().parse(this.from.phoneNumber).numRaw);
            }
            if (this.from.extensionNumber != null) {
                cvc.put("REST_from_extensionNumber",this.from.extensionNumber);
            }
            if (this.from.location != null) {
                cvc.put("REST_from_location",this.from.location);
            }
            if (this.from.name != null) {
                cvc.put("FromName",this.from.name);
            }
        }
        // With no recipients, processRecipients is skipped: isGroup keeps its previous value
        // (false for a fresh object) and no To columns are set.
        if (this.to != null && !this.to.isEmpty()) {
            processRecipients(cvc);
        }
        if (!TextUtils.isEmpty(creationTime)) {
            // A conversion result of 0 is treated as unusable, and the column is left out.
            long timestamp = RestUtils.iso8601TimeToMilliseconds(creationTime);
            if (timestamp != 0) {
                cvc.put("CreateDate", timestamp);
            }
        }
        if (!TextUtils.isEmpty(lastModifiedTime)) {
            long timestamp = RestUtils.iso8601TimeToMilliseconds(lastModifiedTime);
            if (timestamp != 0) {
                cvc.put("REST_lastModifiedTime", timestamp);
            }
        }
        if (this.messageStatus != null) {
           cvc.put("REST_messageStatus", this.messageStatus);
        }
        // int
        if (this.readStatus != null) {
           cvc.put("Status", readStatus2int(this.readStatus));
        }
        // int
        if (this.availability != null) {
           cvc.put("REST_availability", availability2int(this.availability));
        }

        // Each attachment is matched by type. When several share a type, the later one overwrites
        // the same keys. An attachment without a "type" attribute has a null type, matches neither
        // branch and is ignored.
        if (this.attachments != null && !this.attachments.isEmpty()) {
            for (MessageAttachmentInfo ai : this.attachments) {
                // fill values based on attachment type

                if(MessageAttachmentInfo.Type.Other.equals(ai.type)) {
                    if (ai.id != null)
                        cvc.put("REST_attachment_id", ai.id);
                    if (ai.uri != null)
                        cvc.put("REST_attachment_uri", ai.uri);
                    if (ai.contentType != null)
                        cvc.put("REST_attachment_contentType", ai.contentType);
                    if (ai.vmDuration != null)
                        cvc.put("Duration", ai.vmDuration);
                }else if (MessageAttachmentInfo.Type.AudioTranscription.equals(ai.type)){
                    // A transcription is recorded only when it has both an id and a non-empty uri.
                    // If either is missing, both columns stay unset.
                    if ((ai.id != null) && !TextUtils.isEmpty(ai.uri)){
                        cvc.put("REST_transcription_id", ai.id);
                        cvc.put("REST_transcription_content_uri", ai.uri);
                    }
                }
            }
        }

        if (this.conversationId != null) {
            cvc.put("REST_conversationId", conversationId);
        }
        if (this.deliveryErrorCode != null) {
            cvc.put("REST_deliveryErrorCode", deliveryErrorCode);
        }
        if (this.faxPageCount != null) {
            cvc.put("REST_faxPageCount", faxPageCount);
        }
        if (this.faxResolution != null) {
            cvc.put("REST_faxResolution", faxResolution);
        }
        if (this.priority != null) {
            cvc.put("REST_priority", priority);
        }
        if (!TextUtils.isEmpty(smsDeliveryTime)) {
            long timestamp = RestUtils.iso8601TimeToMilliseconds(smsDeliveryTime);
            if (timestamp != 0) {
                cvc.put("REST_lastModifiedTime", timestamp);
            }
        }
        // The field starts at 0 and parse assigns a plain int, so this column is written even when
        // the json lacks the attribute.
        if (this.smsSendingAttemptsCount != null) {
            cvc.put("REST_smsSendingAttemptsCount", smsSendingAttemptsCount);
        }
        // 4-byte characters are replaced with a space before storing
        if (this.subject != null) {
            // The stripped text is also written back into the field, so the object keeps the
            // cleaned subject afterwards.
            subject = remove4bytesCharacters(subject);
            cvc.put("REST_subject", subject);
        }
        // int
        if (this.pgToDepartment != null) {
            cvc.put("REST_pgToDepartment", pgToDepartment ? 1 : 0);
        }
        // Group rows already got their display name from the list form of fillToContentValues, so
        // the contact lookup runs only for single-party messages.
        if (!isGroup){
            setDisplayName(cvc);
        }
        cvc.put("REST_transcription_status", vmtStatus.name());

        return cvc;
    }

    /**
     * Encodes with the default charset (UTF-8 on Android) and scans for -16, the byte 0xF0 that
     * starts a four-byte UTF-8 sequence. At the first match it keeps the bytes before it, adds one
     * space, drops that byte and the three after it, rebuilds the string and recurses on the
     * result. With no match, the string is returned as is. Example: "a😀b" is the bytes 61 F0 9F 98
     * 80 62, which become 61 20 62, giving "a b".
     */
    private String remove4bytesCharacters(String str){
        byte[] bytes = str.getBytes();
        byte start = -16;

        for (int idx=0; idx<bytes.length; idx++){
            if (bytes[idx]==start){
                byte[] left = Arrays.copyOfRange(bytes, 0, idx);
                left = ArrayUtils.addAll(left, " ".getBytes());
                byte[] newBytes = Arrays.copyOfRange(bytes, idx + 4, bytes.length);
                newBytes = ArrayUtils.addAll(left, newBytes);
                str = new String(newBytes);

                str = remove4bytesCharacters(str);
                break;
            }

        }
        return str;
    }

    /**
     * Puts the single recipient's parsed phone number, extension, location and name into the To
     * columns. Each value is added only when it is non-null.
     */
    private void fillToContentValues(ContentValues cvc, CallerInfo firstTo) {
        if (firstTo.phoneNumber != null) {
            cvc.put("ToPhone",
                    PhoneUtils.getParser().parse(firstTo.phoneNumber).numRaw);
        }
        if (firstTo.extensionNumber != null) {
            cvc.put("REST_to_extensionNumber",
                    firstTo.extensionNumber);
        }
        if (firstTo.location != null) {
            cvc.put("REST_to_location",
                    firstTo.location);
        }
        if (firstTo.name != null) {
            cvc.put("ToName",
                    firstTo.name);
        }
    }

    /**
     * Works on a copy of to so that the original list stays intact for
     * fillRecipientsContentValues. Example without paging, where Me holds the current account's
     * extension: to [A, B, Me] is rotated to [Me, A, B], then Me is removed, leaving [A, B], so
     * the row is a group. to [Me, X] becomes [X, Me], then [X], a single-recipient row for X.
     */
    private void processRecipients(ContentValues cvc) {
        processedTo = new ArrayList<CallerInfo>();
        processedTo.addAll(to);

        // move the last recipient to the front
        if(this.to.size() > 1) {
            CallerInfo callerinfo = processedTo.remove(processedTo.size()-1);
            processedTo.add(0, callerinfo);
        }

        // A paging message is always stored as a group, even when only one recipient is left after
        // the filtering below.
        if(pgToDepartment != null && pgToDepartment){
            // exclude current account as a recipient if there are more possible recipients
            if (processedTo.size() > 1) {
                // The search runs from the end, so only the last entry carrying the current
                // account's extension is removed. Entries without an extension are never matched.
                String currentAccountExtPin = RCMProviderHelper.getAccountPin(IxleVanApp.getContextRC());
                int callerIdx = -1;
                for (int idx = processedTo.size() - 1; idx >= 0; idx--) {
                    CallerInfo rec = processedTo.get(idx);
                    if (!TextUtils.isEmpty(rec.extensionNumber)
                            && rec.extensionNumber.equals(currentAccountExtPin)) {
                        callerIdx = idx;
                        break;
                    }
                }
                if (callerIdx >= 0) {
                    processedTo.remove(callerIdx);
                }
            }

            // in any case remove same recipient extension duplicates
            if (processedTo.size() > 1) {
                // Keeps the first entry for each extension. Entries whose extension is null are
                // never removed, since the duplicate check needs a non-null key.
                HashMap<String, String> extMaps = new HashMap<String, String>();
                for (int idx = 0; idx < processedTo.size(); idx++) {
                    CallerInfo rec = processedTo.get(idx);
                    // After a remove the loop still increments idx, so the element that shifted
                    // into idx is not checked; e.g. [A, A, A] by extension becomes [A, A].
                    if (rec.extensionNumber != null && extMaps.containsKey(rec.extensionNumber)) {
                        processedTo.remove(idx);
                    } else {
                        extMaps.put(rec.extensionNumber, rec.extensionNumber);
                    }
                }
            }
            fillToContentValues(cvc, processedTo);
            cvc.put("REST_group_type", 1);
            isGroup = true;
        }else{
            // Same exclusion and de-duplication as the paging branch, but here the group decision
            // below depends on how many recipients remain.
            String currentAccountExtPin = RCMProviderHelper.getAccountPin(IxleVanApp.getContextRC());

            // exclude current account as a recipient if there are more possible recipients,
            // otherwise keep current account as the only recipient
            int callerIdx = -1;
            int s = processedTo.size();
            // With a single recipient nothing is removed, so a message sent only to the current
            // account keeps that account as its recipient.
            if (s > 1) {
                for (int idx = s - 1; idx >= 0; idx--) {
                    CallerInfo rec = processedTo.get(idx);
                    if (!TextUtils.isEmpty(rec.extensionNumber)
                            && rec.extensionNumber.equals(currentAccountExtPin)) {
                        callerIdx = idx;
                        break;
                    }
                }

                if (callerIdx >= 0) {
                    processedTo.remove(callerIdx);
                }
            }

            // in any case remove same recipient extension duplicates
            if (processedTo.size() > 1) {
                HashMap<String, String> extMaps = new HashMap<String, String>();
                for (int idx = 0; idx < processedTo.size(); idx++) {
                    CallerInfo rec = processedTo.get(idx);
                    if (rec.extensionNumber != null && extMaps.containsKey(rec.extensionNumber)) {
                        processedTo.remove(idx);
                    } else {
                        extMaps.put(rec.extensionNumber, rec.extensionNumber);
                    }
                }
            }

            // Removals only happen while more than one entry is left, so processedTo holds at
            // least one entry here and get(0) cannot fail.
            if(processedTo.size() > 1){
                fillToContentValues(cvc, processedTo);
                cvc.put("REST_group_type", 1);
                isGroup = true;
            } else {
                CallerInfo firstTo = processedTo.get(0);
                fillToContentValues(cvc, firstTo);
                cvc.put("REST_group_type", 0);
                isGroup = false;
            }
        }

    }

    // one content values item per recipient
    public void fillRecipientsContentValues(List<ContentValues> cvc) {
        // Nothing is added when the target list is null, when the message has no recipients, or
        // when it has no id, since each row needs the message id as its link.
        if (cvc == null)
            return;
        if (this.to == null || this.to.isEmpty())
            return;

        if (this.id == null)
            return;

         long mailbox_id = CurrentUserSettings.getSettings().getCurrentMailboxId();

        // Rows follow the original to list in order, including the current account and duplicate
        // extensions, unlike processedTo. The iterator only counts steps; each entry is read by
        // index through toCount, which advances in step with itr.next().
        Iterator<CallerInfo> itr = this.to.iterator();

        int toCount = 0;
        while (itr.hasNext()) {
            // create content values item for every recepient in message
            CallerInfo firstTo = this.to.get(toCount);

            ContentValues item = new ContentValues();
            item.put("mailboxId", mailbox_id);
            // fk_message_id
            item.put("RCM_REST_MSG_ID", this.id);
            if (this.type != null) {
                item.put("RCM_REST_MSG_TYPE", type2int(this.type));
            }
            if (this.conversationId != null) {
                item.put("REST_CONVERSATION_ID", this.conversationId);
            }

            // recipients info
            if (firstTo.phoneNumber != null) {
                // Stores the phone number as received, unlike the parsed numRaw form used in the
                // message row.
                item.put("REST_PHONE_NUMBER", firstTo.phoneNumber);
            }
            if (firstTo.extensionNumber != null) {
                item.put("REST_EXTENSIO_NNUMBER", firstTo.extensionNumber);
            }
            if (firstTo.location != null) {
                item.put("REST_LOCATION", firstTo.location);
            }
            if (firstTo.name != null) {
                item.put("REST_NAME", firstTo.name);
            }

            toCount++;
            itr.next();
            cvc.add(item);

        }

    }



    /**
     * Matches the message type ignoring case, so "sms" gives 10 and "voicemail" gives 1. Any other
     * value gives 0.
     */
    private int type2int(String type) {
        int msgType = 0; // 0 unknown
        if ("Fax".equalsIgnoreCase(type)) {
            msgType = 2;
        } else if ("SMS".equalsIgnoreCase(type)) {
            msgType = 10;
        } else if ("VoiceMail".equalsIgnoreCase(type)) {
            msgType = 1;
        } else if ("Pager".equalsIgnoreCase(type)) {
            msgType = 20;
        } else if ("Text".equalsIgnoreCase(type)) {
            msgType = 30;
        } else if ("Multiple".equalsIgnoreCase(type)) {
            msgType = 6;
        }
        return msgType;
    }

    /**
     * Only "Outbound", in any case, gives 1. "Inbound" and every other value give 0, which
     * setDisplayName treats as incoming.
     */
    private int direction2int(String dir) {
     // "direction": "Inbound" "direction": "Outbound"
        int resultDir = 0;
        if ("Outbound".equalsIgnoreCase(dir)) {
            resultDir = 1;
        }

        return resultDir;
    }

    /**
     * Only "Read", in any case, gives 1; every other value is stored as 0.
     */
    private int readStatus2int(String status) {
     // {Read|Unread}
        int resultStatus = 0; // unread
        if ("Read".equalsIgnoreCase(status)) {
            resultStatus = 1;
        }
        return resultStatus;
    }

    /**
     * "Deleted" gives 10 and "Purged" gives 20, ignoring case; any other value gives 0.
     */
    private int availability2int(String availability) {
        int result = 0;
        if ("Deleted".equalsIgnoreCase(availability)) {
            result = 10;
        } else if ("Purged".equalsIgnoreCase(availability)) {
            result = 20;
        }
        return result;
    }

    @Override
    public String toString() {
        // Lists the parsed attributes only; isGroup, vmtStatus and processedTo are not included.
        return "MessageInfo [id=" + id + ", uri=" + uri + ", type=" + type +
               ", direction=" + direction + ", from=" + from + ", to=" + to +
               ", creationTime=" + creationTime + ", lastModifiedTime=" + lastModifiedTime + 
               ", messageStatus=" + messageStatus + ", readStatus=" + readStatus +
               ", availability=" + availability + ", attachments=" + attachments + 
               ", conversationId=" + conversationId + ", deliveryErrorCode=" +
               deliveryErrorCode  + ", faxPageCount=" + faxPageCount + 
               ", faxResolution=" + faxResolution + ", priority=" + priority + 
               ", smsDeliveryTime=" + smsDeliveryTime + ", smsSendingAttemptsCount=" +
               smsSendingAttemptsCount  + ", subject=" + subject +
               ", pgToDepartment=" + pgToDepartment + "]";
    }

    /**
     * For paging messages it uses the To extension. Otherwise it uses the sender's extension or
     * phone for incoming messages and the recipient's for outgoing ones, preferring the extension.
     * It looks up a contact for that number and stores the binding columns. The name is then
     * chosen in this order: contact name; From or To name, with the inactive-extension text
     * appended for type 20 (Pager); the local canonical form of a valid number; the raw number;
     * and finally the unknown label.
     */
    private void setDisplayName(ContentValues cvc) {
        int messageDirection = direction2int(this.direction);
        int messageType = type2int(this.type);
        String phoneNum = null;
        if(pgToDepartment != null && pgToDepartment){
            phoneNum = cvc.getAsString("REST_to_extensionNumber");
        }else if (messageDirection == 0) {
            phoneNum = cvc.getAsString("REST_from_extensionNumber");
            if(TextUtils.isEmpty(phoneNum)){
                phoneNum = cvc.getAsString("FromPhone");
            }
        } else {
            phoneNum = cvc.getAsString("REST_to_extensionNumber");
            if(TextUtils.isEmpty(phoneNum)){
                phoneNum = cvc.getAsString("ToPhone");
            }
        }

        ContactPhoneNumber cpnNumber = new ContactPhoneNumber(phoneNum);

        boolean isValidNumber = (cpnNumber != null && cpnNumber.isValid);
        cvc.put("FromPhone_isValidNumber", isValidNumber);
        cvc.put("FromPhone_normalizedNumber", phoneNum);

        com.ixlevan.android.contacts.Cont.Acts.ContactBinding cBind = null;
        // With no number, the contact lookup is skipped and a binding with no contact and phone id
        // -1 is used instead.
        if (phoneNum == null) {
            cBind = new com.ixlevan.android.contacts.Cont.Acts.ContactBinding();
            cBind.hasContact = false;
            cBind.isPersonalContact = false;
            cBind.phoneId = -1;
            cBind.originalNumber = null;
            cBind.phoneNumberTag = null;
        } else
            cBind = Cont.Acts.bindContactByNumber(
                    IxleVanApp.getContextRC(), CurrentUserSettings.getSettings().getCurrentMailboxId(), phoneNum);

        cvc.put("bind_has_contact", cBind.hasContact);
        cvc.put("bind_id", cBind.phoneId);
        cvc.put("bind_is_personal_contact", cBind.isPersonalContact);
        cvc.put("bind_original_number", cBind.originalNumber);
        cvc.put("bind_phone_type", cBind.phoneNumberTag);

        String displayName = "";

        if (cBind.hasContact) {
            displayName = cBind.displayName;
        }

        if (displayName == null || TextUtils.isEmpty(displayName)) {
            if (messageDirection == 0) {
                if (messageType == 20){
                    displayName = cvc.getAsString("FromName")
                            + IxleVanApp.getContextRC().getString(R.string.message_extension_inactive);

                } else {
                    displayName = cvc.getAsString("FromName");
                }
            } else {
                if (messageType == 20){
                    displayName = cvc.getAsString("ToName")
                            + IxleVanApp.getContextRC().getString(R.string.message_extension_inactive);
                } else {
                    displayName = cvc.getAsString("ToName");
                }
            }

            if (displayName == null || TextUtils.isEmpty(displayName)) {
                if (isValidNumber)
                    displayName = cpnNumber.getLocalCanonical();
                else if (cpnNumber != null && cpnNumber.getNumRaw() != null
                        && cpnNumber.getNumRaw().trim().length() > 0) {
                    displayName = cpnNumber.getNumRaw();
                } else {
                    displayName = IxleVanApp.getContextRC().getString(
                            R.string.calllog_display_name_unknown);
                }
            }
        }
        // The unformatted name goes to bind_display_name; display_name receives the result of
        // PhoneUtils.parseDisplayName.
        cvc.put("bind_display_name", displayName);
        // display name with stripped brackets
        displayName = PhoneUtils.parseDisplayName(displayName);
        cvc.put("display_name", displayName);
    }

    /**
     * Joins all recipients into one set of To columns. Names separated by ";" go into ToName;
     * extension numbers separated by ";" go into ToPhone, REST_to_extensionNumber and
     * FromPhone_normalizedNumber. Example: Ann (101) and Bob (102) give ToName "Ann;Bob" and
     * numbers "101;102". A null name or extension is appended by StringBuilder as the text "null".
     * The display name comes from ContactGroupHelper for the whole list.
     */
    private void fillToContentValues(ContentValues cvc, List<CallerInfo> rcs) {
        if (rcs == null || rcs.isEmpty()) return;

        StringBuilder namesNumbersBuilder =  new StringBuilder(20);
        StringBuilder namesBuilder =  new StringBuilder(20);
        StringBuilder numbersBuilder =  new StringBuilder(20);

        // The loop stops one entry short, so the last entry is appended after it without a
        // trailing separator.
        for (int i = 0; i < rcs.size()-1; i++){
            namesNumbersBuilder.append(rcs.get(i).name).append(";");
            namesBuilder.append(rcs.get(i).name).append(", ");
            numbersBuilder.append(rcs.get(i).extensionNumber).append(";");
        }

        namesNumbersBuilder.append(rcs.get(rcs.size()-1).name);
        namesBuilder.append(rcs.get(rcs.size()-1).name);
        numbersBuilder.append(rcs.get(rcs.size()-1).extensionNumber);
        String combinedName = namesNumbersBuilder.toString();
        String combinedNumbers = numbersBuilder.toString();

        cvc.put("ToPhone", combinedNumbers);
        cvc.put("REST_to_extensionNumber", combinedNumbers);
        cvc.put("FromPhone_normalizedNumber", combinedNumbers);
        cvc.put("ToName", combinedName);

        String bindName =
                ContactGroupHelper.getName(IxleVanApp.getContextRC(), rcs);
        cvc.put("bind_display_name", bindName);
        bindName = PhoneUtils.parseDisplayName(bindName);
        cvc.put("display_name", bindName);
    }

    /**
     * Builds a row with only the transcription status and the id and uri of the first
     * AudioTranscription attachment. Unlike fillMessageContentValues, the id and uri are put even
     * when null, and any later transcription attachments are ignored.
     */
    public ContentValues getTranscriptionContentValue() {
        ContentValues cvc = new ContentValues();
        cvc.put("REST_transcription_status", vmtStatus.name());

        if (this.attachments != null && !this.attachments.isEmpty()) {
            for (MessageAttachmentInfo ai : this.attachments) {
                if (MessageAttachmentInfo.Type.AudioTranscription.equals(ai.type)) {
                    cvc.put("REST_transcription_id", ai.id);
                    cvc.put("REST_transcription_content_uri", ai.uri);
                    break;
                }
            }
        }
        return cvc;
    }
}
