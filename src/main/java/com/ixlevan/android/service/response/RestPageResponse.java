/*
 * RestPageRequest.hasMore reads this page's paging first and falls back to getNextPageUri only
 * when totalPages is not above 0.
 */
package com.ixlevan.android.service.response;

/**
 * One page of a list reply: its records, where it stands (paging) and the links to its neighbours
 * (navigation).
 */
public class RestPageResponse<T> extends AbstractResponse {
    /**
     * The element type comes from the parameterized Type given to Gson, so the request's
     * responseType must name the record type.
     */
    T[] records;
    Paging paging;
    Navigation navigation;

    public static class Paging {
        public int page;
        public int totalPages;
        public int perPage;
        /**
         * Numbers missing from the JSON stay 0; totalPages of 0 makes hasMore ignore paging.
         */
        public int totalElements;
    }

    public static class Navigation {
        public Link firstPage;
        public Link previousPage;
        public Link nextPage;
        public Link lastPage;
    }

    public static class Link {
        public String uri;
    }

    public T[] getRecords() {
        return records;
    }

    public Paging getPaging() {
        return paging;
    }

    /** The uri of the next page, or null on the last one. */
    public String getNextPageUri() {
        // Null as well when navigation or its nextPage link is missing.
        return navigation == null || navigation.nextPage == null ? null : navigation.nextPage.uri;
    }
}
