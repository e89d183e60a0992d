/*
 * A caller builds the request, registers listeners, optionally sets a body or a whole uri, then
 * calls one of the execute methods. executeRequest(Context, long) settles the path and hands the
 * request to the RestSession of the mailbox. While sending, the base class calls onHeaderForming,
 * and onResponse parses the reply with Gson into mResponseData. onCompletion then checks the
 * stored result and that parsed reply and tells every listener. getResponseData lets subclasses
 * such as RestPageRequest read the parsed reply after completion.
 */
package com.ixlevan.android.service.request;

import android.content.Context;

import com.google.gson.Gson;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.encryption.CurrentUserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

/**
 * A REST API request whose JSON reply is read into a T. The path is the string resource
 * requestType names, a path given at execution, or a whole uri (setRequestUri). It is sent through
 * the mailbox's RestSession; when it is done each registered listener hears onSuccess with the
 * reply or onFail with the error code, then onComplete.
 */
public class RcRestRequest<T> extends RestRequest {

    /**
     * For each listener, onCompletion calls exactly one of onSuccess or onFail and then
     * onComplete.
     */
    public interface OnRequestListener<T> {
        void onSuccess(RcRestRequest<T> request, T responseData);

        void onFail(RcRestRequest<T> request, int errorCode);

        void onComplete(RcRestRequest<T> request);
    }

    protected final int mRequestType;
    protected final Type mResponseType;
    /**
     * Listeners are told in the order they were added; one added twice is told twice, because add
     * does not check for duplicates.
     */
    protected final List<OnRequestListener<T>> mListeners = new ArrayList<OnRequestListener<T>>();
    private String mPath;
    private String mRequestUri;
    private String mStrBody;
    private T mResponseData;

    public RcRestRequest(int requestType, Type responseType, RestRequest.HttpMethod method, String logTag) {
        super(method, logTag, LogHttp.HEADER_ONLY, LogHttp.HEADER_ONLY);
        mRequestType = requestType;
        mResponseType = responseType;
    }

    public void registerOnRequestListener(OnRequestListener<T> listener) {
        mListeners.add(listener);
    }

    /** A JSON body for POST and PUT. */
    public void setStrBody(String body) {
        mStrBody = body;
    }

    /** A whole uri to send the request to instead of the session's base URL and the path. */
    public void setRequestUri(String uri) {
        mRequestUri = uri;
    }

    public void executeRequest(Context context) {
        // Uses the current mailbox from CurrentUserSettings, so the request goes through that
        // mailbox's session.
        executeRequest(context, CurrentUserSettings.getSettings(context).getCurrentMailboxId());
    }

    public void executeRequestWithGivenPath(Context context, String path) {
        // Setting mPath first means executeRequest(Context, long) skips the string resource
        // lookup.
        mPath = path;
        executeRequest(context);
    }

    /**
     * Package-private, so RestPageRequest can copy a path into a new request without sending it.
     */
    void setGivenPath(String path) {
        mPath = path;
    }

    public void executeRequestWithMailboxId(Context context, long mailboxId) {
        executeRequest(context, mailboxId);
    }

    /** Sends the request in the session of the mailbox; without one it fails at once. */
    public void executeRequest(Context context, long mailboxId) {
        // The resource path is looked up only when neither a path nor a uri was given. Once stored
        // in mPath it stays there, so a later execution reuses it.
        if (mPath == null && mRequestUri == null) {
            mPath = context.getString(mRequestType);
        }
        RestSession session = RestSession.get(mailboxId);
        // With no session for the mailbox, nothing is sent. onCompletion runs at once, and since
        // the result is not OK, each listener hears onFail with INVALID_SESSION_STATE and then
        // onComplete.
        if (session == null) {
            setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
            onCompletion();
        } else if (!session.sendRequest(this)) {
            onCompletion();
        }
    }

    @Override
    public String getPath() {
        return mPath;
    }

    @Override
    public String getURI() {
        return mRequestUri;
    }

    @Override
    public String getBody() {
        return mStrBody;
    }

    @Override
    public void onHeaderForming(HttpMessage request) {
        super.onHeaderForming(request);
        // The JSON Content-Type goes only on requests that carry a body, so plain GETs send no
        // such header.
        if (mStrBody != null) {
            request.addHeader("Content-Type", "application/json");
        }
    }

    @Override
    public void onResponse(Reader response, InputStream responseStream, String contentType, String contentEncoding,
            long length, Header[] headers) throws IOException {
        try {
            // Gson reads the reply into the full responseType, generic arguments included. An
            // empty reply leaves mResponseData null, which onCompletion reports as
            // INVALID_RESPONSE.
            mResponseData = new Gson().fromJson(response, mResponseType);
        } catch (RuntimeException e) {
            // Gson's parse errors are unchecked, so they are rewrapped as an IOException to take
            // the same path as a failed read; the cause is kept.
            throw new IOException("Can't read the reply of " + this, e);
        }
    }

    @Override
    public void onCompletion() {
        int result = getResult();
        for (OnRequestListener<T> listener : mListeners) {
            // Example: result OK with a parsed reply gives onSuccess. Result OK with a null reply
            // gives onFail(INVALID_RESPONSE). Any other result code is passed to onFail as it is.
            if (result == RestApiErrorCodes.OK && mResponseData != null) {
                listener.onSuccess(this, mResponseData);
            } else {
                listener.onFail(this, result == RestApiErrorCodes.OK ? RestApiErrorCodes.INVALID_RESPONSE : result);
            }
            listener.onComplete(this);
        }
    }

    /**
     * Null until onResponse has parsed a reply.
     */
    protected T getResponseData() {
        return mResponseData;
    }
}
