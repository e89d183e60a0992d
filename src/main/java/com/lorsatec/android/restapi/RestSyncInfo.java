/*
 * Reads the syncInfo object of a sync reply with a streaming Gson reader and turns its token into
 * values for a database row. parse must run first, with the reader at the object's opening brace;
 * it fills syncToken and syncTime and returns the same instance so calls can be chained.
 * fillContentValues then pairs the token with the current mailbox id.
 */
package com.lorsatec.android.restapi;

import android.content.ContentValues;

import com.google.gson.stream.JsonReader;
import com.ixlevan.android.encryption.CurrentUserSettings;

import java.io.IOException;

/**
 * The "syncInfo" block of a sync reply: the token for the next incremental sync and the server's
 * sync time (ISO 8601). The sync type is skipped.
 */
public class RestSyncInfo {

    public String syncToken;
    public String syncTime;

    /**
     * Leaves the reader just past the closing brace; a field absent from the reply keeps its
     * previous value, which is null on a new instance.
     */
    public RestSyncInfo parse(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("syncToken".equals(name)) {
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
     * Values for the sync row of a message list or conversation of the current mailbox: the token
     * for the next incremental sync (REST_syncToken).
     */
    public ContentValues fillContentValues() {
        ContentValues values = new ContentValues();
        // The mailbox id is read from the current user settings when this runs, not from the
        // parsed reply.
        values.put("mailboxId", CurrentUserSettings.getSettings().getCurrentMailboxId());
        values.put("REST_syncToken", syncToken);
        return values;
    }
}
