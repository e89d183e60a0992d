/*
 * Decides whether a response should be redirected and where, building on DefaultRedirectHandler.
 * isRedirectRequested reads the current request from the execution context to check its method.
 * getLocationURI may add a Location header to the response before the parent resolves it.
 */
package com.lorsatec.android.restapi;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Redirect handler that, in addition to the default behaviour, also follows
 * 301, 302 and 307 redirects for POST requests.
 */
public class RCRedirectHandler extends DefaultRedirectHandler {

    @Override
    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        boolean isNeeded = super.isRedirectRequested(response, context);
        // Reached only when the parent declines. A 301, 302 or 307 is then followed if the request
        // method is POST, compared without regard to case, and any other status stays unfollowed.
        if (!isNeeded) {
            switch (response.getStatusLine().getStatusCode()) {
                case 301:
                case 307:
                case 302:
                    HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                    isNeeded = request.getRequestLine().getMethod().equalsIgnoreCase(HttpPost.METHOD_NAME);
                    break;
                default:
                    isNeeded = false;
                    break;
            }
        }
        return isNeeded;
    }

    @Override
    public URI getLocationURI(HttpResponse response,
            HttpContext context) throws ProtocolException {
        // Without a location header the redirect cannot be resolved, so fall back to the request's own URI
        Header locationHeader = response.getFirstHeader("location");
        if (locationHeader == null) {
            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            String uri = request.getRequestLine().getUri();
            // The fallback points the redirect at the request's own URI. Header lookup ignores
            // case, so the parent finds this "Location" header.
            Header header = new BasicHeader("Location", uri);
            response.setHeader(header);
        }
        return super.getLocationURI(response, context);
    }
}
