/*
 * Sets up a DefaultHttpClient that keeps cookies in PersistentCookieStore, decides redirects with
 * RCRedirectHandler and executes requests through RCRequestDirector. HttpClient calls the
 * overridden factory methods while preparing execution. Each override swaps in one component and
 * leaves the rest of the default behaviour in place.
 */
package com.lorsatec.android.restapi;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * HTTP client that uses a persistent cookie store, a custom redirect handler
 * and a custom request director.
 */
public class RCMHttpClient extends DefaultHttpClient {

    public RCMHttpClient(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);

        // Each client builds its own store, and the store loads saved cookies from settings in its
        // constructor.
        setCookieStore(new PersistentCookieStore());
    }

    @Override
    protected HttpContext createHttpContext() {
        // Builds the context from the parent's auth scheme and cookie spec registries and its
        // credentials provider. The cookie store attribute comes from getCookieStore, so requests
        // read and write the persistent store set in the constructor.
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.AUTHSCHEME_REGISTRY, super.getAuthSchemes());
        context.setAttribute(ClientContext.COOKIESPEC_REGISTRY, super.getCookieSpecs());
        context.setAttribute(ClientContext.CREDS_PROVIDER, super.getCredentialsProvider());
        context.setAttribute(ClientContext.COOKIE_STORE, getCookieStore());

        return context;
    }

    @Override
    protected RedirectHandler createRedirectHandler() {
        return new RCRedirectHandler();
    }

    @Override
    protected RequestDirector createClientRequestDirector(HttpRequestExecutor requestExec,
            ClientConnectionManager conman, ConnectionReuseStrategy reustrat,
            ConnectionKeepAliveStrategy kastrat, HttpRoutePlanner rouplan, HttpProcessor httpProcessor,
            HttpRequestRetryHandler retryHandler, RedirectHandler redirectHandler,
            AuthenticationHandler targetAuthHandler, AuthenticationHandler proxyAuthHandler,
            UserTokenHandler stateHandler, HttpParams params) {

        // Every argument is passed through unchanged, so only the director class differs from the
        // default.
        return new RCRequestDirector(
                requestExec, conman, reustrat, kastrat,
                rouplan, httpProcessor, retryHandler,
                redirectHandler, targetAuthHandler, proxyAuthHandler,
                stateHandler, params);

    }

}
