/*
 * A plain data holder for one message with every field public and mutable, so callers fill and
 * read it directly with no checks or defaults beyond Java's. Besides the fields, it offers a
 * static test for whether a transcription status counts as finished and a toString that dumps the
 * field values for logging.
 */
package com.ixlevan.android.messages;

import com.ixlevan.android.api.pojo.MessagePOJO;
import com.ixlevan.android.contacts.ContactPhoneNumber;
import com.ixlevan.android.provider.RCMDataStore;

import java.util.Date;
import java.util.List;

/**
 * No constructor is declared, so new instances start with null references, zero numbers and false
 * flags until a caller sets them.
 */
public class MessageItem {
    public boolean pagerToDepartment;
    public String fromLocation;
    public String toLocation;
    public ContactPhoneNumber cpn;
    public Date dateTime;
    public long timeInMillis;
    public String subject;
    public boolean isConference;
    public String conferenceCode;
    public String conferenceDisplayCode;
    public List<String> conferenceList;
    public long _id;
    public long msgId;
    public String displayName;
    public boolean isValidNumber;
    public int duration;
    public int readStatus;
    public int locallyDeleted;
    public String fileExtension;
    public MessagePOJO.MessageType messageType;
    public int syncStatus;
    public String toName;
    public String fromName;
    public String toPhone;
    public String fromPhone;
    public String receiver;
    public int direction;
    public String fromExtPhone;
    public String toExtPhone;
    public long conversationId;
    public int availability;
    public String deliveryErrorCode;
    public String fromPhoneNormalizedNumber;
    public String oriNumber;
    public String draftToPhone;
    public String draftFromPhone;
    public int restErrorCode;
    public String messageStatus;
    public int sendStatus;
    public String lookup_key;
    public long contact_id;
    public long phone_id;
    public int groupType;
    /**
     * May be null; both isStatusComplete and toString handle a null status.
     */
    public RCMDataStore.TranscriptionStatusEnum transcriptionStatus;
    public int transcriptionSyncStatus;

    public String transcriptionText;

    /**
     * Returns true only for Completed or CompletedPartially. Null and every other status give
     * false, so a partial transcription counts as complete here.
     */
    public static boolean isStatusComplete(RCMDataStore.TranscriptionStatusEnum status) {
        return status != null
                && (status.equals(RCMDataStore.TranscriptionStatusEnum.Completed) || status
                        .equals(RCMDataStore.TranscriptionStatusEnum.CompletedPartially));
    }

    @Override
    public String toString() {
        // The output covers every field except groupType. References such as cpn, dateTime,
        // messageType and conferenceList print through their own toString, or as "null" when
        // unset. transcriptionStatus is labelled "transcriptStatus" and prints its enum name, or
        // an empty string when it is null.
        return "MessageItem [_id=" + _id + ", msgId=" + msgId + ", displayName=" + displayName
                + ", isValidNumber=" + isValidNumber + ", cpn=" + cpn + ", timeInMillis="
                + timeInMillis + ", dateTime=" + dateTime + ", duration=" + duration
                + ", readStatus=" + readStatus + ", locallyDeleted=" + locallyDeleted
                + ", fileExtension=" + fileExtension + ", messageType=" + messageType
                + ", syncStatus=" + syncStatus + ", toName=" + toName + ", fromName=" + fromName
                + ", toPhone=" + toPhone + ", fromPhone=" + fromPhone + ", receiver=" + receiver
                + ", direction=" + direction + ", fromExtPhone=" + fromExtPhone + ", toExtPhone="
                + toExtPhone + ", subject=" + subject + ", conversationId=" + conversationId
                + ", availability=" + availability + ", deliveryErrorCode=" + deliveryErrorCode
                + ", pagerToDepartment=" + pagerToDepartment + ", fromLocation=" + fromLocation
                + ", toLocation=" + toLocation + ", fromPhoneNormalizedNumber="
                + fromPhoneNormalizedNumber + ", oriNumber=" + oriNumber + ", draftToPhone="
                + draftToPhone + ", draftFromPhone=" + draftFromPhone + ", restErrorCode="
                + restErrorCode + ", messageStatus=" + messageStatus + ", sendStatus=" + sendStatus
                + ", lookup_key=" + lookup_key + ", contact_id=" + contact_id + ", phone_id="
                + phone_id + ", isConference=" + isConference + ", conferenceCode=" + conferenceCode
                + ", conferenceDisplayCode=" + conferenceDisplayCode + ", conferenceList="
                + conferenceList + ", transcriptionSyncStatus=" + transcriptionSyncStatus
                + ", transcriptionText=" + transcriptionText + ", transcriptStatus="
                + (transcriptionStatus != null ? transcriptionStatus.name() : "") + "]";
    }
}
