package org.jalrenor.access.server.service.http;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Helpers over incoming HTTP requests.
 */
public interface HttpService {

    /**
     * The client address: the last non-local address in X-Forwarded-For, else the connection's address.
     */
    String getRemoteAddress(HttpServletRequest request);
}
