/*
 * Adds paging to a RcRestRequest. getPath appends page and perPage to the base path on every call,
 * and hasMore reads the parsed RestPageResponse. createNextPageRequest builds the request for the
 * next page from this one's settings.
 */
package com.ixlevan.android.service.request;

import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.service.response.RestPageResponse;

import java.lang.reflect.Type;

/**
 * A request for one page of a list: page and perPage go with the path. After a page came,
 * hasMore tells whether another follows and createNextPageRequest makes the request for it, with
 * the same path, page size and listeners.
 */
public class RestPageRequest<T> extends RcRestRequest<T> {
    private final int mPerPage;
    /**
     * Pages count from 1.
     */
    private int mPage = 1;

    public RestPageRequest(int requestType, int perPage, Type responseType, RestRequest.HttpMethod method, String logTag) {
        super(requestType, responseType, method, logTag);
        mPerPage = perPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    @Override
    public String getPath() {
        String path = super.getPath();
        if (path == null) {
            return null;
        }
        // Example: "/messages" at page 2 with perPage 50 gives "/messages?page=2&perPage=50", and
        // "/x?a=1" gets "&page=...". A request sent to a whole uri has a null path and gets no
        // paging.
        return path + (path.indexOf('?') < 0 ? '?' : '&') + "page=" + mPage + "&perPage=" + mPerPage;
    }

    public boolean hasMore() {
        T data = getResponseData();
        if (!(data instanceof RestPageResponse)) {
            return false;
        }
        RestPageResponse<?> page = (RestPageResponse<?>) data;
        // Paging wins when it reports totalPages above 0: page 3 of 3 gives false. Otherwise the
        // next-page link decides.
        if (page.getPaging() != null && page.getPaging().totalPages > 0) {
            return page.getPaging().page < page.getPaging().totalPages;
        }
        return page.getNextPageUri() != null;
    }

    public RcRestRequest<T> createNextPageRequest() {
        RestPageRequest<T> next = new RestPageRequest<T>(mRequestType, mPerPage, mResponseType, getMethod(), mLogTag);
        next.setPage(mPage + 1);
        // The same listener objects are copied over, so they hear every page in turn.
        next.mListeners.addAll(mListeners);
        // super.getPath is the bare path, so the next request appends only its own page. Only the
        // path is carried over, not a uri or body. With no path, the next request looks up
        // mRequestType's resource when it is executed.
        String path = super.getPath();
        if (path != null) {
            next.setGivenPath(path);
        }
        return next;
    }
}
