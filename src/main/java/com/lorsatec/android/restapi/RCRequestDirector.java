/*
 * Extends HttpClient's DefaultRequestDirector and hooks handleResponse, which decides after each
 * answer whether a follow-up request is sent. When the base class has built a follow-up GET for a
 * request that began as a POST with a body, that GET is swapped for a POST to the same target
 * carrying the first request's headers and entity. Every other case is passed on untouched,
 * including no follow-up at all or a repeat of the same request.
 */
package com.lorsatec.android.restapi;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultRequestDirector;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.client.RoutedRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

import java.io.IOException;

/**
 * Request director of RCMHttpClient. The default one turns every redirected request into a GET;
 * this one sends a redirected POST (which RCRedirectHandler lets through) again as a POST with
 * its headers and body.
 */
@SuppressWarnings("deprecation")
public class RCRequestDirector extends DefaultRequestDirector {

    /**
     * The client's params, set on every rebuilt request so that it is sent with the same settings
     * as the rest.
     */
    private final HttpParams mParams;

    public RCRequestDirector(HttpRequestExecutor requestExec, ClientConnectionManager conman,
                             ConnectionReuseStrategy reustrat, ConnectionKeepAliveStrategy kastrat,
                             HttpRoutePlanner rouplan, HttpProcessor httpProcessor,
                             HttpRequestRetryHandler retryHandler, RedirectHandler redirectHandler,
                             AuthenticationHandler targetAuthHandler, AuthenticationHandler proxyAuthHandler,
                             UserTokenHandler stateHandler, HttpParams params) {
        super(requestExec, conman, reustrat, kastrat, rouplan, httpProcessor, retryHandler,
                redirectHandler, targetAuthHandler, proxyAuthHandler, stateHandler, params);
        mParams = params;
    }

    @Override
    protected RoutedRequest handleResponse(RoutedRequest roureq, HttpResponse response, HttpContext context)
            throws HttpException, IOException {
        RoutedRequest next = super.handleResponse(roureq, response, context);
        // null means the answer ends the exchange, and the same object back means the request is
        // repeated. Neither is a redirect, so neither is touched.
        if (next == null || next == roureq) {
            return next;
        }
        // getOriginal gives the request as the caller built it, before wrapping, so its method and
        // entity are the ones first asked for.
        HttpRequest original = roureq.getRequest().getOriginal();
        // Only a POST with an entity that the base class turned into a GET is rewritten. A
        // follow-up built with any other method goes through as the base class made it.
        if (!(original instanceof HttpEntityEnclosingRequest)
                || !HttpPost.METHOD_NAME.equalsIgnoreCase(original.getRequestLine().getMethod())
                || !"GET".equalsIgnoreCase(next.getRequest().getMethod())) {
            return next;
        }
        HttpPost post = new HttpPost(next.getRequest().getURI());
        // Headers and entity are taken from the first request as they are, so the same body and
        // headers are sent to the new target.
        post.setHeaders(original.getAllHeaders());
        post.setEntity(((HttpEntityEnclosingRequest) original).getEntity());
        // The director executes the wrapper. The route of the base class's follow-up is kept, so
        // the new target host stays as the redirect chose it.
        RequestWrapper wrapper = new EntityEnclosingRequestWrapper(post);
        wrapper.setParams(mParams);
        return new RoutedRequest(wrapper, next.getRoute());
    }
}
