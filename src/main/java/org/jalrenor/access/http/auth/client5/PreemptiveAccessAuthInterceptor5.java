package org.jalrenor.access.http.auth.client5;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Adds a bearer access token to every request (HttpClient 5) without waiting for an authentication challenge.
 */
public abstract class PreemptiveAccessAuthInterceptor5 implements HttpRequestInterceptor {

    /**
     * @return the token value to send
     */
    protected abstract String getOrCreateToken();

    @Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) {
        request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + getOrCreateToken());
    }
}
