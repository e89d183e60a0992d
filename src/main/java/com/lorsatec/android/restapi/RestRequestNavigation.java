/*
 * Reads the "navigation" object of a list reply with a streaming JsonReader and keeps only the
 * next-page URI. onNavigationElementResponse walks the object's members and hands "nextPage" to
 * readUri, which accepts either form of the value.
 */
package com.lorsatec.android.restapi;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * The "navigation" block of a list reply: the absolute URI of the next page, given as
 * {"uri": "..."} (a plain string is taken as well); null on the last page. The other pages are
 * skipped.
 */
public class RestRequestNavigation {

    public String nextPage;

    /**
     * The reader must sit on the object's opening brace. After the call it is past the closing
     * brace. Members other than nextPage are skipped whatever their type.
     */
    public static RestRequestNavigation onNavigationElementResponse(JsonReader reader) throws IOException {
        RestRequestNavigation navigation = new RestRequestNavigation();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("nextPage".equals(name)) {
                navigation.nextPage = readUri(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return navigation;
    }

    private static String readUri(JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token == JsonToken.STRING) {
            return reader.nextString();
        }
        // Any other token, such as null or a number, is consumed so the reader stays in step, and
        // it gives no next page.
        if (token != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        String uri = null;
        reader.beginObject();
        while (reader.hasNext()) {
            // A "uri" whose value is not a string is skipped. A later "uri" in the same object
            // overwrites an earlier one.
            if ("uri".equals(reader.nextName()) && reader.peek() == JsonToken.STRING) {
                uri = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return uri;
    }
}
