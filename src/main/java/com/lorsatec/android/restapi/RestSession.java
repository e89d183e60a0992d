/*
 * Keeps one signed-in connection per mailbox id in a static registry and does all network work on
 * that session's single worker thread. Grants, refreshes and requests therefore run one at a time,
 * in the order they were queued. Caller threads only read the volatile state fields or queue
 * tasks. Token and credential fields are guarded by the session's own monitor. A request flows
 * from sendRequest through execute, which refreshes tokens when needed, into send and readBody,
 * and ends with the request's onCompletion.
 */
package com.lorsatec.android.restapi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.lorsatec.android.logging.MktLog;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.RCMConfig;
import com.ixlevan.android.encryption.CurrentUserSettings;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.utils.crittercism.CrittercismUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * The signed-in connection of one mailbox with the REST service (the base URL that RCMConfig
 * keeps). It gets tokens at /restapi/oauth/token (password, authorization code or refresh token
 * grant), refreshes the access token when it expires or the server rejects it, and runs the
 * requests given to sendRequest one after another on its own worker thread. Each change of its
 * state is broadcast as a RestSessionStateChange.
 */
public class RestSession {

    /**
     * The result of authorizeTokensOnly. It tells only whether a refresh could be queued; the
     * sign-in outcome arrives later as a broadcast.
     */
    public enum AuthorizeRetCodes {
        OK,
        ERROR,
        NET_ERROR
    }

    private static final String TAG = "[RC]RestSession";
    private static final String TOKEN_PATH = "/restapi/oauth/token";
    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /** An access token is refreshed this long before the server would let it expire. */
    private static final long EXPIRY_MARGIN_MS = 60 * 1000L;

    /**
     * Sessions keyed by mailbox id, always accessed under the map's own monitor. adoptMailbox
     * re-keys a session when the server names a different owner.
     */
    private static final HashMap<Long, RestSession> sSessions = new HashMap<Long, RestSession>();
    /**
     * Numbers sessions from 1 upward. The number appears in the thread name and toString and is
     * passed to RestRequest.attach.
     */
    private static final AtomicLong sFactoryIds = new AtomicLong(0);

    private final long mFactoryId;
    private final ExecutorService mExecutor;
    /**
     * Volatile because adoptMailbox changes it on the worker thread while callers read it for
     * broadcasts, attach and the HTTP client key.
     */
    private volatile long mMailboxId;
    /**
     * Written by setState on the worker and by start methods on caller threads, and read without a
     * lock, hence volatile.
     */
    private volatile RestSessionState mState = RestSessionState.INITIAL;
    private volatile int mStatusCode = 0;
    /**
     * Set by destroyAll on a caller thread and read by tasks still queued on the worker.
     */
    private volatile boolean mDestroyed = false;
    private volatile boolean mCancelPending = false;

    /**
     * The token and credential fields below are guarded by this object's monitor, because the
     * worker and callers such as expireAccessToken touch them from different threads.
     */
    private String mAccessToken;
    /**
     * Wall-clock milliseconds. 0 makes hasValidAccessToken fail, which forces a refresh.
     */
    private long mAccessTokenExpiry;
    /**
     * Cache of the stored refresh token, filled lazily by getRefreshToken. Null means it is not
     * loaded yet or was cleared.
     */
    private String mRefreshToken;
    private String mLogin;
    private String mExtension;
    private String mPassword;

    private RestSession(long mailboxId) {
        mFactoryId = sFactoryIds.incrementAndGet();
        mMailboxId = mailboxId;
        // A single thread per session, so tasks never overlap and run in submission order.
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "RestSession-" + mFactoryId);
            }
        });
    }

    /** The session of the mailbox, or null when there is none. */
    public static RestSession get(long mailboxId) {
        synchronized (sSessions) {
            return sSessions.get(mailboxId);
        }
    }

    /**
     * The session of the mailbox, made when there is none. Long.MIN_VALUE stands for a user not
     * known yet: the session takes the mailbox id the server gives at sign-in. 0 is no mailbox and
     * gives null.
     */
    public static RestSession createSession(long mailboxId) {
        if (mailboxId == 0) {
            MktLog.e(TAG, "createSession: no mailbox");
            return null;
        }
        synchronized (sSessions) {
            // The lookup and the insert happen under one lock, so concurrent callers for the same
            // id get the same session.
            RestSession session = sSessions.get(mailboxId);
            if (session == null) {
                session = new RestSession(mailboxId);
                sSessions.put(mailboxId, session);
                MktLog.d(TAG, "createSession: " + session);
            }
            return session;
        }
    }

    /**
     * Ends every session. Requests already queued complete with -202 without being sent when
     * cancelPending, else they are sent first. A later createSession makes a new session.
     */
    public static void destroyAll(boolean cancelPending) {
        ArrayList<RestSession> sessions;
        synchronized (sSessions) {
            sessions = new ArrayList<RestSession>(sSessions.values());
            // The registry is emptied first, so a createSession during the shutdown already gets a
            // fresh session while the old workers drain.
            sSessions.clear();
        }
        for (RestSession session : sessions) {
            // Written before the volatile mDestroyed. execute reads mDestroyed first, so once it
            // sees true it also sees the matching cancel flag.
            session.mCancelPending = cancelPending;
            session.mDestroyed = true;
            // shutdown lets queued tasks finish. Later submissions are rejected, and the start
            // methods report that as a failure.
            session.mExecutor.shutdown();
        }
        MktLog.d(TAG, "destroyAll: " + sessions.size() + " sessions");
    }

    /**
     * True when the current mailbox has a session that is signed in or signing in and whose
     * credentials were not rejected.
     */
    public static boolean validateSession(Context context) {
        long mailboxId = CurrentUserSettings.getSettings(context).getCurrentMailboxId();
        RestSession session = get(mailboxId);
        // INITIAL is excluded because such a session never started a sign-in. A session still in
        // AUTHORIZATION passes.
        return session != null && session.mState != RestSessionState.INITIAL && session.isAuthValid();
    }

    public RestSessionState getState() {
        return mState;
    }

    /** 0, or the code of the last failed sign-in (RestApiErrorCodes). */
    public int getStatusCode() {
        return mStatusCode;
    }

    /** False once the credentials or the refresh token were rejected (-207). */
    public boolean isAuthValid() {
        // Only the pair AUTHORIZATION_FAILED state with code AUTHORIZATION_FAILED counts as
        // rejected. A sign-in that failed on the network stays valid, so later requests try again.
        return !(mState == RestSessionState.AUTHORIZATION_FAILED
                && mStatusCode == RestApiErrorCodes.AUTHORIZATION_FAILED);
    }

    /** The next request refreshes the access token first. */
    public synchronized void expireAccessToken() {
        // The token itself is kept, but hasValidAccessToken now fails, so execute refreshes before
        // the next send.
        mAccessTokenExpiry = 0;
    }

    /** Credentials for a password sign-in when the refresh token is rejected. */
    public synchronized void updateLoginPassCredentials(String login, String extension, String password) {
        mLogin = login;
        mExtension = extension;
        mPassword = password;
    }

    /**
     * Starts a password sign-in. Returns true when it was started (the outcome is broadcast), or
     * already under way and not forced; false when it could not be sent.
     */
    public boolean authorize(String login, String extension, String password, boolean force) {
        if (mDestroyed || TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            MktLog.e(TAG, "authorize: destroyed session or no credentials");
            return false;
        }
        // Without force, a call during a running sign-in queues no second grant.
        if (!force && mState == RestSessionState.AUTHORIZATION) {
            return true;
        }
        // Stored before the grant, so refreshTokens can fall back to these credentials later even
        // if this grant fails.
        updateLoginPassCredentials(login, extension, password);
        final String form = form("grant_type", "password", "username", login,
                "extension", extension == null ? "" : extension, "password", password);
        return startGrant(form);
    }

    /** Starts a sign-in with the code of the single sign-on page. */
    public boolean authorize(String code) {
        if (mDestroyed || TextUtils.isEmpty(code)) {
            MktLog.e(TAG, "authorize(code): destroyed session or no code");
            return false;
        }
        // The code is not kept. A later rejected refresh token can fall back only to password
        // credentials given earlier.
        return startGrant(form("grant_type", "authorization_code", "code", code));
    }

    /**
     * Starts a sign-in with the stored refresh token: ERROR when there is none, else OK (the
     * outcome is broadcast; a network failure comes as AUTHORIZATION_FAILED with -206).
     */
    public AuthorizeRetCodes authorizeTokensOnly() {
        if (mDestroyed || TextUtils.isEmpty(getRefreshToken())) {
            MktLog.e(TAG, "authorizeTokensOnly: no refresh token");
            return AuthorizeRetCodes.ERROR;
        }
        // The state is set on the caller thread before queueing, so listeners hear AUTHORIZATION
        // at once even while the worker is busy.
        setState(RestSessionState.AUTHORIZATION, 0, null, null);
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Running on the worker keeps this refresh from overlapping a refresh started
                    // inside execute.
                    refreshTokens();
                }
            });
        } catch (RejectedExecutionException e) {
            return AuthorizeRetCodes.ERROR;
        }
        return AuthorizeRetCodes.OK;
    }

    /**
     * Queues the request. False (with the request's result set) when it cannot be sent: -202 for
     * a session never signed in or destroyed, -207 when the credentials were rejected.
     */
    public boolean sendRequest(final RestRequest request) {
        if (request == null) {
            return false;
        }
        // Without a started sign-in there is no token to send. A destroyed session takes no new
        // work.
        if (mDestroyed || mState == RestSessionState.INITIAL) {
            request.setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
            return false;
        }
        if (!isAuthValid()) {
            request.setResult(RestApiErrorCodes.AUTHORIZATION_FAILED);
            return false;
        }
        // Passes this session's id and its mailbox id at queueing time to the request.
        request.attach(mFactoryId, mMailboxId);
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    execute(request);
                }
            });
        } catch (RejectedExecutionException e) {
            // Reached after destroyAll has shut the executor down.
            request.setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
            return false;
        }
        return true;
    }

    private boolean startGrant(final String form) {
        setState(RestSessionState.AUTHORIZATION, 0, null, null);
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // A new chain: the refresh token from this grant gets its creation time
                    // stored.
                    grant(form, null, true);
                }
            });
        } catch (RejectedExecutionException e) {
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- worker thread

    private void execute(RestRequest request) {
        try {
            // Only destroyAll with cancelPending skips sending. Otherwise a destroyed session
            // still sends what was queued.
            if (mDestroyed && mCancelPending) {
                request.setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
            } else if (!hasValidAccessToken() && !refreshTokens()) {
                request.setResult(failureCode());
            } else {
                send(request);
                // A 401 means the server rejected a token that still looked valid. The request is
                // sent once more after a forced refresh, and the retry's outcome stands even if it
                // is another 401.
                if (request.getHttpCode() == 401) {
                    MktLog.w(TAG, request + ": access token rejected, refreshing");
                    expireAccessToken();
                    if (refreshTokens()) {
                        send(request);
                    } else {
                        request.setResult(failureCode());
                    }
                }
            }
        } catch (Throwable t) {
            MktLog.e(TAG, request + ": failed", t);
            request.setResult(RestApiErrorCodes.PROCESSING_ERROR);
        }
        MktLog.d(TAG, request + " done: " + RestApiErrorCodes.getMsg(request.getResult()));
        try {
            // Every executed request reaches onCompletion once, on the worker, whatever the
            // outcome. Its own exceptions are only logged, so the worker keeps serving the queue.
            request.onCompletion();
        } catch (Throwable t) {
            MktLog.e(TAG, request + ": onCompletion failed", t);
        }
    }

    private int failureCode() {
        // mStatusCode is the code that fail stored. For example, a refresh that failed on the
        // network gives NETWORK_ERROR rather than AUTHORIZATION_FAILED.
        return mStatusCode != 0 ? mStatusCode : RestApiErrorCodes.AUTHORIZATION_FAILED;
    }

    private synchronized boolean hasValidAccessToken() {
        // For example, an expiresIn of 3600 s gives expiry t0 + 3,600,000 ms. With the 60,000 ms
        // margin the token counts as valid only until t0 + 3,540,000 ms.
        return mAccessToken != null && System.currentTimeMillis() < mAccessTokenExpiry - EXPIRY_MARGIN_MS;
    }

    private synchronized String getAccessToken() {
        return mAccessToken;
    }

    /** Sends the request once and sets its HTTP code, error response and result. */
    private void send(RestRequest request) {
        // Cleared so a retry after a 401 does not keep the first attempt's error.
        request.setErrorResponse(null);
        String uri = request.getURI();
        // An absolute URI, such as a next-page link, wins over base URL plus path.
        if (uri == null) {
            uri = getBaseUrl() + request.getPath();
        }
        HttpRequestBase http;
        switch (request.getMethod()) {
            case POST:
                http = new HttpPost(uri);
                break;
            case PUT:
                http = new HttpPut(uri);
                break;
            case DELETE:
                http = new HttpDelete(uri);
                break;
            // Any method other than POST, PUT or DELETE is sent as GET.
            default:
                http = new HttpGet(uri);
                break;
        }
        http.addHeader("Authorization", "Bearer " + getAccessToken());
        // Runs after the bearer header is set, so the request can add headers of its own.
        request.onHeaderForming(http);
        String body = null;
        if (http instanceof HttpEntityEnclosingRequestBase) {
            // Only POST and PUT carry a body. An attachment wins over getBody, and body then stays
            // null, so the log never prints the attachment.
            ByteArrayOutputStream attachment = request.hasAttachment() ? request.getAttachment() : null;
            if (attachment != null) {
                ((HttpEntityEnclosingRequestBase) http).setEntity(
                        new ByteArrayEntity(attachment.toByteArray(), 0, attachment.size()));
            } else {
                body = request.getBody();
                if (body != null) {
                    ((HttpEntityEnclosingRequestBase) http).setEntity(new StringEntity(body, "UTF-8"));
                }
            }
        }
        if (request.getLogRequest() != RestRequest.LogHttp.NONE) {
            MktLog.d(TAG, request + " -> " + http.getRequestLine()
                    + (request.getLogRequest() == RestRequest.LogHttp.ALL && body != null ? " " + body : ""));
        }
        HttpResponse response;
        try {
            // One client per mailbox id string. An IOException means no response, reported as
            // NETWORK_ERROR with HTTP code 0.
            response = RestHttpClient.getClient(String.valueOf(mMailboxId)).getHttpClient().execute(http);
        } catch (IOException e) {
            MktLog.e(TAG, request + ": network error " + e);
            request.setHttpCode(0);
            request.setResult(RestApiErrorCodes.NETWORK_ERROR);
            return;
        }
        int code = response.getStatusLine().getStatusCode();
        request.setHttpCode(code);
        HttpEntity entity = response.getEntity();
        if (request.getLogResponse() != RestRequest.LogHttp.NONE) {
            MktLog.d(TAG, request + " <- " + response.getStatusLine());
        }
        try {
            // Covers 200–299. A 204 gives OK without reading the entity.
            if (code / 100 == 2) {
                request.setResult(RestApiErrorCodes.OK);
                if (entity != null && code != 204) {
                    readBody(request, response, entity);
                }
            } else {
                // Error bodies are read fully as UTF-8 text. An absent entity is parsed as empty
                // text.
                String text = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
                RestErrorResponse error = RestErrorResponse.fromText(text);
                request.setErrorResponse(error);
                request.setResult(RestApiErrorCodes.HTTP_ERROR);
                MktLog.w(TAG, request + ": HTTP " + code + " " + error);
                if (code / 100 == 5) {
                    CrittercismUtils.trackInternalServerError(code, error);
                }
            }
        } catch (IOException e) {
            MktLog.e(TAG, request + ": reading the answer failed " + e);
            request.setResult(RestApiErrorCodes.NETWORK_ERROR);
        } finally {
            try {
                // Runs on every path after a response, so the body is drained. consume ignores a
                // null entity.
                EntityUtils.consume(entity);
            } catch (IOException e) {
                // the connection is dropped either way
            }
        }
    }

    private void readBody(RestRequest request, HttpResponse response, HttpEntity entity) throws IOException {
        String contentType = entity.getContentType() == null ? null : entity.getContentType().getValue();
        String contentEncoding = entity.getContentEncoding() == null ? null : entity.getContentEncoding().getValue();
        InputStream stream = entity.getContent();
        if (stream == null) {
            // A missing stream becomes an empty one, so onResponse always gets a reader.
            stream = new ByteArrayInputStream(new byte[0]);
        }
        // Matched case-insensitively by substring, so "GZIP" and "x-gzip" both unzip.
        if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
            stream = new GZIPInputStream(stream);
        }
        Reader reader = new InputStreamReader(stream, "UTF-8");
        try {
            // Both the reader and the (possibly unzipped) stream are passed, so onResponse can
            // read text or bytes. The length is the entity's, not that of the unzipped data.
            request.onResponse(reader, stream, contentType, contentEncoding, entity.getContentLength(),
                    response.getAllHeaders());
        } catch (Exception e) {
            MktLog.e(TAG, request + ": invalid answer " + e);
            request.setResult(RestApiErrorCodes.INVALID_RESPONSE);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    /**
     * Gets new tokens with the refresh token. When it is missing or rejected and password
     * credentials are known, signs in with them. Broadcasts the outcome; true when signed in.
     */
    private boolean refreshTokens() {
        String refreshToken = getRefreshToken();
        String originalError = null;
        // With no refresh token, the code goes straight to the password fallback.
        if (!TextUtils.isEmpty(refreshToken)) {
            RestTokenReply reply = requestToken(form("grant_type", "refresh_token", "refresh_token", refreshToken));
            if (reply.result == RestApiErrorCodes.OK) {
                // false keeps the stored creation time, since a refresh continues the same chain.
                adopt(reply, false);
                return true;
            }
            // Only AUTHORIZATION_FAILED means the token was rejected. Other failures, such as the
            // network, keep it and skip the password fallback.
            if (reply.result != RestApiErrorCodes.AUTHORIZATION_FAILED) {
                fail(reply.result, reply.errorType, reply.errorType);
                return false;
            }
            originalError = reply.errorType;
            MktLog.w(TAG, "refresh token rejected: " + originalError);
            CrittercismUtils.trackRefreshTokenRemoved(reply.errorType, reply.errorDescription);
            // Removed from memory and from settings, so it is not tried again.
            clearRefreshToken();
        }
        String login;
        String extension;
        String password;
        // Copied under the lock, then used outside it, since grant performs network I/O.
        synchronized (this) {
            login = mLogin;
            extension = mExtension;
            password = mPassword;
        }
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            // Fails with AUTHORIZATION_FAILED, which isAuthValid treats as rejected credentials,
            // even when there was never a refresh token.
            fail(RestApiErrorCodes.AUTHORIZATION_FAILED, originalError, originalError);
            return false;
        }
        return grant(form("grant_type", "password", "username", login,
                "extension", extension == null ? "" : extension, "password", password), originalError, true);
    }

    /** Runs a sign-in grant and broadcasts its outcome. */
    private boolean grant(String form, String originalError, boolean newRefreshChain) {
        RestTokenReply reply = requestToken(form);
        if (reply.result == RestApiErrorCodes.OK) {
            adopt(reply, newRefreshChain);
            return true;
        }
        // A given originalError wins. For example, a refresh rejected with invalid_grant and then
        // a failed password grant broadcasts the password reply's error with originalErrorType
        // invalid_grant.
        fail(reply.result, reply.errorType, originalError != null ? originalError : reply.errorType);
        return false;
    }

    private void adopt(RestTokenReply reply, boolean newRefreshChain) {
        synchronized (this) {
            mAccessToken = reply.accessToken;
            // expiresIn is in seconds. A value of 60 or less is already inside the margin, so the
            // next request refreshes again.
            mAccessTokenExpiry = System.currentTimeMillis() + reply.expiresIn * 1000L;
        }
        // 0 means no owner given. A different owner re-keys the session and switches the current
        // user.
        if (reply.ownerId != 0 && reply.ownerId != mMailboxId) {
            adoptMailbox(reply.ownerId);
        }
        // An empty refresh token in the reply leaves the stored one in place.
        if (!TextUtils.isEmpty(reply.refreshToken)) {
            storeRefreshToken(reply.refreshToken, newRefreshChain);
        }
        // Broadcast last, so it carries the adopted mailbox id.
        setState(RestSessionState.AUTHORIZED, 0, null, null);
    }

    /** The session now belongs to the mailbox the server named, which becomes the current user. */
    private void adoptMailbox(long ownerId) {
        synchronized (sSessions) {
            // Removed only while the entry is still this session, so a newer session under the old
            // id survives. A destroyed session is not put back.
            if (sSessions.get(mMailboxId) == this) {
                sSessions.remove(mMailboxId);
            }
            mMailboxId = ownerId;
            if (!mDestroyed) {
                sSessions.put(ownerId, this);
            }
        }
        MktLog.i(TAG, "signed in as mailbox " + ownerId);
        try {
            // Failures here are only logged; the sign-in still counts.
            GeneralSettings.getSettings().setCurrentUser(ownerId);
            CurrentUserSettings.getSettings().setCurrentMailboxId(ownerId);
        } catch (Throwable t) {
            MktLog.e(TAG, "storing the current user failed", t);
        }
    }

    private void fail(int code, String errorType, String originalErrorType) {
        synchronized (this) {
            // The refresh token is kept, so a later request can try refreshing again.
            mAccessToken = null;
        }
        setState(RestSessionState.AUTHORIZATION_FAILED, code, errorType, originalErrorType);
    }

    private void setState(RestSessionState state, int code, String errorType, String originalErrorType) {
        // Written before the volatile mState, so a reader that sees the new state also sees its
        // code.
        mStatusCode = code;
        mState = state;
        MktLog.i(TAG, "state " + state + " " + RestApiErrorCodes.getMsg(code)
                + (errorType == null ? "" : " " + errorType));
        // Without a context nothing is broadcast, but the state still changes.
        Context context = IxleVanApp.getContextRC();
        if (context != null) {
            Intent intent = new Intent(RestSessionStateChange.ACTION);
            intent.putExtra(RestSessionStateChange.EXTRA,
                    new RestSessionStateChange(mMailboxId, state, code, errorType, originalErrorType));
            context.sendBroadcast(intent);
        }
    }

    private synchronized String getRefreshToken() {
        if (mRefreshToken == null) {
            try {
                // If settings return null, the next call reads them again.
                mRefreshToken = CurrentUserSettings.getSettings().getRefreshToken();
            } catch (Throwable t) {
                MktLog.e(TAG, "reading the refresh token failed", t);
            }
        }
        return mRefreshToken;
    }

    private synchronized void storeRefreshToken(String refreshToken, boolean newRefreshChain) {
        mRefreshToken = refreshToken;
        try {
            CurrentUserSettings settings = CurrentUserSettings.getSettings();
            settings.setRefreshToken(refreshToken);
            // Only grants start a chain. Refreshes keep the creation time of the chain's first
            // token.
            if (newRefreshChain) {
                settings.setRefreshTokenCreateTime(System.currentTimeMillis());
            }
        } catch (Throwable t) {
            MktLog.e(TAG, "storing the refresh token failed", t);
        }
    }

    private synchronized void clearRefreshToken() {
        mRefreshToken = null;
        try {
            CurrentUserSettings.getSettings().clearRefreshToken();
        } catch (Throwable t) {
            MktLog.e(TAG, "clearing the refresh token failed", t);
        }
    }

    // ---------------------------------------------------------------- token endpoint

    private RestTokenReply requestToken(String form) {
        // Never returns null. Any exception, including a bad base URL, gives a reply whose result
        // is NETWORK_ERROR.
        RestTokenReply reply;
        try {
            HttpPost post = new HttpPost(getBaseUrl() + TOKEN_PATH);
            // Basic credentials of the client. NO_WRAP keeps the encoded value on one header line.
            post.addHeader("Authorization", "Basic " + Base64.encodeToString(
                    (CLIENT_ID + ":" + CLIENT_SECRET).getBytes(), Base64.NO_WRAP));
            post.addHeader("Accept", "application/json");
            post.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            post.setEntity(new StringEntity(form, "UTF-8"));
            HttpResponse response = RestHttpClient.getClient(String.valueOf(mMailboxId)).getHttpClient().execute(post);
            int code = response.getStatusLine().getStatusCode();
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            // The body is parsed whatever the status, and callers go by the reply's result field.
            reply = RestTokenReply.parse(code, text);
            if (code / 100 == 5) {
                CrittercismUtils.trackInternalServerError(code, reply.errorType, reply.errorDescription);
            }
        } catch (Exception e) {
            // No answer (no connection, or no usable server address): a network failure.
            MktLog.e(TAG, "token request failed: " + e);
            reply = new RestTokenReply();
            reply.result = RestApiErrorCodes.NETWORK_ERROR;
        }
        return reply;
    }

    private static String getBaseUrl() {
        String url = RCMConfig.get_REST_URL(IxleVanApp.getContextRC());
        // Drops one trailing slash, so TOKEN_PATH and request paths are not doubled.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs of key and value. For example, ("grant_type","password","username","a b")
            // gives "grant_type=password&username=a+b". Keys are not encoded, and an odd last key
            // is dropped.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "RestSession#" + mFactoryId + "(mailbox " + mMailboxId + ", " + mState + ")";
    }
}
