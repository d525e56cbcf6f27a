/*
 * Caches one admin token for jfconfig calls and makes a new one through the TokenProvider when the
 * cache is empty or the token is about to expire. Reads take no lock; only creating and clearing
 * the token synchronize on the holder. Each token requests a one-hour lifetime, is not
 * refreshable, and is limited to the fixed audience and scope.
 */
package org.jalrenor.access.server.service.jfconfig.client.token;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.server.service.jfconfig.exception.JFConfigException;
import org.jalrenor.common.ClockUtils;

/**
 * Class to hold and manage the jfconfig admin auth token.
 */
public class TokenHolder {

    private final List<String> audience = List.of("jfcfg@*");
    private final List<String> scope = List.of("applied-permissions/admin");
    private final TokenProvider tokenProvider;
    private final long tokenExpiryInSec;
    /**
     * A token counts as expired 300 seconds before its real expiry, so it is not sent while it is
     * just about to lapse.
     */
    private final long expirationBufferInMillis = TimeUnit.SECONDS.toMillis(300L);
    private volatile Response response;

    public TokenHolder(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
        this.tokenExpiryInSec = 3600L;
        this.response = null;
    }

    /**
     * Returns valid token value - creates new one if not present or almost expired
     */
    public String getAuthToken() {
        // The volatile field is read once into a local, so the token returned is the same one that
        // was checked, even if clear() runs at the same time.
        Response current = this.response;
        if (isTokenInvalid(current)) {
            synchronized (this) {
                current = this.response;
                // Checked again inside the lock so that threads that all saw an invalid token
                // create only one new token.
                if (isTokenInvalid(current)) {
                    createNewToken();
                    current = this.response;
                }
            }
        }
        return current.getTokenValue();
    }

    /**
     * Clears holder
     */
    public void clear() {
        synchronized (this) {
            // The next getAuthToken call will find null and create a new token.
            this.response = null;
        }
    }

    /**
     * Holder is considered as invalid if it does not contain a valid token ready for use to authenticate requests
     */
    private boolean isTokenInvalid(Response current) {
        // Example: with an expiry of 1,000,000 ms, the token is invalid from epoch 700,000 ms
        // onward, since 1,000,000 − 300,000 = 700,000; a missing expiry also counts as invalid.
        Long expirationTimestampMs = current == null ? null : current.getExpirationTimestampMs();
        return current == null || expirationTimestampMs == null
            || (expirationTimestampMs - expirationBufferInMillis) <= ClockUtils.epochMillis();
    }

    private void createNewToken() {
        Request tokenRequest = Request.builder()
                .expiresIn(tokenExpiryInSec)
                .audience(audience)
                .refreshable(false)
                .scopes(scope)
                .build();

        try {
            // The field is assigned only when creation succeeds; on failure the old invalid
            // response stays, so the next call tries again.
            this.response = tokenProvider.createToken(tokenRequest);
        } catch (IllegalArgumentException ex) {
            throw new JFConfigException("could parse jfconfig admin token", ex);
        } catch (Exception ex) {
            throw new JFConfigException("could not create jfconfig admin token", ex);
        }
    }
}
