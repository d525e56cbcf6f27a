package org.jalrenor.access.server.service.jfconfig.client.token;

/**
 * Creates a new access token.
 */
public interface TokenProvider {
    /**
     * Must return a response with a non-null tokenValue, because TokenHolder dereferences it
     * without a check.
     */
    Response createToken(Request request);
}
