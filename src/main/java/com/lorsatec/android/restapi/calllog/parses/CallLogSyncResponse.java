/*
 * Reads a call log sync reply in one pass over a streaming JSON reader. Each entry of the records
 * array becomes a CallLogInfo appended to mCallLogList, the syncInfo object is handed to
 * RestSyncInfo, and other fields are skipped whole. parse returns the same object so it can be
 * chained.
 */
package com.lorsatec.android.restapi.calllog.parses;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.MktLog;
import com.lorsatec.android.restapi.RestSyncInfo;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Parsed call log sync reply: the call records and the sync info with the next sync token.
 */
public class CallLogSyncResponse {

    /**
     * Only appended to, never cleared, so parsing two replies into one object puts the second
     * reply's records after the first.
     */
    public ArrayList<CallLogInfo> mCallLogList = new ArrayList<CallLogInfo>();

    /**
     * Starts as an empty RestSyncInfo, so a reply without syncInfo still leaves a non-null object
     * whose token is null.
     */
    public RestSyncInfo mSyncInfo = new RestSyncInfo();

    public CallLogSyncResponse parse(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("records")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each CallLogInfo.parse must consume exactly one array element, or the loop
                    // loses its place in the array.
                    mCallLogList.add(new CallLogInfo().parse(reader));
                }
                reader.endArray();
            } else if (name.equals("syncInfo")) {
                mSyncInfo = new RestSyncInfo().parse(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        MktLog.i("[RC]CallLogSyncResponse", "parse(): " + mCallLogList.size() + " records parsed");
        return this;
    }
}
