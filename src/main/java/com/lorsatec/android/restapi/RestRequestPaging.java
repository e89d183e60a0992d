/*
 * Reads the "paging" object of a list reply into six integers, member by member, skipping any
 * member it does not know.
 */
package com.lorsatec.android.restapi;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * The "paging" block of a list reply. Numbers that are missing stay 0, which the callers' checks
 * treat as invalid.
 */
public class RestRequestPaging {

    public int page;
    public int totalPages;
    public int perPage;
    public int totalElements;
    public int pageStart;
    public int pageEnd;

    public static RestRequestPaging onPagingElementResponse(JsonReader reader) throws IOException {
        RestRequestPaging paging = new RestRequestPaging();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("page".equals(name)) {
                // nextInt accepts a number or a numeric string. Other values, or values beyond int
                // range, make JsonReader throw, and the whole parse fails.
                paging.page = reader.nextInt();
            } else if ("totalPages".equals(name)) {
                paging.totalPages = reader.nextInt();
            } else if ("perPage".equals(name)) {
                paging.perPage = reader.nextInt();
            } else if ("totalElements".equals(name)) {
                paging.totalElements = reader.nextInt();
            } else if ("pageStart".equals(name)) {
                paging.pageStart = reader.nextInt();
            } else if ("pageEnd".equals(name)) {
                paging.pageEnd = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        // Consuming the closing brace is required for the caller's reader to continue with the
        // next member of the reply.
        reader.endObject();
        return paging;
    }
}
