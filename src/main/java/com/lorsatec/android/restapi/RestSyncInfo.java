package com.lorsatec.android.restapi;

import android.content.ContentValues;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.restapi.common.RestUtils;

import java.io.IOException;

/**
 * The "syncInfo" block of a sync reply: the sync type, the token for the next incremental sync
 * and the server's sync time (ISO 8601).
 */
public class RestSyncInfo {

    public String syncType;
    public String syncToken;
    public String syncTime;

    public RestSyncInfo parse(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("syncType".equals(name)) {
                syncType = reader.nextString();
            } else if ("syncToken".equals(name)) {
                syncToken = reader.nextString();
            } else if ("syncTime".equals(name)) {
                syncTime = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }

    /**
     * Values for the sync rows of the message lists and conversations: REST_syncType,
     * REST_syncToken and REST_syncTime (milliseconds; left out when the time is missing).
     */
    public ContentValues fillContentValues() {
        ContentValues values = new ContentValues();
        values.put("REST_syncType", syncType);
        values.put("REST_syncToken", syncToken);
        long time = RestUtils.iso8601TimeToMilliseconds(syncTime);
        if (time != 0) {
            values.put("REST_syncTime", time);
        }
        return values;
    }
}
