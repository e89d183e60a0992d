/*
 * Parses a message sync response object. Each element of the "records" array becomes a MessageInfo
 * appended to mMessageList, and "syncInfo" is read into a RestSyncInfo. Other attributes are
 * skipped, and the message count is logged once the object is closed.
 */
package com.lorsatec.android.restapi.messaging.parsers;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestSyncInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Parsed message sync response: message records and sync info.
 */
public class MessageSyncResponse {

    /**
     * Starts empty and is only appended to, so parsing twice with one instance accumulates both
     * responses' records.
     */
    public ArrayList<MessageInfo> mMessageList = new ArrayList<MessageInfo>();// records list from server response

    public RestSyncInfo mSyncInfo = null;

    public MessageSyncResponse parse(JsonReader reader) throws IOException {


        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("records")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    mMessageList.add(new MessageInfo().parse(reader));
                }
                reader.endArray();
            } else if (name.equals("syncInfo")) {
                // Stays null when the response has no "syncInfo" attribute.
                mSyncInfo = new RestSyncInfo().parse(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        MktLog.i("[RC]MessageSyncResponse", "parse(): " + mMessageList.size()
                + " messages parsed");

        return this;
    }
}
