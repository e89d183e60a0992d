/*
 * Base class that every API call extends. Subclasses override the getters for path, URI, body and
 * attachment and the hooks onHeaderForming, onResponse and onCompletion. The package-private
 * setters let the session record where the request went and how it ended. Ids come from a single
 * process-wide counter. The outcome fields are volatile because the session writes them on its
 * worker thread while other threads read them.
 */
package com.lorsatec.android.restapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

/**
 * One call of the REST API, sent through RestSession.sendRequest. The session builds the HTTP
 * request from getURI (or the session's base URL and getPath), the method, onHeaderForming and
 * getAttachment (when hasAttachment and it gives one) or getBody, adds the access token, and on a 2xx answer hands
 * the body to onResponse. Then, on the session's worker thread, it sets the result and calls
 * onCompletion, once, whatever the outcome.
 */
public abstract class RestRequest {

    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    /** How much of the request or response is written to the log. */
    public enum LogHttp {
        NONE,
        HEADER_ONLY,
        ALL
    }

    /**
     * Shared by all requests. incrementAndGet makes the first id 1, so 0 never names a request.
     */
    private static final AtomicLong sIdCounter = new AtomicLong(0);

    private final long mId;
    private final HttpMethod mMethod;
    private final LogHttp mLogRequest;
    private final LogHttp mLogResponse;
    protected String mLogTag;

    /**
     * Starts at OK, so a request read before it completes already looks successful. Only setResult
     * and setStatusFrom change it.
     */
    private volatile int mResult = 0;
    private volatile int mHttpCode = 0;
    private volatile long mFactoryId = 0;
    private volatile long mMailboxId = 0;
    /**
     * Stays null unless an error body was set through setErrorResponse or setStatusFrom.
     */
    protected RestErrorResponse mRestErrorResponse;

    protected RestRequest(HttpMethod method, String logTag, LogHttp logRequest, LogHttp logResponse) {
        mId = sIdCounter.incrementAndGet();
        mMethod = method;
        mLogTag = logTag;
        mLogRequest = logRequest;
        mLogResponse = logResponse;
    }

    /** Unique within the process; completion broadcasts carry it. */
    public long getId() {
        return mId;
    }

    public HttpMethod getMethod() {
        return mMethod;
    }

    public LogHttp getLogRequest() {
        return mLogRequest;
    }

    public LogHttp getLogResponse() {
        return mLogResponse;
    }

    /** Id of the session that took the request, 0 before it was sent. */
    public long getFactoryId() {
        return mFactoryId;
    }

    /** Mailbox of the session that took the request, 0 before it was sent. */
    public long getMailboxId() {
        return mMailboxId;
    }

    /**
     * Package-private, so only code in this package stamps the ids. Both ids are written together.
     */
    void attach(long factoryId, long mailboxId) {
        mFactoryId = factoryId;
        mMailboxId = mailboxId;
    }

    /** Path below the session's base URL, such as "/restapi/v1.0/subscription". */
    public String getPath() {
        // Both getPath and getURI return null here, so a subclass overrides at least one of them
        // to name a target.
        return null;
    }

    /** A full URI that replaces base URL and path (paging requests); null to use getPath. */
    public String getURI() {
        return null;
    }

    /** Body sent with POST and PUT, or null for none. */
    public String getBody() {
        return null;
    }

    /** True when the body may come from getAttachment; when that gives null, getBody is sent. */
    public boolean hasAttachment() {
        // Off by default, so getAttachment is never used unless a subclass turns this on.
        return false;
    }

    public ByteArrayOutputStream getAttachment() {
        return null;
    }

    /** Headers of the request; the access token is added by the session. */
    public void onHeaderForming(HttpMessage request) {
        // Only Accept is set here. A subclass that overrides this and still wants JSON must call
        // super or add the header itself.
        request.addHeader("Accept", "application/json");
    }

    /**
     * The body of a 2xx answer. The reader (UTF-8) and the stream read the same bytes: use one of
     * them. An exception here makes the result -203.
     */
    public void onResponse(Reader response, InputStream responseStream, String contentType,
                           String contentEncoding, long length, Header[] headers) throws IOException {
    }

    /** Called once when the request is done; getResult tells how. */
    public void onCompletion() {
    }

    /** 0 on success, else one of RestApiErrorCodes. */
    public int getResult() {
        return mResult;
    }

    protected void setResult(int result) {
        mResult = result;
    }

    /** HTTP status of the answer, 0 when there was none. */
    public int getHttpCode() {
        return mHttpCode;
    }

    void setHttpCode(int httpCode) {
        // Stays 0 when no answer came, for example on a network error before any status line.
        mHttpCode = httpCode;
    }

    /** The parsed body of an error answer, or null. */
    public RestErrorResponse getErrorResponse() {
        return mRestErrorResponse;
    }

    void setErrorResponse(RestErrorResponse errorResponse) {
        mRestErrorResponse = errorResponse;
    }

    /** Takes over the outcome of another request, such as a failed page of a paged sync. */
    protected void setStatusFrom(RestRequest other) {
        // All three outcome fields are copied, so the error body comes along with the code. A page
        // that ended with -204 and HTTP 500 leaves this request at -204, 500 and that page's
        // parsed body.
        mResult = other.getResult();
        mHttpCode = other.getHttpCode();
        mRestErrorResponse = other.getErrorResponse();
    }

    @Override
    public String toString() {
        // Tag "Sync" and id 7 give "Sync#7", which ties log lines to one request.
        return mLogTag + "#" + mId;
    }
}
