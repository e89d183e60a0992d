/*
 * Carries one message header between the XML parsing and the MESSAGES table. Two enums convert the
 * stored MsgType and CompType numbers, and the message kind also gives its label text for display.
 * Fields are plain values with getters and setters. The type fields start as ANY and UNDEF rather
 * than null.
 */
package com.ixlevan.android.api.pojo;

import android.content.Context;

import com.ringcentralapp.android.R;

/**
 * A message header of the legacy XML API, as stored in the MESSAGES table. readStatus is 0 unread,
 * 1 read.
 */
public class MessagePOJO extends BasePOJO {

    /** Message kinds by the MsgType value stored for them. */
    public enum MessageType {
        /**
         * The stored numbers have gaps (SMS 10, PAGER 20, MULTIPLE 30), so they are carried in
         * mValue and never taken from ordinal().
         */
        ANY(0), VOICE(1), FAX(2), GENERIC(3), CALL(4), EXT(5), SMS(10), PAGER(20), MULTIPLE(30);

        private final int mValue;

        MessageType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /** The kind of message as the user reads it, such as "Voicemail". */
        public String getLabel(Context context) {
            // SMS, PAGER and MULTIPLE share the text label; ANY, GENERIC, CALL and EXT fall
            // through to the generic message label.
            switch (this) {
                case VOICE:
                    return context.getString(R.string.message_type_label_voicemail);
                case FAX:
                    return context.getString(R.string.message_type_label_fax);
                case SMS:
                case PAGER:
                case MULTIPLE:
                    return context.getString(R.string.message_type_label_text);
                default:
                    return context.getString(R.string.message_type_label_message);
            }
        }

        /** The type stored as value; ANY for a value no type has. */
        public static MessageType findByOrdinal(int value) {
            // Compares the stored value, not ordinal(): 10 gives SMS although its ordinal is 6,
            // and 7 gives ANY.
            for (MessageType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            return ANY;
        }
    }

    /** Encodings of a message body by the CompType value stored for them. */
    public enum CompType {
        /**
         * getValue gives the stored number, which for these constants equals the ordinal.
         */
        UNDEF(0), GSM(1), WAVE(2), AIFF(3), GIF(4), TIFF(5), R0Z(6);

        private final int mValue;

        CompType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    private long id;
    private long timeInMillis;
    private String fromName;
    private String fromPhone;
    private String toName;
    private String toPhone;
    private String fileExtension;
    private int readStatus;
    private int duration;
    private long body_size;
    /**
     * These defaults keep the type fields non-null for a header whose type was never set.
     */
    private MessageType messageType = MessageType.ANY;
    private CompType compType = CompType.UNDEF;
    private int deletedLocally;
    private int durationSyncState;
    private int syncStatus;

    /** A header needs its message id to be kept. */
    public boolean isValid() {
        // The unset default 0 and any negative id both count as invalid.
        return id > 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getFromPhone() {
        return fromPhone;
    }

    public void setFromPhone(String fromPhone) {
        this.fromPhone = fromPhone;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public String getToPhone() {
        return toPhone;
    }

    public void setToPhone(String toPhone) {
        this.toPhone = toPhone;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setBody_size(long body_size) {
        this.body_size = body_size;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public CompType getCompType() {
        return compType;
    }

    public void setCompType(CompType compType) {
        this.compType = compType;
    }

    public int getDeletedLocally() {
        return deletedLocally;
    }

    public int getDurationSyncState() {
        return durationSyncState;
    }

    public int getSyncStatus() {
        return syncStatus;
    }
}
