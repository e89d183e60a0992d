/*
 * Fills a caller record from one JSON object read with a streaming Gson reader. Each of the four
 * known keys is copied as a string into its field, and any other key is skipped, so extra fields
 * in the payload do not break parsing.
 */
package com.lorsatec.android.restapi;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public class CallerInfo {

    public String phoneNumber = null;
    public String extensionNumber = null;
    public String location = null;
    public String name = null;

    /**
     * Returns this same instance so it can be chained after construction. A field whose key is
     * absent keeps its previous value, which is null on a new object.
     */
    public CallerInfo parse(JsonReader reader) throws IOException {

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("phoneNumber")) {
                phoneNumber = reader.nextString();
            } else if (key.equals("extensionNumber")) {
                extensionNumber = reader.nextString();
            } else if (key.equals("location")) {
                location = reader.nextString();
            } else if (key.equals("name")) {
                name = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return this;
    }
}
