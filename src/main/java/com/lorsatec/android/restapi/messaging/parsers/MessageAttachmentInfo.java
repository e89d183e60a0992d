package com.lorsatec.android.restapi.messaging.parsers;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Attachment of a {@link com.lorsatec.android.restapi.messaging.parsers.MessageInfo}.
 *
 * Only the json attributes listed below are parsed, all others are skipped.
 * An attachment whose "type" is "AudioTranscription" is a voicemail transcription,
 * any other "type" value is treated as {@link Type#Other}.
 */
class MessageAttachmentInfo {

    public enum Type {
        AudioTranscription,
        Other
    }

    // id of the attachment
    Long id = null;
    // uri of the attachment resource
    String uri = null;
    String contentType = null;

    // Attachment type  (AudioTranscription,Other)
    Type type;

    // voice message attributes
    Integer vmDuration = null;

    /**
     * Reads one attachment object; the reader must be positioned at its opening brace and is left
     * just after the closing one.
     */
    MessageAttachmentInfo parse(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
                id = reader.nextLong();
            } else if (name.equals("uri")) {
                uri = reader.nextString();
            } else if (name.equals("contentType")) {
                contentType = reader.nextString();
            } else if (name.equals("vmDuration")) {
                vmDuration = reader.nextInt();
            } else if (name.equals("type")) {
                String typeStr = reader.nextString();
                // Any type other than exactly "AudioTranscription" (including empty) becomes
                // Other; if "type" is absent the field stays null and neither branch in
                // MessageInfo uses the attachment.
                if(!TextUtils.isEmpty(typeStr) && typeStr.equals("AudioTranscription")) {
                    type = Type.AudioTranscription;
                }else{
                    type = Type.Other;
                }
            } else {
                // Unknown attributes must be skipped, not ignored, or the reader would be left
                // inside their value.
                reader.skipValue();
            }

        }
        reader.endObject();
        return this;
    }
}
