package org.jalrenor.access.http.auth;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Adds a bearer access token to every request (HttpClient 4) without waiting for an authentication challenge.
 */
public abstract class PreemptiveAccessAuthInterceptor implements HttpRequestInterceptor {

    /**
     * @return the token value to send
     */
    protected abstract String getOrCreateToken();

    @Override
    public void process(HttpRequest request, HttpContext context) {
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + getOrCreateToken());
    }
}
