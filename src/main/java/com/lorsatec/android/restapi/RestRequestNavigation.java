package com.lorsatec.android.restapi;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * The "navigation" block of a list reply: the absolute URIs of the neighbour pages, each given as
 * {"uri": "..."} (a plain string is taken as well). A missing page is null.
 */
public class RestRequestNavigation {

    public String firstPage;
    public String previousPage;
    public String nextPage;
    public String lastPage;

    public static RestRequestNavigation onNavigationElementResponse(JsonReader reader) throws IOException {
        RestRequestNavigation navigation = new RestRequestNavigation();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("firstPage".equals(name)) {
                navigation.firstPage = readUri(reader);
            } else if ("previousPage".equals(name)) {
                navigation.previousPage = readUri(reader);
            } else if ("nextPage".equals(name)) {
                navigation.nextPage = readUri(reader);
            } else if ("lastPage".equals(name)) {
                navigation.lastPage = readUri(reader);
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
        if (token != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        String uri = null;
        reader.beginObject();
        while (reader.hasNext()) {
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
